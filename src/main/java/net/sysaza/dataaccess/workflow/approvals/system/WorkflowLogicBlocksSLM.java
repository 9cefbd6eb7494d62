package net.sysaza.dataaccess.workflow.approvals.system;

import static net.sysaza.dataaccess.workflow.approvals.ApprovalAmount.ALL;
import static net.sysaza.dataaccess.workflow.approvals.ApprovalAmount.FIRST;
import static net.sysaza.dataaccess.workflow.approvals.ApprovalAmount.FIRSTACTION;
import static net.sysaza.dataaccess.workflow.approvals.ApprovalAmount.MAJORITY;
import static net.sysaza.dataaccess.workflow.approvals.WorkflowApprovalAction.APPR;
import static net.sysaza.dataaccess.workflow.approvals.WorkflowApprovalAction.RECALL;
import static net.sysaza.dataaccess.workflow.approvals.WorkflowApprovalAction.REJECT;
import static net.sysaza.nwdb.nwdbimpl.Paging.LIMIT_ONE_OFFSET_ZERO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.directoryconfig.DirectoryUtils;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.workflow.WorkflowNwException;
import net.sysaza.dataaccess.workflow.WorkflowNwException.ErrorCodeWorkflowNw;
import net.sysaza.dataaccess.workflow.WorkflowRuntimeException;
import net.sysaza.dataaccess.workflow.WorkflowRuntimeException.ErrorCodeRuntime;
import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.dataaccess.workflow.WorkflowUpdateProcessor;
import net.sysaza.dataaccess.workflow.WorkflowUserUtils;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.WorklistDataModel;
import net.sysaza.dataaccess.workflow.approvals.ApprovalAmount;
import net.sysaza.dataaccess.workflow.approvals.ApprovalDefinition;
import net.sysaza.dataaccess.workflow.approvals.WorkflowApprovalAction;
import net.sysaza.dataaccess.workflow.approvals.WorkflowApprovalHelper;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.escalationconfigs.EscalationConfig;
import net.sysaza.escalationconfigs.EscalationConfigDelegate;
import net.sysaza.metadata.User;
import net.sysaza.notifications.NotificationContent;
import net.sysaza.notifications.NotificationSeverity;
import net.sysaza.notifications.NotificationTransportType;
import net.sysaza.notifications.NotificationUtilities;
import net.sysaza.notifications.builder.NotificationBuilder;
import net.sysaza.notifications.builder.NotificationStatement;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class WorkflowLogicBlocksSLM implements SystemLibraryMethod {

  private static final Map.Entry<String, BdmType> TABLE_ENTRY_USERS = Map.entry("znwUsers", BdmType.CLOUDAUTH);
  private static final Map.Entry<String, BdmType> TABLE_ENTRY_WORKLIST = Map.entry("WorkList", BdmType.TENANT);
  private static final Map.Entry<String, BdmType> TABLE_ENTRY_APPROVAL_INST = Map.entry("ApprovalInstance", BdmType.TENANT);
  private static final Map.Entry<String, BdmType> TABLE_ENTRY_ESCALATION_CONFIG = Map.entry("EscalationConfig", BdmType.TENANT);
  private static final Map<String, NwDataFieldType> FIELD_MAP = Map.of("UserName", NwDataFieldType.TEXT,
      "EscalationConfigName", NwDataFieldType.TEXT, "EscalationConfigDelegate", NwDataFieldType.SCHEMA_LOOKUP,
      "ApprovalName", NwDataFieldType.TEXT,
      "nwId", NwDataFieldType.ID);


  @Override
  public Collection<MethodType> getTypes() {
    // LogicBlocks call
    return List.of(MethodType.WORKFLOW_APPROVAL_APPROVE, MethodType.WORKFLOW_APPROVAL_REJECT,
        MethodType.WORKFLOW_APPROVAL_WITHDRAW);
  }

  @Override
  public Document execute(MethodType type, NwContext nwCtx, Document workListDoc) throws NwException {
    if(type == MethodType.WORKFLOW_APPROVAL_APPROVE) {
      approve(nwCtx, workListDoc);
    }
    else if(type == MethodType.WORKFLOW_APPROVAL_REJECT) {
      reject(nwCtx, workListDoc);
    }
    else if(type == MethodType.WORKFLOW_APPROVAL_WITHDRAW) {
      withdraw(nwCtx, workListDoc);
    }
    else {
      NwServerLogger.warning(() -> String.format(
          "A Workflow Approval System Library Call was made (%s), but no implementation is defined.", type.toString()));
    }
    return workListDoc;
  }

  /**
   * Logic-blocks approve system library call for the approvals workflow module.
   *
   * @param nwCtx the nw context to use containing most non-specific information for approve process to occur
   * @param workListDoc the specific worklist doc containing specific details for who is approving the approval
   * @throws NwException in the case of database or reflection exceptions; should never happen, and will not occur if
   *           workflow addon is correctly defined
   */
  public static void approve(NwContext nwCtx, Document workListDoc) throws NwException {
    processApproveReject(nwCtx, workListDoc, APPR);
  }

  /**
   * Logic-blocks reject system library call for the approvals workflow module.
   *
   * @param nwCtx the nw context to use containing most non-specific information for reject process to occur
   * @param workListDoc the specific worklist doc containing specific details for who is rejecting the approval
   * @throws NwException in the case of database or reflection exceptions; should never happen, and will not occur if
   *           workflow addon is correctly defined
   */
  public static void reject(NwContext nwCtx, Document workListDoc) throws NwException {
    processApproveReject(nwCtx, workListDoc, REJECT);
  }

  /**
   * Logic-blocks withdraw system library call for the approvals workflow module.
   *
   * @param nwCtx the nw context to use containing most non-specific information for withdraw process to occur
   * @param workListDoc the specific worklist doc containing specific details for the approval being withdrawn
   * @throws NwException in the case of database or reflection exceptions; should never happen, and will not occur if
   *           workflow addon is correctly defined
   */
  public static void withdraw(NwContext nwCtx, Document workListDoc) throws NwException {
    // Withdraw uses the reason from the incoming document. An empty reason is refused before any
    // database access.
    WorklistDataModel worklist = NwDataUtils.documentToObject(WorklistDataModel.class, workListDoc);
    String reason = worklist.getReason();
    if(StringUtils.isEmpty(reason)) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.WITHDRAW_EMPTY_REASON);
    }

    String workflowApprovalId = worklist.getWorkflowApprovalId();

    NwDbConnection tenantConnection = NwDbConnection.getConnection(nwCtx, BdmType.TENANT, nwCtx.getZoneData());

    // The approval instance is locked first, so the state checks below cannot race a concurrent
    // approve or reject.
    Document approvalInstanceRecord = fetchAndLockApprovalInstanceRecord(nwCtx, tenantConnection, workflowApprovalId);
    String withdrawingUserId = approvalInstanceRecord.getString("RequestingApproval");
    if(StringUtils.isEmpty(withdrawingUserId)) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.WITHDRAW_EMPTY_REQUESTING_APPROVAL_FIELD);
    }
    String withdrawingUsername = WorkflowUserUtils.getUsernameFromId(nwCtx, withdrawingUserId);

    // Only the user who requested approval may withdraw. The comparison is on username against the
    // context user.
    if(!StringUtils.equals(withdrawingUsername, nwCtx.getUser())) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.ONLY_REQUESTING_USER_CAN_WITHDRAW, withdrawingUsername);
    }

    // Both WorkflowApprovalState and WorkflowApprovalType are compared with APPRWIP. Each mismatch
    // raises its own error code carrying the stored value.
    if(!StringUtils.equals("APPRWIP",
        approvalInstanceRecord.getString("WorkflowApprovalState"))) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.WITHDRAW_ALREADY_COMPLETED_STATUS,
          approvalInstanceRecord.getString("WorkflowApprovalState"));
    }

    if(!StringUtils.equals("APPRWIP",
        approvalInstanceRecord.getString("WorkflowApprovalType"))) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.WITHDRAW_ALREADY_COMPLETED_APPROVAL_TYPE,
          approvalInstanceRecord.getString("WorkflowApprovalType"));
    }

    // getBoolean returns a Boolean, so a missing IsAutomaticApproval field fails on unboxing here.
    if(approvalInstanceRecord.getBoolean("IsAutomaticApproval")) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.WITHDRAW_AUTOMATIC_APPROVAL);
    }

    String table = getWorkflowTableName(nwCtx, worklist.getWorkflowTable());

    ZnwWorkflowInstance currentZnwWorkflowInstance = getZnwWorkflowInstanceOfCurrentTransactionRecord(nwCtx,
        tenantConnection, table, approvalInstanceRecord.getString("WorkflowTransactionId"));

    // Withdraw moves the workflow along the AUTO00 transition whose condition is RECALL.
    WorkflowTransition desiredTransition = getWorkflowTransition(nwCtx, currentZnwWorkflowInstance, RECALL);

    if(desiredTransition == null) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.NO_TRANSITION_FOR_ACTION, RECALL.toString());
    }

    new WorkflowUpdateProcessor.Builder()
        .setTransactionNwId(approvalInstanceRecord.getString("WorkflowTransactionId"))
        .setTransactionTable(table).setNwContext(nwCtx).setRequestingApprovalUserId(withdrawingUserId)
        .setNwDbConnection(tenantConnection).setTriggerType(WorkflowTriggerType.AUTO00).build()
        .processUpdate(desiredTransition.getToState(), desiredTransition.getToStateType());

    // The count argument is ignored for RECALL. Only the state and type are set.
    updateApprovalInstanceRecord(nwCtx, tenantConnection, workflowApprovalId, 0, false, RECALL);

    // Withdraw recalls every worklist row of the approval, whatever its status, and notifies each
    // approver.
    closeWorkListRecordsAndNotifyApproversOfWithdraw(nwCtx, tenantConnection, workflowApprovalId, withdrawingUsername,
        reason);
  }

  /**
   * Shared path for approve and reject. Any other action throws before any database work.
   */
  private static void processApproveReject(NwContext nwCtx, Document workListDoc, WorkflowApprovalAction action) throws NwException {

    // To avoid duplicate code, determine which count to increase and set appropriate string for usage
    String approveRejectCount;
    String approvedRejected;

    // These pick the ApprovalInstance count field and the word used in the requester's
    // notification summary.
    if(action.equals(WorkflowApprovalAction.APPR)) {
      approveRejectCount = "ApprovalCount";
      approvedRejected = "Approved";
    }
    else {
      if(action.equals(WorkflowApprovalAction.REJECT)) {
        approveRejectCount = "RejectCount";
        approvedRejected = "Rejected";
      }
      else {
        throw new WorkflowRuntimeException(ErrorCodeRuntime.INVALID_PARAMS_PROCESS_APPROVE_REJECT);
      }
    }

    // The incoming document only supplies the worklist nwId. The row is re-read and locked below.
    if(workListDoc == null || workListDoc.isEmpty()) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.INVALID_PARAMS_PROCESS_APPROVE_REJECT);
    }
    WorklistDataModel worklist = NwDataUtils.documentToObject(WorklistDataModel.class, workListDoc);

    NwDbConnection tenantConnection = NwDbConnection.getConnection(nwCtx, BdmType.TENANT, nwCtx.getZoneData());

    // fetch worklist with "FOR UPDATE" so that we're sure to work from the latest record in database and aren't making updates to old copy
    Document currentWorkListDoc = fetchAndLockWorkListRecord(nwCtx, tenantConnection, worklist.getNwId());
    WorklistDataModel currentWorklist = NwDataUtils.documentToObject(WorklistDataModel.class, currentWorkListDoc);

    String workflowApprovalId = currentWorklist.getWorkflowApprovalId();
    if(StringUtils.isEmpty(workflowApprovalId)) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.NOTIFICATION_NO_NEED_TO_RESPOND);
    }

    // Only UNOPEN and DELEGATED rows are still awaiting a response. Anything else has already been
    // approved, rejected, closed or recalled.
    if(!StringUtils.equals("UNOPEN", currentWorklist.getWorklistStatus()) && !StringUtils.equals("DELEGATED", currentWorklist.getWorklistStatus())) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.RECORD_ALREADY_PROCESSED);
    }

    String userName = nwCtx.getUser();
    String currentApproverNwId;

    // This looks up the acting user's nwId by UserName in the cloud-auth user table. Tenancy is
    // skipped because that table is not tenant scoped.
    NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_ENTRY_USERS)
      .setSkipTenancy(true).setFieldTypeMap(FIELD_MAP).setFilterCriteria(new Document("UserName", userName))
        .setPaging(LIMIT_ONE_OFFSET_ZERO).build();

    try (NwDbConnection connCloudAuth = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
        NwDbQueryResultSet resultSet = statement.execute(connCloudAuth)) {
      if(!resultSet.hasNext()) {
        throw new WorkflowRuntimeException(ErrorCodeRuntime.NO_USER_NW_ID);
      }
      currentApproverNwId = resultSet.next().getString("nwId");
    }

    // This resolves the listed approver's nwId to a UserName. It is used only for the
    // USER_NOT_RECOGNIZED message.
    NwDbQueryStatement approverStatement = new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_ENTRY_USERS)
        .setSkipTenancy(true)
        .setNwIdFilterCriteria(currentWorklist.getApproverName())
        .setPaging(LIMIT_ONE_OFFSET_ZERO).build();

    String approverUserName;
    try (NwDbConnection connCloudAuth = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
        NwDbQueryResultSet resultSet = approverStatement.execute(connCloudAuth)) {
      if(!resultSet.hasNext()) {
        throw new WorkflowRuntimeException(ErrorCodeRuntime.NO_USER_MATCHING_ID);
      }
      approverUserName = resultSet.next().getString("UserName");
    }

    // The ids are compared case-insensitively here. Elsewhere in the file ids are compared with
    // equals.
    boolean approverIsOnWorklistRecord = StringUtils.equalsIgnoreCase(currentApproverNwId, currentWorklist.getApproverName());
    String originalApproverUserId = currentWorklist.getApproverName();
    // For a delegated row, ApproverName is the delegate. The first audit trail entry holds the
    // original approver's username, and the supervisor chain is walked from that original
    // approver. An empty audit trail makes get(0) throw.
    if(currentWorklist.getWorklistStatus() != null && currentWorklist.getWorklistStatus().equals("DELEGATED")) {
      originalApproverUserId = WorkflowUserUtils.getIdFromUserName(nwCtx, currentWorklist.getWorklistAuditTrail().get(0).getString("WorkflowUser"));
    }
    boolean approverIsPrimarySupervisor = containsUsersFromPrimarySupervisor(nwCtx, originalApproverUserId, currentApproverNwId);
    boolean approverIsBackupApprover = containsEcalationConfigBackupApprovers(nwCtx, currentWorklist.getEscalationConfig(),
        currentApproverNwId);

    boolean approverIsActiveDelegate = containsActiveDelegate(nwCtx,
        currentWorklist.getApproverName(),
        userName);

    // This throws on its own when a prevention flag forbids the user. It runs before the
    // recognition check, so a forbidden user fails even if otherwise recognized.
    containsPreventedDelegateApprover(nwCtx, currentWorkListDoc, currentApproverNwId, userName);

    // Any one of the four routes is enough to act: the user is listed on the row, is in the
    // original approver's primary supervisor chain, is a backup approver on the escalation config,
    // or is the active delegate of a deactivated listed approver.
    if(!approverIsOnWorklistRecord && !approverIsPrimarySupervisor && !approverIsBackupApprover
        && !approverIsActiveDelegate) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.USER_NOT_RECOGNIZED, approverUserName);
    }

    // the status filter on the update prevents overwriting a status that is not expected and prevents concurrent processing
    WorklistDataModel lockedWorklist = NwDataUtils.documentToObject(WorklistDataModel.class,
        new Document(currentWorkListDoc).append("Reason", worklist.getReason()));
    updateWorkListRecord(nwCtx, tenantConnection, lockedWorklist, action, currentApproverNwId);

    // fetch approval instance with "FOR UPDATE" so that we're sure to work from the latest record in database and aren't making updates to old copy
    Document approvalInstanceRecord = fetchAndLockApprovalInstanceRecord(nwCtx, tenantConnection,
        workflowApprovalId);

    // A null count is rejected rather than taken as zero. Unboxing it below would otherwise throw
    // a NullPointerException.
    if(approvalInstanceRecord.getInteger(approveRejectCount) == null) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.NULL_APPROVE_REJECT_COUNT, approveRejectCount);
    }
    int currentApprovalRejectAmount = approvalInstanceRecord.getInteger(approveRejectCount);
    currentApprovalRejectAmount++;


    // The worklist row is updated before this check. If any later step throws, the whole unit of
    // work on tenantConnection is expected to roll back together.
    if(reachedRequiredAmount(currentApprovalRejectAmount, approvalInstanceRecord, action)) {

      if(StringUtils.isEmpty(currentWorklist.getRequestingApproval())) {
        throw new WorkflowRuntimeException(ErrorCodeRuntime.REQUESTING_APPROVAL_EMPTY);
      }

      String table = getWorkflowTableName(nwCtx, currentWorklist.getWorkflowTable());
      ZnwWorkflowInstance currentZnwWorkflowInstance = getZnwWorkflowInstanceOfCurrentTransactionRecord(nwCtx,
          tenantConnection, table, approvalInstanceRecord.getString("WorkflowTransactionId"));

      WorkflowTransition desiredTransition = getWorkflowTransition(nwCtx, currentZnwWorkflowInstance, action);
      if(desiredTransition == null) {
        throw new WorkflowRuntimeException(ErrorCodeRuntime.NO_TRANSITION_FOR_ACTION, action.toString());
      }
      // The WorkflowCondition passed through is the transition's condition, which
      // getWorkflowTransition matched against the action name.
      new WorkflowUpdateProcessor.Builder()
          .setTransactionNwId(approvalInstanceRecord.getString("WorkflowTransactionId"))
          .setTransactionTable(table).setNwContext(nwCtx).setRequestingApprovalUserId(currentWorklist.getRequestingApproval())
          .setNwDbConnection(tenantConnection).setTriggerType(WorkflowTriggerType.AUTO00).build()
          .processUpdate(desiredTransition.getToState(), desiredTransition.getToStateType(),
              Map.of("WorkflowCondition", desiredTransition.getCondition()));

      // Update ApprovalInstance before closing work list records
      updateApprovalInstanceRecord(nwCtx, tenantConnection, currentWorklist.getWorkflowApprovalId(),
          currentApprovalRejectAmount,
          true, action);

      // Only rows still UNOPEN or DELEGATED are closed. The row updated above already carries APPR
      // or REJECT and keeps it.
      closeOutstandingWorkListRecords(nwCtx, tenantConnection, approvalInstanceRecord.getString("nwId"), action);

      String userIdRequestingApproval = currentWorklist.getRequestingApproval();
      String userNameRequestingApproval = NotificationUtilities.getUserNameFromNwId(nwCtx, userIdRequestingApproval);

      // These counts come from the record read before updateApprovalInstanceRecord ran.
      // sendNotificationToRequestingUser adds one for the current action. For example, a stored
      // ApprovalCount of 2 on an APPR action is reported as 3.
      sendNotificationToRequestingUser(nwCtx, approvedRejected, userNameRequestingApproval,
          approvalInstanceRecord.getInteger("ApprovalCount"),
          approvalInstanceRecord.getInteger("RejectCount"),
          action, NwDataUtils.objectToDocument(currentWorklist));
    }
    else {
      // the required amount has not been reached yet, so only the approval instance record is updated
      updateApprovalInstanceRecord(nwCtx, tenantConnection, currentWorklist.getWorkflowApprovalId(),
          currentApprovalRejectAmount, false, action);
    }
  }

  /**
   * For a header/detail table, the workflow lives on the header, so the header table name is
   * returned. Otherwise the name is returned as given.
   */
  private static String getWorkflowTableName(NwContext nwCtx, String table) throws NwException {
    if(StringUtils.isEmpty(table)) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.WORKFLOW_TABLE_EMPTY);
    }
    BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
    if(bdm.getHeaderDetail()) {
      if(StringUtils.isEmpty(bdm.getHeaderSchema())) {
        throw new WorkflowRuntimeException(ErrorCodeRuntime.HD_NO_HEADER_TABLE_SPECIFIED);
      }
      bdm = BdmProcessor.createBdmProcessor(nwCtx, bdm.getHeaderSchema());
      table = bdm.getbdmName();
    }
    return table;
  }

  /**
   * Processes the workflow transition using the WorkflowUpdateProcessor class. Also updates approval instance record
   * and closes outstanding worklist records accordingly.
   *
   * @param nwUserCtx the context of the server process or caller
   * @param tenantConnection the database connection
   * @param approvalInstanceRecord the specific record found for the ApprovalInstance table, representing the running process of the approval
   * @throws NwException in the case of database or reflection exceptions.
   */
  public static void processAutomaticApproval(NwContext nwUserCtx, NwDbConnection tenantConnection,
      Document approvalInstanceRecord) throws NwException {

    // Automatic approval skips counting. It moves straight along the APPR transition and marks the
    // instance done.
    String table = getWorkflowTableName(nwUserCtx, approvalInstanceRecord.getString("WorkflowTable"));
    ZnwWorkflowInstance currentZnwWorkflowInstance = getZnwWorkflowInstanceOfCurrentTransactionRecord(nwUserCtx,
        tenantConnection, table, approvalInstanceRecord.getString("WorkflowTransactionId"));

    String triggeringUser = currentZnwWorkflowInstance.getWorkflowTriggeringUsername(nwUserCtx);
    if(StringUtils.isEmpty(triggeringUser)) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.TRIGGERING_USER_EMPTY);
    }
    WorkflowTransition desiredTransition = getWorkflowTransition(nwUserCtx, currentZnwWorkflowInstance, APPR);
    if(desiredTransition == null) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.NO_TRANSITION_FOR_ACTION, APPR.toString());
    }

    String requestingApprovalUserId = currentZnwWorkflowInstance.getWorkflowTriggeringUserId(nwUserCtx);

    new WorkflowUpdateProcessor.Builder()
        .setTransactionNwId(approvalInstanceRecord.getString("WorkflowTransactionId"))
        .setTransactionTable(table).setNwContext(nwUserCtx).setRequestingApprovalUserId(requestingApprovalUserId)
        .setNwDbConnection(tenantConnection).setTriggerType(WorkflowTriggerType.AUTO00).build()
        .processUpdate(desiredTransition.getToState(), desiredTransition.getToStateType());

    String approvalInstanceId = approvalInstanceRecord.getString("nwId");
    // A count of 0 is written to ApprovalCount, since no approver responded.
    updateApprovalInstanceRecord(nwUserCtx, tenantConnection, approvalInstanceId, 0, true, APPR);
    closeOutstandingWorkListRecords(nwUserCtx, tenantConnection, approvalInstanceId, APPR);

    ApprovalDefinition approvalDef = fetchApprovalDefinition(approvalInstanceRecord.getString("ApprovalName"),
        nwUserCtx);
    sendAutomaticApprovalNotificationToRequestingUser(nwUserCtx, triggeringUser, approvalDef,
        approvalInstanceRecord.getString("WorkflowTransactionId"));
  }

  /**
   * Sets every still-outstanding row of the approval to CLOSED plus the action name, for example
   * CLOSEDAPPR. RECALL is handled by the withdraw path instead.
   */
  private static void closeOutstandingWorkListRecords(NwContext nwCtx, NwDbConnection tenantConnection, String approvalId,
      WorkflowApprovalAction action) throws NwException {
    if(StringUtils.isEmpty(approvalId)) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.APPROVAL_ID_EMPTY);
    }
    if(action != APPR && action != REJECT) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.ACTION_INVALID, action.toString());
    }
    Document queryDoc = new Document("WorkflowApprovalId", approvalId);
    queryDoc.put("$or", Arrays.asList(
        new Document("WorklistStatus", "UNOPEN"),
        new Document("WorklistStatus", "DELEGATED")));

    // lock the outstanding worklist records before closing them
    NwDbQueryResultSet results = new NwDbQueryStatementHighLevelBuilder(nwCtx, "WorkList")
        .setFilterCriteria(queryDoc).setForUpdate(true).setStreamMode(true).build().execute(tenantConnection);
    if(results != null) {
      results.close();
    }
    new NwDbUpdateStatementHighLevelBuilder(nwCtx, "WorkList", new Document("WorklistStatus", "CLOSED" + action.toString()))
        .setFilterCriteria(queryDoc)
        .setPatchMode(true).build().execute(tenantConnection);
  }

  private static boolean reachedRequiredAmount(int currentApprovalRejectAmount, Document approvalInstanceRecord,
      WorkflowApprovalAction action) throws NwException {
    if(action == APPR) {
      return reachedApprovalAmount(currentApprovalRejectAmount, approvalInstanceRecord);
    }
    else if(action == REJECT) {
      return reachedRejectAmount(currentApprovalRejectAmount, approvalInstanceRecord);
    }
    else {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.ACTION_INVALID, action.toString());
    }
  }

  /**
   * Approver ids are collected under lock before the update. Afterwards the WorkflowApprovalId
   * filter still matches, but the status is no longer useful for finding recipients.
   */
  private static void closeWorkListRecordsAndNotifyApproversOfWithdraw(NwContext nwCtx,
      NwDbConnection tenantConnection, String approvalId, String withdrawingUsername, String reason) throws NwException {

    Collection<String> approverIds = new ArrayList<>();
    Document queryDoc = new Document("WorkflowApprovalId", approvalId);
    try (NwDbQueryResultSet results =
        new NwDbQueryStatementHighLevelBuilder(nwCtx, "WorkList").setFilterCriteria(queryDoc)
            .setForUpdate(true)
            .setStreamMode(true).build().execute(tenantConnection)) {

      while(results.hasNext()) {
        String approverUserId = results.next().getString("ApproverName");
        // A single row without ApproverName aborts the whole withdraw before any row is changed.
        if(StringUtils.isEmpty(approverUserId)) {
          throw new WorkflowRuntimeException(ErrorCodeRuntime.APPROVER_NAME_EMPTY, approvalId);
        }
        approverIds.add(approverUserId);
      }
    }

    // The row status becomes the literal RECALL, and the withdraw reason is stored on every row.
    Document updateDoc = new Document("WorklistStatus", RECALL.toString());
    updateDoc.put("Reason", reason);

    new NwDbUpdateStatementHighLevelBuilder(nwCtx, "WorkList", updateDoc)
        .setFilterCriteria(queryDoc)
        .setPatchMode(true).build().execute(tenantConnection);

    for(String approverId : approverIds) {
      String receivingUsername = WorkflowUserUtils.getUsernameFromId(nwCtx, approverId);
      String message = NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), "workflowapprovalnotifications", "APPROVAL_WITHDRAWN_MESSAGE");
      String messageDetails = NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), "workflowapprovalnotifications",
          "APPROVAL_WITHDRAWN_DETAIL", withdrawingUsername, reason, approvalId);

      // Notifications need a user context. A non-user context throws only when there is at least
      // one approver to notify.
      if(nwCtx instanceof NwUserContext nwUserContext) {
        NotificationContent content = new NotificationContent()
            .setContent(messageDetails);

        NotificationStatement notificationStatement = new NotificationBuilder(nwUserContext)
            .setSeverity(NotificationSeverity.INFO)
            .setContent(Map.of(NotificationTransportType.BELL, content,
                NotificationTransportType.EMAIL, content,
                NotificationTransportType.SMS, content))
            .setSummary(NotificationUtilities.createNotificationSummaryFromLegacy("Approval: ", message))
            .setChannel("Approvals")
            .setRecipient(receivingUsername)
            .build();
        notificationStatement.queue();
      }
      else {
        throw new IllegalArgumentException("Workflow withdraw was passed a non NwUserContext typed NwContext.");
      }
    }
  }

  private static void sendNotificationToRequestingUser(NwContext nwCtx, String message, String requestingUser,
      Integer approvalCount, Integer rejectCount, WorkflowApprovalAction action, Document currentWorkListRecord) throws NwException {
    // The counts passed in predate the current action, so the count matching the action is raised
    // by one here. For example, RejectCount 0 on a REJECT is reported as 1. Any other action
    // throws.
    if(action == APPR) {
      approvalCount = approvalCount + 1;
    }
    else if(action == REJECT) {
      rejectCount = rejectCount + 1;
    }
    else {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.ACTION_INVALID, action.toString());
    }

    if(StringUtils.isEmpty(requestingUser)) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.REQUESTING_USER_EMPTY);
    }

    String messageDetails = NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), "workflowapprovalnotifications", "REQUESTING_USER_DETAIL",
        approvalCount.toString(), rejectCount.toString());

    // The link is built from the worklist's Application and transaction id.
    String appLink = WorkflowUtilities.createShareableLink(currentWorkListRecord.getString("Application"),
        null, nwCtx, currentWorkListRecord.getString("WorkflowTransactionId"), null);

    if(nwCtx instanceof NwUserContext nwUserContext) {
      NotificationContent content = new NotificationContent()
          .setContent(messageDetails);

      NotificationStatement notificationStatement = new NotificationBuilder(nwUserContext)
          .setSeverity(NotificationSeverity.SUCCESS)
          .setContent(Map.of(NotificationTransportType.BELL, content,
              NotificationTransportType.EMAIL, content,
              NotificationTransportType.SMS, content))
          .setSummary(NotificationUtilities.createNotificationSummaryFromLegacy("Request ", message))
          .setChannel("Approvals")
          .setRecipient(requestingUser)
          .setLink(appLink)
          .build();
      notificationStatement.queue();
    }
    else {
      throw new IllegalArgumentException("Workflow approvals was passed a non NwUserContext typed NwContext.");
    }
  }

  private static void sendAutomaticApprovalNotificationToRequestingUser(NwContext nwCtx, String requestingUser,
      ApprovalDefinition approvalDef, String workflowTransactionId) throws NwException {

    if(StringUtils.isEmpty(requestingUser)) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.REQUESTING_USER_EMPTY);
    }

    String messageDetails = NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), "workflowapprovalnotifications",
        "AUTOMATIC_APPROVAL_DETAIL");

    String appLink = null;
    // With no application on the approval definition, the notification is sent without a link.
    if(StringUtils.isNotEmpty(approvalDef.getApplication())) {
      appLink = WorkflowUtilities.createShareableLink(approvalDef.getApplication(), null, nwCtx,
          workflowTransactionId, approvalDef);
    }

    if(nwCtx instanceof NwUserContext nwUserContext) {
      NotificationContent content = new NotificationContent()
          .setContent(messageDetails);

      NotificationStatement notificationStatement = new NotificationBuilder(nwUserContext)
          .setSeverity(NotificationSeverity.INFO)
          .setContent(Map.of(NotificationTransportType.BELL, content,
              NotificationTransportType.EMAIL, content,
              NotificationTransportType.SMS, content))
          .setSummary(NotificationUtilities.createNotificationSummaryFromLegacy("Request ", APPR.toString()))
          .setChannel("Approvals")
          .setRecipient(requestingUser)
          .setLink(appLink)
          .build();
      notificationStatement.queue();
    }
    else {
      throw new IllegalArgumentException("Workflow approvals was passed a non NwUserContext typed NwContext.");
    }
  }

  /**
   * The approval definition lives in the tenant core admin store, not the tenant store. An empty
   * name or no match throws.
   */
  private static ApprovalDefinition fetchApprovalDefinition(String approvalName, NwContext nwCtx) throws NwException {
    if(StringUtils.isEmpty(approvalName)) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.FETCH_NON_EXISTENT_APPROVAL_RECORD);
    }

    Document filterCriteria = new Document("ApprovalName", approvalName);
    try (NwDbConnection tenantCoreAdminConnection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
        NwDbQueryResultSet result = new NwDbQueryStatementHighLevelBuilder(nwCtx, "Approvals")
            .setFilterCriteria(filterCriteria)
            .setPaging(LIMIT_ONE_OFFSET_ZERO).build().execute(tenantCoreAdminConnection)) {
      if(!result.hasNext()) {
        throw new WorkflowRuntimeException(ErrorCodeRuntime.FAILED_TO_FIND_APPROVAL_RECORD, approvalName);
      }

      return NwDataUtils.documentToObject(ApprovalDefinition.class, result.next());
    }
  }

  /**
   * Reads the worklist row with FOR UPDATE, so the row stays locked for the rest of the
   * transaction on tenantConnection.
   */
  private static @NonNull Document fetchAndLockWorkListRecord(NwContext nwCtx, NwDbConnection tenantConnection, String nwId)
      throws NwException {
    if(StringUtils.isEmpty(nwId)) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.MISSING_WORKLIST_NW_ID);
    }

    try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_ENTRY_WORKLIST)
        .setFilterCriteria(new Document("nwId", nwId)).setFieldTypeMap(FIELD_MAP).setForUpdate(true).setStreamMode(true)
        .build().execute(tenantConnection)) {
      if(!resultSet.hasNext()) {
        throw new WorkflowRuntimeException(ErrorCodeRuntime.NO_WORKLIST_RECORD_FOUND, nwId);
      }

      return resultSet.next();
    }
  }

  private static void updateWorkListRecord(NwContext nwCtx, NwDbConnection connection, WorklistDataModel worklist,
      WorkflowApprovalAction action, String currentApproverNwID) throws NwException {

    if(action != APPR && action != REJECT) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.ACTION_INVALID, action.toString());
    }

    if(StringUtils.isEmpty(worklist.getNwId())) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.MISSING_WORKLIST_NW_ID);
    }

    Document queryDoc = new Document("nwId", worklist.getNwId());
    queryDoc.put("$or", Arrays.asList(
        new Document("WorklistStatus", "UNOPEN"),
        new Document("WorklistStatus", "DELEGATED")));

    // The display name stays empty when the row has no approver.
    String approvalDisplayName = "";
    if(worklist.getApproverName() != null) {
      approvalDisplayName = WorkflowUserUtils.getUsernameFromId(nwCtx, worklist.getApproverName());

      // For a delegated row, the original approver comes from the first audit trail entry.
      // Otherwise it is the listed approver.
      String originalUsername = worklist.getWorklistStatus().equals("DELEGATED") ?
          worklist.getWorklistAuditTrail().get(0).getString("WorkflowUser") :
          WorkflowUserUtils.getUsernameFromId(nwCtx, worklist.getApproverName());

      // When someone other than the listed approver acts, for example a supervisor or a backup,
      // the name shows as "actor (original)". A delegate acting on a delegated row shows as
      // "delegate (original)".
      if(!currentApproverNwID.equals(worklist.getApproverName())) {
        approvalDisplayName = WorkflowUserUtils.getUsernameFromId(nwCtx, currentApproverNwID) + " (" + originalUsername
            + ")";
      }
      else if(worklist.getWorklistStatus().equals("DELEGATED")) {
        approvalDisplayName += " (" + originalUsername + ")";
      }
    }
    Document updateDoc = new Document("WorklistStatus", action.toString())
        .append("ApproverDisplayName", approvalDisplayName);

    updateDoc.put("WorkflowApprovalResponseDate", NwDateUtils.toISODateTimeNow());
    if(StringUtils.isNotEmpty(worklist.getReason())) {
      updateDoc.put("Reason", worklist.getReason());
    }

    NwDbUpdateResult updateResult = new NwDbUpdateStatementHighLevelBuilder(nwCtx, "WorkList",
        updateDoc).setFilterCriteria(queryDoc).setPatchMode(true).build().execute(connection);

    // Exactly one row must change. Zero means the status moved on since the lock, or the id did
    // not match.
    if(updateResult.getNumberOfRecordsUpdated() < 1) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.WORKLIST_NOT_UPDATED);
    }
    else if(updateResult.getNumberOfRecordsUpdated() > 1) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.TRYING_TO_UPDATE_MORE_THAN_ONE_WORKLIST_RECORD);
    }

  }

  /**
   * Locks the approval instance for the rest of the transaction. The lock serializes concurrent
   * responses, so count increments are not lost.
   */
  private static Document fetchAndLockApprovalInstanceRecord(NwContext nwCtx, NwDbConnection tenantConnection,
      String workflowApprovalId) throws NwException {
    if(StringUtils.isEmpty(workflowApprovalId)) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.MISSING_WORKFLOW_APPROVAL_ID);
    }

    try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_ENTRY_APPROVAL_INST)
        .setFilterCriteria(new Document("nwId", workflowApprovalId)).setFieldTypeMap(FIELD_MAP).setForUpdate(true)
        .setStreamMode(true).build().execute(tenantConnection)) {
      if(!resultSet.hasNext()) {
        throw new WorkflowRuntimeException(ErrorCodeRuntime.NO_APPROVAL_INSTANCE_RECORD_FOUND,
            workflowApprovalId);
      }

      return resultSet.next();
    }
  }

  /**
   * Decides whether one more approval completes the approval instance. The caller passes the count
   * that already includes the current approval. A missing TotalApprovalRequestsSent is an error,
   * never treated as zero. An unknown ApprovalAmount string makes valueOf throw.
   */
  private static boolean reachedApprovalAmount(int currentApprovalAmount, Document approvalInstanceRecord) {
    if(approvalInstanceRecord.getInteger("TotalApprovalRequestsSent") == null) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.TOTAL_APPROVAL_REQUESTS_SENT_NULL);
    }
    int numberSentTo = approvalInstanceRecord.getInteger("TotalApprovalRequestsSent");
    ApprovalAmount approvalAmount = ApprovalAmount.valueOf(
        approvalInstanceRecord.getString("ApprovalAmount"));

    double amountRequired;
    // MAJORITY needs strictly more than half of the approvers. With an even count, 4 sent needs
    // 4/2.0 + 1 = 3 approvals. With an odd count, 5 sent needs Math.round(2.5) = 3. Math.round
    // rounds .5 up, so odd counts always land on the next whole number.
    if(approvalAmount == MAJORITY) {
      if(numberSentTo % 2 == 0) {
        amountRequired = (numberSentTo / 2.0) + 1;
      }
      else {
        amountRequired = (Math.round(numberSentTo / 2.0));
      }
    }
    else if(approvalAmount == FIRST || approvalAmount == FIRSTACTION) {
      amountRequired = 1;
    }
    else if(approvalAmount == ALL) {
      // ALL needs every approver who was sent a request. For example, 3 sent needs 3 approvals.
      amountRequired = numberSentTo;
    }
    else {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.INVALID_APPROVAL_AMOUNT, approvalAmount.toString());
    }

    // The >= comparison also holds when the count passes the requirement, so a late extra approval
    // still counts as reached.
    return currentApprovalAmount >= amountRequired;
  }

  /**
   * Mirror of reachedApprovalAmount for rejections. The thresholds are the complements of the
   * approval rules, so approve and reject cannot both be pending forever.
   */
  private static boolean reachedRejectAmount(int currentRejectAmount, Document approvalInstanceRecord) {
    if(approvalInstanceRecord.getInteger("TotalApprovalRequestsSent") == null) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.TOTAL_APPROVAL_REQUESTS_SENT_NULL);
    }
    int numberSentTo = approvalInstanceRecord.getInteger("TotalApprovalRequestsSent");
    ApprovalAmount approvalAmount = ApprovalAmount.valueOf(
        approvalInstanceRecord.getString("ApprovalAmount"));

    double amountRequired;
    // A reject majority on an even count needs only half. For example, 4 sent needs 2 rejections,
    // because 2 rejections already make the 3 approvals required by approve impossible. An odd
    // count rounds up: 5 sent needs 3.
    if(approvalAmount == MAJORITY) {
      if(numberSentTo % 2 == 0) {
        amountRequired = numberSentTo / 2.0;
      }
      else {
        amountRequired = (Math.round(numberSentTo / 2.0));
      }
    }
    else if(approvalAmount == FIRST) {
      amountRequired = numberSentTo;
    }
    else if(approvalAmount == ALL || approvalAmount == FIRSTACTION) {
      amountRequired = 1;
    }
    else {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.INVALID_APPROVAL_AMOUNT, approvalAmount.toString());
    }

    return currentRejectAmount >= amountRequired;
  }

  private static ZnwWorkflowInstance getZnwWorkflowInstanceOfCurrentTransactionRecord(NwContext nwCtx,
      NwDbConnection connection, String table, String transactionRecordId) throws NwException {

    // Stays null when the row is missing or has no znwWorkflowInstance sub-document. Both cases
    // throw NO_DATA_FOUND_IN_TABLE.
    ZnwWorkflowInstance znwWorkflowInstance = null;

    // The transaction record is read FOR UPDATE, so the workflow state cannot change between
    // choosing a transition and applying it.
    try (NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
        .setFilterCriteria(new Document("nwId", transactionRecordId)).setForUpdate(true).setStreamMode(true).build()
        .execute(connection)) {
      if(resultSet.hasNext()) {
        Document workflowInstanceDoc = resultSet.next()
            .getDocument("znwWorkflowInstance");
        znwWorkflowInstance = NwDataUtils.documentToObject(ZnwWorkflowInstance.class, workflowInstanceDoc);
      }

      if(znwWorkflowInstance == null) {
        throw new WorkflowRuntimeException(ErrorCodeRuntime.NO_DATA_FOUND_IN_TABLE, table,
            transactionRecordId);
      }
    }

    return znwWorkflowInstance;
  }

  /**
   * Gets specific transition definition based on the possible transitions and the action trying to be executed
   *
   * @param nwCtx the context of the user or background thread processing the actions
   * @param currentZnwInstance the current ZnwInstance tied to the transaction record
   * @param action the action submitted, is compared against the transition conditions
   * @return the workflow transition definition that will be processed
   * @throws NwException in the case of bdm definition exceptions. Should not occur if no fields are missing.
   */
  public static @Nullable WorkflowTransition getWorkflowTransition(NwContext nwCtx, ZnwWorkflowInstance currentZnwInstance,
      WorkflowApprovalAction action) throws NwException {
    // All four identifying fields must be present, or transitions cannot be looked up.
    if(StringUtils.isAnyEmpty(currentZnwInstance.getCurrentState(), currentZnwInstance.getCurrentStateType(),
        currentZnwInstance.getWorkflowTable(), currentZnwInstance.getWorkflowName())) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.INVALID_ZNW_WORKFLOW_INSTANCE,
          NwDataUtils.objectToDocument(currentZnwInstance).toString());
    }

    // Transitions specific to the workflow type come first, followed by those with no type. The
    // first AUTO00 match therefore prefers the type-specific one.
    List<WorkflowTransition> transitions = WorkflowUtilities.getWorkflowTransitions(
        WorkflowUtilities.getWorkflowInformation(nwCtx, currentZnwInstance.getWorkflowTable(),
        currentZnwInstance.getWorkflowName()),
        currentZnwInstance.getWorkflowType(), currentZnwInstance.getCurrentState(),
        currentZnwInstance.getCurrentStateType());
    transitions.addAll(WorkflowUtilities.getWorkflowTransitions(
        WorkflowUtilities.getWorkflowInformation(nwCtx, currentZnwInstance.getWorkflowTable(),
        currentZnwInstance.getWorkflowName()), null,
        currentZnwInstance.getCurrentState(),
        currentZnwInstance.getCurrentStateType()));

    WorkflowTransition chosenTransition = null;

    for(WorkflowTransition transition : transitions) {
      // Only automatic transitions whose condition equals the action name qualify. Null is
      // returned when none match, and callers turn that into NO_TRANSITION_FOR_ACTION.
      if(transition.getTriggerType() == WorkflowTriggerType.AUTO00) {
        if(StringUtils.equals(transition.getCondition(), action.toString())) {
          chosenTransition = transition;
          break;
        }
      }
    }

    return chosenTransition;
  }

  /**
   * Does an update on the current ApprovalInstance record
   *
   * @param tenantConnection the database connection
   * @param approvalInstanceId the nwId of the ApprovalInstance record to update
   * @param currentApprovalRejectAmount the approve/reject amount to be set in the database
   * @param reachedApprovalAmount if true, set the approval state and mark the approval type as done
   * @param action the action passed in is used to determine which count to update and the resulting approval state
   * @throws NwException in the case of invalid ID (no record updated) or if more than one record is updated. These errors
   *           occurring after fetchAndLockApprovalInstanceRecord method is used is very improbable.
   */
  private static void updateApprovalInstanceRecord(NwContext nwCtx, NwDbConnection tenantConnection,
      String approvalInstanceId, int currentApprovalRejectAmount, boolean reachedApprovalAmount,
      WorkflowApprovalAction action) throws NwException {
    Document updateDoc;

    switch(action) {
      case APPR:
        updateDoc = new Document("ApprovalCount", currentApprovalRejectAmount);
        // When reachedApprovalAmount is false, only the count changes and the instance stays
        // APPRWIP.
        if(reachedApprovalAmount) {
          updateDoc.put("WorkflowApprovalState", WorkflowApprovalAction.APPR.toString());
          updateDoc.put("WorkflowApprovalType", "APPRDONE");
        }
        break;
      case REJECT:
        updateDoc = new Document("RejectCount", currentApprovalRejectAmount);
        if(reachedApprovalAmount) {
          updateDoc.put("WorkflowApprovalState", WorkflowApprovalAction.REJECT.toString());
          updateDoc.put("WorkflowApprovalType", "APPRDONE");
        }
        break;
      case RECALL:
        updateDoc = new Document("WorkflowApprovalState",
            WorkflowApprovalAction.RECALL.toString());
        updateDoc.put("WorkflowApprovalType", "APPRDONE");
        break;
      default:
        throw new WorkflowRuntimeException(ErrorCodeRuntime.INVALID_ACTION);
    }

    // The filter includes APPRWIP, so a finished instance is never updated again. Instead the
    // zero-row check below throws.
    Document filterCriteria = new Document("nwId", approvalInstanceId);
    filterCriteria.put("WorkflowApprovalType", "APPRWIP");

    NwDbUpdateResult updateResult = new NwDbUpdateStatementHighLevelBuilder(nwCtx, "ApprovalInstance", updateDoc).setFilterCriteria(filterCriteria)
        .setPatchMode(true).build().execute(tenantConnection);

    if(updateResult.getNumberOfRecordsUpdated() < 1) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.APPROVAL_INSTANCE_RECORD_NOT_UPDATED);
    }
    if(updateResult.getNumberOfRecordsUpdated() > 1) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.MULTIPLE_APPROVAL_INSTANCES_UPDATED);
    }
  }

  /**
   * Walks up a user's primary supervisor chain to find if a user is in it; throws if the chain exceeds 500 members
   *
   * @param nwCtx the nw context to use containing environment information and user information to look each user's supervisors
   * @param approverNwId the Nw Id of the user we're trying to find supervisors for
   * @param potentialSupervisorUserNwId the Nw Id of the potential supervisor user we're trying to find
   * @return returns true if supervisor user found, false if no supervisor in chain found
   * @throws NwException in the case of database or reflection exceptions
   */
  public static boolean containsUsersFromPrimarySupervisor(NwContext nwCtx,
      String approverNwId, String potentialSupervisorUserNwId) throws NwException {
    DirectoryUtils directoryUtils = new DirectoryUtils(nwCtx, approverNwId);
    String approverDirectoryNwId = directoryUtils.getSupervisorDirectoryNwId();
    List<String> supervisorList = new ArrayList<>();
    int count = 0;

    while(StringUtils.isNotEmpty(approverDirectoryNwId)) {
      String associatedUserNwId = DirectoryUtils.getUserIdFromDirectoryNwId(nwCtx, approverDirectoryNwId);

      // The match is checked before the loop guard, so a supervisor that appears in a cycle is
      // still found.
      if(potentialSupervisorUserNwId.equals(associatedUserNwId)) {
        return true;
      }

      // This stops on a repeated directory id, which is a cycle, or on a directory entry with no
      // linked user.
      if(supervisorList.contains(approverDirectoryNwId) || StringUtils.isEmpty(associatedUserNwId)) {
        return false;
      }

      supervisorList.add(approverDirectoryNwId);
      count++;
      Document supervisorDirectoryRecord = DirectoryUtils.getDirectoryRecordFromNwId(nwCtx,
          approverDirectoryNwId);
      approverDirectoryNwId = supervisorDirectoryRecord.getString("PrimarySupervisor");

      // Past 500 steps the chain is treated as runaway and an error is raised, rather than
      // returning false.
      if(count > 500) {
        throw new WorkflowRuntimeException(ErrorCodeRuntime.INFINITE_SUPERVISOR_SEARCH, approverNwId);
      }
    }
    return false;
  }

  /**
   * See if the escalation config definition contains backup approvers and see if the approving user is in the backup approver chain
   *
   * @param nwContext the nw context to use containing environment information and user information to query escalation config definition
   * @param escalationConfigNwId the Nw Id of the escalation config definition we're trying to query
   * @param approvingUserNwId the Nw Id of the backup approving user trying to submit the approval
   * @return returns true if backup approvers found, false if no backup approvers found
   * @throws NwException in the case of database or reflection exceptions
   */
  public static boolean containsEcalationConfigBackupApprovers(NwContext nwContext,
      String escalationConfigNwId, String approvingUserNwId) throws NwException {
    EscalationConfig escalationConfig;
    try (NwDbConnection connection = NwDbConnection.getConnection(nwContext, BdmType.TENANT);
        NwDbQueryResultSet queryResult = new NwDbQueryStatementLowLevelBuilder(nwContext, TABLE_ENTRY_ESCALATION_CONFIG)
            .setFilterCriteria(new Document("nwId", escalationConfigNwId))
            .setSkipTenancy(true)
            .setFieldTypeMap(FIELD_MAP)
            .setPaging(LIMIT_ONE_OFFSET_ZERO).build().execute(connection);) {
      // A missing escalation config means there are no backup approvers. This also covers a null
      // or empty config id.
      if(queryResult.hasNext()) {
        escalationConfig = NwDataUtils.documentToObject(EscalationConfig.class, queryResult.next());
      }
      else {
        return false;
      }
    }

    List<EscalationConfigDelegate> escalationConfigDelegates = escalationConfig.getEscalationConfigDelegatesList();
    for(EscalationConfigDelegate escalationConfigDelegate : escalationConfigDelegates) {
      if(escalationConfigDelegate.isUserADelegate(nwContext, approvingUserNwId)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Query active delegate from approver's deactivation delegate to see if they are an active delegate
   *
   * @param nwContext the nw context to use containing environment information and user information to query deactivation delegate
   * @param nwIdListedApprover the Nw ID of the approver that was notified and could potentially need the approval
   * @param userNameApprovingApproval the Username of the user approving the approval
   * @return returns true if active delegate, false if approver is simply not active and they have no delegate
   * @throws NwException in the case of database or reflection exceptions
   */
  public static boolean containsActiveDelegate(NwContext nwContext, String nwIdListedApprover,
      String userNameApprovingApproval) throws NwException {
    // The delegate only applies while the listed approver is inactive. An active approver, a
    // missing delegate, a missing user or any exception all give false.
    try (NwDbConnection connection = NwDbConnection.getConnection(nwContext, BdmType.CLOUDAUTH);
        NwDbQueryResultSet queryResult = new NwDbQueryStatementLowLevelBuilder(nwContext, TABLE_ENTRY_USERS)
            .setNwIdFilterCriteria(nwIdListedApprover).setSkipTenancy(true)
            .setPaging(LIMIT_ONE_OFFSET_ZERO).build().execute(connection);) {

      if(queryResult.hasNext()) {
        User listedApprover = NwDataUtils.documentToObject(User.class, queryResult.next());
        if(listedApprover.isActive()) {
          return false;
        }
        if(listedApprover.getDeactivationDelegate() == null) {
          return false;
        }

        String deactivationDelegate = listedApprover.getActiveDelegate(nwContext,
            listedApprover.getDeactivationDelegate(), connection);
        // The active delegate is compared by username, not nwId.
        return deactivationDelegate.equals(userNameApprovingApproval);
      }
    }
    catch(Exception ex) {
      return false;
    }
    return false;

  }

  /**
   * Checks if the PreventSelfApproval, PreventCreatedByUser or PreventAllModifiersApproval flags on the worklist record
   * are set, and if set determines if the current approver is a disallowed user.
   *
   * @param nwCtx the nw context to use containing environment information and user information
   * @param worklistDoc the worklist object that is attempting to be approved
   * @param approvingUserNwId the Nw ID of the approver attempting to approve the approval
   * @param userName the username of the approver attempting to approve the approval
   * @throws NwException in the case of database or reflection exceptions related to querying the workflow record, or if
   *           the approver is not allowed to approve.
   */
  public static void containsPreventedDelegateApprover(NwContext nwCtx, Document worklistDoc,
      String approvingUserNwId, String userName) throws NwException {

    // Only check when all the prevention fields are present on the worklist record
    if(worklistDoc.getBoolean("PreventSelfApproval") == null
        || worklistDoc.getString("RequestingApproval") == null
        || worklistDoc.getBoolean("PreventCreatedByUser") == null
        || worklistDoc.getString("WorkflowRecordCreatedBy") == null
        || worklistDoc.getBoolean("PreventAllModifiersApproval") == null) {
      return;
    }
    boolean preventSelfApproval = worklistDoc.getBoolean("PreventSelfApproval");
    String userRequestingApproval = worklistDoc.getString("RequestingApproval");
    // Self-approval is compared by nwId. The creator and modifier checks below compare by
    // username.
    if(preventSelfApproval && approvingUserNwId.equals(userRequestingApproval)) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.PREVENT_SELF_APPROVAL, userName);
    }

    boolean preventCreatorApproval = worklistDoc.getBoolean("PreventCreatedByUser");
    String userWorkflowRecordCreatedBy = worklistDoc.getString("WorkflowRecordCreatedBy");
    if(preventCreatorApproval && userName.equals(userWorkflowRecordCreatedBy)) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.PREVENT_CREATOR_APPROVAL, userName);
    }

    boolean preventAllModifiers = worklistDoc.getBoolean("PreventAllModifiersApproval");
    // This needs a database lookup of the workflow record and its modifiers, so it runs last and
    // only when the flag is set.
    if(preventAllModifiers) {
      Document workflowRecord = findWorkflowRecord(nwCtx,
          worklistDoc.getString("WorkflowApprovalId"),
          worklistDoc.getString("WorkflowTable"));

      Set<String> auditHistoryUsers = WorkflowApprovalHelper.approvalRecordModifiersSet(nwCtx, workflowRecord);
      if(auditHistoryUsers.contains(userName)) {
        throw new WorkflowRuntimeException(ErrorCodeRuntime.PREVENT_MODIFIERS_APPROVAL, userName);
      }
    }

  }

  /**
   * Find the workflow record attached to approval instance record
   *
   * @param nwCtx the nw context to use containing environment information
   * @param workflowApprovalId the Nw ID of approval instance record we're trying to fetch
   * @param workflowTable the table that contains the workflow records
   * @throws NwException in the case of database or reflection exceptions, or if no workflow record is found.
   */
  public static Document findWorkflowRecord(NwContext nwCtx, String workflowApprovalId, String workflowTable)
      throws NwException {

    // Matches on the WorkflowApprovalId nested inside the record's znwWorkflowInstance. The
    // connection type is taken from the table's own BDM type.
    Document executeQuery = new Document("$ex_znwWorkflowInstance:WorkflowApprovalId", workflowApprovalId);
    NwDbQueryStatementHighLevelBuilder tableQueryBuilder = new NwDbQueryStatementHighLevelBuilder(nwCtx, workflowTable)
        .setFilterCriteria(executeQuery).setPaging(LIMIT_ONE_OFFSET_ZERO);


    BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, workflowTable);

    try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, bdm.getBdmType());
        NwDbQueryResultSet nwquery = tableQueryBuilder.build().execute(nwDbConn)) {
      if(nwquery.hasNext()) {
        return nwquery.next();
      }
      else {
        throw new WorkflowNwException(ErrorCodeWorkflowNw.NO_WORKFLOW_RECORD_FROM_APPROVAL, workflowApprovalId);
      }
    }

  }

}
