package net.sysaza.utilities;

import java.time.DateTimeException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Times of day, kept as milliseconds after midnight (09:30 is 34200000).
 */
public final class NwTimeUtils {

    /**
     * 86,400,000 milliseconds.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private NwTimeUtils() {
    }

    public static long getTimeValueFromLocalTime(@NonNull LocalTime localTime) {
        // Nanoseconds are cut down to whole milliseconds, not rounded: 09:30:00.0009 gives
        // 34200000.
        return localTime.toNanoOfDay() / 1_000_000L;
    }

    public static boolean isValidTime(long time) {
        // 24:00 (86400000) is out of range. The last valid value is 86399999.
        return time >= 0 && time < MILLIS_PER_DAY;
    }

    /**
     * @return the current time of day in the given zone
     * @throws NwSysUtilException when the zone id is not valid
     */
    public static @NonNull Long getServerTime(String timeZone) throws NwSysUtilException {
        try {
            // ZoneId.of throws a DateTimeException for a malformed or unknown id. It is wrapped
            // here with the id as the message argument.
            return getTimeValueFromLocalTime(LocalTime.now(ZoneId.of(timeZone)).truncatedTo(ChronoUnit.MILLIS));
        } catch (DateTimeException ex) {
            throw new NwSysUtilException(ex, NwSysUtilErrorCode.INVALID_TIME_ZONE, timeZone);
        }
    }

    public static @NonNull Long getServerUTCTime() {
        return getTimeValueFromLocalTime(LocalTime.now(ZoneOffset.UTC));
    }
}
