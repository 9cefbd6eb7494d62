/*
 * Decision output that adds an approval group name to the action and criteria map held by
 * ADecisionOutput.
 */
package net.sysaza.decisions.outputs;

import java.util.Map;

public class ApprovalDecisionOutput extends ADecisionOutput {
    private String approvalGroupName;

    public ApprovalDecisionOutput( DecisionRuleAction action, String approvalGroupName, Map<String, String> decisionCriteria ) {
        super( action, decisionCriteria );

        this.approvalGroupName = approvalGroupName;
    }

    public String getApprovalGroupName() {
        return this.approvalGroupName;
    }
}
