package net.sysaza.zonestatus.cache;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sysaza.authentication.JwtTokenHandler;
import net.sysaza.managedStructures.NextworldCache;
import net.sysaza.managedStructures.NextworldCacheBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Loads the active Zone Status records into a cache on first use, purges the cache on request, and provides access
 * to current and future Zone Status.
 */
public class ZoneStatusCacheManager {

    private ZoneStatusCacheManager() {
        NwServerLogger.trace(() -> "Zone Status Cache Manager is being created as a singleton instance.");
        NwServerLogger.trace(() -> String.format("Zone Status Cache Manager is using Zone Status object version %d.", ZoneStatusCached.CLASS_VERSION));
    }

    /* State parameters. */
    private static AtomicBoolean IS_CACHE_LOADED = new AtomicBoolean(false);
    private static AtomicBoolean ERROR_DURING_CACHE_LOAD = new AtomicBoolean(false);
    private static String ERROR_DURING_CACHE_LOAD_MESSAGE = "";
    private static final String ZONE_CACHE_NAME = "ZoneStatusCache";


    /* Check on cache load state. */
    public static boolean isCacheLoaded() {
        return IS_CACHE_LOADED.get();
    }
    public static boolean isCacheInErrorState() {
        return ERROR_DURING_CACHE_LOAD.get();
    }

    /* The Zone Status cache. */
    private static NextworldCache<ZoneStatusCacheKey, ZoneStatusGroup> zoneStatusCache;

    public static synchronized void initialize() {
        if (zoneStatusCache == null) {
            initializeZoneStatusCache();
        } else {
            NwServerLogger.verbose(() -> "Zone Status Cache Manager is already initialized.");
        }
    }

    private static void initializeZoneStatusCache() {
        // The loader yields an empty group for a zone with no records; getCurrentZoneStatus treats
        // a null status list as "no status" and returns null.
        zoneStatusCache = (NextworldCache<ZoneStatusCacheKey, ZoneStatusGroup>)
                new NextworldCacheBuilder(NextworldCacheBuilder.CacheType.LOCAL,
                        ZONE_CACHE_NAME,
                        ZoneStatusCached.CLASS_VERSION,
                        false)
                        .setCacheLoader(
                                key -> new ZoneStatusGroup((ZoneStatusCached) null)
                        )
                        .buildOrGetExisting();

        NwServerLogger.trace(() -> "Zone Status Cache Manager has initialized the Zone Status Cache.");
    }

    public static synchronized void purge() {
        if (zoneStatusCache == null) {
            return;
        } else {
            NwServerLogger.trace(() -> "Purging all entries from the Zone Status Cache.");
        }

        // The flags are reset after clearing so the next lookup reloads from the database instead
        // of reporting the old load result or error.
        zoneStatusCache.clear();
        IS_CACHE_LOADED.set(false);
        ERROR_DURING_CACHE_LOAD.set(false);
        ERROR_DURING_CACHE_LOAD_MESSAGE = "";
    }

