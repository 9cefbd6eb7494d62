/*
 * Adds the stored output operands to the list the base class scans in mentionedDataItems and
 * referencedFirstLevelObjects, so fields and doc sources named only by outputs are reported too.
 */
package net.sysaza.generationrules.buildercontracts.actioncontracts;

import java.util.List;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract base of the actions that compute from their inputs into their output operands.
 */
@NwDataEnabled
public abstract class OutputActionContractBase extends LBActionContractBase {

    /**
     * Null when the definition has no outputs; the getter then gives an empty list.
     */
    @NwDataField(key = "logicInstanceOutputs")
    private List<LogicBlockActionVariableContract> logicInstanceOutputs;

    public @NonNull List<LogicBlockActionVariableContract> getLogicInstanceOutputs() {
        return logicInstanceOutputs == null ? List.of() : logicInstanceOutputs;
    }

    @Override
    protected @NonNull List<LogicBlockActionVariableContract> getOperands() {
        // The base returns a fresh ArrayList, so appending leaves the stored inputs untouched;
        // outputs come after inputs.
        final List<LogicBlockActionVariableContract> operands = super.getOperands();
        operands.addAll(getLogicInstanceOutputs());
        return operands;
    }
}
