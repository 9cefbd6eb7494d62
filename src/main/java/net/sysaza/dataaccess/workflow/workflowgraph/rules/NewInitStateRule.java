package net.sysaza.dataaccess.workflow.workflowgraph.rules;

import net.sysaza.dataaccess.workflow.WorkflowValidationException;
import net.sysaza.dataaccess.workflow.WorkflowValidationException.ErrorCode;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraph;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Checks that a workflow graph has a NEW.INIT state and that at least one edge leaves it. Both
 * failures report the same MISSING_NEWINIT code.
 */
public class NewInitStateRule implements WorkflowRule{

    public void validate(WorkflowGraph graph, Document workflowDefHeader, NwContext nwCtx) throws NwException {

        // Runs first, so a graph with no NEW.INIT state fails before its outgoing edges are looked
        // up.
        mustHaveNewInit(graph);

        newInitMustLeadSomewhere(graph);
    }


    // Checks if the new.init state exists in the graph
    // Precondition: none
    // Postcondition: throws an exception if the new.init state isn't in the graph
    private static void mustHaveNewInit(WorkflowGraph graph) throws NwException {
        // For each state
        for(String state : graph.getStates()){
            // If this state is new.init, validation is done
            if(StringUtils.equals(state, "NEW.INIT")){
                // The match is exact and case-sensitive, so "new.init" in lower case does not
                // count.
                return;
            }
        }

        // The new.init state doesn't exist, the validation fails
        throw new WorkflowValidationException(ErrorCode.MISSING_NEWINIT);
    }


    // Checks if the new.init state has an outgoing edge
    // Precondition: none
    // Postcondition: throws an exception if the new.init state doesn't have an outgoing edge
    private static void newInitMustLeadSomewhere(WorkflowGraph graph) throws NwException {
        // If the graph doesn't have any edges from new.init
        if(graph.getEdgesFromState("NEW.INIT") == null){
            // This means that the new.init state doesn't lead anywhere
            // Throw an exception
            throw new WorkflowValidationException(ErrorCode.MISSING_NEWINIT);
        }
        // If there are edges from new.init, validation is done
    }


    /**
     * This rule has no settings, so it serializes to an empty document.
     */
    public Document toJson() {
        return new Document();
    }
}
