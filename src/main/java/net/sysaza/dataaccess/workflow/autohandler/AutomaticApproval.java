package net.sysaza.dataaccess.workflow.autohandler;

import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.utilities.NwDebugUtils;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Names the approval instance and its zone; processing looks the record up again when it runs.
 */
public class AutomaticApproval implements AsyncTask {

  public static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(AutomaticApproval.class);

  private final String approvalInstanceId;
  private final String zone;

  /**
   * Instantiates an AutomaticApproval AsyncTask, which represents
   * the processing, if necessary, of a single ApprovalInstance database
   * record, for the purpose of automatically completing that approval.
   */
  public AutomaticApproval(@NonNull final String approvalInstanceId, @NonNull final String zone) {
    // Both values are required because processing locates the record by zone and nwId.
    NwDebugUtils.requireNonEmpty(approvalInstanceId,
        "A valid WorkflowInstance nwId must be provided to an AutomaticApproval.");
    NwDebugUtils.requireNonEmpty(zone, "A valid zone must be provided to an AutomaticApproval.");
    this.approvalInstanceId = approvalInstanceId;
    this.zone = zone;
  }

  public String getApprovalInstanceId() {
    return approvalInstanceId;
  }

  public String getZone() {
    return zone;
  }
}
