package net.sysaza.generationrules.action;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.LBContractEnum;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;

import org.apache.commons.text.StringEscapeUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An operand of a logic action as the built logic block uses it: the component that holds its
 * value is registered under the operand's instance name. A new variable is a variable that the
 * action declares.
 */
public class LogicBlockActionVariableDefinition {

    private final String valueType;
    private final Object value;
    private String dataType;
    private final String dataSubType;
    private final String docSourceName;
    private final String lookupType;
    private final LogicBlockActionVariableDefinition nestedInput;
    private final boolean newVariable;
    private final String varType;

    /**
     * @param contract the stored operand
     * @param varType "i" for an input of the action, "o" for an output, null for another operand
     */
    public LogicBlockActionVariableDefinition(@NonNull LogicBlockActionVariableContract contract, @Nullable String varType) {
        // A declared variable is stored with value type VARIABLE, so its component name is the
        // same as the one later reads of that variable use. Only newVariable keeps the declaration
        // apart.
        this.newVariable = contract.getValueType() == ValueType.NEW_VARIABLE;
        this.valueType = newVariable ? ValueType.VARIABLE.enumValueFrom() : text(contract.getValueType());
        this.value = contract.getValue();
        this.dataType = text(contract.getDataType());
        this.dataSubType = contract.getDataSubType();
        this.docSourceName = contract.getDocSourceName();
        this.lookupType = contract.getLookupType();
        // Nesting is followed to its full depth. Nested inputs never carry a var type.
        this.nestedInput = contract.getNestedInput() == null ? null
                : new LogicBlockActionVariableDefinition(contract.getNestedInput(), null);
        this.varType = varType;
    }

    private static @Nullable String text(@Nullable LBContractEnum constant) {
        return constant == null ? null : constant.enumValueFrom();
    }

    /**
     * The name the operand's component is registered under, Java escaped as it appears in the
     * source of the built logic block. It follows the operand's current data type.
     */
    public @NonNull String getInstanceName() {
        // Escaping happens after joining, so the escaped text is what the generated source holds.
        // A later setDataType gives a different name.
        return StringEscapeUtils.escapeJava(getComponentName());
    }

    /**
     * Six parts are joined by "|", and a null part becomes empty. For example, A, B, null, null, x
     * with no nested input gives "A|B|||x|". Var type and lookup type are not parts, so operands
     * that differ only in those share one component.
     */
    private String getComponentName() {
        return Stream.of(valueType, dataType, dataSubType, docSourceName, getValueText(),
                        nestedInput == null ? null : nestedInput.getComponentName())
                .map(part -> Objects.toString(part, ""))
                .collect(Collectors.joining("|"));
    }

    public @Nullable String getValueType() {
        return valueType;
    }

    public @Nullable Object getValue() {
        return value;
    }

    /**
     * @return the value as the component takes it: a document as JSON, anything else as text
     */
    public @Nullable String getValueText() {
        // Null stays null and is an empty part in the component name.
        return value instanceof Document document ? document.toJson() : Objects.toString(value, null);
    }

    public @Nullable String getDataType() {
        return dataType;
    }

    /**
     * Changing the data type changes getInstanceName.
     */
    public void setDataType(@Nullable String dataType) {
        this.dataType = dataType;
    }

    public @Nullable String getDataSubType() {
        return dataSubType;
    }

    public @Nullable String getDocSourceName() {
        return docSourceName;
    }

    public @Nullable String getLookupType() {
        return lookupType;
    }

    public @Nullable LogicBlockActionVariableDefinition getNestedInput() {
        return nestedInput;
    }

    public boolean isNewVariable() {
        return newVariable;
    }

    public @Nullable String getVarType() {
        return varType;
    }
}
