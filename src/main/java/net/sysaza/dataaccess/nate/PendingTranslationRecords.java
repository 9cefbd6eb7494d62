/*
 * Groups the documents of one pending translation: a single parent document, decoded once into a
 * PendingTranslationField, and any number of child documents kept in the order they are added. The
 * two entry builders read only the parent's decoded fields. The first blanks the value for a
 * deleted parent. The second always keeps the value and adds the base version.
 */
package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

class PendingTranslationRecords {
  List<Document> childRecordList = new ArrayList<>();
  Document parentRecordDoc;
  PendingTranslationField parentRecordField;

  public PendingTranslationRecords() {
  }

  /**
   * May be set only once: a second call throws SET_PARENT_DOC_CALLED_TWICE, so the field decoded
   * from the first document is never replaced. Every getter that reads parentRecordField relies on
   * this having been called first.
   */
  public void setParentRecordDoc(Document parentRecordDoc)
      throws NwSysDataUtilsException, NwSysBusinessDataGlobalizationException {
    if (this.parentRecordDoc != null) {
      throw new NwSysBusinessDataGlobalizationException(
          NwSysBusinessDataGlobalizationException.ErrorCode.SET_PARENT_DOC_CALLED_TWICE);
    }
    this.parentRecordDoc = parentRecordDoc;
    this.parentRecordField =
        NwDataUtils.documentToObject(PendingTranslationField.class, parentRecordDoc);
  }

  public void addToChildRecordList(Document childRecord) {
    this.childRecordList.add(childRecord);
  }

  public String getBaseTableField() {
    return this.parentRecordField.getField();
  }

  public String getTranslationId() {
    return this.parentRecordField.getTranslationId();
  }

  public String getDisposition() {
    return this.parentRecordField.getDisposition();
  }

  public List<Document> getChildRecordList() {
    return childRecordList;
  }

  public Document getParentRecordDoc() {
    return parentRecordDoc;
  }

  public PendingTranslationField getParentRecordField() {
    return parentRecordField;
  }

  public Document buildTranslatableTextDataDocEntry() {
    Document result = new Document();
    // A parent whose disposition is DELETED gives a null TranslationValue; any other disposition,
    // including a null one, gives the field's text value.
    if (StringUtils.equals(getDisposition(), NateDisposition.DELETED.toString())) {
      result.put("TranslationValue", null);
    } else {
      result.put("TranslationValue", parentRecordField.getValue());
    }
    result.put("TranslationDirty", parentRecordField.isDirty());
    result.put("TranslationId", parentRecordField.getTranslationId());
    result.put("TranslationLanguage", parentRecordField.getLanguage());
    // Changed always starts as false in a freshly built entry.
    result.put("Changed", false);

    return result;
  }

  public Document buildTranslatableTextDataDocEntryPostMutation() throws NwSysBusinessDataGlobalizationException {
    Document result = new Document();
    result.put("TranslationValue", parentRecordField.getValue());
    result.put("TranslationDirty", parentRecordField.isDirty());
    result.put("TranslationId", parentRecordField.getTranslationId());
    result.put("TranslationLanguage", parentRecordField.getLanguage());
    // Throws if the parent has no base version, so unlike the builder above this one needs
    // nwBaseVersion in the parent document.
    result.put("version", parentRecordField.getBaseVersion());
    result.put("Changed", false);

    return result;
  }
}
