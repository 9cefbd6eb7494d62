package net.sysaza.metadata.describe;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The class identifies a field translation (Synonym) on a table. It consists of family, module, application and DataItem.
 * Even if any of family, module or application is null, it gets turned into an empty string.
 * Thus, the code can identify the translation by comparing what is set to what the user requested to see.
 */
public class TableDescribeSynCacheKey {
    final private @Nullable String family;
    final private @Nullable String module;
    final private @Nullable String applicationName;
    final private @NonNull String dataItemName;

    public TableDescribeSynCacheKey(@Nullable String family,
                                    @Nullable String module,
                                    @Nullable String applicationName,
                                    @NonNull String dataItemName) {

        Objects.requireNonNull(dataItemName, "Data item name must not be null");

        this.dataItemName = dataItemName;
        // Nulls become empty strings so a null part and an empty part produce equal keys and the
        // same hash.
        this.family = Objects.requireNonNullElse(family, "");
        this.module = Objects.requireNonNullElse(module, "");
        this.applicationName = Objects.requireNonNullElse(applicationName, "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TableDescribeSynCacheKey that = (TableDescribeSynCacheKey) o;
        // After the constructor no field is null, yet Objects.equals still tolerates nulls.
        return Objects.equals(family, that.family) && Objects.equals(module, that.module) && Objects.equals(applicationName, that.applicationName) && dataItemName.equals(that.dataItemName);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, keeping HashMap lookups consistent.
        return Objects.hash(family, module, applicationName, dataItemName);
    }

    public @NonNull String getDataItemName() {
        return dataItemName;
    }
}
