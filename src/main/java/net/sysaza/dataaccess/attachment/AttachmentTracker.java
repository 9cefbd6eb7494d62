package net.sysaza.dataaccess.attachment;

import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.function.BiConsumer;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A listener that keeps track of attachments that have been added and removes them from S3 if
 * the database transaction is rolled back.
 */
final class AttachmentTracker implements NwContext.NwContextListener {

  /**
   * One tracker per context is kept under this property key.
   */
  private static final String NW_CONTEXT_KEY = "AttachmentTrackerKey";

  private final BiConsumer<NwContext, Collection<AttachmentDescriptor>> deleter;
  private final Set<AttachmentDescriptor> currentAttachments = new HashSet<>();
  /**
   * Each entry holds the attachments tracked before a save point was set; the newest save point is
   * on top.
   */
  private final Deque<Set<AttachmentDescriptor>> savePointStack = new LinkedList<>();

  private AttachmentTracker() {
    this(AttachmentTracker::deleteFromStorage);
  }

  /**
   * Creates a tracker that removes attachments through the given deleter.
   *
   * @param deleter the bi-consumer to use
   */
  AttachmentTracker(BiConsumer<NwContext, Collection<AttachmentDescriptor>> deleter) {
    this.deleter = deleter;
  }

  /**
   * Gets the current instance of {@link AttachmentTracker} from the given {@link NwContext} or
   * creates one, and registers it as a listener.
   *
   * @param nwContext the non-null NwContext from which to get the tracker
   * @return the AttachmentTracker
   */
  static AttachmentTracker getTracker(@NonNull NwContext nwContext) {
    // Creates the tracker on first use in this context.
    if (!nwContext.hasProperty(NW_CONTEXT_KEY)) {
      nwContext.setProperty(NW_CONTEXT_KEY, new AttachmentTracker());
    }
    AttachmentTracker tracker = nwContext.getProperty(AttachmentTracker.class, NW_CONTEXT_KEY);
    // Called on every lookup, so addListener is relied on to tolerate repeated registration.
    nwContext.addListener(tracker);
    return tracker;
  }

  private static void deleteFromStorage(@NonNull NwContext ctx,
      @NonNull Collection<AttachmentDescriptor> attachments) {

    AttachmentFileStorageNate fileStorage = AttachmentFileStorageNate.getInstance(ctx);

    attachments.forEach(att -> {
      try {
        fileStorage.delete(att);
      } catch (NwRuntimeException ex) {
        NwServerLogger.error(() -> "Failed to delete attachment from S3 on rollback: ["
            + String.join(",",
                att.getOwningTable(), att.getOwningId(), att.getAttachmentName()) + "]");
      }
    });
  }

  void trackAttachment(@NonNull AttachmentDescriptor attachment) {
    currentAttachments.add(attachment);
  }

  @Override
  public void beforeSetSavePoint(@NonNull NwContext ctx) {
    // Attachments added before the save point are stashed so that rolling back to it deletes only
    // the ones added afterwards.
    Set<AttachmentDescriptor> toSave = new HashSet<>(currentAttachments);
    savePointStack.push(toSave);
    currentAttachments.clear();
  }

  @Override
  public void beforeRollbackSavePoint(@NonNull NwContext ctx) {
    // Deletes what was added since the last save point, then restores the stashed set; e.g. A
    // tracked, save point, B tracked, rollback to it: B is deleted and A is tracked again.
    delete(ctx, currentAttachments);
    currentAttachments.clear();
    if (!savePointStack.isEmpty()) {
      currentAttachments.addAll(savePointStack.pop());
    }
  }

  @Override
  public void afterCommit(@NonNull NwContext ctx) {
    // After commit the files stay; the tracker forgets them and detaches from the context.
    currentAttachments.clear();
    savePointStack.clear();
    detach(ctx);
  }

  @Override
  public void beforeRollback(@NonNull NwContext ctx) {
    delete(ctx, currentAttachments);
    currentAttachments.clear();

    // A full rollback also deletes every attachment stashed under every save point.
    savePointStack.forEach(attachments -> delete(ctx, attachments));
    savePointStack.clear();

    detach(ctx);
  }

  @Override
  public void beforeClose(@NonNull NwContext ctx) {
    detach(ctx);
  }

  /**
   * Removing the property makes the next getTracker call create a fresh tracker.
   */
  private void detach(@NonNull NwContext ctx) {
    ctx.removeListener(this);
    ctx.removeProperty(NW_CONTEXT_KEY);
  }

  private void delete(@NonNull NwContext ctx,
      @NonNull Collection<AttachmentDescriptor> attachments) {
    deleter.accept(ctx, attachments);
  }
}
