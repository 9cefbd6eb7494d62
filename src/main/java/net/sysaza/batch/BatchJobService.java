package net.sysaza.batch;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This is a utility service that submits and tracks batch jobs.
 */
public interface BatchJobService {
	
	/**
	 * Returns the pre-configured {@code BatchJobService} instance. For more details,
	 * refer to {@link BatchJobService}.
	 * 
	 * @return the {@code BatchJobService} instance
	 */
	public static BatchJobService getService() {
		// The implementation is loaded by name through the context class loader, so this interface
		// compiles without it; any missing class or no-arg constructor surfaces as an
		// IllegalStateException.
		try {
		    String IMPL_CLASS_NAME = "net.sysaza.batch.BatchJobServiceImpl";
		    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		    @SuppressWarnings("unchecked")
			Class<? extends BatchJobService> clazz = (Class<? extends BatchJobService>) loader.loadClass(IMPL_CLASS_NAME);
		    
		    // Each call builds a new instance; nothing here caches it.
		    return (BatchJobService) clazz.getConstructor().newInstance();
		} catch (ClassNotFoundException | NoSuchMethodException
				| InstantiationException | IllegalAccessException
				| InvocationTargetException ex) {
			throw new IllegalStateException("Class path not configured correctly: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Queries a batch job.
	 * 
	 * @param identity
	 *            identity used to access the API
	 * @param jobId
	 *            the job ID
	 * @return the queried batch job
	 * @throws NwException if the job cannot be queried
	 */
	public BatchJobDetails queryJob(@NonNull NwContext identity, @NonNull String jobId) throws NwException;
	
	/**
	 * Waits for one or more batch jobs to complete within a configured amount of time.
	 * 
	 * @param identity
	 *            identity used to access the API
	 * @param config
	 *             the user configuration and jobs
	 * @return the set of {@code BatchJobDetails} for the waited-on jobs
	 */
	public @NonNull Set<BatchJobDetails> waitForJobs(@NonNull NwContext identity, @NonNull BatchJobWaitConfiguration config);

	/**
	 * Wrapper method that determines if all the jobs have succeeded.
	 * 
	 * @param jobDetailsCollection
	 *            the jobs to check
	 * @return {@code True} if all jobs succeeded, {@code False} otherwise
	 * @throws NullPointerException if {@code jobDetailsCollection} is {@code null}
	 */
	public default boolean allJobsSucceeded(@NonNull Collection<BatchJobDetails> jobDetailsCollection) {
		Objects.requireNonNull(jobDetailsCollection, "jobDetails cannot be null");
		// An empty collection yields true, since allMatch holds vacuously.
		return jobDetailsCollection.stream()
				.map(jobDetails -> BatchJobStatus.valueOfLabel(jobDetails.getStatus()))
				.allMatch(jobStatus -> BatchJobStatus.getTerminalSuccessStatuses().contains(jobStatus));
	}

	/**
	 * Wrapper method that determines if any of the jobs failed.
	 * 
	 * @param jobDetailsCollection
	 *            the jobs to check
	 * @return {@code True} if at least one job failed, {@code False} otherwise
	 * @throws NullPointerException if {@code jobDetailsCollection} is {@code null}
	 */
	public default boolean anyJobsFailed(@NonNull Collection<BatchJobDetails> jobDetailsCollection) {
		Objects.requireNonNull(jobDetailsCollection, "jobDetails cannot be null");
		// An empty collection yields false. A status outside the terminal failure set, including a
		// still-running one, does not count as failed.
		return jobDetailsCollection.stream()
				.map(jobDetails -> BatchJobStatus.valueOfLabel(jobDetails.getStatus()))
				.anyMatch(jobStatus -> BatchJobStatus.getTerminalFailureStatuses().contains(jobStatus));
	}

	/**
	 * Wrapper method that counts all jobs completed.
	 * 
	 * @param jobDetailsCollection
	 *            the jobs to check
	 * @return count of jobs completed
	 * @throws NullPointerException if {@code jobDetailsCollection} is {@code null}
	 */
	public default long countCompletedJobs(@NonNull Collection<BatchJobDetails> jobDetailsCollection) {
		Objects.requireNonNull(jobDetailsCollection, "jobDetails cannot be null");
		// Only statuses in the terminal set are counted, so running jobs are excluded; an empty
		// collection gives zero.
		return jobDetailsCollection.stream()
				.map(jobDetails -> BatchJobStatus.valueOfLabel(jobDetails.getStatus()))
				.filter(jobStatus -> BatchJobStatus.getTerminalJobStatuses().contains(jobStatus))
				.count();
	}
}
