/*
 * Prepares each report content item for JRXML generation by giving it an id, declaring the
 * variables it needs in the shared PreprocessorContext, and writing keys such as
 * variableReference, formatVariable, styleRef, numeratorRef and evaluationTime back into the item.
 * accept is the entry point. It first routes a referenced item to parameter, label or calculation
 * handling, or hands a formula item to a FormulaProcessor built on the same context. It then runs
 * bucket-label and barcode handling when the item asks for them, format and style handling for
 * every item, and column handling while columns are in use. The atLeastOneColumn flag lives across
 * calls, so the column label variables are declared once per processor instance.
 */
package net.sysaza.reporting.jrxml;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.reporting.jrxml.CalculationScopeMapping.Calculation;
import net.sysaza.reporting.jrxml.CalculationScopeMapping.CalculationScope;
import net.sysaza.reporting.jrxml.CalculationScopeMapping.Section;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Processor for report content items.
 */
final class ContentItemProcessor implements Consumer<Document> {

  /**
   * Keys that createVariablesForPercent writes into percentage items instead of a single
   * variableReference.
   */
  static final String NUMERATOR_REF = "numeratorRef";
  static final String DENOMINATOR_VAR_REF = "denominatorVarRef";

  /**
   * Only this barcode type gets the per-part fnc1 flag written under the key below.
   */
  static final String GS1_128_BARCODE = "EAN128";
  static final String BARCODE_FNC1_KEY = "fnc1";
  /**
   * An absent option is read as "none"; "override" makes dataItemOverride the data item used for
   * formatting.
   */
  private static final String FORMAT_OPTION = "option";
  private static final String FORMAT_OPTION_OVERRIDE = "override";
  private static final String FORMAT_OPTION_NONE = "none";
  private final PreprocessorContext context;
  private final FormulaProcessor formulaProcessor;
  private final Document reportStyle;

  /**
   * Stays true after the first item carrying an integer "column" is seen while columns are used,
   * so processColumn is skipped for every later item.
   */
  private boolean atLeastOneColumn = false;

  ContentItemProcessor(PreprocessorContext context, Document reportStyle) {
    this.context = context;
    this.formulaProcessor = new FormulaProcessor(context);
    this.reportStyle = reportStyle;

    // Registers _rbcolumnData with columnFound false, because the flag is still false here;
    // processColumn later flips that same entry through getVariablesToAdd and relies on it
    // existing.
    if (context.isUseColumns()) {
      context.addVariable(
        "_rbcolumnData",
        new Document("name", "_rbcolumnData").append("columnFound", this.atLeastOneColumn)
      );
    }
  }

  /**
   * Apply this operation to the supplied content.
   * Add variable references to any field or parameter references in the report content.
   *
   * @param content Document of content item properties to enhance with any additional information.
   */
  @Override
  public void accept(@NonNull Document content) {
    // The id is kept if already present, and it is reused as the formula id and the generated
    // barcode style name.
    content.putIfAbsent("contentItemId", UUID.randomUUID().toString());
    // The order of tests matters: a parameter or label item goes to its own handler even when it
    // carries a calculation. A reference that matches no branch and is not nwsvusername gets no
    // variable here.
    if (content.containsKey("reference")) {
      String referenceName = content.getString("reference");
      if (content.getString("type", "").equals("parameter")) {
        processParameter(referenceName, content);
      } else if (content.getString("type", "").equals("label")) {
        processLabel(referenceName, content);
      } else if (content.containsKey("calculation")) {
        processCalculation(referenceName, content);
      } else if (referenceName.equals("nwsvusername")) {
        Document labelVariable =
          new Document("name", "_rbnwsvusername")
            .append("type", JrxmlGenerator.VariableType.STRING.getValue())
            .append("calculation", "System")
            .append("resetType", "None")
            .append("class", String.class.getName());
        context.addVariable("_rbnwsvusername", labelVariable);
      }
    } else if (content.getString("type", "").equals("formula")) {
      Document formula = content.getDocument("formula");
      if (formula != null) {
        String contentItemId = content.getString("contentItemId");
        formula.put("contentItemId", contentItemId);
        // When the format overrides the data item, the override is recorded against this item's id
        // for the formula processing.
        String formulaFormatDataItem = getFormatAsDataItem(content);
        if (StringUtils.isNotEmpty(formulaFormatDataItem)) {
          context.addFormulaFormatDataItemInfo(
            new FormulaFormatDataItemInfo(contentItemId, formulaFormatDataItem)
          );
        }
        // The bucket index is copied into the formula before FormulaProcessor.accept runs, so the
        // formula sees it under BucketColumnIndex.
        int bucketColumn = ProcessorUtilities.getBucketIndex(content);
        formula.put(
          "BucketColumnIndex",
          Integer.valueOf(bucketColumn)
        );
        this.formulaProcessor.accept(formula);
      }
    }
    if (content.getBoolean("isBucketLabel", false)) {
      processBucketLabel(content);
    }
    if (content.containsKey("barcodeOptions")) {
      processBarcode(content);
    }
    // Format and style run for every item, whatever branch handled it above.
    processFormat(content);

    processStyle(content);
    // Once one item has supplied a column, no further item is examined for one.
    if (context.isUseColumns() && !this.atLeastOneColumn) {
      processColumn(content);
    }
  }

