package net.sysaza.dataaccess.objectlifecycle;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.objectlifecycle.triggers.BranchTriggerHandler;
import net.sysaza.dataaccess.objectlifecycle.triggers.TriggerHandler;
import net.sysaza.dataaccess.objectlifecycle.workbench.WorkbenchHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.systemactionvalidation.LanguageValidation;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ObjectLifecycleBranch extends ObjectLifecycle {

  ObjectLifecycleBranch(final NwContext nwCtx, final String schema, final Document doc) throws NwSysObjectLifecycleException {
    super(nwCtx, schema, doc);

  }

  @Override
  public void execute() throws NwException {
    // The request document is replaced by the stored record before any check, so all branch rules
    // below judge the persisted state, not the caller's payload.
    Document originalDoc = fetchOriginalDoc(nwCtx, doc, tableSchema);
    setDoc(originalDoc);
    Objects.requireNonNull(doc, "Record can't be null when trying to branch a logic block.");
    Objects.requireNonNull(nwCtx, "Context can't be null when trying to branch a logic block.");

    // Check if the desired operation is legal based upon the state and other details of the object
    canUserBranch();

    // Validate that the user has permission to access the tables in question
    ObjectLifecycleUtils.accessCheck(nwCtx, tableSchema, false, true);

    // Get a database connection to perform the operations in question
    NwDbConnection branchingConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE, nwCtx.getZoneData());

    // Issue a check to make sure that the object does not already exist in the target lifecycle
    duplicateCheck(branchingConn);

    // Same object as doc, not a copy; every put below also changes this.doc, which is later passed
    // to the workbench tracker.
    Document branchedDoc = doc;

    String originalNwId = doc.getString("nwId");
    // Perform the necessary document manipulation in the event we are branching in the first place
    branchedDoc.put("BaseObjectStamp", doc.getString("ObjectStamp"));
    branchedDoc.put("ObjectStatus", "BRANCH");
    branchedDoc.put("ObjectStatusWork", "OPEN");
    branchedDoc.put("ReleasedWith", "");
    branchedDoc.put("DeprecatedWith", "");
    branchedDoc.put("Deprecate", false);
    // parentField comes from the key map setup; it would be null for a CopyKey request.
    branchedDoc.put(this.parentField, originalNwId);
    branchedDoc.put("Lifecycle", nwCtx.getLifecycle());
    branchedDoc.put("ParentCommitId", doc.getString("CurrentCommitId"));
    // The new branch gets a fresh commit id, while the old one is kept as its parent.
    branchedDoc.put("CurrentCommitId", DataUtils.getUUID());
    branchedDoc.remove("UserLock");
    branchedDoc.remove("znwWorkflowInstance");

    // Call PreAction trigger
    TriggerHandler branchTriggerHandler = new BranchTriggerHandler();
    branchTriggerHandler.callPreActionMetadataTriggers(nwCtx, branchedDoc, tableSchema);

    // Perform an insert operation of the new object
    String insertedRecordId = insertBranchedObject(branchingConn, branchedDoc, originalNwId);


    // Call PostAction trigger
    branchTriggerHandler.callPostActionMetadataTriggers(nwCtx, branchedDoc, tableSchema);

    // Receives the id of the inserted branch record while this.doc again holds the original nwId,
    // restored after the insert.
    new WorkbenchHandler(nwCtx, SystemLibraryMethod.MethodType.OBJECT_LIFECYCLE_BRANCH, null, insertedRecordId, this.doc, this.tableSchema)
        .trackObjectChange();
  }

  /**
   * Rejects branching when the language rule fails, when the record is from another tenant stripe,
   * when it already lives in the current lifecycle, or when its status is not empty, OPEN, BRANCH,
   * LOCK or CHECK.
   */
  private void canUserBranch() throws NwException {
    // Validate that the user has the necessary language requirements or that it is a system process
    LanguageValidation.validateLanguage(nwCtx);

    // If the specified tenant is not equal to the logic block's tenant stripe, throw an exception stating that a user
    // might not branch base data
    if (!StringUtils.equals(doc.getString("nwTenantStripe"), nwCtx.getTenant())) {
      throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.CANT_BRANCH_BASE_OBJECT);
    }

    // If the original record to be branched is already in the current lifecycle, then a user cannot branch it again
    // from within that lifecycle.
    if (doc.getString("Lifecycle").equals(nwCtx.getLifecycle()) && StringUtils.equals(doc.getString("nwTenantStripe"), nwCtx.getTenant())) {
      throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.CANT_BRANCH_FROM_SAME_LIFECYCLE);
    }

    // A user is able to branch out objects whose status is empty, open, branch, lock or check. Any other status is
    // prohibited.
    if (!StringUtils.isEmpty(doc.getString("ObjectStatus")) && !StringUtils.equalsAny(doc.getString("ObjectStatus"),
        new CharSequence[] { "OPEN", "BRANCH", "LOCK", "CHECK" })) {
      throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.CANT_BRANCH_LOCKED_CHECKED_OUT_OBJECT);
    }

  }

  private void duplicateCheck(NwDbConnection duplicateCheckConnection) throws NwException {
    // Copies the key map so adding Lifecycle to the filter does not alter keyValueMap. All filter
    // fields are typed as TEXT.
    Map<String, Object> tempMap = new HashMap<>(this.keyValueMap);
    Document query = new Document(tempMap);
    query.put("Lifecycle", this.nwCtx.getLifecycle());

    // set the schema to the nwDbQueryStatement
    Map<String, NwDataFieldType> fieldTypes = new HashMap<String, NwDataFieldType>();
    for (String field : this.keyValueMap.keySet()) {
      fieldTypes.put(field, NwDataFieldType.TEXT);
    }
    fieldTypes.put("Lifecycle", NwDataFieldType.TEXT);

    try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, tableEntry).setFilterCriteria(query)
        .setFieldTypeMap(fieldTypes).setStreamMode(true).build().execute(duplicateCheckConnection)) {
      // Any match of the same keys in the current lifecycle blocks the branch; a null key value
      // from a copy flow becomes part of the filter as is.
      if (resultSet.hasNext()) {
        throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.CANT_BRANCH_EXISTING_OBJECT);
      }
    }
  }

  private String insertBranchedObject(NwDbConnection branchingConn, Document branchedDoc, String originalNwId) throws NwException {

    // Perform a database insert operation for the object to be branched
    final NwDbInsertResult insertResult = new NwDbInsertStatementLowLevelBuilder(nwCtx, this.tableEntry, branchedDoc)
        .setSkipNateProcessing(true).build().execute(branchingConn);

    // Replace the original nwId value as it will get overwritten through the logic just above us
    branchedDoc.put("nwId", originalNwId);

    // If this insert operation did not manipulate any records, throw an exception because the branching operation was
    // not successful
    if (insertResult.getNumberOfRecordsInserted() == 0) {
      NwSysObjectLifecycleException branchFailure = new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.BRANCH_FAILED);
      NwServerLogger.debug(() -> branchFailure.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
      throw branchFailure;
    }
    return insertResult.getNwId();
  }

}
