package net.sysaza.authorization.datasecurity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Holds the set of organizations that are allowed for a role.
 */
public final class StandardOrgSecurityAccess {
  /**
   * Left null until the first add, so getAllowedOrgsSet must be used to read it.
   */
  private Set<String> allowedOrgsSet = null;

  /**
   * Checks the record's value in the filter field against the allowed organizations.
   *
   * @param filterField Field on the record that holds the organization.
   * @param record Used to evaluate the rules.
   * @return True only if the record has a non-empty value in the filter field that is in the allowed org set.
   */
  public boolean hasAccess(String filterField, Document record) {
    // A missing or empty org value never grants access, even if an empty string was added to the
    // allowed set.
    return !StringUtils.isEmpty(record.getString(filterField)) && getAllowedOrgsSet().contains(
        record.getString(filterField));
  }

  /**
   * Makes sure we don't return null items.
   *
   * @return Set of the orgs that should be allowed at this security level.
   */
  public @NonNull Set<String> getAllowedOrgsSet() {
    // The empty set returned here is immutable; add through addToAllowedOrgSet only.
    return Objects.requireNonNullElse(allowedOrgsSet, Collections.emptySet());
  }

  /**
   * Adds to the current set.
   *
   * @param additionalOrgs Set of orgs to add to the allowed orgs.
   */
  public void addToAllowedOrgSet(Set<String> additionalOrgs) {
    // A null argument to addAll throws, so callers must pass a set, possibly empty.
    if (allowedOrgsSet == null) {
      allowedOrgsSet = new HashSet<>();
    }

    allowedOrgsSet.addAll(additionalOrgs);
  }
}
