package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that queues a logic block of its table to run in the background, on a copy
 * of the record of its doc source with the values of its inputs put into the fields of its outputs.
 */
@NwDataEnabled
public class QueueBackgroundLogicBlock extends OutputActionContractBase {

    @NwDataField(key = "logicBlockName")
    private String logicBlockName;

    /**
     * The stored key starts with a capital L, unlike its neighbours. The key, not the field name,
     * has to match stored definitions, so keep it as written. Unlike CallLogicBlock, this holds
     * the mode as a plain string.
     */
    @NwDataField(key = "LogicBlockMode")
    private String logicBlockMode;

    @NwDataField(key = "sequentialExecutionKey")
    private LogicBlockActionVariableContract sequentialExecutionKey;

    /**
     * This is a primitive, so it reads false rather than null when the stored definition does not
     * set it.
     */
    @NwDataField(key = "submitImmediate")
    private boolean submitImmediate;

    public String getLogicBlockName() {
        return logicBlockName;
    }

    public @Nullable String getLogicBlockMode() {
        return logicBlockMode;
    }

    public @Nullable LogicBlockActionVariableContract getSequentialExecutionKey() {
        return sequentialExecutionKey;
    }

    public boolean isSubmitImmediate() {
        return submitImmediate;
    }

    /**
     * The inputs and outputs that fill the copied record are inherited from
     * OutputActionContractBase.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
