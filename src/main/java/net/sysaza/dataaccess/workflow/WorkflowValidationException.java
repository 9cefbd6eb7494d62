/*
 * Signals a workflow definition that fails validation, carrying one ErrorCode plus string
 * arguments to NwException. The nested enum gives NwException, through ErrorCodeBase, a resource
 * bundle key, a log severity and an error type for each code. The three constructors differ only
 * in whether a cause and the displayCausedBy flag are passed along.
 */
package net.sysaza.dataaccess.workflow;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class WorkflowValidationException extends NwException {

    /**
     * Class-wide default severity, returned for every ErrorCode whose own severity is null.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

    /**
     * Codes are grouped by hundreds: general definition checks in 0xx, decision checks in 1xx and
     * ORCH_ checks in 2xx; each value is a bundle key, so two codes with the same value would
     * share one message.
     */
    public enum ErrorCode implements ErrorCodeBase {
        FAMILY_MISMATCH("WFVE-001"),
        MISSING_TOSTATETYPE("WFVE-002"),
        MISSING_FROMSTATETYPE("WFVE-003"),
        MISSING_NEWINIT("WFVE-004"),
        MISSING_ACTION_DETAIL("WFVE-005"),
        MISSING_EFFECTIVE_DATE_DI("WFVE-006"),
        MISSING_EFFECTIVE_TABLE_LOOKUP("WFVE-007"),
        MISSING_EFFECTIVE_TYPE_DI("WFVE-008"),
        MISSING_TOSTATE("WFVE-009"),
        MISSING_LB_CONDITION("WFVE-011"),
        LB_WF_CONDITION("WFVE-012"),
        LB_SUPPRESS_ERRORS_UNNECESSARY("WFVE-013"),
        LB_TRANSITIONS_DIFFERENT_DURATIONS("WFVE-014"),
        DECISION_TRANSITIONS_DIFFERENT_DURATIONS("WFVE-015"),
        MULTIPLE_LBS_SAME_SEQUENCE("WFVE-016"),
        REJECT_AUTO("WFVE-021"),
        APPROVE_AUTO("WFVE-022"),
        APPROVE_PENDING("WFVE-023"),
        APPROVE_NOTIF("WFVE-024"),
        EXT_TABLE("WFVE-031"),
        REQUIRED_SEQUENCE_MISSING_WORKFLOW_TYPE("WFVE-041"),
        UNREACHABLE_STATE("WFVE-042"),
        TOO_MANY_WORKFLOW_STATES("WFVE-043"),
        MISSING_REQUIRED_FIELD("WFVE-044"),
        REQUIRED_FIELD_DOESNT_MATCH("WFVE-045"),
        REQUIRED_EDGE_MISSING("WFVE-046"),
        CANT_READ_RULES_FILE("WFVE-047"),
        EMPTY_USER_LIST("WFVE-048"),
        REQUIRED_SEQUENCE_MISSING_ALL_TYPES("WFVE-049"),
        INFINITE_LOOP("WFVE-050"),
        WORKFLOW_TABLE_NOT_TENANT("WFVE-051"),
        UNABLE_TO_QUERY_WF_DEF("WFVE-053"),
        WORKFLOW_TYPE_NOT_VALID("WFVE-054"),
        DECISION_RECORD_NOT_FOUND("WFVE-101"),
        DECISION_BUILT_OVER_DIFFERENT_TABLE("WFVE-102"),
        DECISION_IS_WRONG_TYPE("WFVE-103"),
        DECISION_OUTPUT_EMPTY_FOR_DECISION_CONDITION("WFVE-104"),
        INVALID_DECISION_ACTION_FOUND("WFVE-105"),
        EMPTY_DECISION_WORKFLOW_TRANSITION_KEY_FOUND("WFVE-106"),
        DECISION_OUTPUT_NOT_FOUND("WFVE-107"),
        DECISION_AND_CONDITIONAL_LB_SPECIFIED("WFVE-108"),
        DECISION_SPECIFIED_BUT_CONDITION_IS_WRONG("WFVE-109"),
        CONDITION_CHOSEN_BY_DECISION_MISSING_DECISION("WFVE-110"),
        DECISION_OUTPUT_DEFINED_BUT_MISSING_DECISION("WFVE-111"),
        WORKFLOW_TRANSITION_DECISION_RULE_HAS_NO_RULE("WFVE-112"),
        ORCH_SAME_TABLE_AND_DATA_ITEM("WFVE-201"),
        ORCH_PRECEDENCE_INVALID("WFVE-202");

        private String value;
        /**
         * The enum constructor sets only value, so this stays null and getErrorLogSeverity falls
         * back to the class default ERROR.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? WorkflowValidationException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // An ErrorCode constant's declaring class is ErrorCode, whose declaring class is
            // WorkflowValidationException, so every code reports the type
            // "workflowvalidationexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * The code and args go to NwException unchanged; args may be empty.
     */
    public WorkflowValidationException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public WorkflowValidationException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * displayCausedBy is passed to NwException as given, and its effect is decided there.
     */
    public WorkflowValidationException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
