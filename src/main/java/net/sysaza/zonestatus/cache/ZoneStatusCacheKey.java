/*
 * Keys the local zone status cache by zone name. Two keys are equal and hash alike exactly when
 * their zone strings match, so a key built from a name finds the group stored under that name.
 */
package net.sysaza.zonestatus.cache;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.managedStructures.NextworldCacheKey;
import net.sysaza.utilities.NwDebugUtils;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The Local Cache key for storing and retrieving Zone Status information from a Cache.
 */
public class ZoneStatusCacheKey implements Serializable,NextworldCacheKey {

    private String zone;

    public ZoneStatusCacheKey(@NonNull String zoneName) {
        // Checked once here, because equals and hashCode rely on the zone being set.
        NwDebugUtils.requireNonEmpty(zoneName, "A Zone Status Cache Key must be provided a Zone.");
        this.zone = zoneName;
    }

    public @NonNull
    String getZone() {
        return this.zone;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        // Comparing exact classes instead of using instanceof keeps equals symmetric.
        if (other == null || getClass() != other.getClass())
            return false;
        ZoneStatusCacheKey key = (ZoneStatusCacheKey) other;

        return StringUtils.equals(zone, key.zone);
    }

    @Override
    public int hashCode() {
        // Hashes only zone to match equals, so separately built keys for one name share a cache
        // slot.
        return Objects.hash(zone);
    }

    @Override
    public String toString() {
        return String.format("%s (zone = %s)", this.getClass().getCanonicalName(), zone);
    }
}