  private void processStyle(final Document content) {
    // Creates an empty style if none exists, then fills in a font from the report style (default
    // "plex-sans") only when the item sets none.
    content.computeIfAbsent("style", k -> new Document());
    Document style = content.getDocument("style");
    style.computeIfAbsent(
      "font",
      f -> this.reportStyle.getString("font", "plex-sans")
    );
    // Items with an app link get underline and link colour unless their own style already sets
    // those keys.
    if (content.containsKey("appLink")) {
      style.putIfAbsent("underline", "true");
      style.putIfAbsent("color", "#00a9ce");
    }
  }

  private void processFormat(final Document content) {
    // Subreport parameters get no format variable.
    if (content.containsKey("isSubreportParam")) {
      return;
    }
    String contentType = content.getString("type", "");
    String formatDataItem = null;
    // For parameters and fields the innermost related reference wins; a link without a reference
    // keeps the previous value. Example: reference "order", related "customer", related "name"
    // gives "name".
    if (StringUtils.equalsAny(contentType, "parameter", "field")) {
      formatDataItem = content.getString("reference");
      Document related = content.getDocument("related");
      while (related != null) {
        formatDataItem = related.getString("reference", formatDataItem);
        related = related.getDocument("related");
      }
    }
    boolean truncateDecimals = false;
    boolean skipNormalFormatting = false;
    if (content.containsKey("format")) {
      Document format = content.getDocument("format");
      String formatOption = format.getString(FORMAT_OPTION, FORMAT_OPTION_NONE);
      // An override replaces the data item. Otherwise an explicit or missing "none" option marks
      // normal formatting as skipped, which only changes the name when decimals are truncated.
      if (StringUtils.isNotEmpty(getFormatAsDataItem(content))) {
        formatDataItem = format.getString("dataItemOverride");
      } else if (formatOption.equals(FORMAT_OPTION_NONE)) {
        skipNormalFormatting = true;
      }
      if (format.containsKey("truncateDecimals")) {
        truncateDecimals = format.getBoolean("truncateDecimals");
      }
    }
    // Example: data item "amount" with truncateDecimals and option none gives
    // "amount_rbformat_none_truncateDecimals", with another option
    // "amount_rbformat_truncateDecimals", and without truncation "amount_rbformat".
    if (!StringUtils.isEmpty(formatDataItem)) {
      String formatVariableName;
      if (truncateDecimals) {
        if (skipNormalFormatting) {
          formatVariableName = formatDataItem + "_rbformat_none_truncateDecimals";
        } else {
          formatVariableName = formatDataItem + "_rbformat_truncateDecimals";
        }
      } else {
        formatVariableName = formatDataItem + "_rbformat";
      }
      Document variableDefinition =
        new Document("name", formatVariableName)
          .append("calculation", "System")
          .append("resetType", "None");
      context.addVariable(formatVariableName, variableDefinition);
      content.put("formatVariable", formatVariableName);
    }
  }

