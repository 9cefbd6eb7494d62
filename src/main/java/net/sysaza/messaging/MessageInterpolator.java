/*
 * Fills a message template from a payload of named records: every "{-...-}" token becomes an HTML
 * link to a report execution, then each "{*entry.field*}" token becomes the formatted value of
 * that field. Before the field pass, one BDM processor per payload entry is built into the bdms
 * map. Later steps use that map to find each field's data item definition. The value is then
 * rendered by a route picked from the data item: a table lookup that queries the referenced
 * record, a list lookup display, a type-specific parser from DATA_ITEM_PROCESSORS, or plain
 * toString. An instance holds the context, payload, report execution id and locale for one
 * message.
 */
package net.sysaza.messaging;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.externallinks.ExternalLink;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.messaging.exceptions.MessageErrorCode;
import net.sysaza.messaging.exceptions.MessageRuntimeException;
import net.sysaza.messaging.models.MessagePayload;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObject;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.reporting.ReportExternalLinkParams;
import net.sysaza.reporting.executions.ReportExecution;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.fieldformatting.NumberFormatBuilder;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Interpolate a notification template using nwId and a {@link Document}
 */
class MessageInterpolator {

  private static final long MILLIS_IN_SECOND = 1000;
  /**
   * Thirty-one days in milliseconds (31 × 86,400,000); a generated report link expires this long
   * after it is created.
   */
  private static final long MILLIS_IN_MONTH = 2678400000L;
  /**
   * Used by parseTime to turn the leftover milliseconds into nanoseconds for LocalTime.
   */
  private static final long NANOS_IN_MILLI = 1000000L;

  /**
   * Only this exact token causes a report link to be built, but once it is built, every "{-...-}"
   * token in the content is replaced by that same link.
   */
  private static final String DESIRED_INTERPOLATION = "{-ReportLink-}";
  private static final String DESIRED_INTERPOLATION_BEGIN = "{-";
  private static final String DESIRED_INTERPOLATION_END = "-}";

  /**
   * Formatters for the data item types that need more than toString. getReplacementDataItemText
   * falls back to toString for any type not listed here, and Map.of makes the table immutable.
   */
  private static final Map<DataItemType, DataTypeParser> DATA_ITEM_PROCESSORS = Map.of(
      DataItemType.Address,
      MessageInterpolator::parseAddress,
      DataItemType.Currency,
      MessageInterpolator::parseCurrency,
      DataItemType.Date,
      MessageInterpolator::parseDate,
      DataItemType.DateTime,
      MessageInterpolator::parseDateTime,
      DataItemType.Name,
      MessageInterpolator::parseName,
      DataItemType.Number,
      MessageInterpolator::parseNumber,
      DataItemType.Time,
      MessageInterpolator::parseTime
      );
  private final NwContext nwCtx;
  private final MessagePayload messagePayload;
  private final String reportExecutionId;
  private final Locale locale;
  /**
   * BDM processors keyed by payload entry name, filled by buildTableDefinitionMap before the field
   * tokens are resolved; a token naming an entry absent here fails with ERROR_NULL_BDM.
   */
  private final Map<String, BdmProcessor> bdms = new HashMap<>();

  /**
   * Creates the data object to interpolate a document into a template
   * @param nwCtx NwContext
   * @param messagePayload Message payload
   * @param reportExecutionId Report execution used for report links
   * @param locale Locale used for formatting
   */
  MessageInterpolator(
      @NonNull NwContext nwCtx, @NonNull MessagePayload messagePayload,
      @Nullable String reportExecutionId, @NonNull Locale locale) {
    this.nwCtx = nwCtx;
    this.messagePayload = messagePayload;
    this.reportExecutionId = reportExecutionId;
    this.locale = locale;
  }

