/*
 * Deletes aged NATE containers and the table rows they leave behind, across a configured set of
 * tenants and zones. After that it runs a zone-wide pass under the base tenant that removes every
 * container older than the maximum NATE age. Builder gathers the ages, tenant IDs, zone names and
 * test flag, and purgeData drives the work. For each tenant and zone, purgeTenant calls
 * purgeContainers and then purgeOrphanedRecords, which per table either deletes records with no
 * container or deletes expired pending records. Progress counters and names are shared mutable
 * fields that updateProgress turns into a status line, and isTerminated latches shutdown or batch
 * termination, which is checked between steps.
 */
package net.sysaza.dataaccess.nate;

import java.time.ZonedDateTime;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.managedStructures.NextworldCacheRuntimeException;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelJoinBuilder;
import net.sysaza.nwdb.nwdbimpl.SimpleJoinDef;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwCollectionUtils;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwServerLogger.Engine;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.io.CacheLoaderException;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Run state lives in plain instance fields, and only tenantIdBlacklist is wrapped in a
 * synchronized set; an instance is meant to run purgeData once after build.
 */
final class NatePurgeService {
    /**
     * Source table for container queries; the field type map beside it types the filter fields,
     * and purgeOrphansFromTable also reuses it for the nwNateId plus nwId delete filter on
     * arbitrary tenant tables.
     */
    private static final Entry<String, BdmType> NATE_TABLE_ENTRY = new SimpleEntry<>("NateContainers",
        Constants.NATE_CONTAINER_BDMTYPE);
    private static final Map<String, NwDataFieldType> NATE_FIELD_TYPE_MAP = Map.of("nwLastModifiedDate",
        NwDataFieldType.DATETIME,
        "NateContainerZone", NwDataFieldType.TEXT,
        "nwNateId", NwDataFieldType.ID,
        "nwId", NwDataFieldType.ID);

    /**
     * Types for exactly the two fields named in the filter built by purgeExpiredPendingRecords.
     */
    private static final Map<String, NwDataFieldType> EXPIRED_PENDING_RECORD_TYPE_MAP = Map.of("nwNateId", NwDataFieldType.ID,
        "nwNatePendingTime", NwDataFieldType.DATETIME);

    /**
     * TableSchemas lives in TENANTCORE, so getOrphanPurgeTables opens its connection with that BDM
     * type rather than the container type.
     */
    private static final Entry<String, BdmType> TABLE_SCHEMA_TABLE_MAP = new SimpleEntry<>("TableSchemas", BdmType.TENANTCORE);

    private static final Map<String, NwDataFieldType> TABLE_SCHEMA_FIELD_TYPE_MAP = Map.of(
        "TableSchemaType", NwDataFieldType.TEXT,
        "nwId", NwDataFieldType.ID,
        "nwLastModifiedDate", NwDataFieldType.DATETIME,
        "nwNateId", NwDataFieldType.ID,
        "SchemaCategory", NwDataFieldType.TEXT,
        "Lifecycle", NwDataFieldType.TEXT,
        "TableSchema", NwDataFieldType.TEXT,
        "nwTenantStripe", NwDataFieldType.TEXT);

    /**
     * The key prefixed with NateContainers$ types the joined container's nwId, which
     * getOrphanedRecords tests for emptiness to spot rows with no matching container.
     */
    private static final Map<String, NwDataFieldType> JOIN_FIELD_TYPE_MAP = Map.of(
        "nwNateId", NwDataFieldType.ID,
        "nwId", NwDataFieldType.ID,
        "nwLastModifiedDate", NwDataFieldType.DATETIME,
        "NateContainers$nwId", NwDataFieldType.ID);

    /**
     * Tenants whose tenant record failed to load; entries are never removed, so a tenant ID that
     * appears again in tenantIds is skipped for the rest of this run.
     */
    private final Set<String> tenantIdBlacklist = Collections.synchronizedSet(new HashSet<>());

    private final NwContext ctx;

    /**
     * Ages are in milliseconds, as shown by the division by 1000 before minusSeconds; the first
     * three are only forwarded to NateContainerImpl.getPurgeContainerIds.
     */
    private final long closedContainerAge;
    private final long maxPendingAge;
    private final long maxPendingSave4LaterAge;
    private final long maxNateAge;
    private final String baseTenant;

    private final List<String> tenantIds;
    private final Set<String> zoneNames;

    /**
     * These progress fields only feed the status text built in updateProgress and have no effect
     * on which data is purged.
     */
    private String phase = "Starting";
    private int zoneCount = 0;
    private int tenantCount = 0;
    private int currentZone = 0;
    private int currentTenant = 0;
    private String currentZoneName = "";
    private String currentTenantName = "";
    private int orphanTableCount = 0;
    private int currentOrphanTable = 0;

