/*
 * Defines the workflow package's exception type and the enum of its error codes. Each constant
 * carries a key of the form WNW-nnnn, grouped under a comment naming the component that raises it.
 * The two constructors pass the code, an optional cause and the string arguments straight to
 * NwException. getErrorType derives one type name from the enclosing exception class rather than
 * from the constant, so every code here reports the same type.
 */
package net.sysaza.dataaccess.workflow;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The constructors accept any ErrorCodeBase, not only ErrorCodeWorkflowNw, so a code from another
 * enum can also be raised through this type.
 */
public class WorkflowNwException extends NwException {

  //@formatter:off
    public static enum ErrorCodeWorkflowNw implements net.sysaza.utilities.exceptions.ErrorCodeBase {
        //WorkflowApprovalManager
        APPROVAL_CONTENT_EMPTY("WNW-1000"),
        EMPTY_REQUESTINGAPPROVALUSERID("WNW-1001"),
        INVALID_INPUTS_WORKLIST_TABLE("WNW-1002"),
        MISSING_APPROVAL_ID("WNW-1003"),
        INFO_MISSING_ZNWWORKFLOWINSTANCE("WNW-1004"),
        MISSING_DASH_BRACKET("WNW-1005"),
        MISSING_STAR_BRACKET("WNW-1006"),
        FETCHING_APPROVAL_RECORD("WNW-1007"),
        DIRECTORY_FETCH_FAILED("WNW-1008"),
        NO_WORKFLOW_RECORD_FROM_APPROVAL("WNW-1009"),

        //WorkflowMigrationUtilities
        UTILITY_CLASS_INSTANTIATED("WNW-1100"),
        CANNOT_INSTANTIATE_CLASS("WNW-1101"),

        //WorkflowApprovalEngine
        INVALID_APPROVAL_TYPE("WNW-1200"),
        INVALID_WORKFLOW_TABLE("WNW-1201"),
        EMPTY_APPROVAL_TYPE("WNW-1202"),
        EMPTY_APPLICATION("WNW-1203"),
        DECISION_TYPE_APPROVAL("WNW-1204"),
        EMPTY_DECISION("WNW-1205"),
        DECISION_INVALID_TABLE("WNW-1206"),
        WORKFLOW_DEFINITION_EMPTY("WNW-1207"),
        APPROVAL_BUSINESS_EVENT_AMBIGUOUS_PAYLOADS("WNW-1208"),

        //WorkflowUpdaterHelper
        NULL_NWCTX("WNW-2001"),
        INCONNECTION_NULL("WNW-2002"),
        INCURRENTRECORD_NULL("WNW-2003"),
        INTABLE_EMPTY("WNW-2004"),
        ZNWWORKFLOWINSTANCE_EMPTY("WNW-2005"),
        NWID_MISSING("WNW-2006"),
        NO_MATCHING_WF_DEF("WNW-2007"),
        CANNOT_CREATE_UTIL_CLASS("WNW-2008"),

        //WorkflowDecisionConditionTrigger
        EMPTY_USE_NATE_CONTAINER("WNW-2500"),
        EMPTY_LOGIC_BLOCK("WNW-2501"),
        EMPTY_CURRENTTRANSACTIONRECORD("WNW-2502"),
        EMPTY_TABLE("WNW-2503"),
        WCOND_NWCTX_NULL("WNW-2504"),
        WCOND_ZNWWORK_INSTANCE_NULL("WNW-2505"),
        TRIGGER_TYPE_EMPTY("WNW-2506"),
        MISSING_INFO_BUILD("WNW-2507"),
        NO_FAILURE_CONDITION("WNW-2508"),
        INSTANT_DURATION_TIMES("WNW-2509"),
        
        //DeleteTriggeredTransitions Utility
        D_MISSING_INFO("WNW-3000"),
        
