/*
 * Rebuilds, for each family named in the input's SystemGroupMultiSelect list, the tenant's
 * RoleAccessTool records and their two child tables of filtered row and filtered workflow rules.
 * For each family it first deletes the live rows of all three tables, then streams the family's
 * roles from Roles and builds a PermissionsRoles for each role. It merges the role's per-table
 * rules with its security-group rules, which are expanded to tables through TableSchemas, and
 * computes read, update, insert and delete flags for each table. A header row is inserted only
 * when some flag is true, and child rows are linked to it through nwHeaderId. Operation types are
 * ints: 0 delete, 1 update, 2 insert, 3 read. The input document is returned unchanged.
 */
package net.sysaza.authorization;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Holds no instance state, and every helper is static, so one instance can serve any number of
 * calls; each table's rows are written through a fresh connection.
 */
public class RoleAccessTool implements SystemLibraryMethod {
  /**
   * Field names used both in query filters and as keys of the documents that are inserted.
   */
  private static final String TENANT_STRIPE = "nwTenantStripe";

  private static final String NATE_ID = "nwNateId";

  private static final String SYSTEM_GROUP = "SystemGroup";

  private static final String SYSTEM_GROUP_MULTI = "SystemGroupMultiSelect";

  private static final String ROLE = "Role";

  private static final String TABLE_SCHEMA = "TableSchema";

  private static final String ALLOW_READ = "AllowRead";

  private static final String ALLOW_UPDATE = "AllowUpdate";

  private static final String ALLOW_INSERT = "AllowInsert";

  private static final String ALLOW_DELETE = "AllowDelete";

  private static final String FILTERED_ACCESS = "FilteredAccess";

  private static final String ACTIVE = "Active";

  private static final String TABLE_SECURITY_GROUP = "TableSecurityGroup";

  private static final String LIFECYCLE = "Lifecycle";

  /**
   * Operator key wrapped around a list to match any of several values, used by expandSecurityGroup
   * for the security group names.
   */
  private static final String IN = "$in";

  /**
   * Serves both as a table name in FILTERED_ROW_RULES_TABLE_ENTRY and as the child table that
   * clearRoleAccessTableForFamily empties.
   */
  private static final String ROW_ACCESS_SUBTABLE = "RoleAccessToolFilteredRowSecurity";

  private static final String GROUP = "RowSecurityGroup";

  private static final String LOOKUP_FIELD = "TableLookupFilterField";

  private static final String FILTER_FIELD = "FilterFieldChameleon";

  private static final String FILTER_VALUE = "FilterValueChameleon";

  private static final String EXCLUSIVE = "Exclusive";

  private static final String AND_RULE = "AndRule";

  private static final String WORKFLOW_ACCESS_SUBTABLE  = "RoleAccessToolFilteredWorkflow";
  private static final String WORKFLOW_DEFINITION = "WorkflowDefinition";
  private static final String WORKFLOW_TYPE = "WorkflowTypeNameLookup";
  private static final String WORKFLOW_STATE = "WorkflowFromState";
  private static final String WORKFLOW_STATE_TYPE = "WorkflowFromStateType";
  private static final String WORKFLOW_STATE_LOOKUP = "WorkflowStateLookup";
  private static final String WORKFLOW_STATE_TYPE_LOOKUP = "WorkflowStateTypeLookup";

  /**
   * Each entry pairs a table name with the BdmType whose store it lives in, and that type must
   * agree with the connection the statement runs on.
   */
  private static final AbstractMap.SimpleEntry<String, BdmType> ROLES_TABLE_ENTRY = new AbstractMap.SimpleEntry<>(
      "Roles", BdmType.CLOUDCOREADMIN);

  private static final AbstractMap.SimpleEntry<String, BdmType> ROLE_ACCESS_TOOL_TABLE_ENTRY = new AbstractMap.SimpleEntry<>(
      "RoleAccessTool", BdmType.TENANT);

  private static final AbstractMap.SimpleEntry<String, BdmType> FILTERED_ROW_RULES_TABLE_ENTRY = new AbstractMap.SimpleEntry<>(
          ROW_ACCESS_SUBTABLE, BdmType.TENANT);

