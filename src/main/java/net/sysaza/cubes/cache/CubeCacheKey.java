/*
 * Identifies a cached Cube by zone, tenant and Cube name, and equality, hashing and the string
 * form use only those three strings. The two context-taking constructors chain into the
 * three-string one, which passes each value to NwDebugUtils.requireNonEmpty before storing it. The
 * zone comes from the context, and the tenant comes from the context or from an explicit name. The
 * context is kept only as a transient reference that prepare clears.
 */
package net.sysaza.cubes.cache;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.managedStructures.NextworldCacheKey;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDebugUtils;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Used as a key to access a Cube in the cache.
 */
public class CubeCacheKey implements Serializable, NextworldCacheKey {

    /**
     * Transient, so it is not serialized and is null after deserialization or after prepare.
     */
    private transient NwContext nwCtx;

    private String zone;

    private String tenant;

    private String cubeName;

    public CubeCacheKey(@NonNull NwContext nwCtx, @NonNull String cubeName) {
        this(nwCtx, cubeName, nwCtx.getTenant());
    }

    /**
     * Java requires this(...) to run first, so the three strings are checked before the context
     * check below, and nwCtx.getZone() is read before that check runs.
     */
    public CubeCacheKey(@NonNull NwContext nwCtx, @NonNull String cubeName, @NonNull String tenantName) {
        this(cubeName, nwCtx.getZone(), tenantName);

        NwDebugUtils.requireNonEmpty(nwCtx, "A Cube Cache Key must be provided a Context.");

        this.nwCtx = nwCtx;
    }

    public CubeCacheKey(@NonNull String cubeName, @NonNull String zoneName, @NonNull String tenantName) {
        NwDebugUtils.requireNonEmpty(cubeName, "A Cube Cache Key must be provided a Cube's name.");
        NwDebugUtils.requireNonEmpty(zoneName, "A Cube Cache Key must be provided a Zone.");
        NwDebugUtils.requireNonEmpty(tenantName, "A Cube Cache Key must be provided a Tenant.");

        this.cubeName = cubeName;
        this.zone = zoneName;
        this.tenant = tenantName;
    }

    public @Nullable NwContext getNwContext() { return this.nwCtx; }

    public @NonNull String getZone() { return this.zone; }

    public @NonNull String getTenant() { return this.tenant; }

    public @NonNull String getCubeName() { return this.cubeName; }


    /**
     * Drops the context so the key holds only its three strings; equality and hashing are
     * unaffected because they never read the context.
     */
    public void prepare() { this.nwCtx = null; }


    /**
     * getClass rather than instanceof, so a subclass never equals this type. For example, two keys
     * for zone z1, tenant t1, cube Sales are equal even if only one still holds a context.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        CubeCacheKey key = (CubeCacheKey) other;
        return StringUtils.equals(this.zone, key.zone)
            && StringUtils.equals(this.tenant, key.tenant)
            && StringUtils.equals(this.cubeName, key.cubeName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.zone,
                            this.tenant,
                            this.cubeName);
    }

    @Override
    public String toString() {
        return String.format("%s (zone = %s, tenant = %s, cube = %s)",
                             this.getClass().getCanonicalName(),
                             this.zone,
                             this.tenant,
                             this.cubeName);
    }
}
