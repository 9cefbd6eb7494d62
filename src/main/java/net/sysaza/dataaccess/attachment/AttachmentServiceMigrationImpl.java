/*
 * Serves attachment cross-references during a migration. Table metadata is resolved through the
 * context given at construction, while cross-reference records are read and written through each
 * caller's context. Listing and adding are the only working paths; delete, lookup by name or nwId,
 * update and copy all throw UnsupportedOperationException. getXrefEntry turns a table into its
 * cross-reference entry for both working paths.
 */
package net.sysaza.dataaccess.attachment;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A version of {@link AttachmentService} for migration - not allowing deletions, updates etc.
 */
final class AttachmentServiceMigrationImpl extends AttachmentServiceImpl {

  /**
   * Context for every BdmProcessor lookup, used in place of the per-call context.
   */
  private final NwContext tableMetadataCtx;

  AttachmentServiceMigrationImpl(NwContext tableMetadataCtx) {
    this.tableMetadataCtx = tableMetadataCtx;
  }

  @Override
  protected final @NonNull BdmProcessor getBdmProcessor(
      NwBasicContext ctx, String table) {

    try {
      // The ctx argument is ignored; the checked NwException is rethrown as the unchecked
      // NwAttachmentException so the override keeps its signature.
      return AttachmentCrossReferenceQueries.getBdmProcessor(tableMetadataCtx, table);
    } catch (NwException e) {
      throw new NwAttachmentException(e);
    }
  }

  @Override
  protected @NonNull List<AttachmentCrossReference> getDescriptorListingImpl(
      @NonNull NwBasicContext ctx, @NonNull String table, @NonNull String id) {

    NwContext nwContext = NwContext.getNwContext(ctx);
    Map.Entry<String, BdmType> xrefEntry = getXrefEntry(table);

    // Rows come from the migration-specific query, keyed by the table's cross-reference entry, and
    // are converted by the inherited fromRecord into an unmodifiable list.
    return fromRecord(nwContext,
        AttachmentCrossReferenceQueries.getCrossRefDocsForMigration(
            nwContext, xrefEntry, table, id).stream())
                .collect(Collectors.toUnmodifiableList());

  }

  @Override
  void addAttachmentToDB(NwBasicContext ctx, @NonNull AttachmentDescriptor destination) {
    Map.Entry<String, BdmType> xrefEntry = getXrefEntry(destination.getOwningTable());
    NwContext nwContext = NwContext.getNwContext(ctx);
    // Unlike the Nate variant, no attachment-count check runs before the upsert.
    AttachmentCrossReferenceQueries.upsertCrossReferenceRecord(nwContext,
        destination, xrefEntry);
  }

  @Override
  protected final void deleteAttachmentImpl(
      @NonNull NwBasicContext ctx,
      String table, String id, String name, boolean finalDelete) {

    throw new UnsupportedOperationException("Delete during migration is not supported");
  }

  @Override
  protected @Nullable AttachmentCrossReference getDescriptorImpl(
      @NonNull NwBasicContext ctx, @NonNull String table, @NonNull String id,
      @Nullable String name) {

    throw new UnsupportedOperationException("Get by name is not supported during migration");
  }

  @Override
  protected @Nullable AttachmentCrossReference getDescriptorByNwIdImpl(
      @NonNull NwBasicContext ctx, @NonNull String table, @NonNull String nwId) {

    throw new UnsupportedOperationException("Get by nwId is not supported during migration");
  }

  @Override
  public void updateAttachment(
      @NonNull NwBasicContext ctx, @NonNull AttachmentDescriptor attachment) {

    throw new UnsupportedOperationException("Update attachment is not supported during migration");
  }

  @Override
  protected void copySingleAttachment(@NonNull NwBasicContext ctx,
      @NonNull AttachmentCrossReference origin,
      @NonNull AttachmentDescriptor destination) {

    throw new UnsupportedOperationException("Copy attachment is not supported during migration");
  }

  /**
   * Resolves the table's BdmType through tableMetadataCtx and maps it to its cross-reference
   * entry.
   */
  private Map.Entry<String, BdmType> getXrefEntry(String table) {
    BdmType bdmType = getBdmProcessor(tableMetadataCtx, table).getBdmType();
    return AttachmentCrossReferenceQueries.getXRefEntryForType(bdmType);
  }
}
