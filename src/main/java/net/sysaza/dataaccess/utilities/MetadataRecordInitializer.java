/*
 * Fills in Lifecycle and znwSparseOwner on the data document of any record whose table name is a
 * key of the map from OMMap.getOMMap(); records of other tables are left untouched.
 */
package net.sysaza.dataaccess.utilities;

import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateRecordInitializer;
import net.sysaza.nwcontext.NwContext;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class MetadataRecordInitializer implements NateRecordInitializer{

	@Override
	public void notify(@NonNull NwContext ctx, @NonNull BdmProcessor bdm,
			@NonNull NateRecord record) {
		String tableBeingProcessed = bdm.getbdmName();
		
		Map<String, OMObject> metadataMap = OMMap.getOMMap();
		if (!metadataMap.containsKey(tableBeingProcessed)){
			return;
		}
		
		Document currentRecordBeingProcessed = record.getDataDocument();

		currentRecordBeingProcessed.put("Lifecycle", ctx.getLifecycle());
		// A missing IsCustomization field counts as false, so the owner then becomes the context
		// tenant rather than _base.
		if (currentRecordBeingProcessed.getBoolean("IsCustomization", false))
			currentRecordBeingProcessed.put("znwSparseOwner" ,"_base");
		else
			currentRecordBeingProcessed.put("znwSparseOwner" ,ctx.getTenant());
		
		// Sets the edited document back on the record after the in-place puts.
		record.setDataDocument(currentRecordBeingProcessed);
	}

}
