/*
 * Handles one approval or notification step of a workflow transaction. It loads the approval
 * definition named by the transition and checks that it belongs to the running workflow. It then
 * collects recipients from roles, the definition's user list, an optional logic block and
 * decision-engine outputs. An approval round inserts one ApprovalInstance record and then one
 * WorkList row per approver, each followed by an in-app notification. A notification step sends
 * in-app notifications, emails or both. The Builder fixes all instance state once, and the
 * ApprovalInstance id is written onto the workflow instance layers before WorkList rows are built,
 * because each row copies that id from the record layer.
 */
package net.sysaza.dataaccess.workflow.approvals;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.asynctasks.AsyncTaskService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.directoryconfig.DirectoryUtils;
import net.sysaza.dataaccess.utilities.WorkflowLogicBlockUtilities;
import net.sysaza.dataaccess.workflow.NextworldUser;
import net.sysaza.dataaccess.workflow.UserOutOfOfficeState;
import net.sysaza.dataaccess.workflow.WorkflowNotificationType;
import net.sysaza.dataaccess.workflow.WorkflowNwException;
import net.sysaza.dataaccess.workflow.WorkflowNwException.ErrorCodeWorkflowNw;
import net.sysaza.dataaccess.workflow.WorkflowRuntimeException;
import net.sysaza.dataaccess.workflow.WorkflowRuntimeException.ErrorCodeRuntime;
import net.sysaza.dataaccess.workflow.WorkflowUserUtils;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.approvals.system.WorkflowApprovalsSystemEngineContext;
import net.sysaza.dataaccess.workflow.approvals.system.WorkflowLogicBlocksSLM;
import net.sysaza.dataaccess.workflow.autohandler.AutomaticApproval;
import net.sysaza.dataaccess.workflow.models.AbstractWorkflowInstance;
import net.sysaza.dataaccess.workflow.models.WorkflowInstanceRecord;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.decisions.DecisionEngine;
import net.sysaza.decisions.outputs.ApprovalDecisionOutput;
import net.sysaza.decisions.outputs.DecisionRuleAction;
import net.sysaza.emaildomainmanagement.MailHandler;
import net.sysaza.groups.Group;
import net.sysaza.groups.GroupUser;
import net.sysaza.notifications.NotificationContent;
import net.sysaza.notifications.NotificationSeverity;
import net.sysaza.notifications.NotificationTransportType;
import net.sysaza.notifications.NotificationUtilities;
import net.sysaza.notifications.builder.NotificationBuilder;
import net.sysaza.notifications.builder.NotificationStatement;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTenantUtils;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.systemvalues.SystemValueManager;
import net.sysaza.systemvalues.framework.SystemEngineContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataConversionUtils;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jsoup.Jsoup;

/**
 * Used for processing workflow approvals and notifications once they have
 * reached a Workflow Approval or Notification Logic Block.
 * 
 */
public class WorkflowApprovalProcessor {
  // Workflow Engine Context Fields:
  private BdmProcessor bdm;
  /**
   * Tenant connection used for Directory lookups and for the ApprovalInstance and WorkList
   * inserts; user and approval-definition reads open their own CLOUDAUTH and TENANTCOREADMIN
   * connections instead.
   */
  private NwDbConnection connect;
  /**
   * Written into the RequestingApproval field of both the ApprovalInstance and every WorkList row,
   * and handed to WorkflowApprovalHelper.validateUsers.
   */
  private String requestingApprovalUserId;
  private String table;
  /**
   * nwId of the transaction record; it is used to reload that record, to build shareable links and
   * to resolve data items in content strings.
   */
  private String transactionNwId;

  /**
   * Must be an NwUserContext whenever a user is actually notified, because notifyUser and the
   * delegation-cycle warning throw IllegalArgumentException for any other context type.
   */
  private NwContext nwCtx;

  /**
   * Optional, since build does not check it; it is only passed through to parseNotificationString.
   */
  private String reportExecutionId;

  /**
   * Evaluates as 1000 * 60 * 60 = 3,600,000 in int, then times 24L as long, giving 86,400,000; the
   * long type also keeps days times this value from overflowing when a deletion date is computed.
   */
  private static final long ONE_DAY_IN_MILLIS = 1000 * 60 * 60 * 24L;
  /**
   * Upper bound on hops along a chain of out-of-office delegates in addDelegateUserFields, so a
   * long chain ends without assigning anyone.
   */
  private static final int MAXIMUM_NUMBER_OF_DELEGATIONS = 10;

  /**
   * Builder for Workflow Approval Processor.
   * 
   */
  public static class Builder {
    /**
     * These fields mirror the processor's own fields and are copied onto it in build; the setters
     * for the first four required values check them, while build checks all five required values
     * again because a setter may never have been called.
     */
    private String table;
    private String transactionNwId;
    private NwContext nwCtx;

    private NwDbConnection connect;
    private String requestingApprovalUserId;
    private String reportExecutionId;

    /**
     * Standard Fluent Builder Setter. Sets table name.
     *
     * @param inTable name of workflow's table
     * @return this Builder instance for further setting
     */
    public Builder setTransactionTable(@NonNull String inTable) {
      // Fails as soon as an empty table name is passed, rather than waiting for build.
      NwDebugUtils.requireNonEmpty(inTable, "Error: Table is empty when trying to create a WorkflowProcessor!");

      table = inTable;
      return this;
    }

    /**
     * Standard Fluent Builder Setter. Sets transac NwId.
     *
     * @param inTransactionNwId transaction nwId to process
     * @return this Builder instance for further setting
     */
    public Builder setTransactionNwId(@NonNull String inTransactionNwId) {
      NwDebugUtils.requireNonEmpty(inTransactionNwId, "Error: TransactionNwId is empty when"
          + " trying to create a WorkflowProcessor!");

      transactionNwId = inTransactionNwId;
      return this;
    }

    /**
     * Standard Fluent Builder Setter. Sets nwCtx.
     *
     * @param inNwCtx NwContext to use for workflow.
     * @return this Builder instance for further setting
     */
    public Builder setNwContext(@NonNull NwContext inNwCtx) {
      NwDebugUtils.requireNonEmpty(inNwCtx, "Error: nwCtx is null when trying to create a WorkflowProcessor!");

      nwCtx = inNwCtx;
      return this;
    }

    /**
     * Standard Fluent Builder Setter. Sets DbConnection.
     *
     * @param inConnect NwDbConnection to use for workflow
     * @return this Builder instance for further setting
     */
    public Builder setNwDbConnection(@NonNull NwDbConnection inConnect) {
      NwDebugUtils.requireNonEmpty(inConnect, "Error: Connection is null when trying to create a WorkflowProcessor!");

      connect = inConnect;
      return this;
    }

    /**
     * Standard Fluent Builder Setter. Sets RequestingApprovalUserId.
     *
     * @param inRequestingApprovalUserId specified user for the workflow
     * @return this Builder instance for further setting
     */
    public Builder setRequestingApprovalUserId(String inRequestingApprovalUserId) {
      // Accepted without a check here; build rejects a null or empty value with MISSING_INFO.
      requestingApprovalUserId = inRequestingApprovalUserId;
      return this;
    }

