/*
 * Declares a three-valued enum with no fields, methods or constructors.
 */
package net.sysaza.dataaccess.workflow;

public enum WorkflowNotificationType {
    N,
    E,
    NE
}
