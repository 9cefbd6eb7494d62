/*
 * Describes an event's repetition pattern as raw fields (frequency, week start, end limit, count,
 * interval and BY-filters) and turns them into an RFC 5545 RecurrenceRule from the dmfs library.
 * Builder fills the raw fields, and build calls buildRule, which assembles the rule and caches its
 * text in ruleString. On load, postDeserialization restores rule only from ruleString and until
 * only from untilRaw, not from the individual raw fields. Before saving, preSerialization
 * regenerates ruleString from the current rule and writes until in UTC.
 */
package net.sysaza.calendaring.model;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.calendaring.exceptions.CalendaringException;
import net.sysaza.calendaring.utilities.CalendaringDataUtilities;
import net.sysaza.calendaring.utilities.CalendaringTimeUtilities;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.Weekday;
import org.dmfs.rfc5545.recur.Freq;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;

@NwDataEnabled
public class CalendarEventDefinitionRecurrenceRule {
	/*
	 * Raw data
	 */
	
	@NwDataField(key = "CalendarEventDefinitionRRSTWeekStartDay", required = true)
	String weekStartDay;
	
	@NwDataField(key = "CalendarEventDefinitionRRSTFrequency", required = true)
	String frequency;
	
	@NwDataField(key = "CalendarEventDefinitionRRSTUntil", nullable = true)
	String untilRaw;
	
	@NwDataField(key = "CalendarEventDefinitionRRSTCount", nullable = true)
	Integer count;
	
	@NwDataField(key = "CalendarEventDefinitionRRSTInterval", nullable = true)
	Integer interval;
	
	/*
	 * Weekday filter
	 * 
	 * e.g. "MO"-"SU", "2MO"-"2SU", "-1MO" - "-1SU"
	 */
	@NwDataField(key = "CalendarEventDefinitionRRSTByWeekDays", nullable = true)
	List<String> byWeekDays;
	
	/*
	 * Day-of-month filter
	 */
	@NwDataField(key = "CalendarEventDefinitionRRSTByMonthDays", nullable = true)
	List<String> byMonthDays;
	
	/*
	 * Day-of-year filter
	 */
	@NwDataField(key = "CalendarEventDefinitionRRSTByYearDays", nullable = true)
	List<String> byYearDays;
	
	/*
	 * Week number filter
	 */
	@NwDataField(key = "CalendarEventDefinitionRRSTByWeekNumbers", nullable = true)
	List<String> byWeekNumbers;
	
	/*
	 * Month number filter
	 */
	@NwDataField(key = "CalendarEventDefinitionRRSTByMonthNumbers", nullable = true)
	List<String> byMonthNumbers;
	
	/*
	 * Set position filter
	 * 
	 * The number of the instance within the defined recurrence rule and week start
	 */
	@NwDataField(key = "CalendarEventDefinitionRRSTBySetPosition", nullable = true)
	List<String> bySetPositions;

	/*
	 * Built rule
	 */
	@NwDataField(key = "CalendarEventDefinitionRRSTBuiltRule", nullable = true)
	String ruleString;

	/*
	 * Parsed data
	 */
	ZonedDateTime until;
	
	/**
	 * Null until buildRule runs or a non-empty ruleString is loaded.
	 */
	RecurrenceRule rule;
	
	/*
	 * Builder
	 */
	public static class Builder {
		private final CalendarEventDefinitionRecurrenceRule object;
		
		/**
		 * Both values must be non-empty. They are parsed only in buildRule, so an invalid name
		 * shows up when build is called.
		 */
		public Builder(@NonNull String weekStartDay, @NonNull String frequency) {
			CalendaringDataUtilities.requireNonNullAndNonEmpty(weekStartDay);
			CalendaringDataUtilities.requireNonNullAndNonEmpty(frequency);
			
			this.object = new CalendarEventDefinitionRecurrenceRule();
			
			object.weekStartDay = weekStartDay;
			object.frequency = frequency;
		}
		
		public Builder setUntil(ZonedDateTime until) {
			object.until = until;
			return this;
		}
		
		public Builder setCount(Integer count) {
			object.count = count;
			return this;
		}
		
		public Builder setInterval(Integer interval) {
			object.interval = interval;
			return this;
		}
		
		public Builder setByWeekDays(List<String> byWeekDays) {
			// Each list setter copies its argument, so later changes to the caller's list do not
			// reach the rule. A null argument fails in the ArrayList constructor.
			object.byWeekDays = new ArrayList<>(byWeekDays);
			return this;
		}
		
		public Builder setByMonthDays(List<String> byMonthDays) {
			object.byMonthDays = new ArrayList<>(byMonthDays);
			return this;
		}
		
		public Builder setByYearDays(List<String> byYearDays) {
			object.byYearDays = new ArrayList<>(byYearDays);
			return this;
		}
		
