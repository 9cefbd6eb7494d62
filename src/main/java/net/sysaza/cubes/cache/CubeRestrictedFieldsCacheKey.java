/*
 * Keys cached restricted-field sets by zone, tenant, table and an optional state and state type.
 * The zone comes from the context, while the tenant is always passed explicitly as the second
 * argument, before the table. State values are trimmed, and null becomes empty. Equality, hashing
 * and toString use the five strings only, and prepare clears the transient context.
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

public class CubeRestrictedFieldsCacheKey implements Serializable, NextworldCacheKey {

    /**
     * Transient and ignored by equality, so it is only a convenience for callers holding the key.
     */
    private transient NwContext nwContext;

    private String zone;

    private String tenant;

    private String tableName;

    private String state;

    private String stateType;

    /**
     * Argument order is context, tenant, table, unlike the other keys here, where the tenant comes
     * last.
     */
    public CubeRestrictedFieldsCacheKey(@NonNull NwContext nwContext,
                                        @NonNull String tenantName,
                                        @NonNull String tableName,
                                        @Nullable String state,
                                        @Nullable String stateType) {
        // Context, tenant and table are checked; state and stateType may be null.
        NwDebugUtils.requireNonEmpty(nwContext, "A Context must be provided.");
        NwDebugUtils.requireNonEmpty(tenantName, "A Tenant must be provided.");
        NwDebugUtils.requireNonEmpty(tableName, "A Table must be provided.");

        this.nwContext = nwContext;
        // There is no zone parameter; the key always uses the context's zone.
        this.zone = nwContext.getZone();
        this.tenant = tenantName;
        this.tableName = tableName;
        // Null or blank values become "", so a lookup with no state equals one with an empty
        // state; " Draft " is stored as "Draft".
        this.state = StringUtils.trimToEmpty(state);
        this.stateType = StringUtils.trimToEmpty(stateType);
    }

    public @Nullable NwContext getNwContext() { return this.nwContext; }

    public @NonNull String getZone() { return this.zone; }

    public @NonNull String getTenant() { return this.tenant; }

    public @NonNull String getTableName() { return this.tableName; }

    public @NonNull String getState() { return this.state; }

    public @NonNull String getStateType() { return this.stateType; }


    /**
     * Clears the context so only the five strings remain; getNwContext then returns null.
     */
    public void prepare() { this.nwContext = null; }


    /**
     * Matches only the same class with equal zone, tenant, table, state and state type.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        CubeRestrictedFieldsCacheKey that = (CubeRestrictedFieldsCacheKey) other;
        return StringUtils.equals(this.zone, that.zone)
            && StringUtils.equals(this.tenant, that.tenant)
            && StringUtils.equals(this.tableName, that.tableName)
            && StringUtils.equals(this.state, that.state)
            && StringUtils.equals(this.stateType, that.stateType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.zone, this.tenant, this.tableName, this.state, this.stateType);
    }

    @Override
    public String toString() {
        return String.format("%s (zone = %s, tenant = %s, table = %s, state = %s, stateType = %s)",
                             this.getClass().getCanonicalName(),
                             this.zone,
                             this.tenant,
                             this.tableName,
                             this.state,
                             this.stateType);
    }
}
