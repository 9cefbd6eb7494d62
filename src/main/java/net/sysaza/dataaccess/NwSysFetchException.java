package net.sysaza.dataaccess;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Error type for fetch failures. Keys run from "FET-00001" upward, and severity defaults to the
 * class-level INFO.
 */
public class NwSysFetchException extends NwSysException {
	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	public enum ErrorCode implements ErrorCodeBase {
		// When row count is not enabled but rowcount is called
		ROW_COUNT_NOT_ENABLED("FET-00001"),
		// When FetchSpecs JSON is bad
		UNABLE_TO_PROCESS_QUERY("FET-00002"),
		// When we are not reading from main table in Fetch
		FETCH_ERROR_NOT_MAIN_TABLE("FET-00003"),
		// When nwQuery (fetch spec) is not in the expected format
		INVALID_QUERY("FET-00004"),
		// When BusinessDataModel.Table.LogicBlockMode is invalid
		TABLE_READ_NOT_ALLOWED_LB_TYPE("FET-00005"),
		// When BusinessDataModel.Table.TableType is invalid
		AUDIT_ERROR_UNSUPPORTED_TABLE_TYPE("FET-00006"),
		/**
		 * The codes from here on have no per-code note. Their key strings must stay unique,
		 * because each one selects a message from the resource bundle.
		 */
		ERROR_EXPANDING_DATA_ITEM_GROUP("FET-00007"),
		ERROR_ADDING_SYS_INFO("FET-00008"),
		DATA_ITEM_NOT_IN_TABLE("FET-00009"),
		// Paging's $From, $Count can not be null
		PAGING_NULL_IN_FETCHSPEC("FET-00010"),
		EMPTY_FIELD_IN_AGGREGATE_MAP("FET-00011"),
		BAD_AGGREGATE_FIELD_FORMAT("FET-00012"),
		BAD_$EX_FIELD_FORMAT("FET-00013"),
		// Can not fetch AuthorizationInfo, VersionInfo and Version properties. _NwInternalError will be thrown instead
		SYSTEM_ERROR_FETCH_FAILED("FET-00014"),
		INVALID_JOIN_SYNTAX("FET-00015"),
		INVALID_TABLE_LOOKUP_SYNTAX("FET-00016"),
		FIELD_NOT_ON_TABLE("FET-00017"),
		MISSING_RELATED_SCHEMA("FET-00018"),
		BAD_COMPOSITE_FIELD_FORMAT("FET-00019"),
		BAD_JOIN_COMPOSITE_FIELD_FORMAT("FET-00020");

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
			// No constructor sets the per-constant severity field, so every fetch code reports
			// INFO.
			return errorLogSeverity == null ? NwSysFetchException.errorLogSeverity : errorLogSeverity;
		}// getErrorLogSeverity

		@Override
		public @NonNull String getErrorType() {
			// This resolves to the outer class name in lower case, "nwsysfetchexception", rather
			// than to the enum's own name.
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}// enum ErrorCode

	public NwSysFetchException(ErrorCode errorCode, @Nullable String... args) {
		super(errorCode, args);
	}// NwSysFetchException c'tor

	public NwSysFetchException(Throwable cause, boolean displayCausedBy, ErrorCode errorCode,
							   @Nullable String... args) {
		super(cause, displayCausedBy, errorCode, args);
	}
}// NwSysFetchException
