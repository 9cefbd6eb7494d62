/*
 * Routes calendaring system-library calls to static handlers and returns the same input document,
 * so any handler that writes into it (calendar id, rebuilt recurrence rules, UTC start and end
 * times) changes the output in place. The other handlers deserialize the document into a
 * CalendarEventDefinition and act on stored data through the context: validation, trigger logic
 * blocks, recurrence deletion and blowout, and unavailable-time generation. Zone-level blowout has
 * two stages. The all-zones call queues the SINGLE_ZONE_BLOWOUT_LB_NAME logic block once per
 * eligible zone. The in-zone call streams every top-level event in the current zone and extends
 * its recurrences up to a shared horizon, after checking that the owning tenant can still use the
 * zone.
 */
package net.sysaza.calendaring.system;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sysaza.calendaring.exceptions.CalendaringException;
import net.sysaza.calendaring.model.CalendarDefinition;
import net.sysaza.calendaring.model.CalendarEventDefinition;
import net.sysaza.calendaring.model.CalendarEventDefinitionBlowoutFailure;
import net.sysaza.calendaring.model.CalendarEventDefinitionRecurrenceRule;
import net.sysaza.calendaring.model.CalendarTimePeriod;
import net.sysaza.calendaring.model.CalendarTrigger;
import net.sysaza.calendaring.utilities.CalendarEventDefinitionQuery;
import net.sysaza.calendaring.utilities.CalendaringDataUtilities;
import net.sysaza.calendaring.utilities.CalendaringGeneralUtilities;
import net.sysaza.calendaring.utilities.CalendaringTimeUtilities;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.zonestatus.cache.ZoneStatusCacheManager;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Stateless handler: every operation is a private static method, and the only shared state is the
 * static constants below.
 */
public class CalendaringSystemLibraryMethod implements SystemLibraryMethod {

	/**
	 * Logic block queued once per zone by blowoutAllEventRecurrencesForAllZones, with
	 * CalendarDefinitions as its input schema.
	 */
	public static final String SINGLE_ZONE_BLOWOUT_LB_NAME = "CalendaringBlowOutExecutor";

	/**
	 * Used both to resolve document keys from Java field names (getKeyOfField) and as the target
	 * type when deserializing the incoming document.
	 */
	private static final Class<?> EVENT_CLASS = CalendarEventDefinition.class;

	// Service

	@Override
	public Collection<MethodType> getTypes() {
		// Must list exactly the types execute branches on; each of the twelve added here has a
		// matching branch there. A new list is built on every call.
		final List<MethodType> handledTypes = new ArrayList<>();
		// Blowout
		handledTypes.add(MethodType.CALENDARING_BLOWOUT_ALL_CALENDAR_RECURS_FOR_ALL_ZONES);
		handledTypes.add(MethodType.CALENDARING_BLOWOUT_ALL_CALENDAR_RECURS);
		// Generic
		handledTypes.add(MethodType.CALENDARING_BUILD_EVENT_RECURS);
		handledTypes.add(MethodType.CALENDARING_BUILD_EVENT_ZONED_DATE_TIMES);
		handledTypes.add(MethodType.CALENDARING_CREATE_CALENDAR_ID);
		handledTypes.add(MethodType.CALENDARING_DESTROY_EVENT_RECURS);
		handledTypes.add(MethodType.CALENDARING_PROCESS_AVAILABLE_TIME_EVENT);
		handledTypes.add(MethodType.CALENDARING_RECUR_EVENT);
		handledTypes.add(MethodType.CALENDARING_RUN_CALENDAR_POST_EVENT_CREATE_TRIGGER);
		handledTypes.add(MethodType.CALENDARING_RUN_CALENDAR_POST_EVENT_UPDATE_TRIGGER);
		handledTypes.add(MethodType.CALENDARING_RUN_CALENDAR_POST_EVENT_DELETE_TRIGGER);
		handledTypes.add(MethodType.CALENDARING_VALIDATE_EVENT);

		return handledTypes;
	}

