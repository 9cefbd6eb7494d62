package net.sysaza.callouts.exceptions;

import net.sysaza.callouts.ExtEndptContext;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * All exceptions thrown from system layer endpoint code will be derived from this exception.
 */
public class NwSysEndpointException extends NwSysException {

    /**
     * <p>
     * Automatic logging of NwSysEndpointExceptions is INFO.<br>
     * <b>Setting the ErrorLogSeverity threshold to INFO will cause this error to
     * be logged</b>
     * </p>
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /**
     * Enum to represent the different types of {@link NwSysEndpointException} available
     *
     */
    public enum ErrorCode implements ErrorCodeBase {
        /**
         * <p>
         * Default {@link NwSysEndpointException} ErrorCode. This value should be replaced when used in
         * context.
         * </p>
         */
        DEFAULT("EXTENDPT-0000", null),
        /**
         * Caught Exception: Could not read the Endpoint system table.
         */
        ENDPOINT_READ("EXTENDPT-0001"),
        /**
         * Caught Exception: Could not read EndpointResponseSet from the Endpoint system table.
         */
        ENDPOINT_RESPONSE_SET_READ("EXTENDPT-0002"),
        /**
         * Caught Exception: Could not read EndpointResponseCode from the EndpointResponseSet system table.
         */
        ENDPOINT_RESPONSE_CODE_READ("EXTENDPT-0003"),
        /**
         * Caught Exception: Could not read the EndpointTokenGeneration system table.
         */
        ENDPOINT_TOKEN_GEN_READ("EXTENDPT-0004"),
        /**
         * Caught Exception: Endpoint is configured closed. No instantiations or invocations allowed.
         */
        ENDPOINT_CLOSED("EXTENDPT-0005", ErrorLogSeverity.WARNING),
        /**
         * Caught Exception: Could not read the Secret in the Endpoint table.
         */
        ENDPOINT_SECRET_READ("EXTENDPT-0006"),
        /**
         * Caught Exception: The NW_ENCRYPTION_POLICY doesn't allow this Endpoint to read the Secret.
         */
        ENDPOINT_SECRET_ALLOWED("EXTENDPT-0007"),
        /**
         * Caught Exception: Caught Exception: Could not decrypt the Secret from the Endpoint table.
         */
        ENDPOINT_SECRET_DECRYPT("EXTENDPT-0008"),
        /**
         * Caught Exception: Caught Exception: Could not pass genReference signature to this Endpoint secret
         */
        ENDPOINT_SECRET_REFERENCE("EXTENDPT-0009"),
        /**
         * Caught Exception: Caught Exception: Could not pass genReference signature to this Endpoint integration
         */
        ENDPOINT_INTEGRATION_REFERENCE("EXTENDPT-0010"),
        /**
         * Caught Exception: Caught Exception: Could not find NW_ENDPOINT in the NW_SYS_TABLE ID
         */
        ENDPOINT_SYSTEM_TABLE("EXTENDPT-0011"),
        /**
         * Caught Exception: Caught Exception: Could not find NW_ENDPOINT_REQUEST in the NW_SYS_TABLE ID
         */
        ENDPOINT_REQUEST_TABLE("EXTENDPT-0012"),
        /**
         * Caught Exception: Caught Exception: Unable to load the access token or unable to make call to get a new
         * access token
         */
        UNABLE_TO_GET_ACCESS_TOKEN("EXTENDPT-0013"),
        /**
         * Caught Exception: Caught Exception: Unable to get the refresh token from UserConfig record
         */
        UNABLE_TO_GET_REFRESH_TOKEN("EXTENDPT-0014"),
        /**
         * Caught Exception: Caught Exception: Missing access token value in response
         */
        MISSING_ACCESS_TOKEN("EXTENDPT-0015"),
        /**
         * Caught Exception: Caught Exception: Missing oauth_config record
         */
        MISSING_OAUTH_RECORD("EXTENDPT-0016"),
        /**
         * Caught Exception: Caught Exception: Unable to create the signed JWT token
         */
        UNABLE_TO_CREATE_JWT("EXTENDPT-0017"),
        /**
         * Caught Exception: Caught Exception: Unable to make call to get a new access token with client credentials
         */
        UNABLE_TO_GET_ACCESS_TOKEN_VIA_CLIENT_CREDENTIALS("EXTENDPT-0018"),
        /**
         * Caught Exception: Caught Exception: Unable to read the oauth config record
         */
        UNABLE_TO_GET_OAUTH_CONFIG_RECORD("EXTENDPT-0019"),
        /**
         * Caught Exception: Expected a value to replace into a field but none was available to replace
         */
        MISSING_RECORD_FOR_FIELD_SUBSTITUTION("EXTENDPT-0020"),
        /**
         * Caught Exception: Unable to find the field path that the alias is referencing
         */
        UNABLE_TO_FIND_ALIAS("EXTENDPT-0021"),
        /**
         * Caught Exception: Invalid value for a field alias
         */
        INVALID_FIELD_ALIAS_VALUE("EXTENDPT-0022"),
        /**
         * Caught Exception: Unable to convert a field alias
         */
        UNABLE_TO_CONVERT_FIELD_ALIAS("EXTENDPT-0023"),
        /**
         * Caught Exception: Missing request mapping table
         */
        MISSING_REQUEST_MAPPING_TABLE("EXTENDPT-0024"),
        /**
         * Caught Exception: The URL is black listed
         */
        BLACK_LISTED_URL("EXTENDPT-0025");