  private void processBarcode(final Document content) {
    // A separate barcode style is built only from rotation, textAlignment and verticalAlignment,
    // and only when at least one of them is set.
    if (content.containsKey("style")) {
      Document style = content.getDocument("style");
      List<String> supportedBarcodeStyleKeys =
        List.of(
          "rotation",
          "textAlignment",
          "verticalAlignment"
        );
      boolean generateBarcodeStyle =
        supportedBarcodeStyleKeys.stream().anyMatch(style::containsKey);
      if (generateBarcodeStyle) {
        Document generatedBarcodeStyle = new Document();
        supportedBarcodeStyleKeys.forEach(
          k -> {
            if (style.containsKey(k)) {
              generatedBarcodeStyle.put(k, style.get(k));
            }
          }
        );
        // accept always sets contentItemId first, so the random fallback matters only when this
        // method is reached another way.
        String styleName = content.getString("contentItemId", UUID.randomUUID().toString());
        generatedBarcodeStyle.put("name", styleName);

        // styleRef points the barcode element at the generated style, which is registered in the
        // context under the same name.
        content.put("styleRef", styleName);
        context.addStyle(generatedBarcodeStyle);
      }
    }
    Document barcodeOptions = content.getDocument("barcodeOptions");
    String barcodeType = barcodeOptions.getString("type");
    // Only GS1-128 barcodes get FNC1 flags, and only when they list application-identifier parts.
    if (barcodeType.equals(GS1_128_BARCODE)) {
      List<Document> barcodeParts =
        barcodeOptions.getDocumentList("appIdentifierParts");
      if (barcodeParts == null) {
        return;
      }
      int currentIndex = 0;
      int lastIndex = barcodeParts.size() - 1;
      // fnc1 is true for every part except the last whose appId is variable length. Example:
      // appIds 10, 01, 21 give true, false, false, and the last is false even though 21 is
      // variable length.
      for (Document barcodePart : barcodeParts) {
        barcodePart.put(
          BARCODE_FNC1_KEY,
          (currentIndex < lastIndex) &&
          isBarcodeVariableLength(barcodePart.getString("appId"))
        );
        currentIndex++;
      }
    }
  }

  /**
   * An id counts as variable length if it is in the list or starts with 23, 24, 25 or 9. Example:
   * "241" gives true and "01" gives false.
   */
  private static boolean isBarcodeVariableLength(String applicationId) {
    List<String> variableLengthBarcodeAppIds = List.of(
      "10",
      "21",
      "22",
      "30",
      "400",
      "420",
      "421",
      "8002",
      "8003",
      "8004"
    );
    if (variableLengthBarcodeAppIds.contains(applicationId)) {
      return true;
    }
    return (applicationId.startsWith("23") ||
      applicationId.startsWith("24") ||
      applicationId.startsWith("25") ||
      applicationId.startsWith("9"));
  }

  /**
   * Subreport parameters are skipped; other parameters get a context-declared variable for their
   * calculation, defaulting to FIELD_VALUE.
   */
  private void processParameter(String parameterName, Document content) {
    if (content.containsKey("isSubreportParam")) {
      return;
    }
    Calculation calc;
    if (content.containsKey("calculation")) {
      String calculationVal = content.getString("calculation");
      calc = Calculation.getFromNwValue(calculationVal);
    } else {
      calc = Calculation.FIELD_VALUE;
    }
    // The context builds and returns the variable name, which becomes the item's
    // variableReference.
    String variableName = context.addParameterCalcVariableDeclaration(parameterName, calc);
    content.append("variableReference", variableName);
  }

  private void processLabel(@NonNull String labelName, @NonNull Document content) {
    // A label item must carry a calculation; a missing one fails here with a message naming the
    // label.
    String calcString = content.getString("calculation");
    Objects.requireNonNull(
      calcString,
      String.format("Calculation value for label content item [%s] is not populated", labelName)
    );
    // The variable name depends on both the label and the calculation, and the label is also
    // registered with the context.
    String variableName = ProcessorUtilities.getLabelVarName(labelName, calcString);
    Document variableDeclaration =
      new Document("name", variableName)
        .append("type", JrxmlGenerator.VariableType.STRING.getValue())
        .append("calculation", "System")
        .append("resetType", "None");
    context.addVariable(variableName, variableDeclaration);
    content.append("variableReference", variableName);
    context.addLabel(labelName);
  }

  private void processBucketLabel(@NonNull Document content) {
    // A bucket label needs a bucket column; a negative index stops the build with a reporting
    // error.
    int bucketColumn = ProcessorUtilities.getBucketIndex(content);
    if (bucketColumn < 0) {
      throw new NwReportingRuntimeException(ReportBuilderErrorCode.NO_BUCKET_COLUMN_FOR_BUCKET_LABEL);
    }
    // Example: bucket column 2 gives "_rbBucketLabel-bkt2", so all labels for one column share one
    // variable and the last declaration added applies.
    String variableName = "_rbBucketLabel-bkt" + bucketColumn;
    // Escape the label so it stays a single string literal in the expression
    String bucketLabel = content.getString("BucketLabel", "")
      .replace("\\", "\\\\")
      .replace("\"", "\\\"");
    // The expression is the escaped label in quotes. Example: He said "hi" becomes "He said
    // \"hi\"", and a\b becomes "a\\b".
    Document variableDeclaration =
      new Document("name", variableName)
        .append(
          "variableExpression",
          "\"" + bucketLabel + "\""
        )
        .append("type", JrxmlGenerator.VariableType.STRING.getValue())
        .append("calculation", "System")
        .append("resetType", "None");
    context.addVariable(variableName, variableDeclaration);
    content.append("variableReference", variableName);
  }

