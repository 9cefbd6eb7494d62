/*
 * Checks every permission record in the context's tenant stripe and writes back only the records
 * whose validity flag or error text must change. validate streams the records one at a time into
 * the inherited permissionDoc and runs validateSinglePermission on each. setError collects
 * failures into errorMessages, and processPermissionRecord turns them into a queued update copy.
 * The updates run only after the read stream and its uncached connection are closed, through one
 * pooled connection.
 */
package net.sysaza.permissionsvalidation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.systemactionvalidation.exceptions.NwSysPermissionsValidationException;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class BatchPermissionsValidation extends PermissionsValidation {

  /**
   * Holds the messages for the current record only. It is replaced before each record, and it must
   * be non-null before validation runs because setError appends to it.
   */
  List<String> errorMessages;
  /**
   * Collects the record copies that need writing during the read loop. updatePermissionRecords
   * drains this list once reading is done.
   */
  List<Document> updateRecords = new ArrayList<>();

  /**
   * Performs permission validation on all permission records with a matching tenantStripe.
   *
   * @param nwCtx web context
   * @param inDoc not used
   * @return last record processed
   * @throws NwException on error
   */
  @Override
  public Document validate(final NwContext nwCtx, final Document inDoc) throws NwException {
    Objects.requireNonNull(nwCtx, "NwContext is null!");

    try (NwDbConnection connect = NwDbConnection.getUncachedConnection(nwCtx, BdmType.CLOUDCOREADMIN)) {

      final Document queryMap = new Document("nwTenantStripe", nwCtx.getTenant());
      final NwDbQueryStatement query = new NwDbQueryStatementLowLevelBuilder(nwCtx, PERMISSIONS_TABLE_ENTRY)
          .setFilterCriteria(queryMap)
          .setFieldTypeMap(PERMISSIONS_FIELD_TYPE_MAP)
          .setStreamMode(true)
          .build();

      try (NwDbQueryResultSet resultSet = query.execute(connect)) {
        while (resultSet.hasNext()) {
          // A fresh list for each record stops one record's errors from marking the next record
          // invalid.
          errorMessages = new ArrayList<>();
          this.permissionDoc = resultSet.next();
          validateSinglePermission(nwCtx);
          processPermissionRecord();
        }
      }
    }

    // Updates are deferred until the query stream is closed. The method returns the last record
    // read.
    updatePermissionRecords(nwCtx);
    return permissionDoc;
  }

  @Override
  void setError(NwException ex) {
    // Validation failures contribute their translated text. Any other NwException is prefixed with
    // "System Error while processing: " so it can be told apart from a permission fault.
    if (ex instanceof NwSysPermissionsValidationException) {
      errorMessages.add(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
    } else {
      errorMessages.add("System Error while processing: " + ex.getMessageList(NwConstants.DEFAULT_LOCALE));
    }
  }

  private void processPermissionRecord() {
    boolean invalidPerm = permissionDoc.getBoolean("InvalidPermission", false);

    // Only two cases queue an update. A record with errors is flagged invalid. A record that is
    // now clean but still flagged invalid is reset. A clean record that is not flagged is skipped.
    if (!errorMessages.isEmpty()) {
      // Have invalid permission, add to list of permissions to be updated
      permissionDoc.put("InvalidPermission", true);
      // Each message ends with a newline, so errors "A" and "B" produce "A\nB\n".
      String completeList = "";
      for (String error : errorMessages) {
        completeList += error + "\n";
      }
      permissionDoc.put("ErrorDetailsTextArea", completeList);
      Document permCopy = new Document(permissionDoc);
      updateRecords.add(permCopy);
    } else if (invalidPerm) {
      // Permission is valid so update record saying it is valid
      permissionDoc.put("InvalidPermission", false);
      permissionDoc.put("ErrorDetailsTextArea", null);
      Document permCopy = new Document(permissionDoc);
      updateRecords.add(permCopy);
    }
    // Else permission is valid and not marked as invalid so no updates required
  }

  private void updatePermissionRecords(final NwContext nwCtx) {
    // Uses getConnection instead of the uncached connection used for reading.
    try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDCOREADMIN)) {
      for (Document updateDoc : updateRecords) {
        NwDbUpdateStatement update = new NwDbUpdateStatementLowLevelBuilder(nwCtx,
                PERMISSIONS_TABLE_ENTRY, updateDoc)
                .setNwIdFilterCriteria(updateDoc.getString("nwId"))
                .build();

        final NwDbUpdateResult updateResult = update.execute(connect);
        // A zero update count is only traced and the loop continues.
        if (updateResult.getNumberOfRecordsUpdated() == 0) {
          NwServerLogger.testTrace(() -> "Update count == 0");
        }
      }
    } catch (NwException ex) {
      // The first failure ends the remaining updates. It is logged, not thrown, so validate still
      // returns normally.
      NwServerLogger.error("Update failed in BatchPermissionsValidation!  Exception - " + ex.getMessage());
    }
  }
}
