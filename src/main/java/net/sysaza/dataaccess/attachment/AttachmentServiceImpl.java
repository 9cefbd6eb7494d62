/*
 * Backs the attachment hooks with cross-reference documents and table metadata. Each hook turns
 * the basic context into an NwContext and delegates to AttachmentCrossReferenceQueries. Fetched
 * documents pass through fromRecord, which adds storage data where needed before turning them into
 * AttachmentCrossReference objects. Table traits come from the table's BdmProcessor: whether
 * attachments are allowed, whether the table is core, and whether downloads are sparse.
 * getInstance hands out one shared instance.
 */
package net.sysaza.dataaccess.attachment;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class AttachmentServiceImpl extends AttachmentServiceBase {

  private static volatile AttachmentService INSTANCE = null;

  /**
   * The instance is created on the first call and returned on every later one.
   */
  static AttachmentService getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new AttachmentServiceImpl();
    }
    return INSTANCE;
  }

  @Override
  protected @Nullable AttachmentCrossReference getDescriptorImpl(@NonNull final NwBasicContext ctx,
      @NonNull final String table, @NonNull final String id, final @Nullable String name) {
    // Wrapping the fetched document in an Optional turns a missing document into an empty stream,
    // so the method returns null.
    final NwContext nwContext = NwContext.getNwContext(ctx);
    final Optional<Document> result = Optional
        .ofNullable(AttachmentCrossReferenceQueries.fetchCrossRefDoc(nwContext, table, id, name));
    return fromRecord(nwContext, result.stream()).findFirst().orElse(null);
  }

  @Override
  protected @Nullable AttachmentCrossReference getDescriptorByNwIdImpl(@NonNull final NwBasicContext ctx,
      @NonNull final String table,
      @NonNull final String nwId) {
    final NwContext nwContext = NwContext.getNwContext(ctx);
    final Optional<Document> result = Optional
        .ofNullable(AttachmentCrossReferenceQueries.fetchDocByNwId(nwContext, table, nwId));
    return fromRecord(nwContext, result.stream()).findFirst().orElse(null);
  }

  @Override
  protected @NonNull List<AttachmentCrossReference> getDescriptorListingImpl(@NonNull final NwBasicContext ctx,
      @NonNull final String table,
      @NonNull final String id) {
    final NwContext nwContext = NwContext.getNwContext(ctx);
    return fromRecord(nwContext,
        AttachmentCrossReferenceQueries.fetchCrossRefDocs(nwContext, table, id).stream())
        .collect(Collectors.toUnmodifiableList());
  }

  @Override
  protected final boolean isSparseDownload(@NonNull NwBasicContext ctx, String tableName) {
    final BdmType type = getBdmProcessor(ctx, tableName).getBdmType();
    return NwDbConstants.isBaseBdmType(type);
  }

  @Override
  protected final void verifyTableSupportsAttachments(NwBasicContext ctx, final String table) {
    if (!getBdmProcessor(ctx, table).allowsAttachments()) {
      throw new NwAttachmentException(NwSysDataAccessException.ErrorCode.INVALID_TABLE_TYPE_FOR_ATTACHMENT);
    }
  }

  /**
   * Rethrows NwException as NwAttachmentException, so callers see a single exception type.
   */
  protected @NonNull BdmProcessor getBdmProcessor(final NwBasicContext ctx, final String table) {
    try {
      return AttachmentCrossReferenceQueries.getBdmProcessor(NwContext.getNwContext(ctx), table);
    } catch (NwException e) {
      throw new NwAttachmentException(e);
    }
  }

  @Override
  protected void deleteAttachmentImpl(@NonNull final NwBasicContext ctx, final String table, final String id,
      final String name, final boolean finalDelete) {
    final NwContext nwContext = NwContext.getNwContext(ctx);
    if (finalDelete) {
      deleteFromStorage(ctx, table, id, name);
    }
    AttachmentCrossReferenceQueries.markDeleted(nwContext, table, id, name);
  }

  @Override
  void addAttachmentToDB(final NwBasicContext ctx, final @NonNull AttachmentDescriptor destination) {
    final NwContext nwContext = NwContext.getNwContext(ctx);
    // The count check against getMaxAttachmentsAllowed (default 50) runs before the upsert, so a
    // record over the limit is never written.
    AttachmentCrossReferenceQueries.verifyAddAttachment(nwContext,
        destination.getOwningTable(), destination.getOwningId(), getMaxAttachmentsAllowed());
    AttachmentCrossReferenceQueries.upsertCrossReferenceRecord(nwContext, destination);
  }

  @Override
  void updateAttachmentRecord(@NonNull final NwBasicContext ctx, @NonNull final AttachmentDescriptor descriptor) {
    final NwContext nwContext = NwContext.getNwContext(ctx);
    AttachmentCrossReferenceQueries.updateCrossReferenceRecord(nwContext, descriptor);
  }

  @Override
  protected AttachmentFileStorage getFileStorage(final NwBasicContext ctx) {
    return AttachmentFileStorage.getInstance(ctx);
  }

  /**
   * Maps lazily: the storage data and conversion run only when the stream is consumed, once for
   * each document.
   */
  static Stream<AttachmentCrossReference> fromRecord(final NwContext nwContext, final Stream<Document> recordStream) {
    return recordStream
        .map(doc -> AttachmentCrossReferenceQueries.addS3DataIfNeeded(nwContext, doc))
        .map(AttachmentCrossReference::fromDoc);
  }

  @Override
  protected final String getAttachmentPathForZone(@NonNull NwBasicContext ctx, String zone) {
    try {
      final NwContext nwContext = NwContext.getNwContext(ctx);
      // Reads the attachment path from the tenant's data for the given zone. Any NwException is
      // rethrown as NwAttachmentException.
      final CloudZones cloudZones = nwContext.getTenantData().getZoneData(zone, true);
      return cloudZones.getAttachmentPath();
    } catch (NwException e) {
      throw new NwAttachmentException(e);
    }
  }

  @Override
  protected final boolean isCoreTable(@NonNull NwBasicContext ctx, String tableName) {
    final BdmType type = getBdmProcessor(ctx, tableName).getBdmType();
    final String xrefTable = AttachmentCrossReferenceQueries.getXRefEntryForType(type).getKey();
    return StringUtils.equals("AttachmentsCrossReferenceCore", xrefTable);
  }

  @Override
  void validateUpload(@NonNull final NwBasicContext ctx, @NonNull final AttachmentDescriptor attachment,
      @Nullable final InputStream is) {
    // After the base checks, every non-file attachment must also have a subtype that is one of the
    // keys of the "AttachmentSubTypes" lookup.
    super.validateUpload(ctx, attachment, is);
    if (!isFile(attachment)) {
      final Set<String> validSubTypes;
      try {
        validSubTypes = LookupProcessor.getLookupKeys(NwContext.getNwContext(ctx), "AttachmentSubTypes");
      } catch (NwException ex) {
        throw new NwAttachmentException(ex);
      }
      final String subType = attachment.getAttachmentSubType();
      if (!validSubTypes.contains(subType)) {
        throw new NwAttachmentException(AttachmentErrorCode.INVALID_SUB_TYPE, subType);
      }
    }
  }
}
