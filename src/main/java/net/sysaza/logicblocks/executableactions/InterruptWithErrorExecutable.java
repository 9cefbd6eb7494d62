/*
 * Runs the InterruptWithError action, which always ends the logic block by throwing. With no input
 * message on the contract, it builds an ERROR-severity message through CreateMessageExecutable and
 * throws LBFinishedWithErrorsException holding that one message. With an input message set, it
 * throws LogicBlockMessageHandlingException instead.
 */
package net.sysaza.logicblocks.executableactions;

import java.util.List;

import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.generationrules.actionvalidation.validatableactions.LogicBlockMessageHandlingException;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.createmessage.InterruptWithError;
import net.sysaza.logicblocks.LBMessageSeverity;
import net.sysaza.logicblocks.lbcaller.LBFinishedWithErrorsException;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public final class InterruptWithErrorExecutable implements ExecutableAction {

    private InterruptWithErrorExecutable() {
    }

    /**
     * Stateless, so one eagerly built instance is handed out by the visitor for every
     * InterruptWithError contract.
     */
    private static final InterruptWithErrorExecutable INSTANCE = new InterruptWithErrorExecutable();
    static InterruptWithErrorExecutable getInstance() {
        return INSTANCE;
    }

    @Override
    public void run(@NonNull MetadataDrivenLogicBlock lb,
                    LBActionContractBase contractBase) throws NwException {
        // safeContractCast turns the base contract into an InterruptWithError, which the visitor's
        // mapping guarantees for this executable.
        final InterruptWithError contract = ExecutableAction.safeContractCast(InterruptWithError.class,
                contractBase);
        // isEmpty is true for both null and the empty string, so either one takes the
        // message-building branch.
        if (StringUtils.isEmpty(contract.getInputMessage())) {
            FormattedErrorMessage message = CreateMessageExecutable.createNew(lb, contract,
                    LBMessageSeverity.ERROR.getListLookupValue());
            // List.of wraps the single message in an immutable list, which is what the exception
            // carries up to the caller.
            throw new LBFinishedWithErrorsException(List.of(message));
        } else {
            throw new LogicBlockMessageHandlingException(LogicBlockMessageHandlingException.ErrorCode.INTERRUPT_WITH_ERROR_INPUT_MESSAGE);
        }
    }
}
