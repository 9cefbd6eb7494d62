/*
 * Shared base for grouped row rules: it reads the permission flags, target name and AndRule from
 * the first rule document of a group. It also supplies the per-rule helpers that subclasses call.
 * verifyAndSetFilterValue extracts the raw value from a rule's filter value document, and
 * setMultiSelectFilterQuery wraps list values in $multi or $multini. setStandardFilterQuery turns
 * a scalar into a plain equality value or a $ne, $empty or $notempty document. The constructor
 * must run before the helpers, because their warnings use the resolved target name.
 */
package net.sysaza.authorization;

import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class PermissionsStandardRowRules extends PermissionsRowRules {
  /**
   * Keys read from each rule document: one for the field name, one for the sub-document that holds
   * the value.
   */
  static final String FILTER_FIELD = "FilterFieldChameleon";
  static final String FILTER_VALUE = "FilterValueChameleon";
  private final boolean andRule;

  private final String permissionName;

  private final int ruleRowNumber;

  public boolean getAndRule() {
    return this.andRule;
  }

  public String getPermissionName() {
    return this.permissionName;
  }

  public int getRuleRowNumber() {
    return this.ruleRowNumber;
  }

  /**
   * Only the first document sets the flags, the target and AndRule; later documents are read only
   * by subclasses. An empty list throws from get(0).
   */
  PermissionsStandardRowRules(final List<Document> groupedRules, final String permIn, final int rowNumIn) {
    super(groupedRules.get(0).getBoolean("AllowDelete", false), groupedRules.get(0).getBoolean("AllowInsert", false),
        groupedRules.get(0).getBoolean("AllowUpdate", false), groupedRules.get(0).getBoolean("AllowRead", false),
        groupedRules.get(0).getString("TableSchema"));
    this.permissionName = permIn;
    this.ruleRowNumber = rowNumIn;
    final Document primaryRule = groupedRules.get(0);

    // A non-empty SecurityGroup replaces the TableSchema name set by the super call, and is
    // assigned without safeIntern.
    if (!StringUtils.isEmpty(primaryRule.getString("SecurityGroup"))) {
      super.setIsSecurityGroup(true);
      super.tableSchemaOrSecurityGroupName = primaryRule.getString("SecurityGroup");
    }
    this.andRule = primaryRule.getBoolean("AndRule", false);
  }

  @Nullable
  Object verifyAndSetFilterValue(final NwContext nwCtx, final Document rule) {

    Document filterValueDoc = rule.getDocument(FILTER_VALUE);

    // When FilterValueChameleon is absent, FromValueChameleon takes priority over
    // ToValueChameleon. The chosen document is written back under FILTER_VALUE, so later reads
    // such as the isLookup check see it.
    if ((filterValueDoc == null) && (rule.getDocument("FromValueChameleon") != null
        || rule.getDocument("ToValueChameleon") != null)) {
      final Object fromValue = rule.get("FromValueChameleon");
      final Object toValue = rule.get("ToValueChameleon");

      if (fromValue != null) {
        filterValueDoc = rule.getDocument("FromValueChameleon");
      } else if (toValue != null) {
        filterValueDoc = rule.getDocument("ToValueChameleon");
      }

      // This changes the caller's rule document in place.
      rule.put(FILTER_VALUE, filterValueDoc);
    } else if (filterValueDoc == null) {
      // if still null, something is wrong
      NwServerLogger.warning(NwSysAuthorizationException.ErrorCode.INVALID_ACCESS_RULE_TABLE.getErrorMessage(
          NwConstants.DEFAULT_LOCALE, new String[] {this.tableSchemaOrSecurityGroupName}));
      // With no value document of any kind, a warning naming the target is logged and null is
      // returned, which the subclass treats as a wildcard rule.
      return null;
    }

    // Only String, Integer, Long, Double, Boolean or List values pass; any other type, or a
    // missing dataItemValue, logs a warning and yields null.
    if (filterValueDoc != null && filterValueDoc.get("dataItemValue") != null
        && (filterValueDoc.get("dataItemValue") instanceof String || filterValueDoc.get("dataItemValue") instanceof Integer
            || filterValueDoc.get("dataItemValue") instanceof Long || filterValueDoc.get("dataItemValue") instanceof Double
            || filterValueDoc.get("dataItemValue") instanceof Boolean || filterValueDoc.get("dataItemValue") instanceof List)) {

      return filterValueDoc.get("dataItemValue");
    }
    NwServerLogger.warning(NwSysAuthorizationException.ErrorCode.INVALID_ACCESS_RULE_CAUSE.getErrorMessage(
        NwConstants.DEFAULT_LOCALE,
        new String[] {this.tableSchemaOrSecurityGroupName, "Not a supported Filter Value data item type"}));

    return null;
  }

  /**
   * The value is wrapped unchanged: {$multi: value} when inclusive, {$multini: value} when
   * exclusive.
   */
  Object setMultiSelectFilterQuery(final boolean exclusive, final Object filterValue) {
    Object filterQuery;
    if (!exclusive) {
      filterQuery = new Document("$multi", filterValue);
    } else {
      filterQuery = new Document("$multini", filterValue);
    }
    return filterQuery;
  }

  Object setStandardFilterQuery(@NonNull final String filterField, @NonNull final Object filterValue,
      final boolean exclusive) throws NwSysAuthorizationException {

    Object filterQuery = null;
    // Lists are rejected here as well, so a multi-value can never become an equality or $ne
    // filter.
    if (filterValue instanceof List) {
      throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.STANDARD_RULE);
    }

    // If filterValue is null despite the annotation, the method returns null.
    if (filterValue != null) {

      if (StringUtils.isEmpty(filterField)) {
        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_ACCESS_RULE,
            "no Filter Field");
      }

      // The "_empty" marker selects emptiness tests: {$empty: ""} when inclusive and {$notempty:
      // ""} when exclusive.
      if (filterValue.equals("_empty")) {

        if (!exclusive) {

          filterQuery = new Document("$empty", "");

        } else {

          filterQuery = new Document("$notempty", "");
        }

      } else {
        // An inclusive value is returned unchanged for equality matching; an exclusive one becomes
        // {$ne: value}.
        if (!exclusive) {
          filterQuery = filterValue;
        } else {
          filterQuery = new Document("$ne", filterValue);
        }
      }
    }
    return filterQuery;
  }


}
