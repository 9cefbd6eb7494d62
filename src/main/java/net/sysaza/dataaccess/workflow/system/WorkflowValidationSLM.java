/*
 * Registers as the system library method for workflow validation and checks the given workflow
 * header through WorkflowUtilities when run; any NwException from that check propagates to the
 * caller.
 */
package net.sysaza.dataaccess.workflow.system;

import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Validates a workflow definition (the WorkflowHeader record given) with its details, through
 * WorkflowValidationHandThrown; answers the record unchanged.
 */
public class WorkflowValidationSLM implements SystemLibraryMethod {

    @Override
    public Collection<SystemLibraryMethod.MethodType> getTypes() {
        // Only the WORKFLOW_VALIDATION type is answered, so execute never needs to look at its
        // type argument.
        return List.of(MethodType.WORKFLOW_VALIDATION);
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document workflowDefHeader) throws NwException {
        WorkflowUtilities.validateWorkflowDef(nwCtx, workflowDefHeader);
        // The same document instance is returned, and nothing in this method alters it.
        return workflowDefHeader;
    }
}
