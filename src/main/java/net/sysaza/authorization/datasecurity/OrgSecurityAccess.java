/*
 * Builds up what organisations the current role may see from three sources: a wildcard rule
 * granting full access, explicit org ids, and the user's own orgs with an optional hierarchy flag.
 * Rules are added one at a time through addToOrgSecurityAccess. The resulting state answers
 * per-record checks and an any-access test, and builds an "$in" query filter over the combined org
 * ids.
 */
package net.sysaza.authorization.datasecurity;

import io.jsonwebtoken.lang.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.sysaza.authorization.PermissionsOrgRowRules;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class OrgSecurityAccess {

	private StandardOrgSecurityAccess standardOrgSecurityAccess = new StandardOrgSecurityAccess();
	private UserOrgSecurityAccess userOrgSecurityAccess = new UserOrgSecurityAccess().intern();

	private boolean fullAccess = false;

	public boolean isFullAccess() {
		return fullAccess;
	}

	public void addToOrgSecurityAccess(PermissionsOrgRowRules orgRowRule) {
		// Once full access is set, later rules are ignored.
		if (fullAccess) {
			return;
		}
		if (orgRowRule.isWildCardOrgRule()) {
			fullAccess = true;
			// hasAccess and hasAnyAccess return early on fullAccess, so the reset parts are not
			// consulted there.
			this.standardOrgSecurityAccess = new StandardOrgSecurityAccess();
			this.userOrgSecurityAccess = new UserOrgSecurityAccess().intern();
			return;
		}
		if (orgRowRule.getUserOrg()) {
			// Hierarchy is sticky: once any user-org rule asks for it, a later rule without it
			// keeps it on.
			boolean applyHierarchy = userOrgSecurityAccess.isApplyHierarchy() || orgRowRule.getApplyHierarchy();
			this.userOrgSecurityAccess = new UserOrgSecurityAccess(true, applyHierarchy).intern();
		} else {
			this.standardOrgSecurityAccess.addToAllowedOrgSet(orgRowRule.getOrgNwIds());
		}
	}

	public boolean hasAccess(NwContext nwCtx, String filterField, Supplier<Document> liveRecordSupplier, String nwId) throws NwException {
		if (fullAccess) {
			return true;
		}
		Document record = SecurityUtilities.validateRecord(liveRecordSupplier, nwId);
		// Explicit org ids are tried before the user's own orgs.
		if (standardOrgSecurityAccess.hasAccess(filterField, record)) {
			return true;
		}
		return userOrgSecurityAccess.hasAccess(nwCtx, filterField, record);
	}

	public boolean hasAnyAccess(NwContext nwCtx) {
		if (fullAccess) {
			return true;
		}
		// Without full access, either one configured org id or user-org access with at least one
		// org on the user is enough.
		return !standardOrgSecurityAccess.getAllowedOrgsSet().isEmpty()
			|| userOrgSecurityAccess.isUserOrgAccess() && !Collections.isEmpty(nwCtx.getUserOrgs());
	}

	public Document buildFilter(NwContext nwCtx, BdmProcessor bdm, String table, String filterField) throws NwException {
		List<String> allowedOrgList = new ArrayList<>();
		Set<String> allowedOrgSet = standardOrgSecurityAccess.getAllowedOrgsSet();
		if (allowedOrgSet != null && !allowedOrgSet.isEmpty()) {
			allowedOrgList.addAll(allowedOrgSet);
		}

		allowedOrgSet = userOrgSecurityAccess.getAllowedOrgs(nwCtx);

		if (allowedOrgSet != null && !allowedOrgSet.isEmpty()) {
			allowedOrgList.addAll(allowedOrgSet);
		}

		// With no org ids from either source, null is returned instead of a filter that matches
		// nothing.
		if (allowedOrgList.isEmpty()) {
			return null;
		}

		String usedFilterField = SecurityUtilities.createFilterField(bdm, table, filterField, null);
		return new Document(usedFilterField, new Document("$in", allowedOrgList));
	}

}