    /**
     * terminated is latched by isTerminated, failed is set only when an exception escapes
     * purgeData's loops, and complete is set in purgeData's finally block.
     */
    private boolean terminated = false;
    private boolean failed = false;
    private boolean complete = false;
    /**
     * Selects which tenants are purged: purgeTenant only handles tenants whose isTestTenant value
     * equals this flag.
     */
    private boolean isTest = false;

    private NatePurgeService(final NwContext nwCtx,
        final Builder builder) {

        this.ctx = nwCtx;

        this.closedContainerAge = builder.closedContainerAge;
        this.maxPendingAge = builder.maxPendingAge;
        this.maxPendingSave4LaterAge = builder.maxPendingSave4LaterAge;
        this.maxNateAge = builder.maxNateAge;
        // The builder setters already copied the caller's collections, so these views cannot be
        // changed through the service or by the original caller.
        this.tenantIds = NwCollectionUtils.safeUnmodifiableList(builder.tenantIds);
        this.zoneNames = NwCollectionUtils.safeUnmodifiableSet(builder.zoneNames);
        this.baseTenant = builder.baseTenant;
        this.isTest = builder.isTest;
    }

    boolean isFailed() {
        return this.failed;
    }

    /**
     * Runs two phases: per tenant, container and orphaned-record purges across that tenant's
     * zones, then per zone, a base-tenant purge of old containers. Per-tenant exceptions of the
     * listed types are logged and the loop continues, while any other exception aborts the run
     * with failed set. The finally block runs on every path, so progress always ends as Completed,
     * Completed-Failed or Terminated.
     */
    void purgeData() {
        try {
            NwServerLogger.setEngineContext(Engine.NATE_PURGE);
            NwServerLogger.info(() -> "NATE data purge started.");
            final NwContext sysCtx = NwSystemContext.getSysCtx();
            this.zoneCount = this.zoneNames.size();
            // With no zones nothing is purged, but the finally block still marks the run complete
            // and pushes a final progress update.
            if (this.zoneNames.isEmpty()) {
                return;
            }
            this.phase = "TenantPurge";
            this.tenantCount = this.tenantIds.size();
            for (String tenantId : this.tenantIds) {
                // check if purge service is getting terminated
                if (isTerminated()) {
                    break;
                }

                // check if tenant is in blacklist
                if (this.tenantIdBlacklist.contains(tenantId)) {
                    continue;
                }

                try {
                    // The counter only advances for tenants that are actually attempted, while
                    // tenantCount counts every listed ID. For example, three IDs where the third
                    // repeats a blacklisted first one end at 2 of 3.
                    ++this.currentTenant;
                    this.currentTenantName = tenantId;
                    purgeTenant(sysCtx, this.zoneNames, tenantId);
                } catch (NwRuntimeException | NextworldCacheRuntimeException | CacheLoaderException ex) {
                    NwServerLogger.warning(
                        () -> String.format("NATE purge error for tenant %s: %s", tenantId, ex.getMessage()), ex);
                }
            }

            // now purge orphaned containers per zone
            this.currentZone = 0;
            this.zoneCount = this.zoneNames.size();
            this.currentZoneName = "";
            this.currentTenantName = "";

            for (String zone : this.zoneNames) {
                if (isTerminated()) {
                    break;
                }
                ++this.currentZone;
                this.currentZoneName = zone;
                updateProgress();
                // Each zone gets its own context bound to the base tenant and the system's base
                // lifecycle. Try-with-resources closes it, and an NwException from building or
                // closing it is caught below.
                try (final NwContext purgeCtx = new NwUserContextBuilder(sysCtx.getUser())
                    .setZone(zone)
                    .setTenant(this.baseTenant)
                    .setLifecycle(sysCtx.getZoneData().getBaseLife())
                    .build()) {
                    // Log lines inside the block are tagged with this zone and tenant, and the
                    // finally block switches back to the system context so later lines are not
                    // misattributed.
                    updateLoggingContext(purgeCtx);
                    if (!isTerminated()) {
                        try {
                            this.phase = "OrphanedContainerPurge";
                            updateProgress();
                            purgeOrphanedContainers(purgeCtx);
                        } catch (NwRuntimeException | NextworldCacheRuntimeException | CacheLoaderException ex) {
                            NwServerLogger.warning(() -> String.format(
                                "NATE orphaned container purge failed for zone %s: %s", zone, ex.getMessage()), ex);
                        }
                    }
                } catch (NwException ex) {
                    NwServerLogger.warning(() -> "NATE purge of orphaned records failed for zone " + zone, ex);
                } finally {
                    // Reset logging context
                    updateLoggingContext(sysCtx);
                }
            }
        } catch (Exception ex) {
            this.failed = true;
            NwServerLogger.error("NATE date purge failure (purge run aborting): " + ex.getMessage(), ex);
        } finally {
            this.complete = true;
            NwServerLogger.info(() -> "NATE data purge completed.");
            NwServerLogger.setEngineContext(null);
            updateProgress();
        }
    }

