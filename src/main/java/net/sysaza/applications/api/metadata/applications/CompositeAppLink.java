package net.sysaza.applications.api.metadata.applications;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A link between the steps of a composite application, with the mappings of the values it passes.
 */
@NwDataEnabled
public class CompositeAppLink {

    /**
     * The same key that ApplicationLink reads.
     */
    @NwDataField(key = "DataMapperObject", type = NwDataFieldType.SUBTABLE)
    private List<DataMapperObject> dataMappings;

    /**
     * May be null when the link has no mappings. ApplicationDefinition skips such links.
     */
    public List<DataMapperObject> getDataMappings() {
        return dataMappings;
    }
}