  /**
   * processCalculation strips exactly these six characters once this returns true.
   */
  private static boolean isBucketCalculation(String calculation) {
    // Bucket calculation names start with "bucket"
    return calculation.startsWith("bucket");
  }

  private void processCalculation(String fieldName, Document content) {
    String calculationVal = content.getString("calculation");
    String processedCalculationVal;
    int bucketColumn;
    // Example: "bucket-total" becomes "-total", then "total"; "bucketsubtotal" becomes "subtotal".
    // The stripped name is written back into the item.
    if (isBucketCalculation(calculationVal)) {
      String bucketCalculationVal = calculationVal.substring(6); // Remove leading 'bucket'
      // Strip out the negation char if present
      if (bucketCalculationVal.startsWith("-")) {
        bucketCalculationVal = bucketCalculationVal.substring(1);
      }
      processedCalculationVal = bucketCalculationVal;
      bucketColumn = ProcessorUtilities.getBucketIndex(content);
      // -1 means the item names no bucket column, so a bucket calculation cannot be placed.
      if (bucketColumn == -1) {
        throw new NwReportingRuntimeException(
          ReportBuilderErrorCode.NO_BUCKET_COLUMN_FOR_CALCULATION,
          calculationVal
        );
      }
      // Calculation is changed to the type not the bucket
      content.put("calculation", processedCalculationVal);
    } else {
      bucketColumn = -1;
      processedCalculationVal = calculationVal;
    }
    // An unrecognised calculation name falls back to FIELD_VALUE with a warning instead of
    // failing.
    Calculation calc = Calculation.getFromNwValue(processedCalculationVal);
    if (calc == null) {
      calc = Calculation.FIELD_VALUE;
      NwServerLogger.warning(
        () ->
          "Unexpected ReportBuilder calculation value: " +
          processedCalculationVal +
          " defaulting to " +
          Calculation.FIELD_VALUE.getNwVal()
      );
    }
    // The scope (report, page, group, column) depends on both the current section and the
    // calculation.
    CalculationScope scope = CalculationScopeMapping.getScopeForCalculation(
      context.getCurrentSection(),
      calc
    );
    String table = content.getString("table", "");
    boolean isCrosstabElement = content.getBoolean("isCrosstabElement", false);
    // Percentages outside a crosstab get numerator and denominator references and no
    // variableReference or evaluation time. Crosstab percentages fall through to
    // createVariableForFieldCalculation, which declares nothing for them.
    if (
      !isCrosstabElement &&
      (calc == Calculation.PERCENT_OF_TOTAL || calc == Calculation.PERCENT_OF_SUBTOTAL)
    ) {
      createVariablesForPercent(context, calc, table, fieldName, content);
    } else {
      String variableName =
        createVariableForFieldCalculation(
          context,
          table,
          fieldName,
          calc,
          scope,
          isCrosstabElement,
          bucketColumn
        );
      // A null name means nothing was declared, as for crosstab aggregates or field values, so no
      // reference is added.
      if (variableName != null) {
        content.append("variableReference", variableName);
      }

      Section currentSection = context.getCurrentSection();
      String evaluationTime = null;
      String evaluationGroup = null;
      // Deferred evaluation is set in two cases: a report-scoped value shown in the title, or a
      // header subtotal whose scope matches the current section. Group scope also records which
      // group.
      if (currentSection == Section.TITLE && scope == CalculationScope.REPORT) {
        evaluationTime = scope.getEvaluationTime().toString();
      } else if (
        context.isInHeader() &&
        calc == Calculation.SUBTOTAL &&
        currentSection == scope.getSection()
      ) {
        // A header subtotal in the section matching its scope uses the scope's evaluation time
        evaluationTime = scope.getEvaluationTime().toString();
        if (scope == CalculationScope.GROUP) {
          evaluationGroup = context.getCurrentGroupName();
        }
      }
      // evaluationGroup is only ever written together with evaluationTime.
      if (evaluationTime != null) {
        content.append("evaluationTime", evaluationTime);
        if (evaluationGroup != null) {
          content.append("evaluationGroup", evaluationGroup);
        }
      }
    }
  }

