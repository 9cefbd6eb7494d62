package net.sysaza.generationrules.actiontype;

import net.sysaza.generationrules.action.LogicBlockActionVariableDefinition;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Shared steps of turning an action's contract into what the built logic block uses.
 */
public abstract class LogicBlockActionTypeBase {

    /**
     * The operand a stored operand contract stands for.
     */
    public static @NonNull LogicBlockActionVariableDefinition lbavcToLBAVD(@NonNull LogicBlockActionVariableContract contract) {
        // There is no var type, so the result is neither an input nor an output. Nested inputs are
        // converted the same way.
        return new LogicBlockActionVariableDefinition(contract, null);
    }
}
