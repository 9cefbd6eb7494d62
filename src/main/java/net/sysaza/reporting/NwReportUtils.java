/*
 * Supplies a JasperReports scriptlet whose methods are called from report expressions to format
 * numbers, currencies, dates and lookup labels, evaluate FEEL expressions, build drill-link URLs,
 * compute UTC day-boundary strings for queries and answer bucket membership questions. Instance
 * methods read their context from the running report through inherited parameter, variable and
 * field lookups, so they only work once the scriptlet is bound to a filling report. That context
 * includes the user's time zone, the ReportLocale language tag, the user context, currency data
 * item info and the bucket definition. Static helpers take everything as arguments. Most
 * formatting paths return null for null input and pass input through unchanged when no formatter
 * applies, while the currency and time-zone helpers throw when required configuration is missing.
 */
package net.sysaza.reporting;

import camundajar.impl.scala.util.Either;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sysaza.dataaccess.CurrencyConfig;
import net.sysaza.metadata.CurrencyPrecision;
import net.sysaza.metadata.listlookups.ListLookupType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.bucketing.BucketColumn;
import net.sysaza.reporting.bucketing.BucketDefinition;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.feel.NwDefaultReportingCustomFunctionProvider;
import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bson.Document;
import org.camunda.feel.FeelEngine;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Extending JRDefaultScriptlet provides getParameterValue, getVariableValue and getFieldValue,
 * which every locale, time-zone, currency and bucket helper below relies on.
 */
public class NwReportUtils extends JRDefaultScriptlet {
  /**
   * Report parameter names holding the logged-in user's country, language and time zone;
   * getCountryCode, getLanguageCode, getTimeZone and dateTimeWithLocale read them.
   */
  static final String ATTRIBUTE_COUNTRY_CODE = "LoggedInUserAttribute_CountryCode";
  static final String ATTRIBUTE_LANGUAGE_CODE = "LoggedInUserAttribute_LanguageCode";
  static final String ATTRIBUTE_TIMEZONE = "LoggedInUserAttribute_TimeZone";
  /**
   * Pattern used by dateTimeWithLocale together with the report locale.
   */
  static final String NW_SCRIPTLET_DATETIME_FORMAT = "M/d/yyyy, H:mm a";
  /**
   * Parses date-times that carry a trailing zone offset such as Z; callers parse into
   * LocalDateTime and keep only the date as written, so the offset never moves the day.
   */
  static final DateTimeFormatter NW_DB_INCOMING_DATETIME_FORMAT = DateTimeFormatter.ofPattern(
      "yyyy-MM-dd HH:mm:ssX");
  /**
   * Output pattern for query boundaries; the Z is a quoted literal, so nothing prints the real
   * offset and callers must shift the time to UTC before formatting.
   */
  static final DateTimeFormatter NW_DB_QUERY_DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss'Z'");

  /**
   * Built on first use by getFeelEngine and then reused for every evaluation on this scriptlet
   * instance.
   */
  private FeelEngine feelEngine = null;

  private FeelEngine getFeelEngine() {
    if (this.feelEngine == null) {
      // The function provider makes the custom reporting functions callable from expressions.
      this.feelEngine = new FeelEngine.Builder().functionProvider(new NwDefaultReportingCustomFunctionProvider()).build();
    }
    return this.feelEngine;
  }

  /**
   * Returns the expression's value, or null when the engine reports a failure; the failure message
   * goes only to the debug log, so callers cannot tell a failure from an expression that evaluated
   * to null.
   */
  public Object evalExpression(String expression, Map<String, Object> variables) {
    // The Scala Either holds a Failure on the left and the result value on the right.
    Either<FeelEngine.Failure, Object> result = this.getFeelEngine().evalExpression(expression, variables);
    if (result.isLeft()) {
      NwServerLogger.debug(() -> result.left().get().message());
      return null;
    }
    return result.right().get();
  }

  /**
   * A java.sql.Date becomes a java.util.Date holding the same millisecond value; any other object,
   * including null, is returned unchanged.
   */
  public Object convertDate(Object inDate) {
    if (inDate instanceof java.sql.Date) {
      java.sql.Date dbAsDate = (java.sql.Date) inDate;
      return new java.util.Date(dbAsDate.getTime());
    } else {
      return inDate;
    }
  }

