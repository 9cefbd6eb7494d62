/*
 * Records how one table index differs between a prior and a current release, as a list of status
 * labels plus readable text snapshots of each side. Each instance covers one index ID, and the
 * three process methods split the work: an added index fills only currentValue, a removed index
 * fills only priorValue, and a modified index fills both. The status list and the two text values
 * are annotated data fields, so their keys and field types govern how they are stored and shown.
 */
package net.sysaza.tablecomparison;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.metadata.TableIndex;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public class TableIndexComparison extends ObjectComparison {

  @NwDataField(key = "IndexId", type = NwDataFieldType.TEXT)
  private String indexId;

  /**
   * Holds TableIndexStatus labels rather than enum names; a modified index can gain up to three of
   * them, and none if the primary flag, unique flag and fields all match.
   */
  @NwDataField(key = "IndexModificationStatus", type = NwDataFieldType.MULTISELECT_TEXT)
  private List<String> modificationStatus = new ArrayList<>();

  @NwDataField(key = "PriorReleaseValue", type = NwDataFieldType.TEXTAREA)
  private String priorValue;

  @NwDataField(key = "CurrentReleaseValue", type = NwDataFieldType.TEXTAREA)
  private String currentValue;

  public TableIndexComparison() {
  }

  public TableIndexComparison(String indexId) {
    this.indexId = indexId;
  }

  public List<String> getModificationStatus() {
    return modificationStatus;
  }

  public String getIndexId() {
    return indexId;
  }

  public String getPriorValue() {
    return priorValue;
  }

  public String getCurrentValue() {
    return currentValue;
  }

  /**
   * The Added status is added first, then the index ID and the primary and unique flags are
   * appended through concatOutputValue; field strings follow "Fields: " back to back with no
   * separator, unlike in processModifiedIndex.
   */
  public void processAddedIndex(TableIndex currentVersionIndex) {
    modificationStatus.add(TableIndexStatus.ADDED.getValue());
    currentValue = concatOutputValue(currentValue, "Index ID", currentVersionIndex.getIndexId());
    currentValue =
        concatOutputValue(currentValue, "Primary Index", Boolean.toString(currentVersionIndex.isPrimaryIndex()));
    currentValue =
        concatOutputValue(currentValue, "Unique Index", Boolean.toString(currentVersionIndex.isUniqueIndex()));
    currentValue += "Fields: ";
    for (TableIndexField indexField : currentVersionIndex.getIndexFields()) {
      currentValue += indexField.toString();
    }
  }

  /**
   * Mirrors processAddedIndex for the prior release: only priorValue and the Removed status are
   * touched, so currentValue keeps whatever it held.
   */
  public void processRemovedIndex(TableIndex priorVersionIndex) {
    modificationStatus.add(TableIndexStatus.REMOVED.getValue());
    priorValue = concatOutputValue(priorValue, "Index ID", priorVersionIndex.getIndexId());
    priorValue = concatOutputValue(priorValue, "Primary Index", Boolean.toString(priorVersionIndex.isPrimaryIndex()));
    priorValue = concatOutputValue(priorValue, "Unique Index", Boolean.toString(priorVersionIndex.isUniqueIndex()));
    priorValue += "Fields: ";
    for (TableIndexField indexField : priorVersionIndex.getIndexFields()) {
      priorValue += indexField.toString();
    }
  }

  /**
   * Each check adds its own label, so a change to both flags and to the fields yields three
   * statuses; both text values are written even when no status was added.
   */
  public void processModifiedIndex(TableIndex priorVersionIndex, TableIndex currentVersionIndex) {
    if (priorVersionIndex.isPrimaryIndex() != currentVersionIndex.isPrimaryIndex()) {
      modificationStatus.add(TableIndexStatus.PRIMARY_CHANGED.getValue());
    }
    if (priorVersionIndex.isUniqueIndex() != currentVersionIndex.isUniqueIndex()) {
      modificationStatus.add(TableIndexStatus.UNIQUE_CHANGED.getValue());
    }
    // The field collections are compared with equals, so the result rests on TableIndexField's
    // value equality of name, sort order and text-pattern flag.
    if (!priorVersionIndex.getIndexFields().equals(currentVersionIndex.getIndexFields())) {
      modificationStatus.add(TableIndexStatus.FIELD_CHANGED.getValue());
    }

    priorValue = concatOutputValue(priorValue, "Index ID", priorVersionIndex.getIndexId());
    priorValue = concatOutputValue(priorValue, "Primary Index", Boolean.toString(priorVersionIndex.isPrimaryIndex()));
    priorValue = concatOutputValue(priorValue, "Unique Index", Boolean.toString(priorVersionIndex.isUniqueIndex()));
    priorValue += "Fields: ";
    for (TableIndexField indexField : priorVersionIndex.getIndexFields()) {
      priorValue += indexField.toString() + "; ";
    }
    // Each field was followed by "; ", so dropping the last two characters removes the trailing
    // separator; the length check keeps substring from failing on a value shorter than two
    // characters.
    if (priorValue.length() > 2) {
      priorValue = priorValue.substring(0, priorValue.length() - 2);
    }

    currentValue = concatOutputValue(currentValue, "Index ID", currentVersionIndex.getIndexId());
    currentValue =
        concatOutputValue(currentValue, "Primary Index", Boolean.toString(currentVersionIndex.isPrimaryIndex()));
    currentValue =
        concatOutputValue(currentValue, "Unique Index", Boolean.toString(currentVersionIndex.isUniqueIndex()));
    currentValue += "Fields: ";
    for (TableIndexField indexField : currentVersionIndex.getIndexFields()) {
      currentValue += indexField.toString() + "; ";
    }
    if (currentValue.length() > 2) {
      currentValue = currentValue.substring(0, currentValue.length() - 2);
    }

  }

  /**
   * The getter values are the short labels stored in modificationStatus; for example,
   * PRIMARY_CHANGED is stored as "Primary".
   */
  public enum TableIndexStatus {
    ADDED("Added"),
    REMOVED("Removed"),
    PRIMARY_CHANGED("Primary"),
    UNIQUE_CHANGED("Unique"),
    FIELD_CHANGED("Field");

    private String value;

    public String getValue() {
      return value;
    }

    TableIndexStatus(String value) {
      this.value = value;
    }
  }
}
