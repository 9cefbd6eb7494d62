/*
 * Queues and runs cube batch jobs. Each queue method stores different job details: a load stores
 * the cube name and the loader action name, a deletion stores only the cube name, and a rebuild
 * stores the whole load action and waits on another job id. run tells the three apart from those
 * details in a fixed order: LoadAction first, then Action, and otherwise it deletes. Each branch
 * commits its own connections, and the cube cache is cleared only after those commits succeed.
 */
package net.sysaza.cubes;

import java.util.List;
import java.util.Set;

import net.sysaza.batch.BatchJobServiceBase;
import net.sysaza.cubes.batch.CubeBatchService;
import net.sysaza.cubes.model.CubeActivationStatus;
import net.sysaza.cubes.model.CubeDataSource;
import net.sysaza.cubes.model.CubeEventTriggerType;
import net.sysaza.cubes.model.CubeLoadAction;
import net.sysaza.cubes.model.lookups.CubeEventTransactionType;
import net.sysaza.cubes.model.lookups.CubeLoaderActionType;
import net.sysaza.cubes.model.lookups.CubeStatus;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LogicBlockComprehensiveCacheClear;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Cube batch jobs, run as the system would (all security skipped):
 * <ul>
 * <li>a load feeds every record of the cube's primary data sources to the cube as an inserted
 * record, through Cube Events that target only this cube (a workflow current load feeds a record
 * in its current workflow state), then marks the cube READY with its data loaded;</li>
 * <li>a data deletion empties the cube's output tables and returns the cube to NEW;</li>
 * <li>a rebuild, once the job it waits on has ended, processes the cube's load action again.</li>
 * </ul>
 */
public class CubeBatchServiceImpl extends BatchJobServiceBase implements CubeBatchService {

    /**
     * Keys of the job details documents; run reads the same keys back to choose the branch.
     */
    private static final String CUBE = "Cube";
    private static final String ACTION = "Action";

    @Override
    public @NonNull String queueCubeLoad(@NonNull NwContext nwContext, String cubeName, CubeLoaderActionType loadType)
            throws NwException {
        // The loader action is stored by its enum name and read back with valueOf, so renaming a
        // constant makes a queued load fail with IllegalArgumentException.
        return queueJob(nwContext, "Cube load: " + cubeName, new Document(CUBE, cubeName).append(ACTION, loadType.name()), null, null);
    }

    @Override
    public @NonNull String queueCubeDataDeletion(@NonNull NwContext nwContext, String cubeName) throws NwException {
        // With no Action key, run treats this job as a data deletion.
        return queueJob(nwContext, "Cube data deletion: " + cubeName, new Document(CUBE, cubeName), null, null);
    }

    /**
     * @param jobId the job the rebuild waits on (the cube's data deletion).
     */
    @Override
    public @NonNull String queueCubeRebuild(@NonNull NwContext nwContext, CubeLoadAction loadAction, String jobId)
            throws NwException {
        // List.of rejects null, so a null jobId fails here before anything is queued.
        return queueJob(nwContext, "Cube rebuild: " + loadAction.getName(),
                new Document("LoadAction", NwDataUtils.objectToDocument(loadAction)), List.of(jobId), null);
    }