  public Object format(Object formatter, Object input, ZoneId zone) {
    Object output;

    // Null input short-circuits to null before any formatter is examined.
    if (input == null)
      output = null;
    else if (formatter instanceof NumberFormat)
      output = formatNumber((NumberFormat) formatter, input);
    else if (formatter instanceof DateTimeFormatter)
      output = formatDateTime((DateTimeFormatter) formatter, input, zone);
    else {
      // With no formatter, the input type picks a default formatter from report variables:
      // timestamps and date-times use _rbDateTimeFormat, SQL and local dates _rbDateFormat, times
      // _rbTimeFormat, and any Number _rbNumberFormat. Other types, or a variable that is missing
      // or null, fall through and the input is returned as is.
      if (formatter == null) {
        String formatVariableName = null;
        if ((input instanceof ZonedDateTime) || (input instanceof LocalDateTime) || (input instanceof Timestamp)) {
          formatVariableName = "_rbDateTimeFormat";
        } else if ((input instanceof LocalDate) || (input instanceof java.sql.Date)) {
          formatVariableName = "_rbDateFormat";
        } else if ((input instanceof LocalTime) || (input instanceof Time)) {
          formatVariableName = "_rbTimeFormat";
        } else if (input instanceof Number) {
          formatVariableName = "_rbNumberFormat";
        }
        if (formatVariableName != null) {
          Object defaultFormatter = null;
          try {
            defaultFormatter = this.getVariableValue(formatVariableName);
          } catch (JRScriptletException ex) {
            NwServerLogger.info(() -> "Unable to obtain default format variable for input of type: " + input.getClass().getName(), ex);
          }
          if (defaultFormatter != null) {
            // The recursion stops after one level: the default is non-null, so the nested call
            // either formats with it or, if it is neither a NumberFormat nor a DateTimeFormatter,
            // reaches this branch with a non-null formatter and returns the input.
            return format(defaultFormatter, input, zone); // RECURSIVE CALL
          }
        }
      }
      // Also reached for formatter objects of unknown types, which leave the input untouched.
      output = input;
    }

    return output;
  }

  /**
   * Returns null for null input, and returns the input itself when the format is null or the
   * input's text is empty; otherwise returns the formatted String.
   */
  public static Object formatNumber(NumberFormat format, Object input) {
    Object output;
    if (input == null) {
      output = null;
    } else if (format == null) {
      output = input;

    } else {
      String stringValue = String.valueOf(input);
      if (StringUtils.isEmpty(stringValue)) {
        output = input;
      } else {
        // Text containing a dot is formatted through a BigDecimal built from that text, so
        // rounding works on the digits String.valueOf prints rather than on the binary double.
        // Dotted text that is not a number makes the BigDecimal constructor throw
        // NumberFormatException.
        if (stringValue.contains(".")) {
          BigDecimal number = new BigDecimal(stringValue);
          output = format.format(number);
        } else {
          // Integers and other values without a dot go to the format directly.
          output = format.format(input);
        }

        try {
          // When the format reports a currency, every character except digits, dot, comma,
          // parentheses, percent, minus, whitespace and slash is removed, so "$1,234.50" becomes
          // "1,234.50". A format whose getCurrency throws UnsupportedOperationException is logged
          // and keeps its symbols.
          if (format.getCurrency() != null) {
            output = ((String) output).replaceAll("[^0123456789.,()%\\-\\s/]", "");
          }
        } catch (UnsupportedOperationException ex) {
          NwServerLogger.debug(() -> "NumberFormat instance does not support the getCurrency method call. Ignoring currency handling.", ex);
        }

      }
    }

    return output;
  }

  /**
   * Sets the currency on the caller's own format instance, so it stays set for anyone reusing that
   * format. A null code keeps the current currency, and an unknown code makes Currency.getInstance
   * throw IllegalArgumentException.
   */
  public static Object formatCurrency(NumberFormat format, Number input, String currencyCode) {
    Object output;
    if (input == null) {
      output = null;
    } else if (format == null) {
      output = input;
    } else {
      if (currencyCode != null) {
        format.setCurrency(Currency.getInstance(currencyCode));
      }

      output = format.format(input);
    }

    return output;
  }

  /**
   * Same as the five-argument form with isCurrencyCodeColumn false.
   */
  public Object formatCurrencyBigDecimal(NumberFormat format, Object input, String currencyCode, String contentItemRef) throws JRScriptletException {
    return formatCurrencyBigDecimal(format, input,currencyCode, contentItemRef, false);
  }

  public Object formatCurrencyBigDecimal(NumberFormat format, Object input, String currencyCode,
                                         String contentItemRef, boolean isCurrencyCodeColumn) throws JRScriptletException {
    Object output = input;

    // Formatting needs a non-null input and format and a non-empty code; otherwise the input comes
    // back unchanged, or an empty string for a currency-code column.
    if (input != null && format != null && !StringUtils.isEmpty(currencyCode)) {
      String currencyProfileName = null;

      // A currency-code column shows the code itself instead of a formatted amount.
      if (isCurrencyCodeColumn) {
        return currencyCode;
      }

      if (StringUtils.isNotEmpty(contentItemRef)) {
        // Extracts the dataItem name: the text after the last underscore of the itemRef
        String dataItemRef = contentItemRef.substring(contentItemRef.lastIndexOf('_') + 1);
        // The data item's currency profile, if one is seeded, refines the precision lookup below.
        currencyProfileName = getCurrencyProfile(dataItemRef);
      }

      // Works on a copy of the caller's format instance. The currency, fraction digits and symbols
      // set here do not carry over to later calls that share the same format.
      format = (NumberFormat) format.clone();
      format.setCurrency(Currency.getInstance(currencyCode));

      // A format already set to show no decimals keeps that. Otherwise minimum and maximum
      // fraction digits are both pinned to the currency's display decimals, so with 2 display
      // decimals an input of 5 prints as 5.00.
      if (format.getMaximumFractionDigits() != 0) {
        CurrencyPrecision decimalPrecision = CurrencyPrecision.getDecimalPrecision(this.getNwCtx(), currencyCode, currencyProfileName);
        format.setMinimumFractionDigits(decimalPrecision.getDisplayDecimals());
        format.setMaximumFractionDigits(decimalPrecision.getDisplayDecimals());
      }

      // Both lookups go through the user context parameter. A missing currency record aborts with
      // NO_CURRENCY_MANNAGER_RECORD, and a format that is not a DecimalFormat cannot take a custom
      // symbol, so it aborts with ERROR_CASTING_CURRENCY_FORMAT.
      CurrencyConfig currencyConfig = CurrencyConfig.getConfig(this.getNwCtx(), currencyCode);

      if (currencyConfig != null) {
        if (format instanceof DecimalFormat) {
          DecimalFormat df = (DecimalFormat) format;
          DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
          // The configured symbol replaces the one the locale would print for this currency.
          dfs.setCurrencySymbol(currencyConfig.getCurrencySymbol());
          df.setDecimalFormatSymbols(dfs);
          output = format.format(input);
        } else {
          throw new NwReportingRuntimeException(ReportingErrorCode.ERROR_CASTING_CURRENCY_FORMAT, contentItemRef);
        }
      } else {
        throw new NwReportingRuntimeException(ReportingErrorCode.NO_CURRENCY_MANNAGER_RECORD, currencyCode);
      }
    } else if (isCurrencyCodeColumn) {
      output = "";
    }

    return output;
  }

