/*
 * Defines the exception type for workflow diff tool failures, along with its error codes. Each
 * ErrorCode constant carries a resource bundle key, and getErrorType derives the error type from
 * the outer class name. The constructor passes the chosen code and message arguments to
 * NwException.
 */
package net.sysaza.dataaccess.workflow;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class WorkflowDiffToolException extends NwException {

    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

    /**
     * Error code enum.
     */
    public enum ErrorCode implements ErrorCodeBase {

        WF_LISTS_ARE_UNEVEN("WFDT-001"),
        WF_LIST_AND_FAMILY_POPULATED("WFDT-002"),
        WF_FAMILY_NOT_POPULATED("WFDT-003"),
        WF_REQUIRED_VALS_MISSING("WFDT-004"),
        WF_SUB_TABLE_LIMIT_EXCEEDED("WFDT-005");

        private String value;
        /**
         * The constructor never assigns this field, so it stays null and getErrorLogSeverity falls
         * back to ERROR.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        /**
         * Return resource bundle key.
         */
        public @NonNull String getResourceBundleKey() {
            return this.value;
        }

        /**
         * Return error log severity.
         */
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return this.errorLogSeverity == null ? ErrorLogSeverity.ERROR :this.errorLogSeverity;
        }

        /**
         * Return error type.
         */
        @Override
        public @NonNull String getErrorType(){
            // getDeclaringClass of a constant gives ErrorCode, and ErrorCode's declaring class is
            // WorkflowDiffToolException. For example, WF_LISTS_ARE_UNEVEN yields
            // "workflowdifftoolexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

    }

    /**
     * The varargs may be omitted, or passed as null, because they are forwarded unchanged.
     */
    public WorkflowDiffToolException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

}
