/*
 * Holds the string keys that the merge request header and detail records use to name their tables
 * and fields.
 */
package net.sysaza.dataaccess.objectlifecycle;

/** Static class for referencing WorkbenchMergeRequest's constant fields. */
public class WorkbenchMergeRequestConstants {

  /* Table and Application Names */
  public static final String WORKBENCH_MERGE_REQUEST_METADATA_OBJECTS_DETAIL_APPLICATION_NAME =
      "WorkbenchMergeRequestMetadataObjectsDetail";
  /**
   * Key of the header's validate status field, which is stored as text.
   */
  public static final String MERGE_REQUEST_VALIDATE_STATUS = "MergeRequestValidateStatus";
  public static final String MERGED_TIMESTAMP = "MergedTimestamp";
  public static final String WORKBENCH_MERGE_REQUEST_HEADER_TABLE = "WorkbenchMergeRequestHeader";
  /**
   * Key of the detail's true/false flag that marks an object as having a merge error.
   */
  public static final String MERGE_REQUEST_OBJECT_ERROR = "MergeRequestObjectError";
  public static final String MERGE_REQUEST_OBJECT_ERROR_MSG = "MergeRequestObjectErrorMsg";
  public static final String BRANCH_LIFECYCLE = "BranchLifecycle";
  public static final String METADATA_OBJECT_NAME = "MetadataObjectName";
  /**
   * The detail sort reads this key to pick a type priority, and the detail record maps it as text.
   */
  public static final String METADATA_OBJECT_TYPE = "MetadataObjectType";
  public static final String WORKBENCH_METADATA_CHANGES_DETAIL = "WorkbenchMetadataChangesDetail";
  public static final String METADATA_OBJECT_LOOKUP_METADATA_OBJECT_CHANGE_TYPE =
      "MetadataObjectLookup_MetadataObjectChangeType";
  /**
   * Maps to the detail's branch-only flag; when it is true, the sort treats the object as a new
   * item.
   */
  public static final String METADATA_OBJECT_LOOKUP_IS_BRANCH_ONLY =
      "MetadataObjectLookup_WorkbenchNewObject";
  public static final String ERROR = "Error";
  public static final String METADATA_LOOKUP_OBJECT_NW_ID = "MetadataObjectLookup_ObjectNwId";
  public static final String WORKBENCH_MERGE_REQUEST_DETAIL_TABLE =
      "WorkbenchMergeRequestMetdataObjectsDetail";

  // Fields
  public static final String MERGE_REQUEST_UNRESOLVED = "MRUnresolved";
  /**
   * The header maps this key to a numeric field that holds an Integer.
   */
  public static final String MERGE_REQUEST_NUMBER = "MergeRequestNumber";

  private WorkbenchMergeRequestConstants() {
    // Prevents instantiation
  }
}
