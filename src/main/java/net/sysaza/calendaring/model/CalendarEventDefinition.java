/*
 * Stores one calendar event as a tenant record, validates it against calendar business rules, and
 * expands recurring events into separately stored occurrence records. After loading, the
 * post-deserialization hook rebuilds the in-memory CalendarTimePeriod and ZonedDateTime fields
 * from the raw date, millisecond and ISO string columns. Before saving, the pre-serialization hook
 * validates the event and rewrites every raw column from those in-memory fields.
 * blowoutRecurrences locks the event's row and merges its own rules and exception dates with any
 * inherited from a group parent. It then deletes existing occurrences in the window, creates new
 * ones, and saves itself with an updated lastBlowoutEndTime.
 */
package net.sysaza.calendaring.model;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import net.sysaza.calendaring.exceptions.CalendaringException;
import net.sysaza.calendaring.exceptions.CalendaringRuntimeException;
import net.sysaza.calendaring.utilities.CalendaringDataUtilities;
import net.sysaza.calendaring.utilities.CalendaringTimeUtilities;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.DeleteOperation;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.metadata.objects.NwLoadableTenantObject;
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
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.dmfs.rfc5545.recurrenceset.RecurrenceList;
import org.dmfs.rfc5545.recurrenceset.RecurrenceRuleAdapter;
import org.dmfs.rfc5545.recurrenceset.RecurrenceSet;
import org.dmfs.rfc5545.recurrenceset.RecurrenceSetIterator;

/**
 * Persisted in the CalendarEventDefinitions table with calId as the unique key; instances come
 * from the Builder, from loading, or from blowout generation, and each save re-reads stored values
 * back into the object.
 */
@NwDataEnabled(table = CalendarEventDefinition.TABLE_NAME, uniqueKey = "CalendarEventDefinitionId")
public class CalendarEventDefinition extends NwLoadableTenantObject<CalendarEventDefinition> implements Comparable<CalendarEventDefinition> {
    /**
     * Table name used by the delete and lock queries, by the delete operations and by the
     * annotation above.
     */
    public static final String TABLE_NAME = "CalendarEventDefinitions";
    public static final BdmType TABLE_TYPE = BdmType.TENANT;
    /**
     * Pairs the table name with its tenant storage type, which is the form the low-level query
     * builders expect.
     */
    public static final Map.Entry<String, BdmType> TABLE_ENTRY = new AbstractMap.SimpleImmutableEntry<>(TABLE_NAME, TABLE_TYPE);

    /**
     * Field-type map for the row-lock query in blowoutRecurrences; it types only nwId because that
     * query filters on nothing else.
     */
    private static Map<String, NwDataFieldType> BLOWOUT_LOCK_QUERY_FTM = Map.of("nwId", NwDataFieldType.ID);

    /**
     * Matches the key of the calId field and the annotation's uniqueKey.
     */
    public static final String CAL_ID_KEY = "CalendarEventDefinitionId";

    /**
     * Same key as the calendarDefinitionName field, for callers that filter events by their
     * calendar.
     */
    public static final String CALENDAR_KEY = "CalendarDefinitionTL";
    /**
     * Same key as the recurrenceParentCalId field, for callers that look up the occurrences of a
     * recurring event.
     */
    public static final String RECURRENCE_PARENT_CAL_ID_KEY = "CalendarEventDefinitionRecurrenceParentEventTL";

    /** The default amount of time a reserved event will exist for when it's time to live is unspecified, in nanoseconds. */
    public static final long DEFAULT_RESERVED_EVENT_LIFETIME_NANOS = 10000000000L;

    /**
     * The default time period (in days) for which to blowout (i.e. create) occurrences of
     * recurring events at a time (see {@linkplain #blowoutRecurrences(NwContext, ZonedDateTime, Duration)}).
     */
    public static final Duration DEFAULT_RECURSION_BLOWOUT_DURATION = Duration.ofDays(5 * 368L);

    /**
     * 1826 days is 5 × 365 + 1, roughly five years; the default duration above is 5 × 368 = 1840
     * days, 14 days longer.
     */
    public static final Duration SAFE_RECURSION_BLOWOUT_DURATION = Duration.ofDays(1826L);

    /** The maximum number of recurrences that will be generated when doing blowouts in synchronous execution mode. */
    public static final int MAX_SYNC_RECURRENCES = 50;

    /**
     * Built by reading the field annotations of this class; deleteRecurrences passes it to its
     * query so the filter fields are typed correctly.
     */
    public static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(CalendarEventDefinition.class);

    /**
     * Unique key of the event and the value that occurrences store as recurrenceParentCalId; after
     * each save it is re-read from the stored record.
     */
    @NwDataField(key = "CalendarEventDefinitionId", type = NwDataFieldType.TEXT)
    private String calId;

    @NwDataField(key = "CalendarEventDefinitionName", required = true, type = NwDataFieldType.TEXT)
    private String name;

    @NwDataField(key = "CalendarEventDefinitionDescription", type = NwDataFieldType.TEXT)
    private String description;

    @NwDataField(key = "CalendarEventDefinitionType", required = true, type = NwDataFieldType.TEXT)
    private Type type;

    @NwDataField(key = "CalendarEventDefinitionTypeCategory", type = NwDataFieldType.TEXT)
    private TypeCategory typeCategory;

    /**
     * ISO date text of the local start date; it is rebuilt from timePeriod on every save and
     * parsed back into it after every load.
     */
    @NwDataField(key = "CalendarEventDefinitionLocalStartDate", required = true, type = NwDataFieldType.DATE)
    private String localStartDateRaw;

    /**
     * Local start time stored as milliseconds since midnight, for example 09:30 as 34,200,000;
     * null when the event has no start time, as with all-day events.
     */
    @NwDataField(key = "CalendarEventDefinitionLocalStartTime", nullable = true, persist = NwDataField.PersistMode.ALWAYS_PERSIST_NULL, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION, type = NwDataFieldType.TIME)
    private Long localStartTimeRaw;

    /**
     * ISO date text of the local end date; null for all-day events and to-dos, which validate
     * requires to have no end.
     */
    @NwDataField(key = "CalendarEventDefinitionLocalEndDate", nullable = true, persist = NwDataField.PersistMode.ALWAYS_PERSIST_NULL, type = NwDataFieldType.DATE)
    private String localEndDateRaw;

    /**
     * Local end time in milliseconds since midnight, converted the same way as the start time.
     */
    @NwDataField(key = "CalendarEventDefinitionLocalEndTime", nullable = true, persist = NwDataField.PersistMode.ALWAYS_PERSIST_NULL, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION, type = NwDataFieldType.TIME)
    private Long localEndTimeRaw;

    /**
     * Zone id text such as the result of ZoneId.toString; null for all-day events, which must
     * carry no zone.
     */
    @NwDataField(key = "CalendarEventDefinitionLocalTimeZone", nullable = true, persist = NwDataField.PersistMode.ALWAYS_PERSIST_NULL, type = NwDataFieldType.TEXT)
    private String localTimeZoneRaw;

