package net.sysaza.batch;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The state of a batch job, as recorded in its job record (znwAsyncJobs): status, progress, summary,
 * error, and the times it was submitted, started and ended.
 */
@NwDataEnabled(table = "znwAsyncJobs")
public class BatchJobDetails {

    /**
     * These keys must match those that BatchJobServiceBase writes to the same job record.
     */
    @NwDataField(key = "nwId", type = NwDataFieldType.ID)
    private String jobId;

    @NwDataField(key = "JobStatus", type = NwDataFieldType.TEXT)
    private String status;

    @NwDataField(key = "JobProgress", type = NwDataFieldType.TEXT)
    private String progress;

    @NwDataField(key = "JobSummary", type = NwDataFieldType.TEXT)
    private String summary;

    @NwDataField(key = "JobErrorMessage", type = NwDataFieldType.TEXT)
    private String errorMessage;

    /**
     * Kept as text: BatchJobServiceBase writes these times as ISO date-times from NwDateUtils.
     */
    @NwDataField(key = "JobSubmitted", type = NwDataFieldType.TEXT)
    private String jobSubmitted;

    @NwDataField(key = "JobRunning", type = NwDataFieldType.TEXT)
    private String jobRunning;

    @NwDataField(key = "JobCompleted", type = NwDataFieldType.TEXT)
    private String jobCompleted;

    public String getJobId() {
        return jobId;
    }

    /**
     * @return the label of the job's BatchJobStatus.
     */
    public @Nullable String getStatus() {
        return status;
    }

    public @Nullable String getProgress() {
        return progress;
    }

    public @Nullable String getSummary() {
        return summary;
    }

    public @Nullable String getErrorMessage() {
        return errorMessage;
    }

    public @Nullable String getJobSubmitted() {
        return jobSubmitted;
    }

    /**
     * @return when the job started running.
     */
    public @Nullable String getJobRunning() {
        return jobRunning;
    }

    public @Nullable String getJobCompleted() {
        return jobCompleted;
    }

    /**
     * @return whether the job has ended, successfully or not.
     */
    public boolean isComplete() {
        // The status is written with BatchJobStatus.toString() and read back here with
        // valueOfLabel, so both must agree; a status that maps to no terminal one counts as not
        // complete.
        return BatchJobStatus.getTerminalJobStatuses().contains(BatchJobStatus.valueOfLabel(status));
    }

    /**
     * @return whether the job has ended in failure.
     */
    public boolean isError() {
        // Same mapping as isComplete, checked against the failure statuses.
        return BatchJobStatus.getTerminalFailureStatuses().contains(BatchJobStatus.valueOfLabel(status));
    }
}
