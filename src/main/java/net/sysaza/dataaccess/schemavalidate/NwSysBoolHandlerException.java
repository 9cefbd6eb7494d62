/*
 * Reports failures in Boolean field handling, carrying an error code that supplies a resource
 * bundle key, a log severity and an error type.
 */
package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * NextWorld System exception for Boolean field handling errors.
 */
public class NwSysBoolHandlerException extends NwSysException {
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        INVALID_DATA_TYPE_BOOL("BHE-00000");

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // The shown constructor never assigns the per-constant severity, so this returns the
            // class-wide INFO.
            return (errorLogSeverity == null) ? NwSysBoolHandlerException.errorLogSeverity : errorLogSeverity;
        }

        /**
         * getDeclaringClass on the constant yields ErrorCode, whose declaring class is this
         * exception, so the result is nwsysboolhandlerexception.
         */
        @Override
        public @NonNull String getErrorType() {
            // Return the name of the class in which ErrorCode declared
            return getDeclaringClass().getDeclaringClass()
                .getSimpleName()
                .toLowerCase();
        }
    }

    public NwSysBoolHandlerException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
