package net.sysaza.batch;

import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.managedStructures.NextworldCacheUtils;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The Async Task that runs a batch job recorded in znwAsyncJobs (see BatchJobServiceBase). The job
 * record is its persistent form, so the task itself holds only the job's id.
 */
public final class BatchJobTask implements AsyncTask {

    /**
     * The task is serialized, so its form is only these two strings.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Used for {@link BatchJobTaskProcessorProvider#getVersion()}.
     */
    static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(BatchJobTask.class);

    /**
     * The job's data is read from its record by id when the task runs.
     */
    private final String jobId;
    private final String sequentialKey;

    /**
     * @param sequentialKey jobs with the same key run one after another; without one the job gets a
     *        lane of its own, so that it never waits behind a job that waits on it.
     */
    public BatchJobTask(@NonNull String jobId, @Nullable String sequentialKey) {
        this.jobId = jobId;
        this.sequentialKey = sequentialKey;
    }

    public @NonNull String getJobId() {
        return jobId;
    }

    @Override
    public String getSequentialProcessingID() {
        // Without a key, the job id is the lane. Each keyless job therefore runs in a lane of its
        // own.
        return sequentialKey == null ? jobId : sequentialKey;
    }

    @Override
    public String toString() {
        return "BatchJobTask[" + jobId + "]";
    }
}
