/*
 * Cache message handler that clears the specialization header cache, either for one tenant-zone
 * key or entirely, through SpecializationCacheManager, which also clears dependent metadata
 * caches.
 */
package net.sysaza.specializations;

import java.util.Set;

import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is used to clear the Specialization cache.
 */
public class SpecializationCacheMethod implements CacheMethod
{
    public static final String TENANT_ZONE_KEY = "TenantZoneKey";

    @Override
    public Set<CacheMessageType> getTypes()
    {
        // Only SPECIALIZATION_HEADER messages are routed to this method.
        return Set.of(CacheMessageType.SPECIALIZATION_HEADER);
    }

    @Override
    public void execute(final CacheMessage cacheMessage)
    {
        NwServerLogger.debug(() -> String.format("SpecializationCacheMethod called, message=%s", cacheMessage));
        // The key must be in the combined tenant-zone form that clearByTenantZoneKey splits. An
        // empty or null key clears the whole cache instead, with a warning.
        String tenantZoneKey = cacheMessage.getKey();
        if(!StringUtils.isEmpty(tenantZoneKey))
        {
            SpecializationCacheManager.getInstance().clearByTenantZoneKey(tenantZoneKey);
        }
        else
        {
            NwServerLogger.warning(() -> "Specialization cache clear method called with empty tenantZoneKey, clearing all entries from cache");
            SpecializationCacheManager.getInstance().clearAll();
        }
    }

    /**
     * Ignores clearSys and always clears every entry, plus the related metadata caches.
     */
    @Override
    public void clearAll(boolean clearSys)
    {
        SpecializationCacheManager.getInstance().clearAll();
    }

    // The cache has to be cleared synchronously.
    @Override
    public boolean requiresSyncClearing()
    {
        return true;
    }
}
