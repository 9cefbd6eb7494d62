/*
 * Turns report variable declarations whose names end in a format suffix into formatter
 * declarations. accept first sets the generator's default date, time and date-time patterns from
 * the report locale, then walks every variable. For each matching variable it strips the suffix,
 * loads the data item of that name and, by the item's type, rewrites the declaration's "class" and
 * "variableExpression" with source text that builds a NumberFormat, DateTimeFormatter or
 * NwDurationFormat when the report runs, using $V{_rbLocale}. Currency variables also register the
 * data item's profile group with the generator, and variables with a missing or other-typed data
 * item stay untouched.
 */
package net.sysaza.reporting.jrxml;

import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.LocaleUtils;
import net.sysaza.utilities.fieldformatting.FieldFormattingUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

final class FormatDataItemProcessor implements Consumer<ReportBuilderGenerator<?>> {
  private static final String DATA_PRECISION = "DataPrecision";
  private static final String DISPLAY_PRECISION = "DisplayPrecision";
  private static final String NUMBER_PERCENT = "NumberPercent";
  private static final String NUMBER_COMMA_SEPARATED = "NumberCommaSeparated";
  private static final String TIME_AS_DURATION = "TimeAsDuration";
  
  private final NwContext nwContext;
  /**
   * Resolved once in the constructor, so every pattern lookup made by this instance uses the same
   * locale.
   */
  private final Locale userLocale;
  
  public FormatDataItemProcessor(@NonNull NwContext nwContext) {
    this.nwContext = Objects.requireNonNull(nwContext, "nwContext cannot be null");
    
    this.userLocale = LocaleUtils.getReportLocaleProperty(nwContext);
  }
  
  @Override
  public void accept(@NonNull ReportBuilderGenerator<?> reportBuilderGenerator) {
    String reportDefaultDateFormat = FieldFormattingUtils.getPatternForKey(userLocale, "MM/DD/YYYY", "MM/dd/yyyy");
    reportBuilderGenerator.setDefaultDatePattern(reportDefaultDateFormat);
    String reportDefaultTimeFormat = FieldFormattingUtils.getPatternForKey(userLocale, "h:m:s", "h:mm:ss a");
    reportBuilderGenerator.setDefaultTimePattern(reportDefaultTimeFormat);
    // The combined default joins the two defaults with ", ", so date "MM/dd/yyyy" and time
    // "h:mm:ss a" give "MM/dd/yyyy, h:mm:ss a".
    reportBuilderGenerator.setDefaultDateTimePattern(reportDefaultDateFormat + ", " + reportDefaultTimeFormat);
    
    // Iterate variable declarations.
    reportBuilderGenerator.getVariables().forEach(declaration -> processVariableDeclaration(reportBuilderGenerator, declaration));
  }
  
  private void processVariableDeclaration(@NonNull ReportBuilderGenerator<?> reportBuilderGenerator, @NonNull Document variableDeclaration) {
    String variableName = variableDeclaration.getString("name");
    if (!variableName.endsWith("_rbformat")
        && !variableName.endsWith("_rbformat_truncateDecimals")
        && !variableName.endsWith("_rbformat_none_truncateDecimals"))
      return; // Not one of our variables, nothing to do here.
    
    // Cuts at the last "_rbformat", so "Amount_rbformat_truncateDecimals" and "Amount_rbformat"
    // both look up the data item "Amount".
    String dataItemName = variableName.substring(0, variableName.lastIndexOf("_rbformat"));
    Document dataItem = ProcessorUtilities.readDataItem(nwContext, dataItemName);
    if (dataItem == null)
      return; // Data item not found, nothing to do here.
    
    String dataItemType = dataItem.getString("DataItemType");
    DataItemType type = DataItemType.getEnum(dataItemType);
    switch (type) {
      case Date:
      case Time:
      case DateTime:
        processDateTime(reportBuilderGenerator, variableDeclaration, dataItem, type);
        break;
      case Number:
        processNumber(variableDeclaration, dataItem);
        break;
      case Currency:
        processCurrency(reportBuilderGenerator, variableDeclaration, dataItem);
        break;
      default:
        break;
    }
  }
  
