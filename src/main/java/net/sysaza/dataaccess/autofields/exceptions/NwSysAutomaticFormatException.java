/*
 * Defines the error codes and exception raised when an automatic format fails to load, fails
 * validation or cannot build its output. The codes are grouped by key range: 10000s for loading,
 * 11000s for validation and 12000s for building. Each code carries its resource bundle key and the
 * shared ERROR severity. The constructors pass the code and any message arguments, with an
 * optional cause, to the base system exception.
 */
package net.sysaza.dataaccess.autofields.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@SuppressWarnings("NullAway")
public class NwSysAutomaticFormatException extends NwSysException {

	/**
	 * Each constant copies this value into its own severity field, so changing it changes the
	 * severity of every code here.
	 */
	protected static final ErrorLogSeverity DEFAULT_ERROR_LOG_SEVERITY = ErrorLogSeverity.ERROR;

	public enum ErrorCode implements ErrorCodeBase
	{
		LOADING_ERROR_NO_FILTER("AUTOFORMAT-10000"),
		LOADING_ERROR_NOT_FOUND("AUTOFORMAT-10001"),

		VALIDATION_ERROR_WRONG_INPUT_FIELD_COUNT("AUTOFORMAT-11000"),
		VALIDATION_ERROR_MISSING_SPECIAL_FORMAT("AUTOFORMAT-11001"),
		VALIDATION_ERROR_MISSING_PAD_SIDE("AUTOFORMAT-11002"),
		VALIDATION_ERROR_MISSING_LENGTH("AUTOFORMAT-11003"),

		BUILD_ERROR_MISSING_PASSTHROUGH_VALUE("AUTOFORMAT-12000"),
		BUILD_ERROR_MISSING_FIELD_VALUE("AUTOFORMAT-12001"),
		BUILD_ERROR_NON_EXISTENT_DATA_ITEM("AUTOFORMAT-12002");

		private final String value;

		private final ErrorLogSeverity errorLogSeverity = DEFAULT_ERROR_LOG_SEVERITY;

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
			// The first call yields the ErrorCode enum type and the second its enclosing class, so
			// every code returns "nwsysautomaticformatexception".
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}

		public ErrorLogSeverity getErrorLogSeverity()
		{
			return errorLogSeverity;
		}

	}

	public NwSysAutomaticFormatException(ErrorCode errorCode, @Nullable String... args)
	{
		super(errorCode, args);
	}

	public NwSysAutomaticFormatException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args)
	{
		super(cause, errorCode, args);
	}
}
