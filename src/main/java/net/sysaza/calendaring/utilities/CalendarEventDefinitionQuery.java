/*
 * Builds a query document for calendar event definition records from optional criteria, then
 * either reads the matching records or deletes them. Each setter stores one criterion and returns
 * the same instance for chaining. build() turns every criterion that is set into one clause and
 * joins all clauses with $and. fetch() first runs a second instance of this class that deletes
 * reserved events whose expiration is at or before now, limited to the same calendar names and
 * tenancy flag, and only then fetches with build()'s document. delete() repeatedly locks and
 * deletes one matching row until the query returns none.
 */
package net.sysaza.calendaring.utilities;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.sysaza.calendaring.exceptions.CalendaringRuntimeException;
import net.sysaza.calendaring.model.CalendarEventDefinition;
import net.sysaza.calendaring.model.CalendarTimePeriod;
import net.sysaza.dataaccess.nate.DeleteOperation;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CalendarEventDefinitionQuery {

    /**
     * When set, build() requires the period to be full and throws SEARCH_FULL_REQUIRED otherwise;
     * null adds no time clause.
     */
    private CalendarTimePeriod timePeriod;
    /**
     * For each list filter, a null or empty list adds no clause; values within one list are ORed,
     * and separate lists are ANDed.
     */
    private List<String> eventNames;
    private List<String> eventCalIds;
    private List<String> eventGroupParentCalIds;
    private List<String> eventRecurrenceParentCalIds;
    private List<String> calendarNames;
    /**
     * Enum filters are matched by each constant's toString() value.
     */
    private Collection<CalendarEventDefinition.Type> eventTypes;
    private Collection<CalendarEventDefinition.TypeCategory> eventTypeCategories;
    /**
     * Tri-state filter: null skips it, true or false must match the stored value exactly.
     */
    private Boolean eventIsAllDay;
    private Boolean eventIsBusy;
    /**
     * Matches records whose stored expiration is non-empty and at or before this instant.
     */
    private ZonedDateTime reservationExpiration;
    /**
     * These flags only affect the time-period clause, turning the inclusive $ge/$le bounds into
     * $gt/$lt.
     */
    private boolean exclusiveStartTime;
    private boolean exclusiveEndTime;
    /**
     * Passed as skip-tenancy to both fetch and delete, and copied to the cleanup query inside
     * fetch().
     */
    private boolean allTenants;

    /**
     * Defaults are inclusive bounds on both ends and no tenancy skip.
     */
    public CalendarEventDefinitionQuery() {
        exclusiveStartTime = false;
        exclusiveEndTime = false;
        allTenants = false;
    }

    /**
     * The given object is stored as is and read only when build() runs.
     */
    public CalendarEventDefinitionQuery setTimePeriodFilter(CalendarTimePeriod timePeriod) {
        this.timePeriod = timePeriod;
        return this;
    }

    public CalendarEventDefinitionQuery setEventNamesFilter(List<String> eventNames) {
        this.eventNames = eventNames;
        return this;
    }

    public CalendarEventDefinitionQuery setEventCalIdsFilter(List<String> eventCalIds) {
        this.eventCalIds = eventCalIds;
        return this;
    }

    public CalendarEventDefinitionQuery setEventGroupParentCalIdsFilter(List<String> eventGroupParentCalIds) {
        this.eventGroupParentCalIds = eventGroupParentCalIds;
        return this;
    }

    public CalendarEventDefinitionQuery setEventRecurrenceParentCalIdsFilter(List<String> eventRecurrenceParentCalIds) {
        this.eventRecurrenceParentCalIds = eventRecurrenceParentCalIds;
        return this;
    }

    public CalendarEventDefinitionQuery setCalendarNamesFilter(List<String> calendarNames) {
        this.calendarNames = calendarNames;
        return this;
    }

    public CalendarEventDefinitionQuery setEventTypesFilter(Collection<CalendarEventDefinition.Type> eventTypes) {
        this.eventTypes = eventTypes;
        return this;
    }

    public CalendarEventDefinitionQuery setEventTypeCategoriesFilter(Collection<CalendarEventDefinition.TypeCategory> eventTypeCategories) {
        this.eventTypeCategories = eventTypeCategories;
        return this;
    }

    public CalendarEventDefinitionQuery setEventIsAllDayFilter(Boolean eventIsAllDay) {
        this.eventIsAllDay = eventIsAllDay;
        return this;
    }

    public CalendarEventDefinitionQuery setEventIsBusyFilter(Boolean eventIsBusy) {
        this.eventIsBusy = eventIsBusy;
        return this;
    }

    public CalendarEventDefinitionQuery setReservationExpiration(ZonedDateTime reservationExpiration) {
        this.reservationExpiration = reservationExpiration;
        return this;
    }

    /**
     * Both bounds are set together; callers wanting only one exclusive bound must still pass the
     * other.
     */
    public CalendarEventDefinitionQuery setExclusivity(boolean exclusiveStartTime, boolean exclusiveEndTime) {
        this.exclusiveStartTime = exclusiveStartTime;
        this.exclusiveEndTime = exclusiveEndTime;
        return this;
    }

    public CalendarEventDefinitionQuery setAllTenants(boolean allTenants) {
        this.allTenants = allTenants;
        return this;
    }

    /**
     * Any NwException raised while building, such as from a key lookup, is rethrown as
     * BUILD_FAILED. With no criteria set, the $and list is empty.
     */
    public Document build() {
        try {
            List<Document> topLevel = new ArrayList<>();

            // Example: names ["A","B"] add {"$or":[{nameKey:"A"},{nameKey:"B"}]} to topLevel.
            processFiltersList(topLevel, NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "name"), eventNames);
            processFiltersList(topLevel, NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "calId"), eventCalIds);
            processFiltersList(topLevel, NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "eventGroupParentCalId"), eventGroupParentCalIds);
            processFiltersList(topLevel, NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "recurrenceParentCalId"), eventRecurrenceParentCalIds);
            processFiltersList(topLevel, NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "calendarDefinitionName"), calendarNames);
            // The null check is needed before streaming; processFiltersList would handle an empty
            // list, but stream() on null would throw.
            if (eventTypes != null && !eventTypes.isEmpty()) {
                processFiltersList(topLevel, NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "type"),
                                   eventTypes.stream().map(Enum::toString).collect(Collectors.toList()));
            }
            if (eventTypeCategories != null && !eventTypeCategories.isEmpty()) {
                processFiltersList(topLevel, NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "typeCategory"),
                                   eventTypeCategories.stream().map(Enum::toString).collect(Collectors.toList()));
            }
            // The key is looked up outside the if because the time-period clause also uses it.
            String allDayKey = NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "allDay");
            if (eventIsAllDay != null) {
                topLevel.add(new Document().append(allDayKey, eventIsAllDay));
            }
            if (eventIsBusy != null) {
                String busyKey = NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "busy");
                topLevel.add(new Document().append(busyKey, eventIsBusy));
            }
            if (reservationExpiration != null) {
                String reservationExpirationKey = NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "reservedEventExpirationRaw");

                // Query only reservation expirations that are at or before the specified expiration (and non-empty).
                Document leExp = new Document("$le", NwDateUtils.toISODateTime(reservationExpiration));
                // Each bound on the expiration key is held in its own document, and the two are
                // combined under $and.
                Document lessThanExp = new Document(reservationExpirationKey, leExp);
                Document notEmptyExp = new Document(reservationExpirationKey, new Document("$notempty", ""));
                topLevel.add(new Document().append("$and", List.of(lessThanExp, notEmptyExp)));
            }
            if (timePeriod != null) {
                // A full period is required because both the local dates and the zoned start and
                // end times are read below.
                if (!timePeriod.isFull()) {
                    throw new CalendaringRuntimeException(CalendaringRuntimeException.ErrorCode.SEARCH_FULL_REQUIRED);
                }
                // Example: setExclusivity(true, false) gives $gt for the start bound and $le for
                // the end bound.
                String startTimeControl = exclusiveStartTime ? "$gt" : "$ge";
                String endTimeControl = exclusiveEndTime ? "$lt" : "$le";

                String typeKey = NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "type");
                String localStartDateKey = NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "localStartDateRaw");
                String startTimeKey = NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "calculatedZonedStartTimeRaw");
                String endTimeKey = NwDataUtils.getKeyOfField(CalendarEventDefinition.class, "calculatedZonedEndTimeRaw");
                // All-day records are compared by local start date only: the date must fall within
                // the period's local start and end dates.
                Document allDayFilter = new Document();
                allDayFilter.append(allDayKey, true);
                allDayFilter.append("$and", Arrays.asList(
                        new Document().append(localStartDateKey,
                                              new Document().append(startTimeControl, NwDateUtils.toISOSimpleDate(timePeriod.getLocalStartDate()))),
                        new Document().append(localStartDateKey,
                                              new Document().append(endTimeControl, NwDateUtils.toISOSimpleDate(timePeriod.getLocalEndDate())))));
                Document todoFilter = new Document();
                todoFilter.append(typeKey, CalendarEventDefinition.Type.TODO.toString());
                todoFilter.append("$and", Arrays.asList(
                        new Document().append(startTimeKey,
                                              new Document().append(startTimeControl, NwDateUtils.toISODateTime(timePeriod.getStartTime()))),
                        new Document().append(startTimeKey,
                                              new Document().append(endTimeControl, NwDateUtils.toISODateTime(timePeriod.getEndTime())))));
                // Overlap test: the event ends at or after the period start and starts at or
                // before the period end. Example: for a period from 10:00 to 11:00, an event from
                // 09:30 to 10:15 matches; with an exclusive start, an event ending exactly at
                // 10:00 does not.
                Document regularFilter = new Document();
                regularFilter.append("$and", Arrays.asList(
                        new Document().append(endTimeKey,
                                              new Document().append(startTimeControl, NwDateUtils.toISODateTime(timePeriod.getStartTime()))),
                        new Document().append(startTimeKey,
                                              new Document().append(endTimeControl, NwDateUtils.toISODateTime(timePeriod.getEndTime())))));
                // The three branches are ORed, so a record that matches any one of them passes.
                // The regular branch has no type or all-day condition.
                topLevel.add(new Document().append("$or", Arrays.asList(allDayFilter, todoFilter, regularFilter)));
            }
            Document query = new Document().append("$and", topLevel);
            NwServerLogger.trace(() -> String.format("Calendar Event Definition query document built (%s).", query));
            return query;
        } catch (NwException e) {
            throw new CalendaringRuntimeException(e, CalendaringRuntimeException.ErrorCode.BUILD_FAILED);
        }
    }

    /**
     * This method deletes data as well as reading it: expired reservations in the same calendars
     * are removed first, whatever other filters this query has.
     */
    public List<CalendarEventDefinition> fetch(@NonNull NwContext nwCtx) {
        List<CalendarEventDefinition> events = new ArrayList<>();
        // The total record count is used only for the trace message.
        long count;

        NwServerLogger.trace(() -> "Fetching Calendar Event Definitions...");
        // Remove any expired reservation type events before performing fetch.
        new CalendarEventDefinitionQuery().setAllTenants(allTenants)
                                          .setCalendarNamesFilter(calendarNames)
                                          .setEventTypesFilter(Collections.singletonList(CalendarEventDefinition.Type.RESERVED_EVENT))
                                          .setReservationExpiration(ZonedDateTime.now())
                                          .delete(nwCtx);

        // The query is built after the cleanup, so deleted reservations are not returned.
        Document query = build();
        FetchSpecification fetchSpec = new FetchSpecification.Builder()
                .setTable("CalendarEventDefinitions")
                .setFilterCriteria(query)
                .setSkipTenancy(allTenants)
                .setSkipRecordCount(false)
                .build();
        // Record counting is enabled on the spec so that getTotalRecordCount() has a value for the
        // log line.
        FetchOperation fetch = NateService.getService().createFetchOperation(nwCtx, fetchSpec);

        // Each record's data document is mapped to a CalendarEventDefinition in result order. The
        // result set is closed by try-with-resources.
        try (ResultSet resultSet = fetch.execute()) {
            count = resultSet.getTotalRecordCount();
            while (resultSet.hasNext()) {
                NateRecord nateRec = resultSet.next();
                Document dataDoc = nateRec.getDataDocument();
                CalendarEventDefinition event = NwDataUtils.documentToObject(CalendarEventDefinition.class, dataDoc);
                events.add(event);
            }
        } catch (NwException e) {
            throw new CalendaringRuntimeException(e, CalendaringRuntimeException.ErrorCode.FETCH_FAILED);
        }
        // The count is copied to an effectively final local so that the logging lambda can capture
        // it.
        long countFinal = count;
        NwServerLogger.trace(() -> String.format("...Fetched %d Calendar Event Definitions.", countFinal));

        return events;
    }

    /**
     * This method uses every criterion set on this instance; the query uses LIMIT ONE OFFSET ZERO
     * and locks the row for update.
     */
    public void delete(@NonNull NwContext nwCtx) {
        long deleteCount = 0;

        try {
            NwServerLogger.trace(() -> "Deleting Calendar Event Definitions...");
            Document query = build();

            // Fetch one matching record at a time (locked for update), delete it, then re-query
            // until no matching records remain.
            NwDbQueryStatement fetch = new NwDbQueryStatementLowLevelBuilder(nwCtx, CalendarEventDefinition.TABLE_ENTRY)
                    .setFieldTypeMap(CalendarEventDefinition.FIELD_TYPE_MAP)
                    .setFilterCriteria(query)
                    .setSkipTenancy(allTenants)
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                    .setForUpdate(true)
                    .build();

            // Declared outside the try block so that the outer finally can close whichever result
            // set is open last.
            NwDbQueryResultSet results = null;
            // One connection serves every re-query and is closed when the loop ends.
            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, CalendarEventDefinition.TABLE_TYPE)) {
                results = fetch.execute(conn);
                // Each pass reads the first row, deletes it, closes the result set and re-executes
                // the query from offset zero. The loop ends when the query returns no row.
                while (results.hasNext()) {
                    try {
                        Document eventRecord = results.next();
                        // The row's nwId identifies the record to the delete operation.
                        String eventRecordNwId = eventRecord.getString("nwId");
                        NateRecord nateRec = new NateRecord.Builder()
                                .table("CalendarEventDefinitions")
                                .nwId(eventRecordNwId)
                                .build();
                        DeleteOperation deleteOperation = NateService.getService().createDeleteOperation(nwCtx, nateRec);
                        deleteOperation.execute();
                        deleteCount++;
                    } finally {
                        if (results != null) {
                            results.close();
                        }
                    }
                    // The query is re-executed so that the next remaining match becomes the first
                    // row.
                    results = fetch.execute(conn);
                }
            } finally {
                if (results != null) {
                    results.close();
                }
            }
            long deleteCountFinal = deleteCount;
            NwServerLogger.trace(() -> String.format("...Deleted %d Calendar Event Definitions.", deleteCountFinal));

        } catch (NwException ex) {
            throw new CalendaringRuntimeException(ex, true, CalendaringRuntimeException.ErrorCode.DELETE_FAILED);
        }
    }

    /**
     * Appends one $or clause with one equality branch per value; a null or empty list leaves
     * topLevel unchanged, and duplicate values give duplicate branches.
     */
    private static void processFiltersList(List<Document> topLevel, String filterKey, List<String> filterValues) {
        if (filterValues != null && !filterValues.isEmpty()) {
            List<Document> filters = new ArrayList<>();
            for (String filterValue : filterValues) {
                filters.add(new Document().append(filterKey, filterValue));
            }
            topLevel.add(new Document().append("$or", filters));
        }
    }
}
