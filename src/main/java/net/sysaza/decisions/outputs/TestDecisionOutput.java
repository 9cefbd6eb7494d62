/*
 * Decision output that adds an action details string to the action and criteria map held by
 * ADecisionOutput.
 */
package net.sysaza.decisions.outputs;

import java.util.Map;

public class TestDecisionOutput extends ADecisionOutput {
    private String actionDetails;

    public TestDecisionOutput( DecisionRuleAction action, String actionDetails, Map<String, String> decisionCriteria ) {
        super( action, decisionCriteria );

        this.actionDetails = actionDetails;
    }

    public String getActionDetails() {
        return this.actionDetails;
    }
}
