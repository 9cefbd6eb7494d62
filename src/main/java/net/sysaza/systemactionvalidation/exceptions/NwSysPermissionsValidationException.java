/*
 * Defines the exception for permission-definition validation failures and its nested ErrorCode
 * enum of resource-bundle keys. A caller picks an ErrorCode constant, adds optional string
 * arguments and optionally a cause, and each constructor forwards them unchanged to
 * NwSysException. Each code reports its key, a severity and an error type taken from the outer
 * class name.
 */
package net.sysaza.systemactionvalidation.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysPermissionsValidationException extends NwSysException {
    /**
     * ErrorCode.getErrorLogSeverity below does not read this constant and returns only the
     * per-constant value; the table and tenant exceptions in this package instead fall back to
     * their own class constant.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /**
     * Each constant's string is its resource-bundle key. Most keys are PVD followed by five
     * digits, but a few use a descriptive suffix such as PVD-WorkflowDefinitionDNE, so code
     * reading keys cannot assume they are numeric.
     */
    public enum ErrorCode implements ErrorCodeBase {
        TABLE_LOOKUP_DNE("PVD-00000"),
        RELATED_TABLE_FILTER_FIELD_DNE("PVD-00001"),
        FILTER_FIELD_DNE("PVD-00002"),
        TABLE_LOOKUP_FILTER_FIELD_DNE("PVD-00003"),
        ROW_BOTH_NULL("PVD-00004"),
        ROW_BOTH_PRESENT("PVD-00005"),
        AND_RULE_MISSING_FILTER_FIELD("PVD-00006"),
        MISSING_FROM_AND_TO("PVD-00007"),
        FROM_AND_TO_MISMATCH("PVD-00008"),

        TABLE_LOOKUP_DNE_ON_TABLE("PVD-00009"),
        MULTI_SELECT_VALS_NOT_EQUAL("PVD-00010"),
        REFERENCED_TABLE_DNE("PVD-00011"),
        MISSING_FILTER_VALUE("PVD-00012"),
        ROW_SEC_GROUP_TABLE_SG("PVD-00013"),
        ROW_SEC_GROUP_RUID("PVD-00014"),
        ROW_SEC_GROUP_AND("PVD-00015"),
        ROW_SEC_ON_EXTENSION_TABLE("PVD-00016"),
        REFERENCED_TABLE_DNE_UNKNOWN_CAUSE("PVD-00017"),
        FILTER_VALUE_IS_INVALID_LOOKUP_VALUE("PVD-00018"),

        APP_SETTING_FIELDS_NULL("PVD-00020"),
        APP_SETTINGS_BOTH_PRESENT("PVD-00021"),
        APP_BOTH_NULL("PVD-00022"),
        APP_BOTH_PRESENT("PVD-00023"),

        LB_BOTH_NULL("PVD-00040"),
        LB_BOTH_PRESENT("PVD-00041"),

        SYS_ACTION_BOTH_NULL("PVD-00042"),
        SYS_ACTION_BOTH_PRESENT("PVD-00043"),
        GEN_SYS_ACTION_TABLE_SG_PRESENT("PVD-00044"),


        FIELD_SEC_PROFILE_NULL("PVD-00050"),
        RESTRICTED_FIELD_ON_EXT("PVD-00051"),
        FIELD_SEC_TABLE_DNE("PVD-00052"),

        WF_DATA_SEC_NULL("PVD-00060"),
        WF_DATA_SEC_ON_EXTENSION_TABLE("PVD-00061"),
        WF_DATA_PROFILE_DNE("PVD-00062"),
        WF_REST_FIELDS_PROFILE_DNE("PVD-00063"),

        WF_DEFINITION_DNE("PVD-WorkflowDefinitionDNE"),
        WF_DEFINITION_INVALID("PVD-WorkflowDefinitionInvalid"),

        WF_TRANSITION_SEC_NULL("PVD-00070"),
        WF_TRANSITION_SEC_ON_EXT_TABLE("PVD-00071"),

        ORG_SEC_BOTH_NULL("PVD-00080"),
        ORG_SEC_BOTH_NOT_NULL("PVD-00081"),
        USER_ORG_AND_ORG_UNIT("PVD-00082"),
        ORG_SEC_ON_EXTENSION_TABLE("PVD-00083"),

        ROW_SECURITY_UNABLE_TO_LOAD_LOOKUP_KEYS("PVD-00200"),
        ROW_SECURITY_DATA_ITEM_VALUE_NULL("PVD-00201"),
        ROW_SECURITY_UNSUPPORTED_SYSTEM_VALUE("PVD-UnsupportedSystemValue");

        private String value;
        /**
         * Only the two-argument constructor sets this. Every constant declared above uses the
         * one-argument form, so it stays null for all of them.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        /**
         * Lets a constant give its own severity. None of the constants declared above calls this
         * form.
         */
        ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        /**
         * Returns the constant's own field as it is, with no class-level default. With the
         * declarations above, this yields null for every code.
         */
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // On a constant, getDeclaringClass gives the ErrorCode enum, and that enum's declaring
            // class is the outer exception. So every code here reports
            // nwsyspermissionsvalidationexception.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * The code and the arguments go to NwSysException unchanged and in order. A null or empty
     * varargs array is passed through as it is.
     */
    public NwSysPermissionsValidationException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwSysPermissionsValidationException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * The displayCausedBy flag is forwarded as given. This class gives it no meaning of its own.
     */
    public NwSysPermissionsValidationException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
