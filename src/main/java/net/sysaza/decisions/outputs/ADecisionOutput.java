/*
 * Base for decision outputs, holding a rule action and a criteria map that getDecisionCriteria
 * exposes only as a read-only view. Each subclass adds one string.
 */
package net.sysaza.decisions.outputs;

import java.util.Collections;
import java.util.Map;

public abstract class ADecisionOutput {
    private DecisionRuleAction action;
    protected Map<String, String> decisionCriteria;

    public ADecisionOutput( DecisionRuleAction action, Map<String, String> decisionCriteria ) {
        this.action = action;
        this.decisionCriteria = decisionCriteria;
    }

    public DecisionRuleAction getAction( ) {
        return action;
    }

    public Map<String, String> getDecisionCriteria() {
        return Collections.unmodifiableMap( decisionCriteria );
    }
}
