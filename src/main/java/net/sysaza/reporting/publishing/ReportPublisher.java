/*
 * Publishes the output files of a successful report execution under a named publish record, either
 * by creating a new record or by overwriting an existing one. Both publish entry points validate
 * the name first, fill execution details through setReportExecutionFields (which rejects any
 * execution whose status is not SUCCESS), stamp the publish date and user, save the record, and
 * then copy the execution's attachments onto it with copyAttachmentsToPublishedRecord. The
 * overwrite path also loads the existing record by id and clears its earlier attachments before
 * copying. The helpers report failures as NwReportingRuntimeException with a ReportingErrorCode,
 * logging them through writeToLog except for the status check.
 */
package net.sysaza.reporting.publishing;

import java.util.List;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentDescriptor;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.executions.ReportExecution;
import net.sysaza.reporting.types.ReportExecutionStatus;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ReportPublisher {

    /**
     * Lower-cased toString values of five output types, so the suffix test against lower-cased
     * attachment names ignores case.
     */
    private static final String[] PUBLISH_OUTPUT_TYPES = new String[] {
            ReportOutputType.CSV.toString().toLowerCase(), ReportOutputType.HTML.toString().toLowerCase(),
            ReportOutputType.PDF.toString().toLowerCase(), ReportOutputType.XLSX.toString().toLowerCase(),
            ReportOutputType.DOCX.toString().toLowerCase() };

    /**
     * All methods are static, so no instance is ever needed.
     */
    private ReportPublisher() {
        // Empty private constructor means the class cannot be constructed
    }

    /**
     * Publishes a provided report. This endpoint is responsible for taking the attachments of an existing completed
     * report execution, and copying them to a new record for publishing.
     *
     * @param nwCtx
     * @param req
     * @throws NwException if a client could not publish the report
     */
    public static void publish(NwContext nwCtx, ReportPublishRequestNew req) throws NwException {
        // Validated first so a bad name fails before anything is read or saved; the converted
        // value is the base of the attachment file names, while the record keeps the name exactly
        // as requested.
        String reportPublishFilename = validateAndConvertPublishedReportName(req.getReportPublishedName());

        ReportPublishContent.ReportPublishContentBuilder contentBuilder = new ReportPublishContent.ReportPublishContentBuilder();
        contentBuilder
                .setReportPublishName(req.getReportPublishedName())
                .setReportExecutionId(req.getReportExecutionId())
                .setReportPublishDescription(req.getReportPublishDescription())
                .setOrganizationalUnit(req.getOrganizationalUnit());

        // Loads the execution and fills its date, version, report name, family and product module;
        // this throws before the record is built if the execution did not finish with SUCCESS.
        setReportExecutionFields(nwCtx, req.getReportExecutionId(), contentBuilder);

        contentBuilder
                .setReportPublishDate(NwDateUtils.toISODateTimeNow())
                .setReportPublishedBy(nwCtx.getUser());

        ReportPublishContent content = contentBuilder.build();

        // The id returned by the save becomes the owner of the copied attachments, so the save has
        // to come before the copy.
        String insertedId = content.saveAsUser(nwCtx);

        copyAttachmentsToPublishedRecord(nwCtx, req.getReportExecutionId(), insertedId, reportPublishFilename);
    }

    /**
     * Publishes a provided report over an existing publish record. The attachments of an existing completed report
     * execution replace the attachments previously published on that record.
     *
     * @param nwCtx
     * @param req
     * @throws NwException if a client could not publish the report
     */
    public static void publish(NwContext nwCtx, ReportPublishRequestOverwrite req) throws NwException {
        // The request's getReportPublishNameTL value is used as the record's nwId; if no record
        // matches, the lookup throws before anything is changed.
        ReportPublishContent content = getReportPublishRecordFromId(nwCtx, req.getReportPublishNameTL());

        // The file name base comes from the stored record name, not from the request, so an
        // overwrite keeps the existing record's published file names.
        String reportPublishFilename = validateAndConvertPublishedReportName(content.getReportPublishName());

        content.setReportExecutionId(req.getReportExecutionId());

        // BooleanUtils.isTrue treats null as false, so a missing flag means the request's
        // description replaces the stored one; the same holds for the organizational unit below.
        if (!BooleanUtils.isTrue(req.getReportPublishUseExistingDescription())) {
            content.setReportPublishDescription(req.getReportPublishDescription());
        }
        if (!BooleanUtils.isTrue(req.getReportPublishUseExistingOrgUnit())) {
            content.setOrganizationalUnit(req.getOrganizationalUnit());
        }

        setReportExecutionFields(nwCtx, req.getReportExecutionId(), content);

        content.setReportPublishDate(NwDateUtils.toISODateTimeNow());
        content.setReportPublishedBy(nwCtx.getUser());

        // The returned id is not needed here because the loaded record already carries its nwId,
        // which is used for the copy below.
        content.saveAsUser(nwCtx);

        // Old attachments are cleared before the new ones are copied, so output formats that the
        // new execution lacks do not linger from the earlier publish.
        removePublishedAttachments(nwCtx, req.getReportPublishNameTL());

        // content.getReportExecutionId() now holds the execution id from the request, so the files
        // come from the newly chosen execution.
        copyAttachmentsToPublishedRecord(nwCtx, content.getReportExecutionId(), content.getNwId(),
                reportPublishFilename);
    }

    /**
     * Deletes the attachments held by a publish record through a cross reference built with a null
     * attachment name. The deletion is committed at once, and any error is wrapped with
     * ERROR_CLEARING_PREVIOUS_PUBLISHED_ATTACHMENTS.
     */
    static void removePublishedAttachments(NwContext nwCtx, String reportPublishId) {
        AttachmentService attachmentService = AttachmentService.getService();

        AttachmentDescriptor attachmentDescriptor = new AttachmentCrossReference(
                "ReportPublishContent", reportPublishId, null);

        try {
            attachmentService.deleteAttachment(nwCtx, attachmentDescriptor, true);
            nwCtx.commit();
        } catch (NwRuntimeException | NwException ex) {
            throw new NwReportingRuntimeException(ex,
                    ReportingErrorCode.ERROR_CLEARING_PREVIOUS_PUBLISHED_ATTACHMENTS, ex.getLocalizedMessage())
                            .writeToLog();
        }
    }

    /**
     * Copies each execution attachment whose lower-cased name ends with one of the publish output
     * types and contains a dot onto the publish record, renaming it to the publish file name plus
     * an optional language suffix and the original extension; other attachments are skipped. Each
     * copy is followed by its own commit, so a failure stops the loop after the earlier copies
     * were already committed.
     */
    static void copyAttachmentsToPublishedRecord(NwContext nwCtx, String reportExecutionId, String reportPublishId,
            String publishFilename) {
        AttachmentService attachmentService = AttachmentService.getService();

        List<AttachmentCrossReference> reportOutputs = attachmentService.getDescriptorListing(nwCtx,
                "ReportExecutions", reportExecutionId);

        for (AttachmentCrossReference reportOutput : reportOutputs) {
            String outputFilename = reportOutput.getAttachmentName();
            String outputFilenameLower = outputFilename.toLowerCase();

            if (StringUtils.endsWithAny(outputFilenameLower, ReportPublisher.getPublishOutputTypes())
                    && outputFilename.contains(".")) {
                String[] filenameParts = outputFilenameLower.split("\\.");
                // The extension is the lower-cased text after the last dot: for an attachment
                // named "Q1.Summary.XLSX" that passes the filter, it is "xlsx".
                String extension = filenameParts[filenameParts.length - 1];
                // The language tag keeps several localized outputs of one type apart: base "Sales
                // Q1", tag "fr-CA" and extension "pdf" give "Sales Q1_fr-CA.pdf", and with no tag
                // the result is "Sales Q1.pdf".
                String publishLocaleSuffix = StringUtils.isNotEmpty(reportOutput.getLanguageTag())
                        ? "_" + reportOutput.getLanguageTag() : "";

                String publishFilenameWithExt = publishFilename + publishLocaleSuffix + "." + extension;

                // The source points at the original file name on the execution; the target carries
                // the new name and the same language tag.
                AttachmentCrossReference reportExecutionRecord = new AttachmentCrossReference(
                        "ReportExecutions", reportExecutionId, outputFilename);

                AttachmentCrossReference reportPublishRecord = new AttachmentCrossReference.Builder(
                        "ReportPublishContent", reportPublishId,
                        publishFilenameWithExt).setLanguageTag(reportOutput.getLanguageTag()).build();

                try {
                    attachmentService.copyAttachment(nwCtx, reportExecutionRecord, reportPublishRecord);
                    nwCtx.commit();
                } catch (NwRuntimeException | NwException ex) {
                    throw new NwReportingRuntimeException(ex,
                            ReportingErrorCode.ERROR_COPYING_ATTACHMENTS_TO_PUBLISH, publishFilenameWithExt,
                            ex.getLocalizedMessage()).writeToLog();
                }
            }
        }
    }

    /**
     * Throws PUBLISHING_ONLY_SUPPORTS_SUCCESSFUL_REPORT_EXECUTIONS for any status other than
     * SUCCESS, then copies five execution values onto the builder, with the execution's last
     * updated date serving as the report execution date.
     */
    static void setReportExecutionFields(NwContext nwCtx, String reportExecutionId,
            ReportPublishContent.ReportPublishContentBuilder contentBuilder) throws NwException {
        ReportExecution reportExecution = ReportExecution.getReportExecutionById(reportExecutionId, nwCtx);
        if (reportExecution.getReportExecutionStatus() != ReportExecutionStatus.SUCCESS) {
            throw new NwReportingRuntimeException(
                    ReportingErrorCode.PUBLISHING_ONLY_SUPPORTS_SUCCESSFUL_REPORT_EXECUTIONS);
        }

        contentBuilder
                .setReportExecutionDate(reportExecution.getUpdatedDate())
                .setReportVersion(reportExecution.getReportVersion())
                .setReportName(reportExecution.getReportName())
                .setFamily(reportExecution.getFamily())
                .setProductModule(reportExecution.getProductModule());
    }

    /**
     * Updates a record that is already loaded by running the builder overload on a temporary
     * builder, so the same status check and field choice apply, and then copying the five built
     * values onto the record while its other fields stay as they were.
     */
    static void setReportExecutionFields(NwContext nwCtx, String reportExecutionId, ReportPublishContent content)
            throws NwException {
        // Builder is used to share code with the creation of the data record.
        ReportPublishContent.ReportPublishContentBuilder contentBuilder = new ReportPublishContent.ReportPublishContentBuilder();
        setReportExecutionFields(nwCtx, reportExecutionId, contentBuilder);

        ReportPublishContent updatedContent = contentBuilder.build();
        content.setReportExecutionDate(updatedContent.getReportExecutionDate());
        content.setReportVersion(updatedContent.getReportVersion());
        content.setReportName(updatedContent.getReportName());
        content.setFamily(updatedContent.getFamily());
        content.setProductModule(updatedContent.getProductModule());
    }

    /**
     * Reads the ReportPublishContent row whose nwId equals the id and uses only the first row
     * returned. No row throws EXISTING_PUBLISHED_REPORT_RECORD_CANNOT_BE_FOUND, a query error
     * throws ERROR_QUERYING_FOR_PUBLISHED_REPORT_RECORD, and a document that cannot be mapped back
     * throws EXISTING_PUBLISHED_REPORT_RECORD_INVALID.
     */
    static ReportPublishContent getReportPublishRecordFromId(NwContext nwCtx, String reportPublishId) {
        FetchSpecification spec = new FetchSpecification.Builder()
                .setTable("ReportPublishContent")
                .setFilterCriteria(new Document("nwId", reportPublishId))
                .build();

        Document content;

        // try-with-resources closes the result set whether the read succeeds or throws.
        try (ResultSet queryResults = NateService.getService().createFetchOperation(nwCtx, spec).execute()) {
            if (!queryResults.hasNext()) {
                throw new NwReportingRuntimeException(
                        ReportingErrorCode.EXISTING_PUBLISHED_REPORT_RECORD_CANNOT_BE_FOUND, reportPublishId)
                                .writeToLog();
            }
            content = queryResults.next().getDataDocument();
        } catch (NwException ex) {
            throw new NwReportingRuntimeException(ex,
                    ReportingErrorCode.ERROR_QUERYING_FOR_PUBLISHED_REPORT_RECORD, reportPublishId).writeToLog();
        }

        try {
            return NwDataUtils.documentToObject(ReportPublishContent.class, content);
        } catch (NwSysDataUtilsException ex) {
            throw new NwReportingRuntimeException(ex, ReportingErrorCode.EXISTING_PUBLISHED_REPORT_RECORD_INVALID,
                    ex.getLocalizedMessage()).writeToLog();
        }
    }

    /**
     * Validate the chosen name for the report publish record and perform any needed string replacements. The method
     * will throw an error if validation fails.
     *
     * Valid names must start with an upper/lowercase letter or digit, can contain upper/lowercase letters, digits,
     * spaces, !, -, _, ', ( and ), and cannot be longer than 100 characters.
     *
     * This method will do the following operations in the provided order: - throw an error if name does not validate
     * above - collapse runs of two or more whitespace characters into a single space - remove one ending space
     *
     * @param reportPublishName
     * @return the name to be used in attachment operations
     * @throws NwReportingRuntimeException
     *                                  <ul>
     *                                  <li>
     *                                  (reference key INVALID_REPORT_PUBLISH_NAME) if the report publish name does not
     *                                  pass validation.
     *                                  </ul>
     */
    static @NonNull String validateAndConvertPublishedReportName(@NonNull String reportPublishName) {
        // valid characters and length
        if (!reportPublishName.matches("^[a-zA-Z0-9][a-zA-Z0-9 !\\-_'()]*") || reportPublishName.length() > 100) {
            // String.matches has to cover the whole name, so an empty name, a leading space or
            // symbol, or any character outside the list fails, as does a name longer than 100
            // characters.
            throw new NwReportingRuntimeException(ReportingErrorCode.INVALID_REPORT_PUBLISH_NAME, reportPublishName)
                    .writeToLog();
        }

        // The character check only lets spaces through as whitespace, so this collapses runs of
        // spaces: "Sales   Q1  " becomes "Sales Q1 ", and the next step drops the single trailing
        // space to give "Sales Q1". The length limit was checked before this shortening.
        String convertedName = reportPublishName.replaceAll("\\s{2,}", " ");
        convertedName = convertedName.endsWith(" ") ? convertedName.substring(0, convertedName.length() - 1)
                : convertedName;

        return convertedName;
    }

    /**
     * Returns the array that copyAttachmentsToPublishedRecord uses as its suffix filter.
     */
    public static String[] getPublishOutputTypes() {
        return PUBLISH_OUTPUT_TYPES;
    }
}
