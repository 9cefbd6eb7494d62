/*
 * Cache key that names a specialization header by tenant id and zone. The context is carried only
 * so the cache loader can read with it. Equality, hashing and the string form use tenant and zone
 * alone, so keys with different contexts hit the same entry.
 */
package net.sysaza.specializations;

import java.util.Objects;

import net.sysaza.managedStructures.NextworldCacheKey;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is a bean class that functions as a cache key for the
 * {@link SpecializationCacheManager}.
 */
class SpecializationCacheKey implements NextworldCacheKey
{
    /**
     * Not final because prepare clears it, and it may be null, as in keys built only for removal.
     */
    private NwContext ctx;
    private final String tenantId, zone;

    SpecializationCacheKey(final NwContext ctx, final String tenantId, final String zone)
    {
        this.ctx = ctx;
        this.tenantId = tenantId;
        this.zone = zone;
    }

    /**
     * Drops the context reference. The key still matches the same entry because ctx plays no part
     * in equality.
     */
    public void prepare()
    {
        ctx = null;
    }

    @Override
    public boolean equals(final Object other)
    {
        if(this == other) return true;
        if(other == null || getClass() != other.getClass()) return false;
        SpecializationCacheKey key = (SpecializationCacheKey) other;
        return StringUtils.equals(tenantId, key.tenantId) && StringUtils.equals(zone, key.zone);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(tenantId, zone);
    }

    @Override
    public String toString()
    {
        return String.format("%s (tenantId = %s, zone = %s)", this.getClass().getCanonicalName(), tenantId, zone);
    }

    public String getTenantId()
    {
        return tenantId;
    }

    public String getZone()
    {
        return zone;
    }

    public NwContext getCtx()
    {
        return ctx;
    }
}
