package net.sysaza.cubes.model;

import java.util.Objects;

import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A table whose records feed a Cube. A primary data source is keyed by its table.
 */
@NwDataEnabled
public class CubeDataSource {

    @NwDataField(key = "CubeDataSource", type = NwDataFieldType.TEXT, required = true)
    private String table;

    /**
     * Leaves table null until NwDataUtils fills it.
     */
    public CubeDataSource() {
        // for NwDataUtils
    }

    public CubeDataSource(@NonNull String table) {
        // The table doubles as the key, so it has to name one.
        NwDebugUtils.requireNonEmpty(table, "A Data Source must name a table.");
        this.table = table;
    }

    public String getTable() {
        return table;
    }

    /**
     * @return the key of the data source in the event data and in the Cube's references to it.
     */
    public String getKey() {
        // Keyed by the table alone, with no index part, e.g. "Orders".
        return table;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on the table alone, matching hashCode.
        return this == o || o != null && getClass() == o.getClass() && Objects.equals(table, ((CubeDataSource) o).table);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(table);
    }
}
