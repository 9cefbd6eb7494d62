package net.sysaza.dataaccess.nate;

import java.util.LinkedHashMap;
import java.util.Objects;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;

/**
 * Data change listener that mirrors every changed NATE record into the per-context commit cache
 * stored under "NateCommitRecordCache".
 */
public class NateCommitDataChangeListener implements DataChangeListener {
    /**
     * Package-private, so instances come only from NateContainerUtils.registerCommitCacheListener.
     */
    NateCommitDataChangeListener() {

    }

    /**
     * Notify the NATE commit cache that a NATE record was changed.
     *
     * @param nwCtx Commit Cache is saved in the context
     * @param type Type of change - update, insert, or delete
     * @param record NATE Record to be added to the cache; must not be null
     */

    @Override
    public void notify(NwContext nwCtx, DataChangeType type, NateRecord record) {
        Objects.requireNonNull(record, "NateRecord cannot be null to add it to the NATE commit cache.");
        addEntryToCache(nwCtx, record);
    }

    /**
     * Add or update a record in the commit cache for the supplied context. Deleted records are stored with obscured data.
     *
     * @param nwCtx
     * @param record NateRecord
     *
     */
    void addEntryToCache(NwContext nwCtx, NateRecord record) {
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, NateRecord> commitCache = nwCtx.getProperty(LinkedHashMap.class, "NateCommitRecordCache");
        // Unlike NateContainerUtils.addRecordToCache this does not check for a missing cache. It
        // requires createContainerCommitCache to have run on this context first, or put throws
        // NullPointerException.
        commitCache.put(record.getNwId(), NateContainerUtils.checkForDeletedRec(record));
        // The log prints the record passed in, not the obscured copy stored for a deleted record.
        NwServerLogger.trace(() -> "Updated NATE commit cache entry " + record.getNwId() + " with contents " + record.getDataDocument().toString());
    }

}