  /**
   * Unlike format, a null formatter returns the input, even a null one, before the null-input
   * check runs.
   */
  public static Object formatDateTime(DateTimeFormatter formatter, Object input, ZoneId zone) {
    if (formatter == null) {
      return input;
    }

    if (input == null) {
      return null;
    }

    TemporalAccessor temporal = null;

    // Coerces the input to a TemporalAccessor: a java.sql.Date becomes its LocalDate, a Long is
    // read as epoch milliseconds and turned into a local time of day, a Timestamp becomes that
    // instant in the given zone, and java.time values pass through.
    if (input instanceof Date) {
      temporal = ((Date) input).toLocalDate();
    } else if (input instanceof Long) {
      temporal = new Time((Long) input).toLocalTime();
    } else if (input instanceof Timestamp) {
      Instant instant = ((Timestamp) input).toInstant();
      // A null zone makes atZone throw NullPointerException, so Timestamp input always needs a
      // zone.
      temporal = instant.atZone(zone);
    } else if (input instanceof TemporalAccessor) {
      temporal = (TemporalAccessor) input;
    }

    // Unrecognised types, such as a plain java.util.Date, are logged and returned unchanged.
    if (temporal == null) {
      NwServerLogger.info(() -> "Unable to coerce input type: " + input.getClass().getName() + " to TemporalAccessor");
      return input;
    }

    // The formatter throws if its pattern asks for a field the temporal lacks, such as hours from
    // a LocalDate.
    return formatter.format(temporal);
  }

  /**
   * Maps a stored parameter value to its display label. For the Single lookup type the whole value
   * is one key; for any other type the value is treated as a list and the labels are joined with
   * ", ". A key missing from the map gives a null label.
   */
  public static String constructLookupLabel(Map<String, String> lookupMap, Object paramValue, String lookupType) {
    String lookupLabel = null;
    paramValue = paramValue.toString();

    if (lookupType.equals(ListLookupType.Single.toString())) {
      if (lookupMap.containsKey(paramValue)) {
        lookupLabel = lookupMap.get(paramValue);
      }
    } else {
      // Trace: 'A', 'B' is rewritten to ["A", "B"]; splitting on the quote-comma-space-quote
      // separator gives [ "A and B" ] pieces, and cleaning leaves A and B as keys.
      paramValue = formatMultiParamValue((String) paramValue);

      String[] values = ((String) paramValue).split("\", \"");

      for (String val : values) {
        val = cleanIndividualLookupValue(val);
        String label = null;

        if (lookupMap.containsKey(val)) {
          label = lookupMap.get(val);
        }

        if (lookupLabel == null) {
          lookupLabel = label;
        } else {
          lookupLabel += ", " + label;
        }
      }
    }

    return lookupLabel;
  }

  /**
   * Only a leading bracket-quote and a trailing quote-bracket are removed; quotes inside a value
   * stay.
   */
  private static String cleanIndividualLookupValue(String lookupValue) {
    // Removes the [" and "] characters at either end of output label
    if(lookupValue.startsWith("[\"")) {
      lookupValue = lookupValue.substring(2);
    }
    if(lookupValue.endsWith("\"]")) {
      lookupValue = lookupValue.substring(0, lookupValue.length() - 2);
    }

    return lookupValue;
  }

  /**
   * Rewrites a single-quoted, comma-separated list into the bracketed, double-quoted form the
   * caller splits. Each piece loses its first and last character, so 'A' becomes "A"; text not
   * starting with a single quote is returned as is.
   */
  private static String formatMultiParamValue(String paramValue) {
    if (paramValue.startsWith("'")) {
      String[] values = paramValue.split(", ");
      String newParamValue = "";

      for (String val : values) {
        newParamValue += "\"" + val.substring(1, (val.length() - 1)) + "\", ";
      }

      // The substring drops the final ", " separator before the closing bracket is added.
      return "[" + newParamValue.substring(0, newParamValue.length() - 2) + "]";
    }

    return paramValue;
  }