    /**
     * Loads the tenant record, checks that its test status matches, then purges every eligible
     * zone of that tenant with a dedicated tenant-plus-zone context. A failure in one zone is
     * logged and does not stop the other zones.
     */
    private void purgeTenant(NwContext sysCtx, Set<String> serverZones, String tenantId) {
        final CloudTenants cTenant;
        try {
            // A tenant whose record cannot be loaded is blacklisted and logged at info level, and
            // nothing else is done for it.
            cTenant = CloudTenants.createTenants(tenantId);
        } catch (NwException | NwRuntimeException | NextworldCacheRuntimeException | CacheLoaderException ex) {
            this.tenantIdBlacklist.add(tenantId);
            NwServerLogger.info(
                () -> String.format("NATE container purge failed to load tenant record for tenantId %s", tenantId),
                ex);
            return;
        }

        // The tenant is processed only when its test flag equals isTest; for example, a normal run
        // with isTest false skips every test tenant entirely.
        if (((this.isTest == false) && (cTenant.isTestTenant() == false))
            || ((this.isTest == true) && (cTenant.isTestTenant() == true))) {
            final Collection<CloudZones> tenantZones = cTenant.getZoneMap().values();
            // zoneCount counts all of the tenant's zones, including ones skipped below, so
            // progress can stop short of the total, for example 2 of 3.
            this.zoneCount = tenantZones.size();
            this.currentZone = 0;
            for (CloudZones zone : tenantZones) {
                try {
                    // Zones flagged skipAuto, zones not in this server's list, and all zones after
                    // termination are passed over without touching the progress counter.
                    if (zone.isSkipAuto() || !serverZones.contains(zone.getZoneName()) || isTerminated()) {
                        continue;
                    }
                    ++this.currentZone;
                    this.currentZoneName = zone.getZoneName();
                    updateProgress();
                    // Use Tenant and Zone context instead of System context
                    try (final NwContext purgeCtx = new NwUserContextBuilder(sysCtx.getUser())
                        .setZone(zone.getZoneName())
                        .setTenant(tenantId)
                        .setLifecycle(sysCtx.getZoneData().getBaseLife())
                        .build()) {
                        updateLoggingContext(purgeCtx);
                        // Returning rather than continuing ends the whole tenant once termination
                        // is seen; the enclosing try still closes the context.
                        if (isTerminated()) {
                            return;
                        }
                        // Containers are purged first, so the orphan query that follows sees the
                        // container table as it stands after this pass's deletions.
                        purgeContainers(purgeCtx, zone.getZoneName());
                        if (!isTerminated()) {
                            try {
                                purgeOrphanedRecords(purgeCtx);
                            } catch (NwRuntimeException | NextworldCacheRuntimeException | CacheLoaderException ex) {
                                NwServerLogger.warning(
                                    () -> String.format("NATE orphaned record purge failed for zone %s: %s",
                                        zone.getZoneName(), ex.getMessage()),
                                    ex);
                            }
                        }
                        // Clears the BDM cache for this tenant after each zone; the two null
                        // arguments are passed as given.
                        BdmProcessor.clearCache(purgeCtx.getTenant(), null, null);
                    }
                } catch (Exception ex) {
                    NwServerLogger.warning(() -> String.format("NATE purge failed for tenant+zone combination [%s , %s]",
                        tenantId, zone.getZoneName()), ex);
                }
            }
        }
    }

