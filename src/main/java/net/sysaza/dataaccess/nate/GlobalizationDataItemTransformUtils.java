/*
 * Converts a plain text data item into its translatable form for the current tenant.
 * performTransform locates the item's base-lifecycle record and checks where the item is used. It
 * then scans every using table, moves each plain value into a new translation record and writes
 * the translation id back into the row. Last, it switches the DataItemType of the tenant's data
 * item records. transformTranslatableText runs that and then clears caches and queues application
 * regeneration for each expected table. The three switch helpers map text types to their
 * translatable enum, DataItemType and type-name forms.
 */
package net.sysaza.dataaccess.nate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sysaza.applications.api.metadata.applications.ApplicationDefinition;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.CacheManagement;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.findusages.DataItemFindUsagesUtils;
import net.sysaza.findusages.UsageProfile;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * This class is for use in functions converting between data types.
 *
 */
public class GlobalizationDataItemTransformUtils {

  /**
   * Names written into the data item record's DataItemType column by
   * getTranslatableTextDataTypeName; DATA_ITEM_TYPE_KEY is that column's name.
   */
  private static final String TRANSLATABLE_TEXT_KEY = "TranslatableText";
  private static final String TRANSLATABLE_TEXT_EDITOR_KEY = "TranslatableTextEditor";
  private static final String TRANSLATABLE_TEXT_AREA_KEY = "TranslatableTextArea";
  private static final String DATA_ITEM_TYPE_KEY = "DataItemType";
  
  /**
   * Field typing for the per-table scan in queryBaseTableAndCreateTranslation, whose only filter
   * field is nwTenantStripe.
   */
  private static final Map TENANT_STRIPE_FIELD_TYPE_MAP = Map.of("nwTenantStripe", NwDataFieldType.TEXT);
  
  /**
   * Field typing for the Applications query in regenApps, covering its two filter fields and the
   * ApplicationName it reads back.
   */
  private static final Map<String, NwDataFieldType> APPS_FIELD_TYPE_MAP = Map.of(
      "ApplicationName", NwDataFieldType.TEXT, "nwTenantStripe",
      NwDataFieldType.TEXT, "TableSchema", NwDataFieldType.TEXT);

  /**
   * Throws even on reflective construction, so no instance can exist; every member is static.
   */
  private GlobalizationDataItemTransformUtils() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * @param nwCtx                       The NW Context
   * @param dataItemName                The name of the data item to transform
   * @param expectedTablesUsingDataItem The tables expected to use the data item
   * @throws NwException Error generated from any one of the transforms taking place
   */
  public static void transformTranslatableText(final NwContext nwCtx, String dataItemName,
      Set<String> expectedTablesUsingDataItem)
      throws NwException {
    // Cache clearing and regeneration run only after performTransform returns normally, so a
    // failed transform queues no regeneration.
    performTransform(nwCtx, dataItemName, expectedTablesUsingDataItem);    
    clearCachesAndRegenApps(nwCtx, expectedTablesUsingDataItem);
  }
  
