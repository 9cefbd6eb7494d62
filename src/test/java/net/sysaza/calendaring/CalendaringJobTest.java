/*
 * Drives calendar events through the running server. Helpers reset and post the shared calendar
 * and shape event records. Each event is passed through the four preparation calls in turn before
 * it is stored. Stored occurrences are read back with SQL, and busy, free, available or
 * unavailable periods through CalendarDefinition.getTimes. Each test begins with newCalendar,
 * which deletes what earlier runs left under the same calendar name, so the tests do not rely on
 * their order. Times of day travel as milliseconds after midnight, while the assertions give
 * instants in UTC.
 */
package net.sysaza.calendaring;

import static net.sysaza.server.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import net.sysaza.calendaring.model.CalendarDefinition;
import net.sysaza.calendaring.model.CalendarTimePeriod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calendaring: events of a calendar are prepared by the calendaring system library calls (id, UTC
 * times, recurrence rules built with lib-recur, validation), stored over HTTP and their recurrences
 * blown out, queried by the calendar's get-times searches, destroyed, and removed with their calendar
 * by the calendar's delete trigger (DestroyCalendarLogicBlock).
 */
class CalendaringJobTest {

    /**
     * Names the calendar and, through CalendarDefinitionTL, ties every test event to it.
     */
    private static final String CALENDAR = "CalCalendar";
    private static final String CHICAGO = "America/Chicago";
    /**
     * One hour in milliseconds; local start and end times are stored as milliseconds after
     * midnight, so 9 * HOUR is 32400000 for 09:00.
     */
    private static final long HOUR = 3600000L;

    @BeforeAll
    static void setUp() throws Exception {
        // Started once, before any test of the class.
        TestServer.start();
    }

    /** The calendar, new, over HTTP; returns its nwId. */
    private static String newCalendar() throws Exception {
        // Both the calendar and any events naming it are removed before posting, since every test
        // reuses the same calendar name.
        TestData.sql("DELETE FROM core.calendardefinitions WHERE nwData->>'CalendarDefinitionName' = ?", CALENDAR);
        TestData.sql("DELETE FROM tenant.calendareventdefinitions WHERE nwData->>'CalendarDefinitionTL' = ?", CALENDAR);
        return post("data/CalendarDefinitions", new Document("CalendarDefinitionName", CALENDAR).append("SystemGroup", "System")
                .append("CalendarDefinitionDefaultTimeZone", CHICAGO).append("Lifecycle", "base")).getString("nwId");
    }

    /** An event of the calendar on the date, from hour to hour (none: all day) in the time zone. */
    private static Document event(String name, String type, String date, Integer from, Integer to, String zone) {
        // Only AVAILABLE_TIME events are created not busy, and an event with no start hour is all
        // day, so it gets no times or time zone.
        final Document event = new Document("CalendarEventDefinitionName", name).append("CalendarEventDefinitionType", type)
                .append("CalendarEventDefinitionTypeCategory", "USER").append("CalendarDefinitionTL", CALENDAR)
                .append("CalendarEventDefinitionLocalStartDate", date).append("CalendarEventDefinitionAllDay", from == null)
                .append("CalendarEventDefinitionBusy", !type.equals("AVAILABLE_TIME"))
                .append("CalendarEventDefinitionInheritExclusion", true).append("CalendarEventDefinitionInheritRecurrence", true);
        if (from != null) {
            event.append("CalendarEventDefinitionLocalStartTime", from * HOUR).append("CalendarEventDefinitionLocalEndDate", date)
                    .append("CalendarEventDefinitionLocalEndTime", to * HOUR).append("CalendarEventDefinitionLocalTimeZone", zone);
        }
        return event;
    }

    /** Prepares the event as its table's blocks do, stores it over HTTP, and returns the stored record. */
    private static Document store(Document event) throws Exception {
        for (String step : List.of("createCalendarId", "buildCalendarEventDefinitionZonedDateTimes", "buildCalendarEventDefinitionRecurs",
                "validateCalendarEventDefinition")) {
            // Each call's answer replaces the record, so the id, UTC times and built rules from
            // one step reach the next; validation runs last, on the finished record.
            event = post("syslib/" + step, event);
        }
        // The data post answers with the stored record, which the tests then pass to the
        // recurrence calls.
        return post("data/CalendarEventDefinitions", event);
    }