  /**
   * Interpolate a document into a message template.
   *
   * @param messageContent The notification template
   * @return The message content interpolated with the context data
   */
  String interpolate(@Nullable String messageContent) throws MessageRuntimeException {

    // Null and empty templates both yield an empty string without checking the context or payload.
    if (StringUtils.isEmpty(messageContent)) {
      return "";
    }

    // no interpolation required
    if (!StringUtils.containsAny(messageContent, "{*", "*}", "{-", "-}")) {
        return messageContent;
    }

    // These null checks run only once a token marker is present, so plain text passes even without
    // a context or payload.
    requireNonNull(nwCtx, MessageErrorCode.ERROR_NULL_NWCTX_INTERPOLATOR);
    requireNonNull(messagePayload, MessageErrorCode.ERROR_NULL_MSG_QUEUE_REQ_INTERPOLATOR);

    if (messageContent.contains(DESIRED_INTERPOLATION)) {
      // A report link token with no execution id cannot be resolved, so the whole message fails
      // rather than leaving the token in place.
      if (StringUtils.isEmpty(reportExecutionId)) {
        throw new MessageRuntimeException(
            MessageErrorCode.ERROR_INTERPOLATING_MISSING_REPORT_EXECUTION_ID, reportExecutionId);
      }

      messageContent = replaceReportLinkInContent(messageContent, reportExecutionId);
    }

    // With no field tokens, the content is returned once report links are replaced. With field
    // tokens, both the table names and the entries must be non-empty or the message fails.
    if (messageContent.contains("{*")) {
      if (!messagePayload.getPayloadEntryTableNames().isEmpty()
          && !messagePayload.getPayloadEntries().isEmpty()) {
        buildTableDefinitionMap();
      } else {
        throw new MessageRuntimeException(MessageErrorCode.ERROR_INTERPOLATING_NO_PAYLOAD_ENTRIES);
      }
    } else {
      return messageContent;
    }

    // Each pass replaces the next "{*...*}" token and resumes after the inserted text, so the loop
    // ends when no opener remains past that point; replacement text that itself contains "{*" is
    // not scanned again.
    int searchFrom = 0;
    while (true) {
      int startIndex = messageContent.indexOf("{*", searchFrom);
      if (startIndex < 0) {
        return messageContent;
      }

      // Look for the closing brace after the opening one
      int endIndex = messageContent.indexOf("*}", startIndex + "{*".length());
      // An opener with no closer after it aborts the message, and the error reports the rest of
      // the content from the opener onward.
      if (endIndex < 0) {
        throw new MessageRuntimeException(
            MessageErrorCode.ERROR_INTERPOLATING_DATAITEM_MISMATCHING_BRACE,
            messageContent.substring(startIndex));
      }

      // Assume table name defaults to first entry of payload
      String payloadEntryName = messagePayload.getFirstPayloadEntryName();

      // Field name may be prefixed with a payload entry name and a period
      String fieldName = messageContent.substring(startIndex + "{*".length(), endIndex);
      // Only the first period splits: "{*Customer.Name_First*}" gives entry "Customer" and field
      // "Name_First"; with no period, the first payload entry is used.
      int periodIndex = fieldName.indexOf('.');

      if (periodIndex != -1) {
        payloadEntryName = fieldName.substring(0, periodIndex);
        fieldName = fieldName.substring(periodIndex + 1);
      }

      // data item name ends at the first underscore
      int underscoreIndex = fieldName.length();
      if (fieldName.contains("_")) {
        underscoreIndex = fieldName.indexOf('_');
      }

      BdmProcessor bdm = bdms.get(payloadEntryName);

      if (bdm == null) {
        throw new MessageRuntimeException(MessageErrorCode.ERROR_NULL_BDM, payloadEntryName);
      }

      // From "Name_First" the data item is "Name". The full field text, suffix included, is still
      // passed on for the table lookup and used as the payload key.
      String dataItemName = fieldName.substring(0, underscoreIndex);
      String contentBeforeInterpolation = messageContent.substring(0, startIndex);
      String contentAfterInterpolation = messageContent.substring(endIndex + "*}".length());

      DataDictBuilder dataItem = bdm.getDataItem(dataItemName);
      if (dataItem == null) {
        NwServerLogger.trace(
            () -> String.format("Could not find data item [%1s] for message. Tenant [%2s], Zone [%3s], User [%4s], Table [%5s]",
                dataItemName,
                nwCtx.getTenant(),
                nwCtx.getZone(),
                nwCtx.getUser(),
                bdm.getbdmName()));
        // An unknown data item is dropped from the output. searchFrom stays as it is, which works
        // because the following text now starts at startIndex, at or after searchFrom.
        messageContent = contentBeforeInterpolation + contentAfterInterpolation;
        continue;
      }

      // An entry that has a table name but no payload document reads as an empty record.
      Document payloadEntryToUse = Objects.requireNonNullElse(
          messagePayload.getPayloadEntries().get(payloadEntryName), new Document());
      
      messageContent = contentBeforeInterpolation
          + getReplacementDataItemText(dataItem, fieldName, bdm.getBdmType(), payloadEntryToUse)
          + contentAfterInterpolation;
      // Resume right after the inserted text. Example: "A{*x*}B" with x rendered as "42" becomes
      // "A42B"; its length 4 minus the tail length 1 gives 3, the index of "B".
      searchFrom = messageContent.length() - contentAfterInterpolation.length();
    }
  }

