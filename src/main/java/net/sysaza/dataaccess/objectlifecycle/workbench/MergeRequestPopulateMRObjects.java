/*
 * Fills the WorkbenchMRAddObjects view with the workbench objects that a merge request does not
 * yet contain. execute reads the merge request number and loads the merge request header. It uses
 * the header's nwId to load the request's object rows, and its BranchLifecycle to load the
 * workbench header and then the workbench's change rows. Both sets of rows are keyed by object
 * nwId, the request's keys are removed from the workbench's, and one view row is inserted for each
 * object left. A RefreshDisplay hint for the view goes back with the unchanged input record.
 */
package net.sysaza.dataaccess.objectlifecycle.workbench;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This code block loads the main view for the MRAddObjects sub-view
 */

public class MergeRequestPopulateMRObjects extends LogicBlockBase {

	/**
	 * We get the MR number from the input and query Nate for the MR record.
	 * We then fetch the objects of the MR and of its workbench, and every
	 * workbench object that is not yet in the MR is inserted into the view of
	 * objects that can be added.
	 */

	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
	
		Document inDoc = logicBlockInput.getInputRecordData();
		NwContext nwCtx = getNwContext();

		// The number may arrive as a Double or an Integer. A Double is truncated, so 12.0 gives
		// 12, and any other type or a missing field leaves 0, which is then used as the filter
		// value.
		int mrNumber = 0;
		Object mrNumberObject = inDoc.get("MergeRequestNumber");
		if (mrNumberObject instanceof Double) {
			mrNumber = ((Double)mrNumberObject).intValue();
		} else if (mrNumberObject instanceof Integer) {
			mrNumber = (int)mrNumberObject;
		}
		Document mrHeaderRecord = fetchMRHeaderRecord(nwCtx, mrNumber);
		// Keys are the objects' nwIds read through the lookup field; a later row with the same key
		// replaces an earlier one.
		HashMap<String, Document> mrObjectMap = fetchMRChangeRecords(nwCtx, mrHeaderRecord.getString("nwId"));

		Document workbenchHeaderRecord = fetchWorkbenchHeaderRecord(nwCtx, mrHeaderRecord.getString("BranchLifecycle"));
		HashMap<String, Document> workbenchObjectMap = fetchWorkbenchChangeRecords(nwCtx, workbenchHeaderRecord.getString("nwId"));
		
