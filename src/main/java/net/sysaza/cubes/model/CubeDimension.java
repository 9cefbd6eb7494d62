package net.sysaza.cubes.model;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Base of a Cube's dimensions: the data source (table and, for a table used more than once, index)
 * and field whose values the dimension takes.
 */
@NwDataEnabled
public abstract class CubeDimension {

    @NwDataField(key = "CubeDimensionDataSource", type = NwDataFieldType.TEXT, required = true)
    private String dataSourceTable;

    @NwDataField(key = "CubeDimensionDataSourceIndex", type = NwDataFieldType.TEXT)
    private String dataSourceIndex;

    @NwDataField(key = "CubeDimensionField", type = NwDataFieldType.TEXT, required = true)
    private String dataSourceField;

    public String getDataSourceTable() {
        return dataSourceTable;
    }

    public String getDataSourceField() {
        return dataSourceField;
    }

    /**
     * @return the key of the data source in the event data, e.g. "Orders" or "Orders[2]".
     */
    public String getDataSourceKey() {
        // The index is null for a table used once. Calculation fields build their key through the
        // same generator, so both read the same record for the same table and index.
        return CubeSecondaryDataSource.generateSecondaryDataSourceKey(dataSourceTable, dataSourceIndex);
    }
}
