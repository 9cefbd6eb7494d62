/*
 * Selects and runs the sources of a composed report's parts, read from report JSON by its type
 * field. implementationClassSupplier picks the concrete subclass from that field, and each
 * subclass's resolve returns the streams to merge. resolveFiles is a shared helper that downloads
 * a record's attachments whose names end with the requested output extension.
 */
package net.sysaza.reporting.composablereports;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataImplementationClassSupplier;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public abstract class ComposableReportResolver {

    /**
     * Holds the JSON type string; the generator compares it with Type names to choose resolvers
     * for XLSX output.
     */
    @NwDataField(key = "type", required = true)
    protected String type = null;

    protected enum Type {
        REPORT_RESOLVER,
        ATTACHMENT_RESOLVER

    }

    /**
     * Keys are the Type constant names, matched exactly against the JSON type value.
     */
    private static final Map<String, Class<? extends ComposableReportResolver>> resolverTypeMap = Map.of(
                                                                                                         Type.REPORT_RESOLVER.toString(),
                                                                                                         ReportResolver.class,
                                                                                                         Type.ATTACHMENT_RESOLVER.toString(),
                                                                                                         AttachmentResolver.class);

    // Resolves the report from wherever it is stored and returns input streams so they can be merged.
    public abstract List<InputStream> resolve(NwContext nwContext, ReportOutputType fileType) throws NwException, InterruptedException;

    /**
     * Lists the attachments of the given table and id, then downloads only those whose name ends
     * with a dot plus the lower-cased string form of the output type; the check is case-sensitive,
     * so for a type whose string is PDF, "a.pdf" matches but "A.PDF" does not.
     */
    protected List<InputStream> resolveFiles(NwContext nwContext, String tableName, String id, ReportOutputType fileType) throws NwException {

        AttachmentService attachmentService = AttachmentService.getNateService();
        List<InputStream> pdfStreams = new ArrayList<InputStream>();

        for (AttachmentCrossReference attachment : getAttachments(nwContext, tableName, id)) {

            String fileName = attachment.getAttachmentName();

            if (fileName.endsWith("." + fileType.toString().toLowerCase())) {
                pdfStreams.add(attachmentService.downloadAttachment(nwContext, attachment));
            }
        }

        return pdfStreams;

    }

    protected List<AttachmentCrossReference> getAttachments(NwContext nwContext, String tableName, String id) throws NwException {

        AttachmentService attachmentService = AttachmentService.getNateService();

        return attachmentService.getDescriptorListing(nwContext, tableName, id);

    }

    public abstract String getResolverInfo();

    @NwDataImplementationClassSupplier
    public static Class<? extends ComposableReportResolver> implementationClassSupplier(@NonNull Document doc) {

        String type = doc.getString("type");

        if (resolverTypeMap.containsKey(type)) {
            return resolverTypeMap.get(type);
        }

        // Unknown or missing types fall back to the abstract base class.
        return ComposableReportResolver.class;
    }

}