    /** The start dates (and UTC start times) of the stored occurrences of the event. */
    private static String occurrences(Document event) throws Exception {
        // Occurrences are the records whose parent reference is the event's id, sorted by local
        // date. concat_ws skips a null start time, so all-day occurrences show only a date.
        // string_agg over no rows gives null.
        return TestData.sql("SELECT string_agg(concat_ws(' ', nwData->>'CalendarEventDefinitionLocalStartDate',"
                + " nwData->>'CalendarEventDefinitionStartTime'), ',' ORDER BY nwData->>'CalendarEventDefinitionLocalStartDate')"
                + " FROM tenant.calendareventdefinitions WHERE nwData->>'CalendarEventDefinitionRecurrenceParentEventTL' = ?",
                event.getString("CalendarEventDefinitionId"));
    }

    private static String times(CalendarDefinition.GetTimesAlgorithm algorithm, String from, String to) throws Exception {
        try (NwContext ctx = TestData.adminContext()) {
            // Each period is written as its start date-time and only its end time, so a period
            // ending at midnight shows 00:00.
            return CalendarDefinition.load(ctx, null, CALENDAR).getTimes(ctx, algorithm, new CalendarTimePeriod(ZonedDateTime.parse(from),
                    ZonedDateTime.parse(to)), false, null, ZoneId.of("UTC"), false).stream()
                    .map(period -> period.getStartTime().toLocalDateTime() + "/" + period.getEndTime().toLocalTime()).toList().toString();
        }
    }

    private static String error(Document record, String type) throws Exception {
        // The call must answer 400; the code of the first error message is returned.
        return TestServer.call(400, "POST", "syslib/" + type, record.toJson()).getList("ErrorMessages", Document.class).get(0)
                .getString("ErrorCode");
    }

    @Test
    void aWeeklyEventIsBlownOutQueriedAndDestroyed() throws Exception {
        final String calendar = newCalendar();
        // Mondays 09:00-09:30 in Chicago, four times, but not on the 14th.
        final Document weekly = store(event("CalStandup", "EVENT", "2030-01-07", 9, 10, CHICAGO)
                .append("CalendarEventDefinitionLocalEndTime", 9 * HOUR + HOUR / 2)
                .append("CalendarEventDefinitionRRST", List.of(new Document("CalendarEventDefinitionRRSTWeekStartDay", "MO")
                        .append("CalendarEventDefinitionRRSTFrequency", "WEEKLY").append("CalendarEventDefinitionRRSTCount", 4)))
                .append("CalendarEventDefinitionEDST", List.of(new Document("CalendarEventDefinitionEDSTDate", "2030-01-14"))));
        assertEquals(36, weekly.getString("CalendarEventDefinitionId").length(), "a new event's calendar id");
        // 09:00 on 2030-01-07 in Chicago, six hours behind UTC in winter, is 15:00 UTC, and the
        // recurrence row becomes the rule FREQ=WEEKLY;COUNT=4.
        assertEquals(List.of("2030-01-07T15:00:00.000Z", "FREQ=WEEKLY;COUNT=4"), List.of(weekly.getString("CalendarEventDefinitionStartTime"),
                weekly.getList("CalendarEventDefinitionRRST", Document.class).get(0).getString("CalendarEventDefinitionRRSTBuiltRule")));

        // The four Mondays are the 7th, 14th, 21st and 28th. The 7th is the event itself and the
        // 14th is excluded, which leaves two stored occurrences.
        final String expected = "2030-01-21 2030-01-21T15:00:00.000Z,2030-01-28 2030-01-28T15:00:00.000Z";
        // Blowing out twice checks that existing occurrences are replaced rather than added to.
        for (int run = 0; run < 2; run++) {
            post("syslib/recurCalendarEventDefinition", weekly);
            assertEquals(expected, occurrences(weekly), "blown out again, not doubled");
        }
        // The busy periods in January are the event and its two occurrences, each from 15:00 to
        // 15:30 UTC.
        assertEquals("[2030-01-07T15:00/15:30, 2030-01-21T15:00/15:30, 2030-01-28T15:00/15:30]",
                times(CalendarDefinition.GetTimesAlgorithm.BUSY, "2030-01-01T00:00Z", "2030-02-01T00:00Z"));
        // Free time on the 21st is the whole day around the half-hour occurrence.
        assertEquals("[2030-01-21T00:00/15:00, 2030-01-21T15:30/00:00]",
                times(CalendarDefinition.GetTimesAlgorithm.FREE, "2030-01-21T00:00Z", "2030-01-22T00:00Z"));

        post("syslib/destroyCalendarEventDefinitionRecurs", weekly);
        // With the occurrences destroyed, the query finds no rows and returns null.
        assertEquals(null, occurrences(weekly));
        // The parent event itself stays busy.
        assertEquals("[2030-01-07T15:00/15:30]", times(CalendarDefinition.GetTimesAlgorithm.BUSY, "2030-01-01T00:00Z", "2030-02-01T00:00Z"));

        // Deleting the calendar deletes its events.
        TestServer.call(200, "DELETE", "data/CalendarDefinitions/" + calendar, null);
        // Deleting the calendar also removed its events; the count comes back as the text 0.
        assertEquals("0", TestData.sql("SELECT count(*) FROM tenant.calendareventdefinitions WHERE nwData->>'CalendarDefinitionTL' = ?",
                CALENDAR));
    }

