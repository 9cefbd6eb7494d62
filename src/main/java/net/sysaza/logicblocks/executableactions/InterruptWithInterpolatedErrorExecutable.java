/*
 * Runs the InterruptWithInterpolatedError action, the interpolated counterpart of
 * InterruptWithError, and likewise never returns normally. An empty or null input message leads to
 * an ERROR-severity message from CreateInterpolatedMessageExecutable.createNew, thrown inside
 * LBFinishedWithErrorsException. A non-empty input message throws
 * LogicBlockMessageHandlingException with the same error code that the non-interpolated version
 * uses.
 */
package net.sysaza.logicblocks.executableactions;

import java.util.List;

import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.generationrules.actionvalidation.validatableactions.LogicBlockMessageHandlingException;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.createmessagev2.InterruptWithInterpolatedError;
import net.sysaza.logicblocks.LBMessageSeverity;
import net.sysaza.logicblocks.lbcaller.LBFinishedWithErrorsException;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class InterruptWithInterpolatedErrorExecutable implements ExecutableAction {

    private InterruptWithInterpolatedErrorExecutable() {}

    /**
     * Built once when the class loads; with no state, the visitor can return it for every
     * InterruptWithInterpolatedError contract.
     */
    private final static InterruptWithInterpolatedErrorExecutable INSTANCE = new InterruptWithInterpolatedErrorExecutable();
    static InterruptWithInterpolatedErrorExecutable getInstance() {
        return INSTANCE;
    }

    @Override
    public void run(@NonNull MetadataDrivenLogicBlock lb,
                    LBActionContractBase contractBase) throws NwException {
        // The cast relies on the visitor handing this executable only
        // InterruptWithInterpolatedError contracts.
        final InterruptWithInterpolatedError contract = ExecutableAction.safeContractCast(InterruptWithInterpolatedError.class,
                contractBase);
        // Null and "" both count as empty, so both build the interpolated error message.
        if (StringUtils.isEmpty(contract.getInputMessage())) {
            FormattedErrorMessage message = CreateInterpolatedMessageExecutable.createNew(lb, contract,
                    LBMessageSeverity.ERROR.getListLookupValue());
            // The single message travels in an immutable list inside the exception, ending the
            // logic block with errors.
            throw new LBFinishedWithErrorsException(List.of(message));
        } else {
            throw new LogicBlockMessageHandlingException(LogicBlockMessageHandlingException.ErrorCode.INTERRUPT_WITH_ERROR_INPUT_MESSAGE);
        }
    }
}
