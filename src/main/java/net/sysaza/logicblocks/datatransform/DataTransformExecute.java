/*
 * Runs a data transform execution plan as a logic block: execute turns the input record into a
 * header, loadPlan reads every detail row of that header, and executePlan queues one asynchronous
 * batch job per NEW detail. submitTransformDetail recurses through submitDependency and
 * submitBaseTableTransform so that prerequisite jobs are queued first and their ids become job
 * dependencies. Instance maps hold state for the whole run: transformJobMap makes each detail
 * submit once, tableMap chains jobs that modify the same table in the same database, and the
 * definition, tenant context and family maps avoid repeated lookups. loadPlan must run before
 * executePlan, and executePlan sets header before any tenant context is built.
 */
package net.sysaza.logicblocks.datatransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.CloudDbFinder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.specializations.SpecializationService;
import net.sysaza.specializations.SpecializationState;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DataTransformExecute extends LogicBlockBase {

    private static final String DETAIL_TABLE = "DataTransformExecutionDetail";

    /**
     * Logic block name for which getInputRecord looks up an input record; transforms using any
     * other logic block get a null input record.
     */
    private static final String WORKFLOW_CONVERSION = "WorkflowConversionTransform";

    /**
     * Table name and BDM type pair required by the low-level query builder in loadPlan.
     */
    private static final Map.Entry<String, BdmType> TABLE_ENTRY_MAP = Map.entry(DETAIL_TABLE, BdmType.CLOUDADMIN);

    /**
     * Set by executePlan before any submission; getTenantContext reads its lifecycle and queued
     * jobs carry it, so it must be non-null by the time details are submitted.
     */
    private DataTransformExecutionHeader header = null;
    /**
     * Filled once by loadPlan in tenant, then zone, order; the statuses in these objects are the
     * loaded values and are not changed as jobs are queued.
     */
    private final List<DataTransformExecutionDetail> details = new ArrayList<>();

    /**
     * Detail key to queued job id, or the markers "FAILURE" / "SKIPPED". An entry here means the
     * detail was already handled, or is being handled when its value is null, so recursion through
     * dependencies submits each detail at most once.
     */
    private final Map<DataTransformExecutionDetail.DetailKey, String> transformJobMap = new HashMap<>();

    /**
     * Table key from getTableKey to the ids, or FAILURE/SKIPPED markers, of every detail handled
     * so far that modifies that table. Example: two transforms both modifying table X in one
     * database share the key dbKey+X, so the second is queued with the first job's id as a
     * dependency.
     */
    private final Map<String, Set<String>> tableMap = new HashMap<>();

    private final Map<String, DataTransform> transformDefMap = new HashMap<>();

    /**
     * One context per (tenant id, zone) pair, built lazily by getTenantContext and closed in
     * executePlan's finally block.
     */
    private final Map<Pair<String, String>, NwContext> tenantContextMap = new HashMap<>();

    /**
     * Families in ACTIVE or DEACTIVATED state per tenant context, keyed by the context object
     * itself, which works because getTenantContext hands out a single instance per tenant and
     * zone.
     */
    private final Map<NwContext, Set<String>> familyMap = new HashMap<>();

    /**
     * Streams every detail row whose nwHeaderId matches the header, sorted by tenant then zone,
     * and appends each converted row to details; a second call would append the rows again.
     */
    void loadPlan(DataTransformExecutionHeader transformHeader) throws NwException {
        var statement = new NwDbQueryStatementLowLevelBuilder(getNwContext(), TABLE_ENTRY_MAP)
                .setFieldTypeMap(DataTransformExecutionDetail.FIELD_TYPE_MAP)
                .setFilterCriteria(new Document("nwHeaderId", transformHeader.getNwId()))
                .setSortOrder(List.of(DataTransformExecutionDetail.TENANT_FIELD, DataTransformExecutionDetail.ZONE_FIELD))
                .setStreamMode(true)
                .build();

        try (var nwDbConn = NwDbConnection.getConnection(getNwContext(), BdmType.CLOUDADMIN)) {
            statement.executeForEach(nwDbConn, result -> details
                    .add(NwDataUtils
                            .documentToObject(DataTransformExecutionDetail.class, result)));
        }
    }

    /**
     * Marks the header PROCESSING and commits that before any job is queued, then submits each
     * detail whose loaded status is NEW; details already handled through recursion return their
     * recorded id instead of being queued again.
     */
    void executePlan(DataTransformExecutionHeader header) throws NwException {
        header.setStatus(DataTransformStatus.PROCESSING);
        header.save(getNwContext());
        getNwContext().commit();
        this.header = header;
        try {
            NwServerLogger.trace(() -> "Submitting Data Transform Execution " + header.getName() + " Lifecycle:" + header.getLifecycle() +
                    " Draft:" + header.isDraftMode() + " Bulk Audit:" + header.isBulkAudit() + " Detail count:" + details.size());
            for (DataTransformExecutionDetail detail : details) {
                if (detail.getStatus() == DataTransformStatus.NEW) {
                    submitTransformDetail(detail);
                }
            }
            // A single failed detail is enough to fail the whole header.
            if (transformJobMap.values().stream().anyMatch(value -> "FAILURE".equals(value))) {
                header.setStatus(DataTransformStatus.FAILURE);
                header.save(getNwContext());
            }
            // allMatch is true on an empty stream, so the header also becomes SKIPPED when no
            // detail was submitted at all, as well as when every submitted detail was skipped.
            if (transformJobMap.values().stream().allMatch(value -> "SKIPPED".equals(value))) {
                header.setStatus(DataTransformStatus.SKIPPED);
                header.save(getNwContext());
            }
        } finally {
            // Runs even if a submission threw; close failures are only logged so the remaining
            // contexts still get closed.
            tenantContextMap.values().forEach(context -> {
                try {
                    context.close();
                } catch (NwException e) {
                    NwServerLogger.info(() -> "Failed to close Data Transform job launch NwContext.");
                }
            });
        }
    }

    /**
     * Returns the queued job id, FAILURE or SKIPPED, or null when the detail is still being
     * submitted further up the recursion (a dependency cycle), in which case the caller adds no
     * dependency. The null placeholder stored first is what breaks such cycles; the final id
     * replaces it at the end.
     */
    private String submitTransformDetail(DataTransformExecutionDetail detail) throws NwException {
        String id = transformJobMap.get(DataTransformExecutionDetail.getKey(detail));
        // A null id with the key present means the detail is mid-submission; only a missing key
        // starts work.
        if (id == null && !transformJobMap.containsKey(DataTransformExecutionDetail.getKey(detail))) {
            transformJobMap.put(DataTransformExecutionDetail.getKey(detail), null);
            DataTransform dataTransform = getTransform(detail.getDataTransformName());
            try {
                Set<String> jobDependencies = new HashSet<>();
                // Prerequisites are queued first so their job ids exist before this job is queued.
                submitDependency(detail, jobDependencies);
                submitBaseTableTransform(detail, jobDependencies);
                if (transformFamilyIsApplicable(detail)) {
                    for (String table : dataTransform.getTablesModified()) {
                        String tableDbKey = getTableKey(detail, table);
                        if (tableMap.containsKey(tableDbKey)) {
                            jobDependencies.addAll(tableMap.get(tableDbKey));
                        }
                    }
                    if (jobDependencies.contains("FAILURE")) {
                        //A dependency failed, so this transform fails and its tables
                        //are not added for future processing
                        throw new DataTransformException(DataTransformException.ErrorCode.FAILED_TO_SUBMIT);
                    }
                    // SKIPPED is a marker, not a job id, so it is dropped: a skipped prerequisite
                    // does not hold this job back.
                    jobDependencies.remove("SKIPPED");
                    LogicBlockServiceOptions options = new LogicBlockServiceOptions(dataTransform.getLbName());
                    LogicBlockInput input = new LogicBlockInputDefault.Builder()
                            .setInputRecordSchemaName(dataTransform.getTableName())
                            .setInputRecordData(getInputRecord(detail.getDataTransformName()))
                            .build();
                    AsyncLogicBlockBatchService service = AsyncLogicBlockBatchService.getService();
                    // Queued under the tenant context; the returned id is then written to the
                    // detail row together with PROCESSING through a locked update.
                    id = service.queueDataTransform(getTenantContext(detail),
                            new AsyncLogicBlockBatchService.DataTransformInputAndOptions(dataTransform, options, input, detail, header), jobDependencies, getNwContext());
                    DataTransformExecutionDetail.lockUpdateJobAndStatus(getNwContext(), detail.getNwId(), id, DataTransformStatus.PROCESSING);
                } else {
                    // When the family does not apply no job is queued; the detail still inherits
                    // FAILURE from a failed prerequisite, otherwise it is SKIPPED, with an empty
                    // job id either way.
                    if (jobDependencies.contains("FAILURE")) {
                        id = "FAILURE";
                        DataTransformExecutionDetail.lockUpdateJobAndStatus(getNwContext(), detail.getNwId(), "", DataTransformStatus.FAILURE);
                    } else {
                        id = "SKIPPED";
                        DataTransformExecutionDetail.lockUpdateJobAndStatus(getNwContext(), detail.getNwId(), "", DataTransformStatus.SKIPPED);
                    }
                }
                NwServerLogger.trace(() -> "Data Transform job prepared for execution. Execution: " + header.getName() + " Job id:" + detail.getJobId() + " Transform name: " + detail.getDataTransformName() + " Tenant:" + detail.getTenantId() + " Zone:" + detail.getZone());
                // Recorded so later details modifying these tables depend on this id; FAILURE and
                // SKIPPED markers are recorded too, so a failure here fails later transforms on
                // the same table. A thrown exception skips this loop, so a detail ending in the
                // catch block leaves no entry.
                for (String table : dataTransform.getTablesModified()) {
                    tableMap.computeIfAbsent(getTableKey(detail, table), v -> new HashSet<>()).add(id);
                }
            } catch (Exception e) {
                id = "FAILURE";
                String message;
                if (e instanceof NwException) {
                    message = ((NwException) e).getTranslatedMessage(NwConstants.DEFAULT_LOCALE);
                } else {
                    message = e.getMessage();
                }
                // Falls back to the exception class name so the saved message is never empty.
                if (StringUtils.isEmpty(message))
                    message = e.getClass().getSimpleName();
                detail.addMessage(getNwContext(), "Error", message);
                detail.save(getNwContext());
                NwServerLogger.info(() -> "Data Transform job cannot be submitted. Execution: " + header.getName() + " Transform name: " + detail.getDataTransformName() + " Tenant:" + detail.getTenantId() + " Zone:" + detail.getZone(), e);
            }
            // Stored on both success and failure, replacing the null placeholder.
            transformJobMap.put(DataTransformExecutionDetail.getKey(detail), id);
        }
        return id;
    }

    /**
     * Looks up the transform's named prerequisite for the same tenant and zone under the same
     * header, reading its row from the database, and adds its result to jobDependencies; without a
     * stored row no dependency is added.
     */
    private void submitDependency(DataTransformExecutionDetail detail, Set<String> jobDependencies) throws NwException {
        DataTransform transform = getTransform(detail.getDataTransformName());
        if (transform.getDependencyName() != null) {
            DataTransformExecutionDetail.DetailKey dependencyKey = new DataTransformExecutionDetail.DetailKey(transform.getDependencyName(), detail.getTenantId(), detail.getZone());
            DataTransformExecutionDetail dependencyDetail = DataTransformExecutionDetail.load(getNwContext(), detail.getHeaderId(), dependencyKey);
            String dependencyJobId = null;
            // A stored status other than NEW is from an earlier run, unless this run handled the
            // detail already (its stored status is then PROCESSING, SKIPPED or FAILURE).
            if (dependencyDetail != null && (dependencyDetail.getStatus() == DataTransformStatus.NEW || transformJobMap.containsKey(dependencyKey))) {
                dependencyJobId = submitTransformDetail(dependencyDetail);
            }
            // Null means the prerequisite was not submitted by this run or is still
            // mid-submission.
            if (dependencyJobId != null)
                jobDependencies.add(dependencyJobId);
        }
    }

    /**
     * For each modified table that is an extension V3 table other than its own base table, queues
     * every other NEW detail in the plan, of any tenant or zone, whose transform modifies that
     * base table, and waits on their ids. Example: A modifies extension E with base B and C
     * modifies B, so C is submitted first and A depends on C's job.
     */
    private void submitBaseTableTransform(DataTransformExecutionDetail detail, Set<String> jobDependencies) throws NwException {
        //Find all new transforms (from Transform Plan) which modify the base table
        DataTransform dataTransform = getTransform(detail.getDataTransformName());
        for (String tableName : dataTransform.getTablesModified()) {
            BdmProcessor bdm = BdmProcessor.createBdmProcessor(getTenantContext(detail), tableName);
            if (bdm.isExtensionV3() && !StringUtils.equals(tableName, bdm.getExtensionBaseTable())) {
                for (DataTransformExecutionDetail otherDetail : details) {
                    // The key comparison skips the detail itself; if the other detail is already
                    // handled, submitTransformDetail just returns its recorded id.
                    if (otherDetail.getStatus() == DataTransformStatus.NEW && !DataTransformExecutionDetail.getKey(otherDetail).equals(DataTransformExecutionDetail.getKey(detail))) {
                        DataTransform otherTransform = getTransform(otherDetail.getDataTransformName());
                        for (String otherDetailTableName : otherTransform.getTablesModified()) {
                            if (StringUtils.equals(otherDetailTableName, bdm.getExtensionBaseTable())) {
                                String jobId = submitTransformDetail(otherDetail);
                                if (jobId != null)
                                    jobDependencies.add(jobId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the transform's family is among the tenant's families in ACTIVE or DEACTIVATED
     * state; that family set is fetched once per tenant context.
     */
    private boolean transformFamilyIsApplicable(DataTransformExecutionDetail detail) throws NwException {
        NwContext context = getTenantContext(detail);
        familyMap.putIfAbsent(context, SpecializationService.getInstance().getFamiliesByState(context,
                Set.of(SpecializationState.ACTIVE, SpecializationState.DEACTIVATED)));
        return familyMap.get(context).contains(getTransform(detail.getDataTransformName()).getFamily());
    }

    /**
     * putIfAbsent keeps the first definition stored for a name, so all callers share one object
     * per transform name.
     */
    private DataTransform getTransform(String transformName) throws NwException {
        transformDefMap.putIfAbsent(transformName, DataTransform.loadViaName(DataTransform.class, getNwContext(), transformName));
        return transformDefMap.get(transformName);
    }

    /**
     * On first use for a tenant and zone, builds a context for the system user with that tenant,
     * zone and the header's lifecycle; header must already be set.
     */
    private NwContext getTenantContext(DataTransformExecutionDetail detail) throws NwException {
        Pair<String, String> key = Pair.of(detail.getTenantId(), detail.getZone());
        NwContext context = tenantContextMap.get(key);
        if (context == null) {
            tenantContextMap.put(key, new NwUserContextBuilder(NwSystemContext.getSysCtx().getUser())
                    .setZone(detail.getZone())
                    .setTenant(detail.getTenantId())
                    .setLifecycle(header.getLifecycle())
                    .build());
            context = tenantContextMap.get(key);
        }
        return context;
    }

    /**
     * Prefixes the table name with the database key for the tenant's zone and the table's BDM
     * type, so one table in one database maps to one key across tenants, while same-named tables
     * in other databases stay apart.
     */
    private String getTableKey(DataTransformExecutionDetail detail, String table) {
        try {
            BdmProcessor bdm = BdmProcessor.createBdmProcessor(getTenantContext(detail), table);
            return CloudDbFinder.getDbKey(getTenantContext(detail).getZoneData(), bdm.getBdmType()) + table;
        } catch (NwException e) {
            //Fall back to the bare table name when the table cannot be resolved
            return table;
        }
    }

    /**
     * Only for the workflow-conversion logic block: returns the first WorkflowInstanceCreatorTable
     * row whose WorkflowMigrationName equals the transform's input record name, or null when
     * nothing matches or for any other block. The AtomicReference is a holder the lambda can set.
     */
    private @Nullable Document getInputRecord(String transformName) throws NwException {
        DataTransform transform = getTransform(transformName);
        AtomicReference<Document> inputRecord = new AtomicReference<>();
        if (StringUtils.equals(WORKFLOW_CONVERSION, transform.getLbName())) {
            //Find the workflow being converted
            new NwDbQueryStatementHighLevelBuilder(getNwContext(), "WorkflowInstanceCreatorTable")
                    .setStreamMode(true)
                    .setFilterCriteria(new Document("WorkflowMigrationName", transform.getInputRecordName()))
                    .build().executeForFirst(inputRecord::set);
        }
        return inputRecord.get();
    }

    /**
     * The input record data must be a header document; the output is that header after
     * executePlan, carrying the status it left (PROCESSING, FAILURE or SKIPPED).
     */
    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        Document doc = logicBlockInput.getInputRecordData();
        DataTransformExecutionHeader transformHeader = NwDataUtils.documentToObject(DataTransformExecutionHeader.class, doc);
        loadPlan(transformHeader);
        executePlan(transformHeader);

        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(NwDataUtils.objectToDocument(transformHeader))
                .build();
    }
}
