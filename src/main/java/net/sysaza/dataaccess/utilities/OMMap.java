/*
 * Holds a fixed registry that maps each managed table name to an OMObject, which gives the table's
 * identifying key fields, its BdmType and optional parent and security-group fields. The registry
 * is filled once in the static initializer, and a second map of table-name/BdmType pairs is then
 * built from it. Callers get a descriptor with getOMObject, which throws for unknown tables, or
 * check first with hasEntry. getSchema works in the other direction: it infers which table a BSON
 * Document belongs to from the fields the document carries.
 */
package net.sysaza.dataaccess.utilities;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.globalization.TranslationDefinition;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleRTException;

import org.bson.Document;

public class OMMap {
  /**
   * Private so the class is never instantiated; every member is static.
   */
  private OMMap(){}
  /**
   * Composite identity keys: their order is the order OMObject.getKey concatenates and buildKey
   * joins the values, so reordering changes the produced key strings.
   */
  private static final List<String> LOOKUP_KEYS_IDENTIFIER = Arrays.asList("LookupName", "LookupValue");
  private static final List<String> ROLE_RELATIONSHIP_KEYS = Arrays.asList("ChildRoleName", "ParentRoleName");
  private static final List<String> DOC_CONTENT_TOPIC_KEYS = Arrays.asList("DocV2Primary", "DocV2Parent");
  /**
   * A WorkflowDetail record is identified by all ten fields together, so OMObject.buildQuery
   * matches on every one of them.
   */
  private static final List<String> WORKFLOW_DETAIL_KEYS = Arrays.asList("WorkflowName", "WorkflowFromState", "WorkflowFromStateType", "WorkflowToState", "WorkflowToStateType", "WorkflowCondition", "WorkflowTypeNameLookup", "WorkflowTriggerType", "WorkflowOrchestrationConfig", "WorkflowDecisionOutput");
  private static final List<String> REFERENTIAL_INTEGRITY_KEYS = Arrays.asList("RefForeignTable", "RefBaseTable", "RefDataItem");

  /**
   * These constants are shared by the registrations and the getSchema field checks, so renaming
   * one changes both the key field and the detection rule.
   */
  private static final String APPLICATION_NAME = "ApplicationName";
  private static final String ENDPOINT_RESPONSE_NAME = "EndpointResponseName";
  private static final String PROFILE_NAME = "ProfileName";
  private static final String MENU_TITLE2 = "MenuTitle2";
  private static final String LOOKUP_NAME = "LookupName";
  private static final String WF_NAME = "WorkflowName";
  private static final String APP_SETTING_NAME = "AppSettingName";
  private static final String SECURITY_GROUP = "SecurityGroup";
  private static final String CDA_PROFILE_NAME = "CDAProfileName";
  private static final String CDA_TABLE_GROUP_NAME = "CDATableGroupName";
  private static final String CT_TENANT_CORE_OM = "CacheTestTenantCoreOM";
  private static final String SITE_BUILDER_NAME = "SiteName";

  /**
   * Common parent field for several TENANTCORE tables registered below.
   */
  private static final String PARENT_OBJECT = "ObjectLifecycleParent";

