package net.sysaza.generationrules.buildercontracts.utilitycontracts;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One field assignment of an action that writes a record (insert, update, call logic block): the
 * target field and the operand whose value it receives.
 */
@NwDataEnabled
public class LogicInsertInputs {

    /**
     * Keys here are lower camel case. The operand contract uses capitalized keys, so the two kinds
     * of document are not interchangeable.
     */
    @NwDataField(key = "fieldName")
    private String fieldName;

    /**
     * Kept as text. It becomes a data type only when dataType is missing, and text matching no
     * LBContractDataTypes gives a null type.
     */
    @NwDataField(key = "fieldType")
    private String fieldType;

    @NwDataField(key = "fieldLookupType")
    private String fieldLookupType;

    @NwDataField(key = "valueType")
    private ValueType valueType;

    @NwDataField(key = "value")
    private Object value;

    /** The variable name, for a variable value type. */
    @NwDataField(key = "variable")
    private String variable;

    @NwDataField(key = "dataType")
    private LBContractDataTypes dataType;

    @NwDataField(key = "valueSubType")
    private String valueSubType;

    @NwDataField(key = "lookupType")
    private String lookupType;

    /** The doc source the value is read from, for a field value type. */
    @NwDataField(key = "docSourceNameFrom")
    private String docSourceNameFrom;

    /**
     * Required constructor by NwDataUtils.
     */
    public LogicInsertInputs() {
        // fields are filled from the stored document
    }

    public @Nullable String getFieldName() {
        return fieldName;
    }

    public @Nullable String getFieldType() {
        return fieldType;
    }

    public @Nullable String getFieldLookupType() {
        return fieldLookupType;
    }

    public @Nullable ValueType getValueType() {
        return valueType;
    }

    public @Nullable Object getValue() {
        return value;
    }

    public @Nullable String getVariable() {
        return variable;
    }

    public @Nullable LBContractDataTypes getDataType() {
        return dataType;
    }

    public @Nullable String getValueSubType() {
        return valueSubType;
    }

    public @Nullable String getLookupType() {
        return lookupType;
    }

    public @Nullable String getDocSourceNameFrom() {
        return docSourceNameFrom;
    }

    /**
     * The value side of this input as an operand; a variable input names its variable as the value.
     * A value without its own data type takes the type of the field it is written to.
     */
    public @NonNull LogicBlockActionVariableContract logicInsertInputToLBAVC() {
        // Builds a new operand on each call. A null or non-VARIABLE value type passes value
        // through, not variable. For example, valueType VARIABLE with variable "total" gives the
        // value "total". With dataType null and fieldType "number", the type becomes NUMBER.
        // fieldName and fieldLookupType are not carried over, and docSourceNameFrom becomes the
        // operand's doc source.
        return new LogicBlockActionVariableContract.LogicBlockActionVariableContractBuilder()
                .setValueType(valueType)
                .setValue(valueType == ValueType.VARIABLE ? variable : value)
                .setDataType(dataType != null ? dataType : LBContractDataTypes.enumValueOf(fieldType))
                .setDataSubType(valueSubType)
                .setDocSourceName(docSourceNameFrom)
                .setLookupType(lookupType)
                .build();
    }
}
