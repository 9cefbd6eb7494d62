/*
 * Supplies the shared flow for attachment operations and leaves record and storage access to
 * abstract hooks that a subclass fills in. Public entry points check their arguments first and
 * then call the hooks in a fixed order. Uploads write the record before the stream goes to file
 * storage, and copies write each target record before its file is copied. Deletes pass table, id
 * and an optional name down to deleteAttachmentImpl. For core tables, a record whose zone differs
 * from the caller's zone is read, checked or deleted through that zone's own attachment path.
 * Uploads and copies touch file storage only for FILE attachments, and downloads reject every
 * other type.
 */
package net.sysaza.dataaccess.attachment;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

abstract class AttachmentServiceBase implements AttachmentService {

  /**
   * Returns the storage used for every file operation below. It is fetched again on each call
   * rather than kept in a field.
   */
  protected abstract AttachmentFileStorage getFileStorage(final NwBasicContext ctx);

  /**
   * Expected to throw when the table cannot hold attachments. It guards copies on both sides and
   * is the last check of an upload.
   */
  protected abstract void verifyTableSupportsAttachments(NwBasicContext ctx, String table);

  protected abstract @Nullable AttachmentCrossReference getDescriptorImpl(@NonNull final NwBasicContext ctx,
      @NonNull final String table, @NonNull final String id, final @Nullable String name);

  protected abstract @Nullable AttachmentCrossReference getDescriptorByNwIdImpl(@NonNull final NwBasicContext ctx,
      @NonNull final String table, @NonNull final String nwId);

  protected abstract @NonNull List<AttachmentCrossReference> getDescriptorListingImpl(@NonNull final NwBasicContext ctx,
      @NonNull final String table, @NonNull final String id);

  abstract void updateAttachmentRecord(@NonNull final NwBasicContext ctx,
      @NonNull final AttachmentDescriptor descriptor);

  abstract void addAttachmentToDB(final NwBasicContext ctx, final @NonNull AttachmentDescriptor destination);


  protected abstract void deleteAttachmentImpl(@NonNull NwBasicContext ctx,
      String table, String id, String name, boolean finalDelete);

  /**
   * The result is passed as the flag to fileStorage.download on the ordinary download path.
   */
  protected abstract boolean isSparseDownload(@NonNull NwBasicContext ctx, String tableName);

  /**
   * Core tables are the only ones where a record's zone is consulted when downloading, checking
   * existence or deleting.
   */
  protected abstract boolean isCoreTable(@NonNull NwBasicContext ctx, String tableName);

  /**
   * Resolves the storage root of another zone. It is used whenever a core record's zone is set and
   * differs from ctx.getZone().
   */
  protected abstract String getAttachmentPathForZone(@NonNull NwBasicContext ctx, String zone);

