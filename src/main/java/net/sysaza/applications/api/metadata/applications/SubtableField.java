/*
 * Holds a subtable reference and one of its fields as two text values, each tied by its
 * NwDataField annotation to a document key and read back through plain getters.
 */
package net.sysaza.applications.api.metadata.applications;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A field of a subtable shown by an application.
 */
@NwDataEnabled
public class SubtableField {

    @NwDataField(key = "SchemaList", type = NwDataFieldType.TEXT)
    private String subtable;

    @NwDataField(key = "Field", type = NwDataFieldType.TEXT)
    private String field;

    public String getSubtable() {
        return subtable;
    }

    public String getField() {
        return field;
    }
}
