package net.sysaza.utilities;

import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Conversions between the date forms the server meets: ISO text as stored in records
 * (2024-03-07T10:15:30.123Z, 2024-03-07), java.util.Date, SQL timestamps, epoch milliseconds and
 * java.time values. Values without a zone are taken as UTC. A value that cannot be read as a date
 * gives null.
 */
public final class NwDateUtils {

    /**
     * XXX prints Z for a zero offset and the +05:30 form otherwise. SSS cuts the fraction to
     * milliseconds without rounding, e.g. .123999 gives .123.
     */
    private static final DateTimeFormatter ISO_MILLIS = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX");
    /**
     * Six fraction digits, cut the same way: .1234567 gives .123456.
     */
    private static final DateTimeFormatter ISO_MICROS = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSXXX");

    private NwDateUtils() {
    }

    /**
     * Reads a date value: ZonedDateTime, OffsetDateTime, Date (and SQL Timestamp), Instant, epoch
     * milliseconds, LocalDateTime, LocalDate or ISO text (a space may stand for the T).
     *
     * @return the value as a ZonedDateTime, keeping its own zone when it has one
     */
    public static @Nullable ZonedDateTime toZonedDateTime(@Nullable Object value) {
        // Zoned values come first and keep their zone; every other form is placed in UTC.
        if (value instanceof ZonedDateTime) {
            return (ZonedDateTime) value;
        } else if (value instanceof OffsetDateTime) {
            return ((OffsetDateTime) value).toZonedDateTime();
        } else if (value instanceof Date) {
            // Timestamp is a Date, so it is checked here; its toInstant keeps the nanoseconds.
            // Other Dates go through getTime, because java.sql.Date.toInstant throws
            // UnsupportedOperationException.
            return (value instanceof Timestamp ? ((Timestamp) value).toInstant()
                    : Instant.ofEpochMilli(((Date) value).getTime())).atZone(ZoneOffset.UTC);
        } else if (value instanceof Instant) {
            return ((Instant) value).atZone(ZoneOffset.UTC);
        } else if (value instanceof Number) {
            // Numbers are epoch milliseconds, and longValue cuts off a fraction.
            return Instant.ofEpochMilli(((Number) value).longValue()).atZone(ZoneOffset.UTC);
        } else if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).atZone(ZoneOffset.UTC);
        } else if (value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay(ZoneOffset.UTC);
        }
        // Every space becomes T, so "2024-03-07 10:15:30" parses.
        return value == null ? null : parse(value.toString().trim().replace(' ', 'T'));
    }

    private static @Nullable ZonedDateTime parse(String text) {
        try {
            // The forms are tried in order: with zone or offset, then date and time, then date
            // alone. The first that parses wins, and text matching none gives null.
            return ZonedDateTime.parse(text);
        } catch (DateTimeException notZoned) {
            try {
                return LocalDateTime.parse(text).atZone(ZoneOffset.UTC);
            } catch (DateTimeException notLocal) {
                try {
                    return LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC);
                } catch (DateTimeException notDate) {
                    return null;
                }
            }
        }
    }

    /**
     * @return the instant of the text (UTC when it has no zone) in the given zone
     */
    public static @Nullable ZonedDateTime stringToZonedDateTime(@Nullable String dateTime, @NonNull ZoneId zone) {
        final ZonedDateTime value = toZonedDateTime(dateTime);
        return value == null ? null : value.withZoneSameInstant(zone);
    }

    public static @Nullable ZonedDateTime stringToZonedDateTime(@Nullable String dateTime, @NonNull String zoneId) {
        // An unknown zone id throws DateTimeException rather than giving null.
        return stringToZonedDateTime(dateTime, ZoneId.of(zoneId));
    }

    /**
     * @return ISO text with milliseconds, in the value's own zone (UTC for values without one),
     * e.g. 2024-03-07T10:15:30.123Z
     */
    public static @Nullable String toISODateTime(@Nullable Object value) {
        final ZonedDateTime dateTime = toZonedDateTime(value);
        return dateTime == null ? null : ISO_MILLIS.format(dateTime);
    }

    /**
     * @return ISO text with microseconds, as the database's timestamps are compared
     */
    public static @Nullable String toISODateTimeMicro(@Nullable Object value) {
        final ZonedDateTime dateTime = toZonedDateTime(value);
        return dateTime == null ? null : ISO_MICROS.format(dateTime);
    }

    public static @NonNull String toISODateTimeNow() {
        // This is always UTC, so the text ends in Z.
        return ISO_MILLIS.format(ZonedDateTime.now(ZoneOffset.UTC));
    }

    /**
     * @return the date part (yyyy-MM-dd) in the value's own zone, or null when the value is not a date
     */
    public static @Nullable String toISOSimpleDate(@Nullable Object value) {
        final LocalDate date = toLocalDate(value);
        // The date is taken in the value's own zone: 2024-03-07T23:30-05:00 gives 2024-03-07,
        // although in UTC it is already the 8th.
        return date == null ? null : date.toString();
    }

    public static @NonNull String toISOSimpleDateNow() {
        return toLocalDate().toString();
    }

    /**
     * @return today's date (UTC)
     */
    public static @NonNull LocalDate toLocalDate() {
        // This is the UTC date, not the server's, so near midnight it can differ from the local
        // date.
        return LocalDate.now(ZoneOffset.UTC);
    }

    public static @Nullable LocalDate toLocalDate(@Nullable Object value) {
        final ZonedDateTime dateTime = toZonedDateTime(value);
        return dateTime == null ? null : dateTime.toLocalDate();
    }

    /**
     * @return the date and clock time as written in the value, without its zone
     */
    public static @Nullable LocalDateTime toLocalDateTime(@Nullable Object value) {
        final ZonedDateTime dateTime = toZonedDateTime(value);
        // The zone is dropped, not converted: 10:15+02:00 gives 10:15.
        return dateTime == null ? null : dateTime.toLocalDateTime();
    }

    public static @Nullable Date toDateTime(@Nullable Object value) {
        final ZonedDateTime dateTime = toZonedDateTime(value);
        return dateTime == null ? null : Date.from(dateTime.toInstant());
    }

    /**
     * @return the value as an SQL timestamp, for statement parameters, cut to the microseconds the
     * database keeps (so the value written is the value reported)
     */
    public static @Nullable Timestamp toSQLDateTime(@Nullable Object value) {
        final ZonedDateTime dateTime = toZonedDateTime(value);
        // This is truncation, not rounding: .123456789 gives .123456.
        return dateTime == null ? null : Timestamp.from(dateTime.toInstant().truncatedTo(ChronoUnit.MICROS));
    }

    /**
     * Formats a time of day, given in milliseconds after midnight, with a pattern such as h:mm a.
     */
    public static @NonNull String parseTime(long millisOfDay, @NonNull String pattern, @NonNull Locale locale) {
        // millisOfDay must lie in 0 to 86,399,999, else DateTimeException. E.g. 46,800,000 with
        // h:mm a and Locale.US gives 1:00 PM.
        return LocalTime.ofNanoOfDay(millisOfDay * 1_000_000L).format(DateTimeFormatter.ofPattern(pattern, locale));
    }
}
