/*
 * Keeps a per-context cache of NATE records during a commit and runs a few direct table operations
 * for container maintenance. createContainerCommitCache stores a size-bounded map under the
 * context property "NateCommitRecordCache" and registers a NateCommitDataChangeListener that fills
 * it. The caller must keep the returned listener and later pass it to cleanUpContainerCommitCache,
 * which removes both the map and the listener. The lookup, add and remove helpers read that same
 * property and do nothing when it is absent. isTestTenant and the compensating-transaction helpers
 * query or change tables with NATE processing and tenancy filtering both skipped.
 */
package net.sysaza.dataaccess.nate;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Holds only static helpers; the private constructor stops instances being made.
 */
class NateContainerUtils {
    private NateContainerUtils() {
    }

    /**
     * Returns the registered listener, which is the handle cleanUpContainerCommitCache needs; a
     * second call on the same context replaces the stored map with a new empty one.
     */
    static NateCommitDataChangeListener createContainerCommitCache(NwContext nwCtx) {
        // The capacity comes from the "NateCommitCacheLimit" setting and is 100 when that setting
        // is not given.
        @SuppressWarnings("null")
        final int cacheCapacity = ConfigProperties.getProperty(Integer.class, "NateCommitCacheLimit", 100);
        // The map keeps insertion order, and removeEldestEntry runs after each put, so the oldest
        // entry is dropped once the size passes the capacity. With a capacity of 100, putting a
        // 101st distinct nwId evicts the first one. Putting an existing key again does not move
        // it, so an often-updated record can still be the first one evicted.
        LinkedHashMap<String, NateRecord> recCache = new LinkedHashMap<>() {
            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry<String, NateRecord> eldest) {
                return size() > cacheCapacity;
            }
        };
        // The map must be stored before the listener is registered, because
        // NateCommitDataChangeListener.addEntryToCache puts into this property without checking it
        // for null.
        nwCtx.setProperty("NateCommitRecordCache", recCache);
        NwServerLogger.trace(() -> "Initializing NATE commit cache for container " + nwCtx.getNateId() + ". Capacity: " + cacheCapacity);
        return registerCommitCacheListener(nwCtx);
    }

    /**
     * Passing a null listener is accepted; only the cache property is then removed.
     */
    static void cleanUpContainerCommitCache(NwContext nwCtx, NateCommitDataChangeListener listener) {
        nwCtx.removeProperty("NateCommitRecordCache");
        NwServerLogger.trace(() -> "Removing NATE commit cache from the context.");
        removeCommitCacheListener(nwCtx, listener);
    }

    private static NateCommitDataChangeListener registerCommitCacheListener(NwContext nwCtx) {
        NateCommitDataChangeListener listener = new NateCommitDataChangeListener();
        NateServiceImpl.getService().addDataChangeListener(nwCtx, listener);
        return listener;
    }

    private static void removeCommitCacheListener(NwContext nwCtx, NateCommitDataChangeListener listener) {
        // A null listener means nothing was registered, so there is nothing to remove from the
        // service.
        if (listener != null) {
            NateServiceImpl.getService().removeDataChangeListener(nwCtx, listener);
        }
    }

    /**
     * Check if the commit cache in this context contains a record with the given nwId
     * 
     * @param nwCtx
     * @param nwId
     * @return Data Document representation of the record in the commit cache or an empty document that can be used to prevent a null pointer exception
     */
    static Document checkForRecordInCache(NwContext nwCtx, String nwId) {
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, NateRecord> commitCache = nwCtx.getProperty(LinkedHashMap.class, "NateCommitRecordCache");
        // A missing cache and a missing nwId both fall through to an empty Document, so callers
        // can read fields from the result without checking for null.
        if (commitCache != null && commitCache.containsKey(nwId)) {
            return commitCache.get(nwId).getDataDocument();
        }
        return new Document();
    }

    static void addRecordToCache(NwContext nwCtx, NateRecord nateRec) {
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, NateRecord> commitCache = nwCtx.getProperty(LinkedHashMap.class, "NateCommitRecordCache");
        // Unlike the listener path, this helper ignores records when no cache has been set up for
        // the context.
        if (commitCache != null) {
            // Deleted records are passed through checkForDeletedRec first, the same step the
            // listener uses.
            commitCache.put(nateRec.getNwId(), checkForDeletedRec(nateRec));
        }
    }

    static void removeRecordFromCache(NwContext nwCtx, String nwId) {
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, NateRecord> commitCache = nwCtx.getProperty(LinkedHashMap.class, "NateCommitRecordCache");
        if (commitCache != null) {
            commitCache.remove(nwId);
        }
    }

    static NateRecord checkForDeletedRec(NateRecord record) {
        // Only DELETED records whose document lacks the nwObscuredData key get a new obscured
        // copy; the table, nwId, base version, disposition, UI hints and error messages are
        // carried over unchanged.
        if (record.getDisposition() == NateDisposition.DELETED && !record.getDataDocument().containsKey("nwObscuredData")) {
            Document obscuredDoc = NateUtils.obscureDataDocument(record.getDataDocument());
            return new NateRecord.Builder().table(record.getTable()).dataDocument(obscuredDoc).nwId(record.getNwId()).baseVersion(record.getBaseVersion()).disposition(record.getDisposition()).uiHints(record.getUIHints())
                    .errorMessages(record.getErrorMessages()).build();
        } else {
            // Every other record is returned as the same instance, not as a copy.
            return record;
        }
    }

    /**
     * Does this tenant exist only for testing and is it undergoing destruction?
     * 
     * @param nwCtx
     * @return true if this is a test tenant that is either no longer registered or is being destroyed; false otherwise.
     * @throws NwException
     */
    static boolean isTestTenant(NwContext nwCtx) throws NwException {
        // A tenant that is not flagged as a test tenant returns false without any query being run.
        if (nwCtx.getTenantData().isTestTenant()) {
            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH)) {
                // The first query looks for the tenant's live row in znwTenants; paging is limited
                // to one row because only its existence is checked.
                try (NwDbQueryResultSet results = new NwDbQueryStatementLowLevelBuilder(nwCtx, new AbstractMap.SimpleEntry<>("znwTenants", BdmType.CLOUDAUTH)).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                        .setFilterCriteria(new Document("$and", List.of(new Document("nwTenantStripe", nwCtx.getBaseTenant()),
                                new Document("nwNateId", NateRecordType.LIVE_NATE_ID), new Document("TenantID", nwCtx.getTenant()))))
                        .setFieldTypeMap(Map.of("TenantID", NwDataFieldType.TEXT, "nwNateId", NwDataFieldType.ID, "nwTenantStripe", NwDataFieldType.TEXT))
                        .setSkipNateProcessing(true).setSkipTenancy(true).build().execute(conn)) {
                    // If a tenant row is found, a second query checks ServerTestSuiteRun for a row
                    // that names this tenant with status "Destroying", and the result is true only
                    // when such a row exists.
                    if (results.hasNext()) {
                        try (NwDbConnection conn2 = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDADMIN)) {
                            try (NwDbQueryResultSet results2 = new NwDbQueryStatementLowLevelBuilder(nwCtx, new AbstractMap.SimpleEntry<>("ServerTestSuiteRun", BdmType.CLOUDADMIN))
                                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                                    .setFilterCriteria(new Document("$and", List.of(new Document("nwTenantStripe", nwCtx.getBaseTenant()),
                                            new Document("nwNateId", NateRecordType.LIVE_NATE_ID), new Document("TestTenant", nwCtx.getTenant()),
                                            new Document("ServerTestStatus", "Destroying"))))
                                    .setFieldTypeMap(Map.of("nwNateId", NwDataFieldType.ID, "TestTenant", NwDataFieldType.TEXT, "ServerTestStatus",
                                            NwDataFieldType.TEXT, "nwTenantStripe", NwDataFieldType.TEXT))
                                    .setSkipNateProcessing(true).setSkipTenancy(true).build().execute(conn2)) {
                                return results2.hasNext();
                            }
                        }
                    } else {
                        // A test tenant with no registration row in znwTenants counts as being
                        // torn down.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Delete all Compensating Transactions associated with the given container id.
     * 
     * @param nwCtx
     * @param nateId
     * @throws NwException
     */
    static void deleteCompensatingTransactions(NwContext nwCtx, String nateId) throws NwException {
        // Runs on an uncached tenant connection and commits on it, so the deletion does not depend
        // on the caller's own connection being committed.
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
            NwDbDeleteResult delete = new NwDbDeleteStatementLowLevelBuilder(nwCtx, CompensatingTransactionServiceImpl.COMP_TXN_TABLE_ENTRY)
                    .setSkipNateProcessing(true).setSkipTenancy(true)
                    .setFilterCriteriaAndFieldTypeMap(new Document("CTNateContainerId", nateId), Map.of("CTNateContainerId", NwDataFieldType.ID))
                    .build().execute(conn);
            // The trace reports how many rows the delete removed; a count of zero means the
            // container had no compensating transactions.
            NwServerLogger.trace(() -> String.format("Deleted %s Compensating Transactions for Nate Container %s", delete.getNumberOfRecordsDeleted(), nateId));
            conn.commit();
        }
    }

    /**
     * Put all Compensating transactions associated with the given container in an error state.
     * 
     * @param nwCtx
     * @param nateId
     * @throws NwException
     */
    static void putCompensatingTransactionInErrorState(NwContext nwCtx, String nateId) throws NwException {
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
            // Every compensating transaction row whose CTNateContainerId matches is marked FAILED,
            // with a message stating that the container could not be found.
            Document updateDoc = new Document("CTState", CompensatingTransaction.State.FAILED.toString())
                    .append("CTErrors", new Document("ErrorDetails",
                            "Container " + nateId + " could not be found while trying to process the Compensating Transaction."));
            NwDbUpdateResult update = new NwDbUpdateStatementLowLevelBuilder(nwCtx, CompensatingTransactionServiceImpl.COMP_TXN_TABLE_ENTRY, updateDoc)
                    .setSkipTenancy(true).setSkipNateProcessing(true)
                    .setFilterCriteriaAndFieldMap(new Document("CTNateContainerId", nateId), Map.of("CTNateContainerId", NwDataFieldType.ID)).build().execute(conn);
            NwServerLogger.trace(() -> String.format("Updated %s Compensating Transactions to an error state for Nate Container %s.", update.getNumberOfRecordsUpdated(), nateId));
            // The update is committed before the connection is closed by try-with-resources, so
            // the FAILED state is saved even when the caller's work later rolls back.
            conn.commit();
        }
    }
}
