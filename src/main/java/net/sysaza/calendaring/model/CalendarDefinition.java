package net.sysaza.calendaring.model;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sysaza.calendaring.exceptions.CalendaringException;
import net.sysaza.calendaring.exceptions.CalendaringRuntimeException;
import net.sysaza.calendaring.utilities.CalendarEventDefinitionQuery;
import net.sysaza.calendaring.utilities.CalendaringDataUtilities;
import net.sysaza.calendaring.utilities.CalendaringTimeUtilities;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.objects.NwLoadableTenantCoreAdminObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The definition of a Calendar.
 * <p>
 * A Calendar has a {@link #productFamily Product family}, a {@link #defaultTimeZone Default time zone},
 * and may be subscribed to other Calendars whose Calendar Events are taken into account when searching for times.
 * <p>
 * Each Calendar must have a unique {@link #name Calendar Name}.
 *
 * @see CalendarEventDefinition
 */
@NwDataEnabled(table = CalendarDefinition.TABLE_NAME, uniqueKey = CalendarDefinition.NAME_KEY)
public class CalendarDefinition extends NwLoadableTenantCoreAdminObject<CalendarDefinition> {
    /** The table containing Calendar Definitions. */
    public static final String TABLE_NAME = "CalendarDefinitions";

    /** The type of the table containing Calendar Definitions. */
    public static final BdmType TABLE_TYPE = BdmType.TENANTCOREADMIN;

    /** The table-type entry pair for the table containing Calendar Definitions. */
    public static final AbstractMap.Entry<String, BdmType> TABLE_ENTRY = new AbstractMap.SimpleImmutableEntry<>(TABLE_NAME, TABLE_TYPE);

    /** The unique-key name of the Calendar Name data item in the Calendar Definitions table. */
    public static final String NAME_KEY = "CalendarDefinitionName";

    /** The map from all Calendar data items to their field types. */
    public static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(CalendarDefinition.class);

    /** The product family associated with this Calendar. */
    @NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT, required = true)
    private String productFamily;

    /** The product module associated with this Calendar. */
    @NwDataField(key = "ProductModule", type = NwDataFieldType.TEXT)
    private String productModule;

    /** The unique name of this Calendar. */
    @NwDataField(key = "CalendarDefinitionName", type = NwDataFieldType.TEXT, required = true)
    private String name;

    /** A user-defined description of this Calendar. */
    @NwDataField(key = "CalendarDefinitionDescription", type = NwDataFieldType.TEXT)
    private String description;

    /** Whether or not Calendar Events associated with this Calendar can be edited after creation. */
    @NwDataField(key = "CalendarDefinitionReadOnly", type = NwDataFieldType.TRUEFALSE)
    private boolean readOnly;

    /** The string representation of the default time zone. */
    @NwDataField(key = "CalendarDefinitionDefaultTimeZone", type = NwDataFieldType.TEXT, required = true)
    private String defaultTimeZoneRaw;

    /** The ID of the default time zone as a ZoneId object. */
    private transient ZoneId defaultTimeZone;

    /** A user-defined specification for the Calendar. */
    @NwDataField(key = "Specification", type = NwDataFieldType.TEXTEDITOR)
    private String specification;

    /** A sub-table of {@link CalendarSubscription Calendar Subscriptions} to other Calendars. */
    @NwDataField(key = "CalendarDefinitionSubscribedCalendarsST", type = NwDataFieldType.SUBTABLE)
    private List<CalendarSubscription> subscribedCalendars = new ArrayList<>();

    /** The auxiliary table to attach to all Calendar Events associated with this Calendar. */
    @NwDataField(key = "CalendarDefinitionAuxEventDataTable", type = NwDataFieldType.TEXT)
    private String auxEventDataTable;

    /** The key data item from the Auxiliary Event Data Table corresponding to the Event ID. */
    @NwDataField(key = "CalendarDefinitionAuxEventDataTableKeyDataItem", type = NwDataFieldType.TEXT)
    private String auxEventDataTableKeyDI;

    /** The table associated with the owner(s) of the Calendar Events on this Calendar. */
    @NwDataField(key = "CalendarDefinitionOwnerObjectsTable", type = NwDataFieldType.TEXT)
    private String ownerObjectsTable;

    /** A sub-table of {@link CalendarTrigger Calendar Triggers} for all Trigger actions specified for this Calendar. */
    @NwDataField(key = "CalendarDefinitionTriggersST", type = NwDataFieldType.SUBTABLE)
    private List<CalendarTrigger> triggers = new ArrayList<>();

    /**
     * Rebuilds the transient ZoneId from the stored text after a load. Anything reading
     * getDefaultTimeZone() on a loaded definition depends on this running first. ZoneId.of throws
     * if the stored text is not a valid zone ID, so a bad stored value makes the load fail rather
     * than leaving a null zone.
     */
    @NwDataPostDeserialization
    private void postCalendarDeserialization() {
        defaultTimeZone = ZoneId.of(defaultTimeZoneRaw);
    }

    /**
     * Copies the ZoneId back into its persisted text form just before saving. Definitions made by
     * the Builder only set defaultTimeZone and never set defaultTimeZoneRaw, so this step is the
     * only thing that fills the required text field for them.
     */
    @NwDataPreSerialization
    private void preCalendarSerialization() {
        defaultTimeZoneRaw = defaultTimeZone.toString();
    }

    /** The possible algorithms that can be used when deriving the start and end times of events from a given {@link CalendarTimePeriod time period}. */
    public enum GetTimesAlgorithm {
        /** Get all busy {@link CalendarEventDefinition events} of the type {@link CalendarEventDefinition.Type#EVENT EVENT} or {@link CalendarEventDefinition.Type#RESERVED_EVENT RESERVED_EVENT}; compiling times when the Calendaring system cannot use this Calendar. */
        BUSY,

        /** Get any lengths of time for which this Calendar does not contain busy {@link CalendarEventDefinition events} of the type {@link CalendarEventDefinition.Type#EVENT EVENT} or {@link CalendarEventDefinition.Type#RESERVED_EVENT RESERVED_EVENT}; i.e., times available to the Calendaring system to use from this Calendar. */
        FREE,

        /** Get times that are explicitly {@link CalendarEventDefinition.Type#AVAILABLE_TIME available} in this Calendar. */
        AVAILABLE,

        /** Get times that are explicitly {@link CalendarEventDefinition.Type#UNAVAILABLE_TIME unavailable} in this Calendar. */
        UNAVAILABLE,
    }

    /**
     * The Builder used to create new Calendar Definitions.
     */
    public static class Builder {
        private String name;
        private String productFamily;
        private String productModule;
        private String description;
        private boolean readOnly;
        private ZoneId defaultTimeZone;
        private String specification;
        private List<CalendarSubscription> subscribedCalendars = new ArrayList<>();
        private String auxEventDataTable;
        private String auxEventDataTableKeyDI;
        private String ownerObjectsTable;
        private List<CalendarTrigger> triggers = new ArrayList<>();

        /**
         * Creates a new Builder with the minimum required parameters used in creating a new Calendar Definition.
         *
         * @param name             the {@link CalendarDefinition#getName() Calendar Name}.
         * @param productFamily    the {@link CalendarDefinition#getProductFamily() product family} for which this Calendar is used.
         * @param defaultTimeZone  the {@link CalendarDefinition#getDefaultTimeZone() default time zone} to use when no specific time zone is provided.
         */
        public Builder(@NonNull String name, @NonNull String productFamily, @NonNull ZoneId defaultTimeZone) {
            // Name and product family must be non-null and non-empty, and the zone non-null. These
            // three are the required values, so a Builder can never produce a definition missing
            // them.
            CalendaringDataUtilities.requireNonNullAndNonEmpty(name);
            CalendaringDataUtilities.requireNonNullAndNonEmpty(productFamily);
            Objects.requireNonNull(defaultTimeZone);

            this.name = name;
            this.productFamily = productFamily;
            this.defaultTimeZone = defaultTimeZone;
        }

        /**
         * Sets the {@link #productModule Product Module}.
         *
         * @param productModule  the Product Module for this Calendar Definition.
         *
         * @return this Builder, with the new Product Module.
         */
        public Builder setProductModule(String productModule) {
            this.productModule = productModule;
            return this;
        }

        /**
         * Sets the {@link #description Description} of this Calendar Definition.
         *
         * @param description  the new description of this Calendar Definition.
         *
         * @return this Builder, with the new description.
         */
        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Sets whether or not the Calendar Events associated with this Calendar will be {@link #readOnly Read-Only}.
         *
         * @param readOnly  whether or not the Calendar Events associated with this Calendar Definition will be read-only.
         *
         * @return this Builder, with the new Read-Only setting.
         */
        public Builder setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
            return this;
        }

        /**
         * Sets {@link #specification Specification} for this Calendar Definition.
         *
         * @param specification  the new specification for this Calendar Definition.
         *
         * @return this Builder, with the new specification.
         */
        public Builder setSpecification(String specification) {
            this.specification = specification;
            return this;
        }

        /**
         * Sets a list of other Calendars to which this new Calendar will be {@link #subscribedCalendars subscribed}.
         *
         * @param subscribedCalendars  a list of other Calendars to which this Calendar Definition will be subscribed.
         *
         * @return this Builder, with the new list of subscribed Calendars.
         */
        public Builder setSubscribedCalendars(List<CalendarSubscription> subscribedCalendars) {
            this.subscribedCalendars = subscribedCalendars;
            return this;
        }

        /**
         * Sets {@link #auxEventDataTable auxiliary Calendar Event data table}.
         *
         * @param auxEventDataTable  the name of the table that will be used to hold extra auxiliary data related to Calendar Events.
         *
         * @return this Builder, with the new auxiliary Calendar Event data table.
         */
        public Builder setAuxEventDataTable(String auxEventDataTable) {
            this.auxEventDataTable = auxEventDataTable;
            return this;
        }

        /**
         * Sets the {@link #auxEventDataTableKeyDI key field in the Auxiliary Calendar Event Data Table} which corresponds to the event ID.
         *
         * @param auxEventDataTableKeyDI  the key data item in the {@link CalendarDefinition#getAuxEventDataTable() auxiliary Calendar Event data table}.
         *
         * @return this Builder, with the new Auxiliary Calendar Event Data Table key data item.
         */
        public Builder setAuxEventDataTableKeyDI(String auxEventDataTableKeyDI) {
            this.auxEventDataTableKeyDI = auxEventDataTableKeyDI;
            return this;
        }

        /**
         * Sets the {@link #ownerObjectsTable table holding information about the owners of the Calendar Events} associated with this new Calendar Definition.
         *
         * @param ownerObjectsTable  the table that will be used to hold information about the owner(s) of Calendar Events associated with this new Calendar Definition.
         *
         * @return this Builder, with the new Owner Objects Table.
         */
        public Builder setOwnerObjectsTable(String ownerObjectsTable) {
            this.ownerObjectsTable = ownerObjectsTable;
            return this;
        }

        /**
         * Sets the list of {@link #triggers Calendar Triggers} to be executed whenever Calendar Events associated with this Calendar Definition are created or modified.
         *
         * @param triggers  a list of actions to execute whenever Calendar Events are created or modified on this Calendar.
         *
         * @return this Builder, with the new list of Calendar Triggers.
         */
        public Builder setTriggers(List<CalendarTrigger> triggers) {
            this.triggers = triggers;
            return this;
        }

        /**
         * Creates a new Calendar Definition from the parameters specified in this Builder.
         *
         * @return a newly created Calendar Definition; note that this Calendar must be saved manually (via {@link CalendarDefinition#saveAsUser(NwContext)}).
         */
        public CalendarDefinition build() {
            CalendarDefinition calendarDefinition = new CalendarDefinition();
            calendarDefinition.name = this.name;
            calendarDefinition.productFamily = this.productFamily;
            calendarDefinition.productModule = this.productModule;
            calendarDefinition.description = this.description;
            calendarDefinition.readOnly = this.readOnly;
            calendarDefinition.defaultTimeZone = this.defaultTimeZone;
            calendarDefinition.specification = this.specification;
            // The lists are handed over by reference, not copied. Later changes to a list passed
            // to the Builder show up in the built definition, and the reverse is also true.
            calendarDefinition.subscribedCalendars = this.subscribedCalendars;
            calendarDefinition.auxEventDataTable = this.auxEventDataTable;
            calendarDefinition.auxEventDataTableKeyDI = this.auxEventDataTableKeyDI;
            calendarDefinition.ownerObjectsTable = this.ownerObjectsTable;
            calendarDefinition.triggers = this.triggers;
            return calendarDefinition;
        }

        /**
         * Gets the {@link #name Calendar Name} used in this Builder.
         *
         * @return the calendar name provided to this Builder.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * Loads an existing Calendar Definition from the Calendar Definitions table.
     *
     * @param nwCtx   a {@link NwContext}.
     * @param nwId    the Nextworld ID of the Calendar Definition. If specified, the {@code calendarName} parameter is ignored.
     * @param calendarName  the unique name of the Calendar Definition. If {@code nwId} is specified, this parameter is ignored.
     *
     * @return the specified Calendar.
     *
     * @throws CalendaringRuntimeException  if a problem occurs when trying to load the Calendar Definition.
     */
    public static CalendarDefinition load(@NonNull NwContext nwCtx, String nwId, String calendarName) {
        try {
            if (StringUtils.isEmpty(nwId)) {
                // An empty or null nwId selects the lookup by the unique Calendar Name. A
                // non-empty nwId always wins, and calendarName is then never read.
                return loadAsSystemMetadataViaName(CalendarDefinition.class, nwCtx, calendarName);
            } else {
                return loadAsSystemMetadataViaNwId(CalendarDefinition.class, nwCtx, nwId);
            }
        } catch (NwException e) {
            // Wraps the checked NwException in the unchecked Calendaring exception, so callers
            // such as createCalendarNamesList can load calendars without declaring NwException.
            throw new CalendaringRuntimeException(e, CalendaringRuntimeException.ErrorCode.CALENDAR_LOAD_FAILED);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String saveAsUser(@NonNull NwContext nwCtx) {
        try {
            return super.saveAsUser(nwCtx);
        } catch (NwException e) {
            // Converts a save failure into an unchecked exception with the save error code. The
            // overriding signature therefore declares no checked exception.
            throw new CalendaringRuntimeException(e, CalendaringRuntimeException.ErrorCode.CALENDAR_SAVE_FAILED);
        }
    }

    /**
     * Derive the start and end {@link ZonedDateTime ZonedDateTimes} from a search {@link CalendarTimePeriod time period}.
     * <p>
     * The specified {@link GetTimesAlgorithm algorithm} decides which Calendar Events are included in the resulting list of time periods.
     * By default, the resulting time period collection will be sorted in ascending order.
     * In order to receive the collection in descending order, the {@code searchBackwards} flag may be set.
     * <p>
     * The combination of a {@link GetTimesAlgorithm#BUSY BUSY} result with the {@code searchBackwards} flag set can be used to mimic finding the last busy event prior to a specific date.
     * Using the {@link GetTimesAlgorithm#FREE FREE} result with the {@code searchBackwards} flag set can be used to mimic finding the next free slot after a specific date.
     *
     * @param nwCtx                       the {@link NwContext}.
     * @param algorithm                   the {@link GetTimesAlgorithm algorithm} to use.
     * @param timePeriod                  the {@link CalendarTimePeriod time period} in which to search for events.
     * @param includeSubscriptions        whether or not to include Calendars subscribed to by this Calendar and by any extra Calendars.
     * @param extraCalendars              any other {@link CalendarSubscription Calendar subscriptions} to include; specifying this parameter and not specifying {@code includeSubscriptions} will not include subscripted Calendars.
     * @param timeZone                    the {@link ZoneId time zone} to use for the search; if {@code null}, then the context default time zone will be used.
     * @param searchBackwards             if {@code true}, then search dates will be searched from the end date to the start date; otherwise, they will be searched from the start date to the end date.
     *
     * @return a list containing start and end {@link ZonedDateTime ZonedDateTimes} for the found Calendar Events;
     * empty if the search period has no duration.
     *
     * @throws NwException  if a problem occurs when finding the requested Calendar Event dates.
     */
    public List<CalendarTimePeriod> getTimes(@NonNull NwContext nwCtx, @NonNull GetTimesAlgorithm algorithm, @NonNull CalendarTimePeriod timePeriod, boolean includeSubscriptions, Collection<CalendarSubscription> extraCalendars, ZoneId timeZone, boolean searchBackwards) throws NwException {
        Objects.requireNonNull(nwCtx);
        Objects.requireNonNull(algorithm);
        Objects.requireNonNull(timePeriod);
        CalendaringTimeUtilities.isSearchTimePeriodValid(timePeriod);

        // A zero-length search period returns an empty list before the time zone is resolved or
        // any query runs, so the algorithm is never invoked for it.
        if (!CalendaringTimeUtilities.isDurationValid(timePeriod.getDuration())) {
            NwServerLogger.trace(() -> String.format("A 0-duration search period was provided to a Calendaring \"Get Times\" call. An empty result set will be returned. (algorithm: %s, calendar: %s, timePeriod: %s", algorithm, name, timePeriod));
            return Collections.emptyList();
        }

        // A null time zone falls back to the tenant zone from the context. The private get*Times
        // methods always receive a resolved zone.
        if (timeZone == null) {
            timeZone = CalendaringTimeUtilities.getTenantTimeZoneFromContext(nwCtx);
        }

        switch (algorithm) {
            case BUSY:
                return getBusyTimes(nwCtx, timePeriod, includeSubscriptions, extraCalendars, timeZone, searchBackwards);
            case FREE:
                return getFreeTimes(nwCtx, timePeriod, includeSubscriptions, extraCalendars, timeZone, searchBackwards);
            case AVAILABLE:
                return getAvailableTimes(nwCtx, timePeriod, includeSubscriptions, extraCalendars, timeZone, searchBackwards);
            case UNAVAILABLE:
                return getUnavailableTimes(nwCtx, timePeriod, includeSubscriptions, extraCalendars, timeZone, searchBackwards);
            default:
                // Only reached if a new algorithm is added to the enum without a matching case
                // here.
                throw new CalendaringException(CalendaringException.ErrorCode.UNKNOWN_GET_TIMES);
        }
    }

    private List<CalendarTimePeriod> getBusyTimes(
        @NonNull NwContext nwCtx,
        @NonNull CalendarTimePeriod timePeriod,
        boolean includeSubscriptions,
        Collection<CalendarSubscription> extraCalendars,
        ZoneId timeZone,
        boolean searchBackwards
    ) throws NwException {
        // Only EVENT and RESERVED_EVENT types that are also flagged busy count as busy. Reserved
        // Events saved by findFreeSlot therefore block later searches until they expire.
        List<CalendarEventDefinition.Type> typesToInclude = Arrays.asList(CalendarEventDefinition.Type.EVENT, CalendarEventDefinition.Type.RESERVED_EVENT);
        List<String> calendarsToInclude = createCalendarNamesList(nwCtx, extraCalendars, includeSubscriptions);

        CalendarEventDefinitionQuery query = new CalendarEventDefinitionQuery()
            .setCalendarNamesFilter(calendarsToInclude)
            .setTimePeriodFilter(timePeriod)
            .setEventTypesFilter(typesToInclude)
            .setEventIsBusyFilter(true);

        List<CalendarEventDefinition> events = query.fetch(nwCtx);
        List<CalendarTimePeriod> busyTimes = CalendaringTimeUtilities
            .aggregateEventsIntoTimePeriods(events, timePeriod, timeZone);

        // The aggregated list is copied before it may be reversed in place, so the utility's own
        // list is never modified.
        List<CalendarTimePeriod> results = new ArrayList<>(busyTimes);

        if (searchBackwards) {
            Collections.reverse(results);
        }

        // The result is unmodifiable. Callers that need to sort or reorder it must copy it first,
        // as findFreeSlot does.
        return Collections.unmodifiableList(results);
    }

    private List<CalendarTimePeriod> getFreeTimes(
        @NonNull NwContext nwContext,
        @NonNull CalendarTimePeriod timePeriod,
        boolean includeSubscriptions,
        Collection<CalendarSubscription> extraCalendars,
        ZoneId timeZone,
        boolean searchBackwards
    ) throws NwException {
        // Get a list of Busy Time periods.
        List<CalendarTimePeriod> busyTimePeriods = getBusyTimes(nwContext, timePeriod, includeSubscriptions, extraCalendars, timeZone, false);

        List<CalendarTimePeriod> freeTimePeriods = new ArrayList<>();

        // With no busy periods the whole search period is one free period. The inversion is then
        // skipped entirely.
        if (busyTimePeriods.isEmpty()) {
            freeTimePeriods.add(timePeriod);
        } else {
            // Invert the Busy times to get Free times.
            for (CalendarTimePeriod freeTimePeriod : CalendaringTimeUtilities.invertTimePeriods(busyTimePeriods, timePeriod)) {
                ZonedDateTime freeTimePeriodStartTime = freeTimePeriod.getStartTime();
                ZonedDateTime freeTimePeriodEndTime = freeTimePeriod.getEndTime();

                // Keeps only gaps that overlap the search period, then clips them to its bounds.
                // For example, with a search of 09:00–17:00 and a gap of 08:00–10:00, the gap
                // becomes 09:00–10:00. A gap that ends exactly at 09:00 is dropped, because both
                // comparisons are strict.
                if (CalendaringTimeUtilities.safeCompareZonedDateTimes(freeTimePeriod.getEndTime(), timePeriod.getStartTime()) > 0
                    && CalendaringTimeUtilities.safeCompareZonedDateTimes(freeTimePeriod.getStartTime(), timePeriod.getEndTime()) < 0) {

                    if (CalendaringTimeUtilities.safeCompareZonedDateTimes(freeTimePeriod.getStartTime(), timePeriod.getStartTime()) < 0) {
                        freeTimePeriodStartTime = timePeriod.getStartTime();
                    }
                    if (CalendaringTimeUtilities.safeCompareZonedDateTimes(freeTimePeriod.getEndTime(), timePeriod.getEndTime()) > 0) {
                        freeTimePeriodEndTime = timePeriod.getEndTime();
                    }

                    freeTimePeriods.add(new CalendarTimePeriod(freeTimePeriodStartTime, freeTimePeriodEndTime));
                }
            }
        }

        // Unlike the other get*Times methods, this list is returned as-is rather than wrapped as
        // unmodifiable.
        List<CalendarTimePeriod> results = new ArrayList<>(freeTimePeriods);

        if (searchBackwards) {
            Collections.reverse(results);
        }

        return results;
    }

    private List<CalendarTimePeriod> getAvailableTimes(
        @NonNull NwContext nwCtx,
        @NonNull CalendarTimePeriod timePeriod,
        boolean includeSubscriptions,
        Collection<CalendarSubscription> extraCalendars,
        ZoneId timeZone,
        boolean searchBackwards
    ) throws NwException {
        // Gather all Available Time events within this time period.
        List<CalendarEventDefinition.Type> typesToInclude = Collections.singletonList(CalendarEventDefinition.Type.AVAILABLE_TIME);
        List<String> calendarsToInclude = createCalendarNamesList(nwCtx, extraCalendars, includeSubscriptions);

        List<CalendarEventDefinition> events = new CalendarEventDefinitionQuery()
            .setCalendarNamesFilter(calendarsToInclude)
            .setTimePeriodFilter(timePeriod)
            .setEventTypesFilter(typesToInclude)
            .fetch(nwCtx);

        // Make time period entries for these events.
        List<CalendarTimePeriod> availableTimes = CalendaringTimeUtilities.aggregateEventsIntoTimePeriods(events, timePeriod, timeZone);

        List<CalendarTimePeriod> results = new ArrayList<>(availableTimes);

        if (searchBackwards) {
            Collections.reverse(results);
        }

        return Collections.unmodifiableList(results);
    }

    private List<CalendarTimePeriod> getUnavailableTimes(
        @NonNull NwContext nwCtx,
        @NonNull CalendarTimePeriod timePeriod,
        boolean includeSubscriptions,
        Collection<CalendarSubscription> extraCalendars,
        ZoneId timeZone,
        boolean searchBackwards
    ) throws NwException {
        // Gather all Unavailable Time events within this time period.
        List<CalendarEventDefinition.Type> typesToInclude = Collections.singletonList(CalendarEventDefinition.Type.UNAVAILABLE_TIME);
        List<String> calendarsToInclude = createCalendarNamesList(nwCtx, extraCalendars, includeSubscriptions);

        List<CalendarEventDefinition> events = new CalendarEventDefinitionQuery()
            .setCalendarNamesFilter(calendarsToInclude)
            .setTimePeriodFilter(timePeriod)
            .setEventTypesFilter(typesToInclude)
            .fetch(nwCtx);

        // Make time period entries for these events.
        List<CalendarTimePeriod> unavailableTimes = CalendaringTimeUtilities.aggregateEventsIntoTimePeriods(events, timePeriod, timeZone);

        List<CalendarTimePeriod> results = new ArrayList<>(unavailableTimes);

        if (searchBackwards) {
            Collections.reverse(results);
        }

        return Collections.unmodifiableList(results);
    }

    /**
     * Find a free slot on this Calendar.
     * <p>
     * This method can be used by calling program logic to find a free slot for scheduling while "reserving" the found time.
     * When {@code reservedEventLifetimeNanos} is
     * greater than zero, the search slot will be saved as a busy Reserved Event on the Calendar.
     *
     * @param nwContext                   the {@link NwContext}.
     * @param timePeriod                  the {@link CalendarTimePeriod time period} in which to search for free time.
     * @param requiredDuration            how long the free zone must be in order to be found.
     * @param includeSubscriptions        whether or not to include Calendars subscribed to by this Calendar and by any extra Calendars.
     * @param extraCalendarsToCheck       any other {@link CalendarSubscription Calendar subscriptions} to include; specifying this parameter and not specifying {@code includeSubscriptions} will not include subscripted Calendars.
     * @param timeZone                    the {@link ZoneId time zone} to use for the search.
     * @param reservedEventLifetimeNanos  how long (in nanoseconds) to make the found time slot as "Busy" (to reserve it). Passing a value of 0 will not reserve anything, a number greater than 0 will reserve the time for that many nanoseconds, and {@code null} will reserve the time for ten seconds.
     * @param searchBackwards             if {@code true}, calendar dates will be searched from {@code timePeriod.getEndTime()} to {@code timePeriod.getStartTime()}; otherwise, they will be searched from {@code timePeriod.getStartTime()} to {@code timePeriod.getEndTime()}.
     * @param durationIsMinimum           if {@code true}, then any available time period that is longer than {@code requiredDuration} is acceptable. When {@code false}, then the found time period will be exactly what was specified in {@code requiredDuration}, taken from the end of the free period when {@code searchBackwards} is {@code true} and from its beginning otherwise.
     *
     * @return a {@link CalendarTimePeriod time period} containing the found (and possibly reserved) slot, or {@code null} if no slots were found.
     *
     * @throws NwException  if there is a problem while searching this Calendar for a free slot.
     */
    public CalendarTimePeriod findFreeSlot(
        @NonNull NwContext nwContext,
        @NonNull CalendarTimePeriod timePeriod,
        @NonNull Duration requiredDuration,
        boolean includeSubscriptions,
        List<CalendarSubscription> extraCalendarsToCheck,
        ZoneId timeZone,
        Long reservedEventLifetimeNanos,
        boolean searchBackwards,
        boolean durationIsMinimum
    ) throws NwException {
        // Ensure that we have valid time period parameters.
        Objects.requireNonNull(nwContext);
        Objects.requireNonNull(timePeriod);
        Objects.requireNonNull(requiredDuration);
        CalendaringTimeUtilities.isSearchTimePeriodValid(timePeriod);

        // Get a list of all free times, sorted in ascending order by start time.
        List<CalendarTimePeriod> freeTimePeriods = new ArrayList<>(getFreeTimes(nwContext, timePeriod, includeSubscriptions, extraCalendarsToCheck, timeZone, false));
        // Sorts by start time so that, after an optional reverse, the loop tries the earliest
        // period first going forwards and the latest period first going backwards.
        freeTimePeriods.sort(Comparator.comparing(CalendarTimePeriod::getStartTime));

        // When searching backwards, check the latest free periods first.
        if (searchBackwards) {
            Collections.reverse(freeTimePeriods);
        }

        // Find the first period inside of there that is valid.
        CalendarTimePeriod foundTimePeriod = null;

        for (CalendarTimePeriod freeTimePeriod : freeTimePeriods) {
            // Free periods shorter than the required duration are skipped. A period of exactly the
            // required length is accepted.
            if (freeTimePeriod.getDuration().compareTo(requiredDuration) < 0) {
                continue;
            }

            ZonedDateTime startTime;
            ZonedDateTime endTime;

            // Determine the actual start and end times of the found period. Depending on searchBackwards and durationIsMinimum, the end of the resulting period may line up directly with the end of the free time period.
            if (durationIsMinimum) {
                // With durationIsMinimum the whole free period is returned, so the result may be
                // longer than requiredDuration.
                startTime = freeTimePeriod.getStartTime();
                endTime = freeTimePeriod.getEndTime();
            } else if (searchBackwards) {
                // Backwards searches take the slot from the end of the free period. For example,
                // with a free period of 09:00–12:00 and one hour required, the result is
                // 11:00–12:00. Forwards searches would give 09:00–10:00.
                startTime = freeTimePeriod.getEndTime().minus(requiredDuration);
                endTime = freeTimePeriod.getEndTime();
            } else {
                startTime = freeTimePeriod.getStartTime();
                endTime = freeTimePeriod.getStartTime().plus(requiredDuration);
            }

            // We've found a valid time period.
            foundTimePeriod = new CalendarTimePeriod(startTime, endTime);
            // The first qualifying period in search order is used, and later ones are never
            // examined.
            break;
        }

        // If we actually found something, lets reserve the time with a Reserved Event.
        // A null lifetime falls back to ten seconds; a lifetime of 0 or less reserves nothing.
        if (foundTimePeriod != null) {
            if (reservedEventLifetimeNanos == null) {
                // 10,000,000,000 ns is ten seconds, the default reservation lifetime when none is
                // given.
                reservedEventLifetimeNanos = 10000000000L;
            }

            // Zero or negative lifetimes leave the slot unreserved, but the found period is still
            // returned.
            if (reservedEventLifetimeNanos > 0) {
                // Expiry is measured from the current time, not from the slot's own start or end,
                // so the reservation can lapse long before the slot begins.
                ZonedDateTime reservedEventExpiration = ZonedDateTime.now().plusNanos(reservedEventLifetimeNanos);
                // The reservation is a busy RESERVED_EVENT on this calendar, which is exactly what
                // getBusyTimes counts. A second search within the lifetime therefore skips this
                // slot.
                CalendarEventDefinition calendarEventDefinition = new CalendarEventDefinition.Builder("Find Free Slot Reservation", CalendarEventDefinition.Type.RESERVED_EVENT, CalendarEventDefinition.TypeCategory.SYSTEM, name)
                    .setTimePeriod(foundTimePeriod)
                    .setReservedEventExpiration(reservedEventExpiration)
                    .build();

                // Saving happens before returning. If the save throws, the caller gets the
                // exception and no period.
                calendarEventDefinition.saveAsUser(nwContext);
            }
        }

        return foundTimePeriod;
    }

    /**
     * Convenience overload that maps the boolean onto the lifetime parameter.
     */
    public CalendarTimePeriod findFreeSlot(
        @NonNull NwContext nwContext,
        @NonNull CalendarTimePeriod timePeriod,
        @NonNull Duration requiredDuration,
        boolean includeSubscriptions,
        List<CalendarSubscription> extraCalendarsToCheck,
        ZoneId timeZoneOfAllDayEvents,
        boolean doNotReserve,
        boolean searchBackwards,
        boolean durationIsMinimum
    ) throws NwException {
        // doNotReserve becomes 0, meaning no reservation. Otherwise it passes null, which the main
        // overload turns into the ten-second default.
        return findFreeSlot(nwContext, timePeriod, requiredDuration, includeSubscriptions, extraCalendarsToCheck, timeZoneOfAllDayEvents, doNotReserve ? 0L : null, searchBackwards, durationIsMinimum);
    }

    /**
     * Find the first date matching the specified criteria that is not excluded.
     * <p>
     * This method can be used to quickly find a free date on this Calendar or any of its subscribed Calendars, in the range provided.
     * <p>
     * A date will be considered a match only if there are also no failing calendar event results found for any of the passed {@code excludedDateEventCriterias}.
     *
     * @param nwCtx                        the {@link NwContext}.
     * @param startDate                    the first date to search (inclusive).
     * @param endDate                      the last date to search (inclusive).
     * @param includeSubscriptions         whether or not to include Calendars subscribed to by this Calendar and by any extra Calendars.
     * @param extraCalendarsToCheck        any other {@link CalendarSubscription Calendar subscriptions} to include; specifying this parameter and not specifying {@code includeSubscriptions} will not include subscripted Calendars.
     * @param timeZone                     the {@link ZoneId time zone} to use for the search; must be provided.
     * @param searchBackwards              if {@code true}, calendar dates will be searched from {@code endDate} to {@code startDate}; otherwise, they will be searched from {@code startDate} to {@code endDate}.
     * @param excludedDays                 if any given match date fall on one of these days, the calendar event for that date will be treated as a failing result.
     * @param excludedDates                if any given match date is one of these dates, the calendar event for that date will be treated as a failing result.
     * @param excludedDateEventCriterias   custom criteria to query calendar events with. If this list is specified, any date that has at least one event matching any of the filters in the list will be treated as a failing result.
     * @param excludeDatesWithAnyBusyEvents if {@code true}, all dates with any event marked as "Busy" will be considered as a failing result.
     * @param leadDays                     the number of matching dates to pass over in search order; the last of them is returned. A value of 1 or less returns the first matching date.
     *
     * @return a {@link CalendarTimePeriod time period} representing the entire found date, from the start of the day to the start of the following day, or {@code null} if no search date was found.
     */
    public @Nullable CalendarTimePeriod findDate(
        @NonNull NwContext nwCtx, @NonNull LocalDate startDate,
        @NonNull LocalDate endDate,
        boolean includeSubscriptions,
        @Nullable List<CalendarSubscription> extraCalendarsToCheck,
        @NonNull ZoneId timeZone,
        boolean searchBackwards,
        @Nullable Collection<DayOfWeek> excludedDays,
        @Nullable Collection<LocalDate> excludedDates,
        @Nullable Collection<ExcludedDateEventCriteria> excludedDateEventCriterias,
        boolean excludeDatesWithAnyBusyEvents,
        int leadDays
    ) {
        // All four values are required. The exclusion collections and extra calendars may be null.
        NwDebugUtils.requireNonEmpty(nwCtx, "A context must be provided.");
        NwDebugUtils.requireNonEmpty(startDate, "A start date must be provided.");
        NwDebugUtils.requireNonEmpty(endDate, "An end date must be provided.");
        NwDebugUtils.requireNonEmpty(timeZone, "A time zone must be provided.");

        // Create the direction-related methods.
        LocalDate searchStartDate = searchBackwards ? endDate : startDate;
        // Direction is chosen once here so the loop body stays the same. Backwards runs from
        // endDate down to startDate, forwards from startDate up to endDate, and both ends are
        // inclusive. If startDate is after endDate, the loop runs zero times and null is returned.
        Function<LocalDate, Boolean> shouldStopSearching = nextSearchDate -> searchBackwards ? nextSearchDate.isBefore(startDate) : nextSearchDate.isAfter(endDate);
        Function<LocalDate, LocalDate> calculateNextSearchDate = currentSearchDate -> searchBackwards ? currentSearchDate.minusDays(1) : currentSearchDate.plusDays(1);

        // The calendar name list is built once, outside the loop. With includeSubscriptions, it
        // may load each extra calendar, so repeating it per date would repeat those loads.
        List<String> searchCalendars = createCalendarNamesList(nwCtx, extraCalendarsToCheck, includeSubscriptions);

        // Counts the matching dates found so far, including the current one; a match is returned once this reaches leadDays.
        int leadDaysCounter = 1;

        // Perform the search.
        for (LocalDate searchDate = searchStartDate; !shouldStopSearching.apply(searchDate); searchDate = calculateNextSearchDate.apply(searchDate)) {
            // Each date covers midnight to the next midnight in the given zone. LocalTime.MIN is
            // 00:00, so the period spans the whole local day.
            CalendarTimePeriod searchPeriod = new CalendarTimePeriod(searchDate, LocalTime.MIN, searchDate.plusDays(1), LocalTime.MIN, timeZone);
            boolean excluded;

            // Day-of-week and explicit-date exclusions are checked before any query. A date
            // excluded this way never triggers a fetch.
            if (excludedDays != null && excludedDays.contains(searchDate.getDayOfWeek())) {
                excluded = true;
            } else if (excludedDates != null && excludedDates.contains(searchDate)) {
                excluded = true;
            } else {
                // This query has no event-type or busy filter. Every event on the searched
                // calendars for that day is examined by shouldExcludeDateWithEvent.
                CalendarEventDefinitionQuery query = new CalendarEventDefinitionQuery()
                    .setTimePeriodFilter(searchPeriod)
                    .setCalendarNamesFilter(searchCalendars);

                List<CalendarEventDefinition> events = query.fetch(nwCtx);
                excluded = false;

                // One matching event is enough to exclude the date, so the loop stops at the first
                // match.
                for (CalendarEventDefinition event : events) {
                    if (shouldExcludeDateWithEvent(event, excludedDateEventCriterias, excludeDatesWithAnyBusyEvents)) {
                        excluded = true;
                        break;
                    }
                }
            }

            // We've found a free date. Either return it right away, or start the process of searching for more free dates.
            if (!excluded) {
                // The counter starts at 1, so leadDays of 1 or less returns the first matching
                // date. For example, leadDays 3 returns the third matching date in search order.
                // Excluded dates never advance the counter.
                if (leadDaysCounter >= leadDays) {
                    return searchPeriod;
                } else {
                    leadDaysCounter++;
                }
            }
        }

        // Reached when the range is exhausted, or when fewer than leadDays matching dates exist in
        // it.
        return null;
    }

    /**
     * A date is excluded if the event is busy and busy exclusion is on, or if the event matches
     * any one of the given criteria. With a null criteria collection and busy exclusion off, no
     * event excludes a date.
     */
    private static boolean shouldExcludeDateWithEvent(@NonNull CalendarEventDefinition event, @Nullable Collection<ExcludedDateEventCriteria> excludedDateEventCriterias, boolean excludeDatesWithAnyBusyEvents) {
        // When busy exclusion is on, the busy check comes first, and a busy event excludes without
        // consulting the criteria.
        if (excludeDatesWithAnyBusyEvents && event.isBusy()) {
            // We don't care if there any other events on this date. If it is definitely going to be excluded due to a busy event, then we can return immediately.
            return true;
        } else if (excludedDateEventCriterias != null) {
            for (ExcludedDateEventCriteria excludedDateEventCriteria : excludedDateEventCriterias) {
                if (excludedDateEventCriteria.checkForMatch(event)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds the names of the calendars to query. This calendar always comes first, then the extra
     * calendars. With includeSubscriptions, it adds this calendar's direct subscriptions and the
     * direct subscriptions of each extra calendar. Subscriptions of subscriptions are not
     * followed. Names are not de-duplicated, so a calendar can appear more than once.
     */
    private @NonNull List<String> createCalendarNamesList(
        @NonNull NwContext nwCtx,
        @Nullable Collection<CalendarSubscription> extraCalendars,
        boolean includeSubscriptions
    ) {
        List<String> calendars = new ArrayList<>();

        calendars.add(name);

        // Extra calendars are added even when includeSubscriptions is false. The flag only
        // controls whether their subscriptions and this calendar's subscriptions are added.
        if (extraCalendars != null) {
            calendars.addAll(extraCalendars.stream()
                .map(CalendarSubscription::getCalendarName)
                .collect(Collectors.toList()));
        }

        if (includeSubscriptions) {
            calendars.addAll(subscribedCalendars.stream()
                .map(CalendarSubscription::getCalendarName)
                .collect(Collectors.toList()));
            if (extraCalendars != null) {
                for (CalendarSubscription extraCalendar : extraCalendars) {
                    // Each extra calendar is loaded by name on every call. A missing or unloadable
                    // calendar throws CalendaringRuntimeException out of the search.
                    CalendarDefinition calendar = CalendarDefinition.load(nwCtx, null, extraCalendar.getCalendarName());

                    calendars.addAll(calendar.getSubscribedCalendars().stream()
                        .map(CalendarSubscription::getCalendarName)
                        .collect(Collectors.toList()));
                }
            }
        }

        // The returned list is unmodifiable and is shared as a filter across the queries in a
        // single search.
        return Collections.unmodifiableList(calendars);
    }

    /**
     * Gets the unique name of this Calendar Definition.
     *
     * @return the name of this Calendar Definition.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the {@link #productFamily Product Family} for this Calendar Definition.
     *
     * @return the product family of this Calendar Definition.
     */
    public String getProductFamily() {
        return productFamily;
    }

    /**
     * Sets the {@link #productFamily Product Family} for this Calendar Definition.
     *
     * @param productFamily  the new product family of this Calendar Definition; must not be {@code null} or empty.
     */
    public void setProductFamily(@NonNull String productFamily) {
        // Keeps the same non-null, non-empty rule the Builder enforces for this required field.
        CalendaringDataUtilities.requireNonNullAndNonEmpty(productFamily);

        this.productFamily = productFamily;
    }

    /**
     * Gets the {@link #productModule Product Module} for this Calendar Definition.
     *
     * @return the product module of this Calendar Definition.
     */
    public String getProductModule() {
        return productModule;
    }

    /**
     * Sets the {@link #productModule Product Module} for this Calendar Definition.
     *
     * @param productModule  the new product module of this Calendar Definition.
     */
    public void setProductModule(String productModule) {
        this.productModule = productModule;
    }

    /**
     * Gets the {@link #description Description} of this Calendar Definition.
     *
     * @return the description of this Calendar Definition.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the {@link #description Description} of this Calendar Definition.
     *
     * @param description  the new description of this Calendar Definition.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets whether or not the Calendar Events associated with this Calendar will be {@link #readOnly Read-Only}.
     *
     * @return whether or not the Calendar Events associated with this Calendar Definition are read-only.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Sets whether or not the Calendar Events associated with this Calendar will be {@link #readOnly Read-Only}.
     *
     * @param readOnly  whether or not the Calendar Events associated with this Calendar will be read-only.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Gets the {@link #defaultTimeZone default time zone} for this Calendar Definition.
     *
     * @return the default time zone of this Calendar Definition.
     */
    public ZoneId getDefaultTimeZone() {
        return defaultTimeZone;
    }

    /**
     * Gets the {@link #specification Specification} for this Calendar Definition.
     *
     * @return the specification for this Calendar Definition.
     */
    public String getSpecification() {
        return specification;
    }

    /**
     * Sets the {@link #specification Specification} for this Calendar Definition.
     *
     * @param specification  the new specification for this Calendar Definition.
     */
    public void setSpecification(String specification) {
        this.specification = specification;
    }

    /**
     * Gets an unmodifiable list of {@link CalendarSubscription Calendar subscriptions} to other Calendars.
     *
     * @return the list of Calendar Subscriptions for this Calendar Definition.
     */
    public List<CalendarSubscription> getSubscribedCalendars() {
        // Returns a read-only view over the live list, so changes made through
        // setSubscribedCalendars or the Builder's list still show through it.
        // setSubscribedCalendars stores its argument without a null check, and a null list would
        // make this view creation and createCalendarNamesList fail.
        return Collections.unmodifiableList(subscribedCalendars);
    }

    /**
     * Sets the list of {@link CalendarSubscription Calendar subscriptions} to other Calendars.
     *
     * @param subscribedCalendars  the new list of Calendar Subscriptions for this Calendar Definition.
     */
    public void setSubscribedCalendars(List<CalendarSubscription> subscribedCalendars) {
        // Stores the caller's list by reference. Later changes the caller makes to that list
        // change this definition.
        this.subscribedCalendars = subscribedCalendars;
    }

    /**
     * Gets the {@link #auxEventDataTable name of the auxiliary data table} to use for Calendar Events, or {@code null} if no table was specified.
     *
     * @return the name of the auxiliary Calendar Event data table associated with this Calendar Definition.
     */
    public String getAuxEventDataTable() {
        return auxEventDataTable;
    }

    /**
     * Sets {@link #auxEventDataTable auxiliary Calendar Event data table}.
     *
     * @param auxEventDataTable  the name of the table that will be used to hold extra auxiliary data related to Calendar Events.
     */
    public void setAuxEventDataTable(String auxEventDataTable) {
        this.auxEventDataTable = auxEventDataTable;
    }

    /**
     * Gets the {@link #auxEventDataTableKeyDI key field in the Auxiliary Calendar Event Data Table} which corresponds to the event ID.
     *
     * @return the key data item in the {@link #getAuxEventDataTable() auxiliary Calendar Event data table}, or {@code null} if one is not specified.
     */
    public String getAuxEventDataTableKeyDI() {
        return auxEventDataTableKeyDI;
    }

    /**
     * Sets the {@link #auxEventDataTableKeyDI key field in the Auxiliary Calendar Event Data Table} which corresponds to the event ID.
     *
     * @param auxEventDataTableKeyDI  the key data item in the {@link #getAuxEventDataTable() auxiliary Calendar Event data table}.
     */
    public void setAuxEventDataTableKeyDI(String auxEventDataTableKeyDI) {
        this.auxEventDataTableKeyDI = auxEventDataTableKeyDI;
    }

    /**
     * Gets the {@link #ownerObjectsTable table holding information about the owners of the Calendar Events} associated with this Calendar Definition.
     *
     * @return the Owner Objects Table name associated with the Calendar Events for this Calendar Definition.
     */
    public String getOwnerObjectsTable() {
        return ownerObjectsTable;
    }

    /**
     * Sets the {@link #ownerObjectsTable table holding information about the owners of the Calendar Events} associated with this Calendar Definition.
     *
     * @param ownerObjectsTable  the table that will be used to hold information about the owner(s) of Calendar Events associated with this Calendar Definition.
     */
    public void setOwnerObjectsTable(String ownerObjectsTable) {
        this.ownerObjectsTable = ownerObjectsTable;
    }

    /**
     * Gets the list of {@link #triggers Calendar Triggers} to be executed whenever Calendar Events associated with this Calendar Definition are created or modified.
     *
     * @return unmodifiable list of Calendar Triggers for this Calendar Definition.
     */
    public List<CalendarTrigger> getTriggers() {
        // Returns a read-only view over the live triggers list. The list itself is stored by
        // reference in setTriggers and in the Builder.
        return Collections.unmodifiableList(triggers);
    }

    /**
     * Sets the list of {@link #triggers Calendar Triggers} to be executed whenever Calendar Events associated with this Calendar Definition are created or modified.
     *
     * @param triggers the new list of Calendar Triggers for this Calendar Definition.
     */
    public void setTriggers(List<CalendarTrigger> triggers) {
        this.triggers = triggers;
    }
}