	@Override
	public Document execute(final MethodType type, final NwContext nwContext, Document inDoc) throws NwException {
		// Logger context properties are set before dispatch and cleared after it, so log lines
		// from the handlers carry calendaring context.
		CalendaringGeneralUtilities.setContextLoggerProperties();

		if (type == MethodType.CALENDARING_BLOWOUT_ALL_CALENDAR_RECURS_FOR_ALL_ZONES) {
			blowoutAllEventRecurrencesForAllZones(nwContext);
		} else if (type == MethodType.CALENDARING_BLOWOUT_ALL_CALENDAR_RECURS) {
			blowoutAllEventRecurrencesInZone(nwContext);

		} else if (type == MethodType.CALENDARING_BUILD_EVENT_RECURS) {
			buildEventRecurrenceRules(inDoc);
		} else if (type == MethodType.CALENDARING_BUILD_EVENT_ZONED_DATE_TIMES) {
			buildEventZonedDateTimes(inDoc);
		} else if (type == MethodType.CALENDARING_CREATE_CALENDAR_ID) {
			createCalendarId(inDoc);
		} else if (type == MethodType.CALENDARING_DESTROY_EVENT_RECURS) {
			destroyEventRecurrences(nwContext, inDoc);
		} else if (type == MethodType.CALENDARING_PROCESS_AVAILABLE_TIME_EVENT) {
			processEventAvailableTime(nwContext, inDoc);
		} else if (type == MethodType.CALENDARING_RECUR_EVENT) {
			recurEvent(nwContext, inDoc);
		} else if (type == MethodType.CALENDARING_RUN_CALENDAR_POST_EVENT_CREATE_TRIGGER) {
			runCalendarTriggers(nwContext, inDoc, CalendarTrigger.Type.POST_EVENT_CREATE);
		} else if (type == MethodType.CALENDARING_RUN_CALENDAR_POST_EVENT_UPDATE_TRIGGER) {
			runCalendarTriggers(nwContext, inDoc, CalendarTrigger.Type.POST_EVENT_UPDATE);
		} else if (type == MethodType.CALENDARING_RUN_CALENDAR_POST_EVENT_DELETE_TRIGGER) {
			runCalendarTriggers(nwContext, inDoc, CalendarTrigger.Type.POST_EVENT_DELETE);
		} else if (type == MethodType.CALENDARING_VALIDATE_EVENT) {
			validateEvent(nwContext, inDoc);
		} else {
			// Reached only for a type that is not in getTypes; the document is returned unchanged.
			NwServerLogger.warning(() -> String.format("A Calendaring System Library Call was made (%s), but no implementation is defined.", type.toString()));
		}

		CalendaringGeneralUtilities.clearContextLoggerProperties();

		return inDoc;
	}

	// Calendar (All)

	private static void createCalendarId(Document inDoc) throws NwException {
		// The key comes from the event field name, so the document key follows whatever name
		// mapping NwDataUtils applies to calId.
		final String calIdKey = NwDataUtils.getKeyOfField(EVENT_CLASS, "calId");
		final String calId = inDoc.getString(calIdKey);

		// Only a missing or empty id is replaced, so an id that is already present is kept and
		// calling this again is harmless.
		if (StringUtils.isEmpty(calId)) {
			final UUID uuid = UUID.randomUUID();
			inDoc.put(calIdKey, uuid.toString());
		}
	}

	private static void runCalendarTriggers(final NwContext nwContext, final Document inDoc, final CalendarTrigger.Type triggerType) throws NwException {
		// Before continuing, deserialize the Event. The validateEvent call will validate required fields in the Event.
		NwServerLogger.trace(() -> String.format("Executing defined %s Calendar triggers on an Event...", triggerType));
		CalendarEventDefinition event;
		try {
			// Deserialization failure ends the method quietly (trace log only), so a delete whose
			// query matched nothing does not fail the operation.
			event = (CalendarEventDefinition) NwDataUtils.documentToObject(EVENT_CLASS, inDoc);
		} catch (NwSysDataUtilsException e) {
			// This can occur, for example, if a delete gets executed but the query it was given returns no results.
			NwServerLogger.trace(() -> String.format("Defined Calendar triggers for an Event that failed deserialization are being skipped. This can occur, for example, if a delete gets executed " +
				"but the query it was given returns no results. (%s)", e));
			return;
		}

		// The calendar is loaded by the name stored on the event. Every trigger whose type equals
		// triggerType runs its logic block against the same inDoc, in the order getTriggers
		// returns them.
		final CalendarDefinition calendar = CalendarDefinition.load(nwContext, null, event.getCalendarDefinitionName());

		for (final CalendarTrigger trigger: calendar.getTriggers()) {
			// If the trigger is not of the same type, skip it.
			if (trigger.getType() != triggerType) {
				continue;
			}

			CalendaringGeneralUtilities.callLogicBlock(nwContext, "CalendarEventDefinitions", trigger.getLogicBlockName(), inDoc);
		}
	}

