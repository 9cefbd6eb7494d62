/*
 * Holds one excluded date of a recurring event, with an optional time of day and zone, and
 * converts between the stored raw fields and java.time values. The data framework calls
 * postDeserialization after loading the raw fields and preSerialization before writing them.
 * Builder creates instances directly from java.time values. getTimestamp turns the date into epoch
 * milliseconds and uses the caller's defaults for any missing time or zone.
 */
package net.sysaza.calendaring.model;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;

import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class CalendarEventDefinitionExceptionDate {
	@NwDataField(key = "CalendarEventDefinitionEDSTDate", required = true)
	private String dateRaw;
	
	@NwDataField(key = "CalendarEventDefinitionEDSTTime", mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
	private Long timeRaw;
	
	@NwDataField(key = "CalendarEventDefinitionEDSTTimeZone")
	private String timeZoneRaw;
	
	private LocalDate date;
	private LocalTime time;
	private ZoneId timeZone;
	
	@NwDataPostDeserialization
	private void postDeserialization() {
		date = StringUtils.isEmpty(dateRaw) ? null : NwDateUtils.toLocalDate(dateRaw);
		if (timeRaw != null) {
			// timeRaw holds milliseconds since midnight, scaled here to nanoseconds: 34,200,000 ms
			// becomes 09:30.
			time = LocalTime.ofNanoOfDay(timeRaw * 1000000);
		} else {
			time = null;
		}
		
		if (!StringUtils.isEmpty(timeZoneRaw)) {
			timeZone = ZoneId.of(timeZoneRaw);
		} else {
			timeZone = null;
		}
	}
	
	@NwDataPreSerialization
	private void preSerialization() {
		// A null date is written as an empty string, which postDeserialization reads back as null.
		dateRaw = (date == null) ? "" : NwDateUtils.toISOSimpleDate(date);
		if (time != null) {
			// Integer division drops anything below a millisecond, so 09:30:00.0005 is stored as
			// 34,200,000. When time is null, timeRaw is left as it was, and the same holds for
			// timeZoneRaw below.
			timeRaw = (time.toNanoOfDay() / 1000000);
		}
		
		if (timeZone != null) {
			timeZoneRaw = timeZone.toString();
		}
	}
	
	public static class Builder {
		private LocalDate date;
		private LocalTime time;
		private ZoneId timeZone;
		
		/**
		 * The date is mandatory. Time and zone stay null unless set, and getTimestamp fills in its
		 * defaults for them.
		 */
		public Builder(@NonNull LocalDate date) {
			Objects.requireNonNull(date);
			this.date = date;
		}
		
		public Builder setTime(LocalTime time) {
			this.time = time;
			return this;
		}
		
		public Builder setTimeZone(ZoneId timeZone) {
			this.timeZone = timeZone;
			return this;
		}
		
		public CalendarEventDefinitionExceptionDate build() {
			CalendarEventDefinitionExceptionDate exDate = new CalendarEventDefinitionExceptionDate();
			exDate.date = date;
			exDate.time = time;
			exDate.timeZone = timeZone;
			
			return exDate;
		}
	}
	
	public LocalDate getDate() {
		return date;
	}

	public LocalTime getTime() {
		return time;
	}

	public ZoneId getTimeZone() {
		return timeZone;
	}
	
	/**
	 * Returns the exception timestamp (ms).
	 * 
	 * @param defaultTime
	 *            the time to use if none was set
	 * @param defaultTimeZone
	 *            the time zone to use if none was set
	 * @return the exception timestamp
	 */
	public long getTimestamp(@NonNull LocalTime defaultTime, @NonNull ZoneId defaultTimeZone) {
		final LocalTime usableTime = (time == null) ? defaultTime : time;
		final ZoneId usableTimeZone = (timeZone == null) ? defaultTimeZone : timeZone;
		// Example: a date with no stored time or zone, default time 09:00 and zone UTC, gives that
		// date's UTC midnight in epoch milliseconds plus 32,400,000.
		final ZonedDateTime generatedZonedDateTime = ZonedDateTime.of(date, usableTime, usableTimeZone);
		
		return generatedZonedDateTime.toInstant().toEpochMilli();
	}
}
