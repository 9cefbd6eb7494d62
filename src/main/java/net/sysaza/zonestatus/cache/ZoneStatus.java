package net.sysaza.zonestatus.cache;

import java.time.ZonedDateTime;
import java.util.Set;

import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A single time interval for a Zone Status including the time interval, roles exempt from the Zone Status including
 * a time interval, and the Query method, used to determine the time interval.
 */
public class ZoneStatus {
    /** Zone Status time interval, zone name, query type, and exempt roles. */
    private final String zoneName;
    private final ZoneStatusQueryType queryType;
    private ZonedDateTime startTime;
    private ZonedDateTime stopTime;
    private Set<String> rolesExempt;

    /**
     * Constructor that builds a Zone Status from a Zone Status Cached record and will choose the time interval based
     * on the queryType given.
     * @param zoneStatusCached - the record (this object) is made from
     * @param queryType - one of the query types and how the Start Time is calculated.
     */
    public ZoneStatus(@NonNull ZoneStatusCached zoneStatusCached, @NonNull ZoneStatusQueryType queryType)
            throws NwException {
        this.zoneName = zoneStatusCached.getZoneName();
        this.queryType = queryType;
        // The start time depends on the query type, so the same cached record can yield different
        // intervals for different query types.
        this.startTime = ZoneStatusCached.getStartTimeUsingQueryType(zoneStatusCached, queryType);
        this.stopTime = zoneStatusCached.getStopTime();
        this.rolesExempt = zoneStatusCached.getRolesExempt();
        validateFields();
    }

    private void validateFields() throws NwException {
        // Runs before the name and query type checks, so a null start or stop time throws a
        // NullPointerException here rather than FIELD_MISSING.
        if (stopTime.isBefore(startTime)) {
            throw new NwSysZoneStatusException(NwSysZoneStatusException.ErrorCode.STOP_TIME_PRECEDES_START_TIME);
        }

        if (StringUtils.isEmpty(zoneName)) {
            throw new NwSysZoneStatusException(NwSysZoneStatusException.ErrorCode.FIELD_MISSING, "zone name");
        }

        if (queryType == null) {
            throw new NwSysZoneStatusException(NwSysZoneStatusException.ErrorCode.FIELD_MISSING, "query type");
        }
    }

    public String getZoneName() {
        return this.zoneName;
    }

    public ZoneStatusQueryType getQueryType() {
        return this.queryType;
    }

    public ZonedDateTime getStartTime() {
        return this.startTime;
    }

    public void setStartTime(ZonedDateTime startTime) {
        this.startTime = startTime;
    }

    public ZonedDateTime getStopTime() {
        return this.stopTime;
    }

    public void setStopTime(ZonedDateTime stopTime) {
        this.stopTime = stopTime;
    }

    public Set<String> getRolesExempt() {
        return this.rolesExempt;
    }

    public void setRolesExempt(Set<String> rolesExempt) {
        this.rolesExempt = rolesExempt;
    }

    /**
     * Combine the current Zone Status instance with another Zone Status instance from the same query type.
     * The new Zone Status will be the interval where both exist and the set of exempt roles will be combined.
     * @param otherZoneStatus - the Zone Status being added to this loaded instance
     */
    public void combineWithAnotherCurrentlyActiveZoneStatus(ZoneStatus otherZoneStatus) throws NwException {
        mergeIntervals(otherZoneStatus);
        // This mutates the set shared with the cached record if the getter returned it directly;
        // an unmodifiable set would throw here.
        this.rolesExempt.addAll(otherZoneStatus.getRolesExempt());
    }

    /**
     * Combine the current Zone Status and the new Zone Status into a common period based on their current intervals
     * if they have overlapping periods.
     * @param otherZoneStatus - new Zone Status
     */
    private void mergeIntervals(ZoneStatus otherZoneStatus) throws NwException {
        if (!hasOverlap(otherZoneStatus)) {
            throw new NwSysZoneStatusException(NwSysZoneStatusException.ErrorCode.CANNOT_COMBINE_ZONE_STATUS_NO_OVERLAP);
        }

        // Keeps the later start and, below, the earlier stop, so the result is the intersection:
        // 08:00-12:00 merged with 10:00-14:00 gives 10:00-12:00.
        if (otherZoneStatus.startTime.isAfter(startTime)) {
            startTime = otherZoneStatus.startTime;
        }

        if (otherZoneStatus.stopTime.isBefore(stopTime)) {
            stopTime = otherZoneStatus.stopTime;
        }
    }

    private boolean hasOverlap(ZoneStatus otherZoneStatus) {
        // Touching endpoints count as overlap, so 08:00-10:00 and 10:00-12:00 merge into the
        // zero-length interval 10:00-10:00.
        return !( stopTime.isBefore(otherZoneStatus.startTime) || startTime.isAfter(otherZoneStatus.stopTime) );
    }
}
