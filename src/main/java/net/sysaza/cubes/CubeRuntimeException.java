/*
 * Defines the cube module's runtime exception together with its error code enum, where each
 * constant carries a "CRE-" string. The constants are grouped in blocks of one hundred by area,
 * such as generation and fetching in the 100s, load actions in the 200s and event and metric
 * processing in the 300s. The constructors forward the code, the optional cause and the message
 * arguments to NwRuntimeException.
 */
package net.sysaza.cubes;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The system level ErrorCodes should be start at "CRE-100" and increment by 1 as new codes are added in their code block.
 *
 */
public class CubeRuntimeException extends NwRuntimeException {

    /**
     * Each constant stores its "CRE-" string, which getResourceBundleKey() returns. A new code
     * takes the next free number in its block's range.
     */
    public enum ErrorCode implements ErrorCodeBase {

        /**
         * Codes defined 100-199
         */
        ALREADY_GENERATED("CRE-100"),
        IMPACTED_CUBE_DOES_NOT_EXIST("CRE-101"),
        JOIN_RECORD_DOES_NOT_EXIST("CRE-102"),
        JOIN_RECORD_FETCH_FAILED("CRE-103"),
        TOO_MANY_TARGETED_CUBES("CRE-104"),
        CUBE_DEFINITION_NOT_FOUND("CRE-105"),
        CANNOT_POPULATE_WORKFLOW_TRANSITION("CRE-106"),
        CANNOT_POPULATE_CURRENT_WORKFLOW_INSTANCE("CRE-107"),
        ERROR_LOADING_CUBE("CRE-108"),
        ERROR_FETCHING_NOT_READY("CRE-109"),
        ERROR_CANNOT_FILTER_ROLLUP_ON_METRIC("CRE-110"),
        ERROR_CANNOT_FILTER_EMPTY_ON_METRIC("CRE-111"),
        ERROR_FIELD_CANNOT_BE_ROLLUP_AND_EMPTY("CRE-112"),
        ERROR_DIMENSION_NOT_IN_CUBE("CRE-113"),
        ERROR_CUBE_FILTERED_DIFFERENT_THAN_FETCHED("CRE-114"),

        /**
         * Codes defined 200-299
         */
        LOAD_ACTION_NOT_SPECIFIED("CRE-200"),
        LOAD_ACTION_NOT_CONFIRMED("CRE-201"),
        LOAD_ACTION_NOT_SUPPORTED("CRE-202"),
        ALREADY_LOADED("CRE-203"),
        LOAD_ACTION_NOT_ALLOWED("CRE-204"),
        LOAD_ACTION_TENANT_MISMATCH("CRE-205"),
        LOAD_ACTION_NO_AUDIT_HIST_FOR_PRIMARY_DATA_SRC("CRE-206"),
        LOAD_ACTION_UNABLE_TO_FIND_TABLE_DEF("CRE-207"),
        LOAD_ACTION_AUDITING_NOT_ENABLED_FOR_TABLE("CRE-208"),
        MISSING_CONTINUOUS_INDEX("CRE-209"),
        MISSING_TRANSITIONAL_INDEX("CRE-210"),
        DECISIONAL_DATA_IN_OUTPUT_TABLES_FOR_LOAD("CRE-211"),
        NO_DECISIONAL_DATA_IN_OUTPUT_TABLES_FOR_DELETE("CRE-212"),
        LOAD_ACTION_NOT_SUPPORTED_FOR_TYPE("CRE-213"),
        LOAD_RECORD_TRACKING_TABLE_NOT_FOUND("CRE-214"),
        LOAD_RECORD_TRACKING_TABLE_EXISTS("CRE-215"),
        LOAD_TRACKING_RECORD_INSERT_ERROR("CRE-216"),
        LOAD_TRACKING_RECORD_QUERY_ERROR("CRE-217"),
        MISSING_UNIQUE_CONTINUOUS_INDEX("CRE-218"),
        /**
         * This code is also thrown when the conflicting name is a transitional table.
         */
        CONTINUOUS_TABLE_IN_USE("CRE-219"),

