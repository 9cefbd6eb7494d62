/*
 * Creates a locked working copy of an open record in the caller's lifecycle. It reloads the stored
 * record, validates table category, tenant stripe, lifecycle and status, runs the access check,
 * and rejects the request if a record with the same key values already exists in that lifecycle.
 * The copy is inserted, or copied as a WorkflowHeader plus its details, with status LOCK, a parent
 * link to the original and the caller's lifecycle. The original is then patched to CHECK with the
 * caller as UserLock and a link to the copy. Triggers surround the write, and the change is
 * tracked in the workbench.
 */
package net.sysaza.dataaccess.objectlifecycle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.ReleaseManagement.ReleaseManagementCopy;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.objectlifecycle.triggers.CheckOutTriggerHandler;
import net.sysaza.dataaccess.objectlifecycle.triggers.TriggerHandler;
import net.sysaza.dataaccess.objectlifecycle.workbench.WorkbenchHandler;
import net.sysaza.dataaccess.utilities.OMMap;
import net.sysaza.globalization.TablePostInsert;
import net.sysaza.migration.HDMigration;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.systemactionvalidation.LanguageValidation;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException.ErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ObjectLifecycleCheckout extends ObjectLifecycle {

	ObjectLifecycleCheckout(NwContext ctx, String tableName, Document doc) 
			throws NwSysObjectLifecycleException {
		super(ctx, tableName, doc);
	}

	@Override
	public void execute() throws NwException {

		Document originalDoc = fetchOriginalDoc(nwCtx, doc, tableSchema);
		setDoc(originalDoc);

		LanguageValidation.validateLanguage(nwCtx);

		validationChecks();
		
		ObjectLifecycleUtils.accessCheck(nwCtx, tableSchema, false, false);
		
		// Runs before any write, so a duplicate in the target lifecycle aborts the checkout with
		// nothing inserted.
		duplicateCheck();
		// Captured before the edits below, because `recordThatWillBeCheckedOutDoc` is the same
		// object as `doc`, not a copy. Every change to it also changes `doc`.
		String recordToBeCheckedOutId = doc.getString(ObjectLifecycleConstants.NWID);
		String originalDocLifecycle = doc.getString(ObjectLifecycleConstants.LIFE_CYCLE);

		Document recordThatWillBeCheckedOutDoc = doc;
		// The copy remembers the original's ObjectStamp as BaseObjectStamp.
		recordThatWillBeCheckedOutDoc.put("BaseObjectStamp", doc.getString("ObjectStamp"));
		recordThatWillBeCheckedOutDoc.put(ObjectLifecycleConstants.OBJECT_STATUS, ObjectLifecycleConstants.LOCK);
		recordThatWillBeCheckedOutDoc.put(ObjectLifecycleConstants.OBJECT_STATUS_WORK, ObjectLifecycleConstants.OPEN);
		// The copy's parent field points at the original's id. Check-in later follows this link
		// back.
		recordThatWillBeCheckedOutDoc.put(parentField, doc.getString(ObjectLifecycleConstants.NWID));
		recordThatWillBeCheckedOutDoc.put(ObjectLifecycleConstants.LIFE_CYCLE,
				nwCtx.getLifecycle());
		recordThatWillBeCheckedOutDoc.remove(ObjectLifecycleConstants.WORKFLOW_INSTANCE);
		ReleaseManagementCopy.removeFieldsFromCopy(recordThatWillBeCheckedOutDoc, tableSchema);
		
		String insertedCheckedOutId;
		NwDbConnection checkOutConnection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE, nwCtx.getZoneData());
		// The handler receives the lifecycle captured earlier, because `doc` now carries the
		// caller's lifecycle instead.
		TriggerHandler checkoutTriggerHandler = new CheckOutTriggerHandler(originalDocLifecycle);
		checkoutTriggerHandler.callPreActionMetadataTriggers(nwCtx, recordThatWillBeCheckedOutDoc, tableSchema);
		if (StringUtils.equals("WorkflowHeader", tableSchema)) {
			insertedCheckedOutId = checkOutHDRecord(checkOutConnection, recordThatWillBeCheckedOutDoc);
		} else {
			insertedCheckedOutId = checkOutRecord(checkOutConnection, recordThatWillBeCheckedOutDoc);
		}
		// Puts the original's id back on the shared document, so post-processing and workbench
		// tracking refer to the original record.
		recordThatWillBeCheckedOutDoc.put(ObjectLifecycleConstants.NWID, recordToBeCheckedOutId);
		// The original can only be patched after the copy exists, because its parent field must
		// hold the copy's new id.
		updateOriginalRecordWithStatus(checkOutConnection, insertedCheckedOutId,
				recordToBeCheckedOutId);
		
		// TableSchemas records skip the metadata post triggers. They run table post-insert
		// triggers instead and queue an index update with the original lifecycle.
		if (!StringUtils.equals(tableSchema, ObjectLifecycleConstants.TABLE_SCHEMAS)) {
			checkoutTriggerHandler.callPostActionMetadataTriggers(nwCtx, doc, tableSchema);
		} else {
			TablePostInsert.executeTableTriggers(nwCtx, doc);
			MetadataUtils.queueIndexObjectLifecycle(nwCtx, tableSchema, doc, originalDocLifecycle);
		}
		
		new WorkbenchHandler(nwCtx, SystemLibraryMethod.MethodType.OBJECT_LIFECYCLE_CHECKOUT, null, insertedCheckedOutId
				, doc, tableSchema).trackObjectChange();
	}

	/**
	 * Copies the header and the WorkflowDetail rows matched by WorkflowName into a new header
	 * built from the prepared document, without deleting first. An empty copied-header id is
	 * treated as failure.
	 */
	private String checkOutHDRecord(NwDbConnection checkOutConnection, Document recordThatWillBeCheckedOutDoc)
			throws NwException {
		HDMigration workflowCheckOut = new HDMigration.Builder(checkOutConnection, checkOutConnection,
				BdmType.TENANTCORE, "WorkflowHeader", "WorkflowDetail",
				new Document(ObjectLifecycleConstants.WORKFLOW_NAME, doc.getString(ObjectLifecycleConstants.WORKFLOW_NAME)),
				Map.of(ObjectLifecycleConstants.WORKFLOW_NAME, NwDataFieldType.TEXT))
				.setCommonFields(Collections.singletonList(ObjectLifecycleConstants.WORKFLOW_NAME))
				.setNewHeader(recordThatWillBeCheckedOutDoc).setDeleteFirst(false).build();
		workflowCheckOut.copy();
		String insertedCheckedOutId = workflowCheckOut.getCopiedHeaderId();
		if (StringUtils.isEmpty(insertedCheckedOutId)) {
			throw new NwSysObjectLifecycleException(ErrorCode.CANT_CREATE_LOCKED_COPY_FOR_CHECKOUT);
		}
		return insertedCheckedOutId;
	}

	/**
	 * Inserts the prepared document as a new row, skipping Nate processing, and returns the new
	 * row's nwId. A zero insert count throws.
	 */
	private String checkOutRecord(NwDbConnection checkOutConnection, Document recordThatWillBeCheckedOutDoc) throws NwException {
		NwDbInsertResult insertResult = new NwDbInsertStatementLowLevelBuilder(nwCtx, tableEntry, 
				recordThatWillBeCheckedOutDoc).setSkipNateProcessing(true).build().execute(checkOutConnection);
		if (insertResult.getNumberOfRecordsInserted() == 0) {
			throw new NwSysObjectLifecycleException(ErrorCode.CANT_CREATE_LOCKED_COPY_FOR_CHECKOUT);
		}
		return insertResult.getNwId();
	}
	
	/**
	 * Uses patch mode, so only ObjectStatus, UserLock and the parent field change on the original.
	 * If no row is updated, the connection is rolled back before CHECKOUT_FAILED is thrown.
	 */
	private void updateOriginalRecordWithStatus(NwDbConnection checkOutConnection, String insertedCheckOutId,
			String recordToBeCheckedOutId) throws NwException {
		Document updateRecordThatWasCheckOutDoc = new Document();
		updateRecordThatWasCheckOutDoc.put(ObjectLifecycleConstants.OBJECT_STATUS, ObjectLifecycleConstants.CHECK);
		updateRecordThatWasCheckOutDoc.put(ObjectLifecycleConstants.USER_LOCK, nwCtx.getUser());
		updateRecordThatWasCheckOutDoc.put(parentField, insertedCheckOutId);
		NwDbUpdateResult updateResult = new NwDbUpdateStatementLowLevelBuilder(nwCtx, tableEntry,
				updateRecordThatWasCheckOutDoc).setSkipNateProcessing(true).setPatchMode(true).setNwIdFilterCriteria(recordToBeCheckedOutId)
				.build().execute(checkOutConnection);
		if (updateResult.getNumberOfRecordsUpdated() == 0) {
			checkOutConnection.rollback();
			throw new NwSysObjectLifecycleException(ErrorCode.CHECKOUT_FAILED);
		}
	}
	
	/**
	 * The checks run in order, and the first failure throws.
	 */
	private void validationChecks() throws NwException {
		
		//0. Customers can only checkout core schemas not custom schemas
		if (tableCategory != BdmType.TENANTCORE) {
			throw new NwSysObjectLifecycleException(ErrorCode.CANNOT_CHECK_OUT_NON_CORE_TABLE);
		}
				
		//1. User cannot check out records of another tenant stripe (base records)
		if (!StringUtils.equals(doc.getString(ObjectLifecycleConstants.TENANT_STRIPE), nwCtx.getTenant())) {
			//find the object's name from its key field
			String name = doc.getString(OMMap.getOMObject(tableSchema).getKey());
			throw new NwSysObjectLifecycleException(ErrorCode.CANT_LOCK_BASE_OBJECT, tableSchema, name);
		}
		
		//2. user cannot checkout a document which is already in the same life cycle
		if (doc.getString(ObjectLifecycleConstants.LIFE_CYCLE).equals(nwCtx.getLifecycle())
				&& StringUtils.equals(doc.getString(ObjectLifecycleConstants.TENANT_STRIPE), nwCtx.getTenant())) {
			throw new NwSysObjectLifecycleException(ErrorCode.CANT_CHECKOUT_FROM_SAME_LIFECYCLE);
		}

		//3. You cannot check out a element which is a Lock version or a checked out version
		if (!StringUtils.isEmpty(doc.getString(ObjectLifecycleConstants.OBJECT_STATUS))
				&& !StringUtils.equalsAny(doc.getString(ObjectLifecycleConstants.OBJECT_STATUS), ObjectLifecycleConstants.OPEN)) {
			throw new NwSysObjectLifecycleException(ErrorCode.CANT_CHECKOUT_LOCKED_CHECKED_OUT_OBJECT);
		}
	}
	
	/**
	 * Builds a filter from the record's key values plus the caller's lifecycle, with every field
	 * typed as TEXT. For example, keys {K: "A"} and lifecycle L give the filter {K: "A",
	 * Lifecycle: L}. Any match throws CANT_CHECKOUT_EXISTING_OBJECT. The query uses its own
	 * connection, which the try block closes.
	 */
	private void duplicateCheck() throws NwException {
		
		/* Search the table for a record with the same key values in the current lifecycle */
		
		Map<String, Object> tempMap = new HashMap<>(keyValueMap);
		Document query = new Document(tempMap);
		query.put(ObjectLifecycleConstants.LIFE_CYCLE, nwCtx.getLifecycle());
		
		/* Treat all key fields as text without checking their actual field types */
		Map<String, NwDataFieldType> fieldTypes = new HashMap<>();
		for (String field : keyValueMap.keySet()) {
			fieldTypes.put(field, NwDataFieldType.TEXT);
		}
		
		fieldTypes.put(ObjectLifecycleConstants.LIFE_CYCLE, NwDataFieldType.TEXT);
		
		try (NwDbConnection duplicateCheckConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE,
				nwCtx.getZoneData()); NwDbQueryResultSet duplicateSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, tableEntry)
				.setFilterCriteria(query).setFieldTypeMap(fieldTypes).setStreamMode(true).build().execute(duplicateCheckConn)) {
			if (duplicateSet.hasNext())
				throw new NwSysObjectLifecycleException(ErrorCode.CANT_CHECKOUT_EXISTING_OBJECT);
		}
	}
}
