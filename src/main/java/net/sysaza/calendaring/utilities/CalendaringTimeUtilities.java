package net.sysaza.calendaring.utilities;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.sysaza.calendaring.exceptions.CalendaringException;
import net.sysaza.calendaring.model.CalendarEventDefinition;
import net.sysaza.calendaring.model.CalendarTimePeriod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class contains utility methods which are used to perform various time-related functions that deal with calendaring. These include
 * functions such as converting time zones, getting the end of a day, normalizing the timestamp of a start/end time, and aggregating events
 * into disjoint time periods.
 *
 * Since this class is a utility class, it cannot be constructed and consists solely of static utility methods.
 */
public class CalendaringTimeUtilities {
    public static final ZoneId UTC_TIME_ZONE = ZoneId.of("Etc/UTC");

    public static final long NANOS_IN_MILLI = 1_000_000L;

    // iCalendar (RFC5545) compatible formatters.
    public static final DateTimeFormatter RFC5545_LOCAL_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    public static final DateTimeFormatter RFC5545_LOCAL_DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
    public static final DateTimeFormatter RFC5545_UTC_DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");
    public static final DateTimeFormatter RFC5545_ZONED_DATETIME_FORMATTER = DateTimeFormatter.ofPattern("VV':'yyyyMMdd'T'HHmmss");

    // empty constructor to prevent creation of this class
    private CalendaringTimeUtilities() {}

    /**
     * Converts a {@link ZonedDateTime ZonedDateTime} to be in the specified time zone. If the time zone of the original local date time
     * is not specified, the local date time's default time zone is used instead.
     *
     * @param originalDateTime A {@link ZonedDateTime ZonedDateTime} representing the value of the local date/time the system is currently in. This cannot be null.
     * @param originalZoneId A {@link ZoneId ZoneId} representing the time zone that originalDateTime is expressed in. If this value is null,
     * the default time zone for originalDateTime is used.
     * @param desiredZoneId A {@link ZoneId ZoneId} representing the time zone that the originalDateTime will be converted to. This cannot be null.
     * @return A {@link ZonedDateTime ZonedDateTime} of the originalDateTime, but in the desiredZoneId's time zone representation.
     */
    public static ZonedDateTime convertToTimeZone(@NonNull ZonedDateTime originalDateTime, ZoneId originalZoneId, @NonNull ZoneId desiredZoneId) {
        Objects.requireNonNull(originalDateTime);
        Objects.requireNonNull(desiredZoneId);

        if (originalZoneId == null) {
            originalZoneId = originalDateTime.getZone();
        }

        // Need to make sure the zoned date/time accurately reflects the current local date/time of the original time zone
        ZonedDateTime usableTimestamp = originalDateTime.withZoneSameLocal(originalZoneId);

        return usableTimestamp.withZoneSameInstant(desiredZoneId);
    }

    /**
     * Compares two timestamps, both represented by {@link ZonedDateTime ZonedDateTime}s. If either (or both) of the timestamps are null,
     * they are treated as such and the first null-valued timestamp is considered "smaller" than the other (or both are considered equal).
     *
     * @param lhs The first {@link ZonedDateTime ZonedDateTime} to compare against. If this timestamp is null and rhs is non-null, this
     * timestamp is considered "smaller" than rhs. If both lhs and rhs non-null, compare the timestamps as normal.
     * @param rhs The second {@link ZonedDateTime ZonedDateTime} to compare against. If this timestamp is null and lhs is non-null, this
     * timestamp is considered "bigger" than lhs. If both lhs and rhs non-null, compare the timestamps as normal.
     * @return A negative value, zero, or a positive value depending on whether lhs is smaller than, equal to, or larger than rhs,
     * respectively. This comparison will always return 0 if both lhs and rhs are null.
     */
    public static int safeCompareZonedDateTimes(ZonedDateTime lhs, ZonedDateTime rhs) {
        // Nulls sort first, so a null start never gets capped and a null end is always treated as
        // earlier than the window end.
        if (lhs == null && rhs == null) {
            return 0;
        } else if (lhs == null) {
            return -1;
        } else if (rhs == null) {
            return 1;
        }

        // Comparing in one zone orders strictly by instant; ZonedDateTime.compareTo on its own
        // would also rank equal instants by local time and zone.
        ZonedDateTime lhsNormalized = lhs.withZoneSameInstant(UTC_TIME_ZONE);
        ZonedDateTime rhsNormalized = rhs.withZoneSameInstant(UTC_TIME_ZONE);

        return lhsNormalized.compareTo(rhsNormalized);
    }

