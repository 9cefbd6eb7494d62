package net.sysaza.generationrules.buildercontracts.actioncontracts;

import java.util.List;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that writes a statement and the values of its inputs to the log.
 */
@NwDataEnabled
public class LogMessage extends LBActionContractBase {

    @NwDataField(key = "logStatement")
    private String logStatement;

    public String getLogStatement() {
        return logStatement;
    }

    /**
     * @return the operands whose values are logged
     */
    public @NonNull List<LogicBlockActionVariableContract> getInputs() {
        // These are the base's inputs, so logged operands also count as mentioned data items and
        // doc sources.
        return getLogicInstanceInputs();
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
