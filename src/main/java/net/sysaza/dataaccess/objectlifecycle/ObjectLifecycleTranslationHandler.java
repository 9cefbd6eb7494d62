/*
 * Prepares translation sub-documents for insert: each listed field's document is deep-copied
 * through JSON, marked Changed and stripped of TranslationId, then the data document is set back
 * on the record.
 */
package net.sysaza.dataaccess.objectlifecycle;

import net.sysaza.dataaccess.nate.NateRecord;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ObjectLifecycleTranslationHandler {

  /**
   * Only static helpers are offered; calling the constructor, even through reflection, throws.
   */
  private ObjectLifecycleTranslationHandler() {
    throw new AssertionError("Class not instantiable.");
  }

  public static void prepareRecordForInsert(Iterable<String> translatableFields,
      NateRecord record) {
    if (record == null) {
      return;
    }
    Document dataDoc = record.getDataDocument();

    // A listed field missing from the data document gets null from getDocument, so it is stored
    // back with a null value.
    for (String translatableField : translatableFields) {
      Document translation = dataDoc.getDocument(translatableField);

      dataDoc.put(translatableField, prepareTranslationForInsert(translation));
    }
    record.setDataDocument(dataDoc);
  }

  public static @Nullable Document prepareTranslationForInsert(@Nullable Document translation) {
    if (translation == null) {
      return null;
    }
    // The JSON round trip makes a separate copy, so the caller's translation document is left
    // unchanged.
    Document toPrepare = Document.parse(translation.toJson());
    toPrepare.put("Changed", true);
    toPrepare.remove("TranslationId");
    return toPrepare;
  }

}
