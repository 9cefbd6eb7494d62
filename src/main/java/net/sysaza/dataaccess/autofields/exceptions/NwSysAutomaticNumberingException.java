/*
 * Lists the error codes for automatic numbering, covering failures in incrementing, formatting,
 * loading, pattern matching, duplicate definitions, and creating or deleting auto values. Each
 * code maps to an "ANV-" resource bundle key and takes the class-wide ERROR severity. The
 * constructors pass the code and any message arguments, and optionally a cause, to the base system
 * exception.
 */
package net.sysaza.dataaccess.autofields.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@SuppressWarnings("NullAway")
public class NwSysAutomaticNumberingException extends NwSysException {

	/**
	 * This is private and every code copies it when created, so editing this constant is the only
	 * way to change the severity.
	 */
	private static final ErrorLogSeverity DEFAULT_ERROR_LOG_SEVERITY = ErrorLogSeverity.ERROR;

	public enum ErrorCode implements ErrorCodeBase
	{
		INCREMENT_ERROR_INCREMENT_FAILED("ANV-10000"),
		FORMAT_ERROR_NO_AUTO_FORMAT_DEFINED("ANV-10001"),
		LOAD_ERROR_LOAD_FAILED("ANV-10002"),
		PATTERN_ERROR_RECORD_REQUIRED_FOR_MATCHING("ANV-10003"),
		PATTERN_ERROR_NO_MATCH("ANV-10004"),
		PATTERN_ERROR_MISSING_DEPENDENT_FIELD("ANV-10005"),
		PATTERN_ERROR_MISSING_DATA_ITEM_WITH_IS_NEXT_NUMBER("ANV-10008"),
		PATTERN_ERROR_MISSING_DATA_ITEM("ANV-10009"),
		PATTERN_ERROR_MISSING_TABLE("ANV-10010"),
		PATTERN_ERROR_MISSING_DEP_FIELD_IN_TABLE("ANV-10011"),
		PATTERN_ERROR_MISSING_DATA_ITEM_IN_TABLE("ANV-10012"),
		DUPLICATE_DEFINITION("ANV-10013"),
		PATTERN_ERROR_MISSING_DEP_FIELDS_FOR_DEP_VALUES("ANV-10014"),
		PATTERN_ERROR_OWNED_AUTO_NUM_WITHOUT_OWNED_TABLE_OR_DATA_ITEM("ANV-10015"),
		CANNOT_DELETE_LINKED_AUTO_VALUE("ANV-10016"),
		CANNOT_CREATE_NEW_AUTO_VALUE("ANV-10017"),
		CANNOT_FIND_ORIGINAL_VALUE("ANV-10018"),
		CANNOT_MAKE_AUTO_NUMBER_OF_TYPE("ANV-10019"),
		DEP_FIELD_UNIQUE_INDEX_VIOLATION("ANV-10020"),
		TOO_MANY_RECURSIVE_ATTEMPTS_AT_INSERT("ANV-10021");

		private final String value;

		/**
		 * This is not set through the constructor, so no single code can have a different severity
		 * from the rest.
		 */
		private final ErrorLogSeverity errorLogSeverity = DEFAULT_ERROR_LOG_SEVERITY;

		@SuppressWarnings("NullAway")
		ErrorCode(@NonNull String value)
		{
			this.value = value;
		}

		public @NonNull String getResourceBundleKey()
		{
			return value;
		}

		@Override
		public @NonNull String getErrorType()
		{
			// This steps from the enum type to its enclosing class, giving
			// "nwsysautomaticnumberingexception" for every code.
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}

		public ErrorLogSeverity getErrorLogSeverity()
		{
			return errorLogSeverity;
		}
	}

	public NwSysAutomaticNumberingException(ErrorCode errorCode, @Nullable String... args)
	{
		super(errorCode, args);
	}

	public NwSysAutomaticNumberingException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args)
	{
		super(cause, errorCode, args);
	}
}
