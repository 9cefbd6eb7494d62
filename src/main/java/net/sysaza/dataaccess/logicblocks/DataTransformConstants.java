/*
 * Shared message texts for the insert, update, delete and bulk update transform actions, plus
 * severity strings taken from LBMessageSeverity. Callers pick a message and, for the texts ending
 * in a colon and space, append the document or error detail themselves.
 */
package net.sysaza.dataaccess.logicblocks;

import net.sysaza.logicblocks.LBMessageSeverity;

public class DataTransformConstants {

  /**
   * The private constructor keeps this holder of static constants from being instantiated.
   */
  private DataTransformConstants() {

  }

  //Data Transform On Insert Constants
  public static final String NULL_INSERT_DSN = "Insert transform DSN is null and it should not be.";
  public static final String NULL_INSERT_DOCUMENT =  "No Records were inserted during insert transform action due to a null insert document.";
  /**
   * The text ends with "Insert Document: ", so the caller appends the document that produced zero
   * inserts.
   */
  public static final String ZERO_RECORDS_INSERTED = "No Records were inserted during insert transform action. Insert Document: ";
  /**
   * Like the other EXCEPTION_WHEN_* texts, this ends with ": " so the failure detail can be
   * appended directly.
   */
  public static final String EXCEPTION_WHEN_INSERTING = "Insert Transform Action Failed: ";


  //Data Transform On Update Constants
  public static final String NULL_UPDATE_DSN = "Update transform DSN is null and it should not be.";
  public static final String NULL_UPDATE_DOCUMENT =  "No Records were updated during update transform action due to a null update document.";
  /**
   * Zero updates often mean the nwId on the update document matched no record, so the message
   * tells the reader to check it before the appended document.
   */
  public static final String ZERO_RECORDS_UPDATED = "No Records were updated during update transform action. Check the nwId on the update document to verify the correct record is being updated. Update Document: ";
  public static final String EXCEPTION_WHEN_UPDATING = "Update Transform Action Failed: ";


  //Data Transform On Delete Constants
  public static final String NULL_DELETE_DSN = "Delete transform DSN is null and it should not be.";
  public static final String NULL_DELETE_DOCUMENT =  "No Records were deleted during delete transform action due to a null delete document.";
  /**
   * As with the insert and update variants, the delete document is expected to be appended after
   * the trailing colon.
   */
  public static final String ZERO_RECORDS_DELETED = "No Records were deleted during delete transform action. Delete Document: ";
  public static final String EXCEPTION_WHEN_DELETING = "Delete Transform Action Failed: ";

  //Data Transform On Bulk Update Constants
  public static final String NULL_BULK_UPDATE_DSN = "Bulk Update transform DSN is null and it should not be.";
  public static final String NULL_BULK_UPDATE_DOCUMENT =  "No Records were updated during bulk update transform action due to a null update document.";

  //Data Transform Generic Constants
  public static final String EXCEPTION_WHEN_QUERYING = "Querying Table Prior To Transform Action Failed: ";
  /**
   * The message ends with "table :" so the rejected table name follows directly.
   */
  public static final String INVALID_MUTATION = "Data Transform error. Alterations to table categories other than 'Customer - Business Data' is prohibited. No alterations permitted for table :";

  //Severity Constants
  public static final String WARNING_SEVERITY = LBMessageSeverity.WARN.getListLookupValue();
  public static final String ERROR_SEVERITY = LBMessageSeverity.ERROR.getListLookupValue();
  public static final String INFO_SEVERITY = LBMessageSeverity.INFO.getListLookupValue();
  public static final String SUCCESS_SEVERITY = LBMessageSeverity.SUCCESS.getListLookupValue();

}