        //InsertTriggeredTransitions Utility
        I_TABLE_EMPTY("WNW-3200"),
        I_TRXN_NWID_EMPTY("WNW-3201"),
        I_NWCTX_NULL("WNW-3202"),
        I_CONN_NULL("WNW-3203"),
        I_MISSING_INFO("WNW-3204"),
        I_ERROR_CREATING_BDM("WNW-3205"),
        
        //WorkflowMigrationWorkflowEngine
        HEADER_DETAIL_NOT_SPEC("WNW-4000"),
        NO_RECORD_MATCHING_QUERY("WNW-4001"),
        INVALID_DETAIL_TABLE("WNW-4002"),
        ERROR_DURING_MIGRATION("WNW-4003"),
        ERROR_CONNECTION("WNW-4004"),
        MIGRATION_NULL_NWCTX("WNW-4005"),
        MIGRATION_NULL_NWID("WNW-4006"),
        MIGRATION_WORKFLOW_MAPPING("WNW-4007"),
        NO_ZNWDEFAULT("WNW-4008"),
        MIGRATION_INVALID_DOC("WNW-4009"),
        MIGRATION_INVALID_RECORD("WNW-4010"),
        PROCESSDETAILSLIMING_ERROR("WNW-4011"),
        PROCESSDETAILSLIMING_ERROR_2("WNW-4012"),
        ERROR_QUERYING_TABLE("WNW-4013"),
        INVALID_WF_MIGRATION("WNW-4014"),
        MIG_ERROR_QUERYING_TABLE("WNW-4015"),
        EMPTY_WORKFLOW_NAME("WNW-4016"),
        EMPTY_WORKFLOW_STATE_LOOKUP("WNW-4017"),
        EMPTY_WORKFLOW_STATE_TYPE_LOOKUP("WNW-4018"),
        EMPTY_WORKFLOW_TABLE("WNW-4019"),
        
        //WorkflowUpdateProcessor
        UP_TABLE_EMPTY("WNW-5000"),
        UP_TRANSACTION_NWID_EMPTY("WNW-5001"),
        UP_NWCTX_NULL("WNW-5002"),
        UP_CONN_NULL("WNW-5003"),
        UP_TRIGGER_TYPE_EMPTY("WNW-5004"),
        /**
         * Key WNW-5005 is not used by any constant in this block, so keys within a block are not
         * consecutive and a new key cannot be derived by counting constants. The enum does not
         * reject two constants with the same string, so check existing keys before adding one.
         */
        UP_MISSING_INFO("WNW-5006"),
        UP_ERROR_CREATING_BDM("WNW-5007"),
        UP_NOT_RETRIEVE_RECORD("WNW-5008"),
        UP_NO_WI_RECORD("WNW-5009"),
        UP_INVALID_WORKF_TRANS("WNW-5010"),
        UP_INVALID_DETAIL_TABLE("WNW-5011"),
        
        //WorkflowUtilities
        UTIL_DEFAULT_WF("WNW-6000"),
        UTIL_CANNOT_CREATE_OBJ("WNW-6001"),
        UTIL_HD_NO_HD("WNW-6003"),
        UTIL_STATE_OR_TYPE_EMPTY("WNW-6005"),
        UTIL_INVALID_PARAMS_GET_INFO("WNW-6008"),
        UTIL_INVALID_JOIN_TABLE("WNW-6009"),
        UTIL_ERROR_HD_TABLE("WNW-6010"),
        UTIL_ERROR_DETAIL_HD("WNW-6011"),
        UTIL_MISSING_STATE_OR_LOOK("WNW-6012"),
        UTIL_ERROR_BDM_TABLE("WNW-6013"),
        UTIL_MISSING_WF_TYPE("WNW-6016"),
        UTIL_NWCTX_NULL("WNW-6018"),
        UTIL_INVALID_PARAMS_GETWF("WNW-6019"),
        UTIL_MISSING_WF_NAME("WNW-6020"),
        UTIL_INVALID_HD("WNW-6021"),
        UTIL_INVALID_INPUTS_STRIP_OUT("WNW-6022"),
        UTIL_INVALID_INPUTS_WF_ENGINE("WNW-6023"),
        UTIL_NO_RECORD_MATCHING_NWID("WNW-6024"),
        UTIL_NO_NW_HEADER_ID("WNW-6025"),
        UTIL_BDM_NULL_HEADER_RECORD("WNW-6026"),
        UTIL_INVALID_HEADER_TABLE("WNW-6027"),
        UTIL_NO_RECORD_NWID("WNW-6028"),
        UTIL_INVALID_INPUTS_REMOVE_LB("WNW-6029"),
        UTIL_EFFECTIVE_DATE("WNW-6030"),
        UTIL_TRANSACTION_NOT_UPDATED("WNW-6031"),
        UTIL_NWCTX_NULL_CREATE_SHARE("WNW-6032"),
        UTIL_TRANS_ID_EMPTY_SHARE("WNW-6033"),
        UTIL_APP_NAME_EMPTY_CREATE_SHARE("WNW-6034"),
        UTIL_ERROR_INSERTING_TO_SHAREABLE("WNW-6035"),
        
