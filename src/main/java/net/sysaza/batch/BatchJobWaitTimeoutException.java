package net.sysaza.batch;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Thrown by BatchJobService.waitForJobs when jobs have not all ended within the wait; carries the
 * details of the jobs as they were last seen.
 */
public class BatchJobWaitTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The field is transient, so a deserialized exception carries null instead of the details.
     */
    private final transient Set<BatchJobDetails> jobDetails;

    public BatchJobWaitTimeoutException(@NonNull String message, @NonNull Set<BatchJobDetails> jobDetails) {
        super(message);
        // This is the set from the last look at the jobs, held as given.
        this.jobDetails = jobDetails;
    }

    public @NonNull Set<BatchJobDetails> getJobDetails() {
        return jobDetails;
    }
}
