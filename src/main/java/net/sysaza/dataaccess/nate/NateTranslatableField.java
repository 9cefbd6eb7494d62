/*
 * Adds a NATE record disposition to TranslatableField and checks it before building the
 * post-mutate data document. The disposition is stored by setDisposition and read by
 * buildPostMutateDataDoc, so setDisposition must run first when validation is on. Only after both
 * checks pass is the document built by the superclass.
 */
package net.sysaza.dataaccess.nate;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.data.NwDataEnabled;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@NwDataEnabled

class NateTranslatableField extends TranslatableField {

  /**
   * Stays null until setDisposition is called; the no-argument constructor does not set it.
   */
  NateDisposition disposition;

  public NateTranslatableField() { }

  public NateTranslatableField(String oldTranslationId, String newTranslationId, String sourceTranslationId, String translationBaseTable, String translationBaseTableNwId, String translationBaseTableField, String translationValue, String translationSourceLanguage, GlobalizationUtils.GlobalizationOperation operation,
      String version, DataItemType dataItemType) throws NwSysBusinessDataGlobalizationException {
    super(oldTranslationId, newTranslationId, sourceTranslationId, translationBaseTable, translationBaseTableNwId, translationBaseTableField, translationValue, translationSourceLanguage, operation,
        version, dataItemType);
  }

  @Override
  protected void setDisposition(NateDisposition disposition) {
    this.disposition = disposition;
  }

  @Override
  protected Document buildPostMutateDataDoc(boolean validateParameters) throws NwSysBusinessDataGlobalizationException {
    // Validation needs a disposition for every operation except NO_CHANGE; with validateParameters
    // false, a null disposition is let through.
    if (validateParameters && getOperation() != GlobalizationUtils.GlobalizationOperation.NO_CHANGE) {
      if (disposition == null) {
        throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.DISPOSITION_IS_NULL);
      }
    }

    // An UPDATED disposition also needs a non-empty version when validating; other dispositions
    // skip this version check.
    if(disposition == NateDisposition.UPDATED) {
      if(validateParameters && StringUtils.isEmpty(version)) {
        throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.VERSION_IS_EMPTY);
      }
    }

    return super.buildPostMutateDataDoc(validateParameters);
  }
}
