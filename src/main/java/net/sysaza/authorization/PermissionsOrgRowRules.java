/*
 * Builds a row access rule limited by organizational unit from one permission document. The
 * constructor passes the four Allow flags and the target name to the superclass, preferring
 * TableSchema and falling back to SecurityGroup. processOrgRules then chooses a wildcard rule, a
 * user-org rule, a single unit, or a unit expanded through CompanyStructureFlat metadata by
 * expandOrgs. orgNwIds is filled only during construction, and its getter returns the live set.
 */
package net.sysaza.authorization;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Row access rules restricted by organizational unit.
 */
public class PermissionsOrgRowRules extends PermissionsRowRules {

  /**
   * Passed to loadSingleData so that OrganizationalUnit is typed as a schema lookup when
   * CompanyStructureFlat is queried.
   */
  private static final Map<String, NwDataFieldType> permissionsFieldTypes =
      Map.of("OrganizationalUnit", NwDataFieldType.SCHEMA_LOOKUP);

  private Set<String> orgNwIds;
  private boolean wildCardOrgRule;
  private boolean applyHierarchy;
  private boolean userOrg;
  private String permissionName;
  private int ruleRowNumber;

  public boolean isWildCardOrgRule() {
    return this.wildCardOrgRule;
  }

  public Set<String> getOrgNwIds() {
    return this.orgNwIds;
  }

  public String getPermissionName() {
    return this.permissionName;
  }

  public int getRuleRowNumber() {
    return this.ruleRowNumber;
  }

  public boolean getApplyHierarchy() {
    return this.applyHierarchy;
  }

  public boolean getUserOrg() {
    return this.userOrg;
  }

  /****************************************************************
   * Constructors
   ****************************************************************/
  public PermissionsOrgRowRules(final Document doc, final NwContext nwCtx, final String permIn,
      final int rowIn) throws NwException {
    // The target name falls back to SecurityGroup when TableSchema is absent, and isSecurityGroup
    // is set accordingly below.
    super(doc.getBoolean("AllowDelete", false), doc.getBoolean("AllowInsert", false),
        doc.getBoolean("AllowUpdate", false), doc.getBoolean("AllowRead", false),
        doc.getString("TableSchema", doc.getString("SecurityGroup")));

    // True only when TableSchema is absent and SecurityGroup is present, which matches the name
    // fallback used in the super call.
    super.setIsSecurityGroup(doc.getString("TableSchema") == null && doc.getString("SecurityGroup") != null);
    this.permissionName = permIn;
    this.ruleRowNumber = rowIn;
    this.wildCardOrgRule = false;
    this.applyHierarchy = false;
    this.userOrg = false;
    // Must run after the defaults above, because it overwrites wildCardOrgRule, applyHierarchy and
    // userOrg.
    processOrgRules(nwCtx, doc);
  }

  private void processOrgRules(final NwContext nwCtx, final Document doc) throws NwException {

    this.orgNwIds = new HashSet<>();
    this.userOrg = doc.getBoolean("UserOrg", false);
    // With no unit and no UserOrg the rule is a wildcard: orgNwIds stays empty and applyHierarchy
    // stays false.
    if (StringUtils.isEmpty(doc.getString("OrganizationalUnit")) && !this.userOrg) {
      this.wildCardOrgRule = true;
    } else {
      this.applyHierarchy = doc.getBoolean("ApplyHierarchy", false);

      final String orgUnit = doc.getString("OrganizationalUnit");
      // When UserOrg is set, neither branch adds anything, so orgNwIds stays empty. With
      // ApplyHierarchy set and an empty unit, expandOrgs returns an empty set.
      if (this.applyHierarchy && !this.userOrg) {
        // Only the associated units found by the query are added; the given unit itself is not
        // added directly.
        this.orgNwIds.addAll(expandOrgs(nwCtx, Set.of(orgUnit)));
      } else if (!StringUtils.isEmpty(orgUnit) && !this.userOrg) {
        this.orgNwIds.add(orgUnit);
      }
    }
  }

  /**
   * For each input unit, reads the CompanyStructureFlat rows whose OrganizationalUnit matches it
   * and collects their non-empty AssociatedOrganizationalUnit values into one set, so duplicates
   * collapse.
   */
  private static Set<String> expandOrgs(final NwContext nwCtx, final Set<String> orgUnitsIn)
      throws NwException {
    final Set<String> orgUnits = new HashSet<>();

    for (final String orgUnit : orgUnitsIn) {
      if (StringUtils.isEmpty(orgUnit)) {
        // An empty entry ends the whole loop and returns what was gathered so far; with the
        // one-element set from processOrgRules, that is an empty result.
        return orgUnits;
      }

      // try-with-resources closes the query even if loadSingleData or the iteration throws.
      try (MetadataQuery nwquery = new MetadataQuery()) {
        nwquery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "CompanyStructureFlat", "OrganizationalUnit", orgUnit,
            BdmType.TENANT, permissionsFieldTypes);

        while (nwquery.hasNext()) {
          final Document companyStrucRec = nwquery.getNextDocument();

          if ((companyStrucRec != null)
              && !StringUtils.isEmpty(companyStrucRec.getString("AssociatedOrganizationalUnit"))) {
            orgUnits.add(companyStrucRec.getString("AssociatedOrganizationalUnit"));
          }
        }
      }
    }

    return orgUnits;
  }
}
