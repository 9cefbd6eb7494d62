package net.sysaza.generationrules.action;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One expression of a condition or loop: a value compared to another, each a field of a doc
 * source, a variable or a constant by its value type.
 */
@NwDataEnabled
public class LogicBlockConditionalExpression {

    @NwDataField(key = "ValueType")
    private String valueType;

    @NwDataField(key = "Value")
    private Object value;

    @NwDataField(key = "DocSourceName")
    private String docSourceName;

    @NwDataField(key = "CompareToValueType")
    private String compareToValueType;

    @NwDataField(key = "CompareToValue")
    private Object compareToValue;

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

    public @Nullable String getDocSourceName() {
        return docSourceName;
    }

    public @Nullable String getCompareToValueType() {
        return compareToValueType;
    }

    public @Nullable Object getCompareToValue() {
        return compareToValue;
    }

    public @Nullable String getCompareToDocSourceName() {
        return compareToDocSourceName;
    }
}