  /**
   * Pairs names with values by index into a read-only map, and a later duplicate name overwrites
   * an earlier one. Null or empty names return a new, modifiable empty map and ignore values;
   * otherwise values must be non-null and exactly as long as names.
   */
  public static Map<String, Object> buildMap(String[] names, Object[] values) {
    if (names != null && names.length != 0) {
      if (values == null) {
        throw new IllegalArgumentException("values array cannot be null");
      } else if (values.length != names.length) {
        throw new IllegalArgumentException("values array must be same length as names array");
      }
      Map<String, Object> varMap = new HashMap<>(names.length);
      for (int i = 0; i < names.length; i++) {
        varMap.put(names[i], values[i]);
      }
      return Collections.unmodifiableMap(varMap);
    }
    return new HashMap<>();
  }

  /**
   * Accepts a data-URI style string and decodes only the text after the first comma; without a
   * comma indexOf returns -1, so the whole string is decoded.
   */
  public ByteArrayInputStream displayImage(String imageStr) {
    String base64Image = imageStr.substring(imageStr.indexOf(',') + 1);
    return new ByteArrayInputStream(Base64.decodeBase64(base64Image.getBytes()));
  }

  /**
   * Any null argument gives null; otherwise the number is formatted with the report locale from
   * getLocale.
   */
  public String numberWithLocale(Double num, String langCode, String countryCode) {
    String formattedNum = null;

    if (num != null && langCode != null && countryCode != null) {
      formattedNum = NumberFormat.getInstance(getLocale()).format(num);
    }

    return formattedNum;
  }

  /**
   * Uses the locale's currency pattern with the symbol blanked, so only grouping, decimals and
   * sign markers remain. Currency.getInstance throws IllegalArgumentException for a locale without
   * a supported country. With noDecimals the maximum fraction digits drop to 0 and the format
   * rounds half-even, so 123.45 prints as 123.
   */
  private static String currencyWithoutSymbol(BigDecimal realCurrencyValue, Locale currentLocale, boolean noDecimals) {
    String formattedCurrency = null;

    if (realCurrencyValue != null && currentLocale != null) {
      DecimalFormat format = (DecimalFormat) (NumberFormat.getCurrencyInstance(currentLocale));
      format.setCurrency(Currency.getInstance(currentLocale));
      DecimalFormatSymbols decimalFormatSymbol = format.getDecimalFormatSymbols();
      decimalFormatSymbol.setCurrencySymbol("");
      format.setDecimalFormatSymbols(decimalFormatSymbol);

      if (noDecimals) {
        format.setMaximumFractionDigits(0);
      }

      formattedCurrency = format.format(realCurrencyValue);
    }

    return formattedCurrency;
  }

  /**
   * Produces the scaled long that currencyWithLocale reads back; null when either argument is
   * null.
   */
  public Long toLongCurrency(Double currencyFormatted, Integer currencyDecimals) {
    Long currencyUnformatted = null;

    if (currencyFormatted != null && currencyDecimals != null) {
      // The decimal text of the double is shifted by the given decimals and truncated toward zero.
      // 1.15 with 2 decimals yields 115.
      currencyUnformatted = BigDecimal.valueOf(currencyFormatted).movePointRight(currencyDecimals).longValue();
    }

    return currencyUnformatted;
  }

  /**
   * The stored value is an unscaled integer, so 12345 with 2 decimals is read as 123.45. With
   * useSymbol true the given currency is formatted in the report locale with fraction digits
   * capped at 0, so a US locale prints $123; otherwise the locale's own currency rules apply
   * without a symbol.
   */
  public String currencyWithLocaleNoDecimals(String currencyCode, Long currencyValue, Integer currencyDecimals, Boolean useSymbol) {
    String formattedCurrency = null;

    if (currencyCode != null && currencyValue != null && currencyDecimals != null) {
      Locale currentLocale = getLocale();
      // BigDecimal(unscaledValue, scale) divides by ten to the power of the scale; a negative
      // scale multiplies instead.
      BigDecimal realCurrencyValue = new BigDecimal(BigInteger.valueOf(currencyValue), currencyDecimals);

      if (useSymbol != null && useSymbol) {
        Currency myCurrency = Currency.getInstance(currencyCode);
        NumberFormat format = NumberFormat.getCurrencyInstance(currentLocale);
        format.setCurrency(myCurrency);
        format.setMaximumFractionDigits(0);
        formattedCurrency = format.format(realCurrencyValue);
      } else {
        formattedCurrency = currencyWithoutSymbol(realCurrencyValue, currentLocale, true);
      }
    }

    return formattedCurrency;
  }

  /**
   * Reads the scaled value the same way but keeps the currency's default fraction digits, so 12345
   * with 2 decimals in USD under a US locale prints $123.45. A null useSymbol counts as false.
   */
  public String currencyWithLocale(String currencyCode, Long currencyValue, Integer currencyDecimals, Boolean useSymbol) {
    String formattedCurrency = null;

    if (currencyCode != null && currencyValue != null && currencyDecimals != null) {
      Locale currentLocale = getLocale();
      BigDecimal realCurrencyValue = new BigDecimal(BigInteger.valueOf(currencyValue), currencyDecimals);

      if (useSymbol != null && useSymbol) {
        Currency myCurrency = Currency.getInstance(currencyCode);
        NumberFormat format = NumberFormat.getCurrencyInstance(currentLocale);
        format.setCurrency(myCurrency);
        formattedCurrency = format.format(realCurrencyValue);
      } else {
        formattedCurrency = currencyWithoutSymbol(realCurrencyValue, currentLocale, false);
      }
    }

    return formattedCurrency;
  }

