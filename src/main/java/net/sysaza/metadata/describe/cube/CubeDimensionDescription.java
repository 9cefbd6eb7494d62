package net.sysaza.metadata.describe.cube;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.data.NwDataEnabled;

/**
 * Dimension descriptor that comes from a Data Source, not a Table
 */
@NwDataEnabled
public class CubeDimensionDescription extends CubeBasicFieldDescription {
  /**
   * No-arg constructor
   */
  public CubeDimensionDescription() {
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
  public CubeDimensionDescription(String cubeFieldName, DataItemType dataItemType, String shortLabel,
      String label, String listLookupName, Boolean isMultiSelectListLookup){
    super(cubeFieldName, dataItemType, shortLabel, label, listLookupName, isMultiSelectListLookup);
  }
}
