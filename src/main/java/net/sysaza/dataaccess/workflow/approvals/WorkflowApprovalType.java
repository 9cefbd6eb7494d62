package net.sysaza.dataaccess.workflow.approvals;

public enum WorkflowApprovalType
{
    /**
     * Approval worklist type.
     */
    APPR,
    /**
     * Notification worklist type.
     */
    NOTIF
}
