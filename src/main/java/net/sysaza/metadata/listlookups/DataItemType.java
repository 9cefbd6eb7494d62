package net.sysaza.metadata.listlookups;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The DataItemType list lookup: the type of a data item, as stored in the "DataItemType" field of the
 * DataItems records (for example "Schema Lookup" for a table lookup, "SchemaList" for a subtable),
 * and whether its values are documents (or lists of them) rather than single values.
 */
public enum DataItemType {
    Address("Address", true),
    Binary("Binary", false),
    Calendar("Calendar", false),
    Color("Color", false),
    Currency("Currency", true),
    /**
     * The stored value of a group is "SchemaInLine".
     */
    DataItemGroup("SchemaInLine", true),
    Date("Date", false),
    DateTime("DateTime", false),
    Email("Email", false),
    Expression("Expression", true),
    Id("Id", false),
    Label("Label", false),
    Link("Link", false),
    Message("Message", false),
    Name("Name", true),
    Number("Number", false),
    Object("Object", true),
    Phone("Phone", false),
    Picture("Picture", true),
    Subtable("SchemaList", true),
    /**
     * The stored value has a space, unlike "SchemaList" for Subtable.
     */
    TableLookup("Schema Lookup", false),
    Text("Text", false),
    TextArea("TextArea", false),
    TextEditor("TextEditor", false),
    Time("Time", false),
    TranslatableText("TranslatableText", true),
    TranslatableTextArea("TranslatableTextArea", true),
    TranslatableTextEditor("TranslatableTextEditor", true),
    TrueFalse("TrueFalse", false),
    /**
     * The stored value starts with a lowercase letter.
     */
    ZnwWorkflowInstance("znwWorkflowInstance", true);

    /**
     * toUnmodifiableMap throws on a duplicate key, so two constants with the same stored value
     * fail class initialization.
     */
    private static final Map<String, DataItemType> BY_VALUE =
        Stream.of(values()).collect(Collectors.toUnmodifiableMap(DataItemType::getValue, t -> t));

    private final String value;
    /**
     * True when a value of the type is a document, or a list of them, rather than a single value.
     */
    private final boolean document;

    DataItemType(String value, boolean document) {
        this.value = value;
        this.document = document;
    }

    /**
     * @return the stored lookup value, e.g. "Schema Lookup" for TableLookup.
     */
    @NwDataEnumValueFrom
    public @NonNull String getValue() {
        return value;
    }

    /**
     * @return whether the values of the type are documents, e.g. an address or a currency.
     */
    public boolean isDocument() {
        return document;
    }

    /**
     * @return the type whose stored value is the given one, or null for a null or unknown value.
     */
    @NwDataEnumValueOf
    public static @Nullable DataItemType getEnum(@Nullable String value) {
        // The null check is needed because get(null) on an unmodifiable map throws
        // NullPointerException.
        return value == null ? null : BY_VALUE.get(value);
    }
}
