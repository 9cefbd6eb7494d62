/*
 * Turns the translatable fields of one data record into TranslatableField entries and hands them
 * to a subclass, which builds the GlobalizationMutationOperation. Callers set the record document,
 * its nwId and the BdmProcessor through the chained setters, then call build. For each
 * translatable field that the BdmProcessor reports, build reads the nested document in the record.
 * The Changed and Assigned flags in it pick an insert, update, assign or no-change path.
 * Subclasses supply how each field is represented (createTranslatableField) and how the list
 * becomes an operation (buildGlobalizationMutationOperation).
 */
package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.exceptions.NwSysContextException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

abstract class GlobalizationAbstractBuilder {

  /**
   * Builder state filled by the setters and read by build and the helpers below; nothing here
   * resets it, so a reused builder keeps earlier values unless they are set again.
   */
  private Document dataDoc;
  private String nwId;
  private BdmProcessor bdm;
  /**
   * Stays false unless setIsTemplate is called, and is only passed on to
   * buildGlobalizationMutationOperation.
   */
  private boolean isTemplate;

  /**
   * Each setter returns this so calls chain; the declared return type is the abstract base, so a
   * chain can reach only members declared here.
   */
  public GlobalizationAbstractBuilder setDataDoc(Document dataDoc) {
    this.dataDoc = dataDoc;
    return this;
  }

  public GlobalizationAbstractBuilder setNwId(String nwId) {
    this.nwId = nwId;
    return this;
  }

  public GlobalizationAbstractBuilder setBdm(BdmProcessor bdm) {
    this.bdm = bdm;
    return this;
  }

  public GlobalizationAbstractBuilder setIsTemplate(boolean isTemplate) {
    this.isTemplate = isTemplate;
    return this;
  }

  /**
   * Checks its inputs, collects one TranslatableField per translatable field present in the
   * record, then lets the subclass wrap the list; any exception from a helper aborts the whole
   * build, and entries already collected are dropped.
   */
  public GlobalizationMutationOperation build(final NwContext nwCtx)
      throws NwSysContextException, NwSysBusinessDataGlobalizationException {

    Objects.requireNonNull(nwCtx, "nwCtx is null in GlobalizationAbstractBuilder.Builder");
    Objects.requireNonNull(dataDoc, "DataDoc is null in GlobalizationAbstractBuilder.Builder");
    Objects.requireNonNull(bdm, "bdm is null in GlobalizationAbstractBuilder.Builder");

    // isEmpty rejects both null and an empty string, and raises a business exception rather than
    // the NullPointerException of the three checks above.
    if (StringUtils.isEmpty(nwId)) {
      throw new NwSysBusinessDataGlobalizationException(
          NwSysBusinessDataGlobalizationException.ErrorCode.NWID_EMPTY_BUILDER);
    }

    List<TranslatableField> translatableFieldList = buildTranslatableFieldsList(nwCtx);

    return buildGlobalizationMutationOperation(translatableFieldList, isTemplate);
  }

  @SuppressWarnings("squid:S3776")
  protected List<TranslatableField> buildTranslatableFieldsList(final NwContext nwCtx)
      throws NwSysContextException, NwSysBusinessDataGlobalizationException {

    Set<DataDictBuilder> translatableDataItems = bdm.getTranslatableFields();

    List<TranslatableField> translatableFieldList = new ArrayList<>();
    for (DataDictBuilder translatableDataItem : translatableDataItems) {
      // A field missing from dataDoc gives null and is skipped below, so only fields present in
      // the record yield an entry.
      Object translationObject = dataDoc.get(translatableDataItem.getName());

      // A present value that is not a nested Document, for example a plain string, stops the build
      // for the whole record.
      if (translationObject != null && translationObject instanceof Document == false) {
        throw new NwSysBusinessDataGlobalizationException(
            NwSysBusinessDataGlobalizationException.ErrorCode.TRANS_TEXT_NOT_DOCUMENT);
      }
      Document translationDocument = (Document) translationObject;

      if (translationDocument != null) {
        // Changed is tested before Assigned, so a document with both flags true takes the changed
        // path; a missing flag counts as false.
        if (translationDocument.getBoolean("Changed", Boolean.FALSE)) {
          addChangedTranslationFieldToList(nwCtx, translationDocument, translatableFieldList,
              translatableDataItem);

        } else if (translationDocument.getBoolean("Assigned", Boolean.FALSE)) {
          addAssignTranslationFieldToList(nwCtx, translationDocument, translatableFieldList,
              translatableDataItem);

        } else {

          // Neither flag set: the field is still listed, as NO_CHANGE, so the subclass sees every
          // translatable field present in the record.
          addNoChangeTranslationFieldToList(nwCtx, translationDocument, translatableFieldList,
              translatableDataItem);
        }
      }
    }
    return translatableFieldList;
  }

