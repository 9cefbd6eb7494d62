/*
 * Buffers the whole export as one BSON document of pages and writes it as JSON only at exportEnd.
 * Each page holds consecutive runs of elements that share a band. handleContent starts a new run
 * when the band changes, or when a group header or footer switches group. pageEnd closes the open
 * run and appends the page. Nothing is written earlier, so memory grows with the size of the
 * report.
 */
package net.sysaza.reporting.runner;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwServerLogger;
import net.sf.jasperreports.engine.type.BandTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * This class groups export data by page then by band, by group
 */
final class NwBandGroupingExportListener implements ContentListener<Document> {
    
    private final Writer writer;

    public NwBandGroupingExportListener(Writer writer) {
        this.writer = writer;
    }

    /**
     * Per-page state: page and currentBandContent are null outside a page, and currentBandContent
     * stays null until the page's first element arrives.
     */
    private int currentPageNumber = 0;
    private String currentBandType = null;
    private String currentGroupName = null;
    private final Document report = new Document();
    private Document page = null;    
    private List<Document> currentBandContent;
    
    @Override
    public void pageStart() {
        currentPageNumber++;
        page = new Document("page", currentPageNumber);
    }
    
    @Override
    public void pageEnd() {
        // Closes the last run. A page with no elements has no open run, so it gets no bands key.
        bandEnd();
        
        report.computeIfAbsent("pages", k -> new ArrayList<Document>());
        report.getDocumentList("pages").add(page);
        
        page = null;
        currentBandType = null;
        currentBandContent = null;        
    }
    
    @Override
    public void exportEnd() {
        write(report.toJson(), true);
    }
    
    @Override
    public void handleContent(Document content) {
        final String bandName = content.getString("band");
        final String groupName = content.getString("group");
        
        // Example: the bands pageHeader, detail, detail, groupHeader g1, groupHeader g2 produce
        // four runs. The two detail elements share one run, and each group header has its own.
        if (!StringUtils.equals(currentBandType, bandName)) {
            bandEnd();
            bandStart(bandName); 
        }
        else if (StringUtils.equalsAny(currentBandType, BandTypeEnum.GROUP_HEADER.getName(), BandTypeEnum.GROUP_FOOTER.getName()) &&
                    !StringUtils.equals(currentGroupName, groupName)) {
            bandEnd();
            bandStart(bandName);            
        }
        
        currentGroupName = groupName;
        currentBandContent.add(content);
    }
    
    private void bandStart(String bandName) {
        currentBandContent = new ArrayList<>();
        currentBandType = bandName;
    }
    
    /**
     * Leaves currentBandContent set. Every caller then either starts a new run or resets it, so a
     * run is never added twice.
     */
    private void bandEnd() {
        if (currentBandContent != null) {
            final Document band =  new Document("type",currentBandType).append("content", currentBandContent);
            page.computeIfAbsent("bands", k -> new ArrayList<Document>());
            page.getDocumentList("bands").add(band);
        }
    }
    
    private void write(String str, boolean flush) {
        try {
            this.writer.write(str);
            if (flush) {
                this.writer.flush();
            }
        }
        catch (IOException ex) {
            NwServerLogger.debug(()->"Error exporting", ex);
            throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.EXPORT_FAILED);
        }
    }
}