    /**
     * Repeatedly asks for a batch of purgeable container IDs and purges each one, stopping when a
     * batch comes back empty or termination is seen. The local blacklist collects containers that
     * failed or were skipped and is handed to every re-query along with the four ages.
     */
    private void purgeContainers(final NwContext purgeCtx, final String zoneName) {
        long purgeCount = 0;
        final Set<String> containerBlacklist = new HashSet<>();
        try {
            NwServerLogger.debug(() -> String.format("NATE container purge starting for zone %s", zoneName));
            for (List<String> purgeContainerIds = NateContainerImpl.getPurgeContainerIds(purgeCtx,
                zoneName,
                containerBlacklist,
                this.closedContainerAge,
                this.maxPendingAge,
                this.maxPendingSave4LaterAge,
                this.maxNateAge); !purgeContainerIds.isEmpty() && !isTerminated();
                purgeContainerIds = NateContainerImpl.getPurgeContainerIds(purgeCtx, zoneName, containerBlacklist,
                    this.closedContainerAge, this.maxPendingAge, this.maxPendingSave4LaterAge, this.maxNateAge)) {
                for (String containerId : purgeContainerIds) {
                    if (isTerminated()) {
                        break;
                    }
                    try {
                        purgeCount += purgeContainer(purgeCtx, containerId, containerBlacklist);
                    } catch (NwException | NwRuntimeException | NextworldCacheRuntimeException
                        | CacheLoaderException ex) {
                        // blacklist the container so it is not selected again
                        containerBlacklist.add(containerId);
                        NwServerLogger
                            .debug(() -> String.format("Purge of NATE container %s in zone %s failed", containerId,
                                zoneName), ex);
                    }
                }
            }
        } catch (Exception ex) {
            NwServerLogger.error("NATE container purge failure: " + ex.getMessage(), ex);
        } finally {
            NwServerLogger.debug(() -> String.format("NATE container purge completed for zone %s", zoneName));
        }
        if (purgeCount > 0) {
            // The lambda needs an effectively final copy of the running count.
            long fCount = purgeCount;
            NwServerLogger.debug(
                () -> String.format("NATE containers purged from [%s %s]: %d, container blacklist size: %d",
                    zoneName, purgeCtx.getTenant(), fCount, containerBlacklist.size()));
        }
    }

    /**
     * Returns 1 when the container was purged and committed, or 0 otherwise. A container with
     * queued compensating transactions is not loaded at all and is blacklisted. A container whose
     * purgeContainer call returns false is also blacklisted. An NwException during loading or
     * purging rolls back the context and is rethrown so the caller can blacklist the ID.
     */
    private static long purgeContainer(final NwContext purgeCtx,
        final String containerId,
        final Set<String> containerBlacklist) throws NwException {
        long purgeCount = 0;
        final Collection<CompensatingTransaction> compTxns =
            CompensatingTransactionServiceImpl.getServiceImpl().findQueuedByNateId(purgeCtx, containerId);
        if (compTxns.isEmpty()) {
            NwServerLogger.trace(() -> String.format("Purging of NATE container %s started", containerId));
            try (final NwDbConnection nwDbConn =
                NwDbConnection.getConnection(purgeCtx, Constants.NATE_CONTAINER_BDMTYPE)) {
                try {
                    final NateContainerImpl container =
                        NateContainerImpl.loadContainerFromDb(purgeCtx, containerId, true, false, true);
                    // If loading returns null, nothing is purged or committed and the method
                    // returns 0.
                    if (container != null) {
                        boolean wasPurged = container.purgeContainer(purgeCtx, nwDbConn);
                        if (wasPurged) {
                            // The commit goes through the purge context, and it happens once per
                            // container, so each successful container is committed on its own.
                            purgeCtx.commit();
                            ++purgeCount;
                        }
                        else {
                            containerBlacklist.add(containerId);
                        }
                    }
                    NwServerLogger.trace(() -> String.format("Purging of NATE container %s completed", containerId));
                } catch (NwException ex) {
                    NwServerLogger.info(() -> String.format("Purging of NATE container %s failed", containerId), ex);
                    // The context is rolled back before rethrowing so this container's partial
                    // changes are not committed by a later container's commit.
                    purgeCtx.rollback("");
                    throw ex;
                }
            }
        }
        else {
            containerBlacklist.add(containerId);
            NwServerLogger.trace(() -> String.format(
                "Skipping purging of NATE container %s due to queued compensating transactions", containerId));
        }
        return purgeCount;
    }

    /**
     * Purges every container in the zone that is older than maxNateAge, whatever its state, with
     * the base-tenant context supplied by purgeData. Failures on single containers are logged at
     * debug level and the loop moves on. The per-container counts returned by purgeContainer are
     * discarded here, and the local blacklist is used only as purgeContainer's output.
     */
    private void purgeOrphanedContainers(final NwContext ctx) {
        try {
            NwServerLogger
                .debug(() -> String.format("Purge of NATE orphaned containers in zone %s starting.", ctx.getZone()));
            final Collection<String> orphanedContainerNwIds = getOrphanedContainers(ctx);
            final Set<String> containerBlacklist = new HashSet<>();
            for (String containerNwId : orphanedContainerNwIds) {
                try {
                    purgeContainer(ctx, containerNwId, containerBlacklist);
                } catch (NwException ex) {
                    NwServerLogger.debug(() -> String.format("Purge of orphaned NATE container %s in zone %s failed",
                        containerNwId, ctx.getZone()), ex);
                }
            }
        } catch (NwException ex) {
            NwServerLogger.warning(() -> "Exception while trying to purge orphaned NATE containers", ex);
        } finally {
            NwServerLogger
                .debug(() -> String.format("Purge of NATE orphaned containers in zone %s completed.", ctx.getZone()));
        }
    }

