/*
 * Keys cache lookups by zone, tenant, table name and an optional from-state and to-state, each
 * with a state type. The zone always comes from the context, and the tenant comes from the context
 * or from an explicit name. The four state strings are trimmed, and null becomes empty. equals,
 * hashCode and toString use only the seven strings. The context is transient, and prepare clears
 * it.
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

public class CubeImpactCacheKey implements Serializable, NextworldCacheKey {

    /**
     * Not serialized and not part of equality, so keys match regardless of whether it is set.
     */
    private transient NwContext nwContext;

    private String zone;

    private String tenant;

    private String tableName;

    private String fromState;

    private String fromStateType;

    private String toState;

    private String toStateType;

    public CubeImpactCacheKey(@NonNull NwContext nwContext,
                              @NonNull String tableName,
                              @Nullable String fromState,
                              @Nullable String fromStateType,
                              @Nullable String toState,
                              @Nullable String toStateType) {
        // Defaults the tenant to the context's tenant; nwContext.getTenant() runs before any
        // check, so a null context throws from that call.
        this(nwContext, tableName, fromState, fromStateType, toState, toStateType, nwContext.getTenant());
    }

    public CubeImpactCacheKey(@NonNull NwContext nwContext,
                              @NonNull String tableName,
                              @Nullable String fromState,
                              @Nullable String fromStateType,
                              @Nullable String toState,
                              @Nullable String toStateType,
                              @NonNull String tenantName) {
        // The state arguments may be null; they are normalized below rather than checked.
        NwDebugUtils.requireNonEmpty(nwContext, "A Cube Impact Cache Key must be provided a context.");
        NwDebugUtils.requireNonEmpty(tableName, "A Cube Impact Cache Key must be provided a Table's name.");

        this.nwContext = nwContext;
        // Both constructors take the zone from the context, so a key can only name the context's
        // own zone.
        this.zone = nwContext.getZone();
        this.tenant = tenantName;
        this.tableName = tableName;
        // trimToEmpty turns null and blank input into "", so a key built with a null fromState
        // equals one built with "  ". A value such as " Open " is stored as "Open".
        this.fromState = StringUtils.trimToEmpty(fromState);
        this.fromStateType = StringUtils.trimToEmpty(fromStateType);
        this.toState = StringUtils.trimToEmpty(toState);
        this.toStateType = StringUtils.trimToEmpty(toStateType);
    }

    public @Nullable NwContext getNwContext() { return this.nwContext; }

    public @NonNull String getZone() { return this.zone; }

    public @NonNull String getTenant() { return this.tenant; }

    public @NonNull String getTableName() { return this.tableName; }

    public @NonNull String getFromState() { return this.fromState; }

    public @NonNull String getFromStateType() { return this.fromStateType; }

    public @NonNull String getToState() { return this.toState; }

    public @NonNull String getToStateType() { return this.toStateType; }


    /**
     * Releases the context so the key carries only its strings; getNwContext returns null
     * afterwards.
     */
    public void prepare() { this.nwContext = null; }


    /**
     * Compares the same seven normalized strings that hashCode uses; getClass excludes subclasses.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        CubeImpactCacheKey that = (CubeImpactCacheKey) other;
        return StringUtils.equals(this.getZone(), that.getZone())
            && StringUtils.equals(this.getTenant(), that.getTenant())
            && StringUtils.equals(this.getTableName(), that.getTableName())
            && StringUtils.equals(this.getFromState(), that.getFromState())
            && StringUtils.equals(this.getFromStateType(), that.getFromStateType())
            && StringUtils.equals(this.getToState(), that.getToState())
            && StringUtils.equals(this.getToStateType(), that.getToStateType());
    }

    @Override
    public int hashCode() {
        // Uses the same fields in the same order as equals, so equal keys always hash alike.
        return Objects.hash(this.getZone(),
                            this.getTenant(),
                            this.getTableName(),
                            this.getFromState(),
                            this.getFromStateType(),
                            this.getToState(),
                            this.getToStateType());
    }

    @Override
    public String toString() {
        return String.format("%s (zone = %s, tenant = %s, table = %s, fromState = %s (%s), toState = %s (%s))",
                             this.getClass().getCanonicalName(),
                             this.getZone(),
                             this.getTenant(),
                             this.getTableName(),
                             this.getFromState(),
                             this.getFromStateType(),
                             this.getToState(),
                             this.getToStateType());
    }
}
