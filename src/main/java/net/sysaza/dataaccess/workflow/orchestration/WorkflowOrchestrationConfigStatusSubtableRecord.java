/*
 * Holds one state and state type pair from a config's orchestrating status subtable. Both fields
 * are tied to the two key constants for NwData mapping. The no-argument constructor leaves both
 * null, and the two-argument one assigns them directly. equals, hashCode and toString are
 * delegated to NwDataUtils.
 */
package net.sysaza.dataaccess.workflow.orchestration;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;

/**
 * Contains information about one possible workflow state where an orchestration configuration is applicable.
 */
@NwDataEnabled
public final class WorkflowOrchestrationConfigStatusSubtableRecord
{
    public static final String ORCHESTRATING_STATE_KEY = "WorkflowOrchestratingState";
    public static final String ORCHESTRATING_STATE_TYPE_KEY = "WorkflowOrchestratingStateType";
    /**
     * Neither field is marked required, so a record may carry a null state, a null state type or
     * both.
     */
    @NwDataField(key = ORCHESTRATING_STATE_KEY, type = NwDataFieldType.TEXT)
    private String orchestratingState;
    @NwDataField(key = ORCHESTRATING_STATE_TYPE_KEY, type = NwDataFieldType.TEXT)
    private String orchestratingStateType;

    public String getOrchestratingState()
    {
        return orchestratingState;
    }

    public String getOrchestratingStateType()
    {
        return orchestratingStateType;
    }

    /**
     * Leaves both fields null. They can be set only through the other constructor, since the class
     * has no setters.
     */
    public WorkflowOrchestrationConfigStatusSubtableRecord()
    {
    }

    public WorkflowOrchestrationConfigStatusSubtableRecord(String orchestratingState,
            String orchestratingStateType)
    {
        this.orchestratingState = orchestratingState;
        this.orchestratingStateType = orchestratingStateType;
    }

    @Override
    public boolean equals(Object o)
    {
        // The instanceof test returns false for null and for other types, so NwDataUtils.equals is
        // only reached with another record of this class.
        if (!(o instanceof WorkflowOrchestrationConfigStatusSubtableRecord)) { return false; }
        return NwDataUtils.equals(this, o);
    }

    @Override
    public int hashCode()
    {
        return NwDataUtils.hashCode(this);
    }

    @Override
    public String toString()
    {
        return NwDataUtils.toString(this);
    }
}
