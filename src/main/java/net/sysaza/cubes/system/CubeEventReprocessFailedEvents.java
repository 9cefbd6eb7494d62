/*
 * Resets every Cube Event record in error status to pending, sets its failure count back to zero
 * and resubmits it to the async task service. The logic block entry point passes its context and
 * input record to the static worker. That worker streams the matching records through one
 * connection and returns the input document unchanged, although the output is still flagged as
 * altered.
 */
package net.sysaza.cubes.system;

import net.sysaza.asynctasks.AsyncTaskService;
import net.sysaza.cubes.model.CubeEvent;
import net.sysaza.cubes.model.lookups.CubeEventStatus;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class CubeEventReprocessFailedEvents extends LogicBlockBase {

  @Override
  public LogicBlockOutput execute(LogicBlockInput input) throws NwException {

    Document inDoc = input.getInputRecordData(); // input doc

    Document outDoc = execute(getNwContext(), inDoc);
    return new LogicBlockOutputDefault.Builder().setOutputRecordAltered(true).setOutputRecordData(outDoc).build();
  }

  private static Document execute(NwContext nwCtx, Document inDoc) throws NwException {
	  // Only the ERROR status is matched, so pending events are not picked up or changed here.
	  Document filterCriteria = new Document("CubeEventStatus", CubeEventStatus.ERROR.toString());
	  try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, CubeEvent.TABLE_TYPE)) {
		  NwDbQueryStatement tableQueryBuilder = new NwDbQueryStatementLowLevelBuilder(nwCtx, CubeEvent.TABLE_ENTRY)
				  .setFilterCriteria(filterCriteria)
				  .setFieldTypeMap(NwDataUtils.getFieldsTypeMap(CubeEvent.class))
				  .setStreamMode(true)
				  .build();
		  try (NwDbQueryResultSet cubequery = tableQueryBuilder.execute(nwDbConn)) {	  
			  while (cubequery.hasNext()) {
				  Document failedCubeEventDoc = cubequery.next();
				  
				  // The status and count are reset only on the in-memory object before submission,
				  // so the submitted task carries PEND and a zero count; this method does not save
				  // the record itself. A zero count also lets the event fail again before the
				  // provider's retry limit of fewer than 3 failures is reached.
				  CubeEvent failedCubeEvent = NwDataUtils.documentToObject(CubeEvent.class, failedCubeEventDoc);
				  failedCubeEvent.setStatus(CubeEventStatus.PEND);
				  failedCubeEvent.setFailureCount(0);
				 
				  AsyncTaskService.getSubmissionInstance().submit(nwCtx, failedCubeEvent, true);
			  }
		  }
	  }

	    // The real work is the resubmission side effect; the caller gets back the same record it
	    // passed in.
	    return inDoc;
  }
}