		public Builder setByWeekNumbers(List<String> byWeekNumbers) {
			object.byWeekNumbers = new ArrayList<>(byWeekNumbers);
			return this;
		}
		
		public Builder setByMonthNumbers(List<String> byMonthNumbers) {
			object.byMonthNumbers = new ArrayList<>(byMonthNumbers);
			return this;
		}
		
		public Builder setBySetPositions(List<String> bySetPositions) {
			object.bySetPositions = new ArrayList<>(bySetPositions);
			return this;
		}
		
		/**
		 * Returns the same object the builder has been filling, so calling build again rebuilds
		 * the rule on that same instance.
		 */
		public CalendarEventDefinitionRecurrenceRule build() throws NwException {
			object.buildRule();
			return object;
		}
	}
	
	@NwDataPostDeserialization
	private void postDeserialization() throws NwException {
		until = StringUtils.isEmpty(untilRaw) ? null : NwDateUtils.toZonedDateTime(untilRaw);
		
		if (!StringUtils.isEmpty(ruleString)) {
			try {
				rule = new RecurrenceRule(ruleString);
			} catch (InvalidRecurrenceRuleException ex) {
				// Parse failures on load are reported as RECURRENCE_BUILD_FAIL, which keeps them
				// apart from RECURRENCE_BUILD_FAIL_2, used when the rule is assembled from raw
				// fields.
				throw new CalendaringException(ex, true, CalendaringException.ErrorCode.RECURRENCE_BUILD_FAIL);
			}
		}
	}
	
	@NwDataPreSerialization
	private void preSerialization() {
		// until is moved to UTC before formatting, so an instant given in any zone is stored the
		// same way. A null until becomes an empty string.
		untilRaw = (until == null) ? "" : NwDateUtils.toISODateTime(until.withZoneSameInstant(CalendaringTimeUtilities.UTC_TIME_ZONE));
		ruleString = (rule == null) ? "" : rule.toString();
	}
	
	public RecurrenceRule buildRule() throws NwException {
		try {
			// frequency and weekStartDay must match the library's enum constant names, such as
			// "WEEKLY" and "MO". Otherwise Enum.valueOf throws IllegalArgumentException, which
			// this catch does not handle.
			rule = new RecurrenceRule(Freq.valueOf(frequency));
			rule.setWeekStart(Weekday.valueOf(weekStartDay));
			if (until != null) {
				// The limit is passed as epoch milliseconds, so the instant is kept but the
				// original zone is not carried into the rule.
				rule.setUntil(new DateTime(until.toInstant().toEpochMilli()));
			}
			if (count != null) {
				rule.setCount(count);
			}
			if (interval != null) {
				rule.setInterval(interval);
			}
			if (byWeekDays != null && !byWeekDays.isEmpty()) {
				final List<RecurrenceRule.WeekdayNum> byDayPart = new ArrayList<>();
				
				for (final String byWeekDay : byWeekDays) {
					// Entries use the weekday-with-ordinal form described on byWeekDays, such as
					// "2MO" for the second Monday or "-1FR" for the last Friday.
					byDayPart.add(RecurrenceRule.WeekdayNum.valueOf(byWeekDay));
				}
				rule.setByDayPart(byDayPart);
			}
			
			convertAndAddRulePart(rule, RecurrenceRule.Part.BYMONTHDAY, byMonthDays);
			convertAndAddRulePart(rule, RecurrenceRule.Part.BYYEARDAY, byYearDays);
			convertAndAddRulePart(rule, RecurrenceRule.Part.BYWEEKNO, byWeekNumbers);
			convertAndAddRulePart(rule, RecurrenceRule.Part.BYMONTH, byMonthNumbers);
			convertAndAddRulePart(rule, RecurrenceRule.Part.BYSETPOS, bySetPositions);
			
			// Caching the text here keeps ruleString in step with rule for serialization and later
			// reloads.
			ruleString = rule.toString();
		} catch (InvalidRecurrenceRuleException ex) {
			throw new CalendaringException(ex, true, CalendaringException.ErrorCode.RECURRENCE_BUILD_FAIL_2);
		}
		
		return rule;
	}
	
	public RecurrenceRule getRule() {
		return rule;
	}
	
	private static void convertAndAddRulePart(RecurrenceRule rule, RecurrenceRule.Part part, List<String> items) throws InvalidRecurrenceRuleException {
		// Null and empty lists both leave the part unset. Example: ["1", "15"] for BYMONTHDAY
		// becomes [1, 15]. A non-numeric entry throws NumberFormatException, which is not an
		// InvalidRecurrenceRuleException, so it passes through buildRule's catch and propagates.
		if (items != null && !items.isEmpty()) {
			final List<Integer> byPart = new ArrayList<>();
			
			for (final String item : items) {
				byPart.add(Integer.valueOf(Integer.parseInt(item)));
			}
			rule.setByPart(part, byPart);
		}
	}
}
