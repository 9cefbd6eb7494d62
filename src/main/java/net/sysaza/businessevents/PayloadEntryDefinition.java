package net.sysaza.businessevents;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An entry of a business event's payload: its name and the table of the record it carries.
 */
@NwDataEnabled
public class PayloadEntryDefinition {

    @NwDataField(key = "PayloadEntryName", type = NwDataFieldType.TEXT, required = true)
    private String name;

    /**
     * This field is optional. An entry without a table is matched by
     * getPayloadEntriesForTable(null).
     */
    @NwDataField(key = "PayloadEntryTable", type = NwDataFieldType.TEXT)
    private String table;

    /**
     * NwDataUtils requires this field when it loads an entry.
     */
    public String getName() {
        return name;
    }

    public @Nullable String getTable() {
        return table;
    }
}
