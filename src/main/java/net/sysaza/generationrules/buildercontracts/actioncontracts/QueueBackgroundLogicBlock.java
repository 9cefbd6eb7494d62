package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that queues a logic block to run in the background.
 */
@NwDataEnabled
public class QueueBackgroundLogicBlock extends LBActionContractBase {

    @NwDataField(key = "logicBlockName")
    private String logicBlockName;

    public String getLogicBlockName() {
        return logicBlockName;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
