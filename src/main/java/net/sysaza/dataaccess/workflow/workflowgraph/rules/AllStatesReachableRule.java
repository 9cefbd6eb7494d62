/*
 * Rejects a workflow graph if any state fails the graph's reachability check, and reports the
 * first failing state in list order. toJson returns an empty document, so the rule carries no
 * settings.
 */
package net.sysaza.dataaccess.workflow.workflowgraph.rules;

import java.util.HashSet;
import java.util.List;

import net.sysaza.dataaccess.workflow.WorkflowValidationException;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraph;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class AllStatesReachableRule implements WorkflowRule {
    @Override
    public void validate(final WorkflowGraph graph, final Document workflowDefHeader, final NwContext nwCtx) throws NwException {
        final List<String> states = graph.getStates();

        for (final String state : states) {
            // Each state gets a fresh visited set and a null second argument, so no search state
            // carries over from one state to the next.
            if(!graph.reachableState(state, null, new HashSet<>())) {
                throw new WorkflowValidationException(
                    WorkflowValidationException.ErrorCode.UNREACHABLE_STATE,
                    state);
            }
        }
    }

    @Override
    public Document toJson() {
        return new Document();
    }
}