    /**
     * UTC start instant derived from timePeriod on save; it is written only for events with a
     * local start time, and deleteRecurrences filters occurrences on it.
     */
    @NwDataField(key = "CalendarEventDefinitionStartTime", nullable = true, persist = NwDataField.PersistMode.ALWAYS_PERSIST_NULL, type = NwDataFieldType.DATETIME)
    private String calculatedZonedStartTimeRaw;

    /**
     * UTC end instant, written only when both a local end date and a local end time exist.
     */
    @NwDataField(key = "CalendarEventDefinitionEndTime", nullable = true, persist = NwDataField.PersistMode.ALWAYS_PERSIST_NULL, type = NwDataFieldType.DATETIME)
    private String calculatedZonedEndTimeRaw;

    /**
     * All-day events carry only a start date; validate rejects any time, end or zone on them.
     */
    @NwDataField(key = "CalendarEventDefinitionAllDay", required = true, type = NwDataFieldType.TRUEFALSE)
    private boolean allDay;

    /**
     * Defaults to busy; the Builder clears it for to-dos, and each type validator then requires
     * its own value.
     */
    @NwDataField(key = "CalendarEventDefinitionBusy", required = true, type = NwDataFieldType.TRUEFALSE)
    private boolean busy = true;

    @NwDataField(key = "CalendarEventDefinitionAuxEventDataTL", type = NwDataFieldType.TEXT)
    private String auxEventDataKey;

    @NwDataField(key = "CalendarDefinitionTL", required = true, type = NwDataFieldType.TEXT)
    private String calendarDefinitionName;

    /**
     * Defaults to true; must be false on occurrences, which validate checks whenever
     * recurrenceParentCalId is set.
     */
    @NwDataField(key = "CalendarEventDefinitionInheritExclusion", required = true, type = NwDataFieldType.TRUEFALSE)
    private boolean inheritingExclusion = true;

    /**
     * Like the exclusion flag: when true and a group parent exists, blowoutRecurrences adds the
     * parent's recurrence rules to this event's own.
     */
    @NwDataField(key = "CalendarEventDefinitionInheritRecurrence", required = true, type = NwDataFieldType.TRUEFALSE)
    private boolean inheritingRecurrence = true;

    /**
     * Stored as a subtable; generated occurrences are handed this same list reference.
     */
    @NwDataField(key = "CalendarEventDefinitionTriggersST", type = NwDataFieldType.SUBTABLE)
    private List<CalendarTrigger> triggers = new ArrayList<>();

    /**
     * CalId of the group parent event; it must belong to the same calendar, which
     * validateInContext checks when a context is given.
     */
    @NwDataField(key = "CalendarEventDefinitionGroupParentEventTL", type = NwDataFieldType.TEXT)
    private String eventGroupParentCalId;

    /**
     * A non-empty value marks this record as a generated occurrence: it cannot own rules, is
     * skipped by blowout, and makes hasRules return false.
     */
    @NwDataField(key = "CalendarEventDefinitionRecurrenceParentEventTL", type = NwDataFieldType.TEXT)
    private String recurrenceParentCalId;

    /**
     * ISO text of the reservation expiry; isStale compares the parsed form with the current time.
     */
    @NwDataField(key = "CalendarEventDefinitionReservedEventExpiration", nullable = true, persist = NwDataField.PersistMode.ALWAYS_PERSIST_NULL, type = NwDataFieldType.DATETIME)
    private String reservedEventExpirationRaw;

    /**
     * Recurrence rules of this root event; blowoutRecurrences merges them with inherited ones and
     * generateRecurrenceSet builds each rule lazily.
     */
    @NwDataField(key = "CalendarEventDefinitionRRST", type = NwDataFieldType.SUBTABLE)
    private List<CalendarEventDefinitionRecurrenceRule> recurrenceRules;

    /**
     * End of the window covered by the last blowout, stored in UTC; it is set in
     * generateRecurrences and written on the next save.
     */
    @NwDataField(key = "CalendarEventDefinitionLastBlowoutEndTime", nullable = true, persist = NwDataField.PersistMode.ALWAYS_PERSIST_NULL, type = NwDataFieldType.DATETIME)
    private String lastBlowoutEndTimeRaw;

    /**
     * Dates excluded from recurrence; they are turned into epoch timestamps at the root event's
     * time of day.
     */
    @NwDataField(key = "CalendarEventDefinitionEDST", type = NwDataFieldType.SUBTABLE)
    private List<CalendarEventDefinitionExceptionDate> exceptionDates;

    /**
     * Defaults to an empty list so getExtendedProperties can wrap it without a null check.
     */
    @NwDataField(key = "CalendarEventDefinitionEPST", type = NwDataFieldType.SUBTABLE)
    private @NonNull List<CalendarEventDefinitionExtendedProperty> extendedProperties = new ArrayList<>();

    /**
     * The in-memory forms below have no storage annotation; they exist only between the
     * post-deserialization and pre-serialization hooks, which convert them to and from the raw
     * columns.
     */
    private CalendarTimePeriod timePeriod;
    private ZonedDateTime reservedEventExpiration;
    private ZonedDateTime lastBlowoutEndTime;

    public enum Type {
        /**
         * A to-do has a start time only, is never all-day and is never busy.
         */
        TODO,

        EVENT,

        /**
         * Must not be busy, and when timed needs a full period in the calendar's default zone.
         */
        AVAILABLE_TIME,

        /**
         * UNAVAILABLE_TIME must be busy and follows the same period and zone rules as available
         * time; RESERVED_EVENT is the only type isStale can report as expired.
         */
        UNAVAILABLE_TIME, RESERVED_EVENT
    }

    /**
     * Required by the Builder's build, though not by validate.
     */
    public enum TypeCategory {
        USER, SYSTEM
    }


    /**
     * Runs after loading and turns the raw columns into timePeriod, reservedEventExpiration and
     * lastBlowoutEndTime; the start date is parsed unconditionally, while every other part becomes
     * null when its column is empty.
     */
    @NwDataPostDeserialization
    private void postEventDeserialization() {
        final LocalDate localStartDate = NwDateUtils.toLocalDate(localStartDateRaw);
        // Milliseconds are scaled to nanoseconds for LocalTime, for example 34,200,000 × 1,000,000
        // gives 09:30.
        final LocalTime localStartTime = localStartTimeRaw != null ? LocalTime.ofNanoOfDay(localStartTimeRaw * 1000000L) : null;

        final LocalDate localEndDate = !StringUtils.isEmpty(localEndDateRaw) ? NwDateUtils.toLocalDate(localEndDateRaw) : null;
        final LocalTime localEndTime = localEndTimeRaw != null ? LocalTime.ofNanoOfDay(localEndTimeRaw * 1000000L) : null;

        // ZoneId.of throws a DateTimeException when the stored id is not a valid zone.
        final ZoneId localTimeZone = !StringUtils.isEmpty(localTimeZoneRaw) ? ZoneId.of(localTimeZoneRaw) : null;

        timePeriod = new CalendarTimePeriod(localStartDate, localStartTime, localEndDate, localEndTime, localTimeZone);

        // When the column is empty the previous in-memory value is left in place rather than being
        // reset to null.
        if (!StringUtils.isEmpty(reservedEventExpirationRaw)) {
            reservedEventExpiration = NwDateUtils.toZonedDateTime(reservedEventExpirationRaw);
        }

        lastBlowoutEndTime = StringUtils.isEmpty(lastBlowoutEndTimeRaw) ? null : NwDateUtils.toZonedDateTime(lastBlowoutEndTimeRaw);
    }

