package net.sysaza.migration.batch;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;

import net.sysaza.batch.BatchJobServiceBase;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.migration.Migration;
import net.sysaza.migration.MigrationBatchService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Runs a migration (the MigrationUtility record of the given nwId) as a batch job; its report is
 * the job's result under the migration's name.
 */
public class MigrationBatchServiceImpl extends BatchJobServiceBase implements MigrationBatchService {

    private static final String ID = "Id";

    /**
     * @param migrationId the nwId of the migration.
     * @param forceRestart queue a new job even when one of the user's jobs for the migration has not
     *        ended; else that job's id is returned.
     * @param dependencies the jobs to wait on.
     */
    @Override
    public @NonNull String queueMigrationBatchJob(@NonNull NwContext nwCtx, @NonNull String migrationId, boolean forceRestart,
            Collection<String> dependencies, JCJobSubmissionParams params) throws NwException {
        // Unless forced, a submitted or processing job of this user for the same migration is
        // reused, so the migration does not run twice at once.
        if (!forceRestart) {
            for (BatchJobStatus status : List.of(BatchJobStatus.SUBMITTED, BatchJobStatus.PROCESSING)) {
                for (Document job : findOwnJobs(nwCtx, status)) {
                    final Document details = job.getDocument("JobDetails");
                    // Jobs without details are skipped. The Id in JobDetails ties a job to its
                    // migration.
                    if (details != null && migrationId.equals(details.getString(ID))) {
                        return job.getString("nwId");
                    }
                }
            }
        }
        // run reads the migration id back from the details stored here.
        return queueJob(nwCtx, "Migration " + migrationId, new Document(ID, migrationId), dependencies, params);
    }

    @Override
    protected void run(@NonNull NwContext nwCtx, @NonNull Document details) throws NwException {
        final Migration migration = new Migration(nwCtx, new Document("nwId", details.getString(ID)), true);
        updateSummary("Migration " + migration.getName());
        try {
            // The finally block publishes partial results and the notify message even when execute
            // throws; the exception still propagates.
            migration.execute();
        } finally {
            updateBatchResults(nwCtx, migration.getName(), migration.getResults());
            updateSummary(migration.getNotifyMsg());
        }
    }

    @Override
    public void updateBatchProgress(@NonNull String progress) {
        updateProgress(progress);
    }

    @Override
    public @Nullable ZonedDateTime getCreatedDate() {
        final Document job = getJobRecord();
        // Taken from the job record's JobSubmitted value. With no job record the result is null.
        return job == null ? null : NwDateUtils.toZonedDateTime(job.getString("JobSubmitted"));
    }

    @Override
    public void updateBatchResults(@NonNull NwContext nwCtx, @NonNull String jobName, @NonNull Document results) {
        putResult(jobName, results);
    }
}
