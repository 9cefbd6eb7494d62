/*
 * Validates an approval definition passed in as a BSON document. execute converts the document to
 * an ApprovalDefinition and hands it to validateApproval. validateApproval checks the approval
 * type and application, resolves the workflow table, and then validates only the optional events
 * and decision that are set. The business-event check allows at most one payload entry per key
 * table. The decision check requires an APPROVAL-type decision bound to the workflow table or its
 * header schema. Any failure is raised as a WorkflowNwException.
 */
package net.sysaza.dataaccess.workflow.approvals.system;

import java.util.Collection;
import java.util.List;

import net.sysaza.businessevents.BusinessEventDefinition;
import net.sysaza.businessevents.BusinessEventService;
import net.sysaza.businessevents.PayloadEntryDefinition;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.workflow.WorkflowNwException;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.approvals.ApprovalDefinition;
import net.sysaza.dataaccess.workflow.approvals.WorkflowApprovalType;
import net.sysaza.decisions.DecisionType;
import net.sysaza.decisions.NwDecision;
import net.sysaza.decisions.NwDecisionLoader;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * This class is intended for handling approval-related SystemLibrary
 * methods.
 */
public class WorkflowApprovalSystemLibraryMethod implements SystemLibraryMethod {

  @Override
  public Collection<MethodType> getTypes() {
    return List.of(MethodType.WORKFLOW_APPROVAL_VALIDATION);
  }

  @Override
  public Document execute(
      final MethodType type,
      final NwContext nwContext,
      final Document inDoc
  ) throws NwException {
    // Only WORKFLOW_APPROVAL_VALIDATION is handled; a failed validation propagates as an exception
    // instead of changing the returned document.
    if (type == MethodType.WORKFLOW_APPROVAL_VALIDATION) {
      final var approvalDef =
          NwDataUtils.documentToObject(ApprovalDefinition.class, inDoc);
      validateApproval(nwContext, approvalDef);
    } else {
      // Any other method type is only logged, so the call still succeeds.
      NwServerLogger.warning(
          () -> String.format(
              "A Decisions System Library Call was made (%s), but no implementation is defined.",
              type.toString()));
    }
    // The input document is returned as received in both branches.
    return inDoc;
  }

  /**
   * Executes the validation logic on the approval design file contained in
   * {@code approvalDef}.
   *
   * @param userContext the context with which to perform the validations.
   * @param approvalDef the approvalDef to validate.
   *
   * @throws NwException if an error occurs during validation.
   */
  public static void validateApproval(
      final NwContext userContext,
      final ApprovalDefinition approvalDef
  ) throws NwException {
    NwServerLogger.trace(() -> "Validating Approval with name: " + approvalDef.getApprovalName());
    // The type is checked for emptiness before valueOf, which would otherwise throw
    // NullPointerException on null.
    if (StringUtils.isEmpty(approvalDef.getApprovalType())) {
      throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.EMPTY_APPROVAL_TYPE);
    }

