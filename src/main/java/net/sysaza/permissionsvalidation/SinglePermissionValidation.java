package net.sysaza.permissionsvalidation;

import java.util.Objects;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class SinglePermissionValidation extends PermissionsValidation {

  /**
   * Performs permission validation on a single permission and marks the permission record as valid.
   *
   * @param nwCtx web context
   * @param inDoc permission record
   * @return in Document
   * @throws NwException on error
   */
  @Override
  public Document validate(final NwContext nwCtx, final Document inDoc) throws NwException {
    Objects.requireNonNull(nwCtx, "NwContext is null!");
    // A single validation needs the caller's record, unlike the batch, which reads records from
    // the database.
    Objects.requireNonNull(inDoc, "Permission document is empty!");

    this.permissionDoc = inDoc;

    validateSinglePermission(nwCtx);

    // Reached only when validation did not throw, since setError rethrows every error here.
    permissionDoc.put("InvalidPermission", false);
    permissionDoc.put("ErrorDetailsTextArea", null);

    return permissionDoc;
  }

  @Override
  void setError(NwException ex) throws NwException {
    // Rethrowing makes the first validation error abort the call, so the record is never marked
    // valid.
    throw ex;
  }
}
