/*
 * Checks that every edge's workflow type is one of the types available for this workflow, or is
 * "*". The available names are looked up by workflow name, with any "UpdateInProgress" suffix
 * removed first. The first edge with an unknown type throws.
 */
package net.sysaza.dataaccess.workflow.workflowgraph.rules;

import java.util.List;
import java.util.Set;

import net.sysaza.customization.utils.CustomizationWorkflowUtils;
import net.sysaza.dataaccess.workflow.WorkflowValidationException;
import net.sysaza.dataaccess.workflow.types.WorkflowTypeUtils;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraph;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraphEdge;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class TypeIsValidRule implements WorkflowRule {

    public void validate(WorkflowGraph graph, Document workflowDefHeader, NwContext nwCtx) throws NwException {
        String workflowName = workflowDefHeader.getString("WorkflowName");
        if (CustomizationWorkflowUtils.isAnUpdateInProgress(workflowDefHeader)) {
            // Example: "OrderUpdateInProgress" loses its 16-character suffix and becomes "Order".
            workflowName = workflowName.substring(0, workflowName.length()
                    - "UpdateInProgress".length());
        }

        Set<String> availableWorkflowTypes = WorkflowTypeUtils.getAvailableWorkflowTypeNames(nwCtx, workflowName);
        List<WorkflowGraphEdge> edges = graph.getAllEdges();
        for (WorkflowGraphEdge edge : edges) {
            // "*" is accepted on any edge, even when the available set is empty.
            if (!availableWorkflowTypes.contains(edge.getWorkflowType())
                    && !edge.getWorkflowType().equals("*")) {
                // The error reports the header's WorkflowName as stored, including any suffix that
                // was removed for the lookup.
                throw new WorkflowValidationException(
                        WorkflowValidationException.ErrorCode.WORKFLOW_TYPE_NOT_VALID,
                        edge.getWorkflowType(),
                        workflowDefHeader.getString("TableSchema"),
                        workflowDefHeader.getString("WorkflowName"));
            }
        }
    }

    public Document toJson() {
        return new Document();
    }

}
