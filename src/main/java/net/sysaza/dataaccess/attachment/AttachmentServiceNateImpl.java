/*
 * Backs attachment operations with Nate records. Cross-reference records are verified, upserted,
 * updated, fetched and marked deleted through the Nate query helpers. Every fetch passes through
 * fromNateRecord, which adds S3 data to each document where needed before building an
 * AttachmentCrossReference. Uploads and copies run the inherited logic first, then register the
 * container listener when a Nate container exists and record the descriptor with the context's
 * AttachmentTracker. A single instance is shared through getInstance.
 */
package net.sysaza.dataaccess.attachment;

import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Implements {@link net.sysaza.dataaccess.attachment.AttachmentService} for the Nate context.
 * <p>
 * Uploads and copies register {@link AttachmentNateContainerListener} as a callback on the
 * Nate container when one exists, and are tracked by {@link AttachmentTracker}.
 */
final class AttachmentServiceNateImpl extends AttachmentServiceImpl {

  /**
   * Shared instance, created lazily on the first getInstance call.
   */
  private static volatile AttachmentService INSTANCE = null;

  static AttachmentService getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new AttachmentServiceNateImpl();
    }
    return INSTANCE;
  }

  @Override
  void addAttachmentToDB(@NonNull NwBasicContext ctx,
      @NonNull AttachmentDescriptor destination) {

    NwContext nwContext = NwContext.getNwContext(ctx);

    // The count check runs before the upsert, so a table and id already at
    // getMaxAttachmentsAllowed are checked before any record is written.
    AttachmentCrossReferenceQueriesNate.verifyAddAttachment(nwContext,
        destination.getOwningTable(),
        destination.getOwningId(),
        getMaxAttachmentsAllowed());

    AttachmentCrossReferenceQueriesNate.upsertCrossReferenceRecordNate(nwContext, destination);
  }

  @Override
  final void updateAttachmentRecord(@NonNull NwBasicContext ctx,
      @NonNull AttachmentDescriptor descriptor) {

    NwContext nwContext = NwContext.getNwContext(ctx);
    AttachmentCrossReferenceQueriesNate.updateCrossReferenceRecord(nwContext, descriptor);
  }

  private static Stream<AttachmentCrossReference> fromNateRecord(NwContext nwContext,
      Stream<NateRecord> nateStream) {

    // Takes each record's data document, enriches it with S3 data when needed, then converts it to
    // a cross-reference.
    return nateStream
        .map(NateRecord::getDataDocument)
        .map(doc -> AttachmentCrossReferenceQueries.addS3DataIfNeeded(nwContext, doc))
        .map(AttachmentCrossReference::fromDoc);
  }

  @Override
  protected final @Nullable AttachmentCrossReference getDescriptorImpl(
      @NonNull NwBasicContext ctx,
      @NonNull String table, @NonNull String id,
      @Nullable String name) {

    NwContext nwContext = NwContext.getNwContext(ctx);

    // Returns the first converted match, or null when the fetch yields nothing.
    return fromNateRecord(nwContext,
        AttachmentCrossReferenceQueriesNate.fetchCrossRefNate(nwContext, table, id, name)
            .stream())
                .findFirst()
                .orElse(null);
  }

  @Override
  protected final @Nullable AttachmentCrossReference getDescriptorByNwIdImpl(
      @NonNull NwBasicContext ctx,
      @NonNull String table, @NonNull String nwId) {

    NwContext nwContext = NwContext.getNwContext(ctx);

    return fromNateRecord(nwContext,
        AttachmentCrossReferenceQueriesNate.fetchByNwIdNate(nwContext, table, nwId)
            .stream())
                .findFirst()
                .orElse(null);
  }

  @Override
  protected final @NonNull List<AttachmentCrossReference> getDescriptorListingImpl(
      @NonNull NwBasicContext ctx,
      @NonNull String table, @NonNull String id) {

    NwContext nwContext = NwContext.getNwContext(ctx);

    return fromNateRecord(nwContext,
        AttachmentCrossReferenceQueriesNate.fetchCrossRefsNate(nwContext, table, id)
            .stream())
                .collect(Collectors.toUnmodifiableList());
  }

  @Override
  protected final void deleteAttachmentImpl(@NonNull NwBasicContext ctx,
      String table, String id, String name, boolean finalDelete) {

    NwContext nwContext = NwContext.getNwContext(ctx);

    // With a container, the file is removed from it whatever finalDelete says; without one,
    // storage is cleared only when finalDelete is true. For example, no container and finalDelete
    // false leaves the stored file and only marks the record.
    if (nwContext.hasNateContainer()) {
      getFileStorage(ctx).deleteFromNateContainer(
          new AttachmentCrossReference(table, id, name));
    } else if (finalDelete) {
      deleteFromStorage(ctx, table, id, name);
    }

    // Runs in every branch, so the record is marked deleted even when no file was removed.
    AttachmentCrossReferenceQueriesNate.markDeleted(nwContext, table, id, name);
  }

  @Override
  public void uploadAttachment(@NonNull NwBasicContext ctx,
      @NonNull AttachmentDescriptor attachment,
      @Nullable InputStream in) {

    // The inherited upload runs first; if it throws, no callback is registered and nothing is
    // tracked.
    super.uploadAttachment(ctx, attachment, in);
    NwContext nwContext = NwContext.getNwContext(ctx);
    registerNateCallback(nwContext);
    // The tracker removes the stored file if the transaction is later rolled back.
    AttachmentTracker.getTracker(nwContext).trackAttachment(attachment);
  }

  @Override
  protected void copySingleAttachment(@NonNull NwBasicContext ctx,
      @NonNull AttachmentCrossReference origin,
      @NonNull AttachmentDescriptor destination) {

    super.copySingleAttachment(ctx, origin, destination);
    NwContext nwContext = NwContext.getNwContext(ctx);
    registerNateCallback(nwContext);
    AttachmentTracker.getTracker(nwContext).trackAttachment(destination);
  }

  @Override
  protected AttachmentFileStorageNate getFileStorage(NwBasicContext ctx) {
    return AttachmentFileStorageNate.getInstance(ctx);
  }

  /**
   * Does nothing without a Nate container. A failed registration is logged and rethrown, so the
   * upload or copy fails even though the inherited work already finished.
   */
  private static void registerNateCallback(NwContext nwContext) {
    if (nwContext.hasNateContainer()) {
      try {
        NateService.getService()
            .getContainer(nwContext)
            .registerCallback(nwContext, AttachmentNateContainerListener.NAME, null);
      } catch (NwException ex) {
        NwServerLogger.error(() -> "Failed to register NateContainerListener", ex);
        throw new NwAttachmentException(ex);
      }
    }
  }
}
