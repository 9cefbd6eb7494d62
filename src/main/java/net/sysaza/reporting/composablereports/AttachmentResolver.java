/*
 * Turns the attachments of records matching a filter into a list of input streams for a composable
 * report. getOwningIds queries the owning table with the stored filter and optional sort and
 * collects each record's nwId. resolve then walks each record's attachments in that order.
 * External links go to ComposableReportExternalLinkHelper, PDF files are downloaded as they are,
 * supported images are placed onto a PDF through ImagePdfUtils, and other files are left out. The
 * output order follows the owning-record order first and the attachment order second.
 */
package net.sysaza.reporting.composablereports;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.attachment.AttachmentType;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.reporting.exceptions.ComposableReportErrorCode;
import net.sysaza.reporting.exceptions.NwComposableReportRuntimeException;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public class AttachmentResolver extends ComposableReportResolver {
    @NwDataField(key = "owningTableName", required = true)
    private String owningTableName;

    @NwDataField(key = "owningRecordsFilter", required = true)
    private Document filterCriteria;

    /**
     * This is optional and may be null; it is passed unchanged to the fetch as the sort order.
     */
    @NwDataField(key = "sortCriteria", required = false)
    private List<String> sortCriteria;

    /**
     * Entries include the leading dot and are lowercase; matching ignores case, so
     * "photo.PNG" is treated as an image.
     */
    private static final List<String> supportedImageExtensions = List.of(".bmp", ".jpg", ".jpeg", ".png");

    /**
     * This leaves the table and filter unset, and both must be assigned before resolve or
     * getResolverInfo is called.
     */
    public AttachmentResolver() {
        super();
    }

    /**
     * The table and filter are checked with requireNonNull, which throws NullPointerException,
     * while the sort may be null. The constructor also sets the resolver type to the
     * attachment-resolver string.
     */
    public AttachmentResolver(@NonNull String owningTableName, @NonNull Document filterCriteria, @Nullable List<String> sortCriteria) {
        Objects.requireNonNull(owningTableName, "owningTableName for attachment resolvers CANNOT be null.");
        this.owningTableName = owningTableName;

        Objects.requireNonNull(filterCriteria, "owningIdInfo for attachment resolver CANNOT be null.");
        this.filterCriteria = filterCriteria;

        this.sortCriteria = sortCriteria;
        this.type = Type.ATTACHMENT_RESOLVER.toString();
    }

    @Override
    public List<InputStream> resolve(NwContext nwContext, ReportOutputType fileType) throws NwException, InterruptedException {
        AttachmentService attachmentService = AttachmentService.getNateService();
        List<InputStream> attachmentStreams = new ArrayList<>();

        // Get owning Records
        List<String> owningIds = getOwningIds(nwContext);

        // get attachments for each owning record
        for (String owningId : owningIds) {
            for (AttachmentCrossReference attachment : getAttachments(nwContext, owningTableName, owningId)) {
                // External links are dispatched before the name is checked. The helper judges
                // those links by their URL and content type, not by the attachment name.
                if (attachment.getAttachmentType().equals(AttachmentType.EXTERNAL_LINK)) {
                    String link = attachment.getExternalLink();
                    attachmentStreams.add(ComposableReportExternalLinkHelper.downloadFromExternalLink(nwContext, link, attachment.getAttachmentName()));
                } else {
                    String fileName = attachment.getAttachmentName();

                    // The check ignores case, so ".PDF" files are treated as PDFs.
                    if (fileName.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                        attachmentStreams.add(attachmentService.downloadAttachment(nwContext, attachment));
                    } else if (isImage(fileName)) {
                        try {
                            // An IOException raised while placing the image fails the whole
                            // resolve with an image-placement error code.
                            attachmentStreams.add(ImagePdfUtils.centerImageOnPDF(nwContext, attachment));
                        } catch (IOException ex) {
                            throw new NwComposableReportRuntimeException(ex, ComposableReportErrorCode.ERROR_PLACING_IMAGE_ONTO_PDF);
                        }
                    }
                }
            }
        }

        // The list may be empty when no records match or no attachment is usable. The streams are
        // returned open, so the caller owns them.
        return attachmentStreams;
    }

    private List<String> getOwningIds(NwContext nwCtx) {
        List<String> owningIds = new ArrayList<>();

        // query for owning IDs
        NateService nateService = NateService.getService();

        FetchSpecification fetchSpec = new FetchSpecification.Builder()
                .setTable(this.owningTableName)
                .setFilterCriteria(this.filterCriteria)
                .setSortOrder(this.sortCriteria)
                .build();

        FetchOperation fetchOp = nateService.createFetchOperation(nwCtx, fetchSpec);

        // Try-with-resources closes the result set even when reading fails.
        try (ResultSet resultSet = fetchOp.execute()) {
            while (resultSet.hasNext()) {
                owningIds.add(resultSet.next().getDataDocument().getString("nwId"));
            }
        } catch (NwException ex) {
            // A query failure surfaces as a runtime exception carrying this resolver's
            // description.
            throw new NwComposableReportRuntimeException(ComposableReportErrorCode.ERROR_QUERYING_FOR_OWNINNG_IDS, this.getResolverInfo());
        }

        return owningIds;
    }

    /**
     * This tests only the text after the last dot, ignoring case. "scan.final.JPG" gives ".jpg"
     * and is accepted, "archive.tar.gz" gives ".gz" and is rejected, and "notes" has no dot and is
     * rejected.
     */
    private static boolean isImage(String fileName) {
        int extensionIndex = fileName.lastIndexOf('.');
        // a file name without an extension cannot be recognised as an image
        if (extensionIndex < 0) {
            return false;
        }
        String extension = fileName.substring(extensionIndex).toLowerCase(Locale.ROOT);
        return supportedImageExtensions.contains(extension);
    }

    @Override
    public String getResolverInfo() {
        // This description is used in error messages and includes the filter rendered as JSON.
        return AttachmentResolver.class.toString() + " with owning table: " + this.owningTableName + " and filter criteria: " + filterCriteria.toJson();
    }

    /**
     * The replacement filter takes effect on the next call to resolve.
     */
    public void setOwningRecordsFilter(Document newFilterDoc) {
        this.filterCriteria = newFilterDoc;
    }

    /**
     * The external-link helper reuses this list to validate both link extensions and content
     * types.
     */
    public static List<String> getSupportedImageExtensions() {
        return supportedImageExtensions;
    }
}