    /**
     * Runs before every save: it validates first, so an invalid event throws before any raw column
     * is changed, and then rebuilds all raw columns from the in-memory fields.
     */
    @NwDataPreSerialization
    private void preEventSerialization() throws NwException {
        // Passing no context skips the group-parent and calendar time-zone checks, which need
        // database access.
        validate(null); // Ensure structure fits business rules.

        // Clearing every raw column first means any value whose source is now null is written as
        // null instead of keeping a stale value.
        clearNullableRawFields();

        localStartDateRaw = NwDateUtils.toISOSimpleDate(timePeriod.getLocalStartDate());
        // Integer division drops any sub-millisecond part, so 09:30:00.0005 is stored as
        // 34,200,000.
        localStartTimeRaw = timePeriod.getLocalStartTime() == null
                ? null // If not set, allow "null" to do its thing and be the value.
                : Long.valueOf(timePeriod.getLocalStartTime().toNanoOfDay() / 1000000L); // All events are stored in millis.
        localEndDateRaw = timePeriod.getLocalEndDate() == null
                ? null // If not set, allow "null" to do its thing and be the value.
                : NwDateUtils.toISOSimpleDate(timePeriod.getLocalEndDate());
        localEndTimeRaw = timePeriod.getLocalEndTime() == null
                ? null // If not set, allow "null" to do its thing and be the value.
                : Long.valueOf(timePeriod.getLocalEndTime().toNanoOfDay() / 1000000L); // All events are stored in millis.
        localTimeZoneRaw = timePeriod.getLocalTimeZone() == null
                ? null // If not set, allow "null" to do its thing and be the value.
                : timePeriod.getLocalTimeZone().toString();

        // All-day events have no start time, so they get no UTC start; deleteRecurrences matches
        // them by local date instead.
        if(localStartTimeRaw != null) {
            calculatedZonedStartTimeRaw = NwDateUtils.toISODateTime(timePeriod.getStartTime().withZoneSameInstant(CalendaringTimeUtilities.UTC_TIME_ZONE));
        }

        // The UTC end needs both an end date and an end time, so to-dos and all-day events keep it
        // null.
        if(!StringUtils.isEmpty(localEndDateRaw) && localEndTimeRaw != null) {
            calculatedZonedEndTimeRaw = NwDateUtils.toISODateTime(timePeriod.getEndTime().withZoneSameInstant(CalendaringTimeUtilities.UTC_TIME_ZONE));
        }

        if (reservedEventExpiration != null) {
            reservedEventExpirationRaw = NwDateUtils.toISODateTime(reservedEventExpiration);
        }

        // Normalised to UTC so the stored text is the same whatever zone the blowout window was
        // given in.
        if (lastBlowoutEndTime != null) {
            lastBlowoutEndTimeRaw = NwDateUtils.toISODateTime(lastBlowoutEndTime.withZoneSameInstant(CalendaringTimeUtilities.UTC_TIME_ZONE));
        }
    }

    /**
     * Gathers field values and creates the event only through build, which checks the required
     * fields and runs validate without a context.
     */
    public static class Builder {
        private String name;
        private String description;
        private boolean allDay;
        private boolean busy = true;
        private String auxEventDataKey;
        private String calendarDefinitionName;
        private boolean inheritingExclusion = true;
        private boolean inheritingRecurrence = true;
        private List<CalendarTrigger> triggers = new ArrayList<>();
        private String eventGroupParentCalId;
        private String recurrenceParentCalId;
        private List<CalendarEventDefinitionRecurrenceRule> recurrenceRules;
        private List<CalendarEventDefinitionExceptionDate> exceptionDates;
        private @NonNull List<CalendarEventDefinitionExtendedProperty> extendedProperties = new ArrayList<>();
        private Type type;
        private TypeCategory typeCategory;
        private CalendarTimePeriod timePeriod;
        private ZonedDateTime reservedEventExpiration;

        public Builder(@NonNull String name, @NonNull Type type, @NonNull TypeCategory typeCategory, @NonNull String calendarDefinitionName) {
            CalendaringDataUtilities.requireNonNullAndNonEmpty(name);
            Objects.requireNonNull(type);
            Objects.requireNonNull(type);
            CalendaringDataUtilities.requireNonNullAndNonEmpty(calendarDefinitionName);

            this.name = name;
            this.type = type;
            this.typeCategory = typeCategory;
            this.calendarDefinitionName = calendarDefinitionName;

            if (this.type == Type.TODO) { // To dos are not busy by default.
                busy = false;
            }
        }

        public Builder setDescription(String description) {
            this.description = description;

            return this;
        }

        /**
         * Replaces any period set earlier through setAllDay, but leaves the allDay flag as it was.
         */
        public Builder setTimePeriod(@NonNull CalendarTimePeriod timePeriod) {
            Objects.requireNonNull(timePeriod);

            this.timePeriod = timePeriod;

            return this;
        }

        /**
         * Always replaces the period with one holding only the date, whatever allDay is; with
         * false, build fails because a timed event needs a start time.
         */
        public Builder setAllDay(boolean allDay, @NonNull LocalDate date) {
            Objects.requireNonNull(date);

            this.timePeriod = new CalendarTimePeriod(date, null, null, null, null);
            this.allDay = allDay;

            return this;
        }

        public Builder setBusy(boolean busy) {
            this.busy = busy;

            return this;
        }

        public Builder setAuxEventDataKey(String auxEventDataKey) {
            this.auxEventDataKey = auxEventDataKey;

            return this;
        }

        public Builder setInheritingExclusion(boolean inheritingExclusion) {
            this.inheritingExclusion = inheritingExclusion;

            return this;
        }

        public Builder setInheritingRecurrence(boolean inheritingRecurrence) {
            this.inheritingRecurrence = inheritingRecurrence;

            return this;
        }

        /**
         * The list reference is stored as given; this setter and the other list setters below make
         * no copies.
         */
        public Builder setTriggers(List<CalendarTrigger> triggers) {
            this.triggers = triggers;

            return this;
        }

        public Builder setEventGroupParentCalId(String eventGroupParentCalId) {
            this.eventGroupParentCalId = eventGroupParentCalId;

            return this;
        }

        public Builder setRecurrenceParentCalId(String recurrenceParentCalId) {
            this.recurrenceParentCalId = recurrenceParentCalId;

            return this;
        }

