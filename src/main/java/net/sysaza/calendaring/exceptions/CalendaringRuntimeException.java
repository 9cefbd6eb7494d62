package net.sysaza.calendaring.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CalendaringRuntimeException extends NwRuntimeException {

	/**
	 * Values use the CAL-RE- prefix, which keeps them apart from the CE- keys of the checked
	 * exception in a shared bundle.
	 */
	public enum ErrorCode implements ErrorCodeBase {
		// Category: Misc (Item Instances)
		EMPTY_OBJECT("CAL-RE-100"),
		FULL_TIME_REQUIRED("CAL-RE-101"),
		CONVERSION_UNKNOWN("CAL-RE-102"),
		
		// Category: Request (Data Access)
		FETCH_FAILED("CAL-RE-200"),
		DELETE_FAILED("CAL-RE-201"),
		BUILD_FAILED("CAL-RE-202"),
		SEARCH_FULL_REQUIRED("CAL-RE-203"),
		UNKNOWN_QUERY_ERROR("CAL-RE-204"),
		
		// Category: Event Builder
		END_DATE_NOT_PROVIDED("CAL-RE-300"),
		LOCAL_TIME_ZONE_NOT_PROVIDED("CAL-RE-301"),
		MISSING_FIELDS("CAL-RE-302"),
		
		EVENT_BUILD_VALIDATION_FAILED("CAL-RE-303"),
		
		BASE_OBJECT_CUSTOMIZED("CAL-RE-304"),
		
		// Category: Connector
		CALENDAR_LOAD_FAILED("CAL-RE-400"),
		CALENDAR_SAVE_FAILED("CAL-RE-401"),
		EVENT_SAVE_FAILED("CAL-RE-402");

		private String value;
		/**
		 * Left null and never set, so getErrorLogSeverity returns null; unlike the checked
		 * exception there is no ERROR fallback here.
		 */
		private ErrorLogSeverity errorLogSeverity = null;
		
		private ErrorCode(String value) {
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
			// Resolves to the enclosing class name, lowercased: "calendaringruntimeexception".
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
		
		public @Nullable ErrorLogSeverity getErrorLogSeverity() {
			return errorLogSeverity;
		}
	}
	
	public CalendaringRuntimeException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
		super(errorCode, args);
	}

	public CalendaringRuntimeException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
		super(cause, errorCode, args);
	}
	
	public CalendaringRuntimeException(@NonNull Throwable cause, boolean displayCausedBy, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
		super(cause, displayCausedBy, errorCode, args);
	}
}
