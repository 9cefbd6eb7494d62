package net.sysaza.batch;

import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.asynctasks.framework.AsyncTaskProcessorProvider;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Runs the batch jobs of {@link BatchJobTask}s. The work queues live in memory, so once after the
 * service starts it submits again the jobs this server had queued or was running when it stopped.
 */
public class BatchJobTaskProcessorProvider implements AsyncTaskProcessorProvider {

    /**
     * The field is volatile so that a flag set by recover on one thread is seen by shouldRecover
     * on another.
     */
    private volatile boolean recovered;

    @Override
    public Class<? extends AsyncTask> getProcessableTaskType() {
        return BatchJobTask.class;
    }

    @Override
    public long getVersion() {
        return BatchJobTask.CLASS_VERSION;
    }

    @Override
    public boolean shouldRecover() {
        // This stays true until a recovery succeeds, so a failed recovery is tried again the next
        // time this is asked.
        return !recovered;
    }

    @Override
    public void process(@NonNull AsyncTask task, @Nullable Runnable acknowledge) {
        // Only BatchJobTasks are expected here, as getProcessableTaskType names them. Any other
        // task type throws ClassCastException.
        final String jobId = ((BatchJobTask) task).getJobId();
        try {
            BatchJobServiceBase.runJob(jobId);
        } catch (NwException ex) {
            // The error is logged and not rethrown.
            NwServerLogger.error(() -> "Could not run the batch job " + jobId, ex);
        }
    }

    @Override
    public void recover() {
        try {
            BatchJobServiceBase.recover();
            // The flag is set only after recover returns without an exception.
            recovered = true;
        } catch (NwException ex) {
            NwServerLogger.error(() -> "Could not submit again the batch jobs of this server.", ex);
        }
    }
}