  /**
   * Builds one BDM processor per payload entry table name and overwrites any earlier one with the
   * same key; a failure for any table aborts with that table's name in the error.
   */
  private void buildTableDefinitionMap() {
    for (var entry : messagePayload.getPayloadEntryTableNames().entrySet()) {
      try {
        bdms.put(entry.getKey(), BdmProcessor.createBdmProcessor(nwCtx, entry.getValue()));
      } catch (NwException ex) {
        throw new MessageRuntimeException(ex,
            MessageErrorCode.ERROR_CREATING_BDMS_FOR_INTERPOLATION, entry.getValue());
      }
    }
  }

  /**
   * Picks how to render a field, in this order: a TableLookup data item whose field has an
   * underscore suffix queries the referenced table; any data item with a list lookup uses its
   * display value; a missing or null payload value gives an empty string; a type with a parser
   * formats the value; anything else uses toString. The null check comes after the lookup
   * branches, so those branches handle missing values themselves.
   */
  private String getReplacementDataItemText(DataDictBuilder dataItem, String field,
      @NonNull BdmType bdmType,
      Document payloadEntry) {
    DataItemType ddType = DataItemType.getEnum(dataItem.getType());

    if (ddType == DataItemType.TableLookup && field.contains("_")) {
      String tableToQuery = dataItem.getBdmReference();
      return parseTableLookup(payloadEntry, bdmType, tableToQuery, field);
    }
    if (dataItem.getHasLookup()) {
      return parseLookup(payloadEntry, field, dataItem);
    }
    if (payloadEntry.get(field) == null) {
      return "";
    }
    DataTypeParser parser = DATA_ITEM_PROCESSORS.get(ddType);
    if (parser != null) {
      return parser.apply(payloadEntry.get(field), dataItem, locale);
    }
    return payloadEntry.get(field).toString();
  }

  /**
   *
   * @param messagePayload Message payload
   * @param field The field to parse on the BDM
   * @param dataItem The data item
   * @return The parsed string
   */
  private String parseLookup(@NonNull Document messagePayload, String field, DataDictBuilder dataItem) {
    // The payload entry must be non-null; the caller substitutes an empty Document for an entry
    // without one.
    Objects.requireNonNull(messagePayload, "Message payload cannot be empty when processing list lookups");
    StringBuilder replacementText;
    // The raw value is the fallback text, and a missing value falls back to an empty string.
    if (messagePayload.get(field) != null) {
      replacementText = new StringBuilder(String.valueOf(messagePayload.get(field)));
    } else {
      replacementText = new StringBuilder();
    }

    try {
      String lookup = dataItem.getLookup();
      String lookupValue =
          LookupProcessor.getLookupDisplay(nwCtx, lookup, messagePayload.getString(field));

      if (lookupValue != null) {
        // A found display value replaces the raw text; a null one leaves the raw text as it is.
        replacementText.replace(0, replacementText.length(), lookupValue);
      }
      return replacementText.toString();
    } catch (NwException ex) {
      // Lookup failures are logged and rethrown, which aborts the whole message.
      throw new MessageRuntimeException(
          ex, MessageErrorCode.ERROR_INTERPOLATING_LIST_LOOKUP, dataItem.getName())
          .writeToLog();
    }
  }