  private static final AbstractMap.SimpleEntry<String, BdmType> FILTERD_WORKFLOW_RULES_TABLE_ENTRY = new AbstractMap.SimpleEntry<>(
          WORKFLOW_ACCESS_SUBTABLE, BdmType.TENANT);

  private static final AbstractMap.SimpleEntry<String, BdmType> TABLE_SCHEMAS_TABLE_ENTRY = new AbstractMap.SimpleEntry<>(
      "TableSchemas", BdmType.TENANTCORE);

  /**
   * Field type maps tell the query and delete builders how to type each filter value, for example
   * Active as true/false rather than text.
   */
  private static final Map<String, NwDataFieldType> ROLES_FIELD_TYPE_MAP = Map.of(
      SYSTEM_GROUP, NwDataFieldType.TEXT,
      ACTIVE, NwDataFieldType.TRUEFALSE
  );

  /**
   * Used for all three deletes, including the two child tables, since each delete filters on the
   * same tenant stripe, nate id and family fields.
   */
  private static final Map<String, NwDataFieldType> ROLE_ACCESS_TOOL_FIELD_TYPE_MAP = Map.of(
      SYSTEM_GROUP, NwDataFieldType.TEXT,
      NATE_ID, NwDataFieldType.ID,
      TENANT_STRIPE, NwDataFieldType.TEXT
  );

  private static final Map<String, NwDataFieldType> TABLE_SCHEMAS_FIELD_TYPE_MAP = Map.of(
      TABLE_SECURITY_GROUP, NwDataFieldType.TEXT,
      LIFECYCLE, NwDataFieldType.TEXT
  );

  /**
   * Return all method types this library method implement
   *
   * @return a collection of system library method type
   */
  @Override
  public Collection<MethodType> getTypes() {
    // Sized 1 because this method implements only the ROLE_ACCESS_TOOL type, which is why execute
    // never reads its type argument.
    List<MethodType> result = new ArrayList<>(1);
    result.add(MethodType.ROLE_ACCESS_TOOL);
    return result;
  }

  /**
   * Execute a system library method.
   *
   * @param type Type of the method. Ignored when the class only implements 1 method type
   * @param inDoc input document
   * @return output document
   */
  @Override
  public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
    // From input Data we get the list of families, then list of the roles with at least 1 row
    // If there are no families, we throw an error

    List<String> familyList = inDoc.getList(SYSTEM_GROUP_MULTI, String.class);