        public Builder setReservedEventExpiration(ZonedDateTime reservedEventExpiration) {
            this.reservedEventExpiration = reservedEventExpiration;

            return this;
        }

        public Builder setRecurrenceRules(List<CalendarEventDefinitionRecurrenceRule> recurrenceRules) {
            this.recurrenceRules = recurrenceRules;

            return this;
        }

        public Builder setExceptionDates(List<CalendarEventDefinitionExceptionDate> exceptionDates) {
            this.exceptionDates = exceptionDates;

            return this;
        }

        public Builder setExtendedProperties(List<CalendarEventDefinitionExtendedProperty> extendedProperties) {
            this.extendedProperties = extendedProperties;

            return this;
        }

        /**
         * Fails with MISSING_FIELDS when any required value, including the time period, is absent;
         * otherwise it copies the values into a new event and validates it.
         */
        public CalendarEventDefinition build() {
            if (StringUtils.isEmpty(name)|| type == null || typeCategory == null || StringUtils.isEmpty(calendarDefinitionName) || timePeriod == null) {
                throw new CalendaringRuntimeException(CalendaringRuntimeException.ErrorCode.MISSING_FIELDS);
            }

            final CalendarEventDefinition calendarEventDefinition = new CalendarEventDefinition();
            calendarEventDefinition.name = name;
            calendarEventDefinition.type = type;
            calendarEventDefinition.typeCategory = typeCategory;
            calendarEventDefinition.allDay = allDay;
            calendarEventDefinition.busy = busy;
            calendarEventDefinition.timePeriod = timePeriod;
            calendarEventDefinition.calendarDefinitionName = calendarDefinitionName;
            calendarEventDefinition.inheritingExclusion = inheritingExclusion;
            calendarEventDefinition.inheritingRecurrence = inheritingRecurrence;
            calendarEventDefinition.description = description;
            calendarEventDefinition.auxEventDataKey = auxEventDataKey;
            calendarEventDefinition.triggers = triggers;
            calendarEventDefinition.eventGroupParentCalId = eventGroupParentCalId;
            calendarEventDefinition.recurrenceParentCalId = recurrenceParentCalId;
            calendarEventDefinition.reservedEventExpiration = reservedEventExpiration;
            calendarEventDefinition.recurrenceRules = recurrenceRules;
            calendarEventDefinition.exceptionDates = exceptionDates;
            calendarEventDefinition.extendedProperties = extendedProperties;

            // Validation failures become EVENT_BUILD_VALIDATION_FAILED runtime exceptions that
            // wrap the original NwException.
            try {
                calendarEventDefinition.validate(null);
            }
            catch(NwException ex) {
                throw new CalendaringRuntimeException(ex, true, CalendaringRuntimeException.ErrorCode.EVENT_BUILD_VALIDATION_FAILED);
            }

            return calendarEventDefinition;
        }
    }

    /**
     * Orders events by their time periods using CalendarTimePeriod's own ordering; a null argument
     * sorts before any event.
     */
    @Override
    public int compareTo(CalendarEventDefinition other) {
        if (other == null) {
            return 1;
        }

        return timePeriod.compareTo(other.getTimePeriod());
    }

