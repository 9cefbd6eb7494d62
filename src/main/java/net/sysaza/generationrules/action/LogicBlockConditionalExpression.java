package net.sysaza.generationrules.action;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.LBContractDataTypes;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One expression of a condition or loop: a value compared to another by a conditional operator
 * (eq, ne, lt, le, gt, ge, contains, isempty, isnotempty, istrue, isfalse, in, ni), each a field of
 * a doc source, a variable or a constant by its value type. The expressions of an action are
 * numbered 1, 2 ... in their order, the numbers its complex expression combines.
 */
@NwDataEnabled
public class LogicBlockConditionalExpression {

    /**
     * Each field is filled from the stored document by its key, so each key must match the stored
     * field name exactly.
     */
    @NwDataField(key = "ValueType")
    private String valueType;

    @NwDataField(key = "Value")
    private Object value;

    @NwDataField(key = "DataType")
    private String dataType;

    @NwDataField(key = "DataSubType")
    private String dataSubType;

    @NwDataField(key = "DocSourceName")
    private String docSourceName;

    @NwDataField(key = "ConditionalOperator")
    private String conditionalOperator;

    @NwDataField(key = "CompareToValueType")
    private String compareToValueType;

    @NwDataField(key = "CompareToValue")
    private Object compareToValue;

    @NwDataField(key = "CompareToDataType")
    private String compareToDataType;

    @NwDataField(key = "CompareToDataSubType")
    private String compareToDataSubType;

    @NwDataField(key = "CompareToDocSourceName")
    private String compareToDocSourceName;

    /**
     * Required constructor by NwDataUtils.
     */
    public LogicBlockConditionalExpression() {
        // filled from the stored document
    }

    public @Nullable String getValueType() {
        return valueType;
    }

    public @Nullable Object getValue() {
        return value;
    }

    public @Nullable String getDataType() {
        return dataType;
    }

    public @Nullable String getDocSourceName() {
        return docSourceName;
    }

    public @Nullable String getConditionalOperator() {
        return conditionalOperator;
    }

    public @Nullable String getCompareToValueType() {
        return compareToValueType;
    }

    public @Nullable Object getCompareToValue() {
        return compareToValue;
    }

    public @Nullable String getCompareToDataType() {
        return compareToDataType;
    }

    public @Nullable String getCompareToDataSubType() {
        return compareToDataSubType;
    }

    public @Nullable String getCompareToDocSourceName() {
        return compareToDocSourceName;
    }

    /**
     * @return the value compared, as an operand
     */
    public @NonNull LogicBlockActionVariableContract getOperand() {
        // The data sub type has no getter and reaches callers only through the two operands.
        return operand(valueType, value, dataType, dataSubType, docSourceName);
    }

    /**
     * @return the value compared to, as an operand; it takes the compared value's data type when it
     *         names none
     */
    public @NonNull LogicBlockActionVariableContract getCompareToOperand() {
        // Only the data type falls back to the compared value's. Sub type and doc source do not.
        // For example, a constant compared to a date field is read as a date.
        return operand(compareToValueType, compareToValue, compareToDataType == null ? dataType : compareToDataType,
                compareToDataSubType, compareToDocSourceName);
    }

    private static LogicBlockActionVariableContract operand(String valueType, Object value, String dataType, String dataSubType,
            String docSourceName) {
        // The value is passed unchanged. A Document value stays a Document here.
        return new LogicBlockActionVariableContract.LogicBlockActionVariableContractBuilder()
                .setValueType(ValueType.enumValueOf(valueType)).setValue(value)
                .setDataType(LBContractDataTypes.enumValueOf(dataType)).setDataSubType(dataSubType)
                .setDocSourceName(docSourceName).build();
    }
}
