/*
 * Finds workflow instances and approval instances that are due for automatic handling in each
 * zone, and processes them. process builds the list of zones: either one given zone, or this
 * server's unpaused zones. For each zone it runs three passes in turn. Due workflow instances are
 * locked and handed to an async InstantAutoTransition; automatic approvals are run inline; due
 * approval reminders are sent and rescheduled. Each pass stops at about 50 items, and a zone whose
 * passes together report 50 or more is revisited, for up to five rounds, after which any
 * still-busy zones set the mustScale flag. Follow-up checks move instances stuck in PROCESS or
 * ERROR back to NORMAL until a failure count of three, then queue failure business events instead.
 */
package net.sysaza.dataaccess.workflow.autohandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.sysaza.asynctasks.AsyncTaskService;
import net.sysaza.businessevents.BusinessEvent;
import net.sysaza.businessevents.BusinessEventService;
import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.workflow.WorkflowConstants;
import net.sysaza.dataaccess.workflow.WorkflowNwException;
import net.sysaza.dataaccess.workflow.WorkflowRuntimeException;
import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.dataaccess.workflow.WorkflowUpdateProcessor;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.WorklistDataModel;
import net.sysaza.dataaccess.workflow.approvals.ApprovalDefinition;
import net.sysaza.dataaccess.workflow.approvals.ApprovalInstance;
import net.sysaza.dataaccess.workflow.approvals.ApprovalNotifier;
import net.sysaza.dataaccess.workflow.approvals.WorkflowApprovalExpiration;
import net.sysaza.dataaccess.workflow.approvals.WorkflowApprovalUtils;
import net.sysaza.dataaccess.workflow.approvals.system.WorkflowLogicBlocksSLM;
import net.sysaza.dataaccess.workflow.models.WorkflowInstanceRecord;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.notifications.NotificationContent;
import net.sysaza.notifications.NotificationSeverity;
import net.sysaza.notifications.NotificationTransportType;
import net.sysaza.notifications.NotificationUtilities;
import net.sysaza.notifications.builder.NotificationBuilder;
import net.sysaza.notifications.builder.NotificationStatement;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;
import net.sysaza.utilities.telemetry.TelemetryContextInfo;
import net.sysaza.zonestatus.cache.ZoneStatusCacheManager;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class WorkflowAutoHandler
{
    /**
     * Table entry for workflow instance rows. Every query and update on it in this class sets skip
     * tenancy and, where a tenant matters, filters on nwTenantStripe explicitly.
     */
    public static final Map.Entry<String, BdmType> WF_INSTANCE = Map.entry("WorkflowInstance", BdmType.TENANT);

    /**
     * Threshold for the slow-processing warning in the public processSingleWorkflowInstance: 1000
     * * 60 = 60000 ms.
     */
    private static final int ONE_MINUTE_IN_MILLIS = 1000 * 60;
    /**
     * Twelve hours in milliseconds (12 * 60 * 60 * 1000 = 43200000), the minimum gap between runs
     * of the cleanup in deleteExpiredWorkListRecords.
     */
    private static final long TWELVE_HOURS = 43200000L;

    /**
     * Written at the end of each full process run and read through mustScale(). It is true only
     * when some zone still reported 50 or more items in the fifth round. Being static, it is
     * shared by every handler instance in the JVM.
     */
    private static final AtomicBoolean mustScale = new AtomicBoolean(false);

    /**
     * Wall-clock time in ms of the last cleanup run. Starting at 0 means the first check in a JVM
     * always finds the gap large enough and runs the cleanup.
     */
    private static final AtomicLong lastExpireCheck = new AtomicLong(0);

    /**
     * Worklist rows, read to find reminder recipients and to raise reminder business events; they
     * are matched on WorkflowApprovalId and WorklistStatus.
     */
    private static final Map.Entry<String, BdmType> WORKLIST_INSTANCE = Map.entry("WorkList", BdmType.TENANT);
    /**
     * Approval definitions, looked up by ApprovalName for reminders. The entry uses the
     * TENANTCOREADMIN type but is queried through the approval-instance connection passed in.
     */
    private static final Map.Entry<String, BdmType> APPROVALS_TABLE_ENTRY = Map.entry("Approvals",
            BdmType.TENANTCOREADMIN);

    /**
     * Field types handed to setFieldTypeMap on most statements here and to
     * setFilterCriteriaAndFieldMap on the status updates, so filter values are typed per field. It
     * is filled once in the static block below and only read afterwards.
     */
    private static final Map<String, NwDataFieldType> FIELD_MAP = new HashMap<>();

    /**
     * Field types for the WorkflowNotificationConfigs query in queueFailureBusinessEvent: the
     * definition name as text and the business-event list as a subtable.
     */
    private static final Map<String, NwDataFieldType> NOTIFICATION_CONFIGS_FIELD_MAP = Map.of(
            "WorkflowDefinition", NwDataFieldType.TEXT,
            "WorkflowNotificationBusinessEvents", NwDataFieldType.SUBTABLE);


    /**
     * Map.of accepts at most ten key/value pairs and this map holds sixteen, so it is filled here
     * at class load, before any method can read it.
     */
    static
    {
        FIELD_MAP.put("nwTenantStripe", NwDataFieldType.TEXT);
        FIELD_MAP.put("nwId", NwDataFieldType.ID);
        FIELD_MAP.put("WorkflowTriggerType", NwDataFieldType.TEXT);
        FIELD_MAP.put("WorkflowTriggerTime", NwDataFieldType.TEXT);
        FIELD_MAP.put("nwLastModifiedDate", NwDataFieldType.DATETIME);
        FIELD_MAP.put("WorkflowInstanceState", NwDataFieldType.TEXT);
        FIELD_MAP.put("WorkflowName", NwDataFieldType.TEXT);
        FIELD_MAP.put("WorkflowApprovalState", NwDataFieldType.TEXT);
        FIELD_MAP.put("IsAutomaticApproval", NwDataFieldType.TRUEFALSE);
        FIELD_MAP.put("ApprovalInstanceState", NwDataFieldType.TEXT);
        FIELD_MAP.put("LocalRunId", NwDataFieldType.TEXT);
        FIELD_MAP.put("WorkflowApprovalId", NwDataFieldType.ID);
        FIELD_MAP.put("ApprovalReminderNextSentDateTime", NwDataFieldType.DATETIME);
        FIELD_MAP.put("ApprovalName", NwDataFieldType.TEXT);
        FIELD_MAP.put("WorklistStatus", NwDataFieldType.TEXT);
        FIELD_MAP.put("WorkflowInstanceFailureCount", NwDataFieldType.TEXT);


    }


    /**
     * Runs WorkflowApprovalExpiration.deleteRejectApprsNotifs at most once per twelve hours per
     * JVM. Example: last run at time T; a call at T + 11h returns at once, and a call at T + 12h
     * or later runs it. The timestamp is static and not kept per zone, so within one window the
     * cleanup runs only for the zone whose approval pass reaches this first.
     */
    private static void deleteExpiredWorkListRecords(NwContext nwSysCtx, NwDbConnection tenantConnection)
    {
        if (System.currentTimeMillis() - lastExpireCheck.get() < TWELVE_HOURS) return;

        // The new time is stored before the cleanup runs, so if the cleanup throws, the next
        // attempt still waits the full twelve hours.
        lastExpireCheck.set(System.currentTimeMillis());

        WorkflowApprovalExpiration.deleteRejectApprsNotifs(nwSysCtx, tenantConnection);

    }


    /**
     * Entry point for processing one workflow instance by nwId, for example when a queued
     * InstantAutoTransition names one. The row is read under a lock, checked again with
     * isProcessable, run through the private overload, and timed. Every path through the try block
     * ends with conn.commit(), whether the row was processed, rejected or not returned.
     */
    public static void processSingleWorkflowInstance(@NonNull String zone, @NonNull String nwId) throws NwException
    {
        NwServerLogger.setContext("AutoWorkflow", "AutoWorkflow");

        // Both values are checked before any connection is opened, so a blank zone or id fails
        // without touching the database.
        NwDebugUtils.requireNonEmpty(zone, "The workflow instance's zone must be provided.");
        NwDebugUtils.requireNonEmpty(nwId, "The workflow instance's nwId must be provided.");

        // A paused zone or shutdown mode ends the call silently, with no row locked and nothing
        // written.
        if (ZoneStatusCacheManager.isZonePaused(zone)) return;
        if (ConfigProperties.getShutdownMode()) return;

        // The query selects the single row by nwId with FOR UPDATE and SKIP LOCKED. A row already
        // locked by another transaction is skipped, so the result is empty and the call only
        // commits. The uncached connection holds the lock until the commit at the end.
        try (NwContext nwSysCtx = NwSystemContext.getSysCtx();
                NwDbConnection conn =
                        NwDbConnection.getUncachedConnection(nwSysCtx, BdmType.TENANT,
                                nwSysCtx.getTenantData().getZoneData(zone, true), null);
                NwDbQueryResultSet singleResult =
                        new NwDbQueryStatementLowLevelBuilder(nwSysCtx, conn.getDbDataBase(), WF_INSTANCE)
                                .setFieldTypeMap(FIELD_MAP)
                                .setNwIdFilterCriteria(nwId)
                                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                                .setSkipTenancy(true)
                                .setForUpdate(true)
                                .setSkipLocked(true)
                                .build()
                                .execute(conn);)
        {
            if (singleResult.hasNext())
            {
                Document doc = singleResult.next();

                // The row may have changed since it was queued, so the due, state and LocalRunId
                // rules are checked again on the locked copy before anything runs.
                boolean isProcessable = isProcessable(doc);

                if (isProcessable)
                {
                    long startTsMillis = System.currentTimeMillis();

                    // The private overload commits on conn itself when it marks the instance
                    // PROCESS or ERROR. The row lock taken above therefore ends there, not at the
                    // final commit.
                    processSingleWorkflowInstance(nwSysCtx, conn, zone, doc);

                    long endTsMillis = System.currentTimeMillis();
                    long processingMillis = endTsMillis - startTsMillis;
                    // Example: a run taking 75000 ms exceeds 60000 and logs a warning with the
                    // tenant, definition, table and current state; 59000 ms logs nothing.
                    if (processingMillis > ONE_MINUTE_IN_MILLIS)
                    {
                        NwServerLogger.warning(() -> String.format("The time it took to process a single workflow auto transition exceeded 1 minute. "
                                + "Total processing time was %d milliseconds. "
                                + "(zone: %s, tenant: %s, wfDef: %s, wfDefTable: %s, wfInstNwId: %s, wfInstFrom: %s/%s, wfInst: %s).",
                                processingMillis, zone, doc.getString("nwTenantStripe"),
                                doc.getString("WorkflowName"),
                                doc.getString("WorkflowTable"),
                                nwId,
                                doc.getString("WorkflowCurrentState"),
                                doc.getString("WorkflowCurrentStateType"),
                                doc));
                    }
                }
                else
                {
                    // A rejected row is left exactly as read; the commit below releases its lock.
                    NwServerLogger.warning(() -> String.format("Refusing to processes single workflow instance. "
                            + "(Hint: Was this submitted prematurely? Has the trigger date/time passed yet? Is it in a pending (a.k.a. NORMAL) state? "
                            + "Does it have the same local run id as this server?) "
                            + "(nwId: %s, zone: %s, wfInst: %s)",
                            nwId, zone, doc));
                }
            }

            // Ends the transaction on conn in every case, releasing the FOR UPDATE lock if the
            // private overload has not already done so.
            conn.commit();
        }
    }


    /**
     * All three must hold. The state must be NORMAL, compared ignoring case. WorkflowTriggerTime
     * must be non-empty and strictly before now. LocalRunId must equal this server's value, with a
     * missing LocalRunId read as "". Unlike buildWorkflowInstanceFilterCriteria, there is no
     * five-minute rule on nwLastModifiedDate, so a freshly changed row can pass here. Example: a
     * trigger time equal to now fails, because the comparison is strict.
     */
    private static boolean isProcessable(@NonNull Document wfInstDoc)
    {
        long now = getCurrentTimeInMillis();

        String triggerTs = wfInstDoc.getString("WorkflowTriggerTime");
        boolean isPending = wfInstDoc.getString("WorkflowInstanceState")
                .equalsIgnoreCase("NORMAL");
        boolean isTime = StringUtils.isNotEmpty(triggerTs) && NwDateUtils.toZonedDateTime(triggerTs).toInstant().toEpochMilli() < now;
        boolean isSameLocalRunId = wfInstDoc.getString("LocalRunId", "").equals((ConfigProperties.getLocalRunId()));

        return isPending && isTime && isSameLocalRunId;
    }


    /**
     * Runs one automatic approval by its nwId through the same locked path as the batch pass, with
     * no test tenant. The id filter replaces the usual one, so only nwId and LocalRunId select the
     * row. The locked re-check still requires a pending state, APPRWIP and the automatic flag.
     * Paused zones return without doing anything.
     */
    public static void processSingleAutomaticApproval(String zone, String singleApprovalInstanceId) throws NwException
    {
        NwServerLogger.setContext("AutoWorkflow", "AutoWorkflow");

        if (ZoneStatusCacheManager.isZonePaused(zone))
        {
            return;
        }

        try (NwContext nwSysCtx = NwSystemContext.getSysCtx())
        {
            processAutomaticApprovalsForSingleZoneTenant(nwSysCtx, zone, null, singleApprovalInstanceId);
        }
    }

    /**
     * Instance method over the shared static logic: a full run over this server's unpaused zones.
     * Every handler instance updates the same mustScale flag.
     */
    public void processAsynchronously() throws NwException
    {
        process(null, null);
    }


    /**
     * Runs only the given zone. The full-run path checks zones against the paused list, and this
     * path does not.
     */
    public void processAsynchronouslyForSingleZone(@NonNull String zoneToProcess) throws NwException
    {
        process(zoneToProcess, null);
    }

    /**
     * A non-empty testTenant adds an nwTenantStripe condition to the filters; null runs for all
     * tenants.
     */
    public static void processForTestTenant(@Nullable String testTenant) throws NwException
    {
        process(null, testTenant);
    }

    /**
     * Drives all passes. A zone list comes either from the argument or from this server's
     * CloudServers details, minus paused zones. Each listed zone runs the three passes in one
     * round, and only zones that reported 50 or more items go into the next round, up to five
     * rounds in total. All rounds share one system context.
     */
    private static void process(@Nullable String singleZoneToProcess, @Nullable String testTenant) throws NwException
    {
        NwServerLogger.setContext("AutoWorkflow", "AutoWorkflow");

        List<String> zonesToProcess = new ArrayList<>();

        if (StringUtils.isNotEmpty(singleZoneToProcess))
        {
            zonesToProcess.add(singleZoneToProcess);
        }
        else
        {
            CloudServers server = CloudServers.createSvrDetails(ConfigProperties.getServerId());
            // Without server details there is no zone list, so the run fails with
            // SERVER_DETAILS_NULL carrying the server id.
            if (server == null)
            {
                throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCodeRuntime.SERVER_DETAILS_NULL,
                        ConfigProperties.getServerId());
            }
            zonesToProcess = ZoneStatusCacheManager.removePausedZones(server.getServerZones());
        }

        // With no zones nothing runs, and mustScale keeps whatever value the previous run left.
        if (!zonesToProcess.isEmpty())
        {
            try (NwContext nwSysCtx = NwSystemContext.getSysCtx())
            {
                List<String> moreZones;

                // Each round replaces the list with the zones still busy, so the loop ends after
                // five rounds or as soon as a round leaves no busy zone.
                for (int cnt = 0; !zonesToProcess.isEmpty() && cnt < 5; cnt++)
                {
                    moreZones = new ArrayList<>();

                    for (String zone : zonesToProcess)
                    {
                        // The three passes run in this order within each zone. Each returns a
                        // count that stops near 50, and a failing pass logs and returns its count,
                        // so the other passes and zones still run.
                        int more = processWorkflowInstancesForSingleZoneTenant(nwSysCtx, zone, testTenant);

                        more += processAutomaticApprovalsForSingleZoneTenant(nwSysCtx, zone, testTenant, null);

                        more += processApprovalRemindersForSingleZoneTenant(nwSysCtx, zone, testTenant);

                        // Example: instances 50 (a full page), approvals 0 and reminders 3 sum to
                        // 53, so the zone is revisited. Instances 12, approvals 20 and reminders
                        // 10 sum to 42, so the zone drops out. The sum can reach 50 even when no
                        // single pass was full.
                        if (more >= 50)
                        {
                            moreZones.add(zone);
                        }
                    }

                    zonesToProcess = moreZones;
                }

                // Non-empty only when zones still reported 50 or more in the fifth round, meaning
                // work was left over.
                mustScale.set(!zonesToProcess.isEmpty());
            }
        }
    }

    public static boolean mustScale()
    {
        return mustScale.get();
    }

    /**
     * Lists one page of up to 50 due instances on outerConn without locking. Each one is then
     * relocked on its own inner connection, a patch update is committed, and the instance is
     * submitted as an InstantAutoTransition, so the transition itself runs on the async task.
     * After the page, the PROCESS-timeout and ERROR-retry checks run on outerConn. Returns the
     * number of rows read, or the count reached so far when an NwException is logged.
     */
    private static int processWorkflowInstancesForSingleZoneTenant(NwContext nwSysCtx, String zone,
            @Nullable String testTenant)
    {
        NwServerLogger.setContext("AutoWorkflow", "AutoWorkflow", zone);

        int cnt = 0;
        try
        {
            // Zones flagged skip-auto, and zones getZoneData cannot resolve, return 0 without
            // querying.
            if (nwSysCtx.getTenantData().getZoneData(zone, true).isSkipAuto()) return cnt;
        }
        catch (NwException ex)
        {
            NwServerLogger.warning("Invalid zone for base tenant: " + zone);
            return cnt;
        }

        // Built once per pass, so "now" and the five-minute cutoff stay fixed for both the page
        // query and every per-row relock.
        Document filterCriteria = buildWorkflowInstanceFilterCriteria(testTenant);

        try (NwDbConnection outerConn =
                NwDbConnection.getUncachedConnection(nwSysCtx, BdmType.TENANT,
                        nwSysCtx.getTenantData().getZoneData(zone, true), null);
                NwDbQueryResultSet results =
                        new NwDbQueryStatementLowLevelBuilder(nwSysCtx, outerConn.getDbDataBase(), WF_INSTANCE)
                                .setFieldTypeMap(FIELD_MAP)
                                .setFilterCriteria(filterCriteria)
                                .setPaging(new Paging(50, 0))
                                .setSkipTenancy(true)
                                .build()
                                .execute(outerConn))
        {
            while (results.hasNext())
            {
                // If protection cannot be enabled, the method returns at once and skips the two
                // status checks below; the finally still runs disableScaleInProtection.
                if (!WorkflowAutoScalingService.getInstance().enableScaleInProtection()) return cnt;

                Document wfInstanceDoc = results.next();
                String nwId = wfInstanceDoc.getString("nwId");
                // Copying the full filter and adding nwId means the relock returns the row only if
                // it is still due, still NORMAL, older than five minutes and owned by this
                // LocalRunId. Rows locked elsewhere come back empty because of SKIP LOCKED.
                Document singleInstanceFilterCriteria = new Document(filterCriteria).append("nwId", nwId);

                try (NwDbConnection innerConn =
                        NwDbConnection.getUncachedConnection(nwSysCtx, BdmType.TENANT,
                                nwSysCtx.getTenantData().getZoneData(zone, true), null);
                        NwDbQueryResultSet singleResult =
                                new NwDbQueryStatementLowLevelBuilder(nwSysCtx, innerConn.getDbDataBase(), WF_INSTANCE)
                                        .setFieldTypeMap(FIELD_MAP)
                                        .setFilterCriteria(singleInstanceFilterCriteria)
                                        .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                                        .setSkipTenancy(true)
                                        .setForUpdate(true)
                                        .setSkipLocked(true)
                                        .build()
                                        .execute(innerConn);)
                {
                    if (singleResult.hasNext())
                    {
                        Document lockedWfInstanceDoc = singleResult.next();

                        try
                        {
                            // No-op update of the locked row so the row lock is held on the connection.
                            Document bogusUpdateDoc = new Document("WorkflowInstanceState",
                                    lockedWfInstanceDoc.getString("WorkflowInstanceState"));
                            new NwDbUpdateStatementLowLevelBuilder(nwSysCtx, innerConn.getDbDataBase(), WF_INSTANCE,
                                    bogusUpdateDoc)
                                            .setSkipTenancy(true)
                                            .setPatchMode(true)
                                            .setNwIdFilterCriteria(nwId)
                                            .build()
                                            .execute(innerConn);
                            // Commits the inner transaction before the task is submitted, so the
                            // submission happens outside this row's transaction.
                            innerConn.commit();

                            // Converted from the outer, unlocked copy of the row. The lifecycle
                            // falls back to the system context's lifecycle when the instance has
                            // none of its own.
                            WorkflowInstanceRecord wfInst = NwDataUtils.documentToObject(WorkflowInstanceRecord.class,
                                    wfInstanceDoc);
                            String tenant = wfInstanceDoc.getString("nwTenantStripe");
                            String lifecycle = StringUtils.isEmpty(wfInst.getWorkflowTriggeringLifecycle())
                                    ? nwSysCtx.getLifecycle()
                                    : wfInst.getWorkflowTriggeringLifecycle();

                            boolean verbose = wfInst.getForceLogLevel();
                            // The task is submitted under a tenant user context that carries the
                            // instance's tenant, zone, lifecycle and forced log level. The context
                            // is closed as soon as the submission returns.
                            try (NwContext nwUserCtx = new NwUserContextBuilder(nwSysCtx.getUser())
                                    .setTenant(tenant)
                                    .setZone(zone)
                                    .setAsyncType(true)
                                    .cancelLongRunningLb(false)
                                    .setLifecycle(lifecycle)
                                    .setIsWorkflowAutoHandler(true)
                                    .setObject("Workflow")
                                    .setForceLoglevel(verbose)
                                    .build();)
                            {
                                AsyncTaskService.getSubmissionInstance()
                                        .submitImmediate(nwUserCtx, new InstantAutoTransition(nwId, zone), false);
                            }
                        }
                        catch (Exception ex)
                        {
                            // A failure in the patch update, commit, conversion, context build or
                            // submission marks the instance ERROR through the inner connection,
                            // and the loop moves on to the next row.
                            placeWorkflowInstanceInErrorStatusAndCommit(nwSysCtx, innerConn, wfInstanceDoc, ex);
                        }
                    }
                }

                // Counted for every row read, whether or not the relock found it. A full page
                // therefore returns 50, which on its own makes process revisit the zone.
                cnt++;
            }

            // Both checks query and commit on outerConn. They run only when the page loop finished
            // without an early return or exception.
            workflowProcessingStatusTimeoutCheck(nwSysCtx, outerConn, testTenant);
            workflowErrorStatusCheck(nwSysCtx, outerConn, testTenant, zone);

            return cnt;
        }
        catch (NwException ex)
        {
            // An NwException from opening connections, running the page query or the status checks
            // is logged, and the count reached so far is returned.
            NwServerLogger.warning(() -> "Workflow Auto Handler failed while processing non-instant and recoverable auto transitions",
                    ex);
            return cnt;
        }
        finally
        {
            // Runs on every exit path, including the early returns inside the loop.
            WorkflowAutoScalingService.getInstance().disableScaleInProtection();
        }
    }

    /**
     * A row is due when all of these hold: WorkflowTriggerTime is non-empty and before now; the
     * state is NORMAL; nwLastModifiedDate is more than five minutes old (now - 300000 ms); and
     * LocalRunId matches this server. Example: at 12:00:00 the trigger must be before 12:00:00 and
     * the last change before 11:55:00. A non-empty testTenant adds a tenant condition.
     */
    private static Document buildWorkflowInstanceFilterCriteria(@Nullable String testTenant)
    {
        long now = getCurrentTimeInMillis();
        long fiveMinutesAgo = now - 300000L;

        Document notEmptyDoc = new Document("WorkflowTriggerTime",
                new Document("$notempty", null));
        Document lessThanDoc = new Document("WorkflowTriggerTime",
                new Document("$lt", NwDateUtils.toISODateTime(now)));
        Document workflowInstanceStateDoc = new Document("WorkflowInstanceState",
                "NORMAL");
        Document lastModifiedDateDoc = new Document("nwLastModifiedDate",
                new Document("$lt", NwDateUtils.toISODateTime(fiveMinutesAgo)));

        Document filterCriteria = new Document("$and", Arrays.asList(notEmptyDoc, lessThanDoc,
                workflowInstanceStateDoc, lastModifiedDateDoc));
        filterCriteria.append("LocalRunId", ConfigProperties.getLocalRunId());

        if (StringUtils.isNotEmpty(testTenant))
        {
            filterCriteria.append("nwTenantStripe", testTenant);
        }
        return filterCriteria;
    }

    /** Current time in milliseconds. */
    public static long getCurrentTimeInMillis()
    {
        // Same wall clock as System.currentTimeMillis(). All filter time bounds in this class go
        // through here, while lastExpireCheck and the slow-processing timer read
        // System.currentTimeMillis() directly.
        return new Date().getTime();
    }


    /**
     * Selects approval instances that are in progress (APPRWIP), flagged automatic, in NORMAL
     * state and owned by this LocalRunId, optionally limited to one tenant. These are the same
     * three conditions re-checked on the locked row.
     */
    private static Document buildApprovalInstanceFilterCriteria(@Nullable String testTenant)
    {
        Document filterCriteria = new Document();

        filterCriteria.append("WorkflowApprovalState", "APPRWIP");
        filterCriteria.append("IsAutomaticApproval", true);
        filterCriteria.append("ApprovalInstanceState", "NORMAL");
        filterCriteria.append("LocalRunId", ConfigProperties.getLocalRunId());

        if (StringUtils.isNotEmpty(testTenant))
        {
            filterCriteria.append("nwTenantStripe", testTenant);
        }

        return filterCriteria;
    }

    /**
     * Streams candidate approvals on the uncached tenantConQuery. Each one is re-read with FOR
     * UPDATE on tenantConnection, checked, and processed, with status commits made on
     * tenantConnection. Keeping the stream and the commits on different connections lets those
     * commits happen mid-stream. The pass stops after 50 processed or 50 skipped rows and returns
     * the processed count.
     */
    private static int processAutomaticApprovalsForSingleZoneTenant(NwContext nwSysCtx, String zoneToProcess,
            @Nullable String testTenant, @Nullable String singleApprovalInstanceId)
    {
        NwServerLogger.setContext("AutoWorkflow", "AutoWorkflow", zoneToProcess);

        try
        {
            // Skip-auto zones and zones getZoneData cannot resolve return 0 before any connection
            // is opened.
            if (nwSysCtx.getTenantData().getZoneData(zoneToProcess, true).isSkipAuto()) return 0;
        }
        catch (NwException ex)
        {
            NwServerLogger.warning("Invalid zone for base tenant: " + zoneToProcess);
            return 0;
        }

        int cnt = 0;

        try (
                NwDbConnection tenantConnection = NwDbConnection.getConnection(nwSysCtx,
                        WorkflowConstants.APPROVAL_INSTANCE_TABLE_TYPE,
                        nwSysCtx.getTenantData().getZoneData(zoneToProcess, true));
                NwDbConnection tenantConQuery = NwDbConnection.getUncachedConnection(nwSysCtx,
                        WorkflowConstants.APPROVAL_INSTANCE_TABLE_TYPE,
                        nwSysCtx.getTenantData().getZoneData(zoneToProcess, true), null);)
        {
            // Throttled to once per twelve hours, so in most passes this returns at once.
            deleteExpiredWorkListRecords(nwSysCtx, tenantConnection);

            Document filterCriteria;

            if (StringUtils.isEmpty(singleApprovalInstanceId))
            { // this will happen if we are pulling all records to process, not just the single record
                filterCriteria = buildApprovalInstanceFilterCriteria(testTenant);
            }
            else
            {
                // With a single id, only nwId and LocalRunId select the row; the state and
                // automatic-flag rules are enforced only after locking.
                filterCriteria = new Document("nwId", singleApprovalInstanceId).append(
                        "LocalRunId", ConfigProperties.getLocalRunId());
            }

            NwDbQueryStatement statement =
                    new NwDbQueryStatementLowLevelBuilder(nwSysCtx, tenantConQuery.getDbDataBase(),
                            WorkflowConstants.APPROVAL_INSTANCE_ENTRY)
                                    .setFieldTypeMap(FIELD_MAP)
                                    .setFilterCriteria(filterCriteria)
                                    .setSkipTenancy(true)
                                    .setStreamMode(true)
                                    .build();

            try (NwDbQueryResultSet resultSet = statement.execute(tenantConQuery);)
            {
                int skippedCount = 0;
                boolean stop = false;

                while (resultSet.hasNext() && !stop
                        && WorkflowAutoScalingService.getInstance().enableScaleInProtection())
                {

                    Document approvalInstance = resultSet.next();
                    // Re-read by tenant and nwId alone, so the checks below see the current locked
                    // values rather than the streamed copy.
                    Document singleInstanceFilterCriteria = new Document();

                    singleInstanceFilterCriteria.append("nwTenantStripe",
                            approvalInstance.getString("nwTenantStripe"));
                    singleInstanceFilterCriteria.append("nwId",
                            approvalInstance.getString("nwId"));

                    NwDbQueryStatement statementRefetch =
                            new NwDbQueryStatementLowLevelBuilder(nwSysCtx, tenantConnection.getDbDataBase(),
                                    WorkflowConstants.APPROVAL_INSTANCE_ENTRY)
                                            .setFieldTypeMap(FIELD_MAP)
                                            .setFilterCriteria(singleInstanceFilterCriteria)
                                            .setSkipTenancy(true)
                                            .setForUpdate(true)
                                            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                                            .build();

                    try (NwDbQueryResultSet resultSetRefetch = statementRefetch.execute(tenantConnection);)
                    {
                        if (resultSetRefetch.hasNext())
                        {
                            Document lockedDoc = resultSetRefetch.next();

                            String workflowApprovalState = lockedDoc.getString(
                                    "WorkflowApprovalState");
                            boolean isAutomaticApproval = lockedDoc.getBoolean(
                                    "IsAutomaticApproval");
                            String approvalInstanceState = lockedDoc.getString(
                                    "ApprovalInstanceState");
                            // When the NW_WORKFLOW_DEBUG_ZONE argument is set to any non-empty
                            // value, every ApprovalInstanceState passes this check; APPRWIP and
                            // the automatic flag are still required.
                            boolean approvalInstanceStateIsPending =
                                    approvalInstanceState.equalsIgnoreCase("NORMAL")
                                            || StringUtils.isNotEmpty(ConfigProperties.getArgValue(ConfigProperties.NwArgs.NW_WORKFLOW_DEBUG_ZONE));

                            if (approvalInstanceStateIsPending
                                    && workflowApprovalState.equals("APPRWIP")
                                    && isAutomaticApproval)
                            {
                                // processSingleAutomaticApproval commits on tenantConnection,
                                // which ends the lock taken by the refetch above.
                                processSingleAutomaticApproval(nwSysCtx, tenantConnection, zoneToProcess, lockedDoc);
                                cnt++;
                            }
                            else
                            {
                                // The row changed after it was streamed (wrong state, not APPRWIP,
                                // or no longer automatic), so it is skipped.
                                skippedCount++;
                            }
                        }
                        else
                        {
                            // The row vanished between the stream and the locked re-read.
                            skippedCount++;
                        }
                    }

                    // Either counter ends the pass. Example: the 50th processed approval sets
                    // stop, and the loop condition then ends the stream; 50 skipped rows do the
                    // same even if none ran.
                    if (cnt < 50 && skippedCount < 50) continue;

                    stop = true;
                }
            }
            finally
            {
                // Runs whether the loop ended by a counter, an exhausted stream, a refused
                // protection call or an exception.
                WorkflowAutoScalingService.getInstance().disableScaleInProtection();
            }
        }
        catch (NwException ex)
        {
            // Connection or query failures for the zone are logged, and the count so far is
            // returned, so process continues with the other passes and zones.
            NwServerLogger.warning(
                    () -> "Error getting connection or query for auto workflow (Automatic Approval) - possible bad zone: "
                            + ex.getMessage()
                            + " possibly due to zone authorization",
                    ex);
        }

        return cnt;
    }

    /**
     * Streams approval instances in APPRWIP whose next reminder time is set and past. For each one
     * it gathers recipients, raises reminder business events, sends notifications, then
     * reschedules or clears the reminder with a commit on tenantConnection. Unlike the other
     * passes, there is no LocalRunId condition. Returns the number of instances that had
     * recipients, and stops after 50 of those or 50 without.
     */
    private static int processApprovalRemindersForSingleZoneTenant(NwContext nwSysCtx, String zoneToProcess,
            @Nullable String testTenant)
    {
        NwServerLogger.setContext("AutoWorkflow", "AutoWorkflow", zoneToProcess);

        try
        {
            // Same skip-auto and unknown-zone guard as the other passes, returning 0.
            if (nwSysCtx.getTenantData().getZoneData(zoneToProcess, true).isSkipAuto()) return 0;
        }
        catch (NwException ex)
        {
            NwServerLogger.warning("Invalid zone for base tenant: " + zoneToProcess);
            return 0;
        }

        int cnt = 0;

        try (
                NwDbConnection tenantConnection = NwDbConnection.getConnection(nwSysCtx,
                        WorkflowConstants.APPROVAL_INSTANCE_TABLE_TYPE,
                        nwSysCtx.getTenantData().getZoneData(zoneToProcess, true));
                NwDbConnection tenantConQuery =
                        NwDbConnection.getUncachedConnection(nwSysCtx, WorkflowConstants.APPROVAL_INSTANCE_TABLE_TYPE,
                                nwSysCtx.getTenantData().getZoneData(zoneToProcess, true), null);)
        {
            Document workflowApprovalStateDoc = new Document("WorkflowApprovalState",
                    "APPRWIP");
            Document notEmptyDoc = new Document("ApprovalReminderNextSentDateTime",
                    new Document("$notempty", null));
            Document lessThanDoc = new Document("ApprovalReminderNextSentDateTime",
                    new Document("$lt", NwDateUtils.toISODateTime(getCurrentTimeInMillis())));

            Document filterCriteria = new Document("$and", Arrays.asList(workflowApprovalStateDoc, notEmptyDoc,
                    lessThanDoc));

            // Any non-null testTenant, including an empty one, is added here, whereas the other
            // filters require a non-empty value.
            if (testTenant != null)
            {
                filterCriteria.append("nwTenantStripe", testTenant);
            }

            NwDbQueryStatement statement =
                    new NwDbQueryStatementLowLevelBuilder(nwSysCtx, tenantConQuery.getDbDataBase(),
                            WorkflowConstants.APPROVAL_INSTANCE_ENTRY)
                                    .setFieldTypeMap(FIELD_MAP)
                                    .setFilterCriteria(filterCriteria)
                                    .setSkipTenancy(true)
                                    .setStreamMode(true)
                                    .build();

            try (NwDbQueryResultSet resultSet = statement.execute(tenantConQuery);)
            {
                int skippedCount = 0;
                boolean stop = false;

                while (resultSet.hasNext() && !stop
                        && WorkflowAutoScalingService.getInstance().enableScaleInProtection())
                {
                    ApprovalInstance approvalInstance = NwDataUtils.documentToObject(ApprovalInstance.class,
                            resultSet.next());

                    // Recipients are the approvers on this approval's worklist rows that are still
                    // UNOPEN or DELEGATED.
                    ArrayList<String> usersToSendReminders = getUsersToSendReminders(nwSysCtx, approvalInstance,
                            tenantConnection);
                    if (!usersToSendReminders.isEmpty())
                    {
                        ApprovalDefinition approvalDefinition =
                                getApprovalDefinitionByName(nwSysCtx, tenantConnection,
                                        approvalInstance.getApprovalName());
                        // When the definition cannot be found, no event or notification goes out,
                        // but the instance still counts and is rescheduled below.
                        if (approvalDefinition != null)
                        {
                            approvalReminderQueueBusinessEvent(nwSysCtx, approvalDefinition, approvalInstance,
                                    tenantConnection, zoneToProcess, testTenant);
                            sendReminderNotifications(nwSysCtx, usersToSendReminders, approvalInstance,
                                    approvalDefinition, zoneToProcess);
                        }
                        cnt++;
                    }
                    else
                    {
                        skippedCount++;
                    }
                    // Runs for every streamed instance. With no recipients the reminder fields are
                    // removed, so the instance stops matching this filter; otherwise the next
                    // reminder time moves ahead.
                    updateApprovalReminders(nwSysCtx, approvalInstance, tenantConnection, usersToSendReminders.isEmpty());

                    // Stops the stream once 50 instances had recipients or 50 had none.
                    if (cnt < 50 && skippedCount < 50) continue;

                    stop = true;
                }
            }
            finally
            {
                WorkflowAutoScalingService.getInstance().disableScaleInProtection();
            }
        }
        catch (NwException ex)
        {
            NwServerLogger.warning(
                    () -> "Error getting connection or query for Approval Instance (Sending out reminders) "
                            + "- possible bad zone: " + ex.getMessage() + " possibly due to zone authorization",
                    ex);
        }

        return cnt;
    }

    /**
     * Reads worklist rows for this approval whose status is UNOPEN or DELEGATED, and resolves each
     * approver name to a username, ignoring tenant. Names with no match are logged and left out.
     * The list keeps one entry per matching row, so a user on two rows appears twice; no rows
     * gives an empty list.
     */
    private static ArrayList<String> getUsersToSendReminders(NwContext nwSysCtx, ApprovalInstance approvalInstance,
            NwDbConnection tenantConnection) throws NwException
    {
        Document filterCriteria =
                new Document("$or",
                        Arrays.asList(new Document("WorklistStatus", "UNOPEN"),
                                new Document("WorklistStatus", "DELEGATED")));

        // The $or on status and the approval id together form a single filter, so only this
        // approval's open rows match.
        filterCriteria.append("WorkflowApprovalId", approvalInstance.getApprovalNwID());

        NwDbQueryStatement statement =
                new NwDbQueryStatementLowLevelBuilder(nwSysCtx, tenantConnection.getDbDataBase(),
                        WORKLIST_INSTANCE)
                                .setFieldTypeMap(FIELD_MAP)
                                .setFilterCriteria(filterCriteria)
                                .setSkipTenancy(true)
                                .setStreamMode(true)
                                .build();


        try (NwDbQueryResultSet resultSet = statement.execute(tenantConnection);)
        {
            ArrayList<String> usersToSendReminders = new ArrayList<>();

            while (resultSet.hasNext())
            {
                WorklistDataModel worklist = NwDataUtils.documentToObject(WorklistDataModel.class,
                        resultSet.next());

                String userToSendReminder = WorkflowApprovalUtils.getUsernameFromIdIgnoringTenant(nwSysCtx,
                        worklist.getApproverName());

                if (StringUtils.isNotEmpty(userToSendReminder))
                {
                    usersToSendReminders.add(userToSendReminder);
                }
                else
                {
                    NwServerLogger.warning("No record found for user ID: " + worklist.getApproverName());
                }
            }

            return usersToSendReminders;
        }
    }

    /**
     * Returns the first definition with this ApprovalName, or null when there is none; paging
     * limits the read to one row.
     */
    private static ApprovalDefinition getApprovalDefinitionByName(NwContext nwSysCtx, NwDbConnection tenantConnection,
            String approvalName) throws NwException
    {
        Document filterCriteria = new Document();
        filterCriteria.put("ApprovalName", approvalName);

        NwDbQueryStatement statement =
                new NwDbQueryStatementLowLevelBuilder(nwSysCtx, tenantConnection.getDbDataBase(),
                        APPROVALS_TABLE_ENTRY)
                                .setFieldTypeMap(FIELD_MAP)
                                .setFilterCriteria(filterCriteria)
                                .setSkipTenancy(true)
                                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                                .build();

        try (NwDbQueryResultSet resultSet = statement.execute(tenantConnection);)
        {
            if (!resultSet.hasNext())
            {
                return null;
            }
            else
            {
                return NwDataUtils.documentToObject(ApprovalDefinition.class,
                        resultSet.next());
            }
        }
    }

    /**
     * Builds the subject and body once, in a tenant context, from the definition's SummarySubject
     * and ApprovalContent templates, against the instance's table and transaction. bdm stays null
     * when the instance has no workflow table. Each user then gets their own context and one
     * notification carrying the same body over bell, email and SMS, and is committed before the
     * next user's notification is built.
     */
    private static void sendReminderNotifications(NwContext nwSysCtx, ArrayList<String> usersToSendReminder,
            ApprovalInstance approvalInstance, ApprovalDefinition approvalDefinition, String zoneToProcess)
            throws NwException
    {
        try (NwContext nwTenantCtx = new NwUserContextBuilder(nwSysCtx.getUser())
                .setZone(zoneToProcess)
                .setTenant(approvalInstance.getNwTenantStripe())
                .build();)
        {
            BdmProcessor bdm = approvalInstance.getWorkflowTable() != null
                    ? BdmProcessor.createBdmProcessor(nwTenantCtx,
                            approvalInstance.getWorkflowTable())
                    : null;
            String message = WorkflowApprovalUtils.parseNotificationString(nwTenantCtx, bdm,
                    approvalDefinition.getSummarySubject(),
                    approvalInstance.getWorkflowTable(), approvalInstance.getWorkflowTransactionId(), null);
            String messageDetails = WorkflowApprovalUtils.parseNotificationString(nwTenantCtx, bdm,
                    approvalDefinition.getApprovalContent(),
                    approvalInstance.getWorkflowTable(),
                    approvalInstance.getWorkflowTransactionId(), null);

            // Stays empty unless the definition names an application, in which case a link to the
            // transaction is built for it.
            String shareableLink = "";
            if (StringUtils.isNotEmpty(approvalDefinition.getApplication()))
            {
                shareableLink = WorkflowUtilities.createShareableLink(approvalDefinition.getApplication(),
                        approvalDefinition.getAppSettingName(),
                        nwTenantCtx,
                        approvalInstance.getWorkflowTransactionId(),
                        approvalDefinition);
            }
            for (String user : usersToSendReminder)
            {
                try (NwUserContext nwUsrCtx = new NwUserContextBuilder(user)
                        .setTenant(approvalInstance.getNwTenantStripe())
                        .setZone(zoneToProcess)
                        .build();)
                {
                    NotificationContent content = new NotificationContent().setContent(messageDetails);
                    // The summary is prefixed with "Approval reminder: " and the notification goes
                    // to the Approvals channel with the recipient set to the user.
                    NotificationStatement notificationStatement = new NotificationBuilder(nwUsrCtx)
                            .setSeverity(NotificationSeverity.INFO)
                            .setContent(Map.of(NotificationTransportType.BELL, content,
                                    NotificationTransportType.EMAIL, content,
                                    NotificationTransportType.SMS, content))
                            .setSummary(NotificationUtilities.createNotificationSummaryFromLegacy(
                                    "Approval reminder: ", message))
                            .setChannel("Approvals")
                            .setRecipient(user)
                            .setLink(shareableLink)
                            .build();
                    notificationStatement.queue();
                    nwUsrCtx.commit();
                }
            }
        }
    }

    /**
     * Either clears the reminder schedule or moves it forward, then writes the whole instance back
     * and commits. The schedule is cleared when there were no recipients, or when this was the
     * last reminder (remaining == 1). Otherwise the next time is now plus
     * ApprovalTimeUntilReminder, added directly to the ms clock. Example: remaining 3 with
     * 86400000 gives a next time of now plus one day and remaining 2; remaining 1 removes the
     * three reminder fields, so no further reminder is selected.
     */
    private static void updateApprovalReminders(NwContext nwSysCtx, ApprovalInstance approvalInstance,
            NwDbConnection tenantConnection, boolean clearReminders) throws NwException
    {
        ArrayList<String> removeFields = new ArrayList<>();
        if (clearReminders || approvalInstance.getApprovalRemainingReminders() == 1)
        {
            removeFields.add("ApprovalReminderNextSentDateTime");
            removeFields.add("ApprovalRemainingReminders");
            removeFields.add("ApprovalTimeUntilReminder");
        }
        else
        {
            approvalInstance.setApprovalReminderNextSentDateTime(
                    NwDateUtils.toISODateTime(getCurrentTimeInMillis()
                            + approvalInstance.getApprovalTimeUntilReminder()));
            int remainingReminders = approvalInstance.getApprovalRemainingReminders();
            // 9999 is 'reminders forever'
            if (remainingReminders != WorkflowConstants.APPROVAL_REMINDER_UNTIL_RESPONSE_NUM)
            {
                approvalInstance.setApprovalRemainingReminders(remainingReminders - 1);
            }
        }
        // The full instance object, including the new time and count, becomes the update document;
        // setRemoveFields drops the cleared fields.
        Document approvalInstanceDoc = NwDataUtils.objectToDocument(approvalInstance);

        new NwDbUpdateStatementLowLevelBuilder(nwSysCtx, tenantConnection.getDbDataBase(),
                WorkflowConstants.APPROVAL_INSTANCE_ENTRY, approvalInstanceDoc)
                        .setRemoveFields(removeFields)
                        .setSkipTenancy(true)
                        .setNwIdFilterCriteria(approvalInstance.getApprovalNwID())
                        .build()
                        .execute(tenantConnection);
        // This commits on the connection passed in, which is not the one streaming the reminder
        // query, so the reminder loop goes on reading after each commit.
        tenantConnection.commit();
    }

    /**
     * Runs one locked automatic approval in this order: shutdown check; mark PROCESS and commit;
     * run the logic blocks on a separate connection and commit; mark state "" and commit. Any
     * exception is logged and marks the instance ERROR with the message, followed by a commit on
     * tenantConnection.
     */
    private static void processSingleAutomaticApproval(NwContext nwSysCtx, NwDbConnection tenantConnection,
            String zone, Document approvalInstanceDoc) throws NwException
    {
        String approvalInstanceId = approvalInstanceDoc.getString("nwId");

        String tenant = approvalInstanceDoc.getString("nwTenantStripe");

        try (NwContext nwUserCtx = new NwUserContextBuilder(nwSysCtx.getUser())
                .setTenant(tenant)
                .setZone(zone)
                .setAsyncType(true)
                .cancelLongRunningLb(false)
                .setIsWorkflowAutoHandler(true)
                .setObject("Workflow")
                .build();)
        {
            // Shutdown mode leaves the instance as it was when read, so a later run can still
            // select it.
            if (ConfigProperties.getShutdownMode())
            {
                NwServerLogger.warning(() -> String.format("Automatic Approval attempted to be processed while the server is in shutdown mode "
                        + "(zone = %s, "
                        + "nwId = %s). "
                        + "Bailing now.", zone, approvalInstanceId));
                return;
            }

            // Committing PROCESS first means the batch filter, which needs NORMAL, no longer
            // matches the instance while it runs. The commit also ends the lock from the caller's
            // refetch.
            placeApprovalInstanceInStatusAndCommit(nwSysCtx, tenantConnection, tenant, approvalInstanceId,
                    "Processing Automatic Approval transition.", "PROCESS");

            // The logic blocks run in the user context on their own connection, and are committed
            // independently of the status updates on tenantConnection.
            try (NwDbConnection tenantOneOffConnection =
                    NwDbConnection.getConnection(nwUserCtx, BdmType.TENANT,
                            nwUserCtx.getTenantData().getZoneData(zone));)
            {
                WorkflowLogicBlocksSLM.processAutomaticApproval(nwUserCtx, tenantOneOffConnection,
                        approvalInstanceDoc);
                tenantOneOffConnection.commit();
            }

            // After success the state is set to the empty string with no error text, so the
            // NORMAL-only filter never selects this instance again.
            placeApprovalInstanceInStatusAndCommit(nwSysCtx, tenantConnection, tenant, approvalInstanceId,
                    null, "");

            NwServerLogger.verbose(() -> "Workflow Automatic Approval finished, ApprovalInstance: "
                    + approvalInstanceDoc.toJson());
        }
        catch (Exception ex)
        {
            NwServerLogger.warning(() -> "AutoWorkflowApproval Error: " + ex.getMessage() + " Approval Instance: "
                    + "\n"
                    + approvalInstanceDoc.toJson(),
                    ex);
            // The exception message becomes the error text; if the ERROR update itself fails, that
            // failure propagates out of the catch.
            placeApprovalInstanceInStatusAndCommit(nwSysCtx, tenantConnection, tenant, approvalInstanceId,
                    ex.getMessage(), "ERROR");
            tenantConnection.commit();
        }
    }

    /**
     * Does nothing unless the definition names a reminder business event. It reads the current
     * transaction record once, then raises an ApprovalNotifier with that event for each open
     * (UNOPEN or DELEGATED) worklist row of this approval. The user context is committed once,
     * after all rows.
     */
    private static void approvalReminderQueueBusinessEvent(NwContext nwSysCtx,
            ApprovalDefinition approvalDefinition,
            ApprovalInstance approvalInstance,
            NwDbConnection tenantConnection,
            String zoneToProcess,
            @Nullable String testTenant) throws NwException
    {
        String reminderBusinessEvent = approvalDefinition.getApprovalReminderBusinessEvent();
        if (StringUtils.isNotEmpty(reminderBusinessEvent))
        {
            try (NwContext nwUserCtx =
                    new NwUserContextBuilder(nwSysCtx.getUser())
                            .setZone(zoneToProcess)
                            .setTenant(approvalInstance.getNwTenantStripe())
                            .build();)
            {
                String table = approvalInstance.getWorkflowTable();
                Document txnRecord = WorkflowUtilities.getCurrentTransactionRecord(
                        nwUserCtx,
                        table,
                        approvalInstance.getWorkflowTransactionId());

                Document workListFilterCriteria = new Document()
                        .append("WorkflowApprovalId", approvalInstance.getApprovalNwID())
                        .append("$or",
                                Arrays.asList(new Document("WorklistStatus", "UNOPEN"),
                                        new Document("WorklistStatus", "DELEGATED")));
                // Any non-null testTenant, including an empty one, narrows the worklist rows to
                // that tenant.
                if (testTenant != null)
                {
                    workListFilterCriteria.append("nwTenantStripe", testTenant);
                }

                try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(
                        nwUserCtx,
                        tenantConnection.getDbDataBase(),
                        WORKLIST_INSTANCE)
                                .setFieldTypeMap(FIELD_MAP)
                                .setFilterCriteria(workListFilterCriteria)
                                .setSkipTenancy(true)
                                .setStreamMode(true)
                                .build()
                                .execute(tenantConnection);)
                {
                    while (resultSet.hasNext())
                    {
                        Document workListRecord = resultSet.next();
                        new ApprovalNotifier(
                                reminderBusinessEvent,
                                workListRecord,
                                table,
                                txnRecord).notify(nwUserCtx);
                    }
                }

                nwUserCtx.commit();
            }
        }
    }

    /**
     * Runs the best transition for an instance already locked on tenantConnection. Any exception,
     * including a missing transition, ends in the catch, which marks the instance ERROR with its
     * message chain and commits. This method never sets the state back from PROCESS itself; rows
     * left in PROCESS for over ten minutes are reset by workflowProcessingStatusTimeoutCheck.
     */
    private static void processSingleWorkflowInstance(NwContext nwSysUserCtx,
            NwDbConnection tenantConnection,
            String zone,
            Document lockedWorkflowInstanceRecordDoc)
            throws NwException
    {
        String workflowInstanceId = lockedWorkflowInstanceRecordDoc.getString("nwId");

        try
        {
            String tenant = lockedWorkflowInstanceRecordDoc.getString("nwTenantStripe");

            WorkflowInstanceRecord lockedWorkflowInstanceRecord =
                    NwDataUtils.documentToObject(WorkflowInstanceRecord.class, lockedWorkflowInstanceRecordDoc);
            final String lifecycle;
            // An instance without a triggering lifecycle runs under the system context's
            // lifecycle, and the substitution is logged at info level.
            if (StringUtils.isEmpty(lockedWorkflowInstanceRecord.getWorkflowTriggeringLifecycle()))
            {
                lifecycle = nwSysUserCtx.getLifecycle();

                NwServerLogger.info(
                        () -> "Workflow Instance " + lockedWorkflowInstanceRecordDoc
                                + " does not have a WorkflowTriggeringLifecycle. Therefore, the lifecycle was set to the lifecycle on the System Context = ("
                                + nwSysUserCtx.getLifecycle() + ").");
            }
            else
            {
                lifecycle = lockedWorkflowInstanceRecord.getWorkflowTriggeringLifecycle();
            }

            boolean forceLogLevel = lockedWorkflowInstanceRecord.getForceLogLevel();

            // The logger context now carries the tenant and the instance's forced log level for
            // everything logged during the transition.
            NwServerLogger.setContext(tenant, "AutoWorkflow", zone, forceLogLevel);
            try (NwContext nwUserCtx = new NwUserContextBuilder(nwSysUserCtx.getUser())
                    .setTenant(tenant)
                    .setZone(zone)
                    .setAsyncType(true)
                    .cancelLongRunningLb(false)
                    .setLifecycle(lifecycle)
                    .setIsWorkflowAutoHandler(true)
                    .setObject("Workflow")
                    .setForceLoglevel(forceLogLevel)
                    .build();)
            {
                String transactionId = lockedWorkflowInstanceRecord.getWorkflowTransactionId();
                // The transaction id is stored on the context under WorkflowAutoTransitionRecordId
                // before the transition is chosen and the update runs.
                nwUserCtx.setProperty("WorkflowAutoTransitionRecordId",
                        transactionId);


                WorkflowInstanceRecord workflowInstanceRecord = NwDataUtils.documentToObject(
                        WorkflowInstanceRecord.class, lockedWorkflowInstanceRecordDoc);
                WorkflowTriggerType triggerType = workflowInstanceRecord.getWorkflowTriggerType();

                // The transition is chosen from the instance record and its trigger type; null
                // means none applies.
                WorkflowTransition bestTransition =
                        WorkflowUtilities.getTransition(nwUserCtx, workflowInstanceRecord, triggerType);

                // Pairs the instance's performance tracking session id with a fresh random UUID.
                // It is set before the null check, so the context carries it even when no
                // transition is found.
                TelemetryContextInfo info = new TelemetryContextInfo(workflowInstanceRecord.getPerformanceTrackingSessionId(),
                        UUID.randomUUID().toString());
                nwUserCtx.setProperty("NwPerformanceTrackingSessionId", info);

                if (bestTransition == null)
                {
                    // Caught below, so an instance with no valid transition ends in ERROR, where
                    // workflowErrorStatusCheck may retry it.
                    throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.NO_VALID_TRANSITIONS);
                }

                NwServerLogger.verbose(() -> "Best Transition : " + bestTransition.getToState() + " "
                        + bestTransition.getToStateType() + " "
                        + bestTransition.getWorkflowType());

                // Bail out if shutdown mode began after the records were listed.
                if (ConfigProperties.getShutdownMode())
                {
                    NwServerLogger.warning(() -> String.format("Workflow Instance attempted to be processed while the server is in shutdown mode "
                            + "(zone = %s, "
                            + "nwId = %s). "
                            + "Bailing now.", zone, workflowInstanceId));
                    return;
                }

                // Committing PROCESS on tenantConnection ends the caller's FOR UPDATE lock, and
                // keeps the NORMAL-only batch filter from selecting the row again while the update
                // runs.
                placeWorkflowInstanceInStatusAndCommit(nwSysUserCtx, tenantConnection, tenant, workflowInstanceId,
                        "Processing AUTO transition.", "PROCESS");

                Document singleInstanceFilterCriteria = new Document();
                singleInstanceFilterCriteria.append("nwTenantStripe", tenant);
                singleInstanceFilterCriteria.append("nwId", workflowInstanceId);

                // Built against tenantConnection's database but executed on userCtxTenantConn
                // below, so the row is locked again inside the transaction that performs the
                // update.
                NwDbQueryStatement statementRefetch =
                        new NwDbQueryStatementLowLevelBuilder(nwUserCtx, tenantConnection.getDbDataBase(),
                                WF_INSTANCE)
                                        .setFieldTypeMap(FIELD_MAP)
                                        .setFilterCriteria(singleInstanceFilterCriteria)
                                        .setSkipTenancy(true)
                                        .setForUpdate(true)
                                        .setStreamMode(true)
                                        .build();

                try (NwDbConnection userCtxTenantConn =
                        NwDbConnection.getConnection(nwUserCtx, BdmType.TENANT,
                                nwUserCtx.getTenantData().getZoneData(zone));
                        NwDbQueryResultSet resultSetRefetch = statementRefetch.execute(userCtxTenantConn);)
                {
                    String table = lockedWorkflowInstanceRecordDoc.getString("WorkflowTable");

                    BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwUserCtx, table);

                    // For a header/detail table, the update targets the header schema name instead
                    // of the instance's table.
                    if (bdm.getHeaderDetail()) table = bdm.getHeaderSchema();

                    // Moves the transaction with this id to the transition's target state and
                    // state type, under the instance's trigger type, on the user context's
                    // connection.
                    new WorkflowUpdateProcessor.Builder()
                            .setTransactionNwId(transactionId)
                            .setTransactionTable(table)
                            .setNwContext(nwUserCtx)
                            .setNwDbConnection(userCtxTenantConn)
                            .setTriggerType(triggerType)
                            .build()
                            .processUpdate(
                                    bestTransition.getToState(),
                                    bestTransition.getToStateType());

                    // Commits the user context's work; userCtxTenantConn and the refetch result
                    // close right after.
                    nwUserCtx.commit();
                }
            }
        }
        catch (Exception ex)
        {
            // Uses the locked document for tenant and nwId, and commits ERROR on tenantConnection.
            placeWorkflowInstanceInErrorStatusAndCommit(nwSysUserCtx, tenantConnection,
                    lockedWorkflowInstanceRecordDoc, ex);
        }
    }


    /**
     * Builds one error string from the exception and every cause, logs it with the instance JSON,
     * and stores it with state ERROR. Example: a message "A" caused by "B" gives "ACaused by: B",
     * with no separator before "Caused by: ".
     */
    private static void placeWorkflowInstanceInErrorStatusAndCommit(NwContext nwCtx, NwDbConnection tenantConnection,
            Document workflowInstanceDoc, Exception ex) throws NwException
    {
        // A null or empty top-level message starts the text as "".
        StringBuilder errorMessageBuilder = new StringBuilder(
                StringUtils.isEmpty(ex.getMessage()) ? "" : ex.getMessage());
        Throwable exCause = ex.getCause();
        while (exCause != null)
        {
            errorMessageBuilder.append("Caused by: ");
            // A cause with no message appends "null", because StringBuilder.append(String) writes
            // "null" for a null argument.
            errorMessageBuilder.append(exCause.getMessage());
            exCause = exCause.getCause();
        }
        String errorMessage = errorMessageBuilder.toString();
        NwServerLogger.warning(() -> "WorkflowAutoHandler Error: " + errorMessage + " WorkflowInstance: "
                + workflowInstanceDoc.toJson(),
                ex);

        placeWorkflowInstanceInStatusAndCommit(nwCtx, tenantConnection,
                workflowInstanceDoc.getString("nwTenantStripe"),
                workflowInstanceDoc.getString("nwId"),
                errorMessage, "ERROR");
    }

    /**
     * Returns silently, writing and committing nothing, when the context, connection, tenant or id
     * is missing. Otherwise it patches WorkflowInstanceState, plus WorkflowError when text is
     * given, on the row matching tenant and nwId, then commits tenantConnection, which also ends
     * any lock that connection holds.
     */
    private static void placeWorkflowInstanceInStatusAndCommit(NwContext nwCtx, NwDbConnection tenantConnection,
            String tenantStripe, String workflowInstanceNwId, String errorMsg, String workflowInstanceState)
                    throws NwException
    {
        if (nwCtx == null || tenantConnection == null
                || StringUtils.isEmpty(tenantStripe) || StringUtils.isEmpty(workflowInstanceNwId)) return;

        Document updateDoc = new Document();
        updateDoc.put("WorkflowInstanceState", workflowInstanceState);
        if (errorMsg != null)
        {
            updateDoc.put("WorkflowError", errorMsg);
        }
        else
        {
            updateDoc.remove("WorkflowError");
        }

        // The filter on both tenant and nwId is typed through FIELD_MAP.
        new NwDbUpdateStatementLowLevelBuilder(nwCtx, tenantConnection.getDbDataBase(), WF_INSTANCE, updateDoc)
                .setSkipTenancy(true)
                .setPatchMode(true)
                .setFilterCriteriaAndFieldMap(new Document("nwTenantStripe", tenantStripe).append(
                        "nwId", workflowInstanceNwId), FIELD_MAP)
                .build()
                .execute(tenantConnection);

        tenantConnection.commit();
    }

    /**
     * Same guard and commit as placeWorkflowInstanceInStatusAndCommit, for approval instances. A
     * null errorMsg simply leaves WorkflowError out of the update document.
     */
    private static void placeApprovalInstanceInStatusAndCommit(NwContext nwCtx, NwDbConnection tenantConnection,
            String tenantStripe, String approvalInstanceId, String errorMsg, String approvalInstanceState)
                    throws NwException
    {
        if (nwCtx == null || tenantConnection == null
                || StringUtils.isEmpty(tenantStripe) || StringUtils.isEmpty(approvalInstanceId)) return;

        Document updateDoc = new Document();
        updateDoc.put("ApprovalInstanceState", approvalInstanceState);
        if (errorMsg != null)
        {
            updateDoc.put("WorkflowError", errorMsg);
        }

        new NwDbUpdateStatementLowLevelBuilder(nwCtx, tenantConnection.getDbDataBase(),
                WorkflowConstants.APPROVAL_INSTANCE_ENTRY, updateDoc)
                        .setSkipTenancy(true)
                        .setPatchMode(true)
                        .setFilterCriteriaAndFieldMap(new Document("nwTenantStripe",
                                tenantStripe).append("nwId", approvalInstanceId), FIELD_MAP)
                        .build()
                        .execute(tenantConnection);

        tenantConnection.commit();
    }


    /**
     * Selects PROCESS instances for this LocalRunId whose last change is more than ten minutes old
     * (1000 * 60 * 10 = 600000 ms); at 12:00 that means before 11:50. Each is streamed with FOR
     * UPDATE SKIP LOCKED and passed to checkForReprocessing. A refused scale-in protection call
     * stops the loop early.
     */
    private static void workflowProcessingStatusTimeoutCheck(NwContext nwSysCtx, NwDbConnection tenantConQuery,
            @Nullable String testTenant) throws NwException
    {
        long tenMinutesAgo = getCurrentTimeInMillis() - (1000 * 60 * 10);

        Document filterCriteria = new Document();
        filterCriteria.append("WorkflowInstanceState", "PROCESS");
        filterCriteria.append("LocalRunId", ConfigProperties.getLocalRunId());
        filterCriteria.append("nwLastModifiedDate",
                new Document("$lt", NwDateUtils.toISODateTime(tenMinutesAgo)));


        if (StringUtils.isNotEmpty(testTenant))
        {
            filterCriteria.append("nwTenantStripe", testTenant);
        }

        NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwSysCtx,
                tenantConQuery.getDbDataBase(), WF_INSTANCE)
                        .setFieldTypeMap(FIELD_MAP)
                        .setFilterCriteria(filterCriteria)
                        .setSkipTenancy(true)
                        .setForUpdate(true)
                        .setSkipLocked(true)
                        .setStreamMode(true)
                        .build();

        try (NwDbQueryResultSet resultSet = statement.execute(tenantConQuery))
        {
            while (resultSet.hasNext())
            {
                // break, not return, so the commit below still runs for rows already updated.
                if (!WorkflowAutoScalingService.getInstance().enableScaleInProtection()) break;

                Document pendingWorkflowInstance = resultSet.next();
                checkForReprocessing(pendingWorkflowInstance, nwSysCtx, tenantConQuery);
            }
            // Committed once the stream is read: a commit ends the FOR UPDATE stream and its locks.
            tenantConQuery.commit();
        }
        finally
        {
            WorkflowAutoScalingService.getInstance().disableScaleInProtection();
        }
    }


    /**
     * Selects ERROR instances whose failure count is at most 3 or empty, in any LocalRunId. A
     * count of 3 or more goes to the failure branch: the count is raised by one and failure
     * business events are queued. Anything lower is sent back to NORMAL by checkForReprocessing.
     * Example: count 3 becomes 4, events are queued, and the filter then excludes the row, so the
     * events are queued once per instance.
     */
    private static void workflowErrorStatusCheck(NwContext nwSysCtx, NwDbConnection tenantConQuery,
            @Nullable String testTenant, String zoneToProcess) throws NwException
    {
        Document filterCriteria = new Document();
        filterCriteria.append("WorkflowInstanceState", "ERROR");
        filterCriteria.append("$or", Arrays.asList(
                new Document("WorkflowInstanceFailureCount",
                        new Document("$lte", "3")),
                new Document("WorkflowInstanceFailureCount",
                        new Document("$empty", ""))));

        if (StringUtils.isNotEmpty(testTenant))
        {
            filterCriteria.append("nwTenantStripe", testTenant);
        }

        NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwSysCtx,
                tenantConQuery.getDbDataBase(), WF_INSTANCE)
                        .setFieldTypeMap(FIELD_MAP)
                        .setFilterCriteria(filterCriteria)
                        .setSkipTenancy(true)
                        .setForUpdate(true)
                        .setSkipLocked(true)
                        .setStreamMode(true)
                        .build();

        try (NwDbQueryResultSet resultSet = statement.execute(tenantConQuery))
        {
            while (resultSet.hasNext())
            {
                if (!WorkflowAutoScalingService.getInstance().enableScaleInProtection()) break;

                Document failedWorkflowInstance = resultSet.next();

                // A missing count comes back as null and takes the reprocessing branch, where it
                // is treated as 0.
                Integer failureCount = failedWorkflowInstance.getInteger(
                        "WorkflowInstanceFailureCount");

                // Past the failure limit: bump the count and queue the failure business events instead of retrying
                if (failureCount != null && failureCount >= 3)
                {
                    failureCount += 1;
                    Document updateDoc = new Document("WorkflowInstanceFailureCount",
                            failureCount);

                    new NwDbUpdateStatementLowLevelBuilder(nwSysCtx, tenantConQuery.getDbDataBase(), WF_INSTANCE,
                            updateDoc)
                                    .setNwIdFilterCriteria(failedWorkflowInstance.getString("nwId"))
                                    .setSkipTenancy(true)
                                    .build()
                                    .execute(tenantConQuery);

                    // Receives the row as read, so the payload shows the old count (for example
                    // 3), not the value just written.
                    queueFailureBusinessEvent(failedWorkflowInstance, nwSysCtx, tenantConQuery, zoneToProcess);
                }
                else
                {
                    checkForReprocessing(failedWorkflowInstance, nwSysCtx, tenantConQuery);
                }
            }
            // Committed once the stream is read: a commit ends the FOR UPDATE stream and its locks.
            tenantConQuery.commit();
        }
        finally
        {
            WorkflowAutoScalingService.getInstance().disableScaleInProtection();
        }
    }

    /**
     * Decides between another attempt and a final ERROR, then writes the whole document by nwId
     * with patch mode off. A missing count is treated as 0. Below 3, the count goes up by one, the
     * state becomes NORMAL so the batch filter can pick the row again, and WorkflowError is
     * replaced with an explanation ending in the count. At 3 or more, the state becomes ERROR with
     * the limit message, and the count is unchanged.
     */
    private static void checkForReprocessing(Document workflowInstance, NwContext nwSysCtx,
            NwDbConnection tenantConQuery) throws NwException
    {
        Integer failureCount = workflowInstance.getInteger("WorkflowInstanceFailureCount");

        if (failureCount == null)
        {
            failureCount = 0;
        }

        String state = workflowInstance.getString("WorkflowInstanceState");
        StringBuilder error = new StringBuilder();
        // For ERROR rows the earlier WorkflowError text is kept at the front of the new message;
        // PROCESS rows start from empty.
        if (state.equals("ERROR") && workflowInstance.get("WorkflowError") !=
                null)
        {
            error.append(String.format("%s ", workflowInstance.getString("WorkflowError")));
        }

        // Example: a PROCESS row with count 3 becomes ERROR here with count 3; the next
        // workflowErrorStatusCheck raises it to 4 and queues the failure events.
        if (failureCount >= 3)
        {
            workflowInstance.put("WorkflowInstanceState", "ERROR");
            error.append("Workflow Instance has attempted to reprocess 3 times now without success. It is now being "
                    + "moved into an Error state.");
            workflowInstance.put("WorkflowError", error.toString());

            NwServerLogger.warning("Workflow Instance [NwId = "
                    + workflowInstance.getString("nwId")
                    + "] has attempted to reprocess 3 times now without success. It is now being moved into an Error "
                    + "state.");
        }
        else
        {
            // Set back to NORMAL with incremented failure count
            failureCount += 1;
            // Example: a PROCESS row with count 2 leaves as NORMAL with count 3 and text ending
            // "Current Failure Count = 3."
            workflowInstance.put("WorkflowInstanceFailureCount", failureCount);

            workflowInstance.put("WorkflowInstanceState", "NORMAL");

            if (state.equals("PROCESS"))
            {
                error.append("Workflow Instance has been stuck in Pending for more than 10 minutes and "
                        + "will now be reprocessed. ");
            }
            else if (state.equals("ERROR"))
            {
                error.append("Workflow Instance has failed and will now be reprocessed. ");
            }

            error.append(String.format("Current Failure Count = %d.", failureCount));
            workflowInstance.put("WorkflowError", error.toString());
        }

        // Patch mode is off and the full in-memory document is the update, so every field read
        // plus the changes made above are written back.
        new NwDbUpdateStatementLowLevelBuilder(nwSysCtx, tenantConQuery.getDbDataBase(), WF_INSTANCE,
                workflowInstance)
                        .setNwIdFilterCriteria(workflowInstance.getString("nwId"))
                        .setPatchMode(false)
                        .setSkipTenancy(true)
                        .build()
                        .execute(tenantConQuery);
    }

    /**
     * Finds notification configs for this instance's workflow name, plus configs with an empty
     * definition, which match every workflow. For each config it opens a user context in the
     * instance's tenant and queues each listed business event, then commits once per config.
     * Example: a matching config with two events and a generic one with one event queue three
     * events over two commits.
     */
    public static void queueFailureBusinessEvent(Document workflowInstance, NwContext nwSysCtx, NwDbConnection conn,
            String zoneToProcess) throws NwException
    {
        NwDbQueryResultSet results = new NwDbQueryStatementLowLevelBuilder(
                nwSysCtx,
                conn.getDbDataBase(),
                Map.entry("WorkflowNotificationConfigs", BdmType.TENANT))
                        .setFieldTypeMap(NOTIFICATION_CONFIGS_FIELD_MAP)
                        .setFilterCriteria(new Document("$or",
                                Arrays.asList(
                                        new Document("WorkflowDefinition", workflowInstance.getString(
                                                "WorkflowName")),
                                        new Document("WorkflowDefinition", new Document("$empty", "")))))
                        .setStreamMode(true)
                        .build()
                        .execute(conn);

        while (results.hasNext())
        {
            // Each config row holds its own list of events; a config is handled and committed
            // before the next row is read.
            List<Document> busEvents = results.next().getDocumentList("WorkflowNotificationBusinessEvents");
            try (NwContext nwUserCtx =
                    new NwUserContextBuilder(nwSysCtx.getUser())
                            .setZone(zoneToProcess)
                            .setTenant(workflowInstance.getString("nwTenantStripe"))
                            .build();)
            {
                for (Document doc : busEvents)
                {
                    // The payload carries the whole instance document under "WorkflowInstance", as
                    // it was read by the caller.
                    Document payload = new Document("WorkflowInstance", workflowInstance);
                    BusinessEvent busEvent = new BusinessEvent(doc.getString("BusinessEventName"), payload);
                    try
                    {
                        BusinessEventService.getService().queueBusinessEvent(nwUserCtx, busEvent);
                    }
                    catch (NwRuntimeException e)
                    {
                        // Only NwRuntimeException is caught, so one failed event is logged and the
                        // remaining events still queue; other exceptions end the method.
                        NwServerLogger.warning("Error queueing Business Event for failed Workflow Instance " +
                                "with NwId [" + workflowInstance.getString("nwId") + "]");
                    }
                }
                nwUserCtx.commit();
            }
        }
    }
}
