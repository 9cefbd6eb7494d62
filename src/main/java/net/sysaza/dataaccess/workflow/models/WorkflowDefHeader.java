/*
 * Read-only view of a workflow definition's header record: each field is bound to a stored key
 * through NwDataField, with SystemGroup, TableSchema and WorkflowName marked required. The class
 * has only getters, so its values come from whatever fills the annotated fields and nothing here
 * changes them afterwards.
 */
package net.sysaza.dataaccess.workflow.models;

import net.sysaza.metadata.listlookups.NwFamily;
import net.sysaza.utilities.data.NwDataField;

public class WorkflowDefHeader
{
    /**
     * Public so other code can refer to the stored production-flag key; it is also the annotation
     * key of isInProduction, which is why it must be a compile-time constant.
     */
    public static final String WF_PRODUCTION_KEY = "WorkflowProduction";

    @NwDataField(key = "CustomPattern")
    private String customizationPattern;

    /**
     * A primitive boolean, so it reads false when never filled; the same holds for isInProduction.
     */
    @NwDataField(key = "Deprecate")
    private boolean deprecateAtEndOfRelease;

    @NwDataField(key = "DeprecatedWith")
    private String deprecatedWith;

    @NwDataField(key = "SystemGroup", required = true)
    private NwFamily family;

    @NwDataField(key = WF_PRODUCTION_KEY)
    private boolean isInProduction;

    @NwDataField(key = "ObjectStatusWork")
    private String objectMode;

    @NwDataField(key = "ReleasedWith")
    private String releasedwith;

    @NwDataField(key = "TableSchema", required = true)
    private String table;

    @NwDataField(key = "WorkflowDescription")
    private String workflowDesc;

    @NwDataField(key = "WorkflowName", required = true)
    private String workflowName;

    @NwDataField(key = "WorkflowSpecification")
    private String workflowSpec;

    @NwDataField(key = "WorkflowStateLookup")
    private String workflowStateLookup;

    @NwDataField(key = "WorkflowStateTypeLookup")
    private String workflowStateTypeLookup;

    /******** NORMAL METHODS ********/

    public String getCustomizationPattern()
    {
        return customizationPattern;
    }

    public boolean isDeprecateAtEndOfRelease()
    {
        return deprecateAtEndOfRelease;
    }

    public String getDeprecatedWith()
    {
        return deprecatedWith;
    }

    public NwFamily getFamily()
    {
        return family;
    }

    public boolean isInProduction()
    {
        return isInProduction;
    }

    public String getObjectMode()
    {
        return objectMode;
    }

    public String getReleasedwith()
    {
        return releasedwith;
    }

    public String getTable()
    {
        return table;
    }

    public String getWorkflowDesc()
    {
        return workflowDesc;
    }

    public String getWorkflowName()
    {
        return workflowName;
    }

    public String getWorkflowSpec()
    {
        return workflowSpec;
    }

    public String getWorkflowStateLookup()
    {
        return workflowStateLookup;
    }

    public String getWorkflowStateTypeLookup()
    {
        return workflowStateTypeLookup;
    }
}
