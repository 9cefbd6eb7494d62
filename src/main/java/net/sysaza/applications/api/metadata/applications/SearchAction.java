package net.sysaza.applications.api.metadata.applications;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A search action of an application: the lookup field searched, the name it is shown under, and the
 * mappings of the values it passes.
 */
@NwDataEnabled
public class SearchAction {

    /**
     * The key SearchLookupField fills searchField; mapping goes by the key, not the Java name.
     */
    @NwDataField(key = "SearchLookupField", type = NwDataFieldType.TEXT)
    private String searchField;

    @NwDataField(key = "ActionName", type = NwDataFieldType.TEXT)
    private String actionName;

    @NwDataField(key = "DisplayName", type = NwDataFieldType.TEXT)
    private String displayName;

    /**
     * A SUBTABLE field: each row of the DataMapperObject sub-table becomes one DataMapperObject in
     * the list.
     */
    @NwDataField(key = "DataMapperObject", type = NwDataFieldType.SUBTABLE)
    private List<DataMapperObject> dataMappings;

    public String getSearchField() {
        return searchField;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<DataMapperObject> getDataMappings() {
        return dataMappings;
    }
}
