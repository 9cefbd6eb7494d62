package net.sysaza.nwdb.nwdbimpl;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.nwdb.nwdbimpl.NwDbConstants.LogicalOperator;
import net.sysaza.utilities.exceptions.NwException;

/**
 * NwDbFilter contains required user filters for every valid query within a
 * selected Report type record.
 *
 *
 */
public class NwDbFilter {
	// null means disabled
	private final NwDbOperation tenantFilter;
	/**
	 * Like tenantFilter, a null value here leaves this filter out.
	 */
	private final NwDbOperation nateFilter;

	// Report user filter (WHERE statement from the report field)
	private NwDbOperation userFilter;

	// Report's security filter (SECURITY_FILTER)
	private List<NwDbSecurityFilter> securityFilterList;

	// Filter for all INNER JOINs
	private List<NwDbOperation> innerJoinFilterList;

	/**
	 * Constructor
	 */
	public NwDbFilter(NwDbOperation tenantFilter, NwDbOperation nateFilter, NwDbOperation userFilter) {
		super();

		this.tenantFilter = tenantFilter;
		this.nateFilter = nateFilter;
		this.userFilter = userFilter;

		securityFilterList = new ArrayList<>();
		innerJoinFilterList = new ArrayList<>();
	}

	// Combine all inner join filters into one to close as (inner join filter1 AND
	// inner join filter2)
	private static NwDbOperation buildInnerJoinFilterList(List<NwDbOperation> innerJoinFilterList) {
		if ((innerJoinFilterList == null) || innerJoinFilterList.isEmpty()) {
			return (null);
		}

		return (new NwDbLogicalOperation(LogicalOperator.AND, innerJoinFilterList));
	}

	/**
	 * Create and deparse a logical operation
	 */
	public StringBuilder toPostgresStringBuilder(List<Object> values) throws NwException {
		// Merge all inner join filters into one
		NwDbOperation finalInnerJoinFilter = buildInnerJoinFilterList(innerJoinFilterList);

		//
		// Combine all filters together
		//

		List<NwDbOperation> operationList = new ArrayList<>();

		// The order of the clauses inside the final AND is tenant, nate, user, security, then
		// inner join. Null entries and security filters without an operation are skipped.
		if (tenantFilter != null) {
			operationList.add(tenantFilter);
		}

		if (nateFilter != null) {
			operationList.add(nateFilter);
		}

		if (userFilter != null) {
			operationList.add(userFilter);
		}

		if ((securityFilterList != null) && !securityFilterList.isEmpty()) {
			for (NwDbSecurityFilter securityFilter : securityFilterList) {
				if ((securityFilter != null) && (securityFilter.getFilterAsNwDbOperation() != null)) {
					operationList.add(securityFilter.getFilterAsNwDbOperation());
				}
			}
		}

		if (finalInnerJoinFilter != null) {
			operationList.add(finalInnerJoinFilter);
		}

		//
		// Construct final combined query and deparse it.
		//
		NwDbLogicalOperation combinationQuery = new NwDbLogicalOperation(LogicalOperator.AND, operationList);

		return (combinationQuery.toPostgresStringBuilder(values));
	}

	public void setUserFilter(NwDbOperation inUserFilter) {
		this.userFilter = inUserFilter;
	}

	public NwDbOperation getUserFilter() {
		return userFilter;
	}

	public void addToSecurityFilterList(NwDbSecurityFilter inSecurityFilter) {
		securityFilterList.add(inSecurityFilter);
	}

	protected void addToInnerJoinFilterList(NwDbConstantLeafOperation innerJoinFilter) {
		innerJoinFilterList.add(innerJoinFilter);
	}

	/**
	 * Check if all filters are empty or not
	 *
	 * @return true if no filter is set
	 */
	public boolean filtersEmpty() {
		// Security entries count even when they would produce no operation, so this can return
		// false while the rendered filter is empty.
		if (securityFilterList.isEmpty() && innerJoinFilterList.isEmpty() && (tenantFilter == null) && (nateFilter == null)
				&& (userFilter == null)) {

			return (true);
		}

		return (false);
	}
}
