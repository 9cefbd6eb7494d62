package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that queues a compensating transaction for the record of its doc source:
 * its logic block runs on the record unless the transaction is removed before the timeout, its
 * input (a number of seconds, or a time).
 */
@NwDataEnabled
public class QueueCompensatingTransaction extends LBActionContractBase {

    /**
     * The logic block that runs on the record once the timeout passes. The timeout is the action's
     * input, not a field here.
     */
    @NwDataField(key = "logicBlockName")
    private String logicBlockName;

    public String getLogicBlockName() {
        return logicBlockName;
    }

    /**
     * The visitor overload is chosen by this class's static type.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
