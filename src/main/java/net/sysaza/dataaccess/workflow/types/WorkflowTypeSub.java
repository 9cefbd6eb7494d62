/*
 * One rule row of a workflow type: a record field name, a comparison operator and an expected
 * value wrapped in a chameleon object, which WorkflowTypeUtils compares against the transaction
 * record's value for that field.
 */
package net.sysaza.dataaccess.workflow.types;

import java.io.Serializable;

import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled(table = "WorkflowTypesSub")
public class WorkflowTypeSub implements Serializable {

	private static final String WF_TYPE_FIELD_KEY = "WorkflowTypeValueChameleon";
	private static final String WF_TYPE_OPERATOR_KEY = "WorkflowTypeOperatorChameleon";
	private static final String WF_TYPE_CHAMELEON_VALUE_KEY = "WorkflowTypeDataItemChameleon";

	@NwDataField(key = WF_TYPE_FIELD_KEY, type = NwDataFieldType.TEXT, required = true)
	private String workflowTypeField;

	@NwDataField(key = WF_TYPE_OPERATOR_KEY, type = NwDataFieldType.TEXT)
	private WorkflowTypeOperator workflowTypeOperator;

	@NwDataField(key = WF_TYPE_CHAMELEON_VALUE_KEY, type = NwDataFieldType.OBJECT)
	private NwChameleonObject workflowTypeChameleonValue;

	public String getWorkflowTypeField() {
		return workflowTypeField;
	}

	/**
	 * A row with no stored operator is treated as EQUALS, so evaluation never receives a null
	 * operator.
	 */
	public WorkflowTypeOperator getWorkflowTypeOperator() {
		return workflowTypeOperator != null ? workflowTypeOperator: WorkflowTypeOperator.EQUALS;
	}

	/**
	 * Unwraps the chameleon value; with no value object the result is null, which never equals
	 * anything under EQUALS.
	 */
	public Object getWorkflowTypeValue() {
		return workflowTypeChameleonValue != null ? workflowTypeChameleonValue.getValue() : null;
	}
}
