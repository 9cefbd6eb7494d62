/*
 * Unlocks one object record after checking language, update access, the table category and the
 * user's lifecycle. It resets the status fields on the in-memory doc and patches the stored record
 * over a tenant core connection; some paths also patch the record named by the captured parent id.
 * Which path runs depends on the original ObjectStatus and on whether UserLock is set. Each helper
 * calls updateObjectStatusDocument twice: once on doc, so it mirrors the new state, and once on a
 * fresh Document that becomes the patch payload. A CHECK object returns early; the other paths
 * then queue lifecycle indexing and track the change.
 */
package net.sysaza.dataaccess.objectlifecycle;

import java.util.Collections;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.objectlifecycle.workbench.WorkbenchHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.systemactionvalidation.LanguageValidation;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Service class for the next generation object management unlock procedure.
 */
public class ObjectLifecycleUnlock extends ObjectLifecycle {

  /**
   * Uses the inherited fields nwCtx, doc, parentField, tableSchema, tableEntry and tableCategory,
   * none of which are declared here.
   */
  ObjectLifecycleUnlock(final NwContext nwCtx, final String table, final Document doc)
      throws NwSysObjectLifecycleException {
    super(nwCtx, table, doc);
  }

  @Override
  public void execute() throws NwException {
    // Validation runs before any record is read or patched here, so a refused unlock changes
    // nothing.
    canUserUnlock();

    final NwDbConnection unlockConnection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
    // Both values must be captured before any helper runs, because the helpers overwrite doc's
    // ObjectStatus and parentField.
    final String originalStatus = doc.getString("ObjectStatus");
    final String parentId = doc.getString(parentField);

    // CHECK objects take their own path and return at once, so they skip the index queuing and
    // workbench tracking below.
    if (StringUtils.equals(originalStatus, "CHECK")) {
      decoupleCheckObject(unlockConnection, parentId);
      return;
    }

    final String userLock = doc.getString("UserLock");
    // A null or empty UserLock means no user holds the lock, so the object is decoupled. Otherwise
    // only the user lock is released, with the new status chosen by originalStatus.
    if (StringUtils.isEmpty(userLock)) {
      decoupleObjects(unlockConnection, originalStatus, parentId);
    } else {
      unlockUserLock(unlockConnection, originalStatus, parentId);
    }

    // Runs after the patches, so the indexed and tracked doc already carries the reset status
    // values.
    MetadataUtils.queueIndexObjectLifecycle(nwCtx, tableSchema, doc);

    new WorkbenchHandler(nwCtx, SystemLibraryMethod.MethodType.OBJECT_LIFECYCLE_UNLOCK, doc.getString("nwId"),
        doc.getString("nwId"), doc, tableSchema).trackObjectChange();
  }

  /**
   * Patches only the object itself with isParent false, so zero updated rows always ends in
   * UNLOCK_FAILED. Example: originalStatus BRANCH keeps ObjectStatus BRANCH, sets ObjectStatusWork
   * to OPEN and clears UserLock. Any status other than LOCK or BRANCH becomes OPEN/OPEN.
   */
  private void unlockUserLock(final NwDbConnection unlockConnection, final String originalStatus, final String parentId)
      throws NwException {
    if (StringUtils.equals(originalStatus, "LOCK")) {
      unlockLockTypeObject(unlockConnection, parentId);
    } else if (StringUtils.equals(originalStatus, "BRANCH")) {
      updateObjectStatusDocument(doc, "BRANCH", "OPEN", "", "");
      final Document unlockDocument = updateObjectStatusDocument(new Document(), "BRANCH", "OPEN", "", "");
      // doc shows parentField cleared, but the patch payload no longer carries that field, so the
      // stored parent reference is not sent.
      unlockDocument.remove(parentField);
      unlockObject(unlockConnection, unlockDocument, doc.getString("nwId"), false);
    } else {
      updateObjectStatusDocument(doc, "OPEN", "OPEN", "", "");
      final Document unlockDocument = updateObjectStatusDocument(new Document(), "OPEN", "OPEN", "", "");
      unlockObject(unlockConnection, unlockDocument, doc.getString("nwId"), false);
    }
  }

  /**
   * doc is still unchanged here, so its parentField equals parentId. Without a parent the object
   * becomes OPEN/OPEN. With one it keeps LOCK and the parent id, and only UserLock is cleared and
   * the work status reopened.
   */
  private void unlockLockTypeObject(final NwDbConnection unlockConnection, final String parentId) throws NwException {
    if (StringUtils.isEmpty(doc.getString(parentField))) {
      updateObjectStatusDocument(doc, "OPEN", "OPEN", "", "");
      final Document unlockDocument = updateObjectStatusDocument(new Document(), "OPEN", "OPEN", "", "");
      unlockObject(unlockConnection, unlockDocument, doc.getString("nwId"), false);
    } else {
      updateObjectStatusDocument(doc, "LOCK", "OPEN", "", parentId);
      final Document unlockDocument = updateObjectStatusDocument(new Document(), "LOCK", "OPEN", "", parentId);
      unlockObject(unlockConnection, unlockDocument, doc.getString("nwId"), false);
    }
  }

