/*
 * Links a report execution to a business data record, so the report output is stored as an
 * attachment on that record. The constructor reads the attachment parameters and decides whether
 * the handler is active. Before the report runs, processPreReportAttachment can reuse matching
 * attachments and switch the handler off. After the run, processPostReportAttachment renames the
 * old files with their attach timestamp and then copies the fresh outputs across. Both phases find
 * existing files through populatePreExistingAttachments. That method fills the locale-to-file-name
 * map and the preExistingAttachment flag, and both processing methods read that shared state.
 */
package net.sysaza.reporting.executions;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The annotated fields are serialized under their keys. preExistingAttachmentFiles carries no such
 * annotation, so an instance rebuilt through the no-arg constructor starts with that map null.
 */
@NwDataEnabled
public class ReportBusinessDataAttachmentHandler {

    @NwDataField(key = "reportAttachmentTable", required = false)
    private String reportAttachmentTable;

    @NwDataField(key = "reportAttachmentRecordId", required = false)
    private String reportAttachmentRecordId;

    @NwDataField(key = "reportAttachmentName", required = false)
    private String reportAttachmentName;

    @NwDataField(key = "reportExecutionId", required = false)
    private String reportExecutionId;

    /**
     * True only when table, record id and name are all non-empty. Every processing method returns
     * at once while this is false.
     */
    @NwDataField(key = "active", required = false)
    private boolean active;

    /**
     * The report output type, used as the attachment file extension.
     * Default value is PDF.
     */
    @NwDataField(key = "reportAttachmentType", required = false)
    private String reportAttachmentType;

    /**
     * Null is turned into false by integrityCheck, but only when at least one of the three
     * attachment parameters is present.
     */
    @NwDataField(key = "reportAttachmentRegenerate", required = false)
    private Boolean reportAttachmentRegenerate;

    /**
     * Set by populatePreExistingAttachments when at least one record attachment matches a
     * generated full name.
     */
    @NwDataField(key = "preExistingAttachment", required = false)
    private boolean preExistingAttachment;

    /**
     * Held as language tags such as "en-US", not Locale objects. The two lifecycle hooks below
     * remove duplicates.
     */
    @NwDataField(key = "outputLocales", required = false)
    private List<String> outputLocales;

    /**
     * Existing attachment file names, keyed by language tag, that use the same report attachment name as past executions of the report.
     */
    private Map<String, String> preExistingAttachmentFiles;

    public ReportBusinessDataAttachmentHandler() {
    }

    @NwDataPreSerialization
    private void preSerialization() {
        outputLocales = outputLocales.stream().distinct().collect(Collectors.toList());
    }

    @NwDataPostDeserialization
    private void postDeserialize() {
        outputLocales = outputLocales.stream().distinct().collect(Collectors.toList());
    }


    /**
     * The parameter keys are read with capitalized names, while the serialized keys are
     * camel-cased. ReportDisplay supplies the output type, which becomes the file extension.
     */
    public ReportBusinessDataAttachmentHandler(final Document reportParams, @NonNull final String reportExecutionId, @NonNull final Set<Locale> outputLocales) {
        this.reportAttachmentTable = reportParams.getString("ReportAttachmentTable");
        this.reportAttachmentRecordId = reportParams.getString("ReportAttachmentRecordId");
        this.reportAttachmentName = reportParams.getString("ReportAttachmentName");
        this.reportAttachmentType = reportParams.getString("ReportDisplay");
        this.reportAttachmentRegenerate = reportParams.getBoolean("ReportAttachmentRegenerate");
        this.reportExecutionId = reportExecutionId;
        // The check must run before outputLocales is assigned, since it only reads the attachment
        // fields. It also fills in the type and regenerate defaults.
        this.active = this.integrityCheck();
        this.outputLocales = outputLocales.stream().map(Locale::toLanguageTag).collect(Collectors.toList());
        this.preExistingAttachmentFiles = new HashMap<>();
    }

