/*
 * Keeps three lists for one access object: access rule groups, standard row rules and table-lookup
 * rules. The overloaded add methods fill them. Each list stays null until its first add. The
 * getters return an immutable empty list in that case, so callers never get null, but they cannot
 * add through a getter before any add has run. clearAccessGroups empties only the group list and
 * leaves both rule lists untouched.
 */
package net.sysaza.authorization.datasecurity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sysaza.authorization.PermissionsNonTableLookupRowRules;
import net.sysaza.authorization.PermissionsTableLookupRowRules;

abstract class SecurityAccessBase {
	private List<AccessRuleGroup> accessRuleGroupList = null;
	private List<PermissionsNonTableLookupRowRules.StandardRowRule> filteredRowRuleList = null;
	private List<PermissionsTableLookupRowRules.StandardTableLookupRule> filteredLookupRuleList = null;

	SecurityAccessBase() {

	}

	void clearAccessGroups() {
		if (this.accessRuleGroupList != null) {
			this.accessRuleGroupList.clear();
		}
	}

	void add(AccessRuleGroup group) {
		if (this.accessRuleGroupList == null) {
			this.accessRuleGroupList = new ArrayList<>();
		}

		accessRuleGroupList.add(group);
	}

	void add(PermissionsNonTableLookupRowRules.StandardRowRule rule) {
		if (this.filteredRowRuleList == null) {
			this.filteredRowRuleList = new ArrayList<>();
		}

		this.filteredRowRuleList.add(rule);
	}

	void add(PermissionsTableLookupRowRules.StandardTableLookupRule rule) {
		if (this.filteredLookupRuleList == null) {
			this.filteredLookupRuleList = new ArrayList<>();
		}

		this.filteredLookupRuleList.add(rule);
	}

	public List<PermissionsNonTableLookupRowRules.StandardRowRule> getFilteredRowRuleList() {
		// Once the list exists, this returns the live list itself, so a caller's changes to it are
		// seen by this object.
		return (this.filteredRowRuleList != null) ? this.filteredRowRuleList : Collections.emptyList();
	}

	public List<PermissionsTableLookupRowRules.StandardTableLookupRule> getFilteredLookupRuleList() {
		return (this.filteredLookupRuleList != null) ? this.filteredLookupRuleList : Collections.emptyList();
	}

	List<AccessRuleGroup> getAccessRuleGroups() {
		return (this.accessRuleGroupList != null) ? this.accessRuleGroupList : Collections.emptyList();
	}
}
