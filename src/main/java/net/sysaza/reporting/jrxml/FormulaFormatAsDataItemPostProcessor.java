package net.sysaza.reporting.jrxml;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * For each formula content item whose override data item is currency, adds a string variable that
 * resolves the latest currency code from the currency fields and parameters the formula uses.
 */
public class FormulaFormatAsDataItemPostProcessor implements Consumer<ReportBuilderGenerator<?>>  {
  private final NwContext nwContext;

  public FormulaFormatAsDataItemPostProcessor(@NonNull NwContext nwContext) {
    this.nwContext = Objects.requireNonNull(nwContext, "nwContext cannot be null");
  }

  @Override
  public void accept(ReportBuilderGenerator<?> reportBuilderGenerator) {
    List<FormulaFormatDataItemInfo> formatDataItemInfo = reportBuilderGenerator.getJson().getList(FormulaFormatDataItemInfo.FORMULA_FORMAT_DATA_ITEM_INFO_KEY,
        FormulaFormatDataItemInfo.class);

    if (formatDataItemInfo != null) {
      for (FormulaFormatDataItemInfo formatDataItemInfoEntry : formatDataItemInfo) {
        // Each check reads data item metadata, and readDataItem is called again for every field
        // and parameter in the entry.
        if (isDataItemTypeCurrency(formatDataItemInfoEntry.getDataItemOverrideName())) {
          processCurrencyFormat(reportBuilderGenerator, formatDataItemInfoEntry);
        }
      }
    }
  }

  private void processCurrencyFormat(ReportBuilderGenerator<?> reportBuilderGenerator, FormulaFormatDataItemInfo formatDataItemInfo) {
    // Create variable document.
    String varName = formatDataItemInfo.getContentItemId() + "_rbFormulaCurrencyCode";
    Document formulaCurrencyCodeVar = new Document("name", varName);
    formulaCurrencyCodeVar.append("type", JrxmlGenerator.VariableType.STRING.getValue())
        .append("calculation", "System")
        .append("resetType", "None")
        .append("class", String.class.getName());

    // Add all the relevant fields and parameters that need to be passed into variable expression.
    List<Document> relevantFields = new ArrayList<>();
    List<String> relevantParameters = new ArrayList<>();
    for (Document field : formatDataItemInfo.getFields()) {
      String fieldName = field.getString("field");
      if (isDataItemTypeCurrency(fieldName)) {
        relevantFields.add(field);
      }
    }
    for (String parameter : formatDataItemInfo.getParameters()) {
      if (isDataItemTypeCurrency(parameter)) {
        relevantParameters.add(parameter);
      }
    }

    // Build the variable expression.
    StringBuilder varExpression = new StringBuilder("$P{NwReportUtils_SCRIPTLET}.getLatestCurrencyCode($V{")
        .append(varName).append("}");
    for (Document field : relevantFields) {
      String tableName = field.getString("table");
      String tableAlias = reportBuilderGenerator.getTableAlias(tableName);
      String fieldName = field.getString("field");
      String fieldNameCurrencyCode = fieldName + "_CurrencyCode";
      String fieldAlias = reportBuilderGenerator.getFieldAlias(fieldNameCurrencyCode);
      // The field reference must match the column name used elsewhere: table alias, underscore,
      // then the alias of the field's "_CurrencyCode" column.
      String fullyQualifiedField = tableAlias + "_" + fieldAlias;
      varExpression.append(", $F{").append(fullyQualifiedField).append("}");
    }
    for (String parameter : relevantParameters) {
      String parameterCurrencyCode = parameter + "_CurrencyCode";
      varExpression.append(", $P{").append(parameterCurrencyCode).append("}");
    }
    varExpression.append(")");
    formulaCurrencyCodeVar.put("variableExpression", varExpression.toString());

    // Add variable to set of variables in document.
    reportBuilderGenerator.addVariables(List.of(formulaCurrencyCodeVar));

    // Add content item to format as currency content item ID list.
    reportBuilderGenerator.getJson().putIfAbsent("FormatAsCurrencyContentItemIds", new ArrayList<>());
    // putIfAbsent keeps ids added by earlier entries. An entry used twice is added twice, because
    // duplicates are not checked.
    reportBuilderGenerator.getJson().getList("FormatAsCurrencyContentItemIds", String.class).add(formatDataItemInfo.getContentItemId());
  }

  /**
   * Checks the datatype of the {@code dataItemName} and returns whether the type is {@code DataItemType.Currency} or not.
   * @param dataItemName the name of the data item to see if its type is currency or not.
   * @return true if the data item type of {@code dataItemName} is currency, false otherwise.
   */
  private boolean isDataItemTypeCurrency(String dataItemName) {
    Document dataItem = ProcessorUtilities.readDataItem(nwContext, dataItemName);
    DataItemType dataItemType = ProcessorUtilities.getDataItemType(dataItem);
    return dataItemType.equals(DataItemType.Currency);
  }
}
