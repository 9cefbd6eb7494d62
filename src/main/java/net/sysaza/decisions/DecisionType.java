package net.sysaza.decisions;

/**
 * Type of the Decision.
 *
 */
@SuppressWarnings("javadoc")
public enum DecisionType {
    APPROVAL,
    GENERIC,
    MESSAGING,
    TEST,
    WORKFLOW
}
