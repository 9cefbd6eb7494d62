package net.sysaza.dataaccess.logicblocks;
import static net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException.ErrorCode.*;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.sysaza.calendaring.model.CalendarDefinition;
import net.sysaza.calendaring.model.CalendarSubscription;
import net.sysaza.calendaring.model.CalendarTimePeriod;
import net.sysaza.calendaring.model.ExcludedDateEventCriteria;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.datetime.Datetime;
import net.sysaza.logicblocks.components.multiselect.MultiSelectSet;
import net.sysaza.logicblocks.components.numeric.Numeric;
import net.sysaza.logicblocks.components.text.Text;
import net.sysaza.logicblocks.components.truefalse.TrueFalse;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Helper method for logic blocks run-time operations.
 *
 */
@SuppressWarnings({"initialization.fields.uninitialized", "ConstantConditions"})
@LogicBlocks
public class LogicBlockRunTimeHelpers {

	/**
	 * Helper method for the Logic Block server to find a date using the system's calendar facilities.
	 * @param nwCtx Request-specific context properties.
	 * @param calendarComponents Component objects for the primary calendar definition and
	 *                           extra calendars to include in the availability search.
	 * @param includeSubscriptionsComponent Whether to consider subscribed calendars or not
	 *                                      when looking for free time slots.
	 * @param timeZoneComponent Component object for an override of the Time Zone data of the
	 *                          current user.
	 * @param startDateComponent Component object for the initial date for the search range.
	 * @param endDateComponent Component object for the final date for the search range.
	 * @param excludedDaysComponent Component object for a set of days to exclude from the
	 *                              search range.
	 * @param excludeBusyDaysComponent Component object for whether to further exclude busy days
	 *                                 from a given search range.
	 * @param excludedDatesComponents Component objects that represents the dates to be
	 *                                excluded from the given search range.
	 * @param searchBackwardsComponent Component object for whether to start the search
	 *                                 backwards from the given start date.
	 * @param leadTimeComponent Component object for a number of lead business days to consider
	 *                          as taken during the search. Whether the lead days count should
	 *                          affect the input start date is determined also by the
	 *                          searchBackward parameter.
	 * @param excludeCriteriaList Logic Block names representing date event criteria objects.
	 *                            If the date being tested during the search happens to match
	 *                            any of the date criteria, that given date gets excluded from
	 *                            the results.
	 * @param lbDateEventCriteriaMap Date event criteria map, used to resolve from names into
	 *                               objects.
	 * @return A document containing the found calendar date and time (or null if a free
	 * date was not found.
	 * @throws NwException Base exception thrown when a problem is detected.
	 */
	@LogicBlocks
	public static @Nullable
	Document findDate
	(@NonNull final NwContext nwCtx,
	 @NonNull final List<Component> calendarComponents,
	 @NonNull final Component includeSubscriptionsComponent,
	 @NonNull final Component timeZoneComponent,
	 @NonNull final Component startDateComponent,
	 @NonNull final Component endDateComponent,
	 @NonNull final Component excludedDaysComponent,
	 @NonNull final Component excludeBusyDaysComponent,
	 @NonNull final List<Component> excludedDatesComponents,
	 @NonNull final Component searchBackwardsComponent,
	 @NonNull final Component leadTimeComponent,
	 @NonNull final Iterable<String> excludeCriteriaList,
	 @NonNull final Map<String, LogicBlockDateEventCriteria> lbDateEventCriteriaMap) throws NwException {

		// Check input for unsupported null values.
		errorIfValueIsNull("nwCtx", nwCtx);
		errorIfValueIsNull("calendarComponents", calendarComponents);
		errorIfValueIsNull("includeSubscriptionsComponent", includeSubscriptionsComponent);
		errorIfValueIsNull("timeZoneComponent", timeZoneComponent);
		errorIfValueIsNull("startDateComponent", startDateComponent);
		errorIfValueIsNull("endDateComponent", endDateComponent);
		errorIfValueIsNull("excludedDaysComponent", excludedDaysComponent);
		errorIfValueIsNull("excludeBusyDaysComponent", excludeBusyDaysComponent);
		errorIfValueIsNull("excludedDatesComponents", excludedDatesComponents);
		errorIfValueIsNull("searchBackwardsComponent", searchBackwardsComponent);
		errorIfValueIsNull("leadTimeComponent", leadTimeComponent);
		errorIfValueIsNull("excludeCriteriaList", excludeCriteriaList);
		errorIfValueIsNull("lbDateEventCriteriaMap", lbDateEventCriteriaMap);

		// Map required method parameters from the Logic Blocks Component data.
		// We expect this calendar name component to be always the first one at list.
		if (calendarComponents.isEmpty()) {
			throw new NwSysLBRunTimeException(FIND_DATE_MISSING_CALENDAR_DEFINITION);
		}
		// The primary calendar is removed from the caller's list, so the list is changed in place;
		// every component left after this call is treated as an extra calendar, and calling again
		// with the same list would take the next entry as primary.
		final Component calendarComponent = calendarComponents.remove(0);
		final String calendarName = validateCalendarComponent(calendarComponent);
		if (calendarName == null) {
			throw new NwSysLBRunTimeException
					(FIND_DATE_MISSING_CALENDAR_NAME, calendarComponent.getName());
		}
		final List<CalendarSubscription> lbExtraCalendars = new ArrayList<>();
		for (final Component extraCalendar : calendarComponents) {
			if (!(extraCalendar instanceof Text)) {
				throw new NwSysLBRunTimeException
						(INVALID_TEXT_DATA_TYPE, extraCalendar.getClass().toString());
			}
			final String extraCalendarName = ((Text)extraCalendar).getValue();
			lbExtraCalendars.add(new CalendarSubscription(extraCalendarName));
		}
		if (!(timeZoneComponent instanceof Text)) {
			throw new NwSysLBRunTimeException
					(INVALID_TEXT_DATA_TYPE, timeZoneComponent.getClass().toString());
		}
		final String inputTimeZone = ((Text)timeZoneComponent).getValue();
		final ZoneId zoneId;
		if (StringUtils.isNotEmpty(inputTimeZone)) {
			// An explicit zone text wins over the user's context; ZoneId.of rejects an unknown
			// identifier with a java.time exception rather than an NwSysLBRunTimeException.
			zoneId = ZoneId.of(inputTimeZone);
		} else {
			zoneId = getZoneIdOfTimeZone(nwCtx);
		}
		if (!(startDateComponent instanceof net.sysaza.logicblocks.components.date.Date)) {
			throw new NwSysLBRunTimeException
					(INVALID_DATE_DATA_TYPE, startDateComponent.getClass().toString());
		}
		final LocalDate startDate =
				((net.sysaza.logicblocks.components.date.Date)startDateComponent).getLocalDate();
		if (!(endDateComponent instanceof net.sysaza.logicblocks.components.date.Date)) {
			throw new NwSysLBRunTimeException
					(INVALID_DATE_DATA_TYPE, endDateComponent.getClass().toString());
		}
		final LocalDate endDate =
				((net.sysaza.logicblocks.components.date.Date)endDateComponent).getLocalDate();
		if (!(includeSubscriptionsComponent instanceof TrueFalse)) {
			throw new NwSysLBRunTimeException
					(INVALID_TRUEFALSE_DATA_TYPE, includeSubscriptionsComponent.getClass().toString());
		}
		final boolean includeSubscriptions = ((TrueFalse)includeSubscriptionsComponent).getValue();
		if (!(excludeBusyDaysComponent instanceof TrueFalse)) {
			throw new NwSysLBRunTimeException
					(INVALID_TRUEFALSE_DATA_TYPE, excludeBusyDaysComponent.getClass().toString());
		}
		final boolean excludeBusyDays = ((TrueFalse)excludeBusyDaysComponent).getValue();
		if (!(searchBackwardsComponent instanceof TrueFalse)) {
			throw new NwSysLBRunTimeException
					(INVALID_TRUEFALSE_DATA_TYPE, searchBackwardsComponent.getClass().toString());
		}
		final boolean searchBackwards = ((TrueFalse)searchBackwardsComponent).getValue();
		if (!(leadTimeComponent instanceof Numeric)) {
			throw new NwSysLBRunTimeException
					(INVALID_NUMERIC_DATA_TYPE, leadTimeComponent.getClass().toString());
		}
		final Double leadTimeComponentNumericValue = leadTimeComponent.getNumericValue();
		final int leadTime;
		// The null check is on getValue() while the number comes from getNumericValue(); a lead
		// time left empty defaults to one day rather than zero. A fractional value is truncated,
		// so 2.9 becomes 2 and -0.5 becomes 0.
		if (leadTimeComponent.getValue() != null) {
			leadTime = leadTimeComponentNumericValue.intValue();
		} else {
			leadTime = 1;
		}

		// The excludedDaysComponent data comes in the MultiSelectSet object.
		final List<DayOfWeek> excludedDays = getExcludedDays(excludedDaysComponent);

		// The excludedDatesComponents data comes in the DateComponent object.
		final List<LocalDate> excludedDates = getExcludedDates(excludedDatesComponents);

		// Finally, translate date criteria names into date criteria objects.
		final List<ExcludedDateEventCriteria> excludedDateEventCriteria =
				getExcludedDateEventCriteria(excludeCriteriaList, lbDateEventCriteriaMap);

		// Get the appointment calendar definition from the user configuration details.
		final CalendarDefinition lbCalendarDefinition =
				CalendarDefinition.load(nwCtx, null, calendarName);
		// A null definition fails here with NullPointerException, not with a Logic Block error
		// code.
		Objects.requireNonNull(lbCalendarDefinition,
				"Internal Logic Block Server Error. Couldn't load calendar definition.");

		// Try finding a free date in the range based on the given parameters.
		final CalendarTimePeriod finalCalendarTimePeriod =
				lbCalendarDefinition.findDate(nwCtx, startDate, endDate, includeSubscriptions,
						lbExtraCalendars, zoneId, searchBackwards, excludedDays, excludedDates,
						excludedDateEventCriteria, excludeBusyDays, leadTime);

		// Build LB Calendar date/time return document if we found free date.
		return buildCalendarReturnDoc(finalCalendarTimePeriod);
	}

