package net.sysaza.logicblocks.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exceptions thrown by the LBSlimer
 */
public class LBSlimerException extends NwException {

    public enum ErrorCode implements ErrorCodeBase {
        /**
         * Resource bundle key; it must stay unique and match the message bundle.
         */
        SLIME_TOO_DEEP("LBSLIME-00000"),
        NO_SCHEMA_NAME("LBSLIME-00001"),
        NO_PROCESSOR_FOUND("LBSLIME-00002"),
        /**
         * These two codes use the LBVALID prefix rather than LBSLIME, yet they still report the
         * lbslimerexception error type.
         */
        EXCEPTION_WHEN_UPDATING("LBVALID-00001"),
        EXCEPTION_WHEN_UPDATING_UNSUPPORTED("LBVALID-00002");

        private String value;
        /**
         * Never assigned, so every code returns a null severity.
         */
        private ErrorLogSeverity errorLogSeverity = null;

        ErrorCode(String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            // The enum's enclosing class gives the type, so the value is "lbslimerexception";
            // moving the enum would change it.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity;
        }
    }

    /**
     * Default constructor.
     *
     * @param errorCode A generic error code that allows identifying the type of error.
     * @param args      Any optional arguments to be used as tokens in the message.
     */
    public LBSlimerException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        // Takes any ErrorCodeBase, not only this enum's codes.
        super(errorCode, args);
    }

    /**
     * Cause-based constructor for this exception.
     *
     * @param cause     Existing throwable.
     * @param errorCode A generic error code that allows identifying the type of error.
     * @param args      Any optional arguments to be used as tokens in the message.
     */
    public LBSlimerException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
