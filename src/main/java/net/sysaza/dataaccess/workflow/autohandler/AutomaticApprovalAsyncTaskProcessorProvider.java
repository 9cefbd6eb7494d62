/*
 * Processes AutomaticApproval async tasks by completing the referenced ApprovalInstance through
 * WorkflowAutoHandler in the task's zone. These tasks are not recovered, and processing failures
 * surface as a WorkflowRuntimeException carrying the instance id.
 */
package net.sysaza.dataaccess.workflow.autohandler;

import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.asynctasks.framework.AsyncTaskProcessorProvider;
import net.sysaza.dataaccess.workflow.WorkflowRuntimeException;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

public class AutomaticApprovalAsyncTaskProcessorProvider implements AsyncTaskProcessorProvider {

  @Override
  public Class<? extends AsyncTask> getProcessableTaskType() {
    return AutomaticApproval.class;
  }

  @Override
  public long getVersion() {
    // The processor version is tied to the task class version, so both change together.
    return AutomaticApproval.CLASS_VERSION;
  }

  @Override
  public boolean shouldRecover() {
    // Returning false means recover is not expected to run for these tasks.
    return false;
  }

  @Override
  public void process(final AsyncTask task, final Runnable acknowledge) {
    final var automaticApproval = (AutomaticApproval) task;

    NwServerLogger.debug(
        () -> String.format(
            "The AutomaticApprovalAsyncTaskProcessorProvider is beginning its attempt to process ApprovalInstance record with nwId (%s).",
            automaticApproval.getApprovalInstanceId()));

    try {
      WorkflowAutoHandler.processSingleAutomaticApproval(
          automaticApproval.getZone(),
          automaticApproval.getApprovalInstanceId());
    } catch (NwException e) {
      // process cannot throw checked exceptions, so NwException is wrapped in an unchecked
      // exception that keeps the cause and the instance id.
      throw new WorkflowRuntimeException(
          e,
          WorkflowRuntimeException.ErrorCodeRuntime.SINGLE_AUTOMATIC_APPROVAL_FAILED,
          automaticApproval.getApprovalInstanceId());
    }
  }

  @Override
  public void recover() {
    NwServerLogger.error(
        "AutomaticApproval Async Tasks should never be recovered. This code should therefore never be hit.");
  }
}
