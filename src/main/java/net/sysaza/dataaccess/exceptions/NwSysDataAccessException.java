/*
 * Defines the data-access exception and its catalogue of error codes. Each ErrorCode constant
 * carries the resource-bundle key that is handed to NwSysException together with optional message
 * arguments. Callers pick a constant and pass it to one of three constructors, which differ only
 * in whether an underlying cause, and a flag for its caused-by text, is forwarded. Severity and
 * error type are resolved per code by the enum's getters. The class-level INFO constant is the
 * fallback severity shared by every code.
 */
package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Adds only the data-access code set on top of NwSysException; all message and cause handling is
 * done by the superclass constructors.
 */
public class NwSysDataAccessException extends NwSysException {

    /**
     * Shared fallback read by ErrorCode.getErrorLogSeverity whenever a constant has no severity of
     * its own. With the one-argument enum constructor below, that is every constant.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /**
     * Each constant maps to a string key, mostly of the form DAE-nnnnn, grouped in numbered ranges
     * with gaps. The key is the only link from a constant to its bundle entry, so a new code
     * should take an unused key rather than renumber an existing one. Two constants sharing a key
     * would resolve to the same message.
     */
    public enum ErrorCode implements ErrorCodeBase {

        ASSET_NOT_FOUND("DAE-00000"),
        ZONE_FROZEN("DAE-00001"),
        ZNWWORKFLOW_INSTANCE_NOT_FOUND("DAE-00002"),
        CANNOT_INSERT_INTO_A_NON_MAIN_TABLE("DAE-00003"),
        LB_TYPE_DOESNT_ALLOW_MODS("DAE-00004"),
        EXPIRED_APP_GEN("DAE-00021"),
        MISSING_APP("DAE-00022"),
        REGEN_SUBMITTED("DAE-00023"),
        REGEN_FAILED("DAE-00024"),
        NO_LANG_PACK("DAE-00025"),
        APP_NOT_INCLUDED_IN_TENANT_SOLUTION("DAE-00026"),
        MENU_FAMILY_NOT_INCLUDED_IN_TENANT_SOLUTION("DAE-00027"),
        NOT_AUTHORIZED("DAE-00028"),
        INVALID_NAME_ERROR("DAE-00041"),
        MISSING_LIFECYCLE("DAE-00043"),
        NULL_APP_DOC("DAE-00044"),
        UNABLE_TO_READ_TABLE("DAE-00045"),
        UNABLE_TO_READ_DATA_ITEM("DAE-00046"),
        CANNOT_CREATE_TABLESCHEMAUTILS("DAE-00047"),
        ERROR_EXPANDING_DATA_ITEM_GROUP("DAE-00060"),
        INVALID_TABLE_TYPE_FOR_ATTACHMENT("DAE-00100"),
        MISSING_REQUIRED_FIELDS("DAE-00101"),
        UPLOAD_FAILED("DAE-00102"),
        MAX_ATTACHMENTS("DAE-00103"),
        S3_DOWNLOAD_FAILED("DAE-00104"),
        FAILED_TO_DELETE_PRIOR_VERSION("DAE-00105"),
        MISSING_SCHEMA_OR_ID("DAE-00106"),
        FAILED_TO_GET_S3_DATE("DAE-00107"),
        DELETE_FAILED("DAE-00108"),
        INVALID_SCHEMA_OR_ID("DAE-00109"),
        FAILED_TO_GET_ATTACHMENT_WITH_CAUSE("DAE-00110"),
        FAILED_TO_GET_ATTACHMENT_LISTING_WITH_CAUSE("DAE-00111"),
        ATTACHING_TO_BAD_RECORD("DAE-00112"),
        ZONE_MISSING_S3_SERVER_ENTRY("DAE-00113"),
        EMPTY_TABLE_NAME("DAE-00200"),
        UNABLE_TO_READ_TABLE_WITH_CAUSE("DAE-00201"),
        UNABLE_TO_FETCH_TABLES_BY_FAM_WITH_CAUSE("DAE-00202"),
        MISSING_TABLE_COMP_PARAMS("DAE-00203"),
        ZONE_EMPTY("DAE-00204"),
        UNABLE_TO_BUILD_CTX_WITH_CAUSE("DAE-00205"),
        NO_FAMILY_OR_TABLES_PROVIDED("DAE-00206"),
        NO_TABLES_FOUND_FOR_COMPARISON("DAE-00207"),
        UNABLE_TO_PURGE_WITH_CAUSE("DAE-00208"),
        NO_MODULE_SPECIFIED("DAE-00209"),
        FIELD_DOES_NOT_EXIST_ON_TABLE("DAE-00300"),
        UNABLE_TO_READ_APP("DAE-00301"),
        INVALID_APP_TABLE_DOES_NOT_MATCH("DAE-00302"),
        INVALID_APP_SUBTABLE("DAE-00303"),
        APP_NOT_FOUND_IN_LIFECYCLE_CHAIN("DAE-00304"),
        LIFECYCLE_EMPTY("DAE-00305"),
        HEADER_APP_EMPTY("DAE-00306"),
        TABLE_EMPTY("DAE-00307"),
        ERROR_DELETING_RECORD("DAE-00400"),
        ERROR_QUERYING_FROM_TABLE("DAE-00401"),
        NO_MATCHING_DATA("DAE-00402"),
        ERROR_QUERYING_TESTSUITE_TABLE("DAE-00403"),
        ERROR_UPDATING_SERVERTESTSUITE_TABLE("DAE-00404"),
        TEST_SUITE_ID_EMPTY("DAE-00405"),
        MISSING_USER_LIST("DAE-00406"),
        MISSING_ID_OR_FILTER_FOR_QUERY("DAE-00407"),
        TEST_USER_LIFECYCLE_UPDATE_FAILED("DAE-00408"),
        PASSED_IN_CONTEXT_NULL("DAE-00409"),
        TEST_SUITE_NAME_EMPTY("DAE-00410"),
        TEST_SUITE_TYPE_EMPTY("DAE-00411"),
        RUN_IS_LOCKED_PLEASE_UNLOCK("DAE-00412"),
        NO_PERSONAL_RUN_FOUND_WILL_NOT_AUTO_CREATE("DAE-00413"),
        NO_VALID_TEST_SUITES_FOR_THIS_BASE_TEST_SUITE("DAE-00414"),
        TEST_SUITE_TYPE_MUST_BE_RUN_OR_BASE("DAE-00415"),
        TEST_SUITE_NWID_EMPTY("DAE-00416"),
        NWCTX_IN_NULL_IN_CLEAN("DAE-00417"),
        QUERYFIELD_EMPTY_IN_CLEAN("DAE-00418"),
        QUERYVALUE_EMPTY_IN_CLEAN("DAE-00419"),
        INVALID_STATUS_FOR_CLEAN("DAE-00420"),
        ERROR_GETTING_CONNECTION_FOR_TEST_SUITE_PREP("DAE-00421"),
        NWID_EMPTY_IN_DESTROY_TEST_SUITE("DAE-00422"),
        QUERY_FIELD_EMPTY_IN_DESTROY("DAE-00423"),
        QUERY_VALUE_EMPTY_IN_DESTROY("DAE-00424"),
        INELIGIBLE_FOR_DESTROY("DAE-00425"),
        NWID_EMPTY_IN_RELEASE("DAE-00426"),
        NWID_EMPTY_IN_RESERVE("DAE-00427"),
        TEST_RUN_NOT_AVAILABLE("DAE-00428"),
        INVALID_RUN_TEST_SUITE_INFO_CANNOT_BE_USED("DAE-00429"),
        INVALID_RUN_TEST_SUITE_INFO("DAE-00430"),
        INVALID_RUN_TEST_SUITE_INFO_PASSWORD_EMPTY("DAE-00431"),
        TEST_SUITE_ASSIGNMENT_FAILED_DIRTY_TEST_SUITE("DAE-00432"),
        TEST_SUITE_NOT_AVAILABLE_AUTO_CREATE_AND_CLEAN_DISABLED_OUTSIDE_AWS("DAE-00433"),
        GET_RECORD_LOCK_CONNECTION_NULL("DAE-00434"),
        GET_RECORD_LOCK_QUERY_FIELD_EMPTY("DAE-00435"),
        GET_RECORD_LOCK_QUERY_VALUE_EMPTY("DAE-00436"),
        GET_RECORD_LOCK_TABLE_EMPTY("DAE-00437"),
        CREATE_RUN_TEST_SUITE_CONNECTION_NULL("DAE-00438"),
        CREATE_RUN_TEST_SUITE_TEST_SUITE_INFO_NULL("DAE-00439"),
        CREATE_RUN_TEST_SUITE_TEST_SUITE_INFO_MISSING_DATA("DAE-00440"),
        ERROR_CREATING_TEST_ACTUAL_USERS_SUBTABLE("DAE-00441"),
        COULD_NOT_FIND_TEST_SUITE_INFO_TO_ADD_USERS("DAE-00442"),
        PROCESS_RUN_TEST_SUITE_INVALID_INFO_STATUS("DAE-00443"),
        USER_DEFAULT_ZONE_DOES_NOT_MATCH("DAE-00444"),
        GET_RECORD_CONNECTION_NULL("DAE-00445"),
        GET_RECORD_QUERY_FIELD_EMPTY("DAE-00446"),
        GET_RECORD_QUERY_VALUE_EMPTY("DAE-00447"),
        GET_RECORD_TABLE_EMPTY("DAE-00448"),
        INSERT_RECORD_CONNECTION_NULL("DAE-00449"),
        INSERT_RECORD_INSERT_DOC_IS_NULL("DAE-00450"),
        INSERT_RECORD_TABLE_IS_NULL("DAE-00451"),
        RECORD_WAS_NOT_INSERTED_INTO_TABLE("DAE-00452"),
        ERROR_INSERTING_INTO_TABLE("DAE-00453"),
        GET_BEST_RUN_TEST_SUITE_CONNECTION_NULL("DAE-00454"),
        ERROR_QUERYING_RUNTESTSUITE_TABLE("DAE-00455"),
        UPDATE_RUN_ID_CONNECTION_IS_NULL("DAE-00456"),
        UPDATE_RUN_ID_NWID_IS_EMPTY("DAE-00457"),
        EXPECTED_ONE_RECORD_UPDATED_INSTEAD_GOT_OTHER_NUMBER("DAE-00458"),
        UPDATE_ALL_BASE_VERSION_CONNECTION_NULL("DAE-00459"),
        RUN_MIGRATION_UTILITIES_MIGRATION_DOCS_EMPTY("DAE-00460"),
        RUN_MIGRATION_UTILITIES_SECONDARY_MIGRATION_DOCS_EMPTY("DAE-00461"),
        TARGET_TENANT_NWID_EMPTY("DAE-00462"),
        BASE_TENANT_NWID_EMPTY("DAE-00463"),
        UPDATE_RECORD_CONNECTION_NULL("DAE-00464"),
        UPDATE_RECORD_UPDATE_FIELD_EMPTY("DAE-00465"),
        UPDATE_RECORD_TABLE_EMPTY("DAE-00466"),
        UPDATE_RECORD_NWID_EMPTY("DAE-00467"),
        DELETE_RECORD_CONNECTION_NULL("DAE-00468"),
        DELETE_RECORD_DELETE_FIELD_NULL("DAE-00469"),
        DELETE_RECORD_DELETE_VALUE_NULL("DAE-00470"),
        DELETE_RECORD_TABLE_EMPTY("DAE-00471"),
        CLEAR_TABLES_CONNECTION_NULL("DAE-00472"),
        CLEAR_TABLES_TYPE_NULL("DAE-00473"),
        CLEAR_TABLES_TENANT_ID_NULL("DAE-00474"),
        CLEAR_TABLES_TENANT_RECORD_NULL("DAE-00475"),
        DELETE_RECORDS_BY_TENANT_ID_CONNECTION_NULL("DAE-00476"),
        DELETE_RECORDS_BY_TENANT_ID_TYPE_NULL("DAE-00477"),
        DELETE_RECORDS_BY_TENANT_ID_TENANT_RECORD_NULL("DAE-00478"),
        DELETE_RECORDS_BY_TENANT_ID_TABLE_EMPTY("DAE-00479"),
        DELETE_RECORDS_BY_TENANT_ID_TENANT_ID_EMPTY("DAE-00480"),
        THIS_TENANT_NOT_A_TEST_TENANT("DAE-00481"),
        CLEAR_REGISTERED_AUDIT_TABLES_CONNECTION_NULL("DAE-00482"),
        CLEAR_REGISTERED_AUDIT_TABLES_TYPE_NULL("DAE-00483"),
        CLEAR_REGISTERED_AUDIT_TABLES_TENANT_ID_EMPTY("DAE-00484"),
        CLEAR_REGISTERED_AUDIT_TABLES_TENANT_RECORD_NULL("DAE-00485"),
        NO_DATA_MATCHING_QUERY("DAE-00486"),
        /**
         * From here on, the key equals the constant name instead of a DAE number, so the bundle
         * must hold entries under these literal names. Renaming such a constant without changing
         * its string leaves the key as it was.
         */
        UNSUPPORTED_TABLE_TYPE("UNSUPPORTED_TABLE_TYPE"),
        ERROR_QUERYING_TABLE("ERROR_QUERYING_TABLE"),
        ERROR_GETTING_RECORD("ERROR_GETTING_RECORD"),
        SUBTABLE_TOO_LARGE("SUBTABLE_TOO_LARGE"),
        DATA_ITEM_DOES_NOT_EXIST("DATA_ITEM_DOES_NOT_EXIST"),
        USAGE_TYPE_EMPTY_THEREFORE_INVALID("USAGE_TYPE_EMPTY_THEREFORE_INVALID"),
        FIELD_WAS_NULL_IN_USAGE_PROFILE_BUILDER("FIELD_WAS_NULL_IN_USAGE_PROFILE_BUILDER"),
        INVALID_TL_FIELD("INVALID_TL_FIELD"),
        TL_NOT_ON_TABLE("TL_NOT_ON_TABLE"),
        ISSUE_PARSING_TL_FIELD("ISSUE_PARSING_TL_FIELD"),
        INVALID_TL_TYPE("INVALID_TL_TYPE"),
        BDM_REF_EMPTY("BDM_REF_EMPTY"),
        FIELD_NOT_ON_TABLE("FIELD_NOT_ON_TABLE"),
        MISSING_OBJECT_SCHMEA("MISSING_OBJECT_SCHMEA"),
        MAX_RECURSION_LEVEL("MAX_RECURSION_LEVEL"),
        BDM_FIELD_EMPTY("BDM_FIELD_EMPTY"),
        INVALID_COMPOSITE_VALUE("INVALID_COMPOSITE_VALUE"),
        TABLE_EMPTY_IN_FIELD_DOC("TABLE_EMPTY_IN_FIELD_DOC"),
        FIELD_EMPTY_IN_FIELD_DOC("FIELD_EMPTY_IN_FIELD_DOC"),
        INVALID_TABLE_LOOKUP_FIELD_ON_APP("INVALID_TABLE_LOOKUP_FIELD_ON_APP");

