/*
 * Runs a background job that replays queued compensating transactions for every zone this server
 * auto-processes, and occasionally purges old completed ones. start() schedules one shared
 * Processor on a single-thread scheduler, and each run walks the tenant list. For each active
 * tenant zone, it repeatedly fetches batches of due containers, locks each pending or deleted one,
 * and runs its queued transactions as logic block calls before marking it canceled. At most about
 * once an hour, the same cycle purges completed transactions older than 30 days. The static
 * shutdown flag, tenant blacklist and last purge time are shared by all instances and are read
 * throughout the processing chain so work stops promptly.
 */
package net.sysaza.dataaccess.nate;

import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.ProcessLogicBlockRequest;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.managedStructures.NextworldCacheRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NamedThreadFactory;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.cache2k.io.CacheLoaderException;

/**
 * Runs compensating transactions for containers at the specified interval.
 */
class CompensatingTransactionProcessorImpl extends CompensatingTransactionProcessor {
    /**
     * Seconds between the end of one cycle and the start of the next: an hour in test mode, five
     * minutes otherwise. With 300 seconds, the first run falls randomly between 300 and 1200
     * seconds after start().
     */
    private static final long CHECK_INTERVAL_SECONDS = ConfigProperties.getIsTest() ? 3600L : 300L;
    // The initial delay is randomized between one and four check intervals.
    private static final long INITIAL_CHECK_DELAY = (long)(CHECK_INTERVAL_SECONDS +
            3L * CHECK_INTERVAL_SECONDS * (new SecureRandom()).nextDouble());

    /**
     * A purge is attempted on the first cycle that begins more than this many seconds after
     * lastPurgeCheckTime.
     */
    private static final long PURGE_CHECK_INTERVAL_SECONDS = 3600L;
    /**
     * Starts at a random point up to one purge interval in the past (0 to 3,599,999 ms earlier),
     * so processes started together do not all purge on the same cycle.
     */
    private static final AtomicLong lastPurgeCheckTime = new AtomicLong(System.currentTimeMillis() -
            Math.abs(new SecureRandom().nextLong() % (PURGE_CHECK_INTERVAL_SECONDS * 1000L)));

    /**
     * Age in seconds passed to purgeCompletedTransactions: 30 × 86,400 = 2,592,000.
     */
    private static final long PURGE_TIMEOUT_SECONDS = 30L * 24L * 60L * 60L; // 30 days
    /**
     * Upper bound on containers requested per findContainersByTargetTime call; the zone loop keeps
     * asking until a batch comes back empty.
     */
    private static final int MAX_BLOCK_SIZE = 500;

    /**
     * Static, so one stop() halts the Processor of every instance; nothing here resets it to
     * false.
     */
    private static final AtomicBoolean shutdown = new AtomicBoolean(false);
    /**
     * Tenants whose record could not be loaded by createTenants. Both the processing and purge
     * loops skip them for the rest of the process lifetime, and no code here removes entries.
     */
    private static final Set<String> tenantIdBlacklist = Collections.synchronizedSet(new HashSet<>());

