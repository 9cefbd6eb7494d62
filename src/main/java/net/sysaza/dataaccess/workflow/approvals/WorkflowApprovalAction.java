/*
 * Names three workflow approval actions: APPR, REJECT and RECALL.
 */
package net.sysaza.dataaccess.workflow.approvals;

public enum WorkflowApprovalAction {
    APPR,
    REJECT,
    RECALL
}
