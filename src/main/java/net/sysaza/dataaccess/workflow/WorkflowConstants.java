/*
 * Holds the shared string names that workflow and approval code use for keys, fields, tables and
 * fixed state values, plus typed descriptors for the WorkflowInstance and ApprovalInstance tables.
 * WorkflowContextListener, for example, reads its queued operations from the context under
 * WorkflowOperations and ActionBlockWorkflowOperations. Everything is static and read directly by
 * callers. Only the BdmType fields, the two entries and the field-type map are built when the
 * class initializes; the strings are fixed literals.
 */
package net.sysaza.dataaccess.workflow;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.utilities.data.NwDataFieldType;

public final class WorkflowConstants {

    /**
     * The private constructor stops instances being made, so the class serves only as a namespace
     * for its static members.
     */
    private WorkflowConstants() {
    }

    /**
     * Every String here is a compile-time constant, so the compiler copies its value into each
     * class that reads it. Changing a value only takes effect in callers that are recompiled too.
     */
    public static final String ApprovalFriendlyName = "ApprovalFriendlyName";
    public static final String ApprovalEmailAddress = "ApprovalEmailAddress";
    public static final String ApprovalDescription = "ApprovalDescription";
    public static final String SummarySubject = "SummarySubject";
    public static final String ApproverName = "ApproverName";
    public static final String ApproverNameUserName = "ApproverName_UserName";
    public static final String ApprovalContent = "ApprovalContent";
    public static final String ApprovalType = "ApprovalType";
    public static final String Application = "Application";
    public static final String DaysBeforeDeletion = "DaysBeforeDeletion";
    public static final String RequestingApproval = "RequestingApproval";
    /**
     * Both of these hold the same string as RequestingApproval, so all three name one and the same
     * key. Used together as keys in one Map.of, they would count as duplicates.
     */
    public static final String RequestingApprovalUserName = "RequestingApproval";
    public static final String RequestingApprovalLastName = "RequestingApproval";
    public static final String WorklistStatus = "WorklistStatus";
    public static final String WorklistAuditTrail = "WorklistAuditTrail";
    public static final String WorkflowApprovalType = "WorkflowApprovalType";
    public static final String WorkflowApprovalState = "WorkflowApprovalState";
    public static final String WorkflowActivityStatus = "WorkflowActivityStatus";
    public static final String WorkflowLink = "WorkflowLink";
    /**
     * The stored string is ApprovalRecallAllowed, not the field name, so anything matching on the
     * literal text must use that spelling.
     */
    public static final String ApprovalWithdrawAllowed = "ApprovalRecallAllowed";
    public static final String DeletionDate = "DeletionDate";
    public static final String APPROVAL_AMOUNT_KEY = "ApprovalAmount";
    public static final String ApprovalCount = "ApprovalCount";
    public static final String EscalationConfig = "EscalationConfig";
    public static final String RejectCount = "RejectCount";
    public static final String ApprovalWorkflowName = "ApprovalWorkflowName";
    public static final String TotalApprovalRequestsSent = "TotalApprovalRequestsSent";
    public static final String IsAutomaticApproval = "IsAutomaticApproval";
    public static final String ApprovalUserList = "ApprovalUserList";
    public static final String APPRWIP = "APPRWIP";
    public static final String ApprovalRoles = "ApprovalRoles";
    /**
     * The table name is the plural Approvals, not ApprovalTable.
     */
    public static final String ApprovalTable = "Approvals";

    public static final String LogicBlockLookup = "LogicBlockLookup";
    public static final String WorkflowTypeNameLookup = "WorkflowTypeNameLookup";
    public static final String WorkflowLogicBlock = "WorkflowLogicBlock";
    /**
     * As with the next field, the value names post-run logic blocks and differs from the field
     * name; lookups by literal must use the value.
     */
    public static final String WorkflowLogicBlocks = "WorkflowTransitionPostRunLogicBlocks";
    public static final String WorkflowTransitionWildCardSub = "WorkflowWildcardedPostRunLogicBlocks";
    public static final String WorkflowCompiledPostRunLogicBlocks = "WorkflowCompiledPostRunLogicBlocks";
    public static final String LogicBlockSequence = "LogicBlockSequence";
    public static final String WorkflowSuppressLogicBlockErrors = "WorkflowSuppressLogicBlockErrors";

    public static final String PrimaryEmail = "PrimaryEmail";
    public static final String UserNameForApproval = "UserNameForApproval";
    public static final String Role = "Role";
    public static final String EmailAddress = "EmailAddress";

    public static final String WorkflowCurrentState = "WorkflowCurrentState";
    public static final String WorkflowCurrentStateType = "WorkflowCurrentStateType";
    public static final String WorkflowFilteredFromState = "WorkflowFilteredFromState";
    public static final String WorkflowFilteredFromStateType = "WorkflowFilteredFromStateType";
    public static final String WorkflowName = "WorkflowName";
    public static final String WorkflowStateLookup = "WorkflowStateLookup";