  /**
   *
   * @param payloadEntry A payload entry
   * @param bdmType BDM type used to get the connection
   * @param tlTableName The table name
   * @param field The field to parse
   * @return The parsed string
   */
  private String parseTableLookup(
      @NonNull Document payloadEntry,
      @NonNull BdmType bdmType,
      String tlTableName,
      String field) {
    Objects.requireNonNull(payloadEntry, "Message payload cannot be empty when processing table lookups");
    // The field splits on underscores: "Customer_City" means the payload's Customer value is the
    // referenced record's nwId and City is the column to show. Parts after the second are ignored.
    String[] fieldArr = field.split("_");
    String dataItemName = fieldArr[0];

    if (payloadEntry.containsKey(dataItemName)) {
      String nwId = payloadEntry.getString(dataItemName);
      // An empty reference renders as nothing, with a trace instead of an error.
      if (StringUtils.isEmpty(nwId)) {
        NwServerLogger.trace(() ->
                String.format(
                    "Can't interpolate table lookup - no nwId. Table [%1s] nwId [%2s]"
                        + " tenant [%3s] zone [%4s] lifecycle [%5s]",
                    tlTableName,
                    nwId,
                    nwCtx.getTenant(),
                    nwCtx.getZone(),
                    nwCtx.getLifecycle()));
        return "";
      }
      StringBuilder replacementText = new StringBuilder(payloadEntry.getString("nwId"));

      // Try-with-resources closes both the connection and the streamed result set on every return
      // path, including the early empty-string returns.
      try (NwDbConnection conn = NwDbConnection.getConnection(
          nwCtx,
          bdmType,
          nwCtx.getZoneData());
          NwDbQueryResultSet
              resultSet =
              new NwDbQueryStatementHighLevelBuilder(nwCtx, tlTableName)
                  .setFilterCriteria(new Document("nwId", nwId))
                  .setStreamMode(true)
                  .build()
                  .execute(conn)) {

        Document tableLookupRecord;

        // Only the first record matching the nwId is used; no match renders as an empty string.
        if (resultSet.hasNext()) {
          tableLookupRecord = resultSet.next();
        } else {
          NwServerLogger.trace(() ->
              String.format("Could not find table lookup to interpolate for table [%1s] nwId"
                      + " [%2s] tenant [%3s] zone [%4s] lifecycle [%5s]",
                  tlTableName,
                  nwId,
                  nwCtx.getTenant(),
                  nwCtx.getZone(),
                  nwCtx.getLifecycle()));
          return "";
        }

        String tlSubfieldName = (fieldArr.length > 1) ? fieldArr[1] : null;

        if (tlSubfieldName != null) {
          if (tableLookupRecord.get(tlSubfieldName) == null) {
            NwServerLogger.trace(() ->
                    String.format(
                        "Table lookup subfield DNE to interpolate for table [%1s] nwId [%2s] "
                            + "subField [%3s] tenant [%4s] zone [%5s] lifecycle [%6s]",
                        tlTableName,
                        nwId,
                        tlSubfieldName,
                        nwCtx.getTenant(),
                        nwCtx.getZone(),
                        nwCtx.getLifecycle()));
            return "";
          }
          // A subfield whose value is itself a document, such as a currency or a name, goes back
          // through getReplacementDataItemText. It uses the referenced table's own BDM and data
          // item, so that type's parser applies.
          if (tableLookupRecord.get(tlSubfieldName).getClass() == Document.class) {
            BdmProcessor tableLookupBdm = BdmProcessor.createBdmProcessor(nwCtx, tlTableName);
            DataDictBuilder tableLookupSubfieldDataItem =
                tableLookupBdm.getDictItems().get(tlSubfieldName);

            return getReplacementDataItemText(
                    tableLookupSubfieldDataItem,
                    tlSubfieldName,
                    tableLookupBdm.getBdmType(),
                    tableLookupRecord);
          }

          if (!StringUtils.equals(String.valueOf(tableLookupRecord.get(tlSubfieldName)), null)
              && tableLookupRecord.get(tlSubfieldName) != null) {
            replacementText.replace(
                0,
                replacementText.length(),
                String.valueOf(tableLookupRecord.get(tlSubfieldName)));
          }
        }
        return replacementText.toString();
      } catch (NwException ex) {
        // Query and BDM creation failures are logged and abort the message, reporting the field,
        // table and nwId.
        throw new MessageRuntimeException(
            MessageErrorCode.ERROR_INTERPOLATING_TABLE_LOOKUP, field, tlTableName, nwId)
            .writeToLog();
      }
    } else {
      // A reference field missing from the record does not fail the message; this notice is placed
      // into the message text instead.
      return "Field '" + dataItemName
          + "'does not exist in record. Please check Message Template setup.";
    }
  }

