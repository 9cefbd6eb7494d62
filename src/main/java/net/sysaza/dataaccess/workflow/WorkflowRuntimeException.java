package net.sysaza.dataaccess.workflow;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An exception pertaining to the logic responding to runtime workflow related events.
 *
 */
public class WorkflowRuntimeException extends NwRuntimeException {

    /**
     * Generates a workflow runtime exception with the provided error code and formatting arguments.
     *
     * @param errorCode the error code for the error.
     * @param args for formatting the user-readable error message.
     */
    public WorkflowRuntimeException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        // The arguments are passed through unchanged for formatting the message tied to the error
        // code; a null array or null elements are accepted as declared.
        super(errorCode, args);
    }

    /**
     * Generates a workflow runtime exception with the provided cause, error code and formatting arguments.
     *
     * @param cause to initialize the cause with.
     * @param errorCode the error code for the error.
     * @param args for formatting the user-readable error message.
     */
    public WorkflowRuntimeException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        // Same as the constructor without a cause, but keeps the underlying throwable so the
        // original failure stays in the chain.
        super(cause, errorCode, args);
    }

    /**
     * The error codes for a workflow exception pertaining to the logic responding to runtime workflow related events.
     *
     */
    public enum ErrorCodeRuntime implements ErrorCodeBase {
        /**
         * Error when no Triggering User is found.
         */
        MISSING_INFO("WRE-101"),
        /**
         * Error in workflow name.
         */
        WORKFLOW_NAME("WRE-102"),
        /**
         * The field to parse is invalid or has a null value.
         */
        INVALID_FIELD_TO_PARSE("WRE-103"),
        /**
         * Improper nw id provided to find user.
         */
        ERROR_FINDING_USER_RECORD_FROM_ID("WRE-104"),
        /**
         * Improper user name provided to find user.
         */
        ERROR_FINDING_USER_RECORD_FROM_NAME("WRE-105"),
        /**
         * Error inserting entries to the Worklist Table.
         */
        WORKLIST_ERROR_INSERT("WRE-106"),
        /**
         * Too many nested transitions occurring in a workflow.
         */
        TOO_MANY_NESTED_TRANSITIONS("WRE-107"),
        /**
         * Error inserting a record to the specified workflow instance table.
         */
        ERROR_INSERTING_WF_INSTANCE_RECORD("WRE-108"),
        /**
         * Missing information to record an insert to the workflow instance.
         */
        MISSING_INFO_WHILE_INSERTING_INSTANCE_RECORD("WRE-109"),
        /**
         * Error in processing Approval Instance code.
         */
        APPROVAL_INSTANCE_NOT_INSERTED("WRE-110"),
        /**
         * Something went wrong in update query.
         */
        MULTIPLE_APPROVAL_INSTANCES_UPDATED("WRE-111"),
        /**
         * Parameters required for Approve/Reject not found.
         */
        INVALID_PARAMS("WRE-112"),
        /**
         * Error in queueing in business events the  logic block caller method.
         */
        ERROR_QUEUEING_BUSINESS_EVENT("WRE-113"),
        /**
         * No user found for the current nw id.
         */
        NO_USER_MATCHING_ID("WRE-202"),
        /**
         * Approval Instance type is not valid..
         */
        APPROVAL_INVALID_TYPE("WRE-203"),
        /**
         * Unable to parse arguments from given string.
         */
        GET_PARSED_STRING_WIN("WRE-204"),
        /**
         * Approval instance invalid input to query.
         */
        APPROVAL_INST_INVALID_INPUT("WRE-205"),
        /**
         * Approval Type data is invalid.
         */
        APPROVAL_TYPE_INVALID("WRE-206"),
        /**
         * User is neither requesting user nor approver.
         */
        USER_NOT_RECOGNIZED("WRE-207"),
        /**
         * No record in znw_users table.
         */
        ZNW_USERS_RECORD("WRE-301"),
        /**
         * No entry in directory table.
         */
        DIRECTORY_RECORD("WRE-302"),
        /**
         * No available approval primary supervisor.
         */
        NO_APPROVAL_PRIM_SUPERVISOR("WRE-303"),
        /**
         * No entry in transaction table.
         */
        NO_TRANSACTION_RECORD("WRE-304"),
        /**
         * No record in workflow orchestrating table.
         */
        ORCHESTRATING_RECORD_MISSING_INFO("WRE-400"),
        /**
         * Insertion not at initial state.
         */
        INSERT_NOT_AT_INIT_STATE_TYPE("WRE-500"),
        /**
         * Missing workflow name or table name when setting workflow initial state.
         */
        MISSING_WORKFLOW_NAME_OR_TABLE("WRE-501"),
        /**
         * No start node for workflow instance.
         */
        NO_NEW_INIT_TRANSITION("WRE-502"),
        /**
         * No start node for workflow instance with null workflow type parameter.
         */
        NO_NEW_INIT_TRANSITION_NULL_WF_TYPE("WRE-503"),
        /**
         * No production workflow for given table.
         */
        NO_PRODUCTION_WORKFLOW_FOR_TABLE("WRE-504"),
        /**
         * Invalid workflow state.
         */
        INVALID_WF_STATE_ON_INSERT("WRE-505"),
        /**
         * Empty reason while withdrawing approval request.
         */
        WITHDRAW_EMPTY_REASON("WRE-600"),
        /**
         * Empty requesting approval field.
         */
        WITHDRAW_EMPTY_REQUESTING_APPROVAL_FIELD("WRE-601"),
        /**
         * Record is completed now and cannot be withdrawn.
         */
        WITHDRAW_ALREADY_COMPLETED_STATUS("WRE-602"),
        /**
         * Approval type data is invalid
         */
        WITHDRAW_ALREADY_COMPLETED_APPROVAL_TYPE("WRE-603"),
        /**
         * Trying to withdraw from an automatic approval process.
         */
        WITHDRAW_AUTOMATIC_APPROVAL("WRE-604"),
        /**
         * Triggering user nw id for process approve/reject empty.
         */
        INVALID_PARAMS_PROCESS_APPROVE_REJECT("WRE-605"),
        /**
         * The approver has not been requested to respond.
         */
        NOTIFICATION_NO_NEED_TO_RESPOND("WRE-606"),
        /**
         * The record has already been processed at the last sign of life.
         */
        RECORD_ALREADY_PROCESSED("WRE-607"),
        /**
         * The user does not have a nw id associated.
         */
        NO_USER_NW_ID("WRE-608"),
        /**
         * Null approve and reject count value passed to set query.
         */
        NULL_APPROVE_REJECT_COUNT("WRE-609"),
        /**
         * The requesting approval field should be populated for this operation.
         */
        REQUESTING_APPROVAL_EMPTY("WRE-610"),
        /**
         * The table name is empty.
         */
        WORKFLOW_TABLE_EMPTY("WRE-611"),
        /**
         * No data table available for the input header table.
         */
        HD_NO_HEADER_TABLE_SPECIFIED("WRE-612"),
        /**
         * No triggering user found.
         */
        TRIGGERING_USER_EMPTY("WRE-613"),
        /**
         * No appriovalId specified.
         */
        APPROVAL_ID_EMPTY("WRE-614"),
        /**
         * The action is invalid.
         */
        ACTION_INVALID("WRE-615"),
        /**
         * The approver name is empty.
         */
        APPROVER_NAME_EMPTY("WRE-616"),
        /**
         * The requesitng user name is empty.
         */
        REQUESTING_USER_EMPTY("WRE-617"),
        /**
         * Trying to fetch a non existent approval record based on specified nw id.
         */
        FETCH_NON_EXISTENT_APPROVAL_RECORD("WRE-618"),
        /**
         * Failed to find any approval record.
         */
        FAILED_TO_FIND_APPROVAL_RECORD("WRE-619"),
        /**
         * The nw id of the worklist record is missing.
         */
        MISSING_WORKLIST_NW_ID("WRE-620"),
        /**
         * Worklist Record not found.
         */
        NO_WORKLIST_RECORD_FOUND("WRE-621"),
        /**
         * Worklist Record Not being updated.
         */
        WORKLIST_NOT_UPDATED("WRE-622"),
        /**
         * Trying to update more than one record in Worklist Table.
         */
        TRYING_TO_UPDATE_MORE_THAN_ONE_WORKLIST_RECORD("WRE-623"),
        /**
         * Missing Workflow Approval Id.
         */
        MISSING_WORKFLOW_APPROVAL_ID("WRE-624"),
        /**
         * Fetching an approval instance record which does not exist.
         */
        NO_APPROVAL_INSTANCE_RECORD_FOUND("WRE-625"),
        /**
         * The total approval request sent count could not be retrieved.
         */
        TOTAL_APPROVAL_REQUESTS_SENT_NULL("WRE-626"),
        /**
         * Invalid amount found during the process of finding total approval request sent to a particular user.
         */
        INVALID_APPROVAL_AMOUNT("WRE-627"),
        /**
         * No data found in the table.
         */
        NO_DATA_FOUND_IN_TABLE("WRE-628"),
        /**
         * Invalid mapping information record in the database.
         */
        INVALID_ZNW_WORKFLOW_INSTANCE("WRE-629"),
        /**
         * No transition found for the action.
         */
        NO_TRANSITION_FOR_ACTION("WRE-630"),
        /**
         * Approval Instance Record could not be updated.
         */
        APPROVAL_INSTANCE_RECORD_NOT_UPDATED("WRE-631"),
        /**
         * Invalid Action in action field string.
         */
        INVALID_ACTION("WRE-632"),
        /**
         * None of the supervisors are valid to approve the workflow record.
         */
        INFINITE_SUPERVISOR_SEARCH("WRE-633"),
        /**
         * No user matching specified username.
         */
        NO_USER_MATCHING_USERNAME("WRE-634"),
        /**
         * Only the requesting user can withdraw.
         */
        ONLY_REQUESTING_USER_CAN_WITHDRAW("WRE-635"),
        /**
         * Empty/Invalid triggering user nw id during withdraw.
         */
        EMPTY_TRIGGERING_USER_ID("WRE-636"),
        /**
         * Preventing self approvals.
         */
        PREVENT_SELF_APPROVAL("WRE-640"),
        /**
         * Preventing Approvals from the creator.
         */
        PREVENT_CREATOR_APPROVAL("WRE-641"),
        /**
         * Preventing Approvals from the modifiers.
         */
        PREVENT_MODIFIERS_APPROVAL("WRE-642"),
        /**
         * Auto-transition(s) failed; transitioning manually again.
         */
        INSTANT_AUTO_TRANSITION_FAILED("WRE-700"),
        /**
         * An error occured during the single auto approval (up-the-management-chain) process for given request.
         */
        SINGLE_AUTOMATIC_APPROVAL_FAILED("WRE-701"),
        /**
         * Failed to retrieve info regarding the server to which business rule request is sent.
         */
        SERVER_DETAILS_NULL("WRE-702"),
        /**
         * The table for the specified workflow type or the workflow type
         * name itself when looking it up by table is empty.
         */
        TYPE_WF_NAME_EMPTY("WRE-800"),
        /**
         * Thrown when a code operation on a workflow type got called that does not support
         * that combination somehow (often not set-up).
         */
        WF_TYPES_NOT_SUPPORTED("WRE-801"),
        /**
         * Thrown when a workflow type operator could not be
         * found, probably because it is missing on the code.
         */
        WF_TYPE_OPERATOR_MISSING("WRE-802"),
        /**
         * Thrown when the table name or workflow type name is missing while building the workflow cache.
         */
        WF_TYPE_WF_NAME_EMPTY_WHEN_BUILDING_CACHE("WRE-803"),
        /**
         * Thrown when the process of populating the cache fails to fetch the workflow table.
         */
        WF_TYPE_CACHE_ERROR_FETCHING_WF_TABLE("WRE-804");


        /**
         * The code string such as "WRE-101" doubles as the resource bundle key for the message, so
         * renaming it means the bundle entry must change too.
         */
        private final String value;
        /**
         * Always null because it is final and initialized here, so the constructor cannot set a
         * severity and every code reports a null severity.
         */
        private final ErrorLogSeverity errorLogSeverity = null;

        /**
         * Instantiates an error code with its corresponding bundle key.
         *
         * @param value of the resourceBundleKey.
         */
        ErrorCodeRuntime(String value) {
            // Each constant passes a distinct "WRE-" code; keeping them unique keeps the message
            // lookup unambiguous, since two constants sharing a value would resolve to the same
            // bundle text.
            this.value = value;
        }

        /**
         * Returns the resource bundle key of this error code.
         *
         * @return the resource bundle key.
         */
        public @NonNull String getResourceBundleKey() {
            // This is the same "WRE-" string given to the constructor, for example "WRE-107" for
            // TOO_MANY_NESTED_TRANSITIONS.
            return value;
        }

        /**
         * Derived by reflection instead of a literal, so it tracks the enclosing class name.
         */
        @Override
        public @NonNull String getErrorType() {
            // The error type is the lowercased simple name of the class that declares this enum,
            // so every code here reports "workflowruntimeexception"; moving the enum out of its
            // enclosing class would change that value, and a top-level enum would make the outer
            // getDeclaringClass call return null.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        /**
         * Returns null for every constant, so callers must handle a missing severity; there is no
         * per-code severity.
         */
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return this.errorLogSeverity;
        }
    }

}
