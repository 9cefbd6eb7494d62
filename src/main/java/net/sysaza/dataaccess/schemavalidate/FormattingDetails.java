/*
 * Holds the formatting settings of a data item as an immutable record and builds shared,
 * deduplicated instances from a schema document. ofInterned reads thirteen string entries and two
 * integer entries, then passes the new record through a static pool, so that equal settings
 * resolve to the instance the pool returns.
 */
package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.utilities.InternPool;
import net.sysaza.utilities.NwDocumentUtils;

import org.bson.Document;

/**
 * Defines formatting-related details of a data item.
 */
public record FormattingDetails(
  String displaySize,
  String swapFieldDisplay,
  String listRowMaxHeight,
  String durationLowestPrecision,
  String durationHighestPrecision,
  String associatedProfileGroup,
  String fieldFormat,
  String multiSegmentFormatField,
  String multiSegmentConcatenatedField,
  String pictureBorder,
  String pictureBackground,
  String pictureCorners,
  String picturePlaceholder,
  Integer durationDecimalPrecision,
  Integer textLines
) {

  /**
   * Shared by every call to ofInterned; pool matching relies on the record's generated equals and
   * hashCode, which compare all fifteen components.
   */
  private static final InternPool<FormattingDetails> INTERN_POOL = new InternPool<>();

  static FormattingDetails ofInterned(Document doc) {
    // Document keys do not always match component names: swapFieldDisplay comes from
    // ReversePSFieldDisplayValues. A missing integer entry becomes null.
    return new FormattingDetails(
      NwDocumentUtils.internDocString(doc, "DisplaySize"),
      NwDocumentUtils.internDocString(doc, "ReversePSFieldDisplayValues"),
      NwDocumentUtils.internDocString(doc, "ListRowMaxHeight"),
      NwDocumentUtils.internDocString(doc, "DurationLowestPrecision"),
      NwDocumentUtils.internDocString(doc, "DurationHighestPrecision"),
      NwDocumentUtils.internDocString(doc, "AssociatedProfileGroup"),
      NwDocumentUtils.internDocString(doc, "FieldFormat"),
      NwDocumentUtils.internDocString(doc, "MultiSegmentFormatField"),
      NwDocumentUtils.internDocString(doc, "MultiSegmentConcatenatedField"),
      NwDocumentUtils.internDocString(doc, "PictureBorder"),
      NwDocumentUtils.internDocString(doc, "PictureBackground"),
      NwDocumentUtils.internDocString(doc, "PictureCorners"),
      NwDocumentUtils.internDocString(doc, "PicturePlaceholder"),
      doc.getInteger("DurationDecimalPrecision"),
      doc.getInteger("TextLines")
    ).intern();
  }

  private FormattingDetails intern() {
    return INTERN_POOL.intern(this);
  }
}
