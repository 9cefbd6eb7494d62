/*
 * Binds the metadata object description base type to WorkflowOrchestrationConfig and adds no
 * members of its own.
 */
package net.sysaza.dataaccess.workflow.orchestration;

import net.sysaza.metadata.framework.MetadataObjectDescriptionBase;

public class WorkflowOrchestrationConfigObjectDescription extends MetadataObjectDescriptionBase<WorkflowOrchestrationConfig>
{

}
