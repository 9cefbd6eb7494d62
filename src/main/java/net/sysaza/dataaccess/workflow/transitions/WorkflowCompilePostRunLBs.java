package net.sysaza.dataaccess.workflow.transitions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class is used during a mass update of existing Workflows to compile up the Post Run LogicBlocks
 * in to the WorkflowDetail table sorted by sequence, and with Wildcards injected.
 */
public class WorkflowCompilePostRunLBs extends LogicBlockBase {

  /**
   * Rebuilds each transition's compiled post run list from its own post update LogicBlocks plus
   * matching header wildcards, sorted by sequence, and writes it straight to WorkflowDetail
   * without a commit here.
   */
  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    Document workflowDefHeader = logicBlockInput.getInputRecordData();

    NwContext nwCtx = getNwContext();
    List<Document> workflowDetails = WorkflowUtilities.fetchWorkflowDetails(nwCtx, workflowDefHeader.getString("nwId"));

    // Run through each of these WorkflowDetail records one at at time
      // and build up a list of WorkflowDetailPostRunLB objects
    for (Document workflowDetailRow : workflowDetails) {
      WorkflowTransition transition = NwDataUtils.documentToObject(WorkflowTransition.class, workflowDetailRow);
      // Starts fresh for every row, so a previous compiled list is replaced, never merged.
      ArrayList<WorkflowDetailPostRunLB> compiledPostRunLogicBlocks = new ArrayList<>();

      if (transition.getPostUpdateLogicBlocks() != null) {
        compiledPostRunLogicBlocks.addAll(transition.getPostUpdateLogicBlocks());
      }

      // Wildcards are only parsed when the header carries a non-empty list, which also keeps
      // addWildCardBlocks from iterating a null list.
      if (workflowDefHeader.get("WorkflowWildcardedPostRunLogicBlocks", ArrayList.class) != null &&
              !workflowDefHeader.get("WorkflowWildcardedPostRunLogicBlocks", ArrayList.class).isEmpty()) {
              addWildCardBlocks(transition, workflowDefHeader, compiledPostRunLogicBlocks);
      }
      if (!compiledPostRunLogicBlocks.isEmpty()) {
        // The sort is stable and uses sequence only, so entries with equal sequences keep their
        // insertion order: own LogicBlocks before wildcards.
        Collections.sort(compiledPostRunLogicBlocks);
      }
      transition.setWorkflowCompiledPostRunLogicBlocks(compiledPostRunLogicBlocks);

      // Copy the in-memory set of WorkflowDetailPostRunLB objects right back in to the source
      try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
        // The update is filtered by the nwId of the row read, replacing the stored document with
        // the serialized transition.
        new NwDbUpdateStatementHighLevelBuilder(nwCtx, "WorkflowDetail",
            NwDataUtils.objectToDocument(transition))
            .setFilterCriteria(new Document("nwId", workflowDetailRow.getString("nwId")))
            .build().execute(connection);
      }
    }

    return new LogicBlockOutputDefault.Builder().build();
  }


  // This function is used to add a given set of Post Run Wildcarded LBs to the existing WorkflowDetailRecord
  private static void addWildCardBlocks(WorkflowTransition transition, Document workflowDefHeader,
                                        ArrayList<WorkflowDetailPostRunLB> compiledPostRunLogicBlocks) throws NwException {
    // The header is deserialized once per transition; its rows come back sorted by sequence.
    WorkflowLBWildcardRows wildCardRows = NwDataUtils.documentToObject(WorkflowLBWildcardRows.class, workflowDefHeader);
    wildCardRows.addWildCardPostRunLBs(transition, compiledPostRunLogicBlocks);
  }
}
