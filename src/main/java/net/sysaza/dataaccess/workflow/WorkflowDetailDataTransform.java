/*
 * Migrates WorkflowDetail rows that still hold a WorkflowLogicBlock value into the list-based
 * post-run logic block fields. execute delegates to transformWorkflowDetailTable, which streams
 * matching rows as WorkflowTransition objects and appends the block as a sequence 0 entry. It
 * fills the compiled list when that list is empty, writes each row back without the
 * WorkflowLogicBlock field, and commits once at the end.
 */
package net.sysaza.dataaccess.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.dataaccess.workflow.transitions.WorkflowDetailPostRunLB;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Add post run logic blocks in Workflow Detail table to collection for processing
 */
public class WorkflowDetailDataTransform extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        transformWorkflowDetailTable(this.getNwContext());
        return new LogicBlockOutputDefault.Builder().build();
    }

    public void transformWorkflowDetailTable(NwContext nwCtx) throws NwException {
        Map.Entry<String, BdmType> tableToQueryEntry = Map.entry("WorkflowDetail", BdmType.TENANTCOREADMIN); // table is WorkflowDetail, BdmType is TENANTCOREADMIN
        // Selects only rows whose WorkflowLogicBlock is not empty; the field is typed as text for
        // the query.
        Document queryDoc = new Document("WorkflowLogicBlock", new Document("$notempty", ""));

        try (NwDbConnection workflowDetailConnection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            try (NwDbQueryResultSet workflowDetailsToUpdate = new NwDbQueryStatementLowLevelBuilder(nwCtx, tableToQueryEntry).
                    setFieldTypeMap(Map.of("WorkflowLogicBlock", NwDataFieldType.TEXT)).
                    setFilterCriteria(queryDoc).
                    setStreamMode(true).
                    build().
                    execute(workflowDetailConnection))
            {
                while (workflowDetailsToUpdate.hasNext()) {
                    WorkflowTransition transition = NwDataUtils.documentToObject(WorkflowTransition.class, workflowDetailsToUpdate.next());
                    // A missing list is created so the append below cannot fail on null.
                    if (transition.getPostUpdateLogicBlocks() == null) {
                        transition.setPostUpdateLogicBlocks(new ArrayList<>());
                    }
                    // The single block is added with sequence 0 after whatever post-update entries
                    // already exist.
                    transition.getPostUpdateLogicBlocks().add(new WorkflowDetailPostRunLB(0, transition.getPostUpdateLogicBlock()));

                    // An existing non-empty compiled list is kept as is; only a missing or empty
                    // one is set to the single sequence 0 entry.
                    if (transition.getWorkflowCompiledPostRunLogicBlocks() == null || transition.getWorkflowCompiledPostRunLogicBlocks().isEmpty()) {
                            ArrayList<WorkflowDetailPostRunLB> postRunLBS = new ArrayList<>();
                            postRunLBS.add(new WorkflowDetailPostRunLB(0, transition.getPostUpdateLogicBlock()));
                            transition.setWorkflowCompiledPostRunLogicBlocks(postRunLBS);
                    }
                    // Each row is updated by its nwId with the whole object, and
                    // WorkflowLogicBlock is removed from the stored row.
                    new NwDbUpdateStatementLowLevelBuilder(nwCtx, tableToQueryEntry, NwDataUtils.objectToDocument(transition)).setRemoveFields(List.of("WorkflowLogicBlock")).setNwIdFilterCriteria(transition.getNwId()).build().execute(workflowDetailConnection);
                }
                // The commit runs once after every row is updated, so an exception partway through
                // leaves this method before committing any of them.
                workflowDetailConnection.commit();
            }
        }
    }
}
