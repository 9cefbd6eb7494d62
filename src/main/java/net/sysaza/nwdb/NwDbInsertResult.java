package net.sysaza.nwdb;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Fields describe the inserted record; all of them except the count are marked non-null.
 */
public interface NwDbInsertResult {

    /**
     * Get the nwid for the record that was inserted
     */
    @NonNull
    String getNwId();

    /**
     * Get the tenant stripe of the record that was inserted
     */
    @NonNull
    String getNwTenantStripe();

    /**
     * Get the Created date/time of the record that was inserted
     */
    @NonNull
    String getNwCreatedDate();

    /**
     * Get the Created by user of the record that was inserted
     */
    @NonNull
    String getNwCreatedByUser();

    /**
     * Get the Last Modified date/time of the record that was inserted
     */
    @NonNull
    String getNwLastModifiedDate();

    /**
     * Get the Last Modified by user of the record that was inserted
     */
    @NonNull
    String getNwLastModifiedByUser();

    /**
     * Get the Nate id of the record that was inserted
     */
    @NonNull
    String getNwNateId();

    /**
     * Gets the number of records inserted.
     *
     * @return The number of records inserted
     */
    int getNumberOfRecordsInserted();
}