    private boolean integrityCheck() {
        // All three missing means attachment was not requested at all. It returns quietly, without
        // the warnings or the defaults below.
        if (StringUtils.isAllEmpty(this.reportAttachmentTable, this.reportAttachmentRecordId, this.reportAttachmentName)) {
            return false;
        }
        // Only some of the three present is logged per missing field, and the handler stays
        // inactive.
        final boolean integrity = StringUtils.isNotEmpty(this.reportAttachmentTable) && StringUtils.isNotEmpty(this.reportAttachmentRecordId)
                && StringUtils.isNotEmpty(this.reportAttachmentName);
        if (!integrity) {
            if (StringUtils.isEmpty(this.reportAttachmentTable)) {
                NwServerLogger.info(() -> "Warning: ReportAttachmentTable parameter does not exist. No report output will be attached to a business record.");
            }
            if (StringUtils.isEmpty(this.reportAttachmentRecordId)) {
                NwServerLogger.info(() -> "Warning: ReportAttachmentRecordId parameter does not exist. No report output will be attached to a business record.");
            }
            if (StringUtils.isEmpty(this.reportAttachmentName)) {
                NwServerLogger.info(() -> "Warning: ReportAttachmentName parameter does not exist. No report output will be attached to a business record.");
            }
        }
        // An empty type or "default" becomes "pdf", the lower-cased PDF enum name.
        if (StringUtils.isEmpty(this.reportAttachmentType) || this.reportAttachmentType.equals("default")) {
            this.reportAttachmentType = ReportOutputType.PDF.toString().toLowerCase();
        }
        if (this.reportAttachmentRegenerate == null) {
            this.reportAttachmentRegenerate = false;
        }
        return integrity;
    }

    /**
     * Returns true when the report can be skipped because every requested locale already has an
     * attachment on the record and regeneration is off. In that case it also copies those files
     * onto the ReportExecutions record.
     */
    boolean processPreReportAttachment(@NonNull final NwContext nwCtx) {
        if (!this.active) {
            return false;
        }
        final AttachmentService service = AttachmentService.getService();
        /* Scan for pre-existing attachments in business data record */
        populatePreExistingAttachments(nwCtx, service);
        // With regenerate set to true, existing files are ignored here and later renamed by
        // processPostReportAttachment.
        final boolean useExistingAttachment = this.preExistingAttachment && !this.reportAttachmentRegenerate;
        if (useExistingAttachment) {
            // For example, the record holds only en-US while en-US and fr-FR are requested, so the
            // check fails with both lists in the error.
            final Collection<String> preExistingLocales = preExistingAttachmentFiles.keySet();
            /* If the pre-existing attachments are missing at least one locale output as requested by the report, fail. */
            if (!preExistingLocales.containsAll(outputLocales)) {
            	final String preExistingLocalesString = String.join(", ", preExistingLocales);
                final String requestedLocalesString = String.join(", ", outputLocales);
            	throw new NwReportingRuntimeException(ReportingErrorCode.REPORT_BUSINESS_DATA_ATTACHMENT_MISSING_LOCALE_OUTPUT, preExistingLocalesString, requestedLocalesString);
            }
            // It commits after each copy, so locales copied before a later failure stay attached.
            for (final String languageTag: outputLocales) {
            	final String fullAttachmentName = preExistingAttachmentFiles.get(languageTag);
                final AttachmentCrossReference attachmentInfo = new AttachmentCrossReference(this.reportAttachmentTable, this.reportAttachmentRecordId, fullAttachmentName);
                /* attach pre-existing attachment into reportExecutions as well */
                final AttachmentCrossReference reportExecutionAttachmentRecord = new AttachmentCrossReference.Builder("ReportExecutions", this.reportExecutionId, fullAttachmentName)
                		.setLanguageTag(languageTag).build();
                final boolean copySuccess = service.copyAttachment(nwCtx, attachmentInfo, reportExecutionAttachmentRecord);
                if (!copySuccess) {
                    throw new NwReportingRuntimeException(ReportingErrorCode.ERROR_COPYING_BUSINESS_RECORD_ATTACHMENT_TO_REPORT_EXECUTION).writeToLog();
                }
                try {
                    nwCtx.commit();
                } catch (final NwException ex) {
                    throw new NwReportingRuntimeException(ex, ReportingErrorCode.ERROR_COPYING_BUSINESS_RECORD_ATTACHMENT_TO_REPORT_EXECUTION).writeToLog();
                }
            }
            /* Bypass report generation based on pre-existing attachments */
            this.active = false;
        }
        return useExistingAttachment;
    }

