/*
 * Defines the system exception for language-pack data item failures, with error codes that map to
 * five-digit resource bundle keys; each constructor passes the code and message arguments, and
 * optionally a cause, straight to NwSysException.
 */
package net.sysaza.globalization;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysAppLangPackDataItemException extends NwSysException
{

	/**
	 * Used for handling Error codes and Severity Levels.
	 */
	public enum ErrorCode implements ErrorCodeBase
	{
		FAILED_TO_READ(0),
		FAILED_TO_READ_WITH_CAUSE(1),
		EMPTY_DATA_ITEM(2),
		SOURCE_FETCH_FAILED(3),
		SYSTEM(4);

		private int value;
		private ErrorLogSeverity errorLogSeverity;

		ErrorCode(@NonNull int value)
		{
			this.value = value;
		}


		public @NonNull String getResourceBundleKey()
		{
			// Zero-pads the code to five digits, so SOURCE_FETCH_FAILED (3) yields "00003".
			return String.format("%05d", value);
		}

		public @Nullable ErrorLogSeverity getErrorLogSeverity()
		{
			return errorLogSeverity;
		}

		@Override
		public @NonNull String getErrorType()
		{
			// Uses the enclosing exception class's simple name in lower case, so every code
			// reports the same error type.
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}

	public NwSysAppLangPackDataItemException(ErrorCode errorCode, @Nullable String... args)
	{
		super(errorCode, args);
	}


	public NwSysAppLangPackDataItemException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args)
	{
		super(cause, errorCode, args);
	}


	/**
	 * displayCausedBy is handed to NwSysException together with the cause.
	 */
	public NwSysAppLangPackDataItemException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode,
			@Nullable String... args)
	{
		super(cause, displayCausedBy, errorCode, args);
	}
}
