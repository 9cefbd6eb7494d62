/*
 * Runs the contract's true-branch nested actions once for each message in a named message list, or
 * runs the false-branch actions once when that list is empty. Before each pass, the current
 * message is converted to a document and stored as a DSN under the contract's doc source name, so
 * nested actions can read it there. A nested action can set the logic block's exit-loop flag to
 * stop the remaining passes. The flag is cleared after either branch.
 */
package net.sysaza.logicblocks.executableactions;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNDocument;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.dataaccess.logicblocks.executor.runningstate.LogicBlockErrorMessagesList;
import net.sysaza.dataaccess.logicblocks.fetch.LBMessageHelpers;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LoopMessageList;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class LoopMessageListExecutable implements ExecutableAction {
	private LoopMessageListExecutable() {
	}

	private static final LoopMessageListExecutable INSTANCE = new LoopMessageListExecutable();

	/**
	 * Fetches the instance of this object
	 *
	 * @return Single object instance present as member variable
	 */
	static LoopMessageListExecutable getInstance() {
		return INSTANCE;
	}

	@Override
	public void run(@NonNull final MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
		final LoopMessageList contract = ExecutableAction.safeContractCast(LoopMessageList.class, contractBase);
		final LogicBlockErrorMessagesList messages = lb.getLogicBlockMessageListProvider().getMessageList(contract.getInputMessageList());

		if (!messages.isEmpty()) {
			// Iterating over a copy means that changes nested actions make to the list do not
			// change which messages are visited.
			List<FormattedErrorMessage> loopingMessages = new ArrayList<>(messages);
			for (FormattedErrorMessage error : loopingMessages) {
				// A fresh DSN is built per message and replaces the one stored for the previous
				// message under the same name.
				final LogicBlockDSNDocument messageDSN = new LogicBlockDSNDocument(contract.getLogicSchema(), contract.getDocSourceName());
				messageDSN.setDataDoc(LBMessageHelpers.toDocumentForLogicBlockFetch(error));
				lb.getDsnProvider().putDSN(contract.getDocSourceName(), messageDSN);
				ExecutableAction.callNestedActions(lb, contract.getLogicInstanceTrue());
				
				// The flag is checked only after a pass finishes, so the current message's actions
				// always complete.
				if (lb.getExitLoop()) {
					break;
				}
			}
		} else {
			ExecutableAction.callNestedActions(lb, contract.getLogicInstanceFalse());
		}

		// Clearing here keeps a break from leaking into an enclosing or later loop.
		lb.setExitLoop(false);
	}
}
