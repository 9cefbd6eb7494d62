package net.sysaza.batch;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

import net.sysaza.utilities.function.NwConsumer;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * What BatchJobService.waitForJobs waits for: the jobs to end, the longest time to wait, how often
 * to look at the jobs, and what to do with their details each time.
 */
public class BatchJobWaitConfiguration {

    private final Duration maxWait;
    /**
     * A LinkedHashSet drops repeated ids and keeps the order in which ids were first added. Jobs
     * are queried and reported in that order.
     */
    private final Set<String> jobIds = new LinkedHashSet<>();
    /** How often the jobs are looked at: every second unless set. */
    private Duration pollInterval = Duration.ofSeconds(1);
    private NwConsumer<Set<BatchJobDetails>> jobContextSetConsumer;

    /**
     * A zero or negative wait means the jobs are looked at once, and the timeout exception is
     * thrown unless all have already ended.
     */
    public BatchJobWaitConfiguration(@NonNull Duration maxWait) {
        this.maxWait = maxWait;
    }

    public BatchJobWaitConfiguration waitForJobsToEnd(@NonNull Iterable<String> jobIds) {
        // The ids are added to those given earlier, so repeated calls accumulate.
        jobIds.forEach(this.jobIds::add);
        return this;
    }

    /**
     * The interval must not be negative, because Thread.sleep rejects a negative time. Zero makes
     * the wait look at the jobs without pausing.
     */
    public BatchJobWaitConfiguration setPollInterval(@NonNull Duration pollInterval) {
        this.pollInterval = pollInterval;
        return this;
    }

    /**
     * @param jobContextSetConsumer given the details of the jobs each time they are looked at.
     */
    public BatchJobWaitConfiguration setJobContextSetConsumer(@Nullable NwConsumer<Set<BatchJobDetails>> jobContextSetConsumer) {
        this.jobContextSetConsumer = jobContextSetConsumer;
        return this;
    }

    public @NonNull Duration getMaxWait() {
        return maxWait;
    }

    public @NonNull Set<String> getJobIds() {
        // This returns the held set itself, not a copy. Changes made through it change which jobs
        // are waited on.
        return jobIds;
    }

    public @NonNull Duration getPollInterval() {
        return pollInterval;
    }

    public @Nullable NwConsumer<Set<BatchJobDetails>> getJobContextSetConsumer() {
        return jobContextSetConsumer;
    }
}
