/*
 * Error type for the logic block service, whose nested codes each map to a resource bundle key and
 * a log severity.
 */
package net.sysaza.logicblocks.lbcaller;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class LogicBlockServiceException extends NwException {
    /**
     * Fallback severity for any code that names none.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        /**
         * DEFAULT passes a null severity and the last two codes use the one-argument constructor,
         * so those three log at INFO; only LB_EXECUTION_ERRORS logs at TRACE.
         */
        DEFAULT("LBSERVICE-00000", null),
        LB_EXECUTION_ERRORS("LBSERVICE-00001", ErrorLogSeverity.TRACE),
        LB_NAME_REQUIRED("LBSERVICE-00700"),
        GENERATION_LOAD_FAILED("LBSERVICE-00702");

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return (errorLogSeverity == null) ? LogicBlockServiceException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // The first getDeclaringClass gives ErrorCode and the second its enclosing class, so
            // every code reports LogicBlockServiceException.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName();
        }
    }

    public LogicBlockServiceException(ErrorCodeBase errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public LogicBlockServiceException(@NonNull Throwable cause, ErrorCodeBase errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }
}
