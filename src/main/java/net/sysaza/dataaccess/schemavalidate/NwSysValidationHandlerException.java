/*
 * Defines an exception with a single code, INVALID_INPUT, whose resource bundle key is
 * "VHE-00000". Like the other handler exceptions, the code takes the class-level INFO severity
 * when its own field is unset. It reports the outer class name in lower case,
 * "nwsysvalidationhandlerexception", as its error type.
 */
package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysValidationHandlerException extends NwSysException {

    /**
     * Severity that getErrorLogSeverity returns while the code's own field is null.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        INVALID_INPUT("VHE-00000");

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? NwSysValidationHandlerException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

    }

    public NwSysValidationHandlerException(NwSysValidationHandlerException.ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

}
