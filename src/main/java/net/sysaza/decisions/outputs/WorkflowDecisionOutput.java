/*
 * Decision output that adds a workflow transition key to the action and criteria map held by
 * ADecisionOutput.
 */
package net.sysaza.decisions.outputs;

import java.util.Map;

public class WorkflowDecisionOutput extends ADecisionOutput {
    private String workflowTransitionKey;

    public WorkflowDecisionOutput( DecisionRuleAction action, String workflowTransitionKey, Map<String, String> decisionCriteria ) {
        super( action, decisionCriteria );

        this.workflowTransitionKey = workflowTransitionKey;
    }

    public String getWorkflowTransitionKey() {
        return this.workflowTransitionKey;
    }
}