    /**
     * Streams only the nwId of containers last modified before now minus maxNateAge. For example,
     * 604,800,000 ms becomes 604,800 seconds, which is seven days before now; integer division
     * drops any leftover milliseconds. All IDs are gathered into a list and the result set is
     * closed before any purging starts.
     */
    private Collection<String> getOrphanedContainers(final NwContext ctx) throws NwException {
        final List<String> result = new LinkedList<>();
        final boolean skipTenancy = skipTenancy();
        final ZonedDateTime purgeTime = ZonedDateTime.now().minusSeconds(this.maxNateAge / 1000);
        final Document filter = new Document("nwLastModifiedDate",
            new Document("$lt", NwDateUtils.toSQLDateTime(purgeTime)));
        try (final NwDbConnection nwDbConn =
            NwDbConnection.getConnection(ctx, Constants.NATE_CONTAINER_BDMTYPE);
            final NwDbQueryResultSet resultSet =
                new NwDbQueryStatementLowLevelBuilder(ctx, NATE_TABLE_ENTRY)
                    .setSkipTenancy(skipTenancy)
                    .setSkipNateProcessing(true)
                    .setFilterCriteria(filter)
                    .setFieldTypeMap(NATE_FIELD_TYPE_MAP)
                    .setStreamMode(true)
                    .setFields(List.of("nwId"))
                    .build()
                    .execute(nwDbConn)) {
            while (resultSet.hasNext()) {
                result.add(resultSet.next().getString("nwId"));
            }
        }
        return result;
    }

