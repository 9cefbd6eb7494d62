package net.sysaza.zonestatus.cache;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 *
 * The class ZoneStatusLoader retrieves the records defined in the "System Lockout" app and
 * converts them into zone statuses.
 *
 */
public class ZoneStatusLoader {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Entries in relational view
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // The db table name
    public static final String ZONE_STATUS_TABLE_NAME = "SystemLockout";
    /**
     * Zone groups live in the same CLOUDAUTH store as the lockout records and are reached with the
     * same connection type.
     */
    public static final String ZONE_GROUP_TABLE_NAME = "ZoneGroupDefinition";
    public static final BdmType TABLE_TYPE = BdmType.CLOUDAUTH;

    // The "+Title" field key
    public static final String RECORD_TITLE_KEY = "SystemLockoutTitle";
    // The "V:+Description" field key
    public static final String RECORD_DESC_KEY = "Description";
    // The symbol "->" signifies the map key of a direct field dependency. The
    // definition of nested dependencies is denoted, for instance, by two "->" symbols.

    // The "+EffectiveFrom" field key -> "EffectiveFrom"
    public static final String START_DATE_KEY = "SystemLockoutEffectiveFrom";
    // The "+EffectiveThrough" field key -> "EffectiveThrough"
    public static final String STOP_DATE_KEY = "SystemLockoutEffectiveThrough";
    // The "+IsActive" field key -> "IsActive"
    public static final String IS_ACTIVE_KEY = "SystemLockoutIsActive";
    // The "+IsFreeze" field key -> "IsFreeze"
    public static final String IS_FREEZE_KEY = "SystemLockoutIsFreeze";
    // The "+IsLoginLockout" field key -> "IsLoginLockout"
    public static final String IS_LOCKOUT_KEY = "SystemLockoutIsLoginLockout";
    // The "+TerminateJobs" field key -> "TerminateJobs"
    public static final String IS_JOB_TERMINATE_KEY = "SystemLockoutTerminateJobs";
    // The "+IsPauseJobQueue" field key -> "IsPauseJobQueue"
    public static final String IS_JOB_PAUSE_KEY = "SystemLockoutIsPauseJobQueue";
    // The "+EarlyJobQueuePauseWhen" field key -> "EarlyJobQueuePauseWhen"
    public static final String JOB_PAUSE_TIME_AHEAD_KEY = "SystemLockoutEarlyJobQueuePauseWhen";

    // The "+DependentOnZoneGroups" subtable key
    public static final String ZONE_GROUP_SUBTABLE_KEY = "ZoneGroupsSubtable";
    // The "@ZoneGroup" subtable key
    public static final String ZONE_GROUP_KEY = "ZoneGroup";
    public static final String ZONE_GROUP_NAME_KEY = "ZoneGroupName";
    // The "+DependentOnZonesSubtable" subtable key
    public static final String ZONE_SUBTABLE_KEY = "ZonesSubtable";
    // The "@Zone" field key within the subtable ZONE_SUBTABLE_KEY
    public static final String ZONE_KEY = "Zone";

    // The "+Messages" subtable key
    public static final String MESSAGES_SUBTABLE_KEY = "SystemLockoutMessagesSubtable";

    // The "+ExemptRoles" subtable key
    public static final String ROLES_EXEMPT_SUBTABLE_KEY = "SystemLockoutRolesExemptSubtable";
    // The "@Role" key within the subtable ROLES_EXEMPT_SUBTABLE_KEY
    public static final String ROLE_KEY = "Role";

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Other globals
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final Map.Entry<String, BdmType> zoneStatusTableEntry =
            new AbstractMap.SimpleEntry<>(ZONE_STATUS_TABLE_NAME, TABLE_TYPE);
    /**
     * Only the active flag needs a declared type, since it is the only field the active-records
     * query filters on.
     */
    private static final Map activeFieldTypes =
            Map.of(IS_ACTIVE_KEY, NwDataFieldType.TRUEFALSE);

