package net.sysaza.nwdb;

/**
 * Result of a data copy statement.
 */
public interface NwDbDataCopyResult {

    /**
     * Get the number of records inserted
     */
    long getNumberOfRecordsInserted();
}
