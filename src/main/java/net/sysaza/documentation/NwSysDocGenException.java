/*
 * Defines the exception raised while generating API documentation, carrying one of a fixed set of
 * error codes. Each code pairs a resource-bundle key with an optional log severity, and every
 * constructor hands the code and message arguments to the parent exception.
 */
package net.sysaza.documentation;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exception that represents issues generating JSON for API documentation
 */
public class NwSysDocGenException extends NwSysException {

	/**
	 * Codes built with the one-argument constructor keep a null severity; only the two
	 * INTERNAL_SERVER_ERROR codes set ERROR.
	 */
	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	public enum ErrorCode implements ErrorCodeBase {
		DEFAULT("DOCGEN-00000"),
		UNSUPPORTED_DATA_ITEM_TYPE("DOCGEN-00001"),
		DATA_ITEM_BOTH_READ_ONLY_AND_WRITE_ONLY("DOCGEN-00002"),
		INTERNAL_SERVER_ERROR("DOCGEN-00003", ErrorLogSeverity.ERROR),
		INTERNAL_SERVER_ERROR_INFO_MISSING("DOCGEN-00004", ErrorLogSeverity.ERROR),
		NO_TABLE_FOR_LOGIC_BLOCK("DOCGEN-00005"),
		APP_DOESNT_EXIST("DOCGEN-00006");

		private String value;
		private ErrorLogSeverity errorLogSeverity;

		ErrorCode(@NonNull String value) {
			this.value = value;
		}

		ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity) {
			this.value = value;
			this.errorLogSeverity = errorLogSeverity;
		}

		public @NonNull String getResourceBundleKey() {
			return value;
		}

		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			return errorLogSeverity;
		}

		@Override
		public @NonNull String getErrorType() {
			// The enum constant's declaring class is ErrorCode, and its declaring class is this
			// exception, so every code returns "nwsysdocgenexception".
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}

	public NwSysDocGenException(ErrorCode errorCode) {
		// Passes an empty argument array rather than null; a call with only a code resolves here,
		// not to the varargs form.
		super(errorCode, new String[0]);
	}

	public NwSysDocGenException(ErrorCode errorCode, @Nullable String... args) {
		super(errorCode, args);
	}

	public NwSysDocGenException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
		super(cause, errorCode, args);
	}

	public NwSysDocGenException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode, @Nullable String... args) {
		super(cause, displayCausedBy, errorCode, args);
	}
}
