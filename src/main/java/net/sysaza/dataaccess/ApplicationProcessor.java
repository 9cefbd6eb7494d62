/*
 * Works out, caches and applies the table-lookup (related-record) fields that an application's
 * views show, so that documents read through the application can be filled with those related
 * values. On a cache miss, createApp runs the constructor. The constructor reads the application
 * definition, resolves its table (through a header application and a header/detail BDM), then
 * scans the detail, list and sub-table field selections. The scan builds TableLookupProcessor
 * entries, which loadLookups uses. When the "NTL" opt-in is on, it also builds TableLookupExpander
 * objects, which loadLookupsNew uses. The finished instance stores itself in a shared static
 * cache, and clearCache evicts entries by application name, by resolved table or by any schema the
 * scan recorded as used.
 */
package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.applications.api.appservice.ApplicationService;
import net.sysaza.applications.api.metadata.applications.ApplicationDefinition;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.ApplicationStyle;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwStringUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.optin.OptInUtility;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.cache2k.CacheEntry;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ApplicationProcessor {

  /**
   * Keys read from field-selection documents. A lookup field's Field value has the form
   * "baseField_relatedField", and its TableSchema names the table the base field belongs to.
   */
  private static final String LIST_VIEW_DISPLAY_OPTION = "ListViewDisplayOption";
  private static final String HIDDEN = "Hidden";
  private static final String FIELD = "Field";
  private static final String HIDE_ON_TABLE = "HideOnTable";
  private static final String SUB_TABLE = "SchemaList";
  private static final String TABLE_SCHEMA = "TableSchema";
  /**
   * Field-type map taken once from ApplicationDefinition at class load and handed out unchanged by
   * getAppFieldTypeMap.
   */
  static final Map<String, NwDataFieldType> APP_FIELD_TYPE_MAP = ApplicationDefinition
      .getFieldTypeMap();
  private static final String APPLICATIONS_TABLE_NAME = "Applications";
  private static final BdmType APPLICATIONS_TABLE_TYPE = BdmType.TENANTCORE;
  private static final Map.Entry<String, BdmType> APPLICATIONS_TABLE_ENTRY =
      Map.entry(APPLICATIONS_TABLE_NAME, APPLICATIONS_TABLE_TYPE);
  /**
   * Cumulative flags: each becomes true once any scanned TableLookupProcessor reports a table or
   * detail fetch, and nothing resets it. loadLookups returns early when the flag for the requested
   * kind is false.
   */
  private boolean tableFetch = false;
  private boolean detailFetch = false;
  /**
   * Resolved table, which can differ from the application's own TableSchema for Header/Detail
   * applications or header/detail BDMs.
   */
  private String appTable;
  private final String tenant;
  private final String application;
  /**
   * Filled by tableLookupScanner. A processor is added only while tableFetch or detailFetch is
   * set, and these are the instance-wide flags, not the processor's own.
   */
  private final List<TableLookupProcessor> schemaLookups = new ArrayList<>();
  /**
   * Stays null unless the "NTL" opt-in was enabled when the instance was built. loadLookupsNew
   * checks for that.
   */
  private TableLookupExpander tableLookupExpander;
  private List<TableLookupExpander> subTableTableLookupExpanderList = new ArrayList<>();

  /**
   * Backing map for usedSchemas, which collects sub-table names and referenced BDM names met
   * during scanning so that clearCache can evict this entry when one of them changes.
   */
  private final ConcurrentHashMap<String, Boolean> usedMap = new ConcurrentHashMap<>();
  // This is a memory efficient mechanism to use this hashMap only as a set
  private final Set<String> usedSchemas = usedMap.keySet(Boolean.FALSE);

  /**
   * Entries never expire (eternal) and are evicted only by capacity or by clearCache. The capacity
   * comes from the "APPCache" property, with 10000 as the default. storeByReference keeps the
   * constructed instance itself in the cache.
   */
  private static final Cache<String, ApplicationProcessor> appProcessorCache =
      new Cache2kBuilder<String, ApplicationProcessor>() {
      }
          .name("APPCache")
          .entryCapacity(
              ConfigProperties.getProperty(Integer.class, "APPCache", Integer.valueOf(10000)))
          .eternal(true).storeByReference(true).permitNullValues(false).build();

  public static Map<String, NwDataFieldType> getAppFieldTypeMap() {
    return APP_FIELD_TYPE_MAP;
  }

  public static String getApplicationsTableName() {
    return APPLICATIONS_TABLE_NAME;
  }

  public static BdmType getApplicationsTableType() {
    return APPLICATIONS_TABLE_TYPE;
  }

  public static Map.Entry<String, BdmType> getApplicationsTableEntry() {
    return APPLICATIONS_TABLE_ENTRY;
  }

  /**
   * Builds a new BDM processor for the resolved table on every call.
   */
  public BdmProcessor getBdm(NwContext ctx) throws NwException {
    return BdmProcessor.createBdmProcessor(ctx, this.appTable);
  }

  public String getAppTableName() {
    return this.appTable;
  }

  public List<TableLookupProcessor> getSchemaLookups() {
    return this.schemaLookups;
  }

  public TableLookupExpander getTableLookupExpander() {
    return this.tableLookupExpander;
  }

  /**
   * The cache key concatenates the tenant, the core cache key, the lifecycle, the application and
   * the table, all taken from the metadata context. Nothing locks between get and construction, so
   * two concurrent misses can both build an instance, and the later put replaces the earlier one.
   */
  public static ApplicationProcessor createApp(NwContext nwCtxIn,
      String application, String table) throws NwException {
    NwContext nwCtx = nwCtxIn.getNwMetadataContext();
    String cacheKey = nwCtx.getTenant()
        + nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey()
        + nwCtx.getLifecycle() + application + table;
    ApplicationProcessor app = appProcessorCache.get(cacheKey);
    if (app == null) {
      app = new ApplicationProcessor(nwCtx, application, table);
    }
    return app;
  }

  /**
   * Walks every cached entry and logs the distinct tenants held, as a memory diagnostic.
   */
  public static void dumpUniqueTenants() {
    Set<String> tenants = new HashSet<>();
    for (CacheEntry<String, ApplicationProcessor> entry : appProcessorCache
        .entries()) {
      ApplicationProcessor app = entry.getValue();
      tenants.add(app.tenant);
    }
    NwServerLogger.info(
        () -> "MEMORY DUMP - Applications Unique Tenants: " + tenants);
  }

  ApplicationProcessor(NwContext nwCtx, String application, String requestedTable)
      throws NwException {
    Document appDoc;
    this.application = NwStringUtils.safeIntern(application);

    // The type is saved before appDoc may be replaced by the header application's document, so the
    // Header/Detail check further down tests the requested application, not its header.
    appDoc = readApp(nwCtx, application);
    String appTypeSave =
        appDoc.getString("ApplicationType", "");

    // For a Header/Detail application with a non-empty HeaderApplication, the header application's
    // definition supplies the table and all field selections used below.
    if (StringUtils.equals(
        appDoc.getString("ApplicationType", ""),
        "Header/Detail")
        && appDoc.containsKey("HeaderApplication")
        && !StringUtils.isEmpty(
            appDoc.getString("HeaderApplication", ""))) {
      appDoc = readApp(nwCtx, appDoc.getString("HeaderApplication"));
    }

    appTable = appDoc.getString(TABLE_SCHEMA);

    // A null or empty requested table means the application's own table.
    if (StringUtils.isEmpty(requestedTable)) {
      requestedTable = appTable;
    }

    // A different table is accepted only for Header/Detail applications. For example, app table
    // "Order" with requested "OrderLine" switches appTable to "OrderLine", but the same request on
    // any other application type throws INVALID_APP_TABLE_DOES_NOT_MATCH.
    if (!StringUtils.equals(appTable, requestedTable)) {
      if (!StringUtils.equals(appTypeSave, "Header/Detail")) {
        throw new NwSysDataAccessException(
            NwSysDataAccessException.ErrorCode.INVALID_APP_TABLE_DOES_NOT_MATCH);
      }
      appTable = requestedTable;
    }

    BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, appTable);

    // When the chosen table is itself a header/detail BDM, its header schema becomes the working
    // table.
    if (bdm.getHeaderDetail()) {
      appTable = bdm.getHeaderSchema();
      bdm = BdmProcessor.createBdmProcessor(nwCtx, appTable);
    }

    OptInUtility optIn = OptInUtility.getOptInUtility();
    boolean tableLookupOptIn = optIn.isEnabled(nwCtx, "NTL");

    // The newer expander path is built in addition to the scanner path below, not instead of it.
    if (tableLookupOptIn) {
      createTableLookupExpanders(nwCtx, bdm, appDoc);
    }

    // A plain table is scanned twice against its own BDM: first the detail selections, with the
    // list selections passed for the join fallback, then the sub-table selections. A join instead
    // scans each join table with only the selections that name that table.
    if (!bdm.isJoin()) {
      tableLookupScanner(nwCtx,
          appDoc.getDocumentList("FieldSelection"),
          appDoc.getDocumentList(
              "ListFieldSelection"),
          false, bdm, bdm);
      tableLookupScanner(nwCtx,
          appDoc.getDocumentList(
              "SchemaListFieldSelection"),
          null, true, bdm, bdm);
    } else {
      List<String> joinTables = bdm.getJoinTables();
      BdmProcessor originalBdm = bdm;
      for (String joinTable : joinTables) {
        processJoinTables(nwCtx, joinTable, appDoc, originalBdm);
      }
    }

    // Interned to share string instances across many cached processors. tenant is assigned only
    // after scanning succeeds, so a failed build never reaches the cache.
    this.tenant = NwStringUtils.safeIntern(nwCtx.getTenant());
    this.appTable = NwStringUtils.safeIntern(appTable);
    // Uses the table after the empty-defaulting above, so with an empty requested table the entry
    // is stored under the application's own TableSchema.
    String cacheKey = nwCtx.getTenant()
        + nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey()
        + nwCtx.getLifecycle() + application + requestedTable;
    appProcessorCache.put(cacheKey, this);
  }

  /**
   * List-view and detail-view strings go into one set, so a field shown in both views is expanded
   * once. Sub-table strings are kept per sub-table name, and each sub-table gets its own expander.
   */
  private void createTableLookupExpanders(NwContext nwCtx, BdmProcessor bdm, Document appDoc)
      throws NwException {
    Set<String> tableLookupFields = new HashSet<>();
    tableLookupFields.addAll(processListViewFields(nwCtx, bdm,
        appDoc.getDocumentList("ListFieldSelection")));
    tableLookupFields.addAll(processDetailViewFields(nwCtx, bdm,
        appDoc.getDocumentList("FieldSelection")));
    Map<String, Set<String>> subtableFields = processSubTableFields(nwCtx,
        appDoc.getDocumentList(
            "SchemaListFieldSelection"));

    // For a join, field strings are written relative to the primary join table, so that table is
    // the expander's base.
    String baseTable = bdm.isJoin() ? bdm.getPrimaryJoinTable() : bdm.getbdmName();
    tableLookupExpander =
        new TableLookupExpanderBuilder().setBaseTable(baseTable).setNwCtx(nwCtx)
            .setNwFields(new ArrayList<>(tableLookupFields)).build();

    for (Map.Entry<String, Set<String>> entry : subtableFields.entrySet()) {
      TableLookupExpander subtableTableLookupExpander =
          new TableLookupExpanderBuilder().setBaseTable(entry.getKey()).setNwCtx(nwCtx)
              .setNwFields(new ArrayList<>(entry.getValue())).build();
      subTableTableLookupExpanderList.add(subtableTableLookupExpander);
    }
  }

  /**
   * Keeps list-view fields that are not Hidden and whose name contains "_", which marks a lookup
   * through a related table. A null list yields an empty result.
   */
  private static List<String> processListViewFields(NwContext nwCtx, BdmProcessor bdm,
      List<Document> listViewFieldDocs) throws NwException {
    if (listViewFieldDocs == null) {
      return Collections.emptyList();
    }
    List<String> result = new ArrayList<>();
    for (Document fieldDoc : listViewFieldDocs) {
      if (!StringUtils.equals(fieldDoc.getString(LIST_VIEW_DISPLAY_OPTION), HIDDEN)
          && StringUtils.contains(fieldDoc.getString(FIELD), "_")) {
        result.addAll(getRelatedFieldStrings(nwCtx, bdm, fieldDoc));
      }
    }
    return result;
  }

  /**
   * Keeps only detail fields placed on the layout (non-empty Row and Column) that are lookups.
   */
  private static List<String> processDetailViewFields(NwContext nwCtx, BdmProcessor bdm,
      List<Document> detailViewFieldDocs) throws NwException {
    if (detailViewFieldDocs == null) {
      return Collections.emptyList();
    }
    List<String> result = new ArrayList<>();
    for (Document fieldDoc : detailViewFieldDocs) {
      if (!StringUtils.isEmpty(fieldDoc.getString("Row"))
          && !StringUtils.isEmpty(fieldDoc.getString("Column"))
          && StringUtils.contains(fieldDoc.getString(FIELD), "_")) {
        result.addAll(getRelatedFieldStrings(nwCtx, bdm, fieldDoc));
      }
    }
    return result;
  }

  /**
   * Groups visible lookup fields by the sub-table named in SchemaList. Fields without a sub-table
   * name are skipped. Repeated strings for the same sub-table collapse in its set.
   */
  private static Map<String, Set<String>> processSubTableFields(NwContext nwCtx,
      List<Document> subTableFieldDocs) throws NwException {
    if (subTableFieldDocs == null) {
      return Collections.emptyMap();
    }
    Map<String, Set<String>> result = new HashMap<>();
    for (Document fieldDoc : subTableFieldDocs) {
      if (!fieldDoc.getBoolean(HIDE_ON_TABLE, false)
          && StringUtils.contains(fieldDoc.getString(FIELD), "_")) {
        String subtable = fieldDoc.getString(SUB_TABLE);
        if (StringUtils.isEmpty(subtable)) {
          continue;
        }
        BdmProcessor subTableBdm = BdmProcessor.createBdmProcessor(nwCtx, subtable);
        if (result.containsKey(subtable)) {
          Set<String> fieldList = result.get(subtable);
          fieldList.addAll(getRelatedFieldStrings(nwCtx, subTableBdm, fieldDoc));
        } else {
          Set<String> fieldList = new HashSet<>();
          fieldList.addAll(getRelatedFieldStrings(nwCtx, subTableBdm, fieldDoc));
          result.put(subtable, fieldList);
        }
      }
    }
    return result;
  }

  /**
   * The primary lookup string comes first, followed by any extra type-ahead or workflow strings
   * for the same base field.
   */
  private static List<String> getRelatedFieldStrings(NwContext nwCtx, BdmProcessor bdm,
      Document fieldDoc) throws NwException {
    List<String> result = new ArrayList<>();
    result.add(buildFieldString(nwCtx, bdm, fieldDoc));
    result.addAll(getExtraRelatedFields(nwCtx, bdm, fieldDoc));
    return result;
  }

  /**
   * Builds "$sl_" plus the lookup path. For example, "Customer_Name" gives "$sl_Customer_Name". In
   * a join where the field's TableSchema is "Orders" and that is not the primary join table, it
   * gives "$sl_Orders$Customer_Name". The comparison here ignores case, unlike getTableString.
   */
  private static String buildFieldString(NwContext nwCtx, BdmProcessor bdm, Document fieldDoc)
      throws NwException {
    if (bdm.isJoin()) {
      String baseTableName = fieldDoc.getString(TABLE_SCHEMA);
      if (StringUtils.isEmpty(baseTableName)) {
        throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.TABLE_EMPTY_IN_FIELD_DOC);
      }
      if (!StringUtils.equalsIgnoreCase(bdm.getPrimaryJoinTable(), baseTableName)) {
        return "$sl_" + baseTableName
            + "$"
            + getTableLookupString(nwCtx, bdm, fieldDoc);
      }
    }
    return "$sl_" + getTableLookupString(nwCtx, bdm, fieldDoc);
  }

  /**
   * Validates the field and returns its lookup path. The split must yield exactly two non-empty
   * parts: "Customer_" splits to one part (split drops trailing empties) and "A_B_C" to three, so
   * both throw, and "_Name" passes the length check but fails the empty check.
   */
  private static String getTableLookupString(NwContext nwCtx, BdmProcessor bdm, Document fieldDoc)
      throws NwException {
    String fieldString = fieldDoc.getString(FIELD);
    if (StringUtils.isEmpty(fieldString)) {
      throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.FIELD_EMPTY_IN_FIELD_DOC);
    }
    String[] parts = fieldString.split("_");
    if (parts.length != 2) {
      throw new NwSysDataAccessException(
          NwSysDataAccessException.ErrorCode.INVALID_TABLE_LOOKUP_FIELD_ON_APP,
          fieldString);
    }

    String baseField = parts[0];
    String relatedField = parts[1];
    if (StringUtils.isAnyEmpty(baseField, relatedField)) {
      throw new NwSysDataAccessException(
          NwSysDataAccessException.ErrorCode.INVALID_TABLE_LOOKUP_FIELD_ON_APP,
          fieldString);
    }

    // TableSchema is required even for non-join BDMs, although it is only used to choose the base
    // BDM in a join.
    if (StringUtils.isEmpty(fieldDoc.getString(TABLE_SCHEMA))) {
      throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.TABLE_EMPTY_IN_FIELD_DOC);
    }

    // In a join, the base field is resolved on the table named by the field document, not on the
    // join BDM.
    BdmProcessor baseTableBdm = bdm.isJoin()
        ? BdmProcessor.createBdmProcessor(nwCtx,
            fieldDoc.getString(TABLE_SCHEMA))
        : bdm;
    DataDictBuilder ddItem = baseTableBdm.getDataItem(baseField);
    if (ddItem == null) {
      throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.FIELD_NOT_ON_TABLE,
          baseField, baseTableBdm.getbdmName());
    }

    if (StringUtils.isEmpty(ddItem.getBdmReference())) {
      throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.BDM_REF_EMPTY,
          ddItem.getName());
    }
    BdmProcessor relatedTableBdm = BdmProcessor.createBdmProcessor(nwCtx,
        ddItem.getBdmReference());
    DataDictBuilder relatedDDItem = relatedTableBdm.getDataItem(relatedField);
    if (relatedDDItem == null) {
      throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.FIELD_NOT_ON_TABLE,
          relatedField, relatedTableBdm.getbdmName());
    }
    // When the related field is itself a table lookup, a third segment is added: the nested
    // table's primary type-ahead field. For example, "Customer_Region" becomes
    // "Customer_Region_<type-ahead>".
    if (relatedDDItem.getDataItemType() == DataItemType.TableLookup) {
      if (StringUtils.isEmpty(relatedDDItem.getBdmReference())) {
        throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.BDM_REF_EMPTY,
            relatedDDItem.getName());
      }
      BdmProcessor nestTableLookupRelatedTable = BdmProcessor.createBdmProcessor(nwCtx,
          relatedDDItem.getBdmReference());
      return baseField + "_"
          + relatedField + "_"
          + TableLookupProcessor.getPrimaryTypeAheadField(relatedTableBdm,
              nestTableLookupRelatedTable, relatedField);
    } else {
      return baseField + "_" + relatedField;
    }
  }

  /**
   * Adds extra strings only when the related field is the base field's primary type-ahead field.
   * For example, with primary "Name" and secondary "Code", the field "Customer_Name" adds
   * "$sl_Customer_Code". A Field that does not split into two parts returns an empty list rather
   * than throwing.
   */
  private static List<String> getExtraRelatedFields(NwContext nwCtx, BdmProcessor bdm,
      Document fieldDoc) throws NwException {
    String field = fieldDoc.getString(FIELD);
    if (StringUtils.isEmpty(field)) {
      throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.FIELD_EMPTY_IN_FIELD_DOC);
    }
    List<String> result = new ArrayList<>();
    String[] parts = field.split("_");
    if (parts.length == 2) {
      String baseField = parts[0];
      String relatedField = parts[1];
      if (StringUtils.isAnyEmpty(baseField, relatedField)) {
        throw new NwSysDataAccessException(
            NwSysDataAccessException.ErrorCode.INVALID_TABLE_LOOKUP_FIELD_ON_APP, field);
      }
      String baseTableName = fieldDoc.getString(TABLE_SCHEMA);
      if (StringUtils.isEmpty(baseTableName)) {
        throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.TABLE_EMPTY_IN_FIELD_DOC);
      }
      BdmProcessor baseTableBdm = bdm.isJoin()
          ? BdmProcessor.createBdmProcessor(nwCtx, baseTableName)
          : bdm;
      DataDictBuilder ddItem = baseTableBdm.getDataItem(baseField);
      if (ddItem == null) {
        throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.FIELD_NOT_ON_TABLE,
            baseField, baseTableBdm.getbdmName());
      }
      if (StringUtils.isEmpty(ddItem.getBdmReference())) {
        throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.BDM_REF_EMPTY,
            ddItem.getName());
      }
      BdmProcessor relatedTableBdm = BdmProcessor.createBdmProcessor(nwCtx,
          ddItem.getBdmReference());
      String primaryTypeAhead =
          TableLookupProcessor.getPrimaryTypeAheadField(baseTableBdm, relatedTableBdm, baseField);
      if (StringUtils.equals(primaryTypeAhead, relatedField)) {
        String secondaryTypeAhead =
            TableLookupProcessor.getSecondaryTypeAheadField(baseTableBdm, relatedTableBdm,
                baseField);
        if (!StringUtils.isEmpty(secondaryTypeAhead)) {
          result.add("$sl_" + getTableString(bdm, baseTableBdm) + baseField
              + "_" + secondaryTypeAhead);
        }
        String tertiaryTypeAhead =
            TableLookupProcessor.getTertiaryTypeAheadField(baseTableBdm, relatedTableBdm, baseField);
        if (!StringUtils.isEmpty(tertiaryTypeAhead)) {
          result.add("$sl_" + getTableString(bdm, baseTableBdm) + baseField
              + "_" + tertiaryTypeAhead);
        }

        // When the referenced table runs workflows, its workflow instance field is expanded as
        // well.
        if (relatedTableBdm.isWorkflowEnabled(nwCtx)) {
          result.add("$sl_" + getTableString(bdm, baseTableBdm) + baseField
              + "_znwWorkflowInstance");
        }

      }
    }
    return result;
  }

  /**
   * Returns the "table$" prefix for non-primary tables in a join and an empty string otherwise.
   * This compares names case-sensitively.
   */
  private static String getTableString(BdmProcessor bdm, BdmProcessor baseTableBdm) {
    if (bdm.isJoin()
        && !StringUtils.equals(baseTableBdm.getbdmName(), bdm.getPrimaryJoinTable())) {
      return baseTableBdm.getbdmName() + "$";
    } else {
      return "";
    }
  }

  /**
   * Filters each of the three selections down to the entries whose TableSchema equals this join
   * table. Card-style applications take their list fields from CardLayoutFieldSelection. The join
   * BDM goes in as originalBdm, and the table's own BDM is used for dictionary lookups.
   */
  private void processJoinTables(NwContext nwCtx, String table, Document appDoc,
      BdmProcessor originalBdm)
      throws NwException {
    BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
    List<Document> fieldDocList = new ArrayList<>();
    for (Document doc : appDoc
        .getDocumentList("FieldSelection")) {
      if (StringUtils.equals(table,
          doc.getString(TABLE_SCHEMA))) {
        fieldDocList.add(doc);
      }
    }

    final List<Document> fieldList;
    if (StringUtils.equals(appDoc.getString("ApplicationStyle"), ApplicationStyle.CARD.getValue())) {
      fieldList = appDoc.getDocumentList("CardLayoutFieldSelection");
    } else {
      fieldList = appDoc.getDocumentList("ListFieldSelection");
    }
    List<Document> listFieldDocList = new ArrayList<>();
    for (Document doc : fieldList) {
      if (StringUtils.equals(table,
          doc.getString(TABLE_SCHEMA))) {
        listFieldDocList.add(doc);
      }
    }

    List<Document> schemaListFieldDocList = new ArrayList<>();
    for (Document doc : appDoc.getDocumentList(
        "SchemaListFieldSelection")) {
      if (StringUtils.equals(table,
          doc.getString(TABLE_SCHEMA))) {
        schemaListFieldDocList.add(doc);
      }
    }
    this.tableLookupScanner(nwCtx, fieldDocList, listFieldDocList, false, originalBdm, bdm);
    this.tableLookupScanner(nwCtx, schemaListFieldDocList, null, true, originalBdm, bdm);
  }

  // Note that in case of join we are rewritting the BDM to be the join table while the field doc is
  // for the primary join table
  private void tableLookupScanner(NwContext nwCtx, List<Document> fieldDoc, List<Document> listFieldDoc,
                                  boolean list, BdmProcessor originalBdm, BdmProcessor bdm) throws NwException {
    // A missing selection list means nothing to scan for this call.
    if (fieldDoc == null) {
      return;
    }
    Set<String> lookups = new HashSet<>();
    List<Document> listToIterateOver;

    // With a join table and an empty field doc list, fall back to the list field doc
    if (originalBdm.isJoin() && fieldDoc.isEmpty() && listFieldDoc != null) {
      listToIterateOver = listFieldDoc;
    } else {
      listToIterateOver = fieldDoc;
    }

    // Each entry whose Field contains "_" gives one candidate. Its base field is the first
    // "_"-separated token, and its table is the SchemaList name for sub-table scans or the BDM
    // name otherwise.
    for (Document entry : listToIterateOver) {
      if (DataUtils.getDocString(entry, FIELD, "")
          .contains("_")) {
        StringTokenizer tokenizer = new StringTokenizer(entry.getString(FIELD),
            "_");
        String baseField = null;
        if (tokenizer.hasMoreElements()) {
          baseField = tokenizer.nextToken();
        }
        String listName = null;
        if (list) {
          listName = DataUtils.getDocString(entry, SUB_TABLE, "");
        } else {
          listName = bdm.getbdmName();
        }

        // Deduplicates by table plus base field, so "Customer_Name" and "Customer_City" yield one
        // processor for Customer. The key is recorded only after a BDM reference is found.
        if (!lookups.contains(listName + baseField)) {
          BdmProcessor listBdm = null;
          if (list) {
            // A sub-table that cannot be loaded is reported as an invalid application sub-table,
            // with the original exception wrapped.
            try {
              listBdm = BdmProcessor.createBdmProcessor(nwCtx, listName);
            } catch (NwException ex) {
              throw new NwSysDataAccessException(ex, true,
                  NwSysDataAccessException.ErrorCode.INVALID_APP_SUBTABLE);
            }
            this.usedSchemas.add(listName);
          } else {
            listBdm = bdm;
          }

          // Stored fields are checked first, then work fields. A base field found in neither is
          // skipped silently.
          DataDictBuilder dict = listBdm.getDictItems().get(baseField) != null ? listBdm
              .getDictItems().get(baseField) : listBdm
              .getWorkfieldDictItems().get(baseField);
          if (dict == null) {
            continue;
          }

          boolean isSchemaId = StringUtils.equals(dict.getType(),
              "Schema Lookup");
          String lookupField = null;
          if (dict.getBdmReference() != null) {
            lookupField = dict.getBdmField();
            this.usedSchemas.add(dict.getBdmReference());
            lookups.add(listName + baseField);
            // The whole fieldDoc list is passed, not the fallback list being iterated.
            TableLookupProcessor schemaProc = new TableLookupProcessor.Builder()
                .dataDoc(entry).fieldList(fieldDoc).listFieldList(listFieldDoc)
                .lookupField(lookupField).isId(isSchemaId).checkForJoinBdm(originalBdm).baseFieldBdm(listBdm).build(nwCtx);
            schemaProc.setApplication(application);
            if (!tableFetch) {
              tableFetch = schemaProc.getTableFetch();
            }
            if (!detailFetch) {
              detailFetch = schemaProc.getDetailFetch();
            }
            if (tableFetch || detailFetch) {
              this.schemaLookups.add(schemaProc);
            }
          }
        }
      }
    }
  }

  public void loadLookups(NwContext nwCtx, Document doc,
      ClientTableLookupTypes tlType) throws NwException {
    // List requests fetch arrays and need tableFetch, while every other type needs detailFetch.
    // Without the matching flag, the document is left untouched.
    boolean arrayFetch = ClientTableLookupTypes.List.equals(tlType);
    if ((arrayFetch && !tableFetch) || (!arrayFetch && !detailFetch)) {
      return;
    }
    for (TableLookupProcessor entry : this.schemaLookups) {
      entry.loadTableLookups(nwCtx, doc, arrayFetch);
    }
  }

  /**
   * Runs the main expander on the top-level document. Each sub-table expander runs on every
   * element of the array stored under its base table name, and missing or empty arrays are
   * skipped.
   */
  public void loadLookupsNew(NwContext nwCtx, Document doc) throws NwException {
    if (tableLookupExpander != null) {
      tableLookupExpander.expandTableLookups(nwCtx, doc);
    }
    for (TableLookupExpander subtableTableLookupExpander : subTableTableLookupExpanderList) {
      List<Document> subtableDoc = doc.getDocumentList(subtableTableLookupExpander.getBaseTable());
      if (subtableDoc != null && !subtableDoc.isEmpty()) {
        for (Document subtable : subtableDoc) {
          subtableTableLookupExpander.expandTableLookups(nwCtx, subtable);
        }
      }
    }
  }

  /**
   * Otherwise both filters apply on their own: an entry is evicted if it used or resolved to bdm,
   * and also if it was built for the application.
   */
  public static void clearCache(String application, String bdm) {
    // Null, null
    // Wipeout the entire cache
    if (application == null && bdm == null) {
      appProcessorCache.clear();
    } else {
      for (CacheEntry<String, ApplicationProcessor> entry : appProcessorCache.entries()) {
        if (bdm != null && (entry.getValue().usedSchemas.contains(bdm)
            || StringUtils.equals(entry.getValue().getAppTableName(), bdm))) {
          appProcessorCache.remove(entry.getKey());
        }
        if (application != null
            && StringUtils.equals(application, entry.getValue().application)) {
          appProcessorCache.remove(entry.getKey());
        }
      }
    }
  }

  /**
   * Loads the definition for the context's lifecycle and converts it to a Document. A missing
   * definition raises UNABLE_TO_READ_APP with the application name.
   */
  public static Document readApp(@NonNull NwContext nwCtx, @NonNull String application)
      throws NwException {
    ApplicationDefinition appDef =
        ApplicationService.getInstance().loadApplication(nwCtx, application, null,
            nwCtx.getLifecycle());

    if (appDef != null) {
      return appDef.toDocument();
    }

    throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.UNABLE_TO_READ_APP,
        application);
  }
}
