package net.sysaza.batch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sysaza.asynctasks.AsyncTaskService;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.ClassUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * What the batch services loaded by name share. A job is a record in znwAsyncJobs (read back as
 * BatchJobDetails) and a BatchJobTask on the Async Task Service. The task runs the job through a new
 * instance of the service class that queued it: its run() does the work in a background context of
 * the submitter's user, tenant, zone, lifecycle and application, in which the instance is stored
 * under the context key of each interface it implements. A job starts once the jobs it depends on
 * have ended; a job left running or queued by an earlier run of this server is taken up again when
 * the server starts (it then counts one more adoption).
 */
public abstract class BatchJobServiceBase {

    /**
     * Every tenant's jobs share this table; all reads and writes here skip tenancy.
     */
    static final NwDbTableTypeEntry JOBS = new NwDbTableTypeEntry("znwAsyncJobs", BdmType.CLOUDADMIN);
    static final String NW_ID = "nwId";
    static final String STATUS = "JobStatus";
    static final String ERROR = "JobErrorMessage";
    private static final String PROGRESS = "JobProgress";
    private static final String SUMMARY = "JobSummary";
    private static final String TYPE = "JobType";
    private static final String DETAILS = "JobDetails";
    private static final String RESULTS = "JobResults";
    private static final String DEPENDENCIES = "JobDependencies";
    private static final String SKIP = "JobSkipOnDependencyFailure";
    private static final String WAITING = "JobWaiting";
    private static final String SEQUENCE = "JobSequentialKey";
    private static final String SERVER = "JobServer";
    private static final String RUN = "JobServerRunId";
    private static final String CLAIM = "JobClaim";
    private static final String ADOPTIONS = "JobAdoptionCount";
    private static final String USER = "JobUser";
    private static final String TENANT = "JobTenant";
    private static final String ZONE = "Zone";
    private static final String LIFECYCLE = "Lifecycle";
    private static final String APPLICATION = "Application";
    private static final String DETAIL_APPLICATION = "DetailApplication";

    /**
     * Lists every key this class filters or conditions on (for example CLAIM and WAITING); keep
     * them in step when adding a filter.
     */
    static final Map<String, NwDataFieldType> FIELD_TYPES = Map.ofEntries(Map.entry(NW_ID, NwDataFieldType.ID),
            Map.entry(STATUS, NwDataFieldType.TEXT), Map.entry(TYPE, NwDataFieldType.TEXT),
            Map.entry(USER, NwDataFieldType.TEXT), Map.entry(WAITING, NwDataFieldType.TRUEFALSE),
            Map.entry(SERVER, NwDataFieldType.TEXT), Map.entry(CLAIM, NwDataFieldType.TEXT),
            Map.entry(ZONE, NwDataFieldType.TEXT), Map.entry(SUMMARY, NwDataFieldType.TEXT));

    /** Tells this run of the server from earlier ones, whose running jobs it adopts. */
    private static final String RUN_ID = UUID.randomUUID().toString();
    /** How long an answer of checkJobContext is kept before the job record is read again. */
    private static final long CHECK_INTERVAL_MILLIS = 5000L;

    /**
     * Null on the instance that queues jobs; set only in execute, on the fresh instance that runs
     * one.
     */
    private Document job;
    /**
     * The whole document is written by each putResult, so a later key does not drop earlier ones.
     */
    private final Document results = new Document();
    private long lastCheckMillis;
    /**
     * With lastCheckMillis at 0, the first checkJobContext always reads the record.
     */
    private boolean lastCheck = true;

    /**
     * Does the job's work; an exception fails the job, else its context is committed and the job
     * succeeds.
     *
     * @param nwCtx the job's background context.
     * @param details what the job was queued with.
     */
    protected abstract void run(@NonNull NwContext nwCtx, @NonNull Document details) throws NwException;

    /**
     * Queues a job that runs as soon as its dependencies have ended.
     *
     * @return the job's id.
     */
    protected final @NonNull String queueJob(@NonNull NwContext nwCtx, @NonNull String summary, @NonNull Document details,
            @Nullable Collection<String> dependencies, @Nullable JCJobSubmissionParams params) throws NwException {
        // No sequential key, and the task is submitted at once.
        return queueJob(nwCtx, summary, details, dependencies, params, null, true);
    }