    private static final Map.Entry<String, BdmType> zoneGroupTableEntry =
            new AbstractMap.SimpleEntry<>(ZONE_GROUP_TABLE_NAME, TABLE_TYPE);
    /**
     * Declares the group-name field as text so the group lookup filter matches it.
     */
    private static final Map zoneGroupNameFieldTypes =
            Map.of(ZONE_GROUP_NAME_KEY, NwDataFieldType.TEXT);

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Converts the active records into a map of the form zone name, ZoneStatusGroup. Records
     * that cannot be converted are logged and skipped.
     * @param records The active records in the SystemLockout table.
     * @return The map of zone status groups.
     */
    public Map<String, ZoneStatusGroup> convertRecordsToZoneStatusMap(Iterable<Document> records)
            throws NwException {

        Map<String, ZoneStatusGroup> zoneStatusMap = new HashMap<>();

        // A bad record is logged and skipped instead of ending the load, so one malformed lockout
        // never hides the others.
        for (Document record : records) {
            try {
                // The returned zone statuses are for each zone affected by the current
                // record. This set thus includes the zones explicitly affected as well as
                // those derived from all zone groups
                Set<ZoneStatusCached> zoneStatuses = convertRecordToZoneStatuses(record);
                for (ZoneStatusCached zoneStatus : zoneStatuses) {
                    String name = zoneStatus.getZoneName();
                    // The first status for a zone creates its group; later ones, from other
                    // records, join it.
                    if (!zoneStatusMap.containsKey(name)) {
                        zoneStatusMap.put(name, new ZoneStatusGroup(zoneStatus));
                    }
                    else {
                        ZoneStatusGroup matchedZoneStatusGroup = zoneStatusMap.get(name);
                        matchedZoneStatusGroup.add(zoneStatus);
                    }
                }
            }
            catch (Exception e) {
                NwServerLogger.error("Failed to convert one or more active records in the System " +
                        "Lockout app to a valid Zone Status. This may result in a zone " +
                        "freeze/lockout not being recognized. Error: " + e.getMessage(), e);
            }
        }

        return zoneStatusMap;
    }

    private void validateRequiredFieldsPresent(Document record)
            throws NwException {
        // All four flags must be present because they are read with getBoolean, and a missing one
        // would otherwise yield a null unboxing failure.
        if (!(record.containsKey(IS_LOCKOUT_KEY) && record.containsKey(IS_FREEZE_KEY) &&
                record.containsKey(IS_JOB_TERMINATE_KEY) && record.containsKey(IS_JOB_PAUSE_KEY))) {
            throw new NwSysZoneStatusException(
                    NwSysZoneStatusException.ErrorCode.RECORD_MISSING_REQUIRED_FIELD, IS_LOCKOUT_KEY +
                    " or " + IS_FREEZE_KEY + " or " + IS_JOB_TERMINATE_KEY + " or " +
                    IS_JOB_PAUSE_KEY);
        }
        else if (!record.containsKey(START_DATE_KEY)) {
            throw new NwSysZoneStatusException(
                    NwSysZoneStatusException.ErrorCode.RECORD_MISSING_REQUIRED_FIELD, START_DATE_KEY);
        }
        else if (!record.containsKey(STOP_DATE_KEY)) {
            throw new NwSysZoneStatusException(
                    NwSysZoneStatusException.ErrorCode.RECORD_MISSING_REQUIRED_FIELD, STOP_DATE_KEY);
        }
    }

