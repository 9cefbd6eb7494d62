/*
 * Queues and runs generation batch jobs for two kinds, applications and logic blocks, with the
 * kind stored under "Kind" in the job details. A single job stores one nwId, and the queueing
 * overloads that omit includeGen or sequencing pass false. A generate-all job stores the
 * lifecycle, lifecycle type, includeGen and an id list, and may be queued in another zone through
 * a newly built context. run tells the two apart by whether the nwId key is present. A single job
 * goes straight to generate, while a generate-all job first resolves the matching nwIds through
 * findAll and find, then generates them one by one with a commit after each.
 */
package net.sysaza.generation.batch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.batch.BatchJobServiceBase;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.logicblocks.utilities.LogicBlockGetUtilities;
import net.sysaza.generationhandler.GenerationBatchService;
import net.sysaza.generationhandler.GenerationConstants;
import net.sysaza.generationhandler.GenerationDriver;
import net.sysaza.generationhandler.NwSysGenerationException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Generates applications and logic blocks (GenerationDriver) as batch jobs. A job's details are the
 * job details the driver reads (the object's nwId, with IncludeGen and EnableSequencing). A
 * "generate all" job generates each application or logic block of the lifecycle, of the lifecycle
 * type and among the given nwIds (each when given), goes on past a failure, records each outcome
 * under its nwId in the job's result, and fails when one failed.
 */
public class GenerationBatchServiceImpl extends BatchJobServiceBase implements GenerationBatchService {

    /**
     * Detail keys this class adds beside the GenerationConstants keys: run reads "Kind" to choose
     * the driver entry point, and findAll reads "Ids".
     */
    private static final String KIND = "Kind";
    private static final String IDS = "Ids";

    @Override
    public @NonNull String queueApplicationGenerationBatchJob(@NonNull NwContext context, @NonNull String applicationId,
            boolean includeGen) throws NwException {
        return queueApplicationGenerationBatchJob(context, applicationId, includeGen, false);
    }

    /**
     * @param applicationId the nwId of the application.
     */
    @Override
    public @NonNull String queueApplicationGenerationBatchJob(@NonNull NwContext context, @NonNull String applicationId,
            boolean includeGen, boolean enableSequencing) throws NwException {
        // Carrying the nwId sends run down the single path, and the application kind selects
        // processAppGen.
        return queueJob(context, GenerationConstants.APPGENTEXT + ": " + applicationId, new Document(KIND, GenerationConstants.APPLICATIONTABLE)
                .append(GenerationConstants.NWID, applicationId).append(GenerationConstants.INCLUDEGEN, includeGen)
                .append(GenerationConstants.ENABLE_SEQUENCING, enableSequencing), null, null);
    }

    @Override
    public @NonNull String queueLogicBlockGenerationBatchJob(@NonNull NwContext context, @NonNull String logicBlockName)
            throws NwException {
        return queueLogicBlockGenerationBatchJob(context, logicBlockName, false);
    }

    @Override
    public @NonNull String queueLogicBlockGenerationBatchJob(@NonNull NwContext context, @NonNull String logicBlockName,
            boolean includeGen) throws NwException {
        // The name is resolved against the context's lifecycle at queue time, so the job stores an
        // nwId rather than the name, and an unknown name fails before anything is queued.
        final String nwId = LogicBlockGetUtilities.getLbNwidGivenLbName(context, logicBlockName, context.getLifecycle());
        if (nwId == null) {
            throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.NO_NWID_FOR_LOGICBLOCK_NAME, logicBlockName);
        }
        // Logic block single jobs store no sequencing flag.
        return queueJob(context, GenerationConstants.LBGENTEXT + ": " + logicBlockName, new Document(KIND, GenerationConstants.LOGICBLOCKSTABLE)
                .append(GenerationConstants.NWID, nwId).append(GenerationConstants.INCLUDEGEN, includeGen), null, null);
    }

    /**
     * @param lifecycle the lifecycle of the applications, or null for all.
     * @param dependencies the jobs to wait on.
     * @param ids the nwIds of the applications, or null for all.
     */
    @Override
    public String queueApplicationGenerationAllBatchJob(@NonNull NwContext context, String lifecycle, Collection<String> dependencies,
            boolean inclGen, String lifecycleType, Collection<String> ids) throws NwException {
        return queueAll(context, GenerationConstants.APPLICATIONTABLE, lifecycle, dependencies, null, inclGen, lifecycleType, ids);
    }

    /**
     * @param zone the zone to generate in, or null for the context's.
     */
    @Override
    public String queueApplicationGenerationAllBatchJob(@NonNull NwContext context, String lifecycle, Collection<String> dependencies,
            String zone, boolean inclGen, String lifecycleType, Collection<String> ids) throws NwException {
        return queueAll(context, GenerationConstants.APPLICATIONTABLE, lifecycle, dependencies, zone, inclGen, lifecycleType, ids);
    }

    @Override
    public String queueLogicBlockGenerationAllBatchJob(@NonNull NwContext context, String lifecycle, Collection<String> dependencies,
            String lifecycleType, Collection<String> ids) throws NwException {
        // These logic block generate-all overloads always store includeGen as false.
        return queueAll(context, GenerationConstants.LOGICBLOCKSTABLE, lifecycle, dependencies, null, false, lifecycleType, ids);
    }

    @Override
    public String queueLogicBlockGenerationAllBatchJob(@NonNull NwContext context, String lifecycle, Collection<String> dependencies,
            String zone, String lifecycleType, Collection<String> ids) throws NwException {
        return queueAll(context, GenerationConstants.LOGICBLOCKSTABLE, lifecycle, dependencies, zone, false, lifecycleType, ids);
    }

    private String queueAll(NwContext context, String kind, @Nullable String lifecycle, @Nullable Collection<String> dependencies,
            @Nullable String zone, boolean inclGen, @Nullable String lifecycleType, @Nullable Collection<String> ids)
            throws NwException {
        // The ids are copied into an ArrayList for the details; null ids stay null, which findAll
        // reads as no restriction by id. No nwId entry is added, which is how run recognises a
        // generate-all job, and the zone itself is not stored.
        final Document details = new Document(KIND, kind).append(GenerationConstants.LIFECYCLE, lifecycle)
                .append(GenerationConstants.LIFECYCLETYPE, lifecycleType).append(GenerationConstants.INCLUDEGEN, inclGen)
                .append(IDS, ids == null ? null : new ArrayList<>(ids));
        final String summary = kind.equals(GenerationConstants.APPLICATIONTABLE) ? GenerationConstants.GENALLMSGAPP
                : GenerationConstants.GENALLMSGLB;
        // With no zone or the caller's zone, the job is queued in the caller's context. Otherwise
        // a context with the same user, tenant and lifecycle but the requested zone is built, used
        // for queueing, then closed.
        if (zone == null || zone.equals(context.getZone())) {
            return queueJob(context, summary, details, dependencies, null);
        }
        try (NwContext zoneCtx = new NwUserContextBuilder(context.getUser()).setTenant(context.getTenant()).setZone(zone)
                .setLifecycle(context.getLifecycle()).build()) {
            return queueJob(zoneCtx, summary, details, dependencies, null);
        }
    }

    @Override
    protected void run(@NonNull NwContext nwCtx, @NonNull Document details) throws NwException {
        // Anything other than the application table kind, including a missing Kind, runs as logic
        // block generation.
        final boolean applications = GenerationConstants.APPLICATIONTABLE.equals(details.getString(KIND));
        // A single job is not committed in this method; generate-all commits after each object.
        if (details.containsKey(GenerationConstants.NWID)) {
            generate(nwCtx, applications, details);
            return;
        }
        final List<String> ids = findAll(nwCtx, applications ? GenerationConstants.APPLICATIONTABLE : GenerationConstants.LOGICBLOCKSTABLE,
                details);
        // Failures are counted rather than thrown, so one broken object does not stop the rest;
        // only the stop check ends the loop early.
        int failed = 0;
        for (int i = 0; i < ids.size(); i++) {
            stopIfRequested();
            // Progress is 1-based and written before each object: with 3 ids it reads "1 of 3", "2
            // of 3", "3 of 3".
            updateProgress((i + 1) + " of " + ids.size());
            try {
                // Each object gets a fresh details document holding only its nwId and includeGen,
                // so sequencing is not passed on; a missing includeGen reads as false.
                generate(nwCtx, applications, new Document(GenerationConstants.NWID, ids.get(i))
                        .append(GenerationConstants.INCLUDEGEN, details.getBoolean(GenerationConstants.INCLUDEGEN, false)));
                // The commit per object keeps earlier generations when a later one fails; a failed
                // generation skips its commit.
                nwCtx.commit();
                putResult(ids.get(i), GenerationConstants.SUCCESS);
            } catch (NwException ex) {
                failed++;
                // The result entry under this nwId keeps the failure message; only NwException is
                // caught, so any other exception ends the whole job.
                putResult(ids.get(i), GenerationConstants.FAILED + ": " + ex.getMessage());
            }
        }
        if (failed > 0) {
            // For example, 2 failures among 5 ids leave results for all 5 and fail the job with "2
            // of 5 generations failed."
            throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.ERROR_MESSAGE,
                    failed + " of " + ids.size() + " generations failed.");
        }
    }

    /**
     * Dispatches to the driver entry point that matches the kind, passing jobDetails on as the
     * driver's own job details.
     */
    private static void generate(NwContext nwCtx, boolean application, Document jobDetails) throws NwException {
        if (application) {
            new GenerationDriver().processAppGen(nwCtx, jobDetails);
        } else {
            new GenerationDriver().processBlockGen(nwCtx, jobDetails);
        }
    }

    /**
     * Builds an $and of up to three conditions: the exact lifecycle, the lifecycles of the given
     * lifecycle type, and the given nwIds. With none of them, an empty filter is used over the
     * whole table.
     */
    private static List<String> findAll(NwContext nwCtx, String table, Document details) throws NwException {
        final List<Document> conditions = new ArrayList<>();
        if (details.getString(GenerationConstants.LIFECYCLE) != null) {
            conditions.add(new Document(GenerationConstants.LIFECYCLE, details.getString(GenerationConstants.LIFECYCLE)));
        }
        if (details.getString(GenerationConstants.LIFECYCLETYPE) != null) {
            // The lifecycle type is resolved by a second query on the lifecycle table, whose
            // lifecycle names feed an $in. When both a lifecycle and a type are given, both
            // conditions must hold.
            conditions.add(new Document(GenerationConstants.LIFECYCLE, new Document("$in", find(nwCtx, GenerationConstants.LIFECYCLETABLE,
                    new Document(GenerationConstants.LIFECYCLETYPE, details.getString(GenerationConstants.LIFECYCLETYPE)),
                    GenerationConstants.LIFECYCLE))));
        }
        if (details.get(IDS) != null) {
            // A non-null but empty Ids list still adds this condition, unlike a null one.
            conditions.add(new Document(GenerationConstants.NWID, new Document("$in", details.getList(IDS, String.class))));
        }
        return find(nwCtx, table, conditions.isEmpty() ? new Document() : new Document("$and", conditions), GenerationConstants.NWID);
    }

    /**
     * Streams the matching records and collects one string field from each, in the order the query
     * returns them; a record without the field contributes null. The result set closes before the
     * connection on exit.
     */
    private static List<String> find(NwContext nwCtx, String table, Document filter, String field) throws NwException {
        final List<String> values = new ArrayList<>();
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmProcessor.createBdmProcessor(nwCtx, table).getBdmType());
             NwDbQueryResultSet rows = new NwDbQueryStatementHighLevelBuilder(nwCtx, table).setFilterCriteria(filter)
                     .setStreamMode(true).build().execute(conn)) {
            while (rows.hasNext()) {
                values.add(rows.next().getString(field));
            }
        }
        return values;
    }

    @Override
    public void updateBatchProgress(@NonNull String progressMessage) {
        // Public entry to the base class's progress update, for code outside this class.
        updateProgress(progressMessage);
    }
}
