/*
 * Queues the workflow transition a record takes when a report execution finishes, then commits the
 * context. It loads the record's current transaction data, reads its workflow instance, and asks
 * for the report transition matching the success flag; when one exists, a WorkflowOperation
 * carrying the report execution id is added to the context's "WorkflowOperations" list before the
 * commit. NwException and NwRuntimeException failures are logged instead of being passed to the
 * caller.
 */
package net.sysaza.dataaccess.workflow.transitions;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.workflow.WorkflowContextListener;
import net.sysaza.dataaccess.workflow.WorkflowOperation;
import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.dataaccess.workflow.WorkflowUpdateProcessor;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.bson.Document;

public class WorkflowReportTransition {
    private WorkflowReportTransition() {
    }

    /**
     * This queues up the report workflow transition for a record and commits the context.
     *
     * @param nwCtx The context
     * @param table The name of the table for the record
     * @param tableRecordNwId  The nwId of the record to transition
     * @param reportExecutionId The id of the report execution
     * @param success Whether the report execution succeeded
     */
    public static void executeReportTransition(NwContext nwCtx, String table, String tableRecordNwId,
                                               String reportExecutionId, boolean success) {
        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            Document transactionRecord = WorkflowUtilities.getCurrentTransactionRecord(nwCtx, table, tableRecordNwId);
            // A null or empty record means the source data is missing, reported with the table and
            // nwId.
            if (transactionRecord == null || transactionRecord.isEmpty()) {
                throw new NwReportingRuntimeException(ReportingErrorCode.REPORT_WORKFLOW_TRANSITION_MISSING_SOURCE_DATA,
                        table, tableRecordNwId);
            }

            Document znwWorkflowInstanceDoc = transactionRecord.getDocument("znwWorkflowInstance");
            // A record without a workflow instance is rejected the same way, with its own error
            // code.
            if (znwWorkflowInstanceDoc == null) {
                throw new NwReportingRuntimeException(ReportingErrorCode.REPORT_WORKFLOW_TRANSITION_MISSING_WORKFLOW_INSTANCE,
                        table, tableRecordNwId);
            }

            ZnwWorkflowInstance znwWorkflowInstance =
                    NwDataUtils.documentToObject(ZnwWorkflowInstance.class, znwWorkflowInstanceDoc);

            // The success flag selects which report transition applies; a null result means
            // nothing is queued and the context is not committed.
            WorkflowTransition def = WorkflowUtilities.getReportTransition(nwCtx, znwWorkflowInstance, success);
            if (def != null) {
                // Same shared-list rule as the logic-block path: the listener is registered only
                // when this call creates the list.
                List<WorkflowOperation> list = nwCtx.getProperty(List.class, "WorkflowOperations");
                if (list == null) {
                    list = new ArrayList<>();
                    nwCtx.setProperty("WorkflowOperations", list);
                    nwCtx.addListener(new WorkflowContextListener());
                }

                WorkflowUpdateProcessor workflow = new WorkflowUpdateProcessor.Builder()
                        .setNwContext(nwCtx)
                        .setNwDbConnection(connection)
                        .setTransactionTable(table)
                        .setTransactionNwId(tableRecordNwId)
                        .setTriggerType(WorkflowTriggerType.REPORT)
                        .build();

                // Unlike the logic-block path, this operation also carries the report execution
                // id.
                WorkflowOperation workflowOp = new WorkflowOperation(workflow, def.getToState(), def.getToStateType(),
                        reportExecutionId);

                list.add(workflowOp);
                // The commit comes only after the operation is in the list, so it is already
                // pending when the commit runs.
                nwCtx.commit();
            }
        } catch(NwException | NwRuntimeException ex) {
            NwServerLogger.error("Failure during report workflow transition: " + ex.getMessage(), ex);
        }
    }
}
