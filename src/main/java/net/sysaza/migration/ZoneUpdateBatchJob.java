package net.sysaza.migration;

import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Wrapper for updating the progress and summary of the batch job.
 */
public class ZoneUpdateBatchJob {

  private ZoneUpdateBatchJob() {
    throw new AssertionError("Class not instantiable.");
  }

  /**
   * Update progress from the context that will
   * be displayed.
   *
   * @param nwCtx   the context
   * @param message the message to display
   */
  public static void updateProgress(@NonNull final NwContext nwCtx,
      @NonNull final String message) {
    // Passes the message through to the batch service, which finds the batch job from the context.
    AsyncLogicBlockBatchService.updateBatchProgressFromContext(nwCtx, message);
  }

  /**
   * Update summary from the context.
   *
   * @param nwCtx   the context
   * @param message the message to display
   */
  public static void updateSummary(@NonNull final NwContext nwCtx,
      @NonNull final String message) {
    // Sets the summary rather than the progress text of the batch job bound to the context.
    AsyncLogicBlockBatchService.updateBatchSummaryFromContext(nwCtx, message);
  }

}
