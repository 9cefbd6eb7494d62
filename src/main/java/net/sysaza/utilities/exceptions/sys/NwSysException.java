/*
 * Declares the checked base exception for server-side failures, with its own small error code set.
 * Each code supplies a resource bundle key, an error type taken from the class that encloses it,
 * and a log severity. The constructors hand the code, arguments and optional cause unchanged to
 * NwException.
 */
package net.sysaza.utilities.exceptions.sys;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base of the system exceptions: failures of the server itself rather than of what the user or the
 * application asked for.
 */
public class NwSysException extends NwException {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode implements ErrorCodeBase {
        MISSING_OR_NULL_VALUE("SYS-00001");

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
            // The first getDeclaringClass gives this enum and the second gives the class enclosing
            // it, so the type here is "nwsysexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.ERROR;
        }
    }

    /**
     * Takes any ErrorCodeBase rather than only this enum, so subclasses can pass their own error
     * codes through these constructors.
     */
    public NwSysException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwSysException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    public NwSysException(@NonNull Throwable cause, boolean displayCausedBy, @NonNull ErrorCodeBase errorCode,
            @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
