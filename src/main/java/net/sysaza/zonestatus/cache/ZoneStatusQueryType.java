/*
 * Restriction kinds a cached zone status is checked against, each mapped to one lockout flag.
 */
package net.sysaza.zonestatus.cache;

public enum ZoneStatusQueryType {
    USER_LOGIN_BLOCK,
    METADATA_FREEZE,
    /**
     * Only kind whose start time is the earlier job pause start.
     */
    JOB_PAUSE,
    JOB_TERMINATE
}
