package net.sysaza.dataaccess.logicblocks;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import net.sysaza.businessevents.BusinessEvent;
import net.sysaza.calendaring.model.CalendarDefinition;
import net.sysaza.calendaring.model.CalendarSubscription;
import net.sysaza.calendaring.model.CalendarTimePeriod;
import net.sysaza.callouts.exceptions.NwAppEndpointException;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.datetime.Datetime;
import net.sysaza.logicblocks.components.text.Text;
import net.sysaza.logicblocks.components.truefalse.TrueFalse;
import net.sysaza.logicblocks.exceptions.ExecuteReportException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.executions.ReportExecRequest;
import net.sysaza.reporting.executions.ReportExecRequestBuilder;
import net.sysaza.reporting.executions.ReportExecutionBase;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwTimeUtils;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionUtils;
import net.sysaza.utilities.logicblocks.LogicBlockCallStackEntry;
import net.sysaza.utilities.logicblocks.LogicBlocks;
import net.sysaza.utilities.telemetry.session.ExternalEndpointTelemetrySession;
import net.sysaza.utilities.telemetry.session.TelemetrySession;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@LogicBlocks
public class LogicBlockRunTimeHelpers {

    /**
     * Get the time periods of the specified calendar.
     *
     * @param nwCtx
     *          The <code>NwContext</code>.
     * @param calendarComponents
     *          The list of calendar components. The first one names the calendar, the others name extra calendars.
     * @return The matching time periods.
     * @throws NwException
     *           Thrown if an error occurs.
     */
    @SuppressWarnings("nls")
    @LogicBlocks
    public static @NonNull List<Document> getTimes (
                                                    final @NonNull NwContext nwCtx,
                                                    final @NonNull List<Component> calendarComponents,
                                                    final @NonNull Component searchTypeComponent,
                                                    final @NonNull Component includeSubscriptionsComponent,
                                                    final @NonNull Component timeZoneComponent,
                                                    final @NonNull Component startDateTimeComponent,
                                                    final @NonNull Component endDateTimeComponent,
                                                    final @NonNull Component searchBackwardsComponent)
            throws NwException {
        errorIfValueIsNull("nwCtx", nwCtx);
        errorIfValueIsNull("calendarComponents", calendarComponents);
        errorIfValueIsNull("searchTypeComponent", searchTypeComponent);
        errorIfValueIsNull("includeSubscriptionsComponent", includeSubscriptionsComponent);
        errorIfValueIsNull("timeZoneComponent", timeZoneComponent);
        errorIfValueIsNull("startDateTimeComponent", startDateTimeComponent);
        errorIfValueIsNull("endDateTimeComponent", endDateTimeComponent);
        errorIfValueIsNull("searchBackwardsComponent", searchBackwardsComponent);

        if (calendarComponents.isEmpty()) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.FIND_FREE_SLOT_MISSING_CALENDAR_DEFINITION);
        }

        // get the first calendar
        final Component calendarComponent = calendarComponents.remove(0);

        final String calendarName = validateCalendarComponent(calendarComponent);

        if (calendarName == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.FETCH_CALENDAR_TIMES_MISSING_CALENDAR_NAME, calendarComponent.getName());
        }

        final List<CalendarSubscription> lbExtraCalendars = new ArrayList<>();
        for (final Component extraCalendar : calendarComponents) {
            if (extraCalendar instanceof Text) {
                final String extraCalendarName = ((Text) extraCalendar).getValue();
                lbExtraCalendars.add(new CalendarSubscription(extraCalendarName));
            }
            else {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TEXT_DATA_TYPE, extraCalendar.getClass()
                        .toString());
            }
        }

        if (searchTypeComponent instanceof Text) {
            final String searchType = ((Text) searchTypeComponent).getValue();
            final CalendarDefinition.GetTimesAlgorithm calendarAlgorithm = CalendarDefinition.GetTimesAlgorithm.valueOf(searchType);

            if (timeZoneComponent instanceof Text) {
                final String inputTimeZone = ((Text) timeZoneComponent).getValue();
                final ZoneId lbZoneId;

                if (StringUtils.isNotEmpty(inputTimeZone)) {
                    lbZoneId = ZoneId.of(inputTimeZone);
                }
                else {
                    lbZoneId = LogicBlockRunTimeHelpers.getZoneIdOfTimeZone(nwCtx);
                }

                if (startDateTimeComponent instanceof Datetime) {
                    final String startDateTime = ((Datetime) startDateTimeComponent).getValue();
                    final ZonedDateTime startZonedDateTime = NwDateUtils.stringToZonedDateTime(startDateTime, lbZoneId);

                    if (endDateTimeComponent instanceof Datetime) {
                        final String endDateTime = ((Datetime) endDateTimeComponent).getValue();
                        final ZonedDateTime endZonedDateTime = NwDateUtils.stringToZonedDateTime(endDateTime, lbZoneId);
                        final CalendarDefinition lbCalendarDefinition =
                                CalendarDefinition.load(nwCtx, null, calendarName);

                        Objects.requireNonNull(lbCalendarDefinition, "Internal Logic Block Server Error. Couldn't load calendar definition.");

                        if (includeSubscriptionsComponent instanceof TrueFalse) {
                            final boolean includeSubscriptions = ((TrueFalse) includeSubscriptionsComponent).getValue();

                            if (searchBackwardsComponent instanceof TrueFalse) {
                                final boolean searchBackwards = ((TrueFalse) searchBackwardsComponent).getValue();
                                final CalendarTimePeriod lbCalendarTimePeriod = new CalendarTimePeriod(
                                        startZonedDateTime, endZonedDateTime);
                                final List<CalendarTimePeriod> finalCalendarTimePeriods = lbCalendarDefinition.getTimes(
                                                    nwCtx,
                                                    calendarAlgorithm,
                                                    lbCalendarTimePeriod,
                                                    includeSubscriptions,
                                                    lbExtraCalendars,
                                                    lbZoneId,
                                                    searchBackwards);

                                if (finalCalendarTimePeriods == null) {
                                    return new ArrayList<>();
                                }
                                else {
                                    final List<Document> timePeriods = new ArrayList<>();

                                    for (final CalendarTimePeriod finalCalendarTimePeriod : finalCalendarTimePeriods) {
                                        timePeriods.add(buildCalendarReturnDoc(finalCalendarTimePeriod));
                                    }

                                    return timePeriods;
                                }
                            } else {
                                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TRUEFALSE_DATA_TYPE, searchBackwardsComponent.getClass().toString());
                            }
                        } else {
                            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TRUEFALSE_DATA_TYPE, includeSubscriptionsComponent.getClass().toString());
                        }
                    } else {
                        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATETIME_DATA_TYPE, endDateTimeComponent.getClass().toString());
                    }
                } else {
                    throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATETIME_DATA_TYPE, startDateTimeComponent.getClass().toString());
                }
            } else {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TEXT_DATA_TYPE, timeZoneComponent.getClass().toString());
            }
        }
        else {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TEXT_DATA_TYPE, searchTypeComponent.getClass()
                    .toString());
        }
    }

    @SuppressWarnings("nls")
    public static @NonNull List<Document> callExternalEndPoint(
                                                             final NwContext nwCtx,
                                                             final @NonNull String endPointConfigName,
                                                             List<Document> inDoc)
        throws NwException {

        List<Document> responseList = new ArrayList<>();

        // getFirst() throws NoSuchElementException on an empty call stack, so this helper may only
        // run inside an executing logic block. The entry's name and action number label the
        // telemetry session.
        final LogicBlockCallStackEntry stackEntry = nwCtx.getLBContext().getLogicBlockCallStack().getStack().getFirst();

        final String message = NwExceptionUtils.getLocalizedErrorMessage(nwCtx.getLocale(), "logicblock", "ACTION",
                new String[] {stackEntry.name, String.valueOf(stackEntry.actionNumber)});

        try (final TelemetrySession session = TelemetrySession.getInstance(nwCtx, ExternalEndpointTelemetrySession.class,
                () -> endPointConfigName, () -> message)) {
            /*
             * App endpoint exceptions are ignored here; any other exception is passed to the
             * caller.
             */
            responseList = nwCtx.getLBContext().getExtEndpointHandler(nwCtx).invokeFromLogicBlock(endPointConfigName, inDoc);
            // Null and empty responses are handled alike. Both end the call with
            // EXTERNAL_ENDPOINT_RESULT_NULL, so a successful return always holds at least one
            // document unless an app endpoint exception was ignored.
            if (responseList == null || responseList.isEmpty()) {
                // An empty result is reported as a run-time error.
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.EXTERNAL_ENDPOINT_RESULT_NULL);
            }
        } catch (NwAppEndpointException appExc) {
            NwServerLogger.testTrace(() -> "External endpoint exception ignored in LBs.", appExc);
        }

        return responseList;
    }

    /**
     * Execute the specified report.
     *
     * @param reportAppName  App name for the report.
     * @param inputList      Input data for the report.
     * @param attachments    Attachments for the report.
     * @param eventDoc       Event document to be sent after the report completes with success or failure.
     * @throws ExecuteReportException Thrown if the input is invalid or the report could not be submitted.
     */
    @LogicBlocks
    public static void executeReport(
                                     @NonNull final NwContext nwCtx,
                                     final @Nullable String reportAppName,
                                     final @Nullable Document inputList,
                                     final @Nullable String transactionTableName,
                                     final @Nullable String nwId,
                                     final @Nullable List<Document> attachments,
                                     final @NonNull Document eventDoc,
                                     final @Nullable Document publishReport) {

        if (inputList == null) {
            throw new ExecuteReportException(LogicBlockExecutionErrorCode.INVALID_REPORT_INPUT, reportAppName);
        }

        ReportExecRequest execRequest;
        try {
            // Retain the report version and add the App name and parameters as input to execute the report
            final String reportVersion = inputList.getString("ReportVersion");
            final String reportAppTitle = inputList.getString("ReportTitle");

            // Only the first attachment is used.
            if (attachments != null && !attachments.isEmpty()) {
                final Document attachment = attachments.get(0);
                if (attachment != null) {
                    // ReportAttachmentTable, ReportAttachmentRecordId,
                    // ReportAttachmentName, ReportDisplay, ReportAttachmentRegenerate.
                    inputList.putAll(attachment);
                }
            }

            // The request is built by mapping a document onto ReportExecRequestBuilder. The key
            // names here must therefore match the builder's properties. Null values, such as a
            // missing title or output config, are appended as they are.
            execRequest = NwDataUtils.documentToObject(ReportExecRequestBuilder.class, new Document()
                .append("ReportVersion", reportVersion)
                .append("ReportAppName", reportAppName)
                .append("ReportAppTitle", reportAppTitle)
                .append("ReportParameters", inputList)
                .append("ReportPostProcessingTable", transactionTableName)
                .append("ReportPostProcessingNwId", nwId)
                .append("ReportOutputConfig", publishReport)).build();

            // Build the success and failure event for the report
            Document myDoc = eventDoc.getDocument("successEvent");
            // A success event is attached only when the sub-document exists and is non-empty.
            // Without it, the report runs with no follow-up event. The same rule applies to the
            // failure event below.
            if (myDoc != null && !myDoc.isEmpty()) {
                execRequest.setSuccessEvent(new BusinessEvent(myDoc.getString("eventName"),
                                                              myDoc.getDocument("mappings"),
                                                              myDoc.getString("sequentialExecutionKey")));
            }
            myDoc = eventDoc.getDocument("failureEvent");
            if (myDoc!= null && !myDoc.isEmpty()) {
                execRequest.setFailEvent(new BusinessEvent(myDoc.getString("eventName"),
                                                           myDoc.getDocument("mappings"),
                                                           myDoc.getString("sequentialExecutionKey")));
            }
        } catch (final NwException ex) {
            // Input and mapping failures are reported as INVALID_REPORT_INPUT. Failures while
            // storing or submitting the execution are reported separately below as
            // REPORT_SUBMISSION_FAILED.
            throw new ExecuteReportException(ex, true, LogicBlockExecutionErrorCode.INVALID_REPORT_INPUT);
        }

        try {
            // The execution record is inserted before the async job is submitted. If submission
            // fails, the record has already been inserted and is not removed here.
            final ReportExecutionBase reportExecution = ReportExecutionBase.insertReportExecution(nwCtx, execRequest);
            reportExecution.submitAsyncJob(nwCtx);
        } catch (final NwException ex) {
            throw new ExecuteReportException(ex, true, LogicBlockExecutionErrorCode.REPORT_SUBMISSION_FAILED, reportAppName);
        }
    }

    @SuppressWarnings("nls")
    @LogicBlocks
    public static Document buildReportAttachmentDocument(
                                                         final @NonNull Locale locale,
                                                         final @NonNull LogicBlockDSN dsn,
                                                         final @NonNull String outputType,
                                                         final @NonNull Component attachmentNameComp,
                                                         final @Nullable Component regenerateTF) throws NwSysLBRunTimeException {

        // These checks throw NullPointerException with a localized message. The empty-string
        // checks further down throw ExecuteReportException instead, so null and empty inputs fail
        // with different exception types.
        Objects.requireNonNull(dsn, LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_FIELD_EMPTY.getErrorMessage(locale, new String[] { "ReportAttachmentTable" }));
        Objects.requireNonNull(outputType, LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_FIELD_EMPTY.getErrorMessage(locale, new String[] { "ReportDisplay" }));
        Objects.requireNonNull(attachmentNameComp, LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_FIELD_EMPTY.getErrorMessage(locale, new String[] { "ReportAttachmentName" }));

        final String name;
        final Boolean regenerate;

        if (attachmentNameComp instanceof Text) {
            name = attachmentNameComp.getTextValue();
        } else {
            throw new ExecuteReportException(LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_NAME_INVALID_TYPE);
        }

        // If left blank, the regenerate value stays null.
        if (regenerateTF == null) {
            regenerate = null;
        } else if (regenerateTF instanceof TrueFalse) {
            regenerate = ((TrueFalse) regenerateTF).getValue();
        } else {
            throw new ExecuteReportException(LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_REGENERATE_INVALID_TYPE);
        }

        final String table = dsn.getTableSchema();
        final String nwId = dsn.getNwId();

        // The checks run in this order, so when several fields are empty, only the first one found
        // is reported.
        if (StringUtils.isEmpty(table)) {
            throw new ExecuteReportException(LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_FIELD_EMPTY, "ReportAttachmentTable");
        } else if (StringUtils.isEmpty(nwId)) {
            throw new ExecuteReportException(LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_FIELD_EMPTY, "ReportAttachmentRecordId");
        } else if (StringUtils.isEmpty(name)) {
            throw new ExecuteReportException(LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_FIELD_EMPTY, "ReportAttachmentName");
        } else if (StringUtils.isEmpty(outputType)) {
            throw new ExecuteReportException(LogicBlockExecutionErrorCode.REPORT_ATTACHMENT_FIELD_EMPTY, "ReportDisplay");
        }

        return new Document()
            .append("ReportAttachmentTable", table)
            .append("ReportAttachmentRecordId", nwId)
            .append("ReportAttachmentName", name)
            .append("ReportDisplay", outputType)
            .append("ReportAttachmentRegenerate", regenerate);
    }

    /**
     * A null data document becomes one empty document. The returned list therefore always has
     * exactly one element.
     */
    public static @NonNull List<Document> getExecuteEndPointInputList(final Document dataDoc) {
        List<Document> inputList = new ArrayList<>();
        Document inData = dataDoc;
        if (inData == null) {
            inData = new Document();
        }
        inputList.add(inData);
        return inputList;
    }

    @SuppressWarnings("nls")
    @LogicBlocks
    public static int extractValueFromDate(final @Nullable Object date, final @NonNull String dateModifier)
            throws NwSysLBRunTimeException {

        if (StringUtils.isEmpty(dateModifier)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DATE_MODIFIER);
        }

        // An empty result means the value could not be read as a date. A non-null value is
        // reported as a bad format, and a null value as a missing date.
        final String isoDateString = NwDateUtils.toISOSimpleDate(date);

        if (StringUtils.isEmpty(isoDateString)) {

            if(date != null)
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATE_FORMAT, date.toString());
            else
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DATE);
        }

        // The ISO date is split on '-', for example "2024-03-07" gives the tokens 2024, 3 and 7. A
        // part that is missing or not numeric is returned as 0 rather than raising an error.
        final StringTokenizer tokenizedDate = new StringTokenizer(isoDateString, "-");

        String yearString = null;
        if (tokenizedDate.hasMoreTokens()) {
            yearString = tokenizedDate.nextToken();
        }

        String monthString = null;
        if (tokenizedDate.hasMoreTokens()) {
            monthString = tokenizedDate.nextToken();
        }

        String dayString = null;
        if (tokenizedDate.hasMoreTokens()) {
            dayString = tokenizedDate.nextToken();
        }

        int yearNumber = 0;
        if (StringUtils.isNumeric(yearString)) {
            yearNumber = Integer.parseInt(yearString);
        }

        int monthNumber = 0;
        if (StringUtils.isNumeric(monthString)) {
            monthNumber = Integer.parseInt(monthString);
        }

        int dayNumber = 0;
        if (StringUtils.isNumeric(dayString)) {
            dayNumber = Integer.parseInt(dayString);
        }

        // The modifier is matched without regard to case, so "Year" and "YEAR" both work. Any
        // other value raises INVALID_DATE_MODIFIER.
        switch (dateModifier.toLowerCase()) {
            case "year":
                return yearNumber;
            case "month":
                return monthNumber;
            case "day":
                return dayNumber;
            default:
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATE_MODIFIER, dateModifier);
        }
    }

    /**
     * This Block is obsolete and so it is deprecated.
     */
    @Deprecated(forRemoval = true)
    @LogicBlocks
    public static int extractValueFromDateTime(final @NonNull NwContext nwContext,
                                               final @Nullable Object dateTime,
                                               final @NonNull String dateModifier)
            throws NwSysLBRunTimeException {

        final String date = convertDateTimeToDate(nwContext, dateTime);
        return extractValueFromDate(date, dateModifier);
    }

    /**
     * Compose the Date, Time and Time zone into a Zoned Date/Time string
     *
     * @param dateRawValue the date in string/date form
     * @param timeRawValue the number of milliseconds since midnight
     * @param timeZoneRawValue the time zone; the tenant's time zone is used when empty
     * @return the Zoned date/time in string ISO format
     * @throws NwSysLBRunTimeException when any error about the internal parameters is detected
     */
    @LogicBlocks
    public static String dateTimeComposition(final @NonNull NwContext nwContext,
                                             final @Nullable Object dateRawValue,
                                             final @Nullable Object timeRawValue,
                                             final @Nullable Object timeZoneRawValue)
            throws NwException {

        errorIfValueIsNull("nwContext", nwContext);

        if (dateRawValue == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DATE);
        }

        final String date = NwDateUtils.toISOSimpleDate(dateRawValue);

        if (date == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATE_FORMAT, objectToString(dateRawValue));
        }

        // The time is the number of milliseconds since midnight. For example, 34200000 becomes
        // 09:30.
        final long time = LogicBlockDataUtils.getSafeLong(timeRawValue);

        String timeZone = objectToString(timeZoneRawValue);

        // An empty or missing zone falls back to the tenant's time zone.
        if (StringUtils.isEmpty(timeZone)) {
            timeZone = getTenantTimeZone(nwContext);
        }

        final ZonedDateTime zonedDateTime = buildZonedDateTime(date, time, timeZone);

        return NwDateUtils.toISODateTime(zonedDateTime);
    }

    private static @NonNull ZonedDateTime buildZonedDateTime(final @NonNull String date,
                                                             final long time,
                                                             final @NonNull String timeZone)
            throws NwSysLBRunTimeException {

        errorIfStringIsEmpty("date", date);
        errorIfStringIsEmpty("timeZone", timeZone);

        //convert date/time to ZonedTimeString
        final LocalDate localDate = NwDateUtils.toLocalDate(date);
        Objects.requireNonNull(localDate);

        LocalTime localTime = LocalTime.of(0, 0, 0);
        Objects.requireNonNull(localTime);

        // Math.toIntExact throws ArithmeticException when the value is outside the int range.
        // LocalTime.plus wraps around midnight, so 90000000 ms becomes 01:00 on the same date, not
        // the next day.
        localTime = localTime.plus(Math.toIntExact(time), ChronoUnit.MILLIS);

        Objects.requireNonNull(localTime);

        // Throws DateTimeException if the zone id cannot be parsed.
        final ZoneId timeZoneZoneId = ZoneId.of(timeZone);
        Objects.requireNonNull(timeZoneZoneId);

        // In a DST gap or overlap, ZonedDateTime.of adjusts the local time according to java.time
        // rules. As a result, the returned time can differ from the composed local time.
        return ZonedDateTime.of(localDate, localTime, timeZoneZoneId);
    }

    /**
     * Return of the Date, Time and Time zone from a Zoned Date/Time string
     *
     * @param dateTimeRawValue the zoned date/time in string/datetime form
     * @param rawTimeZone the time zone to convert to
     * @return the values of Date, time and time zone in Map form
     * @throws NwSysLBRunTimeException when any error about the internal parameters is detected
     */
    @LogicBlocks
    public static @NonNull Map<String, Object> dateTimeDecomposition(final @NonNull NwContext nwContext,
                                                                     final @Nullable Object dateTimeRawValue,
                                                                     final @Nullable Object rawTimeZone)
            throws NwSysLBRunTimeException {

        errorIfValueIsNull("nwContext", nwContext);

        if (dateTimeRawValue == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_DATE_TIME);
        }

        final String timeZone = objectToString(rawTimeZone);

        // Only region ids from the available set are accepted. A null or empty value, and offsets
        // such as "+02:00", are rejected here.
        if (!ZoneId.getAvailableZoneIds().contains(timeZone)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TIME_ZONE, timeZone);
        }

        final String dateTime = NwDateUtils.toISODateTime(dateTimeRawValue);

        //convert date/time to TimeZone
        ZonedDateTime zonedDateTime = convertDateTimeStringToZonedDateTime(dateTime);

        // The instant is kept and only the zone changes, so the wall-clock date may move. For
        // example, 2024-01-01T01:00Z in America/New_York becomes 2023-12-31T20:00.
        zonedDateTime = zonedDateTime.withZoneSameInstant(ZoneId.of(timeZone));

        //to be sure of returning the correct date on day shift within a time zone
        final LocalDate localDate = zonedDateTime.toLocalDate();
        final LocalTime localTime = zonedDateTime.toLocalTime();

        final String isoDateString = NwDateUtils.toISOSimpleDate(localDate);
        // The time is returned as milliseconds since midnight, the same unit that
        // dateTimeComposition accepts. A decomposed value can therefore be composed again.
        final long timeValue = NwTimeUtils.getTimeValueFromLocalTime(localTime);

        final HashMap<String, Object> dateTimeValues = new HashMap<>(3);
        dateTimeValues.put("date", isoDateString); //$NON-NLS-1$
        dateTimeValues.put("time", timeValue);     //$NON-NLS-1$
        dateTimeValues.put("timeZone", timeZone);  //$NON-NLS-1$
        return dateTimeValues;
    }

}