    public static final String WorkflowTransitionSecured = "WorkflowTransitionSecured";
    public static final String WorkflowStateTypeLookup = "WorkflowStateTypeLookup";
    public static final String WorkflowDuration = "WorkflowDuration";
    public static final String WorkflowTable = "WorkflowTable";
    /**
     * The value drops the Key suffix that appears in the field name, and WorkflowConditionKey
     * below does the same.
     */
    public static final String WorkflowTriggerTypeKey = "WorkflowTriggerType";
    public static final String WorkflowTriggerTime = "WorkflowTriggerTime";
    public static final String WorkflowTriggeringLifecycle = "WorkflowTriggeringLifecycle";

    public static final String WorkflowInstance = "WorkflowInstance";
    public static final String WorkflowInstanceFailureCount = "WorkflowInstanceFailureCount";
    public static final String WorkflowInstanceId = "WorkflowInstanceId";
    public static final String WorkflowInstanceState = "WorkflowInstanceState";

    /**
     * These three are upper-case values rather than camel-case key names.
     */
    public static final String WorkflowInstanceStateError = "ERROR";
    public static final String WorkflowInstanceStateNormal = "NORMAL";
    public static final String WorkflowInstanceStateProcess = "PROCESS";

    /**
     * This is the plain name. The fields after it join a fixed prefix, this name and a colon to a
     * field name that also exists on its own here, such as WorkflowCurrentState or
     * WorkflowApprovalId.
     */
    public static final String znwWorkflowInstance = "znwWorkflowInstance";
    public static final String znwWorkflowInstanceWorkflowCurrentState =
            "$ex_znwWorkflowInstance:WorkflowCurrentState";
    public static final String znwWorkflowInstanceWorkflowCurrentStateType =
            "$ex_znwWorkflowInstance:WorkflowCurrentStateType";
    public static final String znwWorkflowInstanceWorkflowName = "$ex_znwWorkflowInstance:WorkflowName";
    public static final String znwWorkflowInstanceWorkflowType = "$ex_znwWorkflowInstance:WorkflowType";
    public static final String znwWorkflowInstanceWorkflowApprovalId =
            "$ex_znwWorkflowInstance:WorkflowApprovalId";

    public static final String WorkflowApprovalId = "WorkflowApprovalId";
    public static final String WorkflowApprovalExists = "WorkflowApprovalExists";
    public static final String WorkflowTransactionId = "WorkflowTransactionId";

    public static final String ApprovalName = "ApprovalName";
    public static final String WorkflowType = "WorkflowType";

    public static final String LocalRunId = "LocalRunId";
    public static final String WorkflowError = "WorkflowError";

    public static final String Header = "Header";
    public static final String Detail = "Detail";
    public static final String nwHeaderId = "nwHeaderId";
    public static final String WorkflowChanged = "WorkflowChanged";

    public static final String NEW = "NEW";
    public static final String INIT = "INIT";
    public static final String UserName = "UserName";
    public static final String REJECT = "REJECT";
    public static final String UNOPEN = "UNOPEN";
    public static final String DELEGATED = "DELEGATED";
    public static final String WorkList = "WorkList";

    public static final String ApprovalInstanceState = "ApprovalInstanceState";

    /**
     * These repeat the exact strings of the WorkflowInstanceState values above, so a value taken
     * from either group compares equal to its counterpart in the other.
     */
    public static final String ApprovalInstanceStateError = "ERROR";
    public static final String ApprovalInstanceStateNormal = "NORMAL";
    public static final String ApprovalInstanceStateProcess = "PROCESS";

    public static final String ApprovalReminderNextSentDateTime = "ApprovalReminderNextSentDateTime";
    public static final String ApprovalRemainingReminders = "ApprovalRemainingReminders";
    public static final String ApprovalTimeUntilReminder = "ApprovalTimeUntilReminder";
    public static final int APPROVAL_REMINDER_UNTIL_RESPONSE_NUM = 9999;

    public static final String nwId = "nwId";
    public static final String Rejected = "Rejected";
    public static final String Approved = "Approved";
    public static final String APPRDONE = "APPRDONE";
    public static final String Reason = "Reason";

    public static final String DataItem = "DataItem";
    public static final String nwLastModifiedDate = "nwLastModifiedDate";
    public static final String DateTime = "DateTime";

    public static final String WorkflowToStateType = "WorkflowToStateType";
    public static final String WorkflowToState = "WorkflowToState";
    public static final String WorkflowFromStateType = "WorkflowFromStateType";
    public static final String WorkflowFromState = "WorkflowFromState";
    public static final String WorkflowHeader = "WorkflowHeader";
    /**
     * WorkflowContextListener uses this and the next key as context property names, each holding a
     * List of WorkflowOperation that it drains before commit.
     */
    public static final String WorkflowOperations = "WorkflowOperations";
    public static final String ActionBlockWorkflowOperations = "ActionBlockWorkflowOperations";
    public static final String TableSchema = "TableSchema";

