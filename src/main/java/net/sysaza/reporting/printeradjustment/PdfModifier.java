/*
 * Downloads every PDF attachment of a report execution, shifts each page's media and crop boxes by
 * the requested offsets, saves the result to a temporary file and uploads it as an attachment
 * owned by the printer adjustment record. execute() first fills attachmentStreams through
 * getReportAttachment. Then, for each entry, modifyReport builds a stream over a new temp file and
 * uploadModifiedReport stores that stream, commits and deletes the file. The shared field
 * tempFilePath is set by modifyReport and cleared by deleteTempFile, so only the latest temp file
 * is tracked. The class is AutoCloseable: close() closes the downloaded streams and removes any
 * temp file still on disk, so callers should wrap it in try-with-resources.
 */
package net.sysaza.reporting.printeradjustment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwFile;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.checkerframework.checker.nullness.qual.NonNull;

public class PdfModifier implements AutoCloseable {
    private final NwContext nwCtx;
    private final ReportPrinterAdjustment.ReportPrinterAdjustmentRequest modificationSpec;
    private final String printerAdjustmentId;
    /**
     * Downloaded PDF streams keyed by attachment file name; HashMap iteration gives no fixed
     * processing order, and a second attachment with the same name replaces the first entry.
     */
    private Map<String, InputStream> attachmentStreams = new HashMap<>();
    /**
     * Absolute path of the temp file most recently written by modifyReport; set back to null once
     * deleteTempFile removes it.
     */
    private String tempFilePath;
    private String reportAppName;

    public PdfModifier(@NonNull NwContext nwCtx, ReportPrinterAdjustment.ReportPrinterAdjustmentRequest modificationSpec, @NonNull String printerAdjustmentId) {
        this.nwCtx = nwCtx;
        this.modificationSpec = modificationSpec;
        this.printerAdjustmentId = printerAdjustmentId;
    }

