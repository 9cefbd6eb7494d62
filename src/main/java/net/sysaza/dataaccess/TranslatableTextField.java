package net.sysaza.dataaccess;

import net.sysaza.dataaccess.nate.FetchTranslationField;
import net.sysaza.dataaccess.nate.GlobalizationUtils;
import net.sysaza.dataaccess.nate.NwSysBusinessDataGlobalizationException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Field whose value is the translation record referenced by a translation id.
 */
public class TranslatableTextField implements Field {

  private final String fieldName;
  private final String table;

  public TranslatableTextField(final String fieldName, final String table) {
    this.fieldName = fieldName;
    this.table = table;
  }

  @Override
  public Object getValue(final NwContext nwCtx, final Document jsonData) throws NwException {
    // A null record gives null without building the table processor.
    if (jsonData == null) {
      return null;
    }

    // The processor for the configured table, not the record's own table, chooses which
    // translation table is read.
    final BdmProcessor relatedTableBdm  = BdmProcessor.createBdmProcessor(nwCtx, table);

    return getTranslationObjectForRelatedField(nwCtx, jsonData.get(fieldName), relatedTableBdm);
  }

  @Override
  public String getKey() {
    return fieldName;
  }

  /**
   * Reads the translation record for the given translation id in the context language.
   *
   * @param nwCtx               Application Context
   * @param translationIdObject translation id
   * @param baseTableBdm        table owning the translatable field
   * @return the cleaned translation object, or null if no translation id is given
   * @throws NwException if no translation record exists or the query fails
   */
  private static Object getTranslationObjectForRelatedField(final NwContext nwCtx, final Object translationIdObject, final BdmProcessor baseTableBdm) throws NwException {
    // A value that is not a non-empty String, such as null or a number, means the field has no
    // translation and gives null rather than an error.
    if (!(translationIdObject instanceof String) || StringUtils.isEmpty((String) translationIdObject)) {
      return null;
    }
    String translationId = (String) translationIdObject;

    Document filterCriteria = new Document();
    filterCriteria.put("TranslationId", translationId);
    // Only the translation in the context language is matched, so a record with an id but no row
    // for this language raises NO_TRANSLATION_RECORD.
    filterCriteria.put("TranslationLanguage", nwCtx.getLanguageTag());
    try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, GlobalizationUtils.getTranslationTableType(baseTableBdm));
         final NwDbQueryResultSet resultSet =
             new NwDbQueryStatementLowLevelBuilder(nwCtx, GlobalizationUtils.getTranslationTableEntry(baseTableBdm))
                 .setFilterCriteria(filterCriteria)
                 .setFieldTypeMap(TranslatableTextProcessor.TRANSLATION_TABLE_FIELD_TYPE_MAP)
                 .setStreamMode(true)
                 .build()
                 .execute(connection)) {

      // Only the first matching row is used, and any further rows for the same id and language are
      // ignored.
      if (resultSet.hasNext()) {
        final Document translationRecord = resultSet.next();
        FetchTranslationField translatableField = NwDataUtils.documentToObject(FetchTranslationField.class, translationRecord);
        final Document translationObject = NwDataUtils.objectToDocument(translatableField);

        // Shares the processor's cleanup, so the version comes from nwLastModifiedDate, unlike the
        // processor's own single-record read.
        TranslatableTextProcessor.cleanUpTranslationObject(translationObject, translatableField);

        return translationObject;
      }
      throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.NO_TRANSLATION_RECORD, translationId);

    }
  }

  @Override
  public String getFieldName() {
    return getKey();
  }
}
