package net.sysaza.zonestatus.cache;

import java.time.ZonedDateTime;
import java.util.Set;

import net.sysaza.managedStructures.NextworldCacheUtils;

/**
 * One instance describes one lockout record as it applies to a single zone; a record naming
 * several zones yields one instance per zone, all sharing the same flags, times and exempt-role
 * set.
 */
public class ZoneStatusCached {

    /**
     * Derived from this class's structure, so adding, removing or retyping a field changes the
     * value.
     */
    public static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(ZoneStatusCached.class);

    // The zone that corresponds to the record below
    private String zoneName;

    // Reflects the "SystemLockoutIsLoginLockout" field
    private boolean isLocked;
    // Reflects the "SystemLockoutIsFreeze" field
    private boolean isMetadataFrozen;
    // Reflects the "SystemLockoutTerminateJobs" field
    private boolean isJobTerminateRuns;
    // Reflects the "SystemLockoutIsPauseJobQueue" field
    private boolean isJobPauseQueue;

    // A time that is associated with pause jobs type only. This is either the system lockout's
    // start time (i.e., "SystemLockoutEffectiveFrom") or a time occurring earlier if the field
    // "SystemLockoutEarlyJobQueuePauseWhen" is defined.
    private ZonedDateTime startTimeJobPause;
    // The time when the system lockout goes into effect. Reflects the
    // "SystemLockoutEffectiveFrom" field.
    private ZonedDateTime startTime;
    // The time when the system lockout goes out of effect. Reflects the
    // "SystemLockoutEffectiveThrough" field.
    private ZonedDateTime stopTime;

    // The set of roles whose users are exempt from the restrictions defined above.
    private Set<String> rolesExempt;

    /**
     * No argument is checked or copied; rolesExempt is stored as given, so the loader's single set
     * ends up shared by every instance built from the same record.
     */
    public ZoneStatusCached(String zoneName,
                            boolean isLocked,
                            boolean isMetadataFrozen,
                            boolean isjobTerminateRuns,
                            boolean isJobPauseQueue,
                            ZonedDateTime startTimeJobPause,
                            ZonedDateTime startTime,
                            ZonedDateTime stopTime,
                            Set<String> rolesExempt) {
        this.zoneName = zoneName;
        this.isLocked = isLocked;
        this.isMetadataFrozen = isMetadataFrozen;
        this.isJobTerminateRuns = isjobTerminateRuns;
        this.isJobPauseQueue = isJobPauseQueue;
        this.startTimeJobPause = startTimeJobPause;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.rolesExempt = rolesExempt;
    }

    public String getZoneName() {
        return this.zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public boolean isLocked() {
        return this.isLocked;
    }

    public void setLocked(boolean locked) {
        this.isLocked = locked;
    }

    public boolean isMetadataFrozen() {
        return this.isMetadataFrozen;
    }

    public void setMetadataFrozen(boolean metadataFrozen) {
        this.isMetadataFrozen = metadataFrozen;
    }

    public boolean isJobTerminateRuns() {
        return this.isJobTerminateRuns;
    }

    public void setJobTerminateRuns(boolean jobTerminateRuns) {
        this.isJobTerminateRuns = jobTerminateRuns;
    }

    public boolean isJobPauseQueue() {
        return isJobPauseQueue;
    }

    public void setJobPauseQueue(boolean jobPauseQueue) {
        this.isJobPauseQueue = jobPauseQueue;
    }

    public ZonedDateTime getStartTimeJobPause() {
        return this.startTimeJobPause;
    }

    public void setStartTimeJobPause(ZonedDateTime startTimeJobPause) {
        this.startTimeJobPause = startTimeJobPause;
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

    /**
     * Returns the stored set itself, so changes made through it are seen by every status that
     * shares it.
     */
    public Set<String> getRolesExempt() {
        return this.rolesExempt;
    }

    public void setRolesExempt(Set<String> rolesExempt) {
        this.rolesExempt = rolesExempt;
    }

    // Returns whether the given status restricts the kind of action described by the query type.
    public static boolean checkRelevanceUsingQueryType(ZoneStatusCached status,
                                                       ZoneStatusQueryType queryType) {
        boolean isRelevantToQuery = false;
        switch (queryType) {
            case USER_LOGIN_BLOCK:
                if (status.isLocked()) {
                    isRelevantToQuery = true;
                }
                break;
            case METADATA_FREEZE:
                if (status.isMetadataFrozen()) {
                    isRelevantToQuery = true;
                }
                break;
            case JOB_PAUSE:
                if (status.isJobPauseQueue()) {
                    isRelevantToQuery = true;
                }
                break;
            case JOB_TERMINATE:
                if (status.isJobTerminateRuns()) {
                    isRelevantToQuery = true;
                }
                break;
            default:
                break;
        }
        return isRelevantToQuery;
    }

    /**
     * For JOB_PAUSE the pause start is used, which equals or precedes the lockout start; for
     * example, a 3600000 ms lead makes the pause begin one hour early. Every other type uses the
     * lockout start.
     */
    public static ZonedDateTime getStartTimeUsingQueryType(ZoneStatusCached status,
                                                           ZoneStatusQueryType queryType) {
        // The default time referenced below (i.e., the start time in the table) corresponds to
        // the start time for all query types other than job pause
        ZonedDateTime relevantStartTime = status.getStartTime();
        if (queryType == ZoneStatusQueryType.JOB_PAUSE) {
            relevantStartTime = status.getStartTimeJobPause();
        }
        return relevantStartTime;
    }

}
