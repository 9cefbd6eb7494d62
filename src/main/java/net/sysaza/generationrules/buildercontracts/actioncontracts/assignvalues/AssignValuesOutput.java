package net.sysaza.generationrules.buildercontracts.actioncontracts.assignvalues;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The output operand of one assignment, with what the assignment does to it.
 */
@NwDataEnabled
public class AssignValuesOutput extends LogicBlockActionVariableContract {

    /**
     * The stored key is capitalised and must match stored definitions as written.
     */
    @NwDataField(key = "AssignAction")
    private AssignAction assignAction;

    /**
     * @return the assignment's action; null stands for {@link AssignAction#SET}
     */
    public @Nullable AssignAction getAssignAction() {
        return assignAction;
    }
}
