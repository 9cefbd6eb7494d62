package net.sysaza.dataaccess.archiving;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * NW exception class for archiving related exceptions
 *
 */
public class NwSysArchiveException extends NwSysException {

    /**
     * Default severity for every code whose own severity field is unset.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /**
     * Error Codes for Archiving
     *
     */
    public enum ErrorCode implements ErrorCodeBase {

        MISSING_ARCHIVE_CONFIG(0),
        UNSUPPORTED_TABLE_TYPE(1),
        UNSUPPORTED_COMPARISON_OP(2),
        MISSING_NWID(3),
        ;

        /**
         * Numeric code; getResourceBundleKey pads it to five digits, so 3 becomes "00003".
         */
        private int value;
        /**
         * Never assigned in this enum, so getErrorLogSeverity always falls back to the class
         * default INFO.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull int value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return String.format("%05d", value);
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? NwSysArchiveException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // ErrorCode is nested in the exception class, so this gives "nwsysarchiveexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

    }

    /**
     * Create an exception with a given error code and optional message arguments.
     *
     * @param errorCode error code
     * @param args      optional message arguments
     */
    public NwSysArchiveException(NwSysArchiveException.ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * Create an exception for a given cause with an existing error code and
     * optional message arguments.
     *
     * @param cause     cause exception
     * @param errorCode error code
     * @param args      optional message arguments
     */
    public NwSysArchiveException(@NonNull Throwable cause, NwSysArchiveException.ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

}
