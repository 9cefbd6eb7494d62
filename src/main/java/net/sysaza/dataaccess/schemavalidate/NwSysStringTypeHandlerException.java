/*
 * Defines the exception that StringTypeHandler raises for non-string values and length violations.
 * Each ErrorCode maps to an STH resource bundle key and falls back to the class-level INFO
 * severity when its own is unset. Every code reports the enclosing class name in lower case as its
 * error type.
 */
package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysStringTypeHandlerException extends NwSysException {

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        INVALID_DATA_TYPE_STRING("STH-00000"),
        /**
         * Thrown when a multi-lookup field gets neither a String nor an ArrayList.
         */
        INVALID_DATA_TYPE_STRING_OR_LIST("STH-00001"),
        /**
         * The too-short and too-long codes carry a second argument: the minimum size, or the
         * maximum size plus one.
         */
        INVALID_DATA_TYPE_STRING_TOO_SHORT("STH-00002"),
        INVALID_DATA_TYPE_STRING_TOO_LONG("STH-00003");

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }


        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? NwSysStringTypeHandlerException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

    }

    public NwSysStringTypeHandlerException(NwSysStringTypeHandlerException.ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

}
