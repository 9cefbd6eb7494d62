package net.sysaza.generationrules.buildercontracts.utilitycontracts;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

/**
 * Where the value of a logic block operand comes from.
 */
public enum ValueType implements LBContractEnum {
    /**
     * Stored text is matched ignoring case. Unknown text reads as null, which LogicInsertInputs
     * treats like any non-variable value.
     */
    FIELD("Field"),
    VARIABLE("Variable"),
    /** A variable declared by the action that names it. */
    NEW_VARIABLE("NewVariable"),
    CONSTANT("Constant"),
    SYSTEM("System"),
    WORKFLOW("Workflow"),
    /** The label of the data item named by the value. */
    DATA_ITEM_LABEL("DataItemLabel");

    private final String value;

    ValueType(String value) {
        this.value = value;
    }

    @Override
    @NwDataEnumValueFrom
    public String enumValueFrom() {
        return value;
    }

    @NwDataEnumValueOf
    public static ValueType enumValueOf(String value) {
        return LBContractEnum.fromValue(ValueType.class, value);
    }
}
