/*
 * Validation error carrying one of eight WFTV error codes; each code supplies a resource bundle
 * key, a log severity and an error type, and the constructors pass the code and message arguments,
 * optionally with a cause, to NwException.
 */
package net.sysaza.dataaccess.workflow.types;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class WorkflowTypeValidationException extends NwException {

	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

	public enum ErrorCode implements ErrorCodeBase {
		EMPTY_SUBTABLE("WFTV-001"),
		MISMATCHED_TABLES("WFTV-002"),
		FIELD_DOES_NOT_EXIST("WFTV-003"),
		ROW_IS_EMPTY("WFTV-004"),
		CURRENT_AND_DEPRECATED_USED("WFTV-005"),
		REQUIRED_VALUES_MISSING("WFTV-006"),
		EMPTY_FIELD_POPULATED("WFTV-007"),
		DEPRECATED_REQUIRED_VALUES_MISSING("WFTV-008");

		private String value;
		private ErrorLogSeverity errorLogSeverity;

		ErrorCode(@NonNull String value) {
			this.value = value;
		}

		public @NonNull String getResourceBundleKey() {
			return value;
		}

		/**
		 * Falls back to the class-wide ERROR severity whenever this constant's own severity is
		 * null.
		 */
		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			return (errorLogSeverity == null) ? WorkflowTypeValidationException.errorLogSeverity : errorLogSeverity;
		}

		/**
		 * Climbs from the constant's enum class to its enclosing exception class, so every code
		 * reports the type "workflowtypevalidationexception".
		 */
		@Override
		public @NonNull String getErrorType() {
			return this.getDeclaringClass()
					.getDeclaringClass()
					.getSimpleName()
					.toLowerCase();
		}
	}

	public WorkflowTypeValidationException(WorkflowTypeValidationException.@Nullable ErrorCode errorCode, @Nullable String... args) {
		super(errorCode, args);
	}

	public WorkflowTypeValidationException(@NonNull Throwable cause, WorkflowTypeValidationException.@Nullable ErrorCode errorCode, @Nullable String... args) {
		super(cause, errorCode, args);
	}
}
