/*
 * Routes each main business table to one of three translation tables, and builds, inserts and
 * reads translation records in them. The three resolver methods apply the same rule. Non-main
 * tables are rejected. A table named DocAuthoredContent (any case) gets its own translation table.
 * TENANT tables use the tenant translation table, TENANTCORE and TENANTCOREADMIN tables use the
 * tenant-core one, and any other type is rejected. Insert documents are built from a
 * TranslatableField and written through the resolved table; a commit to live then removes the
 * matching pending record.
 */
package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class GlobalizationUtils
{
   public static final String TRANSLATION_ID = "TranslationId";
   public static final String OBSUCRED_TRANSLATION_ID = "$ex_nwObscuredData:TranslationId";
   public static final String SOURCE_TRANSLATION_ID = "sourceTranslationId";
   public static final String TRANSLATION_LANGUAGE = "TranslationLanguage";
   public static final String TRANSLATION_VALUE_CHAM = "TranslationValueCham";
   public static final String TRANSLATION_VALUE = "TranslationValue";
   public static final String TRANSLATION_DIRTY = "TranslationDirty";
   public static final String TRANSLATION_BASE_TABLE_FIELD = "TranslationBaseTableField";
   public static final String TRANSLATION_BASE_TABLE = "TranslationBaseTable";
   public static final String TRANSLATION_BASE_TABLE_NWID = "TranslationBaseTableNwId";
   public static final String TRANSLATION_SOURCE_LANGUAGE = "TranslationSourceLanguage";
   public static final String TRANSLATION_SOURCE_VALUE_CHAM = "TranslationSourceValueCham";
   public static final String TRANSLATION_SOURCE_VALUE = "TranslationSourceValue";
   public static final String TRANSLATION_SOURCE_ID = "TranslationSourceTranslationId";
   public static final String NW_NATE_DISPOSITION = "nwNateDisposition";
   public static final String NW_ID = "nwId";
   public static final String NW_LAST_MODIFIED_DATE = "nwLastModifiedDate";
   public static final String VERSION = "version";

   public static final String CHANGED = "Changed";
   public static final String ASSIGNED = "Assigned";

   public static final String DATA_ITEM_NAME = "dataItemName";
   public static final String DATA_ITEM_SCREEN_VALUE = "dataItemScreenValue";
   public static final String DATA_ITEM_TEST_VALUE = "dataItemTestValue";
   public static final String DATA_ITEM_VALUE = "dataItemValue";
   public static final String DATA_ITEM_TYPE = "dataItemType";
   public static final String FIELD_FORMAT = "fieldFormat";
   public static final String TYPE_AHEAD_FIELD_NAME = "typeAheadFieldName";
   public static final String IS_LOOKUP = "isLookup";
   public static final String NUMBER_COMMA_SEPARATED = "numberCommaSeparated";
   public static final String NUMBER_PERCENT = "numberPercent";

   private static final String DOC_AUTHORED_CONTENT = "DocAuthoredContent";
   public static final String SYSTEM_DEFAULT_LANG = "en-US";

   // tenant translation table
   public static final String TENANT_TRANSLATION_TABLE_STRING = "TenantTranslationTable";
   public static final BdmType TENANT_TRANSLATION_TABLE_TYPE = BdmType.TENANT;
   /**
    * Registration of the tenant translation table; queryForTranslation always reads through this
    * entry, whatever the base table's type.
    */
   public static final NwDbTableTypeEntry TENANT_TRANSLATION_TABLE_ENTRY = new NwDbTableTypeEntry(
      TENANT_TRANSLATION_TABLE_STRING, TENANT_TRANSLATION_TABLE_TYPE);
   /**
    * Field type map passed to every query in this class, including queries that resolve to the
    * tenant-core or DocAuthoredContent tables. Map.ofEntries gives an immutable map and fails
    * class initialisation if a key repeats.
    */
   public static final Map<String, NwDataFieldType> TENANT_TRANSLATION_FTM = Map.ofEntries(
      Map.entry(TRANSLATION_DIRTY, NwDataFieldType.TRUEFALSE), Map.entry(TRANSLATION_ID, NwDataFieldType.ID),
      Map.entry(TRANSLATION_BASE_TABLE, NwDataFieldType.TEXT),
      Map.entry(TRANSLATION_BASE_TABLE_NWID, NwDataFieldType.ID),
      Map.entry(TRANSLATION_BASE_TABLE_FIELD, NwDataFieldType.TEXT),
      Map.entry(TRANSLATION_SOURCE_VALUE, NwDataFieldType.TEXT),
      Map.entry(TRANSLATION_VALUE, NwDataFieldType.TEXT),
      Map.entry(TRANSLATION_SOURCE_LANGUAGE, NwDataFieldType.TEXT),
      Map.entry(TRANSLATION_LANGUAGE, NwDataFieldType.TEXT),
      Map.entry(TRANSLATION_VALUE_CHAM, NwDataFieldType.OBJECT),
      Map.entry(TRANSLATION_SOURCE_VALUE_CHAM, NwDataFieldType.OBJECT),
      Map.entry("nwTenantStripe", NwDataFieldType.TEXT),
      Map.entry("nwNateId", NwDataFieldType.ID)
   );

   // tenantCore translation table
   public static final BdmType TENANT_CORE_TRANSLATION_TABLE_TYPE = BdmType.TENANTCORE;
   public static final String TENANT_CORE_TRANSLATION_TABLE_STRING = "TenantCoreTranslationTable";
   public static final NwDbTableTypeEntry TENANT_CORE_TRANSLATION_TABLE_ENTRY = new NwDbTableTypeEntry(
      TENANT_CORE_TRANSLATION_TABLE_STRING, TENANT_CORE_TRANSLATION_TABLE_TYPE);

   // docAuthoredContent translation table
   public static final BdmType DOC_AUTHORED_CONTENT_TRANSLATION_TYPE = BdmType.TENANTCOREADMIN;
   public static final String DOC_AUTHORED_CONTENT_TRANSLATION_STRING = "DocAuthoredContentTranslation";
   public static final NwDbTableTypeEntry DOC_AUTHORED_CONTENT_TRANSLATION_TABLE_ENTRY = new NwDbTableTypeEntry(
      DOC_AUTHORED_CONTENT_TRANSLATION_STRING, DOC_AUTHORED_CONTENT_TRANSLATION_TYPE);

   // translation table entries
   public static final List<NwDbTableTypeEntry> TRANSLATION_TABLE_ENTRIES = List.of(
      TENANT_TRANSLATION_TABLE_ENTRY, TENANT_CORE_TRANSLATION_TABLE_ENTRY, DOC_AUTHORED_CONTENT_TRANSLATION_TABLE_ENTRY
   );

   public enum GlobalizationOperation
   {
      UPDATE, ASSIGNED_UPDATE, INSERT, ASSIGNED_INSERT, NO_CHANGE
   }

   /**
    * Builds a fresh translation record for one language. The source and target chameleon documents
    * are produced by two separate calls, so they are distinct objects with equal content. A new
    * record therefore starts with its source value equal to its translation value, even when
    * sourceLanguage and language differ. The plain TranslationValue and TranslationSourceValue
    * fields are not set here.
    */
   protected static Document buildTranslationTableInsertDoc(boolean dirty, TranslatableField translatableField,
                                                          String sourceLanguage, String language,
                                                          NateDisposition disposition)
   {
      Document insertDoc = new Document();
      insertDoc.put(TRANSLATION_DIRTY, dirty);
      insertDoc.put(TRANSLATION_ID, translatableField.getNewTranslationId());
      insertDoc.put(TRANSLATION_BASE_TABLE, translatableField.getTranslationBaseTable());
      insertDoc.put(TRANSLATION_BASE_TABLE_NWID, translatableField.getTranslationBaseTableNwId());
      insertDoc.put(TRANSLATION_BASE_TABLE_FIELD, translatableField.getTranslationBaseTableField());

      insertDoc.put(TRANSLATION_SOURCE_LANGUAGE, sourceLanguage);
      insertDoc.put(TRANSLATION_SOURCE_VALUE_CHAM, buildTranslationValueChameleonDocument(translatableField));

      insertDoc.put(TRANSLATION_LANGUAGE, language);
      insertDoc.put(TRANSLATION_VALUE_CHAM, buildTranslationValueChameleonDocument(translatableField));

      // The disposition is stored as its toString text, and the pending time is stamped as an ISO
      // date-time at build time.
      insertDoc.put(NW_NATE_DISPOSITION, disposition.toString());
      insertDoc.put("nwNatePendingTime", NwDateUtils.toISODateTimeNow());
      return insertDoc;
   }

   /**
    * Re-targets an existing translation document at the field's base record and a new translation
    * id. The caller's document is modified in place and returned, not copied. Its language and
    * value fields are kept as they were; only the base-table link, id, disposition and pending
    * time are overwritten.
    */
   protected static Document buildTranslationTableInsertDocFromDoc(Document sourceTranslation, TranslatableField translatableField,
                                                                   NateDisposition disposition)
   {
      sourceTranslation.put(TRANSLATION_BASE_TABLE, translatableField.getTranslationBaseTable());
      sourceTranslation.put(TRANSLATION_BASE_TABLE_FIELD, translatableField.getTranslationBaseTableField());
      sourceTranslation.put(TRANSLATION_BASE_TABLE_NWID, translatableField.getTranslationBaseTableNwId());
      sourceTranslation.put(TRANSLATION_ID, translatableField.getNewTranslationId());

      sourceTranslation.put(NW_NATE_DISPOSITION, disposition.toString());
      sourceTranslation.put("nwNatePendingTime", NwDateUtils.toISODateTimeNow());
      return sourceTranslation;
   }

   /**
    * Writes one translation record into the table resolved from the base table. With
    * committingToLive, insertDoc must carry a String nwId, which the builder reuses so the live
    * row keeps that id. After the insert, the matching pending record is removed under the
    * translation table's name. isTemplate forces the template NATE id.
    */
   protected static NwDbInsertResult insertRecord(NwContext ctx, Document insertDoc, boolean committingToLive,
                                                  BdmProcessor baseTableBdm, boolean isTemplate) throws NwException
   {
      NwDbInsertStatementLowLevelBuilder insert = new NwDbInsertStatementLowLevelBuilder(ctx,
         GlobalizationUtils.getTranslationTableEntry(baseTableBdm), insertDoc);
      if (committingToLive)
         insert.setNwId(insertDoc.getString(NW_ID));
      if (isTemplate)
         insert.setNateId(NateRecordType.TEMPLATE_NATE_ID);
      NwDbInsertResult insertResult;
      // The connection type comes from a separate resolver call than the entry above, so the three
      // resolvers must map a table the same way or the write goes to a mismatched store.
      try (
         NwDbConnection conn = NwDbConnection
            .getConnection(ctx, GlobalizationUtils.getTranslationTableType(baseTableBdm), ctx.getZoneData());
      )
      {
         // The connection is closed as soon as the insert returns; removeFromPending below runs
         // outside it.
         insertResult = insert.build().execute(conn);
      }
      // Despite the variable name, this can be any of the three translation table names.
      String tenantTranslationTableString = GlobalizationUtils.getTranslationTableString(baseTableBdm);
      if (committingToLive)
      {
         // The pending record is identified by the nwId the insert returned, with insertDoc as its
         // data.
         NateRecord nateRec = new NateRecord.Builder().table(tenantTranslationTableString).dataDocument(insertDoc)
            .nwId(insertResult.getNwId()).build();
         // The processor is created for the translation table itself, not for baseTableBdm.
         BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, tenantTranslationTableString);
         NateContainerImpl.removeFromPending(ctx, bdm, tenantTranslationTableString, nateRec);
      }
      return insertResult;
   }

   /**
    * Wraps the field's value in the chameleon shape. The screen, test and stored values are all
    * the same string. Format and type-ahead name are stored as explicit nulls, and the lookup and
    * number flags are always false. dataItemType is stored as its toString text.
    */
   protected static Document buildTranslationValueChameleonDocument(TranslatableField translatableField)
   {
      Document result = new Document();
      result.put(DATA_ITEM_NAME, translatableField.getTranslationBaseTableField());
      result.put(DATA_ITEM_SCREEN_VALUE, translatableField.getTranslationValue());
      result.put(DATA_ITEM_TEST_VALUE, translatableField.getTranslationValue());
      result.put(DATA_ITEM_VALUE, translatableField.getTranslationValue());
      result.put(DATA_ITEM_TYPE, translatableField.getDataItemType().toString());
      result.put(FIELD_FORMAT, null);
      result.put(TYPE_AHEAD_FIELD_NAME, null);
      result.put(IS_LOOKUP, false);
      result.put(NUMBER_COMMA_SEPARATED, false);
      result.put(NUMBER_PERCENT, false);
      return result;
   }

   /**
    * Finds a translation by id and language in the tenant translation table only, whatever table
    * the translation belongs to. Paging limits the read to one row, so if several match only the
    * first is returned. Returns null when nothing matches.
    */
   protected static Document queryForTranslation(NwContext nwCtx, String translationId, String language) throws NwException
   {
      try (
         NwDbConnection conn = NwDbConnection
            .getConnection(nwCtx, TENANT_TRANSLATION_TABLE_TYPE, nwCtx.getZoneData());
         NwDbQueryResultSet query = new NwDbQueryStatementLowLevelBuilder(nwCtx, TENANT_TRANSLATION_TABLE_ENTRY)
            .setFilterCriteria(
               new Document("$and", List.of(new Document(TRANSLATION_ID, translationId),
                  new Document(TRANSLATION_LANGUAGE, language)))).setFieldTypeMap(TENANT_TRANSLATION_FTM)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(conn);
      )
      {
         if (query.hasNext())
            return query.next();
      }
      return null;
   }

   /**
    * Passes every translation of one base record to the callback, in the order the result set
    * yields them. Built-in tenancy is switched off, and the filter instead pins nwTenantStripe to
    * the context's tenant. Stream mode avoids loading all rows at once. An exception thrown by the
    * callback stops the loop and propagates after the result set and connection are closed.
    */
   public static void streamAllTranslations(NwContext nwCtx, String baseTable, String baseTableId,
                                            Consumer<Document> callback) throws NwException
   {
      final BdmProcessor baseTableBdm = BdmProcessor.createBdmProcessor(nwCtx, baseTable);
      Document filter = new Document().append("nwTenantStripe", nwCtx.getTenant()).append(TRANSLATION_BASE_TABLE, baseTable)
            .append(GlobalizationUtils.TRANSLATION_BASE_TABLE_NWID, baseTableId);
      try (
         NwDbConnection conn = NwDbConnection.getConnection(nwCtx, getTranslationTableType(baseTableBdm));
         NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx, getTranslationTableEntry(baseTableBdm))
            .setSkipTenancy(true).setStreamMode(true).setFieldTypeMap(GlobalizationUtils.TENANT_TRANSLATION_FTM)
            .setFilterCriteria(filter).build().execute(conn);
      )
      {
         while (result.hasNext())
            callback.accept(result.next());
      }
   }

   /**
    * The name test comes before the type tests, so a DocAuthoredContent table goes to its own
    * translation table whatever its BdmType. For example, a main table named "docauthoredcontent"
    * of type TENANTCORE resolves to DocAuthoredContentTranslation, not TenantCoreTranslationTable.
    * A non-main table is reported by its table type; an unsupported one by its BDM type.
    */
   public static NwDbTableTypeEntry getTranslationTableEntry(BdmProcessor bdm) throws NwException
   {
      if (!bdm.getIsMain())
         throw new NwSysBusinessDataGlobalizationException(
            NwSysBusinessDataGlobalizationException.ErrorCode.INVALID_TABLE_TYPE_FOR_TRANSLATION,
            bdm.getTableType().toString());
      else if (StringUtils.equalsIgnoreCase(bdm.getbdmName(), DOC_AUTHORED_CONTENT))
         return DOC_AUTHORED_CONTENT_TRANSLATION_TABLE_ENTRY;
      else if (bdm.getBdmType().equals(BdmType.TENANT))
         return TENANT_TRANSLATION_TABLE_ENTRY;
      else if (bdm.getBdmType().equals(BdmType.TENANTCORE) || bdm.getBdmType().equals(BdmType.TENANTCOREADMIN))
         return TENANT_CORE_TRANSLATION_TABLE_ENTRY;
      else
         throw new NwSysBusinessDataGlobalizationException(
            NwSysBusinessDataGlobalizationException.ErrorCode.TRANSLATION_TABLE_TYPE_NOT_SUPPORTED,
            bdm.getBdmType().toString());
   }

   /**
    * Same branch order and errors as getTranslationTableEntry, returning the BdmType used to open
    * connections. insertRecord and the query helpers call both, so the two must stay in step.
    */
   public static BdmType getTranslationTableType(BdmProcessor bdm) throws NwException
   {
      if (!bdm.getIsMain())
         throw new NwSysBusinessDataGlobalizationException(
            NwSysBusinessDataGlobalizationException.ErrorCode.INVALID_TABLE_TYPE_FOR_TRANSLATION,
            bdm.getTableType().toString());
      else if (StringUtils.equalsIgnoreCase(bdm.getbdmName(), DOC_AUTHORED_CONTENT))
         return DOC_AUTHORED_CONTENT_TRANSLATION_TYPE;
      else if (bdm.getBdmType().equals(BdmType.TENANT))
         return TENANT_TRANSLATION_TABLE_TYPE;
      else if (bdm.getBdmType().equals(BdmType.TENANTCORE) || bdm.getBdmType().equals(BdmType.TENANTCOREADMIN))
         return TENANT_CORE_TRANSLATION_TABLE_TYPE;
      else
         throw new NwSysBusinessDataGlobalizationException(
            NwSysBusinessDataGlobalizationException.ErrorCode.TRANSLATION_TABLE_TYPE_NOT_SUPPORTED,
            bdm.getBdmType().toString());
   }

   /**
    * Same branch order and errors again, returning the table name. insertRecord uses it to label
    * the pending NateRecord and to build that table's processor.
    */
   public static String getTranslationTableString(BdmProcessor bdm) throws NwException
   {
      if (!bdm.getIsMain())
         throw new NwSysBusinessDataGlobalizationException(
            NwSysBusinessDataGlobalizationException.ErrorCode.INVALID_TABLE_TYPE_FOR_TRANSLATION,
            bdm.getTableType().toString());
      else if (StringUtils.equalsIgnoreCase(bdm.getbdmName(), DOC_AUTHORED_CONTENT))
         return DOC_AUTHORED_CONTENT_TRANSLATION_STRING;
      else if (bdm.getBdmType().equals(BdmType.TENANT))
         return TENANT_TRANSLATION_TABLE_STRING;
      else if (bdm.getBdmType().equals(BdmType.TENANTCORE) || bdm.getBdmType().equals(BdmType.TENANTCOREADMIN))
         return TENANT_CORE_TRANSLATION_TABLE_STRING;
      else
         throw new NwSysBusinessDataGlobalizationException(
            NwSysBusinessDataGlobalizationException.ErrorCode.TRANSLATION_TABLE_TYPE_NOT_SUPPORTED,
            bdm.getBdmType().toString());
   }

   /**
    * Builds the processor from a table name and applies the same rules as the processor overload.
    */
   public static NwDbTableTypeEntry getTranslationTableEntry(NwContext nwCtx, String tableName) throws NwException
   {
      BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
      return getTranslationTableEntry(bdm);
   }

   /**
    * Reads exactly one translation record matching filterCriteria, throwing
    * TRANSLATION_RECORD_DOES_NOT_EXIST instead of returning null, unlike queryForTranslation. In
    * template mode the caller's filter is modified in place, and the error message shows the
    * filter including the added NATE-id clause.
    */
   static Document getTranslationTableRecord(NwContext ctx, Document filterCriteria, BdmProcessor baseTableBdm,
                                             boolean isTemplateMode)
      throws NwException
   {
      NwDbQueryStatementLowLevelBuilder builder = new NwDbQueryStatementLowLevelBuilder(ctx, getTranslationTableEntry(
         baseTableBdm)).setFieldTypeMap(TENANT_TRANSLATION_FTM).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);
      if (isTemplateMode)
      {
         // Template mode bypasses NATE processing and restricts rows to the live and template NATE
         // ids, plus the current container's id when the context has one. That gives a list of two
         // or three ids, which the initial capacity of 3 covers.
         builder.setSkipNateProcessing(true);
         List<String> nateIds = new ArrayList<>(3);
         nateIds.add(NateRecordType.LIVE_NATE_ID);
         nateIds.add(NateRecordType.TEMPLATE_NATE_ID);
         if (ctx.hasNateContainer())
            nateIds.add(ctx.getNateId());
         // put replaces any nwNateId condition the caller already placed in the filter.
         filterCriteria.put("nwNateId", new Document("$in", nateIds));
      }
      builder.setFilterCriteria(filterCriteria);
      try (
         NwDbConnection connection = NwDbConnection.getConnection(ctx, getTranslationTableType(baseTableBdm));
         NwDbQueryResultSet resultSet = builder.build().execute(connection);
      )
      {
         if (resultSet.hasNext())
            return resultSet.next();
         else
            throw new NwSysBusinessDataGlobalizationException(
               NwSysBusinessDataGlobalizationException.ErrorCode.TRANSLATION_RECORD_DOES_NOT_EXIST,
               filterCriteria.toJson());
      }
   }
}
