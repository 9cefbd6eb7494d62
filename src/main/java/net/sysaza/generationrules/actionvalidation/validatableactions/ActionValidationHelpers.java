package net.sysaza.generationrules.actionvalidation.validatableactions;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Checks shared by the validation of logic actions.
 */
public final class ActionValidationHelpers {

    private ActionValidationHelpers() {
    }

    /**
     * An operand is empty when it has no value type or no value; an empty text counts as no value.
     */
    public static boolean isEmpty(@NonNull LogicBlockActionVariableContract contract) {
        // The null checks come first so toString runs only on a present value; a value of spaces
        // is not empty here.
        return contract.getValueType() == null || contract.getValue() == null || contract.getValue().toString().isEmpty();
    }
}
