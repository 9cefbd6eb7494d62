/*
 * Declares the entry point for queueing a batch job that creates instances from a template, with
 * the implementation found at run time by class name.
 */
package net.sysaza.templates;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface InstantiateTemplateBatchService {
  /**
   * Loads the implementation through the current thread's context class loader and builds a new
   * instance with its public no-argument constructor on every call; any lookup or construction
   * failure is rethrown as IllegalStateException carrying the cause.
   */
  static InstantiateTemplateBatchService getService() {
    try {
      final String IMPL_CLASS_NAME =
          "net.sysaza.templates.batch.InstantiateTemplateBatchServiceImpl";
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      @SuppressWarnings("unchecked")
      Class<? extends InstantiateTemplateBatchService> clazz =
          (Class<? extends InstantiateTemplateBatchService>) loader.loadClass(IMPL_CLASS_NAME);
      return clazz.getConstructor().newInstance();
    } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException
        | IllegalAccessException | InvocationTargetException ex) {
      throw new IllegalStateException("Class path not configured correctly: " + ex.getMessage(), ex);
    }
  }

  @NonNull
  String queueInstantiateTemplateBatchJob(@NonNull NwContext nwCtx,
      String templateId, String batchName, List<String> instanceNames,
      JCJobSubmissionParams submissionParams)
      throws NwException;
}