    private static synchronized void load() throws NwException {
        // Do all necessary loading of the db into the cache.
        if (IS_CACHE_LOADED.get()) {
            if (!ERROR_DURING_CACHE_LOAD.get()) {
                // Already loaded correctly.
                return;
            }

            // Loaded incorrectly.
            throw new NwSysZoneStatusException(NwSysZoneStatusException.ErrorCode.CACHE_DID_NOT_LOAD_PROPERLY, ERROR_DURING_CACHE_LOAD_MESSAGE);
        }

        try {
            // Load all active Zone Status records.
            ZoneStatusLoader zoneStatusLoader = new ZoneStatusLoader();
            List<Document> records = zoneStatusLoader.getActiveRecords();
            // With no active records nothing is put, yet the cache still counts as loaded; lookups
            // then fall through to the cache loader.
            if (!records.isEmpty()) {
                Map<String, ZoneStatusGroup> zoneStatusMap = zoneStatusLoader.convertRecordsToZoneStatusMap(records);

                Iterator<Map.Entry<String, ZoneStatusGroup>> itr = zoneStatusMap.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<String, ZoneStatusGroup> entry = itr.next();
                    zoneStatusCache.put(new ZoneStatusCacheKey(entry.getKey()), entry.getValue());
                }
            }

        } catch (Exception ex) {
            ERROR_DURING_CACHE_LOAD.set(true);
            ERROR_DURING_CACHE_LOAD_MESSAGE = ex.getMessage();
            throw new NwSysZoneStatusException(ex, true, NwSysZoneStatusException.ErrorCode.CACHE_DID_NOT_LOAD_PROPERLY);

        } finally {
            // Set in finally so that success and failure both mark the load as done, which keeps a
            // failing load from being retried on every request.
            IS_CACHE_LOADED.set(true);
        }

    }


    /**
     * Checks to see if any of the submitted user roles is in the exempt category for the present Zone Status.
     * @param zoneStatus - ZoneStatus being checked for the present request
     * @param userRoles - the role(s) of the requesting user
     * @param userTenant - the tenant of the requesting user
     * @return - true if the user is exempt, false if not exempt
     */
    public static boolean isUserExempt(ZoneStatus zoneStatus, Iterable<String> userRoles, String userTenant) {
        // Only users who belong to the base tenant can be exempt.
        try {
            // Throws NullPointerException on a null tenant, which the catch turns into "not
            // exempt".
            if (!userTenant.equals(NwSystemContext.getSysCtx().getBaseTenant())) {
                return false;
            }
        } catch (Exception e) {
            NwServerLogger.error("Failed to retrieve base tenant: " + e.getMessage(), e);
            return false;
        }

        boolean isExempt = false;
        Set<String> exemptRoles = zoneStatus.getRolesExempt();

        // A single matching role is enough; the loop does not stop early, so every role is
        // checked.
        for (String userRole : userRoles) {
            if (exemptRoles.contains(userRole)) {
                isExempt = true;
            }
        }

        return isExempt;
    }

    /**
     * Checks to see if the current time is within the "Frozen" period for a given zone.
     * @param zoneName - name of the zone being checked
     * @param userRoles - the role(s) of the requesting user
     * @return - true if the given zone is currently "Frozen" for a particular user, else false
     */
    public static boolean isZoneFrozen(String zoneName, List<String> userRoles, String userTenant) {
        boolean isZoneFrozen = false;

        ZoneStatus zoneStatus = getCurrentZoneStatus(zoneName, ZoneStatusQueryType.METADATA_FREEZE);

        if (zoneStatus != null && !isUserExempt(zoneStatus, userRoles, userTenant)) {
            isZoneFrozen = true;
            NwServerLogger.verbose(() -> "Detected frozen zone: " + zoneName);
        }
        return isZoneFrozen;
    }

    private static Set getRolesFromToken(JwtTokenHandler token) {
        // Splits a comma list and trims spaces around commas, so "admin, user" gives the roles
        // "admin" and "user".
        List<String> userRolesList = new ArrayList<>(List.of( token.getUserRole().split("\\s*,\\s*") ));
        Set userRoles = new HashSet();
        for (String role : userRolesList) {
            userRoles.add(role);
        }
        return userRoles;
    }

    /**
     * Checks to see if the current time is within the "Pause" period for a given zone for a particular user making
     * service request.
     * @param zoneName - name of the zone being checked
     * @return - false if the given zone is not currently "Paused"
     */
    public static boolean isZonePaused(NwContext nwCtx, String zoneName) {
        boolean isZonePause = false;

        ZoneStatus zoneStatus = getCurrentZoneStatus(zoneName, ZoneStatusQueryType.JOB_PAUSE);

        if (zoneStatus != null && !isUserExempt(zoneStatus, nwCtx.getRoleList(), nwCtx.getTenant())) {
            isZonePause = true;
            NwServerLogger.verbose(() -> "Zone " + nwCtx.getZone() + " is paused for regular users, holding or cancelling background tasks " +
                    "of type batch jobs or job comp submitted by user " + nwCtx.getUser());
        }
        return isZonePause;
    }


    /**
     * Checks to see if the current time is within the "Pause" period for a given zone for no particular user making
     * service requests.
     * @param zoneName - name of the zone being checked
     * @return - false if the given zone is not currently "Paused"
     */
    public static boolean isZonePaused(String zoneName) {
        boolean isZonePause = false;

        ZoneStatus zoneStatus = getCurrentZoneStatus(zoneName, ZoneStatusQueryType.JOB_PAUSE);

        // No user is involved here, so exempt roles are ignored and any active pause counts.
        if (zoneStatus != null) {
            isZonePause = true;
            NwServerLogger.verbose(() -> "Zone " + zoneName + " is paused, holding or cancelling all background tasks not of type batch jobs " +
                    "or job comp, regardless of user.");
        }
        return isZonePause;
    }

    /**
     * Filters out the zones that are currently being "Paused".
     * @param zoneNames - list of zone names being checked
     * @return - the names of the zones that are not currently being "Paused"
     */
    public static List<String> removePausedZones(Iterable<String> zoneNames) {
        List<String> validZoneNames = new ArrayList<>();
        for (String zoneName : zoneNames) {
            if (!isZonePaused(zoneName)) {
                validZoneNames.add(zoneName);
            }
        }
        return validZoneNames;
    }

    /**
     * Checks to see if the given zone in the JWT token is currently locked or will be locked in the near future.
     * @param token - JWT token object containing user, role, zone, tenant, and expiration info
     * @return - true if the zone in the query is currently locked or will be locked in the near future
     */
    public static boolean isCurrentOrImminentLockout(JwtTokenHandler token) {
        // Check if the zone in the query is currently locked
        ZoneStatus currentZoneStatus = ZoneStatusCacheManager.getCurrentZoneStatus(token.getZone(), ZoneStatusQueryType.USER_LOGIN_BLOCK);

        if (currentZoneStatus != null && !isUserExempt(currentZoneStatus, getRolesFromToken(token), token.getTenant())) {

            NwServerLogger.verbose(() -> "Detected locked zone and preventing login: "  + token.getZone());
            return true;

        }  else {

            // Look for a future lockout that will make token refresh impossible or unsynchronized
            ZoneStatus nextZoneStatus = ZoneStatusCacheManager.getNextActiveZoneStatus(token.getZone(), ZoneStatusQueryType.USER_LOGIN_BLOCK);
            if (nextZoneStatus != null && !isUserExempt(nextZoneStatus, getRolesFromToken(token), token.getTenant())) {

                long timeNowEpoch = System.currentTimeMillis();
                // The expiration is added to now, so it is taken as a duration in milliseconds,
                // not an epoch time.
                long tokenExpirationEpoch = timeNowEpoch + token.getExpiration();
                long lockoutStartEpoch = nextZoneStatus.getStartTime().toInstant().toEpochMilli();

                // Both tokens present marks a basic login; a login is blocked if its new token
                // would still be valid when the lockout starts.
                if (token.getToken() != null && token.getRefreshToken() != null) {
                    // then the user is attempting basic authentication and the token must not outlive the lockout start
                    if (tokenExpirationEpoch > lockoutStartEpoch) {

                        NwServerLogger.verbose(() -> "Zone will be locked soon, preventing basic auth login: "  + token.getZone());
                        return true;

                    }
                } else {
                    // then the user is trying to refresh the auth token; block if the lockout starts within the tolerance interval
                    int oneMinuteInMillis = 1000 * 60;
                    int toleranceIntervalMillis = 10 * oneMinuteInMillis;
                    // A refresh is blocked only when the lockout starts within ten minutes: at
                    // 12:00 a lockout at 12:05 blocks, one at 12:15 does not.
                    if ((timeNowEpoch + toleranceIntervalMillis) > lockoutStartEpoch) {

                        NwServerLogger.verbose(() -> "Zone will be locked soon, preventing token refresh login: "  + token.getZone());
                        return true;

                    }
                }
            }

            return false;
        }
    }


    /* A Zone Status for a single Query type and a queryTime of now. */
    public static ZoneStatus getCurrentZoneStatus(@NonNull String zoneName, ZoneStatusQueryType queryType) {
        return getCurrentZoneStatus(zoneName, queryType, ZonedDateTime.now());
    }


    /**
     * Retrieve the current Zone Status for a Zone Query Type.
     * <p>
     * The ZoneStatusManager makes sure the cache is loaded and initialized before searching the cache.
     * If no Zone Status exists for the zone or for that specific Query Type, a null
     * is returned. Otherwise, a ZoneStatus is returned.
     * @param zoneName - the Zone for retrieving Zone Status
     * @param queryType - The zone type to search for Zone Status (job pause, metadata freeze, etc)
     * @param queryTime - the time at which the Zone Status must be active
     * @return - the combined active Zone Status, or null if there is none or the lookup failed
     */
    public static @Nullable ZoneStatus getCurrentZoneStatus(@NonNull String zoneName,
            ZoneStatusQueryType queryType, ZonedDateTime queryTime) {

        // Every failure, including a bad cache load, is logged and turned into null, so callers
        // read an error as "no active status" and let the request through.
        try {
            Objects.requireNonNull(zoneName, "The name of a zone must be provided.");
            initialize();
            load();
            ZoneStatusGroup zoneStatusGroup = zoneStatusCache.get(new ZoneStatusCacheKey(zoneName));

            if (zoneStatusGroup == null || zoneStatusGroup.getZoneStatuses() == null) {
                return null;
            } else {
                return combineIntoSingleZoneStatus(zoneStatusGroup, queryType, queryTime);
            }

        } catch (Exception e) {
            NwServerLogger.error("Failed to retrieve Zone Status: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * A Map of the Zone Status for one or more zones for a single Query type and a queryTime of now.
     */
    public static Map<String, ZoneStatus> getCurrentZoneStatus(@NonNull Iterable<String> zoneNames,
            ZoneStatusQueryType queryType) {
        return getCurrentZoneStatus(zoneNames, queryType, ZonedDateTime.now());
    }

    /**
     * Retrieve a Map of the Zone Status for one or more zones for a single Query type.
     * <p>
     * The ZoneStatusManager makes sure the cache is loaded and initialized before searching the cache.
     * If no Zone Status exists for a zone or for that specific Query Type, that zone is mapped to null.
     * Otherwise, it is mapped to its ZoneStatus.
     * @param zoneNames - iterable with names of zone (an iterator is used)
     * @param queryType - The zone type to search for Zone Status (job pause, metadata freeze, etc)
     * @param queryTime - the time at which the Zone Status must be active
     * @return - a map from each zone name to its Zone Status
     */
    public static @Nullable Map<String, ZoneStatus> getCurrentZoneStatus(@NonNull Iterable<String> zoneNames,
            ZoneStatusQueryType queryType, ZonedDateTime queryTime) {

        Map<String, ZoneStatus> zoneStatuses = new HashMap<>();

        for (String zoneName : zoneNames) {
            // A zone with no active status, or a failed lookup, is stored with a null value rather
            // than left out.
            zoneStatuses.put(zoneName, ZoneStatusCacheManager.getCurrentZoneStatus(zoneName, queryType, queryTime));
        }

        return zoneStatuses;
    }

    /**
     * Combine the items inside zoneStatusGroup with the same query type into a single Zone Status.
     * @param zoneStatusGroup - list of ZoneStatusCached objects that are different query types and the same zone
     * @param queryType - the Zone Status Cached object query type being requested
     * @param currentTime - date-time to check
     * @return - If no matches found, return null
     */
    private static ZoneStatus combineIntoSingleZoneStatus(ZoneStatusGroup zoneStatusGroup,
            ZoneStatusQueryType queryType, ZonedDateTime currentTime) throws NwException {
        ZoneStatus combinedStatus = null;

        for (ZoneStatusCached cachedStatus : zoneStatusGroup.getZoneStatuses()) {
            boolean isRelevantToQuery = ZoneStatusCached.checkRelevanceUsingQueryType(cachedStatus, queryType);

            if (!isRelevantToQuery) {
                continue;
            }

            boolean isRelevantAtCurrentTime = false;
            ZonedDateTime relevantStartTime = ZoneStatusCached.getStartTimeUsingQueryType(cachedStatus, queryType);

            // Both bounds are exclusive: a status is not active at exactly its start or stop
            // instant.
            if (currentTime.isAfter(relevantStartTime) && currentTime.isBefore(cachedStatus.getStopTime())) {
                isRelevantAtCurrentTime = true;
            }

            if (!isRelevantAtCurrentTime) {
                continue;
            }

            if (combinedStatus == null) {
                combinedStatus = new ZoneStatus(cachedStatus, queryType);
            } else {
                ZoneStatus newStatus = new ZoneStatus(cachedStatus, queryType);
                // Multiple active records of one query type are narrowed to their common interval,
                // and their exempt roles are unioned.
                combinedStatus.combineWithAnotherCurrentlyActiveZoneStatus(newStatus);
            }
        }

        return combinedStatus;
    }

    /**
     * Get the next Zone Status using the present time and a specific query type for a single Query type and a queryTime
     * of now.
     * @param zoneName - zone of query
     * @param queryType - the query type of query
     * @return - the soonest upcoming Zone Status, or null if there is none
     */
    public static ZoneStatus getNextActiveZoneStatus(@NonNull String zoneName, ZoneStatusQueryType queryType) {
        return getNextActiveZoneStatus(zoneName, queryType, ZonedDateTime.now());
    }


    /**
     * Get the next Zone Status relative to the given time and a specific query type.
     * @param zoneName - zone of query
     * @param queryType - the query type of query
     * @param queryTime - the time from which to look for the next Zone Status
     * @return - the soonest upcoming Zone Status, or null if there is none or the lookup failed
     */
    public static @Nullable ZoneStatus getNextActiveZoneStatus(@NonNull String zoneName, ZoneStatusQueryType queryType,
            ZonedDateTime queryTime) {

        try {
            Objects.requireNonNull(zoneName, "The name of a zone must be provided.");
            initialize();
            load();
            ZoneStatusGroup zoneStatusGroup = zoneStatusCache.get(new ZoneStatusCacheKey(zoneName));

            if (zoneStatusGroup == null || zoneStatusGroup.getZoneStatuses() == null) {

                return null;

            } else {

                return findSoonest(zoneStatusGroup, queryType, queryTime);

            }

        } catch (Exception e) {

            NwServerLogger.error("Failed to retrieve Zone Status: " + e.getMessage(), e);
            return null;

        }
    }

    /**
     * Find Zone Status with soonest time interval (start and stop times) matching the query type that does not start
     * before the given time.
     * @param zoneStatusGroup - list of Zone Status items with the same zone, different status types
     * @param queryType - lockout, freeze, or pause
     * @param currentTime - time of query
     * @return - returns interval (and set of exempt roles) closest to the query time in the future from query type
     */
    private static ZoneStatus findSoonest(ZoneStatusGroup zoneStatusGroup, ZoneStatusQueryType queryType,
            ZonedDateTime currentTime) throws NwException {
        ZoneStatusCached soonestStatus = null;
        ZonedDateTime earliestTime = null;
        for (ZoneStatusCached cachedStatus : zoneStatusGroup.getZoneStatuses()) {
            boolean isRelevantToQuery = ZoneStatusCached.checkRelevanceUsingQueryType(cachedStatus, queryType);

            if (!isRelevantToQuery) {
                continue;
            }

            ZonedDateTime relevantStartTime = ZoneStatusCached.getStartTimeUsingQueryType(cachedStatus, queryType);

            // A status whose start equals the query time still counts as upcoming, while
            // combineIntoSingleZoneStatus does not yet treat it as active.
            if ( relevantStartTime.isBefore(currentTime) ) {

                continue;

            } else if (earliestTime == null || relevantStartTime.isBefore(earliestTime)) {

                earliestTime = relevantStartTime;
                soonestStatus = cachedStatus;

            }
        }

        if (soonestStatus == null) {
            return null;
        } else {
            return new ZoneStatus(soonestStatus, queryType);
        }
    }
}