	// Translates each selected day lookup into a DayOfWeek, keeping selection order and
	// duplicates. An empty selection yields an empty list, so no weekday is excluded.
	private static List<DayOfWeek> getExcludedDays
			(Component excludedDaysComponent) throws NwSysLBRunTimeException {
		final List<DayOfWeek> excludedDays = new ArrayList<>();
		if (excludedDaysComponent instanceof MultiSelectSet) {
			final List<Object> excludedDaysList = ((MultiSelectSet)excludedDaysComponent).getValue();
			for (final Object excludedDay : excludedDaysList) {
				// Each entry is read through toString(), so any object whose text is a two-letter
				// day code is accepted; a null entry fails with NullPointerException.
				excludedDays.add(convertDayOfWeekLookupToLiteralString(excludedDay.toString()));
			}
			return excludedDays;
		}
		else {
			throw new NwSysLBRunTimeException
					(INVALID_MULTI_SELECT_DATA_TYPE,
					excludedDaysComponent.getClass().toString());
		}
	}

	// Every entry must be a date component; the first one that is not stops the whole call, even
	// if earlier dates were valid.
	private static List<LocalDate> getExcludedDates(List<Component> excludedDatesComponents)
			throws NwSysLBRunTimeException {
		List<LocalDate> excludedDates = new ArrayList<>();
		for (Component excludedDateComponent : excludedDatesComponents) {
			if (excludedDateComponent instanceof net.sysaza.logicblocks.components.date.Date) {
				excludedDates.add(
						((net.sysaza.logicblocks.components.date.Date) excludedDateComponent).getLocalDate());
			} else {
				throw new NwSysLBRunTimeException
						(INVALID_DATE_DATA_TYPE, excludedDateComponent.getClass().toString());
			}
		}
		return excludedDates;
	}

