package net.sysaza.metadata.describe.cube;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.data.NwDataEnabled;

/**
 * Contains description of a plain field of the Cube, one that neither
 * comes from a DataSource nor from a related Table.
 */
@NwDataEnabled
public class CubeFieldDescription extends CubeBasicFieldDescription {

    /**
     * No-arg constructor
     */
    public CubeFieldDescription() {
        super();
    }

    /**
     * Full-arg
     * @param cubeFieldName
     * @param dataItemType
     * @param shortLabel
     * @param label
     * @param listLookupName
     * @param isMultiSelectListLookup
     */
    public CubeFieldDescription(String cubeFieldName, DataItemType dataItemType,
                                            String shortLabel, String label, String listLookupName, Boolean isMultiSelectListLookup) {
        super(cubeFieldName, dataItemType, shortLabel, label, listLookupName, isMultiSelectListLookup);
    }
}