		// A request holding more distinct objects than its workbench is rejected, with the request
		// number and the branch lifecycle name in the error.
		if (mrObjectMap.size() > workbenchObjectMap.size()) {
			throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.INVALID_MR_OBJECT_COUNT, new String[] {Integer.toString(mrNumber), mrHeaderRecord.getString("BranchLifecycle")});
		}

		// keySet is a live view, so removeAll also drops those entries from workbenchObjectMap.
		// With workbench keys A, B, C and request key B, only A and C remain, and they can still
		// be looked up below.
		Set<String> workbenchObjectSet = workbenchObjectMap.keySet();
		workbenchObjectSet.removeAll(mrObjectMap.keySet());
		
		ArrayList<String> workbenchObjectNwIds = new ArrayList<String>();
		for (String objectNwId : workbenchObjectSet) {
			// The change row's own nwId is collected, not the object nwId used as the key.
			workbenchObjectNwIds.add(workbenchObjectMap.get(objectNwId).getString("nwId"));
		}
		insertObjectsToAddToMR(nwCtx, workbenchObjectNwIds, mrNumber);
		
		getUiHintsList().add(new InterfaceHints.Builder()
				.setSchema("WorkbenchMRAddObjects")
				.addHintType("RefreshDisplay")
				.build());
		
		return new LogicBlockOutputDefault.Builder().setUIHints(getUiHintsList()).setOutputRecordData(inDoc).build();
	}
	
	/**
	 * Returns the first header row with the given number; when no row matches, the result set is
	 * closed before MERGE_REQUEST_RECORD_NOT_FOUND is thrown.
	 */
	private static Document fetchMRHeaderRecord(NwContext ctx, int mrNumber) throws NwException {
		
		FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
		specBuilder.setTable(WorkbenchConstants.MERGE_REQUEST_HEADER);
		specBuilder.setFilterCriteria(new Document (WorkbenchConstants.MERGE_REQUEST_NUMBER, mrNumber));

		FetchOperation fetchOp = NateService.getService().createFetchOperation(ctx, specBuilder.build());
		
		try (ResultSet resultSet = fetchOp.execute()) {
			if (resultSet.hasNext()) {
				return resultSet.next().getDataDocument();
			}
		}
		
		throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.MERGE_REQUEST_RECORD_NOT_FOUND);
	}
	
	private static HashMap<String, Document> fetchMRChangeRecords(NwContext ctx, String mergeRequestNwId) throws NwException {
		HashMap<String, Document> mrObjectMap = new HashMap<String, Document>();
		
		FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
		specBuilder.setTable(WorkbenchConstants.MERGE_REQUEST_OBJECTS_DETAIL);
		specBuilder.setFilterCriteria(new Document (WorkbenchConstants.NW_HEADER_ID, mergeRequestNwId));
		// The lookup field is requested under its $sl_ fetch name but read from each row under its
		// plain name.
		specBuilder.setFields(List.of("nwId",  WorkbenchConstants.TL_OBJECT_NW_ID_FETCH));

		FetchOperation fetchOp = NateService.getService().createFetchOperation(ctx, specBuilder.build());
		
		try (ResultSet resultSet = fetchOp.execute()) {
			while (resultSet.hasNext()) {
				Document changeRecord = resultSet.next().getDataDocument();
				mrObjectMap.put(changeRecord.getString(WorkbenchConstants.TL_OBJECT_NW_ID), changeRecord);
			}
		}
		
		return mrObjectMap;
	}
	
	/**
	 * Returns the first lifecycle header for the branch name, or throws MISSING_WORKBENCH_RECORD
	 * carrying that name.
	 */
	private static Document fetchWorkbenchHeaderRecord(NwContext ctx, String branchLifecycleName) throws NwException {
		
		FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
		specBuilder.setTable(WorkbenchConstants.LIFECYCLES_HEADER);
		specBuilder.setFilterCriteria(new Document (WorkbenchConstants.BRANCH_LIFECYCLE, branchLifecycleName));
		
		FetchOperation fetchOp = NateService.getService().createFetchOperation(ctx, specBuilder.build());
		
		try (ResultSet resultSet = fetchOp.execute()) {
			if (resultSet.hasNext()) {
				return resultSet.next().getDataDocument();
			}
		}

		throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.MISSING_WORKBENCH_RECORD, new String[] {branchLifecycleName});
	}
	
	private static HashMap<String, Document> fetchWorkbenchChangeRecords(NwContext ctx, String workbenchHeaderId) throws NwException {
		HashMap<String, Document> workbenchObjectMap = new HashMap<String, Document>();

		FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
		specBuilder.setTable(WorkbenchConstants.METADATA_CHANGES_DETAIL_TABLE);

		Document doc = new Document (WorkbenchConstants.NW_HEADER_ID, workbenchHeaderId);
		// The filter requires that the header id equals the workbench nwId and that the change
		// type is not Deleted.
		Document doc2 = new Document ("$ne", "Deleted");
		Document filterCriteria = new Document ("$and" , List.of (doc,
			new Document (WorkbenchConstants.METADATA_OBJECT_CHANGE_TYPE, doc2)));
		specBuilder.setFilterCriteria(filterCriteria);
		specBuilder.setFields(List.of(WorkbenchConstants.OBJECT_NW_ID, "nwId", "ObjectChangeLifecycle", "MetadataCategory"));
		
		FetchOperation fetchOp = NateService.getService().createFetchOperation(ctx, specBuilder.build());
		
		try (ResultSet resultSet = fetchOp.execute()) {
			while (resultSet.hasNext()) {
				Document changeRecord = resultSet.next().getDataDocument();
				// A row is skipped only when both conditions hold: its change lifecycle is the
				// zone's base lifecycle and its category is HasLifecycles. A base-lifecycle row of
				// Standard category is kept.
				if (!(ctx.getZoneData().getBaseLife().equals(changeRecord.getString("ObjectChangeLifecycle")) && 
						WorkbenchConstants.HAS_LIFECYCLES_CATEGORY.equals(changeRecord.getString("MetadataCategory")))) {
					workbenchObjectMap.put(changeRecord.getString(WorkbenchConstants.OBJECT_NW_ID), changeRecord);
				}
			}
		}
		
		return workbenchObjectMap;
	}
	
	/**
	 * Each new view row holds the request number and, in MetadataObjectLookup, a change row nwId.
	 * Rows are inserted one at a time, so a failure part way leaves the earlier rows in place.
	 */
	private static void insertObjectsToAddToMR(NwContext ctx, List<String> changeRecordObjectNwIds, int mrNumber) throws NwException {
		
		for (String objectNwId : changeRecordObjectNwIds) {

			Document record = new Document(WorkbenchConstants.MERGE_REQUEST_NUMBER, mrNumber);
			record.put(WorkbenchConstants.METADATA_OBJECT_TABLE_LOOKUP, objectNwId);
			
			NateRecord nateRecord = new NateRecord.Builder()
					.table(WorkbenchConstants.MR_ADD_OBJECTS_TABLE)
					.dataDocument(record)
					.build();
			
			InsertOperation insert = NateService.getService().createInsertOperation(ctx, nateRecord);
			insert.execute();
		}
	}
}