  /**
   * Returns false when nothing is copied and true once the copies have run. With no origin name,
   * every attachment of the origin record is copied under its own name. With a name, only that
   * attachment is copied, renamed if the destination gives a name.
   */
  private boolean copyAttachmentImpl(@NonNull final NwBasicContext ctx, @NonNull final AttachmentDescriptor origin,
      @NonNull final AttachmentDescriptor destination) {
    boolean skipCopy = false;
    // A copy onto the same table and id is skipped unless both sides name different attachments.
    // For example, (T, 1, "a") to (T, 1, "b") copies, while (T, 1, "a") to (T, 1, "") and (T, 1,
    // "") to (T, 1, "x") are skipped.
    if (StringUtils.equals(origin.getOwningTable(), destination.getOwningTable()) &&
        StringUtils.equals(origin.getOwningId(), destination.getOwningId())) {
      if (StringUtils.isNotEmpty(origin.getAttachmentName())) {
        if (StringUtils.isEmpty(destination.getAttachmentName()) ||
            StringUtils.equals(origin.getAttachmentName(), destination.getAttachmentName())) {
          skipCopy = true;
        }
      } else {
        skipCopy = true;
      }
    }
    if (skipCopy) {
      NwServerLogger.trace(() -> "S3 attachment copy source and destination records are the same, skipping copy");
      return false;
    }
    // This goes through getDescriptorListing, so an origin in a cross-reference table gives at
    // most its own single record.
    final List<AttachmentCrossReference> originAttachments = getDescriptorListing(ctx, origin.getOwningTable(), origin
        .getOwningId());
    if (originAttachments.isEmpty()) {
      NwServerLogger.debug(() -> "No attachment exists on the origin record, skipping copy");
      return false;
    }
    if (!StringUtils.isEmpty(origin.getAttachmentName())) {
      // Just copy the specific attachment
      final Optional<AttachmentCrossReference> attachmentToCopy = originAttachments.stream()
          .filter(att -> origin.getAttachmentName().equals(att.getAttachmentName())).findFirst();
      if (attachmentToCopy.isEmpty()) {
        NwServerLogger.debug(() -> String.format(
            "The specified attachment [%s] does not exist on the origin record, skipping copy",
            origin.getAttachmentName()));
        return false;
      } else {
        final AttachmentCrossReference source = attachmentToCopy.get();
        // An empty destination name keeps the source name, so (T, 1, "a") to (U, 2, "") creates
        // "a" on U/2.
        final String targetName = StringUtils.isNotEmpty(destination.getAttachmentName()) ?
            destination.getAttachmentName() : source.getAttachmentName();
        // The target starts from the source record, and only table, id and name are changed.
        final AttachmentDescriptor target = new AttachmentCrossReference.Builder(source)
            .setOwningTable(destination.getOwningTable())
            .setOwningId(destination.getOwningId())
            .setAttachmentName(targetName)
            .build();
        copySingleAttachment(ctx, source, target);
      }
    } else {
      // Copies run one after another, so an exception stops the loop after the earlier copies have
      // already been written.
      originAttachments.forEach(source -> {
        final AttachmentDescriptor target = new AttachmentCrossReference.Builder(source)
            .setOwningTable(destination.getOwningTable())
            .setOwningId(destination.getOwningId())
            .build();
        copySingleAttachment(ctx, source, target);
      });
    }
    return true;
  }

  @Override
  public final AttachmentCrossReference getDescriptor(final @NonNull NwBasicContext ctx,
      final @NonNull String table, final @NonNull String id, final @Nullable String name) {
    Objects.requireNonNull(ctx, "ctx must not be null");
    if (StringUtils.isAnyEmpty(table, id)) {
      throw new NwAttachmentException(NwSysDataAccessException.ErrorCode.MISSING_REQUIRED_FIELDS,
          "table, id");
    }
    final AttachmentCrossReference result;
    if (StringUtils.isEmpty(name)) {
      if (!StringUtils.equalsAny(table, "AttachmentsCrossReference", "AttachmentsCrossReferenceCore")) {
        throw new NwAttachmentException(NwSysDataAccessException.ErrorCode.MISSING_REQUIRED_FIELDS, "name");
      } else {
        result = getDescriptorByNwIdImpl(ctx, table, id);
      }
    } else {
      result = getDescriptorImpl(ctx, table, id, name);
    }
    return result;
  }

  @Override
  public final List<AttachmentCrossReference> getDescriptorListing(final @NonNull NwBasicContext ctx,
      final @NonNull String table, final @NonNull String id) {
    Objects.requireNonNull(ctx, "ctx must not be null");
    if (StringUtils.isAnyEmpty(table, id)) {
      throw new NwAttachmentException(NwSysDataAccessException.ErrorCode.MISSING_REQUIRED_FIELDS,
          "table, id");
    }
    List<AttachmentCrossReference> result;
    if (StringUtils.equalsAny(table, "AttachmentsCrossReference", "AttachmentsCrossReferenceCore")) {
      final AttachmentCrossReference xref = getDescriptorByNwIdImpl(ctx, table, id);
      result = xref != null ? List.of(xref) : Collections.emptyList();
    } else {
      result = getDescriptorListingImpl(ctx, table, id);
    }
    return result.stream().filter(Objects::nonNull).collect(Collectors.toUnmodifiableList());
  }