    /**
     * For each table registered in TableSchemas, tenant-type tables have rows without a container
     * deleted, and other tables have expired pending rows deleted. Each table is committed or
     * rolled back on its own, and the context lifecycle is switched to the table's lifecycle only
     * for that table. The orphan-table counters are reset in the outer finally block so the status
     * text drops its OrphanTable suffix.
     */
    private void purgeOrphanedRecords(final NwContext zoneContext) {
        try {
            NwServerLogger.debug(() -> "Purge of NATE orphaned records starting");
            try {
                final Collection<OrphanedPurgeTable> tables = getOrphanPurgeTables(zoneContext);
                this.orphanTableCount = tables.size();
                for (OrphanedPurgeTable purgeTable : tables) {
                    // Progress is pushed every hundredth table; for example, 250 tables give
                    // updates at 100 and 200. The counter also advances for tables that are
                    // skipped, and after termination each remaining table just continues.
                    if (++this.currentOrphanTable % 100 == 0) {
                        updateProgress();
                    }
                    // NateContainers is excluded here because container rows are handled by
                    // purgeContainers, not by this record-level purge.
                    if (isTerminated() || StringUtils.equalsIgnoreCase(purgeTable.tableName, "NateContainers")) {
                        continue;
                    }
                    // The lifecycle is captured before switching, so the finally block restores it
                    // even when createBdmProcessor throws or continue is taken.
                    final String orgLifecycle = zoneContext.getLifecycle();
                    try {
                        if (!StringUtils.isEmpty(purgeTable.lifecycle)) {
                            zoneContext.setLifecycle(purgeTable.lifecycle);
                        }
                        final BdmProcessor tableBdm =
                            BdmProcessor.createBdmProcessor(zoneContext, purgeTable.tableName);
                        // A table with no BDM processor is skipped; the continue still runs the
                        // finally block and restores the lifecycle.
                        if (tableBdm == null) {
                            continue;
                        }
                        // tenant tables get their orphans purged, all others only expired pending records
                        if (tableBdm.getBdmType().equals(BdmType.TENANT)) {
                            try {
                                purgeOrphansFromTable(zoneContext, purgeTable.tableName);
                                zoneContext.commit();
                            } catch (NwException ex) {
                                NwServerLogger.debug(() -> String.format(
                                    "Failed to purge orphaned records, table=%s, zone=%s, msg=%s", purgeTable.tableName,
                                    zoneContext.getZone(), ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE)));
                                zoneContext.rollback("");
                            }
                        }
                        else {
                            try {
                                purgeExpiredPendingRecords(zoneContext, tableBdm);
                                zoneContext.commit();
                            } catch (NwException ex) {
                                NwServerLogger.debug(() -> String.format(
                                    "Failed to purge expired pending records, table=%s, zone=%s, msg=%s",
                                    purgeTable.tableName,
                                    zoneContext.getZone(), ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE)));
                                zoneContext.rollback("");
                            }
                        }
                    } catch (NwException ex) {
                        NwServerLogger.debug(() -> String.format("Failed to purge orphaned records, table=%s, zone=%s, msg=%s",
                            purgeTable.tableName, zoneContext.getZone(), ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE)));
                        zoneContext.rollback("");
                    } finally {
                        // reset zone lifecycle
                        zoneContext.setLifecycle(orgLifecycle);
                    }
                }
            } catch (NwException ex) {
                NwServerLogger.trace(() -> String.format("Failed to purge orphaned records from zone %s; %s",
                    zoneContext.getZone(), ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE)));
            }
        } finally {
            this.orphanTableCount = 0;
            this.currentOrphanTable = 0;
        }
    }

    /**
     * Deletes in one statement every row whose nwNateId is neither the live nor the template ID
     * and whose pending time is older than twice maxNateAge. For example, 86,400,000 ms doubles to
     * 172,800,000 ms, which is 172,800 seconds, two days before now. The count is logged to both
     * the test trace and debug logs; committing is left to the caller.
     */
    private void purgeExpiredPendingRecords(final NwContext ctx,
        final BdmProcessor tableBdm) throws NwException {
        final boolean skipTenancy = skipTenancy();
        try (final NwDbConnection nwDbConn = NwDbConnection.getConnection(ctx, tableBdm.getBdmType())) {
            final ZonedDateTime purgeTime = ZonedDateTime.now().minusSeconds((2L * this.maxNateAge) / 1000);
            final Document filter1 = new Document("nwNateId",
                new Document("$nin", List.of(NateRecordType.LIVE_NATE_ID, NateRecordType.TEMPLATE_NATE_ID)));
            final Document filter2 = new Document("nwNatePendingTime",
                new Document("$lt", NwDateUtils.toISODateTime(purgeTime)));
            final Document filter =
                new Document("$and", Arrays.asList(filter1, filter2));
            final Entry<String, BdmType> srcTableNameEntry =
                new SimpleEntry<>(tableBdm.getbdmName(), tableBdm.getBdmType());
            final NwDbDeleteResult delete =
                new NwDbDeleteStatementLowLevelBuilder(ctx, srcTableNameEntry)
                    .setSkipTenancy(skipTenancy)
                    .setSkipNateProcessing(true)
                    .setFilterCriteriaAndFieldTypeMap(filter, EXPIRED_PENDING_RECORD_TYPE_MAP)
                    .build()
                    .execute(nwDbConn);
            final long purgeCount = delete.getNumberOfRecordsDeleted();
            if (purgeCount > 0) {
                NwServerLogger.testTrace(() -> String.format("Purged %d expired pending records from table %s.",
                    purgeCount, tableBdm.getbdmName()));
                NwServerLogger.debug(() -> String.format("Purged %d expired pending records from table %s.", purgeCount,
                    tableBdm.getbdmName()));
            }
        }
    }

    /**
     * Lists table names and lifecycles from live TableSchemas rows whose tenant stripe is either
     * the base tenant or the current tenant and whose type is one of the persisted table types.
     * Rows with an empty table name are dropped. Results are not de-duplicated, so a table listed
     * under both stripes appears twice.
     */
    @NonNull
    Collection<OrphanedPurgeTable> getOrphanPurgeTables(final @NonNull NwContext ctx) throws NwException {
        final List<String> convertedTableTypes = new ArrayList<>();
        NwTableType.getPersistedTypes().forEach(t -> convertedTableTypes.add(t.name()));
        // When the base tenant and the tenant are the same, the list simply holds that value
        // twice, and the $in match is unchanged.
        final List<String> tenantStripes = Arrays.asList(ctx.getBaseTenant(), ctx.getTenant());
        final Document filter = new Document("$and",
            Arrays.asList(new Document("nwTenantStripe", new Document("$in", tenantStripes)),
                new Document("nwNateId", NateRecordType.LIVE_NATE_ID),
                new Document("TableSchemaType", new Document("$in", convertedTableTypes))));
        final List<OrphanedPurgeTable> result;
        final boolean skipTenancy = skipTenancy();
        result = new LinkedList<>();
        try (final NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANTCORE);
            final NwDbQueryResultSet nwQuery = new NwDbQueryStatementLowLevelBuilder(ctx, TABLE_SCHEMA_TABLE_MAP)
                .setStreamMode(true)
                .setSkipNateProcessing(true)
                .setSkipTenancy(skipTenancy)
                .setFields(Arrays.asList("TableSchema",
                    "Lifecycle"))
                .setFilterCriteria(filter)
                .setFieldTypeMap(TABLE_SCHEMA_FIELD_TYPE_MAP)
                .build()
                .execute(conn)) {
            while (nwQuery.hasNext()) {
                final Document data = nwQuery.next();
                final String tableName = data.getString("TableSchema");
                final String lifecycle = data.getString("Lifecycle");
                if (!StringUtils.isEmpty(tableName)) {
                    result.add(new OrphanedPurgeTable(tableName, lifecycle));
                }
            }
        }
        return result;
    }

    /**
     * Every low-level statement in this class takes its setSkipTenancy flag from here, and it
     * always returns true; the class is final, so this cannot be overridden.
     */
    boolean skipTenancy() {
        return true;
    }

    /**
     * If the BDM cannot be built, the failure is only traced and nothing is deleted. Otherwise it
     * collects all orphan pairs, deletes each one by its nwNateId and nwId, and commits the
     * uncached connection only when at least one row was removed. purgeOrphanedRecords then also
     * commits the context.
     */
    private void purgeOrphansFromTable(final NwContext ctx, final String tableName) throws NwException {
        BdmProcessor tableBdm = null;
        try {
            tableBdm = BdmProcessor.createBdmProcessor(ctx, tableName);
        } catch (NwException ex) {
            NwServerLogger
                .trace(() -> String.format("Failed to read table BDM for %s in zone %s", tableName, ctx.getZone()));
        }
        if (tableBdm != null) {
            long deleteCount = 0;
            final boolean skipTenancy = skipTenancy();
            // getOrphanedRecords closes its streaming result set before returning, so the deletes
            // below run on conn with no open stream.
            try (final NwDbConnection conn = NwDbConnection.getUncachedConnection(ctx, tableBdm.getBdmType())) {
                final Collection<OrphanedRecord> orphanedRecords = getOrphanedRecords(ctx, conn, tableBdm, tableName);
                for (OrphanedRecord orphan : orphanedRecords) {
                    final Document filter1 = new Document("nwNateId", orphan.nwNateId);
                    final Document filter2 = new Document("nwId", orphan.nwId);
                    final Document filter = new Document("$and", Arrays.asList(filter1, filter2));
                    final Entry<String, BdmType> srcTableNameEntry = new SimpleEntry<>(tableName, tableBdm.getBdmType());
                    NwDbDeleteResult delete =
                        new NwDbDeleteStatementLowLevelBuilder(ctx, srcTableNameEntry)
                            .setFilterCriteriaAndFieldTypeMap(filter, NATE_FIELD_TYPE_MAP)
                            .setSkipTenancy(skipTenancy)
                            .setSkipNateProcessing(true)
                            .build()
                            .execute(conn);
                    deleteCount += delete.getNumberOfRecordsDeleted();
                }
                if (deleteCount > 0) {
                    conn.commit();
                    long count = deleteCount;
                    NwServerLogger.trace(() -> String.format("Purged %d orphaned pending records from table %s in zone %s", count, tableName, ctx.getZone()));
                }
            }
        }
    }


    /**
     * Left-outer-joins the table's nwNateId to NateContainers.nwId and keeps rows where the joined
     * container ID is empty, excluding live and template records. For example, a row with nwNateId
     * X and no container X is returned, while a row carrying the live ID never is. Rows missing
     * either ID are dropped because both IDs are needed for the delete filter.
     */
    private @NonNull Collection<OrphanedRecord> getOrphanedRecords(final NwContext nwCtx,
        NwDbConnection conn,
        BdmProcessor tableBdm,
        String tableName) throws NwException {
        final Collection<OrphanedRecord> result = new ArrayList<>();
        final Map<String, BdmType> tables = Map.of(tableName, tableBdm.getBdmType(), "NateContainers", Constants.NATE_CONTAINER_BDMTYPE);
        final List<SimpleJoinDef> joinDef = List.of(new SimpleJoinDef(
            tableName,Collections.singletonList("nwNateId"),
            "NateContainers", Collections.singletonList("nwId")));
        final Document filterCriteria = new Document("$and", List.of(
            new Document("nwNateId", new Document("$nin",
                List.of(NateRecordType.LIVE_NATE_ID, NateRecordType.TEMPLATE_NATE_ID))),
            new Document("NateContainers$nwId",
                new Document("$empty", null))));
        final boolean skipTenancy = skipTenancy();
        try (NwDbQueryResultSet query = new NwDbQueryStatementLowLevelJoinBuilder(nwCtx,
            tables,
            tableName,
            joinDef,
            NwDbConstants.JoinType.LEFTOUTER)
            .setSkipNateProcessing(true)
            .setSkipTenancy(skipTenancy)
            .setStreamMode(true)
            .setFilterCriteria(filterCriteria)
            .setFieldTypeMap(JOIN_FIELD_TYPE_MAP)
            .setFields(Arrays.asList("nwId", "nwNateId"))
            .build()
            .execute(conn)) {
            while (query.hasNext()) {
                final Document doc = query.next();
                final String nwId = doc.getString("nwId");
                final String nateId = doc.getString("nwNateId");
                if (!StringUtils.isEmpty(nwId) && !StringUtils.isEmpty(nateId)) {
                    result.add(new OrphanedRecord(nwId, nateId));
                }
            }
        }
        return result;
    }

    /**
     * Terminated takes precedence over Completed, and both replace the detail line, which reads
     * like: Phase: TenantPurge; Tenant: 2 of 3 (t2); Zone: 1 of 4 (z1). The OrphanTable suffix is
     * added only while orphanTableCount is above zero.
     */
    private void updateProgress() {
        String msg;
        if (this.terminated) {
            msg = "Terminated";
        }
        else if (this.complete) {
            msg = "Completed" + (this.failed ? "-Failed" : "");
        }
        else {
            msg = String.format("Phase: %s; Tenant: %d of %d (%s); Zone: %d of %d (%s)", this.phase,
                this.currentTenant, this.tenantCount, this.currentTenantName, this.currentZone, this.zoneCount, this.currentZoneName);
            if (this.orphanTableCount > 0) {
                msg += (String.format(" (OrphanTable %d of %d)", this.currentOrphanTable, this.orphanTableCount));
            }
        }
        // Progress is reported against the context given to build, not against any per-zone purge
        // context.
        AsyncLogicBlockBatchService.updateBatchProgressFromContext(this.ctx, msg);
    }

    /**
     * Once termination is seen it stays latched, so the shutdown and batch checks stop running and
     * the shutdown message is logged only once.
     */
    private boolean isTerminated() {
        if (this.terminated == false) {
            this.terminated = ConfigProperties.getShutdownMode() || AsyncLogicBlockBatchService.isBatchJobTerminated(this.ctx);
            if (this.terminated) {
                NwServerLogger.info(() -> "NATE purge service shutting down");
            }
        }
        return this.terminated;
    }

    /**
     * Collects settings for one service; ages default to the values shown, and tenantIds,
     * zoneNames and baseTenant stay null unless their setters are called. setZoneNames copies into
     * a HashSet, which removes duplicate zones and leaves iteration order unspecified.
     */
    static final class Builder {

        private long closedContainerAge = 2 * 60 * 60 * 1000; // 2 hours
        /**
         * The product 2*24*60*60*1000 is 172,800,000, which still fits in int arithmetic before
         * widening to long.
         */
        private long maxPendingAge = 2 * 24 * 60 * 60 * 1000; // 2 days
        private long maxPendingSave4LaterAge = 2678400000L; // 31 days
        private long maxNateAge = Constants.MAX_NATE_AGE;

        private List<String> tenantIds;
        private Set<String> zoneNames;

        private String baseTenant;

        private boolean isTest = false;

        Builder setClosedContainerAge(final long age) {
            this.closedContainerAge = age;
            return this;
        }

        Builder setMaxPendingAge(final long age) {
            this.maxPendingAge = age;
            return this;
        }

        Builder setMaxPendingSave4LaterAge(final long age) {
            this.maxPendingSave4LaterAge = age;
            return this;
        }

        Builder setMaxNateAge(final long age) {
            this.maxNateAge = age;
            return this;
        }

        Builder setTenantIds(final List<String> tenantIds) {
            // Copying here means later changes to the caller's list do not reach the service.
            this.tenantIds = new ArrayList<>(tenantIds);
            return this;
        }

        Builder setZoneNames(final List<String> zones) {
            this.zoneNames = new HashSet<>(zones);
            return this;
        }

        Builder setBaseTenant(final String baseTenant) {
            this.baseTenant = baseTenant;
            return this;
        }

        Builder setIsTest(final boolean flag) {
            this.isTest = flag;
            return this;
        }

        NatePurgeService build(final NwContext ctx) {
            return new NatePurgeService(ctx, this);
        }
    }

    /**
     * An empty lifecycle leaves the zone context's current lifecycle in place while that table is
     * processed.
     */
    static final class OrphanedPurgeTable {

        private final String tableName;
        private final String lifecycle;

        OrphanedPurgeTable(String name, String lifecycle) {
            this.tableName = name;
            this.lifecycle = lifecycle;
        }
    }

    /**
     * The nwId and nwNateId pair that together select the single row to delete in
     * purgeOrphansFromTable.
     */
    private static class OrphanedRecord {
        private final String nwId;
        private final String nwNateId;

        OrphanedRecord(final String nwId,
            final String nateId) {
            this.nwId = nwId;
            this.nwNateId = nateId;
        }
    }

    /**
     * The engine context is re-applied each time because purgeData clears it only at the very end
     * of the run.
     */
    private static void updateLoggingContext(NwContext ctx) {
        NwServerLogger.setContext(ctx.getTenant(), ctx.getUser(), ctx.getZone(), false);
        NwServerLogger.setEngineContext(Engine.NATE_PURGE);
    }
}
