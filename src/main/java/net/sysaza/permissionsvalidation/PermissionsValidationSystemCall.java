/*
 * Registers the single and batch permission-validation method types and dispatches each call to a
 * new validator of the matching kind. The validator's validate result is returned unchanged.
 */
package net.sysaza.permissionsvalidation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class PermissionsValidationSystemCall implements SystemLibraryMethod {

  @Override
  public Collection<MethodType> getTypes() {
    final List<MethodType> result = new ArrayList<>(2);
    result.add(MethodType.PERMISSIONS_VALIDATION_SINGLE);
    result.add(MethodType.PERMISSIONS_VALIDATION_BATCH);
    return result;
  }

  @Override
  public Document execute(final MethodType type, final NwContext nwCtx, final Document inDoc) throws NwException {
    if (type == MethodType.PERMISSIONS_VALIDATION_SINGLE) {
      final SinglePermissionValidation permValidation = new SinglePermissionValidation();
      return permValidation.validate(nwCtx, inDoc);
    } else {
      final BatchPermissionsValidation permValidation = new BatchPermissionsValidation();
      return permValidation.validate(nwCtx, inDoc);
    }
  }
}
