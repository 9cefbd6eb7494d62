package net.sysaza.reporting.jrxml;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * Records, for one formula content item, the data item whose format it takes and the table fields
 * and parameters the formula refers to. Entries are stored in the report JSON under
 * FORMULA_FORMAT_DATA_ITEM_INFO_KEY.
 */
public class FormulaFormatDataItemInfo {
  public static final String FORMULA_FORMAT_DATA_ITEM_INFO_KEY = "FormulaFormatDataItemInfo";

  private String contentItemId;
  private String dataItemOverrideName;
  /**
   * The getters return these lists themselves, not copies, so callers that add to them change this
   * entry.
   */
  private List<Document> fields = new ArrayList<>();
  private List<String> parameters = new ArrayList<>();

  public FormulaFormatDataItemInfo() {}

  public FormulaFormatDataItemInfo(String contentItemId, String dataItemOverrideName) {
    this.contentItemId = contentItemId;
    this.dataItemOverrideName = dataItemOverrideName;
  }

  public String getContentItemId() {
    return contentItemId;
  }

  public String getDataItemOverrideName() {
    return dataItemOverrideName;
  }

  public List<Document> getFields() {
    return fields;
  }

  public List<String> getParameters() {
    return parameters;
  }

  void addField(String tableName, String fieldName) {
    getFields().add(new Document("table", tableName).append("field", fieldName));
  }

  void addParameter(String parameterName) {
    getParameters().add(parameterName);
  }

  /**
   * Helper method to retrieve a {@link FormulaFormatDataItemInfo} entry from the provided {@code List<FormulaFormatDataItemInfo>}
   * @param info the {@code List<FormulaFormatDataItemInfo>} that we are searching through to find an entry matching the contentItemId provided
   * @param contentItemId the content item ID we use to identify which {@link FormulaFormatDataItemInfo} entry to retrieve
   * @return the entry in the {@code info} list who's content item id matches the {@code contentItemId} provided,
   * returns null when there is no entry in the list with the corresponding {@code contentItemId}
   */
  static FormulaFormatDataItemInfo getFormulaFormatDataItemInfo(List<FormulaFormatDataItemInfo> info, String contentItemId) {
    // Returns the first match only, so if content item ids repeat, the later entries are never
    // reached.
    for (FormulaFormatDataItemInfo preExistingInfoEntry : info) {
      if (StringUtils.equals(contentItemId, preExistingInfoEntry.getContentItemId())) {
        return preExistingInfoEntry;
      }
    }

    return null;
  }

  /**
   * Helper method that retrieves a {@link FormulaFormatDataItemInfo} entry from the provided list {@code info} with the content item ID, {@code contentItemId},
   * and then adds the {@code tableName} and {@code fieldName} to the list of {@code Document}'s retrieved via {@link FormulaFormatDataItemInfo#getFields()}
   * @param info the list of {@link FormulaFormatDataItemInfo} entries to search through to find entry with the {@code contentItemId} provided
   * @param contentItemId the content item ID of the {@link FormulaFormatDataItemInfo} entry that we will be adding the {@code Document} to
   * @param tableName the value of the "table" key for the added {@code Document} entry
   * @param fieldName the value of the "field" key for the added {@code Document} entry
   */
  static void addField(List<FormulaFormatDataItemInfo> info, String contentItemId, String tableName, String fieldName) {
    FormulaFormatDataItemInfo formatDataItemInfo = getFormulaFormatDataItemInfo(info, contentItemId);
    // An id with no entry is ignored without notice, so the entry must be added to the list before
    // its fields or parameters are.
    if (formatDataItemInfo != null) {
      formatDataItemInfo.addField(tableName, fieldName);
    }
  }

  /**
   * Helper method that retrieves a {@link FormulaFormatDataItemInfo} entry from the provided list {@code info} with the content item ID, {@code contentItemId},
   * and then adds the {@code parameterName} to the list of parameters retrieved via {@link FormulaFormatDataItemInfo#getParameters()}
   * @param info the list of {@link FormulaFormatDataItemInfo} entries to search through to find entry with the {@code contentItemId} provided
   * @param contentItemId the content item ID of the {@link FormulaFormatDataItemInfo} entry that we will be adding the {@code parameterName} to
   * @param parameterName the parameter name that will be added to the list of parameters of the matched {@link FormulaFormatDataItemInfo} entry
   */
  static void addParameter(List<FormulaFormatDataItemInfo> info, String contentItemId, String parameterName) {
    FormulaFormatDataItemInfo formatDataItemInfo = getFormulaFormatDataItemInfo(info, contentItemId);
    if (formatDataItemInfo != null) {
      formatDataItemInfo.addParameter(parameterName);
    }
  }

  
}
