package net.sysaza.callouts.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * All exceptions thrown from system layer NwExternalOAuthHandler will be derived from this exception.
 */
public class NwSysExternalOAuthHandlerException extends NwSysException {

    /**
     * <p>
     * Automatic logging of NwSysExternalOAuthHandlerExceptions is INFO.<br>
     * <b>Setting the ErrorLogSeverity threshold to INFO will cause this error to
     * be logged</b>
     * </p>
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /**
     * Enum to represent the different types of {@link NwSysExternalOAuthHandlerException} available
     *
     */
    public enum ErrorCode implements ErrorCodeBase {
        /**
         * <p>
         * Default {@link NwSysExternalOAuthHandlerException} ErrorCode. This value should be replaced when used in
         * context.
         * </p>
         */
        DEFAULT("EOAH-00000", null),
        /**
         * Missing nwId parameter in the request.
         */
        MISSING_NWID("EOAH-00001", ErrorLogSeverity.ERROR),
        /**
         * Missing authorization_code parameter in the request.
         */
        MISSING_AUTHORIZATION_CODE("EOAH-00002", ErrorLogSeverity.ERROR),
        /**
         * Missing redirect_uri parameter in the request.
         */
        MISSING_REDIRECT_URI("EOAH-00003", ErrorLogSeverity.ERROR),
        /**
         * Invalid http request.
         */
        INVALID_HTTP_REQUEST("EOAH-00004"),
        /**
         * Missing oAuth response from oAuth server.
         */
        MISSING_OAUTH_SERVER_RESPONSE("EOAH-00005", ErrorLogSeverity.ERROR),
        /**
         * Missing oAuth configuration user record.
         */
        MISSING_OAUTH_CONFIG_RECORD("EOAH-00006", ErrorLogSeverity.ERROR),
        /**
         * Invalid update of oAuth configuration user record.
         */
        INVALID_OAUTH_CONFIG_RECORD_UPDATE("EOAH-00007", ErrorLogSeverity.ERROR),
        /**
         * Missing access token in the oAuth config record.
         */
        MISSING_ACCESS_TOKEN("EOAH-00008", ErrorLogSeverity.ERROR),
        /**
         * Missing oAuth access token URL in the oAuth config record.
         */
        MISSING_ACCESS_TOKEN_SERVER_URI("EOAH-00009", ErrorLogSeverity.ERROR),
        /**
         * Invalid oAuth access token URL in the oAuth config record.
         */
        INVALID_ACCESS_TOKEN_SERVER_URI("EOAH-00010"),
        /**
         * Invalid http response. Unable to write the response back to the client.
         */
        INVALID_HTTP_RESPONSE("EOAH-00011"),
        /**
         * Missing client ID in the configuration.
         */
        MISSING_CLIENT_ID("EOAH-00012", ErrorLogSeverity.ERROR),
        /**
         * Missing client secret in the configuration.
         */
        MISSING_CLIENT_SECRET("EOAH-00013", ErrorLogSeverity.ERROR),
        /**
         * Missing refresh token in the response.
         */
        MISSING_REFRESH_TOKEN("EOAH-00014"),
        /**
         * Error response from the oAuth server.
         */
        OAUTH_ERROR_SERVER_RESPONSE("EOAH-00015");

        /**
         * The resource bundle key, for example "EOAH-00001".
         */
        private String value;

        /**
         * Missing-parameter and missing-config codes carry ERROR; the rest leave it null.
         */
        private ErrorLogSeverity errorLogSeverity;

        /**
         * Constructor used for Error codes that will log with the default severity
         * as defined by {@link NwSysExternalOAuthHandlerException#errorLogSeverity}
         *
         * @param value Resource Bundle key
         */
        ErrorCode(@NonNull String value) {
            // The severity stays null; the getter turns it into INFO.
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
            // DEFAULT passes null, so it also resolves to INFO.
            this.errorLogSeverity = errorLogSeverity;
        }

        @NonNull
        public String getResourceBundleKey() {
            return value;
        }

        @Nullable
        public ErrorLogSeverity getErrorLogSeverity() {
            // Codes without an explicit severity, such as INVALID_HTTP_REQUEST, log at INFO.
            return errorLogSeverity == null ? NwSysExternalOAuthHandlerException.errorLogSeverity
                    : errorLogSeverity;
        }

        @NonNull
        @Override
        public String getErrorType() {
            // Yields "nwsysexternaloauthhandlerexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * Creates an exception
     *
     * @param errorCode Error key into the NwErrorText table
     * @param args      Values replacing variables in the error text.
     */
    public NwSysExternalOAuthHandlerException(ErrorCode errorCode, @Nullable String... args) {

        // No context parameter, so this exception is not logged at construction.
        super(errorCode, args);
    }

    /**
     * Creates an exception
     *
     * @param cause     The caught Throwable
     * @param errorCode Error key into the NwErrorText table
     * @param args      Values replacing variables in the error text.
     */
    public NwSysExternalOAuthHandlerException(
            @NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {

        // The cause is chained, with the parent deciding whether its message is shown.
        super(cause, errorCode, args);
    }
}
