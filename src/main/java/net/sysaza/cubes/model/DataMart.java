/*
 * Loadable tenant admin object, read from the DataMarts table, that names a data mart, lists its
 * cubes from a subtable and holds a continuous table name. Only the name and cube list have
 * getters.
 */
package net.sysaza.cubes.model;

import java.util.List;

import net.sysaza.metadata.objects.NwLoadableTenantCoreAdminObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * The unique key "DataMart" is the same key that fills dataMartName, so each mart is identified by
 * its name.
 */
@NwDataEnabled(table = "DataMarts", uniqueKey = "DataMart")
public class DataMart extends NwLoadableTenantCoreAdminObject<DataMart> {
    @NwDataField(key = "DataMart", type = NwDataFieldType.TEXT)
    private String dataMartName;
    @NwDataField(key = "DataMartCubes", type = NwDataFieldType.SUBTABLE)
    private List<DataMartCube> dataMartCubes;
    /**
     * Filled from the data but never exposed by any getter in this class.
     */
    @NwDataField(key = "DataMartContinuousTable", type = NwDataFieldType.TEXT)
    private String dataMartContinuousTable;

    /**
     * Gets data mart name
     */
    public String getDataMartName() { return dataMartName; }

    /**
     * Gets data mart cubes
     */
    public List<DataMartCube> getDataMartCubes() { return dataMartCubes; }
}
