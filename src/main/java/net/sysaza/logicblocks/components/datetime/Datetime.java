/*
 * Holds one zoned date-time for a logic-block component and does date arithmetic on such
 * components. Subclasses hand the first value, the context and the nested input to the
 * constructor. After that, values arrive as components through setValue(Component), which converts
 * Date inputs first, or as strings that are parsed into the shared zonedDateTime field.
 * executeOperation needs a list whose first entry is a Datetime with a value, and picks the work
 * by operation: "system" moves that value to a calendar boundary, while "add" and "subtract" shift
 * it by the second entry in the unit named by dateElement.
 */
package net.sysaza.logicblocks.components.datetime;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.LogicBlockDataUtils;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.date.Date;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class Datetime extends Component {
  
  
  /**
   * The switch in systemDateTimeMath compares these keys with modType after toLowerCase, so they
   * must stay all lowercase or they will never match. Callers can use any casing.
   */
  static final String NW_FIRST_DAY_OF_MONTH = "firstdayofmonth";
  static final String NW_LAST_DAY_OF_MONTH = "lastdayofmonth";
  static final String NW_FIRST_DAY_OF_YEAR = "firstdayofyear";
  static final String NW_LAST_DAY_OF_YEAR = "lastdayofyear";
  static final String NW_FIRST_DAY_OF_WEEK = "firstdayofweek";
  static final String NW_LAST_DAY_OF_WEEK = "lastdayofweek";
  static final String NW_FIRST_DAY_OF_QUARTER = "firstdayofcalendarquarter";
  static final String NW_LAST_DAY_OF_QUARTER = "lastdayofcalendarquarter";
  
  /**
   * This field is not final because setValue replaces it, and null stands for "no value".
   * getDisplayValue and getValue both render it as ISO date-time text.
   */
  protected ZonedDateTime zonedDateTime;
  protected final NwContext nwContext;
  protected final Component nestedInput;
  
  protected Datetime(ZonedDateTime zonedDateTime, NwContext nwContext, Component nestedInput) {
    this.zonedDateTime = zonedDateTime;
    this.nwContext = nwContext;
    this.nestedInput = nestedInput;
  }

  @Override
  public String getDisplayValue() {
    return NwDateUtils.toISODateTime(zonedDateTime);
  }

  @Override
  public Double getNumericValue() {
    // A date-time has no numeric form, so callers always get null here.
    return null;
  }
  
  @Override
  public String getValue() throws NwSysLBRunTimeException {
    return NwDateUtils.toISODateTime(zonedDateTime);
  }
  
  /**
   * executeOperation reads values only through this method, never through the field. That way an
   * override, such as DatetimeSystem's, can supply a value worked out at call time.
   */
  protected ZonedDateTime getZonedDateTime() throws NwSysLBRunTimeException {
    return zonedDateTime;
  }

  public Component getNestedInput() {
    return nestedInput;
  }
  
  @Override
  public void setValue(@Nullable Component value) throws NwSysLBRunTimeException {
    // A Date input is converted from its text value, using the context, before it is stored. Every
    // other component goes to the superclass handling, and so does null, because instanceof is
    // false for null.
    if (value instanceof Date) {
      // Note: NOT converting if the component is a DateTime.
      setValue(LogicBlockRunTimeHelpers.convertDateToDateTime(nwContext, value.getValue()));
    } else {
      super.setValue(value);
    }
  }

  @Override
  public void setValue(Object value) throws NwSysLBRunTimeException {
    // Null clears the value and a String is parsed. A value of any other type leaves the current
    // value unchanged.
    if (value == null) {
      zonedDateTime = null;
    } else if (value instanceof String) {
      setValueFromString((String) value);
    }
  }

  private void setValueFromString(@NonNull String dateTime) throws NwSysLBRunTimeException {
    
    // An empty string clears the value just as null does, instead of raising a format error.
    if (StringUtils.isEmpty(dateTime)) {
      zonedDateTime = null;
      return;
    }
    
    // The field is assigned before the check. A text that fails to parse therefore leaves the
    // field null, not at its earlier value, when the exception is thrown.
    zonedDateTime = NwDateUtils.toZonedDateTime(dateTime);
    if (zonedDateTime == null) {

      DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
      // The error carries the rejected text and the description of the ISO zoned formatter as the
      // expected format.
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATETIME_FORMAT, dateTime, dateTimeFormatter.toString());
    }

  }
  
  @LogicBlocks
  public static @NonNull ZonedDateTime executeOperation(@NonNull List<Component> inputDateTimeList, @NonNull String operation, @NonNull String dateElement) throws NwSysLBRunTimeException {
    
    errorIfValueIsNull("inputDateTimeList", inputDateTimeList);
    errorIfValueIsNull("mathOperation", operation);
    
    // This check calls getZonedDateTime, so a computed subclass works out its value here. An empty
    // list is not guarded, and get(0) would throw IndexOutOfBoundsException.
    if (!(inputDateTimeList.get(0) instanceof Datetime) || ((Datetime) inputDateTimeList.get(0)).getZonedDateTime() == null) {
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATETIME_INPUT);
    }
    
    // "system" uses only the first entry, so a list with a single entry is enough for it.
    if (operation.equalsIgnoreCase("system")) {
      return systemDateTimeMath(((Datetime) inputDateTimeList.get(0)).getZonedDateTime(), dateElement);
    }
    
    // Apart from "system", a list with one entry returns the first value unchanged, whatever the
    // operation string is, even one that is not recognised.
    if (inputDateTimeList.size() == 1 && inputDateTimeList.get(0) != null) {
      return ((Datetime) inputDateTimeList.get(0)).getZonedDateTime();
    }
    
    if (inputDateTimeList.get(1) == null) {
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATETIME_INPUT);
    }
    
    if (operation.equalsIgnoreCase("add")) {
      // getSafeLong reads the second entry's text value as the amount. For example, "add" with
      // "month" and "1" takes January 31 to the last day of February, because plusMonths clamps
      // the day.
      long safeModValue = LogicBlockDataUtils.getSafeLong(inputDateTimeList.get(1).getValue());
      return addDateTime(((Datetime) inputDateTimeList.get(0)).getZonedDateTime(), dateElement, safeModValue);
      
    } else if (operation.equalsIgnoreCase("subtract")) {
      // Negating the amount lets subtract reuse addDateTime. For example, "subtract" 2 with "hour"
      // becomes plusHours(-2).
      long safeModValue = LogicBlockDataUtils.getSafeLong(inputDateTimeList.get(1).getValue()) * -1;
      return addDateTime(((Datetime) inputDateTimeList.get(0)).getZonedDateTime(), dateElement, safeModValue);
    
    } else {
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_MATH_OPERATION, operation);
    }
  }
  
  /**
   * This is basically a re-purposed version of the system date (e.x. there's a system date, but this lets you pretend its
   * for example the first day of the month).
   */
  private static @NonNull ZonedDateTime systemDateTimeMath(@NonNull ZonedDateTime inputDateTime, @NonNull String modType) throws NwSysLBRunTimeException {
    
    errorIfValueIsNull("inputDateTime", inputDateTime);
    errorIfValueIsNull("modType", modType);
    
    // Truncating to the start of the day in the value's own zone makes every result here fall at
    // 00:00, the "last day" cases included.
    ZonedDateTime outputDatetime = inputDateTime.truncatedTo(ChronoUnit.DAYS);
    switch (modType.toLowerCase()) {
      case NW_FIRST_DAY_OF_MONTH:
        return outputDatetime.with(TemporalAdjusters.firstDayOfMonth());
      case NW_LAST_DAY_OF_MONTH:
        return outputDatetime.with(TemporalAdjusters.lastDayOfMonth());
      case NW_FIRST_DAY_OF_YEAR:
        return outputDatetime.with(TemporalAdjusters.firstDayOfYear());
      case NW_LAST_DAY_OF_YEAR:
        return outputDatetime.with(TemporalAdjusters.lastDayOfYear());
      case NW_FIRST_DAY_OF_WEEK:
        // A week runs Sunday to Saturday. A Wednesday moves back to the Sunday before it, and a
        // Sunday stays where it is.
        return outputDatetime.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
      case NW_LAST_DAY_OF_WEEK:
        return outputDatetime.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
      case NW_FIRST_DAY_OF_QUARTER:
        // firstMonthOfQuarter maps a month to the first month of its quarter. For example, May
        // becomes April, and the adjuster then sets the 1st.
        return outputDatetime.with(outputDatetime.getMonth().firstMonthOfQuarter()).with(TemporalAdjusters.firstDayOfMonth());
      case NW_LAST_DAY_OF_QUARTER:
        ZonedDateTime firstDayOfQuarter = outputDatetime.with(outputDatetime.getMonth().firstMonthOfQuarter()).with(TemporalAdjusters.firstDayOfMonth());
        // Two months after the quarter's first month is its last month. For example, August goes
        // to July 1, then September 1, then September 30.
        return firstDayOfQuarter.plusMonths(2).with(TemporalAdjusters.lastDayOfMonth());
      default:
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_SYSTEM_MODIFIER, modType);
    }
    
  }

  /**
   * Unit names are matched without regard to case. "duration" treats the amount as milliseconds,
   * so 90000 adds 90 seconds.
   */
  private static @NonNull ZonedDateTime addDateTime(@NonNull ZonedDateTime inputDateTime, @NonNull String modType, long modValue) throws NwSysLBRunTimeException {

    errorIfValueIsNull("inputDateTime", inputDateTime);
    errorIfValueIsNull("modType", modType);

    switch (modType.toLowerCase()) {
      case "second":
        // Under java.time rules, seconds, minutes and hours shift the instant itself. Day and
        // larger units shift the local date-time, which keeps the wall-clock time across offset
        // changes.
        return inputDateTime.plusSeconds(modValue);
      case "minute":
        return inputDateTime.plusMinutes(modValue);
      case "hour":
        return inputDateTime.plusHours(modValue);
      case "day":
        return inputDateTime.plusDays(modValue);
      case "week":
        return inputDateTime.plusWeeks(modValue);
      case "month":
        return inputDateTime.plusMonths(modValue);
      case "year":
        return inputDateTime.plusYears(modValue);
      case "duration":
        return inputDateTime.plus(modValue, ChronoUnit.MILLIS);
      default:
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATE_MODIFIER, modType);
    }

  }

}