    // Checked before any family is cleared, so a missing or empty list deletes nothing.
    if (familyList == null || familyList.isEmpty()) {
      throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.ROLE_ACCESS_TOOL_EMPTY_FAMILY);
    }

    // For each role we get the PermissionRole for it
    // We then call the PermissionRole to get the SecuritySchema

    for (String family : familyList) {

      // Deleting first makes each run a full rebuild for the family: records of roles or tables
      // that no longer grant access disappear instead of lingering.
      clearRoleAccessTableForFamily(nwCtx, family);

      // Active defaults to true, so by default only active roles of the family are streamed;
      // passing Active=false selects the inactive roles instead.
      try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDCOREADMIN); NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(
          nwCtx, ROLES_TABLE_ENTRY).setStreamMode(true).setFilterCriteria(
          new Document(SYSTEM_GROUP, family).append(ACTIVE, inDoc.getBoolean(ACTIVE, true))).setFieldTypeMap(ROLES_FIELD_TYPE_MAP).build()
          .execute(connection)) {

        while (resultSet.hasNext()) {
          // For each row, we brush each bdm with matching family to update the rolelist and insert
          // access
          Document roleDoc = resultSet.next();

          String roleName = roleDoc.getString(ROLE);
          // Roles with a null or empty name are skipped and produce no records.
          if (!StringUtils.isEmpty(roleName)) {
            // Mirrors the Active filter above: when inactive roles are being read,
            // PermissionsRoles is told to process inactive ones too.
            boolean processInactive = !inDoc.getBoolean(ACTIVE, true);
            PermissionsRoles permRole = new PermissionsRoles(nwCtx, Arrays.asList(roleName), processInactive);

            // schemaRules is keyed by table name, while schemaRulesBySecGroup is keyed by security
            // group name and needs expanding before the two can be matched.
            Map<String, PermissionsSchema> schemaRules = permRole.getSchemaRules();
            Map<String, PermissionsSchema> schemaRulesBySecGroup = permRole.getSchemaRulesBySec();
            // for each table in the list if the are in the schemaRules map then pull the exiting else create a
            // new PermissionsSchema class
            Map<String, PermissionsSchema> schemaRuleSecGroupExpanded = expandSecurityGroup(nwCtx, schemaRulesBySecGroup);

            if (schemaRules != null) {
              for (Map.Entry<String, PermissionsSchema> entry : schemaRules.entrySet()) {
                String table = entry.getKey();
                if (!StringUtils.isEmpty(table)) {
                  // Removing the entry pairs a table's own rules with its group rules exactly
                  // once. For example, schemaRules {A} and expanded {A, B} give A with both
                  // schemas here, and leave B for the loop below.
                  PermissionsSchema schemaRuleSecGroup = schemaRuleSecGroupExpanded.remove(table);

                  generateAndInsertRoleAccessRecord(
                      nwCtx, table, roleName, family, entry.getValue(), schemaRuleSecGroup, permRole);
                } // else ignore. This is a dead record
              }
            }
            // remaining security groups within the schemaRuleSecGroupExp get inserted.
            for(Map.Entry<String, PermissionsSchema> entry : schemaRuleSecGroupExpanded.entrySet()) {
                // Tables reached only through a security group get a null table schema, which
                // every access check and rule collector tolerates.
                String table = entry.getKey();
                generateAndInsertRoleAccessRecord(nwCtx, table, roleName, family, null, entry.getValue(), permRole);
            }
          }
        }
      } // for each family, continue
    }
    // At the end, we return a document
    return inDoc;
  }

  /**
   * Builds one table's access record. If no BdmProcessor can be built for the table, the error is
   * only traced and the table is skipped without a record, so one bad table does not stop the rest
   * of the family.
   */
  private static void generateAndInsertRoleAccessRecord(NwContext nwCtx, String table, String roleName, String family,
      PermissionsSchema tablePermissionSchema, PermissionsSchema secGroupPermissionSchema, PermissionsRoles permRoles)
      throws NwException {

    if (StringUtils.isEmpty(table)) {
      return;
    }
    BdmProcessor bdm = null;

    try {
      bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
    } catch (NwException ex) {
      NwServerLogger.trace(() -> "Error when building BDM in Role Access Tool Error : "+ ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
      return;
    }


    // Get the access for each operation type

    boolean readAccess = getAccess(nwCtx, bdm, tablePermissionSchema, secGroupPermissionSchema, permRoles, 3);
    // Operation codes follow FilteredRowAccessRuleDefinition.updateAccess: 0 delete, 1 update, 2
    // insert, 3 read. The read call just above passes 3.
    boolean updateAccess = getAccess(nwCtx, bdm, tablePermissionSchema, secGroupPermissionSchema, permRoles, 1);
    boolean insertAccess = getAccess(nwCtx, bdm, tablePermissionSchema, secGroupPermissionSchema, permRoles, 2);
    boolean deleteAccess = getAccess(nwCtx, bdm, tablePermissionSchema, secGroupPermissionSchema, permRoles, 0);

    // Insert the row filter and Workflow rules for the Schema and Security Group

    List<Document> filteredRowSecurity = getFilteredRowAccess(bdm, tablePermissionSchema, secGroupPermissionSchema, roleName);
    // Both rule lists are built even when no flag turns out true; in that case they are simply
    // dropped.
    List<Document> filteredWorkflowSecurity = getFilteredWorkflowAccess(bdm, tablePermissionSchema, secGroupPermissionSchema, roleName);

    // A table where every flag is false gets neither a header row nor child rows, so its filtered
    // rules are not stored.
    if (readAccess || updateAccess || insertAccess || deleteAccess) {
      // insert the main record and the child table records.
      insertRoleAccessRecord(nwCtx, roleName, family, table, readAccess, updateAccess, insertAccess, deleteAccess,
          filteredRowSecurity, filteredWorkflowSecurity);
    }

  }

  /**
   * Writes the header row, then its child rows, all on one tenant connection.
   */
  private static void insertRoleAccessRecord(NwContext nwCtx, String role, String family, String table, boolean readAccess,
      boolean updateAccess, boolean insertAccess, boolean deleteAccess, List<Document> filteredRowSecurity,
      List<Document> filteredWorkflowSecurity) throws NwException {

    Document insertDoc = new Document();

    insertDoc.put(ROLE, role);
    insertDoc.put(SYSTEM_GROUP, family);
    insertDoc.put(TABLE_SCHEMA, table);
    insertDoc.put(ALLOW_READ, Boolean.valueOf(readAccess));
    insertDoc.put(ALLOW_UPDATE, Boolean.valueOf(updateAccess));
    insertDoc.put(ALLOW_INSERT, Boolean.valueOf(insertAccess));
    insertDoc.put(ALLOW_DELETE, Boolean.valueOf(deleteAccess));
    // True when at least one filtered row or workflow rule exists, whatever the four allow flags
    // are.
    insertDoc.put(FILTERED_ACCESS, Boolean.valueOf(!filteredRowSecurity.isEmpty() || !filteredWorkflowSecurity.isEmpty()));

    // Only the first workflow rule's state lookups are copied onto the header; the lookups of any
    // later rules exist only in their child rows.
    if (!filteredWorkflowSecurity.isEmpty()) {
      insertDoc.put(WORKFLOW_STATE_LOOKUP, filteredWorkflowSecurity.get(0).getString(WORKFLOW_STATE_LOOKUP));
      insertDoc.put(WORKFLOW_STATE_TYPE_LOOKUP, filteredWorkflowSecurity.get(0).getString(WORKFLOW_STATE_TYPE_LOOKUP));
    }

    try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);) {

      NwDbInsertResult res = new NwDbInsertStatementLowLevelBuilder(nwCtx, ROLE_ACCESS_TOOL_TABLE_ENTRY, insertDoc).setSkipNateProcessing(true)
          .build().execute(connection);

      // The generated id of the header is the link that the child rows store as nwHeaderId.
      String nwid = res.getNwId();

      for (Document doc : filteredRowSecurity) {
        // The documents from the caller's lists are modified in place; they are built fresh for
        // each table, so nothing else sees the added key.
        doc.put("nwHeaderId", nwid);

        new NwDbInsertStatementLowLevelBuilder(nwCtx, FILTERED_ROW_RULES_TABLE_ENTRY, doc).setSkipNateProcessing(true).build().execute(connection);
      }

      for (Document doc : filteredWorkflowSecurity) {
        doc.put("nwHeaderId", nwid);
        new NwDbInsertStatementLowLevelBuilder(nwCtx, FILTERD_WORKFLOW_RULES_TABLE_ENTRY, doc).setSkipNateProcessing(true).build().execute(connection);
      }
    }

  }

  /**
   * Deletes only live rows (LIVE_NATE_ID) of the current tenant and family. Tenancy is skipped in
   * the builder, so the explicit nwTenantStripe term carries the tenant restriction.
   */
  private static void clearRoleAccessTableForFamily(NwContext nwCtx, String family) throws NwException {
    Document filterCriteria = new Document();

    filterCriteria.put(TENANT_STRIPE, nwCtx.getTenant());
    filterCriteria.put(NATE_ID, NateRecordType.LIVE_NATE_ID);
    filterCriteria.put(SYSTEM_GROUP, family);

    try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANT)) {

      new NwDbDeleteStatementLowLevelBuilder(nwCtx, ROLE_ACCESS_TOOL_TABLE_ENTRY).setSkipNateProcessing(true).setSkipTenancy(true)
          .setFilterCriteriaAndFieldTypeMap(filterCriteria, ROLE_ACCESS_TOOL_FIELD_TYPE_MAP).build().execute(connection);

      // The child tables are cleared by family rather than through their headers, which works
      // because their rows also carry SystemGroup.
      new NwDbDeleteStatementLowLevelBuilder(nwCtx, FILTERED_ROW_RULES_TABLE_ENTRY).setSkipNateProcessing(true).setSkipTenancy(true)
          .setFilterCriteriaAndFieldTypeMap(filterCriteria, ROLE_ACCESS_TOOL_FIELD_TYPE_MAP).build().execute(connection);

      new NwDbDeleteStatementLowLevelBuilder(nwCtx, FILTERD_WORKFLOW_RULES_TABLE_ENTRY).setSkipNateProcessing(true).setSkipTenancy(true)
          .setFilterCriteriaAndFieldTypeMap(filterCriteria, ROLE_ACCESS_TOOL_FIELD_TYPE_MAP).build().execute(connection);
    }

  }

  /**
   * Maps each table name to the PermissionsSchema of its security group, taking groups from
   * TableSchemas rows whose Lifecycle equals the zone's base life. If several rows name the same
   * table, the last one streamed wins.
   */
  private static Map<String, PermissionsSchema> expandSecurityGroup(NwContext nwCtx,
      Map<String, PermissionsSchema> schemaRulesBySecGroup) throws NwException {
    Map<String, PermissionsSchema> result = new HashMap<>();

    // Returns a new mutable map rather than null, because execute calls remove on the result and
    // then iterates it.
    if (schemaRulesBySecGroup == null) {
      return result;
    }

    // Expand the security group to each individual table using TableSchemas

    Set<String> securityGroupSet = schemaRulesBySecGroup.keySet();

    try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);

        NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_SCHEMAS_TABLE_ENTRY)
            .setStreamMode(true)
            .setFilterCriteria(
                new Document(TABLE_SECURITY_GROUP, new Document(IN, new ArrayList<>(securityGroupSet)))
                    .append(LIFECYCLE, nwCtx.getZoneData().getBaseLife()))
            .setFieldTypeMap(TABLE_SCHEMAS_FIELD_TYPE_MAP).build().execute(connection)) {

      while (resultSet.hasNext()) {
        Document tableSchemaRecord = resultSet.next();

        result.put(tableSchemaRecord.getString(TABLE_SCHEMA),
            schemaRulesBySecGroup.get(tableSchemaRecord.getString(TABLE_SECURITY_GROUP)));
      }
    }
    return result;
  }

  /**
   * All three checks must pass. Each returns true when its kind of security is not enabled. For
   * example, workflow disabled, some standard access and org security off gives true; no standard
   * access gives false whatever the others say.
   */
  static boolean getAccess(NwContext nwCtx, BdmProcessor bdm, PermissionsSchema schemaRuleTable,
      PermissionsSchema schemaRuleSecGroup, PermissionsRoles permRoles, int operationType) throws NwException {

    boolean anyWorkflowAccess = getAnyWorkflowAccess(nwCtx, bdm, schemaRuleTable, schemaRuleSecGroup, operationType);

    boolean anyStandardAccess = getAnyStandardAccess(nwCtx, bdm, schemaRuleTable, schemaRuleSecGroup, operationType);

    boolean anyOrgAccess = getAnyOrgAccess(nwCtx, bdm, permRoles, operationType);

    return anyWorkflowAccess && anyStandardAccess && anyOrgAccess;
  }

  /**
   * Merges the filtered row rules of the table schema and the security group schema into one list
   * without duplicates. Each rule carries the operations it applies to, and each merged rule
   * becomes one child document.
   */
  protected static List<Document> getFilteredRowAccess(BdmProcessor bdm, PermissionsSchema schemaRuleTable, PermissionsSchema schemaRuleSecGroup,
      String role) throws NwException {

    List<FilteredRowAccessRuleDefinition> filteredRules = new ArrayList<>();


    if (schemaRuleTable != null) {
      processFilteredRowRules(bdm, schemaRuleTable, filteredRules);
    }
    if (schemaRuleSecGroup != null) {
      processFilteredRowRules(bdm, schemaRuleSecGroup, filteredRules);
    }

    List<Document> filteredRulesDoc = new ArrayList<>();

    for (FilteredRowAccessRuleDefinition rule : filteredRules) {
      Document row = new Document();

      row.append(ROLE, role);
      // Family and table come from the BdmProcessor, not from the role being processed.
      row.append(SYSTEM_GROUP, bdm.getFamily());
      row.append(TABLE_SCHEMA, bdm.getbdmName());
      row.append(GROUP, rule.groupName);
      row.append(LOOKUP_FIELD, rule.lookupField);
      row.append(FILTER_FIELD, rule.filterField);
      row.append(FILTER_VALUE, rule.filterValue);
      row.append(EXCLUSIVE, rule.exclusive);
      row.append(ALLOW_READ, rule.readAccess);
      row.append(ALLOW_UPDATE, rule.updateAccess);
      row.append(ALLOW_INSERT, rule.insertAccess);
      row.append(ALLOW_DELETE, rule.deleteAccess);
      row.append(AND_RULE, rule.andRule);

      filteredRulesDoc.add(row);
    }

    return filteredRulesDoc;
  }

  /**
   * Walks all four access types and, for each, both standard and system security, covering row
   * rules and lookup rules. Row rules use an empty lookup field, so a row rule never matches a
   * lookup rule that has one. A rule found under delete (0) and read (3) ends up as one definition
   * with deleteAccess and readAccess true.
   */
  private static void processFilteredRowRules(BdmProcessor bdm, PermissionsSchema schema,
      List<FilteredRowAccessRuleDefinition> filteredRules) throws NwSysAuthorizationException {

    // For each access type (DELETE, UPDATE, INSERT, READ) and for both Standard Security and System Security,
    // collect the filteredRowRuleList and the filteredLookupRuleList

    for (int accessType = 0; accessType < 4; accessType++) {

      List<PermissionsNonTableLookupRowRules.StandardRowRule> standardRowRules = schema.getSecurityAccessFromType(accessType)
          .getStandardSecurityAccess().getFilteredRowRuleList();
      List<PermissionsTableLookupRowRules.StandardTableLookupRule> standardLookupRules = schema.getSecurityAccessFromType(accessType)
          .getStandardSecurityAccess().getFilteredLookupRuleList();
      List<PermissionsNonTableLookupRowRules.StandardRowRule> systemRowRules = schema.getSecurityAccessFromType(accessType)
          .getSystemSecurityAccess().getFilteredRowRuleList();
      List<PermissionsTableLookupRowRules.StandardTableLookupRule> systemLookupRules = schema.getSecurityAccessFromType(accessType)
          .getSystemSecurityAccess().getFilteredLookupRuleList();

      for (PermissionsNonTableLookupRowRules.StandardRowRule rowRule : standardRowRules) {
        FilteredRowAccessRuleDefinition def = new FilteredRowAccessRuleDefinition(bdm.getbdmName(), rowRule.getGroupName(), "",
            rowRule.getFilterField(), rowRule.getFilterValue(), rowRule.isExclusive(), rowRule.isAndRule());

        updateOrInsertFilteredAccessRule(filteredRules, def, accessType);
      }

      for (PermissionsTableLookupRowRules.StandardTableLookupRule lookupRule : standardLookupRules) {
        FilteredRowAccessRuleDefinition def = new FilteredRowAccessRuleDefinition(bdm.getbdmName(), lookupRule.getGroupName(),
            lookupRule.getTableLookupFilterField(), lookupRule.getFilterField(), lookupRule.getFilterValue(), lookupRule.isExclusive(),
            lookupRule.isAndRule());

        updateOrInsertFilteredAccessRule(filteredRules, def, accessType);
      }

      for (PermissionsNonTableLookupRowRules.StandardRowRule rowRule : systemRowRules) {
        FilteredRowAccessRuleDefinition def = new FilteredRowAccessRuleDefinition(bdm.getbdmName(), rowRule.getGroupName(), "",
            rowRule.getFilterField(), rowRule.getFilterValue(), rowRule.isExclusive(), rowRule.isAndRule());

        updateOrInsertFilteredAccessRule(filteredRules, def, accessType);
      }

      for (PermissionsTableLookupRowRules.StandardTableLookupRule lookupRule : systemLookupRules) {
        FilteredRowAccessRuleDefinition def = new FilteredRowAccessRuleDefinition(bdm.getbdmName(), lookupRule.getGroupName(),
            lookupRule.getTableLookupFilterField(), lookupRule.getFilterField(), lookupRule.getFilterValue(), lookupRule.isExclusive(),
            lookupRule.isAndRule());
        updateOrInsertFilteredAccessRule(filteredRules, def, accessType);
      }
    }
  }

  /**
   * Collects workflow rules from both schemas across all four access types, dropping repeats by
   * the rules' own equals. Unlike row rules, the allow flags come from each rule object itself,
   * not from the type being looped over.
   */
  protected static List<Document> getFilteredWorkflowAccess(BdmProcessor bdm, PermissionsSchema schemaRuleTable,
      PermissionsSchema schemaRuleSecGroup, String role) throws NwSysAuthorizationException {

    // Combine the distinct table and security group workflow rules across all access types

    List<PermissionsWorkflowRowRules> rules = new ArrayList<>();

    for (int accessType = 0; accessType < 4; accessType++) {

      if (schemaRuleTable != null) {
        List<PermissionsWorkflowRowRules> tableRules = schemaRuleTable.getSecurityAccessFromType(accessType)
            .getWorkflowSecurityAccess().getFilteredWorkflowRowRules();

        processFilteredWorkflowRules(rules, tableRules);
      }

      if (schemaRuleSecGroup != null) {
        List<PermissionsWorkflowRowRules> secRules = schemaRuleSecGroup.getSecurityAccessFromType(accessType)
            .getWorkflowSecurityAccess().getFilteredWorkflowRowRules();
        processFilteredWorkflowRules(rules, secRules);
      }

    }

    List<Document> rulesDoc = new ArrayList<>();

    for (PermissionsWorkflowRowRules rule : rules) {
      Document row = new Document();

      row.append(ROLE, role);
      row.append(SYSTEM_GROUP, bdm.getFamily());
      // This value may be a security group name rather than the table the record was built for,
      // depending on where the rule was defined.
      row.append(TABLE_SCHEMA, rule.getTableSchemaOrSecurityGroupName());
      row.append(WORKFLOW_DEFINITION, rule.getWorkflowName());
      row.append(WORKFLOW_TYPE, rule.getWorkflowType());
      row.append(WORKFLOW_STATE, rule.getWorkflowState());
      row.append(WORKFLOW_STATE_TYPE, rule.getWorkflowStateType());
      row.append(WORKFLOW_STATE_LOOKUP, rule.getStateLookup());
      row.append(WORKFLOW_STATE_TYPE_LOOKUP, rule.getStateTypeLookup());

      row.append(ALLOW_READ, rule.getAllowsRead());
      row.append(ALLOW_UPDATE, rule.getAllowsUpdate());
      row.append(ALLOW_INSERT, rule.getAllowsInsert());
      row.append(ALLOW_DELETE, rule.getAllowsDelete());

      rulesDoc.add(row);
    }

    return rulesDoc;
  }

  /**
   * Keeps the first occurrence of each rule, in the order found. contains makes the pass
   * quadratic, which is fine for short rule lists.
   */
  private static void processFilteredWorkflowRules(List<PermissionsWorkflowRowRules> processedList,
      List<PermissionsWorkflowRowRules> unprocessedList) {

    for (PermissionsWorkflowRowRules unprocessedRule : unprocessedList) {
      if (!processedList.contains(unprocessedRule)) {
        processedList.add(unprocessedRule);
      }
    }
  }

  /**
   * Grants everything when the table has no workflow. Otherwise it needs a workflow rule of the
   * requested type on either schema. Insert is checked only for Detail tables, through
   * getInsertSecurityAccess; other table types always pass for insert.
   */
  private static boolean getAnyWorkflowAccess(NwContext nwCtx, BdmProcessor bdm, PermissionsSchema schemaRuleTable,
      PermissionsSchema schemaRuleSecGroup, int operationType) throws NwException {

    if (bdm.isWorkflowEnabled(nwCtx)) {

      // Return true if a workflow rule of the type exists at Table or SecGroup schema.
      // Insert is only checked for Detail tables.

      if (operationType == 2) {

        if (bdm.getTableType() == NwTableType.Detail) {
          return (schemaRuleTable != null
              && schemaRuleTable.getInsertSecurityAccess().getWorkflowSecurityAccess().hasAnyAccess()
              || (schemaRuleSecGroup != null && schemaRuleSecGroup.getInsertSecurityAccess().getWorkflowSecurityAccess().hasAnyAccess()));
        } else {
          return true;
        }
      } else {

        return ((schemaRuleTable != null
            && schemaRuleTable.getSecurityAccessFromType(operationType).getWorkflowSecurityAccess().hasAnyAccess())
            || ((schemaRuleSecGroup != null
                && schemaRuleSecGroup.getSecurityAccessFromType(operationType).getWorkflowSecurityAccess().hasAnyAccess())));
      }

    } else {
      return true;
    }
  }

  /**
   * At least one of the two schemas must grant standard access of the type for this table. When
   * both are null, the result is false, so a table without rules gets no access.
   */
  private static boolean getAnyStandardAccess(NwContext nwCtx, BdmProcessor bdm, PermissionsSchema schemaRuleTable,
      PermissionsSchema schemaRuleSecGroup, int operationType) throws NwException {

    // At least 1 has standard Security Access of the type required

    return ((schemaRuleTable != null
        && schemaRuleTable.getSecurityAccessFromType(operationType).getStandardSecurityAccess().hasAnyAccess(nwCtx, bdm))
        || ((schemaRuleSecGroup != null
            && schemaRuleSecGroup.getSecurityAccessFromType(operationType).getStandardSecurityAccess().hasAnyAccess(nwCtx, bdm))));
  }

  /**
   * Uses the role-level org security schema rather than the table's rules, and applies only when
   * both the table and the context have org security enabled.
   */
  private static boolean getAnyOrgAccess(NwContext nwCtx, BdmProcessor bdm, PermissionsRoles permRoles, int operationType)
      throws NwSysAuthorizationException {
    // Can use the orgsecurity schema with the permRoles to perform the operation.

    if (bdm.isOrgSecurityEnabled() && nwCtx.isOrgSecurityEnabled()) {
      return permRoles.getOrgSecSchema().getSecurityAccessFromType(operationType).getOrgSecurityAccess().hasAnyAccess(nwCtx);
    } else {
      return true;
    }
  }

  /**
   * Searches linearly by equals, which ignores the allow flags, so a repeated rule only sets one
   * more flag on the first match. A new definition is added only when nothing matches.
   */
  private static void updateOrInsertFilteredAccessRule(List<FilteredRowAccessRuleDefinition> accessRules,
      FilteredRowAccessRuleDefinition def, int type) throws NwSysAuthorizationException {

    for (FilteredRowAccessRuleDefinition thisDef : accessRules) {
      if (thisDef.equals(def)) {
        thisDef.updateAccess(type);
        return;
      }
    }

    // We got here because we cannot find any matching rules

    def.updateAccess(type);
    accessRules.add(def);
  }

  /**
   * A rule's identity is its table, group, lookup field, filter field and value, exclusive and
   * andRule. The four allow flags are left out of equals and hashCode, so they can change while
   * the object sits in a list.
   */
  private static class FilteredRowAccessRuleDefinition {

    String table;
    String groupName;
    String lookupField;
    String filterField;
    Object filterValue;
    boolean exclusive;

    boolean readAccess;
    boolean updateAccess;
    boolean insertAccess;
    boolean deleteAccess;

    boolean andRule;

    public FilteredRowAccessRuleDefinition(String table, String groupName, String lookupField, String filterField, Object filterValue,
        boolean exclusive, boolean andRule) {
      this.table = table;
      this.groupName = groupName;
      this.lookupField = lookupField;
      this.filterField = filterField;
      this.filterValue = filterValue;
      this.exclusive = exclusive;

      this.andRule = andRule;
    }

    /**
     * Any code outside 0–3 throws INVALID_OPERATION_TYPE instead of being silently ignored.
     */
    public void updateAccess(int accessType) throws NwSysAuthorizationException {
      switch (accessType) {
        case 0:
          deleteAccess = true;
          break;
        case 1:
          updateAccess = true;
          break;
        case 2:
          insertAccess = true;
          break;
        case 3:
          readAccess = true;
          break;
        default:
          throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_OPERATION_TYPE);
      }
    }

    /**
     * StringUtils.equals and Objects.equals treat two nulls as equal, so rules with missing fields
     * still merge.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      FilteredRowAccessRuleDefinition other = (FilteredRowAccessRuleDefinition) o;
      return exclusive == other.exclusive
          && andRule == other.andRule
          && StringUtils.equals(table, other.table)
          && StringUtils.equals(groupName, other.groupName)
          && StringUtils.equals(lookupField, other.lookupField)
          && StringUtils.equals(filterField, other.filterField)
          && Objects.equals(filterValue, other.filterValue);
    }

    @Override
    public int hashCode() {
      // Hashes exactly the fields that equals compares, keeping the two consistent if instances
      // are ever placed in hashed collections.
      return Objects.hash(table, groupName, lookupField, filterField, filterValue, exclusive, andRule);
    }
  }
}
