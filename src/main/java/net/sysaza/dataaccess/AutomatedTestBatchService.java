package net.sysaza.dataaccess;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Batch service for automated tests
 */
@SuppressWarnings({
    "checkstyle:HideUtilityClassConstructor",
    "checkstyle:DesignForExtension"
})
public interface AutomatedTestBatchService {
  // Context property key under which the active service instance is stored.
  String CTX_KEY = "_" + AutomatedTestBatchService.class.getCanonicalName();

  /** Get the Batch service.
   *
   * @param implementationClassPath Class path for implementation
   * @return the service
   */
  @SuppressWarnings({
      "unchecked",
      "PMD.ReplaceVectorWithList"
  })
  static AutomatedTestBatchService getService(@NonNull String implementationClassPath) {
    // The implementation is loaded by name through the thread context class loader and needs a
    // public no-arg constructor. Any reflection failure becomes an IllegalStateException.
    try {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      Class<? extends AutomatedTestBatchService> clazz = (Class<? extends AutomatedTestBatchService>) loader
          .loadClass(implementationClassPath);
      return clazz.getConstructor().newInstance();
    } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException
             | InvocationTargetException ex) {
      throw new IllegalStateException("Class path not configured correctly: " + ex.getMessage(), ex);
    }
  }

  /** Queue this test to be run as a batch job.
   *
   * @param nwCtx The execution context in which the batch job should be run
   * @param jobDoc The document details for the job
   * @return the batch job id for this test
   * @throws NwException
   */
  @NonNull String queueLogicBlockTestBatchJob(@NonNull NwContext nwCtx, @NonNull Document jobDoc) throws NwException;

  /** Queue this test, with parallel, to be run as a batch job */
  @NonNull String queueLogicBlockTestParallelBatchJob(@NonNull NwContext nwCtx, @NonNull Document jobDoc)
      throws NwException;

  /** Queue this test group, in order, to be run as a batch job */
  @NonNull String initializeLogicBlockTestSequentialGroupBatchJob(@NonNull NwContext nwCtx, @NonNull Document jobDoc)
      throws NwException;

  /** Queue this test group, in order, to be run as a batch job */
  @NonNull String queueLogicBlockTestSequentialGroupBatchJob(@NonNull NwContext nwCtx, @NonNull Document jobDoc,
      String groupId, String parentJobId, Document options, String label) throws NwException;

  // Queues the step that finishes a sequential group, taking the group's result, failure count and
  // failed test names.
  @NonNull String queueLogicBlockTestSequentialGroupFinishBatchJob(@NonNull NwContext nwCtx, String groupId, String jobId,
      Document resultDoc, int failureCount, Collection<String> failedTests) throws NwException;

  /** Queue this report test to be run as a batch job.
   *
   * @param nwCtx The execution context in which the batch job should be run
   * @param jobDoc The document details for the job
   * @return the batch job id for this test
   * @throws NwException
   */
  @NonNull String queueReportTestBatchJob(@NonNull NwContext nwCtx, @NonNull Document jobDoc)
      throws NwException;

  /** Queue this report test to be run as a batch job with dependencies.
   *
   * @param nwCtx The execution context in which the batch job should be run
   * @param jobDoc The document details for the job
   * @param dependencies The dependencies for the job
   * @return the batch job id for this test
   * @throws NwException
   */
  @NonNull String queueReportTestBatchJobWithDependencies(@NonNull NwContext nwCtx, @NonNull Document jobDoc,
      Collection<String> dependencies) throws NwException;

  /** Update the progress of the currently running batch job.
   *
   * @param progress The current progress
   * @return true: the test should continue, false: the test should suspend
   */
  boolean updateBatchProgress(@NonNull String progress);

  /** Add to the execution context
   *
   * @param nwCtx the context of this test
   */
  default void setService(@NonNull NwContext nwCtx) {
    // Makes this instance visible to updateBatchProgressFromContext on the same context.
    nwCtx.setProperty(CTX_KEY, this);
  }

  /** Update the progress of the currently running batch job.
   *
   * @param nwCtx The context of this test
   * @param progress The current progress
   * @return true: the test should continue, false: the test should suspend
   */
  static boolean updateBatchProgressFromContext(@NonNull NwContext nwCtx, @NonNull String progress) {
    // With no service stored on the context, for example outside a batch job, progress is ignored
    // and the test keeps running.
    AutomatedTestBatchService service = nwCtx.getProperty(AutomatedTestBatchService.class, CTX_KEY);
    if (service != null) {
      return service.updateBatchProgress(progress);
    }
    return true;
  }
}