    @Test
    void aRecurrenceByWeekDaysIsStoredAndBlownOut() throws Exception {
        newCalendar();
        // Weekly on Mondays and Wednesdays with a count of four gives the 7th, 9th, 14th and 16th
        // of January.
        final Document twice = store(event("CalTwice", "EVENT", "2030-01-07", 9, 10, CHICAGO).append("CalendarEventDefinitionRRST",
                List.of(new Document("CalendarEventDefinitionRRSTWeekStartDay", "MO").append("CalendarEventDefinitionRRSTFrequency", "WEEKLY")
                        .append("CalendarEventDefinitionRRSTCount", 4).append("CalendarEventDefinitionRRSTByWeekDays", List.of("MO", "WE")))));
        post("syslib/recurCalendarEventDefinition", twice);
        // The 7th is the event itself, so three occurrences are stored, all at 15:00 UTC.
        assertEquals("2030-01-09 2030-01-09T15:00:00.000Z,2030-01-14 2030-01-14T15:00:00.000Z,2030-01-16 2030-01-16T15:00:00.000Z",
                occurrences(twice));
    }

    @Test
    void eventRulesAndAvailableTime() throws Exception {
        newCalendar();
        // Each bad record goes only to validation, which must refuse it with the expected code;
        // here the end at 09:00 comes before the start at 10:00.
        assertEquals("END_BEFORE_START", error(event("CalBad", "EVENT", "2030-03-04", 10, 9, CHICAGO), "validateCalendarEventDefinition"));
        assertEquals("TO_DO_BUSY", error(event("CalBad", "TODO", "2030-03-04", 10, 11, CHICAGO), "validateCalendarEventDefinition"));
        // Available time forced to busy.
        assertEquals("AVAILABLE_TIME_BUSY", error(event("CalBad", "AVAILABLE_TIME", "2030-03-04", 9, 17, CHICAGO)
                .append("CalendarEventDefinitionBusy", true), "validateCalendarEventDefinition"));
        // Available time in UTC while the calendar's default zone is Chicago.
        assertEquals("DEFAULT_TIME_ZONE", error(event("CalBad", "AVAILABLE_TIME", "2030-03-04", 9, 17, "UTC"), "validateCalendarEventDefinition"));

        // An all-day event recurs by date.
        final Document daily = store(event("CalHoliday", "EVENT", "2030-03-01", null, null, null)
                .append("CalendarEventDefinitionRRST", List.of(new Document("CalendarEventDefinitionRRSTWeekStartDay", "MO")
                        .append("CalendarEventDefinitionRRSTFrequency", "DAILY").append("CalendarEventDefinitionRRSTCount", 3))));
        // Daily with a count of three from 1 March: the 1st is the event, so the 2nd and 3rd are
        // stored, as dates only.
        post("syslib/recurCalendarEventDefinition", daily);
        assertEquals("2030-03-02,2030-03-03", occurrences(daily));

        // Available time 09:00-17:00 makes the rest of the day unavailable, in the calendar's time zone.
        final Document available = store(event("CalOpen", "AVAILABLE_TIME", "2030-03-04", 9, 17, CHICAGO));
        post("syslib/processCalendarEventDefinitionAvailableTime", available);
        // The window from 06:00 to 06:00 UTC is midnight to midnight in Chicago. 09:00 to 17:00
        // local is 15:00 to 23:00 UTC, which leaves 06:00 to 15:00 and 23:00 to 06:00 unavailable.
        assertEquals("[2030-03-04T06:00/15:00, 2030-03-04T23:00/06:00]",
                times(CalendarDefinition.GetTimesAlgorithm.UNAVAILABLE, "2030-03-04T06:00Z", "2030-03-05T06:00Z"));
        // The available time is just the event's own span in UTC.
        assertEquals("[2030-03-04T15:00/23:00]", times(CalendarDefinition.GetTimesAlgorithm.AVAILABLE, "2030-03-04T06:00Z", "2030-03-05T06:00Z"));
    }
}
