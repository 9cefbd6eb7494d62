/*
 * Builds an unmodifiable list of StandardRowRule entries from a group of access-rule documents,
 * one entry per document. Each entry holds the filter field, the resolved filter value, a query
 * fragment, and the exclusive, wildcard and AND flags. The superclass constructor runs first and
 * reads the permission flags and AndRule from the first document. The loop then resolves each
 * rule's value, either from a SystemValue string or through the inherited verifyAndSetFilterValue,
 * and picks a query builder by the value's type.
 */
package net.sysaza.authorization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Data Component that contains all the information regarding the Row-based Access Rules that are defined in the
 * Table Models
 */
public class PermissionsNonTableLookupRowRules extends PermissionsStandardRowRules {

  /**
   * Fixed at construction; an empty group gets Collections.emptyList() instead of a wrapped list.
   */
  private final List<StandardRowRule> rowRules;

  public List<StandardRowRule> getRowRules() {
    return rowRules;
  }

  /****************************************************************
   * Constructors
   * 
   * @throws NwSysAuthorizationException
   ****************************************************************/
  public PermissionsNonTableLookupRowRules(NwContext nwCtx, final List<Document> accessRules,
      final String permName, final int rowNumber) throws NwSysAuthorizationException {
    // Must come first because it reads the flags and AndRule from accessRules.get(0); an empty
    // accessRules list fails here, before the loop runs.
    super(accessRules, permName, rowNumber);

    // Set the rowRules variable. The rowRules can never change so it is safe to make it final
    // and to store them in an unmodifiable list.
    final List<StandardRowRule> tmpList = new ArrayList<>(accessRules.size());
    for (final Document rule : accessRules) {
      final String filterField = rule.getString(FILTER_FIELD);
      Object filterValue = null;
      Object filterQuery = null;
      boolean wildCardOrRule = false;

      if (!StringUtils.isEmpty(filterField)) {
        // A non-empty SystemValue string takes priority, so verifyAndSetFilterValue is not called
        // and the rule document is left unchanged.
        if (!StringUtils.isEmpty(rule.getString("SystemValue"))) {
          filterValue = rule.getString("SystemValue");
        } else {
          // May return null, and may also write FilterValueChameleon into the rule from
          // FromValueChameleon or ToValueChameleon, which the isLookup check below then reads.
          filterValue = verifyAndSetFilterValue(nwCtx, rule);
        }
      }

      // When the group is an AND rule, every rule needs both a field and a value; without this
      // check a missing one would fall through to a wildcard OR rule.
      if (getAndRule() && (StringUtils.isEmpty(filterField) || filterValue == null)) {
        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.AND_RULES);
      }

      final boolean exclusive = rule.getBoolean("Exclusive", false);

      // A list value is accepted only when the filter value document sets isLookup. For example,
      // ["A","B"] becomes {$multi: ["A","B"]}, or {$multini: ...} when the rule is exclusive.
      if ((rule.getDocument(FILTER_VALUE) != null) && rule.getDocument(FILTER_VALUE).getBoolean("isLookup", false)
          && (filterValue instanceof List)) {
        filterQuery = setMultiSelectFilterQuery(exclusive, filterValue);
      } else if (filterValue instanceof List) {
        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.STANDARD_RULE);
      } else if (filterValue == null) {
        // When there is no field or no resolvable value, the rule gets no query and is marked as a
        // wildcard OR rule.
        wildCardOrRule = true;
      } else {
        // Scalar values go through setStandardFilterQuery: "X" stays "X" when inclusive and
        // becomes {$ne: "X"} when exclusive.
        filterQuery = setStandardFilterQuery(filterField, filterValue, exclusive);
      }

      // A missing RowSecurityGroup is stored as an empty string; every entry copies the group-wide
      // AND flag.
      tmpList.add(new StandardRowRule(rule.getString("RowSecurityGroup", ""), filterField, filterValue, filterQuery,
          exclusive, wildCardOrRule, getAndRule()));

    }

    rowRules = tmpList.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(tmpList);
  }

  /**
   * Data Component that contains the row-based access rules settings.
   */
  public static class StandardRowRule {
    private final String groupName;
    private final String filterField;
    private final Object filterValue;
    private final Object filterQuery;
    private final boolean exclusive;
    private final boolean isWildCardOrRule;
    private final boolean andRule;

    /**
     * Both strings pass through safeIntern; the value and the query are stored as the given
     * references.
     */
    StandardRowRule(final String groupName, final String filterField, final Object filterValue,
        final Object filterQuery, final boolean exclusive, final boolean isWildCardOrRule,
        final boolean andRule) {
      this.groupName = NwStringUtils.safeIntern(groupName);
      this.filterField = NwStringUtils.safeIntern(filterField);
      this.filterValue = filterValue;
      this.filterQuery = filterQuery;
      this.exclusive = exclusive;
      this.isWildCardOrRule = isWildCardOrRule;
      this.andRule = andRule;
    }

    public String getGroupName() {
      return this.groupName;
    }

    public Object getFilterValue() {
      return this.filterValue;
    }

    public String getFilterField() {
      return this.filterField;
    }

    public Object getFilterQuery() {
      return this.filterQuery;
    }

    public boolean isWildCardOrRule() {
      return this.isWildCardOrRule;
    }

    public boolean isAndRule() {
      return this.andRule;
    }

    public boolean isExclusive() {
      return this.exclusive;
    }
  }
}
