/*
 * Streams each content document straight to the writer inside one JSON object, { "content": [ ...
 * ] }. Commas go between items, and the writer is flushed after every item and at the end. Page
 * callbacks are ignored, so pages show only through each item's page field.
 */
package net.sysaza.reporting.runner;

import java.io.IOException;
import java.io.Writer;

import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;

/**
 * Writes each exported content item of a JasperPrint as an entry of a flat JSON content array.
 */
public final class NwContentExportListener implements ContentListener<Document> {

    private final Writer writer;

    public NwContentExportListener(Writer writer) {
        this.writer = writer;
    }
    
    /**
     * False until the first item arrives, so a comma precedes every item except the first and no
     * trailing comma is written.
     */
    private boolean printComma = false;
    
    @Override
    public void exportStart() {
        write("{ \"content\": [");
    }
    
    @Override
    public void exportEnd() {
        write("] }", true);
    }
    
    @Override
    public void handleContent(Document content) {
        if (!printComma) {
            printComma = true;
        } else {
            write(",");
        }
        
        write(content.toJson(), true);
    }    

    private void write(String str) {
        write(str, false);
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
