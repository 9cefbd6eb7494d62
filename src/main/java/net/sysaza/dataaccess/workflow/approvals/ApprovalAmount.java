/*
 * Lists four approval amount values; the records in this package store the amount as plain text.
 */
package net.sysaza.dataaccess.workflow.approvals;

public enum ApprovalAmount {
    ALL,
    FIRST,
    MAJORITY,
    FIRSTACTION
}
