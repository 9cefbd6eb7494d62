package net.sysaza.dataaccess.objectlifecycle;

import static net.sysaza.dataaccess.objectlifecycle.WorkbenchMergeRequestConstants.MERGE_REQUEST_OBJECT_ERROR;
import static net.sysaza.dataaccess.objectlifecycle.WorkbenchMergeRequestConstants.MERGE_REQUEST_OBJECT_ERROR_MSG;
import static net.sysaza.dataaccess.objectlifecycle.WorkbenchMergeRequestConstants.METADATA_LOOKUP_OBJECT_NW_ID;
import static net.sysaza.dataaccess.objectlifecycle.WorkbenchMergeRequestConstants.METADATA_OBJECT_LOOKUP_IS_BRANCH_ONLY;
import static net.sysaza.dataaccess.objectlifecycle.WorkbenchMergeRequestConstants.METADATA_OBJECT_LOOKUP_METADATA_OBJECT_CHANGE_TYPE;
import static net.sysaza.dataaccess.objectlifecycle.WorkbenchMergeRequestConstants.METADATA_OBJECT_TYPE;
import static net.sysaza.dataaccess.objectlifecycle.WorkbenchMergeRequestConstants.WORKBENCH_MERGE_REQUEST_DETAIL_TABLE;

import java.util.Objects;

import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * DTO for a merge request detail This DTO represents a individual metadata change inside of a merge
 * request
 */
@NwDataEnabled(table = WORKBENCH_MERGE_REQUEST_DETAIL_TABLE)
public class WorkbenchMergeRequestDetail extends NwGenericObject {
  /**
   * The field keys below must match the column names of the detail table, or the fields will not
   * be populated.
   */
  @NwDataField(key = METADATA_OBJECT_LOOKUP_METADATA_OBJECT_CHANGE_TYPE, type = NwDataFieldType.TEXT)
  private String metadataObjectChangeType;

  @NwDataField(key = METADATA_OBJECT_LOOKUP_IS_BRANCH_ONLY, type = NwDataFieldType.TRUEFALSE)
  private boolean isBranchOnly;

  /**
   * This value is read through getMetadataObjectNwIdTableLookup. It is stored under a different
   * key from metadataObjectNwID, which the setter writes.
   */
  @NwDataField(key = METADATA_LOOKUP_OBJECT_NW_ID, type = NwDataFieldType.ID)
  private String metadataObjectNwIdTableLookup;

  /**
   * This value is only written through setMetadataObjectNwId and has no getter.
   */
  @SuppressWarnings("PMD.UnusedPrivateField")
  @NwDataField(key = "ObjectNwId", type = NwDataFieldType.ID)
  private String metadataObjectNwID;

  @NwDataField(key = METADATA_OBJECT_TYPE, type = NwDataFieldType.TEXT)
  private String metadataObjectType;

  @NwDataField(key = MERGE_REQUEST_OBJECT_ERROR, type = NwDataFieldType.TRUEFALSE)
  private boolean mergeRequestObjectError;

  @NwDataField(key = MERGE_REQUEST_OBJECT_ERROR_MSG, type = NwDataFieldType.TEXT)
  private String mergeRequestObjectErrorMessage;

  /** @return Returns the metadata change type affecting this metadata object */
  public String getMetadataObjectChangeType() {
    return metadataObjectChangeType;
  }

  /** @return Returns the metadata object's nw id in it's corresponding table */
  public String getMetadataObjectNwIdTableLookup() {
    return metadataObjectNwIdTableLookup;
  }

  /**
   * Returns the metadata object type, it can be one of the following values. - DataItems -
   * TableSchemas - LogicBlocks - Applications
   *
   * @return The metadata object type
   */
  public String getMetadataObjectType() {
    return metadataObjectType;
  }

  /** @return Returns whether this metadata object is marked with a merge request error */
  public boolean isMergeRequestObjectError() {
    return mergeRequestObjectError;
  }

  public String getMergeRequestObjectErrorMessage() {
    return mergeRequestObjectErrorMessage;
  }

  public void setMergeRequestObjectError(boolean mergeRequestObjectError) {
    this.mergeRequestObjectError = mergeRequestObjectError;
  }

  /**
   * Clears the message to an empty string rather than null, so the stored value stays non-null.
   */
  public void clearMergeRequestObjectErrorMessage() {
    mergeRequestObjectErrorMessage = "";
  }

  /**
   * A null message is rejected. Use clearMergeRequestObjectErrorMessage to reset it.
   */
  public void setMergeRequestObjectErrorMessage(
      @NonNull String mergeRequestObjectErrorMessage) {
    Objects.requireNonNull(mergeRequestObjectErrorMessage, "Merge request error message can't be null");
    this.mergeRequestObjectErrorMessage = mergeRequestObjectErrorMessage;
  }

  /**
   * Writes the "ObjectNwId" field, not the lookup field that getMetadataObjectNwIdTableLookup
   * reads.
   */
  public void setMetadataObjectNwId(@NonNull String metadataObjectNwId) {
    Objects.requireNonNull(metadataObjectNwId,
        "Metadata Object nwId can't be null when setting it in the merge request detail.");
    this.metadataObjectNwID = metadataObjectNwId;
  }
}
