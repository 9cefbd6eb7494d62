/*
 * Exception type for the reprocess logic block, carrying an ErrorCode whose resource bundle key
 * selects the message. The enum derives its error type from the enclosing class name in lower
 * case. Its log severity falls back to the class-wide INFO default, because the per-constant field
 * is never assigned.
 */
package net.sysaza.dataaccess.workflow.system;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class QueueReprocessWorkflowInstanceHTLBException extends NwException {

    /**
     * Default severity for every code that leaves its own severity unset.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        /**
         * Key used by QueueReprocessWorkflowInstanceHTLB for the warning when the instance row
         * cannot be claimed.
         */
        ALREADY_PROCESSING("QRWI-001");

        private String value;

        /**
         * No constructor assigns this, so it stays null and getErrorLogSeverity returns INFO.
         */
        private ErrorLogSeverity errorLogSeverity = null;

        ErrorCode(String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            // The first getDeclaringClass yields ErrorCode and the second the outer class, giving
            // "queuereprocessworkflowinstancehtlbexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? QueueReprocessWorkflowInstanceHTLBException.errorLogSeverity : errorLogSeverity;
        }
    }

    /**
     * The three constructors pass through to NwException and differ only in adding a cause and, in
     * the last, the displayCausedBy flag.
     */
    public QueueReprocessWorkflowInstanceHTLBException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public QueueReprocessWorkflowInstanceHTLBException(@NonNull Throwable cause,
                                                       ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    public QueueReprocessWorkflowInstanceHTLBException(@NonNull Throwable cause, boolean displayCausedBy,
                                                       ErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