	// Resolves each criteria name through the map and flattens all of their criteria into one
	// list, keeping name order. A name absent from the map is an error rather than being skipped.
	private static List<ExcludedDateEventCriteria> getExcludedDateEventCriteria
			(Iterable<String> excludeCriteriaList,
			 Map<String, LogicBlockDateEventCriteria> lbDateEventCriteriaMap)
			throws NwSysLBRunTimeException {

		final List<ExcludedDateEventCriteria> excludedDateEventCriteria = new ArrayList<>();
		for (final String dateEventCriteriaName : excludeCriteriaList) {
			// containsKey is checked separately from get so that a name mapped to null passes the
			// check and then fails with NullPointerException on the next call.
			if (lbDateEventCriteriaMap.containsKey(dateEventCriteriaName)) {
				final LogicBlockDateEventCriteria lbDateEventCriteria =
						lbDateEventCriteriaMap.get(dateEventCriteriaName);
				excludedDateEventCriteria.addAll(lbDateEventCriteria.getExcludedDateEventCriteria());
			} else {
				throw new NwSysLBRunTimeException(MISSING_DATE_EVENT_CRITERIA, dateEventCriteriaName);
			}
		}
		return excludedDateEventCriteria;
	}

	// Converts the found period into the Logic Block return document. Times are stored both as ISO
	// date-time text in the period's own zone and as milliseconds since midnight.
	private static @Nullable
	Document buildCalendarReturnDoc (final CalendarTimePeriod finalCalendarTimePeriod)
			throws NwSysLBRunTimeException {

		if (finalCalendarTimePeriod == null) {
			return null;
		}

		final LocalDate freeLocalStartDate = finalCalendarTimePeriod.getLocalStartDate();
		final String freeStartDate = NwDateUtils.toISOSimpleDate(freeLocalStartDate);
		final LocalTime freeLocalStartTime = finalCalendarTimePeriod.getLocalStartTime();
		// A missing start or end time is stored as 0, which is midnight of that date.
		final long startNumberOfMilliseconds = localTimeToMilliseconds(freeLocalStartTime);
		final LocalDate freeLocalEndDate = finalCalendarTimePeriod.getLocalEndDate();
		final String freeEndDate = NwDateUtils.toISOSimpleDate(freeLocalEndDate);
		final LocalTime freeLocalEndTime = finalCalendarTimePeriod.getLocalEndTime();
		final long endNumberOfMilliseconds = localTimeToMilliseconds(freeLocalEndTime);
		final ZoneId freeLocalTimeZone = finalCalendarTimePeriod.getLocalTimeZone();
		Objects.requireNonNull(freeLocalTimeZone,
				"Internal Logic Block Server Error. Time Zone can't be null");
		// The zone date-time is rebuilt from the ISO date text plus the millisecond offset in the
		// period zone, so the date-time and separate date/time fields always describe the same
		// instant.
		final ZonedDateTime freeStartZonedDateTime =
				buildZonedDateTime(freeStartDate, startNumberOfMilliseconds,
						freeLocalTimeZone.toString());
		final String freeStartDateTime =
				NwDateUtils.toISODateTime(freeStartZonedDateTime);
		final ZonedDateTime freeEndZonedDateTime =
				buildZonedDateTime(freeEndDate, endNumberOfMilliseconds,
						freeLocalTimeZone.toString());
		final String freeEndDateTime = NwDateUtils.toISODateTime(freeEndZonedDateTime);

		Document returnDoc = new Document();
		returnDoc.put("LBCalendarStartDateTime", freeStartDateTime);
		returnDoc.put("LBCalendarStartDate", freeStartDate);
		// Stored as a long count of milliseconds since midnight, e.g. 09:30 gives 34200000.
		returnDoc.put("LBCalendarStartTime", startNumberOfMilliseconds);
		returnDoc.put("LBCalendarEndDateTime", freeEndDateTime);
		returnDoc.put("LBCalendarEndDate", freeEndDate);
		returnDoc.put("LBCalendarEndTime", endNumberOfMilliseconds);
		returnDoc.put("LBCalendarTimeZone", freeLocalTimeZone.toString());

		return returnDoc;
	}

