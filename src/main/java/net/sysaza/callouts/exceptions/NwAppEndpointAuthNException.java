package net.sysaza.callouts.exceptions;

import net.sysaza.callouts.ExtEndptContext;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * {@link NwAppEndpointAuthNException} 
 * An application exception is a user-facing exception. Use them to present user
 * friendly error message to the user.
 * This exception should only be thrown from callouts.
 *
 */
public class NwAppEndpointAuthNException extends NwAppEndpointException {

	/**
	 * <p>
	 * Automatic logging of NwAppExceptions is INFO.<br>
	 * <b>Setting the ErrorLogSeverity threshold to INFO will cause this error to
	 * be logged</b>
	 * </p>
	 */
	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	/**
	 * Enum to represent the different types of {@link NwAppEndpointAuthNException} available.
	 */
	public enum ErrorCode implements ErrorCodeBase {

		/**
		 * <p>
		 * Default {@link NwAppEndpointAuthNException}.
		 * This is used when an external endpoint returns unmapped response codes.<br>
		 * Should be overridden by each endpoint exception.
		 * </p>
		 */
		DEFAULT("EANE-00000", null),

		/**
		 * <p>
		 * AUTHENTICATION error resulting from bad response code or unmapped response.
		 * </p>
		 */
		AUTHN_ERROR_RESPONSE("EANE-00001");

		/**
		 * The value is the resource bundle key, for example "EANE-00001", used to look up the
		 * error text.
		 */
		private String value;

		/**
		 * Stays null for every constant, since AUTHN_ERROR_RESPONSE uses the one-argument
		 * constructor and DEFAULT passes null.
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
			// A null here is kept as is; this enum's getter applies no fallback.
			this.errorLogSeverity = errorLogSeverity;
		}

		@NonNull
		public String getResourceBundleKey() {
			return value;
		}

		@Nullable
		public ErrorLogSeverity getErrorLogSeverity() {
			// Returns null for both constants, unlike NwAppEndpointException.ErrorCode, which
			// substitutes the class default of INFO.
			return errorLogSeverity;
		}

		@NonNull
		@Override
		public String getErrorType() {
			// Walks from the enum to its enclosing exception class, giving
			// "nwappendpointauthnexception".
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
	public NwAppEndpointAuthNException(ExtEndptContext endpointCtx, @NonNull Throwable cause,
			NwAppEndpointAuthNException.ErrorCode errorCode, @Nullable String... args) {
		// Passing this enum selects the parent's ErrorCodeBase overload, which logs through the
		// context without the forceLog flag.
		super(endpointCtx, cause, errorCode, args);
	}

	/**
	 * Creates an exception
	 *
	 * @param endpointCtx
	 * @param errorCode Error key into the NwErrorText table
	 * @param args      Values replacing variables in the error text.
	 */
	public NwAppEndpointAuthNException(ExtEndptContext endpointCtx, NwAppEndpointAuthNException.ErrorCode errorCode, String... args) {
		// The context may be null, in which case the parent skips logging.
		super(endpointCtx, errorCode, args);
	}

}
