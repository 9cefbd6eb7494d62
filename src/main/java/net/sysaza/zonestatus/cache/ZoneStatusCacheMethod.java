package net.sysaza.zonestatus.cache;

import java.util.Set;

import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;

/**
 * The CacheMethod that executes cache-related commands on the destination (a server) when a cache message of
 * CacheMessageType ZONE_STATUS is received. This is defined by the getTypes() method for this cache type.
 */
public class ZoneStatusCacheMethod implements CacheMethod {

    public ZoneStatusCacheMethod() {
    }

    @Override
    public Set<CacheMessageType> getTypes() {
        // Only ZONE_STATUS messages reach this method, and execute ignores the message content
        // beyond that.
        return Set.of(CacheMessageType.ZONE_STATUS);
    }

    @Override
    public void execute(CacheMessage cacheMessage) {
        // The Cache Message Type in the Cache Message is unimportant.
        // If the cache exists, the cache must be purged at the destination of the CacheMessage
        ZoneStatusCacheManager.purge();
    }

    @Override
    public void clearAll(boolean clearSys) {
        ZoneStatusCacheManager.purge();
    }

    /**
     * Asks for the purge to be done synchronously on clear-all, so no stale statuses are served
     * right after a global clear.
     */
    @Override
    public boolean requiresSyncClearing() {
        return true;
    }

}