	// Maps a two-letter day code, in any letter case, to a DayOfWeek; an empty string or any other
	// code is rejected.
	@NonNull
	static DayOfWeek convertDayOfWeekLookupToLiteralString
			(@NonNull String lookupValue) throws NwSysLBRunTimeException {
		errorIfStringIsEmpty("dayOfWeekLookupValue", lookupValue);
		// toLowerCase() uses the default locale, so the codes compare as lower-case text; "MO" and
		// "Mo" both give MONDAY.
		switch (lookupValue.toLowerCase()) {
			case "su":
				return DayOfWeek.SUNDAY;
			case "mo":
				return DayOfWeek.MONDAY;
			case "tu":
				return DayOfWeek.TUESDAY;
			case "we":
				return DayOfWeek.WEDNESDAY;
			case "th":
				return DayOfWeek.THURSDAY;
			case "fr":
				return DayOfWeek.FRIDAY;
			case "sa":
				return DayOfWeek.SATURDAY;
			default:
				throw new NwSysLBRunTimeException
						(FIND_DATE_INVALID_EXCLUDED_DAYS, lookupValue);
		}
	}

	/**
	 * Helper method for the Logic Block server to find a free time slot using the system's
	 * calendar facilities.
	 * @param nwCtx Request-specific context properties.
	 * @param calendarComponents Component objects for the primary calendar definition and
	 *                           extra calendars to include in the availability search.
	 * @param includeSubscriptionsComponent Whether to consider subscribed calendars or not
	 *                                      when looking for free time slots.
	 * @param timeZoneComponent Component object for an override of the Time Zone data of the
	 *                          current user.
	 * @param startDateTimeComponent Component object for the initial date time the search range.
	 * @param endDateTimeComponent Component object for the final date time for the search range.
	 * @param eventDurationComponent Component object for the expected duration of the appointment
	 *                               or free time to find. (Required)
	 * @param reserveComponent Whether to reserve the given free time slot in the appointment
	 *                         calendar once found.
	 * @param durationIsMinimumComponent Whether the given event duration is to be considered
	 *                                   the minimum event duration.
	 * @param searchBackwardsComponent Whether to start the search backwards from the given
	 *                                 start date time.
	 * @return A document containing the found calendar date and time (or null if a free
	 * date was not found.
	 * @throws NwException Base exception thrown when a problem is detected.
	 */
	@LogicBlocks
	public static @Nullable
	Document findFreeSlot
			(@NonNull final NwContext nwCtx,
			 @NonNull final List<Component> calendarComponents,
			 @NonNull final Component includeSubscriptionsComponent,
			 @NonNull final Component timeZoneComponent,
			 @NonNull final Component startDateTimeComponent,
			 @NonNull final Component endDateTimeComponent,
			 @NonNull final Component eventDurationComponent,
			 @NonNull final Component reserveComponent,
			 @NonNull final Component durationIsMinimumComponent,
			 @NonNull final Component searchBackwardsComponent) throws NwException {

		// Check input for unsupported null values.
		errorIfValueIsNull("nwCtx", nwCtx);
		errorIfValueIsNull("calendarComponents", calendarComponents);
		errorIfValueIsNull("includeSubscriptionsComponent", includeSubscriptionsComponent);
		errorIfValueIsNull("timeZoneComponent", timeZoneComponent);
		errorIfValueIsNull("startDateTimeComponent", startDateTimeComponent);
		errorIfValueIsNull("endDateTimeComponent", endDateTimeComponent);
		errorIfValueIsNull("eventDurationComponent", eventDurationComponent);
		errorIfValueIsNull("reserveComponent", reserveComponent);
		errorIfValueIsNull("durationIsMinimumComponent", durationIsMinimumComponent);
		errorIfValueIsNull("searchBackwardsComponent", searchBackwardsComponent);

		// Map required method parameters from the Logic Blocks Component data.
		// We expect this calendar name component to be always the first one in the list.
		if (!(eventDurationComponent instanceof Numeric)) {
			throw new NwSysLBRunTimeException
					(INVALID_NUMERIC_DATA_TYPE, eventDurationComponent.getClass().toString());
		}
		final Double eventDurationValue = eventDurationComponent.getNumericValue();
		final Duration lbDuration;
		// An empty duration is an error here, unlike the lead time in findDate, which defaults.
		// The number is read as whole milliseconds, so 1800000 means thirty minutes and any
		// fraction is dropped.
		if (eventDurationComponent.getValue() != null){
			lbDuration = Duration.of(eventDurationValue.longValue(), ChronoUnit.MILLIS);
		} else {
			throw new NwSysLBRunTimeException(EVENT_DURATION_EMPTY);
		}
		if (calendarComponents.isEmpty()) {
			throw new NwSysLBRunTimeException(FIND_FREE_SLOT_MISSING_CALENDAR_DEFINITION);
		}
		// As in findDate, the primary calendar is removed from the caller's list and the rest
		// become extra calendars.
		final Component calendarComponent = calendarComponents.remove(0);
		final String calendarName = validateCalendarComponent(calendarComponent);
		if (calendarName == null) {
			throw new NwSysLBRunTimeException
					(FIND_OPEN_CALENDAR_SLOT_MISSING_CALENDAR_NAME, calendarComponent.getName());
		}
		final List<CalendarSubscription> lbExtraCalendars = new ArrayList<>();
		for (final Component extraCalendar : calendarComponents) {
			if (!(extraCalendar instanceof Text)) {
				throw new NwSysLBRunTimeException
						(INVALID_TEXT_DATA_TYPE, extraCalendar.getClass().toString());
			}
			final String extraCalendarName = ((Text)extraCalendar).getValue();
			lbExtraCalendars.add(new CalendarSubscription(extraCalendarName));
		}
		if (!(timeZoneComponent instanceof Text)) {
			throw new NwSysLBRunTimeException
					(INVALID_TEXT_DATA_TYPE, timeZoneComponent.getClass().toString());
		}
		final String inputTimeZone = ((Text)timeZoneComponent).getValue();
		final ZoneId lbZoneId;
		if (StringUtils.isNotEmpty(inputTimeZone)) {
			lbZoneId = ZoneId.of(inputTimeZone);
		} else {
			lbZoneId = getZoneIdOfTimeZone(nwCtx);
		}
		if (!(startDateTimeComponent instanceof Datetime)) {
			throw new NwSysLBRunTimeException
					(INVALID_DATETIME_DATA_TYPE, startDateTimeComponent.getClass().toString());
		}
		final String startDateTime =
				((Datetime)startDateTimeComponent).getValue();
		// The start text is parsed with the zone's string id while the end below is parsed with
		// the ZoneId itself; both use the same resolved zone.
		final ZonedDateTime startZonedDateTime =
				NwDateUtils.stringToZonedDateTime(startDateTime, lbZoneId.toString());
		if (!(endDateTimeComponent instanceof Datetime)) {
			throw new NwSysLBRunTimeException
					(INVALID_DATETIME_DATA_TYPE, endDateTimeComponent.getClass().toString());
		}
		final String endDateTime =
				((Datetime)endDateTimeComponent).getValue();
		final ZonedDateTime endZonedDateTime =
				NwDateUtils.stringToZonedDateTime(endDateTime, lbZoneId);
		final CalendarDefinition lbCalendarDefinition =
				CalendarDefinition.load(nwCtx, null, calendarName);
		Objects.requireNonNull(lbCalendarDefinition,
				"Internal Logic Block Server Error. Couldn't load calendar definition.");
		if (!(includeSubscriptionsComponent instanceof TrueFalse)) {
			throw new NwSysLBRunTimeException
					(INVALID_TRUEFALSE_DATA_TYPE, includeSubscriptionsComponent.getClass().toString());
		}
		final boolean includeSubscriptions = ((TrueFalse)includeSubscriptionsComponent).getValue();
		if (!(reserveComponent instanceof TrueFalse)) {
			throw new NwSysLBRunTimeException
					(INVALID_TRUEFALSE_DATA_TYPE, reserveComponent.getClass().toString());
		}
		// The reserve flag is inverted because the calendar search takes a doNotReserve argument;
		// true in the component means the slot is reserved once found.
		final boolean doNotReserve = !((TrueFalse)reserveComponent).getValue();
		if (!(searchBackwardsComponent instanceof TrueFalse)) {
			throw new NwSysLBRunTimeException
					(INVALID_TRUEFALSE_DATA_TYPE, searchBackwardsComponent.getClass().toString());
		}
		final boolean searchBackwards = ((TrueFalse)searchBackwardsComponent).getValue();
		if (!(durationIsMinimumComponent instanceof TrueFalse)) {
			throw new NwSysLBRunTimeException
					(INVALID_TRUEFALSE_DATA_TYPE, durationIsMinimumComponent.getClass().toString());
		}
		final boolean durationIsMinimum = ((TrueFalse)durationIsMinimumComponent).getValue();

		// The window is built from the two parsed instants as given; no check here requires the
		// start to come before the end.
		final CalendarTimePeriod lbCalendarTimePeriod =
				new CalendarTimePeriod(startZonedDateTime, endZonedDateTime);

		final CalendarTimePeriod finalCalendarTimePeriod = lbCalendarDefinition.findFreeSlot(
				nwCtx, lbCalendarTimePeriod, lbDuration, includeSubscriptions, lbExtraCalendars,
				lbZoneId, doNotReserve, searchBackwards, durationIsMinimum);

		return buildCalendarReturnDoc(finalCalendarTimePeriod);
	}

	// Milliseconds since midnight for a time of day; the nanosecond part is truncated to whole
	// milliseconds, so 10:00:01.0009 gives 36001000. Null gives 0, the same as midnight.
	private static long localTimeToMilliseconds(final @Nullable LocalTime localTime) {

		if (localTime != null) {
			// The long literals force long arithmetic; the largest result, 23:59:59.999, is
			// 86399999.
			final long hourMilliSeconds = localTime.getHour() * 3600000L;
			final long minuteMilliSeconds = localTime.getMinute() * 60000L;
			final long secondMilliSeconds = localTime.getSecond() * 1000L;
			final long nanosecondMilliSeconds = localTime.getNano() / 1000000L;
			return hourMilliSeconds + minuteMilliSeconds + secondMilliSeconds + nanosecondMilliSeconds;
		}
		else {
			return 0L;
		}
	}

}
