/*
 * Gathers report execution settings and turns them into a ReportExecRequest through build, which
 * checks them and then hands the builder to the request's package-private constructor. That
 * constructor reads the values back through the package-private getters. toJson serializes the
 * builder itself under the same NwDataField keys as the request, plus ReportAppSettingName.
 */
package net.sysaza.reporting.executions;

import java.util.List;
import java.util.Locale;

import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.inputs.ReportOutputConfig;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * A Builder for creating report execution requests.
 *
 * Use {@link ReportExecRequestBuilder#build()} to create the request.
 */
@NwDataEnabled
public class ReportExecRequestBuilder {

    @NwDataField(key = "ReportAppName")
    private String reportAppName;

    @NwDataField(key = "ReportName")
    private String reportName;

    @NwDataField(key = "ReportAppTitle")
    private String reportAppTitle;

    @NwDataField(key = "ReportVersion", nullable = true)
    private String reportVersion;

    /**
     * Final and created once, so every request built from this builder holds this same Document; a
     * parameter set on one built request shows up in the others and in the builder.
     */
    @NwDataField(key = "ReportParameters", nullable = true)
    private final Document reportParameters = new Document();

    @NwDataField(key = "ReportAppSettingName", nullable = true)
    private String reportAppSettingName;

    @NwDataField(key = "ReportExportFormats", nullable = true)
    private List<String> exportFormats;

    @NwDataField(key = "PreviewJson", nullable = true)
    private Document previewJson;

    @NwDataField(key="ReportPostProcessingTable", nullable = true)
    private String postProcessingTable;

    @NwDataField(key = "ReportPostProcessingNwId", nullable = true)
    private String postProcessingNwId;

    @NwDataField(key="JobCompositionSubmissionId", nullable = true)
    private String jobCompositionSubmissionId;

    @NwDataField(key="JobCompositionNotifyUser", nullable = true)
    private String jobCompositionNotifyUser;

    @NwDataField(key="ShowNotifications", nullable=true)
    private Boolean showNotifications;

    @NwDataField(key="ReportOutputConfig", nullable=true)
    private ReportOutputConfig outputConfig;

    public ReportExecRequest build() {
        // StringUtils.isEmpty treats both null and "" as missing.
        final boolean noApp = StringUtils.isEmpty(reportAppName);
        // With reportName "Sales" and no app name the request builds; with both empty it throws,
        // so at least one target is always named.
        if(StringUtils.isEmpty(reportName) && noApp) {
            throw new IllegalArgumentException("Invalid ReportExecRequest - report name or report app name must be supplied");
        }

        // With app name "Inv" and title "" this throws, while an app name with a non-empty title
        // passes even when reportName is empty.
        if (!noApp && StringUtils.isEmpty(reportAppTitle)) {
            throw new IllegalArgumentException("Invalid ReportExecRequest - if a report application is specified, it must also have an app title specified");
        }

        // The checks above run before the constructor copies the fields, so an invalid builder
        // never produces a request.
        return new ReportExecRequest(this);
    }

    /**
     * Convert this builder to JSON.
     *
     * @param locale Specify the locale for error messages
     */
    public String toJson(Locale locale) {
        Document jsonDoc;

        try {
            // Unlike the request's toJson, this output includes ReportAppSettingName and has no
            // success or fail events.
            jsonDoc = NwDataUtils.objectToDocument(this);
        } catch (NwException ex) {
            // The locale only sets the language of the error messages that are put into the
            // exception.
            throw new NwReportingRuntimeException(ex, ReportingErrorCode.ERROR_SERIALIZING_REPORT_EXEC_REQUEST,  ex.getMessageList(locale).toString());
        }

        return jsonDoc.toJson();
    }

    /**
     * accessors used to copy the builder's contents into the request
     */

    String getReportAppName() {
        return reportAppName;
    }

    String getReportName() {
        return reportName;
    }

    String getReportAppTitle() {
        return reportAppTitle;
    }

    String getReportVersion() {
        return reportVersion;
    }

    Document getReportParameters() {
        // Returns the live Document, which the request constructor stores without copying.
        return reportParameters;
    }

    String getReportAppSettingName() {
        return reportAppSettingName;
    }

    List<String> getExportFormats() {
        return exportFormats;
    }

    Document getPreviewJson() {
        return previewJson;
    }

    String getPostProcessingTable() {
        return postProcessingTable;
    }

    String getPostProcessingNwId() {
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
}
