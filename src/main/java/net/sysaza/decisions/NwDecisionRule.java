/*
 * One row of a decision: FEEL expressions for the system input and four table inputs, values for
 * two outputs, an optional next decision, and an action with its details. The annotations map each
 * field to its stored key. postDeserialize then records whether any action text was present.
 * NwDecisionLoader reads getAction, getActionDetails and getNextDecision when it validates.
 */
package net.sysaza.decisions;

import java.util.Map;

import net.sysaza.decisions.outputs.DecisionRuleAction;
import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.metadata.tables.NwFeelObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;

import org.apache.commons.lang3.StringUtils;

@NwDataEnabled
public class NwDecisionRule {
	public static final String NEXT_DECISION_KEY = "DecisionRuleNextDecision";
	
	/**********************************************
	 * Members
	 */
	protected static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(NwDecisionRule.class);
	
	/**
	 * FEEL expressions for inputs, as either table or systems fields
	 */
	@NwDataField(key = "DecisionRuleSystemInput1Expression", type = NwDataFieldType.OBJECT)
	private NwFeelObject systemInput1FeelObject;
	
	/**
	 * Table Input 1
	 */
	@NwDataField(key = "DecisionRuleTable1Input1Expression", type = NwDataFieldType.OBJECT)
	private NwFeelObject table1Input1FeelObject;
	/**
	 * Inputs 2 to 4 follow the same pattern, and none is marked required, so a rule may leave any
	 * expression unset.
	 */
	@NwDataField(key = "DecisionRuleTable1Input2Expression", type = NwDataFieldType.OBJECT)
	private NwFeelObject table1Input2FeelObject;
	@NwDataField(key = "DecisionRuleTable1Input3Expression", type = NwDataFieldType.OBJECT)
	private NwFeelObject table1Input3FeelObject;
	@NwDataField(key = "DecisionRuleTable1Input4Expression", type = NwDataFieldType.OBJECT)
	private NwFeelObject table1Input4FeelObject;
	/**
	 * Output values for the table 1 output fields
	 */
	@NwDataField(key = "DecisionRuleTable1Output1Value", type = NwDataFieldType.OBJECT)
	private NwChameleonObject table1Output1Value;
	@NwDataField(key = "DecisionRuleTable1Output2Value", type = NwDataFieldType.OBJECT)
	private NwChameleonObject table1Output2Value;
	
	/**
	 * The name of a Decision to queue up.
	 */
	@NwDataField(key = NEXT_DECISION_KEY, type = NwDataFieldType.TEXT)
	private String nextDecision;
	
	/**
	 * The action of this decision rule
	 */
	@NwDataField(key = "DecisionRuleAction", type = NwDataFieldType.TEXT)
	private String action;
	/**
	 * Not annotated; set only by postDeserialize, and only ever from false to true.
	 */
	private boolean isActionSpecified = false;
	/**
	 * Approval group name for the action
	 */
	@NwDataField(key = "DecisionRuleActionApprovalGroup", type = NwDataFieldType.TEXT)
	private String approvalGroupName;
	/**
	 * Logic block name for the action
	 */
	@NwDataField(key = "DecisionRuleActionLogicBlock", type = NwDataFieldType.TEXT)
	private String logicBlockName;
	/**
	 * Message template name for the action
	 */
	@NwDataField(key = "DecisionRuleActionMessageTemplate", type = NwDataFieldType.TEXT)
	private String messageTemplateName;
	/**
	 * The details on the action, such as a logic block name
	 */
	@NwDataField(key = "DecisionRuleActionDetails", type = NwDataFieldType.TEXT)
	private String actionDetails;
	/**
	 * Workflow transition key for the action
	 */
	@NwDataField(key = "DecisionRuleActionWorkflowTransitionKey", type = NwDataFieldType.TEXT)
	private String workflowTransitionKey;
	
	/**********************************************
	 * Methods and Functions
	 */
	public NwFeelObject getSystemInput1FeelObject() {
		return systemInput1FeelObject;
	}
	
	public NwFeelObject getTable1Input1FeelObject() {
		return table1Input1FeelObject;
	}
	
	public NwFeelObject getTable1Input2FeelObject() {
		return table1Input2FeelObject;
	}
	
	public NwFeelObject getTable1Input3FeelObject() {
		return table1Input3FeelObject;
	}
	
	public NwFeelObject getTable1Input4FeelObject() {
		return table1Input4FeelObject;
	}
	
	public NwChameleonObject getTable1Output1Value() {
		return table1Output1Value;
	}
	
	public NwChameleonObject getTable1Output2Value() {
		return table1Output2Value;
	}
	
	/**
	 * NwDecisionLoader follows this name to load the next decision and rejects any chain that
	 * leads back to a decision already on the path.
	 */
	public String getNextDecision() {
		return nextDecision;
	}
	
	public DecisionRuleAction getAction() {
		// Null or empty text gives null; any other text must be the exact name of a
		// DecisionRuleAction constant, because Enum.valueOf throws IllegalArgumentException
		// otherwise. Example: QueueLogicBlock yields DecisionRuleAction.QueueLogicBlock, which
		// makes the loader check the logic block.
		return StringUtils.isEmpty(action) ? null : DecisionRuleAction.valueOf(action);
	}
	
	/**
	 * Reflects the raw action text, so it can be true while getAction throws for an unknown name.
	 */
	public boolean isActionSpecified() {
		return isActionSpecified;
	}
	
	public String getApprovalGroupName() {
		return approvalGroupName;
	}
	
	public String getLogicBlockName() {
		return logicBlockName;
	}
	
	public String getMessageTemplateName() {
		return messageTemplateName;
	}
	
	/**
	 * For QueueLogicBlock rules the loader treats this text as the logic block name and looks it
	 * up, rather than using getLogicBlockName.
	 */
	public String getActionDetails() {
		return actionDetails;
	}
	
	public String getWorkflowTransitionKey() {
		return workflowTransitionKey;
	}
	
	@NwDataPostDeserialization
	private void postDeserialize() {
		// Uses the same emptiness test as getAction, so a false flag matches getAction returning
		// null.
		if (StringUtils.isNotEmpty(this.action)) {
			isActionSpecified = true;
		}
	}
}