  /**
   * Parses a JSON currency object such as {"CurrencyValue": 12345, "CurrencyDecimals": 2,
   * "CurrencyCode": "USD"} and formats it through the four-argument overload; a null string
   * returns null.
   */
  public String currencyWithLocale(String currencyField, Boolean useSymbol) throws JRScriptletException {
    try {
      if (currencyField == null) {
        return null;
      } else {
        Document doc = Document.parse(currencyField);
        Object currVal = doc.get("CurrencyValue");
        Long currencyValue;
        // JSON parsing yields Int32 for small numbers and Int64 for large ones, so both are
        // widened to Long; any other type, including a missing value, is rejected.
        if (currVal instanceof Long) {
          currencyValue = (Long) currVal;
        } else if (currVal instanceof Integer) {
          currencyValue = (long) ((Integer) currVal);
        } else {
          throw new JRScriptletException("Invalid currency: " + currencyField);
        }
        // getInteger throws ClassCastException for a non-integer value; like every failure here it
        // is caught below.
        Integer currencyDecimals = doc.getInteger("CurrencyDecimals");
        String currencyCode = doc.getString("CurrencyCode");
        // If any property is null, the currency is invalid
        if (currencyCode == null || currencyValue == null || currencyDecimals == null) {
          throw new JRScriptletException("Invalid currency: " + currencyField);
        }
        // Return formatted value
        return currencyWithLocale(currencyCode, currencyValue, currencyDecimals, useSymbol);
      }
    } catch (Exception e) {
      // Every exception, including the JRScriptletException thrown above, is rewrapped with its
      // message and full stack trace in the new message.
      throw new JRScriptletException(e.getMessage() + "; " + ExceptionUtils.getStackTrace(e));
    }
  }

  /**
   * A null date gives null and a null style gives the date's toString; otherwise the DateFormat
   * style is applied in the report locale.
   */
  private String dateWithLocale(Date date, Integer format) {
    String localeDate = null;

    if (date != null) {
      if (format == null) {
        localeDate = date.toString();
      } else {
        DateFormat df = DateFormat.getDateInstance(format, getLocale());
        localeDate = df.format(date);
      }
    }

    return localeDate;
  }

  /**
   * Defaults to the SHORT style, the same result as dateWithLocaleShort.
   */
  public String dateWithLocale(Date date) {
    return dateWithLocale(date, DateFormat.SHORT);
  }

  public String dateWithLocaleShort(Date date) {
    return dateWithLocale(date, DateFormat.SHORT);
  }

  public String dateWithLocaleMedium(Date date) {
    return dateWithLocale(date, DateFormat.MEDIUM);
  }

  public String dateWithLocaleLong(Date date) {
    return dateWithLocale(date, DateFormat.LONG);
  }

  public String dateWithLocaleFull(Date date) {
    return dateWithLocale(date, DateFormat.FULL);
  }

  /**
   * A failed parameter lookup becomes a "No timezone" error, while a null or malformed zone value
   * fails inside ZoneId.of instead.
   */
  public String dateTimeWithLocale(Timestamp timestamp) throws JRScriptletException {
    ZoneId zoneId;

    try {
      zoneId = ZoneId.of((String) getParameterValue(ATTRIBUTE_TIMEZONE));
    } catch (JRScriptletException ex) {
      throw new JRScriptletException("No timezone attached to user token");
    }

    return dateTimeWithLocale(timestamp.toInstant(), zoneId);
  }

  /**
   * The caller supplies the zone id; ZoneId.of throws for an unknown id.
   */
  public String dateTimeWithLocale(Timestamp timestamp, String zoneIdString) {
    return dateTimeWithLocale(timestamp.toInstant(), ZoneId.of(zoneIdString));
  }