  @Override
  public void uploadAttachment(@NonNull final NwBasicContext ctx, @NonNull final AttachmentDescriptor attachment,
      @Nullable final InputStream in) {
    validateUpload(ctx, attachment, in);
    addAttachmentToDB(ctx, attachment);
    if (isFile(attachment)) {
      getFileStorage(ctx).upload(attachment, in);
    }
  }

  @Override
  public void updateAttachment(@NonNull final NwBasicContext ctx, @NonNull final AttachmentDescriptor attachment) {
    validateUpdate(attachment);
    updateAttachmentRecord(ctx, attachment);
  }

  @Override
  public final boolean copyAttachment(@NonNull final NwBasicContext ctx, @NonNull final AttachmentDescriptor origin,
      @NonNull final AttachmentDescriptor destination) {
    verifyTableSupportsAttachments(ctx, origin.getOwningTable());
    verifyTableSupportsAttachments(ctx, destination.getOwningTable());
    return copyAttachmentImpl(ctx, origin, destination);
  }

  /**
   * Adds the destination record first and then copies the file only when the origin is a FILE.
   * Link attachments therefore get only a record.
   */
  protected void copySingleAttachment(@NonNull final NwBasicContext ctx,
      @NonNull final AttachmentCrossReference origin, @NonNull final AttachmentDescriptor destination) {
    addAttachmentToDB(ctx, destination);
    if (isFile(origin)) {
      getFileStorage(ctx).copy(origin, destination);
    }
  }

  @Override
  public final void deleteAttachment(@NonNull NwBasicContext ctx, @NonNull AttachmentDescriptor attachment,
      boolean finalDelete) {
    // Unpacks the descriptor so this path shares the table and id checks of the overload below.
    deleteAttachment(ctx, attachment.getOwningTable(),
        attachment.getOwningId(), attachment.getAttachmentName(), finalDelete);
  }

  @Override
  public final void deleteAttachment(@NonNull NwBasicContext ctx,
      @NonNull String table, @NonNull String id, @Nullable String name, boolean finalDelete) {
    if (StringUtils.isEmpty(table)) {
      throw new IllegalArgumentException("table is required");
    } else if (StringUtils.isEmpty(id)) {
      throw new IllegalArgumentException("id is required");
    }
    deleteAttachmentImpl(ctx, table, id, name, finalDelete);
  }

  @Override
  public void deleteAttachments(@NonNull NwBasicContext ctx, @NonNull String table, @NonNull String id,
      boolean finalDelete) {
    if (StringUtils.isEmpty(table)) {
      throw new IllegalArgumentException("table is required");
    } else if (StringUtils.isEmpty(id)) {
      throw new IllegalArgumentException("id is required");
    }
    deleteAttachmentImpl(ctx, table, id, null, finalDelete);
  }

  @Override
  public final void deleteAttachments(@NonNull NwBasicContext ctx, @NonNull String table, boolean finalDelete) {
    if (StringUtils.isEmpty(table)) {
      throw new IllegalArgumentException("table is required");
    }
    deleteAttachmentImpl(ctx, table, null, null, finalDelete);
  }

  @Override
  public final InputStream downloadAttachment(@NonNull NwBasicContext ctx, final AttachmentDescriptor attachment) {
    if (!isFile(attachment)) {
      NwServerLogger.debug(() -> "Attempted to download a non-file attachment: " + attachment.toLogString());
      throw new NwAttachmentException(AttachmentErrorCode.DOWNLOAD_EXTERNAL_ATTACHMENT);
    }
    final AttachmentFileStorage fileStorage = getFileStorage(ctx);
    if (!isCoreTable(ctx, attachment.getOwningTable()) || fileStorage.exists(attachment)) {
      return fileStorage.download(attachment, isSparseDownload(ctx, attachment.getOwningTable()));
    }

    final AttachmentCrossReference attachmentRecord = getAttachmentRecord(ctx, attachment);
    if (attachmentRecord != null) {
      final String attachmentZone = attachmentRecord.getZone();
      if (StringUtils.isNotEmpty(attachmentZone) && !StringUtils.equals(ctx.getZone(), attachmentZone)) {
        final String attachmentPath = getAttachmentPathForZone(ctx, attachmentZone);
        return fileStorage.download(attachmentPath, attachmentRecord);
      }
    }

    return fileStorage.download(attachment, isSparseDownload(ctx, attachment.getOwningTable()));
  }

