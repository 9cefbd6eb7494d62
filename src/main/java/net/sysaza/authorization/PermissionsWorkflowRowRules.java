/*
 * Holds one workflow row-security rule: the CRUD flags and TableSchema go to the parent, while
 * this class keeps the workflow state, type and definition it filters on. The package constructor
 * reads a permission document and calls processWorkflowRowRule, which fills one filter field and
 * value pair for each workflow criterion the document names and marks the rule as a wildcard when
 * it names none. The protected constructor takes the values directly and leaves the filter fields
 * null and the wildcard flag false. Equality and hashing use only the seven workflow strings.
 */
package net.sysaza.authorization;

import java.util.Objects;

import net.sysaza.utilities.NwStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class PermissionsWorkflowRowRules extends PermissionsRowRules
{
	
	// set to the current state type field when the rule filters on a from state type
	protected String	filterField;
	
	// set to the current state field when the rule filters on a from state
	protected String	filterField2;
	
	// set to the workflow type field when the rule filters on a workflow type
	protected String	filterField3;
	
	// set to the workflow name field when the rule filters on a workflow definition
	protected String	filterField4;
	
	/**
	 * The four workflow values are set either by processWorkflowRowRule or by the protected
	 * constructor.
	 */
	private String		workflowStateType;
	private String		workflowState;
	private String		workflowType;
	private String		workflowName;
	private String		permissionName;
	private int			ruleRowNumber;
	private final String		stateLookup;
	private final String		stateTypeLookup;
	
	/**
	 * True when the document names no workflow criterion, which lets the rule match any workflow
	 * row.
	 */
	protected boolean	wildCardWorkflowRule	= false;
	
	private static final String WORKFLOW_STATE_LOOKUP = "WorkflowStateLookup";
	private static final String WORKFLOW_STATE_TYPE_LOOKUP = "WorkflowStateTypeLookup";
	
	public String getWorkflowStateType()
	{
		return workflowStateType;
	}
	
	public String getWorkflowState()
	{
		return workflowState;
	}
	
	public String getWorkflowType()
	{
		return workflowType;
	}
	
	public String getWorkflowName()
	{
		return workflowName;
	}
	
	public String getPermissionName()
	{
		return permissionName;
	}

	public int getRuleRowNumber()
	{
		return ruleRowNumber;
	}
	
	public String getStateLookup()
	{
		return stateLookup;
	}
	
	public String getStateTypeLookup()
	{
		return stateTypeLookup;
	}
	
	public boolean isWildCardWorkflowRule()
	{
		return wildCardWorkflowRule;
	}
	
	PermissionsWorkflowRowRules(final Document doc, final String perm, final int rowNumber)
	{
		// The parent expects its flags in the order delete, insert, update, read.
		super(doc.getBoolean("AllowDelete", false), doc.getBoolean("AllowInsert", false), doc.getBoolean("AllowUpdate", false), doc.getBoolean("AllowRead", false), doc
			.getString("TableSchema"));
		
		this.permissionName = NwStringUtils.safeIntern(perm);
		this.ruleRowNumber = rowNumber;
		// The lookup strings are kept as read from the document and may be null.
		this.stateLookup = NwStringUtils.safeIntern(doc.getString(WORKFLOW_STATE_LOOKUP));
		this.stateTypeLookup = NwStringUtils.safeIntern(doc.getString(WORKFLOW_STATE_TYPE_LOOKUP));
		
		// Runs last so that the filter fields are set from the same document.
		processWorkflowRowRule(doc);
	}
	
	protected PermissionsWorkflowRowRules(final boolean inAllowsRead, final boolean inAllowsUpdate, final boolean inAllowsInsert, final boolean inAllowsDelete,
		final String inTableSchemaOrSecGroup, final String workflowStateType, final String workflowState, final String workflowType, final String workflowName,
		final String permissionName, final String stateLookup, final String stateTypeLookup)
	{
		// The parameters arrive with read first and are reordered here to match the parent's
		// delete, insert, update, read order.
		super(inAllowsDelete, inAllowsInsert, inAllowsUpdate, inAllowsRead, inTableSchemaOrSecGroup);
		
		this.workflowStateType = NwStringUtils.safeIntern(workflowStateType);
		this.workflowState = NwStringUtils.safeIntern(workflowState);
		this.workflowType = NwStringUtils.safeIntern(workflowType);
		this.workflowName = NwStringUtils.safeIntern(workflowName);
		this.permissionName = NwStringUtils.safeIntern(permissionName);
		this.stateLookup = NwStringUtils.safeIntern(stateLookup);
		this.stateTypeLookup = NwStringUtils.safeIntern(stateTypeLookup);
	}
	
	private void processWorkflowRowRule(final Document doc)
	{
		// A missing or empty value leaves both the field name and the value null, so that
		// criterion is not applied.
		if (!StringUtils.isEmpty(doc.getString("WorkflowFromStateType")))
		{
			filterField = "WorkflowCurrentStateType";
			workflowStateType = NwStringUtils.safeIntern(doc.getString("WorkflowFromStateType"));
		}
		
		if (!StringUtils.isEmpty(doc.getString("WorkflowFromState")))
		{
			filterField2 = "WorkflowCurrentState";
			workflowState = NwStringUtils.safeIntern(doc.getString("WorkflowFromState"));
		}
		
		if (!StringUtils.isEmpty(doc.getString("WorkflowTypeNameLookup")))
		{
			filterField3 = "WorkflowType";
			workflowType = NwStringUtils.safeIntern(doc.getString("WorkflowTypeNameLookup"));
		}
		
		if (!StringUtils.isEmpty(doc.getString("WorkflowDefinition")))
		{
			filterField4 = "WorkflowName";
			workflowName = NwStringUtils.safeIntern(doc.getString("WorkflowDefinition"));
		}
		
		// Example: a document with only WorkflowDefinition "X" sets filterField4 to "WorkflowName"
		// and workflowName to "X", so this check fails and the rule is not a wildcard.
		if (StringUtils.isAllEmpty(filterField,filterField2,filterField3,filterField4))
		{
			wildCardWorkflowRule = true;
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)			return true;
		// Because of the exact class check, a subclass instance never equals a base instance.
		if (obj == null || getClass() != obj.getClass())	return false;
		PermissionsWorkflowRowRules that = (PermissionsWorkflowRowRules) obj;
		// StringUtils.equals treats two nulls as equal, so two rules that both lack a criterion
		// still match.
		return StringUtils.equals(workflowStateType, that.workflowStateType) &&
				StringUtils.equals(workflowState, that.workflowState) &&
				StringUtils.equals(workflowType, that.workflowType) &&
				StringUtils.equals(workflowName, that.workflowName) &&
				StringUtils.equals(permissionName, that.permissionName) &&
				StringUtils.equals(stateLookup, that.stateLookup) &&
				StringUtils.equals(stateTypeLookup, that.stateTypeLookup);
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the same seven fields that equals compares, so equal rules land in the same
		// bucket.
		return Objects.hash(workflowStateType, workflowState, workflowType, workflowName, permissionName, stateLookup, stateTypeLookup);
	}
	
}