	private static void validateEvent(final NwContext nwContext, final Document inDoc) throws NwException {
		// Unlike most other handlers, a deserialization failure here is not caught and propagates
		// to the caller, which is how bad input reaches the user.
		final CalendarEventDefinition event = (CalendarEventDefinition) NwDataUtils.documentToObject(EVENT_CLASS, inDoc);
		event.validate(nwContext);
	}

	// Calendar (By Event)

	private static void buildEventRecurrenceRules(final Document inDoc) throws NwException {
		// Converts each stored rule to its object form, calls buildRule, and writes the rebuilt
		// documents back as a new list.
		final String recurrenceRulesKey = NwDataUtils.getKeyOfField(EVENT_CLASS, "recurrenceRules");

		// Skip processing rules if they don't exist
		if (!inDoc.containsKey(recurrenceRulesKey)) {
			return;
		}

		final List<Document> recurrenceRules = inDoc.getDocumentList(recurrenceRulesKey);
		final List<Document> newRecurrenceRules = new ArrayList<>();

		// Skip copying if they are empty
		if (recurrenceRules == null || recurrenceRules.isEmpty()) {
			return;
		}

		// Build each rule
		for (final Document recurrenceRule : recurrenceRules) {
			// An exception from any rule stops the loop before the put below, so the document
			// keeps its original rule list.
			final CalendarEventDefinitionRecurrenceRule concreteRecurrenceRule = (CalendarEventDefinitionRecurrenceRule) NwDataUtils.documentToObject(CalendarEventDefinitionRecurrenceRule.class, recurrenceRule);

			concreteRecurrenceRule.buildRule();

			newRecurrenceRules.add(NwDataUtils.objectToDocument(concreteRecurrenceRule));
		}

		// Replaces the whole list rather than editing it in place.
		inDoc.put(recurrenceRulesKey, newRecurrenceRules);
	}