    // A non-empty string that names no WorkflowApprovalType makes valueOf throw
    // IllegalArgumentException rather than a WorkflowNwException.
    final var approvalType = WorkflowApprovalType.valueOf(approvalDef.getApprovalType());
    // An application is required only for the APPR type; other types may leave it empty.
    if (approvalType.equals(WorkflowApprovalType.APPR) && StringUtils.isEmpty(approvalDef.getApplication())) {
      throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.EMPTY_APPLICATION);
    }

    // The workflow table is resolved once and shared by both the event checks and the decision
    // check.
    final var workflowTable = WorkflowUtilities
        .fetchWorkflowTableName(userContext, approvalDef.getApprovalWorkflowName());

    final String requestEvent = approvalDef.getApprovalRequestBusinessEvent();
    if (StringUtils.isNotEmpty(requestEvent)) {
      validateApprovalBusinessEvent(userContext, requestEvent, workflowTable);
    }

    final String reminderEvent = approvalDef.getApprovalReminderBusinessEvent();
    if (StringUtils.isNotEmpty(reminderEvent)) {
      validateApprovalBusinessEvent(userContext, reminderEvent, workflowTable);
    }

    final var decision = approvalDef.getApprovalDecision();
    if (StringUtils.isNotEmpty(decision)) {
      validateApprovalDecision(userContext, decision, workflowTable);
    }
  }

  private static void validateApprovalBusinessEvent(
      final NwContext userContext,
      final String eventName,
      final String workflowTable
  ) throws NwException {
    // Request/Reminder event validation:
    // - At most one payload entry may use the "WorkList" table.
    // - At most one payload entry may use the WorkflowTable (or its header table).
    final var workflowTableBdm = BdmProcessor.createBdmProcessor(userContext, workflowTable);
    // For header/detail tables, event payloads refer to the header schema, so that name is matched
    // instead of the workflow table.
    String businessEventWorkflowTableEntry =
        workflowTableBdm.getHeaderDetail()
            ? workflowTableBdm.getHeaderSchema()
            : workflowTable;

    final var eventDef = BusinessEventService
        .getService()
        .fetchBusinessEventDefinition(userContext, eventName);

    boolean foundWorkListEntry = false;
    boolean foundWorkflowTableEntry = false;

    // Each payload entry is counted against two separate buckets. For example, two "WorkList"
    // entries throw on the second one, while one "WorkList" entry plus one workflow-table entry
    // passes.
    for (final PayloadEntryDefinition entryDefinition : eventDef.getPayloadEntriesKeyed().values()) {
      // A "WorkList" match is checked first, so an entry for that table never counts toward the
      // workflow-table bucket.
      if (StringUtils.equals("WorkList", entryDefinition.getTable())) {
        if (!foundWorkListEntry) {
          foundWorkListEntry = true;
        } else {
          throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.APPROVAL_BUSINESS_EVENT_AMBIGUOUS_PAYLOADS,
              "WorkList", eventName);
        }
      } else if (StringUtils.equals(businessEventWorkflowTableEntry, entryDefinition.getTable())) {
        if (!foundWorkflowTableEntry) {
          foundWorkflowTableEntry = true;
        } else {
          throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.APPROVAL_BUSINESS_EVENT_AMBIGUOUS_PAYLOADS,
              businessEventWorkflowTableEntry, eventName);
        }
      }
    }
  }

  private static void validateApprovalDecision(
      final NwContext userContext,
      final String decisionName,
      final String workflowTable
  ) throws NwException {
    // The variable is assigned inside the try block, and every failure path rethrows, so it is
    // always set when the table check below runs.
    final String decisionTable;

    try {
      final var decision = NwDecisionLoader.loadViaName(userContext, decisionName);
      decisionTable = decision.getTable();

      if (!decision.getType().equals(DecisionType.APPROVAL)) {
        throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.DECISION_TYPE_APPROVAL);
      }
    } catch (final NwRuntimeException ex) {
      // Runtime failures while loading the decision are reported as EMPTY_DECISION with the
      // decision name, keeping the original exception as the cause.
      throw new WorkflowNwException(ex, true, WorkflowNwException.ErrorCodeWorkflowNw.EMPTY_DECISION, decisionName);
    }

    final var workflowTableBdm = BdmProcessor.createBdmProcessor(userContext, workflowTable);

    // A decision table is accepted if it equals either the workflow table or the header schema.
    // For example, with workflow table "X" and header schema "XH", a decision on "XH" passes and
    // one on "Y" fails.
    if (!workflowTable.equals(decisionTable) && !workflowTableBdm.getHeaderSchema().equals(decisionTable)) {
      throw new WorkflowNwException(
          WorkflowNwException.ErrorCodeWorkflowNw.DECISION_INVALID_TABLE,
          decisionTable,
          workflowTable);
    }
  }
}