  /**
   * Writes a NumberFormatBuilder chain as expression text: optional percent, fraction digits,
   * optional grouping off, then HALF_UP rounding, ending in build().
   */
  private static void processNumber(@NonNull Document variableDeclaration, @NonNull Document dataItem) {
    variableDeclaration.put("class", NumberFormat.class.getName());
    StringBuilder variableExpressionBuilder = new StringBuilder(200);
    variableExpressionBuilder.append("new NumberFormatBuilder($V{_rbLocale})");
    
    Integer dataPrecision = dataItem.getInteger(DATA_PRECISION);
    
    // Apply percent.
    boolean isPercent = dataItem.getBoolean(NUMBER_PERCENT, false);
    if (isPercent) {
      variableExpressionBuilder.append(".setPercent(true)");
      // In percent mode the maximum fraction digits grow by two: no DataPrecision gives 2, and
      // DataPrecision 3 gives 5.
      if (dataPrecision == null) {
        dataPrecision = 2;
      }
      else {
        dataPrecision = dataPrecision + 2;
      }
    }
    
    // Apply decimal places.
    Integer displayPrecision = dataItem.getInteger(DISPLAY_PRECISION);
    // DisplayPrecision wins and fixes both bounds, so 2 always shows two decimals; DataPrecision
    // only caps the maximum and is ignored when DisplayPrecision is set.
    if (displayPrecision != null) {
      variableExpressionBuilder.append(".setMaximumFractionDigits(").append(displayPrecision).append(")");
      variableExpressionBuilder.append(".setMinimumFractionDigits(").append(displayPrecision).append(")");
    }
    else if (dataPrecision != null) {
      variableExpressionBuilder.append(".setMaximumFractionDigits(").append(dataPrecision).append(")");
    }
    
    // Apply excluding commas.
    boolean thousandsSeparator = dataItem.getBoolean(NUMBER_COMMA_SEPARATED, false);
    // Grouping is turned off unless NumberCommaSeparated is true, and a missing flag counts as
    // false.
    if (!thousandsSeparator) {
      variableExpressionBuilder.append(".setGroupingUsed(false)");
    }
    
    // Apply rounding mode.
    variableExpressionBuilder.append(".setRoundingMode(java.math.RoundingMode.HALF_UP)");
    
    variableExpressionBuilder.append(".build();");
    variableDeclaration.put("variableExpression", variableExpressionBuilder.toString());
  }

  /**
   * Returns false for one fixed tenant whatever the options say; otherwise the code shows unless
   * column data reports a column or hideCurrencyCode is true.
   */
  private static boolean getShouldShowCurrencyCode(@NonNull Document currencyOptions, @NonNull NwContext nwCtx, boolean columnsInUse) {
    final String ACME_PRODUCTION_TENANT = "acmeprod";
    // Never show the currency code for this tenant.
    if (StringUtils.equals(nwCtx.getTenant(), ACME_PRODUCTION_TENANT)) {
      return false;
    }
    // Show the currency code unless column formatting is in use or the user chose to hide it.
    return (!columnsInUse && !currencyOptions.getBoolean("hideCurrencyCode", false));
  }
  
  private void processCurrency(@NonNull ReportBuilderGenerator<?> reportBuilderGenerator, @NonNull Document variableDeclaration
      , @NonNull Document dataItemInfo) {
    variableDeclaration.put("class", NumberFormat.class.getName());
    String variableName = variableDeclaration.getString("name");

    StringBuilder variableExpressionBuilder = new StringBuilder(200);
    variableExpressionBuilder.append("new NumberFormatBuilder($V{_rbLocale})");
    
    // The "_none_truncateDecimals" variant skips all currency settings and formats a plain number.
    if (!variableName.endsWith("_rbformat_none_truncateDecimals")) {
      // Apply currency.
      variableExpressionBuilder.append(".setCurrency(true)");
      
      // Only a missing currencyOptions document falls back to an empty one, which makes every
      // option below take its default; the report JSON must still hold a "page" document.
      Document currencyOptions = Optional.ofNullable(
          reportBuilderGenerator.getJson().getDocument("page").getDocument("currencyOptions")).orElseGet(Document::new);

      boolean showCode = getShouldShowCurrencyCode(currencyOptions, nwContext, columnsInUse(reportBuilderGenerator.getJson()));
      boolean showSymbol = currencyOptions.getBoolean("displayCurrencySymbol",false);
      // An unset negativeSymbol counts as "Parentheses", so negatives use parentheses unless
      // another value is stored.
      boolean showParentheses = currencyOptions.getString("negativeSymbol", "Parentheses").equals("Parentheses");
      
      variableExpressionBuilder.append(".setCurrencyOptions(").append(showSymbol).append(",").append(showCode).append(",").append(showParentheses).append(")");
    }
        
    // Both truncate variants cap the output at zero fraction digits and round DOWN, so 12.99
    // prints as 12; the plain "_rbformat" variant keeps the builder's digits and rounds HALF_UP.
    if (!variableName.endsWith("_rbformat_truncateDecimals") && !variableName.endsWith("_rbformat_none_truncateDecimals")) {
      // Apply rounding mode.
      variableExpressionBuilder.append(".setRoundingMode(java.math.RoundingMode.HALF_UP)");
    }
    else {
      variableExpressionBuilder.append(".setMaximumFractionDigits(0)");
      variableExpressionBuilder.append(".setRoundingMode(java.math.RoundingMode.DOWN)");
    } 
    
    // Only the "_none_truncateDecimals" variant turns grouping off; the other two variants keep
    // the builder's grouping setting.
    if (variableName.endsWith("_rbformat_none_truncateDecimals"))
    {
      // Apply excluding commas.
      variableExpressionBuilder.append(".setGroupingUsed(false)");
    }
    
    variableExpressionBuilder.append(".build();");
    variableDeclaration.put("variableExpression", variableExpressionBuilder.toString());
    
    // Runs for all three variants, including the one that skips currency settings.
    reportBuilderGenerator.addCurrencyProfile(dataItemInfo.getString("DataItem"), dataItemInfo.getString("AssociatedProfileGroup"));
  }
  
