/*
 * Signals data-definition failures as NwException subclasses, built from either this class's own
 * ErrorCode or the executor's ErrorCode, with an optional cause and message parameters. Each
 * ErrorCode constant holds a resource-bundle key and an optional log severity. When no severity is
 * set, the class-wide default is returned. The error type comes from the enclosing class name in
 * lower case.
 */
package net.sysaza.nwdb.jdbc;

import net.sysaza.dataaccess.logicblocks.executor.NwSysLBExecutorException;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exception for data definition failures.
 *
 * @see net.sysaza.utilities.exceptions.NwException
 */

public class NwDbJDBCDataDefinitionException extends NwException {

	/**
	 * The four constructors differ by error-code enum and by whether a cause is given, so
	 * overloads are chosen by the static type of errorCode.
	 */
	public NwDbJDBCDataDefinitionException(NwSysLBExecutorException.ErrorCode errorCode,
			@Nullable String... errorMessageParameters) {
		super(errorCode, errorMessageParameters);
	}

	public NwDbJDBCDataDefinitionException(@NonNull Throwable cause, NwSysLBExecutorException.ErrorCode errorCode,
			@Nullable String... errorMessageParameters) {
		super(cause, errorCode, errorMessageParameters);
	}

	public NwDbJDBCDataDefinitionException(ErrorCode errorCode, @Nullable String... errorMessageParameters) {
		super(errorCode, errorMessageParameters);
	}

	public NwDbJDBCDataDefinitionException(@NonNull Throwable cause, ErrorCode errorCode,
			@Nullable String... errorMessageParameters) {
		super(cause, errorCode, errorMessageParameters);
	}

	/**
	 * All three current constants use the one-argument constructor, so each of them reports this
	 * INFO severity.
	 */
	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	public enum ErrorCode implements ErrorCodeBase {
		VIEW_MAPPINGS_FAILURE("DDE-ViewMappingsFailure"), MAPPING_CREATION_FAILURE(
				"DDE-MappingCreationFailure"), ERROR_GETTING_SCHEMA("DDE-ErrorGettingSchema");

		private String value;
		private ErrorLogSeverity errorLogSeverity;

		private ErrorCode(@NonNull String value) {
			this.value = value;
		}

		private ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity) {
			this.value = value;
			this.errorLogSeverity = errorLogSeverity;
		}

		public @NonNull String getResourceBundleKey() {
			return this.value;
		}

		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			if (this.errorLogSeverity == null) {
				return NwDbJDBCDataDefinitionException.errorLogSeverity;
			} else {
				return this.errorLogSeverity;
			}
		}

		@Override
		public @NonNull String getErrorType() {
			// The enum constant's declaring class is ErrorCode, whose declaring class is this
			// exception, so the result is "nwdbjdbcdatadefinitionexception".
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}
}