    /**
     * Must run before close(), since close() closes the streams this method reads.
     */
    public void execute() {
        getReportAttachment();
        for (Map.Entry<String, InputStream> attachmentStreamEntry : attachmentStreams.entrySet()) {
            // Try-with-resources closes the temp-file stream after the upload. Only that close can
            // raise the checked IOException here, so it is just logged. Failures inside
            // modifyReport or the upload are runtime exceptions and end the loop.
            try (InputStream modifiedReport = modifyReport(attachmentStreamEntry.getValue())) {
                uploadModifiedReport(attachmentStreamEntry.getKey(), modifiedReport);
            } catch (IOException ex) {
                NwServerLogger.warning(() -> "Error closing printer adjusted report input stream: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Lists the attachments stored under the "ReportExecutions" table for the request's execution
     * id and downloads only those whose name ends in ".pdf". For example, "summary.pdf" is kept,
     * while "summary.csv" and "summary.PDF" are skipped because endsWith is case-sensitive.
     */
    private void getReportAttachment() {
        AttachmentService service = AttachmentService.getService();
        List<AttachmentCrossReference> outputs;
        try {
            outputs = service.getDescriptorListing(nwCtx, "ReportExecutions", modificationSpec.getReportExecutionId());
        } catch (NwRuntimeException ex) {
            throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_OBTAINING_RE_ATTTACHMENT_LISTING).writeToLog();
        }
        for (AttachmentCrossReference output : outputs) {
            String fileName = output.getAttachmentName();
            if (fileName.endsWith("." + ReportOutputType.PDF.toString().toLowerCase())) {
                InputStream attachmentStream;
                try {
                    attachmentStream = service.downloadAttachment(nwCtx, output);
                } catch (NwRuntimeException ex) {
                    throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_DOWNLOADING_RE_ATTACHMENT).writeToLog();
                }
                attachmentStreams.put(fileName, attachmentStream);
            }
        }
        // Fails when the execution has no PDF output, so execute never starts a loop with nothing
        // to upload.
        if (attachmentStreams.isEmpty()) {
            throw new NwReportingRuntimeException(ReportingErrorCode.NO_PDF_OUTPUT_ON_REPORT_EXECUTION);
        }
    }

    /**
     * Negates the X offset but uses the Y offset as is. With offsetX = 10 and offsetY = 5, a media
     * box (0,0)-(612,792) becomes (-10,5)-(602,797). The page size stays the same, and the content
     * sits 10 units further right and 5 units lower relative to the box.
     */
    InputStream modifyReport(@NonNull InputStream attachmentStream) {
        double xOffset = -1 * modificationSpec.getReportAdjustmentOffsetX();
        double yOffset = modificationSpec.getReportAdjustmentOffsetY();
        // The document is closed when this block ends; the returned stream reads the saved temp
        // file, not the document, so it stays usable.
        try (PDDocument pdDocument = PDDocument.load(attachmentStream)) {
            // Shift each page's media and crop boxes by the offsets
            for (int i = 0; i < pdDocument.getNumberOfPages(); i++) {
                PDPage page = pdDocument.getPage(i);
                // All four corners get the same offset, so width and height are preserved; the
                // sums are cast to float because PDRectangle stores float coordinates.
                PDRectangle mediaBox = new PDRectangle();
                mediaBox.setLowerLeftX((float) (page.getMediaBox().getLowerLeftX() + xOffset));
                mediaBox.setLowerLeftY((float) (page.getMediaBox().getLowerLeftY() + yOffset));
                mediaBox.setUpperRightX((float) (page.getMediaBox().getUpperRightX() + xOffset));
                mediaBox.setUpperRightY((float) (page.getMediaBox().getUpperRightY() + yOffset));
                // The crop box is shifted by the same amounts, so it keeps its position relative
                // to the media box.
                PDRectangle cropBox = new PDRectangle();
                cropBox.setLowerLeftX((float) (page.getCropBox().getLowerLeftX() + xOffset));
                cropBox.setLowerLeftY((float) (page.getCropBox().getLowerLeftY() + yOffset));
                cropBox.setUpperRightX((float) (page.getCropBox().getUpperRightX() + xOffset));
                cropBox.setUpperRightY((float) (page.getCropBox().getUpperRightY() + yOffset));
                page.setMediaBox(mediaBox);
                page.setCropBox(cropBox);
            }

            // The name is the adjustment id, an underscore, Instant.now() in ISO-8601 form and
            // ".pdf"; it is used only to derive the temp file's prefix and suffix through NwFile.
            String outputName = printerAdjustmentId + "_" + Instant.now().toString() + "." + ReportOutputType.PDF.toString().toLowerCase();
            NwFile nwFile = new NwFile.NwFileBuilder().setName(outputName).build();
            // createTempFile adds a unique part to the name in the default temp directory, so
            // repeated calls do not overwrite each other's output.
            File tempFile = File.createTempFile("nw_temp_" + nwFile.getParent() + "_", "." + nwFile.getExtension());
            // Recorded so that deleteTempFile, called after a successful upload or from close(),
            // can remove this file.
            tempFilePath = tempFile.getAbsolutePath();
            pdDocument.save(tempFile);

            FileBody modifiedPdfFileBody = new FileBody(tempFile);
            return modifiedPdfFileBody.getInputStream();
        } catch (IOException ex) {
            throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_MODIFYING_PDF_REPORT_OUTPUT).writeToLog();
        }
    }

    /**
     * Stores the modified PDF under the original attachment file name, owned by the
     * ReportPrinterAdjustments row whose id is printerAdjustmentId. The size comes from
     * available(), which for a freshly opened file stream is the number of bytes still unread.
     */
    void uploadModifiedReport(@NonNull String attachmentFileName, @NonNull InputStream modifiedReport) {
        try {
            AttachmentCrossReference req = new AttachmentCrossReference.Builder()
                .setAttachmentName(attachmentFileName)
                .setOwningTable(ReportPrinterAdjustment.TABLE_ENTRY.getKey())
                .setOwningId(printerAdjustmentId)
                .setFileSize(modifiedReport.available())
                .build();
            AttachmentService.getService().uploadAttachment(nwCtx, req, modifiedReport);
            // Commits right after each upload, so PDFs already uploaded stay stored even if a
            // later one in the loop fails.
            nwCtx.commit();

            // Runs only when the upload and commit succeed; after a failure the temp file stays
            // until close() removes it.
            deleteTempFile();
        } catch (NwRuntimeException | NwException | IOException ex) {
            throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_UPLOADING_MODIFIED_REPORT_OUTPUT).writeToLog();
        }
    }

    public String getReportAppName() {
        return reportAppName;
    }

    /**
     * Does nothing when no path is recorded. On success it clears the path, so the later call from
     * close() is a no-op. On failure it logs at info level and keeps the path.
     */
    private void deleteTempFile() {
        if (StringUtils.isNotEmpty(tempFilePath)) {
            try {
                Path p = FileSystems.getDefault().getPath(tempFilePath);
                Files.deleteIfExists(p);
                tempFilePath = null;
            } catch (IOException ex) {
                NwServerLogger.info(() -> "Error removing temp report printer adjustment file output: " + ex.getMessage() + "\nStack Trace: " + ExceptionUtils.getStackTrace(ex));
            }
        }
    }

    /**
     * Closes each downloaded stream, logging any failure without stopping, then removes any
     * leftover temp file; it can run after execute() has failed partway.
     */
    @Override
    public void close() {
        for (InputStream attachmentStream : attachmentStreams.values()) {
            if (attachmentStream != null) {
                try {
                    attachmentStream.close();
                } catch (IOException ex) {
                    NwServerLogger.info(() -> "Error closing report printer adjustment input stream: " + ex.getMessage() + "\nStack Trace: " + ExceptionUtils.getStackTrace(ex));
                }
            }
        }

        deleteTempFile();
    }

}
