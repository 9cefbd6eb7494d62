/*
 * Checked exception for logic-block request failures, each carrying an ErrorCode whose key selects
 * a resource-bundle message. Every code logs at INFO severity. The error type is the outer class's
 * simple name in lower case: the enum's declaring class is ErrorCode, and that class is declared
 * in ProcessLogicBlockRequestException, giving "processlogicblockrequestexception". The
 * constructors are package-private, so it is thrown only from this package.
 */
package net.sysaza.dataaccess;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ProcessLogicBlockRequestException extends NwException {
	ProcessLogicBlockRequestException(ErrorCode errorCode,
									  @Nullable String... args) {
		super(errorCode, args);
	}

	ProcessLogicBlockRequestException(@NonNull Throwable initialCause, boolean displayCausedBy,
									  ErrorCode errorCode, @Nullable String... args) {
		super(initialCause, displayCausedBy, errorCode, args);
	}

	public static enum ErrorCode implements ErrorCodeBase {
		INVALID_DOCUMENT("LBRE-InvalidDocument"),
		INVALID_PAYLOAD("LBRE-InvalidPayload"),
		COULD_NOT_DECODE_BASE_VERSION("LBRE-CouldNotDecodeBaseVersion"),
		INVALID_ACTION("LBRE-InvalidAction"),
		LOGIC_BLOCK_CALL_FAILED("LBRE-LogicBlockCallFailed");

		private final String value;

		ErrorCode(@NonNull String value) {
			this.value = value;
		}

		@Override
		public String getResourceBundleKey() {
			return value;
		}

		@Override
		public String getErrorType() {
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}

		@Override
		public ErrorLogSeverity getErrorLogSeverity() {
			return ErrorLogSeverity.INFO;
		}
	}//Error Code Enum
}
