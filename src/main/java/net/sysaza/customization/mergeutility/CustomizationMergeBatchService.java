package net.sysaza.customization.mergeutility;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import net.sysaza.context.NwPropertyContext;
import net.sysaza.customization.mergeutility.object.MergerObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Customization Merge batch service.
 * To allow override of specific functionalities in the ui batch process.
 */
public interface CustomizationMergeBatchService {
  /**
   * Gets the singleton instance of Merge Batch Service stored on the context.
   * Lazy-loading: The service is instantiated on first request, and stored on the context.
   */
  @SuppressWarnings("unchecked")
  static CustomizationMergeBatchService getService(final @NonNull NwPropertyContext ctx) {
    // The implementation is loaded by name, so this module has no compile-time dependency on it;
    // the class must be on the context class loader's path and have a public no-arg constructor.
    final String IMPL_CLASS_NAME = "net.sysaza.customization.batch.CustomizationMergeBatchServiceImpl";
    // The key is prefixed with an underscore and uses the interface's canonical name, so one
    // instance is cached per context rather than per process.
    final String CTX_KEY = "_" + CustomizationMergeBatchService.class.getCanonicalName();
    CustomizationMergeBatchService service
        = ctx.getProperty(CustomizationMergeBatchService.class, CTX_KEY);
    // No lock is taken, so two threads sharing a context can each build an instance; the last
    // setProperty wins, and both instances are used for that call.
    if (service == null) {
      try {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<? extends CustomizationMergeBatchService> clazz =
            (Class<? extends CustomizationMergeBatchService>) loader.loadClass(IMPL_CLASS_NAME);
        service = clazz.getConstructor().newInstance();
        ctx.setProperty(CTX_KEY, service);
      } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex) {
        // All reflective failures become an unchecked exception, so callers of the static helpers
        // never see a checked exception from loading.
        throw new IllegalStateException("Class path not configured correctly: " + ex.getMessage(), ex);
      }
    }
    return service;
  }


  /**
   * Specific implementation for the updating of the merge progress.
   *
   * @param nwCtx current context
   * @param text  text to be shown in progress bar.
   */
  static void updateProgress(@NonNull final NwContext nwCtx, @NonNull final String text) {
    // Each helper resolves the service again; after the first call this is only a context lookup.
    final CustomizationMergeBatchService service = getService(nwCtx);
    service.doUpdateProgress(nwCtx, text);
  }

  /**
   * Specific implementation for checking whether the merge was canceled.
   *
   * @param nwCtx current context
   * @return true if batch was canceled.
   */
  static boolean checkTermination(@NonNull final NwContext nwCtx) {
    final CustomizationMergeBatchService service = getService(nwCtx);
    return service.doCheckForCanceled(nwCtx);
  }

  /**
   * Specific implementation for the updating of the merge summary.
   *
   * @param nwCtx current context
   * @param text  text to be set in summary section.
   */
  static void updateSummary(@NonNull final NwContext nwCtx, @NonNull final String text) {
    final CustomizationMergeBatchService service = getService(nwCtx);
    service.doUpdateSummary(nwCtx, text);
  }

  /**
   * Submit customization merge for processing.
   *
   * @param nwCtx current context
   * @param id    id of existing merge definition to be used.
   * @return message about success or failure.
   */
  @NonNull String submit(@NonNull NwContext nwCtx, @NonNull String id) throws NwException;

  /**
   * Submit customization merge for processing.
   * Virtual customization merge. Not persisted.
   * Instead, provide all the details for the merge in merge object.
   *
   * @param nwCtx       current context
   * @param mergeObject non persisted definition to merge definition to be used.
   * @param tables      optional objects to target
   * @return message about success or failure.
   */
  @NonNull String submit(@NonNull NwContext nwCtx, @NonNull MergerObject mergeObject, @Nullable Collection<String> tables) throws NwException;

  /**
   * Internal call to the implementation to update progress.
   * @param nwCtx current context
   * @param text  progress text
   */
  void doUpdateProgress(@NonNull NwContext nwCtx, @NonNull String text);
  /**
   * Internal call to the implementation to set the termination summary.
   * @param nwCtx current context
   * @param text  summary text
   */
  void doUpdateSummary(@NonNull NwContext nwCtx, @NonNull String text);
  /**
   * Internal call to the implementation to check for cancel.
   * @param nwCtx current context
   * @return true if batch is canceled.
   */
  boolean doCheckForCanceled(@NonNull NwContext nwCtx);
}
