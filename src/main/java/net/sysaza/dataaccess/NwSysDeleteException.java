package net.sysaza.dataaccess;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Error type for delete failures. Each code's resource bundle key is its "DEL-" string, and the
 * code logs at INFO unless it carries its own severity.
 */
public class NwSysDeleteException extends NwSysException {
	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	public enum ErrorCode implements ErrorCodeBase {
		// When nwQuery is not an object type
		INVALID_QUERY_ID_PARAM("DEL-00000"),
		// When nwQuery is not in the expected format
		INVALID_QUERY("DEL-00001"),
		// When we are not deleting from main table
		TABLE_DELETE_ERROR_NOT_MAIN_TABLE("DEL-00002"),
		// When BusinessDataModel.Table.LogicBlockMode is invalid
		CANNOT_MOD_TABLE_LB_TYPE("DEL-00003"),
		// When Query Document doesn't have nwId and EmFilter
		INVALID_QUERY_IN_NW_DELETE("DEL-00004"),
		DELETE_FAILED_CANNOT_RETRIEVE_RECORD("DEL-00005"),
		HEADER_DETAIL_TABLE_NOT_SPECIFIED_IN_HEADER_TABLE("DEL-00006"),
		NW_ID_MISSING_IN_NW_DELETE("DEL-00007");

		private String value;
		private ErrorLogSeverity errorLogSeverity;

		ErrorCode(@NonNull String value) {
			this.value = value;
		}// ErrorCode c'tor

		@Override
		public @NonNull String getResourceBundleKey() {
			return value;
		}

		@Override
		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			// The per-constant severity field is never assigned, so this always falls back to the
			// class-level INFO.
			return errorLogSeverity == null ? NwSysDeleteException.errorLogSeverity : errorLogSeverity;
		}// getErrorLogSeverity

		@Override
		public @NonNull String getErrorType() {
			// Two getDeclaringClass calls step from the enum to the outer exception class, so the
			// type is "nwsysdeleteexception".
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}// enum ErrorCode

	/**
	 * Args are passed to the base exception, presumably to fill placeholders in the message looked
	 * up by the code's key.
	 */
	public NwSysDeleteException(ErrorCode errorCode, @Nullable String... args) {
		super(errorCode, args);
	}// NwSysDeleteException c'tor

	public NwSysDeleteException(Throwable cause, boolean displayCausedBy, ErrorCode errorCode,
								@Nullable String... args) {
		super(cause, displayCausedBy, errorCode, args);
	}
}// NwSysDeleteException
