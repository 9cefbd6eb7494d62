/*
 * Keys cache entries by zone, tenant and Cube name. The zone is taken from the context, and the
 * tenant comes from the context or from an explicit name. All three key fields are final; only the
 * transient context changes, and prepare sets it to null. equals and hashCode use just the three
 * strings, so keys for the same cube match whether or not they still hold a context.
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

public class CubeMultiTypeImpactCacheKey implements Serializable, NextworldCacheKey {

    /**
     * Excluded from serialization and equality.
     */
    private transient NwContext nwContext;

    private final String zone;

    private final String tenant;

    private final String cubeName;

    public CubeMultiTypeImpactCacheKey(@NonNull NwContext nwContext,
                                       @NonNull String cubeName) {
        // Defaults the tenant to the context's; getTenant is called before the context check, so a
        // null context fails in that call.
        this(nwContext, cubeName, nwContext.getTenant());
    }

    public CubeMultiTypeImpactCacheKey(@NonNull NwContext nwContext,
                                       @NonNull String cubeName,
                                       @NonNull String tenantName) {
        NwDebugUtils.requireNonEmpty(nwContext, "A Cube Impact Cache Key must be provided a context.");

        this.nwContext = nwContext;
        // The zone is stored before the remaining checks so their messages can name it.
        this.zone = nwContext.getZone();

        // When the tenant is missing for zone z1 and cube Sales, the message ends with "(Zone: z1,
        // Cube: Sales)".
        NwDebugUtils.requireNonEmpty(tenantName, String.format(
            "A Cube Impact Cache Key must be provided a tenant. (Zone: %s, Cube: %s)",
            this.zone, cubeName));
        NwDebugUtils.requireNonEmpty(cubeName, String.format(
            "A Cube Impact Cache Key must be provided a cube's name. (Zone: %s, Tenant: %s)",
            this.zone, tenantName
        ));

        this.tenant = tenantName;
        this.cubeName = cubeName;
    }

    public @Nullable NwContext getNwContext() { return this.nwContext; }

    public @NonNull String getZone() { return this.zone; }

    public @NonNull String getTenant() { return this.tenant; }

    public @NonNull String getCubeName() { return this.cubeName; }


    /**
     * Clears the context; the final key fields are unaffected.
     */
    public void prepare() { this.nwContext = null; }


    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        CubeMultiTypeImpactCacheKey that = (CubeMultiTypeImpactCacheKey) other;
        return StringUtils.equals(this.getZone(), that.getZone())
            && StringUtils.equals(this.getTenant(), that.getTenant())
            && StringUtils.equals(this.getCubeName(), that.getCubeName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getZone(),
                            this.getTenant(),
                            this.getCubeName());
    }

    @Override
    public String toString() {
        return String.format("%s (zone = %s, tenant = %s, table = %s)",
                             this.getClass().getCanonicalName(),
                             this.getZone(),
                             this.getTenant(),
                             this.getCubeName());
    }
}
