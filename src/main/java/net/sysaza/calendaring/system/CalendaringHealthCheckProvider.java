/*
 * Checks, for every zone whose Calendaring health check flag is true, whether a successful
 * CalendaringBlowOutExecutor job is recorded in the async jobs table within the past week. execute
 * streams the enabled zones and, for each one, queries for a single matching job, adding a message
 * to the failure set for each zone that has none. didSucceed and getFailures report on the last
 * execute, which is synchronized and resets both before it queries.
 */
package net.sysaza.calendaring.system;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.calendaring.utilities.CalendaringGeneralUtilities;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Health check functionality for the Calendaring System Module.
 */
public class CalendaringHealthCheckProvider {

    private static final Duration ONE_WEEK = Duration.ofDays(7);

    private static final String CALENDARING_BLOWOUT_EXECUTOR_LB_NAME = "CalendaringBlowOutExecutor";

    private static final String ZONE_KEY = "Zone";

    private static final String ZNW_ZONES_TABLE_NAME = "znwZones";
    private static final BdmType ZNW_ZONES_TABLE_TYPE = BdmType.CLOUDAUTH;
    private static final Map.Entry<String, BdmType> ZNW_ZONES_TABLE_ENTRY = new AbstractMap.SimpleImmutableEntry<>(ZNW_ZONES_TABLE_NAME, ZNW_ZONES_TABLE_TYPE);

    private static final String ZNW_ZONES_ENABLE_CALENDARING_HEALTH_CHECK_KEY = "EnableCalendaringHealthCheck";
    private static final Map<String, NwDataFieldType> ZNW_ZONES_FIELD_TYPE_MAP = Map.of(//
            ZNW_ZONES_ENABLE_CALENDARING_HEALTH_CHECK_KEY, NwDataFieldType.TRUEFALSE, //
            ZONE_KEY, NwDataFieldType.TEXT //
    );
    private static final List<String> ZNW_ZONES_FIELD_SELECTION_LIST = List.of(ZONE_KEY);

    private static final String ZNW_ASYNC_JOBS_TABLE_NAME = "znwAsyncJobs";
    private static final BdmType ZNW_ASYNC_JOBS_TABLE_TYPE = BdmType.CLOUDADMIN;
    private static final Map.Entry<String, BdmType> ZNW_ASYNC_JOBS_TABLE_ENTRY = new AbstractMap.SimpleImmutableEntry<>(ZNW_ASYNC_JOBS_TABLE_NAME, ZNW_ASYNC_JOBS_TABLE_TYPE);

    private static final String ZNW_ASYNC_JOBS_STATUS_KEY = "JobStatus";
    private static final String ZNW_ASYNC_JOBS_SUMMARY_KEY = "JobSummary";
    private static final Map<String, NwDataFieldType> ZNW_ASYNC_JOBS_FIELD_TYPE_MAP = Map.of(//
            "nwCreatedDate", NwDataFieldType.DATETIME, //
            ZNW_ASYNC_JOBS_STATUS_KEY, NwDataFieldType.TEXT, //
            ZNW_ASYNC_JOBS_SUMMARY_KEY, NwDataFieldType.TEXT, //
            ZONE_KEY, NwDataFieldType.TEXT //
    );

    private static final String ZNW_ASYNC_JOBS_SUCCESS_STATUS = "Success";

    private boolean hasExecuted = false;
    private Set<String> failures = new HashSet<>();

