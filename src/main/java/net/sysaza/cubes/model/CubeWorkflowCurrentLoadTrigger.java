/*
 * Describes a cube load trigger that fires on a workflow's current state in a given data source
 * table. Instances come either from NwData deserialization, which fills the annotated fields and
 * then runs the post-deserialization hook, or from the three-argument constructor. Equality,
 * hashing and text output use only the table, state and state type; the two lookup fields are read
 * in but never exposed or compared.
 */
package net.sysaza.cubes.model;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a (workflow) current state cube load trigger
 */
@NwDataEnabled
public class CubeWorkflowCurrentLoadTrigger implements Serializable {
    /**
     * Key fields for deserialization
     */
    public static final String CUBE_DATA_SOURCE_TABLE_KEY = "CubeDataSourceTable";
    public static final String CUBE_WORKFLOW_CURRENT_STATE_KEY = "WorkflowCurrentState";
    public static final String CUBE_WORKFLOW_CURRENT_STATE_TYPE_KEY = "WorkflowCurrentStateType";

    /**
     * Keys used to lookup the data source
     */
    public static final String WORKFLOW_STATE_LOOKUP_KEY = "WorkflowStateLookup";
    public static final String WORKFLOW_STATE_TYPE_LOOKUP_KEY = "WorkflowStateTypeLookup";

    @NwDataField(key = CUBE_DATA_SOURCE_TABLE_KEY, required = true, type = NwDataFieldType.TEXT)
    private String dataSource;

    /**
     * Both lookup fields are required during deserialization, but the three-argument constructor
     * leaves them null.
     */
    @NwDataField(key = WORKFLOW_STATE_LOOKUP_KEY, required = true, type = NwDataFieldType.TEXT)
    private String workflowStateLookup; // Workflow state lookup in the data source

    @NwDataField(key = WORKFLOW_STATE_TYPE_LOOKUP_KEY, required = true, type = NwDataFieldType.TEXT)
    private String workflowStateTypeLookup; // Workflow state type lookup in the data source

    @NwDataField(key = CUBE_WORKFLOW_CURRENT_STATE_KEY, type = NwDataFieldType.TEXT)
    private String currentState; // Current state

    @NwDataField(key = CUBE_WORKFLOW_CURRENT_STATE_TYPE_KEY, type = NwDataFieldType.TEXT)
    private String currentStateType; // Current state type

    @NwDataPostDeserialization
    private void deinit() {
        // Normalize the current state representation
        currentState = StringUtils.trimToEmpty(currentState);
        currentStateType = StringUtils.trimToEmpty(currentStateType);
    }

    public CubeWorkflowCurrentLoadTrigger() {
        // For data deserialization
    }

    /**
     * Values are stored exactly as given, without the trimming done after deserialization. A
     * trigger built here with " Open " therefore does not equal a deserialized one whose state
     * reads "Open".
     */
    public CubeWorkflowCurrentLoadTrigger(String tableName, String workflowCurrentState, String workflowCurrentStateType) {
        this.dataSource = tableName;
        this.currentState = workflowCurrentState;
        this.currentStateType = workflowCurrentStateType;
    }

    public @NonNull String getDataSource() {
        return dataSource;
    }

    public @NonNull String getCurrentState() {
        return currentState;
    }

    public @NonNull String getCurrentStateType() {
        return currentStateType;
    }

    /**
     * StringUtils.equals is null-safe, so constructor-built triggers holding null values can still
     * be compared.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || this.getClass() != other.getClass()) return false;
        CubeWorkflowCurrentLoadTrigger that = (CubeWorkflowCurrentLoadTrigger) other;
        return StringUtils.equals(this.getCurrentState(), that.getCurrentState())
                && StringUtils.equals(this.getCurrentStateType(), that.getCurrentStateType())
                && StringUtils.equals(this.getDataSource(), that.getDataSource());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getCurrentState(), getCurrentStateType(), getDataSource());
    }

    @Override
    public String toString() {
        // For example, table "T", state "Open" and type "Start" yield "table = T, currentState =
        // Open (Start)".
        return String.format("table = %s, currentState = %s (%s)", getDataSource(), getCurrentState(), getCurrentStateType());
    }
}
