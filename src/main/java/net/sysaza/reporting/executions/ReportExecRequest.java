/*
 * Holds everything needed to run one report: which report or report app to run, its version, the
 * parameters to use, the export formats, and the post-processing, notification and event settings.
 * An instance is filled either by the package-private constructor from a ReportExecRequestBuilder,
 * or through the no-arg constructor by data deserialization, which maps each field to the key in
 * its NwDataField annotation. The parameters sit in one mutable BSON Document that setParameter
 * writes into and getParameters hands out directly. toJson serializes the whole request and
 * getParametersJson only the parameters; both wrap failures in NwReportingRuntimeException.
 */
package net.sysaza.reporting.executions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sysaza.businessevents.BusinessEvent;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.inputs.ReportOutputConfig;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The report execution request contains all the details necessary to generate the specified report.
 * A report exec request stores information such as which formats to generate the report in,
 * what report and version to run and what parameters to use for generating the report.
 *
 * The request holds the parameters and the report name and version, but the data itself
 * is not a part of the request.
 */
@NwDataEnabled
public class ReportExecRequest {
    /**
     * Public so other code can use the same data keys that the successEvent and failEvent fields
     * are stored under.
     */
    public static final String SUCCESS_EVENT = "SuccessEvent";
    public static final String FAIL_EVENT = "FailEvent";

    @NwDataField(key = "ReportAppName")
    private String reportAppName;

    @NwDataField(key = "ReportName")
    private String reportName;

    @NwDataField(key = "ReportAppTitle")
    private String reportAppTitle;

    @NwDataField(key = "ReportVersion", nullable = true)
    private String reportVersion;

    @NwDataField(key = "PreviewJson", nullable = true)
    private Document previewJson;

    /**
     * Starts as an empty Document so setParameter works on a request made by the no-arg
     * constructor; the builder constructor replaces it with the builder's own Document object.
     */
    @NwDataField(key = "ReportParameters", nullable = true)
    private Document reportParameters = new Document();

    @NwDataField(key = "ReportExportFormats", nullable = true)
    private List<String> exportFormats;

    @NwDataField(key="ReportPostProcessingTable", nullable = true)
    private String postProcessingTable;

    @NwDataField(key = "ReportPostProcessingNwId", nullable = true)
    private String postProcessingNwId;

    @NwDataField(key="JobCompositionSubmissionId", nullable=true)
    private String jobCompositionSubmissionId;

    @NwDataField(key="JobCompositionNotifyUser", nullable=true)
    private String jobCompositionNotifyUser;

    @NwDataField(key="ShowNotifications", nullable=true)
    private Boolean showNotifications;

    @NwDataField(key = SUCCESS_EVENT, nullable = true)
    private BusinessEvent successEvent;

    @NwDataField(key = FAIL_EVENT, nullable = true)
    private BusinessEvent failEvent;

    @NwDataField(key="ReportOutputConfig", nullable=true)
    private ReportOutputConfig outputConfig;

    public ReportExecRequest() {
        // used for data deserialization
    }

    /* to create a report exec request, use the builder */
    ReportExecRequest(ReportExecRequestBuilder builder) {
        // Values are copied by reference, so this request and its builder share the same parameter
        // Document; the success and fail events are not part of the builder and stay null until
        // their setters are called.
        this.reportAppName = builder.getReportAppName();
        this.reportName = builder.getReportName();
        this.reportAppTitle = builder.getReportAppTitle();
        this.reportVersion = builder.getReportVersion();
        this.reportParameters = builder.getReportParameters();
        this.exportFormats = builder.getExportFormats();
        this.previewJson = builder.getPreviewJson();
        this.postProcessingTable = builder.getPostProcessingTable();
        this.postProcessingNwId = builder.getPostProcessingNwId();
        this.jobCompositionSubmissionId = builder.getJobCompositionSubmissionId();
        this.jobCompositionNotifyUser = builder.getJobCompositionNotifyUser();
        this.showNotifications = builder.getShowNotifications();
        this.outputConfig = builder.getOutputConfig();
    }

    public void setParameter(String key, Object value) {
        // Replaces any earlier value under the same key, and the change is seen by getParameters,
        // getParametersJson and getLayoutName, which all read this Document.
        reportParameters.put(key, value);
    }

    public Map<String, Object> getParameters() {
        // Returns the live Document (a Map), not a copy, so callers' edits change the request.
        return reportParameters;
    }

    public String getParametersJson() {
        try {
            // Jackson writes the Document through its Map handling, which can differ from the BSON
            // JSON that toJson produces for the same values.
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(reportParameters);
        } catch (JsonProcessingException ex) {
            // The checked Jackson exception is wrapped in an unchecked one so callers need no
            // throws clause.
            throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_WRITING_PARAMETERS);
        }
    }

    public String getReportName() {
        return reportName;
    }

    public String getReportAppTitle() {
        return reportAppTitle;
    }

    /*package*/ List<String> getExportFormats() {
        return exportFormats;
    }

    public void setExportFormats(List<String> exportFormats) {
        this.exportFormats = exportFormats;
    }

    public String getReportAppName() {
        return reportAppName;
    }

    public String getReportVersion() {
        return reportVersion;
    }

    public void setReportVersion(String reportVersion) {
        this.reportVersion = reportVersion;
    }

    public Document getPreviewJson() {
        return previewJson;
    }

    /**
     * Extract the layout name from the report parameters
     */
    public String getLayoutName() {
        // For parameters {"ReportLayoutTextTL": "Landscape"} this returns "Landscape"; a missing
        // key or a null parameter Document gives "", and a non-String value under the key makes
        // getString throw a ClassCastException.
        return reportParameters != null ? reportParameters.getString("ReportLayoutTextTL", "") : "";
    }

    public void setPreviewJson(Document previewJson) {
        this.previewJson = previewJson;
    }

    public String getPostProcessingTable() {
        return postProcessingTable;
    }

    public String getPostProcessingNwId() {
        return postProcessingNwId;
    }

    public String getJobCompositionSubmissionId() {
        return jobCompositionSubmissionId;
    }

    public String getJobCompositionNotifyUser() {
        return jobCompositionNotifyUser;
    }

    public Boolean getShowNotifications() {
        return showNotifications;
    }

    public ReportOutputConfig getOutputConfig() {
        return outputConfig;
    }

    /**
     * @see ReportExecRequestBuilder#toJson(Locale)
     */
    public String toJson(Locale locale) {
        Document jsonDoc;

        try {
            // objectToDocument builds the Document from the NwDataField keys, so the JSON uses
            // those keys rather than the Java field names.
            jsonDoc = NwDataUtils.objectToDocument(this);
        } catch (NwException ex) {
            // The locale only picks the language of the error messages that are put into the
            // exception.
            throw new NwReportingRuntimeException(ex, ReportingErrorCode.ERROR_SERIALIZING_REPORT_EXEC_REQUEST,  ex.getMessageList(locale).toString());
        }

        // Document.toJson uses the BSON driver's JSON writer.
        return jsonDoc.toJson();
    }

    /**
     * @return nullable
     */
    @Nullable
    public BusinessEvent getSuccessEvent() {
        // Null for any request built from a builder until setSuccessEvent is called.
        return successEvent;
    }

    public void setSuccessEvent(@Nullable BusinessEvent successEvent) {
        this.successEvent = successEvent;
    }

    /**
     * @return nullable
     */
    @Nullable
    public BusinessEvent getFailEvent() {
        // Null for any request built from a builder until setFailEvent is called.
        return failEvent;
    }

    public void setFailEvent(@Nullable BusinessEvent failEvent) {
        this.failEvent = failEvent;
    }
}
