/*
 * Validates an update request and prepares doc for it. The checks cover language, whether the
 * lifecycle allows in-place changes, the tenant stripe, the lifecycle match and lock/check-out
 * state; for WorkflowDetail they are repeated against the parent WorkflowHeader. Release
 * management and custom pattern checks follow. The workflow instance field is then stripped, a new
 * ObjectStamp is set and the change is tracked. doc is changed in place, and nothing is written to
 * the database here.
 */
package net.sysaza.dataaccess.objectlifecycle;

import java.util.Map;
import java.util.UUID;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.ReleaseManagement.ReleaseManagementUpdate;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.objectlifecycle.workbench.WorkbenchHandler;
import net.sysaza.dataaccess.utilities.OMMap;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemactionvalidation.LanguageValidation;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Service class for the next generation object management update procedure.
 *
 */
public class ObjectLifecycleUpdate extends ObjectLifecycle {
  ObjectLifecycleUpdate(final NwContext nwCtx, final String table, final Document doc)
      throws NwSysObjectLifecycleException {
    super(nwCtx, table, doc);
  }

  @Override
  public void execute() throws NwException {
    LanguageValidation.validateLanguage(nwCtx);
    canUserUpdate();
    ReleaseManagementUpdate.releaseUpdateCheck(nwCtx, doc, tableSchema);
    ObjectLifecycleUtils.validateCustomPattern(nwCtx, doc, tableSchema);

    // Workflow specific checks
    doc.remove("znwWorkflowInstance");

    // Each update gets a fresh random UUID, so the stamp changes every time an update passes
    // validation.
    doc.put("ObjectStamp", UUID.randomUUID().toString());

    new WorkbenchHandler(nwCtx, SystemLibraryMethod.MethodType.OBJECT_LIFECYCLE_UPDATE, doc.getString("nwId"),
        doc.getString("nwId"), doc, tableSchema).trackObjectChange();
  }

  /**
   * isLifecycleLocked throws INVALID_LIFECYCLE itself when the user's lifecycle record is missing,
   * before this check can pass.
   */
  private void canUserUpdate() throws NwException {
    // Check if update action is permitted
    if (ObjectLifecycleUtils.isLifecycleLocked(nwCtx)) {
      throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.LIFECYCLE_LOCKED,
          nwCtx.getLifecycle());
    }

    objectManagementValidations(doc, tableSchema);

    // A detail row is also blocked when its parent header is striped elsewhere, checked out or
    // locked by another user.
    if (StringUtils.equals(tableSchema, "WorkflowDetail")) {
      objectManagementValidations(getWorkflowHeader(), "WorkflowHeader");
    }
  }

  /**
   * The name used in error messages always comes from the OMMap key of tableSchema, even when the
   * header is being checked.
   */
  private void objectManagementValidations(final Document objectToVerifyAgainst, final String tableToVerifyAgainst)
      throws NwException {
    // Check that the document being updated is not striped to another tenant.
    final String name = objectToVerifyAgainst.getString(OMMap.getOMObject(tableSchema).getKey());

    // An empty stripe passes. A non-empty stripe must equal the current tenant.
    if (!StringUtils.isEmpty(objectToVerifyAgainst.getString("nwTenantStripe"))
        && !StringUtils.equals(objectToVerifyAgainst.getString("nwTenantStripe"), nwCtx.getTenant())) {
      throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.CANT_UPDATE_BASE_OBJECT,
          tableSchema, name);
    }

    // Lifecycle user mismatch check
    ObjectLifecycleUtils.userLifecycleMatchCheck(nwCtx, objectToVerifyAgainst, tableToVerifyAgainst);

    // Check that the object is not locked/checked out
    final String userHoldingLock = objectToVerifyAgainst.getString("UserLock");
    // A CHECK status blocks every user. A non-empty UserLock blocks everyone except the user
    // holding it, and an empty one blocks no one.
    if (StringUtils.equals(objectToVerifyAgainst.getString("ObjectStatus"), "CHECK")
        || (!StringUtils.isEmpty(userHoldingLock) && !StringUtils.equals(nwCtx.getUser(), userHoldingLock))) {
      throw new NwSysObjectLifecycleException(
          NwSysObjectLifecycleException.ErrorCode.CANT_UPDATE_LOCKED_CHECKED_OUT_OBJECT, tableSchema, name);
    }
  }

  /**
   * Loads the header by nwHeaderId from tenant core and returns the first match. The query is
   * closed before CANNOT_FIND_PARENT_WORKFLOW is thrown.
   */
  private Document getWorkflowHeader() throws NwException {
    final String headerId = doc.getString("nwHeaderId");
    try (MetadataQuery workflowHeaderQuery = new MetadataQuery()) {
      workflowHeaderQuery.loadSingleDataById(nwCtx, "WorkflowHeader", headerId, BdmType.TENANTCORE,
          Map.of("nwId", NwDataFieldType.ID));
      if (workflowHeaderQuery.hasNext()) {
        return workflowHeaderQuery.getNextDocument();
      }
    }

    throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.CANNOT_FIND_PARENT_WORKFLOW);
  }
}
