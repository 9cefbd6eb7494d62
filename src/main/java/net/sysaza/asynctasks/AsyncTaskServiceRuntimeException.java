/*
 * Runtime exception for the async task service, built from one of the ATS error codes plus
 * optional message arguments and an optional cause.
 */
package net.sysaza.asynctasks;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AsyncTaskServiceRuntimeException extends NwRuntimeException {

	public enum ErrorCode implements ErrorCodeBase {
		AMBIGUOUS_PROVIDERS_FOUND("ATS-100"),
		ALREADY_RUNNING("ATS-101"),
		WORK_QUEUE_CLOSE_FAILED("ATS-102"),
		NULL_CONSUMER_WORK_QUEUE_HANDLE("ATS-103"),
		UNKNOWN_WORK_QUEUE("ATS-200"),
		UNPROCESSABLE_WORK_QUEUE("ATS-201"),
		ACK_FAILED_DURING_CLEAR("ATS-202"),
		LISTENER_FAILED_COMMIT("ATS-203");

		private String value;
		/**
		 * No constant sets a severity, so getErrorLogSeverity returns null for each code.
		 */
		private ErrorLogSeverity errorLogSeverity = null;

		ErrorCode(String value) {
			this.value = value;
		}

		public @NonNull String getResourceBundleKey() {
			// The code string, such as ATS-100, doubles as the resource bundle key for the
			// message.
			return value;
		}

		@Override
		public @NonNull String getErrorType() {
			// A constant without a body has ErrorCode as its declaring class, whose own declaring
			// class is this exception, so the type is the lowercased exception class name.
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}

		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			return errorLogSeverity;
		}
	}

	public AsyncTaskServiceRuntimeException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
		super(errorCode, args);
	}

	public AsyncTaskServiceRuntimeException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
		super(cause, errorCode, args);
	}

}
