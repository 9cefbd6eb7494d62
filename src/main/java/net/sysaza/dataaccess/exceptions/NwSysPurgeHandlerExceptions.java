package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exceptions that will be thrown when purge is failing
 */
public class NwSysPurgeHandlerExceptions extends NwSysException {

    // default severity for error codes that do not define their own
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /**
     * Error codes that will display the associated error message
     */
    @SuppressWarnings("PMD.FieldNamingConventions")
    public enum ErrorCode implements ErrorCodeBase {
        INVALID_FREQUENCY("PURGE-00001"),
        NO_TABLE_OR_GROUP_SPECIFIED("PURGE-00002"),
        INVALID_PURGE_AGE("PURGE-00003");

        private String value;
        /**
         * Nothing in this enum sets this field, so the getter's fallback decides the severity.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(final String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return this.value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // Falls back to the class-wide INFO default when a code carries no severity of its
            // own.
            return this.errorLogSeverity == null ? NwSysPurgeHandlerExceptions.errorLogSeverity : this.errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // Yields "nwsyspurgehandlerexceptions", so renaming the outer class changes the error
            // type.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * Throw system error that will display the associated error message.
     *
     * @param errorCode           the error code.
     * @param errorResourceParams the parameters for the resource.
     */
    public NwSysPurgeHandlerExceptions(final ErrorCode errorCode, final @Nullable String... errorResourceParams) {
        // The parameters are already strings and are passed on as they are, with no stringifying
        // step.
        super(errorCode, errorResourceParams);
    }

    /**
     * Throw system error that will display the associated error message.
     *
     * @param cause              root cause that will actually be thrown
     * @param errorCode          object with the relevant exception message details
     * @param errorParams         the parameters for the resource.
     */
    public NwSysPurgeHandlerExceptions(final @NonNull Throwable cause, final ErrorCode errorCode, final @Nullable String... errorParams) {
        super(cause, errorCode, errorParams);
    }

}
