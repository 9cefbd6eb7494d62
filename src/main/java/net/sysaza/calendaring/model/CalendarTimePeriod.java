package net.sysaza.calendaring.model;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;

import net.sysaza.calendaring.exceptions.CalendaringRuntimeException;
import net.sysaza.calendaring.utilities.CalendaringTimeUtilities;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A calendar time period measure.
 */
public class CalendarTimePeriod implements Comparable<CalendarTimePeriod> {

    /**
     * The local fields keep the zone-local view as given; start, end and duration hold the
     * resolved instants.
     */
    private final LocalDate localStartDate;
    private final LocalTime localStartTime;
    private final LocalDate localEndDate;
    private final LocalTime localEndTime;
    private final ZoneId localTimeZone;

    private ZonedDateTime start;
    private ZonedDateTime end;
    private Duration duration;

    /**
     * @param start
     *            The timestamp when this event time period starts.
     * @param end
     *            The timestamp when this event time period ends.
     */
    public CalendarTimePeriod(@NonNull ZonedDateTime start, ZonedDateTime end) {
        Objects.requireNonNull(start);

        // Both ends are normalized before anything is derived, so local fields, start, end and
        // duration all see the same values.
        start = CalendaringTimeUtilities.normalizeTimestamp(start);
        if (end != null) {
            end = CalendaringTimeUtilities.normalizeTimestamp(end);
        }

        // The start's zone becomes the period's zone; the end is only converted into it, never the
        // other way round.
        localStartDate = start.toLocalDate();
        localStartTime = start.toLocalTime();
        localTimeZone = start.getZone();

        // A null end gives an open period: local end fields, end and duration all stay null.
        ZonedDateTime convertedEnd;
        if (end != null) {
            // Expresses the end in the time zone of the start.
            convertedEnd = end.withZoneSameInstant(start.getZone());

            localEndDate = convertedEnd.toLocalDate();
            localEndTime = convertedEnd.toLocalTime();
        } else {
            convertedEnd = null;
            localEndDate = null;
            localEndTime = null;
        }

        commonInit(start, convertedEnd);
    }

    /**
     * Creates an event period time with the given constituents.
     *
     * <p>
     * Depending on the parameters and the value {@code null} takes there are 3 basic configurations:
     * <ol>
     * <li>If only {@code localStartDate} is given, without {@code localStartTime}, {@code localEndDate} and {@code localEndTime},
     * this period is meant to be a full-day period.</li>
     * <li>Else if a start or end time is given together with {@code localTimeZone}, this period is meant to be a
     * time-zone-aware period.</li>
     * <li>Anything else will throw an exception, in particular an end date without end time (or vice versa) and
     * a start or end time without {@code localTimeZone}.</li>
     * </ol>
     * <p>
     * In order the retrieve the time-zone-aware timestamps in the time zone already available, use either
     * {@link #getLocalStartDate()} with {@link #getLocalStartTime()} or {@link #getLocalEndDate()} with {@link #getLocalEndTime()}
     * together with {@link #getLocalTimeZone()}.
     *
     * @param localStartDate
     *            The local start date of this event time period.
     * @param localStartTime
     *            The local start time of this event time period.
     * @param localEndDate
     *            The local end date of this event time period.
     * @param localEndTime
     *            The local end time of this event time period.
     * @param localTimeZone
     *            The local time zone of this event time definition.
     */
    public CalendarTimePeriod(@NonNull LocalDate localStartDate, LocalTime localStartTime, LocalDate localEndDate, LocalTime localEndTime, ZoneId localTimeZone) {

        Objects.requireNonNull(localStartDate);

        // End date and end time must come together; one without the other is rejected.
        if (localEndDate == null && localEndTime != null //
                || localEndDate != null && localEndTime == null) {
            // Exclude this case.
            throw new CalendaringRuntimeException(CalendaringRuntimeException.ErrorCode.END_DATE_NOT_PROVIDED);
        }

        // A zone is only optional when no times are given at all, as in an all-day period.
        if (localStartTime == null && localEndTime == null //
                || localTimeZone != null) {
            // Without any start or end time no time zone is needed; otherwise it has to be given.

            this.localStartDate = localStartDate;

            // Times are normalized here, so getLocalStartTime() may differ from the value passed
            // in.
            this.localStartTime = localStartTime != null ? CalendaringTimeUtilities.normalizedTimestamp(localStartTime) : null;
            this.localEndDate = localEndDate;
            this.localEndTime = localEndTime != null ? CalendaringTimeUtilities.normalizedTimestamp(localEndTime) : null;
            this.localTimeZone = localTimeZone;

            ZonedDateTime builtStart;
            // A date-only start yields no start instant, so getStartTime() is null for all-day
            // periods.
            if (this.localStartTime != null) {
                builtStart = ZonedDateTime.of(this.localStartDate, this.localStartTime, this.localTimeZone);
            } else {
                builtStart = null;
            }

            ZonedDateTime builtEnd;
            if (this.localEndDate != null) {
                // localEndTime is non-null here because the pairing check above ran first.
                builtEnd = ZonedDateTime.of(this.localEndDate, this.localEndTime, this.localTimeZone);
            } else {
                builtEnd = null;
            }

            commonInit(builtStart, builtEnd);
        } else {
            // A start or end time was given without a local time zone.
            throw new CalendaringRuntimeException(CalendaringRuntimeException.ErrorCode.LOCAL_TIME_ZONE_NOT_PROVIDED);
        }
    }

