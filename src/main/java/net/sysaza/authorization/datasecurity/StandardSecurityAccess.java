package net.sysaza.authorization.datasecurity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.sysaza.authorization.PermissionsNonTableLookupRowRules;
import net.sysaza.authorization.PermissionsStandardRowRules;
import net.sysaza.authorization.PermissionsTableLookupRowRules;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Contains the access rules or combination of access rules that need to be applied to a particular table regardless
 * of the queries that are run.
 */
public class StandardSecurityAccess extends SecurityAccessBase {
  // True when a single row rule without a filter field was added, which grants access to every record.
  private boolean fullAccess = false;

  public boolean isFullAccess() {
    return fullAccess;
  }

  /**
   * Adds an access rule group for the given row rules, plus every rule that is not a wildcard or rule.
   */
  public void addToAccessRuleGroupList(PermissionsStandardRowRules standardRowRule) {
    // Once full access is set, later rules are ignored so no restricting filter can narrow it.
    if (fullAccess) return;  // Not add anything to prevent additional filters being made.

    if (standardRowRule instanceof PermissionsTableLookupRowRules) {
      List<PermissionsTableLookupRowRules.StandardTableLookupRule> rowRuleList =
          ((PermissionsTableLookupRowRules) standardRowRule).getRowRules();

      // If the only row rule exists and that has no filter field, that is a full access and we will disregard
      // this record
      if ((rowRuleList.size() == 1) && StringUtils.isEmpty(rowRuleList.get(0).getFilterField())) {
        fullAccess = true;
        clearAccessGroups();
      }

      // The whole list becomes one group, and each non-wildcard rule is added again on its own.
      add(AccessRuleGroup.buildWithStandardTableLookupRuleList(rowRuleList));

      for (PermissionsTableLookupRowRules.StandardTableLookupRule rule : rowRuleList) {
        if (!rule.isWildCardOrRule()) {
          add(rule);
        }
      }
    } else if (standardRowRule instanceof PermissionsNonTableLookupRowRules) {
      List<PermissionsNonTableLookupRowRules.StandardRowRule> rowRuleList =
          ((PermissionsNonTableLookupRowRules) standardRowRule).getRowRules();

      // If the only row rule exists and that has no filter field, that is a full access and we will disregard
      // this record
      if ((rowRuleList.size() == 1) && StringUtils.isEmpty(rowRuleList.get(0).getFilterField())) {
        fullAccess = true;
        clearAccessGroups();
      }

      add(AccessRuleGroup.buildWithStandardRowRuleList(rowRuleList));

      for (PermissionsNonTableLookupRowRules.StandardRowRule rule : rowRuleList) {
        if (!rule.isWildCardOrRule()) {
          add(rule);
        }
      }
    }
  }

  /**
   * This takes a list of conditions and validates a user has access to this record with those conditions.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param liveRecordSupplier Gets the current record from either memory if passing in for checking, or the database
   *                           if the nwId is passed in.
   * @param nwId The nwId of the record in question.
   * @param bdm The calling tables BDM.
   * @return true when access is granted, false if no access is granted.
   * @throws NwException When there is an issue checked NwException (null or nwIds do not match).
   */
  public boolean hasAccess(NwContext nwCtx, Supplier<Document> liveRecordSupplier, String nwId, BdmProcessor bdm)
      throws NwException {
    // Full access returns before validateRecord, so a null record or mismatched nwId is not
    // reported in that case.
    if (fullAccess) return true;  // This user has access to everything.

    Document record = SecurityUtilities.validateRecord(liveRecordSupplier, nwId);

    // Standard access is a union: any one matching group grants access. An empty group list
    // denies.
    for (AccessRuleGroup accessRuleGroup : getAccessRuleGroups()) {
      if (accessRuleGroup.hasAccess(nwCtx, record, bdm)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Determines if this rule is valid for the table and BDM, meaning the classes are referenced.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param bdm The main BDM of the query.
   * @return true if the class is valid for use with the BDM.
   * @throws NwException Thrown when there is an issue checked NwException.
   */
  public boolean hasAnyAccess(NwContext nwCtx, BdmProcessor bdm) throws NwException {
    if (fullAccess) return true;  // This user has access to everything.

    return hasAValidAccessRule(nwCtx, bdm);
  }

  /**
   * Determines if there is a rule that is valid for the table and BDM, meaning the classes are referenced.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param bdm Bdm of the table.
   * @return true if the class is valid for use with the BDM.
   * @throws NwException Thrown when there is an issue checked NwException.
   */
  private boolean hasAValidAccessRule(NwContext nwCtx, BdmProcessor bdm) throws NwException {
    for (AccessRuleGroup accessRuleGroup : getAccessRuleGroups()) {
      if (accessRuleGroup.hasAValidAccessRule(nwCtx, bdm)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Build the filter that should be added to the query for authorization.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param bdm The main BDM of the query.
   * @param table The table the filter should be built on.  This can be a secondary table on a join.
   * @return A document filter to be added to a query when it is based on data.
   * @throws NwException Thrown when there is an issue checked NwException.
   */
  public Document buildFilter(NwContext nwCtx, BdmProcessor bdm, String table) throws NwException {
    List<Document> result = new ArrayList<>();

    for (AccessRuleGroup accessRuleGroup : getAccessRuleGroups()) {
      Document filter = accessRuleGroup.buildFilter(nwCtx, bdm, table);
      if (filter != null) {
        result.add(filter);
      }
    }

    // Groups are joined with "$or" to match the any-group rule used by hasAccess.
    return SecurityUtilities.createFilter(result, "$or");
  }

  /**
   * Get a set of filter fields that should be called with the security access.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param bdm The main BDM of the query.
   * @return Set of the fields used by the filter as bdm names.
   */
  public Set<String> getFilterFields(NwContext nwCtx, BdmProcessor bdm) throws NwException {
    Set<String> result = new HashSet<>();

    for (AccessRuleGroup accessRuleGroup : getAccessRuleGroups()) {
      result.addAll(accessRuleGroup.getFilterFields(nwCtx, bdm));
    }

    return result;
  }
}
