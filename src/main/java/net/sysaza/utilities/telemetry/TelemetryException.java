/*
 * Defines the error codes of telemetry failures and the system exception that carries one of them,
 * with its message arguments, up to NwSysException.
 */
package net.sysaza.utilities.telemetry;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Failures of telemetry: recording, persisting and analysing sessions.
 */
public class TelemetryException extends NwSysException {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode implements ErrorCodeBase {
        /**
         * Each code's value is its resource bundle key.
         */
        EXPLAIN_MISSING_INPUT("TEL-00001"),
        FAILED_TO_PERSIST_SESSION("TEL-00002"),
        FAILED_TO_ESTABLISH_DB_CONNECTION("TEL-00003");

        private final String value;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            // The first getDeclaringClass gives ErrorCode and the second gives TelemetryException,
            // so the error type is "telemetryexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // Every telemetry code is logged at ERROR severity.
            return ErrorLogSeverity.ERROR;
        }
    }

    /**
     * The arguments may be null and are passed on unchanged.
     */
    public TelemetryException(@NonNull ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
