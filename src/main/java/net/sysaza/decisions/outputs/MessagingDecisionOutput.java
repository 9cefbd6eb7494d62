/*
 * Decision output that adds a message template name to the action and criteria map held by
 * ADecisionOutput.
 */
package net.sysaza.decisions.outputs;

import java.util.Map;

import net.sysaza.utilities.data.NwDataEnabled;

@NwDataEnabled
public class MessagingDecisionOutput extends ADecisionOutput {
    private String messageTemplateName;

    public MessagingDecisionOutput( DecisionRuleAction action, String messageTemplateName, Map<String, String> decisionCriteria ) {
        super( action, decisionCriteria );

        this.messageTemplateName = messageTemplateName;
    }

    public String getMessageTemplateName() {
        return this.messageTemplateName;
    }
}
