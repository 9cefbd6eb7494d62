package net.sysaza.ml.batch;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Service artifact for managing the lifecycle of the model training batch (currently, it just includes the
 * ability to queue a job for the batch).
 */
public interface TrainModelBatchService {
    /**
     * Return a new instance of a TrainModelBatchService.
     *
     * @return The new instance.
     * @throws IllegalStateException If the configuration of the classpath is problematic.
     */
    @SuppressWarnings("unchecked")
    static TrainModelBatchService getService() {

        // The implementation is found by name through the context class loader, so this interface
        // needs no compile-time dependency on it. The class must have a public no-argument
        // constructor.
        try {
            final String IMPL_CLASS_NAME = "net.sysaza.ml.batch.TrainModelBatchServiceImpl";

            final ClassLoader loader = Thread.currentThread().getContextClassLoader();
            final Class<? extends TrainModelBatchService> clazz =
                    (Class<? extends TrainModelBatchService>) loader.loadClass(IMPL_CLASS_NAME);
            return clazz.getConstructor()
                    .newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException |
                InvocationTargetException ex) {
            // Every reflective failure, including an exception thrown inside the constructor, is
            // turned into IllegalStateException, with the cause kept.
            throw new IllegalStateException("Class path not configured correctly: " + ex.getMessage(), ex);
        }
    }

    /**
     * Queues the job and returns a non-null string identifying it. buildMode appears to choose
     * between a build and a train run, matching buildModel and trainModel in MLEngine.
     */
    @NonNull String queueTrainModelBatchJob(@NonNull final NwContext nwCtx,
                                            final String modelDefName,
                                            boolean buildMode,
                                            final List<String> modelDefNames,
                                            final JCJobSubmissionParams jobSubmissionParams)
            throws NwException;
}
