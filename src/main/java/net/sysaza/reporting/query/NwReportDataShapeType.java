package net.sysaza.reporting.query;

/**
 * Kind of source a data shape reads from.
 */
public enum NwReportDataShapeType {

    /**
     * For mapping data shapes to NW Tables.
     */
    NW_TABLE;
}
