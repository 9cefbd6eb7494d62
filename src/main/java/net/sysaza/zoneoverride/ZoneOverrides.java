package net.sysaza.zoneoverride;

import java.util.Set;

/**
 * Non-null result for {@link ZoneOverrideService#getOverrides}.
 */
public interface ZoneOverrides {
    /**
     * Get zone specific value of a field, defaulting to defVal when none is set or provided
     */
    <T> T getZoneSpecificValue(String name, T defVal);

    /**
     * Get the names of the fields that are overridden for the zone.
     * The set cannot be changed.
     * Empty means the zone has no specific settings.
     */
    Set<String> getOverriddenFields();
}
