/*
 * Builds the table-lookup row rules for one permission row, one entry per access-rule document, in
 * input order. The superclass constructor runs first, then processTableLookupRowRules resolves
 * each rule's filter value, checks the field and value combination, and builds a filter query with
 * the inherited setMultiSelectFilterQuery or setStandardFilterQuery helpers. Any invalid rule
 * throws NwSysAuthorizationException, so the object is never built from a partly processed list.
 */
package net.sysaza.authorization;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class PermissionsTableLookupRowRules extends PermissionsStandardRowRules
{
	/**
	 * Filled only by the constructor; the getter hands out this same mutable list.
	 */
	private List<StandardTableLookupRule> rowRules = new ArrayList<>();
	
	/**
	 * Document key for the rule's group name; a rule without it gets an empty group name.
	 */
	public final static String GROUP = "RowSecurityGroup";
	
	public PermissionsTableLookupRowRules(final NwContext nwCtx, final List<Document> accessRules, final String permName, final int rowNumber)
		throws NwSysAuthorizationException
	{
		super(accessRules, permName, rowNumber);
		
		// Processing reads the inherited getAndRule(), so it comes after the superclass
		// constructor.
		processTableLookupRowRules(nwCtx, accessRules);
	}
	
	public List<StandardTableLookupRule> getRowRules()
	{
		return rowRules;
	}
	
	private void processTableLookupRowRules(final NwContext nwCtx, final List<Document> accessRules)
		throws NwSysAuthorizationException
	{
		for (Document rule : accessRules)
		{
			final String filterField = rule.getString("FilterFieldChameleon");
			Object filterValue = null;
			// A filter value is resolved only when the rule names a filter field; otherwise it
			// stays null.
			if (!StringUtils.isEmpty(filterField))
			{
				// A non-empty SystemValue wins over the value that verifyAndSetFilterValue would
				// resolve.
				if (StringUtils.isEmpty(rule.getString("SystemValue")) == false)
				{
					filterValue = rule.getString("SystemValue");
				}
				else
				{
					filterValue = verifyAndSetFilterValue(nwCtx, rule);
				}
			}

			final String tableLookupFilterField = rule.getString("TableLookupFilterField");
			// A lookup filter field is meaningless without a filter field to match it against, so
			// that pairing is rejected.
			if (StringUtils.isEmpty(tableLookupFilterField) == false && StringUtils.isEmpty(filterField) == true)
			{
				throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_PERMISSION, "tableLookupFilterField is not empty, but filterField is empty!");
			}

			// Under an AND rule, every document must yield both a field and a value; a single gap
			// fails the whole permission row.
			if (this.getAndRule() && (StringUtils.isEmpty(filterField) || filterValue == null))
			{
				throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.AND_RULES);
			}

			boolean wildCardOrRule = false;
			final boolean exclusive = rule.getBoolean("Exclusive", false);
			Object filterQuery = null;
			// The multi-select query is built only when FilterValueChameleon is flagged isLookup
			// and the value is a List.
			if (rule.getDocument("FilterValueChameleon") != null && rule.getDocument("FilterValueChameleon").getBoolean("isLookup", false) && filterValue instanceof List)
			{
				filterQuery = setMultiSelectFilterQuery(exclusive, filterValue);
			}
			else
			{
				// A List value without the isLookup flag cannot go through the standard query, so
				// it is rejected.
				if (filterValue instanceof List)
				{
					throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.STANDARD_RULE);
				}

				// A null value becomes a wildcard OR rule with no query; for example, an empty
				// FilterFieldChameleon under a non-AND rule ends here.
				if (filterValue == null)
				{
					wildCardOrRule = true;
				}
				else
				{
					filterQuery = setStandardFilterQuery(filterField, filterValue, exclusive);
				}
			}

			// Each stored rule carries its own copy of the row's AND flag.
			rowRules.add(new StandardTableLookupRule(rule.getString(GROUP, ""), tableLookupFilterField, filterField, filterValue, filterQuery, exclusive, wildCardOrRule, getAndRule()));
		}
	}

	/**
	 * Immutable holder for one resolved rule; the strings are interned, while the value and query
	 * objects are stored as given.
	 */
	public static class StandardTableLookupRule
	{
		private final String groupName;
		private final String tableLookupFilterField;
		private final String filterField;
		private final Object filterValue;
		private final Object filterQuery;
		private final boolean exclusive;
		private final boolean wildCardOrRule;
		private final boolean andRule;
		
		public String getGroupName()
		{
			return groupName;
		}

		public String getTableLookupFilterField()
		{
			return tableLookupFilterField;
		}
		
		public String getFilterField()
		{
			return filterField;
		}
		
		public Object getFilterValue()
		{
			return filterValue;
		}
		
		public Object getFilterQuery()
		{
			return filterQuery;
		}
		
		public boolean isExclusive()
		{
			return exclusive;
		}
		
		public boolean isWildCardOrRule()
		{
			return wildCardOrRule;
		}
		
		public boolean isAndRule()
		{
			return andRule;
		}
		
		public StandardTableLookupRule(final String groupName, final String tableLookupFilterField, final String filterField, final Object filterValue, final Object filterQuery, final boolean exclusive, final boolean wildCardOrRule, final boolean andRule)
		{
			this.groupName = NwStringUtils.safeIntern(groupName);
			this.tableLookupFilterField = NwStringUtils.safeIntern(tableLookupFilterField);	
			this.filterField = NwStringUtils.safeIntern(filterField);
			this.filterValue = filterValue;
			this.filterQuery = filterQuery;
			this.exclusive = exclusive;
			this.wildCardOrRule = wildCardOrRule;
			this.andRule = andRule;
		}

	}

}