    /**
     * Matches each attachment on the business record against the name this handler would generate.
     * A tagged attachment is compared with name_tag.ext, an untagged one with name.ext. The map is
     * created on first use, so it works after deserialization.
     */
    public void populatePreExistingAttachments(final NwContext nwCtx, final AttachmentService service) {
        if (this.preExistingAttachmentFiles == null)  {
            this.preExistingAttachmentFiles = new HashMap<>();
        }
        if (!this.active) {
            return;
        }
        final List<AttachmentCrossReference> recordAttachments = service.getDescriptorListing(nwCtx, this.reportAttachmentTable, this.reportAttachmentRecordId);
        // The flag is reset on every scan, while the map is only added to and never cleared.
        this.preExistingAttachment = false;
        for (final AttachmentCrossReference attachmentRecord : recordAttachments) {
        	if (StringUtils.isNotEmpty(attachmentRecord.getLanguageTag())) {
                final String languageTag = attachmentRecord.getLanguageTag();
                final String fullAttachmentName = generateFullAttachmentName(languageTag);
                if (StringUtils.equals(fullAttachmentName, attachmentRecord.getAttachmentName())) {
                    this.preExistingAttachment = true;
                    this.preExistingAttachmentFiles.put(languageTag, fullAttachmentName);
                }
        	} else {
                final String fullAttachmentName = generateFullAttachmentName(null);
                if (StringUtils.equals(fullAttachmentName, attachmentRecord.getAttachmentName())) {
                    this.preExistingAttachment = true;
                    // A legacy untagged attachment is treated as the en-US output. With name
                    // Invoice and type pdf, "Invoice.pdf" is stored under en-US.
                    this.preExistingAttachmentFiles.put("en-US", fullAttachmentName);
                }
        	}
        }
    }

    /**
     * Runs after the report has produced its outputs. Matching files already on the record are
     * moved aside so the new outputs can take their names.
     */
    void processPostReportAttachment(@NonNull final NwContext nwCtx) throws NwException {
        if (!this.active) {
            return;
        }
        final AttachmentService service = AttachmentService.getService();
        // A null map means this instance came from deserialization and processPreReportAttachment
        // has not scanned on it, so the scan is done here.
        if (this.preExistingAttachmentFiles == null) {
            populatePreExistingAttachments(nwCtx, service);
        }
        if (this.preExistingAttachment) {
            /* rename pre-existing attachments by appending their original timestamp */
        	for (final Map.Entry<String, String> preExistingAttachmentFile : preExistingAttachmentFiles.entrySet()) {
                final String preExistingFileName = preExistingAttachmentFile.getValue();
                final String originalTimestamp = queryCrossRefTimestamp(nwCtx, preExistingFileName);
                // The timestamp goes before the extension. "Invoice_fr-FR.pdf" attached at T
                // becomes "Invoice_fr-FR_T.pdf".
                final String updatedName = removeFileExt(preExistingFileName) + "_" + originalTimestamp +
                        "." + this.reportAttachmentType;
                final AttachmentCrossReference originalAttachment = new AttachmentCrossReference(this.reportAttachmentTable, this.reportAttachmentRecordId, preExistingFileName);
                final AttachmentCrossReference updatedReportAttachment = new AttachmentCrossReference.Builder(this.reportAttachmentTable, this.reportAttachmentRecordId, updatedName)
                		.setLanguageTag(preExistingAttachmentFile.getKey()).build();
                // Renaming is a copy to the new name followed by deleting the original, committed
                // per file.
                final boolean copySuccess = service.copyAttachment(nwCtx, originalAttachment, updatedReportAttachment);
                if (!copySuccess) {
                    throw new NwReportingRuntimeException(ReportingErrorCode.ERROR_RENAMING_BUSINESS_RECORD_REPORT_ATTACHMENT).writeToLog();
                }
                service.deleteAttachment(nwCtx, originalAttachment, true);
                nwCtx.commit();
        	}
        }
        /* Copy from the report execution attachment to the business data attachment location */
        final List<AttachmentCrossReference> reportOutputs = service.getDescriptorListing(nwCtx, "ReportExecutions", this.reportExecutionId);
        for (final AttachmentCrossReference output : reportOutputs) {
            // Only outputs whose extension matches the attachment type are copied. A pdf run
            // ignores other files, such as ones ending in ".html".
            if (output.getAttachmentName().endsWith("." + this.reportAttachmentType)) {
                final AttachmentCrossReference businessDataRecordAttachment = new AttachmentCrossReference
                		.Builder(this.reportAttachmentTable, this.reportAttachmentRecordId, generateFullAttachmentName(output.getLanguageTag()))
                		.setLanguageTag(output.getLanguageTag())
                		.build();
                final boolean attachmentCopySuccess = service.copyAttachment(nwCtx, output, businessDataRecordAttachment);
                if (!attachmentCopySuccess) {
                    throw new NwReportingRuntimeException(ReportingErrorCode.REPORT_ATTACHMENT_BUSINESS_RECORD_COPY_FAILED).writeToLog();
                }
                nwCtx.commit();
            }
        }
    }