    /**
     * Equality and hashing are left to the parent class, so they do not follow the time-period
     * ordering used by compareTo.
     */
    @Override
    public boolean equals(Object other) {
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Checks run in a fixed order and the first failure is thrown: period present, start date,
     * all-day or timed shape, type rules, occurrence rules, and finally the context checks when a
     * context is given.
     */
    public void validate(NwContext nwContext) throws NwException {
        if (timePeriod == null) {
            throw new CalendaringException(CalendaringException.ErrorCode.INVALID_TIME_PERIOD);
        }

        if (timePeriod.getLocalStartDate() == null) {
            throw new CalendaringException(CalendaringException.ErrorCode.START_DATE_REQUIRED);
        }

        // An all-day event may carry only its start date; a start time, end date, end time or zone
        // fails with ALL_DAY_START_DATE.
        if (allDay) {
            if (timePeriod.getLocalStartTime() != null || timePeriod.getLocalEndDate() != null ||
                    timePeriod.getLocalEndTime() != null || timePeriod.getLocalTimeZone() != null) {
                throw new CalendaringException(CalendaringException.ErrorCode.ALL_DAY_START_DATE);
            }
        } else {
            // Every timed event, a to-do included, needs a local start time.
            if (timePeriod.getLocalStartTime() == null) {
                throw new CalendaringException(CalendaringException.ErrorCode.NON_ALL_DAY_DATE);
            }

            // Timed non-to-do events need a complete end strictly after the start, so 10:00 to
            // 10:00 fails with END_BEFORE_START.
            if (type != Type.TODO) {
                if (timePeriod.getEndTime() == null || timePeriod.getLocalEndDate() == null ||
                        timePeriod.getLocalEndTime() == null) {
                    throw new CalendaringException(CalendaringException.ErrorCode.REQUIRED_END_DATE);
                }

                if (!timePeriod.getEndTime().isAfter(timePeriod.getStartTime())) {
                    throw new CalendaringException(CalendaringException.ErrorCode.END_BEFORE_START,
                            timePeriod.getEndTime().toString(), timePeriod.getStartTime().toString());
                }
            }
        }

        // EVENT and RESERVED_EVENT have no extra rules for their type.
        if (type == Type.TODO) {
            validateToDoType();
        } else if (type == Type.AVAILABLE_TIME) {
            validateAvailableTimeType();
        } else if (type == Type.UNAVAILABLE_TIME) {
            validateUnavailableTimeType();
        }

        // Occurrences must turn off both inherit flags and own no rules; generateRecurrences
        // builds them that way so they pass.
        if (!StringUtils.isEmpty(recurrenceParentCalId)) {
            if (inheritingExclusion || inheritingRecurrence) {
                throw new CalendaringException(CalendaringException.ErrorCode.INHERIT_VALIDATION_FAIL);
            }

            if (recurrenceRules != null && !recurrenceRules.isEmpty()) {
                throw new CalendaringException(CalendaringException.ErrorCode.OWN_RECURRENCE_RULES);
            }
        }

        // Only with a context are the checks run that need to load other records.
        if (nwContext != null) {
            validateInContext(nwContext);
        }
    }

    /**
     * Together with the timed-event check in validate, a to-do ends up as a non-busy event with a
     * start time and no end.
     */
    private void validateToDoType() throws NwException {
        if (allDay) {
            throw new CalendaringException(CalendaringException.ErrorCode.TO_DO_ALL_DAY);
        }

        if (busy) {
            throw new CalendaringException(CalendaringException.ErrorCode.TO_DO_BUSY);
        }

        if (timePeriod.getEndTime() != null || timePeriod.getLocalEndDate() != null || timePeriod.getLocalEndTime() != null) {
            throw new CalendaringException(CalendaringException.ErrorCode.TO_DO_NO_DURATION);
        }
    }

    /**
     * Available time must be free; a timed one must also have a full period as
     * CalendarTimePeriod.isFull defines it.
     */
    private void validateAvailableTimeType() throws NwException {
        if (busy) {
            throw new CalendaringException(CalendaringException.ErrorCode.AVAILABLE_TIME_BUSY);
        }

        if (!allDay && !timePeriod.isFull()) {
            throw new CalendaringException(CalendaringException.ErrorCode.AVAILABLE_TIME_INVALID);
        }
    }

    /**
     * Mirror of the available-time rules, except the event must be busy.
     */
    private void validateUnavailableTimeType() throws NwException {
        if (!busy) {
            throw new CalendaringException(CalendaringException.ErrorCode.UNAVAILABLE_TIME_NOT_BUSY);
        }

        if (!allDay && !timePeriod.isFull()) {
            throw new CalendaringException(CalendaringException.ErrorCode.UNAVAILABLE_TIME_INVALID);
        }
    }

    /**
     * Loads the group parent by calId and requires it to be on the same calendar; timed available
     * or unavailable time must use that calendar's default zone.
     */
    private void validateInContext(NwContext nwContext) throws NwException {
        if (!StringUtils.isEmpty(eventGroupParentCalId)) {
            final CalendarEventDefinition eventGroupParentEvent = loadAsUser(nwContext, null, eventGroupParentCalId);

            if (!eventGroupParentEvent.getCalendarDefinitionName().equals(calendarDefinitionName)) {
                throw new CalendaringException(CalendaringException.ErrorCode.GROUPS_PARENT_INVALID);
            }
        }

        if (type == Type.AVAILABLE_TIME || type == Type.UNAVAILABLE_TIME) {
            final CalendarDefinition calendar = CalendarDefinition.load(nwContext, null, calendarDefinitionName);

            // All-day events are skipped here because validate has already required that they
            // carry no zone.
            if (!isAllDay() && !timePeriod.getLocalTimeZone().equals(calendar.getDefaultTimeZone())) {
                throw new CalendaringException(CalendaringException.ErrorCode.DEFAULT_TIME_ZONE, calendar.getDefaultTimeZone().toString());
            }
        }
    }

    /**
     * A non-empty nwId takes precedence; otherwise the event is looked up by its calId.
     */
    public static CalendarEventDefinition loadAsUser(@NonNull NwContext nwCtx, String nwId, String calId) throws NwException {
        if (StringUtils.isEmpty(nwId)) {
            return loadAsUserViaName(CalendarEventDefinition.class, nwCtx, calId);
        }

        return loadAsUserViaNwId(CalendarEventDefinition.class, nwCtx, nwId);
    }

    /**
     * Reloads the saved record by nwId and copies the calId, the calculated UTC times and the
     * recurrence rules from it, so this object matches what was stored.
     */
    private void refreshSpecialFields(@NonNull NwContext nwCtx, @NonNull String nwId) throws NwException {
        final CalendarEventDefinition event = loadAsUser(nwCtx, nwId, null);
        this.calId = event.calId;
        this.calculatedZonedStartTimeRaw = event.calculatedZonedStartTimeRaw;
        this.calculatedZonedEndTimeRaw = event.calculatedZonedEndTimeRaw;
        this.recurrenceRules = event.recurrenceRules;
    }

    /**
     * Saves through the caller's connection, then refreshes; any NwException, from the save or the
     * reload, becomes EVENT_SAVE_FAILED.
     */
    @Override
    public String saveAsSystem(@NonNull NwContext nwCtx, @NonNull NwDbConnection conn) {
        try {
            final String savedNwId = super.saveAsSystem(nwCtx, conn);
            refreshSpecialFields(nwCtx, savedNwId);
            return savedNwId;
        } catch (NwException e) {
            throw new CalendaringRuntimeException(e, CalendaringRuntimeException.ErrorCode.EVENT_SAVE_FAILED);
        }
    }

    /**
     * Same as saveAsSystem but saves with user permissions and its own connection handling.
     */
    @Override
    public String saveAsUser(@NonNull NwContext nwCtx) {
        try {
            final String savedNwId = super.saveAsUser(nwCtx);
            refreshSpecialFields(nwCtx, savedNwId);
            return savedNwId;
        } catch (NwException e) {
            throw new CalendaringRuntimeException(e, CalendaringRuntimeException.ErrorCode.EVENT_SAVE_FAILED);
        }
    }

    /**
     * Deletes stored occurrences of this event: with no start, all of them; with a start and no
     * duration, everything from the start on; a zero or negative duration deletes nothing.
     */
    public void deleteRecurrences(@NonNull NwContext nwCtx, ZonedDateTime deletionStartTime, Duration deletionDuration) throws NwException {
        Objects.requireNonNull(nwCtx);

        if (deletionDuration != null && (deletionDuration.isNegative() || deletionDuration.isZero())) {
            NwServerLogger.trace(() -> String.format("Calendar Event Definition-level recurrence deletion will not be executed because duration (%s) doesn't make sense.", deletionDuration));
            return;
        }

        // Base filter: records whose recurrence parent is this event's calId.
        Document query = new Document();
        query.put(NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "recurrenceParentCalId"), calId);

        // Two alternative branches are joined by $or: timed occurrences bounded by their UTC start
        // text, and all-day occurrences bounded by their local start date.
        if (deletionStartTime != null) {
            final List<Document> queryStartTimeBounds = new ArrayList<>();
            final List<Document> queryDateBounds = new ArrayList<>();
            final List<Document> queryBounds = new ArrayList<>();

            // The bound is written in the same UTC ISO text form as the stored column, so the text
            // comparison follows time order.
            queryStartTimeBounds.add(Document.parse(String.format("{ '%s' : { '$ge' : '%s' } }",
                    NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "calculatedZonedStartTimeRaw"), NwDateUtils.toISODateTime(deletionStartTime.withZoneSameInstant(CalendaringTimeUtilities.UTC_TIME_ZONE)))));
            // The date bound uses the calendar date in the zone of deletionStartTime itself, not
            // UTC.
            queryDateBounds.add(Document.parse(String.format("{ '%s' : { '$ge' : '%s' } }",
                    NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "localStartDateRaw"), NwDateUtils.toISOSimpleDate(deletionStartTime))));