    /**
     * Records the job and submits its task, at once or when the context commits.
     *
     * @param sequentialKey jobs with the same key run one after another; null runs the job on its own.
     */
    protected final @NonNull String queueJob(@NonNull NwContext nwCtx, @NonNull String summary, @NonNull Document details,
            @Nullable Collection<String> dependencies, @Nullable JCJobSubmissionParams params,
            @Nullable String sequentialKey, boolean immediate) throws NwException {
        // The record is complete before the task exists, so a task that runs right away finds
        // SUBMITTED, its dependencies and a first claim. JobType is the class name, which runJob
        // instantiates through a public no-argument constructor.
        final Document record = new Document(STATUS, BatchJobStatus.SUBMITTED.toString()).append(SUMMARY, summary)
                .append(TYPE, getClass().getName()).append(DETAILS, details)
                .append(DEPENDENCIES, dependencies == null ? List.of() : new ArrayList<>(dependencies))
                .append(SKIP, params != null && params.shouldSkipOnDependencyFailure()).append(SEQUENCE, sequentialKey)
                .append("JobSubmitted", NwDateUtils.toISODateTimeNow()).append(SERVER, ConfigProperties.getServerId())
                .append(CLAIM, UUID.randomUUID().toString()).append(ADOPTIONS, 0).append(USER, nwCtx.getUser())
                .append(TENANT, nwCtx.getTenant()).append(ZONE, nwCtx.getZone()).append(LIFECYCLE, nwCtx.getLifecycle())
                .append(APPLICATION, nwCtx.getApplication()).append(DETAIL_APPLICATION, nwCtx.getDetailApplicationName());
        final String jobId;
        // Uncached and committed on its own, so the record exists apart from the caller's context.
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, JOBS.getTableType())) {
            jobId = new NwDbInsertStatementLowLevelBuilder(nwCtx, JOBS, record).build().execute(conn).getNwId();
            conn.commit();
        }
        final BatchJobTask task = new BatchJobTask(jobId, sequentialKey);
        if (immediate) {
            AsyncTaskService.getSubmissionInstance().submitImmediate(nwCtx, task, false);
        } else {
            AsyncTaskService.getSubmissionInstance().submit(nwCtx, task, false);
        }
        return jobId;
    }

    /**
     * @return the id of the running job, or null on an instance that runs none.
     */
    public String getJobId() {
        return job == null ? null : job.getString(NW_ID);
    }

    /**
     * @return what the running job was queued with, or null on an instance that runs none.
     */
    protected final @Nullable Document getJobDetails() {
        return job == null ? null : job.getDocument(DETAILS);
    }

    /**
     * @return the running job's record as it was when the job started, or null on an instance
     *         that runs none.
     */
    protected final @Nullable Document getJobRecord() {
        return job;
    }

    /**
     * @return how many times the running job was taken up again after its server stopped.
     */
    public int getAdoptionCount() {
        // A record without the count reads as 0.
        final Number adoptions = job == null ? null : job.get(ADOPTIONS, Number.class);
        return adoptions == null ? 0 : adoptions.intValue();
    }

    /**
     * @return whether the running job may go on: it is still processing (not cancelled) and the
     *         server is not shutting down. The record is read at most every few seconds.
     */
    public boolean checkJobContext() {
        // During shutdown every job is told to stop, without reading its record.
        if (job == null || ConfigProperties.getShutdownMode()) {
            return false;
        }
        // At most one read every 5 s; between reads the last answer stands, e.g. a job cancelled 1
        // s after a read keeps running up to 4 s more.
        if (System.currentTimeMillis() - lastCheckMillis >= CHECK_INTERVAL_MILLIS) {
            try {
                final Document record = findJob(NwSystemContext.getSysCtx(), getJobId());
                // The claim must still be the one this instance started with: if another run
                // adopted the job, its new claim stops this one even though the status is still
                // PROCESSING.
                lastCheck = record != null && BatchJobStatus.PROCESSING.toString().equals(record.getString(STATUS))
                        && job.getString(CLAIM).equals(record.getString(CLAIM));
                lastCheckMillis = System.currentTimeMillis();
            } catch (NwException ex) {
                NwServerLogger.warning(() -> "Could not read the batch job " + getJobId(), ex);
            }
        }
        return lastCheck;
    }

    /**
     * @return whether this instance runs a job that may not go on (see checkJobContext).
     */
    protected final boolean isJobStopped() {
        // An instance running no job is never stopped here, though checkJobContext alone would
        // give false for it.
        return job != null && !checkJobContext();
    }

    /**
     * Stops the running job's work when it may not go on (see checkJobContext).
     */
    protected final void stopIfRequested() throws NwException {
        if (isJobStopped()) {
            throw new NwException("The batch job " + getJobId() + " was stopped.");
        }
    }

    /**
     * @return the jobs of this service's class that the context's user queued and that have the
     *         status.
     */
    protected final @NonNull List<Document> findOwnJobs(@NonNull NwContext nwCtx, @NonNull BatchJobStatus status)
            throws NwException {
        return findJobs(nwCtx, new Document(TYPE, getClass().getName()).append(USER, nwCtx.getUser())
                .append(STATUS, status.toString()));
    }

    public void updateProgress(@NonNull String progress) {
        updateJob(new Document(PROGRESS, progress));
    }

    public void updateSummary(@NonNull String summary) {
        updateJob(new Document(SUMMARY, summary));
    }

    public void updateError(@NonNull String error) {
        updateJob(new Document(ERROR, error));
    }

    /**
     * Sets one of the running job's results (JobResults in its record).
     */
    protected final void putResult(@NonNull String key, @Nullable Object value) {
        results.put(key, value);
        updateJob(new Document(RESULTS, results));
    }

    /**
     * Changes fields of the running job's record; a failure is only logged, so that it does not stop
     * the job. Does nothing on an instance that runs no job.
     */
    protected final void updateJob(@NonNull Document changes) {
        // On the queuing instance job is null, so calls there are ignored.
        if (job != null) {
            try {
                // No condition beyond the id: progress is written even after the job was cancelled
                // or adopted.
                update(getJobId(), changes, new Document());
            } catch (NwException ex) {
                NwServerLogger.warning(() -> "Could not update the batch job " + getJobId(), ex);
            }
        }
    }

    /**
     * Runs the job of a task, unless it has ended, waits on jobs that have not, or is taken by
     * another task.
     */
    static void runJob(@NonNull String jobId) throws NwException {
        final Document record = findJob(NwSystemContext.getSysCtx(), jobId);
        // For a missing or ended job a task does nothing, so a repeated task is harmless.
        if (record == null || isEnded(record)) {
            return;
        }
        Boolean dependenciesSucceeded = dependenciesSucceeded(record);
        if (dependenciesSucceeded == null) {
            // Marked before looking again, so that a dependency ending meanwhile sees it waiting.
            update(jobId, new Document(WAITING, true), new Document());
            dependenciesSucceeded = dependenciesSucceeded(record);
            if (dependenciesSucceeded == null) {
                // Still waiting: the task ends, and end() of a later dependency submits it again,
                // since WAITING is set.
                return;
            }
        }
        final Number adoptions = record.get(ADOPTIONS, Number.class);
        // PROCESSING here means an earlier run left the job, so claiming it counts one more
        // adoption.
        final boolean adopted = BatchJobStatus.PROCESSING.toString().equals(record.getString(STATUS));
        // Already running under this server run: a second task for it is dropped.
        if (adopted && RUN_ID.equals(record.getString(RUN))) {
            return;
        }
        // A fresh claim replaces the old one; a run still holding the old claim stops at its next
        // check. Adoptions: 2 recorded and adopted now gives 3; a first start keeps 0.
        final Document claim = new Document(STATUS, BatchJobStatus.PROCESSING.toString())
                .append("JobRunning", NwDateUtils.toISODateTimeNow()).append(WAITING, false).append(RUN, RUN_ID)
                .append(CLAIM, UUID.randomUUID().toString())
                .append(ADOPTIONS, (adoptions == null ? 0 : adoptions.intValue()) + (adopted ? 1 : 0));
        // Matches only the claim read above, so of two tasks racing for the job one wins and the
        // other returns.
        if (!update(jobId, claim, new Document(CLAIM, record.getString(CLAIM)))) {
            return;
        }
        // The local record now carries the new claim, which end() must match.
        record.putAll(claim);
        // Without SKIP, a failed dependency does not stop the job; it runs anyway.
        if (!dependenciesSucceeded && record.getBoolean(SKIP, false)) {
            end(record, BatchJobStatus.FAILED, "Skipped, as a job it depends on failed.");
            return;
        }
        final BatchJobServiceBase service;
        try {
            // A class that is missing, lacks a public no-argument constructor or is not a
            // BatchJobServiceBase fails the job.
            service = (BatchJobServiceBase) Class.forName(record.getString(TYPE)).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException ex) {
            end(record, BatchJobStatus.FAILED, "Unknown job type " + record.getString(TYPE));
            return;
        }
        service.execute(record);
    }

    private void execute(Document record) throws NwException {
        // Set before run, so updates and stop checks made in run reach this job's record.
        job = record;
        BatchJobStatus status = BatchJobStatus.SUCCESS;
        String error = null;
        // The context is rebuilt from the record, so the job runs as its submitter even after a
        // restart or adoption.
        try (NwContext nwCtx = new NwUserContextBuilder(record.getString(USER)).setTenant(record.getString(TENANT))
                .setZone(record.getString(ZONE)).setLifecycle(record.getString(LIFECYCLE))
                .setApplication(record.getString(APPLICATION)).setDetailApplication(record.getString(DETAIL_APPLICATION))
                .setAsyncType(true).cancelLongRunningLb(false).build()) {
            // Every interface, inherited ones included, is stored under "_" plus its canonical
            // name.
            for (Class<?> type : ClassUtils.getAllInterfaces(getClass())) {
                nwCtx.setProperty("_" + type.getCanonicalName(), this);
            }
            final Document details = record.getDocument(DETAILS);
            run(nwCtx, details == null ? new Document() : details);
            // Commits only when run returns normally.
            nwCtx.commit();
        } catch (Exception ex) {
            NwServerLogger.error(() -> "The batch job " + getJobId() + " failed.", ex);
            status = BatchJobStatus.FAILED;
            // Falls back to toString so the record never gets a null error, e.g. for an exception
            // without a message.
            error = ex.getMessage() == null ? ex.toString() : ex.getMessage();
        }
        // The context is closed before end(), and ended() runs only after the record has its final
        // status.
        end(record, status, error);
        ended();
    }

    /**
     * Called once the job this instance ran has ended, with its outcome in its record.
     */
    protected void ended() throws NwException {
    }

    /**
     * Ends a job that is still processing under the claim of this run (not one cancelled meanwhile)
     * and starts the jobs that waited on it.
     */
    private static void end(Document record, BatchJobStatus status, @Nullable String error) throws NwException {
        final String jobId = record.getString(NW_ID);
        final Document changes = new Document(STATUS, status.toString()).append("JobCompleted", NwDateUtils.toISODateTimeNow());
        if (error != null) {
            changes.append(ERROR, error);
        }
        // Conditioned on this run's claim and on PROCESSING, so a job cancelled or adopted
        // meanwhile keeps its status. The outcome is not checked, so waiting jobs are started
        // anyway.
        update(jobId, changes, new Document(CLAIM, record.getString(CLAIM)).append(STATUS, BatchJobStatus.PROCESSING.toString()));
        // Scans waiting SUBMITTED jobs of every tenant; each resubmitted task decides again in
        // runJob whether all its dependencies have ended.
        for (Document waiting : findJobs(NwSystemContext.getSysCtx(),
                new Document(STATUS, BatchJobStatus.SUBMITTED.toString()).append(WAITING, true))) {
            if (waiting.getList(DEPENDENCIES, String.class, List.of()).contains(jobId)) {
                resubmit(waiting);
            }
        }
    }

    /**
     * Submits again the jobs this server had queued or was running when it last stopped.
     */
    static void recover() throws NwException {
        // SERVER is set when the job is queued and never changed, so this picks the jobs queued on
        // this server, whichever run last held them.
        final Document filter = new Document(SERVER, ConfigProperties.getServerId()).append(STATUS, new Document("$in",
                List.of(BatchJobStatus.SUBMITTED.toString(), BatchJobStatus.PROCESSING.toString())));
        for (Document record : findJobs(NwSystemContext.getSysCtx(), filter)) {
            // Jobs claimed by this run are left alone.
            if (!RUN_ID.equals(record.getString(RUN))) {
                resubmit(record);
            }
        }
    }

    private static void resubmit(Document record) throws NwException {
        // Submitted as the system user in the job's tenant and zone; execute later switches to the
        // job's own user.
        try (NwContext zoneCtx = new NwUserContextBuilder(NwSystemContext.getSysCtx().getUser())
                .setTenant(record.getString(TENANT)).setZone(record.getString(ZONE)).build()) {
            // Always immediate, keeping the job's sequential key.
            AsyncTaskService.getSubmissionInstance().submitImmediate(zoneCtx,
                    new BatchJobTask(record.getString(NW_ID), record.getString(SEQUENCE)), false);
        }
    }

    /**
     * @return TRUE when all the jobs the job depends on succeeded, FALSE when all ended and one failed
     *         or does not exist, null while one has not ended.
     */
    private static @Nullable Boolean dependenciesSucceeded(Document record) throws NwException {
        final List<String> ids = record.getList(DEPENDENCIES, String.class, List.of());
        if (ids.isEmpty()) {
            return Boolean.TRUE;
        }
        // Ids that are not found are missing from the result, so they do not hold up the all-ended
        // check.
        final List<Document> dependencies = findJobs(NwSystemContext.getSysCtx(), new Document(NW_ID, new Document("$in", ids)));
        if (!dependencies.stream().allMatch(BatchJobServiceBase::isEnded)) {
            return null;
        }
        // A missing dependency counts as failed, e.g. 3 ids with 2 found, both SUCCESS, gives
        // FALSE.
        return dependencies.size() == ids.size() && dependencies.stream()
                .allMatch(d -> BatchJobStatus.SUCCESS.toString().equals(d.getString(STATUS)));
    }

    private static boolean isEnded(Document record) {
        return BatchJobStatus.getTerminalJobStatuses().contains(BatchJobStatus.valueOfLabel(record.getString(STATUS)));
    }

    protected static @Nullable Document findJob(@NonNull NwContext nwCtx, @NonNull String jobId) throws NwException {
        final List<Document> found = findJobs(nwCtx, new Document(NW_ID, jobId));
        return found.isEmpty() ? null : found.get(0);
    }

    static @NonNull List<Document> findJobs(@NonNull NwContext nwCtx, @NonNull Document filter) throws NwException {
        final List<Document> found = new ArrayList<>();
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, JOBS.getTableType());
             NwDbQueryResultSet rows = new NwDbQueryStatementLowLevelBuilder(nwCtx, JOBS).setFieldTypeMap(FIELD_TYPES)
                     .setFilterCriteria(filter).setSkipTenancy(true).setStreamMode(true).build().execute(conn)) {
            while (rows.hasNext()) {
                found.add(rows.next());
            }
        }
        return found;
    }

    /**
     * @return whether the job matched the condition and was changed.
     */
    private static boolean update(String jobId, Document changes, Document condition) throws NwException {
        final NwContext sysCtx = NwSystemContext.getSysCtx();
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(sysCtx, JOBS.getTableType())) {
            // Patch mode changes only the given fields; the condition is copied before the id is
            // added, so the caller's document is not changed.
            final long updated = new NwDbUpdateStatementLowLevelBuilder(sysCtx, JOBS, changes).setPatchMode(true)
                    .setSkipTenancy(true).setFilterCriteriaAndFieldMap(new Document(condition).append(NW_ID, jobId), FIELD_TYPES)
                    .build().execute(conn).getNumberOfRecordsUpdated();
            conn.commit();
            // Exactly one match counts as success; 0 means the condition no longer held.
            return updated == 1;
        }
    }
}
