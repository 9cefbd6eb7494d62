/*
 * Runs a zone update from a definition document: it checks the target zone, makes sure its
 * database schemas and the chosen tables exist, and can clear tables after an explicit
 * confirmation. It then inserts migration records and queues their batch jobs in dependency
 * chains, followed by clear-cache and reference-reload jobs, generation jobs and per-tenant jobs,
 * and can then wait for all of them. submitMigrationJobs is the entry point and fills the instance
 * fields that every private helper reads (patchMode, dateLast, fromTenant, lifecycles, flags), so
 * the helpers only work after it has started. Every queued job ID the run waits on goes into
 * jobsZoneUpdateWillWaitFor. Progress and result messages build up in report, which is written
 * back into the definition as AsyncResults.
 */
package net.sysaza.migration;

import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.sysaza.batch.BatchJobDetails;
import net.sysaza.batch.BatchJobService;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchJobWaitConfiguration;
import net.sysaza.batch.BatchJobWaitTimeoutException;
import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.customization.mergeutility.ZoneUpdateMergerJob;
import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.dataaccess.exceptions.NwSysMigrationsExceptions;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.utilities.MigrationTableClear;
import net.sysaza.generationhandler.GenerationBatchService;
import net.sysaza.metadata.listlookups.NwFamily;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.migration.metadata.FamilyFilterSub;
import net.sysaza.migration.metadata.MigrationUtilityMain;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDataDefinition;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.jdbc.CloudDbFinder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.utilities.TableSchemaDDLSync;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ZoneMaintenance {

    /**
     * Each entry pairs a table name with the BdmType that selects its database category; the
     * low-level insert, update and query builders take these pairs as their target.
     */
    private static final Map.Entry<String, BdmType> zoneUpdateEntry;
    private static final Map.Entry<String, BdmType> zonesEntry;
    private static final Map.Entry<String, BdmType> migrationEntry;
    private static final Map.Entry<String, BdmType> tableSchemasEntry;
    private static final Map.Entry<String, BdmType> patchEntry;
    /**
     * Field type maps tell the statement builders how to type the filter values: zone name for
     * znwZones updates, patch name for PatchDefinition, and the TableSchemas filter fields used in
     * createTablesFirst.
     */
    private static final Map<String, NwDataFieldType> zoneFieldTypes;

    private static final Map<String, NwDataFieldType> patchFieldTypes;

    private static final Map<String, NwDataFieldType> tableFieldTypes;
    /**
     * Set from ZoneUpdateName; it is the prefix of every random child job name and also the key
     * under which a patch is saved or loaded.
     */
    private String zuName;
    /**
     * Stays null unless ZonePatchMode is given; only the values "Apply" and "Create" change
     * behaviour, in submitMigrations and createMigration.
     */
    private String patchMode = null;

    static {
        zoneUpdateEntry = new AbstractMap.SimpleEntry<>("ZoneUpdate", BdmType.CLOUDADMIN);
        zonesEntry = new AbstractMap.SimpleEntry<>("znwZones", BdmType.CLOUDAUTH);
        migrationEntry = new AbstractMap.SimpleEntry<>("MigrationUtility", BdmType.CLOUDTENANTADMIN);
        tableSchemasEntry = new AbstractMap.SimpleEntry<>("TableSchemas", BdmType.TENANTCORE);
        patchEntry = new AbstractMap.SimpleEntry<>("PatchDefinition", BdmType.TENANTCOREADMIN);
        zoneFieldTypes = Map.of("Zone", NwDataFieldType.TEXT);
        patchFieldTypes = Map.of("PatchName", NwDataFieldType.TEXT);

        tableFieldTypes = Map.of("Lifecycle", NwDataFieldType.TEXT, "SchemaCategory", NwDataFieldType.TEXT,
                "nwLastModifiedDate", NwDataFieldType.DATETIME, "TableSchemaType", NwDataFieldType.TEXT,
                "nwTenantStripe", NwDataFieldType.TEXT, "nwNateId", NwDataFieldType.ID);
    }


    private final NwContext userCtx;
    private String fromZone;
    private String toZone;
    private String fromTenant;
    private String toTenant;
    private String fromLifecycle;
    private String toLifecycle;
    private String dateLast;
    private boolean draftMode;
    private boolean generateMigrated;
    private int maxWait;
    private int numberParallel;
    private boolean enableParallel;
    private boolean refreshTriggers;
    private boolean clearCache;
    private boolean reloadRef;
    private boolean obscureCtxUser;
    private final ZoneUpdateReport report = new ZoneUpdateReport();
    /**
     * Starts as PROCESSING and changes only in waitForDependencies, so it stays PROCESSING when
     * MaxWaitMs is 0 or when a wait times out without any failed job.
     */
    private BatchJobStatus finalStatus = BatchJobStatus.PROCESSING;
    private final List<String> migrations = new ArrayList<>();
    private final List<String> indexErrors = new ArrayList<>();
    /**
     * Collects the IDs of zone-level generation jobs, tenant verify and merge jobs, migration jobs
     * and auto jobs; tenant generation job IDs are only reported and never added here.
     */
    private final List<String> jobsZoneUpdateWillWaitFor = new ArrayList<>();
    /**
     * Default of 2 from configuration; waitForDependencies turns it into a number of seconds for
     * the poll interval.
     */
    private int poll = ConfigProperties.getProperty(Integer.class, "WaitForBatchJobPollIntervalMin", 2);

    /**
     * Returns the internal list itself, not a copy, so callers see later additions and any change
     * they make affects this object.
     */
    public List<String> getListOfMigrations() {
        return migrations;
    }

    public BatchJobStatus getFinalStatus() {
        return finalStatus;
    }

    public List<String> getJobsZoneUpdateWillWaitFor() {
        return jobsZoneUpdateWillWaitFor;
    }

    public void setPoll(int poll) {
        this.poll = poll;
    }

    /**
     * Refuses to build an instance while the context has adopted jobs, so no zone update starts in
     * that state.
     */
    public ZoneMaintenance(NwContext nwCtxIn) throws NwException {
        userCtx = nwCtxIn;

        if (AsyncLogicBlockBatchService.getJobAdoptionCount(userCtx) > 0) {
            throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.ADOPTED_JOB);
        }

    }

    /**
     * Work runs in a fixed order: read flags, check the target zone, create schemas, create
     * tables, check for termination, clear tables if asked, then queue migrations, auto jobs,
     * generation and tenant jobs, and finally wait. Later steps read the fields set here, and
     * generation and tenant jobs are made to depend on the migration job IDs returned earlier.
     */
    public void submitMigrationJobs(Document zuDef) throws NwException {
        zuName = zuDef.getString("ZoneUpdateName");
        ZoneUpdateBatchJob.updateSummary(userCtx, zuName);
        draftMode = zuDef.getBoolean("DraftMode", false);
        clearCache = zuDef.getBoolean("ClearCache", false);
        obscureCtxUser = zuDef.getBoolean("ObscureCtxUser", false);
        refreshTriggers = zuDef.getBoolean("RefreshTriggers", false);
        generateMigrated = zuDef.getBoolean("GenerateMigrationSetting", false);
        enableParallel = zuDef.getBoolean("EnableParallel", false);
        numberParallel = zuDef.getInteger("NumberParallel", 2);

        numberParallel = zuDef.getInteger("NumberParallel", 2);
        maxWait = zuDef.getInteger("MaxWaitMs", 0);
        fromZone = zuDef.getString("FromZone");
        fromTenant = zuDef.getString("SourceTenant");
        fromLifecycle = zuDef.getString("FromLifecycle");
        toTenant = zuDef.getString("TargetTenant");
        toZone = zuDef.getString("Zone");
        toLifecycle = zuDef.getString("ToLifecycle");

        // The target zone must belong to the current tenant; without it nothing is created or
        // queued.
        CloudZones targetZoneData = userCtx.getTenantData().getZoneData(toZone);
        if (targetZoneData == null) {
            throw new NwSysMigrationsExceptions(
                    NwSysMigrationsExceptions.ErrorCode.INVALID_ZONE_FOR_TENANT, toZone);
        }

        createSchemas(userCtx, targetZoneData);

        patchMode = zuDef.getString("ZonePatchMode");
        boolean tenantCreate = zuDef.getBoolean("CreateTablesTenant", false);
        boolean coreCreate = zuDef.getBoolean("CreateTablesCore", false);
        boolean cloudCreate = zuDef.getBoolean("CreateCloudTables", false);
        dateLast = zuDef.getString("DateLast");
        reloadRef = zuDef.getBoolean("AutoReloadRefInt", false);

        // A separate, uncached context bound to the target zone is used for table creation and
        // clearing and is closed when the block ends.
        try (NwContext nwTargetCtx = new NwUserContextBuilder(userCtx.getUser()).setTenant(userCtx.getTenant())
                .setZone(toZone).setCacheMode(false).build()) {
            // Passes null as dateFrom, so the only filters on the table schemas are the
            // fromLifecycle value and the chosen categories; per-table results go to
            // updateTableRefreshProgress.
            createTablesFirst(nwTargetCtx, fromZone, fromLifecycle, tenantCreate, coreCreate, cloudCreate,
                    null, targetZoneData, refreshTriggers, this::updateTableRefreshProgress);

            // Checked after the possibly long table creation so that a terminated job does not go
            // on to clear tables or queue work.
            if (AsyncLogicBlockBatchService.isBatchJobTerminated(userCtx)) {
                throw new NwSysMigrationsExceptions(
                        NwSysMigrationsExceptions.ErrorCode.TERMINATED_JOB);
            }

            boolean clearCore = zuDef.getBoolean("DeleteCoreTables", false);
            boolean clearTenant = zuDef.getBoolean("DeleteTenantTables", false);
            boolean clearCloudRelease = zuDef.getBoolean("DeleteCloudReleaseTables", false);

            // Clearing needs the exact confirmation phrase in ClearTablesConfitm. verifyClearing
            // then blanks that field and turns off AllowClearing for the zone before any table is
            // deleted, so a repeat run cannot clear again without confirming anew.
            if (clearCore || clearCloudRelease || clearTenant) {
                String clearConfirm = zuDef.getString("ClearTablesConfitm");
                if (!StringUtils.equals(clearConfirm, "I UNDERSTAND I AM CLEARING TABLES!")) {
                    throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.NO_CONFIRM_MESSAGE);
                }
                String nwId = zuDef.getString("nwId");
                verifyClearing(nwTargetCtx, nwId);
                boolean allTenants = zuDef.getBoolean("ClearAllTenantTables", false);
                ZoneUpdateBatchJob.updateProgress(userCtx, "Clearing Tables for ");
                List<String> tablesCleared = MigrationTableClear.deleteTables(userCtx, nwTargetCtx,
                        clearTenant, clearCore, clearCloudRelease, allTenants);
                report.setTablesCleared(tablesCleared);
            }
        }

        // Auto jobs depend on all migration jobs; the union of both lists becomes the prerequisite
        // list for zone-level generation and for every tenant job.
        List<String> migrationJobs = submitMigrations(zuDef, targetZoneData);
        List<String> autoMigrationJobs = submitAutoMigrationJobs(migrationJobs);
        List<String> dependentJobs = ListUtils.union(migrationJobs, autoMigrationJobs);


        // Zone-level app and logic-block generation jobs wait for all migrations and auto jobs,
        // and both IDs are added to the wait list.
        boolean genAll = zuDef.getBoolean("GenerateWhenDone", false);
        if (genAll) {
            try (NwContext nwZoneCtx = new NwUserContextBuilder(userCtx.getUser()).setTenant(userCtx.getTenant())
                    .setZone(toZone).setCacheMode(false).build()) {
                String appGenAllId = GenerationBatchService.getService().queueApplicationGenerationAllBatchJob(
                        nwZoneCtx, null, dependentJobs, toZone,  true, null, null);
                String lbGenAllId = GenerationBatchService.getService().queueLogicBlockGenerationAllBatchJob
                        (nwZoneCtx, null, dependentJobs, toZone, null, null);
                jobsZoneUpdateWillWaitFor.add(appGenAllId);
                jobsZoneUpdateWillWaitFor.add(lbGenAllId);
            }
        }

        // A missing TenantUpdateList gives an empty list, so no tenant jobs are queued.
        List<Document> tenantList = DataUtils.getDocList(zuDef, "TenantUpdateList", new ArrayList<>());
        processTenantJobs(dependentJobs, tenantList);

        // The finally block writes the final progress and the report back into zuDef even when
        // waiting throws because a child job failed.
        try {
            if (maxWait > 0) {
                waitForDependencies();
            }
        } finally {
            ZoneUpdateBatchJob.updateProgress(userCtx, report.buildFinalProgress());
            zuDef.put("AsyncResults", report.buildReport());
        }
    }

    /**
     * Finishes at once with SUCCESS when nothing was queued. Otherwise it waits up to maxWait ms,
     * polling every poll seconds. Example: 5 jobs with 3 completed gives "Waiting on 2 jobs to
     * complete". Any failed job sets FAILED and throws. On timeout it throws only if some job has
     * failed; otherwise it records "Timed Out" and leaves finalStatus as PROCESSING.
     */
    private void waitForDependencies() throws NwException {
        if (CollectionUtils.isEmpty(jobsZoneUpdateWillWaitFor)) {
            finalStatus = BatchJobStatus.SUCCESS;
            report.setCompletionStatus("Completed");
            return;
        }
        BatchJobService jobService = BatchJobService.getService();
        try {
            BatchJobWaitConfiguration waitConfiguration = new BatchJobWaitConfiguration(Duration.ofMillis(maxWait))
                    .waitForJobsToEnd(jobsZoneUpdateWillWaitFor)
                    .setPollInterval(Duration.ofSeconds(poll));
            
            Set<BatchJobDetails> jobDetailsSet = jobService.waitForJobs(userCtx, waitConfiguration);

            long completed = jobService.countCompletedJobs(jobDetailsSet);

            long jobsLeft = jobsZoneUpdateWillWaitFor.size() - completed;

            ZoneUpdateBatchJob.updateProgress(userCtx, "Waiting on " + jobsLeft + " jobs to complete");

            if (!jobService.allJobsSucceeded(jobDetailsSet)) {
                finalStatus = BatchJobStatus.FAILED;
                report.setCompletionStatus("Completed With Failed Child Jobs");
                throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.DEP_JOB_FAILED);
            }

            finalStatus = BatchJobStatus.SUCCESS;
            report.setCompletionStatus("Completed");
        } catch (BatchJobWaitTimeoutException timeoutException) {
            if (jobService.anyJobsFailed(timeoutException.getJobDetails())) {
                report.setCompletionStatus("Timed Out With Failed Child Jobs");
                throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.DEP_JOB_FAILED);
            }

            report.setCompletionStatus("Timed Out");
        }
    }

    /**
     * Clearing is allowed only for the base tenant and only in a zone whose AllowClearing flag is
     * set. Both checks run before the flags are reset.
     */
    private void verifyClearing(NwContext nwTargetCtx, String nwId) throws NwException {

        if (!StringUtils.equals(userCtx.getTenant(), userCtx.getTenantData().getBaseTenant())) {
            throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.NOT_BASE_TENANT_CLEARING);
        }


        if (!nwTargetCtx.getZoneData().isAllowClearing()) {
            throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.ZONE_DOES_NOT_ALLOW_CLEARING);
        }

        // Blanks the stored confirmation phrase on the ZoneUpdate record with the given nwId,
        // committed on its own uncached connection.
        try (NwDbConnection conn2 = NwDbConnection.getUncachedConnection(userCtx, BdmType.CLOUDADMIN)) {

            new NwDbUpdateStatementLowLevelBuilder(userCtx, zoneUpdateEntry,
                    new Document("ClearTablesConfitm", ""))
                    .setNwIdFilterCriteria(nwId)
                    .setPatchMode(true).build().execute(conn2);
            conn2.commit();
        }

        // Sets AllowClearing to false on the znwZones row for the target zone, so each clearing
        // needs the zone to be enabled again.
        try (NwDbConnection conn2 = NwDbConnection.getUncachedConnection(userCtx, BdmType.CLOUDAUTH)) {
            Document query = new Document();
            query.put("Zone", nwTargetCtx.getZone());

            new NwDbUpdateStatementLowLevelBuilder(userCtx, zonesEntry,
                    new Document(new Document("AllowClearing", false)))
                    .setFilterCriteriaAndFieldMap(query, zoneFieldTypes)
                    .setPatchMode(true).build().execute(conn2);
            conn2.commit();
        }
    }

    /**
     * Example: zuName "Nightly" and nameIn "T1-Z2" give "Nightly T1-Z2-" followed by five random
     * letters.
     */
    private String buildRandomChildJobName(String nameIn) {
        // add random to the end just to prevent name clashes.
        return zuName + " " + nameIn + "-" + RandomStringUtils.randomAlphabetic(5);
    }


    /**
     * Checks for termination before each tenant entry. Each entry's messages are stored in the
     * report as one document under the key "-".
     */
    private void processTenantJobs(List<String> dependentJobs, List<Document> tenantJobs) throws NwException {

        for (Document entry : tenantJobs) {
            if (AsyncLogicBlockBatchService.isBatchJobTerminated(userCtx)) {
                throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.TERMINATED_JOB);
            }
            List<String> tenantJobReport = new ArrayList<>();
            processTenantJob(dependentJobs, entry, tenantJobReport::add);
            report.addTenantJob(new Document("-", tenantJobReport));
        }
    }

    /**
     * Each tenant gets its own copy of the base dependencies, and its verify, merge and generation
     * jobs are chained in that order, each depending on those queued before it for the same
     * tenant. An NwException is caught and recorded as a JSON error message, so one failing tenant
     * does not stop the others. A tenant entry without TenantID uses the base tenant.
     */
    private void processTenantJob(List<String> dependentBaseJobs, Document tenantJob, Consumer<String> messageHandler) {
        List<String> thisTenantsDependentJobs = new ArrayList<>(dependentBaseJobs);

        String tenant = tenantJob.getString("TenantID", userCtx.getBaseTenant());
        String targetZone = tenantJob.getString("ToZone");
        messageHandler.accept(tenant + " - " + targetZone);
        try {
            if (StringUtils.isEmpty(targetZone)) {
                throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.ZONE_CANNOT_BE_EMPTY);
            }
            boolean create = tenantJob.getBoolean("CreateTablesTenant", false);
            boolean gen = tenantJob.getBoolean("GenerateWhenDone", false);
            boolean merge = tenantJob.getBoolean("AutoMergeCustomizations", false);

            String jobName = tenant + "-" + targetZone;

            // When none of the three flags is set, the only output for the tenant is its header
            // message.
            if (create || gen || merge) {
                try (NwContext tenantZoneCtx = new NwUserContextBuilder(userCtx.getUser())
                        .setTenant(tenant).setZone(targetZone).setCacheMode(false).build()) {

                    // Schemas are checked with userCtx, so the base-tenant rule for creating a
                    // missing schema applies to the running user's tenant, not to the tenant being
                    // processed.
                    createSchemas(userCtx, tenantZoneCtx.getZoneData());
                    // The zone's base lifecycle is used first, then the tenant's default lifecycle
                    // when the zone has none.
                    String lifecycle = tenantZoneCtx.getZoneData().getBaseLife();
                    if (StringUtils.isEmpty(lifecycle)) {
                        lifecycle = tenantZoneCtx.getTenantData().getDefaultLifecycle();
                    }
                    tenantZoneCtx.setLifecycle(lifecycle);
                    if (create) {
                        Document verifyTenantMig = new Document();
                        // Uses targetZone as both source and target zone, so this migration
                        // verifies the tenant's own tables in that zone instead of copying from
                        // elsewhere.
                        createMigration(verifyTenantMig, jobName, fromLifecycle, toLifecycle, targetZone, targetZone, false);

                        verifyTenantMig.put("CopyDraftMode", draftMode);
                        verifyTenantMig.put("ClearCache", clearCache);
                        verifyTenantMig.put("VerifyTenantTables", true);
                        verifyTenantMig.put("RefreshTriggers", refreshTriggers);
                        verifyTenantMig.put("MaxWaitMs", maxWait);
                        // Unless ProcessAllTables is set, only tables changed since DateLast are
                        // verified, so a missing DateLast stops this tenant with
                        // MISSING_SINCE_DATE.
                        if (!tenantJob.getBoolean("ProcessAllTables", false)) {
                            verifyTenantMig.put("VerifyTenantTablesTime", dateLast);
                            if (StringUtils.isEmpty(dateLast)) {
                                throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.MISSING_SINCE_DATE);
                            }
                        } else {
                            verifyTenantMig.put("VerifyTenantTablesTime", null);
                        }

                        try (NwDbConnection conn =  NwDbConnection.getConnection(tenantZoneCtx, BdmType.CLOUDTENANTADMIN)){
                            NwDbInsertResult insertResult = new NwDbInsertStatementLowLevelBuilder(tenantZoneCtx, migrationEntry, verifyTenantMig)
                                    .build()
                                    .execute(conn);
                            conn.commit();
                            String verifyTenantMigId = insertResult.getNwId();

                            migrations.add(verifyTenantMigId);
                            // The dependency list is copied before it is passed, so the jobs added
                            // to thisTenantsDependentJobs afterwards are not seen by the list this
                            // job was queued with.
                            String verifyTenantJobId = MigrationBatchService.getService().queueMigrationBatchJob(tenantZoneCtx,
                                    verifyTenantMigId, true, new ArrayList<>(thisTenantsDependentJobs), null);
                            messageHandler.accept("Verify Tenant Job: " + verifyTenantMig.getString("MigrationName"));
                            messageHandler.accept("Verify Tenant Job Id: " +  verifyTenantJobId);
                            thisTenantsDependentJobs.add(verifyTenantJobId);
                            jobsZoneUpdateWillWaitFor.add(verifyTenantJobId);
                        }
                    }
                    if (merge) {
                        String mergeJobName = buildRandomChildJobName(jobName);
                        ZoneUpdateMergerJob mergerJob = new ZoneUpdateMergerJob(userCtx)
                                .setZone(targetZone)
                                .setTenant(tenant)
                                .setDraft(draftMode)
                                .setName(mergeJobName)
                                .build();
                        // The merge job depends on the base jobs plus this tenant's verify job
                        // when one was queued.
                        String mergerId = mergerJob.execute(new ArrayList<>(thisTenantsDependentJobs));

                        messageHandler.accept("Merge Customization Job: " + mergeJobName);
                        messageHandler.accept("Merge Customization Job Id: " + mergerId);

                        thisTenantsDependentJobs.add(mergerId);
                        jobsZoneUpdateWillWaitFor.add(mergerId);
                    }

                    // Generation depends on every job queued so far for this tenant. Its IDs are
                    // only reported, so the zone update does not wait for them.
                    if (gen) {
                        String appGenAllId = GenerationBatchService.getService().queueApplicationGenerationAllBatchJob(
                                tenantZoneCtx, null, thisTenantsDependentJobs, true, null, null);
                        String lbGenAllId = GenerationBatchService.getService().queueLogicBlockGenerationAllBatchJob
                                (tenantZoneCtx, null, thisTenantsDependentJobs, null, null);

                        messageHandler.accept("App Gen All Job Id: " + appGenAllId);

                        messageHandler.accept("LB Gen All Job Id: " + lbGenAllId);
                    }
                }
            }
        } catch (NwException ex) {
            // The error document is built without the extra flag detail, then stored as JSON in
            // the tenant's message list.
            messageHandler.accept(MigrationReport.buildErrorDoc(ex, userCtx.getLocale(), false).toJson());
        }
    }

    /**
     * Called once for each persisted table that is processed. count is 1-based; total is the
     * query's full record count, so skipped non-persisted rows can leave the last count below
     * total. error is null on success.
     */
    @FunctionalInterface
    public interface CreateTablesProgress {
        void update(@NonNull Document table, int count, long total, @Nullable NwException error);
    }

    /**
     * Reads table schemas from the source zone's core database and creates each persisted table,
     * with its indexes, in the target zone. A failure on one table is reported, not thrown, so
     * processing goes on. Returns how many persisted tables were processed. Termination is checked
     * after every row.
     */
    public int createTablesFirst(NwContext targetCtx, String fromZone, String lifecycle, boolean tenantCreate,
                                        boolean coreCreate, boolean cloudCreate, String dateFrom, CloudZones targetZoneData,
                                        boolean refreshTriggers,
                                        @Nullable CreateTablesProgress progressHandler) throws NwException {

        ZoneUpdateBatchJob.updateProgress(userCtx, "Creating Tables in " + targetZoneData.getZoneName());
        CloudZones fromZoneData = targetCtx.getTenantData().getZoneData(fromZone);
        if (fromZoneData == null) {
            throw new NwSysMigrationsExceptions(
                    NwSysMigrationsExceptions.ErrorCode.INVALID_ZONE_FOR_TENANT, fromZone);
        }

        // Each flag adds a set of schema categories: tenant adds one, core adds three, cloud adds
        // six. The query matches any of the categories collected.
        List<String> types = new ArrayList<>();
        if (tenantCreate) {
            types.add(BdmType.TENANT.getValue());
        }
        if (coreCreate) {
            types.add(BdmType.COREADMIN.getValue());
            types.add(BdmType.TENANTCORE.getValue());
            types.add(BdmType.TENANTCOREADMIN.getValue());
        }
        if (cloudCreate) {
            types.add(BdmType.CLOUDNATE.getValue());
            types.add(BdmType.CLOUDAUTH.getValue());
            types.add(BdmType.CLOUDAUTHCORE.getValue());
            types.add(BdmType.CLOUDADMIN.getValue());
            types.add(BdmType.CLOUDTENANTADMIN.getValue());
            types.add(BdmType.CLOUDCOREADMIN.getValue());
        }

        // The filter is built from the categories, an optional lifecycle, an optional minimum
        // last-modified date and the persisted table types.
        Document queryDoc = new Document("SchemaCategory", new Document("$in", types));
        if (StringUtils.isNotEmpty(lifecycle)) {
            queryDoc.put("Lifecycle", lifecycle);
        }
        if (StringUtils.isNotEmpty(dateFrom)) {
            queryDoc.put("nwLastModifiedDate", new Document("$ge", dateFrom));
        }

        queryDoc.put("TableSchemaType",
                new Document("$in", NwTableType.getPersistedTypes()
                        .stream()
                        .map(Enum::name)
                        .collect(Collectors.toList())
                        ));
        // Restricts rows to the target tenant's stripe and to the live record ID, because tenancy
        // and this record processing are turned off in the query builder below.
        queryDoc.put("nwTenantStripe", targetCtx.getTenant());
        queryDoc.put("nwNateId", NateRecordType.LIVE_NATE_ID);

        CloudDatabases tenCoreDB = fromZoneData.getDbDetlsCore();
        // Without a SourceTenant, the source context uses the target context's tenant.
        String tenantToUse = fromTenant == null ? targetCtx.getTenant() : fromTenant;
        // Three resources are closed together: the source core connection, a streaming result set,
        // and a source-zone context in the source lifecycle that createTargetTable uses when
        // refreshing indexes.
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(targetCtx, BdmType.TENANTCORE, null, tenCoreDB);
             NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(targetCtx, fromZoneData, tableSchemasEntry).setStreamMode(true)
                .setFilterCriteria(queryDoc).setFieldTypeMap(tableFieldTypes).setSkipTenancy(true).setSkipNateProcessing(true)
                .build().execute(conn);
             NwContext fromCtx = new NwUserContextBuilder(userCtx.getUser()).setZone(fromZone).setTenant(tenantToUse)
                     .setLifecycle(fromLifecycle).setCacheMode(false).setAsyncType(true).build()){
            long total = resultSet.getTotalRecordCount();
            int progress = 0;
            while(resultSet.hasNext()) {
                Document tableDoc = resultSet.next();
                NwTableType tableType = NwTableType.getEnum(tableDoc.getString("TableSchemaType"));

                // Rows whose type is unknown or not persisted are skipped without counting toward
                // progress.
                if (tableType != null && tableType.isPersisted()) {
                    NwException error = createTargetTable(targetCtx, fromCtx, tableDoc,
                            targetZoneData, refreshTriggers);
                    progress++;
                    if (progressHandler != null) {
                        progressHandler.update(tableDoc, progress, total, error);
                    }
                }
                if (AsyncLogicBlockBatchService.isBatchJobTerminated(targetCtx)) {
                    throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.TERMINATED_JOB);
                }
            }
            return progress;
        }
    }
    
    /**
     * Every table adds one detailed report line. Progress is updated only when count is a multiple
     * of 20: for example count 40 of 120 gives "Refreshing Tables... 40 / 120". The total
     * refreshed is overwritten each call, so it ends with the last count.
     */
    private void updateTableRefreshProgress(Document table, int count, long total, NwException error) {
        String tableName = table.getString("TableSchema");
        String tableLife = table.getString("Lifecycle");
        String message = "Table: " + tableName + ". Lifecycle: " + tableLife + ". " + count + "/" + total;

        if (error != null) {
            message += ". Error: " + error.getTranslatedMessage(userCtx.getLocale());
        } else {
            message += ". Refreshed.";
        }

        if (count % 20 == 0) {
            ZoneUpdateBatchJob.updateProgress(userCtx, "Refreshing Tables... " + count + " / " + total);
        }
        report.addTableRefreshMessage(message);

        report.setTotalTablesRefreshed(count);
    }

    /**
     * Finds the target-zone database for the schema's category, creates the table, then refreshes
     * its indexes with the source context. An NwException from either step is logged, added to
     * indexErrors in the default locale and returned, with null meaning success. Exceptions from
     * getting the connection are still thrown.
     */
    private NwException createTargetTable(NwContext nwCtxIn, NwContext fromCtx, Document data, CloudZones zoneTarget,
                                          boolean refreshTriggers)
            throws NwException {

        CloudDatabases database = CloudDbFinder.findDatabase(zoneTarget,
                BdmType.convertType(data.getString("SchemaCategory")));

        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtxIn, database)) {
            try {
                TableSchemaDDLSync.createTable(nwCtxIn, data, conn, refreshTriggers);
                TableSchemaDDLSync.refreshIndexes(fromCtx, null, data, conn, true);

            } catch (NwException ex) {
                String tableName = data.getString("TableSchema");
                indexErrors.add("Table: " + tableName + ",  Error: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
                NwServerLogger.warning(() -> "Failed to create index on table(" + tableName + "): ", ex);
                return ex;
            }

            return null;
        }
    }

    /**
     * Returns the internal list, which holds one entry for each table whose creation or index
     * refresh failed.
     */
    public List<String> getIndexErrors() {
        return indexErrors;
    }

    /**
     * Inserts one migration record for each entry and queues its job. Without EnableParallel every
     * job depends on the one before. With it, numberParallel is clamped to between 2 and the list
     * size, and split is the size divided by it. A job whose index is a multiple of split starts a
     * new chain. Example: 7 entries with 3 parallel give split 2, so the chains are {0,1}, {2,3},
     * {4,5} and {6}.
     */
    private List<String> submitMigrations(Document zuDef, CloudZones targetZone) throws NwException {
        boolean applyPatch = false;
        List<Document> migList = zuDef.getDocumentList("MigrationList");
        // With Apply mode and no explicit list, the patch saved under zuName is loaded and its
        // stored documents are used directly as migration records, with no fetch by name.
        if (StringUtils.equals(patchMode, "Apply") && (migList == null || migList.isEmpty())) {
            migList = loadPatch(zuName);
            applyPatch = true;
        }

        String prior = null;
        List<String> submittedMigrationJobs = new ArrayList<>();
        List<Document> patchSummary = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(migList)) {

            if (numberParallel < 2) {
                numberParallel = 2;
            }
            if (numberParallel > migList.size()) {
                numberParallel = migList.size();
            }

            NwServerLogger.trace(() -> "Zone Maintenance - Number parallel is: " + numberParallel);

            int split = migList.size() / numberParallel;

            NwServerLogger.trace(() -> "Zone Maintenance - Split is: " + split);
            int cnt = 0;
            for (Document entry : migList) {
                boolean dep = !enableParallel;
                Document migDoc = null;
                if (!applyPatch) {
                    // Looks up the named migration and keeps at most one row. If none is found,
                    // the else branch throws NO_MIGRATION_FOUND after the earlier entries have
                    // already been queued.
                    try (NwFetch fetchR3 = new NwFetch(userCtx, "MigrationUtility")
                            .setQuery(new QueryGenerator(userCtx,
                                    new Document("MigrationName", entry.getString("MigrationName")), null, null, 0, 1))) {
                        if (fetchR3.fetch().getRows() != 0) {
                            migDoc = fetchR3.getjsonData();
                        }
                    }
                } else {
                    migDoc = entry;
                }

                String dependentProcessingMessage = "Zone Maintenance processing - dependent is: " + dep;
                NwServerLogger.trace(() -> dependentProcessingMessage);

                if (migDoc != null) {
                    String migrationName = entry.getString("MigrationName");

                    // createMigration replaces MigrationName with a random child name, so
                    // migrationJobName differs from the name in the entry.
                    createMigration(migDoc, migrationName, fromLifecycle, toLifecycle, fromZone, toZone, entry.getBoolean("DisablePages", false));

                    String migrationJobName = migDoc.getString("MigrationName");
                    migDoc.put("CopyDraftMode", draftMode);
                    // Cache clearing is turned off per migration; it is left to the single
                    // clear-cache auto job that runs after all of them.
                    migDoc.put("ClearCache", false);
                    migDoc.put("MaxWaitMs", maxWait);
                    migDoc.put("GenerateCopied", generateMigrated);
                    boolean changeTenantStripe = zuDef.getBoolean("MoveSourceTenantObjectsToTargetTenant", false);
                    migDoc.put("MoveSourceTenantObjectsToTargetTenant", changeTenantStripe);

                    String jobId;

                    try (NwDbConnection conn = NwDbConnection.getConnection(userCtx, BdmType.CLOUDTENANTADMIN)) {

                        NwDbInsertResult insertResult = new NwDbInsertStatementLowLevelBuilder(userCtx, migrationEntry, migDoc)
                                .build()
                                .execute(conn);
                        jobId = insertResult.getNwId();
                        conn.commit();
                    }
                    // The adjusted documents are collected so that a Create run can save them as
                    // the patch contents.
                    patchSummary.add(migDoc);

                    List<String> priorJobList = null;
                    if (!dep) {
                        if (cnt % split == 0) {
                            String modCountMessage = "Zone Maintenance processing - mod is zero cnt: " + cnt + " split: " + split;
                            NwServerLogger.trace(() -> modCountMessage);
                            prior = null;
                        } else {
                            String modCountMessage = "Zone Maintenance processing - mod is non zero cnt: " + cnt + " split: " + split;
                            NwServerLogger.trace(() -> modCountMessage);
                            dep = true;
                        }
                    }

                    String dependentMessage = "Zone Maintenance processing - dependent is: " + dep;
                    NwServerLogger.trace(() -> dependentMessage);
                    // prior is null at the start of a chain, so the first job of each chain is
                    // queued without a prerequisite.
                    if (dep && !StringUtils.isEmpty(prior)) {
                        priorJobList = Collections.singletonList(prior);
                    }
                    String processingDep = "Zone Maintenance processing - dep is: " + dep + " prior Job List is: " + priorJobList;
                    NwServerLogger.trace(() -> processingDep);
                    migrations.add(jobId);
                    MigrationBatchService migrationService = MigrationBatchService.getService();
                    String migrationJobId = migrationService.queueMigrationBatchJob(userCtx, jobId, true, priorJobList, null);

                    prior = migrationJobId;

                    submittedMigrationJobs.add(migrationJobId);

                    report.addMigrationJob(migrationJobName + " " + migrationJobId);

                    cnt++;
                } else {
                    String entryString = "Entry given is null.";
                    if (entry != null) {
                        entryString = entry.getString("MigrationName");
                    }
                    throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.NO_MIGRATION_FOUND,
                            entryString);
                }

            }
            // In Create mode the documents are saved under zuName into the target zone's core
            // database.
            if (StringUtils.equals(patchMode, "Create")) {
                savePatchSummary(zuName, patchSummary, targetZone);
            }
        }
        jobsZoneUpdateWillWaitFor.addAll(submittedMigrationJobs);
        return submittedMigrationJobs;
    }

    /**
     * Queues up to two follow-up jobs, a clear-cache migration (only when ClearCache is set and
     * DraftMode is not) and a reference reload, both depending on every submitted migration job.
     * Their IDs are added to the wait list and reported as auto jobs.
     */
    private List<String> submitAutoMigrationJobs(List<String> submittedMigrationJobs) throws NwException {
        List<String> submittedAutoMigrations = new ArrayList<>();
        if (clearCache && !draftMode) {
            Document clearCacheMigration = new Document();
            // Both lifecycle fields start from the user zone's base lifecycle, but createMigration
            // overwrites FromLifecycle with fromLifecycle whenever that is non-empty.
            clearCacheMigration.put("FromLifecycle", userCtx.getZoneData().getBaseLife());
            clearCacheMigration.put("To", userCtx.getZoneData().getBaseLife());
            clearCacheMigration.put("ClearCache", true);
            clearCacheMigration.put("FamilyFilter", Collections.singleton(new Document("SystemGroup", "Nextbot")));
            createMigration(clearCacheMigration, "Clear Cache", fromLifecycle, toLifecycle, fromZone, toZone, false);
            try (NwDbConnection conn = NwDbConnection.getConnection(userCtx, BdmType.CLOUDTENANTADMIN)) {
                NwDbInsertResult insertResult = new NwDbInsertStatementLowLevelBuilder(userCtx, migrationEntry, clearCacheMigration)
                        .build().execute(conn);
                conn.commit();
                String clearCacheMigrationId = insertResult.getNwId();

                MigrationBatchService migrationService = MigrationBatchService.getService();
                String clearCacheMigrationJobId = migrationService.queueMigrationBatchJob(userCtx, clearCacheMigrationId, true,
                        submittedMigrationJobs, null);
                submittedAutoMigrations.add(clearCacheMigrationJobId);

                String clearCacheMigrationName = clearCacheMigration.getString("MigrationName");

                report.addAutoJob(clearCacheMigrationName + " " + clearCacheMigrationJobId);

            }
        }


        // The reload migration is built with DeleteWhenDone set, unlike the records made by
        // createMigration, which keep it false.
        if (reloadRef) {
            String reloadRefMigName = buildRandomChildJobName("Ref Reload");

            MigrationUtilityMain reloadRefMig = new MigrationUtilityMain()
                    .setMigrationName(reloadRefMigName)
                    .setFromZone(fromZone)
                    .setToZone(toZone)
                    .setFromLifecycle(fromLifecycle)
                    .setToLifecycle(toLifecycle)
                    .setReloadRef(true)
                    .setMaxWait(maxWait)
                    .setCopyDraftMode(draftMode)
                    .addFamilyFilter(new FamilyFilterSub().setSystemGroup("Nextbot"))
                    .setDeleteWhenDone(true);

            String migId = ZoneMaintenanceUtils.insertMigration(userCtx, reloadRefMig);

            MigrationBatchService migrationService = MigrationBatchService.getService();
            String refReloadJobId = migrationService.queueMigrationBatchJob(userCtx, migId, true,
                    submittedMigrationJobs, null);
            submittedAutoMigrations.add(refReloadJobId);

            report.addAutoJob(reloadRefMigName + " " + refReloadJobId);

        }

        jobsZoneUpdateWillWaitFor.addAll(submittedAutoMigrations);

        return submittedAutoMigrations;
    }

    /**
     * Fills a migration document for this run. putIfAbsent keeps a system group and family filter
     * that are already present. Apply sets PatchMode and clears PatchCreate; Create does the
     * reverse; other modes leave both untouched. Source and target tenants are written only when
     * both are non-empty. AutoReloadRefInt is forced to false, because reference reload runs as
     * its own auto job.
     */
    private void createMigration(Document migDoc, String name, String fromLife, String toLife,
            String fromZoneIn, String toZoneIn, boolean disablePages) {
        migDoc.putIfAbsent("SystemGroup", NwFamily.Nextbot.toString());
        migDoc.putIfAbsent("FamilyFilter", Collections.singleton(new Document("SystemGroup", "Nextbot")));
        if (StringUtils.equalsAny(patchMode, "Apply")) {
            migDoc.put("PatchMode", true);
            migDoc.put("PatchCreate", false);
        }
        if (obscureCtxUser) {
            migDoc.put("ObscureCtxUser", true);
        }
        if (disablePages) {
            migDoc.put("DisablePages", true);
        }
        if (StringUtils.equals(patchMode, "Create")) {
            migDoc.put("PatchCreate", true);
            migDoc.put("PatchMode", false);
        }

        migDoc.put("MigrationName", buildRandomChildJobName(name));
        migDoc.put("DeleteWhenDone", false);
        migDoc.put("ToZone", toZoneIn);
        if (!StringUtils.isEmpty(fromLife)) {
            migDoc.put("FromLifecycle", fromLife);
        }
        if (!StringUtils.isEmpty(toLife)) {
            migDoc.put("ToLifecycle", toLife);
        }
        if (!StringUtils.isEmpty(fromZoneIn)) {
            migDoc.put("FromZone", fromZoneIn);
        }
        migDoc.put("DateLast", dateLast);
        if (!StringUtils.isAnyEmpty(fromTenant, toTenant)) {
            migDoc.put("SourceTenant", fromTenant);
            migDoc.put("TargetTenant", toTenant);
        }
        migDoc.put("AutoReloadRefInt", false);
    }

    /**
     * Makes sure the PatchDefinition table and its indexes exist in the target core database, then
     * updates the row matched by PatchName and inserts one only when no row was updated. This
     * keeps one summary per patch name and throws if the insert also changes nothing.
     */
    private void savePatchSummary(String patchName, List<Document> dets, CloudZones targetZone) throws NwException {
        Document summary = new Document();
        summary.put("PatchName", patchName);
        summary.put("PatchContents", new Document("Contents", dets));

        CloudDatabases tenCoreDB = targetZone.getDbDetlsCore();
        try (NwDbConnection conn = NwDbConnection.getConnection(userCtx, tenCoreDB)) {
            Document docTable = BdmProcessor.readBdm(userCtx, "PatchDefinition", false);
            TableSchemaDDLSync.createTable(userCtx, docTable, conn);
            TableSchemaDDLSync.refreshIndexes(userCtx, null, docTable, conn, false);

            NwDbUpdateResult updateResult = new NwDbUpdateStatementLowLevelBuilder(userCtx, tenCoreDB, patchEntry, summary)
                    .setFilterCriteriaAndFieldMap(new Document("PatchName", patchName), patchFieldTypes).build().execute(conn);
            if (updateResult.getNumberOfRecordsUpdated() == 0) {
                NwDbInsertResult insertResult = new NwDbInsertStatementLowLevelBuilder(userCtx, tenCoreDB, patchEntry, summary)
                        .build().execute(conn);
                if (insertResult.getNumberOfRecordsInserted() == 0) {
                    throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.FAILED_TO_SAVE_PATCH);
                }
            }
            conn.commit();

        }
    }


    /**
     * Reads from the core database of fromZone, so a patch saved by a Create run that targeted a
     * zone is found by an Apply run whose FromZone is that zone. Returns the first match's
     * Contents, or an empty list when no row or summary exists, in which case no migrations are
     * queued.
     */
    private List<Document> loadPatch(String patchName) throws NwException {
        CloudZones zoneFrom = userCtx.getTenantData().getZoneData(fromZone);
        CloudDatabases tenCoreDB = zoneFrom.getDbDetlsCore();


        try (NwDbConnection conn = NwDbConnection.getConnection(userCtx, tenCoreDB);
             NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(userCtx, tenCoreDB, patchEntry)
                     .setStreamMode(true).setFilterCriteria(new Document("PatchName", patchName))
                     .setFieldTypeMap(patchFieldTypes).build().execute(conn)) {

            if (resultSet.hasNext()) {
                Document data = resultSet.next();
                Document summary = data.getDocument("PatchContents");

                if (summary != null) {
                    return summary.getDocumentList("Contents");
                }
            }
        }

        return new ArrayList<>();
    }

    /**
     * For each of five databases of the zone, the schema is checked only when a name is set, the
     * central one using the fixed name "cloud". If the schema or its "_audit" companion is
     * missing, only the base tenant may continue, and createSchema is then called with the base
     * name.
     */
    private static void createSchemas(NwContext nwCtx, CloudZones zoneData) throws NwException {
        ZoneUpdateBatchJob.updateProgress(nwCtx, "Creating Schemas for " + zoneData.getZoneName());
        CloudDatabases cloudDB = zoneData.getDbDetlsCloudRelease();
        if (!StringUtils.isEmpty(cloudDB.getCloudSchema())) {
            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, cloudDB);
                 NwDbDataDefinition def = NwDbDataDefinition.getDataDefinition(conn, "NONE", BdmType.CLOUDCOREADMIN)) {
                if (!def.schemaExists(cloudDB.getCloudSchema()) || !def.schemaExists(cloudDB.getCloudSchema() + "_audit")) {
                    if (!StringUtils.equals(nwCtx.getTenant(), nwCtx.getTenantData().getBaseTenant())) {
                        throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.ONLY_BASE_TENANT_CAN_CREATE,
                                cloudDB.getCloudSchema());
                    }
                    def.createSchema(cloudDB.getCloudSchema());
                }
            }
        }
        CloudDatabases cloudDBAuth = zoneData.getDbDetlsCloudAuth();
        if (!StringUtils.isEmpty(cloudDBAuth.getCloudAuthSchema())) {
            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, cloudDBAuth);
                 NwDbDataDefinition def = NwDbDataDefinition.getDataDefinition(conn, "NONE", BdmType.CLOUDAUTH)) {
                if (!def.schemaExists(cloudDBAuth.getCloudAuthSchema()) ||
                        !def.schemaExists(cloudDBAuth.getCloudAuthSchema() + "_audit")) {
                    if (!StringUtils.equals(nwCtx.getTenant(), nwCtx.getTenantData().getBaseTenant())) {
                        throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.ONLY_BASE_TENANT_CAN_CREATE,
                                cloudDBAuth.getCloudAuthSchema());
                    }
                    def.createSchema(cloudDBAuth.getCloudAuthSchema());
                }
            }
        }

        CloudDatabases cloudDBCentral = zoneData.getDbDetlsCloudCentral();

        String schema = "cloud";
        if (!StringUtils.isEmpty(schema)) {
            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, cloudDBCentral);
                 NwDbDataDefinition def = NwDbDataDefinition.getDataDefinition(conn, "NONE", BdmType.CLOUDNATE)) {
                if (!def.schemaExists(schema) || !def.schemaExists(schema + "_audit")) {
                    if (!StringUtils.equals(nwCtx.getTenant(), nwCtx.getTenantData().getBaseTenant())) {
                        throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.ONLY_BASE_TENANT_CAN_CREATE,
                                schema);
                    }
                    def.createSchema(schema);
                }
            }
        }

        CloudDatabases tenDB = zoneData.getDbDetls();
        if (!StringUtils.isEmpty(tenDB.getDbSchema())) {
            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, tenDB);
                 NwDbDataDefinition def = NwDbDataDefinition.getDataDefinition(conn, "NONE", BdmType.TENANT)) {
                if (!def.schemaExists(tenDB.getDbSchema()) || !def.schemaExists(tenDB.getDbSchema() + "_audit")) {
                    if (!StringUtils.equals(nwCtx.getTenant(), nwCtx.getTenantData().getBaseTenant())) {
                        throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.ONLY_BASE_TENANT_CAN_CREATE,
                                tenDB.getDbSchema());
                    }
                    def.createSchema(tenDB.getDbSchema());
                }
            }
        }
        CloudDatabases tenCoreDB = zoneData.getDbDetlsCore();
        if (!StringUtils.isEmpty(tenCoreDB.getCoreSchema())) {
            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, tenCoreDB);
                 NwDbDataDefinition def = NwDbDataDefinition.getDataDefinition(conn, "NONE", BdmType.TENANTCORE)) {
                if (!def.schemaExists(tenCoreDB.getCoreSchema()) || !def.schemaExists(tenCoreDB.getCoreSchema() + "_audit")) {
                    if (!StringUtils.equals(nwCtx.getTenant(), nwCtx.getTenantData().getBaseTenant())) {
                        throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.ONLY_BASE_TENANT_CAN_CREATE,
                                tenCoreDB.getCoreSchema());
                    }
                    def.createSchema(tenCoreDB.getCoreSchema());
                }
            }
        }
    }

    /**
     * Package-private accessors for the tenants read in submitMigrationJobs; both are null until
     * it runs or when the definition omits them.
     */
    String getFromTenant() {
        return fromTenant;
    }

    String getToTenant() {
        return toTenant;
    }
}
