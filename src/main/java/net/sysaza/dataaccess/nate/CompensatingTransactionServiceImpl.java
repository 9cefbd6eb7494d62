package net.sysaza.dataaccess.nate;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockCallStack;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteResult;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * CompensatingTransactionServiceImpl implements the CompensatingTransactionService, storing
 * compensating transactions in the CompensatingTransactions table.
 */
@SuppressWarnings("PMD.ExceptionAsFlowControl") // NwException is being used as a flow control
class CompensatingTransactionServiceImpl extends CompensatingTransactionService {
    private static final String COMP_TXN_TABLE = "CompensatingTransactions";
    private static volatile CompensatingTransactionServiceImpl serviceInstance = null;
    /**
     * Upper bound on a transaction's timeout interval, in seconds: 31 * 24 * 60 * 60 = 2,678,400.
     */
    private static final long MAX_CT_TIMEOUT = 31L * 24L * 60L * 60L;  // 31 days in seconds

    static final Map.Entry<String, BdmType> COMP_TXN_TABLE_ENTRY = new AbstractMap.SimpleEntry<>(COMP_TXN_TABLE, BdmType.TENANT);
    private static final String CT_APP_KEY = "CTAppKey";
    private static final String CT_LOCAL_RUN_ID = "CTLocalRunId";
    static final String CT_NATE_CONTAINER_ID = "CTNateContainerId";
    static final String CT_STATE = "CTState";
    private static final String CT_ZONE = "CTZone";
    private static final String CT_TARGET_EXECUTE_TIME = "CTTargetExecuteTime";
    static final String CT_ERRORS = "CTErrors";
    private static final String CT_TIMEOUT_INTERVAL = "CTTimeoutInterval";

    /**
     * Field types used to interpret filter values in queries and the purge. Only these fields are
     * typed; the timeout interval and errors are not listed.
     */
    static final Map<String, NwDataFieldType> COMP_TXN_FIELD_MAP = Collections.unmodifiableMap(Map.of(
            CT_APP_KEY, NwDataFieldType.TEXT,
            CT_LOCAL_RUN_ID, NwDataFieldType.TEXT,
            "nwId", NwDataFieldType.ID,
            CT_NATE_CONTAINER_ID, NwDataFieldType.ID,
            CT_STATE, NwDataFieldType.TEXT,
            CT_ZONE, NwDataFieldType.TEXT,
            CT_TARGET_EXECUTE_TIME, NwDataFieldType.DATETIME,
            "nwNateId", NwDataFieldType.ID,
            "nwLastModifiedDate", NwDataFieldType.DATETIME));

    /**
     * Gets the singleton service implementation.
     * @return
     *   The CompensatingTransaction service implementation.
     */
    static @NonNull CompensatingTransactionServiceImpl getServiceImpl() {
        // Created lazily on first use and reused after that.
        if (serviceInstance == null) {
            serviceInstance = new CompensatingTransactionServiceImpl();
        }
        return serviceInstance;
    }