    /**
     * Takes a local date representation in a specific time zone and calculates a zoned date/time as the end of the local day, in the same
     * time zone. The end of the local day is the start of the following day.
     *
     * @param date A {@link LocalDate LocalDate} object representing a local day in a year. The local date uses the ISO-8601 calendar
     * system. This cannot be null.
     * @param timeZone A {@code ZoneId} object representing the specific time zone we want to find the end of day in. This cannot be null.
     * @return The operation returns a {@code ZonedDateTime} representing the end of the day in the specified time zone.
     */
    public static ZonedDateTime getEndOfDay(@NonNull LocalDate date, @NonNull ZoneId timeZone) {
        // This returns the next midnight, which is exclusive, so a day is [start, end). On zones
        // where midnight is skipped it returns the first valid time.
        return date.plusDays(1).atStartOfDay(timeZone);
    }

    /**
     * Takes a local date representation in a specific time zone and calculates a zoned date/time as the start of that day, in the same
     * time zone.
     *
     * @param date A {@link LocalDate LocalDate} object representing a local day in a year. The local date uses the ISO-8601 calendar system.
     * This cannot be null.
     * @param timeZone A {@code ZoneId} object representing the specific time zone we want to find the start of day in. This cannot be null.
     * @return The operation returns a {@code ZonedDateTime} representing the start of the day in the specified time zone.
     */
    public static ZonedDateTime getStartOfDay(@NonNull LocalDate date, @NonNull ZoneId timeZone) {
        // On a day where midnight falls in a daylight saving gap, this returns the first valid
        // local time, not 00:00.
        return date.atStartOfDay(timeZone);
    }

    /**
     * Normalize the timestamp by truncating to whole seconds.
     *
     * @param timestamp A {@link ZonedDateTime ZonedDateTime} representing the moment in the local timeline we want to normalize. This cannot be null.
     * @return The operation returns a {@code ZonedDateTime} representing the normalized timestamp.
     */
    public static ZonedDateTime normalizeTimestamp(@NonNull ZonedDateTime timestamp) {
        Objects.requireNonNull(timestamp);

        // Sub-second parts are dropped, not rounded, so 10:00:00.999 becomes 10:00:00.
        return timestamp.truncatedTo(ChronoUnit.SECONDS);
    }

    /**
     * Normalize the timestamp by truncating to whole seconds.
     *
     * @param timestamp A {@link LocalTime LocalTime} representing the moment in the local timeline we want to normalize. This cannot be null.
     * @return The operation returns a {@code LocalTime} representing the normalized timestamp.
     */
    public static LocalTime normalizedTimestamp(@NonNull LocalTime timestamp) {
        Objects.requireNonNull(timestamp);

        return timestamp.truncatedTo(ChronoUnit.SECONDS);
    }

    /**
     * Used to check if the duration provided is valid for a calendar event.
     *
     * @param duration A {@link Duration Duration} representing the length of a time block. This cannot be null.
     * @return Returns {@code true} if the duration is positive and {@code false} if it is zero or negative.
     */
    public static boolean isDurationValid(Duration duration) {
        // A null duration throws a NullPointerException here.
        return !duration.isNegative() && !duration.isZero();
    }

