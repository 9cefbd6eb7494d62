/*
 * Clears logged messages. The list named currentLB is emptied, then the legacy unadopted-messages
 * list of each metadata-driven logic block on the call stack is either emptied or stripped of this
 * block's messages. Stack entries of other logic block types are skipped.
 */
package net.sysaza.logicblocks.executableactions;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockCallStack;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.ClearMessages;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ClearMessagesExecutable implements ExecutableAction {

    private ClearMessagesExecutable() {
    }

    private static final ClearMessagesExecutable INSTANCE = new ClearMessagesExecutable();

    static ClearMessagesExecutable getInstance() {
        return ClearMessagesExecutable.INSTANCE;
    }

    @Override
    public void run(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull LBActionContractBase contractBase) {
        ClearMessages contract = ExecutableAction.safeContractCast(ClearMessages.class, contractBase);
        // This list is emptied whatever isClearCurrent says.
        lb.getLogicBlockMessageListProvider().getMessageList("currentLB").clear();
        lb.getNwContext().getLBContext().getLogicBlockCallStack().getStack().stream()
                .map(LogicBlockCallStack.StackEntry::getLbBase)
                .filter(MetadataDrivenLogicBlock.class::isInstance)
                .map(MetadataDrivenLogicBlock.class::cast)
                .map(b -> b.BACKWARDS_COMPATIBILITY_DO_NOT_USE_OldCallLBAction_UnadoptedLoggedMessagesForFetch)
                .forEach(l -> {
                    // With isClearCurrent, only messages whose logic block name equals this
                    // block's name are removed from each list; otherwise each list is emptied
                    // outright.
                    if (contract.isClearCurrent()) {
                        l.removeIf(m -> StringUtils.equals(m.getLogicBlockName(), lb.getName()));
                    } else {
                        l.clear();
                    }
                });

    }
}