    /**
     * Queues a compensating transaction.
     * @param transaction
     *   The compensating transaction.
     * @param ctx
     *   The NwContext for the executing logic block.
     *
     * @return
     *   The queued compensating transaction.
     * @throws NwException
     *   Thrown for parameter validation errors.
     * @throws NwSysNateException
     *   Thrown for system-related errors.
     */
    @Override
    public CompensatingTransaction queueTransaction(@NonNull NwContext ctx,
            @NonNull CompensatingTransaction transaction) throws NwException {
        Objects.requireNonNull(ctx, "NwContext must not be null");
        Objects.requireNonNull(transaction, "CompensatingTransaction must not be null");

        // Only the upper bound is checked here. An interval of 2,678,401 seconds is rejected, and
        // the error carries both the requested and the maximum value.
        if (transaction.getTimeoutInterval() > MAX_CT_TIMEOUT) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.CT_TIMEOUT_TOO_LONG,
                    Long.toString(transaction.getTimeoutInterval()),
                    Long.toString(MAX_CT_TIMEOUT));
        }

        // Looks for a row with the same application key under the same parent container and run
        // id. If one exists it is re-queued in place rather than inserted again, which keeps one
        // row per key, container and run.
        final CompensatingTransaction existingCompTxn =
                findByAppKeyAndNateId(ctx, transaction.getAppKey(), getParentLbNateId(ctx));
        final CompensatingTransaction result;
        if (null != existingCompTxn) {
            // The incoming state is forced to QUEUED before it is copied onto the existing row.
            // This revives a row that was completed, canceled or failed under the same key.
            transaction.setState(CompensatingTransaction.State.QUEUED);
            result = updateExistingTransaction(ctx, existingCompTxn, transaction);
        }
        else {
            result = queueNewTransaction(ctx, transaction);
        }
        return result;
    }

    /**
     * Cancels a compensating transaction.
     * @param appKey
     *   The application key used when queueing the transaction.
     * @param ctx
     *   The NwContext for the executing logic block.
     *
     * @throws NwException
     *   Thrown for application or parameter validation errors.
     */
    @Override
    public boolean cancelTransactionByAppKey(final NwContext ctx, final String appKey) throws NwException
    {
        Objects.requireNonNull(ctx, "NwContext must not be null");

        Objects.requireNonNull(appKey, "CompensatingTransaction application key "
                + " not be null");

        // Only a QUEUED row in this run can be canceled. The key is not scoped to a container
        // here, so a key queued under two containers fails as not unique.
        final CompensatingTransaction compTxn = findQueuedByAppKey(ctx, appKey);

        if (null != compTxn) {
            NwServerLogger.debug(() ->
                    String.format("Canceling compensating transaction for appKey=%s", appKey));
            markTransactionCanceled(ctx, compTxn);
            return true;
        }
        NwServerLogger.debug(() -> String.format(
                "Compensating transaction for appKey=%s not found, nothing to cancel", appKey));
        // Returns false, rather than raising an error, when no queued row exists for the key.
        return false;
    }

    /**
     * Queues the compensating transaction that does not already exist for the application key
     * under this NATE record type +  container id + runId.
     * @param transaction
     *   The compensating transaction.
     * @param ctx
     *   The NwContext for the executing logic block.
     *
     * @return
     *   The queued compensating transaction.
     * @throws NwSysNateException
     *   Thrown for system-related errors.
     */
    private CompensatingTransaction queueNewTransaction(final NwContext ctx,
            final CompensatingTransaction transaction)
                    throws NwException {
        validateQueueTransaction(ctx, transaction);
        final ZonedDateTime queuedTime = ZonedDateTime.now();
        // Target time is the queue time plus the interval. For example, an interval of 3600 queued
        // at 10:00 gives a target of 11:00.
        final ZonedDateTime targetExeTime = queuedTime.plusSeconds(transaction.getTimeoutInterval());
        transaction.setQueuedTime(queuedTime);
        transaction.setTargetExecuteTime(targetExeTime);
        transaction.setState(CompensatingTransaction.State.QUEUED);
        // The run id is stored so that test and local runs never pick up or purge each other's
        // rows, or the live ones. Every lookup below filters on it.
        transaction.setLocalRunId(getLocalRunId());
        transaction.setUser(ctx.getUser());
        transaction.setZone(ctx.getZone());

        final String nateId = getParentLbNateId(ctx);
        if (NateRecordType.LIVE_NATE_ID.equals(nateId)) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.QUEUE_TRANSACTION_NULLNATE);
        }
        transaction.setContainerId(getParentLbNateId(ctx));

        // mark this NATE container as having compensating transactions to be processed
        NateContainerImpl.setHasCompensatingTransactions(ctx, transaction.getContainerId());
        final NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT);
        final Document insertDoc =
                NwDataUtils.objectToDocument(transaction);
        NwDbInsertResult insert =
                new NwDbInsertStatementLowLevelBuilder(ctx, COMP_TXN_TABLE_ENTRY, insertDoc)
                .setSkipNateProcessing(true)
                .build()
                .execute(conn);
        // The nwId is known only after the insert. The tenant comes from the context, not from the
        // caller's object.
        transaction.setNwId(insert.getNwId());
        transaction.setTenant(ctx.getTenant());
        return transaction;
    }

    /**
     * Updates the existing compensating transaction with the driver record, logic block and state
     * of the new transaction. The target execution time is calculated new from the timeout
     * interval of the updated transaction.
     * <p>
     *   The existing transaction is mutated and written back to the database.
     * </p>
     *
     * @param ctx
     *   The NwContext for this executing logic block.
     * @param existingTxn
     *   The existing compensating transaction.
     * @param updateTxn
     *   The updated compensating transaction.
     * @return
     *   The updated compensating transaction.
     * @throws NwException
     */
    private CompensatingTransaction updateExistingTransaction(final NwContext ctx,
            final CompensatingTransaction existingTxn, final CompensatingTransaction updateTxn)
                    throws NwException {
        final ZonedDateTime now = ZonedDateTime.now();
        // The new target is now plus the incoming interval. For example, an interval of 600
        // applied at 12:00 gives 12:10. The queued time and stored interval of the existing row
        // are left as they were.
        final ZonedDateTime newTarget = now.plusSeconds(updateTxn.getTimeoutInterval());
        existingTxn.setTargetExecuteTime(newTarget);
        existingTxn.setDriverRecord(updateTxn.getDriverRecord());
        existingTxn.setLogicBlock(updateTxn.getLogicBlock());
        existingTxn.setState(updateTxn.getState());
        updateTransaction(ctx, existingTxn);
        return existingTxn;
    }

    /**
     * Finds if a CompensatingTransaction exists in the LIVE NATE records for an application key,
     * container id, and this transaction's run id.
     * @param ctx
     *   The NwContext for this executing logic block.
     * @param appKey
     *   The application key that uniquely identifies the compensating transaction.
     * @param nateId
     *   Parent NATE container id.
     * @return
     *   The CompensatingTransaction keyed to the application key for the transaction. If not
     *   found, null is returned.
     * @throws NwException
     *   Thrown if more than one transaction matches.
     */
    CompensatingTransaction findByAppKeyAndNateId(final NwContext ctx, final String appKey,
            final String nateId) throws NwException {
        CompensatingTransaction result = null;
        final NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT);
        try (NwDbQueryResultSet query =
                new NwDbQueryStatementLowLevelBuilder(ctx, COMP_TXN_TABLE_ENTRY)
                .setSkipNateProcessing(true)
                .setStreamMode(true)
                .setFieldTypeMap(COMP_TXN_FIELD_MAP)
                .setFilterCriteria(new Document("$and", Arrays.<Document> asList(
                        new Document("nwNateId", NateRecordType.LIVE_NATE_ID),
                        new Document(CT_NATE_CONTAINER_ID, nateId),
                        new Document(CT_APP_KEY, appKey),
                        new Document(CT_LOCAL_RUN_ID, getLocalRunId()))))
                .build()
                .execute(conn)) {
            if (query.hasNext()) {
                // The record count is checked only when there is at least one row. Zero rows gives
                // null, one row is returned, and more than one is an error.
                if (query.getTotalRecordCount() > 1) {
                    throw new NwSysNateException(NwSysNateException.ErrorCode.TRANSACTION_QUERY_NOT_UNIQUE);
                }
                result = docToCompTxn(query.next());
            }
        }
        return result;
    }

    /**
     * Finds the queued compensating transaction in the LIVE NATE DB for an application key.
     * @param ctx
     *   The NwContext for this executing logic block.
     * @param appKey
     *   The application key that uniquely identifies the compensating transaction.
     * @return
     *   A queued compensating transaction or null if not found.
     * @throws NwException
     */
    CompensatingTransaction findQueuedByAppKey(final NwContext ctx, final String appKey)
            throws NwException {
        CompensatingTransaction result = null;
        final NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT);
        try (NwDbQueryResultSet query =
                new NwDbQueryStatementLowLevelBuilder(ctx, COMP_TXN_TABLE_ENTRY)
                .setSkipNateProcessing(true)
                .setStreamMode(true)
                .setFieldTypeMap(COMP_TXN_FIELD_MAP)
                .setFilterCriteria(new Document("$and", Arrays.<Document> asList(
                        new Document("nwNateId", NateRecordType.LIVE_NATE_ID),
                        new Document(CT_APP_KEY, appKey),
                        new Document(CT_STATE,
                                CompensatingTransaction.State.QUEUED.toString()),
                        new Document(CT_LOCAL_RUN_ID, getLocalRunId()))))
                .build()
                .execute(conn)) {
            if (query.hasNext()) {
                // Zero rows gives null, and more than one queued row for the key in this run is an
                // error.
                if (query.getTotalRecordCount() > 1) {
                    throw new NwSysNateException(NwSysNateException.ErrorCode.TRANSACTION_QUERY_NOT_UNIQUE);
                }
                result = docToCompTxn(query.next());
            }
        }
        return result;
    }

    /**
     * Finds a compensating transaction by its id.
     * @param ctx
     *   The NwContext.
     * @param nwId
     *   The compensating transaction id.
     * @return
     *   The compensating transaction or null if not found.
     * @throws NwException
     */
    CompensatingTransaction findByNwId(final NwContext ctx, final String nwId)
            throws NwException {
        final NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT);
        CompensatingTransaction result = null;
        try (NwDbQueryResultSet query =
                new NwDbQueryStatementLowLevelBuilder(ctx, COMP_TXN_TABLE_ENTRY)
                .setSkipNateProcessing(true)
                .setStreamMode(true)
                .setFieldTypeMap(COMP_TXN_FIELD_MAP)
                .setFilterCriteria(new Document("nwId", nwId))
                .build()
                .execute(conn)) {
            // No uniqueness check is made here; the first matching row is returned, or null when
            // none match.
            if (query.hasNext()) {
                result = docToCompTxn(query.next());
            }
        }
        return result;
    }


    /**
     * Finds all queued compensating transactions keyed to a NATE record.
     * @param ctx
     *   The NwContext for this executing logic block.
     * @param nateId
     *   The NATE record id.
     * @return
     *   A collection of queued compensating transactions for a NATE record.
     * @throws NwException
     */
    Collection<CompensatingTransaction> findQueuedByNateId(final NwContext ctx,
            final String nateId)
                    throws NwException {
        final Collection<CompensatingTransaction> result = new ArrayList<>();
        try (NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT)) {
            try (NwDbQueryResultSet query =
                    new NwDbQueryStatementLowLevelBuilder(ctx, COMP_TXN_TABLE_ENTRY)
                    .setSkipNateProcessing(true)
                    .setStreamMode(true)
                    .setFieldTypeMap(COMP_TXN_FIELD_MAP)
                    .setFilterCriteria(new Document("$and", Arrays.<Document> asList(
                            new Document("nwNateId", NateRecordType.LIVE_NATE_ID),
                            new Document(CT_NATE_CONTAINER_ID, nateId),
                            new Document(CT_STATE, CompensatingTransaction.State.QUEUED.toString()),
                            new Document(CT_LOCAL_RUN_ID, getLocalRunId()))))
                    .build()
                    .execute(conn)) {
                // Collects every queued row for the container in this run. The collection is
                // empty, not null, when none match.
                while (query.hasNext()) {
                    result.add(docToCompTxn(query.next()));
                }
            }
            return result;
        }
    }

    /**
     * Finds NATE containers with queued compensating transactions whose target execution time is
     * before a target time, filtered by the current zone.
     * @param ctx
     *   The NwContext to use for queries.
     * @param badContainers
     *   A set of container ids to skip in search.
     * @param targetTime
     *   The target time to find containers with an execution target time less than this time.
     * @param limit
     *   The maximum number of containers to get.
     * @return
     *   The containers selected.
     * @throws NwException
     */
    Collection<ContainerToProcess> findContainersByTargetTime(final NwContext ctx,
            final Set<String> badContainers, final ZonedDateTime targetTime, final int limit)
                    throws NwException {
        final Map<String, ContainerToProcess> result = new HashMap<>();
        try (
                final NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT);
                final NwDbQueryResultSet query =
                        new NwDbQueryStatementLowLevelBuilder(ctx, COMP_TXN_TABLE_ENTRY)
                        .setSkipNateProcessing(true)
                        .setStreamMode(true)
                        .setFieldTypeMap(COMP_TXN_FIELD_MAP)
                        .setFilterCriteria(new Document("$and",
                                Arrays.<Document> asList(
                                        new Document("nwNateId", NateRecordType.LIVE_NATE_ID),
                                        new Document(CT_STATE, CompensatingTransaction.State.QUEUED
                                                .toString()),
                                        new Document(CT_ZONE, ctx.getZone()),
                                        new Document(CT_TARGET_EXECUTE_TIME, new Document("$lt",
                                                NwDateUtils.toISODateTime(targetTime))),
                                        new Document(CT_LOCAL_RUN_ID, getLocalRunId()))))
                        .setSortOrder(Collections.singletonList(CT_TARGET_EXECUTE_TIME))
                        .build()
                        .execute(conn)) {
            // The limit counts distinct containers, not rows. For example, with a limit of 2 and
            // rows due for containers A, A, B, C, the result is A and B.
            while (query.hasNext() && result.size() < limit) {
                final CompensatingTransaction compTxn = docToCompTxn(query.next());
                final String containerId = compTxn.getContainerId();

                // check if we have visited this container, if this container is marked bad,
                // or if it has previously failed compensating transactions (in which case
                // subsequent compensating transactions should not be processed)
                if (!result.containsKey(containerId) && !badContainers.contains(containerId)
                        && !checkForFailedCompTxn(ctx, containerId)) {
                    result.put(compTxn.getContainerId(),
                            new ContainerToProcess(compTxn.getTenant(),
                                    compTxn.getZone(),
                                    compTxn.getUser(),
                                    compTxn.getContainerId()));
                }
            }
        }
        // The values come from a HashMap, so the returned order does not follow the target-time
        // sort.
        return result.values();
    }


    /**
     * Marks the compensating transaction failed, using an uncached database connection that is
     * committed immediately.
     * @param ctx
     *   The NwContext.
     * @param compTxn
     *   The compensating transaction.
     * @throws NwException
     */
    void markTransactionFailed(final NwContext ctx, final CompensatingTransaction compTxn)
            throws NwException {
        compTxn.setState(CompensatingTransaction.State.FAILED);
        final Document updateDoc = new Document();
        updateDoc.put(CT_STATE, CompensatingTransaction.State.FAILED.toString());
        updateDoc.put(CT_ERRORS, compTxn.getErrors());

        // A separate uncached connection is committed right away. The FAILED state and its errors
        // therefore persist even if the caller's own connection is later rolled back.
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(ctx, BdmType.TENANT)) {
            new NwDbUpdateStatementLowLevelBuilder(ctx, COMP_TXN_TABLE_ENTRY, updateDoc)
                    .setSkipNateProcessing(true)
                    .setSkipTenancy(true)
                    .setNwIdFilterCriteria(compTxn.getNwId())
                    .build()
                    .execute(conn);
            conn.commit();
        }
    }

    /**
     * Marks the compensating transaction completed using the current database connection.
     * @param ctx
     *   The NwContext.
     * @param compTxn
     *   The compensating transaction.
     * @throws NwException
     */
    void markTransactionCompleted(final NwContext ctx, final CompensatingTransaction compTxn)
            throws NwException {
        compTxn.setState(CompensatingTransaction.State.COMPLETED);
        // This uses the caller's connection and does not commit, so the COMPLETED state is kept or
        // lost together with the caller's work.
        final NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT);

        new NwDbUpdateStatementLowLevelBuilder(ctx, COMP_TXN_TABLE_ENTRY,
                new Document(CT_STATE, CompensatingTransaction.State.COMPLETED.toString()))
                .setSkipNateProcessing(true)
                .setSkipTenancy(true)
                .setNwIdFilterCriteria(compTxn.getNwId())
                .build()
                .execute(conn);
    }

    /**
     * Marks the compensating transaction canceled using the current database connection.
     * @param ctx
     *   The NwContext.
     * @param compTxn
     *   The compensating transaction.
     * @throws NwException
     */
    void markTransactionCanceled(final NwContext ctx, final CompensatingTransaction compTxn)
            throws NwException {
        compTxn.setState(CompensatingTransaction.State.CANCELED);
        // This uses the caller's connection without committing, so the cancel takes effect only
        // when the caller's work commits.
        final NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT);
        new NwDbUpdateStatementLowLevelBuilder(ctx, COMP_TXN_TABLE_ENTRY,
                new Document(CT_STATE, CompensatingTransaction.State.CANCELED.toString()))
                .setSkipNateProcessing(true)
                .setSkipTenancy(true)
                .setNwIdFilterCriteria(compTxn.getNwId())
                .build()
                .execute(conn);
    }

    /**
     * Resets the target execution time of all queued compensating transactions of a NATE
     * container to the current time plus their time out interval.
     * @param ctx
     *   The NwContext.
     * @param nateId
     *   The NATE container id.
     * @throws NwException
     */
    void resetTargetTimes(final NwContext ctx, final String nateId)
            throws NwException {
        final Collection<CompensatingTransaction> compTxns = findQueuedByNateId(ctx, nateId);
        final ZonedDateTime now = ZonedDateTime.now();

        final NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT);
        for (CompensatingTransaction compTxn : compTxns) {
            // All rows share the same "now", but each adds its own stored interval. Intervals of
            // 60 and 300 at 09:00 give 09:01 and 09:05.
            final ZonedDateTime newTarget = now.plusSeconds(compTxn.getTimeoutInterval());

            new NwDbUpdateStatementLowLevelBuilder(ctx, COMP_TXN_TABLE_ENTRY,
                    new Document(CT_TARGET_EXECUTE_TIME,
                            NwDateUtils.toISODateTimeMicro(newTarget)))
            .setSkipNateProcessing(true)
            .setSkipTenancy(true)
            .setNwIdFilterCriteria(compTxn.getNwId())
            .build()
            .execute(conn);
        }
    }

    /**
     * Sets the target execution time of all queued compensating transactions of a NATE container
     * to the current time and their time out interval to zero.
     * @param ctx
     *   The NwContext.
     * @param nateId
     *   The NATE container id.
     * @throws NwException
     */
    void resetTargetTimeForNow(final NwContext ctx, final String nateId)
            throws NwException {
        final Collection<CompensatingTransaction> compTxns = findQueuedByNateId(ctx, nateId);
        final Document updateDoc = new Document();
        // One update document is built once and reused for every row of the container.
        final String now = NwDateUtils.toISODateTimeMicro(ZonedDateTime.now());
        updateDoc.put(CT_TARGET_EXECUTE_TIME, now);
        // The interval is zeroed along with the target, so a later reset of target times keeps
        // these rows due immediately.
        updateDoc.put(CT_TIMEOUT_INTERVAL, 0);

        final NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT);
        for (CompensatingTransaction compTxn : compTxns) {
            new NwDbUpdateStatementLowLevelBuilder(ctx, COMP_TXN_TABLE_ENTRY, updateDoc)
            .setSkipNateProcessing(true)
            .setSkipTenancy(true)
            .setNwIdFilterCriteria(compTxn.getNwId())
            .build()
            .execute(conn);
        }
    }

    /**
     * Marks all queued compensating transactions of a NATE container as canceled.
     * @param ctx
     *   The NwContext.
     * @param nateId
     *   The NATE container id.
     * @throws NwException
     */
    void cancelByNateId(final NwContext ctx, final String nateId)
            throws NwException {
        final Collection<CompensatingTransaction> compTxns = findQueuedByNateId(ctx, nateId);
        for (CompensatingTransaction compTxn : compTxns) {
            // Each row is canceled on the caller's connection, one update per row.
            markTransactionCanceled(ctx, compTxn);
        }
    }

    /**
     * resubmits a failed compensating transaction so it can be processed again.
     * @param ctx
     *   The NwContext for this executing logic block.
     * @param compTxn
     *   The compensating transaction to resubmit. Only its id is used; its other fields are not
     *   written to the database.
     * @throws NwException
     */
    void resubmitTransaction(final NwContext ctx, final CompensatingTransaction compTxn)
            throws NwException {
        final CompensatingTransaction txnToUpdate = findByNwId(ctx, compTxn.getNwId());
        // Only a FAILED row can be resubmitted; any other state raises an error. Resubmitting sets
        // the row back to QUEUED and leaves its target time unchanged.
        if (txnToUpdate.getState() == CompensatingTransaction.State.FAILED) {
            try (NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT)) {
                new NwDbUpdateStatementLowLevelBuilder(ctx, COMP_TXN_TABLE_ENTRY,
                        new Document(CT_STATE, CompensatingTransaction.State.QUEUED.toString()))
                    .setSkipNateProcessing(true)
                    .setSkipTenancy(true)
                    .setNwIdFilterCriteria(compTxn.getNwId())
                    .build()
                    .execute(conn);
            }
        }
        else {
            throw new NwSysNateException(NwSysNateException.ErrorCode.TRANSACTION_RESUBMISSION);
        }
    }

    /**
     * Remove all compensating transactions which have been completed or canceled for longer than
     * the specified number of seconds
     * @param ctx
     *   The NwContext to use for queries.
     * @param timeoutInterval
     *   The retention period given in seconds
     */
    void purgeCompletedTransactions(final NwContext ctx, long timeoutInterval)
            throws NwException {
        final List<String> states = Arrays.asList(CompensatingTransaction.State.CANCELED.toString(),
                CompensatingTransaction.State.COMPLETED.toString());
        // The cutoff is now minus the retention period. With 86400, only CANCELED or COMPLETED
        // rows last modified more than a day ago are deleted, and only those of the current run.
        final Timestamp purgeTime = NwDateUtils.toSQLDateTime(
                ZonedDateTime.now().minusSeconds(timeoutInterval));
        final Document filterDoc =
                new Document("$and", Arrays.<Document> asList(
                        new Document(CT_STATE, new Document("$in", states)),
                        new Document("nwLastModifiedDate", new Document("$lt", purgeTime)),
                        new Document(CT_LOCAL_RUN_ID, getLocalRunId())));

        try (NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT)) {
            final NwDbDeleteResult delete = new NwDbDeleteStatementLowLevelBuilder(ctx,
                    COMP_TXN_TABLE_ENTRY)
                    .setSkipNateProcessing(true)
                    .setSkipTenancy(true)
                    .setFilterCriteriaAndFieldTypeMap(filterDoc, COMP_TXN_FIELD_MAP)
                    .build()
                    .execute(conn);
            final long deleteCount = delete.getNumberOfRecordsDeleted();
            // A message is logged only when at least one row was deleted.
            if (deleteCount > 0) {
                NwServerLogger.debug(() -> String.format(
                        "%d compensating transactions were purged", deleteCount));
            }
        }
    }

    /**
     * Check if a NATE container has failed compensating transactions. If a NATE container
     * has failed compensating transactions, compensating transactions must not be processed
     * for this NATE container.
     * @param ctx
     *   The NwContext for this executing logic block.
     * @param nateId
     *   The NATE container id to search.
     * @return
     *   True if failed compensating transactions exist.
     * @throws NwException
     */
    private static boolean checkForFailedCompTxn(final NwContext ctx, final String nateId)
            throws NwException {
        try (final NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT);
                NwDbQueryResultSet query =
                        new NwDbQueryStatementLowLevelBuilder(ctx, COMP_TXN_TABLE_ENTRY)
                        .setSkipNateProcessing(true)
                        .setStreamMode(true)
                        .setFieldTypeMap(COMP_TXN_FIELD_MAP)
                        .setFilterCriteria(new Document("$and",
                                Arrays.<Document> asList(
                                        new Document("nwNateId", NateRecordType.LIVE_NATE_ID),
                                        new Document(CT_NATE_CONTAINER_ID, nateId),
                                        new Document(CT_STATE,
                                                CompensatingTransaction.State.FAILED.toString()),
                                        new Document(CT_LOCAL_RUN_ID, getLocalRunId()))))
                        .build()
                        .execute(conn)) {
            // Only the existence of a row matters; no rows are read.
            final boolean result = query.hasNext();
            NwServerLogger.trace(() ->
                    String.format("NATE container %s %s have failed compensating transactions",
                            nateId, result ? "does" : "does not"));
            return result;
        }
    }

    /**
     * Parameter validation check when queueing a compensating transaction. The following are
     * validated:
     * <ul>
     *   <li>
     *     The logic block call stack is available and not empty.
     *   </li>
     *   <li>
     *     At least one parent transaction has container id that corresponds to a data record: the
     *     NATE container id.
     *   </li>
     *   <li>
     *     The table being modified is non-header detail.
     *   </li>
     * </ul>
     * @param ctx
     *   The NwContext for the executing logic block.
     * @param compTxn
     *   The compensating transaction.
     * @throws NwException
     */
    private static void validateQueueTransaction(final NwContext ctx,
            final CompensatingTransaction compTxn)
            throws NwException {
        final LogicBlockCallStack lbCallStack = ctx.getLBContext().getLogicBlockCallStack();

        // A missing or empty call stack is rejected before any other check.
        if (null != lbCallStack && !lbCallStack.isEmpty()) {
            boolean valid = false;
            ListIterator<LogicBlockCallStack.StackEntry> iter = lbCallStack.getStack().listIterator();
            while (iter.hasNext()) {
                final LogicBlockCallStack.StackEntry entry = iter.next();
                // A new-transaction entry marks a boundary, and the entry right after it is the
                // candidate owner. The second next() consumes that entry, so it is not also tested
                // as a boundary itself.
                if (entry.isNewTxn() && iter.hasNext()) {
                    final LogicBlockCallStack.StackEntry nextEntry = iter.next();
                    // A candidate whose NATE id is the LIVE id is not a data record, and the
                    // search moves on to the next boundary.
                    if (!nextEntry.getNateId().equals(NateRecordType.LIVE_NATE_ID)) {
                        valid = true;
                        break;
                    }
                }
            }

            if (!valid) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.NO_PARENT_CONTAINER);
            }

            final BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(ctx, compTxn.getTable());
            // Header-detail tables are rejected, so only tables without that flag can have
            // compensating transactions queued.
            if (tableBdm.getHeaderDetail()) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.UNSUPPORTED_TABLE_TRANSACTION,
                        compTxn.getTable());
            }
        }
        else {
            throw new NwSysNateException(NwSysNateException.ErrorCode.LB_STACK_UNAVAILABLE);
        }
    }

    /**
     * Gets the parent transaction NATE id: the first entry following a new-transaction entry on
     * the logic block call stack whose NATE id is not the LIVE_NATE_ID. This is the NATE container
     * that owns this compensating transaction.
     * @param ctx
     *   The NwContext for this executing logic block.
     * @return
     *   The parent NATE container id.
     * @throws NwException
     */
    private static String getParentLbNateId(final NwContext ctx) throws NwException {
        String result = null;
        final LogicBlockCallStack lbCallStack = ctx.getLBContext().getLogicBlockCallStack();

        ListIterator<LogicBlockCallStack.StackEntry> iter = lbCallStack.getStack().listIterator();
        while (iter.hasNext()) {
            final LogicBlockCallStack.StackEntry entry = iter.next();
            // This uses the same search as the validation: the first non-LIVE entry after a
            // new-transaction entry wins. If no such entry exists, an error is raised instead of
            // returning null.
            if (entry.isNewTxn() && iter.hasNext()) {
                final LogicBlockCallStack.StackEntry nextEntry = iter.next();
                if (!nextEntry.getNateId().equals(NateRecordType.LIVE_NATE_ID)) {
                    result = nextEntry.getNateId();
                    break;
                }
            }
        }

        if (result == null) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.NO_PARENT_CONTAINER);
        }
        return result;
    }

    /**
     * Converts an NwDb compensating transaction record to a CompensatingTransaction container.
     * @param dataDoc
     *   The NwDbDocument container compensating transaction data.
     * @return
     *   The corresponding CompensatingTransaction container.
     * @throws NwSysDataUtilsException
     */
    static CompensatingTransaction docToCompTxn(final Document dataDoc)
            throws NwSysDataUtilsException {
        return NwDataUtils.documentToObject(CompensatingTransaction.class, dataDoc);
    }

    /**
     * Updates a compensating transaction in the database.
     * @param ctx
     *   The NwContext for this executing logic block.
     * @param compTxn
     *   The compensating transaction to update.
     * @throws NwException
     */
    private static void updateTransaction(final NwContext ctx,
            final CompensatingTransaction compTxn)
                    throws NwException {
        final NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT);
        // Patch mode is off, so the whole document built from the object is written for this nwId,
        // not just the changed fields.
        new NwDbUpdateStatementLowLevelBuilder(ctx, COMP_TXN_TABLE_ENTRY,
                NwDataUtils.objectToDocument(compTxn))
                .setSkipNateProcessing(true)
                .setNwIdFilterCriteria(compTxn.getNwId())
                .setPatchMode(false)
                .build()
                .execute(conn);
    }


    /**
     * Gets the local run id. This is used to differentiate compensating transactions when run
     * locally or in test mode. For all other run scenarios, id "Live" is returned.
     * @return
     *   The local run id.
     */
    private static String getLocalRunId() {
        final String localRunId;
        // Test mode takes precedence over local generation. Only when neither applies do rows
        // carry the shared "Live" run id.
        if (ConfigProperties.getIsTest()) {
            localRunId = ConfigProperties.getTestId();
        }
        else if (ConfigProperties.getGenLocal()) {
            localRunId = ConfigProperties.getGenLocalId();
        }
        else {
            localRunId = "Live";
        }
        return localRunId;
    }

    /**
     * Container to hold data for a NATE container to be processed.
     */
    static class ContainerToProcess {
        private final String tenantId;
        private final String zone;
        private final String userId;
        private final String nateId;

        ContainerToProcess(final String tenantId, final String zone, final String userId,
                final String nateId) {
            this.tenantId = tenantId;
            this.zone = zone;
            this.userId = userId;
            this.nateId = nateId;
        }

        public String getTenantId() {
            return this.tenantId;
        }

        public String getZone() {
            return this.zone;
        }

        public String getUserId() {
            return this.userId;
        }

        public String getNateId() {
            return this.nateId;
        }
    }
}