  /**
   * Table name to descriptor. It is written only in the static block, but getOMMap hands out this
   * same instance.
   */
  private static final Map<String, OMObject> OM_MAP = new HashMap<>();
  /**
   * Table name to a (table name, BdmType) pair, derived from OM_MAP once all registrations are
   * done.
   */
  private static final Map<String, Entry<String, BdmType>> TABLE_ENTRIES = new HashMap<>();
  static {
    // The setters are package-private and return the same OMObject, so parent and security-group
    // fields can be chained onto the registration.
    OM_MAP.put("Applications", new OMObject(APPLICATION_NAME, BdmType.TENANTCORE).setParentField("ParentObjectApp").setSecurityGroupField("ApplicationSecurityGroup"));
    OM_MAP.put("AppSettings", new OMObject(APP_SETTING_NAME, BdmType.TENANTCORE).setParentField("ParentObjectSetting").setSecurityGroupField(SECURITY_GROUP));
    OM_MAP.put("DataItems", new OMObject("DataItem", BdmType.TENANTCORE).setParentField("ParentObject"));
    OM_MAP.put("LogicBlocks", new OMObject("LogicBlock", BdmType.TENANTCORE).setParentField("ParentObjectBlock").setSecurityGroupField("LogicBlockSecurityGroup"));
    OM_MAP.put("Lookups", new OMObject(LOOKUP_NAME, BdmType.TENANTCOREADMIN));
    // Tables with multi-field keys, and a few single-key ones, switch isFamilyRequired from its
    // default of true to false.
    OM_MAP.put("LookupKeys", new OMObject(LOOKUP_KEYS_IDENTIFIER, BdmType.TENANTCOREADMIN).setIsFamilyRequired(false));
    OM_MAP.put("TableSchemas", new OMObject("TableSchema", BdmType.TENANTCORE).setParentField("ParentObjectTable").setSecurityGroupField("TableSecurityGroup"));
    // The constructor takes a BdmType, so TranslationDefinition.TABLE_CATEGORY is a BdmType value.
    // List.of yields an immutable key list, which OMObject stores as it is.
    OM_MAP.put("Translations", new OMObject(List.of("TranslationItemTypeChameleon", "ObjectSource", "TranslationIdentifier", "TranslationLanguage"), TranslationDefinition.TABLE_CATEGORY).setIsFamilyRequired(false));
    OM_MAP.put("DataExportDefinition", new OMObject("ExportName", BdmType.TENANTCOREADMIN));
    OM_MAP.put("DataImportTemplates", new OMObject("DataImportName", BdmType.TENANTCOREADMIN));
    OM_MAP.put("MigrationUtility", new OMObject("MigrationName", BdmType.CLOUDTENANTADMIN));
    OM_MAP.put("AutomaticFormats", new OMObject("AutoFormat", BdmType.TENANTCOREADMIN));
    OM_MAP.put("AutomaticNumberDefinition", new OMObject("AutomaticNumberName", BdmType.TENANTCOREADMIN));
    OM_MAP.put("EndpointConfig", new OMObject("EndpointName", BdmType.TENANTCOREADMIN));
    OM_MAP.put("EndpointResponse", new OMObject(ENDPOINT_RESPONSE_NAME, BdmType.TENANTCOREADMIN));
    OM_MAP.put("EndpointResponseCode", new OMObject(Arrays.asList(ENDPOINT_RESPONSE_NAME, "ResponseCodeText"), BdmType.TENANTCOREADMIN).setIsFamilyRequired(false));
    OM_MAP.put("EndpointSecrets", new OMObject("EndpointSecretName", BdmType.TENANTCOREADMIN));
    OM_MAP.put("FieldFormat", new OMObject("FieldFormat", BdmType.TENANTCOREADMIN));
    OM_MAP.put("FormatDefinitions", new OMObject("FormatKeyValue", BdmType.TENANTCOREADMIN));
    OM_MAP.put("Validations", new OMObject("Validation", BdmType.TENANTCOREADMIN));
    OM_MAP.put("Approvals", new OMObject("ApprovalName", BdmType.TENANTCOREADMIN));
    OM_MAP.put("Permissions", new OMObject("Permission", BdmType.CLOUDCOREADMIN));
    OM_MAP.put("Roles", new OMObject("Role", BdmType.CLOUDCOREADMIN));
    // RestrictedFields, WorkflowSecurity and WorkflowRestrictedFields all key on ProfileName.
    // getSchema tells them apart by FilterDataItems, WorkflowAccessRules and
    // WorkflowRestrictedFieldList.
    OM_MAP.put("RestrictedFields", new OMObject(PROFILE_NAME, BdmType.CLOUDCOREADMIN));
    OM_MAP.put("RoleRelationships", new OMObject(ROLE_RELATIONSHIP_KEYS, BdmType.CLOUDCOREADMIN).setIsFamilyRequired(false));
    OM_MAP.put("SecurityGroups", new OMObject("SecurityGroup", BdmType.TENANTCOREADMIN));
    OM_MAP.put("Card", new OMObject("CardName", BdmType.TENANTCOREADMIN));
    OM_MAP.put("DashboardPages", new OMObject("DashboardPageName", BdmType.TENANTCOREADMIN));
    OM_MAP.put("Themes", new OMObject("ThemeName", BdmType.TENANTCOREADMIN));
    OM_MAP.put("ViewConfiguration", new OMObject("ViewName", BdmType.TENANTCORE).setParentField("ParentObjectViewConfiguration"));
    OM_MAP.put("Menus", new OMObject("MenuUniqueKey", BdmType.TENANTCOREADMIN).setIsFamilyRequired(false));
    OM_MAP.put("ContentItemCollection", new OMObject("ContentItemKeyName", BdmType.TENANTCOREADMIN));
    OM_MAP.put("SiteBuilder", new OMObject(SITE_BUILDER_NAME, BdmType.TENANTCOREADMIN));
    OM_MAP.put("Reports", new OMObject("ReportName", BdmType.TENANTCORE).setParentField("ParentObjectReport"));
    OM_MAP.put("PlannerDefinitions", new OMObject("PlannerDefinitionName", BdmType.TENANTCORE).setParentField("PlannerDefinitionParentObject"));
    OM_MAP.put("CalendarDefinitions", new OMObject("CalendarDefinitionName", BdmType.TENANTCOREADMIN));
    OM_MAP.put("Cubes", new OMObject("Cube", BdmType.TENANTCOREADMIN));
    OM_MAP.put("DataMarts", new OMObject("DataMart", BdmType.TENANTCOREADMIN));
    OM_MAP.put("WorkflowSecurity", new OMObject(PROFILE_NAME, BdmType.CLOUDCOREADMIN));
    OM_MAP.put("WorkflowRestrictedFields", new OMObject(PROFILE_NAME, BdmType.CLOUDCOREADMIN));
    OM_MAP.put("WorkflowTypes", new OMObject("WorkflowTypeName", BdmType.TENANTCORE).setParentField(PARENT_OBJECT));
    OM_MAP.put("WorkflowHeader", new OMObject(WF_NAME, BdmType.TENANTCORE).setParentField("ParentObjectWorkflowHeader"));
    OM_MAP.put("WorkflowOrchestrationConfig", new OMObject("WorkflowOrchestrationConfigProfile", BdmType.TENANTCORE).setParentField(PARENT_OBJECT));
    OM_MAP.put("WorkflowDetail", new OMObject(WORKFLOW_DETAIL_KEYS, BdmType.TENANTCOREADMIN).setIsFamilyRequired(false));
    OM_MAP.put("Decisions", new OMObject("DecisionName", BdmType.TENANTCORE).setParentField(PARENT_OBJECT));
    OM_MAP.put("DocV2ContentRelationship", new OMObject(DOC_CONTENT_TOPIC_KEYS, BdmType.TENANTCOREADMIN).setIsFamilyRequired(false));
    OM_MAP.put("DocV2ContentUnits", new OMObject("DocContentUnitName", BdmType.TENANTCOREADMIN));
    OM_MAP.put("DocAuthoredContent", new OMObject("DocAuthoredContentName", BdmType.TENANTCOREADMIN));
    OM_MAP.put("JobCompositions", new OMObject("JobCompositionName", BdmType.CLOUDCOREADMIN));
    OM_MAP.put("ReferentialIntegrity", new OMObject(REFERENTIAL_INTEGRITY_KEYS, BdmType.TENANTCOREADMIN).setIsFamilyRequired(false));
    OM_MAP.put("BAIRecordTypeCodes", new OMObject("BAICode", BdmType.TENANTCOREADMIN).setIsFamilyRequired(false));
    OM_MAP.put("TestSparseTable", new OMObject("Test", BdmType.TENANTCOREADMIN).setIsFamilyRequired(false));
    // The only entry that sets both a parent field and isFamilyRequired false.
    OM_MAP.put(CT_TENANT_CORE_OM, new OMObject("CacheTestObjectName", BdmType.TENANTCOREADMIN).setParentField(PARENT_OBJECT).setIsFamilyRequired(false));
    OM_MAP.put("BusinessEventDefinitions", new OMObject("BusinessEventName", BdmType.TENANTCORE).setParentField("ParentObjectBusinessEvent"));
    OM_MAP.put("SolutionDefinitions", new OMObject("SolutionName", BdmType.TENANTCOREADMIN));
    OM_MAP.put("DataTransforms", new OMObject("TransformName", BdmType.CLOUDADMIN));
    OM_MAP.put("NotificationChannelDefinition", new OMObject("NotificationChannelKey", BdmType.TENANTCORE).setParentField(PARENT_OBJECT));
    OM_MAP.put("MergeTextTemplates", new OMObject("MergeTextTemplateName", BdmType.TENANTCORE).setParentField(PARENT_OBJECT));
    OM_MAP.put("DataGenerators", new OMObject("DataGenName", BdmType.TENANTCOREADMIN).setIsFamilyRequired(false));
    OM_MAP.put("RecordGenerators", new OMObject("RecordGenName", BdmType.TENANTCOREADMIN).setIsFamilyRequired(false));
    OM_MAP.put("FieldValueGenerators", new OMObject("FieldValueGenName", BdmType.TENANTCOREADMIN).setIsFamilyRequired(false));
    OM_MAP.put("DataGeneratorSubtableDetailConfigs", new OMObject("DataGenSubtableDetailConfigName", BdmType.TENANTCOREADMIN).setIsFamilyRequired(false));
    OM_MAP.put("CDAProfiles", new OMObject(CDA_PROFILE_NAME, BdmType.TENANTCORE).setParentField(PARENT_OBJECT));
    OM_MAP.put("CDATableGroups", new OMObject(CDA_TABLE_GROUP_NAME, BdmType.TENANTCORE).setParentField(PARENT_OBJECT));
    // Runs after every put, so each table registered above gets a matching TABLE_ENTRIES pair. A
    // put placed after this loop would have no pair.
    for (Entry<String, OMObject> entry : OM_MAP.entrySet()) {
      String table = entry.getKey();
      OMObject object = entry.getValue();
      TABLE_ENTRIES.put(table, new AbstractMap.SimpleEntry<>(table, object.bdmType));
    }
  }

