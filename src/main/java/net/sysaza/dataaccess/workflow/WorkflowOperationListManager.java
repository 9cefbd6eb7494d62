package net.sysaza.dataaccess.workflow;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.nwcontext.NwContext;

/**
 * Keep the WorkflowOperations queued by LogicBlocks apart from the WorkflowOperations
 * queued by ActionBlocks.
 */
public class WorkflowOperationListManager {
  /**
   * Starts empty so endActionBlockPhase can test it without a null check even if
   * startActionBlockPhase found nothing.
   */
  List<WorkflowOperation> workflowOpsQueuedBeforeActionBlocksRan = new ArrayList<>();

  /**
   * This method is called before any ActionBlocks are run.
   * 
   * Remove workflowOps from the NwContext which may have been queued by LogicBlocks
   * 
   * @param nwCtx the NwContext
   */
  public void startActionBlockPhase(NwContext nwCtx) {
    // Taking the LogicBlock list off the context here means anything queued from now on belongs to
    // ActionBlocks.
    List<WorkflowOperation> list =
        nwCtx.getProperty(List.class, "WorkflowOperations");
    if (list != null) {
      // The list object itself is kept, not a copy, so it is restored as-is later.
      workflowOpsQueuedBeforeActionBlocksRan = list;
      nwCtx.removeProperty("WorkflowOperations");
    }
  }

  /**
   * This method is called after all ActionBlocks have run.
   * 
   * Any workflowOps that have been queued by an ActionBlock should be removed
   * from NwContext.
   * They will be saved by a different WorkflowContextListener.
   * 
   * Any workflowOps that have been queued by LogicBlocks need to be put back on the
   * NwContext so they can be saved.
   * 
   * @param nwCtx the NwContext
   */
  public void endActionBlockPhase(NwContext nwCtx) {
    List<WorkflowOperation> workflowOpsQueuedByActionBlocks =
        nwCtx.getProperty(List.class, "WorkflowOperations");
    // ActionBlock operations are appended to any already under "ActionBlockWorkflowOperations", so
    // several phases add up rather than overwrite.
    if (workflowOpsQueuedByActionBlocks != null) {
      nwCtx.removeProperty("WorkflowOperations");
      // store the actionBlockWorkflowOps so a different listener will do the workflow
      // updates
      List<WorkflowOperation> actionBlockWorkflowOps =
          nwCtx.getProperty(List.class, "ActionBlockWorkflowOperations");
      if (actionBlockWorkflowOps == null) {
        actionBlockWorkflowOps = new ArrayList<>();
      }
      actionBlockWorkflowOps.addAll(workflowOpsQueuedByActionBlocks);
      nwCtx.setProperty("ActionBlockWorkflowOperations",
          actionBlockWorkflowOps);
      // A listener is added in each branch, so a phase with both kinds of operations registers two
      // listeners.
      nwCtx.addListener(new WorkflowContextListener());
    }
    // Puts the LogicBlock operations back under the normal key only after the ActionBlock ones
    // were moved aside, so the two sets never mix.
    if (!workflowOpsQueuedBeforeActionBlocksRan.isEmpty()) {
      nwCtx.setProperty("WorkflowOperations",
          workflowOpsQueuedBeforeActionBlocksRan);
      nwCtx.addListener(new WorkflowContextListener());
    }
  }
}