            // The upper bound is inclusive at start plus duration, for both branches.
            if (deletionDuration != null) {
                queryStartTimeBounds.add(Document.parse(String.format("{ '%s' : { '$le' : '%s' } }",
                        NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "calculatedZonedStartTimeRaw"), NwDateUtils.toISODateTime(deletionStartTime.plus(deletionDuration).withZoneSameInstant(CalendaringTimeUtilities.UTC_TIME_ZONE)))));
                queryDateBounds.add(Document.parse(String.format("{ '%s' : { '$le' : '%s' } }",
                        NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "localStartDateRaw"), NwDateUtils.toISOSimpleDate(deletionStartTime.plus(deletionDuration)))));
            }

            // Limits the date branch to all-day records.
            queryDateBounds.add(Document.parse(String.format(" { '%s' : true }", NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "allDay"))));

            Document queryStartTimeBoundsDocument = new Document();
            queryStartTimeBoundsDocument.put("$and", queryStartTimeBounds);
            queryBounds.add(queryStartTimeBoundsDocument);

            Document queryDateBoundsDocument = new Document();
            queryDateBoundsDocument.put("$and", queryDateBounds);
            queryBounds.add(queryDateBoundsDocument);

            query.put("$or", queryBounds);
        }

        // Fetches at most one matching record at a time and locks it for update; the loop re-runs
        // the query after each delete.
        NwDbQueryStatement fetch = new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_ENTRY).setFieldTypeMap(FIELD_TYPE_MAP).setFilterCriteria(query).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).setForUpdate(true).build();

        NwDbQueryResultSet results = null;
        long deleteCount = 0;

        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, CalendarEventDefinition.TABLE_TYPE)) {
            // Each run returns the first record that still matches; once it is deleted the next
            // run finds the following one, and the loop ends when a run returns nothing.
            for (results = fetch.execute(conn); results.hasNext(); results = fetch.execute(conn)) {
                try {
                    final Document eventRecurrenceRecord = results.next();
                    final String eventRecurrenceNwId = eventRecurrenceRecord.getString("nwId");
                    NateRecord nateRec = new NateRecord.Builder().table(TABLE_NAME).nwId(eventRecurrenceNwId).build();
                    DeleteOperation delete = NateService.getService().createDeleteOperation(nwCtx, nateRec);
                    delete.execute();
                    deleteCount++;
                } finally {
                    // Each result set is closed before the query runs again.
                    results.close();
                }
            }
        } finally {
            // Closes the last result set, the empty one that ended the loop, and also covers an
            // exception thrown between execute and the inner try.
            if (results != null) {
                results.close();
            }
        }

        // Copied into a final local so the logging lambda can capture it.
        final long deleteCountFinal = deleteCount;
        NwServerLogger.trace(() -> String.format("%d recurrences of the Calendar Event Definition with the CalId of '%s' were deleted.", deleteCountFinal, getCalId()));
    }

    /**
     * Returns false, after logging why, when the duration is invalid, when this event is itself an
     * occurrence, or when its calendar can no longer be loaded.
     */
    private boolean isBlowoutAllowed(@NonNull NwContext nwCtx, @NonNull Duration blowoutDuration) {
        if (!CalendaringTimeUtilities.isDurationValid(blowoutDuration)) {
            NwServerLogger.warning(() -> String.format("Event-level recurrence blowout will not be executed for the event (nwId = %s, calId = %s) because the blowout period duration (%s) doesn't make sense.", getNwId(), getCalId(), blowoutDuration));
            return false;
        }

        if (!StringUtils.isEmpty(recurrenceParentCalId)) {
            NwServerLogger.debug(() -> String.format("The event (nwId = %s, calId = %s) will not be blown out because it is already an occurrence of a recurring event.", getNwId(), getCalId()));
            return false;
        }

        // Only a CalendaringRuntimeException from the load counts as a missing calendar; any other
        // exception propagates.
        try {
            CalendarDefinition.load(nwCtx, null, calendarDefinitionName);
        } catch (CalendaringRuntimeException e) {
            NwServerLogger.debug(() -> String.format("Blowout not possible for event (nwId: %s, calId: %s) because it has been orphaned by a calendar that no longer exists (name: %s, tenant: %s or _base).",
                    getNwId(), getCalId(), calendarDefinitionName, getTenantStripe()));
            return false;
        }

        return true;
    }

    /**
     * Adds every rule as a source of instances, building any rule not built yet, and subtracts the
     * exception dates.
     */
    private static RecurrenceSet generateRecurrenceSet(ZonedDateTime rootStart, TimeZone tz, Collection<CalendarEventDefinitionRecurrenceRule> rules, Collection<CalendarEventDefinitionExceptionDate> ruleExDates) throws NwException {
        final RecurrenceSet ruleSet = new RecurrenceSet();

        for (CalendarEventDefinitionRecurrenceRule rule : rules) {
            if (rule.getRule() == null) {
                rule.buildRule();
            }

            ruleSet.addInstances(new RecurrenceRuleAdapter(rule.getRule()));
        }

        // Exception dates are turned into timestamps at the root event's time of day in the given
        // zone, so they can line up with generated instances.
        ruleSet.addExceptions(new RecurrenceList(buildExceptionTimestampsArray(ruleExDates, rootStart.toLocalTime(), tz)));

        return ruleSet;
    }

    /**
     * Walks the rule set's instances inside the window and saves each one except the root as a new
     * occurrence event; it finishes by setting lastBlowoutEndTime.
     */
    private void generateRecurrences(@NonNull NwContext nwCtx, @NonNull RecurrenceSet ruleSet, @NonNull TimeZone tz, @NonNull ZonedDateTime rootStart, @NonNull ZonedDateTime blowoutStart, @NonNull ZonedDateTime blowoutEnd) {
        final long rootStartMillis = rootStart.toInstant().toEpochMilli();
        final long blowoutStartMillis = blowoutStart.toInstant().toEpochMilli();
        final long blowoutEndMillis = blowoutEnd.toInstant().toEpochMilli();

        // The iterator starts at the root start and stops at the window end; fastForward then
        // skips instances before the window start.
        RecurrenceSetIterator it = ruleSet.iterator(tz, rootStartMillis, blowoutEndMillis);
        it.fastForward(blowoutStartMillis);

        int count = 0;
        ZonedDateTime lastOccurrenceStartTime = null;

        // Synchronous contexts stop after MAX_SYNC_RECURRENCES (50) saved occurrences; async
        // contexts continue to the end of the window.
        while (it.hasNext() && (nwCtx.isAsync() || count < MAX_SYNC_RECURRENCES)) {
            final long nextOccurrenceStartTimeEpochMillis = it.next();
            // The root instance is the definition itself, so it is neither saved nor counted.
            final boolean isSameAsRootOccurrence = rootStartMillis == nextOccurrenceStartTimeEpochMillis;

            if (isSameAsRootOccurrence) {
                continue;
            }

            final ZonedDateTime nextOccurrenceStartTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nextOccurrenceStartTimeEpochMillis), ZoneId.of(tz.getID()));
            final Builder builder = new Builder(name, type, typeCategory, calendarDefinitionName);

            builder.setAuxEventDataKey(auxEventDataKey);
            builder.setBusy(busy);
            builder.setDescription(description);
            builder.setEventGroupParentCalId(eventGroupParentCalId);
            // Occurrences must not inherit, or validate would reject them once
            // recurrenceParentCalId is set.
            builder.setInheritingExclusion(false);
            builder.setInheritingRecurrence(false);
            builder.setTriggers(triggers);
            builder.setRecurrenceParentCalId(calId);

            // All-day occurrences get only their date, to-dos only a start, and other events the
            // root's duration, so a 09:00 to 10:30 root gives occurrences ending 90 minutes after
            // each start.
            if (allDay) {
                builder.setAllDay(true, nextOccurrenceStartTime.toLocalDate());
            } else if (type == Type.TODO) {
                builder.setTimePeriod(new CalendarTimePeriod(nextOccurrenceStartTime, null));
            } else {
                builder.setTimePeriod(new CalendarTimePeriod(nextOccurrenceStartTime, nextOccurrenceStartTime.plus(timePeriod.getDuration())));
            }

            final CalendarEventDefinition nextOccurrence = builder.build();
            // Each save runs validation; a failure throws EVENT_SAVE_FAILED and ends the loop with
            // earlier occurrences already saved.
            nextOccurrence.saveAsUser(nwCtx);

            lastOccurrenceStartTime = nextOccurrenceStartTime;
            count++;
        }

        // When the sync limit is reached, a job is queued to continue after commit, and
        // lastBlowoutEndTime is set to the last occurrence saved rather than the window end.
        if (!nwCtx.isAsync() && count >= MAX_SYNC_RECURRENCES) {
            NwServerLogger.info(() -> String.format("The maximum number of recurrences (%d) were blown out for the event (nwId: %s). Kicking off a background job to finish blowing out recurrences.", MAX_SYNC_RECURRENCES, getNwId()));
            nwCtx.addListener(new NwContext.NwContextListener() {
                @Override
                public void afterCommit(@NonNull NwContext nwCtx) throws NwException {
                    // The follow-up job runs in an async system-user context for the same tenant
                    // and zone, with security checks skipped.
                    final NwContext sysNwCtx = NwSystemContext.getSysCtx();
                    final NwContext specialNwCtx = new NwUserContextBuilder(sysNwCtx.getUser())
                            .setTenant(nwCtx.getTenant())
                            .setZone(nwCtx.getZone())
                            .setAsyncType(true)
                            .setSkipAllSecurity(true)
                            .build();

                    // Queues the CalendaringBlowOutExecutor logic block with input schema
                    // CalendarDefinitions; only after the transaction commits, because of the
                    // afterCommit listener.
                    LogicBlockService.getService().queueAsync(specialNwCtx, new LogicBlockInputDefault.Builder()
                            .setInputRecordSchemaName("CalendarDefinitions").build(), new LogicBlockServiceOptions("CalendaringBlowOutExecutor"));
                }
            });

            lastBlowoutEndTime = lastOccurrenceStartTime;
        } else {
            // Otherwise the whole window is marked as covered.
            lastBlowoutEndTime = blowoutEnd;
        }
    }

    /**
     * Expands recurrences in the window from blowoutStartTime to blowoutStartTime plus
     * blowoutDuration, replacing any occurrences already stored there, and records how far
     * expansion got.
     */
    public void blowoutRecurrences(@NonNull NwContext nwCtx, @NonNull ZonedDateTime blowoutStartTime, @NonNull Duration blowoutDuration) throws NwException {
        Objects.requireNonNull(nwCtx, "A transaction context must be provided.");
        Objects.requireNonNull(blowoutStartTime, "The start time of the requested blowout must be specified.");
        Objects.requireNonNull(blowoutDuration, "The end time of the requested blowout must be specified.");

        if (!isBlowoutAllowed(nwCtx, blowoutDuration)) {
            return;
        }

        // Selects this event's own row for update, which serialises concurrent blowouts of the
        // same event.
        final NwDbQueryStatement queryToLock = new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_ENTRY)
                .setFieldTypeMap(BLOWOUT_LOCK_QUERY_FTM)
                .setFilterCriteria(new Document("nwId", getNwId()))
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .setForUpdate(true)
                .build();

        // The connection and lock results stay open until the end of the method, so the lock is
        // held through the delete, the generation and the final save.
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, TABLE_TYPE);
             NwDbQueryResultSet queryToLockResults = queryToLock.execute(conn)) {
            // No row means the event has not been stored under this nwId, so nothing can be
            // locked.
            if (!queryToLockResults.hasNext()) {
                throw new CalendaringException(CalendaringException.ErrorCode.FAILED_TO_LOCK, getNwId(), getCalId());
            }

            final ZonedDateTime thisStartTime;
            final TimeZone timeZone;

            // All-day events expand from the start of their date in UTC; timed events expand from
            // their zoned start in their own zone.
            if (allDay) {
                thisStartTime = CalendaringTimeUtilities.getStartOfDay(timePeriod.getLocalStartDate(), CalendaringTimeUtilities.UTC_TIME_ZONE);
                timeZone = TimeZone.getTimeZone(CalendaringTimeUtilities.UTC_TIME_ZONE);
            } else {
                thisStartTime = timePeriod.getStartTime();
                timeZone = TimeZone.getTimeZone(timePeriod.getLocalTimeZone());
            }

            // Sets merge own and inherited entries, so duplicates collapse as far as the entries'
            // equals and hashCode allow.
            final Set<CalendarEventDefinitionRecurrenceRule> rules = new HashSet<>();
            final Set<CalendarEventDefinitionExceptionDate> ruleExDates = new HashSet<>();

            if (recurrenceRules != null) {
                rules.addAll(recurrenceRules);
            }

            if (exceptionDates != null) {
                ruleExDates.addAll(exceptionDates);
            }

            // The group parent is loaded only when a flag asks for inherited data and a parent
            // calId exists.
            if ((inheritingRecurrence || inheritingExclusion) && !StringUtils.isEmpty(eventGroupParentCalId)) {
                final CalendarEventDefinition groupParent = loadAsUser(nwCtx, null, eventGroupParentCalId);

                if (inheritingRecurrence && groupParent.getRecurrenceRules() != null) {
                    rules.addAll(groupParent.getRecurrenceRules());
                }

                if (inheritingExclusion && groupParent.getExceptionDates() != null) {
                    ruleExDates.addAll(groupParent.getExceptionDates());
                }
            }

            // With no rules nothing is deleted, generated or saved; exception dates on their own
            // do not lead to a blowout.
            if (rules.isEmpty()) {
                return;
            }

            final RecurrenceSet ruleSet = generateRecurrenceSet(thisStartTime, timeZone, rules, ruleExDates);
            final ZonedDateTime blowoutEndTime = blowoutStartTime.plus(blowoutDuration);

            NwServerLogger.trace(() -> String.format("Blowing out recurrences of the Event (name = %s, nwId = %s, calId = %s) in the period between %s and %s...",
                    name, getNwId(), getCalId(), blowoutStartTime, blowoutEndTime));

            // Deleting first lets a repeated blowout over the same window replace occurrences
            // instead of duplicating them.
            deleteRecurrences(nwCtx, blowoutStartTime, blowoutDuration);
            generateRecurrences(nwCtx, ruleSet, timeZone, thisStartTime, blowoutStartTime, blowoutEndTime);

            // Saves the updated lastBlowoutEndTime through the locked connection; the
            // pre-serialization hook writes it in UTC.
            saveAsSystem(nwCtx, conn);
        }
    }

    public String getCalId() {
        return calId;
    }

    /**
     * Logs a warning only when a non-empty calId is replaced; the new value is assigned either
     * way.
     */
    public void setCalId(String calId) {
        if (!StringUtils.isEmpty(this.calId)) {
            NwServerLogger.warning(() -> String.format("A Calendar Event Definition's CalId is changing from `%s` to `%s`. This could potentially break references.", this.calId, calId));
        }

        this.calId = calId;
    }

    public String getName() {
        return name;
    }

    /**
     * Rejects null or empty names, like the Builder.
     */
    public void setName(@NonNull String name) {
        CalendaringDataUtilities.requireNonNullAndNonEmpty(name);

        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Type getType() {
        return type;
    }

    public CalendarEventDefinition.TypeCategory getTypeCategory() {
        return typeCategory;
    }

    public CalendarTimePeriod getTimePeriod() {
        return timePeriod;
    }

    public void setTimePeriod(@NonNull CalendarTimePeriod timePeriod) {
        Objects.requireNonNull(timePeriod);

        this.timePeriod = timePeriod;
    }

    public boolean isAllDay() {
        return allDay;
    }

    /**
     * Always replaces the period with a date-only one, like the Builder's setAllDay.
     */
    public void setAllDay(boolean allDay, @NonNull LocalDate date) {
        Objects.requireNonNull(date);

        this.allDay = allDay;

        this.timePeriod = new CalendarTimePeriod(date, null, null, null, null);
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public String getAuxEventDataKey() {
        return auxEventDataKey;
    }

    public void setAuxEventDataKey(String auxEventDataKey) {
        this.auxEventDataKey = auxEventDataKey;
    }

    public String getCalendarDefinitionName() {
        return calendarDefinitionName;
    }

    public void setCalendarDefinitionName(@NonNull String calendarDefinitionName) {
        CalendaringDataUtilities.requireNonNullAndNonEmpty(calendarDefinitionName);

        this.calendarDefinitionName = calendarDefinitionName;
    }

    public boolean isInheritingExclusion() {
        return inheritingExclusion;
    }

    public void setInheritingExclusion(boolean inheritingExclusion) {
        this.inheritingExclusion = inheritingExclusion;
    }

    public boolean isInheritingRecurrence() {
        return inheritingRecurrence;
    }

    public void setInheritingRecurrence(boolean inheritingRecurrence) {
        this.inheritingRecurrence = inheritingRecurrence;
    }

    public String getEventGroupParentCalId() {
        return eventGroupParentCalId;
    }

    public void setEventGroupParentCalId(String eventGroupParentCalId) {
        this.eventGroupParentCalId = eventGroupParentCalId;
    }

    public String getRecurrenceParentCalId() {
        return recurrenceParentCalId;
    }

    public void setRecurrenceParentCalId(String recurrenceParentCalId) {
        this.recurrenceParentCalId = recurrenceParentCalId;
    }

    /**
     * Returns a read-only view of the stored list, or null when none is set; later changes to the
     * backing list show through the view.
     */
    public List<CalendarTrigger> getTriggers() {
        return triggers == null ? null : Collections.unmodifiableList(triggers);
    }

    public void setTriggers(List<CalendarTrigger> triggers) {
        this.triggers = triggers;
    }

    public ZonedDateTime getReservedEventExpiration() {
        return reservedEventExpiration;
    }

    public void setReservedEventExpiration(ZonedDateTime reservedEventExpiration) {
        this.reservedEventExpiration = reservedEventExpiration;
    }

    /**
     * Read-only view, or null; blowoutRecurrences reads a group parent's rules through this
     * getter.
     */
    public List<CalendarEventDefinitionRecurrenceRule> getRecurrenceRules() {
        return recurrenceRules == null ? null : Collections.unmodifiableList(recurrenceRules);
    }

    public void setRecurrenceRules(List<CalendarEventDefinitionRecurrenceRule> recurrenceRules) {
        this.recurrenceRules = recurrenceRules;
    }

    public ZonedDateTime getLastBlowoutEndTime() {
        return lastBlowoutEndTime;
    }

    /**
     * Read-only view, or null, in the same way as getRecurrenceRules.
     */
    public List<CalendarEventDefinitionExceptionDate> getExceptionDates() {
        return exceptionDates == null ? null : Collections.unmodifiableList(exceptionDates);
    }

    public void setExceptionDates(List<CalendarEventDefinitionExceptionDate> exceptionDates) {
        this.exceptionDates = exceptionDates;
    }

    /**
     * Read-only view of the extended properties list.
     */
    public @NonNull List<CalendarEventDefinitionExtendedProperty> getExtendedProperties() {
        return Collections.unmodifiableList(extendedProperties);
    }

    /**
     * True only for a reserved event with an expiry that is at or before the current system time.
     */
    public boolean isStale() {
        return type == Type.RESERVED_EVENT && reservedEventExpiration != null && ZonedDateTime.now().compareTo(reservedEventExpiration) >= 0;
    }

    /**
     * True only for a root event that has its own rules or exception dates, or that belongs to a
     * group with either inherit flag on; with the default flags, any grouped root event qualifies.
     */
    public boolean hasRules() {
        boolean isRootEvent = StringUtils.isEmpty(recurrenceParentCalId);
        boolean hasLocalRecurrenceRules = recurrenceRules != null && !recurrenceRules.isEmpty();
        boolean hasLocalExclusionDates = exceptionDates != null && !exceptionDates.isEmpty();
        boolean hasLocalRules = hasLocalRecurrenceRules || hasLocalExclusionDates;
        boolean isInEventGroup = eventGroupParentCalId != null && !eventGroupParentCalId.isEmpty();
        boolean hasInheritedRules = isInEventGroup && (inheritingRecurrence || inheritingExclusion);
        boolean hasRules = hasLocalRules || hasInheritedRules;

        return isRootEvent && hasRules;
    }

    /**
     * Produces one timestamp per exception date in the collection's iteration order, resolving
     * each with the given default time and zone.
     */
    private static long[] buildExceptionTimestampsArray(Collection<CalendarEventDefinitionExceptionDate> dates, LocalTime defaultTime, TimeZone defaultTimeZone) {
        long[] exceptionTimestamps = new long[dates.size()];

        int i = 0;

        for (CalendarEventDefinitionExceptionDate date : dates) {
            exceptionTimestamps[i] = date.getTimestamp(defaultTime, defaultTimeZone.toZoneId());
            i++;
        }

        return exceptionTimestamps;
    }

    /**
     * Resets every raw column, including the required start date, which preEventSerialization sets
     * again right after this call.
     */
    private void clearNullableRawFields() {
        localStartDateRaw = null;
        localStartTimeRaw = null;
        localEndDateRaw = null;
        localEndTimeRaw = null;
        localTimeZoneRaw = null;
        calculatedZonedStartTimeRaw = null;
        calculatedZonedEndTimeRaw = null;
        reservedEventExpirationRaw = null;
        lastBlowoutEndTimeRaw = null;
    }
}
