package net.sysaza.datagenerator.batch;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface DataGenBatchService {

    /**
     * Queues a batch data generation job for the specified data generator, without a specific cloud database.
     *
     * @param nwCtx                 context used to perform the data generation operations
     * @param dataGeneratorName     name of the data generator used to perform the data generation
     * @param dependencyJobIds      IDs of other jobs which the data generation job should depend on
     * @param jobSubmissionParams   job submission parameters
     * @return job id
     * @throws NwException
     */
    default @NonNull String queueDataGenBatchJob(@NonNull NwContext nwCtx,
                                                 String dataGeneratorName, List<String> dependencyJobIds,
                                                 JCJobSubmissionParams jobSubmissionParams) throws NwException {
        // Passes null cloud databases, which the two-argument overload's contract allows.
        return queueDataGenBatchJob(nwCtx, null, dataGeneratorName, dependencyJobIds, jobSubmissionParams);
    }

    /**
     * Queues a batch data generation job for the specified data generator.
     *
     * @param nwCtx                 context used to perform the data generation operations
     * @param cloudDatabases        cloud databases for the job, may be null
     * @param dataGeneratorName     name of the data generator used to perform the data generation
     * @param dependencyJobIdList   IDs of other jobs which the data generation job should depend on
     * @param jobSubmissionParams   job submission parameters
     * @return job id
     * @throws NwException
     */
    @NonNull String queueDataGenBatchJob(@NonNull NwContext nwCtx, CloudDatabases cloudDatabases,
                                         String dataGeneratorName, List<String> dependencyJobIdList,
                                         JCJobSubmissionParams jobSubmissionParams) throws NwException;

    /**
     * Loads the implementation by name through the context class loader, so this interface has no
     * compile-time dependency on it. The implementation class must be on the classpath and have a
     * public no-arg constructor. Each call creates a new instance.
     */
    static DataGenBatchService getService() {
        try {
            final String IMPL_CLASS_NAME = "net.sysaza.datageneration.batch.DataGenBatchServiceImpl";
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            @SuppressWarnings("unchecked")
            Class<? extends DataGenBatchService> clazz = (Class<? extends DataGenBatchService>) loader.loadClass(IMPL_CLASS_NAME);
            return clazz.getConstructor().newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException |
                 InstantiationException | IllegalAccessException | InvocationTargetException ex) {
            // Any loading or construction failure becomes an unchecked IllegalStateException
            // rather than an NwException, so callers do not declare it.
            throw new IllegalStateException("Class path not configured correctly: " + ex.getMessage(), ex);
        }
    }
}
