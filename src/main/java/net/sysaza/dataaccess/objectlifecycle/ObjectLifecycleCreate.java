package net.sysaza.dataaccess.objectlifecycle;

import java.util.UUID;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod.MethodType;
import net.sysaza.dataaccess.objectlifecycle.workbench.WorkbenchHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemactionvalidation.LanguageValidation;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException.ErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * ObjectLifecycle Create
 * 
 */
public class ObjectLifecycleCreate extends ObjectLifecycle {

  /**
   * Perform ObjectLifecycleCreate
   * 
   * @param nwCtx the context
   * @param schema the table schema
   * @param doc the document
   * @throws NwSysObjectLifecycleException
   */
  ObjectLifecycleCreate(NwContext nwCtx, String schema,
      Document doc) throws NwSysObjectLifecycleException {
    super(nwCtx, schema, doc);
  }

  @Override
  public void execute() throws NwException {

    LanguageValidation.validateLanguage(nwCtx);
    doc.put("nwTenantStripe", nwCtx.getTenant());

    // Defaults to the creating tenant. This differs from the copy path, which defaults to the base
    // tenant.
    if (StringUtils.isEmpty(doc.getString("znwSparseOwner"))) {
      doc.put("znwSparseOwner", nwCtx.getTenant());
    }

    // default isCustomization
    if (doc.getBoolean("IsCustomization") == null)
      doc.put("IsCustomization", false);

    // Validates if nameSpace provided to doc namespace in shared object is empty and
    // update it if it is empty.
    ObjectLifecycleUtils.validateNameSpace(this);

    // The check must run after the tenant and sparse owner are set, because it compares against
    // them.
    ObjectLifecycleCopyCustomizeUtils.checkIfExists(this, keyValueMap, true, true);

    String userLifecycle = nwCtx.getLifecycle();
    String docLifecycle = doc.getString("Lifecycle");

    // A new object in a lifecycle table must be created in the user's current lifecycle.
    if (ObjectLifecycleConstants.lifeTables.contains(tableSchema) &&
        !StringUtils.equals(userLifecycle, docLifecycle)) {
      // Document lifecycle {} does not match user lifecycle {}
      throw new NwSysObjectLifecycleException(ErrorCode.DOC_LIFECYCLE_DOESNT_MATCH_USER_LIFECYCLE, docLifecycle, userLifecycle);
    }

    if (ObjectLifecycleConstants.lifeTables.contains(tableSchema) && ObjectLifecycleUtils.isLifecycleLocked(nwCtx)) {
      // Lifecycle is locked
      throw new NwSysObjectLifecycleException(ErrorCode.LIFECYCLE_LOCKED, userLifecycle);
    }

    ObjectLifecycleUtils.validateCustomPattern(nwCtx, doc, tableSchema);

    // Set an ObjectStamp that will not match previous versions of a record.
    doc.put("ObjectStamp", UUID.randomUUID().toString());
    // Set custom document fields.
    doc.put("ObjectStatus", "OPEN");
    doc.put("UserLock", "");

    // Unlike the copy path, an empty parentField still gets written here; only null is skipped.
    if (parentField != null) {
      // Clear the parent field.
      doc.put(parentField, "");
    }

    new WorkbenchHandler(nwCtx, MethodType.OBJECT_LIFECYCLE_CREATE, null, doc.getString("nwId"), doc,
        tableSchema).trackObjectChange();
  }

}