  @Override
  public final InputStream downloadAttachment(@NonNull NwBasicContext ctx,
      String table, String id, String name) {
    // The descriptor is built only from the keys and carries no zone, so a core-table fallback has
    // to fetch the record.
    return downloadAttachment(ctx, new AttachmentCrossReference(table, id, name));
  }

  @Override
  public final boolean fileExists(@NonNull NwBasicContext ctx, @NonNull final AttachmentDescriptor attachment) {
    final AttachmentFileStorage fileStorage = getFileStorage(ctx);
    final boolean exists = fileStorage.exists(attachment);
    if (exists || !isCoreTable(ctx, attachment.getOwningTable())) {
      return exists;
    }

    final AttachmentCrossReference attachmentRecord = getAttachmentRecord(ctx, attachment);
    if (attachmentRecord != null) {
      final String attachmentZone = attachmentRecord.getZone();
      if (StringUtils.isNotEmpty(attachmentZone) && !StringUtils.equals(ctx.getZone(), attachmentZone)) {
        final String attachmentPath = getAttachmentPathForZone(ctx, attachmentZone);
        return fileStorage.exists(attachmentPath, attachmentRecord);
      }
    }

    return false;
  }

  /**
   * Table, owning id and name must all be non-empty, and no type or stream rules apply.
   */
  private static void validateUpdate(final @NonNull AttachmentDescriptor attachment) {
    Objects.requireNonNull(attachment, "attachment must not be null");
    final String table = attachment.getOwningTable();
    final String owningId = attachment.getOwningId();
    final String name = attachment.getAttachmentName();
    if (StringUtils.isAnyEmpty(table, owningId, owningId, name)) {
      throw new NwAttachmentException(NwSysDataAccessException.ErrorCode.MISSING_REQUIRED_FIELDS,
          "Schema, ID, and File Name");
    }
  }

  /**
   * Checks the fields first, then rules that depend on the type, and finally whether the table
   * supports attachments. A missing field is therefore reported before a bad table. FILE needs a
   * stream, and EXTERNAL_LINK needs a link and a subtype but no stream. Any other type is
   * rejected.
   */
  void validateUpload(@NonNull final NwBasicContext ctx, @NonNull final AttachmentDescriptor attachment,
      @Nullable final InputStream is) {
    Objects.requireNonNull(attachment, "attachment must not be null");
    final String table = attachment.getOwningTable();
    final String owningId = attachment.getOwningId();
    // An empty group id falls back to the owning id, so only an empty owning id can fail on it.
    final String groupId = StringUtils.isEmpty(attachment.getGroupId()) ? owningId : attachment.getGroupId();
    final String name = attachment.getAttachmentName();
    if (StringUtils.isAnyEmpty(table, owningId, groupId, name)) {
      throw new NwAttachmentException(NwSysDataAccessException.ErrorCode.MISSING_REQUIRED_FIELDS,
          "Schema, ID, and File Name");
    }
    final AttachmentType type = Objects.requireNonNull(attachment.getAttachmentType(), "attachment has a null type");
    if (AttachmentType.FILE == type) {
      AttachmentFileStorage.getSize(attachment);
      if (is == null) {
        throw new NwAttachmentException(NwSysDataAccessException.ErrorCode.MISSING_REQUIRED_FIELDS, "File");
      }
    } else if (AttachmentType.EXTERNAL_LINK == type) {
      final String link = attachment.getExternalLink();
      if (StringUtils.isEmpty(link)) {
        throw new NwAttachmentException(NwSysDataAccessException.ErrorCode.MISSING_REQUIRED_FIELDS,
            "AttachmentExternalLink");
      }
      if (is != null) {
        throw new NwAttachmentException(AttachmentErrorCode.INPUT_STREAM_NOT_EMPTY);
      }
      final String subType = attachment.getAttachmentSubType();
      if (StringUtils.isEmpty(subType)) {
        throw new NwAttachmentException(NwSysDataAccessException.ErrorCode.MISSING_REQUIRED_FIELDS,
            "AttachmentSubType");
      }
    } else {
      throw new NwAttachmentException(AttachmentErrorCode.UNKNOWN_ATTACHMENT_TYPE, type.getValue());
    }

    verifyTableSupportsAttachments(ctx, table);
  }