	/**
	 * Turns the raw local date, time and zone fields into UTC ISO date-time strings for the
	 * calculated start and end fields. Raw times are milliseconds since midnight: 34200000 ms
	 * times 1000000 gives 34200000000000 ns, which is 09:30.
	 */
	private static void buildEventZonedDateTimes(final Document inDoc) throws NwException {
		final String localStartDateKey = NwDataUtils.getKeyOfField(EVENT_CLASS, "localStartDateRaw");
		final String localStartTimeKey = NwDataUtils.getKeyOfField(EVENT_CLASS, "localStartTimeRaw");
		final String localEndDateKey = NwDataUtils.getKeyOfField(EVENT_CLASS, "localEndDateRaw");
		final String localEndTimeKey = NwDataUtils.getKeyOfField(EVENT_CLASS, "localEndTimeRaw");
		final String localTimeZoneKey = NwDataUtils.getKeyOfField(EVENT_CLASS, "localTimeZoneRaw");
		final String zonedStartDateTimeKey = NwDataUtils.getKeyOfField(EVENT_CLASS, "calculatedZonedStartTimeRaw");
		final String zonedEndDateTimeKey = NwDataUtils.getKeyOfField(EVENT_CLASS, "calculatedZonedEndTimeRaw");

		// Get Values

		final LocalDate localStartDate = NwDateUtils.toLocalDate(inDoc.getString(localStartDateKey));

		final LocalTime localStartTime;
		if (inDoc.containsKey(localStartTimeKey) && inDoc.get(localStartTimeKey) != null) {
			final Long raw = CalendaringDataUtilities.objectToLong(inDoc.get(localStartTimeKey));
			// LocalTime.ofNanoOfDay throws DateTimeException when the value falls outside a single
			// day.
			localStartTime = LocalTime.ofNanoOfDay(raw * 1000000);
		} else {
			localStartTime = null;
		}

		final LocalDate localEndDate;
		// A missing or empty end date becomes null, leaving CalendarTimePeriod to derive the end.
		if (!inDoc.containsKey(localEndDateKey) || StringUtils.isEmpty(inDoc.getString(localEndDateKey))) {
			localEndDate = null;
		} else {
			localEndDate = NwDateUtils.toLocalDate(inDoc.getString(localEndDateKey));
		}

		final LocalTime localEndTime;
		if (inDoc.containsKey(localEndTimeKey) && inDoc.get(localEndTimeKey) != null) {
			final Long raw = CalendaringDataUtilities.objectToLong(inDoc.get(localEndTimeKey));
			localEndTime = LocalTime.ofNanoOfDay(raw * 1000000);
		} else {
			localEndTime = null;
		}

		final ZoneId localTimeZone;
		// An empty zone becomes null. A non-empty but unknown zone id makes ZoneId.of throw.
		if (!StringUtils.isEmpty(inDoc.getString(localTimeZoneKey))) {
			localTimeZone = ZoneId.of(inDoc.getString(localTimeZoneKey));
		} else {
			localTimeZone = null;
		}

		// Update values

		final CalendarTimePeriod timePeriod = new CalendarTimePeriod(localStartDate, localStartTime, localEndDate, localEndTime, localTimeZone);

		// Each calculated field is written only when the period yields a value, so a null start or
		// end leaves any earlier stored value in place.
		if (timePeriod.getStartTime() != null) {
			inDoc.put(zonedStartDateTimeKey, NwDateUtils.toISODateTime(timePeriod.getStartTime().withZoneSameInstant(CalendaringTimeUtilities.UTC_TIME_ZONE)));
		}

		if (timePeriod.getEndTime() != null) {
			inDoc.put(zonedEndDateTimeKey, NwDateUtils.toISODateTime(timePeriod.getEndTime().withZoneSameInstant(CalendaringTimeUtilities.UTC_TIME_ZONE)));
		}
	}

