/*
 * Clears the WorkflowProduction flag on other WorkflowHeader rows of the current tenant that share
 * the given row's TableSchema and Lifecycle. The row-action path first lets customization logic
 * take over. If that logic does not take over, it clears the others through Nate fetch and update
 * operations and then sets the flag on the given row. The pre-update trigger path only clears the
 * others, using low-level query and update statements on a TENANTCORE connection. Both paths
 * return inDoc, which the row action may have changed.
 */
package net.sysaza.dataaccess.workflow.system;

import java.util.Collection;
import java.util.List;

import net.sysaza.customization.utils.CustomizationWorkflowUtils;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateDataUtils;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.nate.UpdateOperation;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * De-selects other records as production
 */
public class WorkflowMarkAsProductionSLM implements SystemLibraryMethod {

    /**
     * Two method types are registered, and execute dispatches on the one it was called with.
     */
    @Override
    public Collection<SystemLibraryMethod.MethodType> getTypes() {
        return List.of(
                MethodType.WORKFLOW_MARK_AS_PRODUCTION_ROW_ACTION,
                MethodType.WORKFLOW_PRODUCTION_PRE_UPDATE_TRIGGER
        );
    }

    @Override
    public Document execute(SystemLibraryMethod.MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        if (type == MethodType.WORKFLOW_MARK_AS_PRODUCTION_ROW_ACTION) {
            markAsProductionRowAction(nwCtx, inDoc);
        } else if (type == MethodType.WORKFLOW_PRODUCTION_PRE_UPDATE_TRIGGER) {
            markAsProductionPreUpdateTrigger(nwCtx, inDoc);
        } else {
            // Not reached for the two registered types; it logs instead of throwing, so the caller
            // still gets inDoc back.
            NwServerLogger.warning(() ->
                    String.format(
                            "A Workflow Mark As Production System Library Call was made (%s), but no implementation is defined.",
                            type.toString()));
        }

        return inDoc;
    }

    private static void markAsProductionRowAction(NwContext nwCtx, Document inDoc) throws NwException {
        // special workflow customization logic
        if (CustomizationWorkflowUtils.renameCustomizedWorkflows(nwCtx, inDoc)) {
            // When the customization logic reports it handled the workflow, no production flags
            // are changed.
            return;
        }

        // create query doc
        Document queryDoc = new Document("TableSchema", inDoc.getString("TableSchema", ""));
        // The current tenant is named in the filter because the fetch skips tenancy.
        queryDoc.put("nwTenantStripe", nwCtx.getTenant());
        // Excludes the row itself; with no nwId in inDoc, the $ne against an empty string excludes
        // nothing.
        queryDoc.put("nwId", new Document("$ne", inDoc.getString("nwId", "")));
        queryDoc.put("WorkflowProduction", true);
        // getString without a default, so an absent Lifecycle puts null into the filter.
        queryDoc.put("Lifecycle", inDoc.getString("Lifecycle"));

        // execute fetch
        FetchSpecification fetchSpec = new FetchSpecification.Builder()
                .setTable("WorkflowHeader")
                .setFilterCriteria(queryDoc)
                .setSkipTenancy(true)
                .build();
        FetchOperation fetch = NateService.getService().createFetchOperation(nwCtx, fetchSpec);
        // Each match is updated one by one inside the loop, while the result set is still open.
        try (ResultSet resultSet = fetch.execute()) {
            while (resultSet.hasNext()) {
                // de-select as production
                NateRecord workflowNateRecord = resultSet.next();
                Document doc = workflowNateRecord.getDataDocument();
                // Only WorkflowProduction is changed; the rest of the fetched data goes back as it
                // was read.
                doc.put("WorkflowProduction", false);
                workflowNateRecord.setDataDocument(doc);

                // save record
                UpdateOperation update = NateService.getService().createUpdateOperation(nwCtx, workflowNateRecord);
                update.execute();
            }
        }

        // only update the original row when it belongs to the current tenant
        if (!StringUtils.equals(nwCtx.getTenant(), inDoc.getString("nwTenantStripe"))) {
            // For example, if the row belongs to another tenant stripe, the current tenant's other
            // production headers are still cleared, but this row is not marked.
            return;
        }

        // reconstruct original row and update it
        inDoc.put("WorkflowProduction", true);
        // Disposition and base version are derived from inDoc's own fields rather than fetched
        // again.
        NateRecord nateRec = new NateRecord.Builder()
                .table("WorkflowHeader")
                .nwId(inDoc.getString("nwId"))
                .dataDocument(inDoc)
                .disposition(NateDataUtils.deriveDisposition(inDoc))
                .baseVersion(NateDataUtils.deriveBaseVersion(inDoc))
                .build();
        UpdateOperation update = NateService.getService().createUpdateOperation(nwCtx, nateRec);
        update.execute();
    }

    /**
     * Trigger path: clears the flag on the other matching headers but does not write the incoming
     * document.
     */
    private static void markAsProductionPreUpdateTrigger(NwContext nwCtx, Document inDoc) throws NwException {
        // Only a document being marked as production causes any clearing; false returns at once.
        if (!inDoc.getBoolean("WorkflowProduction")) {
            return;
        }

        // Unlike the row action, this path uses low-level statements on a TENANTCORE connection
        // instead of Nate operations.
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE)) {
            Document queryDoc = new Document("TableSchema", inDoc.getString("TableSchema", ""));
            queryDoc.put("nwTenantStripe", nwCtx.getTenant());
            queryDoc.put("Lifecycle", inDoc.getString("Lifecycle")); // searching for same lifecycle

            // The self-exclusion is added only when an nwId exists; for example, a header with no
            // nwId clears every other production header with its schema and lifecycle.
            if (!StringUtils.isEmpty(inDoc.getString("nwId", ""))){
                queryDoc.put("nwId", new Document("$ne", inDoc.getString("nwId", "")));
            }

            queryDoc.put("WorkflowProduction", true);

            try (
                    NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, "WorkflowHeader")
                                            .setSkipTenancy(true)
                                            .setFilterCriteria(queryDoc)
                                            .setStreamMode(true).build().execute(connect);
            ) {
                // Updates run on the same connection while the streamed result set is still being
                // read.
                while (resultSet.hasNext()) {
                    Document updateDoc = resultSet.next();
                    // The whole fetched row is written back with only WorkflowProduction changed,
                    // matched by its own nwId.
                    updateDoc.put("WorkflowProduction", false);

                    new NwDbUpdateStatementHighLevelBuilder(nwCtx, "WorkflowHeader", updateDoc)
                        .setFilterCriteria(new Document("nwId", updateDoc.getString("nwId", "")))
                        .build()
                        .execute(connect);
                }
            }
        }
    }

}