  /**
   * Reuses the given reference only when it already carries a zone. Otherwise it looks the record
   * up by table, id and name, which may return null. A name-less lookup throws unless the table is
   * a cross-reference table.
   */
  private AttachmentCrossReference getAttachmentRecord(final @NonNull NwBasicContext ctx,
      final @NonNull AttachmentDescriptor attachment) {
    final AttachmentCrossReference crossReference;
    if (attachment instanceof AttachmentCrossReference tmpReference) {
      if (StringUtils.isNotEmpty(tmpReference.getZone())) {
        crossReference = tmpReference;
      } else {
        crossReference = getDescriptor(ctx, attachment.getOwningTable(),
            attachment.getOwningId(), attachment.getAttachmentName());
      }
    } else {
      crossReference = getDescriptor(ctx, attachment.getOwningTable(),
          attachment.getOwningId(), attachment.getAttachmentName());
    }
    return crossReference;
  }

  static boolean isFile(final AttachmentDescriptor attachment) {
    return AttachmentType.FILE == attachment.getAttachmentType();
  }

  /**
   * Returns the configured "AttachmentCountLimit" property, or 50 when it is not set.
   */
  static int getMaxAttachmentsAllowed() {
    return ConfigProperties.getProperty(Integer.class, "AttachmentCountLimit", 50);
  }


  /**
   * Core tables are deleted record by record so that each one goes to its own zone's storage.
   * Tenant tables are deleted in storage directly from the keys.
   */
  protected final void deleteFromStorage(@NonNull final NwBasicContext ctx, final String table, final String id,
      final String name) {
    if (isCoreTable(ctx, table)) {
      deleteFromStorageCore(ctx, table, id, name);
    } else {
      deleteFromStorageTenant(ctx, table, id, name);
    }
  }

  private void deleteFromStorageTenant(final @NonNull NwBasicContext ctx, final String table, final String id,
      final String name) {
    final AttachmentFileStorage fileStorage = getFileStorage(ctx);
    // An empty id clears the whole table, and an empty name clears every attachment of the record.
    if (StringUtils.isEmpty(id)) {
      fileStorage.deleteAll(table);
    } else if (StringUtils.isEmpty(name)) {
      fileStorage.deleteAll(table, id);
    } else {
      fileStorage.delete(new AttachmentCrossReference(table, id, name));
    }
  }

  private void deleteFromStorageCore(final @NonNull NwBasicContext ctx, final String table, final String id,
      final String name) {
    final AttachmentFileStorage fileStorage = getFileStorage(ctx);
    final Stream<AttachmentCrossReference> deleteStream;
    // Without a name, every listed record of the id is deleted. getDescriptorListing requires
    // table and id to be non-empty.
    if (StringUtils.isEmpty(name)) {
      deleteStream = getDescriptorListing(ctx, table, id).stream();
    } else {
      // An unknown name gives an empty stream, so nothing is deleted.
      deleteStream = Optional.ofNullable(getDescriptor(ctx, table, id, name)).stream();
    }
    deleteStream.forEach(attachmentRecord -> {
      final String attachmentZone = attachmentRecord.getZone();
      if (StringUtils.isNotEmpty(attachmentZone) && !StringUtils.equals(ctx.getZone(), attachmentZone)) {
        final String attachmentPath = getAttachmentPathForZone(ctx, attachmentZone);
        fileStorage.delete(attachmentPath, attachmentRecord);
      } else {
        fileStorage.delete(attachmentRecord);
      }
    });
  }
}
