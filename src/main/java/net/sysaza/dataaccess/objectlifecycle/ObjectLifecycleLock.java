/*
 * Locks one record of a core tenant table for the current user. canUserLock runs first and throws
 * on the first rule that fails. Then the in-memory doc and a separate lockDoc receive the same
 * status and owner fields, and lockDoc is written as a patch to the row with the record's nwId.
 * Only after at least one row is updated is the record queued for indexing and the change tracked.
 * If no row is updated, the connection is rolled back, but doc already holds the lock fields.
 */
package net.sysaza.dataaccess.objectlifecycle;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.objectlifecycle.workbench.WorkbenchHandler;
import net.sysaza.dataaccess.utilities.OMMap;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.systemactionvalidation.LanguageValidation;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ObjectLifecycleLock extends ObjectLifecycle {

  ObjectLifecycleLock(NwContext nwCtx, String schema, Document doc)
      throws NwSysObjectLifecycleException {
    super(nwCtx, schema, doc);
  }

  @Override
  public void execute() throws NwException {
    // This must run before any field is set: a failed rule throws while doc and the database are
    // still unchanged.
    canUserLock();
    // lockDoc holds only the fields to write and is passed as the body of the patch-mode update
    // below.
    Document lockDoc = new Document();
    // A branched record keeps its BRANCH status, so in that case lockDoc carries only
    // ObjectStatusWork and UserLock.
    if (!StringUtils.equals(doc.getString("ObjectStatus"), "BRANCH"))
    {
      doc.put("ObjectStatus", "LOCK");
      lockDoc.put("ObjectStatus", "LOCK");
    }
    doc.put("ObjectStatusWork", "OPEN");
    doc.put("UserLock", nwCtx.getUser());
    lockDoc.put("ObjectStatusWork", "OPEN");
    lockDoc.put("UserLock", nwCtx.getUser());

    NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);

    NwDbUpdateResult resultSet =
        new NwDbUpdateStatementLowLevelBuilder(nwCtx, tableEntry, lockDoc)
            .setSkipNateProcessing(true).setPatchMode(true)
            .setNwIdFilterCriteria(doc.getString("nwId")).build().execute(conn);

    // Zero updated rows is treated as a failed lock: the connection is rolled back and the
    // exception is logged before it is thrown.
    if (resultSet.getNumberOfRecordsUpdated() == 0) {
      conn.rollback();
      throw new NwSysObjectLifecycleException(
          NwSysObjectLifecycleException.ErrorCode.LOCK_FAILED).writeToLog();
    }

    // Indexing and tracking run only after a successful write and use the already-updated
    // in-memory doc.
    MetadataUtils.queueIndexObjectLifecycle(nwCtx, tableSchema, doc);

    new WorkbenchHandler(nwCtx, SystemLibraryMethod.MethodType.OBJECT_LIFECYCLE_LOCK,
        doc.getString("nwId"), doc.getString("nwId"), doc, tableSchema)
            .trackObjectChange();
  }

  /**
   * Checks run in this order: language, update access on the schema, core table category, tenant
   * stripe, CHECK status, existing lock, and then the lifecycle match; the first failure throws.
   */
  private void canUserLock() throws NwException {
    LanguageValidation.validateLanguage(nwCtx);

    // Check access privileges
    if (!nwCtx.getPermRole()
        .hasAnyUpdateAccess(nwCtx, BdmProcessor.createBdmProcessor(nwCtx, tableSchema))) {
      throw new NwSysObjectLifecycleException(
          NwSysObjectLifecycleException.ErrorCode.NOT_AUTHORIZED);
    }

    if (BdmType.TENANTCORE != tableCategory) {
      throw new NwSysObjectLifecycleException(
          NwSysObjectLifecycleException.ErrorCode.CANNOT_LOCK_NON_CORE_TABLE);
    }

    // The value of the schema's OM key field names the record in the error messages below.
    String name = doc.getString(OMMap.getOMObject(tableSchema).getKey());

    // A record whose stripe differs from the caller's tenant is reported as a base object and
    // cannot be locked.
    if (!StringUtils.equals(doc.getString("nwTenantStripe"), nwCtx.getTenant())) {
      throw new NwSysObjectLifecycleException(
          NwSysObjectLifecycleException.ErrorCode.CANT_LOCK_BASE_OBJECT,
          new String[] {tableSchema, name});
    }

    if (StringUtils.equals(doc.getString("ObjectStatus"),
        "CHECK")) {
      throw new NwSysObjectLifecycleException(
          NwSysObjectLifecycleException.ErrorCode.CANT_LOCK_CHECKED_OUT_OBJECT,
          new String[] {tableSchema, name});
    }

    // Any non-empty UserLock blocks the lock, even one held by the current user.
    if (!StringUtils.isEmpty(doc.getString("UserLock"))) {
      throw new NwSysObjectLifecycleException(
          NwSysObjectLifecycleException.ErrorCode.CANT_LOCK_LOCKED_OBJECT,
          new String[] {tableSchema, name});
    }

    ObjectLifecycleUtils.userLifecycleMatchCheck(nwCtx, doc, tableSchema);

  }
}
