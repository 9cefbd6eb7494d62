package net.sysaza.reporting.api.types;

/**
 * What the znwReportDetail of a report application describes; a report detail names the report
 * resource it runs.
 */
public enum ZnwReportDetailType {
    /**
     * The constant is lower case as declared, so name() is "report".
     */
    report
}
