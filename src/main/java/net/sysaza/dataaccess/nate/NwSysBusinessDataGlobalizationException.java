/*
 * Defines the exception raised for business-data globalization failures, with a nested enum that
 * pairs each error code with its resource bundle key string. Each constant returns its key from
 * getResourceBundleKey, reports the shared INFO severity, and names its error type after the
 * enclosing exception class. The two constructors pass a code and message arguments, optionally
 * with a cause, straight to NwSysException.
 */
package net.sysaza.dataaccess.nate;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysBusinessDataGlobalizationException extends NwSysException {

    /**
     * Every error code returns this one value from getErrorLogSeverity, so changing it changes the
     * severity of all codes together.
     */
    protected static final ErrorLogSeverity ERROR_LOG_SEVERITY = ErrorLogSeverity.INFO;

    /**
     * Each constant's string, not its name, is what getResourceBundleKey returns; constants are
     * grouped by key prefix, for example BUSG, GLOB-VALID and PRIM-IND.
     */
    public enum ErrorCode implements ErrorCodeBase {
        EMPTY_VERSION_IN_TRANSLATION_OBJECT("BUSG-00000"),
        BASE_VERSION_CONFLICT("BUSG-00001"),
        NWID_EMPTY_APPLY_TO_LIVE_BUILDER("BUSG-00003"),
        TRANSLATION_IDS_DO_NOT_MATCH("BUSG-00004"),
        INVALID_DISPOSITION("BUSG-00005"),
        NWID_EMPTY_IN_CHILD_RECORD("BUSG-00006"),
        VERSION_EMPTY_IN_TRANSLATABLE_FIELD("BUSG-00007"),
        NWID_EMPTY_IN_INSERT_DOC("BUSG-00008"),
        TRANSLATION_RECORD_DOES_NOT_EXIST("BUSG-00009"),
        NWID_EMPTY_BUILDER("BUSG-00010"),
        OLD_TRANSLATION_ID_EMPTY_IN_TRANSLATABLE_FIELD_CONSTRUCTOR("BUSG-00011"),
        NEW_TRANSLATION_ID_EMPTY_IN_TRANSLATABLE_FIELD_CONSTRUCTOR("BUSG-00012"),
        TABLE_EMPTY_IN_TRANSLATABLE_FIELD_CONSTRUCTOR("BUSG-00013"),
        TABLE_NWID_EMPTY_IN_TRANSLATABLE_FIELD_CONSTRUCTOR("BUSG-00014"),
        TABLE_FIELD_EMPTY_IN_TRANSLATABLE_FIELD_CONSTRUCTOR("BUSG-00015"),
        VALUE_EMPTY_IN_TRANSLATABLE_FIELD_CONSTRUCTOR("BUSG-00016"),
        SOURCE_LANG_EMPTY_IN_TRANSLATABLE_FIELD_CONSTRUCTOR("BUSG-00017"),
        VERSION_EMPTY_IN_GET_VERSION("BUSG-00018"),
        SET_PARENT_DOC_CALLED_TWICE("BUSG-00019"),
        NO_TRANSLATION_RECORD("BUSG-00020"),
        VERSION_IS_EMPTY("BUSG-00021"),
        DISPOSITION_IS_NULL("BUSG-00022"),
        TRANSLATION_VALUE_IS_EMPTY("BUSG-00023"),
        TRANS_TEXT_NOT_DOCUMENT("BUSG-00024"),
        ERROR_AUTO_TRANSLATING_RECORD("BUSG-00025"),
        MISSING_DATA_IN_TRANSLATION_RECORD("BUSG-00026"),
        INVALID_TABLE_TYPE_FOR_TRANSLATION("BUSG-00027"),

        TRANSLATION_VALUE_NULL("BUSG-01000"),
        INVALID_PARAMETER_TYPE("BUSG-01001"),


        TRANSLATION_TABLE_TYPE_NOT_SUPPORTED("TRANS-TABLE-00001"),

        //GLOBALIZATION VALIDATION
        CANNOT_CONVERT_SUBTABLE_FIELD_TO_TRANSLATABLE_TEXT("GLOB-VALID-00001"),
        CANNOT_CONVERT_NON_TEXT_DATA_ITEM_TO_TRANSLATABLE_TEXT("GLOB-VALID-00002"),
        CANNOT_CONVERT_DATA_ITEM_THAT_DOES_NOT_OCCUR_IN_BASE_LIFECYCLE("GLOB-VALID-00003"),
        DETECTED_UNEXPECTED_TABLE_USAGES("GLOB-VALID-00004"),
        CANNOT_CONVERT_SECURITY_FILTER_FIELD("GLOB-VALID-00005"),
        CANNOT_CONVERT_PRIMARY_SEARCH_FIELD("GLOB-VALID-00006"),
        CANNOT_CONVERT_INCOMPATIBLE_FORMATS("GLOB-VALID-00007"),
        CANNOT_CONVERT_WORKFLOW_TYPE("GLOB-VALID-00008"),
        CANNOT_CONVERT_UNIQUE_INDEX("GLOB-VALID-00009"),
        CANNOT_CONVERT_JOIN_FIELD("GLOB-VALID-00010"),
        CANNOT_CONVERT_DATA_MAPPER("GLOB-VALID-00011"),

        //GLOBALIZATION SEARCH
        GLOBALIZATION_FOUND_TABLE_WITH_MAIN_SUBTABLE_WITH_DATA_MAPPER("GLOB-SEARCH-00001"),

        /** prim index global items*/
        INVALID_SORT_ORDER("PRIM-IND-00001"),
        /** Could not find Table For the App */
        COULD_NOT_FIND_TABLE_FOR_APP("PRIM-IND-00002"),
            /**
             * This lone semicolon ends the constant list; Java requires it because a field, a
             * constructor and methods follow inside the enum.
             */
            ;

        /**
         * Set once per constant by the enum constructor and only read back by
         * getResourceBundleKey.
         */
        private String value;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return ERROR_LOG_SEVERITY;
        }

        @Override
        public @NonNull String getErrorType() {
            // No constant has its own body, so getDeclaringClass on any constant yields ErrorCode,
            // and ErrorCode's declaring class is this exception; every code therefore returns
            // "nwsysbusinessdataglobalizationexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /** @see NwSysException#NwSysException(ErrorCodeBase, String...) */
    public NwSysBusinessDataGlobalizationException(ErrorCode errorCode, @Nullable String... args) {
        // The args varargs are forwarded unchanged; the annotation allows null elements, and
        // whatever happens to them is decided by NwSysException.
        super(errorCode, args);
    }

    /** @see NwSysException#NwSysException(Throwable, ErrorCodeBase, String...) */
    public NwSysBusinessDataGlobalizationException(@NonNull Throwable cause, NwSysBusinessDataGlobalizationException.ErrorCode errorCode, @Nullable String... args) {
        // Same as the constructor above, but the cause is handed on as well, so the original
        // failure stays attached to this exception.
        super(cause, errorCode, args);
    }
}
