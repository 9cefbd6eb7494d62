/*
 * Describes a cube load trigger that fires on a workflow transition, given by an event type plus
 * optional from and to states and state types, in a data source table. The class has no explicit
 * constructor, so its fields are set only by NwData deserialization, after which the
 * post-deserialization hook normalizes the four state strings. Equality and hashing cover the
 * table, the event type and the four states; the two lookup fields are read in but never exposed
 * or compared.
 */
package net.sysaza.cubes.model;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.cubes.model.lookups.CubeEventType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a workflow transition cube load trigger
 */
@NwDataEnabled
public class CubeWorkflowTransitionTrigger implements Serializable {
    /**
     * Key fields for deserialization
     */
    public static final String CUBE_DATA_SOURCE_TABLE_KEY = "CubeDataSourceTable";
    public static final String CUBE_WORKFLOW_TRIGGER_TYPE_KEY = "CubeWorkflowTriggerType";
    public static final String CUBE_WORKFLOW_FROM_STATE_KEY = "WorkflowFromState";
    public static final String CUBE_WORKFLOW_FROM_STATE_TYPE_KEY = "WorkflowFromStateType";
    public static final String CUBE_WORKFLOW_TO_STATE_KEY = "WorkflowToState";
    public static final String CUBE_WORKFLOW_TO_STATE_TYPE_KEY = "WorkflowToStateType";

    /**
     * Keys used to lookup the data source
     */
    public static final String WORKFLOW_STATE_LOOKUP_KEY = "WorkflowStateLookup";
    public static final String WORKFLOW_STATE_TYPE_LOOKUP_KEY = "WorkflowStateTypeLookup";

    @NwDataField(key = CUBE_DATA_SOURCE_TABLE_KEY, required = true, type = NwDataFieldType.TEXT)
    private String dataSource;

    @NwDataField(key = WORKFLOW_STATE_LOOKUP_KEY, required = true, type = NwDataFieldType.TEXT)
    private String workflowStateLookup; // Workflow state lookup in the data source

    @NwDataField(key = WORKFLOW_STATE_TYPE_LOOKUP_KEY, required = true, type = NwDataFieldType.TEXT)
    private String workflowStateTypeLookup; // Workflow state type lookup in the data source

    /**
     * The field is typed as the CubeEventType enum while its annotation declares TEXT. It is
     * required, so every deserialized trigger names the event that loads the cube.
     */
    @NwDataField(key = CUBE_WORKFLOW_TRIGGER_TYPE_KEY, required = true, type = NwDataFieldType.TEXT)
    private CubeEventType type;  // Event type on which the cube gets loaded

    @NwDataField(key = CUBE_WORKFLOW_FROM_STATE_KEY, type = NwDataFieldType.TEXT)
    private String fromState; // From state

    @NwDataField(key = CUBE_WORKFLOW_FROM_STATE_TYPE_KEY, type = NwDataFieldType.TEXT)
    private String fromStateType; // From state type

    @NwDataField(key = CUBE_WORKFLOW_TO_STATE_KEY, type = NwDataFieldType.TEXT)
    private String toState; // To state

    @NwDataField(key = CUBE_WORKFLOW_TO_STATE_TYPE_KEY, type = NwDataFieldType.TEXT)
    private String toStateType; // To state type

    /**
     * trimToEmpty maps null to "" and strips whitespace, so an absent from or to state and a blank
     * one both end up as "". Two triggers that differ only in leaving fromState out versus sending
     * "  " therefore compare equal. The table and event type are left as read.
     */
    @NwDataPostDeserialization
    private void deinit() {
        // Normalize the from/to state representation
        fromState = StringUtils.trimToEmpty(fromState);
        fromStateType = StringUtils.trimToEmpty(fromStateType);
        toState = StringUtils.trimToEmpty(toState);
        toStateType = StringUtils.trimToEmpty(toStateType);
    }

    public @NonNull CubeEventType getType() {
        return type;
    }

    public @NonNull String getDataSource() {
        return dataSource;
    }

    public @NonNull String getFromState() {
        return fromState;
    }

    public @NonNull String getFromStateType() {
        return fromStateType;
    }

    public @NonNull String getToState() {
        return toState;
    }

    public @NonNull String getToStateType() {
        return toStateType;
    }

    /**
     * The event type is compared with Objects.equals and the strings with null-safe
     * StringUtils.equals. The getClass check keeps instances of different classes from ever
     * comparing equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || this.getClass() != other.getClass()) return false;
        CubeWorkflowTransitionTrigger that = (CubeWorkflowTransitionTrigger) other;
        return StringUtils.equals(this.getDataSource(), that.getDataSource())
                && Objects.equals(this.getType(), that.getType())
                && StringUtils.equals(this.getFromState(), that.getFromState())
                && StringUtils.equals(this.getFromStateType(), that.getFromStateType())
                && StringUtils.equals(this.getToState(), that.getToState())
                && StringUtils.equals(this.getToStateType(), that.getToStateType());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDataSource(), getType(), getFromState(), getFromStateType(), getToState(), getToStateType());
    }

    /**
     * The event type is left out, so two triggers that differ only in type print the same text,
     * e.g. "table = T, fromState = A (X), toState = B (Y)".
     */
    @Override
    public String toString() {
        return String.format("table = %s, fromState = %s (%s), toState = %s (%s)",
                getDataSource(),
                getFromState(), getFromStateType(),
                getToState(), getToStateType());
    }
}