	/**
	 * For AVAILABLE_TIME events, replaces the system-generated UNAVAILABLE_TIME events that cover
	 * the event's dates with fresh ones filling every gap between the calendar's available times.
	 */
	private static void processEventAvailableTime(final NwContext nwContext, final Document inDoc) throws NwException {
		final String typeKey = NwDataUtils.getKeyOfField(EVENT_CLASS, "type");
		final String type = inDoc.getString(typeKey);

		// An empty type exits early. A type string that is not an enum constant makes valueOf
		// throw IllegalArgumentException.
		if (StringUtils.isEmpty(type) || CalendarEventDefinition.Type.valueOf(type) != CalendarEventDefinition.Type.AVAILABLE_TIME) {
			return;
		}

		// Before continuing, deserialize the Event. The validateEvent call will validate required fields in the Event.
		CalendarEventDefinition event;
		try {
			event = (CalendarEventDefinition) NwDataUtils.documentToObject(EVENT_CLASS, inDoc);
		} catch (NwSysDataUtilsException e) {
			NwServerLogger.info(() -> String.format("Available Time processing for an Event that failed deserialization is being aborted. The validation trigger should have propagated the same " +
				"error that caused this failure to the user. (%s)", e));
			return;
		}

		final CalendarDefinition calendar = CalendarDefinition.load(nwContext, null, event.getCalendarDefinitionName());

		// Handle querying
		final LocalDate localStartDate = event.getTimePeriod().getLocalStartDate();
		// The window always starts at midnight of the event's start date, whatever the event's own
		// start time is.
		final LocalTime localStartTime = LocalTime.MIN;

		final ZonedDateTime calculatedEndDateTime;
		final ZoneId localTimeZone;
		// All-day events use a window ending at the end of their start date, in the calendar's
		// default zone. Other events end at the end of their end date, computed in the calendar's
		// default zone, while the window itself is expressed in the event's own zone.
		if (event.isAllDay()) {
			calculatedEndDateTime = CalendaringTimeUtilities.getEndOfDay(localStartDate, calendar.getDefaultTimeZone());
			localTimeZone = calendar.getDefaultTimeZone();
		} else {
			calculatedEndDateTime = CalendaringTimeUtilities.getEndOfDay(event.getTimePeriod().getLocalEndDate(), calendar.getDefaultTimeZone());
			localTimeZone = event.getTimePeriod().getLocalTimeZone();
		}

		// The local date and time are taken from the end-of-day value so the period can be built
		// from local parts, like the start.
		final LocalDate localEndDate = calculatedEndDateTime.toLocalDate();
		final LocalTime localEndTime = calculatedEndDateTime.toLocalTime();

		final CalendarTimePeriod timePeriod = new CalendarTimePeriod(localStartDate, localStartTime, localEndDate, localEndTime, localTimeZone);

		// Delete old system-defined unavailable times in this time period
		new CalendarEventDefinitionQuery().setTimePeriodFilter(timePeriod).setExclusivity(true, true).
			setCalendarNamesFilter(Collections.singletonList(event.getCalendarDefinitionName())).
			setEventTypesFilter(Collections.singletonList(CalendarEventDefinition.Type.UNAVAILABLE_TIME)).
			setEventTypeCategoriesFilter(Collections.singletonList(CalendarEventDefinition.TypeCategory.SYSTEM)).
			delete(nwContext);
		NwServerLogger.trace(() -> String.format("Deleted old System-defined 'Unavailable Time' Events on %s through %s",
				event.getTimePeriod().getLocalStartDate(), event.getTimePeriod().getLocalEndDate()));

		// Determine which times are available.
		final List<CalendarTimePeriod> availableTimes = calendar.getTimes(nwContext, CalendarDefinition.GetTimesAlgorithm.AVAILABLE, timePeriod, false, null, localTimeZone, false);

		// For every gap between available times, save an Event
		if (!availableTimes.isEmpty()) {
			// Runs only when some available time exists. When there is none, the old events are
			// still deleted but nothing new is created.
			final List<CalendarTimePeriod> unavailableTimes = CalendaringTimeUtilities.invertTimePeriods(availableTimes, null);

			for (final CalendarTimePeriod unavailableTime : unavailableTimes) {
				// Each gap becomes a busy system event that copies the source event's name,
				// calendar and recurrence parent and inherits neither recurrence nor exclusions.
				final CalendarEventDefinition newEvent = new CalendarEventDefinition.Builder(event.getName(), CalendarEventDefinition.Type.UNAVAILABLE_TIME, CalendarEventDefinition.TypeCategory.SYSTEM, event.getCalendarDefinitionName()).
					setTimePeriod(unavailableTime).
					setBusy(true).
					setRecurrenceParentCalId(event.getRecurrenceParentCalId()).
					setInheritingRecurrence(false).
					setInheritingExclusion(false).
					build();

				newEvent.saveAsUser(nwContext);
			}
		}
	}

	/**
	 * Rebuilds an event's recurrences from scratch by deleting all of them (null bounds), then
	 * blowing out from the event start up to now plus the default blowout duration.
	 */
	private static void recurEvent(final NwContext nwContext, final Document inDoc) throws NwException {
		// Before continuing, deserialize the Event. The validateEvent call will validate required fields in the Event.
		CalendarEventDefinition event;
		try {
			event = (CalendarEventDefinition) NwDataUtils.documentToObject(EVENT_CLASS, inDoc);
		} catch (NwSysDataUtilsException e) {
			NwServerLogger.info(() -> String.format("Recurrence blowout processing for an Event that failed deserialization is being aborted. The validation trigger should have propagated the same " +
				"error that caused this failure to the user. (%s)", e));
			return;
		}

		// Deletion
		event.deleteRecurrences(nwContext, null, null);

		// Blowout
		final ZonedDateTime blowoutStartTime;

		if (event.isAllDay()) {
			// All-day events start their blowout at the start of their start date in UTC, because
			// they have no concrete start time.
			blowoutStartTime = CalendaringTimeUtilities.getStartOfDay(event.getTimePeriod().getLocalStartDate(), CalendaringTimeUtilities.UTC_TIME_ZONE);
		} else {
			blowoutStartTime = event.getTimePeriod().getStartTime();
		}

		// The duration is measured from the event start, not from now. An event that began ten
		// days ago therefore gets ten days plus the default duration.
		final Duration blowoutDuration = Duration.between(blowoutStartTime, ZonedDateTime.now().plus(CalendarEventDefinition.DEFAULT_RECURSION_BLOWOUT_DURATION));
		event.blowoutRecurrences(nwContext, blowoutStartTime, blowoutDuration);
	}

