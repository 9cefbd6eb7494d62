/*
 * Describes one persisted filter condition: a field of a data source table, optionally one indexed
 * instance of that table, a filter type, a value, and whether the filter applies before joins. The
 * value is wrapped in NwChameleonObject at construction. getDataSourceKey builds a table[index]
 * key from the table and index and caches it. equals and hashCode cover the six persisted fields
 * and leave out the cached key.
 */
package net.sysaza.cubes.model;

import java.util.Objects;

import net.sysaza.cubes.model.lookups.CubeFilterType;
import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public class CubeFilter implements ICubeFilter {
    @NwDataField(key="CubeFilterDataSource", type=NwDataFieldType.TEXT, required=true)
    private String dataSourceTable;

    /**
     * Optional; when non-empty it is added in brackets to form the data-source key.
     */
    @NwDataField(key="CubeDataSourceIndex", type=NwDataFieldType.TEXT)
    private String dataSourceIndex;

    @NwDataField(key="CubeFilterField", type=NwDataFieldType.TEXT, required=true)
    private String field;

    @NwDataField(key="CubeFilterType", type=NwDataFieldType.TEXT, required=true)
    private CubeFilterType type;

    @NwDataField(key="CubeFilterValue", type=NwDataFieldType.OBJECT, required=true)
    private NwChameleonObject value;

    @NwDataField(key="CubeFilterBeforeJoins", type=NwDataFieldType.TRUEFALSE)
    private boolean beforeJoins;

    /**
     * Cached result of getDataSourceKey; it is not persisted and takes no part in equals or
     * hashCode.
     */
    private String dataSourceKey;

    // This is needed for deserialization.
    public CubeFilter() {}

    /**
     * The index may be null. Any value object is wrapped, so getValue, equals and hashCode work on
     * the wrapper, not on the raw object.
     */
    public CubeFilter(@NonNull String dataSourceTable, @Nullable String dataSourceIndex, @NonNull String field,
            @NonNull CubeFilterType type, @NonNull Object value, boolean beforeJoins) {
        this.dataSourceTable = dataSourceTable;
        this.dataSourceIndex = dataSourceIndex;
        this.field = field;
        this.type = type;
        this.value = new NwChameleonObject(value);
        this.beforeJoins = beforeJoins;
    }

    public String getDataSourceTable() {
        return dataSourceTable;
    }

    public String getDataSourceIndex() {
        return dataSourceIndex;
    }

    @Override
    public String getDataSourceKey() {
        // Example: table Orders with index 2 gives Orders[2]; with a null or empty index it gives
        // Orders. The key is built on the first call and reused afterwards, but an empty result
        // fails this check and is rebuilt on every call.
        if (StringUtils.isEmpty(this.dataSourceKey)) {
            // Lazy evaluated.
            StringBuilder keyBuilder = new StringBuilder(this.dataSourceTable);
            if (StringUtils.isNotEmpty(this.dataSourceIndex)) { // Must be non-empty.
                keyBuilder.append("[");
                keyBuilder.append(this.dataSourceIndex);
                keyBuilder.append("]");
            }

            this.dataSourceKey = keyBuilder.toString();
        }

        return this.dataSourceKey;
    }

    @Override
    public String getField() {
        return field;
    }

    public CubeFilterType getType() {
        return type;
    }

    @Override
    public NwChameleonObject getValue() {
        return value;
    }

    public boolean isBeforeJoins() {
        return beforeJoins;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            CubeFilter that = (CubeFilter) o;
            return this.beforeJoins == that.beforeJoins
                    && Objects.equals(this.dataSourceTable, that.dataSourceTable)
                    && Objects.equals(this.dataSourceIndex, that.dataSourceIndex)
                    && Objects.equals(this.field, that.field)
                    && this.type == that.type
                    && Objects.equals(this.value, that.value);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.dataSourceTable, this.dataSourceIndex, this.field, this.type, this.value,
                this.beforeJoins);
    }
}