  /**
   * @param nwCtx                       The NW Context
   * @param dataItemName                The name of the data item to transform
   * @param expectedTablesUsingDataItem The tables expected to use the data item
   * @throws NwException Error generated from any one of the transforms taking place
   */
  public static void performTransform(final NwContext nwCtx, String dataItemName,
      Set<String> expectedTablesUsingDataItem)
      throws NwException {
    
    // There may be other lifecycle records for the same data item; these need to be updated too.
    Set<Document> dataItemDocs = queryDataItemTable(nwCtx, new Document("DataItem", dataItemName), 
        DataItemUtilities.DATA_ITEMS_FIELD_TYPE_MAP, DataItemUtilities.DATA_ITEMS_TABLE_ENTRY);
    
    // If several records match the base lifecycle, the last one seen wins; records in other
    // lifecycles are still updated in the loop at the end.
    boolean isDataItemInBaseLifecycle = false;
    Document dataItemRecordDocument = null;
    for (Document doc : dataItemDocs) {
      if (doc.getString("Lifecycle").equals(nwCtx.getZoneData().getBaseLife())) {
        isDataItemInBaseLifecycle = true;
        dataItemRecordDocument = doc;
      }
    }  
    if (!isDataItemInBaseLifecycle) {
      throw new NwSysBusinessDataGlobalizationException(
          NwSysBusinessDataGlobalizationException.ErrorCode.CANNOT_CONVERT_DATA_ITEM_THAT_DOES_NOT_OCCUR_IN_BASE_LIFECYCLE,
          dataItemName);
    }
    // The item's name is re-read from the base record and used from here on for the usage search,
    // the column reads and the error messages.
    String dataItem = dataItemRecordDocument.getString("DataItem");
    
    DataItemFindUsagesUtils usages = new DataItemFindUsagesUtils(dataItem);
    Map<String, UsageProfile> uses = usages.findUsages(nwCtx);
    
    // The found usages must match the expected tables exactly, except for ReportTitle.
    if (!StringUtils.equals(dataItemName, "ReportTitle")) {
      // Exact set equality: a missing or extra table fails. For example, found {A, B} against
      // expected {A} throws before anything is written.
      if (!uses.keySet().equals(expectedTablesUsingDataItem)) {
        throw new NwSysBusinessDataGlobalizationException(
            NwSysBusinessDataGlobalizationException.ErrorCode.DETECTED_UNEXPECTED_TABLE_USAGES,
            dataItem,
            uses.keySet().toString(),
            expectedTablesUsingDataItem.toString());
      }
    }
    

    
    String dataItemTypeStr = dataItemRecordDocument.getString(DATA_ITEM_TYPE_KEY);
    
    NwDataFieldType dataItemType = NwDataFieldType.valueOfDataTypeName(dataItemTypeStr);

    // Throws for any non-text type, again before any row or translation is written.
    NwDataFieldType dataItemTargetType = getTranslatableFormOfDataItemType(dataItemType, dataItem);
    
    // Rows are converted before the type change below, so an exception while converting leaves the
    // data item records with their old type.
    createTranslationRecordsAndSlimeTablesContainingDataItem(nwCtx, dataItem, dataItemTargetType, uses);
    
    for (Document doc : dataItemDocs) {
      // Only records whose nwTenantStripe matches the current tenant are switched; each is patched
      // by its nwId.
      if (doc.get("nwTenantStripe").equals(nwCtx.getTenant())) {
        final Document updateDoc;
        updateDoc = new Document(DATA_ITEM_TYPE_KEY,
                                 getTranslatableTextDataTypeName(dataItemTargetType,
                                                                 dataItem));
        updateRecordDb(nwCtx, doc.getString("nwId"), updateDoc, DataItemUtilities.DATA_ITEMS_TABLE_ENTRY);
      }
    }
  }


  public static void clearCachesAndRegenApps(NwContext nwCtx, Iterable<String> expectedTablesUsingDataItem) {
    for (String table : expectedTablesUsingDataItem) {
      // Clears the cached table metadata for the tenant and the core schema, then the TableSchema
      // cache entries, so later reads see the new field type.
      BdmProcessor.clearCache(nwCtx.getTenant(),
                              table,
                              nwCtx.getZoneData().getDbDetlsCore().getCoreSchema());
  
      CacheManagement.comprehensiveCacheClear(nwCtx,
                                              "TableSchema",
                                              table,
                                              null,
                                              null);
      // Regeneration failures are logged inside regenApps and not thrown, so the loop always
      // continues to the next table.
      regenApps(nwCtx, table);
    }
  }

