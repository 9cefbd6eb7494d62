package net.sysaza.metadata.framework;

import net.sysaza.utilities.data.NwDataUtils;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Base of the metadata objects that are plain NwData objects. A subclass carries
 * {@code @NwDataEnabled(table, uniqueKey)}, which gives the table and the name field, and a
 * no-argument constructor for NwDataUtils.
 */
public abstract class MetadataObjectBase implements MetadataObject {

    @Override
    public abstract @NonNull String getName();

    @Override
    public @NonNull String getLiteralNameField() {
        // getClass is the concrete subclass, so its own annotation is read.
        return NwDataUtils.getPersistenceUniqueKey(getClass());
    }

    @Override
    public @NonNull String getTableName() {
        return NwDataUtils.getPersistenceTable(getClass());
    }
}