  /**
   *
   * @param value The value to parse
   * @param dataItem The data item definition
   * @param locale The user's locale
   * @return The parsed string
   */
  private static String parseNumber(@NonNull Object value,
      @NonNull DataDictBuilder dataItem,
      @NonNull Locale locale) {
    NumberFormatBuilder numberFormatBuilder =
        new NumberFormatBuilder(locale)
            .setPercent(dataItem.isPercent())
            .setGroupingUsed(dataItem.isNumberCommaSeparated());

    // A display precision, where -1 means unset, fixes both the minimum and maximum fraction
    // digits, so 2 sets both to 2. Otherwise a data precision sets only the maximum.
    if (dataItem.getDisplayPrecision() != -1) {
        numberFormatBuilder.setMaximumFractionDigits(dataItem.getDisplayPrecision());
        numberFormatBuilder.setMinimumFractionDigits(dataItem.getDisplayPrecision());
    } else if (dataItem.getDataPrecision() != -1) {
        numberFormatBuilder.setMaximumFractionDigits(dataItem.getDataPrecision());
    }
    return numberFormatBuilder.build().format(value);
  }

  /**
   *
   * @param value The value to parse
   * @param dataItem The data item definition
   * @param locale The user's locale
   * @return The parsed string
   */
  private static String parseCurrency(@NonNull Object value,
      @NonNull DataDictBuilder dataItem,
      @NonNull Locale locale) {
    // The value must be a Document; one that cannot be converted to a currency object renders as
    // "-" instead of failing.
    Document fieldValue = (Document) value;
    NwCurrencyObject currencyObject;
    try {
      currencyObject = NwDataUtils.documentToObject(NwCurrencyObject.class, fieldValue);
    } catch (NwSysDataUtilsException ex) {
      return "-";
    }

    NumberFormat currencyFormat =
        new NumberFormatBuilder(locale)
        .setCurrency(true)
        .setCurrencyCode(currencyObject.getCode())
        .setCurrencyOptions(true, false, false)
        .build();
    // Formats using the record's own currency code together with the caller's locale.
    return currencyFormat.format(currencyObject.getCurrencyBigDecValue());
  }

  /**
   *
   * @param value The value to parse
   * @param dataItem The data item definition
   * @param locale The user's locale
   * @return The parsed string
   */
  private static String parseDate(@NonNull Object value,
      @NonNull DataDictBuilder dataItem,
      @NonNull Locale locale) {

    // Dates arrive as strings; one that NwDateUtils cannot turn into a date renders as "-". The
    // pattern comes from the data item for the given locale.
    String fieldValue = (String) value;

    LocalDate date = NwDateUtils.toLocalDate(fieldValue);
    if (date == null) {
      return "-";
    }

    String datePattern = dataItem.getDateTimeFormatPattern(locale);

    DateTimeFormatter dateFormatter =
        DateTimeFormatter.ofPattern(datePattern).withLocale(locale);

    return dateFormatter.format(date);
  }

  /**
   *
   * @param value The value to parse
   * @param dataItem The data item definition
   * @param locale The user's locale
   * @return The parsed string
   */
  private static String parseDateTime(@NonNull Object value,
      @NonNull DataDictBuilder dataItem,
      @NonNull Locale locale) {
    // Accepts whatever NwDateUtils can turn into a zoned date-time; a null result renders as "-".
    ZonedDateTime dateTime = NwDateUtils.toZonedDateTime(value);
    if (dateTime == null) {
      return "-";
    }

    String dateTimePattern = dataItem.getDateTimeFormatPattern(locale);

    DateTimeFormatter dateTimeFormatter =
        DateTimeFormatter.ofPattern(dateTimePattern).withLocale(locale);

    return dateTimeFormatter.format(dateTime);
  }

  /**
   *
   * @param value The value to parse
   * @param dataItem The data item definition
   * @param locale The user's locale
   * @return The parsed string
   */
  private static String parseName(@NonNull Object value,
      @NonNull DataDictBuilder dataItem,
      @NonNull Locale locale) {
    Document field = (Document) value;
    // Names render as their NameName string; a missing or non-string value gives "-".
    if (!(field.get("NameName") instanceof String)) {
      return "-";
    }
    return (field).getString("NameName");
  }

  /**
   *
   * @param value The value to parse
   * @param dataItem The data item definition
   * @param locale The user's locale
   * @return The parsed string
   */
  private static String parseAddress(@NonNull Object value,
      @NonNull DataDictBuilder dataItem,
      @NonNull Locale locale) {
    Document field = (Document) value;
    // Addresses render as their AddressFull string; a missing or non-string value gives "-".
    if (!(field.get("AddressFull") instanceof String)) {
      return "-";
    }
    return (field).getString("AddressFull");
  }