    /**
     * Throws an exception if the search window provided is too big. This is checked by ensuring the time block finishes no later than one
     * day after the safe recursion blowout duration from now.
     *
     * @param timePeriod - timePeriod to check (cannot be null or partial)
     * @throws NwException if the timePeriod is invalid.
     */
    public static void isSearchTimePeriodValid(@NonNull CalendarTimePeriod timePeriod) throws NwException {
        CalendaringDataUtilities.requireNonNullAndFull(timePeriod);

        // The limit moves with the current clock, so the same period can pass now and fail later.
        ZonedDateTime maxEndTime = ZonedDateTime.now().plus(CalendarEventDefinition.SAFE_RECURSION_BLOWOUT_DURATION).plusDays(1);

        if (safeCompareZonedDateTimes(timePeriod.getEndTime(), maxEndTime) > 0) {

            String maxEndTimeString = null;

            if (maxEndTime != null) {
                maxEndTimeString = maxEndTime.toString();
            }

            throw new CalendaringException(CalendaringException.ErrorCode.INVALID_SEARCH_PERIOD, timePeriod.toString(),
                    CalendarEventDefinition.SAFE_RECURSION_BLOWOUT_DURATION.toString(), maxEndTimeString);
        }
    }

    /**
     * Uses the tenant data's {@code getDefaultTimeZone()} to obtain the default time zone for a tenant.
     *
     * @param nwContext - the {@link NwContext NwContext}
     * @return The default time zone for the tenant
     * @throws NwException if the nwContext tenant data doesn't exist or the time zone has not been set yet.
     */
    public static ZoneId getTenantTimeZoneFromContext(@NonNull NwContext nwContext) throws NwException {
        Objects.requireNonNull(nwContext);

        if (nwContext.getTenantData() != null) {
            String timeZoneId = nwContext.getTenantData().getDefaultTimeZone();

            if (StringUtils.isEmpty(timeZoneId)) {
                throw new CalendaringException(CalendaringException.ErrorCode.NO_TIME_ZONE);
            }

            // ZoneId.of throws for an unknown or malformed id rather than returning a default.
            return ZoneId.of(timeZoneId);
        }

        throw new CalendaringException(CalendaringException.ErrorCode.NO_TENANT_DATA);
    }