  private void processColumn(Document content) {
    // Only an integer "column" counts; items without one leave the flag unset so later items are
    // still checked.
    Integer column = content.getInteger("column");
    if (column != null) {
      this.atLeastOneColumn = true;
      // Flips the _rbcolumnData entry registered by the constructor, then declares the
      // CurrencyCode short and long label variables.
      this.context.getVariablesToAdd().get("_rbcolumnData").put("columnFound", true);
      this.context.addLabel("CurrencyCode");
      String shortLabelVariableName = ProcessorUtilities.getLabelVarName("CurrencyCode",
          Calculation.SHORT_FIELD_LABEL.getNwVal());
      Document shortLabelVariable = new Document("name", shortLabelVariableName)
          .append("type", JrxmlGenerator.VariableType.STRING.getValue())
          .append("calculation", "System").append("resetType", "None");
      this.context.addVariable(shortLabelVariableName, shortLabelVariable);
      String longLabelVariableName = ProcessorUtilities.getLabelVarName("CurrencyCode",
          Calculation.LONG_FIELD_LABEL.getNwVal());
      Document longLabelVariable = new Document("name", longLabelVariableName)
          .append("type", JrxmlGenerator.VariableType.STRING.getValue())
          .append("calculation", "System").append("resetType", "None");
      this.context.addVariable(longLabelVariableName, longLabelVariable);
    }
  }

  /**
   * Declares the variable one field calculation needs and returns its name, or null. COUNT uses
   * Long and the numeric aggregates use Double plus the bucket column, but neither is declared for
   * crosstab elements. Field labels are declared for crosstabs too.
   */
  static String createVariableForFieldCalculation(
    PreprocessorContext context,
    String table,
    String fieldName,
    Calculation calc,
    CalculationScope scope,
    boolean isCrosstabElement,
    int bucketColumn
  ) {
    String variableName = null;
    switch (calc) {
      case COUNT:
        if (!isCrosstabElement) {
          variableName =
            context.addFieldCalcVariableDeclaration(table, fieldName, scope, calc, Long.class);
        }
        break;
      case AVERAGE:
      case MAXIMUM:
      case MINIMUM:
      case SUBTOTAL:
      case TOTAL:
      case BUCKET_RUNNING_TOTAL:
        if (!isCrosstabElement) {
          variableName =
            context.addFieldCalcVariableDeclaration(
              table,
              fieldName,
              scope,
              calc,
              Double.class,
              bucketColumn
            );
        }
        break;
      case LONG_FIELD_LABEL:
      case SHORT_FIELD_LABEL:
        // The label variable is keyed on the last field reference, and that reduced name is also
        // what gets registered as a label.
        fieldName = ProcessorUtilities.getLastFieldReference(fieldName);
        variableName = ProcessorUtilities.getLabelVarName(fieldName, calc.getNwVal());
        Document labelVariable =
          new Document("name", variableName)
            .append("type", JrxmlGenerator.VariableType.STRING.getValue())
            .append("calculation", "System")
            .append("resetType", "None");
        context.addVariable(variableName, labelVariable);
        context.addLabel(fieldName);
        break;

      // FIELD_VALUE, the percentages and any other calculation declare nothing and return null.
      default:
        break;
    }
    return variableName;
  }

  /**
   * The numerator depends on the section. The denominator depends on the calculation and, for
   * subtotal percentages, on the section.
   */
  private static void createVariablesForPercent(
    PreprocessorContext context,
    Calculation calc,
    String table,
    String fieldName,
    Document content
  ) {
    String numeratorRef = getNumeratorRef(context, table, fieldName);
    String denominatorRef = getDenominatorRef(context, table, fieldName, calc);
    content.append(NUMERATOR_REF, numeratorRef);
    content.append(DENOMINATOR_VAR_REF, denominatorRef);
  }

