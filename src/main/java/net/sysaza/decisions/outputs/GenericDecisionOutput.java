/*
 * Decision output that adds a logic block name to the action and criteria map held by
 * ADecisionOutput.
 */
package net.sysaza.decisions.outputs;

import java.util.Map;

public class GenericDecisionOutput extends ADecisionOutput {
    private String logicBlockName;

    public GenericDecisionOutput( DecisionRuleAction action, String logicBlockName, Map<String, String> decisionCriteria ) {
        super( action, decisionCriteria );

        this.logicBlockName = logicBlockName;
    }

    public String getLogicBlockName() {
        return logicBlockName;
    }
}
