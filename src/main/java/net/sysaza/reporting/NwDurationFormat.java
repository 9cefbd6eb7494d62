package net.sysaza.reporting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The NwDurationFormat is used to format a given millisecond duration value into a duration based output based on the
 * lowestPrecision, highestPrecision and decimal precision configurations.
 *
 * The lowest & highest precisions must be one of the following values:
 * -       ms: milliseconds
 * -       ss: seconds
 * -       mm: minutes
 * -       hh: hours
 * -       DD: days
 * -       WW: weeks
 * -       MM: months
 * -       YYYY: years
 *
 * The lowestPrecision sets the largest duration unit to display, the highestPrecision sets the smallest one.
 * Units are displayed as integers except the highestPrecision unit, which carries the remainder as a decimal value.
 * Leading zero units are skipped.
 *
 * The decimal precision is only kept with rounding mode none; the other rounding modes (up, down or round) reset it
 * to 0.
 *
 * The formatter always outputs a single space as delimiter between duration units, and always appends the unit suffix
 * to the output's numeric values.
 */
public final class NwDurationFormat extends NumberFormat {

  static final long MS_IN_MS = 1;
  static final long MS_IN_SECOND = TimeUnit.SECONDS.toMillis(1);
  static final long MS_IN_MINUTE = TimeUnit.MINUTES.toMillis(1);
  static final long MS_IN_HOUR = TimeUnit.HOURS.toMillis(1);
  static final long MS_IN_DAY = TimeUnit.DAYS.toMillis(1);
  /**
   * Weeks, months and years are fixed multiples of a day, so every unit converts at a constant
   * rate.
   */
  static final long MS_IN_WEEK = MS_IN_DAY * 7;

  // TODO: The month and year units are inaccurate as we do not know the reference month or year
  static final long MS_IN_MONTH = MS_IN_DAY * 31;
  static final long MS_IN_YEAR = MS_IN_DAY * 365;

  private final NwDurationUnit highestPrecision;
  private final NwDurationUnit lowestPrecision;
  private final int decimalPrecision;
  private final RoundingMode roundingMode;
  private final Locale locale;

