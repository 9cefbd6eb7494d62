package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Unchecked counterpart for migration code. It lets failures propagate without throws clauses and
 * accepts any ErrorCodeBase, not only this class's own enum.
 */
public class NwSysMigrationRuntimeException extends NwRuntimeException {

    /**
     * Unlike the checked classes above, this constant is the only severity source, because the
     * enum holds no per-code severity.
     */
    protected static final ErrorLogSeverity ERROR_LOG_SEVERITY = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {

        /**
         * Placeholder code used when the error has no specific code of its own.
         */
        EMPTY_ERROR_CODE("MigrationRuntime-00000");

        private final String value;

        ErrorCode(@NonNull final String value) {
            this.value = value;
        }

        public @NonNull
        String getResourceBundleKey() {
            return this.value;
        }

        public @Nullable
        ErrorLogSeverity getErrorLogSeverity() {
            // Always INFO, whatever the code.
            return NwSysMigrationRuntimeException.ERROR_LOG_SEVERITY;
        }

        @Override
        public @NonNull
        String getErrorType() {
            // Produces "nwsysmigrationruntimeexception". It applies only to this enum's own code,
            // while foreign codes passed to the constructors keep their own error type.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * @param errorCode    Custom errorCode object with resource bundle key
     * @param originalArgs Optional args to hydrate resource bundle
     */
    public NwSysMigrationRuntimeException(@NonNull final ErrorCodeBase errorCode,
                                          @Nullable final String... originalArgs) {
        super(errorCode, originalArgs);
    }

    /**
     * @param cause        Exception, unedited
     * @param errorCode    Custom errorCode object with resource bundle key
     * @param originalArgs Optional args to hydrate resource bundle
     */
    public NwSysMigrationRuntimeException(@NonNull final Throwable cause,
                                          @NonNull final ErrorCodeBase errorCode,
                                          @Nullable final String... originalArgs) {
        super(cause, errorCode, originalArgs);
    }

    /**
     * @param cause           Exception, unedited
     * @param displayCausedBy If false, removes caused by message
     * @param errorCode       Custom errorCode object with resource bundle key
     * @param originalArgs    Optional args to hydrate resource bundle
     */
    public NwSysMigrationRuntimeException(@NonNull final Throwable cause,
                                          final boolean displayCausedBy,
                                          @NonNull final ErrorCodeBase errorCode,
                                          @Nullable final String... originalArgs) {
        super(cause, displayCausedBy, errorCode, originalArgs);
    }

    /**
     * Translates check exception to runtime exception
     * @param ex NwException to wrap
     * @param displayCausedBy If true, displayCausedBy detail
     */
    public NwSysMigrationRuntimeException(@NonNull final NwException ex,
                                          final boolean displayCausedBy) {
        super(ex,
                displayCausedBy,
                ex.getErrorCode(),
                ex.getOriginalArgs());
    }
}