  /**
   * Reopens the object. For an originally LOCK object it then applies the same OPEN/OPEN payload,
   * with an empty parentField, to the parent record. Both calls pass isParent true, so a record
   * that no longer exists is tolerated, not treated as a failure.
   */
  private void decoupleObjects(final NwDbConnection unlockConnection, final String originalStatus,
      final String parentId) throws NwException {
    updateObjectStatusDocument(doc, "OPEN", "OPEN", "", "");
    final Document unlockDocument = updateObjectStatusDocument(new Document(), "OPEN", "OPEN", "", "");
    unlockObject(unlockConnection, unlockDocument, doc.getString("nwId"), true);
    if (StringUtils.equals(originalStatus, "LOCK")) {
      unlockObject(unlockConnection, unlockDocument, parentId, true);
      // Reads only the parent's Lifecycle, limited to one record, and queues indexing of this doc
      // under that lifecycle. If the parent is missing, the callback never runs.
      new NwDbQueryStatementHighLevelBuilder(nwCtx, tableSchema).setFilterCriteria(new Document("nwId", parentId))
          .setFields(Collections.singletonList("Lifecycle")).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build()
          .executeForEach(unlockConnection, lcDoc -> MetadataUtils.queueIndexObjectLifecycle(nwCtx, tableSchema, doc,
              lcDoc.getString("Lifecycle")));
    }
  }

  /**
   * Reopens the checked object, then looks up the record named by parentId. If that record is
   * found, its work status is set to OPEN and its parentField is cleared. Its ObjectStatus becomes
   * OPEN only when it has no UserLock, so a user-held lock keeps its status.
   */
  private void decoupleCheckObject(final NwDbConnection unlockConnection, final String parentId) throws NwException {
    updateObjectStatusDocument(doc, "OPEN", "OPEN", "", "");
    final Document unlockDocument = updateObjectStatusDocument(new Document(), "OPEN", "OPEN", "", "");
    unlockObject(unlockConnection, unlockDocument, doc.getString("nwId"), true);
    final Document associatedObject = findAssociatedObject(unlockConnection, parentId);
    // findAssociatedObject returns an empty Document when nothing matches, so isEmpty means not
    // found.
    if (!associatedObject.isEmpty()) {
      final Document associatedObjectUnlockDocument = new Document("ObjectStatusWork", "OPEN");
      associatedObjectUnlockDocument.put(parentField, "");
      final String associatedUserLock = associatedObject.getString("UserLock");
      if (StringUtils.isEmpty(associatedUserLock)) {
        associatedObjectUnlockDocument.put("ObjectStatus", "OPEN");
      }
      unlockObject(unlockConnection, associatedObjectUnlockDocument, parentId, true);
    }
  }

  /**
   * Patches the record whose nwId is idToQueryFor, skipping Nate processing. Example: for a
   * deleted parent with isParent true, the patch updates 0 rows, the follow-up query finds
   * nothing, and the method returns quietly.
   */
  private void unlockObject(final NwDbConnection unlockConnection, final Document unlockDoc,
      final String idToQueryFor, final boolean isParent) throws NwException {
    final NwDbUpdateResult unlockUpdate = new NwDbUpdateStatementLowLevelBuilder(nwCtx, tableEntry, unlockDoc)
        .setSkipNateProcessing(true).setPatchMode(true).setNwIdFilterCriteria(idToQueryFor).build()
        .execute(unlockConnection);
    if (unlockUpdate.getNumberOfRecordsUpdated() == 0) {
      // When isParent is set, a record that does not exist at all is not treated as a failure
      if (isParent) {
        try (final NwDbQueryResultSet parentQuery = new NwDbQueryStatementLowLevelBuilder(nwCtx, tableEntry)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).setSkipNateProcessing(true).setNwIdFilterCriteria(idToQueryFor)
            .build().execute(unlockConnection)) {
          if (!parentQuery.hasNext()) {
            return;
          }
        }
      }
      // The record exists but could not be updated
      unlockConnection.rollback();
      throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.UNLOCK_FAILED);
    }
  }

  /**
   * Checks run in this order: language, update access on the table, tenant core category, then
   * lifecycle match. The first failure throws.
   */
  private void canUserUnlock() throws NwException {
    LanguageValidation.validateLanguage(nwCtx);

    // Check access to the table
    if (!nwCtx.getPermRole().hasAnyUpdateAccess(nwCtx, BdmProcessor.createBdmProcessor(nwCtx, tableSchema))) {
      throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.NOT_AUTHORIZED);
    }

    // Only tenant core tables can be unlocked, which matches the TENANTCORE connection opened in
    // execute.
    if (BdmType.TENANTCORE != tableCategory) {
      throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.CANNOT_UNLOCK_NON_CORE_TABLE);
    }

    ObjectLifecycleUtils.userLifecycleMatchCheck(nwCtx, doc, tableSchema);
  }

  /**
   * Mutates and returns the same instance, so it can be called inline on a new Document to build a
   * patch payload.
   */
  private Document updateObjectStatusDocument(final Document documentToUpdate, final String objectStatus,
      final String objectStatusWork, final String userLock, final String newParentField) {
    documentToUpdate.put("ObjectStatus", objectStatus);
    documentToUpdate.put("ObjectStatusWork", objectStatusWork);
    documentToUpdate.put("UserLock", userLock);
    documentToUpdate.put(parentField, newParentField);
    return documentToUpdate;
  }

  /**
   * Returns the first record with that nwId, or an empty Document, never null. Unlike the
   * existence query in unlockObject, it does not skip Nate processing.
   */
  private Document findAssociatedObject(final NwDbConnection unlockConnection, final String idToQueryFor)
      throws NwException {
    try (final NwDbQueryResultSet foundAssociatedObject = new NwDbQueryStatementLowLevelBuilder(nwCtx, tableEntry)
        .setNwIdFilterCriteria(idToQueryFor).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build()
        .execute(unlockConnection)) {
      if (foundAssociatedObject.hasNext()) {
        return foundAssociatedObject.next();
      } else {
        return new Document();
      }
    }
  }
}
