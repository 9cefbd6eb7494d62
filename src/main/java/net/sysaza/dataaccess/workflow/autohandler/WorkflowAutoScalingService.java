/*
 * Singleton auto-scaling hook for the workflow service. getAutoScalingFactor returns this server's
 * async scale-out threshold while WorkflowAutoHandler reports that scaling is needed, and the
 * scale-in threshold otherwise. A shared protect flag records scale-in protection. It is set only
 * through the protection manager's callback and cleared directly. The same flag is reported on
 * shutdown notification.
 */
package net.sysaza.dataaccess.workflow.autohandler;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sysaza.autoscaling.AutoScalingProtectionManager;
import net.sysaza.autoscaling.AutoScalingService;
import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

public class WorkflowAutoScalingService implements AutoScalingService {

  private static final WorkflowAutoScalingService INSTANCE = new WorkflowAutoScalingService();

  public static WorkflowAutoScalingService getInstance() {
    return INSTANCE;
  }

  /**
   * The flag is atomic because it is read and written through separate calls on the shared
   * instance.
   */
  private final AtomicBoolean protect = new AtomicBoolean(false);

  private WorkflowAutoScalingService() {
  }

  public boolean enableScaleInProtection() throws NwException {
    // The flag is set only inside the callback given to the manager, and the manager's result is
    // returned to the caller.
    return AutoScalingProtectionManager.getInstance().setScaleInProtection(() -> protect.set(true));
  }

  public void disableScaleInProtection() {
    // Clearing the flag does not call the protection manager.
    protect.set(false);
  }

  @Override
  public int getAutoScalingFactor() throws NwException {
    final CloudServers cloudServers = CloudServers.createSvrDetails(ConfigProperties.getServerId());

    if (WorkflowAutoHandler.mustScale()) {
      return cloudServers.getAsyncScaleOutThreshold();
    }

    return cloudServers.getAsyncScaleInThreshold();
  }

  @Override
  public boolean needsScaleInProtection() {
    return protect.get();
  }

  @Override
  public Map.Entry<String, String> onShutdownNotify() {
    NwServerLogger.info(() ->
        String.format("The Workflow Service received a shutdown notify signal. (currentlyProtected: %s)", protect.get())
    );

    // The shutdown response reports the current flag as the string "true" or "false" under the
    // "WFProtected" key.
    return Map.entry("WFProtected", Boolean.toString(protect.get()));
  }

  @Override
  public void onShutdownUndo() {
    // Undoing a shutdown only logs and leaves the protect flag unchanged.
    NwServerLogger.info(() -> "The Workflow Service received a shutdown undo signal.");
  }
}
