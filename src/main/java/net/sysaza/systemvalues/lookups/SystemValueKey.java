package net.sysaza.systemvalues.lookups;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A key-like enumeration object to help uniquely identify system values across references and lookups.
 */

public enum SystemValueKey {

	// Core
	CURRENT_DATE,
	CURRENT_TIME,
	USER,
	TENANT,
	TENANT_TIME_ZONE,
	ZONE,
	LIFECYCLE,
	NOW,
	NOW_MILLI,
	TENANT_COUNTRY_CODE,
	TENANT_LANGUAGE_CODE,
	
	// Add-on Module: Composer
	COMPOSER_SUBMISSION_ID,
	
	// Add-on Module: Approvals
	APPROVALS_REQUESTING_USER,
	;
	
	/**
	 * Returns null instead of throwing for null, empty or unmatched names. Matching is exact and
	 * case-sensitive, so "now" gives null, not NOW.
	 */
	public static @Nullable SystemValueKey valueOfOrNull(@Nullable String name) {
		
		if (StringUtils.isEmpty(name)) {
			return null;
		}
		try {
			return valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