  /**
   * Builds an NwDurationFormat constructor call as text, passing the lowest unit first, then the
   * highest, the decimal count (0 when unset), the rounding mode and the report locale.
   */
  private static void processDuration(@NonNull Document variableDeclaration, @NonNull Document dataItem) {
    String highestPrecision = dataItem.getString("DurationHighestPrecision");
    String lowestPrecision = dataItem.getString("DurationLowestPrecision");
    String roundingStrategy = dataItem.getString("DurationRoundingStrategy");
    int decimalPrecision = dataItem.getInteger("DurationDecimalPrecision", 0);
    
    variableDeclaration.put("class", "net.sysaza.reporting.NwDurationFormat");
    String variableExpression = "new NwDurationFormat("
        + "NwDurationFormat.NwDurationUnit.ofNwVal(\"" + lowestPrecision + "\")"
        + ",NwDurationFormat.NwDurationUnit.ofNwVal(\"" + highestPrecision + "\")"
        + "," + decimalPrecision
        + ",NwDurationFormat.NwRoundingMode.ofNwVal(\"" + roundingStrategy + "\")"
        + ",$V{_rbLocale})";
    
    variableDeclaration.put("variableExpression", variableExpression);
  }
  
  private void processDateTime(
      @NonNull ReportBuilderGenerator<?> reportBuilderGenerator
      , @NonNull Document variableDeclaration
      , @NonNull Document dataItem, @NonNull DataItemType dataItemType) {
    // Check if duration.
    if (dataItemType == DataItemType.Time && dataItem.getBoolean(TIME_AS_DURATION, false)) {
      // A Time item flagged TimeAsDuration is formatted as a duration instead of a clock pattern,
      // and no date-time pattern is built for it.
      processDuration(variableDeclaration, dataItem);
      return;
    }
    
    // Get date/time formats.
    String dateFormatKey = dataItem.getString("DateFormat");
    String timeFormatKey = dataItem.getString("TimeFormat");
    
    // Build a format pattern.
    StringBuilder patternBuilder = new StringBuilder();
    if (dateFormatKey != null) {
      // A DateFormat key is used only for Date and DateTime items, so a Time item that has only a
      // DateFormat ends with an empty pattern and takes the default.
      if (dataItemType == DataItemType.Date || dataItemType == DataItemType.DateTime) {
        // Append date format pattern.
        String dateFormat = FieldFormattingUtils.getPatternForKey(userLocale, dateFormatKey, "MM/dd/yyyy");
        patternBuilder.append(dateFormat);
      }
    }
    if (timeFormatKey != null) {
      if (dataItemType == DataItemType.Time || dataItemType == DataItemType.DateTime) {
        // The separator is added only when a date part came first, so a DateTime item with only a
        // TimeFormat gets just the time pattern.
        if (patternBuilder.length() > 0) {
          patternBuilder.append(", ");
        }
        String timeFormat = FieldFormattingUtils.getPatternForKey(userLocale, timeFormatKey, "h:mm:ss a");
        patternBuilder.append(timeFormat);
      }
    }
    
    // Fall back to defaults if no DateFormat or TimeFormat attributes specified.
    String pattern = patternBuilder.toString();
    // When no key applied, Date and Time items take the generator's matching default format and
    // every other type, in practice DateTime, takes the date-time default.
    if (StringUtils.isEmpty(pattern)) {
      switch (dataItemType) {
        case Date:
          pattern = reportBuilderGenerator.getDefaultDateFormat();
          break;
        case Time:
          pattern = reportBuilderGenerator.getDefaultTimeFormat();
          break;
        default:
          pattern = reportBuilderGenerator.getDefaultDateTimeFormat();
          break;
      }
    }
    
    // Put completed pattern into variable declaration.
    variableDeclaration.put("class", DateTimeFormatter.class.getName());
    // The pattern is placed inside a Java string literal in the generated expression, and the
    // locale is bound when the report runs, not here.
    String variableExpression = String.format("java.time.format.DateTimeFormatter.ofPattern(\"%1s\").withLocale($V{_rbLocale})", pattern);
    variableDeclaration.put("variableExpression", variableExpression);
  }
    
  /**
   * Reads the "_rbcolumnData" entry of the report JSON's "variables" map; a missing entry or a
   * missing "columnFound" flag counts as no columns in use.
   */
  private static boolean columnsInUse(Document json)
  {
    Document columnData = (Document)((Map<?,?>)json.get("variables")).get("_rbcolumnData");
    if (columnData == null)
    {
      return false;
    }
    
    return columnData.getBoolean("columnFound", false);
  }
}
