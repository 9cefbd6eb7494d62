/*
 * Defines the exception raised when an archive request breaks a table's archiving rules, with one
 * error code per failed check. Each code passes a resource key, a severity and an error type to
 * the base class.
 */
package net.sysaza.dataaccess.archiving.validators;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysArchiveValidationException extends NwSysException {

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public static enum ErrorCode implements ErrorCodeBase {

        WRONG_ARCHIVE_GROUP(0), DOES_NOT_ALLOW_ARCHIVING(1), INVALID_WORKFLOW_STATE(2),
        INVALID_WORKFLOW_STATE_TYPE(3), INVALID_ARCHIVE_SUBTABLE_SIZE(4), DELETED_FILTER_CRITERIA(5),
        INVALID_DATAITEM(6), INVALID_COMPARISON_OP(7), INVALID_VALUE(8), COULD_NOT_FIND_TABLE(9);

        private int value;
        private ErrorLogSeverity errorLogSeverity;

        private ErrorCode(@NonNull int value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            // Zero-pads the code number to five digits, e.g. COULD_NOT_FIND_TABLE (9) gives
            // "00009".
            return String.format("%05d", value);
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // Falls back to the class-wide INFO when this code has no severity of its own.
            return errorLogSeverity == null ? NwSysArchiveValidationException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // ErrorCode's declaring class is this exception, so every code yields
            // "nwsysarchivevalidationexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

    }

    public NwSysArchiveValidationException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwSysArchiveValidationException(@NonNull Throwable cause, ErrorCode errorCode,
            @Nullable String... args) {
        super(cause, errorCode, args);
    }

}
