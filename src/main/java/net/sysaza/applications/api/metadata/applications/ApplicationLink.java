package net.sysaza.applications.api.metadata.applications;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A link from an application to another, with the mappings of the values it passes.
 */
@NwDataEnabled
public class ApplicationLink {

    /**
     * The same key that CompositeAppLink reads.
     */
    @NwDataField(key = "DataMapperObject", type = NwDataFieldType.SUBTABLE)
    private List<DataMapperObject> dataMappings;

    /**
     * May be null when the link has no mappings. ApplicationDefinition skips such links.
     */
    public List<DataMapperObject> getDataMapperObjects() {
        return dataMappings;
    }
}
