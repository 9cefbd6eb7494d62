/*
 * Defines the runtime exception that system value retrieval throws when the stored definitions and
 * the supplied engine contexts do not fit together. Each ErrorCode constant carries a resource
 * bundle key and an optional log severity. Its error type is derived from the enclosing exception
 * class.
 */
package net.sysaza.systemvalues;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SystemValueImplementationRuntimeException extends NwRuntimeException {

	public static enum ErrorCode implements ErrorCodeBase {
		// Implementation Errors
		ABSENT_ENGINE_CONTEXT("SVAL-00001"),
		/**
		 * When thrown, the message arguments are the value key, its expected engine and the
		 * supplied context's engine. UNKNOWN_SYSTEM_VALUE takes only the key.
		 */
		INCORRECT_ENGINE_CONTEXT("SVAL-00002"),
		UNKNOWN_SYSTEM_VALUE("SVAL-00003"),
		;
		
		private String value;
		/**
		 * This stays null for all three constants, since they use the one-argument constructor.
		 */
		private ErrorLogSeverity errorLogSeverity = null;
		ErrorCode(String value) {
			this.value = value;
		}
		ErrorCode(String value, @Nullable ErrorLogSeverity errorLogSeverity) {
			this.value = value;
			this.errorLogSeverity = errorLogSeverity;
		}
		
		public @NonNull String getResourceBundleKey() {
			return value;
		}
		@Override public @NonNull String getErrorType() {
			// The constant's declaring class is ErrorCode, whose declaring class is this
			// exception, so the result is "systemvalueimplementationruntimeexception".
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			return errorLogSeverity;
		}
	}

// The following 2 constructors are package-private.
	
	SystemValueImplementationRuntimeException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
		super(errorCode, args);
	}
	
	SystemValueImplementationRuntimeException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode,
			@Nullable String... args) {
		super(cause, errorCode, args);
	}
}