        //WorkflowEngine
        //WorkflowDecisionCondition
        DECISION_AND_LB_CONDITION("WNW-6500"),
        /**
         * The DECISION_ codes use the 6500 range under the WorkflowDecisionCondition heading; the
         * WorkflowEngine heading just above has no constants of its own.
         */
        DECISION_CONDITION_PROCESSOR_MISSING_INFO("WNW-6501"),
        DECISION_WRONG_ACTION_FOUND("WNW-6502"),
        DECISION_OUTPUT_NOT_ON_WORKFLOW_DEF("WNW-6503"),
        DECISION_NO_ACTION_FOUND("WNW-6504"),
        
        // Workflow User Service
        USERID_EMPTY("WNW-9000"),

        //WorkflowOperations
        WORKFLOW_OPERATIONS("WNW-9001"),

        //Workflow configuration
        LOAD_CONFIG_FAILED("WNW-9002"),
        
        //WorkflowTriggeredTransitions
        NO_VALID_TRANSITIONS("WNW-9003")
        ;
        //@formatter:on

    private String value;
    /**
     * This field is only initialised here and is never assigned elsewhere in the enum, so
     * getErrorLogSeverity returns null for every constant.
     */
    private ErrorLogSeverity errorLogSeverity = null;

    /**
     * The literal given in each constant declaration is stored here and returned unchanged by
     * getResourceBundleKey; nothing checks its format or uniqueness.
     */
    private ErrorCodeWorkflowNw(final String value) {
      this.value = value;
    }

    public @NonNull String getResourceBundleKey() {
      return value;
    }

    @Override
    public @NonNull String getErrorType() {
      // The first getDeclaringClass yields the enum type ErrorCodeWorkflowNw, and the second
      // yields the class it is nested in. For any constant, such as MISSING_APPROVAL_ID, the
      // result is therefore WorkflowNwException lowered to workflownwexception. If the enum were
      // top-level, the second call would return null and getSimpleName would throw.
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      return errorLogSeverity;
    }

  }

  /**
   * Create a WorkflowNwException.
   *
   * @param errorCode the error code
   * @param args the arguments
   */
  public WorkflowNwException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
    // Forwards unchanged; if args are omitted, Java passes an empty array.
    super(errorCode, args);
  }

  /**
   * Create a caused WorkflowNwException.
   *
   * @param cause the cause throwable
   * @param displayCausedBy if true the causedBy message and stacktrace is part of the
   *          LocalizedMessage and StackTrace
   * @param errorCode the error code
   * @param args the arguments
   */
  public WorkflowNwException(Throwable cause, boolean displayCausedBy,
      @NonNull ErrorCodeBase errorCode, @Nullable String... args) {
    // Same forwarding as the constructor above, with the cause and the displayCausedBy flag placed
    // ahead of the code.
    super(cause, displayCausedBy, errorCode, args);
  }

}