    public static final String WorkflowDefinition = "WorkflowDefinition";
    public static final String WorkflowTypesSub = "WorkflowTypesSub";
    public static final String WorkflowTypeOperatorChameleon = "WorkflowTypeOperatorChameleon";
    public static final String WorkflowTypeDataItemChameleon = "WorkflowTypeDataItemChameleon";
    public static final String WorkflowTypeValueChameleon = "WorkflowTypeValueChameleon";
    public static final String WorkflowTypeDataItem = "WorkflowTypeDataItem";
    public static final String WorkflowTypeOperator = "WorkflowTypeOperator";
    public static final String WorkflowTypeValue = "WorkflowTypeValue";
    public static final String WorkflowDetail = "WorkflowDetail";
    public static final String WorkflowConditionKey = "WorkflowCondition";
    public static final String WorkflowDecision = "WorkflowDecision";
    public static final String WorkflowDecisionOutput = "WorkflowDecisionOutput";
    public static final String WorkflowActionDetails = "WorkflowActionDetails";
    public static final String WorkflowActionType = "WorkflowActionType";
    public static final String DateToPost = "DateToPost";

    /**
     * The stored key is UseNATEContainer, which differs from the field name.
     */
    public static final String UseNateKey = "UseNATEContainer";

    public static final String Directory = "Directory";
    public static final String PreventSelfApproval = "PreventSelfApproval";
    /**
     * The value is PreventCreatedByUser, not the field name.
     */
    public static final String PreventCreatorApproval = "PreventCreatedByUser";
    public static final String PreventAllModifiersApproval = "PreventAllModifiersApproval";

    public static final String WorkflowRecordCreatedBy = "WorkflowRecordCreatedBy";
    public static final String LinkedForm = "LinkedForm";
    public static final String DefaultDelegate = "DefaultDelegate";
    public static final String OutOfOffice = "OutOfOffice";
    public static final String AllowDelegateReassignment = "AllowDelegateReassignment";
    public static final String WorkflowUser = "WorkflowUser";
    public static final String UserOutOfOfficeState = "UserOutOfOfficeState";

    public static final String WORKFLOW_PRODUCTION = "WorkflowProduction";
    public static final String WORKFLOW_AUTO_TRANSITION_RECORD_ID = "WorkflowAutoTransitionRecordId";
    /**
     * Unlike the strings, this is not a compile-time constant, so it is assigned during class
     * initialization in textual order. It must stay above the entry that reads it: if it were
     * moved below, the entry would see null and Map.entry would throw a NullPointerException.
     */
    public static final BdmType WorkflowInstanceTableType = BdmType.TENANT;
    /**
     * Map.entry builds an immutable pair and rejects null keys or values. This one ties the
     * WorkflowInstance name to the TENANT type declared just above.
     */
    public static final Map.Entry<String, BdmType> WorkflowInstanceTableEntry =
            Map.entry(WorkflowConstants.WorkflowInstance, WorkflowConstants.WorkflowInstanceTableType);
    /**
     * Map.of builds an immutable map and throws IllegalArgumentException on a duplicate key. That
     * failure happens during class initialization, so it would break the first use of any field
     * here. The iteration order is unspecified. This map uses five of the ten pairs Map.of
     * accepts; going past ten requires Map.ofEntries. nwId maps to ID and the four other fields
     * map to TEXT.
     */
    public static final Map<String, NwDataFieldType> WorkflowInstanceFieldTypeMap =
            Map.of(WorkflowConstants.nwId, NwDataFieldType.ID, WorkflowConstants.WorkflowInstanceState,
                    NwDataFieldType.TEXT, WorkflowConstants.WorkflowTransactionId, NwDataFieldType.TEXT,
                    WorkflowConstants.WorkflowCurrentState, NwDataFieldType.TEXT,
                    WorkflowConstants.WorkflowCurrentStateType, NwDataFieldType.TEXT);

    /**
     * This mirrors the WorkflowInstance descriptor: a table name, its BdmType (also TENANT) and an
     * entry pairing the two. The type field is again declared before the entry that reads it.
     */
    public static final String APPROVAL_INSTANCE_TABLE = "ApprovalInstance";
    public static final BdmType APPROVAL_INSTANCE_TABLE_TYPE = BdmType.TENANT;
    public static final Map.Entry<String, BdmType> APPROVAL_INSTANCE_ENTRY =
            Map.entry(WorkflowConstants.APPROVAL_INSTANCE_TABLE, WorkflowConstants.APPROVAL_INSTANCE_TABLE_TYPE);
}
