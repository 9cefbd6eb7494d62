/*
 * Keys cache entries by zone, tenant and table name. The zone is read from the context, and the
 * tenant comes from the context or from an explicit name. The three key fields are final, and only
 * the transient context can be cleared, through prepare. Equality and hashing use just the three
 * strings, so a key looked up with a context matches one stored after prepare.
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

public class CubeMutationImpactCacheKey implements Serializable, NextworldCacheKey {

    /**
     * Not serialized and never compared; null after prepare or deserialization.
     */
    private transient NwContext nwContext;

    private final String zone;

    private final String tenant;

    private final String tableName;

    public CubeMutationImpactCacheKey(@NonNull NwContext nwContext,
                                      @NonNull String tableName) {
        // The tenant defaults to the context's; getTenant is read before the context check, so a
        // null context throws there.
        this(nwContext, tableName, nwContext.getTenant());
    }

    public CubeMutationImpactCacheKey(@NonNull NwContext nwContext,
                                      @NonNull String tableName,
                                      @NonNull String tenantName) {
        NwDebugUtils.requireNonEmpty(nwContext, "A Cube Impact Cache Key must be provided a context.");

        this.nwContext = nwContext;
        // The zone is set first so the validation messages below can include it.
        this.zone = nwContext.getZone();

        // For table Orders in zone z1 with no tenant, the message ends with "(Zone: z1, Table:
        // Orders)".
        NwDebugUtils.requireNonEmpty(tenantName, String.format(
            "A Cube Impact Cache Key must be provided a tenant. (Zone: %s, Table: %s)",
            this.zone, tableName));
        NwDebugUtils.requireNonEmpty(tableName, String.format(
            "A Cube Impact Cache Key must be provided a table's name. (Zone: %s, Tenant: %s)",
            this.zone, tenantName
        ));

        this.tenant = tenantName;
        this.tableName = tableName;
    }

    public @Nullable NwContext getNwContext() { return this.nwContext; }

    public @NonNull String getZone() { return this.zone; }

    public @NonNull String getTenant() { return this.tenant; }

    public @NonNull String getTableName() { return this.tableName; }


    /**
     * Drops the context; the key's identity is unchanged.
     */
    public void prepare() { this.nwContext = null; }


    /**
     * getClass excludes subclasses; the three strings are compared null-safely via
     * StringUtils.equals.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        CubeMutationImpactCacheKey that = (CubeMutationImpactCacheKey) other;
        return StringUtils.equals(this.getZone(), that.getZone())
            && StringUtils.equals(this.getTenant(), that.getTenant())
            && StringUtils.equals(this.getTableName(), that.getTableName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getZone(),
                            this.getTenant(),
                            this.getTableName());
    }

    @Override
    public String toString() {
        return String.format("%s (zone = %s, tenant = %s, table = %s)",
                             this.getClass().getCanonicalName(),
                             this.getZone(),
                             this.getTenant(),
                             this.getTableName());
    }
}
