/*
 * Defines the exception raised by number validation for failed min/max bounds, non-numeric and
 * non-whole values, and null whole-number parameters. The ErrorCode constants map to resource
 * bundle keys NHE-00000 through NHE-00006. They resolve severity from the class-level INFO when
 * their own is unset, and report the outer class name in lower case as their error type.
 */
package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysNumberHandlerException extends NwSysException {

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        /**
         * The four bound codes tell strict limits from inclusive ones, e.g. LESS_THAN_MAX versus
         * LESS_THAN_OR_EQUAL_MAX.
         */
        NUMBER_MUST_BE_LESS_THAN_MAX("NHE-00000"),
        NUMBER_MUST_BE_LESS_THAN_OR_EQUAL_MAX("NHE-00001"),
        NUMBER_MUST_BE_GREATER_THAN_OR_EQUAL_MIN("NHE-00002"),
        NUMBER_MUST_BE_GREATER_THAN_MIN("NHE-00003"),
        WHOLE_NUMBER_PARAMETERS_NULL("NHE-00004"),
        MUST_BE_WHOLE_NUMBER("NHE-00005"),
        MUST_BE_NUMBER("NHE-00006");

        private String value;
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) { this.value = value; }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? NwSysNumberHandlerException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // Gives "nwsysnumberhandlerexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

    }

    /**
     * Takes only this class's ErrorCode, plus optional message arguments.
     */
    public NwSysNumberHandlerException(NwSysNumberHandlerException.ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

}
