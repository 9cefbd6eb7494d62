/*
 * Deletes the workflow side effects of records matched by a filter in a given table. The
 * constructor rejects a blank table or any null argument. processDelete then streams the matching
 * records for the current tenant, deletes each record's linked WorkflowInstance row and runs
 * orchestration delete handling for it. All of this runs on the caller's connection without
 * committing.
 */
package net.sysaza.dataaccess.workflow;

import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.dataaccess.workflow.orchestration.WorkflowOrchestrationProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Delete processor for workflow related datatypes.
 * <p>
 *     For each matching record, deletes the linked workflow instance, if any,
 *     and processes workflow orchestration on delete.
 * </p>
 */
public class WorkflowDeleteProcessor {
    private String table;
    private NwContext nwCtx;
    private NwDbConnection connect;
    private Document filterCriteria;

    public WorkflowDeleteProcessor(NwContext inNwCtx, String inTable, NwDbConnection inConnect, Document inFilterCriteria)
            throws NwException {

        // All four inputs are required; a missing one throws D_MISSING_INFO instead of leaving the
        // processor half set.
        if (!StringUtils.isEmpty(inTable) && inNwCtx != null && inConnect != null && inFilterCriteria != null) {
            table = inTable;
            nwCtx = inNwCtx;
            connect = inConnect;
            filterCriteria = inFilterCriteria;
        } else {
            throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.D_MISSING_INFO);
        }
    }

    public void processDelete() throws NwException {
        // Tenancy is applied by putting the tenant stripe into the filter and skipping builder
        // tenancy; this changes the Document the caller passed in.
        filterCriteria.put("nwTenantStripe", nwCtx.getTenant());
        try (NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
                .setSkipTenancy(true)
                .setStreamMode(true)
                .setFilterCriteria(filterCriteria).build().execute(connect)) {
            while (resultSet.hasNext()) {
                Document record = resultSet.next();
                // Empty records carry nothing to delete and are skipped.
                if (record.isEmpty()) {
                    continue;
                }
                // The instance id comes from the record's nested znwWorkflowInstance document; a
                // blank id skips the instance delete, but orchestration still runs.
                ZnwWorkflowInstance znwWorkflowInstance = NwDataUtils
                        .documentToObject(ZnwWorkflowInstance.class, record.getDocument("znwWorkflowInstance"));
                String instanceId = znwWorkflowInstance.getWorkflowInstanceId();
                if (StringUtils.isNotEmpty(instanceId)) {
                    // Delete instance record if exists
                    new NwDbDeleteStatementHighLevelBuilder(nwCtx, "WorkflowInstance")
                            .setFilterCriteria(new Document("nwId", instanceId))
                            .build()
                            .execute(connect);
                }
                // process workflow orchestration on delete
                WorkflowOrchestrationProcessor orchestrationProcessor = new
                        WorkflowOrchestrationProcessor(nwCtx, connect, record, table);
                // Orchestration is handled for every non-empty record, after its instance row is
                // deleted.
                orchestrationProcessor.processOrchestrationOnDelete();
            }
        }

    }
}
