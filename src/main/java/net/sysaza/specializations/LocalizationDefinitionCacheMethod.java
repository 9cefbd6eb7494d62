/*
 * Reacts to LOCALIZATION_DEF cache messages by evicting the named localization entry and then
 * clearing the specialization caches that depend on it. When both tenant and zone are known, only
 * that tenant and zone's specialization entries are dropped; otherwise the whole specialization
 * cache is emptied.
 */
package net.sysaza.specializations;

import java.util.Set;

import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;

public class LocalizationDefinitionCacheMethod implements CacheMethod {

    /**
     * The only message type this handler subscribes to; the set is immutable.
     */
    private static final Set<CacheMessageType> CACHE_MESSAGES_TYPES =
        Set.of(CacheMessageType.LOCALIZATION_DEF);

    @Override
    public Set<CacheMessageType> getTypes() {
        return CACHE_MESSAGES_TYPES;
    }

    @Override
    public void execute(CacheMessage cacheMessage) {
        // Runs before the branch below, so the single localization entry is evicted even when
        // tenant or zone is missing. The key matches the cache key built from tenant, name and
        // core schema key.
        LocalizationDefinitionImpl.clear(
            cacheMessage.getTenant(),
            cacheMessage.getKey(),
            cacheMessage.getCoreSchemaCacheKey());

        // isAnyEmpty is true if either value is null or empty, for example tenant "t1" with a null
        // zone, which falls back to clearing every specialization entry.
        if (StringUtils.isAnyEmpty(cacheMessage.getTenant(), cacheMessage.getZone())) {
            NwServerLogger.warning(() -> String.format("Unable to clear Specializations cache by tenant and zone - clearing the whole cache. Tenant: %s", cacheMessage.getTenant()));
            SpecializationCacheManager.getInstance().clearAll();
        } else {
            NwServerLogger.trace(() -> String.format("Clearing the Specializations cache by tenant %s and zone %s", cacheMessage.getTenant(), cacheMessage.getZone()));
            SpecializationCacheManager.getInstance().clearByTenantAndZone(cacheMessage.getTenant(), cacheMessage.getZone());
        }
    }

    /**
     * The clearSys flag is not read; both caches are always emptied in full.
     */
    @Override
    public void clearAll(boolean clearSys) {
        NwServerLogger.trace(() -> "ClearAll requested for LocalizationDefinitionCacheMethod.");
        // Clear this cache and then all the dependent Specializations caches as well.
        LocalizationDefinitionImpl.clearAll();

        SpecializationCacheManager.getInstance().clearAll();
    }

    /**
     *
     * @return always returns true.
     */
    @Override
    public boolean requiresSyncClearing() {
        return true;
    }

}