    /**
     * Guards start() and stop() so the checker is scheduled at most once. stop() leaves it true,
     * so a later start() does nothing.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * A single worker thread, combined with fixed-delay scheduling, means cycles never overlap, so
     * the Processor needs no locking of its own.
     */
    private final ScheduledExecutorService checkScheduler = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("CompTxn-"));
    /**
     * Handle to the current schedule; setCheckInterval cancels it and replaces it.
     */
    private ScheduledFuture<?> checkerFuture;

    /**
     * One Processor is reused for every run; it holds no instance state, only the class's static
     * fields.
     */
    private final Processor checker = new Processor();

    /**
     * Schedules the first cycle after INITIAL_CHECK_DELAY and then every CHECK_INTERVAL_SECONDS
     * after the previous cycle ends.
     */
    @Override
    public synchronized void start() {
        if (!started.get()) {
            checkerFuture = checkScheduler.scheduleWithFixedDelay(checker,
                    INITIAL_CHECK_DELAY, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
            started.set(true);
        }
    }

    /**
     * Sets the shared shutdown flag before shutdownNow, so a running cycle sees isShutdown() true
     * as well as the thread interrupt. It then waits up to 10 seconds for that cycle to finish.
     */
    @Override
    public synchronized void stop() {
        if (started.get()) {
            NwServerLogger.info(() -> "Shutting down Compensating Transactions processor");
            NwServerLogger.startup("Shutting down Compensating Transactions processor");
            shutdown.set(true);
            checkScheduler.shutdownNow();
            try {
                checkScheduler.awaitTermination(10L, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                NwServerLogger.fatal(() -> "Failed to terminate compensating transaction processor: "
                        + ex.getMessage());
                // Restores the interrupt status that awaitTermination cleared, so the caller can
                // still see it.
                Thread.currentThread().interrupt();
            }
            NwServerLogger.startup("Compensating Transaction scheduler status: isShutdown:" +
                    checkScheduler.isShutdown() + " isTerminated:" + checkScheduler.isTerminated());
        }
    }

    /**
     * Reschedules using interval seconds as both the first delay and the period. cancel(false)
     * lets a cycle that is already running finish rather than interrupting it.
     */
    @Override
    public synchronized void setCheckInterval(long interval) {
        if (checkerFuture != null) {
            checkerFuture.cancel(false);
        }
        checkerFuture = checkScheduler.scheduleWithFixedDelay(checker,
                interval, interval, java.util.concurrent.TimeUnit.SECONDS);
    }

    // Each time this runs we get a complete list of tenants.
    private static class Processor implements Runnable {
        /**
         * Runs one full cycle. Nothing at all happens, including no purge, when this server
         * auto-processes no zones. Tenant-level errors are logged and the loop moves to the next
         * tenant. The outer catch of Exception matters: an exception escaping a
         * scheduleWithFixedDelay task suppresses all later runs.
         */
        @Override
        @SuppressWarnings("CatchMayIgnoreException")
        public void run() {
            try {
                NwContext sysCtx = NwSystemContext.getSysCtx();
                NwServerLogger.debug(() -> "Starting compensating transactions cycle");
                NwServerLogger.debug(() -> String.format("Compensating transactions isShutdown = %b",
                        isShutdown()));
                // Copied into a HashSet so the per-zone contains checks are constant-time.
                Set<String> serverZones = new HashSet<>(NateUtils.getAutoProcessServerZones());
                if (!serverZones.isEmpty()) {
                    NwServerLogger.debug(() -> String.format("Compensating transactions serverZones set size = %d",
                            serverZones.size()));
                    List<String> tenants = getTenantsToProcess();
                    NwServerLogger.trace(() -> String.format("Compensating transactions tenants list size = %d",
                            tenants.size()));
                    for (String tenantId : tenants) {
                        // Shutdown is rechecked before each tenant. A tenant blacklisted during
                        // this cycle's processing is also skipped by the purge loop below.
                        if (!isShutdown() && !tenantIdBlacklist.contains(tenantId)) {
                            try {
                                processTenantCompensatingTransactions(sysCtx, serverZones, tenantId);
                            } catch(NwException | NwRuntimeException |
                                    NextworldCacheRuntimeException | CacheLoaderException ex) {
                                NwServerLogger.error(() -> String.format("Exception while processing compensating "
                                        + "transactions for tenant %s: %s", tenantId, ex.getMessage()), ex);
                                // We blacklist tenants during process tenant procedure, not here.
                            }
                        }
                    }
                    // We run the purge processor less frequently than the queue processor.
                    long now = System.currentTimeMillis();
                    // Example: if the last purge was at time T, then with 300-second cycles the
                    // purge runs on the first cycle starting after T + 3,600,000 ms.
                    if (now > lastPurgeCheckTime.get() + PURGE_CHECK_INTERVAL_SECONDS * 1000L) {
                        try {
                            NwServerLogger.debug(() -> "Checking for compensating transactions to be purged");
                            for (String tenantId : tenants) {
                                try {
                                    if (!isShutdown() && !tenantIdBlacklist.contains(tenantId)) {
                                        purgeTenantCompensatingTransactions(sysCtx, serverZones, tenantId);
                                    }
                                } catch(NwException | NwRuntimeException |
                                        NextworldCacheRuntimeException | CacheLoaderException ex) {
                                    NwServerLogger.error(() -> String.format("Exception while purging compensating "
                                            + "transactions for tenant %s: %s", tenantId, ex.getMessage()), ex);
                                }
                            }
                        } finally {
                            // Set in finally, so even a purge pass that throws waits a full
                            // interval before the next attempt.
                            lastPurgeCheckTime.set(now);
                        }
                    }
                }
            } catch(Exception ex) {
                NwServerLogger.error(() -> String.format("Exception while processing compensating "
                        + "transactions: %s", ex.getMessage()), ex);
            } finally {
                NwServerLogger.debug(() -> "Completed compensating transactions cycle");
            }
        }

        /**
         * In test mode, returns only the tenant named by the _testTenant property, or an empty
         * list (with a warning) when it is unset. Otherwise returns every tenant id from
         * CloudTenants.
         */
        private static List<String> getTenantsToProcess() throws NwException {
            if (ConfigProperties.getIsTest()) {
                // In test mode only the configured test tenant is processed.
                String testTenant = ConfigProperties.getProperty(String.class, "_testTenant");
                if (testTenant == null) {
                    NwServerLogger.warning("Compensating transaction running as test but test tenant not specified");
                    return Collections.emptyList();
                }
                NwServerLogger.debug(() -> String.format("Compensating transactions processing test tenant: %s",
                        testTenant));
                return Collections.singletonList(testTenant);
            }
            return CloudTenants.getTenantIds();
        }

        /**
         * A tenant whose record fails to load is blacklisted and the method returns normally
         * instead of throwing. Only active tenants are processed, and only zones that are not
         * marked skip-auto and that this server handles. Each zone gets its own System context,
         * closed by try-with-resources, and one zone's failure is logged without stopping the
         * others.
         */
        private static void processTenantCompensatingTransactions(NwContext sysCtx, Set<String> serverZones,
                String tenantId) throws NwException {
            CloudTenants cTenant;
            try {
                cTenant = CloudTenants.createTenants(tenantId);
            } catch(NwException | NwRuntimeException | NextworldCacheRuntimeException | CacheLoaderException ex) {
                tenantIdBlacklist.add(tenantId);
                NwServerLogger.info(() -> String.format("Compensating transaction processor failed "
                        + "to load tenant record for tenantId: %s", tenantId), ex);
                return;
            }
            if (cTenant.getActive()) {
                for (final CloudZones zone: cTenant.getZoneMap().values()) {
                    if (!zone.isSkipAuto() && serverZones.contains(zone.getZoneName()) && !isShutdown()) {
                        // A new context is used for each zone.
                        try (NwContext tenantCtx = new NwUserContextBuilder("System")
                                    .setZone(zone.getZoneName())
                                    .setTenant(tenantId)
                                    .setLifecycle(sysCtx.getZoneData().getBaseLife())
                                    .setLanguage(sysCtx.getLanguageTag())
                                    .build()) {
                            if (!isShutdown()) {
                                runCompensatingTransactions(tenantCtx);
                            }
                        } catch (NwException | NwRuntimeException | NextworldCacheRuntimeException | CacheLoaderException ex) {
                            NwServerLogger.error(() -> String.format("Exception while processing compensating "
                                    + "transactions for tenant %s: %s", tenantId, ex.getMessage()), ex);
                        }
                    }
                }
            }
        }

        /**
         * Mirrors processTenantCompensatingTransactions, including blacklisting on load failure,
         * but has no active check, so inactive tenants are purged too.
         */
        private static void purgeTenantCompensatingTransactions(NwContext sysCtx, Set<String> serverZones,
                String tenantId) throws NwException {
            CloudTenants cTenant;
            try {
                cTenant = CloudTenants.createTenants(tenantId);
            } catch(NwException | NwRuntimeException | NextworldCacheRuntimeException | CacheLoaderException ex) {
                tenantIdBlacklist.add(tenantId);
                NwServerLogger.info(() -> String.format("Compensating transaction purge failed "
                        + "to load tenant record for tenantId %s", tenantId), ex);
                return;
            }
            for (final CloudZones zone: cTenant.getZoneMap().values()) {
                if (!zone.isSkipAuto() && serverZones.contains(zone.getZoneName()) && !isShutdown()) {
                    // A new context is used for each zone.
                    try (NwContext tenantCtx = new NwUserContextBuilder("System")
                                .setZone(zone.getZoneName())
                                .setTenant(tenantId)
                                .setLifecycle(sysCtx.getZoneData().getBaseLife())
                                .setLanguage(sysCtx.getLanguageTag())
                                .build()) {
                        if (!isShutdown()) {
                            purgeCompensatingTransactions(tenantCtx);
                        }
                    } catch (NwException | NwRuntimeException | NextworldCacheRuntimeException | CacheLoaderException ex) {
                        NwServerLogger.error(() -> String.format("Exception while purging compensating "
                                + "transactions for tenant %s: %s", tenantId, ex.getMessage()), ex);
                    }
                }
            }
        }

        /**
         * Drains one zone by fetching due containers in batches until a batch is empty or shutdown
         * begins. Each container is committed or rolled back on its own. A failed container is
         * added to badContainers, which later fetches exclude. Without that, the same failing
         * container could be returned on every pass and the loop would never end.
         */
        private static void runCompensatingTransactions(NwContext ctx) {
            try {
                NwServerLogger.debug(() -> String.format("Checking for compensating transactions for zone+tenant "
                        + "combination [%s : %s]", ctx.getZone(), ctx.getTenant()));
                Set<String> badContainers = new HashSet<>();
                // Loop until no more containers are found.
                for (boolean noneFound = false; !noneFound && !isShutdown();) {
                    Collection<CompensatingTransactionServiceImpl.ContainerToProcess> containers = findNateContainers(ctx, badContainers);
                    if (!containers.isEmpty()) {
                        for (CompensatingTransactionServiceImpl.ContainerToProcess container : containers) {
                            if (!isShutdown()) {
                                try {
                                    processNateContainer(ctx, container, badContainers);
                                    ctx.commit();
                                } catch (NwException | NwRuntimeException | NextworldCacheRuntimeException | CacheLoaderException ex) {
                                    ctx.rollback("");
                                    NwServerLogger.warning(() -> String.format("Exception while processing compensating "
                                            + "transactions for container %s in zone %s", container.getNateId(), ctx.getZone()), ex);
                                    badContainers.add(container.getNateId());
                                }
                            }
                        }
                    } else {
                        noneFound = true;
                    }
                }
            } catch (Exception ex) {
                // Failures are logged only when not shutting down, since interrupted work during
                // shutdown is not reported.
                if (!isShutdown()) {
                    NwServerLogger.error("Exception while processing compensating transactions: " + ex.getMessage(), ex);
                }
            }
        }

        /**
         * Deletes completed transactions older than PURGE_TIMEOUT_SECONDS for one zone and
         * commits. Any exception is caught here and logged unless shutting down, so the caller's
         * catch is never reached from this path.
         */
        private static void purgeCompensatingTransactions(NwContext ctx) {
            try {
                if (!isShutdown()) {
                    CompensatingTransactionServiceImpl.getServiceImpl().purgeCompletedTransactions(ctx, PURGE_TIMEOUT_SECONDS);
                    ctx.commit();
                }
            } catch(Exception ex) {
                if (!isShutdown()) {
                    NwServerLogger.error("Exception while purging compensating transactions: " + ex.getMessage(), ex);
                }
            }
        }

        /**
         * Uses the current time as the cutoff and asks for at most MAX_BLOCK_SIZE containers,
         * excluding every id already in badContainers.
         */
        private static Collection<CompensatingTransactionServiceImpl.ContainerToProcess> findNateContainers(NwContext ctx,
                Set<String> badContainers) throws NwException {
            ZonedDateTime now = ZonedDateTime.now();
            NwServerLogger.trace(() -> String.format("Searching for compensating transactions queued to run after %s",
                    NwDateUtils.toISODateTime(now)));
            return CompensatingTransactionServiceImpl.getServiceImpl().findContainersByTargetTime(ctx,
                    badContainers, now, MAX_BLOCK_SIZE);
        }

        /**
         * Processes one container under a context built for the container's own user, zone and
         * tenant. A missing container is handled in one of two ways. For test tenants, its
         * transactions are deleted and the method returns normally. Otherwise, it is put in error
         * state and the method throws. The container's state then decides the action: PENDING or
         * DELETED runs transactions; COMMITTED with queued transactions throws;
         * ASYNC_COMMIT_ERRORS marks it bad; any other state does nothing.
         */
        private static void processNateContainer(NwContext ctx,
                CompensatingTransactionServiceImpl.ContainerToProcess containerToProcess,
                Set<String> badContainers) throws NwException {

            // If we are shutting down or get interrupted we want to drop everything.

            if (!isShutdown() && !Thread.currentThread().isInterrupted()) {
                NateContainerImpl compTxnContainer;
                NwServerLogger.debug(() -> String.format("Running compensating transactions for NATE container %s",
                        containerToProcess.getNateId()));
                try (NwContext userCtx = new NwUserContextBuilder(containerToProcess.getUserId())
                            .setZone(containerToProcess.getZone())
                            .setTenant(containerToProcess.getTenantId())
                            .setLifecycle(ctx.getZoneData().getBaseLife())
                            .build()) {
                    String nateId = containerToProcess.getNateId();
                    NateContainerImpl container = NateContainerImpl.loadContainerFromDb(
                            userCtx, nateId, true, true);
                    // If we don't find the container we have to assume there is a serious problem.
                    if (Objects.isNull(container)) {
                        if (userCtx.getTenantData().isTestTenant()) {
                            // For test tenants a missing container is skipped and its
                            // compensating transactions are deleted.
                            NwServerLogger.trace(() -> String.format("Test tenant %s couldn't load "
                                    + "container %s. Skipped compensating transactions.",
                                    userCtx.getTenant(), nateId));
                            // Marked bad so the zone loop will not fetch this id again during this
                            // cycle.
                            badContainers.add(nateId);
                            NateContainerUtils.deleteCompensatingTransactions(userCtx, nateId);
                            return;
                        } else {
                            // The thrown exception reaches the zone loop, which rolls back, logs,
                            // and adds the id to badContainers.
                            NateContainerUtils.putCompensatingTransactionInErrorState(userCtx, nateId);
                            throw new NwSysNateException(
                                    NwSysNateException.ErrorCode.CT_NEEDS_CONTAINER,
                                    nateId);
                        }
                    }
                    if (!isShutdown() && !Thread.currentThread().isInterrupted()) {
                        if (container.getState() == NateContainerState.PENDING ||
                                container.getState() == NateContainerState.DELETED) {
                            // Reset to null so the finally block unlocks only when
                            // getAndLockContainer actually returned a container.
                            compTxnContainer = null;
                            try {
                                // We get the container to process and try to lock it,
                                // but just ignore the container if we can't lock it. This
                                // allows two transactions to be processing the container at
                                // the same time but only one of them will ultimately succeed.
                                compTxnContainer = NateContainerImpl.getAndLockContainer(
                                        userCtx, nateId, true);
                                // The state is checked again after locking, using the container
                                // returned by the lock.
                                if (!isShutdown() && !Thread.currentThread().isInterrupted() &&
                                        (compTxnContainer.getState() == NateContainerState.PENDING ||
                                                compTxnContainer.getState() == NateContainerState.DELETED)) {
                                    NwServerLogger.debug(() -> String.format("Running compensating transactions "
                                            + "for NATE container %s", nateId));
                                    try (NateContainerImpl.Switcher ignored = new
                                            NateContainerImpl.Switcher(userCtx,
                                            NateRecordType.LIVE_NATE_ID)) {
                                        // On shutdown or interrupt, this returns normally after
                                        // running only some transactions.
                                        runCompensatingTransactions(userCtx, compTxnContainer);
                                    }
                                    if (!isShutdown() && !Thread.currentThread().isInterrupted()) {
                                        // The container is canceled only if no shutdown or
                                        // interrupt was seen. Otherwise the completed transactions
                                        // are still committed below, while the container keeps its
                                        // state, so a later cycle picks up the remaining queued
                                        // ones.
                                        compTxnContainer.setCanceled(userCtx);
                                    }
                                    userCtx.commit();
                                }
                            } catch (NwException | NwRuntimeException |
                                    NextworldCacheRuntimeException | CacheLoaderException ex) {
                                // Rolls back this container's work and marks it bad so the current
                                // zone loop skips it; the exception is not rethrown.
                                userCtx.rollback("");
                                badContainers.add(nateId);
                                if (!isShutdown()) {
                                    NwServerLogger.warning(() -> "Failed to process compensating transactions for NATE container " + nateId);
                                }
                            } finally {
                                if (compTxnContainer != null && !isShutdown()) {
                                    // Unlocks through the system context rather than userCtx, and
                                    // is skipped entirely during shutdown.
                                    compTxnContainer.dbUnlock(NwSystemContext.getSysCtx());
                                }
                            }
                        } else {
                            if (container.getState() == NateContainerState.COMMITTED) {
                                // A committed container that still has a queued
                                // compensating transaction is a serious error.
                                Collection<CompensatingTransaction> compTxns = CompensatingTransactionServiceImpl.getServiceImpl()
                                        .findQueuedByNateId(ctx, container.getNwId());
                                if (!compTxns.isEmpty()) {
                                    StringBuilder compTxnNwIds = new StringBuilder();
                                    compTxns.forEach(txn -> compTxnNwIds
                                            .append(txn.getNwId())
                                            .append(" "));
                                    NwServerLogger.error(String.format("Compensating transaction " +
                                                    "found for committed NATE container %s, " +
                                                    "zone=%s, tenant=%s, compTxnNwIds=[%s].",
                                            container.getNwId(), container.getZoneName(),
                                            container.getTenantName(), compTxnNwIds));
                                    // Caught by the zone loop, which rolls back and marks the
                                    // container bad.
                                    throw new NwSysNateException(
                                            NwSysNateException.ErrorCode.CT_CONTAINER_COMMITTED,
                                            container.getNwId());
                                }
                            } else if (container.getState() == NateContainerState.ASYNC_COMMIT_ERRORS) {
                                // No transactions are run for this state; marking the container
                                // bad only keeps the zone loop from fetching it again this cycle.
                                badContainers.add(container.getNwId());
                            }
                        }
                    } else {
                        // Reached when shutdown or an interrupt is detected right after the
                        // container was loaded.
                        NwServerLogger.warning(() -> String.format("Failed to find NATE container %s during " +
                                "compensating transaction processing", nateId));
                    }
                }
            }
        }

        /**
         * Runs the container's queued transactions in the order the service returns them. Shutdown
         * or interrupt stops the loop quietly. A transaction not in QUEUED state, or one that
         * fails, throws, which makes processNateContainer roll back and mark the container bad.
         */
        private static void runCompensatingTransactions(NwContext ctx, NateContainerImpl container)
                throws NwException {
            Collection<CompensatingTransaction> compTxns = CompensatingTransactionServiceImpl.getServiceImpl()
                    .findQueuedByNateId(ctx, container.getNwId());
            for (CompensatingTransaction compTxn : compTxns) {
                if (isShutdown() || Thread.currentThread().isInterrupted()) { break; }
                // Make sure every transaction we find is still queued.
                if (compTxn.getState() != CompensatingTransaction.State.QUEUED) {
                    throw new NwSysNateException(
                            NwSysNateException.ErrorCode.TRANSACTION_NOT_QUEUED);
                }
                try {
                    runCompensatingTransaction(ctx, compTxn);
                } catch (NwException | NwRuntimeException |
                        NextworldCacheRuntimeException | CacheLoaderException ex) {
                    // A failed transaction stops processing of the remaining
                    // transactions for this container.
                    NwServerLogger.warning(() -> String.format("Compensating transaction %s for container %s "
                            + "failed, skipping remaining transactions for container", compTxn.getNwId(),
                            compTxn.getContainerId()));
                    throw ex;
                }
            }
        }

        /**
         * Runs one transaction. It calls the stored logic block on the stored table inside a fresh
         * container, commits that container, and marks the transaction completed. On
         * NwSysNateException, it rolls back, attaches the context's error messages to the
         * transaction, marks it failed, and rethrows. Other exception types propagate without
         * marking. In every case, the finally block deletes the container if it was not committed.
         */
        private static void runCompensatingTransaction(NwContext ctx, CompensatingTransaction compTxn)
                throws NwException {
            String tableName = compTxn.getTable();
            String logicBlockName = compTxn.getLogicBlock();
            // The stored driver record is passed to the logic block as its input record.
            LogicBlockInputDefault.Builder lbInput = new
                    LogicBlockInputDefault.Builder()
                    .setInputRecordData(compTxn.getDriverRecord());
            NateContainer container = null;
            try {
                NwServerLogger.trace(() -> String.format("Executing compensating transaction logic block %s",
                        logicBlockName));
                container = NateService.getService().createContainer(ctx);
                // Cleared so that the errors copied into the transaction on failure come only from
                // this call.
                ctx.getErrorDoc().clear();
                ProcessLogicBlockRequest logicBlock = ProcessLogicBlockRequest.callLogicBlock(
                        ctx, tableName, lbInput, new LogicBlockServiceOptions.Builder()
                                .setLogicBlockName(logicBlockName));
                // A logic block that reports failure without throwing is turned into an exception,
                // so it takes the same rollback-and-mark-failed path.
                if (!logicBlock.getSuccess()) {
                    throw new NwSysNateException(
                            NwSysNateException.ErrorCode.TRANSACTION_EXEC_FAILED);
                }
                container.commitContainer(ctx);
                // We have successfully committed and should not delete the container.
                container = null;
                CompensatingTransactionServiceImpl.getServiceImpl().markTransactionCompleted(ctx, compTxn);
            } catch (NwSysNateException ex) {
                NwServerLogger.trace(() -> String.format("Rolling back compensating transaction logic block %s",
                        logicBlockName));
                ctx.rollback("");
                // Keep the error messages in the compensating transaction.
                ctx.getErrorDoc().addAll(ex.getMessageList(ctx.getLocale()));
                compTxn.addErrors(ctx.getErrorDoc());
                CompensatingTransactionServiceImpl.getServiceImpl().markTransactionFailed(ctx, compTxn);
                throw ex;
            } finally {
                if (container != null) {
                    // Delete the container if it was not committed.
                    NateService.getService().deleteContainer(ctx, container.getNwId());
                }
            }
        }

        /**
         * True once stop() has run or the server-wide shutdown mode is set; the config property is
         * read only when the local flag is false.
         */
        private static boolean isShutdown() {
            boolean result = shutdown.get(); // this will be set by stop() during shutdown
            if (!result) {
                result = ConfigProperties.getShutdownMode();
            }
            return result;
        }
    }

}
