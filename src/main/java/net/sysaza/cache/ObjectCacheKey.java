/*
 * Identifies a cache entry by value: equals and hashCode compare all four fields null-safely, so
 * keys built separately for the same context and key values find the same entry.
 */
package net.sysaza.cache;

import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Names a cached object: the tenant, zone and lifecycle it was read for, and the values of the
 * cache's key fields (multi-keys).
 */
public final class ObjectCacheKey {

    private final String tenantId;
    private final String zone;
    private final String lifecycle;
    /**
     * Map equality ignores entry order, so the LinkedHashMap order from ObjectCache does not
     * affect matching.
     */
    private final @Nullable Map<String, String> multiKeys;

    ObjectCacheKey(String tenantId, String zone, String lifecycle, @Nullable Map<String, String> multiKeys) {
        this.tenantId = tenantId;
        this.zone = zone;
        this.lifecycle = lifecycle;
        this.multiKeys = multiKeys;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getZone() {
        return zone;
    }

    public String getLifecycle() {
        return lifecycle;
    }

    public @Nullable Map<String, String> getMultiKeys() {
        return multiKeys;
    }

    /**
     * Any other type, or null, is unequal; the class is final, so no subclass can break symmetry.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ObjectCacheKey)) {
            return false;
        }
        final ObjectCacheKey key = (ObjectCacheKey) other;
        return Objects.equals(tenantId, key.tenantId) && Objects.equals(zone, key.zone)
                && Objects.equals(lifecycle, key.lifecycle) && Objects.equals(multiKeys, key.multiKeys);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, zone, lifecycle, multiKeys);
    }

    @Override
    public String toString() {
        // Text used in the cache's exception messages, for example tenant/zone/lifecycle/{A=1}.
        return tenantId + "/" + zone + "/" + lifecycle + "/" + multiKeys;
    }
}