  private static String getNumeratorRef(
    PreprocessorContext context,
    String table,
    String fieldName
  ) {
    String numeratorRef;
    // In detail rows the raw field is the numerator. In group, page and column sections it is the
    // subtotal at that level, and any other section fails.
    switch (context.getCurrentSection()) {
      case DETAIL:
        // No new variable. Instead, numerator is the current field value clause.
        numeratorRef = fieldName;
        break;
      case GROUP:
        // 'current group' SUBTOTAL variable
        numeratorRef =
          context.addSubtotalVariableDeclaration(
            table,
            fieldName,
            CalculationScope.GROUP,
            context.getCurrentGroupName()
          );
        break;
      case PAGE:
        // 'current page' SUBTOTAL variable
        numeratorRef =
          context.addSubtotalVariableDeclaration(table, fieldName, CalculationScope.PAGE, null);
        break;
      case COLUMN:
        // 'current column' SUBTOTAL variable
        numeratorRef =
          context.addSubtotalVariableDeclaration(table, fieldName, CalculationScope.COLUMN, null);
        break;
      default:
        throw new NwReportingRuntimeException(
          ReportBuilderErrorCode.CALCULATION_NOT_SUPPORTED_FOR_SECTION,
          Calculation.PERCENT_OF_SUBTOTAL.getNwVal(),
          context.getCurrentSection().toString()
        );
    }
    return numeratorRef;
  }

  private static String getDenominatorRef(
    PreprocessorContext context,
    String table,
    String fieldName,
    Calculation calc
  ) {
    String denominatorRef;
    // Percent of total always divides by the report total. Percent of subtotal divides by the next
    // enclosing level: in detail the nearest group else the page, in a group the outer group else
    // the page, in a page the report total, in a column the page.
    if (calc == Calculation.PERCENT_OF_TOTAL) {
      // Report TOTAL variable
      denominatorRef =
        context.addFieldCalcVariableDeclaration(
          table,
          fieldName,
          CalculationScope.REPORT,
          Calculation.TOTAL,
          Double.class
        );
    } else {
      switch (context.getCurrentSection()) {
        case DETAIL:
          String lastGroupName = context.getLastGroupName();
          if (lastGroupName != null) {
            // 'current nearest group' SUBTOTAL variable
            denominatorRef =
              context.addSubtotalVariableDeclaration(
                table,
                fieldName,
                CalculationScope.GROUP,
                lastGroupName
              );
          } else {
            // 'current page' SUBTOTAL variable
            denominatorRef =
              context.addSubtotalVariableDeclaration(
                table,
                fieldName,
                CalculationScope.PAGE,
                null
              );
          }
          break;
        case GROUP:
          String outerGroupName = context.getOuterGroup(context.getCurrentGroupName());
          if (outerGroupName != null) {
            // 'current nested outer group' SUBTOTAL variable
            denominatorRef =
              context.addSubtotalVariableDeclaration(
                table,
                fieldName,
                CalculationScope.GROUP,
                outerGroupName
              );
          } else {
            // 'current page' SUBTOTAL variable
            denominatorRef =
              context.addSubtotalVariableDeclaration(
                table,
                fieldName,
                CalculationScope.PAGE,
                null
              );
          }
          break;
        // This overload takes an explicit null and a bucket column of -1, marking the total as not
        // bucketed.
        case PAGE:
          // Report TOTAL variable
          denominatorRef =
            context.addFieldCalcVariableDeclaration(
              table,
              fieldName,
              CalculationScope.REPORT,
              Calculation.TOTAL,
              Double.class,
              null,
              -1
            );
          break;
        case COLUMN:
          // Page subtotal
          denominatorRef =
            context.addSubtotalVariableDeclaration(table, fieldName, CalculationScope.PAGE, null);
          break;
        default:
          throw new NwReportingRuntimeException(
            ReportBuilderErrorCode.CALCULATION_NOT_SUPPORTED_FOR_SECTION,
            Calculation.PERCENT_OF_SUBTOTAL.getNwVal(),
            context.getCurrentSection().toString()
          );
      }
    }
    return denominatorRef;
  }

  /**
   * Returns dataItemOverride only when the option is "override" and the key is present, otherwise
   * null. Both accept and processFormat use it to detect an override.
   */
  private static String getFormatAsDataItem(final Document content) {
    String formatDataItem = null;
    if (content.containsKey("format")) {
      Document format = content.getDocument("format");
      String formatOption = format.getString(FORMAT_OPTION, FORMAT_OPTION_NONE);
      if (
        formatOption.equals(FORMAT_OPTION_OVERRIDE) &&
        format.containsKey("dataItemOverride")
      ) {
        formatDataItem = format.getString("dataItemOverride");
      }
    }
    return formatDataItem;
  }
}
