/*
 * Metadata description typed to WorkflowType; its behaviour comes from the base class.
 */
package net.sysaza.dataaccess.workflow.types;

import net.sysaza.metadata.framework.MetadataObjectDescriptionBase;

public class WorkflowTypeObjectDescription extends MetadataObjectDescriptionBase<WorkflowType> {

}
