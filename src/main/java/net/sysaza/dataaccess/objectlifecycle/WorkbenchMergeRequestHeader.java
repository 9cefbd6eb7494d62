package net.sysaza.dataaccess.objectlifecycle;

import static net.sysaza.dataaccess.objectlifecycle.WorkbenchMergeRequestConstants.BRANCH_LIFECYCLE;
import static net.sysaza.dataaccess.objectlifecycle.WorkbenchMergeRequestConstants.MERGED_TIMESTAMP;
import static net.sysaza.dataaccess.objectlifecycle.WorkbenchMergeRequestConstants.MERGE_REQUEST_NUMBER;
import static net.sysaza.dataaccess.objectlifecycle.WorkbenchMergeRequestConstants.MERGE_REQUEST_UNRESOLVED;
import static net.sysaza.dataaccess.objectlifecycle.WorkbenchMergeRequestConstants.MERGE_REQUEST_VALIDATE_STATUS;
import static net.sysaza.dataaccess.objectlifecycle.WorkbenchMergeRequestConstants.WORKBENCH_MERGE_REQUEST_HEADER_TABLE;

import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * DTO for the merge request Header This DTO contains information related to the overall merge
 * request operation
 */
@NwDataEnabled(table = WORKBENCH_MERGE_REQUEST_HEADER_TABLE)
public class WorkbenchMergeRequestHeader extends NwGenericObject {

  @NwDataField(key = BRANCH_LIFECYCLE, type = NwDataFieldType.TEXT)
  private String branchLifecycle;

  /**
   * The enum is stored in a TEXT field.
   */
  @NwDataField(key = MERGE_REQUEST_VALIDATE_STATUS, type = NwDataFieldType.TEXT)
  private MergeRequestValidationStatus validateStatus;

  /**
   * The timestamp is kept as text, and nothing here checks its format.
   */
  @NwDataField(key = MERGED_TIMESTAMP, type = NwDataFieldType.TEXT)
  private String mergedTimestamp;

  @NwDataField(key = MERGE_REQUEST_UNRESOLVED, type = NwDataFieldType.TRUEFALSE)
  private boolean mergeRequestUnresolved;

  /**
   * This is a boxed Integer, so it stays null when the record has no number.
   */
  @NwDataField(key = MERGE_REQUEST_NUMBER, type = NwDataFieldType.NUMBER)
  private Integer mergeRequestNumber;

  /**
   * The state status key is declared here rather than in WorkbenchMergeRequestConstants. It is
   * stored as free text, not as a StateStatus value.
   */
  public static final String MERGE_REQUEST_STATE_STATUS = "MergeRequestStateStatus";
  @NwDataField(key = MERGE_REQUEST_STATE_STATUS, type = NwDataFieldType.TEXT)
  private String mergeRequestStateStatus;

  /** @return Retrieves the branch lifecycle under merge */
  public String getBranchLifecycle() {
    return branchLifecycle;
  }

  /** @return Gets the validateStatus of the current merge request. */
  public MergeRequestValidationStatus getValidateStatus() {
    return validateStatus;
  }

  /** @return The mergedTimestamp of when the merge request completed */
  public String getMergedTimestamp() {
    return mergedTimestamp;
  }

  /** @return The merge request number */
  public Integer getMergeRequestNumber() {
    return mergeRequestNumber;
  }

  /**
   * @param validateStatus Set the merge request status so it can be updated on the
   *                       next update
   */
  public void setValidateStatus(MergeRequestValidationStatus validateStatus) {
    // Setters change only this in-memory object. The values are persisted on the caller's next
    // update.
    this.validateStatus = validateStatus;
  }

  /**
   * Updates the current mergeRequest with the new State Status value, this will not update the
   * object to persistence.
   *
   * @param mergeRequestStateStatus - the new state Status value assigned to the merge request header
   */
  public void setMergeRequestStateStatus(String mergeRequestStateStatus) {
    this.mergeRequestStateStatus = mergeRequestStateStatus;
  }

  /**
   * @param mergedTimestamp Sets the mergedTimestamp so that it can be updated on the next update
   */
  public void setMergedTimestamp(String mergedTimestamp) {
    this.mergedTimestamp = mergedTimestamp;
  }

  /**
   * @return Returns whether the merge request is marked as unresolved
   */
  public boolean isMergeRequestUnresolved() {
    return mergeRequestUnresolved;
  }
}
