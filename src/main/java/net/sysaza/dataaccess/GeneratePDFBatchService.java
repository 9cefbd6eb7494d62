package net.sysaza.dataaccess;

import java.lang.reflect.InvocationTargetException;

import net.sysaza.context.NwPropertyContext;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Service to use GeneratePDF capability with batch jobs.
 */
public interface GeneratePDFBatchService {

  /**
   * Property name under which a service instance is stored in a context, built from the
   * interface's canonical name.
   */
  String CTX_KEY = "_" + GeneratePDFBatchService.class.getCanonicalName();

  /**
   * Retrieves and returns an instance of the {@link GeneratePDFBatchService} implementation
   * dynamically loaded from the class path.
   *
   * @return An instance of {@link GeneratePDFBatchService}.
   */
  @SuppressWarnings("unchecked")
  static GeneratePDFBatchService getService() {
    try {
      // The implementation is found by name through the thread context class loader, so it only
      // needs to be on the runtime class path.
      final String IMPL_CLASS_NAME = "net.sysaza.automation.genpdf.GeneratePDFBatchServiceImpl";
      final ClassLoader loader = Thread.currentThread().getContextClassLoader();
      final Class<? extends GeneratePDFBatchService> clazz =
          (Class<? extends GeneratePDFBatchService>) loader.loadClass(IMPL_CLASS_NAME);
      return clazz.getConstructor().newInstance();
    } catch (final ClassNotFoundException | InstantiationException | IllegalAccessException
        | InvocationTargetException | NoSuchMethodException ex) {
      // Any lookup or construction failure is rethrown unchecked, so callers get no NwException
      // for a missing implementation.
      throw new IllegalStateException("Class path not configured correctly: " + ex.getMessage(),
          ex);
    }
  }

  /**
   * Stores this instance in the context so the static helpers below can find it later.
   */
  default void setService(@NonNull final NwPropertyContext nwCtx) {
    nwCtx.setProperty(CTX_KEY, this);
  }

  /**
   * Queue the generate PDF job.
   */
  void queueGenPDF(NwContext nwCtx, Document document, String name) throws NwException;

  /**
   * Update the batch progress to the job instance.
   *
   * @param progress - the current progress.
   */
  void updateProgress(@NonNull String progress);

  /**
   * Update the error to the batch for processing.
   *
   * @param error - the error message to be added to the batch.
   */
  void updateError(@NonNull String error);

  /**
   * Check to make sure that the job context is set and valid.
   */
  boolean checkJobContext();

  /**
   * Update the batch progress with the batch service stored in a context.
   *
   * @param nwCtx - the context containing the batch instance details.
   * @param progress - the progress message to be added to the batch.
   */
  static void updateBatchProgressFromContext(@NonNull final NwContext nwCtx,
      @NonNull final String progress) {
    final GeneratePDFBatchService service =
        nwCtx.getProperty(GeneratePDFBatchService.class, CTX_KEY);
    // Does nothing when no service is stored in the context, so callers outside a batch job can
    // call this freely.
    if (service != null) {
      service.updateProgress(progress);
    }
  }

  /**
   * Check if the batch job was terminated, i.e. its job context is no longer valid.
   *
   * @param nwCtx - the context containing the batch instance details.
   */
  static boolean isBatchJobTerminated(@NonNull final NwContext nwCtx) {
    final GeneratePDFBatchService service =
        nwCtx.getProperty(GeneratePDFBatchService.class, CTX_KEY);
    if (service != null) {
      // A job counts as terminated only when a stored service reports its job context invalid.
      return !service.checkJobContext();
    }
    // could not find the service, let the normal processing continue
    return false;
  }
}
