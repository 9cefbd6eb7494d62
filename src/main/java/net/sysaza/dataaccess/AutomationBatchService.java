package net.sysaza.dataaccess;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Batch service for automation runs
 */
@SuppressWarnings({
    "checkstyle:HideUtilityClassConstructor",
    "checkstyle:DesignForExtension"
})
public interface AutomationBatchService {
  // Context property key under which the active service instance is stored.
  String CTX_KEY = "_" + AutomationBatchService.class.getCanonicalName();


  /** Get the Batch service. */
  @SuppressWarnings({
      "unchecked",
      "PMD.ReplaceVectorWithList"
  })
  static AutomationBatchService getService() {
    try {
      // Fixed implementation class, loaded reflectively. It must be on the context class loader
      // and have a public no-arg constructor.
      String IMPL_CLASS_NAME = "net.sysaza.automation.batch.AutomationBatchServiceImpl";
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      Class<? extends AutomationBatchService> clazz = (Class<? extends AutomationBatchService>) loader
          .loadClass(IMPL_CLASS_NAME);
      return clazz.getConstructor().newInstance();
    } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException
             | InvocationTargetException ex) {
      throw new IllegalStateException("Class path not configured correctly: " + ex.getMessage(), ex);
    }
  }

  /** Add to the execution context
   *
   * @param nwCtx the context of this test
   */
  default void setService(@NonNull NwContext nwCtx) {
    nwCtx.setProperty(CTX_KEY, this);
  }

  /** Queue the automation to be run as a batch job. */
  void queueAsyncAutomation(@NonNull NwContext nwCtx, Document automationDoc, String jobId, String zone)
      throws NwException;

  void queueAsyncAllAutomation(@NonNull NwContext nwCtx, Document automationDoc, String jobId, String zone)
      throws NwException;

  String queueAsyncPSRAutomation(@NonNull NwContext nwCtx, Document psrAutomationDoc, String psrId,
      Collection<String> zones, boolean keepTestData, String asyncJobId, String psrEventId) throws NwException;

  void queueAsyncCompareAutomation(@NonNull NwContext nwCtx, Document compareAutomationDoc, String jobName, String zone)
      throws NwException;

  /** Update the progress of the currently running batch job. */
  void updateProgress(@NonNull String progress);

  /** Update the error of the currently running batch job. */
  void updateError(@NonNull String error);

  void rerunFailedTests(NwContext nwCtx, String batchAutomationId, Integer failedTestCount,
      String user, String auttype) throws NwException;

  // Returns true while the job is still active, and isBatchJobTerminated negates this.
  boolean checkJobContext();

  /** Update the progress of the currently running batch job. */
  static void updateBatchProgressFromContext(@NonNull NwContext nwCtx, @NonNull String progress) {
    // Without a registered service, the progress update is dropped.
    AutomationBatchService service = nwCtx.getProperty(AutomationBatchService.class, CTX_KEY);
    if (service != null) {
      service.updateProgress(progress);
    }
  }

  /** Update the error of the currently running batch job. */
  static void updateBatchErrorFromContext(@NonNull NwContext nwCtx, @NonNull String error) {
    // Without a registered service, the error is dropped.
    AutomationBatchService service = nwCtx.getProperty(AutomationBatchService.class, CTX_KEY);
    if (service != null) {
      service.updateError(error);
    }
  }

  /** Check whether the batch job is terminated. */
  static boolean isBatchJobTerminated(@NonNull NwContext nwCtx) {
    AutomationBatchService service = nwCtx.getProperty(AutomationBatchService.class, CTX_KEY);
    if (service != null) {
      return !service.checkJobContext();
    }
    // Outside a batch job, the run is never reported as terminated.
    return false;
  }
}
