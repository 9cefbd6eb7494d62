/*
 * Declares the exception and error codes for data item utility failures, with keys "DIU-00000" to
 * "DIU-00003". Each constructor passes the code, the arguments and an optional cause unchanged to
 * NwSysException.
 */
package net.sysaza.dataaccess.utilities.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysDataItemUtilitiesException extends NwSysException {

    /**
     * INFO default declared for this class; the enum's getErrorLogSeverity does not read it.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        DATA_ITEM_MISSING("DIU-00000"),
        NULL_CTX("DIU-00001"),
        NULL_DATA_ITEMS_LIST("DIU-00002"),
        MISSING_DATA_ITEM_TRANSLATION("DIU-00003");

        /**
         * Key string for the constant, set once by the single constructor.
         */
        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull final String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // Returns the per-code field as stored, with no fallback to the class-level INFO
            // value.
            return errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // Resolves ErrorCode, then its enclosing class, and lowercases the name, giving
            // "nwsysdataitemutilitiesexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * For failures with no underlying throwable; the code and args are passed on unchanged.
     */
    public NwSysDataItemUtilitiesException(final ErrorCode errorCode,
    									   @Nullable final String... args) {
        super(errorCode, args);
    }

    /**
     * Wraps an underlying throwable together with the code and args.
     */
    public NwSysDataItemUtilitiesException(@NonNull final Throwable cause,
    									   final ErrorCode errorCode,
    									   @Nullable final String... args) {
        super(cause, errorCode, args);
    }

}
