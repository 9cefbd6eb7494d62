package net.sysaza.metadata.describe.cube;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataImplementationClassSupplier;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Contains description of a field of the Cube
 */
@NwDataEnabled
public abstract class CubeBasicFieldDescription {

  @NwDataField(key = "DataItemName", required = true)
  private String cubeFieldName;

  @NwDataField(key = "DataItemType", required = true)
  private DataItemType dataItemType;

  @NwDataField(key = "ShortLabel", required = true)
  private String shortLabel;

  @NwDataField(key = "Label", required = true)
  private String label;

  @NwDataField(key = "ListLookupName")
  private String listLookupName;

  @NwDataField(key = "IsMultiSelectListLookup", type = NwDataFieldType.TRUEFALSE)
  private Boolean isMultiSelectListLookup;

  /**
   * Used by deserialization, which builds the object and then fills fields from the document.
   */
  @SuppressWarnings("unused")
  CubeBasicFieldDescription() {
  }

  /**
   * Full-arg constructor
   * @param cubeFieldName     Name of the field
   * @param dataItemType      Datatype of the Field
   * @param shortLabel        Short Label for the field
   * @param label             Label for the field
   * @param listLookupName    List Lookup name, if applicable
   * @param isMultiSelectListLookup whether the List Lookup is multi-select
   */
  public CubeBasicFieldDescription(String cubeFieldName, DataItemType dataItemType, String shortLabel,
      String label, String listLookupName, Boolean isMultiSelectListLookup) {
    super();
    this.cubeFieldName = cubeFieldName;
    this.dataItemType = dataItemType;
    this.shortLabel = shortLabel;
    this.label = label;
    this.listLookupName = listLookupName;
    // Only TRUE is kept; false and null both leave the field null, so stored documents omit the
    // flag unless it is set.
    if (Boolean.TRUE.equals(isMultiSelectListLookup)) {
      this.isMultiSelectListLookup = true;
    }
  }

  @NwDataImplementationClassSupplier
  public static Class<? extends CubeBasicFieldDescription> supplyImplementationClass(Document doc) {
    // Decides the concrete subclass when reading a stored document. A non-empty DataSourceName
    // wins over RelatedTableName; when neither is set the plain CubeFieldDescription is used.
    if (!StringUtils.isEmpty(doc.getString("DataSourceName"))) {
      return CubeDimensionDescription.class;
    }
    if (!StringUtils.isEmpty(doc.getString("RelatedTableName"))) {
      return CubeDimensionRelatedFieldDescription.class;
    }
    return CubeFieldDescription.class;
  }

  /**
   * Get the Cube field (data item) name
   * @return the Cube field (data item) name
   *
   */
  public String getDataItemName() {
    return this.cubeFieldName;
  }

  /**
   * Get the Cube field data Item Type
   * @return the Cube field data Item Type
   *
   */
  public DataItemType getDataItemType() {
    return this.dataItemType;
  }

  /**
   * Get the Cube field Short Label
   * @return the Cube field Short Label
   *
   */
  public String getShortLabel() {
    return this.shortLabel;
  }

  public String getLabel() {
    return this.label;
  }

  /**
   * Get the Cube field List Lookup name
   * @return the Cube field List Lookup name
   *
   */
  public String getListLookupName() {
    return this.listLookupName;
  }

  public boolean isMultiSelectListLookup() {
    // Null-safe unboxing; a missing flag reads as false.
    return isMultiSelectListLookup != null && isMultiSelectListLookup;
  }
}
