/*
 * Defines the debugger's exception type and its catalog of error codes. Each code holds a resource
 * bundle key and an optional log severity. Codes without a severity fall back to the class-wide
 * TRACE default. The constructors hand the code, its string arguments and an optional cause to the
 * NwException base.
 */
package net.sysaza.debugging.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwDebuggerException extends NwException {
    /**
     * Fallback severity that getErrorLogSeverity returns for any code built without its own
     * severity, or with null.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.TRACE;

    public enum ErrorCode implements ErrorCodeBase {

        /**
         * Passing null here has the same effect as the one-argument constructor, so DEFAULT
         * resolves to TRACE.
         */
        DEFAULT("DEBUG-00000", null),
        MISSING_USER("DEBUG-00001", ErrorLogSeverity.INFO),
        INVALID_THREAD_ID("DEBUG-00100"),
        MISSING_SESSION_ID("DEBUG-00101"),
        SESSION_NOT_FOUND("DEBUG-00102"),
        EMPTY_MESSAGE("DEBUG-00103", ErrorLogSeverity.INFO),
        MISSING_MESSAGE_TYPE("DEBUG-00104", ErrorLogSeverity.ERROR),
        MISSING_CONTEXT_OR_DOC("DEBUG-00200"),
        MISSING_SESSION_OR_INVALID_TYPE("DEBUG-00201"),
        MISSING_CONTEXT("DEBUG-00300", ErrorLogSeverity.ERROR),
        SESSION_CANCELLED("DEBUG-00310"),
        MAX_TIME_EXCEEDED("DEBUG-00312"),
        SESSION_TIMED_OUT("DEBUG-00313"),
        INVALID_CURRENT_STATE_BLOCK_OR_ACTION("DEBUG-00314"),
        INTERRUPT_REQUIRED("DEBUG-00315"),
        REQUEST_DOESNT_MATCH_CURRENT_STATE("DEBUG-00316"),
        INVALID_FLOW_CONTROL("DEBUG-00317"),
        INVALID_STEPTO_BLOCK_OR_ACTION("DEBUG-00318"),
        INVALID_BREAKPOINT_BLOCK("DEBUG-00319"),
        INVALID_BREAKPOINT_TARGET_STRINGS("DEBUG-00320", ErrorLogSeverity.INFO),
        MULTIPLE_BREAKPOINT_RECORDS_FOUND("DEBUG-00321", ErrorLogSeverity.ERROR),
        INVALID_DEBUG_TARGET_HANDLER("DEBUG-00400"),
        OUTDATED_GENERATION("DEBUG-00500"),
        ERROR_FETCHING_LB_RECORD("DEBUG-00501", ErrorLogSeverity.ERROR),
        LB_RECORD_NOT_FOUND("DEBUG-00502", ErrorLogSeverity.ERROR),
        ERROR_FETCHING_LB_GEN("DEBUG-00503", ErrorLogSeverity.ERROR),
        LB_MISSING_GEN_OR_MOD_DATE("DEBUG-00505", ErrorLogSeverity.ERROR),
        MISMATCHED_GEN_LIFECYCLE("DEBUG-00506"),
        DEBUG_SESSION_STARTED("DEBUG-00550"),
        DEBUG_SESSION_STARTED_DETAIL_MESSAGE("DEBUG-00551"),
        JOB_STATUS_NULL("DEBUG-01000"),
        JOB_STATUS_TRANSLATION("DEBUG-01001", ErrorLogSeverity.WARNING),
        DSN_NW_ID_EMPTY("DEBUG-02000"),
        DSN_RECORD_NOT_FOUND("DEBUG-02001");




        private String value;
        private ErrorLogSeverity errorLogSeverity;

        /**
         * Leaves errorLogSeverity null, which getErrorLogSeverity turns into the class default.
         */
        ErrorCode(@NonNull String value) { this.value = value; }

        ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        public @NonNull String getResourceBundleKey() { return value; }

        /**
         * Never returns null, because the fallback is a constant. For example, MISSING_USER gives
         * INFO while SESSION_CANCELLED gives TRACE.
         */
        public @Nullable ErrorLogSeverity getErrorLogSeverity() { return errorLogSeverity == null ? NwDebuggerException.errorLogSeverity : errorLogSeverity; }

        @Override
        public @NonNull String getErrorType() {
            // The first getDeclaringClass yields the ErrorCode enum, and the second yields its
            // enclosing class. Every code therefore reports "NwDebuggerException".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName();
        }

 }

    // Constructor for arguments without a cause
    public NwDebuggerException(ErrorCodeBase errorCode, @Nullable String ...args) {

        super(errorCode, args);

    }

    // Constructor for arguments with a cause
    public NwDebuggerException(@NonNull Throwable cause, ErrorCodeBase errorCode, @Nullable String ...args) {
        // The cause comes before the code, so the varargs stay last. The args may be omitted
        // entirely.
        super(cause, errorCode, args);
    }

}
