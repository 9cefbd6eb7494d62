package net.sysaza.callouts.exceptions;

import net.sysaza.callouts.ExtEndptContext;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * {@link NwAppEndpointRetryException} 
 * An application exception is a user-facing exception. Use them to present user
 * friendly error message to the user.
 * This exception should only be thrown from callouts.
 *
 */
public class NwAppEndpointRetryException extends NwAppEndpointException {

	/**
	 * <p>
	 * Automatic logging of NwAppExceptions is INFO.<br>
	 * <b>Setting the ErrorLogSeverity threshold to INFO will cause this error to
	 * be logged</b>
	 * </p>
	 */
	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	/**
	 * Enum to represent the different types of {@link NwAppEndpointRetryException} available.
	 */
	public enum ErrorCode implements ErrorCodeBase {

		/**
		 * <p>
		 * Default {@link NwAppEndpointRetryException}.
		 * This is used when an external endpoint returns unmapped response codes.<br>
		 * Should be overridden by each endpoint exception.
		 * </p>
		 */
		DEFAULT("ERE-00000", null),

		/**
		 * <p>
		 * RETRY error resulting from bad response code or unmapped response.
		 * </p>
		 */
		RETRY_ERROR_RESPONSE("ERE-00001");

		/**
		 * The resource bundle key, for example "ERE-00001".
		 */
		private String value;

		/**
		 * Stays null for both constants; the getter below does not fall back.
		 */
		private ErrorLogSeverity errorLogSeverity;

		/**
		 * @param value
		 */
		ErrorCode(@NonNull String value) {
			this.value = value;
		}

		/**
		 * @param value
		 * @param errorLogSeverity - Can be null. Exceptions with null ErrorLogSeverity falls back to the
		 *                         calling exceptions severity
		 */
		ErrorCode(@NonNull  String value, @Nullable ErrorLogSeverity errorLogSeverity) {
			this.value = value;
			this.errorLogSeverity = errorLogSeverity;
		}

		@NonNull
		public String getResourceBundleKey() {
			return value;
		}

		@Nullable
		public ErrorLogSeverity getErrorLogSeverity() {
			// Returns null rather than the class's INFO default.
			return errorLogSeverity;
		}

		@NonNull
		@Override
		public String getErrorType() {
			// Yields "nwappendpointretryexception" from the enclosing class.
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}

	/**
	 * Creates an exception
	 *
	 * @param endpointCtx  Used for logging
	 * @param cause The caught Throwable
	 * @param errorCode    Error key into the NwErrorText table
	 * @param args         Values replacing variables in the error text.
	 */
	public NwAppEndpointRetryException(ExtEndptContext endpointCtx, @NonNull Throwable cause,
			NwAppEndpointRetryException.ErrorCode errorCode, @Nullable String... args) {
		// Routes to the parent's protected ErrorCodeBase overload, with displayCausedBy false.
		super(endpointCtx, cause, errorCode, args);
	}

	/**
	 * Creates an exception
	 *
	 * @param endpointCtx
	 * @param errorCode Error key into the NwErrorText table
	 * @param args      Values replacing variables in the error text.
	 */
	public NwAppEndpointRetryException(ExtEndptContext endpointCtx, NwAppEndpointRetryException.ErrorCode errorCode, String... args) {
		// A null context skips the parent's logging.
		super(endpointCtx, errorCode, args);
	}

}
