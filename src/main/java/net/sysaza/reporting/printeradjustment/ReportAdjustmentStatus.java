/*
 * Lifecycle states of a printer adjustment record, which starts as SUBMITTED.
 */
package net.sysaza.reporting.printeradjustment;

public enum ReportAdjustmentStatus {
    SUCCESS, FAIL, SUBMITTED, PROCESSING
}
