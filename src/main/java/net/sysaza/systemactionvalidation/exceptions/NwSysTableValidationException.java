/*
 * Defines the exception for table-schema validation failures and its nested ErrorCode enum of
 * resource-bundle keys. A caller throws it with one ErrorCode constant and optional string
 * arguments, and can add a cause together with a displayCausedBy flag. Both constructors hand
 * everything straight to NwSysException. Each code's severity falls back to the class-level ERROR,
 * and its error type comes from the outer class name.
 */
package net.sysaza.systemactionvalidation.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysTableValidationException extends NwSysException {
    /**
     * This is the default severity returned by ErrorCode.getErrorLogSeverity whenever a constant
     * has no severity of its own.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

    /**
     * Keys are grouped in numeric bands by concern: 001xx for action blocks, triggers, lookups,
     * type-ahead, indexes and related settings, 002xx for header/detail and extension tables,
     * 003xx for joins and localization, 004xx for cache names and 00500 for record notes. A new
     * code should go in its matching band.
     */
    public enum ErrorCode implements ErrorCodeBase {
        INVALID_TABLE_SCHEMA("TBL-00001"),
        INVALID_USER_CONTEXT("TBL-00002"),
        NO_TABLE_TYPE("TBL-00003"),
        DATA_ITEM_DOES_NOT_EXIST("TBL-00004"),
        SUBTABLE_IS_TABLE_LOOKUP_FIELD("TBL-00005"),
        DATA_ITEM_GROUP_AS_TLU_FIELD("TBL-00006"),
        /**
         * Some keys, such as this one, use a descriptive suffix instead of a number. Resource
         * bundles must contain the key exactly as written.
         */
        DUPLICATE_FIELDS("TBL-DuplicateFields"),
        ENTRY_WITH_NO_FIELD("TBL-00010"),
        SUBTABLE_DATA_ITEM_INVALID_CATEGORY("TBL-00011"),

        DUPLICATE_FIELD_IN_GROUPS("TBL-00020"),
        DUPLICATE_FIELD_FROM_GROUP("TBL-00021"),

        ACTION_BLOCK_MISSING_LOGIC_BLOCK("TBL-00100"),
        ACTION_BLOCK_MISSING_ACTION("TBL-00101"),
        ACTION_BLOCK_DOES_NOT_EXIST("TBL-00102"),
        ACTION_BLOCK_NOT_BUILT_ON_TABLE("TBL-00103"),
        ACTION_BLOCK_CANNOT_BE_BACKGROUND("TBL-ActionBlockCannotBeBG"),

        TRIGGER_MISSING_TRIGGER("TBL-00110"),
        TRIGGER_DOES_NOT_EXIST("TBL-00111"),
        TRIGGER_ON_HEADER_DETAIL("TBL-00112"),

        DEP_LOOKUP_MISSING_FIELD("TBL-00120"),
        DEP_LOOKUP_NOT_IN_FIELDS("TBL-00121"),
        DEP_LOOKUP_NOT_A_LIST_LOOKUP("TBL-00122"),

        FILTER_LOOKUP_MISSING_FIELD("TBL-00130"),
        FILTER_LOOKUP_NOT_IN_FIELDS("TBL-00131"),
        DUPLICATE_FILTERED_TABLE_LOOKUP("TBL-00132"),
        FILTERED_TABLE_LOOKUP_NO_RELATED("TBL-00133"),

        TYPE_AHEAD_NOT_IN_FIELDS("TBL-00140"),
        TYPE_AHEAD_SECOND_NOT_IN_FIELDS("TBL-00141"),
        TYPE_AHEAD_THIRD_NOT_IN_FIELDS("TBL-00142"),
        TYPE_AHEAD_TRANSLATABLE_TEXT("TBL-00143"),

        INTERNAL_SEQ_REQUIRED("TBL-00150"),

        DEFAULT_APP_DOES_NOT_EXIST("TBL-00160"),
        DEFAULT_APP_NOT_OVER_TABLE("TBL-00161"),

        SUB_COMMON_MISSING_SUB_LIST("TBL-00170"),
        SUB_COMMON_LIST_NOT_IN_FIELDS("TBL-00171"),
        SUB_COMMON_LIST_NOT_SUBTABLE("TBL-00172"),
        SUB_COMMON_MISSING_HEADER("TBL-00173"),
        SUB_COMMON_HEADER_NOT_IN_FIELDS("TBL-00174"),
        SUB_COMMON_MISSING_DETAIL("TBL-00175"),
        SUB_COMMON_DETAIL_NOT_IN_LIST("TBL-00176"),

        CUSTOM_SETTINGS_FIELD_NOT_IN_FIELDS("TBL-00180"),

        INDEX_FIELD_NO_INDEX_FIELDS("TBL-00190"),
        INDEX_FIELD_NO_INDEXES("TBL-00191"),
        INDEX_FIELD_MISSING_INDEX_ID("TBL-00192"),
        INDEX_FIELD_MISSING_FIELD("TBL-00193"),
        INDEX_FIELD_FIELD_NOT_IN_FIELDS("TBL-00194"),
        INDEX_FIELD_NO_MATCHING_INDEX_ID("TBL-00195"),
        INDEXES_MISSING_INDEX_ID("TBL-00196"),
        INDEXES_NO_MATCHING_FIELD_INDEX("TBL-00197"),
        INDEX_FIELD_INVALID("TBL-IndexFieldInvalid"),
        INDEX_INVALID_DATA_ITEM_TYPE("TBL-INDEX_INVALID_DATA_ITEM_TYPE"),

        HEADER_DETAIL_HAS_NO_HEADER("TBL-00200"),
        HEADER_DETAIL_HAS_NO_DETAIL("TBL-00201"),
        HEADER_DETAIL_INVALID_HEADER_TYPE("TBL-00202"),
        HEADER_DETAIL_INVALID_DETAIL_TYPE("TBL-00203"),
        HEADER_DETAIL_DUPLICATE_TABLE("TBL-00204"),
        HEADER_USED_IN_OTHER_HD("TBL-00205"),
        DETAIL_USED_IN_OTHER_HD("TBL-00206"),

        HD_COMMON_FIELD_MISSING_HEADER("TBL-00210"),
        HD_COMMON_FIELD_MISSING_DETAIL("TBL-00211"),
        HD_COMMON_FIELD_NOT_IN_HEADER("TBL-00212"),
        HD_COMMON_FIELD_NOT_IN_DETAIL("TBL-00213"),

        EXTENSION_MISSING_BASE_TABLE("TBL-00250"),
        EXTENSION_DI_ALREADY_IN_USE("TBL-00251"),
        EXTENSION_INVALID_BASE_TABLE("TBL-00252"),
        EXTENSION_INVALID_BASE_SCHEMA_TYPE("TBL-00253"),

        EXTENSION_INVALID_EXT_SCHEMA_TYPE("TBL-00254"),
        EXTENSION_SCHEMA_CATEGORY_MISMATCH("TBL-00255"),
        EXTENSION_BASE_SPECIFIED_FOR_NON_EXT("TBL-00256"),
        EXTENSION_DUPLICATE_DATA_ITEM("TBL-00257"),
        EXTENSION_DATA_ITEM_NAMESPACE("TBL-00258"),
        EXTENSION_EXT_TABLE_NOT_NAMESPACED("TBL-00259"),
        EXTENSION_ACTION_BLOCK_DEFINED("TBL-00260"),
        EXTENSION_INVALID_BASE_TABLE_FAMILY("TBL-00261"),
        EXTENSION_INVALID_BASE_TABLE_CATEGORY("TBL-00262"),
        EXTENSION_INDEX_ID_NOT_NAMESPACED("TBL-00263"),

        JOIN_NO_PRIMARY_TABLE("TBL-00301"),
        JOIN_NO_SECONDARY_TABLE("TBL-00302"),
        JOIN_FIELD_INVALID("TBL-JoinFieldInvalid"),
        JOIN_FIELD_EMPTY("TBL-EmptyJoinField"),

        LOCALIZABLE_TABLE_IS_EXTENSION("TBL-00350"),
        LOCALIZATION_TABLE_IS_EXTENSION("TBL-00351"),
        LOCALIZABLE_TABLE_IS_LOCALIZATION("TBL-00352"),
        LOCALIZATION_TABLE_MISSING_BASE_TABLE("TBL-00353"),
        LOCALIZABLE_TABLE_INVALID_TYPE("TBL-00354"),
        LOCALIZATION_BASE_TABLE_NOT_LOCALIZABLE("TBL-00355"),
        LOCALIZABLE_TABLE_MISSING_COUNTRY_CODE_SUBTABLE("TBL-00356"),
        COUNTRY_CODE_SUBTABLE_ENTRY_NOT_ON_LOC_TABLE("TBL-00357"),
        COUNTRY_CODE_SUBTABLE_ENTRY_NOT_TABLE_LOOKUP("TBL-00358"),

        CACHE_NAME_FIELD_NOT_SPECIFIED("TBL-00400"),
        CACHE_NAME_FIELD_NOT_IN_TABLE("TBL-00401"),
        INVALID_ALLOW_RECORD_NOTES("TBL-00500");

        private String value;
        /**
         * No constructor in this enum assigns this field, so it stays null for every constant.
         * getErrorLogSeverity therefore always takes the class-level fallback.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            // The enum's declaring class is the outer exception, so each code reports
            // nwsystablevalidationexception.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // The per-constant value wins when it is set; otherwise the class constant is used.
            // For example, DUPLICATE_FIELDS has a null field, so this returns ERROR.
            return errorLogSeverity == null ? NwSysTableValidationException.errorLogSeverity : errorLogSeverity;
        }
    }

    /**
     * The code and the arguments go to NwSysException unchanged. Passing no arguments gives an
     * empty varargs array.
     */
    public NwSysTableValidationException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * Here a cause always comes with an explicit displayCausedBy flag, because no constructor in
     * this class takes only a cause and a code.
     */
    public NwSysTableValidationException(Throwable cause, boolean displayCausedBy, ErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
