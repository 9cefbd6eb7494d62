package net.sysaza.metadata.catalog;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A metadata type of the MetadataTypeCatalog.
 */
public final class MetadataTypeInfo {

    private final String tableName;
    private final String typeName;
    private final String uniqueKey;
    private final boolean studioSupported;

    /**
     * Only the catalog builds these. Every field is final, so the info does not change once built.
     */
    MetadataTypeInfo(@NonNull String tableName, @NonNull String typeName, @Nullable String uniqueKey, boolean studioSupported) {
        this.tableName = tableName;
        this.typeName = typeName;
        this.uniqueKey = uniqueKey;
        this.studioSupported = studioSupported;
    }

    /**
     * @return the table that holds the objects of the type.
     */
    public @NonNull String getTableName() {
        return tableName;
    }

    /**
     * @return the display name of the type.
     */
    public @NonNull String getTypeName() {
        return typeName;
    }

    /**
     * @return the field that holds an object's unique name: the first field of the table's primary
     *         index, or null if the table has none.
     */
    public @Nullable String getUniqueKey() {
        return uniqueKey;
    }

    /**
     * @return whether the objects of the type are edited through NATE containers (the lifecycle-kept
     *         TENANTCORE tables), and so show in studio's pending metadata.
     */
    public boolean isStudioSupported() {
        return studioSupported;
    }
}
