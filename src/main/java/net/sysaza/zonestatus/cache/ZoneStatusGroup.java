package net.sysaza.zonestatus.cache;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects every status that targets one zone, since several lockout records may name the same
 * zone at once.
 */
public class ZoneStatusGroup {

    /**
     * All zone statuses that apply to the same zone.
     */
    final Set<ZoneStatusCached> zoneStatuses;

    /**
     * A null status leaves the set null and makes later add calls throw; the loader always passes
     * a non-null status.
     */
    public ZoneStatusGroup(ZoneStatusCached zoneStatus) {
        if (zoneStatus == null) {
            this.zoneStatuses = null;
        }
        else {
            // HashSet without equals or hashCode on ZoneStatusCached keys on identity, so
            // equal-looking statuses from different records are all kept.
            this.zoneStatuses = new HashSet<>();
            this.zoneStatuses.add(zoneStatus);
        }
    }

    public Set<ZoneStatusCached> getZoneStatuses() {
        return zoneStatuses;
    }

    /**
     * Adds a zone status to an existing group. This operation is called when multiple zone statuses
     * apply to a zone.
     * @param additionalZoneStatus The status to add.
     */
    public void add(ZoneStatusCached additionalZoneStatus) {
        this.zoneStatuses.add(additionalZoneStatus);
    }

}
