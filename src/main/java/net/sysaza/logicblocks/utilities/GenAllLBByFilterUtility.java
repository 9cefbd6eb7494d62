/*
 * Collects the nwId of every logic block that matches an optional filter and queues a single batch
 * job to generate those blocks in the caller's lifecycle. The input record data is returned
 * unchanged as the output.
 */
package net.sysaza.logicblocks.utilities;

import java.util.HashSet;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.generationhandler.GenerationBatchService;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class GenAllLBByFilterUtility {

  private GenAllLBByFilterUtility() {}

  public static LogicBlockOutput generateByFilter(NwContext nwCtx, Document filterList, Document inputRecordData)
      throws NwException {
    // A set drops duplicate ids before they are queued.
    Set<String> nwIds = new HashSet<>();
    try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE, nwCtx.getZoneData())) {

      NwDbQueryStatementHighLevelBuilder queryBuilder = new NwDbQueryStatementHighLevelBuilder(
          nwCtx, "LogicBlocks").setStreamMode(true);
      // A null filter builds an unfiltered query, so every row of LogicBlocks is selected.
      NwDbQueryStatement query = filterList != null ?
          queryBuilder.setFilterCriteria(filterList).build() : queryBuilder.build();

      try (NwDbQueryResultSet resultSet = query.execute(connect)) {
        while (resultSet.hasNext()) {
          Document lb = resultSet.next();
          nwIds.add(lb.getString("nwId"));
        }
      }
    }
    GenerationBatchService service = GenerationBatchService.getService();
    // The job is queued only after the result set and the connection have been closed.
    service.queueLogicBlockGenerationAllBatchJob(nwCtx, nwCtx.getLifecycle(), null, null, nwIds);
    return new LogicBlockOutputDefault.Builder().setOutputRecordData(inputRecordData).build();
  }
}
