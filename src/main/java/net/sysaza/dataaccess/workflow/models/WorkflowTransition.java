/*
 * Holds one transition row of a workflow definition, mapped to the WorkflowDetail table through
 * the NwData field annotations, and compares and orders transitions once they are loaded. After a
 * row is deserialized, postDeserialize fills in defaults: the state-type lookup name, and a
 * duration in minutes parsed from its text column. The orchestration config is handed in through a
 * setter. A compiled post-run logic block list passed to its setter is checked for duplicate
 * sequence flags before it is kept. equals and hashCode cover the same set of fields, and
 * compareTo sorts first by orchestration precedence, then by whether a conditional logic block is
 * present.
 */
package net.sysaza.dataaccess.workflow.models;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.workflow.EffectiveDateOffset;
import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.dataaccess.workflow.WorkflowValidationException;
import net.sysaza.dataaccess.workflow.orchestration.WorkflowTransitionOrchestrationConfig;
import net.sysaza.dataaccess.workflow.transitions.WorkflowDetailPostRunLB;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

@NwDataEnabled(table = WorkflowTransition.TableName)
public class WorkflowTransition
    implements Comparable<WorkflowTransition>
{
    /**
     * These keys are compile-time constants because annotation attributes such as key only accept
     * constant expressions.
     */
    private static final String WorkflowDuration = "WorkflowDuration";
    private static final String WorkflowDecisionKey = "WorkflowDecision";


    private static final String WorkflowDecisionOutputKey = "WorkflowDecisionOutput";
    private static final String WorkflowOrchestrationConfigKey = "WorkflowOrchestrationConfig";

    /**
     * Package-private, so the class annotation and getTableType name the same table.
     */
    static final String TableName = "WorkflowDetail";

    /**
     * workflowName is flagged useInComparison = false and is also left out of equals and hashCode,
     * as are the other fields flagged that way below (post-run block text and lists, nwId, last
     * modified date).
     */
    @NwDataField(key = "WorkflowName",
                 type = NwDataFieldType.TEXT,
                 useInComparison = false)
    private String workflowName;

    /**
     * Every field flagged isPartOfKey is compared in equals except orchestrationConfigName, so
     * changing any of them changes equality and the hash.
     */
    @NwDataField(key = "WorkflowTriggerType",
                 type = NwDataFieldType.TEXT,
                 isPartOfKey = true)
    private WorkflowTriggerType triggerType;

    @NwDataField(key = "WorkflowFromState",
                 type = NwDataFieldType.TEXT,
                 isPartOfKey = true)
    private String fromState;

    @NwDataField(key = "WorkflowFromStateType",
                 type = NwDataFieldType.TEXT,
                 isPartOfKey = true)
    private String fromStateType;

    /**
     * equals does not look at this name; it compares orchestrationConfig, the object passed to
     * setOrchestrationConfig.
     */
    @NwDataField(key = "WorkflowOrchestrationConfig",
                 type = NwDataFieldType.TEXT,
                 isPartOfKey = true)
    private String orchestrationConfigName;

    @NwDataField(key = "WorkflowCondition",
                 type = NwDataFieldType.TEXT,
                 isPartOfKey = true)
    private String condition;

    @NwDataField(key = "WorkflowToState",
                 type = NwDataFieldType.TEXT,
                 isPartOfKey = true)
    private String toState;

    @NwDataField(key = "WorkflowToStateType",
                 type = NwDataFieldType.TEXT,
                 isPartOfKey = true)
    private String toStateType;

    @NwDataField(key = "WorkflowActionType",
                 type = NwDataFieldType.TEXT)
    private String action;

    @NwDataField(key = "WorkflowActionDetails",
                 type = NwDataFieldType.TEXT)
    private String actionDetails;

    @NwDataField(key = "WorkflowStateLookup",
                 type = NwDataFieldType.TEXT)
    private String workflowStateLookup;

    /**
     * When the column is empty or missing, postDeserialize replaces it with "WorkflowStateTypes",
     * so a loaded transition never reports an empty value here.
     */
    @NwDataField(key = "WorkflowStateTypeLookup",
                 type = NwDataFieldType.TEXT)
    private String workflowStateTypeLookup;

    @NwDataField(key = "WorkflowPostRunLogicBlocksText",
                 type = NwDataFieldType.TEXT,
                 useInComparison = false)
    private String workflowPostRunLogicBlocksText;

    @NwDataField(key = "WorkflowTransitionSecured",
                 type = NwDataFieldType.TRUEFALSE)
    private boolean workflowTransitionSecured;

    @NwDataField(key = "LogicBlockLookup",
                 type = NwDataFieldType.TEXT)
    private String conditionalLogicBlock;

    @NwDataField(key = "WorkflowTypeNameLookup",
                 type = NwDataFieldType.TEXT, isPartOfKey = true)
    private String workflowType;

    @NwDataField(key = "WorkflowLogicBlock",
                 type = NwDataFieldType.TEXT,
                 useInComparison = false)
    private String postUpdateLogicBlock;

    /**
     * Kept apart from workflowCompiledPostRunLogicBlocks: this list takes no part in comparison or
     * equals, while the compiled list does.
     */
    @NwDataField(key = "WorkflowTransitionPostRunLogicBlocks",
                 type = NwDataFieldType.OBJECT,
                 useInComparison = false)
    private List<WorkflowDetailPostRunLB> postUpdateLogicBlocks;

    @NwDataField(key = "WorkflowCompiledPostRunLogicBlocks",
                 type = NwDataFieldType.OBJECT)
    private List<WorkflowDetailPostRunLB> workflowCompiledPostRunLogicBlocks;

    @NwDataField(key = "WorkflowSuppressLogicBlockErrors",
                 type = NwDataFieldType.TRUEFALSE)
    private boolean suppressLogicBlockErrors;

    /**
     * Raw duration text; callers read the int form, durationMinutes, which postDeserialize derives
     * from it.
     */
    @NwDataField(key = WorkflowDuration,
                 type = NwDataFieldType.TEXT)
    private String durationMinutesString;
    /**
     * Not mapped to a column, and postDeserialize is its only writer, so it reads 0 on an instance
     * that has not been through that hook.
     */
    private int durationMinutes;

    @NwDataField(key = "DateToPost",
                 type = NwDataFieldType.TEXT)
    private String effectiveDateDataItem;

    @NwDataField(key = "UseNATEContainer",
                 type = NwDataFieldType.TRUEFALSE)
    private boolean useNateContainer;

    @NwDataField(key = WorkflowDecisionKey,
                 type = NwDataFieldType.TEXT)
    private String workflowDecision;

    @NwDataField(key = WorkflowDecisionOutputKey,
                 type = NwDataFieldType.TEXT)
    private String workflowDecisionOutput;

    @NwDataField(key = "nwId",
                 type = NwDataFieldType.TEXT, useInComparison = false)
    private String nwIdField;

    @NwDataField(key = "nwNateDisposition",
                 type = NwDataFieldType.TEXT)
    private String nwNateDisposition;

    @NwDataField(key = "nwLastModifiedDate",
                 type = NwDataFieldType.TEXT, useInComparison = false)
    private String lastModifiedDate;

    /**
     * Boxed so a missing sequence stays null; Objects.equals and Objects.hash accept null, so a
     * missing sequence equals only another missing one.
     */
    @NwDataField(key = "WorkflowSequence",
                 type = NwDataFieldType.NUMBER)
    private Integer sequence;

    /**
     * May stay null. getEffectiveDateOffset substitutes the ON_DATE name, but equals and hashCode
     * use this raw value, so null and an explicit ON_DATE text count as different.
     */
    @NwDataField(key = "EffectiveDateOffset",
                 type = NwDataFieldType.TEXT)
    private String effectiveDateOffset;

    /**
     * Not mapped to a column; set through setOrchestrationConfig and read by compareTo and equals.
     */
    private WorkflowTransitionOrchestrationConfig orchestrationConfig;

    @NwDataPostDeserialization
    private void postDeserialize()
    {
        // Defaults the state-type lookup name when the column was empty or null.
        if (StringUtils.isEmpty(workflowStateTypeLookup))
            workflowStateTypeLookup = "WorkflowStateTypes";

        // Parses the text as whole minutes, so "90" gives 90. Text that is not a plain integer,
        // including one with spaces, throws NumberFormatException. An empty or null value falls
        // back to 1440, one day in minutes.
        if (StringUtils.isNotEmpty(durationMinutesString))
            durationMinutes = Integer.parseInt(durationMinutesString);
        else
            durationMinutes = 1440;
    }

    public void setOrchestrationConfig(WorkflowTransitionOrchestrationConfig config)
    {
        orchestrationConfig = config;
    }

    /**
     * Rejects the whole list if any row reports a duplicate sequence. The check runs before the
     * assignment, so on failure the list held before is kept. A null argument throws
     * NullPointerException from the loop.
     */
    public void setWorkflowCompiledPostRunLogicBlocks(List<WorkflowDetailPostRunLB> compiledPostRunLogicBlocks)
        throws NwException
    {
        //Check for duplicate sequence numbers
        for (final WorkflowDetailPostRunLB row : compiledPostRunLogicBlocks)
            if (row.getIsDuplicateSeq())
                throw new WorkflowValidationException(
                    WorkflowValidationException.ErrorCode.MULTIPLE_LBS_SAME_SEQUENCE);

        workflowCompiledPostRunLogicBlocks = compiledPostRunLogicBlocks;
    }

    public void setPostUpdateLogicBlock(String postUpdateLogicBlock)
    {
        this.postUpdateLogicBlock = postUpdateLogicBlock;
    }

    public void setPostUpdateLogicBlocks(List<WorkflowDetailPostRunLB> postUpdateLogicBlocks)
    {
        this.postUpdateLogicBlocks = postUpdateLogicBlocks;
    }

    public void setWorkflowPostRunLogicBlocksText(String postRunLogicBlocksText)
    {
        workflowPostRunLogicBlocksText = postRunLogicBlocksText;
    }

    /**
     * Pairs the table name with BdmType.TENANTCOREADMIN; it is the same table named in the class
     * annotation.
     */
    public Map.Entry<String, BdmType> getTableType()
    {
        return new AbstractMap.SimpleEntry<>(TableName, BdmType.TENANTCOREADMIN);
    }

    public String getWorkflowName()
    {
        return workflowName;
    }

    public WorkflowTriggerType getTriggerType()
    {
        return triggerType;
    }

    public String getCondition()
    {
        return condition;
    }

    public String getFromState()
    {
        return fromState;
    }

    /**
     * The only key field with a setter. Changing it changes equals and hashCode, so don't call it
     * while the object sits in a hash-based set or map.
     */
    public void setFromState(String fromState)
    {
        this.fromState = fromState;
    }

    public String getFromStateType()
    {
        return fromStateType;
    }

    public String getToState()
    {
        return toState;
    }

    public String getToStateType()
    {
        return toStateType;
    }

    public String getOrchestrationConfigName()
    {
        return orchestrationConfigName;
    }

    public String getAction()
    {
        return action;
    }

    public boolean getUseNateContainer()
    {
        return useNateContainer;
    }

    public String getActionDetails()
    {
        return actionDetails;
    }

    public String getWorkflowStateLookup()
    {
        return workflowStateLookup;
    }

    public String getWorkflowStateTypeLookup()
    {
        return workflowStateTypeLookup;
    }

    public String getConditionalLogicBlock()
    {
        return conditionalLogicBlock;
    }

    public boolean shouldSuppressLogicBlockErrors()
    {
        return suppressLogicBlockErrors;
    }

    public boolean isWorkflowTransitionSecured()
    {
        return workflowTransitionSecured;
    }

    public String getWorkflowType()
    {
        return workflowType;
    }

    public String getPostUpdateLogicBlock() { return postUpdateLogicBlock;}

    public String getWorkflowPostRunLogicBlocksText() { return workflowPostRunLogicBlocksText;}

    public List<WorkflowDetailPostRunLB> getPostUpdateLogicBlocks() { return postUpdateLogicBlocks;}

    public List<WorkflowDetailPostRunLB> getWorkflowCompiledPostRunLogicBlocks() { return workflowCompiledPostRunLogicBlocks; }

    /**
     * Already derived in postDeserialize; it is 1440 when the duration column was empty.
     */
    public int getDurationMinutes()
    {
        return durationMinutes;
    }

    public WorkflowTransitionOrchestrationConfig getOrchestrationConfig()
    {
        return orchestrationConfig;
    }

    public String getEffectiveDateDataItem()
    {
        return effectiveDateDataItem;
    }

    public String getWorkflowDecision()
    {
        return workflowDecision;
    }

    public String getWorkflowDecisionOutput()
    {
        return workflowDecisionOutput;
    }

    public String getNwId() { return nwIdField; }

    /**
     * Falls back to the ON_DATE constant's name when unset, so callers never get null from here.
     */
    public String getEffectiveDateOffset()
    {
        return effectiveDateOffset == null ? EffectiveDateOffset.ON_DATE.name() : effectiveDateOffset;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkflowTransition that = (WorkflowTransition) o;
        // durationMinutes, workflowCompiledPostRunLogicBlocks, orchestrationConfig, fromState and
        // fromStateType take part here, but workflowName, postUpdateLogicBlocks and the text of
        // post-run blocks do not.
        return durationMinutes == that.durationMinutes
            && Objects.equals(fromState, that.fromState)
            && Objects.equals(fromStateType, that.fromStateType)
            && Objects.equals(sequence, that.sequence)
            && Objects.equals(triggerType, that.triggerType)
            && Objects.equals(condition, that.condition)
            && Objects.equals(toState, that.toState)
            && Objects.equals(toStateType, that.toStateType)
            && Objects.equals(action, that.action)
            && Objects.equals(actionDetails, that.actionDetails)
            && Objects.equals(workflowStateLookup, that.workflowStateLookup)
            && Objects.equals(workflowStateTypeLookup, that.workflowStateTypeLookup)
            && Objects.equals(conditionalLogicBlock, that.conditionalLogicBlock)
            && Objects.equals(suppressLogicBlockErrors, that.suppressLogicBlockErrors)
            && Objects.equals(workflowType, that.workflowType)
            && Objects.equals(workflowCompiledPostRunLogicBlocks, that.workflowCompiledPostRunLogicBlocks)
            && Objects.equals(orchestrationConfig, that.orchestrationConfig)
            && Objects.equals(durationMinutes, that.durationMinutes)
            && Objects.equals(effectiveDateDataItem, that.effectiveDateDataItem)
            && Objects.equals(effectiveDateOffset, that.effectiveDateOffset);
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields that equals compares, so equal transitions get equal hashes; a
        // field added to one must be added to the other.
        return Objects
            .hash(sequence, triggerType, fromState, fromStateType, condition, toState, toStateType, action, actionDetails,
                  workflowStateLookup, workflowStateTypeLookup, conditionalLogicBlock,
                  suppressLogicBlockErrors, workflowType, workflowCompiledPostRunLogicBlocks, orchestrationConfig,
                  durationMinutes, effectiveDateDataItem, effectiveDateOffset);
    }

    @Override
    public String toString()
    {
        // Formatting is left to NwDataUtils, which receives the whole object.
        return NwDataUtils.toString(this);
    }

    @Override
    public int compareTo(WorkflowTransition that)
    {
        // Precedence decides only when both sides have an orchestration config. With precedences 3
        // and 1 the result is 2, so this transition sorts after the other.
        if (orchestrationConfig != null
            && that.orchestrationConfig != null)
        {
            return orchestrationConfig.getPrecedence() - that.orchestrationConfig.getPrecedence();
        }

        // Otherwise a transition with an empty conditional logic block sorts before one with a
        // non-empty block (-1). Two with blocks, or two without, compare as 0, and no other field
        // is consulted.
        if (StringUtils.isEmpty(conditionalLogicBlock)
            && StringUtils.isNotEmpty(that.conditionalLogicBlock))
            return -1;
        else if (StringUtils.isNotEmpty(conditionalLogicBlock)
            && StringUtils.isEmpty(that.conditionalLogicBlock))
            return 1;
        else
            return 0;
    }
}
