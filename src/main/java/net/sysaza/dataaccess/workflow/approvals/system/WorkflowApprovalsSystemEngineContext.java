/*
 * Engine context for the approvals system engine that carries the user who triggered the workflow;
 * the requesting-user value provider reads it.
 */
package net.sysaza.dataaccess.workflow.approvals.system;

import net.sysaza.systemvalues.framework.SystemEngineContext;
import net.sysaza.systemvalues.lookups.SystemEngineKey;
import net.sysaza.utilities.NwDebugUtils;

public class WorkflowApprovalsSystemEngineContext implements SystemEngineContext {

  private final String workflowTriggeringUser;

  public WorkflowApprovalsSystemEngineContext(final String workflowTriggeringUsername) {
    // An empty username is rejected at construction, so the getter returns a non-empty value.
    NwDebugUtils.requireNonEmpty(workflowTriggeringUsername, "Workflow Triggering Username is required.");
    workflowTriggeringUser = workflowTriggeringUsername;
  }

  @Override
  public SystemEngineKey getAssociatedSystemEngine() {
    return SystemEngineKey.APPROVALS;
  }

  public String getWorkflowTriggeringUser() {
    return workflowTriggeringUser;
  }
}