    /**
     * Takes the calendar event definitions we want to aggregate and aggregates them into a list of disjoint time periods for a given window.
     * The resulting list of disjoint time periods is aggregated according to the following rules:
     * </br>
     * <ul>
     * <li>Events that overlap or touch (end time of one equals start time of another) are merged into a single time period.
     * <li>All day events are treated as local dates expressed in the provided time zone.
     * <li>Zero length time periods are not included in the results.
     * <li>Stale events, and events that are neither all day nor full (non-partial) time periods, are skipped.
     * <li>Time periods that extend beyond the provided search window are capped to the search window.
     * </ul>
     *
     * @param eventsToAggregate events we want to aggregate - this cannot be null
     * @param timePeriod timePeriod we want to aggregate (cannot be null or partial)
     * @param timeZone timeZone to use for aggregation (cannot be null)
     * @return A list of disjoint time periods aggregated from the {@code eventsToAggregate} list provided.
     */
    public static List<CalendarTimePeriod> aggregateEventsIntoTimePeriods(
        @NonNull List<CalendarEventDefinition> eventsToAggregate,
        @NonNull CalendarTimePeriod timePeriod,
        @NonNull ZoneId timeZone
    ) throws NwException {
        Objects.requireNonNull(eventsToAggregate);
        Objects.requireNonNull(timeZone);
        CalendaringDataUtilities.requireNonNullAndFull(timePeriod);

        // Sorting a copy leaves the caller's list untouched and gives the start order the merge
        // relies on.
        List<CalendarEventDefinition> events = new ArrayList<>(eventsToAggregate);
        Collections.sort(events);

        List<CalendarTimePeriod> aggregatedTimePeriods = new ArrayList<>();

        List<CalendarEventDefinition> processedEvents = new ArrayList<>();

        // See how many other events conflict with this event and merge the events together
        for (CalendarEventDefinition event : events) {

            // A null original event means only stale, processed or partial non-all-day events are
            // rejected here.
            if (shouldNotAggregateEvent(event, null, processedEvents)) {
                continue;
            }

            ZonedDateTime aggregationStartTime;
            ZonedDateTime aggregationEndTime;

            if (event.isAllDay()) {
                // All day events ignore their stored times and span the local day in the given
                // zone; on a daylight saving change this is 23 or 25 hours, not 24.
                aggregationStartTime = getStartOfDay(event.getTimePeriod().getLocalStartDate(), timeZone);
                aggregationEndTime = aggregationStartTime.plusDays(1);
            } else {
                aggregationStartTime = event.getTimePeriod().getStartTime();
                aggregationEndTime = event.getTimePeriod().getEndTime();
            }

            for (CalendarEventDefinition otherEvent : events) {

                // The inner pass walks the whole sorted list, so an event that only touches the
                // merged block after a later event has extended it is still picked up. Events
                // skipped earlier in this pass are not revisited, so a merge depends on the sort
                // order of the events putting earlier starts first.
                if (shouldNotAggregateEvent(otherEvent, event, processedEvents)) {
                    continue;
                }

                ZonedDateTime otherStartTime;
                ZonedDateTime otherEndTime;

                if (otherEvent.isAllDay()) {
                    otherStartTime = getStartOfDay(otherEvent.getTimePeriod().getLocalStartDate(), timeZone);
                    otherEndTime = otherStartTime.plusDays(1);
                } else {
                    otherStartTime = otherEvent.getTimePeriod().getStartTime();
                    otherEndTime = otherEvent.getTimePeriod().getEndTime();
                }

                // do they touch?
                if (safeCompareZonedDateTimes(otherStartTime, aggregationEndTime) <= 0) {
                    if (safeCompareZonedDateTimes(otherStartTime, aggregationStartTime) < 0) {
                        aggregationStartTime = otherStartTime;
                    }

                    if (safeCompareZonedDateTimes(otherEndTime, aggregationEndTime) > 0) {
                        aggregationEndTime = otherEndTime;
                    }

                    // The otherEvent has been successfully aggregated into the original event. I.e., the start time, end time, or both have been successfully
                    // aggregated into the original event.
                    processedEvents.add(otherEvent);
                }
            }

            aggregationStartTime = capStartTime(aggregationStartTime, timePeriod);
            aggregationEndTime = capEndTime(aggregationEndTime, timePeriod);

            // Capping only returns null if the input was null, so this branch fails only when an
            // event yields a null start or end.
            if (aggregationStartTime != null && aggregationEndTime != null) {
                // Converting only after capping keeps every returned period in the requested zone,
                // whatever zone the events or the window used.
                aggregationStartTime = aggregationStartTime.withZoneSameInstant(timeZone);
                aggregationEndTime = aggregationEndTime.withZoneSameInstant(timeZone);

                CalendarTimePeriod generatedTimePeriod = new CalendarTimePeriod(aggregationStartTime, aggregationEndTime);

                // check for zero or negative length times and exclude them from the results
                if (isDurationValid(generatedTimePeriod.getDuration())) {
                    aggregatedTimePeriods.add(generatedTimePeriod);
                }

                // The event has been successfully aggregated somewhere into one of the resulting disjoint time intervals. It is marked as "processed"
                // so that we don't duplicate the time interval this event creates with a different interval.
                processedEvents.add(event);
            } else {
                String aggregationStartTimeString = null;
                String aggregationEndTimeString = null;

                if (aggregationStartTime != null) {
                    aggregationStartTimeString = aggregationStartTime.toString();
                }

                if (aggregationEndTime != null) {
                    aggregationEndTimeString = aggregationEndTime.toString();
                }

                throw new CalendaringException(CalendaringException.ErrorCode.INVALID_TIME_BLOCK, aggregationStartTimeString,
                        aggregationEndTimeString);
            }
        }

        // Callers receive a read-only view and cannot add to the results.
        return Collections.unmodifiableList(aggregatedTimePeriods);
    }

