package net.sysaza.dataaccess.workflow;

/**
 * Workflow trigger types available in a Workflow State model.
 *
 */
public enum WorkflowTriggerType {
    /**
     * State that is populated before data insert
     */
    AUTO00,
    /**
     * State that is populated after data transition
     */
    AUTOORCH,
    /**
     * State that is populated after duration
     */
    AUTODURATION,
    /**
     * State that is populated after effective transition
     */
    EFFECTIVE,
    /**
     * State that is populated after trigger of LogicBlock
     */
    LOGICBLOCK,
    /**
     * State that is populated after current workflow transition is triggered by user action
     */
    MANUAL,
    /**
     * State that is populated by Logic Block and trigger by server reporting
     */
    REPORT;

    /**
     * Check if the trigger type is an auto trigger.
     *
     * @param triggerType trigger type
     * @return true if auto trigger
     */
    public static boolean isAutoTrigger(WorkflowTriggerType triggerType) {
        // Only AUTODURATION and EFFECTIVE count as auto triggers; AUTO00 and AUTOORCH return false
        // despite their names, and a null trigger type also returns false.
        return triggerType == AUTODURATION || triggerType == EFFECTIVE;
    }
}
