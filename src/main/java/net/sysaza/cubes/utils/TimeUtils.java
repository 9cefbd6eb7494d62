package net.sysaza.cubes.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import net.sysaza.utilities.NwDateUtils;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This is a <i>utility</i> class, used to calculate various <i>time</i>-related things.
 */
public class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Parses a {@link String} timestamp into a {@link LocalDate} instance, using the provided desired {@code zoneId}
     * to retrieve the correct local date of the timestamp.
     *
     * <p>A {@code timestamp} containing a time part ({@code "T"}) is first parsed into a {@link ZonedDateTime}, which
     * is moved into the desired time zone before taking its local date. Any other {@code timestamp} is parsed
     * directly as a {@link LocalDate}.</p>
     *
     * @param timestamp       a {@link String} representing the timestamp to parse
     * @param desiredTimeZone the {@link ZoneId} desired to localize the time into
     * @return the parsed {@link LocalDate}, or {@code null} if the timestamp is empty or could not be parsed
     */
    public static @Nullable LocalDate parseTimestampIntoLocalDate(@Nullable String timestamp, @NonNull ZoneId desiredTimeZone) {
        // Null and "" give null, so callers log a missing field instead of failing.
        if (StringUtils.isEmpty(timestamp)) {
            return null;
        }
        // The time-part check is case-sensitive, so a lowercase "t" separator is passed to
        // toLocalDate instead.
        if (timestamp.contains("T")) {
            ZonedDateTime zdtValue = NwDateUtils.toZonedDateTime(timestamp);
            // Shifting zones can change the date. For example, 2024-01-01T02:00Z becomes
            // 2023-12-31 in UTC-5.
            return zdtValue == null ? null : zdtValue.withZoneSameInstant(desiredTimeZone).toLocalDate();
        }
        // Date-only strings have no zone to convert, so desiredTimeZone is ignored for them.
        return NwDateUtils.toLocalDate(timestamp);
    }
}
