/*
 * Resolves module settings for a settings table, either globally or for an organizational unit.
 * The query-parameter entry point checks Type and OrgId and hands off to the typed overload. That
 * overload reads global settings from ModuleSettingsCache. Given an org unit, it walks upward from
 * that unit while a cached row exists and the unit has a parent, so the nearest unit wins each
 * field, and global values then fill the gaps. orgUnitRelationshipsBdm is set before the walk, and
 * each step reads the parent field through it; when loadTableLookups is true, lookup fields are
 * expanded and merged in.
 */
package net.sysaza.dataaccess;

import jakarta.ws.rs.core.MultivaluedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.appdatacache.modulesettingscache.ModuleSettingsCache;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.utilities.exceptions.NwSysTreeTraversalException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ModuleSettingsHandler {

  private static final String TABLE_SCHEMA = "TableSchema";
  private static final String FIELD = "Field";
  /**
   * Passed as the setting value for fields the org-unit row does not supply; it is typed String so
   * addSetting receives a null value.
   */
  private static final String NULL_VALUE = null;
  private static final String COMPANY = "Company";
  private static final String ANY = "Any";
  private static final String SYSTEM_INFO_FIELDS_TABLE = "znwSystemInfo";
  private static final String JOIN_TBL_DELIMITER = "$";
  /**
   * split takes a regular expression, where a bare $ is an end-of-input anchor, so this escaped
   * form is used for splitting while the plain form builds joined keys such as
   * <schema>$OrganizationalUnitName.
   */
  private static final String REGEX_JOIN_TBL_DELIMITER = "\\$";
  private static final String MOD_SETTINGS_REQUEST_TYPE_PARAM = "Type";
  private static final String MOD_SETTINGS_ORG_ID_PARAM = "OrgId";
  /**
   * Processor for the relationship schema, used to read each row's parent org unit; it is assigned
   * at the start of every org-unit fetch, before the walk reads it.
   */
  private BdmProcessor orgUnitRelationshipsBdm;
  /**
   * Boxed flag read by optionalExpandLookups; the no-argument constructor sets it to false.
   */
  private final Boolean loadTableLookups;

  /**
   * Accepted values of the Type query parameter; each string matches its constant name.
   */
  private enum ModuleSettingsRequestType {
    ORG("ORG"),
    GLOBAL("GLOBAL");

    private String type;

    ModuleSettingsRequestType(String type) {
      this.type = type;
    }

    private String getType() {
      return type;
    }
  }

  @LogicBlocks
  public ModuleSettingsHandler() {
    this(false);
  }

  public ModuleSettingsHandler(Boolean loadTableLookups) {
    this.loadTableLookups = loadTableLookups;
  }

  /**
   * Only the first value of Type and of OrgId is read. Type must be ORG or GLOBAL in any case, and
   * OrgId is required only for ORG; for GLOBAL orgId stays empty, which sends the typed overload
   * down its global-only path.
   */
  public Document fetchSettings(
      NwContext nwCtx,
      String tableSchema,
      MultivaluedMap<String, String> queryValues)
      throws NwException {

    List<String> typeList = queryValues.get(MOD_SETTINGS_REQUEST_TYPE_PARAM);
    if (typeList == null || typeList.isEmpty()) {
      throw new NwSysTreeTraversalException(
          NwSysTreeTraversalException.ErrorCode.MOD_SETTING_REQUEST_MISSING_TYPE);
    }

    String type = typeList.get(0);
    if (!StringUtils.equalsAnyIgnoreCase(type, ModuleSettingsRequestType.ORG.getType(),
        ModuleSettingsRequestType.GLOBAL.getType())) {
      throw new NwSysTreeTraversalException(
          NwSysTreeTraversalException.ErrorCode.INVALID_MOD_SETTINGS_REQUEST_TYPE, type);
    }

    List<String> orgIdList = queryValues.get(MOD_SETTINGS_ORG_ID_PARAM);
    String orgId = StringUtils.EMPTY;
    // This compare ignores case, like the check above.
    if (StringUtils.equalsIgnoreCase(type, ModuleSettingsRequestType.ORG.getType())) {
      if (orgIdList == null || orgIdList.isEmpty() || StringUtils.isEmpty(orgIdList.get(0))) {
        throw new NwSysTreeTraversalException(
            NwSysTreeTraversalException.ErrorCode.ORG_UNIT_EMPTY);
      } else {
        orgId = orgIdList.get(0);
      }
    }

    boolean global = false;
    if (type.equals(ModuleSettingsRequestType.GLOBAL.getType())) {
      global = true;
    }

    return fetchSettings(nwCtx, tableSchema, global, orgId);
  }

  /**
   * requireNonNull turns a null argument into a NullPointerException with the given message
   * despite the NonNull annotations.
   */
  @LogicBlocks
  public Document fetchSettings(@NonNull NwContext nwCtx, @NonNull String moduleSettingsTableSchema, boolean global,
      @NonNull Object orgUnitNwId) throws NwException {
    // Nullable argument is checked using Objects.requireNonNull
    @SuppressWarnings("NullAway")
    @NonNull
    NwContext localNwCtx = Objects.requireNonNull(nwCtx, "The NwContext is null");

    @SuppressWarnings("NullAway")
    @NonNull
    String localModuleSettingsTableSchema = Objects.requireNonNull(moduleSettingsTableSchema,
        "The Module Settings table schema is null");

    @SuppressWarnings("NullAway")
    @NonNull
    Object localOrgUnitNwId = Objects.requireNonNull(orgUnitNwId, "The Organization Unit NwId is null");

    String orgUnitNwidStr = LogicBlockRunTimeHelpers.objectToString(localOrgUnitNwId);

    // get Global settings
    final Document globalSettingsData = retrieveGlobalSettings(localNwCtx, localModuleSettingsTableSchema);

    // Global settings are fetched before this branch because the org-unit path uses them to fill
    // fields that no unit in the chain supplied; an id that converts to an empty string returns
    // the global result.
    if (StringUtils.isNotEmpty(orgUnitNwidStr)) {
      return retrieveOrgUnitSettings(localNwCtx, localModuleSettingsTableSchema, orgUnitNwidStr, globalSettingsData);
    } else {
      final Document expandedLookups = optionalExpandLookups(localNwCtx, localModuleSettingsTableSchema,
          globalSettingsData);
      // The expansion is merged only when non-empty; putAll overwrites existing keys, so each
      // expanded lookup field replaces the global value of the same name.
      if (!expandedLookups.isEmpty()) {
        globalSettingsData.putAll(expandedLookups);
      }

      return globalSettingsData;
    }
  }

  /**
   * A cache miss yields a new empty Document, so callers never handle null and an absent global
   * row contributes no settings.
   */
  private static @NonNull Document retrieveGlobalSettings(@NonNull NwContext nwCtx, @NonNull String moduleSettingsTableSchema)
      throws NwException {
    Document globalSetting = ModuleSettingsCache.getGlobalSetting(nwCtx, moduleSettingsTableSchema);
    return (globalSetting == null) ? new Document() : globalSetting;
  }

  /**
   * Order matters here: the org-unit walk writes first and addSetting never replaces a present
   * key, so unit values, nearest first, beat global ones, and the loop after the walk copies only
   * keys still missing. For example, if a unit sets Currency and the global row sets Currency and
   * Region, the result keeps the unit's Currency and the global Region.
   */
  private Document retrieveOrgUnitSettings(NwContext nwCtx, String moduleSettingsTableSchema, String orgUnitNwidStr,
      Document globalSettingsData) throws NwException {
    List<ModuleSettingsField> modSettingTableData = BdmProcessor.createBdmProcessor(nwCtx, moduleSettingsTableSchema)
        .getModuleSettingsFields();

    Document settingsDoc = new Document();

    // Must be assigned before getValueBottomUp, since processSettingsForGivenOrgUnit reads the
    // parent field name through it.
    orgUnitRelationshipsBdm = BdmProcessor.createBdmProcessor(nwCtx, "OrgUnitRelationships");

    // get Org Unit Level settings
    getValueBottomUp(nwCtx, moduleSettingsTableSchema, modSettingTableData, orgUnitNwidStr,
        settingsDoc);

    // get global setting where not in org unit setting
    for (Map.Entry<String, Object> setting : globalSettingsData.entrySet()) {
      if (!settingsDoc.containsKey(setting.getKey())) {
        settingsDoc.put(setting.getKey(), setting.getValue());
      }
    }

    final Document expandedLookups = optionalExpandLookups(nwCtx, moduleSettingsTableSchema, settingsDoc);
    if (!expandedLookups.isEmpty()) {
      settingsDoc.putAll(expandedLookups);
    }

    return settingsDoc;
  }

  /**
   * Looks up the cached row for one org unit; a null row ends the upward walk at this unit without
   * adding anything, and an empty id raises an error from errorIfStringIsEmpty.
   */
  private void getValueBottomUp(@NonNull NwContext nwCtx, @NonNull String moduleSettingsTableSchema,
      @NonNull List<ModuleSettingsField> modSettingTableData,
      @NonNull String orgUnitNwId, @NonNull Document settingsDoc) throws NwException {
    LogicBlockRunTimeHelpers.errorIfStringIsEmpty("orgUnitNwId", orgUnitNwId);
    Objects.requireNonNull(settingsDoc);

    Document orgUnitSetting = ModuleSettingsCache.getOrgUnitSetting(nwCtx, moduleSettingsTableSchema, orgUnitNwId);
    if (orgUnitSetting != null) {
      processSettingsForGivenOrgUnit(nwCtx, orgUnitSetting, settingsDoc, moduleSettingsTableSchema, modSettingTableData);
    }
  }

  /**
   * Handles one level of the walk and then recurses to the parent, so levels are processed nearest
   * first. A unit with an empty parent is treated as the company: Company-typed settings become
   * eligible there and the recursion stops.
   */
  private void processSettingsForGivenOrgUnit(NwContext nwCtx, Document rowData, Document settingsDoc, String moduleSettingsTableSchema, List<ModuleSettingsField> modSettingTableData)
      throws NwException {

    String parentOrgUnit = rowData.getString(orgUnitRelationshipsBdm.getParentField());
    boolean orgUnitIsCompany = StringUtils.isEmpty(parentOrgUnit);

    // When the row's joined OrganizationalUnitName is non-empty, its joined fields are read;
    // otherwise every field is offered as null with writeBooleanToDoc false, so unset booleans are
    // not forced to false at this level.
    if (StringUtils.isNotEmpty(rowData.getString(moduleSettingsTableSchema + JOIN_TBL_DELIMITER + "OrganizationalUnitName"))) {
      Set<String> populatedFields = new HashSet<>();
      for (Map.Entry<String, Object> rowItem : rowData.entrySet()) {
        // Keys have the form <table>$<field>, and only those whose table part equals the settings
        // schema are taken; populatedFields records them so the next loop can offer the remaining
        // fields as null.
        String[] parts = rowItem.getKey().split(REGEX_JOIN_TBL_DELIMITER);
        String tableInJoin = parts[0];

        if (StringUtils.equals(moduleSettingsTableSchema, tableInJoin)) {
          String field = parts[1];
          populatedFields.add(field);
          Object rowItemValue = rowItem.getValue();
          DataDictBuilder dataItem = getValidDataItem(nwCtx, moduleSettingsTableSchema,
              field);
          ModuleSettingsField settingInfo = getSettingInfo(modSettingTableData, field);
          // Fields without a data dictionary item or a ModuleSettingsField entry are skipped.
          if (dataItem != null && settingInfo != null) {
            addSetting(nwCtx, settingsDoc, settingInfo, rowItemValue, orgUnitIsCompany, dataItem, true);
          }
        }
      }
      for (ModuleSettingsField settingInfo : modSettingTableData) {
        String field = settingInfo.getFieldName();
        DataDictBuilder dataItem = getValidDataItem(nwCtx, moduleSettingsTableSchema, field);
        // Fields absent from the row still go through addSetting, so booleans can default to false
        // and DoNotTraverseOnNull fields can be pinned to null at this level.
        if (dataItem != null && !populatedFields.contains(field)) {
          addSetting(nwCtx, settingsDoc, settingInfo, NULL_VALUE, orgUnitIsCompany, dataItem, true);
        }
      }
    } else {
      for (ModuleSettingsField settingInfo : modSettingTableData) {
        DataDictBuilder dataItem = getValidDataItem(nwCtx, moduleSettingsTableSchema, settingInfo.getFieldName());
        if (dataItem != null) {
          addSetting(nwCtx, settingsDoc, settingInfo, NULL_VALUE, orgUnitIsCompany, dataItem, false);
        }
      }
    }

    // Recursion happens only for non-company units, and the parent id comes from the same row.
    if (!orgUnitIsCompany) {
      getValueBottomUp(nwCtx, moduleSettingsTableSchema, modSettingTableData, parentOrgUnit, settingsDoc);
    }
  }

  /**
   * First write wins: a key already in settingsDoc is left alone, which is what lets nearer org
   * units override farther ones.
   */
  private static void addSetting(NwContext nwCtx, Document settingsDoc,
      ModuleSettingsField settingInfo, Object value,
      boolean orgUnitIsCompany, DataDictBuilder dataItem, boolean writeBooleanToDoc) throws NwException {

    if (dataItem != null) {
      boolean isBooleanDataType = dataItem.getIsBoolean();
      // Null here covers a null value, a value whose toString is empty, and an empty collection.
      boolean settingIsNull = value == null || StringUtils.isEmpty(value.toString()) ||
          (value instanceof Collection) && ((Collection<?>) value).isEmpty();
      // For example, a boolean field with an empty value in a row read with writeBooleanToDoc true
      // becomes false and is written, so ancestors cannot supply true.
      if (isBooleanDataType && settingIsNull && writeBooleanToDoc) {
        value = false;
      }
      String settingOrgUnitType = settingInfo.getOrganizationType();
      boolean doNotTraverseOnNull = settingInfo.isDoNotTraverseOnNullSetting();
      // With DoNotTraverseOnNullSetting true, a null value is written as null; this occupies the
      // key, so parent units and global values are not used for that field.
      boolean returnNullSetting = doNotTraverseOnNull && settingIsNull;
      boolean writeSettingToDoc = !settingIsNull || returnNullSetting || (isBooleanDataType && writeBooleanToDoc);
      final BdmProcessor systemInfoBdmProc = BdmProcessor.createBdmProcessor(nwCtx, SYSTEM_INFO_FIELDS_TABLE);
      // Fields also defined in znwSystemInfo are never written.
      boolean isRealTableDefinedField = !systemInfoBdmProc.containsField(settingInfo.getFieldName());

      // Organization type decides eligibility: Company applies only at a unit with no parent, Any
      // applies at every level, and an empty type is never written. Because && binds tighter than
      // ||, the Any branch ignores orgUnitIsCompany.
      if (!settingsDoc.containsKey(settingInfo.getFieldName()) && StringUtils.isNotEmpty(settingOrgUnitType) &&
          (settingOrgUnitType.equals(COMPANY) && orgUnitIsCompany || settingOrgUnitType.equals(ANY)) &&
          writeSettingToDoc && isRealTableDefinedField) {
        settingsDoc.put(settingInfo.getFieldName(), value);
      }
    }
  }

  /**
   * Linear search that returns the first entry whose field name is exactly equal, or null when
   * none matches.
   */
  private static ModuleSettingsField getSettingInfo(List<ModuleSettingsField> settingDocs, String setting) {
    for (ModuleSettingsField settingInfo : settingDocs) {
      if (settingInfo.getFieldName().equals(setting)) {
        return settingInfo;
      }
    }

    return null;
  }

  /**
   * Builds a processor for the settings schema on each call; a null result makes callers skip the
   * field.
   */
  private static @Nullable DataDictBuilder getValidDataItem(NwContext nwCtx, String modSettingsTableSchema, String field) throws NwException {
    BdmProcessor bdmProcessor = BdmProcessor.createBdmProcessor(nwCtx, modSettingsTableSchema);
    return bdmProcessor.getDataItem(field);
  }

  /**
   * Returns an empty document when lookups are off, so callers skip their putAll.
   */
  private Document optionalExpandLookups(NwContext nwCtx, String tableSchema, Document settings) throws NwException {
    return (loadTableLookups) ? expandLookups(nwCtx, tableSchema, settings) : new Document();
  }

  /**
   * Expands only lookup fields present in settings. For each one, the related table's lookup
   * fields are requested under names prefixed with the field, such as Vendor_Name for lookup field
   * Vendor and related field Name, and the lookup matches on the settings field's BDM field.
   */
  private static Document expandLookups(NwContext nwCtx, String tableSchema, Document settings) throws NwException {
    final BdmProcessor settingTableBdm = BdmProcessor.createBdmProcessor(nwCtx, tableSchema);

    final Document expandedLookups = new Document();

    for (Map.Entry<String, BdmProcessor.SchemaLookups> schemaLookup : settingTableBdm.getSchemaLookupList().entrySet()) {
      String lookupField = schemaLookup.getKey();
      if (!settings.containsKey(lookupField)) {
        continue;
      }
      String lookupSchema = schemaLookup.getValue().table;
      String lookupReference = settingTableBdm.getDictItems().get(lookupField).getBdmField();

      final BdmProcessor bdmRelatedTable = BdmProcessor.createBdmProcessor(nwCtx, lookupSchema);

      // each look up needs a list of list fields.
      List<Document> listFieldList = new ArrayList<>();

      for (DataDictBuilder lookup : bdmRelatedTable.getTableLookupList()) {
        String field = lookupField + "_" + lookup.getName();
        listFieldList.add(new Document(FIELD, field));
      }

      final Document lookupDoc = new Document(TABLE_SCHEMA, lookupSchema).append(FIELD, lookupField);

      TableLookupProcessor processor =
          new TableLookupProcessor.Builder()
              .dataDoc(lookupDoc)
              .fieldList(new ArrayList<>())
              .listFieldList(listFieldList)
              .lookupField(lookupReference)
              .isId(false)
              .checkForJoinBdm(settingTableBdm)
              .baseFieldBdm(settingTableBdm)
              .build(nwCtx);

      // The setting's value is copied into expandedLookups before the processor runs against that
      // document, so the returned document carries the original value alongside whatever the
      // processor adds.
      expandedLookups.put(lookupField, settings.get(lookupField));
      processor.loadTableLookups(nwCtx, expandedLookups, true);
    }

    return expandedLookups;
  }
}
