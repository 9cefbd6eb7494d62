/*
 * Defines seven fixed workflow condition constants, with no fields or behavior attached.
 */
package net.sysaza.dataaccess.workflow.conditions;

public enum WorkflowCondition
{
    APPR,
    REJECT,
    LBERROR,
    LBSUCCESS,
    REPORT_ERROR,
    REPORT_SUCCESS,
    CHOSEN_BY_DECISION
}
