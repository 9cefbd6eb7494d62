package net.sysaza.specializations;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@SuppressWarnings({"unused", "checkstyle:JavadocVariable"})
public class NwSpecializationException extends NwRuntimeException {

    // Each code maps to a resource bundle key for its message text.
    public enum ErrorCode implements ErrorCodeBase {

        INVALID_SPZN_NAME("SPEC_INVALID_SPZN_NAME"),
        INVALID_LOCALIZATION_NAME("SPEC_INVALID_LOCALIZATION_NAME"),
        SOLUTION_SAVE_FAILED("SPEC_SOLUTION_SAVE_FAILED"),
        LOCALIZATION_SAVE_FAILED("SPEC_LOCALIZATION_SAVE_FAILED"),
        SOLUTION_NOT_IN_TENANT_ZONE("SPEC_SOLUTION_NOT_IN_TENANT_ZONE"),
        LOCALIZATION_NOT_IN_TENANT_ZONE("SPEC_LOCALIZATION_NOT_IN_TENANT_ZONE"),


        CAN_NOT_DETERMINE_SPECIALIZATION_TYPE("SPEC_CAN_NOT_DETERMINE_SPECIALIZATION_TYPE"),
        DATA_UTILS_CONVERSION_ERROR("SPEC_DATA_UTILS_CONVERSION_ERROR"),
        TENANT_OR_ZONE_MISSING("SPEC_TENANT_OR_ZONE_MISSING"),
        MISSING_TENANT_SOLUTION_RECORD("SPEC_MISSING_TENANT_SOLUTION_RECORD"),

        HEADER_SAVE_FAILED("SPEC_HEADER_SAVE_FAILED"),
        INCORRECT_STARTING_STATE("SPEC_INCORRECT_STARTING_STATE"),
        INVALID_TARGET_STATE("SPEC_INVALID_TARGET_STATE"),
        LOCALIZATION_DETAIL_FETCH_FAILED("SPEC_LOCALIZATION_DETAIL_FETCH_FAILED"),
        SOLUTION_DETAIL_FETCH_FAILED("SPEC_SOLUTION_DETAIL_FETCH_FAILED"),

        /**
         * These last two keys lack the SPEC_ prefix that the other keys carry, so their bundle
         * entries are looked up under the bare names.
         */
        MISSING_TEN_ZONE_KEY_OR_SOLUTION("MISSING_TEN_ZONE_KEY_OR_SOLUTION"),
        UNKNOWN_SPECIALIZATION_DETAIL("UNKNOWN_SPECIALIZATION_DETAIL");

        private final String value;

        /**
         * Never assigned, so every code reports DEFAULT_ERROR_LOG_SEVERITY, which is INFO.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull final String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return this.value;
        }

        public @Nullable
        ErrorLogSeverity getErrorLogSeverity() {
            return (this.errorLogSeverity == null) ? DEFAULT_ERROR_LOG_SEVERITY : this.errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // Two getDeclaringClass steps go from the enum to this exception class, so the type is
            // "nwspecializationexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * Specify the default log severity for this exception.
     */
    private static final ErrorLogSeverity DEFAULT_ERROR_LOG_SEVERITY = ErrorLogSeverity.INFO;

    /**
     *
     * Constructor for application runtime exception with a bundled error message.
     *
     * @param errorCode The enum error code for the exception, e.g. ErrorCode.THE_ERROR_CODE
     * @param args Any argument values that may be dynamically substituted inside the message string.
     */
    public NwSpecializationException(@NonNull final ErrorCodeBase errorCode, @Nullable final String... args) {
        super(errorCode, args);
    }

    /**
     *
     * Constructor for application runtime exception with a bundled error message and a causing
     * exception.
     *
     * @param cause The root cause exception of this exception.
     * @param errorCode The enum error code for the exception, e.g. ErrorCode.THE_ERROR_CODE
     * @param args Any argument values that may be dynamically substituted inside the message string.
     */
    public NwSpecializationException(@NonNull final Throwable cause, @NonNull final ErrorCodeBase errorCode, @Nullable final String... args) {
        super(cause, errorCode, args);
    }
}
