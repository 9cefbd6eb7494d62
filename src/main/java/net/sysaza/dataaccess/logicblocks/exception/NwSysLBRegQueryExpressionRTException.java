/*
 * Exception for query expression errors such as bad conditional operators, currency rules and data
 * types, where each nested code maps to a resource bundle key. Unlike its sibling classes, it has
 * no DEFAULT code and no enum constructor that takes a severity. One constructor takes only the
 * code and the message arguments. The other also takes a cause and a displayCausedBy flag and
 * passes all of them to NwSysException.
 */
package net.sysaza.dataaccess.logicblocks.exception;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysLBRegQueryExpressionRTException extends NwSysException {

    public enum ErrorCode implements ErrorCodeBase {

        ERROR_LB_QUERY_BLUEPRINT_ADD_DOCUMENT_QUERY_FILTER("LBQ-00000"),
        INVALID_CONDITIONAL_OPERATOR_IN_FETCH("LBQ-00001"),
        COMPARE_TO_VALUE_MUST_HAVE_CURRENCY_CODE("LBQ-00002"),
        DATA_TYPE_MUST_BE_CURRENCY("LBQ-00003"),
        INVALID_CONDITIONAL_OPERATOR_MULTI_SELECTS("LBQ-00004"),
        INVALID_CONDITIONAL_OPERATOR_IN_QUERY("LBQ-00005"),
        INVALID_DATA_TYPE_ISFALSE("LBQ-00006"),
        INVALID_DATA_TYPE_ISTRUE("LBQ-00007");

        private String value;
        /**
         * No constructor assigns this field, so it stays null for every code.
         */
        private ErrorLogSeverity errorLogSeverity;

        private ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // Because the per-code field is always null, this always returns the class INFO
            // default.
            return errorLogSeverity == null ? NwSysLBRegQueryExpressionRTException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // This gives "nwsyslbregqueryexpressionrtexception" for every code.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;
    public NwSysLBRegQueryExpressionRTException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * This is the only constructor here that takes a cause, and it also needs the displayCausedBy
     * flag, which it hands to the parent unchanged.
     */
    public NwSysLBRegQueryExpressionRTException(Throwable cause, boolean displayCausedBy, ErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