    /**
     * Inverts the provided {@code List} of {@link CalendarTimePeriod CalendarTimePeriod}s to return the gaps between them.
     * </br>
     * It does the following:
     * <ul>
     * <li>Adds all the input {@code List} time periods to a new list (excluding zero length time periods) and sorts it
     * <li>Starting from the start of the box (or the start of the first time period's day), it adds the time between the current start
     * and the start of each time period, then continues from that time period's end.
     * <li>It finally adds the time period from the end of the last time period to the end of the box (or to the end of the last time
     * period's day, unless that is a full day).
     * <li>Zero length inverted time periods are discarded.
     * </ul>
     *
     * @param timePeriodsToInvert - The List of time periods we want to invert to find disjoint time blocks
     * @param timePeriodBox - An optional time period used to cap the start and end dates. If this is not supplied, the inversion starts at
     * the start of the first time period's day and ends at the end of the last time period's day.
     * @return The disparate time periods from the period specified
     * @throws NwException if any of the time periods is partial.
     */
    public static List<CalendarTimePeriod> invertTimePeriods(@NonNull List<CalendarTimePeriod> timePeriodsToInvert, CalendarTimePeriod timePeriodBox) throws NwException {
        CalendaringDataUtilities.requireNonNullAndNonEmpty(timePeriodsToInvert);

        List<CalendarTimePeriod> timePeriods = new ArrayList<>();

        // Check for partials and drop zero length time periods.
        for (CalendarTimePeriod timePeriod : timePeriodsToInvert) {
            // Any partial period fails the whole call, even when other periods are valid.
            if (!timePeriod.isFull()) {
                throw new CalendaringException(CalendaringException.ErrorCode.PARTIAL_TIME_PERIOD);
            } else if (!timePeriod.getDuration().isZero()) {
                timePeriods.add(timePeriod);
            }
        }

        List<CalendarTimePeriod> invertedTimePeriods = new ArrayList<>();

        // If every input period had zero length, nothing is inverted and an empty list is
        // returned.
        if (!timePeriods.isEmpty()) {
            Collections.sort(timePeriods);

            CalendarTimePeriod firstTimePeriod = timePeriods.get(0);
            ZonedDateTime inversionStart;

            if (timePeriodBox != null && timePeriodBox.getStartTime() != null) {
                inversionStart = timePeriodBox.getStartTime();
            } else {
                // Without a box, inversion begins at midnight of the first period's local start
                // date in that period's own zone.
                inversionStart = getStartOfDay(firstTimePeriod.getLocalStartDate(), firstTimePeriod.getLocalTimeZone());
            }

            for (CalendarTimePeriod timePeriod : timePeriods) {
                ZonedDateTime inversionEnd = timePeriod.getStartTime();
                CalendarTimePeriod invertedTimePeriod = new CalendarTimePeriod(inversionStart, inversionEnd);

                // don't add zero length time periods
                if (!invertedTimePeriod.getDuration().isZero()) {
                    invertedTimePeriods.add(invertedTimePeriod);
                }

                // Periods are assumed disjoint; if sorted periods overlap, the next gap's start
                // can lie after its end.
                inversionStart = timePeriod.getEndTime();
            }

            // handle the interval after the last time period
            CalendarTimePeriod lastTimePeriod = timePeriods.get(timePeriods.size() - 1);
            ZonedDateTime inversionEnd;

            if (timePeriodBox != null) {
                // When a box is given its end is used even if it is null; only the start falls
                // back to the day boundary.
                inversionEnd = timePeriodBox.getEndTime();
            } else {
                inversionEnd = getEndOfDay(lastTimePeriod.getLocalEndDate(), lastTimePeriod.getLocalTimeZone());
            }

            CalendarTimePeriod invertedTimePeriod = new CalendarTimePeriod(inversionStart, inversionEnd);

            // don't add zero length time periods or, without a box, time periods lasting exactly one day
            if (!invertedTimePeriod.getDuration().isZero()
                    && (timePeriodBox != null || !invertedTimePeriod.getDuration().equals(Duration.ofDays(1)))) {
                invertedTimePeriods.add(invertedTimePeriod);
            }
        }

        return invertedTimePeriods;
    }