    /**
     * With a null start nothing is set, leaving start, end and duration null, as for all-day
     * periods.
     */
    private void commonInit(ZonedDateTime start, ZonedDateTime end) {
        if (start != null) {
            this.start = start;
            this.end = end;

            if (this.end != null) {
                // Negative if end precedes start; the order of the two is not checked.
                duration = Duration.between(this.start, this.end);
            } else {
                duration = null;
            }
        }
    }

    @Override
    public int compareTo(CalendarTimePeriod other) {
        if (other == null) {
            return 1;
        } else if (isAllDay()) {
            if (other.isAllDay()) {
                return localStartDate.compareTo(other.getLocalStartDate());
            } else {
                // All day (full day) events go before normal time events.
                if (other.getLocalStartDate().compareTo(localStartDate) < 0) {
                    return 1;
                } else {
                    return -1;
                }
            }
        } else if (other.isAllDay()) {
            // Normal time events go after all day (full day) events.
            if (localStartDate.compareTo(other.getLocalStartDate()) >= 0) {
                return 1;
            } else {
                return -1;
            }
        } else {
            // Both periods are timed here, so both start instants are set.
            return start.compareTo(other.getStartTime());
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if ((other == null) || (other.getClass() != this.getClass())) {
            return false;
        } else {
            CalendarTimePeriod that = (CalendarTimePeriod) other;
            // All-day and fullness must match before values are compared, so a period with an end
            // never equals one without.
            if (this.isAllDay() != that.isAllDay()) {
                return false;
            } else if (this.isFull() != that.isFull()) {
                return false;
            } else if (this.isAllDay()) {
                return this.localStartDate.isEqual(that.localStartDate);
            } else {
                // Uses isEqual, so the same instant in different zones counts as equal, keeping
                // this in line with compareTo.
                return this.start.isEqual(that.start)
                        && (this.end == null ? that.end == null : that.end != null && this.end.isEqual(that.end));
            }
        }
    }

    @Override
    public int hashCode() {
        if (isAllDay()) {
            // Hashes only the date, matching equals for all-day periods.
            return Objects.hash(this.localStartDate);
        } else {
            return Objects.hash(this.start != null ? this.start.toInstant() : null, //
                    this.end != null ? this.end.toInstant() : null);
        }
    }

    public ZonedDateTime getStartTime() {
        return start;
    }

    public ZonedDateTime getEndTime() {
        return end;
    }

    public Duration getDuration() {
        return duration;
    }

    public LocalDate getLocalStartDate() {
        return localStartDate;
    }

    public LocalTime getLocalStartTime() {
        return localStartTime;
    }

    public LocalDate getLocalEndDate() {
        return localEndDate;
    }

    public LocalTime getLocalEndTime() {
        return localEndTime;
    }

    public ZoneId getLocalTimeZone() {
        return localTimeZone;
    }

    /**
     * True only when every local field, the zone and both instants are set.
     */
    public boolean isFull() {
        return localStartTime != null //
                && localEndDate != null //
                && localEndTime != null //
                && localTimeZone != null //
                && start != null //
                && end != null;
    }

    /**
     * @return Whether this calendar time period constitutes an all day (day-wise, full day) event or not.
     */
    public boolean isAllDay() {
        // Only the start date is set; the time zone is not checked.
        return localStartDate != null //
                && localStartTime == null //
                && localEndDate == null //
                && localEndTime == null;
    }

    @Override
    public String toString() {
        return String.format("(%s) %s / %s", //
                duration != null ? duration.toString() : "?", //
                start != null ? start.toString() : "?", //
                end != null ? end.toString() : "?" //
        );
    }
}
