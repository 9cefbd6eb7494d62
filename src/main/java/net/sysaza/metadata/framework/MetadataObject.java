package net.sysaza.metadata.framework;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A metadata object: a named record of a metadata table, fetched through the MetadataFetchingService.
 */
public interface MetadataObject {

    /**
     * @return the unique name of the object.
     */
    String getName();

    /**
     * @return the key of the field that holds the name in the table's records.
     */
    @NonNull String getLiteralNameField();

    /**
     * @return the table that holds the objects of this type.
     */
    @NonNull String getTableName();
}
