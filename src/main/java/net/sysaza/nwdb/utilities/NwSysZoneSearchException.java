package net.sysaza.nwdb.utilities;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * System exception for zone search.
 */
public class NwSysZoneSearchException extends NwException {
    /** The error log severity for the specific cases of this exception class. */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;


    /**
     * This is set up with the list of specific errors associated with this exception.
     */
    public enum ErrorCode implements ErrorCodeBase {
        TENANT_CORE_SCHEMAS_DONT_MATCH("ZSEA-001");

        /** The text key for the error. */
        private @NonNull String value;

        /** The error log severity of this error; null uses the class default. */
        private @Nullable ErrorLogSeverity errorLogSeverity;

        /**
         * Constructs a new ErrorCode enum.
         *
         * @param value The text key value for the error.
         */
        ErrorCode(final @NonNull String value) {
            // With the one-argument constructor, errorLogSeverity stays null and the class-wide
            // default applies.
            this.value = value;
        }


        /**
         * Constructs a new ErrorCode enum.
         *
         * @param value             The text key value for the error.
         * @param errSevLvl         The error log severity of this error; null uses the class default
         */
        ErrorCode(final @NonNull String value, final @Nullable ErrorLogSeverity errSevLvl) {
            this.value = value;
            this.errorLogSeverity = errSevLvl;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return this.value;
        }


        @Override
        public @NonNull String getErrorType() {
            // The enum's declaring class is the exception class, so this yields
            // "nwsyszonesearchexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // A code-specific severity takes precedence over the class default of ERROR, so the
            // result is never null.
            return errorLogSeverity == null ? NwSysZoneSearchException.errorLogSeverity : errorLogSeverity;
        }
    }

    /**
     * Constructs a new NwSysZoneSearchException exception with the specific error data.
     *
     * @param errorCode An enumerated type defining the specific error.
     * @param args      Optional set of arguments for the exception resource strings.
     */
    public NwSysZoneSearchException(final ErrorCode errorCode, final @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * Constructs a new NwSysZoneSearchException exception with the specific error data and chains the cause exception.
     *
     * @param cause     The exception at the root of this exceptions cause.
     * @param errorCode An enumerated type defining the specific error.
     * @param args      Optional set of arguments for the exception resource strings.
     */
    public NwSysZoneSearchException(final @NonNull Throwable cause, final ErrorCode errorCode, final @Nullable String... args) {
        // The cause is chained so the underlying stack trace is kept alongside the zone search
        // error.
        super(cause, errorCode, args);
    }

}
