/*
 * Wraps a query error code in an NwSysException. The three constructors pass an ErrorCode,
 * optional string arguments and, in two of them, a cause straight to the base class. The nested
 * enum then supplies the key, the severity and the type string through its ErrorCodeBase methods.
 * The static INFO severity is shared by every constant whose own severity is null.
 */
package net.sysaza.nwdb.nwdbimpl;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The nested enum has the same name, ErrorCode, as the one in NwSysStatementParserException, so
 * code that uses both must qualify it with the outer class name.
 */
public class NwSysQueryException extends NwSysException {
    /**
     * Default that ErrorCode.getErrorLogSeverity falls back to. It is static and final, so every
     * constant without its own severity reports INFO.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /**
     * The varargs args are handed to the base unchanged; this class neither counts nor formats
     * them.
     */
    public NwSysQueryException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * Same as above, but it also passes cause, which the Checker Framework annotation marks as
     * non-null.
     */
    public NwSysQueryException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * displayCausedBy is forwarded untouched; nothing in this class reads it.
     */
    public NwSysQueryException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }

    /**
     * Each constant wraps one key string. The three overridden methods let the base exception get
     * a key, a severity and a type name without knowing which enum it holds.
     */
    public enum ErrorCode implements ErrorCodeBase {

        /**
         * The key is built by compile-time string concatenation, so "QRY-"+"00000" is the constant
         * "QRY-00000". The spacing around + varies between lines, but the result does not.
         */
        MUST_SPECIFY_DISTINCT_FIELDS_BEFORE_OTHER_SORT("QRY-"+"00000"),
        FAILED_TO_READ_TABLE("QRY-"+"00001"),
        SORT_FIELD_MUST_BE_IN_GROUP_BY("QRY-" + "00002"),
        SELECTED_FIELD_NOT_IN_GROUP_BY("QRY-" + "00003"),
        DISTINCT_FIELD_NOT_IN_GROUP_BY("QRY-" + "00004"),
        CANNOT_HAVE_GROUPBY_WITHOUT_AGGREGATE("QRY-" + "00005"),
        AGGREGATE_FIELD_NOT_DOUBLE_PRECISION("QRY-" + "00006"),
        MUST_BE_A_LIST("QRY-" + "00007"),
        MUST_BE_A_NON_EMPTY_LIST("QRY-" + "00008"),
        TABLELOOKUP_RELATED_FIELDS_MUST_BE_PRIM_SEC_LOOKUP_FIELDS("QRY-" + "00009"),
        INVALID_VALUE_TYPE_STRING("QRY-" + "00010"),
        INVALID_VALUE_TYPE_NUMBER("QRY-" + "00011"),
        INVALID_VALUE_TYPE_BOOLEAN("QRY-" + "00012"),
        INVALID_VALUE_TYPE("QRY-" + "00013"),
        INVALID_VALUE_TYPE_LIKE_NO_CASE("QRY-" + "00014"),
        INVALID_FIELD_COMPARISON_OPERATOR("QRY-" + "00015"), //Invalid comparison operator
        FIELD_COMPARISON_FIELDS_WRONG_TYPES("QRY-" + "00016"),
        FIELD_NOT_STRING_OR_EMPTY("QRY-" + "00017"), //Filter field must be a string and not empty
        UNSUPPORTED_COMPARISON_TYPE("QRY-" + "00018"),
        COMPONENT_TABLE_MISSING_LOOKUP_FIELD("QRY-" + "00019"),
        INVALID_COMPONENT_DATA_ITEM("QRY-" + "00020"),
        INVALID_FIELD("QRY-" + "00021"),
        INVALID_TABLE_FOR_AUDIT_UPDATE_BUILDER("QRY-" + "00022"),
        FIELD_DOES_NOT_EXIST_ON_TABLE("QRY-" + "00023"),
        TOO_MANY_COMPOSITE_FIELD_LEVELS("QRY-" + "00024"),
        FIELD_DOES_NOT_EXIST_IN_FIELD_TYPE_MAP("QRY-" + "00025"),
        /**
         * The numeric suffixes skip 00026 here, and later skip 00085 to 00089 and 00096 to 00099.
         * The next free number is therefore not always the last one plus one.
         */
        INVALID_SORT_DOC_INT("QRY-" + "00027"),
        INVALID_QUERY_EXCESSIVE_KEYS("QRY-" + "00028"),
        INVALID_QUERY_EXCESSIVE_ARGS("QRY-" + "00029"),
        INVALID_QUERY_EXCESSIVE_WHERE_CLAUSES("QRY-" + "00030"),
        SCHEMA_DETAILS_MISSING("QRY-" + "00031"),
        INVALID_QUERY_NOT_IN_TABLE("QRY-" + "00032"),
        INVALID_DATA_ITEM("QRY-" + "00033"),
        INVALID_NUM_EXACT_MATCH_QUERY("QRY-" + "00034"),
        INVALID_TIME_EXACT_MATCH_QUERY("QRY-" + "00035"),
        INVALID_VALUE_FOR_DATA_TYPE("QRY-" +"00036"), //Value does not match data type
        FILTER_NOT_AVAIL_DATA_TYPE("QRY-" +"00037"),
        PRIMARY_TABLE_EMPTY_IN_NW_DB_QUERY_STATEMENT_BASE_BUILDER("QRY-" + "00038"),
        FILTER_CRITERIA_ALREADY_SET("QRY-" + "00039"),
        TABLE_NAME_EMPTY_IN_BUILD_BASE_QUERY_STATEMENT("QRY-" + "00040"),
        PAGING_NULL_OR_STREAM_MODE_FALSE("QRY-" + "00041"),
        SCHEMA_EMPTY_IN_SET_SCHEMA("QRY-" + "00042"),
        TABLE_NAME_EMPTY_IN_SET_TABLE_NAME("QRY-" + "00043"),
        TENANT_EMPTY_IN_SET_TENANT("QRY-" + "00044"),
        BASE_TENANT_EMPTY_IN_SET_BASE_TENANT("QRY-" + "00045"),
        TABLE_NAME_EMPTY_IN_STATEMENT_BUILDER("QRY-" + "00046"),
        SCHEMA_EMPTY_IN_STATEMENT_BUILDER("QRY-" + "00047"),
        TENANT_EMPTY_IN_STATEMENT_BUILDER("QRY-" + "00048"),
        BASE_TENANT_EMPTY_IN_STATEMENT_BUILDER("QRY-" + "00049"),
        DB_TABLE_LIST_NOT_INITIALIZED("QRY-" + "00050"),
        TABLE_NOT_FOUND("QRY-" + "00051"),
        TABLE_ALREADY_EXISTS("QRY-" + "00052"),
        NEXT_ALIAS_TOO_HIGH("QRY-" + "00053"),
        NO_TABLES_IN_QUERY_STATEMENT("QRY-" + "00054"),
        SKIP_LOCKED_OR_NO_WAIT_WITHOUT_FOR_UPDATE("QRY-" + "00055"),
        MUST_BE_SKIP_LOCKED_OR_NO_WAIT("QRY-" + "00056"),
        NOT_NWDBJDBC_CONNECTION("QRY-" + "00057"),
        ERROR_CREATING_PREPARED_STATEMENT("QRY-" + "00058"),
        ERROR_EXECUTING_QUERY_ORDER_BY_MUST_MATCH_FIELDS("QRY-" + "00059"),
        INEFFICIENT_QUERY_CANCELLED("QRY-" + "00060"),
        ERROR_EXECUTING_QUERY_TABLE_DOES_NOT_EXIST("QRY-" + "00061"),
        ERROR_EXECUTING_QUERY_LOCK_TIMEOUT("QRY-" + "00062"),
        ERROR_EXECUTING_QUERY("QRY-" + "00063"),
        ERROR_CLOSING_PREPARED_STATEMENT("QRY-" + "00064"),
        ERROR_GENERATING_UUID("QRY-" + "00065"),
        CANNOT_CREATE_A_STATEMENTPARSERUTILS("QRY-" + "00066"),
        INVALID_AGGREGATE_FIELD("QRY-" + "00067"),// field must has an aggregate function .
        ENTRY_KEY_IS_EMTPY_PARSE_FILTER("QRY-" + "00068"),
        ENTRY_KEY_IS_EMTPY_CREATE_PARSED("QRY-" + "00069"),
        TL_FILTER_ONLY_IN_FETCHES("QRY-" + "00070"),
        ENTRY_SET_TOO_LARGE_IN_CREATECOMP("QRY-" + "00071"),
        ENTRY_SET_TOO_LARGE_IN_GETCOMP("QRY-" + "00072"),
        COMPARISON_STRING_EMPTY("QRY-" + "00073"),
        COMPARISON_OP_NOT_SUPPORTED("QRY-" + "00074"),
        FIELD_SIZES_NOT_EQUAL("QRY-" + "00075"),
        JOIN_OPS_EMPTY("QRY-" + "00076"),
        TABLENAME_EMPTY("QRY-" + "00077"),
        FIELD_EMPTY("QRY-" + "00078"),
        INVALID_FIELD_STRING("QRY-" + "00079"),
        EMPTY_TABLE_IN_JOIN_BUILDER("QRY-" + "00080"),
        INVALID_JOIN_TYPE("QRY-" + "00081"),
        EMPTY_TABLE_IN_QUERY_STMT("QRY-" + "00082"),
        BDM_IS_JOIN_MISSING_JOIN_FIELDS("QRY-" + "00083"),
        BDM_IS_JOIN_MISSING_JOIN_TABLES("QRY-" + "00084"),
        NWID_IS_EMPTY("QRY-" + "00090"),
        NATE_FILTER_CREATION_FAILURE("QRY-" + "00091"),
        NATE_ID_EMPTY("QRY-" + "00092"),
        SECURITY_FILTER_CREATION_FAILURE("QRY-" + "00093"),
        TENANT_UTILS_CREATION_FAILURE("QRY-" + "00094"),
        DB_UTILS_CREATION_FAILURE("QRY-" + "00095"),
        /**
         * Not every key is numeric. This one becomes "QRY-ContainerInfoNullOrEmpty", and word keys
         * also appear for the table-lookup type, the value after a not operator, and the fuzzy
         * codes.
         */
        CONTAINER_INFO_NULL_OR_EMPTY("QRY-" + "ContainerInfoNullOrEmpty"),
        ERROR_GETTING_NEXT("QRY-" + "00100"), //Next failed
        INVALID_DB_TYPE("QRY-" + "00101"),
        ERROR_BUILDING_DATA_DOC("QRY-" + "00102"),
        ERROR_CREATING_FIELD_NAME("QRY-" + "00103"),
        SQL_ERROR("QRY-" + "00104"),
        ERROR_CLOSING_STATEMENT("QRY-" + "00105"),
        EXCESSIVE_ROW_SIZE("QRY-" + "00106"),
        /**
         * Declared before 00107 but keyed 00130, so declaration order, and with it ordinal(), does
         * not follow the key numbers.
         */
        RECURSION_COUNT_TOO_LARGE("QRY-" + "00130"),
        CONTEXT_TYPE_MAP_NULL("QRY-" + "00107"),
        CONTEXT_NULL_IN_VALIDATE_TL("QRY-" + "00108"),
        CONTEXT_NULL_IN_BUILD_LL("QRY-" + "00109"),
        FIELD_EMPTY_IN_BUILD_LL("QRY-" + "00110"),
        FIELD_EMTPY_IN_VALID_TL("QRY-" + "00111"),
        FIELD_EMPTY_IN_BUILD_COMP("QRY-" + "00112"),
        FULL_FIELD_EMPTY_IN_BUILD_COMP("QRY-" + "00113"),
        FIELD_STRING_EMPTY_IN_BUILD_SIMPLE_SEL_FIELD("QRY-" + "00114"),
        FULL_FIELD_EMPTY_IN_BUILD_SIMPLE_SEL_FIELD("QRY-" + "00115"),
        FIELD_STRING_EMPTY_IN_BUILD_SIMPLE_FIELD("QRY-" + "00116"),
        FULL_FIELD_EMPTY_IN_BUILD_SIMPLE_FIELD("QRY-" + "00117"),
        TRANS_TEXT_FILTER_ON_NON_FETCH("QRY-" + "00118"),
        SL_USED_ON_NON_TL_FIELD("QRY-" + "00119"),
        NO_RELATED_SCHEMA_SPECIFIED("QRY-" + "00120"),
        CONTEXT_NULL_IN_BUILD_TL("QRY-" + "00121"),
        FIELD_EMPTY_IN_BUILD_TL("QRY-" + "00122"),
        TL_FIELD_EMPTY_IN_REL_FIELD_R_TABLE("QRY-" + "00123"),
        REL_FIELD_EMPTY_IN_REL_FIELD_R_TABLE("QRY-" + "00124"),
        INVALID_TL_MISSING_REL_FIELD("QRY-" + "00125"),
        SLU_WITH_NON_TL("QRY-" + "00126"),
        CONTEXT_NULL_IN_CREATE_JOIN_FILTER("QRY-" + "00127"),
        RIGHT_TABLE_EMPTY_IN_CREATE_JOIN_FILTER("QRY-" + "00128"),
        RIGHT_TABLE_EMPTY_IN_BUILD_TABLE("QRY-" + "00129"),
        MAX_NESTED_TABLE_LOOKUP_DEPTH_REACH("QRY-" + "00131"),
        INVALID_NESTED_TABLE_LOOKUP_USAGE("QRY-" + "00132"),
        INVALID_TABLE_LOOKUP_TYPE("QRY-INVALID-TL-TYPE"),
        INVALID_VAL_AFTER_OR_DOC_LIST("QRY-" + "00133"),
        INVALID_VAL_AFTER_OR_DOCS("QRY-" + "00134"),
        INVALID_VAL_AFTER_AND_DOC_LIST("QRY-" + "00135"),
        INVALID_VAL_AFTER_AND_DOCS("QRY-" + "00136"),
        UNRECOGNIZED_KEY_WORD("QRY-" + "00137"),
        ERROR_CREATING_QUERY("QRY-" + "00138"),
        INVALID_VAL_AFTER_IN_LIST("QRY-" + "00139"),
        INVALID_VAL_AFTER_NIN_LIST("QRY-" + "00140"),
        INVALID_VAL_AFTER_MULTI_LIST("QRY-" + "00141"),
        INVALID_VAL_AFTER_MULTINI_LIST("QRY-" + "00142"),
        INVALID_VAL_AFTER_MULTIAND_LIST("QRY-" + "00143"),
        BAD_COMPLEX_QUERY_STRING("QRY-" + "00144"),
        UNRECOGNIZED_DATA_TYPE_IN_QUERY("QRY-" + "00145"),
        ERROR_OBTAINING_CONTEXT("QRY-" + "00146"),
        INVALID_FIELD_TYPE_NULL("QRY-" + "00147"),
        INVALID_TABLE_TYPE_AHEAD("QRY-" + "00148"),
        ERROR_OBTAINING_ALIAS("QRY-" + "00149"),
        JOIN_FILTER_INVALID_TYPE("QRY-" + "00150"),
        ERROR_OBTAINING_JOIN_MAPPINGS("QRY-" + "00151"),
        LIST_LOOKUP_NOT_FOUND("QRY-" + "00152"),
        INVALID_VAL_REQUIRES_DOCUMENT("QRY-InvalidValAfterNotOp"),

        /**
         * The fuzzy-search group uses descriptive keys, for example "QRY-FuzzyFieldsEmpty",
         * instead of a numeric suffix.
         */
        FUZZY_FIELDS_NOT_FOUND("QRY-FuzzyFieldsNotFound"),
        FUZZY_FIELDS_NOT_LIST("QRY-FuzzyFieldsNotList"),
        FUZZY_FIELDS_EMPTY("QRY-FuzzyFieldsEmpty"),
        FUZZY_QUERY_NOT_FOUND("QRY-FuzzyQueryNotFound"),
        FUZZY_QUERY_PARENTHESIS_INVALID("QRY-FuzzyQueryParenthesisInvalid"),
        FUZZY_FILTER_NOT_QUERY("QRY-FuzzyFilterNotQuery"),
        INVALID_FUZZY_SEARCH_TABLE("QRY-InvalidFuzzySearchTable");

        /**
         * Returned verbatim as the resource-bundle key. Renaming the constant leaves the key
         * unchanged; editing this string changes it.
         */
        private String value;
        /**
         * The only constructor sets value and never sets this field, so it stays null and
         * getErrorLogSeverity uses the class default.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // Example: FAILED_TO_READ_TABLE has a null field, so this returns
            // NwSysQueryException.errorLogSeverity, which is INFO. Because that fallback is a
            // constant, the @Nullable result is not null for any constant shown.
            return (errorLogSeverity == null) ? NwSysQueryException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // On an enum constant, getDeclaringClass returns the enum type even for constants with
            // their own bodies, so the result here is ErrorCode.
            Class<? extends ErrorCodeBase> enrolledIn = this.getDeclaringClass();
            // ErrorCode is nested, so its declaring class is the outer exception. Moving the enum
            // to the top level would make this null.
            Class<?> enclosedIn = enrolledIn.getDeclaringClass();
            // For this enum, the result is "nwsysqueryexception".
            return enclosedIn.getSimpleName().toLowerCase();
        }
    }
}
