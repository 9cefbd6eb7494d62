/*
 * Copies every message from the message list named by the contract's input onto the list named by
 * its output, using one shared instance that the package obtains through getInstance.
 */
package net.sysaza.logicblocks.executableactions;

import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.dataaccess.logicblocks.executor.runningstate.LogicBlockErrorMessagesList;
import net.sysaza.generationrules.buildercontracts.actioncontracts.AddAllMessages;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;

import org.checkerframework.checker.nullness.qual.NonNull;

public class AddAllMessagesExecutable implements ExecutableAction {

    private AddAllMessagesExecutable() {
    }

    private static final AddAllMessagesExecutable INSTANCE = new AddAllMessagesExecutable();

    static AddAllMessagesExecutable getInstance() {
        return AddAllMessagesExecutable.INSTANCE;
    }

    @Override
    public void run(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull LBActionContractBase contractBase) {
        AddAllMessages contract = ExecutableAction.safeContractCast(AddAllMessages.class, contractBase);
        LogicBlockErrorMessagesList inputList = lb.getLogicBlockMessageListProvider().getMessageList(contract.getInputMessageList());
        LogicBlockErrorMessagesList outputList = lb.getLogicBlockMessageListProvider().getMessageList(contract.getOutputMessageList());
        // Appends rather than replaces, so messages already on the output list stay ahead of the
        // copied ones.
        outputList.addAll(inputList);
    }
}
