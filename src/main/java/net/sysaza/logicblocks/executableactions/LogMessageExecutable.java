/*
 * Builds a multi-line text message from a logic block run and writes it to the server log at info
 * level. The message holds the block name, the action number from the first entry of the logic
 * block call stack, the contract's log statement, and one "name: value" line per input component.
 * A telemetry session is opened around the write, and the line is logged only when that session is
 * obtained. One shared instance exists, handed out by the package-private getInstance.
 */
package net.sysaza.logicblocks.executableactions;

import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LogMessage;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.telemetry.session.LogMessageTelemetrySession;
import net.sysaza.utilities.telemetry.session.TelemetrySession;

import org.checkerframework.checker.nullness.qual.NonNull;

public class LogMessageExecutable implements ExecutableAction {
	/**
	 * Object name for log statement.
	 */
	private static final String LOG_MESSAGE_OBJECT_NAME = "Log message from Logic block: ";
	
	private LogMessageExecutable() {
		
	}

	private static final LogMessageExecutable INSTANCE = new LogMessageExecutable();

	/**
	 * Fetches the instance of this object
	 * @return Single LogMessageExecutable instance present as member variable
	 */
	static LogMessageExecutable getInstance() {
		
		return INSTANCE;
	}

	/**
	 * Pushes message from the LB to the setup log providers for Dev logging
	 */
	@Override
	public void run(@NonNull final MetadataDrivenLogicBlock lb, @NonNull final LBActionContractBase contractBase) {
		// The generic contract is read as a LogMessage before any of its fields are used.
		final LogMessage contract = ExecutableAction.safeContractCast(LogMessage.class, contractBase);
		
		StringBuilder stringBuilder = new StringBuilder(lb.getName());
		stringBuilder.append("\n");
		stringBuilder.append("Action number: ");
		stringBuilder.append(lb.getNwContext().getLBContext().getLogicBlockCallStack().getStack().getFirst().getActionNumber());

		stringBuilder.append("\n");
		stringBuilder.append(contract.getLogStatement());
		stringBuilder.append("\n");
		
		// Inputs are appended in contract order. The lambda cannot throw the checked NwException,
		// so a failed lookup is wrapped in an unchecked ExecutableActionsRuntimeException carrying
		// the input's value. That failure stops the whole action, so nothing is logged.
		contract.getInputs().forEach(logicBlockActionVariableContract -> {
			try {
				Component component = ExecutableAction.getComponent(lb, logicBlockActionVariableContract);
				stringBuilder.append(component.getName());
				stringBuilder.append(": ");
				stringBuilder.append(component.getDisplayValue());
				stringBuilder.append("\n");
			} catch (NwException exception) {
				throw new ExecutableActionsRuntimeException(
					exception,
					ExecutableActionsRuntimeException.ErrorCode.UNABLE_TO_GET_COMPONENT,
					logicBlockActionVariableContract.getValue().toString()
				);
			}
		});


		// The name and message are passed as suppliers, and try-with-resources closes the session
		// after the write. For example, block "Calc", action 3, statement "done" and input X=5
		// give "Calc\nAction number: 3\ndone\nX: 5\n".
		try (TelemetrySession session = TelemetrySession.getInstance(
			lb.getNwContext(),
			LogMessageTelemetrySession.class,
			() -> LOG_MESSAGE_OBJECT_NAME + lb.getName(),
			stringBuilder::toString
		)) {
			// A null session means the message is built but never written.
			if (session != null) {
				NwServerLogger.info(stringBuilder::toString);
			}
		}
	}
}
