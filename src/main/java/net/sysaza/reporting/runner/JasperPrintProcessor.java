/*
 * Walks a filled JasperPrint and reports it to a ContentListener as a fixed sequence of callbacks:
 * exportStart, then for each page pageStart, one handleContent per element and pageEnd, and
 * finally exportEnd. Each element becomes a BSON Document holding its text, position, size, page
 * number starting at 1, band and group. Recognised export properties are added under renamed keys.
 * The listener decides how to write or group these documents.
 */
package net.sysaza.reporting.runner;

import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JRPropertiesUtil;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Component to manage the processing of a JasperPrint
 */
final class JasperPrintProcessor {
    
    private static final String NW_PROPERTY_BASE = "net.sf.jasperreports.export.json";
    /**
     * Maps full JasperReports property names to content keys, for example
     * net.sf.jasperreports.export.json.nwType is stored as contentType. Properties under the
     * prefix that are not listed here are dropped.
     */
    private static final Map<String, String> JRS_PROPERTY_TO_NW_PROPERTY =
            Map.of(
                NW_PROPERTY_BASE+".nwContentItemId", "contentItemId",
                NW_PROPERTY_BASE+".nwReportName", "sourceReportName",
                NW_PROPERTY_BASE+".nwType", "contentType",
                NW_PROPERTY_BASE+".nwReference", "reference",
                NW_PROPERTY_BASE+".nwCalculation", "calculation",
                NW_PROPERTY_BASE+".path", "jrsJsonPath");
    
    private JasperPrintProcessor(){}
    
    public static void process( ContentListener<Document> listener, JasperPrint jasperPrint) {
        listener.exportStart();
        List<JRPrintPage> pages = jasperPrint.getPages();
        if (pages != null) {
            // Pages are numbered from 1. A print without a page list still receives exportStart
            // and exportEnd.
            int currentPageNumber = 0;
            for (JRPrintPage page : pages) {
                ++currentPageNumber;
                
                process(listener, page, currentPageNumber);
            }
        }
        listener.exportEnd();        
    }
    
    private static void process(ContentListener<Document> listener, JRPrintPage page, int currentPageNumber) {
        listener.pageStart();
        List<JRPrintElement> elements = page.getElements();
        if (elements != null) {
            elements.forEach(element -> process(listener, element, currentPageNumber));
        }
        listener.pageEnd();        
    }
    
    private static void process( ContentListener<Document> listener, JRPrintElement element, int currentPageNumber ) {
        Document content = new Document();
        content.put("value", getValue(element));
        content.put("x", element.getX());
        content.put("y", element.getY());
        content.put("height", element.getHeight());
        content.put("width", element.getWidth());
        content.put("page", currentPageNumber);

        // Elements without an origin get no band or group keys, so listeners see a null band for
        // them.
        JROrigin origin = element.getOrigin();
        if (origin != null) {
            content.put("band", origin.getBandTypeValue().getName());
            content.put("group", origin.getGroupName());            
        }
        
        // Returns every property whose name starts with the prefix. getKey is the full name, which
        // matches the map's keys.
        final List<JRPropertiesUtil.PropertySuffix> properties = JRPropertiesUtil.getProperties(element, NW_PROPERTY_BASE);
        for (JRPropertiesUtil.PropertySuffix prop : properties) {
            final String nwPropertyKey = JRS_PROPERTY_TO_NW_PROPERTY.get(prop.getKey());
            if (!StringUtils.isEmpty(nwPropertyKey)) {
                content.put(nwPropertyKey, prop.getValue());
            }
        }
        
        listener.handleContent(content);
    }    
    
    /**
     * Only text elements have a value. Images, lines and other elements store null under value.
     */
    private static @Nullable String getValue( JRPrintElement element ) {
        String textStr = null;
        if ( element instanceof JRPrintText ) {
            JRPrintText printText = (JRPrintText) element;
            textStr=printText.getFullText();
        } 
        return textStr;
    }
}
