package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.nate.FetchTranslationField;
import net.sysaza.dataaccess.nate.GlobalizationUtils;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NwSysBusinessDataGlobalizationException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class TranslatableTextProcessor {

  /**
   * Replaces the translation ids of the translatable fields in the data document with their translation objects.
   *
   * @param nwCtx           Application Context
   * @param bdm             table (or join) of the data document
   * @param dataDoc         data document to expand
   * @param isTemplateFetch true if template records are fetched
   * @throws NwException if the translations cannot be read
   */
  public static void expandGlobalizationInfo(final NwContext nwCtx, BdmProcessor bdm, Document dataDoc, boolean isTemplateFetch) throws NwException {
    // Create a list of tables if we're a join, otherwise use the current table.
    List<String> tableList = new ArrayList<>(bdm.isJoin() ? bdm.getJoinTables() : Arrays.asList(bdm.getbdmName()));

    // Counts the tables already handled. The first table in the list uses plain field names and
    // the later ones use "table$field".
    int count = 0;
    List<String> translationIds = new ArrayList<>();
    // Iterate over each table
    for (String table : tableList) {
      BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(nwCtx, table);
      // Get any list of translatable text fields
      Set<DataDictBuilder> translatableTextDataItems = tableBdm.getTranslatableFields();
      for (DataDictBuilder ddItem : translatableTextDataItems) {
        String keyName = StringUtils.EMPTY;
        // Add table name for join fields
        if (count == 0) {
          // don't prepend table name for first table
          keyName = ddItem.getName();
        } else {
          // For example, field Name of join table Item is read from the record under "Item$Name".
          keyName = table + "$" + ddItem.getName();
        }
        // Grab the translation ID from that record
        String translationId = dataDoc.getString(keyName);
        // Some of these may not have a translation ID (NULL)
        if (!StringUtils.isEmpty(translationId)) {
          // Ids from all tables are gathered so that a single query fetches them all.
          translationIds.add(translationId);
        }
      }
      count++;
    }

    buildDataDocWithTranslationInfo(nwCtx, bdm, translationIds, dataDoc, isTemplateFetch);
  }

  /**
   * Reads the translation records for the given ids and puts them into the data document.
   *
   * @param nwCtx          Application Context
   * @param bdm            table (or join) of the data document
   * @param translationIds translation ids to read
   * @param dataDoc        data document to fill
   * @param isTemplate     true if template records are fetched
   * @throws NwException if the translations cannot be read
   */
  private static void buildDataDocWithTranslationInfo(NwContext nwCtx,
                                                      BdmProcessor bdm,
                                                      List<String> translationIds,
                                                      Document dataDoc,
                                                      boolean isTemplate) throws NwException {
    // Nothing to look up, so no connection is opened and the document is left as it is.
    if (translationIds == null || translationIds.isEmpty()) {
      return;
    }

    BdmProcessor fetchBdm = bdm;
    if (bdm.isJoin()) {
      // Globalization only needs the primary join table
      fetchBdm = BdmProcessor.createBdmProcessor(nwCtx, bdm.getPrimaryJoinTable());
    }

    // Grab the translation ID with the provided list
    Document filterCriteria = new Document();
    // One query for all ids in the context language; ids with no row for that language are left as
    // raw ids in the document.
    filterCriteria.put("TranslationId", new Document("$in", translationIds));
    filterCriteria.put("TranslationLanguage", nwCtx.getLanguageTag());

    NwDbQueryStatementLowLevelBuilder queryBuilder =
        new NwDbQueryStatementLowLevelBuilder(nwCtx, GlobalizationUtils.getTranslationTableEntry(fetchBdm))
            .setFilterCriteria(filterCriteria)
            .setFieldTypeMap(TRANSLATION_TABLE_FIELD_TYPE_MAP)
            .setStreamMode(true);

    // Template records are read with the template record type, whether the caller asks for it or
    // the document's nwNateId marks it as a template.
    if (isTemplate || StringUtils.equalsIgnoreCase(dataDoc.getString("nwNateId"), NateRecordType.TEMPLATE_NATE_ID)) {
      queryBuilder.setNateRecordTypeId(NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID);
    }

    try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, GlobalizationUtils.getTranslationTableType(fetchBdm));
         final NwDbQueryResultSet resultSet =
             queryBuilder
                 .build()
                 .execute(connection)) {

      while (resultSet.hasNext()) {
        Document translationRecord = resultSet.next();
        FetchTranslationField translatableField = NwDataUtils.documentToObject(FetchTranslationField.class, translationRecord);
        Document translationObject = NwDataUtils.objectToDocument(translatableField);
        cleanUpTranslationObject(translationObject, translatableField);
        // The field name is what we key off of
        if (bdm.isJoin() && !StringUtils.equals(bdm.getJoinTables().get(0), translatableField.getTable())) {
          // Need to build a unique name for the field name if it's in a join
          dataDoc.put(translatableField.getTable() + "$" + translatableField.getField(), translationObject);
        } else {
          dataDoc.put(translatableField.getField(), translationObject);
        }
      }
    }
  }

  /**
   * Strips internal fields from a translation object and sets its value and version.
   *
   * @param translationObject translation object to clean up
   * @param translatableField translation record the object was built from
   */
  static void cleanUpTranslationObject(final Document translationObject, FetchTranslationField translatableField) {
    // A null object is left as null; translatableField is not read in that case.
    if (translationObject == null) {
      return;
    }
    translationObject.remove("TranslationBaseTableField");
    translationObject.remove("TranslationBaseTable");
    translationObject.put("TranslationValue", translatableField.getValue());

    // The version is copied from nwLastModifiedDate before that field is removed, so this order
    // must be kept.
    translationObject.put("version", translationObject.getString("nwLastModifiedDate"));
    translationObject.remove("nwLastModifiedDate");
    translationObject.remove("TranslationValueCham");
    translationObject.remove("TranslationBaseTableNwId");
  }

  /* Globalized field related methods --> Start */

  /**
   * Reads the translation record for the given translation id in the context language.
   *
   * @param nwCtx               Application Context
   * @param translationIdObject translation id
   * @param baseTableBdm        table owning the translatable field
   * @return the translation object, or null if no translation id is given
   * @throws NwException if no translation record exists or the query fails
   */
  public static Object getTranslationObjectForRelatedField(NwContext nwCtx, final Object translationIdObject, final BdmProcessor baseTableBdm)
      throws NwException {
    if (!(translationIdObject instanceof String) || StringUtils.isEmpty((String) translationIdObject)) {
      return null;
    }
    String translationId = (String) translationIdObject;

    Document filterCriteria = new Document();
    filterCriteria.put("TranslationId", translationId);
    filterCriteria.put("TranslationLanguage", nwCtx.getLanguageTag());
    try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, GlobalizationUtils.getTranslationTableType(baseTableBdm));
         final NwDbQueryResultSet resultSet =
             new NwDbQueryStatementLowLevelBuilder(nwCtx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm))
                 .setFilterCriteria(filterCriteria)
                 .setFieldTypeMap(TRANSLATION_TABLE_FIELD_TYPE_MAP)
                 .setStreamMode(true)
                 .build()
                 .execute(connection)) {

      if (resultSet.hasNext()) {
        final Document translationRecord = resultSet.next();
        FetchTranslationField translatableField = NwDataUtils.documentToObject(FetchTranslationField.class, translationRecord);
        final Document translationObject = NwDataUtils.objectToDocument(translatableField);
        // Unlike cleanUpTranslationObject, this read keeps TranslationValueCham and
        // TranslationBaseTableNwId and does not set a version.
        translationObject.put("TranslationValue", translatableField.getValue());
        translationObject.remove("TranslationBaseTableField");
        translationObject.remove("TranslationBaseTable");
        translationObject.remove("nwLastModifiedDate");
        return translationObject;
      }
      throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.NO_TRANSLATION_RECORD, translationId);

    }
  }

  /* Globalized field related methods --> End */

  static final Map<String, NwDataFieldType> TRANSLATION_TABLE_FIELD_TYPE_MAP =
      Map.of("TranslationId", NwDataFieldType.ID,
          "TranslationLanguage", NwDataFieldType.TEXT
      );

  private TranslatableTextProcessor() {
    // all static
  }
}
