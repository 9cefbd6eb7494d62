package net.sysaza.utilities.data;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The field types of data items, each with the data type name used in the data item records
 * ("Text", "TrueFalse", "Schema Lookup", ...). The multi-select types share the name of their
 * single-value type: multi-select is a separate flag of a data item.
 */
public enum NwDataFieldType {
    TEXT("Text"),
    LABEL("Label"),
    TEXTAREA("TextArea"),
    TEXTEDITOR("TextEditor"),
    EMAIL("Email"),
    PHONE("Phone"),
    LINK("Link"),
    COLOR("Color"),
    DATE("Date"),
    DATETIME("DateTime"),
    ID("Id"),
    SCHEMA_LOOKUP("Schema Lookup"),
    CALENDAR("Calendar"),
    BINARY("Binary"),
    TIME("Time"),
    NUMBER("Number"),
    CURRENCY("Currency"),
    TRUEFALSE("TrueFalse"),
    EXPRESSION("Expression"),
    OBJECT("Object"),
    SUBTABLE("SchemaList"),
    /**
     * These two repeat the names of NUMBER and TEXT and come after them, so valueOfDataTypeName
     * returns the single-value type for "Number" and "Text".
     */
    MULTISELECT_NUMBER("Number"),
    MULTISELECT_TEXT("Text"),
    TRANSLATABLE_TEXT("TranslatableText"),
    TRANSLATABLE_TEXT_AREA("TranslatableTextArea"),
    TRANSLATABLE_TEXT_EDITOR("TranslatableTextEditor"),
    /** Only the default of {@link NwDataField#type()}: the type then follows from the Java type. */
    UNDEFINED(null);

    private final @Nullable String dataTypeName;

    NwDataFieldType(@Nullable String dataTypeName) {
        this.dataTypeName = dataTypeName;
    }

    public @Nullable String getDataTypeName() {
        return dataTypeName;
    }

    public boolean isMultiSelect() {
        return this == MULTISELECT_NUMBER || this == MULTISELECT_TEXT;
    }

    public boolean isTranslatableType() {
        return this == TRANSLATABLE_TEXT || this == TRANSLATABLE_TEXT_AREA || this == TRANSLATABLE_TEXT_EDITOR;
    }

    /**
     * @return the single-value type of the given data type name (any case), OBJECT for the names of
     *         other structured types (Address, Name, ...), or null for an empty name
     */
    public static @Nullable NwDataFieldType valueOfDataTypeName(@Nullable String dataTypeName) {
        // An empty name is treated like a missing one.
        if (dataTypeName == null || dataTypeName.isEmpty()) {
            return null;
        }
        for (NwDataFieldType type : values()) {
            // The first type in declaration order whose name matches wins. UNDEFINED's null name
            // never matches, so UNDEFINED is never returned.
            if (dataTypeName.equalsIgnoreCase(type.dataTypeName)) {
                return type;
            }
        }
        // Any other nonempty name, including an unknown one, gives OBJECT rather than failing.
        return OBJECT;
    }
}
