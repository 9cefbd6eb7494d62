/*
 * Defines the unchecked exception for rule processor failures together with its catalogue of error
 * codes, each mapping to a resource bundle key and a log severity. Each constructor passes one
 * ErrorCode and optional message parameters to NwRuntimeException, with or without a cause. Keys
 * are grouped by hundreds, and only ORPHAN_GENERATION_FOUND states its own severity; the others
 * take it from LogicBlockServiceException.
 */
package net.sysaza.logicblocks.lbcaller;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class RuleProcessorException extends NwRuntimeException {
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    public static enum ErrorCode implements ErrorCodeBase {
        ORPHAN_GENERATION_FOUND("RULE_PROCESSOR-00100", ErrorLogSeverity.ERROR),
        GEN_QUERY_FAILED("RULE_PROCESSOR-00101"),
        LB_QUERY_FAILED("RULE_PROCESSOR-00102"),
        LOAD_FAILED("RULE_PROCESSOR-00103"),
        MISSING_LB_BUILD("RULE_PROCESSOR-00104"),
        LB_PREP_ERROR("RULE_PROCESSOR-00105"), 
        LB_DOES_NOT_IMPLEMENT_LOGICBLOCKBASE("RULE_PROCESSOR-00106"),
        LB_PREP_ERROR_MSG("RULE_PROCESSOR-00107"),

        INVOCATION_MISSING_TABLE("RULE_PROCESSOR-00200"),
        INVOCATION_MISSING_NAME("RULE_PROCESSOR-00201"),
        LB_TABLE_MISMATCH("RULE_PROCESSOR-00202"),
        NOT_AUTHORIZED("RULE_PROCESSOR-00203"),
        CANNOT_MODIFY("RULE_PROCESSOR-00204"),
        INVALID_CROSS_CALL("RULE_PROCESSOR-00205"),
        INVALID_ASYNC_LB("RULE_PROCESSOR-00206"),
        HD_BACKGROUND("RULE_PROCESSOR-00207"),
        HD_SEPARATE_TRANS("RULE_PROCESSOR-00208"),
        TRANSACTION_EXEEDS_MAX("RULE_PROCESSOR-00209"),
        CANNOT_READ("RULE_PROCESSOR-00210"),
        INVOCATION_DATA_TRANSFORM("RULE_PROCESSOR-00211"),
        INVALID_INVOCATION_OF_PRIVATE_LB("RULE_PROCESSOR-00212"),
        INVOCATION_TEST_LB("RULE_PROCESSOR-00213"),
        SPECIALIZATION_DIRECT_INVOCATION("RULE_PROCESSOR-00214"),

        ERROR_WHILE_COMMITTING_TRANSACTION("RULE_PROCESSOR-00301"),
        LOGIC_BLOCK_INTERRUPTED("RULE_PROCESSOR-00302"),

        FAILED_TO_QUEUE_LB("RULE_PROCESSOR-00400"),

        FAILURE_TO_CREATE_BDM("RULE_PROCESSOR-00500"),
        TRANSACTION_CREATION("RULE_PROCESSOR-00501"),
        CONTAINER_CREATION("RULE_PROCESSOR-00502");

        private final String value;
        private final ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
            this.errorLogSeverity = LogicBlockServiceException.errorLogSeverity;
        }

        ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        /**
         * The code string, for example "RULE_PROCESSOR-00203" for NOT_AUTHORIZED, serves as the
         * resource bundle key.
         */
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @NonNull ErrorLogSeverity getErrorLogSeverity() {
            // A null severity, possible through the two-argument constructor, falls back to the
            // default from LogicBlockServiceException so the @NonNull return holds.
            return errorLogSeverity == null ? LogicBlockServiceException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // getDeclaringClass yields ErrorCode even for constants with bodies, and its declaring
            // class is the enclosing exception, so every code reports "RuleProcessorException".
            return getDeclaringClass().getDeclaringClass().getSimpleName();
        }

    }

    /**
     * Message parameters may be omitted or null; they are handed unchanged to NwRuntimeException
     * together with the code.
     */
    public RuleProcessorException(@NonNull final ErrorCode errorCode, @Nullable final String... messageParameters) {
        super(errorCode, messageParameters);
    }

    public RuleProcessorException(@NonNull final Throwable cause, @NonNull final ErrorCode errorCode,
            @Nullable final String... messageParameters) {
        // The cause is passed first, ahead of the varargs, together with a true flag whose meaning
        // is defined by NwRuntimeException.
        super(cause, true, errorCode, messageParameters);
    }

}