        /**
         * Bundle key fixed at construction; the constructor parameter is annotated NonNull.
         */
        private String value;
        /**
         * Per-constant severity override. The only constructor never assigns it, so it stays null
         * and the getter falls back to the class-level INFO.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        /**
         * Returns the stored key, for example "DAE-00000" for ASSET_NOT_FOUND or
         * "SUBTABLE_TOO_LARGE" for SUBTABLE_TOO_LARGE.
         */
        public @NonNull
        String getResourceBundleKey() {
            return this.value;
        }

        public @Nullable
        ErrorLogSeverity getErrorLogSeverity() {
            // Picks the override when one is set, otherwise the shared default. For example,
            // ASSET_NOT_FOUND has no override and so yields INFO.
            return null == this.errorLogSeverity
                    ? NwSysDataAccessException.errorLogSeverity : this.errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // getDeclaringClass returns the ErrorCode enum even for a constant with its own class
            // body, and the enum's declaring class is the outer exception. Every constant
            // therefore yields "nwsysdataaccessexception", and renaming the outer class changes
            // this string.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * Builds the exception from a code plus optional arguments that fill the bundle message; no
     * cause is attached.
     */
    public NwSysDataAccessException(NwSysDataAccessException.ErrorCode errorCode,
                                    @Nullable String... originalArgs) {
        super(errorCode, originalArgs);
    }

    /**
     * @param cause         Exception, unedited
     * @param errorCode     Custom errorCode object with resource bundle key
     * @param originalArgs  Optional args to hydrate resource bundle
     */
    public NwSysDataAccessException(@NonNull Throwable cause,
                                    NwSysDataAccessException.ErrorCode errorCode,
                                    @Nullable String... originalArgs) {
        // Passes the cause together with the code and message arguments to NwSysException.
        super(cause, errorCode, originalArgs);
    }

    /**
     * @param cause              Exception, unedited
     * @param displayCausedBy    If false, removes caused by message
     * @param errorCode          Custom errorCode object with resource bundle key
     * @param originalArgs       Optional args to hydrate resource bundle
     */
    public NwSysDataAccessException(@NonNull Throwable cause,
                                    boolean displayCausedBy,
                                    NwSysDataAccessException.ErrorCode errorCode,
                                    @Nullable String... originalArgs) {
        super(cause, displayCausedBy, errorCode, originalArgs);
    }
}
