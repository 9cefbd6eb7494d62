package net.sysaza.dataaccess.workflow.workflowgraph.rules;

import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraph;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/*
 * An interface that declares the methods that all workflow rules need to be able to do
 */
public interface WorkflowRule {
    
    /**
     * Implementations signal a failed rule by throwing, usually WorkflowValidationException. A
     * normal return means the rule passed.
     */
    public void validate(WorkflowGraph graph, Document workflowDefHeader, NwContext nwCtx) throws NwException;

    /**
     * Passes a null header and context, so it only suits rules that use neither.
     */
    public default void validate(WorkflowGraph graph) throws NwException{
        this.validate(graph, null, null);
    }

    public Document toJson() throws NwException;
}