    /**
     * Looks up the cross-reference row for one attachment on the business record and returns its
     * attach time as a string. If AttachDate is empty it falls back to nwLastModifiedDate. It
     * throws when no row matches.
     */
    private String queryCrossRefTimestamp(@NonNull final NwContext nwCtx, final String fullAttachmentName) throws NwException {
        final Document filter = new Document()
                .append("OwningSchema", this.reportAttachmentTable)
                .append("OwningId", this.reportAttachmentRecordId)
                .append("AttachmentName", fullAttachmentName);
    	// LIMIT_ONE_OFFSET_ZERO means only the first matching row is read, even if duplicates
    	// share the same owner and name.
    	try (
    			NwDbQueryResultSet queryResultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,new AbstractMap.SimpleEntry<>("AttachmentsCrossReference", BdmType.TENANT))
                		.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                		.setFilterCriteria(filter)
                		.setFields(List.of("OwningSchema","OwningId","AttachmentName", "AttachDate", "nwLastModifiedDate"))
                		.setFieldTypeMap(Map.of(
                				"OwningSchema", NwDataFieldType.TEXT,
                				"OwningId", NwDataFieldType.TEXT,
                				"AttachmentName", NwDataFieldType.TEXT,
                				"AttachDate", NwDataFieldType.DATE,
                				"nwLastModifiedDate", NwDataFieldType.DATETIME))
                		.build().execute(NwDbConnection.getConnection(nwCtx, BdmType.TENANT))) {
    		if (queryResultSet.hasNext()) {
    			final Document record = queryResultSet.next();
    			String originalAttachDate = record.getString("AttachDate");
    			if (StringUtils.isEmpty(originalAttachDate)) {
                    NwServerLogger.info(() -> String.format("Warning: Attachment xref does not contain AttachDate, using nwLastModifiedDate as reference instead. nwId: %s", record.getString("nwId")));
    				// AttachDate was not set, use nwLastModifiedDate instead as reference
                    originalAttachDate = record.getString("nwLastModifiedDate");
    			}
    			return originalAttachDate;
    		} else {
    			throw new NwReportingRuntimeException(ReportingErrorCode.ERROR_QUERYING_FOR_REPORT_ATTACHMENT_XREF).writeToLog();
    		}
    	}
    }

    /**
     * Name, optional "_tag", then ".type". With name Invoice, tag fr-FR and type pdf the result is
     * "Invoice_fr-FR.pdf". A null or empty tag gives "Invoice.pdf".
     */
    private String generateFullAttachmentName(@Nullable final String languageTag) {
    	final String localeSuffix = StringUtils.isNotEmpty(languageTag) ? "_" + languageTag : "";
        return this.reportAttachmentName + localeSuffix + "." + this.reportAttachmentType;
    }

    private static String removeFileExt(@NonNull final String fullAttachmentName) {
        if (!fullAttachmentName.contains(".")) {
            return fullAttachmentName;
        }
        // Cuts at the last dot only, so "a.b.pdf" yields "a.b".
        return fullAttachmentName.substring(0, fullAttachmentName.lastIndexOf('.'));
    }


}
