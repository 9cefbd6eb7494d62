/*
 * Describes a cube field whose values come from a related table, adding the related table's name
 * and a parent field name to the shared cube field data. The base class picks this type while
 * reading a document when DataSourceName is empty and RelatedTableName is not; a non-empty
 * DataSourceName picks the dimension type first.
 */
package net.sysaza.metadata.describe.cube;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Dimension descriptor that comes from a related Table.
 */
@NwDataEnabled
public class CubeDimensionRelatedFieldDescription extends CubeBasicFieldDescription {

  @NwDataField(key = "RelatedTableName", type = NwDataFieldType.TEXT, required = true)
  private String relatedTableName;

  @NwDataField(key = "ParentFieldName", type = NwDataFieldType.TEXT, required = true)
  private String parentFieldName;

  /**
   * No-arg constructor
   */
  public CubeDimensionRelatedFieldDescription() {
    super();
  }

  /**
   * Full-arg
   * @param cubeFieldName
   * @param dataItemType
   * @param shortLabel
   * @param label
   * @param listLookupName
   * @param isMultiSelectListLookup
   */
  public CubeDimensionRelatedFieldDescription(String cubeFieldName, DataItemType dataItemType,
      String shortLabel, String label, String listLookupName, Boolean isMultiSelectListLookup) {
    // This constructor leaves the related table name and parent field name null, so callers set
    // both with the setters below.
    super(cubeFieldName, dataItemType, shortLabel, label, listLookupName, isMultiSelectListLookup);
  }

  /**
   * Returns this so the calls can be chained, as in new
   * CubeDimensionRelatedFieldDescription(...).setRelatedTableName(t).setParentFieldName(p).
   */
  public CubeDimensionRelatedFieldDescription setRelatedTableName(String relatedTableName) {
    this.relatedTableName = relatedTableName;
    return this;
  }

  public CubeDimensionRelatedFieldDescription setParentFieldName(String parentFieldName){
    this.parentFieldName = parentFieldName;
    return this;
  }

  public String getRelatedTableName() {
    return relatedTableName;
  }

  public String getParentFieldName() {
    return parentFieldName;
  }
}
