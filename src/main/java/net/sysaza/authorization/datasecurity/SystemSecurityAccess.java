package net.sysaza.authorization.datasecurity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.sysaza.authorization.PermissionsNonTableLookupRowRules;
import net.sysaza.authorization.PermissionsStandardRowRules;
import net.sysaza.authorization.PermissionsTableLookupRowRules;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Contains the access rules or combination of access rules that need to be applied to a particular table regardless
 * of the queries that are run.
 */
public class SystemSecurityAccess extends SecurityAccessBase  {
  /**
   * Adds an access rule group for the given row rules, plus every rule that is not a wildcard or rule.
   */
  public void addToAccessRuleGroupList(PermissionsStandardRowRules standardRowRule) {
    if (standardRowRule instanceof PermissionsTableLookupRowRules) {
      List<PermissionsTableLookupRowRules.StandardTableLookupRule> rowRuleList =
          ((PermissionsTableLookupRowRules) standardRowRule).getRowRules();

      // Unlike standard access there is no full-access shortcut; every rule list is added.
      add(AccessRuleGroup.buildWithStandardTableLookupRuleList(rowRuleList));
      for (PermissionsTableLookupRowRules.StandardTableLookupRule rule : rowRuleList) {
        if (!rule.isWildCardOrRule()) {
          add(rule);
        }
      }
    } else if (standardRowRule instanceof PermissionsNonTableLookupRowRules) {
      List<PermissionsNonTableLookupRowRules.StandardRowRule> rowRuleList =
          ((PermissionsNonTableLookupRowRules) standardRowRule).getRowRules();

      add(AccessRuleGroup.buildWithStandardRowRuleList(rowRuleList));
      for (PermissionsNonTableLookupRowRules.StandardRowRule rule : rowRuleList) {
        if (!rule.isWildCardOrRule()) {
          add(rule);
        }
      }
    }
  }

  /**
   * Determines if this rule is valid for the table and BDM, meaning the classes are referenced.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param bdm The main BDM of the query.
   * @return true if the class is valid for use with the BDM.
   * @throws NwException When there is an issue thrown when the standard rule is evaluated with a checked
   *                     NwException.
   */
  public boolean hasAnyAccess(NwContext nwCtx, BdmProcessor bdm) throws NwException {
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
   * This takes a list of conditions and validates a user has access to this record with those conditions.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param liveRecordSupplier Gets the current record from either memory if passing in for checking, or the database
   *                           if the nwId is passed in.
   * @param nwId The nwId of the record in question.
   * @param bdm The calling tables BDM.
   * @return true when access is granted, false if no access is granted.
   * @throws NwException When there is an issue checked NwException.
   */
  public boolean hasAccess(NwContext nwCtx, Supplier<Document> liveRecordSupplier, String nwId, BdmProcessor bdm)
      throws NwException {
    Document record = SecurityUtilities.validateRecord(liveRecordSupplier, nwId);

    // System access is an intersection: every group must grant. An empty group list grants access.
    for (AccessRuleGroup accessRuleGroup : getAccessRuleGroups()) {
      if (!accessRuleGroup.hasAccess(nwCtx, record, bdm)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Build the filter that should be added to the query for authorization.
   *
   * @param nwCtx Current context of the ongoing session.
   * @param bdm The main BDM of the query.
   * @param table The table the filter should be built on.  This can be a secondary table on a join.
   * @return A document filter to be added to a query when it is based on data.
   * @throws NwException When there is an issue checked NwException.
   */
  public Document buildFilter(NwContext nwCtx, BdmProcessor bdm, String table) throws NwException {
    List<Document> result = new ArrayList<>();

    for (AccessRuleGroup accessRuleGroup : getAccessRuleGroups()) {
      Document filter = accessRuleGroup.buildFilter(nwCtx, bdm, table);
      if (filter != null) {
        result.add(filter);
      }
    }

    // Groups are joined with "$and", matching the all-groups rule in hasAccess.
    return SecurityUtilities.createFilter(result, "$and");
  }
}
