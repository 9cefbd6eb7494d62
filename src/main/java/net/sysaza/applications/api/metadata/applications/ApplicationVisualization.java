package net.sysaza.applications.api.metadata.applications;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A visualization shown by an application, with the mappings of the values it shows.
 */
@NwDataEnabled
public class ApplicationVisualization {

    /**
     * The key differs from the links' "DataMapperObject".
     */
    @NwDataField(key = "VisualizationDataMapperObject", type = NwDataFieldType.SUBTABLE)
    private List<DataMapperObject> dataMappings;

    /**
     * May be null. ApplicationDefinition skips a null list.
     */
    public List<DataMapperObject> getDataMapperList() {
        return dataMappings;
    }
}
