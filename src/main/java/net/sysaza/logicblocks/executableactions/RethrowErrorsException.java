/*
 * An NwException whose constructors throw the instance they create, so constructing it is how a
 * logic block rethrows its errors. Its single error code reuses the default resource key and error
 * type but logs at TRACE severity. The package-private constructor can first copy system fields
 * from a named DSN's data document into the "currentLB" message list. isRethrowMessage later
 * recognises messages carrying this code.
 */
package net.sysaza.logicblocks.executableactions;

import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.dataaccess.logicblocks.executor.runningstate.LogicBlockErrorMessagesList;
import net.sysaza.dataaccess.logicblocks.fetch.LBMessageHelpers;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.RethrowError;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionErrorCode;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Specific Exception used to trigger 'rethrow error' behaviour during error handling.
 */
public final class RethrowErrorsException extends NwException {
	
	/**
	 * Error code identifying rethrown logic block errors.
	 */
	private enum ErrorCode implements ErrorCodeBase {
		LB_RETHROW_ERROR;
		
		/**
		 * Borrowing the default key means a rethrow shows the same text as a default error.
		 */
		public String getResourceBundleKey() {
			return NwExceptionErrorCode.DEFAULT.getResourceBundleKey();
		}
		
		@Override
		public String getErrorType() {
			return NwExceptionErrorCode.DEFAULT.getErrorType();
		}
		
		public ErrorLogSeverity getErrorLogSeverity() {
			// TRACE keeps the rethrow itself from adding noisy log entries.
			return ErrorLogSeverity.TRACE;
		}
		
	}
	
	RethrowErrorsException(@NonNull MetadataDrivenLogicBlock lb, LBActionContractBase contractBase) throws RethrowErrorsException, NwSysDataUtilsException, NwSysLBRunTimeException {
		super(ErrorCode.LB_RETHROW_ERROR);
		
		final RethrowError contract = ExecutableAction.safeContractCast(RethrowError.class, contractBase);
		
		final String dsName = contract.getDocSourceName();
		// A null or empty doc source name skips the update, and the exception is thrown with the
		// message list untouched.
		if (StringUtils.isNotEmpty(dsName)) {
			final LogicBlockErrorMessagesList currentLBMessages = lb.getLogicBlockMessageListProvider().getMessageList("currentLB");
			final Document dsnDoc = lb.getDsnProvider().getDSN(dsName).getDataDocument();
			LBMessageHelpers.updateSystemFieldsInErrorList(currentLBMessages, dsnDoc, dsName);
		}
		// The constructor never returns normally, so callers never receive an instance to hold.
		throw this;
	}
	
	/**
	 * Logic Block action - force creating this Exception to be thrown.
	 */
	@LogicBlocks
	public RethrowErrorsException() throws RethrowErrorsException {
		super(ErrorCode.LB_RETHROW_ERROR);
		// Constructing this exception always throws it.
		throw this;
	}
	
	public static boolean isRethrowMessage(@NonNull FormattedErrorMessage message) {
		// Both the enum value and its name are checked, so a message carrying only the code
		// string, such as "lb_rethrow_error" in any case, still matches.
		return ErrorCode.LB_RETHROW_ERROR.equals(message.getErrorCodeBase()) || ErrorCode.LB_RETHROW_ERROR.name().equalsIgnoreCase(message.getErrorCode());
	}
	
}