    /**
     * Converts a record to one or more ZoneStatusCached objects, one for each zone represented in
     * the input document (subtables are parsed to provide additional zones). Note that this method
     * does NOT check if the input record is active.
     * @param record The input record obtained from the SystemLockout table.
     * @return ZoneStatusCached objects, one per affected zone.
     * @throws NwException If a required field is missing or a problem is encountered fetching
     * contents from the ZoneGroupDefinition table.
     */
    public Set<ZoneStatusCached> convertRecordToZoneStatuses(Document record)
            throws NwException {

        // Validation runs first so a missing field is reported by name rather than surfacing as a
        // NullPointerException further down.
        validateRequiredFieldsPresent(record);

        Set<ZoneStatusCached> zoneStatuses = new HashSet<>();
        boolean isLocked = record.getBoolean(IS_LOCKOUT_KEY);
        boolean isMetadataFrozen = record.getBoolean(IS_FREEZE_KEY);
        boolean isJobTerminateRuns = record.getBoolean(IS_JOB_TERMINATE_KEY);
        boolean isJobPauseQueue = record.getBoolean(IS_JOB_PAUSE_KEY);

        ZonedDateTime startTime = NwDateUtils.toZonedDateTime(record.getString(START_DATE_KEY));
        ZonedDateTime stopTime = NwDateUtils.toZonedDateTime(record.getString(STOP_DATE_KEY));

        // If a job pause time ahead value is defined, subtract the latter from the start time to
        // obtain the job pause start time. Otherwise, the default start time is used.
        ZonedDateTime startTimeJobPause;
        if (record.containsKey(JOB_PAUSE_TIME_AHEAD_KEY)) {
            // The lead time is taken as milliseconds; for example, 900000 moves the pause start 15
            // minutes before the lockout start.
            startTimeJobPause = startTime.minus(
                    record.getInteger(JOB_PAUSE_TIME_AHEAD_KEY), ChronoUnit.MILLIS);
        }
        else {
            startTimeJobPause = startTime;
        }

        Set<String> rolesExempt = new HashSet<>();
        // Each subtable list must be present, since iterating a missing list throws and the record
        // is then skipped by the caller.
        for (Document doc : record.getDocumentList(ROLES_EXEMPT_SUBTABLE_KEY)) {
            rolesExempt.add(doc.getString(ROLE_KEY));
        }

        Set<String> zones = new HashSet<>();
        for (Document doc : record.getDocumentList(ZONE_SUBTABLE_KEY)) {
            zones.add(doc.getString(ZONE_KEY));
        }

        // Group members merge into the same set as explicitly listed zones, so a zone named both
        // ways yields a single status.
        for (Document zoneGroupDoc : record.getDocumentList(ZONE_GROUP_SUBTABLE_KEY)) {
            String zoneGroupName = zoneGroupDoc.getString(ZONE_GROUP_KEY);
            Set<String> additionalZones = getZonesInZoneGroup(zoneGroupName);
            zones.addAll(additionalZones);
        }

        // Blank or absent zone and role entries are dropped so no status is keyed to a null or
        // empty zone name.
        zones.remove(null);
        zones.remove("");
        rolesExempt.remove(null);
        rolesExempt.remove("");

        // A record with no usable zones produces an empty set and contributes nothing to the map.
        for (String zone : zones) {
            zoneStatuses.add(new ZoneStatusCached(zone, isLocked, isMetadataFrozen,
                    isJobTerminateRuns, isJobPauseQueue, startTimeJobPause, startTime, stopTime,
                    rolesExempt));
        }
        return zoneStatuses;
    }

    /**
     * Returns all of the zones contained in zone group.
     * @param zoneGroupName The name of the zone group to check.
     * @return The set of zones contained in the zone group
     * @throws NwException If the table does not exist, the connection couldn't be made, or the
     * contents could not be fetched for any reason.
     */
    public Set<String> getZonesInZoneGroup(String zoneGroupName) throws NwException {
        // An unknown group name returns an empty set rather than failing.
        Set<String> zones = new HashSet<>();
        try (NwDbConnection connection = NwDbConnection.getConnection(NwSystemContext.getSysCtx(),
                TABLE_TYPE)) {
            NwDbQueryStatementLowLevelBuilder statementBuilder =
                    new NwDbQueryStatementLowLevelBuilder(connection.getCtx(), zoneGroupTableEntry);
            try (NwDbQueryResultSet resultSet = statementBuilder
                    .setPaging(new Paging(1, 0))
                    .setFieldTypeMap(zoneGroupNameFieldTypes)
                    .setFilterCriteria(new Document(ZONE_GROUP_NAME_KEY, zoneGroupName))
                    .build().execute(connection)) {
                if (resultSet.hasNext()) {
                    Document record = resultSet.next();
                    List<Document> allZonesInGroup = record.getDocumentList(ZONE_SUBTABLE_KEY);
                    for (Document zoneDoc : allZonesInGroup) {
                        zones.add(zoneDoc.getString(ZONE_KEY));
                    }
                }
            }
        }
        return zones;
    }

    /**
     * Retrieves the active zone status records in the SystemLockout table.
     * @return The list of records that are active.
     * @throws NwException If the table does not exist, the connection couldn't be made, or the
     * contents could not be fetched for any reason.
     */
    public List<Document> getActiveRecords() throws NwException {
        List<Document> records = new ArrayList<>();
        try (NwDbConnection connection = NwDbConnection.getConnection(NwSystemContext.getSysCtx(),
                TABLE_TYPE)) {
            NwDbQueryStatementLowLevelBuilder statementBuilder =
                    new NwDbQueryStatementLowLevelBuilder(connection.getCtx(),
                    zoneStatusTableEntry);
            try (NwDbQueryResultSet resultSet = statementBuilder
                    .setStreamMode(true)
                    .setFieldTypeMap(activeFieldTypes)
                    .setFilterCriteria(new Document(IS_ACTIVE_KEY, true))
                    .build().execute(connection)) {
                while (resultSet.hasNext()) {
                    records.add(resultSet.next());
                }

                // More than 500 active records only logs a fatal message; all of them are still
                // returned.
                if (records.size() > 500) {
                    NwServerLogger.fatal("Found too many active records in +SystemLockout" +
                            "table: " + records.size());
                }
            }
        }
        return records;
    }

}
