/*
 * A persisted printer adjustment record, mapped field by field to the tenant table
 * ReportPrinterAdjustments through NwDataField keys, that is also handed to the async task
 * framework. The nested request type holds what a caller supplies: an execution id, two offsets
 * and optional report names. Its build() turns a request into a record with status SUBMITTED and
 * with user, zone and lifecycle taken from the context. getRequest() goes the other way, but
 * copies only the execution id and the offsets. The setters return this, so build() can chain
 * them.
 */
package net.sysaza.reporting.printeradjustment;

import java.util.Map;
import java.util.Objects;

import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.metadata.objects.NwLoadableTenantObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled(table = "ReportPrinterAdjustments", uniqueKey = "ReportPrinterAdjustments")
public class ReportPrinterAdjustment extends NwLoadableTenantObject<ReportPrinterAdjustment> implements AsyncTask {

    /**
     * Computed once from this class; the async task processor returns it from getVersion().
     */
    static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(ReportPrinterAdjustment.class);
    /**
     * Its key is also used by PdfModifier as the owning table of uploaded modified PDFs.
     */
    public static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry("ReportPrinterAdjustments", BdmType.TENANT);
    protected static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(ReportPrinterAdjustment.class);


    /**
     * The offsets are boxed Doubles and can be null until set; ATTEMPT_CONVERSION is the mismatch
     * mode for values that do not arrive as numbers.
     */
    @NwDataField(key = "ReportAdjustmentOffsetX", required = true, type = NwDataFieldType.NUMBER, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Double reportAdjustmentOffsetX;

    @NwDataField(key = "ReportAdjustmentOffsetY", required = true, type = NwDataFieldType.NUMBER, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Double reportAdjustmentOffsetY;

    @NwDataField(key = "ReportExecutionId", required = true, type = NwDataFieldType.TEXT)
    private String reportExecutionId;

    /**
     * Stored under the TEXT field type although the Java type is the ReportAdjustmentStatus enum.
     */
    @NwDataField(key = "ReportAdjustmentStatus", required = true, type = NwDataFieldType.TEXT)
    private ReportAdjustmentStatus reportAdjustmentStatus;

    @NwDataField(key = "ReportAppName", type = NwDataFieldType.TEXT)
    private String reportAppName;

    @NwDataField(key = "ReportAdjustmentError", type = NwDataFieldType.TEXTAREA)
    private String reportAdjustmentError;

    @NwDataField(key = "ReportName", type = NwDataFieldType.TEXT)
    private String reportName;

    @NwDataField(key = "ReportUser", type = NwDataFieldType.TEXT)
    private String reportUser;

    @NwDataField(key = "Zone", type = NwDataFieldType.TEXT)
    private String zone;

    @NwDataField(key = "Lifecycle", type = NwDataFieldType.TEXT)
    private String lifecycle;

    /**
     * Copies only the execution id and the two offsets, so reportAppName and reportName are not
     * carried into the request; the request constructor throws NullPointerException if any of the
     * three is null.
     */
    public ReportPrinterAdjustmentRequest getRequest() {
        return new ReportPrinterAdjustmentRequest(reportExecutionId, reportAdjustmentOffsetX, reportAdjustmentOffsetY);
    }

    /**
     * Unboxes the stored Double, so calling this before the offset is set throws
     * NullPointerException; the same holds for the Y getter.
     */
    public double getReportAdjustmentOffsetX() {
        return reportAdjustmentOffsetX;
    }

    public double getReportAdjustmentOffsetY() {
        return reportAdjustmentOffsetY;
    }

    public String getReportExecutionId() {
        return reportExecutionId;
    }

    public ReportAdjustmentStatus getReportAdjustmentStatus() {
        return reportAdjustmentStatus;
    }

    public String getReportAppName() {
        return reportAppName;
    }

    public String getReportName() {
        return reportName;
    }

    public String getReportAdjustmentError() {
        return reportAdjustmentError;
    }

    public String getReportUser() {
        return reportUser;
    }

    public String getZone() {
        return zone;
    }

    public String getLifecycle() {
        return lifecycle;
    }

    /**
     * Takes a primitive, so a null Double passed from a caller is unboxed and throws before
     * anything is assigned.
     */
    public ReportPrinterAdjustment setReportAdjustmentOffsetX(double reportAdjustmentOffsetX) {
        this.reportAdjustmentOffsetX = reportAdjustmentOffsetX;
        return this;
    }

    public ReportPrinterAdjustment setReportAdjustmentOffsetY(double reportAdjustmentOffsetY) {
        this.reportAdjustmentOffsetY = reportAdjustmentOffsetY;
        return this;
    }

    public ReportPrinterAdjustment setReportExecutionId(String reportExecutionId) {
        this.reportExecutionId = reportExecutionId;
        return this;
    }

    public ReportPrinterAdjustment setReportAdjustmentStatus(ReportAdjustmentStatus reportAdjustmentStatus) {
        this.reportAdjustmentStatus = reportAdjustmentStatus;
        return this;
    }

    public ReportPrinterAdjustment setReportAppName(String reportAppName) {
        this.reportAppName = reportAppName;
        return this;
    }

    public ReportPrinterAdjustment setReportName(String reportName) {
        this.reportName = reportName;
        return this;
    }

    public ReportPrinterAdjustment setReportAdjustmentError(String reportAdjustmentError) {
        this.reportAdjustmentError = reportAdjustmentError;
        return this;
    }

    public ReportPrinterAdjustment setReportUser(String reportUser) {
        this.reportUser = reportUser;
        return this;
    }

    public ReportPrinterAdjustment setZone(String zone) {
        this.zone = zone;
        return this;
    }

    public ReportPrinterAdjustment setLifecycle(String lifecycle) {
        this.lifecycle = lifecycle;
        return this;
    }


    /**
     * The caller-facing input for an adjustment; PdfModifier reads its offsets and execution id,
     * and the processor's submit turns it into a stored record.
     */
    @NwDataEnabled
    public static class ReportPrinterAdjustmentRequest {
        @NwDataField(key = "ReportAdjustmentOffsetX", required = true, type = NwDataFieldType.NUMBER, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
        private Double reportAdjustmentOffsetX;

        @NwDataField(key = "ReportAdjustmentOffsetY", required = true, type = NwDataFieldType.NUMBER, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
        private Double reportAdjustmentOffsetY;

        @NwDataField(key = "ReportExecutionId", required = true)
        private String reportExecutionId;

        @NwDataField(key = "ReportAppName", type = NwDataFieldType.TEXT)
        private String reportAppName;

        @NwDataField(key = "ReportName", type = NwDataFieldType.TEXT)
        private String reportName;

        /**
         * Leaves every field null; the offset getters then throw on unboxing until the fields are
         * filled.
         */
        public ReportPrinterAdjustmentRequest() {
        }

        /**
         * Each check throws NullPointerException with its own message, so a missing value is
         * reported before any field is assigned.
         */
        public ReportPrinterAdjustmentRequest(@NonNull String reportExecutionId, @NonNull Double reportAdjustmentOffsetX, @NonNull Double reportAdjustmentOffsetY) {
            Objects.requireNonNull(reportExecutionId, "ReportExecutionId in printer adjustment request is missing.");
            Objects.requireNonNull(reportAdjustmentOffsetX, "ReportAdjustmentOffsetX in printer adjustment request is missing.");
            Objects.requireNonNull(reportAdjustmentOffsetY, "ReportAdjustmentOffsetY in printer adjustment request is missing.");

            this.reportExecutionId = reportExecutionId;
            this.reportAdjustmentOffsetX = reportAdjustmentOffsetX;
            this.reportAdjustmentOffsetY = reportAdjustmentOffsetY;
        }

        /**
         * The status is always SUBMITTED here. User, zone and lifecycle come from nwCtx, so the
         * async processor can later rebuild a matching user context. App name and report name are
         * copied even when null.
         */
        public ReportPrinterAdjustment build(NwBasicContext nwCtx) {
            return new ReportPrinterAdjustment()
            .setReportExecutionId(this.reportExecutionId)
            .setReportAdjustmentOffsetX(this.reportAdjustmentOffsetX)
            .setReportAdjustmentOffsetY(this.reportAdjustmentOffsetY)
            .setReportAdjustmentStatus(ReportAdjustmentStatus.SUBMITTED)
            .setReportAppName(this.reportAppName)
            .setReportName(this.reportName)
            .setReportUser(nwCtx.getUser())
            .setZone(nwCtx.getZone())
            .setLifecycle(nwCtx.getLifecycle());
        }

        public ReportPrinterAdjustmentRequest setReportAppName(String reportAppName) {
            this.reportAppName = reportAppName;
            return this;
        }

        public ReportPrinterAdjustmentRequest setReportName(String reportName) {
            this.reportName = reportName;
            return this;
        }

        /**
         * Unboxes, so a request made with the no-arg constructor throws NullPointerException here
         * until the offset is filled.
         */
        public double getReportAdjustmentOffsetX() {
            return reportAdjustmentOffsetX;
        }

        public double getReportAdjustmentOffsetY() {
            return reportAdjustmentOffsetY;
        }

        public String getReportExecutionId() {
            return reportExecutionId;
        }
    }


}
