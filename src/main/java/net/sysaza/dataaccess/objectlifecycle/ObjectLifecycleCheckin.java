/*
 * Checks a locked working copy back into the record it was checked out from. It reloads the stored
 * copy and validates its status, lock owner and lifecycle. It then writes the copy's content over
 * the original record, found through the copy's parent field. After that it deletes or rewrites
 * the working copy, depending on whether its lifecycle is the zone's base lifecycle. The inherited
 * `doc` is shared and mutated by every private method. Its nwId temporarily holds the original's
 * id while the original is written, and is restored before the post-action triggers run.
 */
package net.sysaza.dataaccess.objectlifecycle;

import java.util.Collections;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.ReleaseManagement.ReleaseManagementCheckIn;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.objectlifecycle.triggers.CheckInTriggerHandler;
import net.sysaza.dataaccess.objectlifecycle.triggers.TriggerHandler;
import net.sysaza.dataaccess.objectlifecycle.workbench.WorkbenchHandler;
import net.sysaza.migration.HDMigration;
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
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException.ErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ObjectLifecycleCheckin extends ObjectLifecycle {

	/**
	 * Field types for the filter that picks out the working copy's live row by nate id and nwId.
	 * The delete and update of the checking-in record use it.
	 */
	private static final Map<String, NwDataFieldType> checkInFieldTypes = Map.of(ObjectLifecycleConstants.NATE_ID,
			NwDataFieldType.ID, ObjectLifecycleConstants.NWID, NwDataFieldType.ID);
	
	ObjectLifecycleCheckin(NwContext ctx, String tableSchema, Document doc) 
			throws NwSysObjectLifecycleException {
		super(ctx, tableSchema, doc);
	}

	@Override
	public void execute() throws NwException {

		// Reloads the stored record so that the checks below run against persisted values rather
		// than whatever the caller supplied.
		Document originalDoc = fetchOriginalDoc(nwCtx, doc, tableSchema);
		setDoc(originalDoc);

		LanguageValidation.validateLanguage(nwCtx);

		validationChecks();
		
		ObjectLifecycleUtils.accessCheck(nwCtx, tableSchema, false, false);
		
		String checkedOutId = doc.getString(parentField);
		String checkingInId = doc.getString(ObjectLifecycleConstants.NWID);
		doc.put(ObjectLifecycleConstants.NWID, checkedOutId);
		
		// Resets the status fields so the original is written back as an open, unlocked record
		// with no parent link.
		doc.put(ObjectLifecycleConstants.OBJECT_STATUS, ObjectLifecycleConstants.OPEN);
		doc.put(parentField, "");
		doc.put(ObjectLifecycleConstants.OBJECT_STATUS_WORK, ObjectLifecycleConstants.OPEN);
		doc.put(ObjectLifecycleConstants.USER_LOCK, "");
		doc.remove(ObjectLifecycleConstants.LIFE_CYCLE);
		
		NwDbConnection checkInConnection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE, nwCtx.getZoneData());
		
		Document checkingInDoc;
		// Reads the working copy fresh by its own id. If no row comes back, check-in stops with
		// CANT_CHECKIN_SOURCE_MISSING before anything is written.
		try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, tableEntry).setStreamMode(true)
			 .setNwIdFilterCriteria(checkingInId).build().execute(checkInConnection)){
			if (!resultSet.hasNext()) {
				throw new NwSysObjectLifecycleException(ErrorCode.CANT_CHECKIN_SOURCE_MISSING);
			}
			checkingInDoc = resultSet.next();
		}
		
		Document checkedOutDoc = ReleaseManagementCheckIn.updateAndValidateCheckIn(nwCtx, checkInConnection, doc,
				tableSchema, checkedOutId);
		
		// This check runs after `updateAndValidateCheckIn`. It rejects a LogicBlocks record in
		// DraftMode whose Lifecycle equals the zone's base lifecycle.
		if ( tableSchema.equals("LogicBlocks") && doc.getBoolean("DraftMode", false) && 
				StringUtils.equals(doc.getString(ObjectLifecycleConstants.LIFE_CYCLE), nwCtx.getZoneData().getBaseLife())) {
			throw new NwSysObjectLifecycleException(ErrorCode.CANNOT_CHECKIN_DRAFT_MODE_LB);
		}

		// The handler is built around `doc`, which at this point carries the original record's id.
		TriggerHandler checkInTriggerHandler =  new CheckInTriggerHandler(doc);
		
		checkInTriggerHandler.callPreActionMetadataTriggers(nwCtx, checkingInDoc, tableSchema);
		
		// WorkflowHeader records are copied together with their WorkflowDetail rows. Every other
		// table uses a single-record update.
		if (StringUtils.equals("WorkflowHeader", tableSchema)) {
			performHDCheckIn(checkInConnection, checkingInDoc, checkedOutId, checkingInId);
		} else {
			performCheckIn(checkInConnection, checkingInDoc, checkingInId, checkedOutId);
		}
		
		doc.put(ObjectLifecycleConstants.NWID, checkingInId);
		
		// Post triggers run after the id is restored, so they see the working copy's id together
		// with the open-status fields written above.
		checkInTriggerHandler.callPostActionMetadataTriggers(nwCtx, checkingInDoc, tableSchema);
		
		// Records the change in the workbench, pairing the working copy's id with the id of the
		// document returned by the release-management check.
		new WorkbenchHandler(nwCtx, SystemLibraryMethod.MethodType.OBJECT_LIFECYCLE_CHECKIN,
				checkingInId, checkedOutDoc.getString(ObjectLifecycleConstants.NWID), checkedOutDoc, tableSchema).trackObjectChange();
	}

	/**
	 * Builds an HDMigration over WorkflowHeader and WorkflowDetail, matched by WorkflowName. It
	 * uses the checked-out header id as the delete target, `doc` as the new header and the working
	 * copy's id as the source header. Unlike `performCheckIn`, it always rewrites the working
	 * copy's live row first. Only after that, if the copy's lifecycle is not the base lifecycle,
	 * does it remove the copy through a Nate delete operation.
	 */
	private void performHDCheckIn(NwDbConnection checkInConnection, Document checkingInDoc, String checkedOutId, 
			String checkingInId) throws NwException {
		Document workflowQueryDoc = new Document(ObjectLifecycleConstants.WORKFLOW_NAME, doc.getString(ObjectLifecycleConstants.WORKFLOW_NAME));
		HDMigration checkIn = new HDMigration.Builder(checkInConnection, checkInConnection, BdmType.TENANTCORE, 
				"WorkflowHeader", "WorkflowDetail", workflowQueryDoc, 
				Map.of(ObjectLifecycleConstants.WORKFLOW_NAME, NwDataFieldType.TEXT))
				.setDeleteHeaderId(checkedOutId).setNewHeader(doc).setFromHeaderId(checkingInId).
				setCommonFields(Collections.singletonList(ObjectLifecycleConstants.WORKFLOW_NAME)).build();
		checkIn.copy();
		Document filterDoc = new Document();
		filterDoc.put(ObjectLifecycleConstants.NATE_ID, NateRecordType.LIVE_NATE_ID);
		filterDoc.put(ObjectLifecycleConstants.NWID, checkingInId);
		// The flag travels into `doc` through `updateCheckingInRecord`, which copies it from
		// `checkingInDoc`.
		checkingInDoc.put("SkipWorkbenchUpdate", true);
		updateCheckingInRecord(checkInConnection, checkingInDoc, filterDoc);
		if (!StringUtils.equals(nwCtx.getZoneData().getBaseLife(),
				checkingInDoc.getString(ObjectLifecycleConstants.LIFE_CYCLE))) {
			NateRecord nateRecordToBeDeleted = new NateRecord.Builder().nwId(checkingInDoc.getString(ObjectLifecycleConstants.NWID)).
					table("WorkflowHeader").dataDocument(checkingInDoc).build();
			NateService deleteService = NateService.getService();
			deleteService.createDeleteOperation(checkInConnection.getCtx(), nateRecordToBeDeleted).execute();
		}
	}

	/**
	 * Performs a full, non-patch overwrite of the original record (nwId = checkedOutId) with
	 * `doc`, skipping Nate processing. If zero rows are updated, the original is gone and
	 * CANT_CHECKIN_PARENT_DOC_MISSING is thrown. A working copy outside the base lifecycle is then
	 * deleted. A copy in the base lifecycle is rewritten in place.
	 */
	private void performCheckIn(NwDbConnection checkInConnection, Document checkingInDoc, String checkingInId,
			String checkedOutId) throws NwException {
		NwDbUpdateResult updateResult = new NwDbUpdateStatementLowLevelBuilder(nwCtx, tableEntry, doc).setPatchMode(false).
				setSkipNateProcessing(true).setNwIdFilterCriteria(checkedOutId).build().execute(checkInConnection);
		if (updateResult.getNumberOfRecordsUpdated() == 0) {
			throw new NwSysObjectLifecycleException(ErrorCode.CANT_CHECKIN_PARENT_DOC_MISSING);
		}

		Document filterDoc = new Document();
		filterDoc.put(ObjectLifecycleConstants.NATE_ID, NateRecordType.LIVE_NATE_ID);
		filterDoc.put(ObjectLifecycleConstants.NWID, checkingInId);
		if (!StringUtils.equals(nwCtx.getZoneData().getBaseLife(),
				checkingInDoc.getString(ObjectLifecycleConstants.LIFE_CYCLE))) {
			deleteCheckingInRecord(checkInConnection, filterDoc);
		} else {
			updateCheckingInRecord(checkInConnection, checkingInDoc, filterDoc);
		}
	}

	/**
	 * Deletes the live row matching the filter. The number of deleted rows is not checked.
	 */
	private void deleteCheckingInRecord(NwDbConnection checkingInConnection, Document filterDoc) throws NwException {
		new NwDbDeleteStatementLowLevelBuilder(nwCtx, tableEntry).setSkipNateProcessing(true).
		setFilterCriteriaAndFieldTypeMap(filterDoc, checkInFieldTypes).build().execute(checkingInConnection);
	}

	/**
	 * Writes the open-status fields, the working copy's own Lifecycle and cleared release and
	 * deprecation markers into the shared `doc`, then updates the matching live row. These values
	 * stay in `doc` after the call. If zero rows are updated, the connection is rolled back before
	 * CHECKIN_FAILED is thrown.
	 */
	private void updateCheckingInRecord(NwDbConnection checkInConnection, Document checkingInDoc,
			Document filterCriteria) throws NwException {
		doc.put(ObjectLifecycleConstants.OBJECT_STATUS, ObjectLifecycleConstants.OPEN);
	    doc.put(parentField, "");
		doc.put(ObjectLifecycleConstants.OBJECT_STATUS_WORK, ObjectLifecycleConstants.OPEN);
	    doc.put(ObjectLifecycleConstants.USER_LOCK, "");
		doc.put(ObjectLifecycleConstants.LIFE_CYCLE, checkingInDoc.getString(ObjectLifecycleConstants.LIFE_CYCLE));
		doc.put("ReleasedWith", "");
		doc.put("Deprecate", false);
		doc.put("DeprecatedWith", "");
		// `Document.getBoolean(key)` returns null when the key is absent, so the field is written
		// as null in that case.
		doc.put("SkipWorkbenchUpdate", checkingInDoc.getBoolean("SkipWorkbenchUpdate"));
		NwDbUpdateResult updateCheckingInRecord = new NwDbUpdateStatementLowLevelBuilder(nwCtx, tableEntry, doc)
				.setPatchMode(false).setSkipNateProcessing(true)
				.setFilterCriteriaAndFieldMap(filterCriteria, checkInFieldTypes).build()
				.execute(checkInConnection);
		if (updateCheckingInRecord.getNumberOfRecordsUpdated() == 0) {
			checkInConnection.rollback();
			throw new NwSysObjectLifecycleException(ErrorCode.CHECKIN_FAILED);
		}
	}
	
	/**
	 * The checks run in order, and the first failure throws. Rule 1 compares against CHECK
	 * case-sensitively, while rule 2 accepts "lock" in any case. An empty UserLock lets any user
	 * pass rule 3.
	 */
	private void validationChecks() throws NwException {
		
		//1. The user cannot checkin a locked version
		if (StringUtils.equalsAny(doc.getString(ObjectLifecycleConstants.OBJECT_STATUS), ObjectLifecycleConstants.CHECK)) {
			throw new NwSysObjectLifecycleException(ErrorCode.CHECKIN_LOCKED_VERSION);
		}
		
		//2. The user cannot check in a element that is not locked/checked out.
		if (!StringUtils.equalsIgnoreCase(doc.getString(ObjectLifecycleConstants.OBJECT_STATUS), ObjectLifecycleConstants.LOCK)
				|| StringUtils.isEmpty(doc.getString(parentField))) {
			throw new NwSysObjectLifecycleException(ErrorCode.CANT_CHECKIN_OBJECT_NOT_CHECKED_OUT);
		}
		
		//3. Different user cannot check in a element which is locked/checked out by another
		if (!StringUtils.isEmpty(doc.getString(ObjectLifecycleConstants.USER_LOCK)) && !StringUtils.equals(nwCtx.getUser(), doc.getString(ObjectLifecycleConstants.USER_LOCK))) {
			throw new NwSysObjectLifecycleException(ErrorCode.CANT_CHECKIN_A_LOCKED_OBJECT_WITH_DIFFERENT_USER);
		}
		
		//4. The user's lifecycle has to match the checked out version
		ObjectLifecycleUtils.userLifecycleMatchCheck(nwCtx, doc, tableSchema);
	}
}
