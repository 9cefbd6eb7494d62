/*
 * Processes InstantAutoTransition async tasks: for one workflow instance in a zone, it runs the
 * auto-transition through WorkflowAutoHandler. Before running, it checks the zone's skip-auto flag
 * and returns early if that flag is set. These tasks are not recovered. Checked failures,
 * including any from the zone lookup, are rethrown as a WorkflowRuntimeException that names the
 * workflow instance.
 */
package net.sysaza.dataaccess.workflow.autohandler;

import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.asynctasks.framework.AsyncTaskProcessorProvider;
import net.sysaza.dataaccess.workflow.WorkflowRuntimeException;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

public class InstantAutoTransitionAsyncTaskProcessorProvider implements AsyncTaskProcessorProvider {

  @Override
  public Class<? extends AsyncTask> getProcessableTaskType() {
    return InstantAutoTransition.class;
  }

  @Override
  public long getVersion() {
    return InstantAutoTransition.CLASS_VERSION;
  }

  @Override
  public boolean shouldRecover() {
    return false;
  }

  @Override
  public void process(final AsyncTask task, final Runnable acknowledge) {
    final var transition = (InstantAutoTransition) task;

    NwServerLogger.trace(
        () -> String.format(
            "Attempting to process auto transition. (workflowInstanceNwId: %s).",
            transition.getWorkflowInstanceId()));

    try {
      // The zone data is looked up on every task, so toggling the skip-auto flag affects tasks
      // that are already queued.
      if (NwSystemContext
          .getSysCtx()
          .getTenantData()
          .getZoneData(transition.getZone(), true)
          .isSkipAuto()) {
        NwServerLogger.debug(
            () -> String.format(
                "Skipping processing of auto transition because server's auto processing is currently disabled. (Hint: See the \"Skip Auto\" flag on the relevant managed server record.) (workflowInstanceNwId: %s)",
                transition.getWorkflowInstanceId()));
        // A skipped task just returns without an exception, so nothing here reschedules it.
        return;
      }

      // The trace message below is written only when processing returns normally.
      WorkflowAutoHandler.processSingleWorkflowInstance(transition.getZone(), transition.getWorkflowInstanceId());

      NwServerLogger.trace(
          () -> String.format(
              "Processed auto transition. (workflowInstanceNwId: %s).",
              transition.getWorkflowInstanceId()));
    } catch (NwException e) {
      // Any NwException from the zone lookup or the processing is wrapped with the workflow
      // instance id for the unchecked failure.
      throw new WorkflowRuntimeException(
          e,
          WorkflowRuntimeException.ErrorCodeRuntime.INSTANT_AUTO_TRANSITION_FAILED,
          transition.getWorkflowInstanceId());
    }
  }

  @Override
  public void recover() {
    NwServerLogger.error(
        "InstantAutoTransition Async Tasks should never be recovered. This code should therefore never be hit.");
  }
}