  /**
   * Queues the regeneration of the tenant's applications built on the given table after data
   * type transformations have been made.
   * 
   * @param nwCtx The NW Context 
   * @param table the table that the data item transformation uses.
   */
  private static void regenApps(NwContext nwCtx, String table) {
    // Tenancy filtering is switched off, and the tenant is matched through nwTenantStripe in the
    // filter instead.
    try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, ApplicationDefinition.getTableType());
        NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx,
            ApplicationDefinition.getTableEntry())
                .setFieldTypeMap(APPS_FIELD_TYPE_MAP)
                .setSkipTenancy(true)
                .setFilterCriteria(new Document("TableSchema", table)
                    .append("nwTenantStripe", nwCtx.getTenant()))
                .setStreamMode(true).build().execute(connect)) {
      while (result.hasNext()) {
        final Document nextDoc = result.next();
        final String appName = nextDoc.getString("ApplicationName");
        final String appNwId = nextDoc.getString("nwId");
        // An empty nwId logs the error and returns, which ends the scan, so later applications in
        // this result are not queued.
        if (StringUtils.isEmpty(appNwId)) {
          NwServerLogger.error("Could not retrieve nwId in Applications table for app: " + appName);
          return;
        }
        // The logic block input holds only the application's nwId and Lifecycle; the GenApp block
        // is queued to run asynchronously.
        final Document driverDoc = new Document("nwId", appNwId);
        driverDoc.put("Lifecycle", nextDoc.getString("Lifecycle"));
        LogicBlockService.getService().queueAsync(nwCtx, new LogicBlockInputDefault.Builder()
            .setInputRecordSchemaName("Applications")
            .setInputRecordData(driverDoc)
            .build(), new LogicBlockServiceOptions("GenApp"));
      }
    } catch (NwException ex) {
      // Query and queueing errors are logged, not rethrown, so one table's failure does not stop
      // the conversion.
      NwServerLogger.error(() -> String.format("Application generation submission failed. Details: %s", ex.toString()));
    }
  }

  private static void createTranslationRecordsAndSlimeTablesContainingDataItem(final NwContext nwCtx,
                                                                               String dataItem,
                                                                               NwDataFieldType dataItemTargetType,
                                                                               Map<String, UsageProfile> uses)
      throws NwException {
    for (Map.Entry<String, UsageProfile> entry : uses.entrySet()) {
      
      String tableUsing = entry.getKey();
      UsageProfile useInfo = entry.getValue();
      
      // The BdmProcessor is built from the usage profile's table name, while the table entry below
      // uses the map key with that processor's type.
      final BdmProcessor baseTableBdm = BdmProcessor.createBdmProcessor(nwCtx, useInfo.getTableName());
    
      NwDbTableTypeEntry tableEntry = new NwDbTableTypeEntry(tableUsing, baseTableBdm.getBdmType());
    
      queryBaseTableAndCreateTranslation(nwCtx,
                                         tableEntry,
                                         baseTableBdm,
                                         dataItem,
                                         dataItemTargetType,
                                         uses);
    }
  }

  private static Set<Document> queryDataItemTable(final NwContext nwCtx, Document queryDoc, Map fieldMap,
                                                  NwDbTableTypeEntry tableEntry) throws NwException {
    // A HashSet merges returned documents that are equal by content; the caller only needs each
    // distinct record once.
    Set<Document> dataItems = new HashSet<>();
    try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, tableEntry.getTableType());
        NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx, tableEntry)
            .setFieldTypeMap(fieldMap)
            .setFilterCriteria(queryDoc)
            .setStreamMode(true).build().execute(connect)) {
      while (result.hasNext()) {
        final Document nextDoc = result.next();
        dataItems.add(nextDoc);
      }
    }
    return dataItems;
  }

  /**
   * @param nwCtx
   * @param tableEntry The Schema of the table to be queried
   * @param baseTableBdm
   * @param dataItem
   * @param dataItemTargetType The Type to be used to determine the corresponding Translatable DataItemType
   */
  private static void queryBaseTableAndCreateTranslation(final NwContext nwCtx, NwDbTableTypeEntry tableEntry,
                                                         BdmProcessor baseTableBdm, String dataItem,
                                                         NwDataFieldType dataItemTargetType, 
                                                         Map<String, UsageProfile> uses)
      throws NwException {
    // Streams every row of the table that belongs to the current tenant, again with tenancy
    // skipped and the stripe given explicitly.
    try (
        NwDbConnection connect = NwDbConnection.getConnection(nwCtx, tableEntry.getTableType());
        NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx, tableEntry)
            .setSkipTenancy(true)
            .setFilterCriteria(new Document("nwTenantStripe", nwCtx.getTenant()))
            .setFieldTypeMap(TENANT_STRIPE_FIELD_TYPE_MAP)
            .setStreamMode(true).build().execute(connect);)
    {
      while (result.hasNext()) {
        final Document nextDoc = result.next();

        final String nwId = nextDoc.getString("nwId");
        String baseTableName = tableEntry.getTableName();
        // New translations are stored under the tenant's default language, not the language of the
        // request.
        String lang = nwCtx.getTenantData().getDefaultLanguageTag();

        // Only tables where the item is used at top level are rewritten; other rows are skipped.
        if (uses.get(baseTableName).isUsedInTopLevel()) {
          String originalString = nextDoc.getString(dataItem);
  
          // Empty values get no translation. Values already shaped like a UUID are taken as
          // translation ids and left alone, so a second run does not convert the same row twice.
          if (!StringUtils.isEmpty(originalString) && !isUUID(originalString)) {
            String translationId = UUID.randomUUID().toString();
  
            TranslatableField translatableField =
                new DirectToLiveTranslatableField(null, translationId,
                                                  null, baseTableName, nwId, dataItem,
                                                  originalString, lang,
                                                  GlobalizationUtils.GlobalizationOperation.INSERT,
                                                  null,
                                                  getTranslatableDataItemTypeFromTranslatableNwDataFieldType(dataItemTargetType, dataItem));
            // The translation record is inserted before the row is patched, so the id written to
            // the row names a translation that already exists.
            GlobalizationMutationOperation.insertTranslationTableRecords(nwCtx, translatableField, false, baseTableBdm, 
                                                                         false);
  
            // The column now holds the translation id in place of the text, for example "Hello"
            // becomes a newly generated UUID string.
            final Document updateDoc = new Document(dataItem, translationId);
            updateRecordDb(nwCtx, nwId, updateDoc, tableEntry);
          }
        }
      }
    }
  }

  private static boolean isUUID(String s) {
    // Matches the 8-4-4-4-12 hex layout in either case, with no check of version or variant bits.
    return s.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
  }

  private static void updateRecordDb(final NwContext nwCtx, final String nwid, final Document updateDoc, 
                                     final NwDbTableTypeEntry tableEntry) throws NwException
  {
    try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, tableEntry.getTableType()))
    {
      // Patch mode together with the nwId filter changes only the fields in updateDoc on that
      // single record.
      new NwDbUpdateStatementLowLevelBuilder(nwCtx,
                                             tableEntry,
                                             updateDoc)
          .setPatchMode(true)
          .setNwIdFilterCriteria(nwid)
          .build()
          .execute(connect);
    }
  }

  /**
   * Given a NwDataFieldType, gives the corresponding translatable type.
   *
   * @param dataItemType The type of the data item
   * @param dataItem     The DataItem whose type is being converted
   * @return The translatable data item type corresponding to dataItemType
   * @throws NwException when passing a type that is not a text type
   */
  public static NwDataFieldType getTranslatableFormOfDataItemType(NwDataFieldType dataItemType,
                                                                  String dataItem)
      throws NwException {
    NwDataFieldType translatableDataItemType;

    // Plain text types map to their translatable counterpart, for example TEXTAREA gives
    // TRANSLATABLE_TEXT_AREA. A type that is already translatable maps to itself, so a data item
    // that was converted before is accepted.
    switch (dataItemType) {
      case TEXT:
        translatableDataItemType = NwDataFieldType.TRANSLATABLE_TEXT;
        break;

      case TEXTAREA:
        translatableDataItemType = NwDataFieldType.TRANSLATABLE_TEXT_AREA;
        break;

      case TEXTEDITOR:
        translatableDataItemType = NwDataFieldType.TRANSLATABLE_TEXT_EDITOR;
        break;

      case TRANSLATABLE_TEXT:
        translatableDataItemType = NwDataFieldType.TRANSLATABLE_TEXT;
        break;

      case TRANSLATABLE_TEXT_AREA:
        translatableDataItemType = NwDataFieldType.TRANSLATABLE_TEXT_AREA;
        break;

      case TRANSLATABLE_TEXT_EDITOR:
        translatableDataItemType = NwDataFieldType.TRANSLATABLE_TEXT_EDITOR;
        break;

      // Every other type, such as a number or date, cannot become translatable and fails with the
      // item's name and type.
      default:
        throw new NwSysBusinessDataGlobalizationException(
            NwSysBusinessDataGlobalizationException.ErrorCode.CANNOT_CONVERT_NON_TEXT_DATA_ITEM_TO_TRANSLATABLE_TEXT,
            dataItem, dataItemType.getDataTypeName());
    }

    return translatableDataItemType;
  }

  private static DataItemType getTranslatableDataItemTypeFromTranslatableNwDataFieldType(NwDataFieldType dataItemFieldType,
                                                                                         String dataItem) throws NwException {
    DataItemType dataItemType;
    // Same mapping to the DataItemType enum; it accepts only translatable types, which is what the
    // mapper above returns.
    switch (dataItemFieldType) {
      case TRANSLATABLE_TEXT:
        dataItemType = DataItemType.TranslatableText;
        break;

      case TRANSLATABLE_TEXT_AREA:
        dataItemType = DataItemType.TranslatableTextArea;
        break;

      case TRANSLATABLE_TEXT_EDITOR:
        dataItemType = DataItemType.TranslatableTextEditor;
        break;

      default:
        throw new NwSysBusinessDataGlobalizationException(
            NwSysBusinessDataGlobalizationException.ErrorCode.CANNOT_CONVERT_NON_TEXT_DATA_ITEM_TO_TRANSLATABLE_TEXT,
            dataItem, dataItemFieldType.getDataTypeName());
    }

    return dataItemType;

  }

  private static String getTranslatableTextDataTypeName(NwDataFieldType dataItemFieldType, 
                                                         String dataItem) 
      throws NwException {

      // Gives the type name stored in the DataItemType column, for example
      // TRANSLATABLE_TEXT_EDITOR gives "TranslatableTextEditor".
      switch (dataItemFieldType) {
        case TRANSLATABLE_TEXT:
          return TRANSLATABLE_TEXT_KEY;

        case TRANSLATABLE_TEXT_AREA:
          return TRANSLATABLE_TEXT_AREA_KEY;

        case TRANSLATABLE_TEXT_EDITOR:
          return TRANSLATABLE_TEXT_EDITOR_KEY;

        default:
          throw new NwSysBusinessDataGlobalizationException(
              NwSysBusinessDataGlobalizationException.ErrorCode.CANNOT_CONVERT_NON_TEXT_DATA_ITEM_TO_TRANSLATABLE_TEXT,
              dataItem, dataItemFieldType.getDataTypeName());
      }
  }
  
}
