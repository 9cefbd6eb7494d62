package net.sysaza.dataaccess.workflow.autohandler;

import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.utilities.NwDebugUtils;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Asks for one workflow instance to be checked for an auto-transition; zone and instance id locate
 * it when it runs.
 */
public class InstantAutoTransition implements AsyncTask {

  public static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(InstantAutoTransition.class);

  private final String workflowInstanceId;
  private final String zone;
  private final String sequentialProcessingID;

  /**
   * Instantiates an InstantAutoTransition AsyncTask, which represents
   * the processing, if necessary, of a single WorkflowInstance to have an auto-transition occur.
   */
  public InstantAutoTransition(@NonNull final String workflowInstanceId, @NonNull final String zone) {
    // Without a sequential processing ID, the task carries null for it.
    this(workflowInstanceId, zone, null);
  }

  /**
   * Instantiates an InstantAutoTransition AsyncTask, which represents
   * the processing, if necessary, of a single WorkflowInstance to have an auto-transition occur.
   */
  public InstantAutoTransition(
      @NonNull final String workflowInstanceId,
      @NonNull final String zone,
      @Nullable final String sequentialProcessingID) {
    NwDebugUtils.requireNonEmpty(workflowInstanceId,
        "A valid WorkflowInstance nwId must be provided to an InstantAutoTransition.");
    NwDebugUtils.requireNonEmpty(zone, "A valid zone must be provided to an InstantAutoTransition.");
    this.workflowInstanceId = workflowInstanceId;
    this.zone = zone;
    // The ID may be null; it is not checked like the other fields.
    this.sequentialProcessingID = sequentialProcessingID;
  }

  public String getWorkflowInstanceId() {
    return workflowInstanceId;
  }

  public String getZone() {
    return zone;
  }

  @Override
  public String getSequentialProcessingID() {
    // Returns the ID passed in, which may be null; the async framework reads it through the
    // AsyncTask override.
    return sequentialProcessingID;
  }
}
