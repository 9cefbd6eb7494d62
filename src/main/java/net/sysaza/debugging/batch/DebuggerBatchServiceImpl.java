/*
 * Bridges the debugger and the batch framework. queueDebuggerBatchJob stores the caller's job
 * details as given, with a summary chosen by target type. run resolves a handler for that same
 * target type and lets it execute, then stores its results under "DebugResult" and fails the job
 * when the handler reports failure. The other methods answer the debugger's questions about a
 * session by reading its batch job: progress with a stop check, cancellation, the user's running
 * and waiting jobs, whether a job is still pending, and its status mapped onto DebugStatus values.
 */
package net.sysaza.debugging.batch;

import java.util.stream.Collectors;

import net.sysaza.batch.BatchJobServiceBase;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.debugging.DebugStatus;
import net.sysaza.debugging.DebugTargetHandler;
import net.sysaza.debugging.DebuggerBatchService;
import net.sysaza.debugging.exceptions.NwDebuggerException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Runs a debug target (DebugTargetHandler named by the job's "targetType") as a batch job; the job's
 * id is the debug session's id, and the target's results are the job's result "DebugResult".
 */
public class DebuggerBatchServiceImpl extends BatchJobServiceBase implements DebuggerBatchService {

    @Override
    public @NonNull String queueDebuggerBatchJob(@NonNull NwContext ctx, @NonNull Document jobDetails) throws NwException {
        final String summary = DebugTargetHandler.getDebuggerSummary(jobDetails.getString(DebugTargetHandler.TARGET_TYPE),
                jobDetails, ctx.getLocale());
        // Queued with no dependency jobs and no submission parameters.
        return queueJob(ctx, summary, jobDetails, null, null);
    }

    @Override
    protected void run(@NonNull NwContext nwCtx, @NonNull Document details) throws NwException {
        final DebugTargetHandler handler = DebugTargetHandler.getTargetHandler(details.getString(DebugTargetHandler.TARGET_TYPE),
                getJobId());
        // Results are stored before the success check, so a failed run still exposes what the
        // handler gathered.
        final boolean succeeded = handler.execute(nwCtx, details);
        putResult("DebugResult", handler.getResults(nwCtx.getLocale()));
        if (!succeeded) {
            // The handler's notification message becomes the error; doGetStatus maps every status
            // other than submitted, processing or success to CANCELED.
            throw new NwException(handler.getNotificationMessage(nwCtx.getLocale()));
        }
    }

    /**
     * @return whether the session may go on.
     */
    @Override
    public boolean doUpdateProgress(@NonNull NwContext ctx, @NonNull String text) {
        updateProgress(text);
        // Progress is written first even when the job was stopped; the caller gets false once a
        // stop was requested.
        return !isJobStopped();
    }

    @Override
    public boolean doCheckForCanceled(@NonNull NwContext ctx) {
        return isJobStopped();
    }

    /**
     * @return the user's debug sessions that run, and how many wait to start.
     */
    @Override
    public JobsInAsyncResult doJobsInAsync(@NonNull NwContext ctx) throws NwException {
        // Two lookups of the user's own jobs: the nwIds of those processing, and only the number
        // of those submitted.
        return new JobsInAsyncResult(findOwnJobs(ctx, BatchJobStatus.PROCESSING).stream().map(job -> job.getString("nwId"))
                .collect(Collectors.toList()), findOwnJobs(ctx, BatchJobStatus.SUBMITTED).size());
    }

    @Override
    public boolean doCheckForPending(@NonNull NwContext ctx, @NonNull String id) throws NwException {
        final Document job = findJob(ctx, id);
        // A job that cannot be found answers false rather than failing.
        return job != null && BatchJobStatus.SUBMITTED.toString().equals(job.getString("JobStatus"));
    }

    /**
     * @return the session's DebugStatus value: a failed job is a canceled session.
     */
    @Override
    public @NonNull String doGetStatus(@NonNull NwContext ctx, @NonNull String id) throws NwException {
        final Document job = findJob(ctx, id);
        // The label is translated up front; the checks below then separate a missing job or
        // missing status from a label with no matching BatchJobStatus.
        final BatchJobStatus status = job == null ? null : BatchJobStatus.valueOfLabel(job.getString("JobStatus"));
        if (job == null || job.getString("JobStatus") == null) {
            throw new NwDebuggerException(NwDebuggerException.ErrorCode.JOB_STATUS_NULL, id);
        }
        if (status == null) {
            throw new NwDebuggerException(NwDebuggerException.ErrorCode.JOB_STATUS_TRANSLATION, id, job.getString("JobStatus"));
        }
        switch (status) {
            case SUBMITTED:
                return DebugStatus.PENDING.getValue();
            case PROCESSING:
                // A processing job counts as paused when its progress text starts with "Paused";
                // startsWith answers false for null, so a job with no progress text counts as
                // running.
                return StringUtils.startsWith(job.getString("JobProgress"), "Paused") ? DebugStatus.PAUSED.getValue()
                        : DebugStatus.RUNNING.getValue();
            case SUCCESS:
                return DebugStatus.COMPLETED.getValue();
            // Every other status, failures included, is reported as CANCELED.
            default:
                return DebugStatus.CANCELED.getValue();
        }
    }
}
