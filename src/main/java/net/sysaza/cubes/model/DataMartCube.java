/*
 * One row of a data mart's cube subtable, carrying the cube name read from the "Cube" key.
 */
package net.sysaza.cubes.model;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public class DataMartCube {
    @NwDataField(key = "Cube", type = NwDataFieldType.TEXT)
    private String dataMartCubeName;

    /**
     * Get cube name
     */

    public String getDataMartCubeName() {
        return dataMartCubeName;
    }
}