  /**
   *
   * @param value The value to parse
   * @param dataItem The data item definition
   * @param locale The user's locale
   * @return The parsed string
   */
  private static String parseTime(@NonNull Object value,
      @NonNull DataDictBuilder dataItem,
      @NonNull Locale locale) {

    // The value is milliseconds since midnight, stored as a Long or an Integer; any other type
    // fails the cast.
    long millisOfDay = (value instanceof Long) ? (long) value : (long) (int) value;

    long secondsOfDay = millisOfDay / MILLIS_IN_SECOND;
    // Example: 45,296,789 ms gives 45,296 seconds and 789 ms, that is 789,000,000 nanos, which is
    // 12:34:56.789. LocalTime.ofSecondOfDay throws for negative values or for a full day or more.
    long remainingNanos = (millisOfDay - secondsOfDay * MILLIS_IN_SECOND) * NANOS_IN_MILLI;

    LocalTime time = LocalTime.ofSecondOfDay(secondsOfDay).plusNanos(remainingNanos);

    String timePattern = dataItem.getDateTimeFormatPattern(locale);

    DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(timePattern).withLocale(locale);

    return timeFormatter.format(time);
  }

  /**
   * Replace {-ReportLink-} with an HTML link
   *
   * @param messageContent Content with {-ReportLink-}
   * @param reportExecutionId Report execution
   * @return Content with HTML report link
   */
  private String replaceReportLinkInContent(String messageContent, String reportExecutionId) {

    // Links are generated for the PDF rendering of the report.
    final String DESIRED_REPORT_FILETYPE = "pdf";
    final ReportExternalLinkParams linkParams =
        new ReportExternalLinkParams(DESIRED_REPORT_FILETYPE);

    String externalLink;
    String linkText;
    try {
      // The link points at the ReportExecutions record and expires 31 days from now.
      externalLink = new ExternalLink.ExternalLinkBuilder()
          .setResourceId(reportExecutionId)
          .setExpirationTime(Instant.now().toEpochMilli() + MILLIS_IN_MONTH)
          .setResourceTable("ReportExecutions")
          .setParameters(NwDataUtils.objectToDocument(linkParams))
          .build()
          .generateExternalLink(nwCtx);

      // The report execution's notification summary becomes the visible link text.
      linkText =
          ReportExecution.getReportExecutionById(reportExecutionId, nwCtx)
              .getNotificationSummary();

    } catch (NwException ex) {
      // Failures while building the link or reading the execution abort the message, reporting the
      // zone, tenant and execution id.
      throw new MessageRuntimeException(
          ex,
          MessageErrorCode.ERROR_INTERPOLATING_REPORT_LINK,
          nwCtx.getZone(),
          nwCtx.getTenant(),
          reportExecutionId);
    }

    String replacementLinkText = "<a href=\"" + externalLink + "\">" + linkText + "</a>";

    int searchFrom = 0;
    while (true) {
      int startIndex = messageContent.indexOf(DESIRED_INTERPOLATION_BEGIN, searchFrom);
      if (startIndex < 0) {
        return messageContent;
      }

      int endIndex =
          messageContent.indexOf(
              DESIRED_INTERPOLATION_END, startIndex + DESIRED_INTERPOLATION_BEGIN.length());
      if (endIndex < 0) {
        throw new MessageRuntimeException(
            MessageErrorCode.ERROR_INTERPOLATING_REPORTLINK_MISMATCHING_BRACE,
            messageContent.substring(startIndex));
      }

      messageContent =
          messageContent.substring(0, startIndex)
              + replacementLinkText
              + messageContent.substring(endIndex + DESIRED_INTERPOLATION_END.length());
      // Scanning resumes after the inserted anchor, so a "{-" inside the URL or link text is never
      // taken as a token.
      searchFrom = startIndex + replacementLinkText.length();
    }
  }

  /**
   * Turns a null dependency into a message error with the given code instead of a
   * NullPointerException.
   */
  private static void requireNonNull(Object obj, MessageErrorCode code) {
    if (obj == null) {
      throw new MessageRuntimeException(code);
    }
  }

  /**
   * Common signature of the type formatters in DATA_ITEM_PROCESSORS. Callers always pass a
   * non-null value, because getReplacementDataItemText returns early on null.
   */
  @FunctionalInterface
  protected interface DataTypeParser {
    String apply(
        @NonNull Object value,
        @NonNull DataDictBuilder dataItem,
        @NonNull Locale locale);
  }
}
