package net.sysaza.authorization;

import java.io.Serializable;

/**
 * The Class RowSecurityInsertInfo. Tracks which row security rules apply to a
 * record and whether each of them has passed.
 */
public class RowSecurityInsertInfo implements Serializable
{
	
	/** or rule passed. */
	private boolean	orRulePassed;
	
	/** group rule passed. */
	private boolean	groupRulePassed;
	
	/** and rule passed. */
	private boolean	andRulePassed;
	
	/** org rule passed. */
	private boolean	orgRulePassed;
	
	/** workflow rule passed. */
	private boolean	workflowRulePassed;
	
	/** has or rule. */
	private boolean	hasOrRule	= false;
	
	/** has group rule. */
	private boolean	hasGroupRule;
	
	/** has and rule. */
	private boolean	hasAndRule	= false;
	
	/** has org rule. */
	private boolean	hasOrgRule	= false;
	
	/** has workflow rule. */
	private boolean	hasWorkflowRule;
	
	/** org security filter field. */
	private String	orgSecurityFilterField;
	
	/**
	 * Instantiates a new row security insert info.
	 */
	public RowSecurityInsertInfo()
	{
		// Group and AND results start as passed because failures only clear them; OR, org and
		// workflow results start as failed until a rule passes.
		hasGroupRule = false;
		orRulePassed = false;
		groupRulePassed = true;
		andRulePassed = true;
		orgRulePassed = false;
		workflowRulePassed = false;
		hasWorkflowRule = false;
	}
	
	public boolean getWorkflowRulePassed()
	{
		return workflowRulePassed;
	}
	
	/**
	 * Sets the workflow rule passed.
	 *
	 * @param _workflowRulePassed the new workflow rule passed
	 */
	public void setWorkflowRulePassed(final boolean _workflowRulePassed)
	{
		workflowRulePassed = _workflowRulePassed;
	}
	
	/**
	 * Gets the checks for workflow rule.
	 *
	 * @return the checks for workflow rule
	 */
	public boolean getHasWorkflowRule()
	{
		return hasWorkflowRule;
	}
	
	/**
	 * Sets the checks for workflow rule.
	 *
	 * @param _hasWorkflowRule the new checks for workflow rule
	 */
	public void setHasWorkflowRule(final boolean _hasWorkflowRule)
	{
		hasWorkflowRule = _hasWorkflowRule;
	}
	
	/**
	 * Gets the checks for or rule.
	 *
	 * @return the checks for or rule
	 */
	public boolean getHasOrRule()
	{
		return hasOrRule;
	}
	
	/**
	 * Gets the checks for group rule.
	 *
	 * @return the checks for group rule
	 */
	public boolean getHasGroupRule()
	{
		return hasGroupRule;
	}
	
	/**
	 * Gets the group rule passed.
	 *
	 * @return the group rule passed
	 */
	public boolean getGroupRulePassed()
	{
		return groupRulePassed;
	}
	
	/**
	 * Sets the group rule passed.
	 *
	 * @param _groupRulePassed the new group rule passed
	 */
	public void setGroupRulePassed(final boolean _groupRulePassed)
	{
		groupRulePassed = _groupRulePassed;
	}
	
	/**
	 * Gets the checks for and rule.
	 *
	 * @return the checks for and rule
	 */
	public boolean getHasAndRule()
	{
		return hasAndRule;
	}
	
	/**
	 * Gets the checks for org rule.
	 *
	 * @return the checks for org rule
	 */
	public boolean getHasOrgRule()
	{
		return hasOrgRule;
	}
	
	/**
	 * Sets the checks for or rule.
	 *
	 * @param _hasOrRule the new checks for or rule
	 */
	public void setHasOrRule(final boolean _hasOrRule)
	{
		hasOrRule = _hasOrRule;
	}
	
	/**
	 * Sets the checks for group rule.
	 *
	 * @param _hasGroupRule the new checks for group rule
	 */
	public void setHasGroupRule(final boolean _hasGroupRule)
	{
		hasGroupRule = _hasGroupRule;
	}
	
	/**
	 * Sets the checks for and rule.
	 *
	 * @param _hasAndRule the new checks for and rule
	 */
	public void setHasAndRule(final boolean _hasAndRule)
	{
		hasAndRule = _hasAndRule;
	}
	
	/**
	 * Sets the checks for org rule.
	 *
	 * @param _hasOrgRule the new checks for org rule
	 */
	public void setHasOrgRule(final boolean _hasOrgRule)
	{
		hasOrgRule = _hasOrgRule;
	}
	
	/**
	 * Gets the or rule passed.
	 *
	 * @return the or rule passed
	 */
	public boolean getOrRulePassed()
	{
		return orRulePassed;
	}
	
	/**
	 * Sets the or rule passed.
	 *
	 * @param _orRulePassed the new or rule passed
	 */
	public void setOrRulePassed(final boolean _orRulePassed)
	{
		orRulePassed = _orRulePassed;
	}
	
	/**
	 * Gets the and rule passed.
	 *
	 * @return the and rule passed
	 */
	public boolean getAndRulePassed()
	{
		return andRulePassed;
	}
	
	/**
	 * Sets the and rule passed.
	 *
	 * @param _andRulePassed the new and rule passed
	 */
	public void setAndRulePassed(final boolean _andRulePassed)
	{
		andRulePassed = _andRulePassed;
	}
	
	/**
	 * Gets the org rule passed.
	 *
	 * @return the org rule passed
	 */
	public boolean getOrgRulePassed()
	{
		return orgRulePassed;
	}
	
	/**
	 * Sets the org rule passed.
	 *
	 * @param _orgRulePassed the new org rule passed
	 */
	public void setOrgRulePassed(final boolean _orgRulePassed)
	{
		orgRulePassed = _orgRulePassed;
	}
	
	/**
	 * Gets the org security filter field.
	 *
	 * @return the org security filter field
	 */
	public String getOrgSecurityFilterField()
	{
		return orgSecurityFilterField;
	}
	
	/**
	 * Sets the org security filter field.
	 *
	 * @param orgSecurityFilterField
	 *            the new org security filter field
	 */
	public void setOrgSecurityFilterField(final String orgSecurityFilterField)
	{
		this.orgSecurityFilterField = orgSecurityFilterField;
	}
	
}
