/*
 * Queues a workflow transition triggered by a logic block for one record, adding it to a list of
 * pending operations kept on the context. The method reads the record by nwId over a tenant
 * connection, skips tables without workflow, picks the target state from the record's workflow
 * instance, and appends a WorkflowOperation to the "WorkflowOperations" context property. It
 * neither commits nor runs the operation itself; any NwException is logged and swallowed, so
 * callers get no signal of failure.
 */
package net.sysaza.dataaccess.workflow.transitions;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.workflow.WorkflowContextListener;
import net.sysaza.dataaccess.workflow.WorkflowOperation;
import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.dataaccess.workflow.WorkflowUpdateProcessor;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class WorkflowLogicBlockTransition {
    private WorkflowLogicBlockTransition() {
    }

    /**
     * This queues up a logic block controlled workflow transition for a record.
     *
     * @param nwCtx The context
     * @param table The name of the table for the record
     * @param nwId  The nwId of the record to transition
     */
    public static void queueLogicBlockTransition(NwContext nwCtx, String table, String nwId) {

        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANT)) {
            // Either a null processor or a table without workflow enabled ends the call with
            // nothing queued.
            BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

            // Just noop out on a null here
            if (bdm == null || !bdm.isWorkflowEnabled(nwCtx)) {
                return;
            }

            // first read the record for transition; CAUTION this additional query
            // might read a lot of data and may be heavy depending on usage.
            try (NwDbQueryResultSet resultSet =
                         new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
                                 .setFilterCriteria(new Document("nwId", nwId))
                                 .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                                 .build()
                                 .execute(connection)) {
                // An unknown nwId finds no row, so nothing is queued and no error is raised.
                if (resultSet.hasNext()) {
                    Document recordToTransition = resultSet.next();
                    // The update processor uses the same connection opened above and is bound to
                    // this table and record with the LOGICBLOCK trigger type.
                    WorkflowUpdateProcessor workflowUpdateProcessor =
                            new WorkflowUpdateProcessor.Builder()
                                    .setTransactionNwId(recordToTransition.getString("nwId"))
                                    .setTransactionTable(table)
                                    .setNwContext(nwCtx)
                                    .setNwDbConnection(connection)
                                    .setTriggerType(WorkflowTriggerType.LOGICBLOCK)
                                    .build();

                    // workflowOp stays null, and nothing is queued, only when the record has no
                    // workflow instance and its nwNateId is the live or template Nate id.
                    WorkflowOperation workflowOp = null;
                    Document workflowInstanceDoc = recordToTransition.getDocument("znwWorkflowInstance");
                    // A record with a workflow instance always gets an operation: the target state
                    // comes from the instance's logic-block transition, or both states are null
                    // when no such transition is found.
                    if (workflowInstanceDoc != null) {
                        ZnwWorkflowInstance znwWorkflowInstance = NwDataUtils.documentToObject(ZnwWorkflowInstance.class, workflowInstanceDoc);
                        WorkflowTransition transition = WorkflowUtilities.getTransition(
                                nwCtx, znwWorkflowInstance, WorkflowTriggerType.LOGICBLOCK);
                        if (transition != null) {
                            workflowOp = new WorkflowOperation(
                                    workflowUpdateProcessor, transition.getToState(), transition.getToStateType());
                        } else {
                            workflowOp = new WorkflowOperation(
                                    workflowUpdateProcessor, null, null);
                        }
                    } else if (!StringUtils.equalsAny(recordToTransition.getString("nwNateId"),
                            NateRecordType.LIVE_NATE_ID, NateRecordType.TEMPLATE_NATE_ID)) {
                        // Queue a no-op transition, but only if the record is not in the
                        // live record or live template Nate
                        workflowOp = new WorkflowOperation(
                                workflowUpdateProcessor, null, null);
                    }

                    if (workflowOp != null) {
                        // The pending list is shared through the context under
                        // "WorkflowOperations"; this call registers a WorkflowContextListener only
                        // when it creates the list, so repeated calls on one context add the
                        // listener once through this path.
                        List<WorkflowOperation> workflowOperations = nwCtx.getProperty(List.class, "WorkflowOperations");
                        if (workflowOperations == null) {
                            workflowOperations = new ArrayList<>();
                            nwCtx.setProperty("WorkflowOperations", workflowOperations);
                            nwCtx.addListener(new WorkflowContextListener());
                        }
                        // Operations are appended in call order, so several transitions queued on
                        // one context keep the order of the calls.
                        workflowOperations.add(workflowOp);
                    }
                }
            }
        } catch (NwException ex) {
            NwServerLogger.error("Failure during logic block controlled workflow transition: " + ex.getMessage(), ex);
        }
    }

}
