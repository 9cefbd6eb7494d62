/*
 * Shared static helpers for the migration code. Fixed table entries and field-type maps tell the
 * low-level query and delete builders which table and bdm type to use and how to type each filter
 * field. The two lookups open a connection, fetch at most one matching record and throw a
 * migrations exception when none exists, while delete wraps a builder call and folds any failure
 * into one error code. The remaining helpers compare database placement, test whether a table has
 * translatable fields, clear lock fields on a record in place, and render a query as JSON minus
 * three fields.
 */
package net.sysaza.migration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.exceptions.NwSysMigrationsExceptions;
import net.sysaza.dataaccess.exceptions.NwSysMigrationsExceptions.ErrorCode;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.jdbc.CloudDbFinder;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class MigrationUtilities {

  private static final String LIFECYCLES_TABLE = "Lifecycles";
  private static final String LIFECYCLE = "Lifecycle";

  private static final NwDbTableTypeEntry LIFECYCLES_TABLE_ENTRY
      = new NwDbTableTypeEntry(LIFECYCLES_TABLE, BdmType.TENANTCOREADMIN);
  /**
   * Types the single filter field used by the lifecycle lookup, whose filter has only this key.
   */
  private static final Map<String, NwDataFieldType> LIFECYCLES_FIELD_MAP
      = Map.of(LIFECYCLE, NwDataFieldType.TEXT);
  private static final String MIGRATION_TABLE = "MigrationUtility";
  /**
   * Stored under a different bdm type from the lifecycle table, so each lookup opens its
   * connection from its own entry's value.
   */
  private static final NwDbTableTypeEntry MIGRATION_TABLE_ENTRY
      = new NwDbTableTypeEntry(MIGRATION_TABLE, BdmType.CLOUDTENANTADMIN);
  /**
   * The migration lookup filters by nwId alone, typed as an ID rather than as text.
   */
  private static final Map<String, NwDataFieldType> MIGRATION_FIELD_MAP
      = Map.of("nwId", NwDataFieldType.ID);

  static final NwDbTableTypeEntry MENU_TABLE_ENTRY
      = new NwDbTableTypeEntry("Menus", BdmType.TENANTCOREADMIN);

  static final NwDbTableTypeEntry TABLE_SCHEMAS_ENTRY
      = new NwDbTableTypeEntry("TableSchemas", BdmType.TENANTCORE);

  static final NwDbTableTypeEntry REF_TABLE_ENTRY
      = new NwDbTableTypeEntry("ReferentialIntegrity", BdmType.TENANTCOREADMIN);

  public static final String CALENDAR_KEY = "CalendarDefinitionName";
  public static final String CALENDAR_EVENT_TABLE = "CalendarEventDefinitions";

  static final String ENDPOINT_CONFIG_KEY = "EndpointName";

  public static final String AUTOMATIC_FORMAT = "AutomaticFormats";
  public static final String AUTOMATIC_FORMAT_KEY = "AutoFormat";
  static final String AUTOMATIC_NUMBER_KEY = "AutoNumberType";

  /**
   * Each of these names is also typed TEXT in ALL_FIELD_TYPE_MAPS.
   */
  static final List<String> MIGRATION_ALT_MENU_KEYS = List.of("MenuFamily",
      "MenuModule", "MenuTitle2", "MenuCategory2");

  static final Set<String> HIERARCHY_TABLES = Set.of("Roles",
      "DocV2ContentUnits");

  private MigrationUtilities() {
    // Throwing here also blocks construction through reflection.
    throw new AssertionError("Static utilities class. Not instantiable.");
  }

  /**
   * Map.ofEntries throws IllegalArgumentException on a duplicate key, so adding a name already
   * present, including one supplied through a key constant, fails when the class loads; the map is
   * immutable, and keys match case-sensitively.
   */
  private static final Map<String, NwDataFieldType> ALL_FIELD_TYPE_MAPS
      = Map.ofEntries(
      Map.entry("nwId", NwDataFieldType.ID),
      Map.entry("nwTenantStripe", NwDataFieldType.TEXT),
      Map.entry("nwNateId", NwDataFieldType.ID),
      Map.entry("Lifecycle", NwDataFieldType.TEXT),
      Map.entry("SystemGroup", NwDataFieldType.TEXT),
      Map.entry("nwLastModifiedDate", NwDataFieldType.TEXT),
      Map.entry("MenuFamily", NwDataFieldType.TEXT),
      Map.entry("MenuModule", NwDataFieldType.TEXT),
      Map.entry("MenuCategory2", NwDataFieldType.TEXT),
      Map.entry("MenuTitle2", NwDataFieldType.TEXT),
      Map.entry("ContentItemKeyName", NwDataFieldType.TEXT),
      Map.entry("ApplicationName", NwDataFieldType.TEXT),
      Map.entry("DataItem", NwDataFieldType.TEXT),
      Map.entry("TableSchema", NwDataFieldType.TEXT),
      Map.entry("ViewName", NwDataFieldType.TEXT),
      Map.entry("ReportName", NwDataFieldType.TEXT),
      Map.entry("SecurityGroup", NwDataFieldType.TEXT),
      Map.entry("AppSettingName", NwDataFieldType.TEXT),
      Map.entry("LogicBlock", NwDataFieldType.TEXT),
      Map.entry("LookupName", NwDataFieldType.TEXT),
      Map.entry("AutomaticNumberName", NwDataFieldType.TEXT),
      Map.entry("Validation", NwDataFieldType.TEXT),
      Map.entry("FieldFormat", NwDataFieldType.TEXT),
      Map.entry("ThemeName", NwDataFieldType.TEXT),
      Map.entry("NotificationChannelKey", NwDataFieldType.TEXT),
      Map.entry("CardName", NwDataFieldType.TEXT),
      Map.entry("DashboardPageName", NwDataFieldType.TEXT),
      Map.entry("ExportName", NwDataFieldType.TEXT),
      Map.entry("DataImportName", NwDataFieldType.TEXT),
      Map.entry("FormatKeyValue", NwDataFieldType.TEXT),
      Map.entry("ApprovalName", NwDataFieldType.TEXT),
      Map.entry("WorkflowTypeName", NwDataFieldType.TEXT),
      Map.entry("WorkflowName", NwDataFieldType.TEXT),
      Map.entry("WorkflowOrchestrationConfigProfile",
          NwDataFieldType.TEXT),
      Map.entry("DecisionName", NwDataFieldType.TEXT),
      Map.entry("PlannerDefinitionName", NwDataFieldType.TEXT),
      Map.entry(CALENDAR_KEY, NwDataFieldType.TEXT),
      Map.entry("JobCompositionName", NwDataFieldType.TEXT),
      Map.entry("Cube", NwDataFieldType.TEXT),
      Map.entry("DataMart", NwDataFieldType.TEXT),
      Map.entry("RefForeignTable", NwDataFieldType.TEXT),
      Map.entry("EndpointResponseName", NwDataFieldType.TEXT),
      Map.entry(ENDPOINT_CONFIG_KEY, NwDataFieldType.TEXT),
      Map.entry("ResponseCodeText", NwDataFieldType.TEXT),
      Map.entry("CalendarEventDefinitionId", NwDataFieldType.TEXT),
      Map.entry("RefBaseTable", NwDataFieldType.TEXT),
      Map.entry("RefDataItem", NwDataFieldType.TEXT),
      Map.entry(AUTOMATIC_FORMAT_KEY, NwDataFieldType.TEXT),
      Map.entry("CalendarDefinitionTL", NwDataFieldType.TEXT),
      Map.entry(AUTOMATIC_NUMBER_KEY, NwDataFieldType.TEXT),
      Map.entry("EndpointSecretName", NwDataFieldType.TEXT),
      Map.entry("MigrationName", NwDataFieldType.TEXT),
      Map.entry("Role", NwDataFieldType.TEXT),
      Map.entry("Permission", NwDataFieldType.TEXT),
      Map.entry("DocAuthoredContentName", NwDataFieldType.TEXT),
      Map.entry("DocContentUnitName", NwDataFieldType.TEXT),
      Map.entry("SolutionName", NwDataFieldType.TEXT),
      Map.entry("ParentRoleName", NwDataFieldType.TEXT),
      Map.entry("ChildRoleName", NwDataFieldType.TEXT),
      Map.entry("BusinessEventName", NwDataFieldType.TEXT),
      Map.entry("MenuUniqueKey", NwDataFieldType.TEXT),
      Map.entry("TransformName", NwDataFieldType.TEXT),
      Map.entry("DocV2Parent", NwDataFieldType.TEXT),
      Map.entry("DocV2Primary", NwDataFieldType.TEXT),
      Map.entry("TranslationItemTypeChameleon", NwDataFieldType.TEXT),
      Map.entry("ObjectSource", NwDataFieldType.TEXT),
      Map.entry("TranslationIdentifier", NwDataFieldType.TEXT),
      Map.entry("TranslationLanguage", NwDataFieldType.TEXT),
      Map.entry("ProfileName", NwDataFieldType.TEXT),
      Map.entry("DataGenName", NwDataFieldType.TEXT),
      Map.entry("RecordGenName", NwDataFieldType.TEXT),
      Map.entry("FieldValueGenName", NwDataFieldType.TEXT),
      Map.entry("DataGenSubtableDetailConfigName", NwDataFieldType.TEXT),
      Map.entry("MergeTextTemplateName", NwDataFieldType.TEXT),
      Map.entry("SiteName", NwDataFieldType.TEXT)
  );

  public static Map<String, NwDataFieldType> getAllFieldTypeMaps() {

    // Returns the immutable map itself, so any attempt by a caller to modify it throws
    // UnsupportedOperationException.
    return ALL_FIELD_TYPE_MAPS;

  }

  static Document getAndValidateLifecycle(NwContext nwCtx, String lifecycle) throws NwException {

    // Resources close in reverse order, so the result set closes before the connection; the paging
    // limit means only the first match is read, even if several lifecycles share the name.
    try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx,
        LIFECYCLES_TABLE_ENTRY.getValue());
         NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx,
             LIFECYCLES_TABLE_ENTRY).setFieldTypeMap(LIFECYCLES_FIELD_MAP)
             .setFilterCriteria(new Document(LIFECYCLE, lifecycle)).setPaging(
                 Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(conn)) {

      // hasNext is checked first so that a missing lifecycle becomes LIFECYCLE_DOES_NOT_EXIST
      // carrying the requested name, rather than a failure from next.
      if (!result.hasNext()) {
        throw new NwSysMigrationsExceptions(ErrorCode.LIFECYCLE_DOES_NOT_EXIST,
            lifecycle);
      }

      return result.next();
    }
  }

  static Document getAndValidateMigrationDef(NwContext nwCtx, String migId) throws NwException {

    // Follows the same pattern as the lifecycle lookup, but against the migration table and keyed
    // by nwId; an unknown id raises INVALID_MIGRATION_WITH_ID with that id.
    try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx,
        MIGRATION_TABLE_ENTRY.getValue());
         NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx,
             MIGRATION_TABLE_ENTRY).setFieldTypeMap(MIGRATION_FIELD_MAP)
             .setFilterCriteria(new Document("nwId", migId)).setPaging(
                 Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(conn)) {
      if (!result.hasNext()) {
        throw new NwSysMigrationsExceptions(
            ErrorCode.INVALID_MIGRATION_WITH_ID, migId);
      }

      return result.next();
    }
  }

  /**
   * Deletes the records matching the query and returns how many were deleted.
   */
  static long delete(String table, BdmType type, NwDbConnection toConn,
      Document query, Map<String, NwDataFieldType> fieldMap)
      throws NwException {

    // The connection belongs to the caller and is not closed here; the builder's context comes
    // from it. Any exception, NwException included, is rewrapped as FAILURE_TO_DELETE around the
    // original, so callers see a single code.
    try {
      NwDbDeleteResult deleteResult = new NwDbDeleteStatementLowLevelBuilder(
          toConn.getCtx(), new NwDbTableTypeEntry(table, type))
          .setFilterCriteriaAndFieldTypeMap(query, fieldMap).build()
          .execute(toConn);

      return deleteResult.getNumberOfRecordsDeleted();

    } catch (Exception ex) {
      throw new NwSysMigrationsExceptions(ex, ErrorCode.FAILURE_TO_DELETE);
    }
  }

  static boolean cloudIsInSameDB(NwContext nwCtx, BdmType typeOfTable) {

    // Both lookups use the same zone data, one for the table's bdm type and one for TENANTCORE.
    CloudDatabases tableCloudDB = CloudDbFinder.findDatabase(
        nwCtx.getZoneData(), typeOfTable);
    CloudDatabases coreCloudDb = CloudDbFinder.findDatabase(nwCtx.getZoneData(),
        BdmType.TENANTCORE);

    // True when both databases report the same cache value; StringUtils.equals is null-safe, so
    // two null values also count as the same.
    return StringUtils.equals(tableCloudDB.getDbCache(),
        coreCloudDb.getDbCache());

  }

  static boolean isTranslatableTable(NwContext nwCtx, String table)
      throws NwException {

    // A processor is created on every call; the table counts as translatable when it has at least
    // one translatable field name.
    BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

    return !bdm.getTranslatableFieldNames().isEmpty();

  }

  /**
   * Opens the record and clears its lock fields for tables that carry locks.
   */
  static void clearMetadataLocks(String table, Document doc) {

    // Only six tables map to a parent field here; any other name, matched case-sensitively, leaves
    // parentField null, and a null table makes the switch throw NullPointerException.
    String parentField = null;

    switch (table) {
      case "TableSchemas" -> {
        parentField = "ParentObjectTable";
      }
      case "Applications" -> {
        parentField = "ParentObjectApp";
      }
      case "LogicBlocks" -> {
        parentField = "ParentObjectBlock";
      }
      case "DataItems" -> {
        parentField = "ParentObject";
      }
      case "AppSettings" -> {
        parentField = "ParentObjectSetting";
      }
      case "Reports" -> {
        parentField = "ParentObjectReport";
      }
      default -> {
      }
    }

    // Unlisted tables return untouched, so only records of these six tables are modified.
    if (parentField == null) {
      return;
    }

    // Mutates the caller's document in place: the status is set to OPEN and the user lock and the
    // table-specific parent field are blanked; for "Reports", ParentObjectReport becomes empty.
    doc.put("ObjectStatus", "OPEN");

    doc.put("UserLock", "");

    doc.put(parentField, "");

  }

  /**
   * Renders the query as JSON, leaving out the Lifecycle, nwTenantStripe
   * and nwNateId fields.
   */
  static String queryToString(Document query) {

    // Key matching ignores case and applies only to top-level keys, while nested documents are
    // copied as they are; for a query holding Lifecycle and ViewName, only ViewName remains, in
    // its original position.
    Document json = new Document();

    for (Map.Entry<String, Object> entry : query.entrySet()) {
      if (StringUtils.equalsAnyIgnoreCase(entry.getKey(), LIFECYCLE,
          "nwTenantStripe", "nwNateId")) {
        continue;
      }

      json.put(entry.getKey(), entry.getValue());
    }

    return json.toJson();

  }

}
