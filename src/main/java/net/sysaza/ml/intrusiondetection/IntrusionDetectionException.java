/*
 * Defines the exception type for intrusion detection errors and the codes it carries. Each code
 * pairs a resource bundle key with the message severity reported to logic block callers. Both
 * constructors hand the code and its message arguments to MLException, which stores the code in
 * errorCode. getLBMessageSeverity then reads the severity back from that stored code.
 */
package net.sysaza.ml.intrusiondetection;

import net.sysaza.logicblocks.LBMessageSeverity;
import net.sysaza.ml.system.MLException;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class IntrusionDetectionException extends MLException
{
    /**
     * There are nine codes, IDE-001 to IDE-009. The string is used as the resource bundle key, and
     * the severity is either INFO or WARN.
     */
    public enum IntrusionDetectionErrorCode implements ErrorCodeBase
    {
        ML_NOT_SUPPORTED_IN_ZONE("IDE-001", LBMessageSeverity.INFO),
        MODEL_NOT_FOUND_IN_ZONE("IDE-002", LBMessageSeverity.INFO),
        MODEL_DEFS_NOT_FOUND_IN_ZONE("IDE-003", LBMessageSeverity.INFO),
        PIPELINE_NEEDS_TRAINING("IDE-004", LBMessageSeverity.WARN),
        UNABLE_TO_RUN_IID("IDE-005", LBMessageSeverity.INFO),
        PROCESS_LOGIN_RECORD_ERROR("IDE-006", LBMessageSeverity.INFO),
        UPDATE_COUNT_RECORD_ERROR("IDE-007", LBMessageSeverity.INFO),
        TRAIN_MODEL_ERROR("IDE-008", LBMessageSeverity.WARN),
        CANT_FETCH_EXISTING_USERS("IDE-009", LBMessageSeverity.WARN);

        private final String value;
        private final LBMessageSeverity lbMessageSeverity;
        /**
         * This field is final and set to null, so getErrorLogSeverity returns null for every code.
         */
        private final ErrorLogSeverity errorLogSeverity = null;

        private IntrusionDetectionErrorCode(String value, LBMessageSeverity severity)
        {
            this.value = value;
            this.lbMessageSeverity = severity;
        }

        public @NonNull String getResourceBundleKey()
        {
            return value;
        }

        @Override
        public @NonNull String getErrorType()
        {
            // For any constant, the first getDeclaringClass yields IntrusionDetectionErrorCode and
            // the second its enclosing class. The error type is therefore
            // "intrusiondetectionexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        public ErrorLogSeverity getErrorLogSeverity()
        {
            return this.errorLogSeverity;
        }

        @Nullable
        public LBMessageSeverity getLBMessageSeverity()
        {
            return lbMessageSeverity;
        }

    }

    /**
     * The args fill the code's message. For example, IntrusionDetectionLogicBlock passes the zone
     * and tenant with PIPELINE_NEEDS_TRAINING.
     */
    public IntrusionDetectionException(@NonNull ErrorCodeBase errorCode, @Nullable String... args)
    {
        super(errorCode, args);
    }

    /**
     * This form also keeps the underlying cause alongside the code and its message arguments.
     */
    public IntrusionDetectionException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args)
    {
        super(cause, errorCode, args);
    }

    /**
     * errorCode is cast to IntrusionDetectionErrorCode, so the exception must be built with one of
     * those codes. When no code is set, the result is null.
     */
    public LBMessageSeverity getLBMessageSeverity()
    {
        if (errorCode != null && ((IntrusionDetectionErrorCode)errorCode).getLBMessageSeverity() != null)
        {
            return ((IntrusionDetectionErrorCode)errorCode).getLBMessageSeverity();
        }

        return null;
    }
}
