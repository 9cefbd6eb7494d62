/*
 * Combines row rules into one conjunction: every rule must grant access to a record, and the
 * filters of all rules are joined under "$and". The two factory methods turn permission row rules
 * into interned rule objects. For table-lookup row rules, a table-lookup rule is chosen when a
 * lookup field is set, and a standard rule otherwise. The list cannot be changed after
 * construction, so every check runs over the same rules in the same order.
 */
package net.sysaza.authorization.datasecurity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.authorization.PermissionsNonTableLookupRowRules;
import net.sysaza.authorization.PermissionsTableLookupRowRules;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public final class AccessRuleGroup {

	private final List<AccessRule> accessRuleList;

	private AccessRuleGroup(List<AccessRule> accessRuleList) {
		// A null or empty input becomes the shared empty list, so the loops below never see null.
		this.accessRuleList = CollectionUtils.isEmpty(accessRuleList) ? Collections.emptyList() : Collections.unmodifiableList(accessRuleList);
	}

	public static AccessRuleGroup buildWithStandardTableLookupRuleList(Collection<PermissionsTableLookupRowRules.StandardTableLookupRule> rowRules) {
		List<AccessRule> accessRuleList = rowRules.stream().map(rowRule -> {
			// A non-empty lookup field selects TableLookupAccessRule; a null or empty one falls
			// back to StandardAccessRule with the same field, exclusivity and value.
			if (!StringUtils.isEmpty(rowRule.getTableLookupFilterField())) {
				return new TableLookupAccessRule(
					rowRule.getFilterField(),
					rowRule.getTableLookupFilterField(),
					rowRule.isExclusive(),
					rowRule.getFilterValue())
					.intern();
			} else {
				return new StandardAccessRule(
					rowRule.getFilterField(),
					rowRule.isExclusive(),
					rowRule.getFilterValue())
					.intern();
			}
		}).collect(Collectors.toUnmodifiableList());
		return new AccessRuleGroup(accessRuleList);
	}

	public static AccessRuleGroup buildWithStandardRowRuleList(Collection<PermissionsNonTableLookupRowRules.StandardRowRule> rowRules) {
		List<AccessRule> accessRuleList = rowRules.stream().map(rowRule ->
			new StandardAccessRule(
				rowRule.getFilterField(),
				rowRule.isExclusive(),
				rowRule.getFilterValue())
				.intern()
		).collect(Collectors.toUnmodifiableList());
		return new AccessRuleGroup(accessRuleList);
	}

	public boolean hasAccess(NwContext nwCtx, Document record, BdmProcessor bdm) throws NwException {
		// An empty group grants nothing here, while buildFilter for no rules passes an empty list
		// to createFilter.
		if (accessRuleList.isEmpty()) {
			return false;
		}
		for (AccessRule accessRule : accessRuleList) {
			// Rules run in list order and the first denial ends the check, so later rules are not
			// evaluated.
			if (!accessRule.hasAccess(nwCtx, record, bdm)) {
				return false;
			}
		}
		return true;
	}

	public Document buildFilter(NwContext nwCtx, BdmProcessor bdm, String table) throws NwException {
		List<Document> result = new ArrayList<>();
		for (AccessRule accessRule : accessRuleList) {
			Document filter = accessRule.buildFilter(nwCtx, bdm, table);
			// One rule with no filter makes the whole group unfilterable, so null is returned
			// instead of a partial conjunction.
			if (filter == null) {
				return null;
			}
			result.add(filter);
		}
		return SecurityUtilities.createFilter(result, "$and");
	}

	boolean hasAValidAccessRule(NwContext nwCtx, BdmProcessor bdm) throws NwException {
		for (AccessRule accessRule : accessRuleList) {
			// Validity is all-or-nothing, and an empty group counts as valid.
			if (!accessRule.isValidAccessRule(nwCtx, bdm)) {
				return false;
			}
		}
		return true;
	}

	public Set<String> getFilterFields(NwContext nwCtx, BdmProcessor bdm) throws NwException {
		Set<String> result = new HashSet<>();
		for (AccessRule accessRule : accessRuleList) {
			String filterField = accessRule.getQuerySyntaxFilterField(nwCtx, bdm);
			// Null or empty query fields are dropped, and duplicates collapse in the set.
			if (StringUtils.isNotEmpty(filterField)) {
				result.add(filterField);
			}
		}
		return Collections.unmodifiableSet(result);
	}

}
