package net.sysaza.dataaccess.workflow;

/**
 * condition + effective date
 */
public enum EffectiveDateOffset {
    /**
     * Condition evaluation set based on the current date
     */
    ON_DATE,
    /**
     * Condition evaluation set based on current date +1
     */
    NEXT_DAY
}
