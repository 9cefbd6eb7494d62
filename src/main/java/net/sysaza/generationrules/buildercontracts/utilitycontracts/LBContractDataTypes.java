package net.sysaza.generationrules.buildercontracts.utilitycontracts;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

/**
 * Data types of a logic block operand, as the contracts store them. They match the component data
 * types of the runtime (Component.LBDataType), ignoring case.
 */
public enum LBContractDataTypes implements LBContractEnum {
    /**
     * Documents store the text after each constant, not the constant name. enumValueOf matches
     * that text ignoring case, so "number" and "NUMBER" both read as NUMBER.
     */
    TEXT("Text"),
    NUMBER("Number"),
    DATE("Date"),
    DATESTRING("DateString"),
    DATETIME("DateTime"),
    CURRENCY("Currency"),
    NAME("Name"),
    ADDRESS("Address"),
    TIME("Time"),
    /**
     * TRUEFALSE and BOOLEAN stay separate constants. Each stored text reads as one of them, and
     * nothing here merges the two.
     */
    TRUEFALSE("TrueFalse"),
    /** Older contracts name true/false values this way. */
    BOOLEAN("Boolean"),
    OBJECT("Object"),
    PICTURE("Picture"),
    TRANSLATABLE_TEXT("TranslatableText"),
    TRANSLATABLE_TEXT_AREA("TranslatableTextArea"),
    TRANSLATABLE_TEXT_EDITOR("TranslatableTextEditor"),
    SCHEMALIST("SchemaList"),
    TEXTEDITOR("TextEditor"),
    /**
     * This text keeps its space, so a stored "SchemaLookup" matches no constant and reads as null.
     */
    SCHEMA_LOOKUP("Schema Lookup"),
    EMAIL("Email"),
    PHONE("Phone"),
    ID("ID"),
    TEXTAREA("TextArea"),
    LABEL("Label"),
    LINK("Link"),
    ENTRYMODE("EntryMode"),
    CALENDAR("Calendar");

    private final String value;

    LBContractDataTypes(String value) {
        this.value = value;
    }

    @Override
    @NwDataEnumValueFrom
    public String enumValueFrom() {
        return value;
    }

    @NwDataEnumValueOf
    public static LBContractDataTypes enumValueOf(String value) {
        return LBContractEnum.fromValue(LBContractDataTypes.class, value);
    }
}
