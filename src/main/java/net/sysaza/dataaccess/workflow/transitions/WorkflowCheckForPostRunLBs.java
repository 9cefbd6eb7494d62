package net.sysaza.dataaccess.workflow.transitions;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.NateDataUtils;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class is used during a mass update of existing Workflows to check to make sure that
 * a) All LogicBlocks being compiled for use in Post Run are indeed still present/in use
 * b) If they are not still in use, they should be purged from the Workflow
 * c) Each WorkflowDetail entry is updated with the remaining LogicBlocks
 */
public class WorkflowCheckForPostRunLBs extends LogicBlockBase {

  /**
   * Drops compiled post run LogicBlocks whose LogicBlocks record no longer exists, then rewrites
   * each WorkflowDetail row through Nate and commits once after all rows are processed.
   */
  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    Document workflowDefHeader = logicBlockInput.getInputRecordData();

    NwContext nwCtx = getNwContext();
    List<Document> workflowDetails = WorkflowUtilities.fetchWorkflowDetails(nwCtx, workflowDefHeader.getString("nwId"));

    // Run through each of these WorkflowDetail records one at at time
    // and build up a list of the LogicBlock names that still exist
    for (Document workflowDetailRow : workflowDetails) {
      ArrayList<String> postRunLBList = new ArrayList<>();
      WorkflowTransition transition = NwDataUtils.documentToObject(WorkflowTransition.class, workflowDetailRow);
      // Stays empty when the transition has no compiled list, so the text field is cleared rather
      // than left stale.
      String compiledPostRunLBs = "";
      List<WorkflowDetailPostRunLB> deletedList = new ArrayList<>();

      // Check all the compiled post run LBs to make sure they still exist
      if (transition.getWorkflowCompiledPostRunLogicBlocks() != null) {
        for (WorkflowDetailPostRunLB postRunLB : transition.getWorkflowCompiledPostRunLogicBlocks()) {
          if (logicBlockExists(nwCtx, postRunLB.getLogicBlock())) {
            postRunLBList.add(postRunLB.getLogicBlock());
          } else {
            deletedList.add(postRunLB);
          }
        }
        // Removal happens after the loop because removing while iterating the same list would
        // throw a ConcurrentModificationException.
        transition.getWorkflowCompiledPostRunLogicBlocks().removeAll(deletedList);
        // Names are joined in the order of the compiled list, for example sequences 10 and 20 give
        // "LbA,LbB"; no spaces are added.
        compiledPostRunLBs = String.join(",", postRunLBList);
      }

      transition.setWorkflowPostRunLogicBlocksText(compiledPostRunLBs);

      Document transitionDoc = NwDataUtils.objectToDocument(transition);
      NateRecord workflowDetailRec = new NateRecord.Builder()
          .nwId(transition.getNwId())
          .table("WorkflowDetail")
          .baseVersion(NateDataUtils.deriveBaseVersion(transitionDoc))
          .dataDocument(transitionDoc)
          .disposition(NateDisposition.UPDATED)
          .build();

      // Each row is written separately; a failure here stops the loop with earlier rows already
      // queued but not yet committed.
      NateService.getService().createUpdateOperation(nwCtx, workflowDetailRec).execute();
    }

    // Nothing is committed until every WorkflowDetail row has been processed.
    nwCtx.commit();
    return new LogicBlockOutputDefault.Builder().build();
  }


  /**
   * Queries one row by exact LogicBlock name in the tenant core admin store; any match counts as
   * existing.
   */
  private static boolean logicBlockExists(NwContext nwCtx, String logicBlockName) throws NwException {
    try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
         NwDbQueryResultSet result = new NwDbQueryStatementHighLevelBuilder(nwCtx, "LogicBlocks")
             .setFilterCriteria(new Document("LogicBlock", logicBlockName))
             .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
          .build().execute(connection)) {
      return result.hasNext();
    }
  }
}