  /**
   * Looks the table up in OM_MAP. A miss, including a null name (the map holds no null key),
   * throws NwSysObjectLifecycleRTException with code NO_OBJECT_MANAGEMENT_SUPPORT and the
   * requested name as its argument, so a non-null return is guaranteed.
   */
  public static OMObject getOMObject(final String tableSchema) {
    OMObject omObj = OM_MAP.get(tableSchema);
    if (omObj == null) throw new NwSysObjectLifecycleRTException(NwSysObjectLifecycleRTException.ErrorCode.NO_OBJECT_MANAGEMENT_SUPPORT, new String[]{tableSchema});
    else return omObj;
  }

  /**
   * Lets callers test a table name without triggering the exception from getOMObject.
   */
  public static boolean hasEntry(final String table) { return OM_MAP.containsKey(table); }

  /**
   * Returns null for a table not in the registry, rather than throwing.
   */
  public static Entry<String, BdmType> getTableEntry(final String table) { return TABLE_ENTRIES.get(table); }

  /**
   * Checks run top to bottom and the first match wins, so the order is part of the logic. For
   * example, a document with ApplicationName and AppSettingName but no MenuTitle2 fails the
   * Applications test and later matches AppSettings. A document with WorkflowName,
   * WorkflowFromStateType and WorkflowTriggerType skips WorkflowHeader and falls to
   * WorkflowDetail. A document with both Permission and Role becomes Permissions.
   */
  public static String getSchema(final Document object) {
    // Assigned by exactly one branch of the chain below.
    String schema;
    // An explicit CopyTable value overrides every field heuristic and is returned unchecked, so it
    // may name a table absent from OM_MAP. Document.getString casts, so a non-string value throws
    // ClassCastException.
    if (object.containsKey("CopyTable")) schema = object.getString("CopyTable");
    else if (object.containsKey("LogicBlock")) schema = "LogicBlocks";
    else if (object.containsKey(APPLICATION_NAME) && !object.containsKey(APP_SETTING_NAME) && !object.containsKey(MENU_TITLE2)) schema = "Applications";
    else if (object.containsKey("TableSchema") && object.containsKey("TableSchemaType") && !object.containsKey(APPLICATION_NAME) && !object.containsKey(WF_NAME)) schema = "TableSchemas";
    else if (object.containsKey("AutomaticNumberName")) schema = "AutomaticNumberDefinition";
    else if (object.containsKey("DataItem")) schema = "DataItems";
    else if (object.containsKey("DocContentUnitName")) schema = "DocV2ContentUnits";
    else if (object.containsKey("DocV2Primary") && object.containsKey("DocV2Parent")) schema = "DocV2ContentRelationship";
    else if (object.containsKey("DocAuthoredContentName")) schema = "DocAuthoredContent";
    else if (object.containsKey(APP_SETTING_NAME) && object.containsKey(APPLICATION_NAME) && !object.containsKey(MENU_TITLE2)) schema = "AppSettings";
    else if (object.containsKey("LookupDisplay") || object.containsKey("LookupKeys")) schema = "Lookups";
    else if (object.containsKey(LOOKUP_NAME) && object.containsKey("LookupValue")) schema = "LookupKeys";
    else if (object.containsKey("ValidationRegex")) schema = "Validations";
    else if (object.containsKey("FieldFormatMask")) schema = "FieldFormat";
    else if (object.containsKey(MENU_TITLE2)) schema = "Menus";
    else if (object.containsKey("Permission")) schema = "Permissions";
    else if (object.containsKey("Role")) schema = "Roles";
    else if (object.containsKey("ThemeName")) schema = "Themes";
    else if (object.containsKey("DashboardPageName")) schema = "DashboardPages";
    else if (object.containsKey("CardName")) schema = "Card";
    else if (object.containsKey("ContentItemKeyName")) schema = "ContentItemCollection";
    else if (object.containsKey("PlannerDefinitionName") && object.containsKey("PlannerDefinitionFinalizerLB")) schema = "PlannerDefinitions";
    else if (object.containsKey("ExportName")) schema = "DataExportDefinition";
    else if (object.containsKey("DataImportName")) schema = "DataImportTemplates";
    else if (object.containsKey("AutoFormat") && object.containsKey("AutoFormatDescription")) schema = "AutomaticFormats";
    else if (object.containsKey("WorkflowTypeName")) schema = "WorkflowTypes";
    else if (object.containsKey("DecisionName")) schema = "Decisions";
    else if (object.containsKey("ApprovalName")) schema = "Approvals";
    else if (object.containsKey(WF_NAME) && !(object.containsKey("WorkflowFromStateType") && object.containsKey("WorkflowTriggerType"))) schema = "WorkflowHeader";
    else if (object.containsKey("WorkflowAccessRules")) schema = "WorkflowSecurity";
    else if (object.containsKey("WorkflowRestrictedFieldList")) schema = "WorkflowRestrictedFields";
    else if (object.containsKey("WorkflowOrchestrationConfigProfile")) schema = "WorkflowOrchestrationConfig";
    else if (object.containsKey("WorkflowFromStateType") && object.containsKey("WorkflowTriggerType")) schema = "WorkflowDetail";
    else if (object.containsKey("FilterDataItems")) schema = "RestrictedFields";
    else if (object.containsKey("FormatKeyValue")) schema = "FormatDefinitions";
    else if (object.containsKey("ViewName")) schema = "ViewConfiguration";
    else if (object.containsKey("ReportName")) schema = "Reports";
    else if (object.containsKey("Test")) schema = "TestSparseTable";
    else if (object.containsKey("CacheTestObjectName")) schema = CT_TENANT_CORE_OM;
    else if (object.containsKey("CalendarDefinitionName")) schema = "CalendarDefinitions";
    else if (object.containsKey(SECURITY_GROUP) && !object.containsKey(APP_SETTING_NAME)) schema = "SecurityGroups";
    else if (object.containsKey("EndpointName")) schema = "EndpointConfig";
    else if (object.containsKey("ResponseCodeText")) schema = "EndpointResponseCode";
    else if (object.containsKey(ENDPOINT_RESPONSE_NAME)) schema = "EndpointResponse";
    else if (object.containsKey("EndpointSecretName")) schema = "EndpointSecrets";
    else if (object.containsKey("MigrationName")) schema = "MigrationUtility";
    else if (object.containsKey("Cube") && object.containsKey("CubeContinuousTable")) schema = "Cubes";
    else if (object.containsKey("DataMart")) schema = "DataMarts";
    else if (object.containsKey("JobCompositionName")) schema = "JobCompositions";
    else if (object.containsKey("BAICode") && object.containsKey("BAIRecordType")) schema = "BAIRecordTypeCodes";
    else if (object.containsKey("BusinessEventName")) schema = "BusinessEventDefinitions";
    else if (object.containsKey("SolutionName")) schema = "SolutionDefinitions";
    else if (object.containsKey("NotificationChannelKey")) schema = "NotificationChannelDefinition";
    else if (object.containsKey("MergeTextTemplateName")) schema  = "MergeTextTemplates";
    else if (object.containsKey("DataGenName")) schema = "DataGenerators";
    else if (object.containsKey("RecordGenName")) schema = "RecordGenerators";
    else if (object.containsKey("FieldValueGenName")) schema = "FieldValueGenerators";
    else if (object.containsKey("DataGenSubtableDetailConfigName")) schema = "DataGeneratorSubtableDetailConfigs";
    else if (object.containsKey(CDA_PROFILE_NAME)) schema = "CDAProfiles";
    else if (object.containsKey(CDA_TABLE_GROUP_NAME)) schema = "CDATableGroups";
    else if (object.containsKey(SITE_BUILDER_NAME)) schema = "SiteBuilder";
    else schema = "CREATE";
    // The result is "CREATE" when no rule matched. That is not a registered table, so passing it
    // to getOMObject throws.
    return schema;
  }

  /**
   * Returns the live static map rather than a copy, so a caller's changes affect every lookup and
   * are not reflected in TABLE_ENTRIES.
   */
  public static Map<String, OMObject> getOMMap() { return OM_MAP; }
}