    public synchronized void execute(NwContext nwCtx) throws NwException {
        CalendaringGeneralUtilities.setContextLoggerProperties();

        // Resetting first means that if this run throws, didSucceed returns false rather than the
        // result of an earlier run.
        failures.clear();
        hasExecuted = false;

        NwContext sysCtx = NwSystemContext.getSysCtx();
        // The system context is used for both queries, and this one connection serves the zones
        // query and every jobs query.
        try (NwDbConnection conn = NwDbConnection.getConnection(sysCtx, ZNW_ZONES_TABLE_TYPE)) {

            ZonedDateTime now = ZonedDateTime.now();
            // The window covers the seven days that end now; both bounds are inclusive ($ge and
            // $le) and are written into the filter as ISO date-time strings.
            ZonedDateTime then = now.minus(ONE_WEEK);

            // Built once and reused by every zone iteration below; only its Zone entry changes
            // between iterations.
            Document jobsQueryFilterCriteria = new Document()//
                    .append(ZNW_ASYNC_JOBS_SUMMARY_KEY, CALENDARING_BLOWOUT_EXECUTOR_LB_NAME)//
                    .append(ZNW_ASYNC_JOBS_STATUS_KEY, ZNW_ASYNC_JOBS_SUCCESS_STATUS)//
                    .append("$and", List.of(//
                            new Document("nwCreatedDate", new Document("$le", NwDateUtils.toISODateTime(now))),//
                            new Document("nwCreatedDate", new Document("$ge", NwDateUtils.toISODateTime(then)))//
                    ));

            // Streams only the Zone field of zones whose EnableCalendaringHealthCheck flag is
            // true.
            NwDbQueryStatement zonesQuery = new NwDbQueryStatementLowLevelBuilder(sysCtx, ZNW_ZONES_TABLE_ENTRY)//
                    .setFieldTypeMap(ZNW_ZONES_FIELD_TYPE_MAP)//
                    .setFields(ZNW_ZONES_FIELD_SELECTION_LIST)//
                    .setFilterCriteria(new Document(ZNW_ZONES_ENABLE_CALENDARING_HEALTH_CHECK_KEY, true))//
                    .setStreamMode(true)//
                    .build();

            // Counts the enabled zones so that a warning can be logged when there are none.
            int zonesQueryCount = 0;

            try (NwDbQueryResultSet zonesQueryResults = zonesQuery.execute(conn)) {
                while (zonesQueryResults.hasNext()) {
                    ++zonesQueryCount;

                    Document zoneRecord = zonesQueryResults.next();
                    String zoneName = zoneRecord.getString(ZONE_KEY);

                    NwDbQueryStatement jobsQuery = new NwDbQueryStatementLowLevelBuilder(sysCtx, ZNW_ASYNC_JOBS_TABLE_ENTRY)//
                            .setFieldTypeMap(ZNW_ASYNC_JOBS_FIELD_TYPE_MAP)//
                            .setFilterCriteria(jobsQueryFilterCriteria.append(ZONE_KEY, zoneName))//
                            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)//
                            .build();

                    try (NwDbQueryResultSet jobsQueryResults = jobsQuery.execute(conn);) {
                        // A zone with no matching job gets a failure message naming it and the
                        // window; the loop continues, so every enabled zone is checked.
                        if (!jobsQueryResults.hasNext()) {
                            failures.add(String.format(//
                                    "No successful %s Logic Block has run in the %s Zone between %s and %s, but its Calendaring health check is enabled. "
                                            + "Is there a proper Job Composition configured to run weekly in this Zone? "
                                            + "Check the actual Batch Jobs record for specific error details.", //
                                    CALENDARING_BLOWOUT_EXECUTOR_LB_NAME, //
                                    zoneName, //
                                    then, //
                                    now //
                            ));
                        }
                    }
                }
            }

            // Finding no enabled zones only logs a warning and adds no failure, so didSucceed
            // still returns true.
            if (zonesQueryCount <= 0) {
                NwServerLogger.warning(() -> "It looks like no Zones in this Environment have enabled the Calendaring Health Check. " //
                        + "This implies that no Zones in this Environment are configured for blowing out Event recurrences. Is this intended?");
            }
        }
        hasExecuted = true;

        CalendaringGeneralUtilities.clearContextLoggerProperties();
    }

    public boolean didSucceed() {
        // False before the first completed run, or when the last run threw, even if the failure
        // set is empty.
        return hasExecuted && failures.isEmpty();
    }

    public Set<String> getFailures() {
        // A read-only view of the live set, which the next execute clears and refills.
        return Collections.unmodifiableSet(failures);
    }
}
