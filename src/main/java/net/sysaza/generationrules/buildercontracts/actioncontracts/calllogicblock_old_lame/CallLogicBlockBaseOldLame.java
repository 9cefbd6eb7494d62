/*
 * Holds a first-version call action that carries both the inputs it passes and the outputs it
 * fills, and rewrites it as second-version actions. convertToV2 serializes the contract to a
 * document, strips its operand lists and retags it with a second-version action id, then, if there
 * are outputs, adds an assign values action built from the same inputs and outputs. Outputs also
 * join the operand list the base reports.
 */
package net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblock_old_lame;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.generationrules.buildercontracts.NestedLogicAction;
import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2.CallLogicBlock;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the first version of the call logic block actions. Besides calling the block, a
 * first version call assigns values of the returned record (its inputs) to its outputs, which
 * the second version leaves to a separate assign values action.
 */
@NwDataEnabled
public class CallLogicBlockBaseOldLame extends CallLogicBlock {

    /**
     * Outputs paired by position with the inputs; null when absent from the stored definition.
     */
    @NwDataField(key = "logicInstanceOutputs")
    private List<LogicBlockActionVariableContract> logicInstanceOutputs;

    public @NonNull List<LogicBlockActionVariableContract> getLogicInstanceOutputs() {
        // Null reads as an empty immutable list; convertToV2 relies on its emptiness to decide
        // whether an assign action is needed.
        return logicInstanceOutputs == null ? List.of() : logicInstanceOutputs;
    }

    @Override
    protected @NonNull List<LogicBlockActionVariableContract> getOperands() {
        final List<LogicBlockActionVariableContract> operands = super.getOperands();
        // Appending the outputs lets operand walks reach them as well as the base operands.
        operands.addAll(getLogicInstanceOutputs());
        return operands;
    }

    /**
     * The second version actions doing what this action does: the same call, then, when it has
     * outputs, an assign values action setting each output from the input at its position.
     */
    public @NonNull List<NestedLogicAction> convertToV2() throws NwException {
        // A missing id is treated as a plain call: dynamic and test calls map to their own
        // second-version ids, and everything else, null included, becomes CallLogicBlockV2.
        final LogicActionID v2ID = switch (getLogicActionID() == null ? LogicActionID.CallLogicBlock : getLogicActionID()) {
            case CallLogicBlockDynamic -> LogicActionID.CallLogicBlockDynamicV2;
            case TestLogicBlock -> LogicActionID.TestLogicBlockV2;
            default -> LogicActionID.CallLogicBlockV2;
        };
        final Document call = NwDataUtils.objectToDocument(this);
        // Both operand lists are dropped so the second-version call carries neither; they move to
        // the assign action below.
        call.remove("logicInstanceInputs");
        call.remove("logicInstanceOutputs");
        // Overwriting the id retags the copied fields as the second-version action.
        call.put("LogicActionId", v2ID.getActionID());
        final List<NestedLogicAction> actions = new ArrayList<>();
        actions.add(new NestedLogicAction(NwDataUtils.documentToObject(LBActionContractBase.class, call)));
        // With no outputs the result is the call alone; with, say, two outputs it is the call
        // followed by one assign action.
        if (!getLogicInstanceOutputs().isEmpty()) {
            // The assign action gets a fresh guid and copies the disabled flag, so it is disabled
            // whenever the call is; its outputs carry no assign action, which stands for SET.
            final Document assign = new Document("LogicActionId", LogicActionID.AssignValue.getActionID())
                    .append("guid", DataUtils.getUUID())
                    .append("disabled", isDisabled())
                    .append("logicInstanceInputs", toDocuments(getLogicInstanceInputs()))
                    .append("logicInstanceOutputs", toDocuments(getLogicInstanceOutputs()));
            actions.add(new NestedLogicAction(NwDataUtils.documentToObject(LBActionContractBase.class, assign)));
        }
        return actions;
    }

    /**
     * Serializes each operand in list order; an NwException from any one stops the loop and
     * propagates out of convertToV2.
     */
    private static List<Document> toDocuments(List<LogicBlockActionVariableContract> operands) throws NwException {
        final List<Document> documents = new ArrayList<>();
        for (LogicBlockActionVariableContract operand : operands) {
            documents.add(NwDataUtils.objectToDocument(operand));
        }
        return documents;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
