/*
 * Defines the system exception that async container saves raise, with an error-code enum whose
 * codes give resource bundle keys, one shared INFO log severity, and an error type taken from the
 * enclosing exception class's name.
 */
package net.sysaza.dataaccess.nate.executor;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysAsyncSaveException extends NwSysException {

    @SuppressWarnings("unused")
    protected static final ErrorLogSeverity ERROR_LOG_SEVERITY = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {

        //Generic
        NULL_CONTAINER("ASE-00000"),
        SAVE_INTERRUPTED("ASE-00001"),
        CTX_CLONE_HAS_WF("ASE-00002"),

        //Container commit failures.
        CONTAINER_COMMIT_FAILED("ASE-ContainerCommitFailed");

        private String value;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return this.value;
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // Every code returns this one class-level severity, so changing it changes the logging
            // for all four codes.
            return ERROR_LOG_SEVERITY;
        }

        @Override
        public @NonNull String getErrorType() {
            // The constant's declaring class is ErrorCode, and its declaring class is this
            // exception, so every code yields "nwsysasyncsaveexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    public NwSysAsyncSaveException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwSysAsyncSaveException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * The save runner uses this form with true to wrap non-NwException failures as
     * CONTAINER_COMMIT_FAILED.
     */
    public NwSysAsyncSaveException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode,
                                   @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
