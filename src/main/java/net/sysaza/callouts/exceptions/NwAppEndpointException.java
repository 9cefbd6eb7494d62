package net.sysaza.callouts.exceptions;

import net.sysaza.callouts.ExtEndptContext;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.app.NwAppException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * All exceptions thrown from application layer endpoint code will be derived from this exception.
 */
public class NwAppEndpointException extends NwAppException {

	/**
	 * <p>
	 * Automatic logging of NwAppExceptions is INFO.<br>
	 * <b>Setting the ErrorLogSeverity threshold to INFO will cause this error to
	 * be logged</b>
	 * </p>
	 */
	protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

	/**
	 * Enum to represent the different types of {@link NwAppEndpointException} available
	 *
	 */
	public enum ErrorCode implements ErrorCodeBase {

		/**
		 * <p>
		 * Default {@link NwAppEndpointException}
		 * </p>
		 */
		DEFAULT("AEE-00000", null),

		/**
		 * <p>
		 * Failure while parsing response payload
		 * </p>
		 */
		PARSE_RESPONSE("AEE-00001"),

		/**
		 * <p>
		 * Failure while encoding query-parameters
		 * </p>
		 */
		ENCODE_QUERY_PARAM("AEE-00002"),

		/**
		 * <p>
		 * No response received from destination
		 * </p>
		 */
		NO_RESPONSE("AEE-00003"),

		/**
		 * <p>
		 * Received unmapped response code from endpoint provider
		 * </p>
		 */
		UNMAPPED_RESPONSE("AEE-00004"),

		/**
		 * <p>
		 * Failed to invoke endpoint
		 * </p>
		 */
		INVOCATION_FAILURE("AEE-00005"),

		/**
		 * <p>
		 * Failed to decrypt password for basic-auth
		 * </p>
		 */
		BASIC_AUTH_PASSWORD("AEE-00006"),

		/**
		 * The URL cannot be mapped for some reason unknown at compile time
		 */
		URL_MAPPING("AEE-00007"),

		/**
		 * The received response payload cannot be parsed for some reason unknown at compile time
		 */
		PARSING_ERROR("AEE-00008"),

		/**
		 * The received response payload cannot be parsed
		 */
		UNPARSABLE_RESPONSE("AEE-00009");

		/**
		 * The resource bundle key, for example "AEE-00004" for UNMAPPED_RESPONSE.
		 */
		private String value;

		/**
		 * Null for all constants except those given a severity; DEFAULT passes null explicitly.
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
			// A null severity falls back to this class's INFO, so callers never see null, despite
			// the annotation.
			return errorLogSeverity == null ? NwAppEndpointException.errorLogSeverity : errorLogSeverity;
		}

		@NonNull
		@Override
		public String getErrorType() {
			// Resolves to the outer class name in lower case, "nwappendpointexception"; renaming
			// the class changes the error type.
			return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}

	/**
	 * A Constructor that takes in a cause
	 *
	 * @param endpointCtx
	 * @param cause The caught Throwable
	 * @param errorCode Error key into the NwErrorText table
	 * @param args Values replacing variables in the error text.
	 */
	public NwAppEndpointException(
			ExtEndptContext endpointCtx, @NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
		// Delegates with forceLog false, so logging follows the normal severity threshold.
		this(endpointCtx, false, cause, errorCode, args);
	}

	/**
	 * A Constructor that takes in a cause, overloaded to allow forcing logging
	 * @param endpointCtx
	 * @param forceLog
	 * @param cause The caught Throwable
	 * @param errorCode Error key into the NwErrorText table
	 * @param args Values replacing variables in the error text.
	 */
	public NwAppEndpointException(@Nullable ExtEndptContext endpointCtx, boolean forceLog,
			@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {

		// The super call must come first, and the message must exist before
		// getPropagatedMessages() is logged.
		super(cause, errorCode, args);

		// A null context means the exception is built without being logged.
		if (endpointCtx != null) {
			// Logs once, at construction, so rethrowing the same instance does not log it again.
			endpointCtx.getLogger().log(getPropagatedMessages(), forceLog);
		}
	}

	/**
	 * Creates an exception
	 *
	 * @param endpointCtx
	 * @param errorCode Error key into the NwErrorText table
	 * @param args Values replacing variables in the error text.
	 */
	public NwAppEndpointException(@Nullable ExtEndptContext endpointCtx, ErrorCode errorCode, @Nullable String... args) {

		// forceLog defaults to false, the same as the cause-taking overload.
		this(endpointCtx, false, errorCode, args);
	}


	/**
	 * Creates an exception, overloaded to allow forcing logging
	 *
	 * @param endpointCtx
	 * @param forceLog
	 * @param errorCode Error key into the NwErrorText table
	 * @param args Values replacing variables in the error text.
	 */
	public NwAppEndpointException(@Nullable ExtEndptContext endpointCtx, boolean forceLog, ErrorCode errorCode, @Nullable String... args) {

		// Same as the cause overload, but without a cause to chain.
		super(errorCode, args);

		if (endpointCtx != null) {
			endpointCtx.getLogger().log(getPropagatedMessages(), forceLog);
		}
	}

	/**
	 * Accepts any ErrorCodeBase, so subclass enums such as the retry and authN codes route through
	 * here.
	 */
	public NwAppEndpointException(
			@Nullable ExtEndptContext endpointCtx, @NonNull Throwable cause, boolean displayCausedBy, ErrorCodeBase errorCode, @Nullable String... args) {
		super(cause, displayCausedBy, errorCode, args);

		if (endpointCtx != null) {
			// Uses the single-argument log with no forceLog flag.
			endpointCtx.getLogger().log(getPropagatedMessages());
		}
	}

	protected NwAppEndpointException(
			@Nullable ExtEndptContext endpointCtx, @NonNull Throwable cause, ErrorCodeBase errorCode, @Nullable String... args) {

		// displayCausedBy is false, so the cause's message is not added to this exception's
		// message.
		this(endpointCtx, cause, false, errorCode, args);
	}

	protected NwAppEndpointException(@Nullable ExtEndptContext endpointCtx, ErrorCodeBase errorCode, @Nullable String... args) {

		// Subclass constructors without a cause end here; nothing is logged when the context is
		// null.
		super(errorCode, args);

		if (endpointCtx != null) {
			endpointCtx.getLogger().log(getPropagatedMessages());
		}
	}

}
