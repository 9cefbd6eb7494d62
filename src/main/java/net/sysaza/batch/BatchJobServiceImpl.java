/*
 * Reads batch job records and waits for a set of jobs to end. On each pass, waitForJobs calls
 * queryJob for every configured id and turns a missing record into a failed placeholder. It hands
 * the set to the optional consumer. It then returns, throws the timeout exception with the latest
 * set, or sleeps until the next pass.
 */
package net.sysaza.batch;

import java.util.LinkedHashSet;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwConsumer;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Reads the batch jobs recorded in znwAsyncJobs (see BatchJobServiceBase).
 */
public class BatchJobServiceImpl implements BatchJobService {

    /**
     * @return the job's details, or null when there is no such job.
     */
    @Override
    public @Nullable BatchJobDetails queryJob(@NonNull NwContext identity, @NonNull String jobId) throws NwException {
        final Document record = BatchJobServiceBase.findJob(identity, jobId);
        return record == null ? null : NwDataUtils.documentToObject(BatchJobDetails.class, record);
    }

    /**
     * Looks at the jobs every poll interval until all have ended; a job that does not exist counts
     * as failed.
     *
     * @throws BatchJobWaitTimeoutException when the jobs have not all ended within the wait.
     */
    @Override
    public @NonNull Set<BatchJobDetails> waitForJobs(@NonNull NwContext identity, @NonNull BatchJobWaitConfiguration config) {
        // The deadline is fixed once before the loop, so time spent reading jobs and running the
        // consumer counts against the maximum wait.
        final long deadline = System.currentTimeMillis() + config.getMaxWait().toMillis();
        while (true) {
            // A fresh set is built on each pass, so the set returned or thrown holds only the
            // latest reads, in the order of the configured ids.
            final Set<BatchJobDetails> jobs = new LinkedHashSet<>();
            try {
                for (String jobId : config.getJobIds()) {
                    final BatchJobDetails details = queryJob(identity, jobId);
                    // A missing job becomes a details object with the id, the Failed label and an
                    // error text, never a null entry.
                    jobs.add(details != null ? details : NwDataUtils.documentToObject(BatchJobDetails.class,
                            new Document(BatchJobServiceBase.NW_ID, jobId).append(BatchJobServiceBase.STATUS,
                                    BatchJobStatus.FAILED.toString()).append(BatchJobServiceBase.ERROR, "No such job.")));
                }
            } catch (NwException ex) {
                // A failed read ends the wait at once with an unchecked exception, with no retry.
                throw new IllegalStateException("Could not read the batch jobs " + config.getJobIds(), ex);
            }
            final NwConsumer<Set<BatchJobDetails>> consumer = config.getJobContextSetConsumer();
            if (consumer != null) {
                try {
                    consumer.accept(jobs);
                } catch (NwException ex) {
                    // A failing consumer is only logged and the wait goes on.
                    NwServerLogger.warning(() -> "Handling the details of the batch jobs waited on failed.", ex);
                }
            }
            // The time left is taken before the completion check, so a pass that finishes past the
            // deadline but finds every job ended still returns rather than timing out.
            final long left = deadline - System.currentTimeMillis();
            if (jobs.stream().allMatch(BatchJobDetails::isComplete)) {
                return jobs;
            }
            if (left <= 0) {
                throw new BatchJobWaitTimeoutException("The batch jobs " + config.getJobIds() + " did not all end within "
                        + config.getMaxWait(), jobs);
            }
            try {
                // The sleep is capped by the time left; with 300 ms left and a 1 s interval it
                // sleeps 300 ms, then one last pass reads the jobs before the timeout.
                Thread.sleep(Math.min(left, config.getPollInterval().toMillis()));
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so the caller can still see the interrupt.
                Thread.currentThread().interrupt();
                throw new BatchJobWaitTimeoutException("Interrupted while waiting on the batch jobs " + config.getJobIds(), jobs);
            }
        }
    }
}