    /**
     * Standard Fluent Builder Setter. Sets reportExecutionId.
     *
     * @param reportExecutionId report execution id running this block, if any
     * @return this Builder instance for further setting
     */
    public Builder setReportExecutionId(String reportExecutionId) {
      this.reportExecutionId = reportExecutionId;
      return this;
    }

    /**
     * Standard Fluent Builder Builder. Builds a new Workflow Processor.
     *
     * @return new Workflow Processor from set params
     * @throws NwException
     */
    public WorkflowApprovalProcessor build() throws NwException {
      // isAnyEmpty treats null as empty, so any required string left unset fails here.
      // reportExecutionId is deliberately outside this check.
      if (StringUtils.isAnyEmpty(table,
          transactionNwId,
          requestingApprovalUserId)
          || (nwCtx == null)
          || (connect == null)) {
        throw new WorkflowRuntimeException(ErrorCodeRuntime.MISSING_INFO);
      }

      // Created once for the transaction table and reused by every parseNotificationString call; a
      // null result fails on the next line.
      final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

      NwDebugUtils.requireNonEmpty(bdm, "Error creating bdm in buildWorkflowProcessor!");

      // Fields are assigned directly because the constructor is private and the class has no
      // setters, so the processor's state cannot change after build.
      final WorkflowApprovalProcessor processor = new WorkflowApprovalProcessor();
      processor.nwCtx = nwCtx;
      processor.connect = connect;
      processor.table = table;
      processor.transactionNwId = transactionNwId;
      processor.requestingApprovalUserId = requestingApprovalUserId;
      processor.reportExecutionId = reportExecutionId;
      processor.bdm = bdm;
      return processor;
    }
  }

  /**
   * Default private Constructor, used only by the Builder.
   */
  private WorkflowApprovalProcessor() {
  }

