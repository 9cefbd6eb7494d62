/*
 * Propagates the customization flag from workflow headers to their detail rows for the current
 * tenant. execute hands its input record back unchanged and only runs executeTransform for its
 * side effects, logging the count afterwards. executeTransform streams header rows with
 * IsCustomization true, and for each one patches the matching detail rows to IsCustomization true.
 * Any exception stops the loop, is recorded as a warning message on the active transform, and the
 * partial count is still returned.
 */
package net.sysaza.customization.utils;

import static java.util.Map.entry;

import java.util.Map;
import java.util.Map.Entry;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class WorkflowDetail20212DataTransform extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) {
        // The driver record is not read or altered; it is passed straight through as the output
        // record.
        Document driverDoc = logicBlockInput.getInputRecordData();
        TransformResult result = executeTransform(getNwContext());
        NwServerLogger.debug(() -> getClass().getName() + "Processing complete.  " + result.toLogString());
        return new LogicBlockOutputDefault.Builder().setOutputRecordData(driverDoc).build();
    }

    static TransformResult executeTransform(final @NonNull NwContext nwContext) {
        TransformResult result = new TransformResult();
        
	    // Workflow Header query info
	    final BdmType HEADER_TABLE_TYPE = BdmType.TENANTCORE;
	    // Headers and details live in different BdmType stores, so each table gets its own entry
	    // and its own connection below.
	    final Entry<String,BdmType> HEADER_TABLE_ENTRY = entry("WorkflowHeader", HEADER_TABLE_TYPE);	    
        final Map<String, NwDataFieldType> HEADER_FIELD_TYPE_MAP = Map.of(
        		"nwId", NwDataFieldType.ID,
        		"IsCustomization", NwDataFieldType.TRUEFALSE,
        		"nwTenantStripe", NwDataFieldType.TEXT);

// Workflow Detail query info
        final BdmType DETAIL_TABLE_TYPE = BdmType.TENANTCOREADMIN;
        final Entry<String,BdmType> DETAIL_TABLE_ENTRY = entry("WorkflowDetail", DETAIL_TABLE_TYPE);
		final Map<String, NwDataFieldType> DETAIL_FIELD_TYPE_MAP = Map.of(
	            "nwHeaderId", NwDataFieldType.TEXT,
				"IsCustomization", NwDataFieldType.TRUEFALSE,
				"nwTenantStripe", NwDataFieldType.TEXT); 
	    	    
        // Build the query
        Document queryDoc = new Document("IsCustomization", true)
				                .append("nwTenantStripe", nwContext.getTenant());

	    // The header result set is streamed and stays open while detail updates run on separate
	    // connections inside the loop.
	    try (
	         	NwDbConnection conn = NwDbConnection.getConnection(nwContext, HEADER_TABLE_TYPE); 
	    		NwDbQueryResultSet workflowHeaderResultSet = new NwDbQueryStatementLowLevelBuilder(nwContext, HEADER_TABLE_ENTRY)
	    				.setFieldTypeMap(HEADER_FIELD_TYPE_MAP)
	    				.setFilterCriteria(queryDoc)
	    				.setSkipTenancy(true)
	    				.setStreamMode(true)
	    				.build().execute(conn);
	    ) 
	    {
	    	// Iterate through the results of the workflow header lookup
	    	while (workflowHeaderResultSet.hasNext()) {
	    		
	    		// Read headerDoc for each workflow header
	    		Document headerDoc = workflowHeaderResultSet.next();
	            // Rows missing the field default to false and are skipped, even though the filter
	            // already asks for true.
	            if (headerDoc.getBoolean("IsCustomization", false)) {
		    		String headerNwId = headerDoc.getString("nwId");	    		
		    		Document detailQueryDoc = new Document("nwHeaderId", headerNwId)
					                            .append("nwTenantStripe", headerDoc.getString("nwTenantStripe"))
					                            .append("IsCustomization", new Document("$ne", true));	    		
		    		Document updateDoc = new Document("IsCustomization", true);
		    		// A fresh detail connection is opened and closed for every qualifying header.
		    		try(NwDbConnection detailConn = NwDbConnection.getConnection(nwContext, DETAIL_TABLE_TYPE)) {
		    			new NwDbUpdateStatementLowLevelBuilder(nwContext, DETAIL_TABLE_ENTRY, updateDoc)
	 						.setPreserveLastModifiedInfo(true)
	 						.setFilterCriteriaAndFieldMap(detailQueryDoc, DETAIL_FIELD_TYPE_MAP)
	 						.setSkipTenancy(true)
	 						.setPatchMode(true)
	 						.build()
	 						.execute(detailConn);	
		    		}
		    		
		    	// Counts headers whose update finished, not detail rows changed; if the update
		    	// throws, this header is not counted.
		    	result.definitionsProcessed++;
	            }
	    	}
	    } catch (Exception ex) {
	    	// One catch covers the connection, the header query, iteration and every update, so a
	    	// failure on the second of three headers leaves the remaining header unprocessed and
	    	// the result at 1.
	    	var message = new DataTransformExecutionDetailMessage();
			message.setSeverity(DataTransformConstants.WARNING_SEVERITY);
			message.setTableName("WorkflowDetail");
			message.setDescription("Update Transform Action Failed: " + ex.getMessage());
			message.insertToActiveTransform(nwContext);	    	
	    

        }
        return result;
    }

    /**
     * Mutable counter that executeTransform increments directly through the private field.
     */
    static final class TransformResult {
        private long definitionsProcessed = 0;

        public String toLogString() {
            return String.format("Processed %s workflow definitions", definitionsProcessed);
        }
    }
}
