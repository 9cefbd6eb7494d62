/*
 * Turns a relative-date bucket definition into concrete date-range columns for one report run.
 * seedBucketColumns reads the start date from the report parameters. For each configured column it
 * then sets the start date, computes the low and high dates through getActualDateFromRelative,
 * copies the definition's date unit onto the column, evaluates its label from the dates formatted
 * for the report locale, and registers it with addBucketColumn. getComparatorFieldReferences names
 * the single record field linked to those ranges.
 */
package net.sysaza.reporting.bucketing.definitions;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.LocaleUtils;
import net.sysaza.reporting.bucketing.BucketColumn;
import net.sysaza.reporting.bucketing.BucketDefinition;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.fieldformatting.FieldFormattingUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@NwDataEnabled(table = "ReportBucketDefinitions", uniqueKey = "ReportBucketName")
public class BucketDefinitionRelativeDate extends BucketDefinition {

  /**
   * Fallback dates used when a column leaves its chosen relative bound empty, which leaves the
   * range open on that side.
   */
  private static final LocalDate DEFAULT_DATE_LOW = LocalDate.ofYearDay(1900, 1);
  private static final LocalDate DEFAULT_DATE_HIGH = LocalDate.ofYearDay(2100, 1);
  private static final String START_DATE_INPUT_KEY = "ReportBucketStartDateInput";
  private static final String DATE_FIELD_KEY = "ReportBucketDateField";
  private static final String INVERT_TIME_KEY = "BucketInvertTime";
  static final String DATE_UNIT_KEY = "ReportBucketDateUnit";
  static final Map<String, NwDataFieldType> FIELD_TYPE_MAP =
      NwDataUtils.getFieldsTypeMap(BucketDefinitionRelativeDate.class);

  @NwDataField(key = START_DATE_INPUT_KEY, type = NwDataFieldType.TEXT, required = true)
  private String startDateInputField;
  @NwDataField(key = DATE_FIELD_KEY, type = NwDataFieldType.TEXT, required = true)
  private String dateDataField;
  @NwDataField(key = "BucketByRelativeDateSubtable", type = NwDataFieldType.SUBTABLE)
  private List<BucketColumnRelativeDate> relativeDateColumns;
  // When true the relative bounds are swapped and negated, so the buckets run backwards in time
  @NwDataField(key = INVERT_TIME_KEY, type = NwDataFieldType.TRUEFALSE)
  private boolean invertTime = false;
  @NwDataField(key = DATE_UNIT_KEY, type = NwDataFieldType.TEXT, required = true)
  private BucketDateUnitType dateUnitType;

  @Override
  public void seedBucketColumns(NwContext nwCtx, Document reportParameters) {
    // The start date is read from the parameter named by startDateInputField; a missing or empty
    // value throws, naming that parameter. Columns are added in subtable order.
    String startDateInputValueRaw = reportParameters.getString(startDateInputField);
    if (StringUtils.isEmpty(startDateInputValueRaw)) {
      throw new NwReportingRuntimeException(ReportingErrorCode.BUCKET_PARAMETER_NOT_POPULATED, startDateInputField);
    }
    LocalDate startDateInputValue = NwDateUtils.toLocalDate(startDateInputValueRaw);

    for (BucketColumnRelativeDate dateColumn : relativeDateColumns) {
      dateColumn.setStartDate(startDateInputValue);

      // Both relative bounds are passed so that invertTime can pick the opposite one. Only the
      // high date gets the end-of-week modifier.
      dateColumn.setActualDateLow(getActualDateFromRelative(dateColumn.getRelativeDateLow(), dateColumn.getRelativeDateHigh(),
              startDateInputValue, DEFAULT_DATE_LOW, false));
      dateColumn.setActualDateHigh(getActualDateFromRelative(dateColumn.getRelativeDateHigh(),  dateColumn.getRelativeDateLow(),
              startDateInputValue, DEFAULT_DATE_HIGH, true));

      dateColumn.setDateUnitType(dateUnitType);

      try {
        Locale reportLocale = LocaleUtils.getReportLocaleProperty(nwCtx);
        // The column is serialized after its dates and unit are set. The three dates are then
        // added as text in the report locale's date pattern, so the label template can use them.
        Document evaluatedColumn = NwDataUtils.objectToDocument(dateColumn);

        String reportDefaultDateFormat =
            FieldFormattingUtils.getPatternForKey(reportLocale, "MM/DD/YYYY", "MM/dd/yyyy");
        DateTimeFormatter formatter =
            DateTimeFormatter
                .ofPattern(reportDefaultDateFormat)
                .withLocale(reportLocale);
        String actualStartDateFormattedString = formatter.format(dateColumn.getStartDate());
        String actualDateLowFormattedString = formatter.format(dateColumn.getActualDateLow());
        String actualDateHighFormattedString = formatter.format(dateColumn.getActualDateHigh());

        evaluatedColumn.put("BucketActualStartDate", actualStartDateFormattedString);
        evaluatedColumn.put("BucketActualDateLow", actualDateLowFormattedString);
        evaluatedColumn.put("BucketActualDateHigh", actualDateHighFormattedString);

        String label = BucketColumn.evaluateMergeTextLabel(nwCtx, evaluatedColumn);
        dateColumn.setEvaluatedLabel(label);
      } catch (NwSysDataUtilsException ex) {
        throw new NwReportingRuntimeException(ex, ReportingErrorCode.ERROR_CONVERTING_BUCKET_COLUMN_TO_OBJECT);
      }

      this.addBucketColumn(dateColumn);
    }
  }

  /**
   * Moves startDate by a relative number of days or weeks. Without invertTime the primary value is
   * used as is; with it, the secondary value is negated. Example in weeks, with low -2 and high 0
   * from start S: normally the low date is S minus 14 days and the high date is S plus 6 days;
   * inverted, the low date is S and the high date is S plus 20 days. When the chosen value is
   * null, defaultDate is returned unchanged.
   */
  private LocalDate getActualDateFromRelative(Integer primaryRelativeDate, Integer secondaryRelativeDate,
                                              LocalDate startDate, LocalDate defaultDate, boolean addWeekModifier) {

    int multiplier;
    Integer relativeDate;

    if (this.invertTime) {
      relativeDate = secondaryRelativeDate;
      multiplier = -1;
    } else {
      relativeDate = primaryRelativeDate;
      multiplier = 1;
    }

    LocalDate actualDate;

    if (relativeDate == null) {
      actualDate = defaultDate;
    } else {
      relativeDate *= multiplier;

      switch (dateUnitType) {
        case DAYS:
          actualDate = startDate.plusDays(relativeDate);
          break;
        case WEEKS:
          actualDate = startDate.plusWeeks(relativeDate);
          // The six extra days move the high date to the last day of its week counted from the
          // start date, so low 0 and high 0 give S through S plus 6 days.
          if (addWeekModifier) {
            actualDate = actualDate.plusDays(6);
          }
          break;
        default:
          throw new IllegalArgumentException("Unsupported DateUnitType field: " + dateUnitType);
      }
    }

    return actualDate;
  }

  /**
   * A null dateDataField makes List.of throw NullPointerException.
   */
  @Override
  public List<String> getComparatorFieldReferences() {
    return List.of(dateDataField);
  }
}
