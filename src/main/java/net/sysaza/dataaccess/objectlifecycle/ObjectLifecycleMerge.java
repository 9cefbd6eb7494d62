/*
 * Merges a branched record back into its parent record. execute swaps in the document from
 * fetchOriginalDoc and validates the branch. It reads the stored child row, gets the parent
 * through check-in validation, and requires the parent's CurrentCommitId to equal the child's
 * ParentCommitId. The merged fields are patched onto the live parent row. The child row is then
 * deleted, or, when the child is in the base lifecycle, rewritten as an open, unlocked record.
 * Pre- and post-action metadata triggers surround these writes, and the change is tracked at the
 * end.
 */
package net.sysaza.dataaccess.objectlifecycle;

import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.ReleaseManagement.ReleaseManagementCheckIn;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.objectlifecycle.triggers.MergeTriggerHandler;
import net.sysaza.dataaccess.objectlifecycle.triggers.TriggerHandler;
import net.sysaza.dataaccess.objectlifecycle.workbench.WorkbenchHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.systemactionvalidation.LanguageValidation;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ObjectLifecycleMerge extends ObjectLifecycle {

  /**
   * Field types for the nwNateId and nwId filter used when the child row is deleted or rewritten.
   */
  private static final Map<String, NwDataFieldType> checkInFieldTypes = Map.of(
      "nwNateId", NwDataFieldType.ID,
      "nwId", NwDataFieldType.ID
  );

  ObjectLifecycleMerge(NwContext nwCtx, String schema, Document doc)
      throws NwSysObjectLifecycleException {
    super(nwCtx, schema, doc);
  }

  @Override
  public void execute() throws NwException {

    // From here on, doc is the document that fetchOriginalDoc returns, not the caller's input, so
    // the null checks below test that document.
    Document originalDoc = fetchOriginalDoc(nwCtx, doc, tableSchema);
    setDoc(originalDoc);

    Objects.requireNonNull(doc,
        "Record can't be null when trying to merge in a logic block.");

    Objects.requireNonNull(nwCtx,
        "Context can't be null when trying to merge in a logic block.");

    LanguageValidation.validateLanguage(nwCtx);
    preMergeValidations();

    // The lock is cleared and Lifecycle is removed, so the branch's Lifecycle is not among the
    // fields patched onto the parent.
    doc.put("ObjectStatusWork", "OPEN");
    doc.put("UserLock", "");
    doc.remove("Lifecycle");

    ObjectLifecycleUtils.accessCheck(nwCtx, tableSchema, true, false);

    NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);

    // parentId is read before doc's parent field is overwritten with the parent's own value
    // further down.
    String parentId = doc.getString(parentField);
    String originalNwId = doc.getString("nwId");
    Document childDoc;
    try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, tableEntry)
        .setStreamMode(true).setNwIdFilterCriteria(originalNwId).build().execute(conn)) {

      if (!resultSet.hasNext()) {
        throw new NwSysObjectLifecycleException(
            NwSysObjectLifecycleException.ErrorCode.CANT_MERGE_SOURCE_MISSING);
      }

      childDoc = resultSet.next();
    }

    Document parentDoc = ReleaseManagementCheckIn
        .updateAndValidateCheckIn(nwCtx, conn, doc, tableSchema, parentId);

    // A parent that is checked out or locked cannot receive a merge.
    if (StringUtils.equalsAny(parentDoc.getString("ObjectStatus"),
        "CHECK", "LOCK")) {
      throw new NwSysObjectLifecycleException(
          NwSysObjectLifecycleException.ErrorCode.CANT_MERGE_LOCKED_CHECKED_VERSION);
    }

    // The branch must start from the parent's latest commit. For example, parent CurrentCommitId
    // c2 with child ParentCommitId c1 fails and reports both lifecycles; the comparison ignores
    // case.
    if (!StringUtils.equalsIgnoreCase(
        parentDoc.getString("CurrentCommitId"), childDoc.getString("ParentCommitId"))) {
      throw new NwSysObjectLifecycleException(
          NwSysObjectLifecycleException.ErrorCode.MERGE_SOURCE_RECORD_IS_NOT_UP_TO_DATE,
          new String[] { childDoc.getString("Lifecycle"), parentDoc.getString("Lifecycle") });
    }

    // A LogicBlocks record in draft mode whose child row is in the base lifecycle cannot be
    // merged.
    if (tableSchema.equals("LogicBlocks") && doc.getBoolean("DraftMode", false)
        && StringUtils.equals(childDoc.getString("Lifecycle"), nwCtx.getZoneData().getBaseLife())) {
      throw new NwSysObjectLifecycleException(
          NwSysObjectLifecycleException.ErrorCode.CANNOT_MERGE_DRAFT_MODE_LB);
    }

    // doc takes the parent's status, parent link and ParentCommitId, so the patch leaves those
    // values on the parent row as they were.
    doc.put("ObjectStatus", parentDoc.getString("ObjectStatus"));
    doc.put(parentField, parentDoc.getString(parentField));
    doc.put("ParentCommitId", parentDoc.getString("ParentCommitId"));

    TriggerHandler mergeTriggerHandler = new MergeTriggerHandler(doc);
    mergeTriggerHandler.callPreActionMetadataTriggers(nwCtx, childDoc, tableSchema);

    // Only the live version of the parent row is targeted: its nwId together with the live nate
    // id.
    Document queryDoc = new Document("nwId", parentId);
    queryDoc.put("nwNateId", NateRecordType.LIVE_NATE_ID);

    NwDbUpdateResult updateResult = new NwDbUpdateStatementLowLevelBuilder(nwCtx, tableEntry, doc)
        .setSkipNateProcessing(true).setPatchMode(true)
        .setFilterCriteriaAndFieldMap(queryDoc,
            Map.of("nwId", NwDataFieldType.ID, "nwNateId", NwDataFieldType.ID))
        .build().execute(conn);
    // If no live parent row matched, the merge stops here with an error.
    if (updateResult.getNumberOfRecordsUpdated() == 0) {
      throw new NwSysObjectLifecycleException(
          NwSysObjectLifecycleException.ErrorCode.CANT_MERGE_PARENT_DOC_MISSING);
    }

    Document filterDoc = new Document();
    filterDoc.put("nwNateId", NateRecordType.LIVE_NATE_ID);
    filterDoc.put("nwId", originalNwId);

    // Outside the base lifecycle the child row is deleted. In the base lifecycle it is kept and
    // reset instead.
    if (!StringUtils.equals(nwCtx.getZoneData().getBaseLife(), childDoc.getString("Lifecycle"))) {
      NwDbDeleteStatementLowLevelBuilder builder =
          new NwDbDeleteStatementLowLevelBuilder(nwCtx, tableEntry)
              .setSkipNateProcessing(true)
              .setFilterCriteriaAndFieldTypeMap(filterDoc, checkInFieldTypes);

      builder.build().execute(conn);
    } else {
      // The base-lifecycle child is rewritten in full (patch mode off) with the merged content,
      // reopened and unlocked, and keeps its own Lifecycle.
      doc.put("ObjectStatus", "OPEN");
      doc.put("ObjectStatusWork", "OPEN");
      doc.put("UserLock", "");
      doc.put("Lifecycle", childDoc.getString("Lifecycle"));

      NwDbUpdateResult updateResult_child =
          new NwDbUpdateStatementLowLevelBuilder(nwCtx, tableEntry, doc)
              .setPatchMode(false)
              .setSkipNateProcessing(true)
              .setFilterCriteriaAndFieldMap(filterDoc, checkInFieldTypes)
              .build().execute(conn);

      doc.put("nwId", originalNwId);

      // If the child row is not rewritten, the connection is rolled back before the error is
      // thrown.
      if (updateResult_child.getNumberOfRecordsUpdated() == 0) {
        conn.rollback();
        throw new NwSysObjectLifecycleException(
            NwSysObjectLifecycleException.ErrorCode.MERGE_FAILED);
      }
    }

    // Post-action triggers run after both branches, with the child row as read before the writes.
    mergeTriggerHandler.callPostActionMetadataTriggers(nwCtx, childDoc, tableSchema);

    // The change is tracked with the child's id and the parent's id.
    new WorkbenchHandler(nwCtx, SystemLibraryMethod.MethodType.OBJECT_LIFECYCLE_MERGE, originalNwId,
        parentId, doc, tableSchema).trackObjectChange();
  }

  /**
   * Passes only a record with status BRANCH (compared without case) and a non-empty parent field.
   * A lock is allowed only if the current user holds it, and the record's lifecycle must pass the
   * user match check.
   */
  private void preMergeValidations() throws NwException {

    if (StringUtils.equalsIgnoreCase(doc.getString("ObjectStatus"),
        "BRANCH") && !StringUtils.isEmpty(doc.getString(parentField))) {

      String userLock = doc.getString("UserLock");
      if (!StringUtils.isEmpty(userLock)) {
        if (!StringUtils.equals(nwCtx.getUser(), userLock)) {
          throw new NwSysObjectLifecycleException(
              NwSysObjectLifecycleException.ErrorCode.CANT_MERGE_LOCKED_CHECKED_VERSION);
        }
      }

      ObjectLifecycleUtils.userLifecycleMatchCheck(nwCtx, doc, tableSchema);

    } else {
      throw new NwSysObjectLifecycleException(
          NwSysObjectLifecycleException.ErrorCode.CANT_MERGE_OBJECT_NOT_BRANCHED);
    }
  }

}
