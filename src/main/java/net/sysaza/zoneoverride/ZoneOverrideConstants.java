/*
 * Shared field names, table names and the no-override result used across the package.
 */
package net.sysaza.zoneoverride;

import java.util.Collections;
import java.util.Set;

final class ZoneOverrideConstants {
    static final String ZONE_OVERRIDE_NAME = "ZoneOverrideName";
    static final String ZONE_OVERRIDES_TABLE_NAME = "ZoneTableOverrides";
    static final String ASSIGNMENTS_TABLE_NAME = "ZoneOverrideConfigAssignments";
    static final String ZONE_OVERRIDE_CONFIG_NAME = "ZoneOverrideConfigName";
    static final String ZONE_OVERRIDE_CONFIG_HEADER_TABLE_NAME = "ZoneOverrideConfigHeader";
    static final String ZONE_OVERRIDE_CONFIG_DETAIL_TABLE_NAME = "ZoneOverrideConfigDetail";
    static final String ZONE_FIELD = "ZoneOverrideZone";
    static final String TABLE_NAME_FIELD = "TableSchema";
    static final String OBJECT_NAME_FIELD = "ZoneOverrideTableLookup";
    static final String MAPPINGS_FIELD = "ZoneFieldOverridesSub";
    static final String ZONE_OVERRIDE_DATA_ITEM_FIELD = "ZoneOverrideDataItem";
    static final String ZONE_OVERRIDE_VALUE_FIELD = "ZoneOverrideValue";

    private ZoneOverrideConstants() {
    }

    /**
     * Shared result that has no overridden fields: every lookup returns defVal unchanged. The
     * service returns it when the feature is disabled or no configuration is assigned; the detail
     * cache returns it when no record exists.
     */
    static final ZoneOverrides NOT_OVERRIDDEN = new ZoneOverrides() {
        @Override
        public <T> T getZoneSpecificValue(String name, T defVal) {
            return defVal;
        }

        @Override
        public Set<String> getOverriddenFields() {
            return Collections.emptySet();
        }
    };
}
