/*
 * Declares the exception and error codes raised by S3Handler and its subclasses, keyed "S3-00000"
 * to "S3-00004". Every code is built with the one-argument constructor, so each one reports the
 * class-wide ERROR severity. The constructors pass the code, the arguments and an optional cause
 * to NwSysException.
 */
package net.sysaza.dataaccess.utilities.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exceptions used by S3Handler and sub-classes.
 */
public class NwSysS3HandlerExceptions extends NwSysException {

    /**
     * Default severity used by every code here, since the enum has no constructor that sets a
     * per-code value.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

    public enum ErrorCode implements ErrorCodeBase {
        FILE_SIZE_IS_ZERO("S3-00000"),
        FILE_SIZE_IS_TOO_LARGE("S3-00001"),
        COPY_MISSING_NAME_PARAMETERS("S3-00002"),
        NO_S3_SERVER_FOR_ZONE("S3-00003"),
        COPY_S3_ERROR("S3-00004");

        private String value;
        /**
         * Never assigned in this enum, so getErrorLogSeverity always takes the fallback branch.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull final String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            // Walks from ErrorCode to its enclosing class and lowercases the name, giving
            // "nwsyss3handlerexceptions".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // For example, COPY_S3_ERROR has a null per-code value and so yields ERROR.
            return (errorLogSeverity == null) ? NwSysS3HandlerExceptions.errorLogSeverity : errorLogSeverity;
        }
    }

    /**
     * For failures with no underlying throwable; the code and args are passed on unchanged.
     */
    public NwSysS3HandlerExceptions(final ErrorCode errorCode,
                                    @Nullable final String... args) {
        super(errorCode, args);
    }

    /**
     * Wraps an underlying throwable together with the code and args.
     */
    public NwSysS3HandlerExceptions(@NonNull final Throwable cause,
                                    final ErrorCode errorCode,
                                    @Nullable final String... args) {
        super(cause, errorCode, args);
    }
}
