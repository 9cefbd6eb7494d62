package net.sysaza.zoneoverride;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Key fields of a zone override assignment. {@code ZoneOverrideZone} specifies which zone the configuration applies
 * to, {@code nwTenantStripe} specifies which tenant it applies to.
 */
@NwDataEnabled
abstract class ZoneOverrideAssignmentKey {
    @NwDataField(key = ZoneOverrideConstants.ZONE_FIELD, type = NwDataFieldType.TEXT, required = true)
    private String zone;
    /**
     * This key matches the tenant column name used in the config detail filter, so assignments and
     * details share one tenant identifier.
     */
    @NwDataField(key = "nwTenantStripe", type = NwDataFieldType.TEXT, required = true)
    private String nwTenantStripe;

    public ZoneOverrideAssignmentKey() {
        // Required constructor by NwDataUtils
    }

    public ZoneOverrideAssignmentKey(@NonNull String zone, @NonNull String nwTenantStripe) {
        this.zone = zone;
        this.nwTenantStripe = nwTenantStripe;
    }

    public String getZone() {
        return zone;
    }


    public String getNwTenantStripe() {
        return nwTenantStripe;
    }
}
