package net.sysaza.dataaccess.attachment;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public final class LegacyAttachmentDescriptor {

  @NwDataField(key = "FileName", altKey = "AttachmentName")
  private String attachmentName;

  @NwDataField(key = "Id", altKey = "AttachmentGroupId")
  private String owningId;

  @NwDataField(key = "Size", altKey = "AttachmentFileSize")
  private Integer fileSize;

  @NwDataField(key = "Description")
  private String description;

  @NwDataField(key = "User")
  private String user;

  @NwDataField(key = "Zone", altKey = "AttachmentZone")
  private String zone;

  @NwDataField(key = "Date", altKey = "AttachDate")
  private String date;

  @NwDataField(key = "AttachmentLanguageTag")
  private String languageTag;

  @NwDataField(key = "AttachmentType")
  private String attachmentType;

  @NwDataField(key = "AttachmentSubType")
  private String attachmentSubType;

  @NwDataField(key = "AttachmentMimeType")
  private String attachmentMime;

  @NwDataField(key = "AttachmentExternalLink")
  private String externalLink;

  /**
   * Creates a LegacyAttachmentDescriptor from a {@link AttachmentCrossReference}.
   *
   * @param crossReference the cross reference document
   * @return a non-null LegacyAttachmentDescriptor instance
   */
  public static LegacyAttachmentDescriptor fromCrossReference(
      @NonNull AttachmentCrossReference crossReference) {
    Document att = crossReference.toDoc();
    // Fills Description with an empty string only when the key is missing; a key present with a
    // null value stays as it is.
    att.putIfAbsent("Description", "");
    return fromDoc(att);
  }

  private static LegacyAttachmentDescriptor fromDoc(Document doc) {
    try {
      // The checked mapping exception is wrapped so callers need no checked handling.
      return NwDataUtils.documentToObject(LegacyAttachmentDescriptor.class, doc);
    } catch (NwSysDataUtilsException ex) {
      throw new NwAttachmentException(ex);
    }
  }

  public Document toDoc() {
    try {
      return NwDataUtils.objectToDocument(this);
    } catch (NwSysDataUtilsException ex) {
      throw new NwAttachmentException(ex);
    }
  }

}