	private static void destroyEventRecurrences(final NwContext nwContext, final Document inDoc) throws NwException {
		// Before continuing, deserialize the Event. The validateEvent call will validate required fields in the Event.
		final CalendarEventDefinition event = (CalendarEventDefinition) NwDataUtils.documentToObject(EVENT_CLASS, inDoc);

		// Delete
		event.deleteRecurrences(nwContext, null, null);
	}

	// Calendar (By Zone)

	private static final BdmType MANAGE_ZONES_TABLE_TYPE = BdmType.CLOUDAUTH;
	/**
	 * Both tables are read through the same CLOUDAUTH table type, so either constant gives the
	 * same connection type.
	 */
	private static final BdmType MANAGED_TENANTS_TABLE_TYPE = BdmType.CLOUDAUTH;
	private static final Map.Entry<String, BdmType> MANAGED_ZONES_TABLE_ENTRY =
		Map.entry("znwZones", MANAGE_ZONES_TABLE_TYPE);
	private static final Map.Entry<String, BdmType> MANAGED_TENANTS_TABLE_ENTRY =
		Map.entry("znwTenants", MANAGE_ZONES_TABLE_TYPE);
	/**
	 * Selects zones with the calendaring health check enabled whose DisabledZone flag is not true.
	 */
	private static final Document MANAGED_ZONES_FILTER = new Document()
		.append("EnableCalendaringHealthCheck", true)
		.append("DisabledZone", new Document("$ne", true));
	/**
	 * Field type maps tell the low-level query builder how to type each field named in the filter
	 * or read from the result.
	 */
	private static final Map<String, NwDataFieldType> MANAGED_ZONES_FTM = Map.of(
		"EnableCalendaringHealthCheck", NwDataFieldType.TRUEFALSE,
		"DisabledZone", NwDataFieldType.TRUEFALSE);
	private static final Map<String, NwDataFieldType> BLOWOUT_LIST_QUERY_FTM = Map.of(
		"nwId", NwDataFieldType.ID,
		"nwTenantStripe", NwDataFieldType.TEXT,
		"CalendarEventDefinitionId", NwDataFieldType.ID,
		"CalendarEventDefinitionRecurrenceParentEventTL", NwDataFieldType.ID);
	/**
	 * Restricts the in-zone blowout to events whose recurrence-parent field is empty.
	 */
	private static Document BLOWOUT_LIST_QUERY = new Document("CalendarEventDefinitionRecurrenceParentEventTL",
		new Document("$empty", ""));

	/**
	 * Streams eligible zones with the system context and queues one asynchronous blowout logic
	 * block per zone, committing each queue operation separately.
	 */
	private static void blowoutAllEventRecurrencesForAllZones(@NonNull final NwContext nwCtx) throws NwException {
		final Set<String> failedZones = new HashSet<>();
		final NwContext nwSysCtx = NwSystemContext.getSysCtx();

		try (
			final NwDbConnection conn =
				NwDbConnection.getConnection(nwSysCtx, MANAGE_ZONES_TABLE_TYPE)) {
			final NwDbQueryStatement zoneQuery
				= new NwDbQueryStatementLowLevelBuilder(nwSysCtx, MANAGED_ZONES_TABLE_ENTRY)
				.setFilterCriteria(MANAGED_ZONES_FILTER)
				.setFieldTypeMap(MANAGED_ZONES_FTM).setStreamMode(true).build();

			try (final NwDbQueryResultSet zoneRecords = zoneQuery.execute(conn)) {
				while (zoneRecords.hasNext()) {
					final String zone = zoneRecords.next().getString("Zone");

					// The per-zone context absorbs the caller's context but takes the system user
					// and tenant, is asynchronous and skips security. Try-with-resources closes it
					// after commit.
					try (final NwContext singleZoneContext = new NwUserContextBuilder(nwSysCtx.getUser())
						.setAbsorbedContext(nwCtx).setTenant(nwSysCtx.getTenant()).setZone(zone)
						.setAsyncType(true).setSkipAllSecurity(true).build()) {
						LogicBlockService.getService().queueAsync(singleZoneContext,
							new LogicBlockInputDefault.Builder()
								.setInputRecordSchemaName("CalendarDefinitions").build(),
							new LogicBlockServiceOptions(SINGLE_ZONE_BLOWOUT_LB_NAME));
						singleZoneContext.commit();
					} catch (final Exception e) {
						NwServerLogger.error(() -> String.format("Failed to queue recurring events " +
							"blowout for zone (zone: %s).", zone), e);
						failedZones.add(zone);
					}
				}
			}
		}

		// Failures are only logged as a summary; this method returns normally even when some zones
		// could not be queued.
		if (!failedZones.isEmpty()) {
			NwServerLogger.error(() -> String.format("Failed to queue recurring events blowout " +
				"for %d zones (zones: %s). Specific errors should have been logged prior to this " +
				"log message. (Hint: Is the server that is processing the recurring events blowout " +
				"allowed to access these zones according to its managed server record?)",
				failedZones.size(), Arrays.toString(failedZones.toArray())));
		}
	}

