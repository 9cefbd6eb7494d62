/*
 * Reacts only to LOOKUPS cache messages by passing the message's tenant, zone and key to
 * LookupProcessor.clearLookup; clearAll calls the same method with three nulls, and
 * requiresSyncClearing reports true.
 */
package net.sysaza.dataaccess;

import java.util.Set;

/**
 * Handles lookup cache invalidation when messages are received
 */
public class LookupCacheMethod implements CacheMethod {

    private static final Set<CacheMessageType> CACHE_MESSAGES_TYPES = Set.of(CacheMessageType.LOOKUPS);

    @Override
    public Set<CacheMessageType> getTypes() {
        return CACHE_MESSAGES_TYPES;
    }

    @Override
    public void execute(CacheMessage cacheMessage) {
        String tenant = cacheMessage.getTenant();
        String zone = cacheMessage.getZone();
        String lookup = cacheMessage.getKey();
        // A null tenant, zone or key in the message is passed through unchanged.
        LookupProcessor.clearLookup(tenant, zone, lookup);
    }

    @Override
    public void clearAll(boolean clearSys) {
        // Clears all lookups regardless of clearSys
        LookupProcessor.clearLookup(null, null, null);
    }

    @Override
    public boolean requiresSyncClearing() {
        return true;
    }
}