  /**
   * The instant is shown as wall-clock time in the zone, with the report locale supplying
   * localized text such as the AM/PM marker.
   */
  private String dateTimeWithLocale(Instant instant, ZoneId zoneId) {
    ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, zoneId);
    return DateTimeFormatter.ofPattern(NW_SCRIPTLET_DATETIME_FORMAT, getLocale()).format(zdt);
  }

  /**
   * Builds a drill-link URL from the client URL, zone, lifecycle, application and form, then
   * appends the optional app setting and each named value. Application name and form type are
   * required.
   */
  public String getDrillableBaseUrl(String applicationName, String formType, String appSettingName, String... parametersToInclude) throws JRScriptletException {
    if (applicationName == null || formType == null) {
      throw new JRScriptletException("You must include application name and form type (list, detail) as the first two arguments.");
    }

    String clientUrlStr = null;
    String zoneStr = null;
    String lifecycleStr = null;

    Object zone = null;
    Object lifecycle = null;
    Object clientUrl = null;

    // The three lookups share one try block, so if an earlier lookup throws, the later ones are
    // skipped and every unread value takes its default.
    try {
      zone = getParameterValue("LoggedInUserAttribute_Zone");
      lifecycle = getParameterValue("LoggedInUserAttribute_Lifecycle");
      clientUrl = getParameterValue("LoggedInUserAttribute_ClientURL");
    } catch (JRScriptletException e) {
      // Missing parameters fall back to the defaults below
    }

    if (clientUrl != null) {
      clientUrlStr = (String) clientUrl;
    } else {
      clientUrlStr = "https://apps.example";
    }

    if (zone != null) {
      zoneStr = (String) zone;
    } else {
      zoneStr = "AppStable";
    }

    if (lifecycle != null) {
      lifecycleStr = (String) lifecycle;
    } else {
      lifecycleStr = "base";
    }

    // With zone and lifecycle missing, the result is the client URL followed by
    // /#/drilllink?NwDrillZone=AppStable&NwDrillLifecycle=base&NwDrillApplication=App&NwDrillForm=list
    // for application App and form list.
    StringBuilder url = new StringBuilder(clientUrlStr).append("/#/drilllink?").append("NwDrillZone=").append(zoneStr).append("&").append("NwDrillLifecycle=").append(lifecycleStr).append("&").append("NwDrillApplication=").append(applicationName).append("&").append("NwDrillForm=").append(formType);

    if (appSettingName != null) {
      url.append("&").append("NwDrillAppSettingName=").append(appSettingName);
    }

    // Each name is looked up as a report parameter first and as a field only if that lookup
    // throws. Only String values are appended, so a parameter found as null or non-String is
    // skipped without trying the field, and names found in neither are only logged.
    for (String paramKey : parametersToInclude) {
      Object paramValue = null;
      try {
        paramValue = getParameterValue(paramKey);
        if (paramValue instanceof String) {
          url.append("&").append(paramKey).append("=").append(paramValue);
        }
      } catch (JRScriptletException e) {
        try {
          paramValue = getFieldValue(paramKey);
          if (paramValue instanceof String) {
            url.append("&").append(paramKey).append("=").append(paramValue);
          }
        } catch (JRScriptletException e2) {
          NwServerLogger.info(() -> "User asked for param/field, but could not find: [" + paramKey + "]");
        }
      }
    }

    return url.toString();
  }

  /**
   * Produces the UTC text for 23:59:59 local on the day numDays after date; zero is allowed and
   * gives the end of date itself, while a negative count throws.
   */
  private String getJustBeforeMidnightXDaysAfterThisDate(LocalDate date, int numDays) throws JRScriptletException {
    if (numDays < 0) {
      throw new JRScriptletException("numDays passed to getJustBeforeMidnightXDaysAfterThisDate is [" + numDays + "], but MUST be a positive number.");
    }
    // The offset is the one in force at the target end of day in the user's time zone.
    int offsetInSeconds = date.atStartOfDay().plusDays(1).minusSeconds(1).plusDays(numDays)
        .atZone(this.getTimeZone()).getOffset().getTotalSeconds();
    // Builds the end of the day as a local date-time and then subtracts the offset before
    // attaching the zone. For a zone at UTC-05:00, the offset is -18000 s, so 23:59:59 local
    // becomes 04:59:59 the next day before formatting.
    return date.atStartOfDay().plusDays(1).minusSeconds(1).minusSeconds(offsetInSeconds).plusDays(numDays)
        .atZone(this.getTimeZone())
        .toOffsetDateTime()
        .format(NW_DB_QUERY_DATETIME_FORMAT);
  }

  /**
   * Expects an ISO date string; LocalDate.parse throws DateTimeParseException on any other layout.
   */
  public String getJustBeforeMidnightXDaysAfterThisDate(String date, int numDays) throws JRScriptletException {
    return getJustBeforeMidnightXDaysAfterThisDate(LocalDate.parse(date), numDays);
  }

  /**
   * Only the calendar date of the incoming date-time is used; its time of day and offset are
   * dropped.
   */
  public String getJustBeforeMidnightXDaysAfterThisDateTime(String dateTime, int numDays) throws JRScriptletException {
    return getJustBeforeMidnightXDaysAfterThisDate(LocalDateTime.parse(dateTime, NW_DB_INCOMING_DATETIME_FORMAT).toLocalDate(), numDays);
  }

  /**
   * Produces the UTC text of local midnight numDays before date, with the offset taken at that
   * earlier midnight. In a zone at UTC+02:00 the offset is 7200 s, so 00:00 local prints as 22:00
   * of the previous day with the Z suffix.
   */
  private String getMidnightXDaysBeforeThisDate(LocalDate date, int numDays) throws JRScriptletException {
    if (numDays < 0) {
      throw new JRScriptletException("numDays passed to getMidnightXDaysBeforeThisDate is [" + numDays + "], but MUST be a positive number.");
    }
    int offsetInSeconds = date.minusDays(numDays).atStartOfDay().atZone(this.getTimeZone()).getOffset().getTotalSeconds();
    return date.minusDays(numDays).atStartOfDay().atZone(this.getTimeZone()).toOffsetDateTime().minusSeconds(offsetInSeconds).format(NW_DB_QUERY_DATETIME_FORMAT);
  }

  public String getMidnightXDaysBeforeThisDate(String date, int numDays) throws JRScriptletException {
    return getMidnightXDaysBeforeThisDate(LocalDate.parse(date), numDays);
  }

  /**
   * Goes back numDays from the date part of the incoming date-time, exactly as
   * getMidnightXDaysBeforeThisDate does.
   */
  public String getMidnightXDaysFromThisDateTime(String dateTime, int numDays) throws JRScriptletException {
    return getMidnightXDaysBeforeThisDate(LocalDateTime.parse(dateTime, NW_DB_INCOMING_DATETIME_FORMAT).toLocalDate(), numDays);
  }

  /**
   * Gives the same result as getMidnightXDaysBeforeThisDate with zero days.
   */
  private String getMidnightOfThisDate(LocalDate date) throws JRScriptletException {
    int offsetInSeconds = date.atStartOfDay().atZone(this.getTimeZone()).getOffset().getTotalSeconds();
    // Local midnight is shifted by that date's offset and printed with a literal 'Z' suffix. The
    // formatter adds no real offset, so the subtraction alone turns local time into UTC text.
    return date.atStartOfDay().atZone(this.getTimeZone()).toOffsetDateTime().minusSeconds(offsetInSeconds).format(NW_DB_QUERY_DATETIME_FORMAT);
  }

  String getMidnightOfThisDate(String date) throws JRScriptletException {
    return getMidnightOfThisDate(LocalDate.parse(date));
  }

  String getMidnightOfThisDateTime(String dateTime) throws JRScriptletException {
    return getMidnightOfThisDate(LocalDateTime.parse(dateTime, NW_DB_INCOMING_DATETIME_FORMAT).toLocalDate());
  }

  private String getJustBeforeMidnightOfThisDate(LocalDate date) throws JRScriptletException {
    int offsetInSeconds = date.plusDays(1).atStartOfDay().minusSeconds(1).atZone(this.getTimeZone()).getOffset().getTotalSeconds();
    // End of day is the next day's start minus one second, so 23:59:59 local. It is then shifted
    // by that time's offset the same way as the midnight variants.
    return date.plusDays(1).atStartOfDay().minusSeconds(1).atZone(this.getTimeZone()).toOffsetDateTime().minusSeconds(offsetInSeconds).format(NW_DB_QUERY_DATETIME_FORMAT);
  }

  String getJustBeforeMidnightOfThisDate(String date) throws JRScriptletException {
    return getJustBeforeMidnightOfThisDate(LocalDate.parse(date));
  }

  String getJustBeforeMidnightOfThisDateTime(String dateTime) throws JRScriptletException {
    return getJustBeforeMidnightOfThisDate(LocalDateTime.parse(dateTime, NW_DB_INCOMING_DATETIME_FORMAT).toLocalDate());
  }

  /**
   * Expose the same two parsing rules the day-boundary methods use.
   */
  LocalDate getLocalDateFromDateString(String date) {
    return LocalDate.parse(date);
  }

  LocalDate getLocalDateFromDateTimeString(String dateTime) {
    return LocalDateTime.parse(dateTime, NW_DB_INCOMING_DATETIME_FORMAT).toLocalDate();
  }

  /**
   * Every day-boundary method depends on this. A null, empty or unknown zone id throws
   * JRScriptletException, and for an unknown id the zone parser's message is included.
   */
  public ZoneId getTimeZone() throws JRScriptletException {
    Object timezoneObj = getParameterValue(ATTRIBUTE_TIMEZONE);

    if (timezoneObj == null || ((String) timezoneObj).isEmpty()) {
      throw new JRScriptletException("Invalid timezone: " + timezoneObj);
    } else {
      try {
        return ZoneId.of((String) timezoneObj);
      } catch (Exception ex) {
        throw new JRScriptletException("Invalid timezone: " + timezoneObj + "; error message = " + ex.getMessage());
      }
    }

  }

  /**
   * The two-argument lookup with false returns null for an undeclared parameter instead of
   * throwing. A null user value falls back to the demo parameter, which must be declared;
   * getCountryCode follows the same pattern.
   */
  public Object getLanguageCode() throws JRScriptletException {
    Object languageCode = getParameterValue(ATTRIBUTE_LANGUAGE_CODE, false);
    if (languageCode == null) {
      languageCode = getParameterValue("NwDemoLanguageCode");
    }

    return languageCode;
  }

  public Object getCountryCode() throws JRScriptletException {
    Object countryCode = getParameterValue(ATTRIBUTE_COUNTRY_CODE, false);
    if (countryCode == null) {
      countryCode = getParameterValue("NwDemoCountryCode");
    }

    return countryCode;
  }

  /**
   * Reads ReportLocale as a language tag such as en-GB; if the parameter lookup throws, Locale.US
   * is used.
   */
  public Locale getLocale() {
    try {
      return Locale.forLanguageTag((String) getParameterValue("ReportLocale"));
    } catch (JRScriptletException e) {
      return Locale.US;
    }

  }

  /**
   * Numbers are converted with doubleValue, and anything else is cast to String and parsed, so
   * other types throw ClassCastException and bad text throws NumberFormatException.
   */
  public static Double castDoubleParam(Object param) {
    if (param == null) {
      return null;
    }
    if (param instanceof Number) {
      return (param instanceof Double) ? (Double) param : ((Number) param).doubleValue();
    } else {
      return Double.valueOf(((String) param));
    }
  }

  /**
   * Non-Long numbers are truncated by longValue, so 12.9 becomes 12; strings must be whole
   * numbers, so "12.5" throws NumberFormatException.
   */
  public static Long castLongParam(Object param) {
    if (param == null) {
      return null;
    } else if (param instanceof Number) {
      return (param instanceof Long) ? (Long) param : ((Number) param).longValue();
    } else {
      return Long.valueOf(((String) param));
    }
  }

  /**
   * Returns the last non-empty new value, or else the existing one: existing USD with new values
   * "", EUR and null yields EUR, while new values "" and null keep USD.
   */
  public static @Nullable String getLatestCurrencyCode(
      @Nullable String existingVariableValue,
      @Nullable String... newVariableValues) {
    String latestCurrencyCode = existingVariableValue;
    for (String newVariableValue : newVariableValues) {
      if (StringUtils.isNotEmpty(newVariableValue)) {
        latestCurrencyCode = newVariableValue;
      }
    }
    return latestCurrencyCode;
  }

  /**
   * The user context arrives as a report parameter; the currency precision and config lookups use
   * it.
   */
  private NwContext getNwCtx() throws JRScriptletException {
    return (NwContext) this.getParameterValue("_rbNwUserCtx");
  }

  /**
   * Looks up the data item in a report variable that maps data item names to currency profile
   * names; a missing variable or item gives null.
   */
  private String getCurrencyProfile(String dataItemName) {
    try {
      @SuppressWarnings("unchecked")
      Map<String, String> currencyDataItemInfo = (Map<String, String>) this.getVariableValue("_rbCurrencyDataItemInfo");
      return currencyDataItemInfo == null ? null : currencyDataItemInfo.get(dataItemName);
    } catch (JRScriptletException ex) {
      NwServerLogger.trace(() -> "No currency data item info seeded in report. Error when trying to retrieve variable.", ex);
      return null;
    }
  }

  /**
   * Parses the mapper JSON, stores the source value under sourceValue (replacing any value already
   * there) and renders the document back to JSON. SQL dates become their yyyy-mm-dd text,
   * timestamps go through NwDateUtils.toISODateTime, and other values are stored as they are.
   */
  public static String insertDataMapperValue(String dataMapperString, Object sourceValue) {
    Document dataMapperDoc = Document.parse(dataMapperString);
    if (sourceValue instanceof Date) {
      sourceValue = String.valueOf(sourceValue);
    } else if (sourceValue instanceof Timestamp) {
      sourceValue = NwDateUtils.toISODateTime(sourceValue);
    }
    return dataMapperDoc.append("sourceValue", sourceValue).toString();
  }

  /**
   * bucketIndex selects a column from the seeded bucket list; an index outside that list makes
   * List.get throw IndexOutOfBoundsException.
   */
  public boolean isValueInBucket(int bucketIndex, Object... bucketValues) throws JRScriptletException {
    return getBucketColumn(bucketIndex).isRecordInBucket(bucketValues);
  }

  public boolean isRunningTotalValueInBucket(int bucketIndex, Object... bucketValues) throws JRScriptletException {
    return getBucketColumn(bucketIndex).isRunningTotalRecordInBucket(bucketValues);
  }

  /**
   * Returns the column's summation value only for records inside the bucket, and the Long 0
   * otherwise.
   */
  public Object getBucketCalculationValue(int bucketIndex, Object... bucketValues) throws JRScriptletException {
    if (isValueInBucket(bucketIndex, bucketValues)) {
      return getBucketColumn(bucketIndex).getRecordSummationValue(bucketValues);
    }

    return 0L;
  }

  /**
   * Membership uses the running-total test, while the value comes from the same summation call as
   * getBucketCalculationValue.
   */
  public Object getRunningTotalBucketCalculationValue(int bucketIndex, Object... bucketValues) throws JRScriptletException {
    if (isRunningTotalValueInBucket(bucketIndex, bucketValues)) {
      return getBucketColumn(bucketIndex).getRecordSummationValue(bucketValues);
    }
    return 0L;
  }

  /**
   * A null source gives an empty string before membership is checked; otherwise the source value
   * is shown inside the bucket and defaultValue outside it.
   */
  public Object getBucketFieldValue(int bucketIndex, Object sourceValue, Object defaultValue, Object... bucketValues) throws JRScriptletException {
    if (sourceValue == null) {
      return "";
    }
    return isValueInBucket(bucketIndex, bucketValues) ? sourceValue : defaultValue;
  }

  private BucketColumn getBucketColumn(int bucketIndex) throws JRScriptletException {
    return getBucketDefinition().getSeededBucketColumns().get(bucketIndex);
  }

  /**
   * The bucket definition is a report parameter, and getBucketColumn reads its seeded columns
   * again on each call.
   */
  private BucketDefinition getBucketDefinition() throws JRScriptletException {
    return (BucketDefinition) this.getParameterValue("_rbBucketDefinition");
  }

  /**
   * Walks nested documents key by key from json and returns the list under "content" at the end.
   * Any missing step or missing list gives an empty list, and with no keys the list is read from
   * json itself.
   */
  public static @NonNull List<Document> getContentItems(Document json, Iterable<String> documentKeys) {
    Document doc = json;
    for (String key : documentKeys) {
      doc = doc.getDocument(key);
      if (doc == null) {
        return Collections.emptyList();
      }
    }
    List<Document> contentItems = doc.getDocumentList("content");
    return contentItems != null ? contentItems : Collections.emptyList();
  }
}
