package net.sysaza.dataaccess.logicblocks;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Every error code of this exception logs at INFO unless its own constant names another severity,
 * because the enum falls back to the class-level field below.
 */
public class NwSysLBRunTimeTempDocumentListException extends NwSysException {

    /**
     * The severity level defined for this class of exception.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /**
     * Error codes defined for this class of exception.
     * <p>
     * The error code should be the exact same string used inside the property file for the
     * error message.
     */
    public enum ErrorCode implements ErrorCodeBase {

        /**
         * Passing null severity is the same as using the one-argument constructor: the getter
         * substitutes the class default, so DEFAULT logs at INFO.
         */
        DEFAULT("TDLE-00000", null),
        MISSING_LB_TEMP_ID("TDLE-00001");

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        /**
         * Leaves errorLogSeverity null on purpose, so getErrorLogSeverity returns the class
         * default for this code.
         */
        ErrorCode(@NonNull final String value) {
            this.value = value;
        }

        ErrorCode(@NonNull final String value, @Nullable final ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // A null per-code severity means the class default applies, so this never returns null
            // even though it is annotated as nullable.
            return errorLogSeverity == null ? NwSysLBRunTimeTempDocumentListException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // The first getDeclaringClass is this enum and the second is the enclosing exception,
            // so the type is "nwsyslbruntimetempdocumentlistexception"; moving the enum out of the
            // class would change or break this.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * IN fully defined constructor.
     *
     * @param errorCode         The error code that identifies this exception.
     * @param replacementTokens An optional list of tokens that need to be replaced in the error message.
     */
    public NwSysLBRunTimeTempDocumentListException(final ErrorCode errorCode,
                                                   @Nullable final String... replacementTokens) {
        // The error code is passed as is; the superclass decides how a null code or null token
        // array is handled.
        super(errorCode, replacementTokens);
    }

    /**
     * ALL IN fully defined constructor.
     *
     * @param cause             An exception/error that is re-thrown as this class of exception.
     * @param errorCode         The error code that identifies this exception.
     * @param replacementTokens An optional list of tokens that need to be replaced in the error message.
     */
    public NwSysLBRunTimeTempDocumentListException(@NonNull final Throwable cause, final ErrorCode errorCode,
                                                   @Nullable final String... replacementTokens) {
        super(cause, errorCode, replacementTokens);
    }
}
