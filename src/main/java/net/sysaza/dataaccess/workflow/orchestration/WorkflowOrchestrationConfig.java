/*
 * Holds one workflow orchestration configuration record mapped through the NwData annotations:
 * each field is tied to one of the string key constants, and the class annotation names the table
 * and the unique key. Most getters return the stored value as is. precedence falls back to 1 when
 * unset, and the status subtable getter never returns null and hands back a copy. Equality,
 * hashing and the text form are all delegated to NwDataUtils applied to this object rather than
 * written by hand.
 */
package net.sysaza.dataaccess.workflow.orchestration;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.metadata.framework.MetadataObjectBase;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Data class which represents a workflow orchestration configuration.<br>
 * <br>
 * Its fields determine the orchestrating table and data item, the target table and data item, the state lookups and the workflow states
 * in which the configuration is applicable.
 */
@NwDataEnabled(table = WorkflowOrchestrationConfig.TABLE_NAME, uniqueKey = WorkflowOrchestrationConfig.NAME_KEY)
public final class WorkflowOrchestrationConfig extends MetadataObjectBase
{
    /**
     * TABLE_NAME and NAME_KEY are referenced by the class-level annotation, so changing either
     * changes the table or unique key this class is bound to.
     */
    public static final String TABLE_NAME = "WorkflowOrchestrationConfig";
    public static final String NAME_KEY = "WorkflowOrchestrationConfigProfile";
    public static final String PRECEDENCE_KEY = "WorkflowPrecedence";
    public static final String ORCHESTRATING_TABLE_KEY = "WorkflowOrchestrationTable";
    public static final String ORCHESTRATING_DATA_ITEM_KEY = "WorkflowOrchestrationDateItem";
    public static final String TARGET_TABLE_KEY = "WorkflowTargetTable";
    public static final String TARGET_DATA_ITEM_KEY = "WorkflowTargetDateItem";
    public static final String STATE_LOOKUP_KEY = "WorkflowStateLookup";
    public static final String STATE_TYPE_LOOKUP_KEY = "WorkflowStateTypeLookup";
    public static final String ORCHESTRATING_STATE_SUBTABLE_KEY = "WorkflowOrchestratingStateSubTable";
    /**
     * getName declares a non-null return but does no check itself, so that guarantee rests on this
     * required field having been filled.
     */
    @NwDataField(key = NAME_KEY, type = NwDataFieldType.TEXT, required = true)
    private String name;
    /**
     * Boxed Integer so that an unset precedence stays null and getPrecedence can substitute its
     * default.
     */
    @NwDataField(key = PRECEDENCE_KEY, type = NwDataFieldType.NUMBER, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Integer precedence;
    @NwDataField(key = ORCHESTRATING_TABLE_KEY, type = NwDataFieldType.TEXT, required = true)
    private String orchestratingTable;
    @NwDataField(key = ORCHESTRATING_DATA_ITEM_KEY, type = NwDataFieldType.TEXT, required = true)
    private String orchestratingDataItem;
    @NwDataField(key = TARGET_TABLE_KEY, type = NwDataFieldType.TEXT, required = true)
    private String targetTable;
    @NwDataField(key = TARGET_DATA_ITEM_KEY, type = NwDataFieldType.TEXT, required = true)
    private String targetDataItem;
    @NwDataField(key = STATE_LOOKUP_KEY, type = NwDataFieldType.TEXT, required = true)
    private String stateLookup;
    @NwDataField(key = STATE_TYPE_LOOKUP_KEY, type = NwDataFieldType.TEXT, required = true)
    private String stateTypeLookup;
    /**
     * Unlike the other fields this one is not marked required, so it can be null until
     * getOrchestratingStatusSubtable replaces it.
     */
    @NwDataField(key = ORCHESTRATING_STATE_SUBTABLE_KEY, type = NwDataFieldType.SUBTABLE)
    private List<WorkflowOrchestrationConfigStatusSubtableRecord> orchestratingStatusSubtable;

    public @NonNull String getName()
    {
        return name;
    }

    /**
     * Returns the orchestration config's precedence.<br>
     * Default value 1 if not set
     */
    public int getPrecedence()
    {
        // A config stored without a precedence reads as 1, the same as one explicitly set to 1, so
        // the two cannot be told apart through this getter.
        return precedence == null ? 1 : precedence;
    }

    public String getOrchestratingTable()
    {
        return orchestratingTable;
    }

    public String getOrchestratingDataItem()
    {
        return orchestratingDataItem;
    }

    public String getTargetTable()
    {
        return targetTable;
    }

    public String getTargetDataItem()
    {
        return targetDataItem;
    }

    public String getStateLookup()
    {
        return stateLookup;
    }

    public String getStateTypeLookup()
    {
        return stateTypeLookup;
    }

    public @NonNull List<WorkflowOrchestrationConfigStatusSubtableRecord> getOrchestratingStatusSubtable()
    {
        // The first call on a config with no subtable assigns an empty list to the field itself,
        // so the object is modified by this getter.
        if (orchestratingStatusSubtable == null) { orchestratingStatusSubtable = new ArrayList<>(); }

        // A fresh ArrayList is returned each time, so callers that add or remove entries do not
        // alter the stored subtable, though the record objects inside are shared.
        return new ArrayList<>(orchestratingStatusSubtable);
    }

    @Override
    public boolean equals(Object o) { return NwDataUtils.equals(this, o); }

    @Override
    public int hashCode() { return NwDataUtils.hashCode(this); }

    @Override
    public String toString() { return NwDataUtils.toString(this); }
}
