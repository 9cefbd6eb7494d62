package net.sysaza.calendaring.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CalendaringException extends NwException {
    /**
     * Fallback severity for every error code that has no severity of its own.
     */
    protected final static ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

	/**
	 * Codes are grouped by hundreds per category; each value doubles as a resource bundle key, so
	 * renaming a value needs a matching bundle entry.
	 */
	public enum ErrorCode implements ErrorCodeBase {
		// Category: Misc
		INVALID_SEARCH_PERIOD("CE-100"),
		NO_TIME_ZONE("CE-101"),
		NO_TENANT_DATA("CE-102"),
		INVALID_TIME_BLOCK("CE-103"),
		PARTIAL_TIME_PERIOD("CE-104"),
		UNKNOWN_ZONE_BLOWOUT("CE-105"),
		UNKNOWN_GET_TIMES("CE-106"),
		
		// Category: Calendar Logic
		LOGIC_BLOCK_FAILURE("CE-200"),
		FAILED_BLOWOUT("CE-201"),
		FAILED_TO_LOCK("CE-202"),
		RECURRENCE_BUILD_FAIL("CE-203"),
		RECURRENCE_BUILD_FAIL_2("CE-204"),
		
		// Category: Event Builder
		INVALID_TIME_PERIOD("CE-301"),
		START_DATE_REQUIRED("CE-302"),
		ALL_DAY_START_DATE("CE-303"),
		NON_ALL_DAY_DATE("CE-304"),
		REQUIRED_END_DATE("CE-305"),
		INHERIT_VALIDATION_FAIL("CE-306"),
		OWN_RECURRENCE_RULES("CE-307"),
		TO_DO_ALL_DAY("CE-308"),
		TO_DO_NO_DURATION("CE-309"),
		
		AVAILABLE_TIME_BUSY("CE-310"),
		AVAILABLE_TIME_INVALID("CE-311"),
		UNAVAILABLE_TIME_NOT_BUSY("CE-312"),
		UNAVAILABLE_TIME_INVALID("CE-313"),
		
		GROUPS_PARENT_INVALID("CE-314"),
		
		DEFAULT_TIME_ZONE("CE-315"),
		
		TO_DO_BUSY("CE-316"),
		
		END_BEFORE_START("CE-317");
		
		private String value;
		/**
		 * Never assigned in this enum, so getErrorLogSeverity always falls back to the class-wide
		 * ERROR.
		 */
		private ErrorLogSeverity errorLogSeverity;
		
		private ErrorCode(@NonNull String value) {
			this.value = value;
		}
		
		/**
		 * Gets the value for this error code enum class. The value is used as the
		 * resource bundle key.
		 *
		 * @return the resourceBundleKey used to load the resource bundle
		 */
		public @NonNull String getResourceBundleKey() {
			return value;
		}
		
		/**
		 * Gets the error type associated with this instance. 
		 * @return the error type for this error code enum.
		 */
		@Override
		public @NonNull String getErrorType() {
			// The enum's declaring class is the enclosing exception, so every code reports the
			// type "calendaringexception".
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}

		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			return (errorLogSeverity == null) ? CalendaringException.errorLogSeverity : errorLogSeverity;
		}
	}
	
	public CalendaringException(ErrorCode errorCode, @Nullable String... args) {
		super(errorCode, args);
	}

	public CalendaringException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
		super(cause, errorCode, args);
	}
	
	public CalendaringException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode, @Nullable String... args) {
		super(cause, displayCausedBy, errorCode, args);
	}
}