    @Override
    protected void run(@NonNull NwContext nwCtx, @NonNull Document details) throws NwException {
        // Every step after this runs with all security skipped on the job's context.
        nwCtx.setSkipAllSecurity(true);
        final Document loadAction = details.getDocument("LoadAction");
        // A LoadAction key marks a rebuild, and this check comes first so that a rebuild is never
        // taken for a load or a deletion.
        if (loadAction != null) {
            final CubeLoadAction cube = CubeLoadAction.fromCubeLoader(nwCtx, loadAction);
            // The status the deletion it waited on left, not the one the action was queued with.
            cube.setActivationStatus(CubeActivationStatus.load(nwCtx, cube.getName()));
            // Both connections are uncached and are used only for the rebuild.
            try (NwDbConnection coreConn = NwDbConnection.getUncachedConnection(nwCtx, CubeLoadAction.TABLE_TYPE);
                 NwDbConnection tenantConn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
                new CubeLoadActionProcessor().setContext(nwCtx).setCoreConn(coreConn).setTenantConn(tenantConn)
                        .setCubeLoadAction(cube).process();
                // Commits only after process returns; when it throws, neither connection is
                // committed.
                tenantConn.commit();
                coreConn.commit();
            }
            // The cache is cleared after the commits, and the return skips the load and deletion
            // steps below.
            clearCache(nwCtx, cube);
            return;
        }
        // The status is read before the work starts and is saved below through tenantConn,
        // whichever branch runs.
        final CubeLoadAction cube = CubeLoadAction.loadViaName(nwCtx, details.getString(CUBE));
        final CubeActivationStatus status = CubeActivationStatus.load(nwCtx, cube.getName());
        try (NwDbConnection tenantConn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
            if (details.containsKey(ACTION)) {
                // load uses its own connections, one per data source, so the events it generates
                // do not depend on the commit of tenantConn.
                load(nwCtx, cube, CubeLoaderActionType.valueOf(details.getString(ACTION)));
                // The status is marked READY only after load returns. When load throws, the status
                // is neither changed nor saved.
                status.setStatus(CubeStatus.READY);
                status.setFinishedLoadingData(true);
            } else {
                // Each output table with a name is emptied; a cube without a transitional table
                // skips that table.
                for (String table : new String[] {cube.getContinuousTableName(), cube.getTransitionalTableName()}) {
                    if (StringUtils.isNotEmpty(table)) {
                        // The empty filter matches every row, so the whole table is deleted.
                        new NwDbDeleteStatementHighLevelBuilder(nwCtx, table).setFilterCriteria(new Document()).build()
                                .execute(tenantConn);
                    }
                }
                status.setStatusFieldsFromLoadAction(cube, CubeStatus.NEW, null, null, true);
            }
            // Saved on the same connection as the deletions, so one commit covers both.
            status.saveAsSystem(nwCtx, tenantConn);
            tenantConn.commit();
        }
        clearCache(nwCtx, cube);
    }

    private void load(NwContext nwCtx, CubeLoadAction cube, CubeLoaderActionType loadType) throws NwException {
        // The workflow trigger is used only for these two load types; every other type feeds
        // records as plain mutations.
        final boolean workflowLoad = loadType == CubeLoaderActionType.ENABLE_CURR_LOAD_WORKFLOW
                || loadType == CubeLoaderActionType.ENABLE_CURR_LOAD_MULTI;
        // A single count runs across all data sources, so progress reports cumulative totals.
        long count = 0;
        for (CubeDataSource source : cube.getPrimaryDataSources()) {
            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
                 NwDbQueryResultSet records = new NwDbQueryStatementHighLevelBuilder(nwCtx, source.getTable())
                         .setFilterCriteria(new Document()).setStreamMode(true).build().execute(conn)) {
                while (records.hasNext()) {
                    // Called once per record, before any event is generated for it.
                    stopIfRequested();
                    final Document record = records.next();
                    final Document workflow = record.getDocument("znwWorkflowInstance");
                    final CubeEventGenerator generator = CubeEventGenerator.create().setContext(nwCtx)
                            .setDataTable(source.getTable()).setUpdatedData(record)
                            .setTransactionType(CubeEventTransactionType.INSERT).setSpecificTargetedCubes(Set.of(cube.getName()));
                    // A record is fed in its workflow state only when it has a workflow instance
                    // whose current state is non-empty; otherwise it falls back to a mutation even
                    // in a workflow load. For example, an ENABLE_CURR_LOAD_WORKFLOW record without
                    // znwWorkflowInstance is fed as a mutation.
                    if (workflowLoad && workflow != null && StringUtils.isNotEmpty(workflow.getString("WorkflowCurrentState"))) {
                        generator.setTriggerType(CubeEventTriggerType.WORKFLOW_TRANSITION).setWorkflowInstance(
                                workflow.getString("WorkflowCurrentState"), workflow.getString("WorkflowCurrentStateType"));
                    } else {
                        generator.setTriggerType(CubeEventTriggerType.MUTATION);
                    }
                    generator.generate();
                    // Reports on every thousandth record. For example, 2500 records give "1000",
                    // then "2000", and the final report gives "2500".
                    if (++count % 1000 == 0) {
                        updateProgress(count + " records loaded");
                    }
                }
            }
        }
        // Always reports the final total, even "0 records loaded" when no source has any records.
        updateProgress(count + " records loaded");
    }

    /**
     * Passes the cube, converted to a document, to the CACHE_CUBES cache clear.
     */
    private static void clearCache(NwContext nwCtx, CubeLoadAction cube) throws NwException {
        new LogicBlockComprehensiveCacheClear().execute(SystemLibraryMethod.MethodType.CACHE_CUBES, nwCtx,
                NwDataUtils.objectToDocument(cube));
    }
}
