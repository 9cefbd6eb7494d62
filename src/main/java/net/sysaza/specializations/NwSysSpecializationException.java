package net.sysaza.specializations;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * System level exception for Specialization Engine.
 */
@SuppressWarnings("checkstyle:JavadocVariable")
public class NwSysSpecializationException extends NwSysException {

    protected static final ErrorLogSeverity ERROR_LOG_SEVERITY = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        /**
         * Keys are numbered SEE codes rather than names; a new code needs a new unused number and
         * a matching bundle entry.
         */
        SOLUTION_NAME_EMPTY("SEE-00001"),
        LOCALIZATION_NAME_EMPTY("SEE-00002"),
        ZONE_OR_TENANT_EMPTY("SEE-00003"),
        INVALID_STATE_TRANSITION_REQUEST("SEE-00004");

        private String value;

        ErrorCode(@NonNull final String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return this.value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return ERROR_LOG_SEVERITY;
        }

        @Override
        public @NonNull String getErrorType() {
            // Resolves to "nwsysspecializationexception", the lower-cased name of the enclosing
            // class.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * Constructor for System Exception.
     *
     * @param errorCode error code.
     * @param args Any argument values that may be dynamically substituted inside the message string.
     */
    public NwSysSpecializationException(final ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * Constructor for System Exception.
     *
     * @param cause The root cause exception of this exception.
     * @param errorCode error code.
     * @param args Any argument values that may be dynamically substituted inside the message string.
     */
    public NwSysSpecializationException(@NonNull final Throwable cause, final ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