  public NwDurationFormat(NwDurationUnit lowestPrecision, NwDurationUnit highestPrecision,
      int decimalPrecision, NwRoundingMode nwRoundingMode, Locale locale) {
    this.lowestPrecision = lowestPrecision != null ? lowestPrecision : NwDurationUnit.YEARS;
    this.highestPrecision = highestPrecision != null ? highestPrecision : NwDurationUnit.MILLISECONDS;

    // Enum order runs from years to milliseconds, so the lowest precision must not sort after the
    // highest.
    if (this.lowestPrecision.compareTo(this.highestPrecision) > 0) {
      throw new IllegalArgumentException("lowestPrecision must be less than or equal to highestPrecision");
    }

    if (decimalPrecision < 0) {
      throw new IllegalArgumentException("decimal precision must be at least 0");
    }
    // reset decimal precision
    this.decimalPrecision = nwRoundingMode == NwRoundingMode.NONE ? decimalPrecision : 0;

    // Checked after the reset, so a large precision passes when rounding sets it to 0.
    if (this.decimalPrecision > this.highestPrecision.getMaxDecimals()) {
      throw new IllegalArgumentException("decimal precision [" + this.decimalPrecision
              + "] must not be greater that the highest precision's maximum: "
              + this.highestPrecision + "=" + this.highestPrecision.getMaxDecimals());
    }
    this.locale = locale != null ? locale : Locale.US;

    // A null rounding mode throws a NullPointerException here; ROUND and NONE both map to HALF_UP.
    switch (nwRoundingMode) {
      case UP:
        this.roundingMode = RoundingMode.UP;
        break;
      case DOWN:
        this.roundingMode = RoundingMode.DOWN;
        break;
      default:
        this.roundingMode = RoundingMode.HALF_UP;
        break;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    NwDurationFormat that = (NwDurationFormat) o;
    return decimalPrecision == that.decimalPrecision
            && highestPrecision == that.highestPrecision
            && lowestPrecision == that.lowestPrecision
            && roundingMode == that.roundingMode
            && locale.equals(that.locale);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), highestPrecision, lowestPrecision, decimalPrecision, roundingMode, locale);
  }

  @Override
  public Number parse(String source, ParsePosition parsePosition) {
    throw new UnsupportedOperationException("Parsing support is not available");
  }

  @Override
  public StringBuffer format(double ms, StringBuffer toAppendTo, FieldPosition pos) {
    throw new UnsupportedOperationException("formatting a double is not supported");
  }

  @Override
  public StringBuffer format(long ms, StringBuffer toAppendTo, FieldPosition pos) {
    StringBuilder sb = new StringBuilder();
    if (ms < 0) {
      sb.append("-");
    }
    // The sign is written once and the units use the magnitude; Long.MIN_VALUE stays negative
    // under Math.abs.
    long remaining = Math.abs(ms);
    // Round the whole value to the highest precision first, so a rounded-up remainder carries
    // into the larger units.
    if (highestPrecision != NwDurationUnit.MILLISECONDS) {
      final BigDecimal unitMs = BigDecimal.valueOf(highestPrecision.msPerUnit);
      remaining = BigDecimal.valueOf(remaining)
          .divide(unitMs, Math.min(decimalPrecision, highestPrecision.getMaxDecimals()), roundingMode)
          .multiply(unitMs).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    final List<NwDurationUnit> units = NwDurationUnit.getOrderedSubList(lowestPrecision, highestPrecision);

    boolean append = false;
    // The loop stops once nothing remains, so trailing zero units are not printed and 0 ms gives
    // an empty string.
    for (Iterator<NwDurationUnit> it = units.iterator(); it.hasNext() && remaining != 0; ) {
      NwDurationUnit unit = it.next();
      Number amount = getValueForUnit(remaining, unit);

      // once there is a non-zero value, we start appending units
      if (!append && amount.doubleValue() > 0) {
        append = true;
      }
      // only append once a non-zero value was found, so leading zero units are skipped
      if (append) {
        sb.append(formatUnit(amount, unit));
        sb.append(getSuffix(unit));
      }

      // Only inner units take the remainder; the last unit has already shown the whole rest as a
      // fraction.
      if (it.hasNext()) {
        // For example, 90061000 ms from days to seconds gives 1D 1h 1m 1s.
        remaining = unit.getRemainder(remaining);

        // The separator is added only when more is left, so there is no trailing space.
        if (append && remaining != 0) {
          sb.append(" ");
        }
      }
    }

    // TODO: Do we really need this position management stuff? Just append to toAppendTo?
    toAppendTo.insert(pos.getBeginIndex(), sb);
    return toAppendTo;
  }

  Number getValueForUnit(long ms, NwDurationUnit unit) {
    // this should only occur on the highest unit, when representing the remainder as a decimal
    if (unit == highestPrecision && unit != NwDurationUnit.MILLISECONDS) {
      final double rawUnits = unit.getFractionUnits(ms);

      // Limit the decimals to whatever the unit can represent (Milliseconds = 0 decimals, seconds = 3 decimals, etc)
      final int decimals = Math.min(decimalPrecision, unit.getMaxDecimals());

      return BigDecimal.valueOf(rawUnits).setScale(decimals, roundingMode).doubleValue();
    } else {
      // Whole units come out as Long, so formatUnit prints them with no decimals.
      return unit.getWholeUnits(ms);
    }
  }

  static String getSuffix(NwDurationUnit unit) {
    switch (unit) {
      case YEARS:
        return "Y";
      case MONTHS:
        return "M";
      case WEEKS:
        return "W";
      case DAYS:
        return "D";
      case HOURS:
        return "h";
      case MINUTES:
        return "m";
      case SECONDS:
        return "s";
      case MILLISECONDS:
        return "ms";
      default:
        return "";
    }
  }

  String formatUnit(Number n, NwDurationUnit unit) {
    // Only the highest fractional unit produces a Double, from getValueForUnit.
    if (n instanceof Double) {
      return formatDouble(n.doubleValue(), unit);
    } else {
      return String.format(locale, "%d", n.longValue());
    }
  }

  String formatDouble(double units, NwDurationUnit unit) {
    // Limit the decimals to whatever the unit can represent (Milliseconds = 0 decimals, seconds = 3 decimals, etc)
    final int decimals = Math.min(decimalPrecision, unit.getMaxDecimals());

    String formatString = "%." + decimals + "f";

    return String.format(locale, formatString, units);
  }

  public enum NwDurationUnit implements Comparable<NwDurationUnit> {
    YEARS("YYYY", MS_IN_YEAR, 6),
    MONTHS("MM", MS_IN_MONTH, 6),
    WEEKS("WW", MS_IN_WEEK, 5),
    DAYS("DD", MS_IN_DAY, 5),
    HOURS("hh", MS_IN_HOUR, 5),
    MINUTES("mm", MS_IN_MINUTE, 4),
    SECONDS("ss", MS_IN_SECOND, 3),
    MILLISECONDS("ms", MS_IN_MS, 0);

    private static final Map<String, NwDurationUnit> NW_MAP;
    static final List<NwDurationUnit> ORDERED_LIST;

    static {
      // Sorting uses the declaration order, from years down to milliseconds.
      ORDERED_LIST = Collections.unmodifiableList(Stream.of(values())
              .sorted()
              .collect(Collectors.toList())
      );

      // Maps format codes such as "ss" to units; an unknown code gives null from ofNwVal.
      NW_MAP = Collections.unmodifiableMap(Stream.of(values()).collect(Collectors.toMap(NwDurationUnit::getNwVal, e -> e)));
    }

    private final String nwVal;
    private final int maxDecimals;
    private final long msPerUnit;

    NwDurationUnit(String nwVal, long msPerUnit, int maxDecimals) {
      this.nwVal = Objects.requireNonNull(nwVal, "nwVal is required");
      this.msPerUnit = msPerUnit;
      this.maxDecimals = maxDecimals;
    }

    public static NwDurationUnit ofNwVal(String nwVal) {
      if (nwVal == null) {
        return null;
      }
      return NW_MAP.get(nwVal);
    }

    /**
     * Both ends are inclusive, so from SECONDS to SECONDS returns one element.
     */
    static List<NwDurationUnit> getOrderedSubList(NwDurationUnit from, NwDurationUnit to) {
      int start = ORDERED_LIST.indexOf(from);
      int end = ORDERED_LIST.indexOf(to);

      // We want to make sure to include the last index in the subList
      // subList's bound is exclusive.
      end = Math.min(end + 1, ORDERED_LIST.size());
      return ORDERED_LIST.subList(start, end);
    }

    String getNwVal() {
      return nwVal;
    }

    int getMaxDecimals() {
      return maxDecimals;
    }

    private double getFractionUnits(long ms) {
      return (ms / (double) msPerUnit);
    }

    private long getWholeUnits(long ms) {
      return ms / msPerUnit;
    }

    private long getRemainder(long ms) {
      return ms % msPerUnit;
    }
  }

  public enum NwRoundingMode {
    UP("Round Up"),
    DOWN("Round Down"),
    ROUND("Round"),
    NONE("None");

    private static final Map<String, NwRoundingMode> NW_MAP;

    static {
      NW_MAP = Collections.unmodifiableMap(Stream.of(values()).collect(Collectors.toMap(NwRoundingMode::getNwVal, e -> e)));
    }

    private final String nwVal;

    NwRoundingMode(String nwVal) {
      this.nwVal = Objects.requireNonNull(nwVal, "nwVal is required");
    }

    /**
     * A null or unknown label falls back to NONE, which keeps the requested decimals.
     */
    public static NwRoundingMode ofNwVal(String nwVal) {
      if (nwVal == null) {
        return NONE;
      }
      return NW_MAP.getOrDefault(nwVal, NONE);
    }

    String getNwVal() {
      return nwVal;
    }

  }
}
