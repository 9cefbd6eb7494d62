package net.sysaza.nwdb;

/**
 * Result of a delete statement.
 */
public interface NwDbDeleteResult {

    /**
     * Get the number of records deleted
     */
    int getNumberOfRecordsDeleted();
}
