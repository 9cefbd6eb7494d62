package net.sysaza.authorization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * The Class RowSecurityQueryInfo.
 */
public class RowSecurityQueryInfo implements Serializable
{

	/** full or rule access. */
	private boolean fullOrRuleAccess = false;
	
	/** full workflow rule access. */
	private boolean fullWorkflowRuleAccess = false;
	
	/** full org rule access. */
	private boolean fullOrgRuleAccess = false;
	
	/** table lookup or rule passed. */
	private boolean tableLookupOrRulePassed = false;
	
	/** table lookup and rule passed. */
	private boolean tableLookupAndRulePassed = true;
	
	/** has table lookup and rule. */
	private boolean hasTableLookupAndRule = false;
	
	/** has table lookup or rule. */
	private boolean hasTableLookupOrRule = false;
	
	/** or query. */
	private List<Document> orQuery = new ArrayList<Document>();
	
	/** and query. */
	private List<Document> andQuery = new ArrayList<Document>();
	
	/** workflow query. */
	private List<Document> workflowQuery = new ArrayList<Document>();
	
	/** org query. */
	private List<Document> orgQuery = new ArrayList<Document>();
	
	/** org security filter field. */
	private String orgSecurityFilterField = null;

	/**
	 * Gets the checks for table lookup or rule.
	 *
	 * @return the checks for table lookup or rule
	 */
	public boolean getHasTableLookupOrRule()
	{
		return this.hasTableLookupOrRule;
	}

	/**
	 * Sets the checks for table lookup or rule.
	 *
	 * @param inHasTableLookupOrRule the new checks for table lookup or rule
	 */
	public void setHasTableLookupOrRule(final boolean inHasTableLookupOrRule)
	{
		this.hasTableLookupOrRule = inHasTableLookupOrRule;
	}

	/**
	 * Gets the table lookup or rule passed.
	 *
	 * @return the table lookup or rule passed
	 */
	public boolean getTableLookupOrRulePassed()
	{
		return this.tableLookupOrRulePassed;
	}

	/**
	 * Sets the table lookup or rule passed.
	 *
	 * @param inTableLookupOrRulePassed the new table lookup or rule passed
	 */
	public void setTableLookupOrRulePassed(final boolean inTableLookupOrRulePassed)
	{
		this.tableLookupOrRulePassed = inTableLookupOrRulePassed;
	}

	/**
	 * Gets the table lookup and rule passed.
	 *
	 * @return the table lookup and rule passed
	 */
	public boolean getTableLookupAndRulePassed()
	{
		return this.tableLookupAndRulePassed;
	}

	/**
	 * Sets the table lookup and rule passed.
	 *
	 * @param inTableLookupAndRulePassed the new table lookup and rule passed
	 */
	public void setTableLookupAndRulePassed(final boolean inTableLookupAndRulePassed)
	{
		this.tableLookupAndRulePassed = inTableLookupAndRulePassed;
	}

	/**
	 * Gets the checks for table lookup and rule.
	 *
	 * @return the checks for table lookup and rule
	 */
	public boolean getHasTableLookupAndRule()
	{
		return this.hasTableLookupAndRule;
	}

	/**
	 * Sets the checks for table lookup and rule.
	 *
	 * @param inHasTableLookupAndRule the new checks for table lookup and rule
	 */
	public void setHasTableLookupAndRule(final boolean inHasTableLookupAndRule)
	{
		this.hasTableLookupAndRule = inHasTableLookupAndRule;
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
	 * @param orgSecurityFilterField the new org security filter field
	 */
	public void setOrgSecurityFilterField(final String orgSecurityFilterField)
	{
		this.orgSecurityFilterField = orgSecurityFilterField;
	}

	/**
	 * Gets the full or rule access.
	 *
	 * @return the full or rule access
	 */
	public boolean getFullOrRuleAccess()
	{
		return fullOrRuleAccess;
	}
	
	/**
	 * Sets the full or rule access.
	 *
	 * @param fullOrRuleAccess the new full or rule access
	 */
	public void setFullOrRuleAccess(final boolean fullOrRuleAccess)
	{
		this.fullOrRuleAccess = fullOrRuleAccess;
	}
	
	/**
	 * Gets the full workflow rule access.
	 *
	 * @return the full workflow rule access
	 */
	public boolean getFullWorkflowRuleAccess()
	{
		return fullWorkflowRuleAccess;
	}
	
	/**
	 * Sets the full workflow rule access.
	 *
	 * @param fullWorkflowRuleAccess the new full workflow rule access
	 */
	public void setFullWorkflowRuleAccess(final boolean fullWorkflowRuleAccess)
	{
		this.fullWorkflowRuleAccess = fullWorkflowRuleAccess;
	}
	
	/**
	 * Gets the full org rule access.
	 *
	 * @return the full org rule access
	 */
	public boolean getFullOrgRuleAccess()
	{
		return fullOrgRuleAccess;
	}
	
	/**
	 * Sets the full org rule access.
	 *
	 * @param fullOrgRuleAccess the new full org rule access
	 */
	public void setFullOrgRuleAccess(final boolean fullOrgRuleAccess)
	{
		this.fullOrgRuleAccess = fullOrgRuleAccess;
	}
	
	/**
	 * Gets the or query.
	 *
	 * @return the or query
	 */
	public List<Document> getOrQuery()
	{
		// Returns the live list; callers add query clauses to it directly, and there is no setter.
		return orQuery;
	}

	/**
	 * Gets the and query.
	 *
	 * @return the and query
	 */
	public List<Document> getAndQuery()
	{
		return andQuery;
	}
	
	/**
	 * Gets the workflow query.
	 *
	 * @return the workflow query
	 */
	public List<Document> getWorkflowQuery()
	{
		return workflowQuery;
	}
	
	/**
	 * Gets the org query.
	 *
	 * @return the org query
	 */
	public List<Document> getOrgQuery()
	{
		return orgQuery;
	}
	
}