  @SuppressWarnings("squid:S3776")
  private void addChangedTranslationFieldToList(final NwContext nwCtx,
      Document translationDocument, List<TranslatableField> translatableFieldList,
      DataDictBuilder translatableDataItem)
      throws NwSysBusinessDataGlobalizationException, NwSysContextException {

    // A missing or empty TranslationId means no translation exists yet, which makes this an
    // INSERT; otherwise it is an UPDATE of the existing id.
    String translationId = translationDocument.getString("TranslationId");

    if (StringUtils.isEmpty(translationId)) {
      // An insert needs text, so an empty TranslationValue fails here instead of creating an empty
      // translation.
      if (StringUtils.isEmpty(translationDocument.getString("TranslationValue"))) {

        throw new NwSysBusinessDataGlobalizationException(
            NwSysBusinessDataGlobalizationException.ErrorCode.TRANSLATION_VALUE_IS_EMPTY);
      } else {

        translatableFieldList.add(
            createTranslatableField(null, UUID.randomUUID().toString(),
                null, bdm.getbdmName(), nwId, translatableDataItem.getName(),
                translationDocument.getString("TranslationValue"),
                nwCtx.getLanguageTag(), GlobalizationUtils.GlobalizationOperation.INSERT, null,
                translatableDataItem.getDataItemType()));
      }
    } else {

      // For an update a new id is drawn only when text is supplied; for example, TranslationId "a"
      // with TranslationValue "" gives UPDATE with old id "a", new id null, and the value and
      // version from the document.
      String newTranslationId = null;
      if (!StringUtils.isEmpty(translationDocument.getString("TranslationValue"))) {
        newTranslationId = UUID.randomUUID().toString();
      }

      TranslatableField translatableField = createTranslatableField(translationId, newTranslationId,
          null, bdm.getbdmName(), nwId, translatableDataItem.getName(),
          translationDocument.getString("TranslationValue"),
          nwCtx.getLanguageTag(), GlobalizationUtils.GlobalizationOperation.UPDATE,
          translationDocument.getString("version"), translatableDataItem.getDataItemType());

      translatableFieldList.add(translatableField);
    }
  }

  private void addAssignTranslationFieldToList(final NwContext nwCtx,
      Document translationDocument, List<TranslatableField> translatableFieldList,
      DataDictBuilder translatableDataItem)
      throws NwSysContextException, NwSysBusinessDataGlobalizationException {

    String translationId = translationDocument.getString("TranslationId");
    // The assigned source id is passed through as given, and unlike the changed path, the value is
    // not checked for emptiness.
    String sourceTranslationId = translationDocument
        .getString("TranslationSourceTranslationId");

    // No existing id gives ASSIGNED_INSERT with no version; an existing id gives ASSIGNED_UPDATE
    // with the stored version. Both get a fresh random id.
    if (StringUtils.isEmpty(translationId)) {
      translatableFieldList.add(
          createTranslatableField(null, UUID.randomUUID().toString(),
              sourceTranslationId, bdm.getbdmName(), nwId, translatableDataItem.getName(),
              translationDocument.getString("TranslationValue"),
              nwCtx.getLanguageTag(), GlobalizationUtils.GlobalizationOperation.ASSIGNED_INSERT,
              null, translatableDataItem.getDataItemType()));
    } else {
      translatableFieldList.add(
          createTranslatableField(translationId, UUID.randomUUID().toString(),
              sourceTranslationId, bdm.getbdmName(), nwId, translatableDataItem.getName(),
              translationDocument.getString("TranslationValue"),
              nwCtx.getLanguageTag(), GlobalizationUtils.GlobalizationOperation.ASSIGNED_UPDATE,
              translationDocument.getString("version"), translatableDataItem.getDataItemType()));
    }
  }

  private void addNoChangeTranslationFieldToList(final NwContext nwCtx,
      Document translationDocument, List<TranslatableField> translatableFieldList,
      DataDictBuilder translatableDataItem)
      throws NwSysContextException, NwSysBusinessDataGlobalizationException {
    // The stored TranslationId is passed as both the old and the new id, so the translation keeps
    // its identity; the version is passed through as well.
    TranslatableField translatableField = createTranslatableField(
        translationDocument.getString("TranslationId"),
        translationDocument.getString("TranslationId"), null,
        bdm.getbdmName(), nwId, translatableDataItem.getName(),
        translationDocument.getString("TranslationValue"), nwCtx.getLanguageTag(),
        GlobalizationUtils.GlobalizationOperation.NO_CHANGE,
        translationDocument.getString("version"), translatableDataItem.getDataItemType());
    translatableFieldList.add(translatableField);
  }

  /**
   * Subclass hook that builds one entry. The helpers pass a null translationId for inserts, a null
   * version for inserts, and a null sourceTranslationId outside the assign path.
   */
  protected abstract TranslatableField createTranslatableField(String translationId,
      String newTranslationId, String sourceTranslationId, String bdmName, String nwId,
      String dataItemName, String translationValue, String languageTag,
      GlobalizationUtils.GlobalizationOperation globalizationOperation,
      String version, DataItemType dataItemType) throws NwSysBusinessDataGlobalizationException;

  /**
   * Subclass hook that turns the collected entries, possibly an empty list, into the final
   * operation; isTemplate is passed unchanged from the builder.
   */
  protected abstract GlobalizationMutationOperation buildGlobalizationMutationOperation(
      List<TranslatableField> translatableFields, boolean isTemplate);
}
