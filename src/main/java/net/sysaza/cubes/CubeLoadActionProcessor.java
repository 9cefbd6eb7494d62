/*
 * Applies one confirmed cube load action (enable, historical or current load, disable or destroy)
 * to a cube's activation status. It first checks that the action fits the cube's current status,
 * that the triggers allow it and that the output tables are in the right state. It then saves the
 * status and, for loads and destroys, queues a batch job. Callers chain the setters to supply the
 * context, connections and action, then call process() once; the shared hasProcessed flag makes a
 * second call on the same instance throw. processRebuild() locks and reloads the status, and on a
 * version change runs a nested DESTROY or DISABLE processor before enabling again.
 */
package net.sysaza.cubes;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

import net.sysaza.cubes.batch.CubeBatchService;
import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeActivationStatus;
import net.sysaza.cubes.model.CubeLoadAction;
import net.sysaza.cubes.model.CubeLoadFromCurrentTrackingTable;
import net.sysaza.cubes.model.CubeMutationTrigger;
import net.sysaza.cubes.model.CubeWorkflowTransitionTrigger;
import net.sysaza.cubes.model.lookups.CubeLoaderActionType;
import net.sysaza.cubes.model.lookups.CubeStatus;
import net.sysaza.dataaccess.LogicBlockComprehensiveCacheClear;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CubeLoadActionProcessor {

    /**
     * process() requires nwCtx and coreConn. tenantConn is the connection used for the status
     * save, the output table probes and the rebuild row lock.
     */
    private NwContext nwCtx;
    private NwDbConnection coreConn;
    private NwDbConnection tenantConn;

    private CubeLoadAction cubeLoadAction;

    /**
     * Every branch of process() that completes sets this to true, and checkIfAlreadyProcessed()
     * reads it on entry, so each instance handles at most one action.
     */
    private boolean hasProcessed = false;

    /**
     * Set only when a load or destroy job is queued successfully, and otherwise left null.
     * processRebuild() reads it from the nested processor to decide whether to wait on that job.
     */
    private String jobId = null;

    public CubeLoadActionProcessor() { }

    /**
     * All four setters return this so a processor can be configured in one chain. The order of the
     * calls does not matter, but all values must be set before process().
     */
    public CubeLoadActionProcessor setCubeLoadAction(@NonNull final CubeLoadAction cubeLoadAction) {
        this.cubeLoadAction = cubeLoadAction;
        return this;
    }

    public CubeLoadActionProcessor setContext(@NonNull final NwContext nwCtx) {
        this.nwCtx = nwCtx;
        return this;
    }

    public CubeLoadActionProcessor setCoreConn(@NonNull final NwDbConnection coreConn) {
        this.coreConn = coreConn;
        return this;
    }

    public CubeLoadActionProcessor setTenantConn(@NonNull final NwDbConnection tenantConn) {
        this.tenantConn = tenantConn;
        return this;
    }

    /**
     * The steps run in a fixed order: required inputs, the single-use check, action presence and
     * confirmation, and status permission. Output index validation follows, and only then does any
     * state change, so a rejected action leaves the status untouched.
     */
    public CubeLoadActionProcessor process() throws NwException {

        // Confirm everything is in place
        NwDebugUtils.requireNonEmpty(nwCtx, "A System Context to use for processing must have been provided.");
        NwDebugUtils.requireNonEmpty(coreConn, "A Connection to use for processing must have been provided.");
        NwDebugUtils.requireNonEmpty(cubeLoadAction, "A Cube Load Action to process must have been provided.");

        // This runs before the action checks because a finished run clears the action to null.
        // Without this check, a reused instance would fail with LOAD_ACTION_NOT_SPECIFIED instead
        // of ALREADY_LOADED.
        checkIfAlreadyProcessed();

        // Confirm CubeLoadAction has proper data defined
        if (cubeLoadAction.getAction() == null) {
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.LOAD_ACTION_NOT_SPECIFIED);
        }
        if (!cubeLoadAction.isConfirmed()) {
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.LOAD_ACTION_NOT_CONFIRMED);
        }

        // Check if CubeLoadAction is executable for given Cube status
        checkIfActionIsAllowed();

        // The switch has no break, so all three current-load types fall through to set the flag.
        // Every other type leaves it false.
        boolean actionIsCurrentLoad = false;
        switch (cubeLoadAction.getAction()) {
            case ENABLE_CURR_LOAD_MUTATION:
            case ENABLE_CURR_LOAD_WORKFLOW:
            case ENABLE_CURR_LOAD_MULTI:
                actionIsCurrentLoad = true;
        }
        cubeLoadAction.validateOutputTableIndices(nwCtx);

        final CubeActivationStatus status = cubeLoadAction.getActivationStatus();
        // A plain ENABLE goes straight to READY with finished loading set to true and queues no
        // job.
        if (cubeLoadAction.getAction() == CubeLoaderActionType.ENABLE) {
            final ZonedDateTime now = ZonedDateTime.now();
            status.setStatusFieldsFromLoadAction(cubeLoadAction, CubeStatus.READY, cubeLoadAction.getAction(),
                    now, true);
            hasProcessed = true;
        } else if (cubeLoadAction.getAction() == CubeLoaderActionType.ENABLE_HIST_LOAD || actionIsCurrentLoad) {
            // Check to make sure that there is no decisional data in the output tables before we start. If there is, we have a problem.
            if (cubeOutputTablesHaveDataInThem()) {
                throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.DECISIONAL_DATA_IN_OUTPUT_TABLES_FOR_LOAD);
            }

            final ZonedDateTime now = ZonedDateTime.now();
            // Loads start in INIT with the start time set to now and finished loading set to
            // false. The queued batch job is what finishes the load.
            status.setStatusFieldsFromLoadAction(cubeLoadAction, CubeStatus.INIT, cubeLoadAction.getAction(),
                    now, false);
            if (actionIsCurrentLoad) {
                // Current loads need their tracking table created before the job that reads it is
                // queued.
                new CubeLoadFromCurrentTrackingTable().createTable(nwCtx, cubeLoadAction);
            }
            // The INIT status is saved and committed on a separate uncached connection, and the
            // context is committed too, before the job is queued. The finally block clears the
            // cube caches even if that save fails.
            try (final NwDbConnection tmpConn =
                         NwDbConnection.getUncachedConnection(nwCtx, CubeActivationStatus.TABLE_TYPE)) {
                status.saveAsSystem(nwCtx, tmpConn);
                tmpConn.commit();
                nwCtx.commit();
            } finally {
                final Document dataDoc = NwDataUtils.objectToDocument(cubeLoadAction);
                (new LogicBlockComprehensiveCacheClear()).execute(SystemLibraryMethod.MethodType.CACHE_CUBES, nwCtx, dataDoc);
            }
            try {
                // A queue failure is not rethrown. The status becomes CORRUPT and is still saved
                // at the end, and jobId stays null.
                jobId = CubeBatchService.getService().queueCubeLoad(nwCtx, cubeLoadAction.getName(), cubeLoadAction.getAction());
            } catch (NwException ex) {
                status.setStatus(CubeStatus.CORRUPT);
            }
            hasProcessed = true;
        } else if (cubeLoadAction.getAction() == CubeLoaderActionType.DISABLE) {
            // DISABLE returns the cube to NEW and clears both the performed action and the init
            // start.
            status.setStatusFieldsFromLoadAction(cubeLoadAction, CubeStatus.NEW, null, null, true);
            hasProcessed = true;
        } else if (cubeLoadAction.getAction() == CubeLoaderActionType.DESTROY) {
            // DESTROY is the mirror of a load: it needs data in the output tables, and throws
            // CRE-212 when they are empty.
            if (!cubeOutputTablesHaveDataInThem()) {
                throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.NO_DECISIONAL_DATA_IN_OUTPUT_TABLES_FOR_DELETE);
            } else {
                // The status becomes DESTROYING and a deletion job is queued. As with loads, a
                // queue failure turns the status into CORRUPT instead of throwing.
                status.setStatusFieldsFromLoadAction(cubeLoadAction, CubeStatus.DESTROYING, null, null, true);
                try {
                    jobId = CubeBatchService.getService().queueCubeDataDeletion(nwCtx, cubeLoadAction.getName());
                } catch (NwException ex) {
                    status.setStatus(CubeStatus.CORRUPT);
                }
                hasProcessed = true;
            }
        } else {
            // Any action type not handled above ends here, with its name passed as the message
            // argument.
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.LOAD_ACTION_NOT_SUPPORTED,
                    cubeLoadAction.getAction().toString());
        }
        // The action and its confirmation are cleared, so the saved record cannot run the same
        // action again without a new confirmation.
        cubeLoadAction.setAction(null);
        cubeLoadAction.setConfirmed(false);

        // The final status is saved through tenantConn without a commit here. processRebuild()
        // commits tenantConn after its nested process() call.
        status.saveAsSystem(nwCtx, tenantConn);

        return this;
    }

    /**
     * Calls for the cube to be rebuilt if it needs it.
     * Cubes will be rebuilt if the Cube's version differs from the version of its ready status.
     * Cubes will be rebuilt using DESTROY if there is data in the output tables,
     * and DISABLE if there is no data in the output tables.
     * After disabling/destroying, they will get enabled again.
     * @throws NwException if locking, loading or processing the cube fails
     */
    public void processRebuild() throws NwException {
        // Lock the Cube record
        final NwDbQueryResultSet cubeLockRes = (new NwDbQueryStatementLowLevelBuilder(nwCtx, CubeActivationStatus.TABLE_ENTRY))
                .setFilterCriteria(new Document("Cube", cubeLoadAction.getName()))
                .setFieldTypeMap(Cube.FIELD_TYPE_MAP)
                .setForUpdate(true)
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .build()
                .execute(tenantConn);
        // The rows are never read; the query runs only for its for-update lock on this cube's
        // status entry before the status is reloaded.
        cubeLockRes.close();

        // Reload the current status, now that we have locked
        final CubeActivationStatus upToDateStatus = CubeActivationStatus.load(nwCtx, cubeLoadAction.getName());

        // Check the versions
        final String cubeVersion = cubeLoadAction.getVersion();
        final String statusVersion = upToDateStatus.getVersion();
        // The rebuild runs only for a READY cube whose stored version differs. For example, status
        // version "2" with action version "3" rebuilds, while an INIT cube or matching versions do
        // nothing.
        if (upToDateStatus.getStatus() == CubeStatus.READY && !StringUtils.equals(cubeVersion, statusVersion)) {
            final Document cubeLoadDoc = NwDataUtils.objectToDocument(cubeLoadAction);
            // The document is copied from the current action, with the action replaced and marked
            // confirmed so the nested process() passes its checks. READY permits both DESTROY and
            // DISABLE.
            cubeLoadDoc.put("CubeLoaderActionIsConfirmed", true);
            if (cubeOutputTablesHaveDataInThem()) {
                cubeLoadDoc.put("CubeLoaderAction", CubeLoaderActionType.DESTROY.toString());
            } else {
                cubeLoadDoc.put("CubeLoaderAction", CubeLoaderActionType.DISABLE.toString());
            }
            final CubeLoadAction preparationLoadAction = CubeLoadAction.fromCubeLoader(nwCtx, cubeLoadDoc);
            // Process the load action to prepare the Cube
            final CubeLoadActionProcessor processor = new CubeLoadActionProcessor()
                    .setContext(nwCtx)
                    .setCoreConn(coreConn)
                    .setTenantConn(tenantConn)
                    .setCubeLoadAction(preparationLoadAction)
                    .process();
            // Once that has gone through, be sure the cube has the right version
            final CubeActivationStatus rebuildStatus = preparationLoadAction.getActivationStatus();
            // The nested run's status, action, init start and finished flag are copied onto this
            // action's status, with the preparation action as the source.
            cubeLoadAction.getActivationStatus().setStatusFieldsFromLoadAction(preparationLoadAction, rebuildStatus.getStatus(),
                    rebuildStatus.getPerformedLoadAction(), rebuildStatus.getInitStart(), rebuildStatus.isFinishedLoadingData());
            // The commit makes the DESTROY or DISABLE result durable before anything is queued or
            // re-run.
            tenantConn.commit();
            // Queue the job that will rebuild it
            if (StringUtils.isNotEmpty(processor.jobId)) {
                // Wait until the job is done to queue up the reload
                CubeBatchService.getService().queueCubeRebuild(nwCtx, cubeLoadAction, processor.jobId);
            } else {
                // Run the other command directly
                process();
            }
        }
    }

    /**
     * Check if there is data in the output tables (continuous and potentially transitional).
     * @return true if any output table holds at least one record
     * @throws NwException if querying an output table fails
     */
    private boolean cubeOutputTablesHaveDataInThem() throws NwException {
        // An empty filter limited to one row only tests whether the continuous table holds any
        // record. The result set is closed whichever way the check ends.
        try (final NwDbQueryResultSet results = (new NwDbQueryStatementHighLevelBuilder(nwCtx, cubeLoadAction.getContinuousTableName()))
                .setFilterCriteria(new Document())
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .build()
                .execute(tenantConn);) {
            if (results.hasNext()) {
                return true;
            }
        }

        // A transitional table is optional and is probed only when its name is non-empty.
        boolean transitionalTableExists = StringUtils.isNotEmpty(cubeLoadAction.getTransitionalTableName());

        if (transitionalTableExists) {
            try (final NwDbQueryResultSet results = (new NwDbQueryStatementHighLevelBuilder(nwCtx, cubeLoadAction.getTransitionalTableName()))
                    .setFilterCriteria(new Document())
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                    .build()
                    .execute(tenantConn);) {
                if (results.hasNext()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check if this processor instance has already processed its action
     *
     * @throws CubeRuntimeException if this action has been processed already
     */
    private void checkIfAlreadyProcessed() {
        if (hasProcessed) {
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.ALREADY_LOADED);
        }
    }

    /**
     * Check if the action is allowed for the given cube status
     *
     * @throws CubeRuntimeException if the action is not allowed for the given cube status
     */
    private void checkIfActionIsAllowed() {
        boolean allowed = false;
        final CubeLoaderActionType action = cubeLoadAction.getAction();
        final CubeStatus status = cubeLoadAction.getActivationStatus().getStatus();
        // Only NEW, READY and CORRUPT permit any action. Any other status, such as INIT or
        // DESTROYING, leaves allowed false and throws CRE-204.
        switch (status) {
            case NEW:
                if (action == CubeLoaderActionType.ENABLE
                        || action == CubeLoaderActionType.ENABLE_HIST_LOAD
                        || action == CubeLoaderActionType.ENABLE_CURR_LOAD_MUTATION
                        || action == CubeLoaderActionType.ENABLE_CURR_LOAD_WORKFLOW
                        || action == CubeLoaderActionType.ENABLE_CURR_LOAD_MULTI
                        || action == CubeLoaderActionType.DESTROY) {
                    allowed = true;
                }
                break;
            case READY:
            case CORRUPT:
                if (action == CubeLoaderActionType.DISABLE || action == CubeLoaderActionType.DESTROY) {
                    allowed = true;
                }
                break;
        }

        if (!allowed) {
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.LOAD_ACTION_NOT_ALLOWED,
                    cubeLoadAction.getAction().toString(), status.toString());
        }

        final List<CubeWorkflowTransitionTrigger> workflowTriggers = cubeLoadAction.getWorkflowTransitionTriggers();
        final List<CubeMutationTrigger> mutationTriggers = cubeLoadAction.getMutationTriggers();

        // Workflow triggers rule out a mutation-only current load, and mutation triggers rule out
        // a historical or workflow-only current load. ENABLE_CURR_LOAD_MULTI passes with either
        // kind of trigger.
        if ((CollectionUtils.isNotEmpty(workflowTriggers) && action == CubeLoaderActionType.ENABLE_CURR_LOAD_MUTATION)
                || (CollectionUtils.isNotEmpty(mutationTriggers) && (
                action == CubeLoaderActionType.ENABLE_HIST_LOAD
                        || action == CubeLoaderActionType.ENABLE_CURR_LOAD_WORKFLOW
        ))) {
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.LOAD_ACTION_NOT_SUPPORTED_FOR_TYPE,
                    cubeLoadAction.getAction().toString());
        }

        // Actions besides disable and destroy should not use in-use cube table names
        if (!(action == CubeLoaderActionType.DISABLE || action == CubeLoaderActionType.DESTROY)) {
            // Each table name is matched against both the continuous and transitional columns of
            // every other cube.
            checkIfCubeTableInUse(cubeLoadAction.getContinuousTableName());
            if (StringUtils.isNotEmpty(cubeLoadAction.getTransitionalTableName())) {
                checkIfCubeTableInUse(cubeLoadAction.getTransitionalTableName());
            }
        }
    }

    private void checkIfCubeTableInUse(String tableName) {
        // The filter matches any cube using tableName as either output table whose status is
        // non-empty and not NEW. The cube being enabled is still NEW, so its own row does not
        // match.
        final Document filterDoc = (new Document())
                .append("$or", List.of(
                        new Document("CubeContinuousTable", tableName),
                        new Document("CubeTransitionalTable", tableName)
                ))
                .append("$and", List.of(
                        new Document("CubeStatus$CubeStatus", new Document(
                                "$notempty", "")),
                        new Document("CubeStatus$CubeStatus", new Document(
                                "$ne", CubeStatus.NEW.name()))
                ));
        try (final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, Cube.TABLE_TYPE)) {
            final NwDbQueryStatement cubeQuery = (new NwDbQueryStatementHighLevelBuilder(nwCtx, "CubeStatusJoin"))
                    .setFilterCriteria(filterDoc)
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                    .build();

            Optional<Document> conflictingCubeOptional = cubeQuery.findFirst(conn);
            if (conflictingCubeOptional.isPresent()) {
                // The first match is reported as CONTINUOUS_TABLE_IN_USE with that cube's name,
                // even when the clash is on a transitional table.
                String conflictingCubeName = conflictingCubeOptional.get().getString("Cube");
                throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.CONTINUOUS_TABLE_IN_USE, conflictingCubeName);
            }
        } catch (NwException ex) {
            // A failure while connecting or querying is replaced by ERROR_LOADING_CUBE, naming the
            // cube this action targets.
            ex.printStackTrace();
            throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.ERROR_LOADING_CUBE, cubeLoadAction.getName());
        }
    }
}
