/*
 * Holds one filter row for a table lookup field value generator: the field to filter on and three
 * optional sources for the value to match against. The row is populated from keyed stored fields
 * and exposes them through getters only, with no logic of its own.
 */
package net.sysaza.datagenerator.model;

import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Filters that table lookup field value generator uses to determine which record to link to
 */
@NwDataEnabled
public class FieldValueGeneratorTableLookupFiltersSTRow {
    public static final String FVG_TABLE_LOOKUP_FILTER_FIELD_KEY = "FieldValueGenTLFilterField";
    public static final String FVG_TABLE_LOOKUP_FILTER_VALUE_KEY = "FieldValueGenTLFilterValue";
    public static final String FVG_TABLE_LOOKUP_FILTER_OTHER_FIELD_VALUE_KEY = "FieldValueGenTLFilterOtherFieldValue";
    public static final String FVG_TABLE_LOOKUP_FILTER_PARENT_FIELD_VALUE_KEY = "FieldValueGenTLFilterParentFieldValue";

    /**
     * The only required entry; the three value fields may each be absent and then stay null.
     */
    @NwDataField(key = FVG_TABLE_LOOKUP_FILTER_FIELD_KEY, type = NwDataFieldType.TEXT, required = true)
    private String filterField;

    /**
     * A literal value of any stored type to compare the filter field against.
     */
    @NwDataField(key = FVG_TABLE_LOOKUP_FILTER_VALUE_KEY, type = NwDataFieldType.OBJECT)
    private NwChameleonObject filterValue;

    /**
     * Stored as text naming a value source in the other-field sense, kept as the raw string.
     */
    @NwDataField(key = FVG_TABLE_LOOKUP_FILTER_OTHER_FIELD_VALUE_KEY, type = NwDataFieldType.TEXT)
    private String otherFieldValue;

    /**
     * Stored as text naming a value source on the parent, kept as the raw string.
     */
    @NwDataField(key = FVG_TABLE_LOOKUP_FILTER_PARENT_FIELD_VALUE_KEY, type = NwDataFieldType.TEXT)
    private String parentFieldValue;

    // **********
    // Getters
    // **********

    public String getFilterField() {
        return filterField;
    }

    public NwChameleonObject getFilterValue() {
        return filterValue;
    }

    public String getOtherFieldValue() {
        return otherFieldValue;
    }

    public String getParentFieldValue() {
        return parentFieldValue;
    }
}