    // UTILITY METHODS FOR AGGREGATION

    /**
     * This method checks for any properties that would affect whether the event is aggregable with an originalEvent. The {@code originalEvent}
     * is the event we want to compare everything against. It is null if we are checking an event as the start of a new aggregation.
     *
     * @param event A {@link CalendarEventDefinition CalendarEventDefinition} that is part of the list of events to aggregate. Some of these
     * events will be compared to the {@code originalEvent}.
     * @param originalEvent The {@link CalendarEventDefinition CalendarEventDefinition} that some of the events to be aggregated will be
     * compared against. This can be null.
     * @param processedEvents The list of {@link CalendarEventDefinition CalendarEventDefinition}s that have already been processed
     * @return Returns {@code true} if the event shouldn't be aggregated and {@code false} otherwise.
     */
    private static boolean shouldNotAggregateEvent(CalendarEventDefinition event, CalendarEventDefinition originalEvent, List<CalendarEventDefinition> processedEvents) {
        // must not be the same event, must not be stale, must not be processed, must be an all day event or a full event
        return event.equals(originalEvent) ||
                event.isStale() ||
                processedEvents.contains(event) ||
                !(event.isAllDay() || event.getTimePeriod().isFull());
    }

    /**
     * This method is used to cap the start time to the search window specified by the search parameters.
     *
     * @param startTime A {@link ZonedDateTime ZonedDateTime} representing the start time to cap. If this time is before the start of the
     * window {@code timePeriod}, the method returns the start time of the window instead.
     * @param timePeriod A {@link CalendarTimePeriod CalendarTimePeriod} representing the search window. This will be used to cap the start
     * time, if it is outside the search window.
     * @return Returns a {@code ZonedDateTime} representing the new start time, possibly updated if the start time was outside the desired
     * search window (in which case it is capped to the search window's start time).
     */
    private static ZonedDateTime capStartTime(ZonedDateTime startTime, CalendarTimePeriod timePeriod) {
        // A start before the window is moved to the window start; the window is required to be
        // full, so that start is not null.
        if (safeCompareZonedDateTimes(startTime, timePeriod.getStartTime()) < 0) {
            return timePeriod.getStartTime();
        }

        return startTime;
    }

    /**
     * This method is used to cap the end time to the window specified by search parameters.
     *
     * @param endTime A {@link ZonedDateTime ZonedDateTime} representing the end time to cap. If this time is after the end of the window
     * {@code timePeriod}, the method returns the end time of the window instead.
     * @param timePeriod A {@link CalendarTimePeriod CalendarTimePeriod} representing the search window. This will be used to cap the end
     * time, if it is outside the search window.
     * @return Returns a {@code ZonedDateTime} representing the new end time, possibly updated if the end time was outside the desired
     * search window (in which case it is capped to the search window's end time).
     */
    private static ZonedDateTime capEndTime(ZonedDateTime endTime, CalendarTimePeriod timePeriod) {
        // An end after the window is pulled back to the window end, so merged blocks never go past
        // the search window.
        if (safeCompareZonedDateTimes(endTime, timePeriod.getEndTime()) > 0) {
            return timePeriod.getEndTime();
        }

        return endTime;
    }
}
