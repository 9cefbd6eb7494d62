/*
 * Queues customization merges as batch jobs and runs them later. Each submit writes one entry into
 * the job details: a merge id under "Id", or a MergerObject converted to a Document under
 * "Merger". When the job runs, run reads back whichever entry is present and builds a
 * CustomizationMergeDriver from it. The driver's results are stored as the "Report" result even
 * when the merge throws. The do* methods pass progress text, summary text and the stopped state
 * through to the batch job.
 */
package net.sysaza.customization.batch;

import java.util.Collection;

import net.sysaza.batch.BatchJobServiceBase;
import net.sysaza.customization.mergeutility.CustomizationMergeBatchService;
import net.sysaza.customization.mergeutility.CustomizationMergeDriver;
import net.sysaza.customization.mergeutility.object.MergerObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Runs a customization merge (CustomizationMergeDriver) as a batch job; the merge report is the
 * job's result "Report".
 */
public class CustomizationMergeBatchServiceImpl extends BatchJobServiceBase implements CustomizationMergeBatchService {

    /**
     * @return the job's id.
     */
    @Override
    public @NonNull String submit(@NonNull NwContext nwCtx, @NonNull String id) throws NwException {
        // The id goes into the job label and is the only detail that run reads back; no
        // dependencies are given.
        return queueJob(nwCtx, "Customization merge " + id, new Document("Id", id), null, null);
    }

    /**
     * @param dependencies the jobs to wait on.
     * @return the job's id.
     */
    @Override
    public @NonNull String submit(@NonNull NwContext nwCtx, @NonNull MergerObject mergeObject,
            @Nullable Collection<String> dependencies) throws NwException {
        // The merger is stored as a Document so it fits in the job details; run turns it back into
        // a MergerObject with documentToObject.
        return queueJob(nwCtx, "Customization merge " + mergeObject.getName(),
                new Document("Merger", NwDataUtils.objectToDocument(mergeObject)), dependencies, null);
    }

    @Override
    protected void run(@NonNull NwContext nwCtx, @NonNull Document details) throws NwException {
        // "Id" wins when present; otherwise "Merger" is read, since each submit writes exactly one
        // of the two.
        final CustomizationMergeDriver driver = details.containsKey("Id")
                ? new CustomizationMergeDriver(nwCtx, details.getString("Id"))
                : new CustomizationMergeDriver(nwCtx, NwDataUtils.documentToObject(MergerObject.class, details.getDocument("Merger")));
        try {
            driver.executeMerge();
        } finally {
            // Placed in finally so a partial report is kept when executeMerge throws; the
            // exception still propagates afterwards.
            putResult("Report", driver.getResults());
        }
    }

    @Override
    public void doUpdateProgress(@NonNull NwContext nwCtx, @NonNull String text) {
        updateProgress(text);
    }

    @Override
    public void doUpdateSummary(@NonNull NwContext nwCtx, @NonNull String text) {
        updateSummary(text);
    }

    @Override
    public boolean doCheckForCanceled(@NonNull NwContext nwCtx) {
        // Reports cancellation as the job being stopped.
        return isJobStopped();
    }
}
