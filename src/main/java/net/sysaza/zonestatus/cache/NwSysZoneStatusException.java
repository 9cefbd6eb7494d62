/*
 * Defines the exception raised by the zone status code and an enum of its error codes, each of
 * which maps to a resource bundle key and a severity. Callers pick an ErrorCode and optional
 * message arguments, and every constructor passes these, with any cause, on to NwSysException. The
 * reported error type comes from the enclosing class name.
 */
package net.sysaza.zonestatus.cache;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Zone Status System Exception.
 */
public class NwSysZoneStatusException extends NwSysException {

    /**
     * The default Error Log Severity Level.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /**
     * Error codes for the Zone Status exception.
     */
    public enum ErrorCode implements ErrorCodeBase {
        /**
         * Each constant's string is the resource bundle key returned by getResourceBundleKey; for
         * example, LOGIN_NOT_PERMITTED_DURING_LOCKOUT resolves to ZSTE-00003.
         */
        CANNOT_COMBINE_ZONE_STATUS_NO_OVERLAP("ZSTE-00000"), STOP_TIME_PRECEDES_START_TIME("ZSTE-00001"),
        FIELD_MISSING("ZSTE-00002"), LOGIN_NOT_PERMITTED_DURING_LOCKOUT("ZSTE-00003"),
        LOGIN_NOT_PERMITTED_WHEN_LOCKOUT_IMMINENT("ZSTE-00004"),
        JOBS_NOT_PERMITTED_TO_RUN_DURING_ZONE_PAUSE("ZSTE-00005"),
        CACHE_DID_NOT_LOAD_PROPERLY("ZSTE-00006"), RECORD_MISSING_REQUIRED_FIELD("ZSTE-R-00000");

        /** The string value of this error code. */
        private String value;
        /** The textual severity of this error code. */
        private ErrorLogSeverity errorLogSeverity;

        /**
         * Constructor.
         * @param value - the string value of this error code
         */
        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // When a constant's own severity is null, this returns the class-level INFO default.
            // The enum constructor sets only value, so no constant here supplies its own severity.
            return errorLogSeverity == null ? NwSysZoneStatusException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // Goes up two levels: the constant's declaring class is ErrorCode, and ErrorCode's
            // declaring class is NwSysZoneStatusException, so this returns
            // nwsyszonestatusexception.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /* Constructors. */
    public NwSysZoneStatusException(ErrorCode errorCode, @Nullable String... args) {
        // The args fill the message for the code; ZoneStatus, for instance, passes "zone name"
        // with FIELD_MISSING.
        super(errorCode, args);
    }

    public NwSysZoneStatusException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * displayCausedBy goes to NwSysException unchanged; the cache manager passes true when it
     * wraps a failed cache load.
     */
    public NwSysZoneStatusException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode,
            @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
