package net.sysaza.zoneoverride;

import net.sysaza.context.NwBasicContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Callers obtain the single ZoneOverrideServiceImpl instance through getService.
 */
public interface ZoneOverrideService {
    static ZoneOverrideService getService() {
        return ZoneOverrideServiceImpl.getInstance();
    }

    /**
     * Get the zone overrides for a table and object in the zone and tenant of the context.
     * @param ctx context providing the zone and tenant
     * @param tableName name of the DB table entry
     * @param objectName within the table
     * @return {@link ZoneOverrides}. When no overrides are in effect it returns an instance without overridden
     * fields.
     */
    ZoneOverrides getOverrides(@NonNull NwBasicContext ctx, @NonNull String tableName, @NonNull String objectName);
}
