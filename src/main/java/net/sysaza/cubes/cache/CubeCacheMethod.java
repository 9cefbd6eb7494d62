/*
 * Hooks Cube cache invalidation into cache message handling. It claims only CUBES messages, purges
 * the entry named by a message's key, zone and tenant, and on clear-all purges everything whatever
 * clearSys says.
 */
package net.sysaza.cubes.cache;

import java.util.Set;

import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;

/**
 * Registers the Cube Manager as a Cache Invalidation Method.
 */
public class CubeCacheMethod implements CacheMethod {

    @Override
    public Set<CacheMessageType> getTypes() { return Set.of(CacheMessageType.CUBES); }

    @Override
    public void execute(CacheMessage cm) {
        CubeCacheManager.purge(cm.getKey(), cm.getZone(), cm.getTenant());
    }

    @Override
    public void clearAll(boolean clearSys) { CubeCacheManager.purge(); }

    @Override
    public boolean requiresSyncClearing() { return true; }
}