        /**
         * Final, unlike the other enums; it holds the key, for example "EXTENDPT-0005".
         */
        private final String value;

        /**
         * Null unless a severity is passed; only ENDPOINT_CLOSED sets one (WARNING).
         */
        private ErrorLogSeverity errorLogSeverity;

        /**
         * Constructor used for Error codes that will log with the default severity
         * as defined by {@link NwSysEndpointException#errorLogSeverity}
         *
         * @param value Resource Bundle key
         */
        ErrorCode(@NonNull String value) {
            // The severity is left null, so the getter returns INFO.
            this.value = value;
        }

        /**
         * Constructor used for Error codes that will log with the thrown severity
         *
         * @param value         Resource Bundle key
         * @param errorLogSeverity - Can be null. Exceptions with null ErrorLogSeverity falls back to the
         *                         calling exceptions severity
         */
        ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            // DEFAULT passes null explicitly, so it too falls back to INFO.
            this.errorLogSeverity = errorLogSeverity;
        }

        @NonNull
        public String getResourceBundleKey() {
            return value;
        }

        @Nullable
        public ErrorLogSeverity getErrorLogSeverity() {
            // Only ENDPOINT_CLOSED returns WARNING; every other code resolves to INFO.
            return errorLogSeverity == null ? NwSysEndpointException.errorLogSeverity : errorLogSeverity;
        }

        @NonNull
        @Override
        public String getErrorType() {
            // Yields "nwsysendpointexception" from the outer class name.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * Creates an exception
     *
     * @param extEndptContext  Used for logging
     * @param cause The caught Throwable
     * @param errorCode    Error key into the NwErrorText table
     * @param args         Values replacing variables in the error text.
     */
    public NwSysEndpointException(
            ExtEndptContext extEndptContext, @NonNull Throwable cause,
            NwSysEndpointException.ErrorCode errorCode, @Nullable String... args) {
        // The message must be built by super before it is logged below.
        super(cause, errorCode, args);

        // The context is not annotated, but a null context is tolerated and skips logging.
        if (extEndptContext != null) {
            // forceLog is true, so system endpoint errors are logged regardless of the severity
            // threshold.
            extEndptContext.getLogger().log(getPropagatedMessages(), true);
        }
    }

    /**
     * Creates an exception
     *
     * @param extEndptContext   Used for logging
     * @param cause          The caught Throwable
     * @param displayCausedBy If true, the caught Throwable's getMessage() will be appended to this Throwables
     *                        message. If false, the caught Throwable's getMessage() will not be appended.
     * @param errorCode       Error key into the NwErrorText table
     * @param args            Values replacing variables in the error text.
     */
    public NwSysEndpointException(
            ExtEndptContext extEndptContext, @NonNull Throwable cause, boolean displayCausedBy,
            NwSysEndpointException.ErrorCode errorCode, @Nullable String... args) {
        // When displayCausedBy is true, the cause's message is appended to this message.
        super(cause, displayCausedBy, errorCode, args);

        if (extEndptContext != null) {
            // Always forced, the same as the other constructors of this class.
            extEndptContext.getLogger().log(getPropagatedMessages(), true);
        }
    }

    /**
     * Creates an exception
     *
     * @param extEndptContext  Used for logging
     * @param errorCode Error key into the NwErrorText table
     * @param args      Values replacing variables in the error text.
     */
    public NwSysEndpointException(
            ExtEndptContext extEndptContext, NwSysEndpointException.ErrorCode errorCode, String... args) {
        // No cause here, so only this code's text and arguments form the message.
        super(errorCode, args);

        if (extEndptContext != null) {
            // Forced logging, unlike the app-layer default of forceLog false.
            extEndptContext.getLogger().log(getPropagatedMessages(), true);
        }
    }
}