	/**
	 * Extends recurrences for every qualifying event of every tenant in the context's zone,
	 * resuming each event from where its previous blowout ended.
	 */
	private static void blowoutAllEventRecurrencesInZone(final NwContext nwCtx) throws NwException {
		final String zone = nwCtx.getZone();

		if (StringUtils.isEmpty(zone)) {
			// A blowout without a zone cannot be scoped and is rejected outright.
			throw new CalendaringException(CalendaringException.ErrorCode.UNKNOWN_ZONE_BLOWOUT);
		}

		// Paused zones end the run quietly instead of failing.
		if (ZoneStatusCacheManager.isZonePaused(zone)) {
			NwServerLogger.trace(() -> String.format("Calendar blowout failed for zone %s, it is paused and cannot process background tasks.", zone));
			return;
		}

		// Computed once, so every event in this run is blown out to the same horizon.
		final ZonedDateTime blowoutEndTime = ZonedDateTime.now().plus(CalendarEventDefinition.DEFAULT_RECURSION_BLOWOUT_DURATION);
		final List<CalendarEventDefinitionBlowoutFailure> blowoutFailures = new ArrayList<>();
		NwServerLogger.info(() -> String.format("Blowing out all recurrences through %s of all Events for all Tenants in the %s Zone. This is a scheduled blowout...", blowoutEndTime, zone));

		try (final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, CalendarEventDefinition.TABLE_TYPE)) {
			final NwDbQueryResultSet events = new NwDbQueryStatementLowLevelBuilder(nwCtx, CalendarEventDefinition.TABLE_ENTRY)
				.setFieldTypeMap(BLOWOUT_LIST_QUERY_FTM).setFilterCriteria(BLOWOUT_LIST_QUERY)
				.setSkipTenancy(true).setStreamMode(true).build().execute(conn);
			long total = events.getTotalRecordCount();
			long processed = 0;

			// Iterate through each Event
			while (events.hasNext()) {
				processed++;

				// Progress is logged every 1000 events. With 25000 events, the 3000th logs "3000
				// out of ≥10000", because totals of 10000 or more are capped in the message.
				if (processed % 1000 == 0) {
					final long processedCurrent = processed;
					// Only print up to 10,000 for readability
					NwServerLogger.info(() -> String.format("...Processing Event %d out of %s...", processedCurrent, total >= 10000 ? "\u226510000" : Long.toString(total)));
				}

				final NwContext nwSysCtx = NwSystemContext.getSysCtx();
				final Document queryToGetListRecord = events.next();
				final String eventNwId = queryToGetListRecord.getString("nwId");
				final String eventCalId = queryToGetListRecord.getString("CalendarEventDefinitionId");
				final String eventTenantStripe = queryToGetListRecord.getString("nwTenantStripe");
				final boolean tenantStillExists = checkTenant(nwSysCtx, eventTenantStripe, zone);
				final CalendarEventDefinition event = (CalendarEventDefinition) NwDataUtils.documentToObject(CalendarEventDefinition.class, queryToGetListRecord);
				// Only events whose tenant passes checkTenant and that have recurrence rules are
				// blown out. All other events are skipped without error.
				if (tenantStillExists && event.hasRules()) {
					// Blow out within a context for the Event's tenant
					try (final NwContext nwUserCtx = new NwUserContextBuilder(nwSysCtx.getUser())
						.setTenant(event.getTenantStripe()).setZone(zone)
						.setAsyncType(true).setCacheMode(false)
						.cancelLongRunningLb(false).setSkipAllSecurity(true).build()) {
						// Resumes from the last recorded blowout end, or from the epoch for an
						// event never blown out. If the last run ended at T, this run covers T up
						// to the shared horizon.
						final ZonedDateTime blowoutStartTime = event.getLastBlowoutEndTime() == null
							? ZonedDateTime.ofInstant(Instant.EPOCH, CalendaringTimeUtilities.UTC_TIME_ZONE)
							: event.getLastBlowoutEndTime();
						final Duration blowoutDuration = Duration.between(blowoutStartTime, blowoutEndTime);
						event.blowoutRecurrences(nwUserCtx, blowoutStartTime, blowoutDuration);
						nwUserCtx.commit();
					} catch (final Exception e) {
						NwServerLogger.warning(() -> String.format("Failed to blow out recurrences of a event (nwId = %s, calId = %s). The next " +
								"successful blowout of this Event should correct this failure.", eventNwId, eventCalId), e);
						blowoutFailures.add(new CalendarEventDefinitionBlowoutFailure(CalendarEventDefinitionBlowoutFailure.Type.EVENT, e, eventNwId, eventCalId, zone, eventTenantStripe));
					}
				}
			}
		}

