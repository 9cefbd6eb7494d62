package net.sysaza.dataaccess.objectlifecycle.workbench;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This code block adds a metadata object record to a merge request.
 */

public class MergeRequestMRAddObjectInsert extends LogicBlockBase {

	/**
	 * It receives a metadata object record, turns it into a merge request object
	 * detail record and inserts it into the live Nate.
	 */

	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
	
		Document inDoc = logicBlockInput.getInputRecordData();
		NwContext nwCtx = getNwContext();

		// The metadata object's own nwId moves into the lookup field and is removed, so the insert
		// does not reuse the source record's id.
		inDoc.put("MetadataObjectLookup", inDoc.getString("nwId"));
		inDoc.remove("nwId");
		inDoc.put("MetadataObjectLookup_ObjectNwId", inDoc.getString("ObjectNwId"));
		inDoc.put("WorkbenchIncludeInMR",  true);
		
		insertMRObject(nwCtx, inDoc);

		return new LogicBlockOutputDefault.Builder().setUIHints(getUiHintsList()).setOutputRecordData(inDoc).build();
	}
	
	/**
	 * Writes to the live Nate, then restores the caller's Nate id so later work in this context
	 * keeps its container.
	 */
	private static void insertMRObject(NwContext nwContext, Document metadataObjectRecord) throws NwException {
		
		// This stays empty when there is no container, so the restore below is skipped and the
		// context is left pointing at the live Nate.
		String nateId = "";
		if (nwContext.hasNateContainer()) {
			nateId = nwContext.getNateId();
			nwContext.setNateId(NateRecordType.LIVE_NATE_ID);
		}
		
		try {
			NateRecord nateRecord = new NateRecord.Builder()
					.table("WorkbenchMergeRequestMetdataObjectsDetail")
					.dataDocument(metadataObjectRecord)
					.build();

			InsertOperation insert = NateService.getService().createInsertOperation(nwContext, nateRecord);

			// If the insert throws, the restore below still runs and the context gets its container
			// Nate id back.
			insert.execute();
		} finally {
			if (!nateId.isEmpty()) {
				nwContext.setNateId(nateId);
			}
		}
		
	}
}
