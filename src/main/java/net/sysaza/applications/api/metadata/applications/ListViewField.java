package net.sysaza.applications.api.metadata.applications;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A field of an application's list view ("ListFieldSelection").
 */
@NwDataEnabled
public class ListViewField extends ApplicationFieldRow {

    /**
     * The key TableSchema fills the field named table; mapping goes by the key, not the Java name.
     */
    @NwDataField(key = "TableSchema", type = NwDataFieldType.TEXT)
    private String table;

    @NwDataField(key = "ListViewDisplayOption", type = NwDataFieldType.TEXT)
    private String listViewDisplay;

    /**
     * @return the table of the field, e.g. a secondary table of a join.
     */
    public String getTable() {
        return table;
    }

    /**
     * @return the ListViewDisplayOption value of the field.
     */
    public String getListViewDisplay() {
        return listViewDisplay;
    }

    /**
     * Delegates to linkToMultiSegment inherited from ApplicationFieldRow, with this list view
     * field as the multi-segment field.
     */
    public void setMultiSegAutoFields(ListViewField multiSegment) {
        linkToMultiSegment(multiSegment);
    }
}
