/*
 * Validates approval wiring in a workflow graph, in two passes over the same edge list. A
 * graph-only pass checks every edge into a PENDING state: it must name an approval and have
 * automatic approve and reject exits from that state. A per-edge pass then queries the tenant's
 * Approvals collection. It checks that PENDING edges name an approval of type APPR, and that other
 * edges never name one. The first failing check throws a WorkflowValidationException and stops
 * validation.
 */
package net.sysaza.dataaccess.workflow.workflowgraph.rules;

import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.dataaccess.workflow.WorkflowValidationException;
import net.sysaza.dataaccess.workflow.WorkflowValidationException.ErrorCode;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraph;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraphEdge;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class PendingApprovalRule implements WorkflowRule{

    public void validate(WorkflowGraph graph, Document workflowDefHeader, NwContext nwCtx) throws NwException {

        // The list is fetched once and used by both passes, so both see the same edges.
        List<WorkflowGraphEdge> allEdges = graph.getAllEdges();

        // The structural pass runs first, so a PENDING edge with empty action details fails here
        // before any database query is made for it.
        pendingWorkflowStateValidation(allEdges);

        for (WorkflowGraphEdge edge : allEdges) {
            // Each edge runs its own database check and opens its own connection, so a graph with
            // many edges makes as many queries.
            toStatePendingApprovalValidation(edge, nwCtx);
        }
    }


    public static void toStatePendingApprovalValidation(WorkflowGraphEdge edge, NwContext nwCtx) throws NwException {

        // PENDING targets must name an APPR approval; any other target must not, so the two
        // branches ask opposite questions of the same collection.
        if (StringUtils.equals(edge.getToStateType(), "PENDING")) {

            // Try-with-resources closes the result set before the connection. The approval is
            // looked up by ApprovalName equal to the edge's action details.
            try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
                    NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, "Approvals")
                            .setFilterCriteria(new Document("ApprovalName", edge.getActionDetails()))
                            .setStreamMode(true)
                            .build()
                            .execute(connect)) {

                // No approval has that name, so the action details point at nothing.
                if (!resultSet.hasNext()) {
                    throw new WorkflowValidationException(ErrorCode.MISSING_ACTION_DETAIL);
                }

                // Only the first matching row is read; if several approvals share the name, later
                // rows are never checked.
                Document approval = resultSet.next();
                if (!StringUtils.equals(approval.getString("ApprovalType"), "APPR")) {
                    throw new WorkflowValidationException(ErrorCode.APPROVE_NOTIF);
                }
            }
        } else {
            String actionDetails = edge.getActionDetails();
            // An edge with no action details cannot name an approval, so no query is made.
            if (StringUtils.isEmpty(actionDetails)) {
                return;
            }

            // Only existence matters here, so the query asks for at most one APPR row with this
            // name.
            try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
                    NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, "Approvals")
                            .setFilterCriteria(
                                    new Document("ApprovalName", actionDetails)
                                            .append("ApprovalType", "APPR"))
                            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                            .build()
                            .execute(connect)) {

                // A non-PENDING edge may not name an approval of type APPR.
                if (resultSet.hasNext()) {
                    throw new WorkflowValidationException(ErrorCode.APPROVE_PENDING);
                }
            }
        }
    }


    public static void pendingWorkflowStateValidation(Iterable<WorkflowGraphEdge> allEdges) throws NwException {
        for (WorkflowGraphEdge edge : allEdges) {
            // Example: for an edge X to P where P's type is PENDING, the graph must also hold
            // edges out of P with condition APPR and REJECT. Both must be of from-type PENDING
            // with trigger AUTO00.
            if (StringUtils.equals(edge.getToStateType(), "PENDING")) {
                if (StringUtils.isEmpty(edge.getActionDetails())) {
                    throw new WorkflowValidationException(ErrorCode.MISSING_ACTION_DETAIL);
                }

                // Validate AUTO approved edge has been set up
                boolean transitionExists = false;
                // The full edge list is scanned again for each PENDING edge, so the cost grows
                // with the square of the edge count.
                for (WorkflowGraphEdge tmpEdge : allEdges) {
                    if (StringUtils.equals(tmpEdge.getCondition(), "APPR")
                            && StringUtils.equals(tmpEdge.getFromStateType(), "PENDING")
                            && StringUtils.equals(tmpEdge.getFromState(), edge.getToState())
                            && tmpEdge.getTriggerType() == WorkflowTriggerType.AUTO00) {
                        transitionExists = true;
                    }
                }
                if (!transitionExists) {
                    // Checked before the reject exit, so a state missing both exits is reported as
                    // APPROVE_AUTO.
                    throw new WorkflowValidationException(ErrorCode.APPROVE_AUTO, edge.getToState());
                }

                // Validate AUTO denied edge has been set up
                transitionExists = false;
                for (WorkflowGraphEdge tmpEdge : allEdges) {
                    if (StringUtils.equals(tmpEdge.getCondition(), "REJECT")
                            && StringUtils.equals(tmpEdge.getFromStateType(), "PENDING")
                            && StringUtils.equals(tmpEdge.getFromState(), edge.getToState())
                            && tmpEdge.getTriggerType() == WorkflowTriggerType.AUTO00) {
                        transitionExists = true;
                    }
                }
                if (!transitionExists) {
                    // The error names the PENDING state that lacks its automatic reject exit.
                    throw new WorkflowValidationException(ErrorCode.REJECT_AUTO, edge.getToState());
                }
            }
        }
    }

    
    /**
     * The rule has no settings, so its JSON form is an empty document.
     */
    public Document toJson() {
        return new Document();
    }
}