		NwServerLogger.info(() -> "...Scheduled blowout has completed.");

		if (!blowoutFailures.isEmpty()) {
			// Thrown only after every event has been processed, and carries the string form of all
			// failures.
			throw new CalendaringException(CalendaringException.ErrorCode.FAILED_BLOWOUT, Arrays.toString(blowoutFailures.toArray()));
		}
	}

	/**
	 * Decides whether an event's tenant may still be blown out in this zone. The base tenant is
	 * always accepted without a query. Any other tenant needs an active tenant record whose zone
	 * list contains this zone, compared case-insensitively.
	 */
	private static boolean checkTenant(final NwContext nwSysCtx, final String tenantStripe,
		final String zone) throws NwException {

		// Local names shared by the filter and the field type map keep the two in step.
		final String TENANT_NAME = "TenantName";
		final String ACTIVE = "Active";

		boolean tenantIsValid = tenantStripe.equals(nwSysCtx.getBaseTenant());	// Validate base tenant

		if (!tenantIsValid) {
			// Validate non-base tenants
			try (final NwDbConnection conn = NwDbConnection.getConnection(nwSysCtx, MANAGED_TENANTS_TABLE_TYPE)) {
				final NwDbQueryResultSet tenantRecords = new NwDbQueryStatementLowLevelBuilder(nwSysCtx, MANAGED_TENANTS_TABLE_ENTRY)
					.setFilterCriteria(new Document().append(TENANT_NAME, tenantStripe).append(ACTIVE, true))
					.setFieldTypeMap(Map.of(TENANT_NAME, NwDataFieldType.TEXT, ACTIVE, NwDataFieldType.TRUEFALSE))
					.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(conn);

				// At most one record is fetched (LIMIT_ONE_OFFSET_ZERO). With no matching active
				// record, the tenant stays invalid.
				if (tenantRecords.hasNext()) {
					final Document tenantDoc = tenantRecords.next();
					final List<Document> tenantZoneDocs = tenantDoc.getDocumentList("znwTenantZones");

					for (Document tenantZoneDoc : tenantZoneDocs) {
						if (tenantZoneDoc.getString("Zone").equalsIgnoreCase(zone)) {
							tenantIsValid = true;
							break;
						}
					}
				}
			}
		}

		// Rejections are logged only at trace level, so skipped events do not flood the logs.
		if (!tenantIsValid) {
			NwServerLogger.trace(() -> String.format("Skipped blowing out event (zone = %s, tenant = %s). " +
				"Either the tenant that owns it does not actually exist anymore, is no longer active, or no " +
				"longer has access to the zone the event exists in.", zone, tenantStripe));
		}

		return tenantIsValid;
	}
}
