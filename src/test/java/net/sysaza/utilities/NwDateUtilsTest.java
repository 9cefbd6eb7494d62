package net.sysaza.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class NwDateUtilsTest {

    @Test
    void dateValuesOfEveryFormBecomeTheStoredIsoTexts() {
        final Instant instant = Instant.parse("2024-03-07T23:15:30.123456Z");
        // Milliseconds are cut to three digits: .123456 becomes .123.
        assertEquals("2024-03-07T23:15:30.123Z", NwDateUtils.toISODateTime(Date.from(instant)));
        assertEquals("2024-03-07T23:15:30.123Z", NwDateUtils.toISODateTime(instant.toEpochMilli()));
        assertEquals("2024-03-07T23:15:30.123456Z", NwDateUtils.toISODateTimeMicro(Timestamp.from(instant)),
                "database timestamps keep their microseconds");
        // The offset is kept, not converted to UTC.
        assertEquals("2024-03-07T23:15:30.000+02:00", NwDateUtils.toISODateTime(ZonedDateTime.parse("2024-03-07T23:15:30+02:00")));
        assertEquals("2024-03-07T23:15:30.000Z", NwDateUtils.toISODateTime(LocalDateTime.of(2024, 3, 7, 23, 15, 30)));
        // Text without a zone is read as UTC; missing seconds become :00.000.
        assertEquals("2024-03-07T23:15:00.000Z", NwDateUtils.toISODateTime("2024-03-07 23:15"), "no zone is UTC");
        assertEquals("2024-03-07T00:00:00.000Z", NwDateUtils.toISODateTime(LocalDate.of(2024, 3, 7)));
        assertEquals("2024-03-07", NwDateUtils.toISOSimpleDate("2024-03-07T23:15:30.123Z"));
        assertEquals(instant, NwDateUtils.toSQLDateTime("2024-03-07T23:15:30.123456Z").toInstant());
        // Unparseable text gives null, not an exception.
        assertNull(NwDateUtils.toISOSimpleDate("next tuesday"));
        assertNull(NwDateUtils.toISODateTime("next tuesday"));
        assertNull(NwDateUtils.toZonedDateTime(null));
    }

    @Test
    void textsAreShiftedToOtherZonesAtTheSameInstant() {
        // As the logic blocks' convertToTimeZone and convertDateTimeToDate use it.
        final ZonedDateTime shifted = NwDateUtils.stringToZonedDateTime("2024-03-07T23:30:00Z", "America/New_York");
        // 23:30 UTC is 18:30 in New York at -05:00.
        assertEquals("2024-03-07T18:30:00.000-05:00", NwDateUtils.toISODateTime(shifted));
        // In Tokyo, at +09:00, it is 08:30 on the next day, so the date moves to 2024-03-08.
        assertEquals("2024-03-08", NwDateUtils.toISOSimpleDate(NwDateUtils.stringToZonedDateTime("2024-03-07T23:30:00Z", "Asia/Tokyo")));
        // Text without a zone is taken as UTC before shifting, which gives the same date.
        assertEquals("2024-03-08", NwDateUtils.toISOSimpleDate(NwDateUtils.stringToZonedDateTime("2024-03-07T23:30:00", "Asia/Tokyo")));
        assertNull(NwDateUtils.stringToZonedDateTime(null, "Asia/Tokyo"));
        // 13 h 30 min in milliseconds is 48,600,000, formatted as "1:30 PM".
        assertEquals("1:30 PM", NwDateUtils.parseTime(13 * 3_600_000L + 30 * 60_000L, "h:mm a", Locale.US));
    }
}
