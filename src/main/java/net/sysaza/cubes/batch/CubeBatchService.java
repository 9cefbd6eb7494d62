package net.sysaza.cubes.batch;

import java.lang.reflect.InvocationTargetException;

import net.sysaza.cubes.model.CubeLoadAction;
import net.sysaza.cubes.model.lookups.CubeLoaderActionType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * API to schedule Cube batch jobs.
 */
public interface CubeBatchService {

    /**
     * @return a new instance of a CubeBatchService.
     */
    static CubeBatchService getService() {
        // Loads the implementation by name through the thread's context class loader, so this
        // interface needs no compile-time dependency on it; each call builds a new instance.
        try {
            final String IMPL_CLASS_NAME = "net.sysaza.cubes.CubeBatchServiceImpl";
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // Unchecked cast: a class that loads but does not implement this interface fails only
            // where the result is used, not here.
            Class<? extends CubeBatchService> clazz = (Class<? extends CubeBatchService>)
                    loader.loadClass(IMPL_CLASS_NAME);
            // Requires a public no-argument constructor; an exception thrown inside it arrives
            // here as InvocationTargetException.
            return clazz.getConstructor().newInstance();
        }
        catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex) {
            // Every reflective failure becomes an unchecked IllegalStateException, so callers
            // never see the checked exceptions.
            throw new IllegalStateException("Class path not configured correctly: " + ex.getMessage(), ex);
        }
    }

    /**
     * Queues a batch job to execute load operation on the Cube.
     *
     * @param nwContext the Context.
     * @param cubeName  the name of the Cube that should be loaded.
     * @param loadType  the load operation to execute.
     * @return the batch's Job ID.
     * @throws NwException if a problem occurs.
     */
    @NonNull String queueCubeLoad(@NonNull NwContext nwContext, String cubeName, CubeLoaderActionType loadType) throws NwException;

    /**
     * Queues a batch job to delete data from the Cube.
     *
     * @param nwContext the Context.
     * @param cubeName  the name of the Cube whose data should be deleted.
     * @return the batch's Job ID.
     * @throws NwException if a problem occurs.
     */
    @NonNull String queueCubeDataDeletion(@NonNull NwContext nwContext, String cubeName) throws NwException;

    /**
     * Queues a batch job to rebuild the Cube.
     *
     * @param nwContext          the Context.
     * @param loadAction         the load action to rebuild with.
     * @param jobId              the job the rebuild waits on.
     * @return a Batch Job's ID.
     * @throws NwException if a problem occurs.
     */
    @NonNull String queueCubeRebuild(@NonNull NwContext nwContext, CubeLoadAction loadAction, String jobId) throws NwException;
}