  /**
   * Processes an Approval/Notification logic block, either by
   * completing/bypassing it (skipping approval), or performing an approval
   * dispatch.
   * 
   * @param transition transition whose action details name the approval
   * @param znwWorkflowInstance workflow instance being processed
   * @param workflowInstanceRecordLayer workflow instance record being processed
   * @param currentRecord pre-transaction record document
   * @throws NwException
   */
  public void processApprovalOrNotification(@NonNull WorkflowTransition transition,
      @NonNull final ZnwWorkflowInstance znwWorkflowInstance,
      @NonNull final WorkflowInstanceRecord workflowInstanceRecordLayer,
      @NonNull Document currentRecord) throws NwException {

    // Get the approval definition from the Approvals table, using the
    // approval name specified as Action Detail.
    final ApprovalDefinition approvalDefinition = fetchApprovalDefinition(transition.getActionDetails());

    // After fetching a valid approval record, make sure we have one to
    // work with, otherwise something went wrong:
    NwDebugUtils.requireNonEmpty(approvalDefinition, "There is no Approval record matching name "
        + transition.getActionDetails());

    // The definition found by name must name the same workflow as the instance being processed;
    // otherwise the step stops with WORKFLOW_NAME before anything is written.
    if (!StringUtils.equals(approvalDefinition.getApprovalWorkflowName(),
        znwWorkflowInstance.getWorkflowName())) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.WORKFLOW_NAME);
    }

    // Determine if the type of item at this point in the workflow is
    // an Approval or Notification
    final WorkflowApprovalType approvalType = WorkflowApprovalType.valueOf(approvalDefinition.getApprovalType());

    // Based on the approval type determined above, either process a
    // normal approval round or a notification
    switch (approvalType) {
      // Approval: creates the approval instance and the WorkList rows, unless a decision output
      // approves automatically.
      case APPR: // Approval:
        processApprovalRound(transition,
            znwWorkflowInstance,
            workflowInstanceRecordLayer,
            currentRecord,
            approvalDefinition);

        break;

      // Notification: nothing is recorded in ApprovalInstance or WorkList; recipients are only
      // notified or emailed.
      case NOTIF: // Notification:
        // No Approvals, simply notify Users/Groups:
        processNotification(transition,
            znwWorkflowInstance,
            workflowInstanceRecordLayer,
            approvalDefinition);
        break;

      // Reached only for an enum constant other than APPR or NOTIF; a type string that matches no
      // constant already fails inside valueOf with IllegalArgumentException.
      default:
        throw new WorkflowRuntimeException(ErrorCodeRuntime.APPROVAL_INVALID_TYPE);
    }
  }

  /**
   * Runs one approval round. It collects approvers, lets an optional decision add approvers or
   * approve automatically, and filters the set through cleanUsers. It then resolves the content
   * strings, inserts the ApprovalInstance, stamps its id on both instance layers and creates one
   * WorkList row per approver.
   */
  private void processApprovalRound(@NonNull WorkflowTransition transition,
      @NonNull ZnwWorkflowInstance znwWorkflowInstance,
      @NonNull WorkflowInstanceRecord workflowInstanceRecordLayer,
      @NonNull Document currentRecord,
      @NonNull final ApprovalDefinition approvalDefinition) throws NwException {
    // Add users to the list of approvers by extracting them from the Approval
    // Record's User List:
    Set<NextworldUser> approvers = new HashSet<>();

    // A throwaway list takes the emails of directory records that have no linked user, so such
    // recipients never take part in an approval round.
    populateUserAndDirectoryEmailLists(approvalDefinition,
        approvers,
        new ArrayList<>(),
        transition.getUseNateContainer());

    final String approvalDecision = approvalDefinition.getApprovalDecision();

    // Reloaded from the database so that the decision sees the transaction's current values;
    // currentRecord, by contrast, is the pre-transaction copy used for self-approval fields.
    Document transactionRecord = WorkflowUtilities.getCurrentTransactionRecord(nwCtx, table, transactionNwId);
    // A blank amount becomes null. insertIntoApprovalInstanceTable accepts null only for automatic
    // approval, so a manual round without an amount fails there.
    ApprovalAmount approvalAmount = StringUtils.isNotEmpty(approvalDefinition.getApprovalAmount())
        ? ApprovalAmount.valueOf(approvalDefinition.getApprovalAmount())
        : null;

    if (StringUtils.isNotEmpty(approvalDecision)) {
      // The decision is driven by a single document, keyed by the transaction table name.
      final Map<String, Document> driverDocs = Map.of(table, transactionRecord);
      // The triggering username feeds the system values of the decision and also the supervisor
      // lookup for AddSupervisor outputs.
      final String workflowTriggeringUser = znwWorkflowInstance.getWorkflowTriggeringUsername(nwCtx);

      final SystemEngineContext systemEngineContext = new WorkflowApprovalsSystemEngineContext(workflowTriggeringUser);
      final Map<String, Object> systemValues = SystemValueManager.getMany(nwCtx,
          Collections.singletonList(systemEngineContext));

      // Outputs are handled in order. An AutomaticallyApprove output returns at once, so approvers
      // added by earlier outputs are dropped and later outputs are never read.
      final List<ApprovalDecisionOutput> decisionOutputs = DecisionEngine.getInstance()
          .executeDecision(nwCtx, systemValues, driverDocs, approvalDecision, ApprovalDecisionOutput.class);

      // For each decision output, modify either the set of approvers or
      // finish the workflow approval processing immediately.
      for (final ApprovalDecisionOutput decisionOutput : decisionOutputs) {
        final DecisionRuleAction action = decisionOutput.getAction();
        final String approvalGroupName = decisionOutput.getApprovalGroupName();
        switch (action) {
          // Records an automatic approval with zero requests sent and no reminders, and creates no
          // WorkList rows; AutomaticApproval, submitted as an async task, then completes the
          // approval using the returned id.
          case AutomaticallyApprove:
            // IMMEDIATELY return from this method during automatic approval.
            final String approvalId = insertIntoApprovalInstanceTable(approvalDefinition.getApprovalName(),
                approvalDefinition.getApprovalFriendlyName(),
                table,
                approvalAmount,
                znwWorkflowInstance.getWorkflowInstanceId(), 0, true, approvalDefinition.getApprovalWorkflowName(),
                null,
                null);

            // We will finish the workflow by Automatically Approving the
            // transaction, via job:
            AsyncTaskService.getSubmissionInstance().submit(nwCtx, new AutomaticApproval(approvalId,
                nwCtx.getZone()), false);

            // Both layers must carry the approval id and the exists flag, even though the round
            // ends here.
            populateWorkflowInstanceApprovalFields(znwWorkflowInstance, approvalId);
            populateWorkflowInstanceApprovalFields(workflowInstanceRecordLayer, approvalId);

            return;

          // getAllUsersFromGroup throws when any group member's directory record is missing, which
          // aborts the whole round before anything is inserted.
          case AddApprovalGroup:
            // Add all the users extracted from the user group, to
            // the list of approvers.
            approvers.addAll(getAllUsersFromGroup(approvalGroupName));
            break;

          // Throws when the triggering user, their directory record or their supervisor cannot be
          // resolved, so a rule of this kind needs a complete supervisor chain.
          case AddSupervisor:
            approvers.addAll(getSupervisorOfUser(workflowTriggeringUser));
            break;

          default:
            break;
        }
      }
    }

    // The set returned by cleanUsers, given the definition, the acting user and the
    // pre-transaction record, replaces the collected approvers; its size is what gets stored as
    // TotalApprovalRequestsSent.
    approvers = WorkflowApprovalHelper.cleanUsers(nwCtx,
        approvalDefinition,
        approvers,
        nwCtx.getUserId(),
        currentRecord);

    // Parse approval content if it references DataItems, and replace them
    // accordingly
    final String workflowTable = znwWorkflowInstance.getWorkflowTable();

    // Content and subject are resolved once here and copied unchanged into every WorkList row and
    // notification.
    final String approvalContent = WorkflowApprovalUtils.parseNotificationString(nwCtx,
        this.bdm,
        approvalDefinition.getApprovalContent(),
        workflowTable,
        transactionNwId,
        reportExecutionId);

    final String summarySubject = WorkflowApprovalUtils.parseNotificationString(nwCtx,
        this.bdm,
        approvalDefinition.getSummarySubject(),
        workflowTable,
        transactionNwId,
        reportExecutionId);

    // Check if a "Recall" action transition can be found:
    WorkflowTransition withdrawTransition = WorkflowLogicBlocksSLM.getWorkflowTransition(nwCtx,
        znwWorkflowInstance,
        WorkflowApprovalAction.RECALL);

    // true only when the workflow has a RECALL transition; the value is stored on each WorkList
    // row as ApprovalRecallAllowed.
    final boolean withdrawAllowed = (withdrawTransition != null);

    // The reminder frequency is parsed with Integer.parseInt, so a non-numeric value throws
    // NumberFormatException before the insert, while null means no reminders.
    final String approvalId = insertIntoApprovalInstanceTable(approvalDefinition.getApprovalName(),
        approvalDefinition.getApprovalFriendlyName(),
        table,
        approvalAmount,
        znwWorkflowInstance.getWorkflowInstanceId(), approvers.size(), false,
        approvalDefinition.getApprovalWorkflowName(),
        approvalDefinition.getApprovalReminderFrequency() == null ? null
            : Integer.parseInt(approvalDefinition.getApprovalReminderFrequency()),
        approvalDefinition.getApprovalTimeUntilReminder());

    // This has to happen before the WorkList step, because each row reads getApprovalId from
    // workflowInstanceRecordLayer.
    populateWorkflowInstanceApprovalFields(znwWorkflowInstance, approvalId);
    populateWorkflowInstanceApprovalFields(workflowInstanceRecordLayer, approvalId);

    // Each approver receives a WorkList row and a notification; if delegation applies, the
    // delegate receives them instead.
    insertIntoWorkListTableAndNotifyApprovers(approvers,         // Who to send this to.
        approvalDefinition,   // ApprovalRecord
        workflowInstanceRecordLayer,
        summarySubject,       // Sendable Summary Subject
        approvalContent,      // Sendable Approval Content.
        approvalAmount,       // Monetary amount of approval.
        withdrawAllowed,       // Whether transaction can be withdrawn.
        currentRecord);
  }

  /**
   * Sends a notification step to its recipients without recording approvals. Recipients come from
   * the same sources as approvals, plus directory-only emails from a logic block, and decision
   * outputs can only add recipients. The notification type selects in-app notifications (N),
   * emails (E) or both (NE).
   */
  private void processNotification(@NonNull WorkflowTransition transition,
      @NonNull final ZnwWorkflowInstance znwWorkflowInstance,
      @NonNull final WorkflowInstanceRecord workflowInstanceRecordLayer,
      @NonNull final ApprovalDefinition approvalDefinition) throws NwException {

    Set<NextworldUser> usersToNotify = new HashSet<>();
    // Holds emails of directory records that have no linked user; they receive emails only, never
    // in-app notifications.
    List<String> dirRecordEmails = new ArrayList<>();

    populateUserAndDirectoryEmailLists(approvalDefinition,
        usersToNotify,
        dirRecordEmails,
        transition.getUseNateContainer());

    final String approvalDecision = approvalDefinition.getApprovalDecision();

    // Besides driving the decision, this record supplies the reply-to address for emails further
    // down.
    Document transactionRecord = WorkflowUtilities.getCurrentTransactionRecord(nwCtx, table, transactionNwId);

    if (StringUtils.isNotEmpty(approvalDecision)) {
      final Map<String, Document> driverDocs = Map.of(table, transactionRecord);
      final String workflowTriggeringUser = znwWorkflowInstance.getWorkflowTriggeringUsername(nwCtx);

      final SystemEngineContext systemEngineContext = new WorkflowApprovalsSystemEngineContext(workflowTriggeringUser);
      final Map<String, Object> systemValues = SystemValueManager.getMany(nwCtx,
          Collections.singletonList(systemEngineContext));

      final List<ApprovalDecisionOutput> decisionOutputs = DecisionEngine.getInstance()
          .executeDecision(nwCtx, systemValues, driverDocs, approvalDecision, ApprovalDecisionOutput.class);

      // For each decision output, add users to the set of users to notify.
      for (final ApprovalDecisionOutput decisionOutput : decisionOutputs) {
        final DecisionRuleAction action = decisionOutput.getAction();
        final String approvalGroupName = decisionOutput.getApprovalGroupName();

        switch (action) {
          // Automatic approval has no meaning for a notification, so this output changes nothing
          // and the loop goes on.
          case AutomaticallyApprove:
            // Notifications cannot be automatically approved; ignored.
            break;

          case AddApprovalGroup:
            // Add all the users extracted from the user group, to
            // the list of users to notify.
            usersToNotify.addAll(getAllUsersFromGroup(approvalGroupName));
            break;

          case AddSupervisor:
            usersToNotify.addAll(getSupervisorOfUser(workflowTriggeringUser));
            break;

          default:
            break;
        }
      }
    }

    // Parse notification content if it references DataItems, and replace
    // them accordingly
    final String workflowTable = znwWorkflowInstance.getWorkflowTable();
    final String notificationContent = WorkflowApprovalUtils.parseNotificationString(nwCtx,
        bdm,
        approvalDefinition.getApprovalContent(),
        workflowTable,
        transactionNwId,
        reportExecutionId);
    final String summarySubject = WorkflowApprovalUtils.parseNotificationString(nwCtx,
        bdm,
        approvalDefinition.getSummarySubject(),
        workflowTable,
        transactionNwId,
        reportExecutionId);

    // N and NE lead to in-app notifications, E and NE to emails; any other value sends nothing.
    final WorkflowNotificationType notificationType = approvalDefinition.getWorkflowNotificationType();

    if (notificationType == WorkflowNotificationType.N
        || notificationType == WorkflowNotificationType.NE) {
      WorkflowApprovalHelper.validateUsers(usersToNotify,
          WorkflowApprovalType.NOTIF,
          workflowInstanceRecordLayer,
          requestingApprovalUserId);

      // Falls back to an empty link when no application is configured, so notifications are still
      // sent, just without a target.
      String shareableLink = StringUtils.isNotEmpty(approvalDefinition.getApplication())
          ? WorkflowUtilities.createShareableLink(approvalDefinition.getApplication(),
              approvalDefinition.getAppSettingName(),
              nwCtx,
              transactionNwId,
              approvalDefinition)
          : "";

      // Recipients without a user id are skipped; notifyUser would fail for them.
      for (NextworldUser user : usersToNotify) {
        if (user != null && (!StringUtils.isEmpty(user.getUserId())))
          notifyUser(user.getUserId(), "Notification: ", notificationContent, summarySubject, shareableLink);
      }
    }

    if (notificationType == WorkflowNotificationType.E
        || notificationType == WorkflowNotificationType.NE) {
      // The definition names a data item of the transaction record; its string value becomes the
      // reply-to address, and an empty string is used when no data item is configured.
      final String approvalReplyToDataItem = approvalDefinition.getReplyToEmailDataItemLookup();
      String approvalReplyTo = StringUtils.isNotEmpty(approvalReplyToDataItem)
          ? transactionRecord.getString(approvalReplyToDataItem)
          : "";

      // Directory-only emails and users' own email addresses both receive the message.
      sendEmails(usersToNotify,
          dirRecordEmails,
          summarySubject,
          notificationContent,
          approvalReplyTo);

    }
  }

  /**
   * Works on either instance layer through the shared abstract type; both calls are needed because
   * the two objects are separate.
   */
  private static void populateWorkflowInstanceApprovalFields(AbstractWorkflowInstance abstractWorkflowInstance,
      String workflowApprovalId) {

    abstractWorkflowInstance.setWorkflowApprovalExists(true);
    abstractWorkflowInstance.setApprovalId(workflowApprovalId);
  }

  /**
   * Loads the named group and resolves each member's directory record to a user. A missing
   * directory record throws DIRECTORY_FETCH_FAILED, which fails the whole call. A record without a
   * linked user is logged and skipped. Each user keeps the member's escalation config.
   */
  private Collection<NextworldUser> getAllUsersFromGroup(String groupName) throws NwException {
    final Group group = Group.loadViaName(nwCtx, groupName);

    Collection<NextworldUser> users = new ArrayList<>();

    for (GroupUser groupUser : group.getGroupUsers()) {
      // Looks up one Directory record by nwId, with at most one row, and closes the result set
      // after each member.
      try (final NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
          Map.entry("Directory", BdmType.TENANT))
              .setNwIdFilterCriteria(groupUser.getDirectoryLookup())
              .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
              .build()
              .execute(connect)) {

        if (!resultSet.hasNext()) {
          final String failureMessage = String.format(
              "Failed to fetch Directory Record with "
                  + "nwId '%s' specified in User Group '%s'.",
              groupUser.getDirectoryLookup(),
              groupName);
          NwServerLogger.warning(() -> failureMessage);
          throw new WorkflowNwException(ErrorCodeWorkflowNw.DIRECTORY_FETCH_FAILED,
              groupUser.getDirectoryLookup(),
              groupName);
        }

        final Document directoryRecord = resultSet.next();
        final String userNwId = DirectoryUtils.getUserIdFromDirectory(nwCtx, directoryRecord);

        // Directory entries not linked to a user cannot hold WorkList rows, so they only produce a
        // warning.
        if (StringUtils.isNotEmpty(userNwId)) {
          final NextworldUser user = new NextworldUser(userNwId,
              directoryRecord.getString("PrimaryEmail"),
              groupUser.getEscalationConfig());
          users.add(user);
        } else {
          NwServerLogger.warning(() -> String.format("Directory Record with "
              + "nwId '%s' specified in User Group '%s' does not have a user linked to the record.",
              groupUser.getDirectoryLookup(),
              groupName));
        }
      }
    }

    return users;
  }

  /**
   * Walks from the triggering username to its znwUsers nwId, then to the user's directory record,
   * then to the supervisor's directory record, and finally to the supervisor's user id. A broken
   * link at any step throws, and success returns an immutable one-element list with no escalation
   * config.
   */
  private Collection<NextworldUser> getSupervisorOfUser(@NonNull String requestingUserName) throws NwException {
    NwDebugUtils.requireNonEmpty(requestingUserName, "Cannot determine who triggered this Approval, therefore cannot "
        + "add the Supervisor of the requesting user to the list of Approvers.");

    final Document userDoc = WorkflowUtilities.fetchUserRecordByUsername(requestingUserName, nwCtx);

    // The username must resolve to a user record that carries an nwId; otherwise ZNW_USERS_RECORD.
    if (userDoc == null || !userDoc.containsKey("nwId")) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.ZNW_USERS_RECORD);
    }

    final String requestingUserNwId = userDoc.getString("nwId");

    final DirectoryUtils directoryUtils = new DirectoryUtils(this.nwCtx, requestingUserNwId);

    // The user must have a directory record, because the supervisor is read from it.
    if (StringUtils.isEmpty(directoryUtils.getDirectoryId())) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.DIRECTORY_RECORD);
    }

    final String primarySupervisorDirectoryId = directoryUtils.getSupervisorDirectoryNwId();
    NwDebugUtils.requireNonEmpty(primarySupervisorDirectoryId,
        "The Directory record of the user requesting approval does "
            + "not have a PrimarySupervisor specified. Therefore, we cannot add them "
            + "to the list of Approvers.");

    try (final NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
        Map.entry("Directory", BdmType.TENANT))
            .setNwIdFilterCriteria(primarySupervisorDirectoryId)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
            .build()
            .execute(connect)) {

      // The supervisor's directory record must exist and be linked to a user for it to count as an
      // approver.
      if (resultSet.hasNext()) {
        final Document supervisorDirectoryRecord = resultSet.next();
        final String userNwId = DirectoryUtils.getUserIdFromDirectory(nwCtx, supervisorDirectoryRecord);

        if (StringUtils.isNotEmpty(userNwId)) {
          final String email = supervisorDirectoryRecord.getString("PrimaryEmail");
          return List.of(new NextworldUser(userNwId, email, null));
        }
      }
    }

    // Reached when the supervisor's directory record is missing or has no linked user.
    throw new WorkflowRuntimeException(ErrorCodeRuntime.NO_APPROVAL_PRIM_SUPERVISOR);
  }

  /**
   * Null content becomes an empty string so that Jsoup always receives input; the content is then
   * re-serialised as a full HTML document.
   */
  private void sendEmails(Set<NextworldUser> users,
      List<String> dirRecordEmails, String summarySubject,
      String emailContent, String approvalReplyTo) {
    if (emailContent == null) {
      emailContent = "";
    }

    final String emailString = Jsoup.parse(emailContent).html();

    // Directory-only addresses are sent first, then each user's email; blank addresses and null
    // users are skipped.
    for (String email : dirRecordEmails) {
      if (StringUtils.isNotEmpty(email)) {
        MailHandler.sendApprovalEmail(nwCtx, email, approvalReplyTo, summarySubject, emailString);
      }
    }
    for (NextworldUser user : users) {
      if (user != null && (StringUtils.isNotEmpty(user.getEmail()))) {
        MailHandler.sendApprovalEmail(nwCtx, user.getEmail(), approvalReplyTo, summarySubject, emailString);
      }
    }
  }

  /**
   * Fills users and dirRecordEmails in place. Role members and the user-list entries are resolved
   * through znwUsers, then optional logic-block recipients are added. Both collections are outputs
   * shared with the caller.
   */
  private void populateUserAndDirectoryEmailLists(final ApprovalDefinition approvalDef,
      Set<NextworldUser> users,
      List<String> dirRecordEmails,
      boolean useNateCtnr)
      throws NwException {

    Set<String> userIds = new HashSet<>();
    // Role members arrive as user nwIds, and the user-list values from UserNameForApproval go into
    // the same set, so both are matched against znwUsers by nwId and duplicates collapse.
    userIds.addAll(getUserIdsFromRoleList(approvalDef.getApprovalRolest()));
    userIds.addAll(expandUsers(approvalDef.getApprovalUserList()));

    populateUserSetFromUserIds(userIds, users);

    // Without a logic block, only roles and the explicit user list supply recipients.
    final String logicBlock = approvalDef.getLogicBlockLookup();
    if (StringUtils.isNotEmpty(logicBlock)) {

      final Document currentTransactionRecord = WorkflowUtilities.getCurrentTransactionRecord(nwCtx,
          table,
          transactionNwId);

      getUsersFromLogicBlock(logicBlock, currentTransactionRecord, users, dirRecordEmails,
          useNateCtnr);
    }
  }

  /**
   * Runs the logic block, which passes its result back through the context property
   * workflowNotificationRecipients as a set of Directory nwIds. Those records are then fetched:
   * linked users go into users, and unlinked records go into dirRecordEmails as plain addresses.
   */
  private void getUsersFromLogicBlock(String logicBlock,
      @NonNull Document currentTransactionRecord,
      Set<NextworldUser> users,
      List<String> dirRecordEmails,
      boolean useNateCtnr) throws NwException {

    NwDebugUtils.requireNonEmpty(currentTransactionRecord, "currentTransactionRecord is null in getUsersFromLogicBlock");

    WorkflowLogicBlockUtilities.callLogicBlock(nwCtx,
        logicBlock,
        currentTransactionRecord,
        table,
        new ArrayList(),
        useNateCtnr);

    // The unchecked cast relies on the logic block storing a Set of directory id strings under
    // this key.
    @SuppressWarnings("unchecked")
    Set<String> recipientDirectoryIds = (Set<String>) nwCtx.getProperty(Set.class, "workflowNotificationRecipients");
    // The property is cleared right away, even when it is empty, so a later logic block call on
    // the same context cannot pick up stale recipients.
    nwCtx.removeProperty("workflowNotificationRecipients");

    if (recipientDirectoryIds == null || recipientDirectoryIds.isEmpty()) {
      return;
    }

    // A single $in query fetches every recipient directory record at once, streamed rather than
    // loaded in pages.
    Document filterCriteria = new Document();
    filterCriteria.put("nwId", new Document("$in", new ArrayList(recipientDirectoryIds)));

    try (final NwDbQueryResultSet result = new NwDbQueryStatementHighLevelBuilder(nwCtx, "Directory")
        .setFilterCriteria(filterCriteria)
        .setStreamMode(true)
        .build()
        .execute(connect)) {

      while (result.hasNext()) {
        final Document directoryRecord = result.next();
        final String userNwId = DirectoryUtils.getUserIdFromDirectory(nwCtx, directoryRecord);

        // A linked user gets no escalation config. An unlinked record's email is added only once,
        // thanks to the contains check; a null email may be added, and sendEmails skips it.
        if (StringUtils.isNotEmpty(userNwId)) {
          users.add(new NextworldUser(userNwId, directoryRecord.getString("PrimaryEmail"), null));
        } else if (!dirRecordEmails.contains(directoryRecord.getString("PrimaryEmail"))) {
          dirRecordEmails.add(directoryRecord.getString("PrimaryEmail"));
        }
      }
    }
  }

  /**
   * Returns the distinct non-empty UserNameForApproval values; a null list, null entries and blank
   * names all give nothing.
   */
  private static Set<String> expandUsers(List<Document> userList) {
    Set<String> usernames = new HashSet<>();
    if (userList == null || userList.isEmpty())
      return usernames;

    for (final Document userDoc : userList) {
      if (userDoc == null) {
        continue;
      } else if (StringUtils.isNotEmpty(userDoc.getString("UserNameForApproval"))) {
        usernames.add(userDoc.getString("UserNameForApproval"));
      }
    }

    return usernames;
  }

  /**
   * Collects the non-empty role names and resolves them to user nwIds. A failure is logged and
   * yields an empty set, so the step continues with the other recipient sources rather than
   * failing.
   */
  private Set<String> getUserIdsFromRoleList(List<Document> roleList) {
    if (roleList == null || roleList.isEmpty())
      return new HashSet<>();

    List<String> roles = new ArrayList<>();
    for (final Document roleDoc : roleList) {
      if (roleDoc == null) {
        continue;
      } else if (StringUtils.isNotEmpty(roleDoc.getString("Role"))) {
        roles.add(roleDoc.getString("Role"));
      }
    }

    try {
      return WorkflowUtilities.buildRoleApproverNwIdList(roles, this.nwCtx, true);
    } catch (NwException ex) {
      NwServerLogger.error("Failed to process approvals: " + ex.getMessage(), ex);
    }

    return new HashSet<>();
  }

  /**
   * Reads znwUsers from the auth database by nwId, limited to the current, base and parent tenant
   * stripes. Users from another stripe are kept only when WorkflowUserUtils accepts the current
   * tenant for them. Users whose NextworldUser cannot be built are dropped silently, and an empty
   * id set simply matches nothing.
   */
  private void populateUserSetFromUserIds(Set<String> userIds, Set<NextworldUser> users) throws NwException {
    final Document queryDoc = new Document();
    queryDoc.put("nwTenantStripe", new Document("$in",
        NwDbTenantUtils.buildTenantList(nwCtx.getTenant(),
            nwCtx.getTenantData().getBaseTenant(),
            nwCtx.getParentTenant())));
    queryDoc.append("nwId", new Document("$in", new ArrayList(userIds)));

    // The auth connection is opened just for this query and closed with the result set;
    // setSkipTenancy is set because the query filters tenant stripes itself.
    try (
        final NwDbConnection authConnect = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
        final NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx,
            "znwUsers").setFilterCriteria(queryDoc)
                .setSkipTenancy(true)
                .setStreamMode(true)
                .build()
                .execute(authConnect)) {

      while (resultSet.hasNext()) {
        final Document userRecord = resultSet.next();

        // A user record is kept when it belongs to the current tenant or the tenant check accepts
        // it; every other record is skipped.
        if (!StringUtils.equals(userRecord.getString("nwTenantStripe"), nwCtx.getTenant())
            && !WorkflowUserUtils.isTenantValidForUser(nwCtx.getTenant(), userRecord)) {
          continue;
        }

        try {
          users.add(new NextworldUser(userRecord.getString("nwId"),
              userRecord.getString("EmailAddress"),
              null));
        } catch (NwException e) {
          // users that cannot be built are skipped
        }
      }
    }
  }

  /**
   * Writes the ApprovalInstance record and returns its nwId. Type and state both start as APPRWIP,
   * the approve and reject counts start at 0, and TotalApprovalRequestsSent holds the approver
   * count.
   */
  private String insertIntoApprovalInstanceTable(String approvalName, String approvalFriendlyName,
      String workflowTable, ApprovalAmount approvalAmount, String workflowInstanceId,
      int approvalUserListSize, boolean isAutomaticApproval, String workflowName,
      @Nullable Integer numberOfReminders, @Nullable Long timeBetweenReminders) throws NwException {
    // A missing approval amount is allowed only for an automatic approval, where no response
    // needs it; it is then stored as null.
    if (StringUtils.isEmpty(approvalName) || StringUtils.isEmpty(workflowName)
        || (approvalAmount == null && !isAutomaticApproval)) {
      throw new WorkflowRuntimeException(ErrorCodeRuntime.APPROVAL_INST_INVALID_INPUT);
    }

    // The friendly name falls back to the approval name, so the stored field is never empty.
    final String resolvedFriendlyName = StringUtils.isNotEmpty(approvalFriendlyName) ? approvalFriendlyName
        : approvalName;

    Document insertDoc = new Document().append("ApprovalName", approvalName)
        .append("ApprovalFriendlyName", resolvedFriendlyName)
        .append("WorkflowApprovalType", "APPRWIP")
        .append("WorkflowApprovalState", "APPRWIP")
        .append("RequestingApproval", requestingApprovalUserId)
        .append("WorkflowName", workflowName)
        .append("WorkflowTable", workflowTable)
        .append("ApprovalAmount", (approvalAmount == null) ? null : approvalAmount.toString())
        .append("WorkflowInstanceId", workflowInstanceId)
        .append("WorkflowTransactionId", transactionNwId)
        .append("ApprovalCount", 0)
        .append("RejectCount", 0)
        .append("TotalApprovalRequestsSent", approvalUserListSize)
        .append("IsAutomaticApproval", isAutomaticApproval)
        .append("ApprovalInstanceState", "NORMAL")
        .append("LocalRunId", ConfigProperties.getLocalRunId());

    // Reminders are set only when both values are non-null and non-zero. For example, 3 reminders
    // every 3,600,000 ms puts the first reminder one hour from now, with
    // ApprovalRemainingReminders at 3.
    if (numberOfReminders != null && numberOfReminders != 0 && timeBetweenReminders != null && timeBetweenReminders != 0) {

      insertDoc.append("ApprovalReminderNextSentDateTime",
          NwDateUtils.toISODateTime(ZonedDateTime.now().plus(timeBetweenReminders, ChronoUnit.MILLIS)));
      insertDoc.append("ApprovalRemainingReminders", numberOfReminders);
      insertDoc.append("ApprovalTimeUntilReminder", timeBetweenReminders);
    }

    // The insert goes through the tenant connection; its generated nwId becomes the approval id
    // that callers stamp onto the workflow instance.
    final NwDbInsertResult res = new NwDbInsertStatementHighLevelBuilder(nwCtx,
        "ApprovalInstance",
        insertDoc).build().execute(connect);

    return res.getNwId();
  }

  /**
   * For each approver, this inserts one WorkList row, notifies the assignee and optionally raises
   * a business event. Users are validated first. Deletion date, link and escalation map are
   * prepared once, while delegation and the table's BdmProcessor are worked out per approver.
   */
  private void insertIntoWorkListTableAndNotifyApprovers(Set<NextworldUser> approvers,
      ApprovalDefinition approvalDef, WorkflowInstanceRecord workflowInstanceRecord,
      String summarySubject, String approvalContent, @Nullable ApprovalAmount approvalAmount,
      boolean withdrawAllowed,
      Document currentRecord) throws NwException {
    WorkflowApprovalHelper.validateUsers(approvers,
        WorkflowApprovalType.APPR,
        workflowInstanceRecord,
        requestingApprovalUserId);

    // The days before deletion may be stored as a string; convert it to an
    // integer:
    final int integerDays = NwDataConversionUtils.attemptConversion(Integer.class,
        approvalDef.getDaysBeforeDeletion());

    // As with notifications, an empty link is stored when no application is configured.
    final String shareableLink = StringUtils.isNotEmpty(approvalDef.getApplication())
        ? WorkflowUtilities.createShareableLink(approvalDef.getApplication(),
            approvalDef.getAppSettingName(),
            nwCtx,
            transactionNwId,
            approvalDef)
        : "";

    // Maps each UserNameForApproval value to its EscalationConfig; the lookup below uses approver
    // user ids, so these values are expected to be user ids.
    Map<String, String> userNameEscalationConfig = new HashMap<>();
    final List<Document> approvalUserList = approvalDef.getApprovalUserList();

    if (approvalUserList != null)
      for (final Document user : approvalUserList)
        if (user != null)
          userNameEscalationConfig.put(user.getString("UserNameForApproval"),
              user.getString("EscalationConfig"));

    // Entries without a user id get no WorkList row.
    for (NextworldUser approver : approvers) {
      if (approver == null || StringUtils.isEmpty(approver.getUserId())) {
        continue;
      }

      // Computed from the current time for each approver. For example, 7 days gives now plus
      // 604,800,000 ms, while 0 days leaves DeletionDate unset.
      final String approvalDeadline = integerDays != 0
          ? NwDateUtils.toISODateTime(ONE_DAY_IN_MILLIS * integerDays + System.currentTimeMillis())
          : null;

      final Document workListInsertDoc = new Document();
      // With delegation enabled, addDelegateUserFields may already write ApproverName,
      // WorklistStatus and the audit trail into this document and return true.
      final boolean isDelegated = approvalDef.getEnableDelegation() ? addDelegateUserFields(approver.getUserId(),
          workListInsertDoc,
          workflowInstanceRecord.getWorkflowTriggeringUsername(nwCtx))
          : false;
      // Insert Approval-specific Information into WorkList, including the
      // approver, the approval content, the workflow state, the source
      // table/transaction, the approval instance and the deletion date.
      workListInsertDoc.put("ApprovalContent", approvalContent);
      workListInsertDoc.put("SummarySubject", summarySubject);

      workListInsertDoc.put("WorkflowCurrentState",
          workflowInstanceRecord.getCurrentState());
      workListInsertDoc.put("WorkflowCurrentStateType",
          workflowInstanceRecord.getCurrentStateType());

      // Delegated rows keep the delegate fields written above; otherwise the row goes to the
      // original approver as UNOPEN.
      if (!isDelegated) {
        workListInsertDoc.put("ApproverName", approver.getUserId());
        workListInsertDoc.put("WorklistStatus", "UNOPEN");
      }

      // The approver's own escalation config, for example from a group member, takes precedence
      // over the one from the definition's user list.
      workListInsertDoc.put("EscalationConfig",
          StringUtils.isNotEmpty(approver.getEscalationConfig()) ? approver.getEscalationConfig()
              : userNameEscalationConfig.get(approver.getUserId()));
      workListInsertDoc.put("RequestingApproval", requestingApprovalUserId);
      workListInsertDoc.put("WorkflowApprovalId", workflowInstanceRecord.getApprovalId());
      // WorkflowApprovalId and ApprovalInstance both receive the same ApprovalInstance nwId.
      workListInsertDoc.put("ApprovalInstance", workflowInstanceRecord.getApprovalId());
      workListInsertDoc.put("WorkflowTable", workflowInstanceRecord.getWorkflowTable());
      workListInsertDoc.put("WorkflowStateLookup",
          workflowInstanceRecord.getWorkflowStateLookup());
      workListInsertDoc.put("WorkflowTransactionId", transactionNwId);
      workListInsertDoc.put("Application", approvalDef.getApplication());
      workListInsertDoc.put("WorkflowActivityStatus", WorkflowApprovalType.APPR.toString());
      workListInsertDoc.put("WorkflowLink", shareableLink);
      workListInsertDoc.put("ApprovalRecallAllowed", withdrawAllowed);
      workListInsertDoc.put("ApprovalAmount", (approvalAmount == null) ? null : approvalAmount.toString());
      workListInsertDoc.put("PreventSelfApproval", approvalDef.getPreventSelfApproval());
      workListInsertDoc.put("PreventCreatedByUser", approvalDef.getPreventCreatedByUser());
      workListInsertDoc.put("PreventAllModifiersApproval",
          approvalDef.getPreventAllModifiersApproval());
      // The creator comes from the pre-transaction record, so the prevent-self and prevent-creator
      // flags can be checked against it later.
      workListInsertDoc.put("WorkflowRecordCreatedBy", currentRecord.getString("nwCreatedByUser"));
      workListInsertDoc.put("ApprovalEmailAddress", approver.getEmail());
      // The processor is rebuilt for each approver; its table type becomes LinkedForm through
      // getLinkedForm.
      BdmProcessor bdmProcessor = BdmProcessor.createBdmProcessor(nwCtx, workflowInstanceRecord.getWorkflowTable());
      workListInsertDoc.put("LinkedForm", getLinkedForm(bdmProcessor.getTableType().toString()));

      if (approvalDeadline != null) {
        workListInsertDoc.put("DeletionDate", approvalDeadline);
      }

      if (StringUtils.isNotEmpty(workflowInstanceRecord.getStateTypeLookup())) {
        workListInsertDoc.put("WorkflowStateTypeLookup", workflowInstanceRecord.getStateTypeLookup());
      }
      final NwDbInsertResult insertResult = new NwDbInsertStatementHighLevelBuilder(nwCtx,
          "WorkList",
          workListInsertDoc)
              .build()
              .execute(connect);
      // Anything other than exactly one inserted record throws. On success the nwId is stored in
      // the document, so the business event sees the row's id.
      final int recordsInserted = insertResult.getNumberOfRecordsInserted();

      if (recordsInserted == 1) {
        workListInsertDoc.put("nwId", insertResult.getNwId());
      } else {
        throw new WorkflowRuntimeException(ErrorCodeRuntime.WORKLIST_ERROR_INSERT);
      }

      // A delegated row notifies the delegate, whose id is in ApproverName, with a Delegate
      // Approval prefix; any other row notifies the approver.
      notifyUser(isDelegated ? workListInsertDoc.getString("ApproverName") : approver.getUserId(),
          isDelegated ? "Delegate Approval: " : "Approval: ",
          approvalContent,
          summarySubject,
          shareableLink);

      // notify the business event
      final String approvalRequestBusinessEvent = approvalDef.getApprovalRequestBusinessEvent();

      // One business event is raised per WorkList row, carrying the row and the pre-transaction
      // record.
      if (StringUtils.isNotEmpty(approvalRequestBusinessEvent)) {
        new ApprovalNotifier(approvalRequestBusinessEvent,
            workListInsertDoc,
            table,
            currentRecord).notify(nwCtx);
      }
    }
  }

  /**
   * Internal method for notifying a user of a generic Message,
   * including header info first.
   * 
   * @param receivingUserId user to receive message
   * @param notificationType text that contributes to message type
   * @param messageDetails detailed message content
   * @param message raw message content
   * @param shareableLink link to the transaction
   * @throws NwException
   */
  private void notifyUser(String receivingUserId,
      String notificationType,
      String messageDetails,
      String message,
      String shareableLink) throws NwException {
    // The context is checked before the username lookup, which also needs it.
    NwDebugUtils.requireNonEmpty(nwCtx, "nwCtx is null in notifyUser!");

    // The recipient is addressed by username, so the user id has to resolve to one.
    final String receivingUsername = WorkflowUserUtils.getUsernameFromId(nwCtx, receivingUserId);
    NwDebugUtils.requireNonEmpty(receivingUsername, "user is empty in notifyUser!");

    // Notifications can only be built from a user context; any other context type throws after the
    // username has been resolved.
    if (nwCtx instanceof NwUserContext nwUserContext) {

      final NotificationContent content = new NotificationContent()
          .setContent(messageDetails);

      // The same content goes to bell, email and SMS. The summary combines the type prefix with
      // the message argument, which callers fill with the summary subject.
      final NotificationStatement notificationStatement = new NotificationBuilder(nwUserContext)
          .setSeverity(NotificationSeverity.INFO)
          .setContent(Map.of(
              NotificationTransportType.BELL, content,
              NotificationTransportType.EMAIL, content,
              NotificationTransportType.SMS, content))
          .setSummary(NotificationUtilities
              .createNotificationSummaryFromLegacy(notificationType, message))
          .setChannel("Approvals")
          .setLink(shareableLink)
          .setRecipient(receivingUsername)
          .build();

      // The notification is only queued here; delivery happens outside this call.
      notificationStatement.queue();
    } else {

      throw new IllegalArgumentException("The Workflow "
          + "Approval Processor was passed a non"
          + " NwUserContext typed NwContext.");
    }
  }

  /**
   * Reads the Approvals table through a TENANTCOREADMIN connection and maps the first record with
   * a matching ApprovalName to ApprovalDefinition. A database error is wrapped in
   * FETCHING_APPROVAL_RECORD, and so is the no-match case, so the method never returns null.
   */
  private ApprovalDefinition fetchApprovalDefinition(@NonNull String approvalName) throws NwException {
    NwDebugUtils.requireNonEmpty(approvalName,
        "Action Details field is empty in the Workflow Definition record.");

    final Document filterCriteria = new Document("ApprovalName", approvalName);

    try {
      try (final NwDbConnection coreAdminConnect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
        try (final NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx,
            "Approvals").setFilterCriteria(filterCriteria)
                .setStreamMode(true)
                .build()
                .execute(coreAdminConnect);) {
          // If several records share the name, the first one the stream returns is used.
          if (resultSet.hasNext()) {
            return NwDataUtils.documentToObject(ApprovalDefinition.class, resultSet.next());
          }
        }
      }
    } catch (NwException ex) {
      throw new WorkflowNwException(ex,
          true,
          ErrorCodeWorkflowNw.FETCHING_APPROVAL_RECORD,
          approvalName);
    }

    // Reached only when the query finds no matching record.
    throw new WorkflowNwException(ErrorCodeWorkflowNw.FETCHING_APPROVAL_RECORD, approvalName);
  }

  /**
   * Maps the table type string: only "Header/Detail" gives "Header Detail", and every other type
   * gives "Detail".
   */
  private static String getLinkedForm(String workflowTableType) {
    if (workflowTableType.equals("Header/Detail")) {
      return "Header Detail";
    }

    return "Detail";
  }

  /**
   * Checks if requesting use has delegated their ability to approve.
   * 
   * @param requestingUserId is the user that the task was directly assigned to
   * @param insertDoc is the insert document for the worklist item
   * @param user is the trigger who created the approval
   * @return {@code true} if the worklist was delegated to someone else
   * @throws NwException
   */
  private boolean addDelegateUserFields(String requestingUserId, Document insertDoc, String user) throws NwException {
    // Out-of-office state is kept per username, so the approver id is converted first.
    final String workflowUserName = WorkflowUserUtils.getUsernameFromId(nwCtx, requestingUserId);
    UserOutOfOfficeState userOutOfOfficeState = WorkflowUtilities.fetchUserOutOfOfficeStateByUsername(nwCtx,
        workflowUserName);

    // check if primary (original) user has delegated their worklist to someone
    // else
    if (userOutOfOfficeState == null
        || userOutOfOfficeState.getDefaultDelegate() == null
        || !userOutOfOfficeState.getOutOffice()) {
      // No delegation happens when there is no out-of-office record, no default delegate, or the
      // approver is not out of office.
      return false;
    }

    // The reassignment flag is taken from the original approver only; delegates' own flags do not
    // affect how far the chain is followed.
    final boolean allowDelegateReassignment = userOutOfOfficeState.getAllowDelegateReassignment();

    // Names already visited on the chain, each stored as a WorkflowUser document; cycles are
    // detected by Document equality with the next delegate.
    ArrayList<Document> auditTrail = new ArrayList<>();

    // Follows the chain for at most 10 hops. Example: A is out with delegate B, B is out with
    // delegate C, reassignment is allowed and C is in the office; the trail becomes [A, B] and
    // ApproverName is C's id.
    delegationLoop: for (int i = 0; i < MAXIMUM_NUMBER_OF_DELEGATIONS; i++) {
      // A delegate who is already on the trail means a cycle, for example A delegates to B and B
      // back to A. The triggering user receives a warning, and the approver is not delegated.
      if (auditTrail.contains(new Document("WorkflowUser", userOutOfOfficeState.getDefaultDelegate()))) {
        final String message = NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(),
            "workflowapprovalnotifications",
            "USER_OOO_MESSAGE",
            workflowUserName);
        final String messageDetails = NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(),
            "workflowapprovalnotifications",
            "USER_OOO_DETAIL",
            workflowUserName);

        if (nwCtx instanceof NwUserContext nwUserContext) {

          final NotificationContent content = new NotificationContent()
              .setContent(messageDetails);

          final NotificationStatement notificationStatement = new NotificationBuilder(nwUserContext)
              .setSeverity(NotificationSeverity.WARNING)
              .setContent(Map.of(
                  NotificationTransportType.BELL, content,
                  NotificationTransportType.EMAIL, content,
                  NotificationTransportType.SMS, content))
              .setSummary(NotificationUtilities
                  .createNotificationSummaryFromLegacy("Approval: ", message))
              .setChannel("Approvals")
              .setRecipient(user)
              .build();

          notificationStatement.queue();
        } else {

          // Like notifyUser, the cycle warning needs a user context; any other context type throws
          // instead of returning.
          throw new IllegalArgumentException("The notification for this approval was unable to be created "
              + "because a non-user context was used.");
        }

        // do not add approver/worklist item for auditing
        return false;
      }

      // The current holder goes on the trail before the method moves on to their delegate.
      auditTrail.add(new Document("WorkflowUser", userOutOfOfficeState.getWorkflowUser()));
      final String defaultDelegateUserName = userOutOfOfficeState.getDefaultDelegate();

      // A delegate without an out-of-office record, or one who is in the office, is treated as
      // available.
      userOutOfOfficeState = WorkflowUtilities.fetchUserOutOfOfficeStateByUsername(nwCtx, defaultDelegateUserName);
      // if the default delegate is available then we will use the new delegate
      // else if we are allowed to keep searching for another delegate we will
      // continue; else we will do nothing and exit
      if (userOutOfOfficeState != null && userOutOfOfficeState.getOutOffice()) {
        // An out-of-office delegate leads further along the chain only when reassignment is
        // allowed; otherwise delegation stops and the original approver keeps the item.
        if (allowDelegateReassignment) {
          continue delegationLoop;
        } else {
          // will not create worklist item
          return false;
        }
      }

      // update approver name
      insertDoc.put("WorklistAuditTrail", auditTrail);
      // Stores the trail and the flag so the WorkList row shows how it reached the delegate.
      insertDoc.put("AllowDelegateReassignment", allowDelegateReassignment);
      insertDoc.put("WorklistStatus", "DELEGATED");
      // The delegate's username is converted back to a user id, because ApproverName holds user
      // ids just like undelegated rows.
      insertDoc.put("ApproverName", WorkflowUserUtils.getIdFromUserName(nwCtx, defaultDelegateUserName));
      // add worklist item
      return true;
    }

    // Reached after 10 hops in which every delegate was out of office with reassignment allowed;
    // nothing is written, and the original approver keeps the item.
    return false;
  }
}
