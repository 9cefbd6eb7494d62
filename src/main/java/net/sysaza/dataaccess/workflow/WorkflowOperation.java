package net.sysaza.dataaccess.workflow;

import java.util.List;
import java.util.Objects;

import net.sysaza.dataaccess.nate.executor.NwSysAsyncSaveException;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One queued request to move a record's workflow to a target state. The queue is kept under the
 * "WorkflowOperations" context property.
 */
public class WorkflowOperation {
  private WorkflowUpdateProcessor workflow;
  private String toState;
  private String toStateType;
  private String reportExecutionId;

  /**
   * Create a WorkflowOperation.
   *
   * @param workflow the workflow
   * @param toState the to state name
   * @param toStateType the to state type
   */
  public WorkflowOperation(WorkflowUpdateProcessor workflow, @Nullable String toState,
     @Nullable String toStateType) {
    // No report execution id is attached by this form.
    this(workflow, toState, toStateType, null);
  }

  /**
   * Create a WorkflowOperation.
   *
   * @param workflow the workflow
   * @param toState the to state name
   * @param toStateType the to state type
   * @param reportExecutionId the report execution id
   */
  public WorkflowOperation(WorkflowUpdateProcessor workflow, @Nullable String toState,
      @Nullable String toStateType, String reportExecutionId) {
    this.workflow = workflow;
    this.toState = toState;
    this.toStateType = toStateType;
    this.reportExecutionId = reportExecutionId;
  }

  /**
   * Get the workflow.
   *
   * @return the workflow
   */
  public WorkflowUpdateProcessor getWorkflow() {
    return workflow;
  }

  /**
   * Get the toState name.
   *
   * @return the toState name
   */
  public @Nullable String getToState() {
    return toState;
  }

  /**
   * Get the toStateType.
   *
   * @return the toStateType
   */
  public @Nullable String getToStateType() {
    return toStateType;
  }

  /**
   * Get the report execution id.
   *
   * @return the report execution id
   */
  public @Nullable String getReportExecutionId() {
    return reportExecutionId;
  }

  /**
   * Populate toState and ToStateType when either is empty. They are taken from the
   * LogicBlock transition of the current workflow instance of the record, if there is one.
   * 
   * @param nwCtx the NwContext
   * @throws NwException handled NwException
   */
  public void populateToStateAndToStateType(NwContext nwCtx) throws NwException {
    // Runs the lookup when either target value is null or empty, so a partly given target is
    // replaced wholesale by the LogicBlock transition when one exists.
    if (StringUtils.isAnyEmpty(toState, toStateType)) {
      String recordNwId = workflow.getTransactionNwId();
      String recordTable = workflow.getTable();
      Document recordToTransition = WorkflowUtilities.getCurrentTransactionRecord(nwCtx,
          recordTable, recordNwId);
      // A record with no workflow instance leaves both target values unchanged, possibly still
      // empty.
      Document workflowInstanceDoc = recordToTransition.getDocument("znwWorkflowInstance");
      if (workflowInstanceDoc != null) {
        ZnwWorkflowInstance znwWorkflowInstance =
            NwDataUtils.documentToObject(ZnwWorkflowInstance.class, workflowInstanceDoc);
        WorkflowTransition transition =
            WorkflowUtilities.getTransition(nwCtx, znwWorkflowInstance, WorkflowTriggerType.LOGICBLOCK);
        // With no LogicBlock transition the target also stays as it was; callers must handle empty
        // values afterwards.
        if (transition != null) {
          this.toState = transition.getToState();
          this.toStateType = transition.getToStateType();
        }
      }
    }
  }

  /**
   * This class is intended to do a check that it is not cloning a context while there
   * are still pending WF Operations which will not be executed if the context is cloned
   */
  public static class WorkflowOperationCloneSupportProvider implements NwContext.CloneSupport {
    /**
     * Refuses the clone when operations are still queued, because the clone would not carry them
     * and they would never run.
     */
    @Override
    public void cloneContext(NwContext originalCtx, NwContext clonedContext) throws NwException {
      NwServerLogger.verbose(() -> "Cloning context - clone support for Workflow Operations.");
      List<WorkflowOperation> operations =
          originalCtx.getProperty(List.class, "WorkflowOperations");
      // A missing or empty list lets the clone proceed.
      if (Objects.nonNull(operations) && !operations.isEmpty()) {
        throw new NwSysAsyncSaveException(NwSysAsyncSaveException.ErrorCode.CTX_CLONE_HAS_WF,
            operations.toString());
      }
    }
  }
}