        /**
         * Codes defined 300-399
         */
        INVALID_EVENT_TYPE("CRE-300"),
        CANNOT_LOCK_CUBE("CRE-302"),
        TARGETED_CUBE_DOES_NOT_EXIST("CRE-303"),
        METRIC_PARAMETER_NOT_VALID_TYPE("CRE-304"),
        RELEVANT_DATA_MISSING("CRE-305"),
        METRIC_SERIALIZATION_FAILED("CRE-306"),
        METRIC_TYPE_NOT_RECOGNIZED("CRE-307"),
        DIMENSION_VALUE_SAME_AS_ROLL_UP_VALUE("CRE-308"),
        DIMENSION_ALREADY_RESOLVED_TO_NON_EMPTY_VALUE("CRE-309"),
        ROW_PROCESSING_TIME_EXCEEDED("CRE-310"),
        INSERTING_DD_ROW_FAILED("CRE-311"),
        MULTI_DETAIL_SAFETY_FAILED("CRE-312"),
        METRIC_ROUTING_FILTER_NOT_FOUND("CRE-313"),
        UNEXPECTED_DIMENSION_SET("CRE-314"),
        MISSING_COUNT_METRIC("CRE-315"),
        OUTPUT_TABLE_MISSING_ALIAS_FIELD("CRE-316"),
        WRONG_EMPTY_OR_ROLLUP_DATA_TYPE("CRE-317"),
        DIFFERENTIATING_DIMENSION_NOT_DIMENSION("CRE-318"),

        /**
         * Codes defined 400-499
         */
        WORKFLOW_DEFINITION_NOT_ENABLED("CRE-400"),
        WORKFLOW_DEFINITION_NOT_FOUND("CRE-401"),

        /**
         * Codes defined 500-599
         */
        LOGIC_BLOCK_HOOK_SYSTEM_ERROR("CRE-500"),
        LOGIC_BLOCK_HOOK_USER_ERROR("CRE-501"),
        LOGIC_BLOCK_HOOK_EXECUTION_TIME_EXCEEDED("CRE-502"),

        /**
         * Codes defined 600-699
         */
        FAILURE_COUNT_INCREMENT_FAILED("CRE-600"),
        PERSISTENCE_FAILED("CRE-601"),
        PROCESSING_FAILED("CRE-602"),
        SERVER_DETAILS_RETRIEVAL_FAILED("CRE-603"),
        RECOVERY_FAILED("CRE-604"),
        /**
         * Codes defined 700-799
         */
        DIMENSION_RELATED_FIELDS_LOADER_DOC_TO_OBJECT_CONVERSION_ERROR("CRE-700"),
        DIMENSION_RELATED_FIELDS_LOADER_OBJECT_TO_DOC_CONVERSION_ERROR("CRE-701"),
        DIMENSION_RELATED_FIELDS_LOADER_BDM_CREATION_ERROR("CRE-702"),
        /**
         * Codes defined 800-899
         */
        SKIPPED_CUBE_EVENT_OLD("CRE-800"),
        SKIPPED_CUBE_NOT_FOUND("CRE-801"),
        SKIPPED_CUBE_SYNC_ASYNC_MISMATCH("CRE-802"),
        /**
         * Codes defined 900-999
         */
        INVALID_CUBE_TO_GENERATE_TABLE_FOR("CRE-900"),
        NO_CONTINUOUS_TABLE_RECORD_FOUND_TO_MODIFY("CRE-901"),
        ERROR_QUERYING_TO_MODIFY_CONTINUOUS_TABLE("CRE-902"),
        ERROR_UPDATING_CONTINUOUS_TABLE("CRE-903"),

        /**
         * The lone semicolon ends the constant list so that the field, constructor and methods can
         * follow.
         */
        ;

        /**
         * This holds the code string given in each constant's declaration.
         */
        private final String value;

        ErrorCode(String value) {
            this.value = value;
        }

        /**
         * The method returns the stored string unchanged. For example,
         * DECISIONAL_DATA_IN_OUTPUT_TABLES_FOR_LOAD gives "CRE-211".
         */
        public @NonNull String getResourceBundleKey() {
            return this.value;
        }

        @Override
        public @NonNull String getErrorType() {
            // The first getDeclaringClass() gives ErrorCode, and its declaring class is
            // CubeRuntimeException. The error type is therefore "cuberuntimeexception" for every
            // code.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // Every code returns null here, so no code supplies a severity of its own.
            return null;
        }
    }

    /**
     * The message arguments are passed on unchanged. For example, process() passes the action name
     * with LOAD_ACTION_NOT_SUPPORTED.
     */
    public CubeRuntimeException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * The underlying throwable is forwarded as the cause along with the code and arguments.
     */
    public CubeRuntimeException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * The displayCausedBy flag is passed through to the superclass together with the cause.
     */
    public CubeRuntimeException(@NonNull Throwable cause, boolean displayCausedBy, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }

}
