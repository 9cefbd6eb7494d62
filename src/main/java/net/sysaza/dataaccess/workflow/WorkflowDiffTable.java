/*
 * Holds one workflow difference record as plain String values, one for each column of the table
 * that the NwDataEnabled annotation names. Each private field is bound to a TEXT column by the key
 * in its NwDataField annotation, and a getter and setter pair exposes it. The fields have no logic
 * between them: setters store the given reference and getters return it unchanged. There is no
 * explicit constructor, so a new instance starts with every field null until its setter is called.
 * Implementing Serializable lets an instance pass through Java serialization with all of these
 * String fields.
 */
package net.sysaza.dataaccess.workflow;

import java.io.Serializable;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Represents a table where all workflow information is consolidated to hold
 * workflow difference record.
 */
@NwDataEnabled(table = "WorkflowDiffTable")
public class WorkflowDiffTable implements Serializable{
    
    /**
     * The key string, not the Java field name, ties each field to its column. For most fields the
     * key is the field name with its first letter capitalised, so renaming a field leaves its
     * mapping alone while editing a key string moves it to another column.
     */
    @NwDataField(key = "ChangeTypeLookupDiff", type = NwDataFieldType.TEXT)
    private String changeTypeLookupDiff;

    @NwDataField(key = "WorkflowSequenceDiff", type = NwDataFieldType.TEXT)
    private String workflowSequenceDiff;

    @NwDataField(key = "WorkflowTypeNameLookupDiff", type = NwDataFieldType.TEXT)
    private String workflowTypeNameLookupDiff;

    @NwDataField(key = "WorkflowTriggerTypeDiff", type = NwDataFieldType.TEXT)
    private String workflowTriggerTypeDiff;

    @NwDataField(key = "WorkflowDurationDiff", type = NwDataFieldType.TEXT)
    private String workflowDurationDiff;

    @NwDataField(key = "WorkflowFromStateDiff", type = NwDataFieldType.TEXT)
    private String workflowFromStateDiff;

    @NwDataField(key = "WorkflowFromStateTypeDiff", type = NwDataFieldType.TEXT)
    private String workflowFromStateTypeDiff;

    @NwDataField(key = "WorkflowOrchestrationConfigDiff", type = NwDataFieldType.TEXT)
    private String workflowOrchestrationConfigDiff;

    @NwDataField(key = "WorkflowConditionDiff", type = NwDataFieldType.TEXT)
    private String workflowConditionDiff;

    @NwDataField(key = "WorkflowDecisionDiff", type = NwDataFieldType.TEXT)
    private String workflowDecisionDiff;

    @NwDataField(key = "WorkflowDecisionOutputDiff", type = NwDataFieldType.TEXT)
    private String workflowDecisionOutputDiff;

    @NwDataField(key = "WorkflowToStateTypeDiff", type = NwDataFieldType.TEXT)
    private String workflowToStateTypeDiff;

    @NwDataField(key = "WorkflowToStateDiff", type = NwDataFieldType.TEXT)
    private String workflowToStateDiff;

    @NwDataField(key = "WorkflowActionTypeDiff", type = NwDataFieldType.TEXT)
    private String workflowActionTypeDiff;

    @NwDataField(key = "WorkflowTransitionSecuredDiff", type = NwDataFieldType.TEXT)
    private String workflowTransitionSecuredDiff;

    @NwDataField(key = "WorkflowPostRunLogicBlocksTextDiff", type = NwDataFieldType.TEXT)
    private String workflowPostRunLogicBlocksTextDiff;

    @NwDataField(key = "LogicBlockLookupDiff", type = NwDataFieldType.TEXT)
    private String logicBlockLookupDiff;

    @NwDataField(key = "WorkflowCompiledPostRunLogicBlocksDiff", type = NwDataFieldType.TEXT)
    private String workflowCompiledPostRunLogicBlocksDiff;

    @NwDataField(key = "WorkflowActionDetailsDiff", type = NwDataFieldType.TEXT)
    private String workflowActionDetailsDiff;

    /**
     * This field's key is DateToPostDiff, so the value behind getEffectiveDate and
     * setEffectiveDate is the one stored under DateToPostDiff. Changing either the field name or
     * the key to make them match changes what callers of these accessors read and write.
     */
    @NwDataField(key = "DateToPostDiff", type = NwDataFieldType.TEXT)
    private String effectiveDate;

    /**
     * Unlike the field above, this one follows the usual pattern: field effectiveDateOffsetDiff
     * maps to key EffectiveDateOffsetDiff.
     */
    @NwDataField(key = "EffectiveDateOffsetDiff", type = NwDataFieldType.TEXT)
    private String effectiveDateOffsetDiff;

    /**
     * Here the key carries a Workflow prefix and a Diff suffix that the field name lacks. The
     * accessors getSuppressLogicBlockErrors and setSuppressLogicBlockErrors therefore read and
     * write the WorkflowSuppressLogicBlockErrorsDiff value.
     */
    @NwDataField(key = "WorkflowSuppressLogicBlockErrorsDiff", type = NwDataFieldType.TEXT)
    private String suppressLogicBlockErrors;
    
    @NwDataField(key = "WorkflowNameDiff", type = NwDataFieldType.TEXT)
    private String workflowNameDiff;

    /**
     * Returns the value held under the DateToPostDiff key. It is null if setEffectiveDate was
     * never called.
     */
    public String getEffectiveDate() {
        return effectiveDate;
    }

    /**
     * Stores the string as given, with no parsing or format check, so any text, empty or null, is
     * kept as the DateToPostDiff value.
     */
    public void setEffectiveDate(String effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    /**
     * Returns the WorkflowSuppressLogicBlockErrorsDiff value as a String rather than a boolean.
     * Callers must interpret the text themselves.
     */
    public String getSuppressLogicBlockErrors() {
        return suppressLogicBlockErrors;
    }

    /**
     * Accepts any string, including null, with no validation; the value is stored under the
     * WorkflowSuppressLogicBlockErrorsDiff key.
     */
    public void setSuppressLogicBlockErrors(String suppressLogicBlockErrors) {
        this.suppressLogicBlockErrors = suppressLogicBlockErrors;
    }

    /**
     * Every getter from here down returns its field's current reference directly, with no
     * defaulting. A field that was never set yields null, not an empty string.
     */
    public String getChangeTypeLookupDiff() {
        return changeTypeLookupDiff;
    }

    public String getWorkflowSequenceDiff() {
        return workflowSequenceDiff;
    }

    public String getWorkflowTypeNameLookupDiff() {
        return workflowTypeNameLookupDiff;
    }

    public String getWorkflowTriggerTypeDiff() {
        return workflowTriggerTypeDiff;
    }

    public String getWorkflowDurationDiff() {
        return workflowDurationDiff;
    }

    public String getWorkflowFromStateDiff() {
        return workflowFromStateDiff;
    }

    public String getWorkflowFromStateTypeDiff() {
        return workflowFromStateTypeDiff;
    }

    public String getWorkflowOrchestrationConfigDiff() {
        return workflowOrchestrationConfigDiff;
    }

    public String getWorkflowConditionDiff() {
        return workflowConditionDiff;
    }

    public String getWorkflowDecisionDiff() {
        return workflowDecisionDiff;
    }

    public String getWorkflowDecisionOutputDiff() {
        return workflowDecisionOutputDiff;
    }

    public String getWorkflowToStateTypeDiff() {
        return workflowToStateTypeDiff;
    }

    public String getWorkflowToStateDiff() {
        return workflowToStateDiff;
    }

    public String getWorkflowActionTypeDiff() {
        return workflowActionTypeDiff;
    }

    public String getWorkflowTransitionSecuredDiff() {
        return workflowTransitionSecuredDiff;
    }

    public String getWorkflowPostRunLogicBlocksTextDiff() {
        return workflowPostRunLogicBlocksTextDiff;
    }

    public String getLogicBlockLookupDiff() {
        return logicBlockLookupDiff;
    }

    public String getWorkflowCompiledPostRunLogicBlocksDiff() {
        return workflowCompiledPostRunLogicBlocksDiff;
    }

    public String getWorkflowActionDetailsDiff() {
        return workflowActionDetailsDiff;
    }

    public String getWorkflowNameDiff() {
        return workflowNameDiff;
    }

    /**
     * Every setter from here down assigns the argument as is: no trimming, no null check, no
     * length limit. A later call for the same field replaces the earlier value.
     */
    public void setChangeTypeLookupDiff(String changeTypeLookupDiff) {
        this.changeTypeLookupDiff = changeTypeLookupDiff;
    }

    public void setWorkflowSequenceDiff(String workflowSequenceDiff) {
        this.workflowSequenceDiff = workflowSequenceDiff;
    }

    public void setWorkflowTypeNameLookupDiff(String workflowTypeNameLookupDiff) {
        this.workflowTypeNameLookupDiff = workflowTypeNameLookupDiff;
    }

    public void setWorkflowTriggerTypeDiff(String workflowTriggerTypeDiff) {
        this.workflowTriggerTypeDiff = workflowTriggerTypeDiff;
    }

    public void setWorkflowDurationDiff(String workflowDurationDiff) {
        this.workflowDurationDiff = workflowDurationDiff;
    }

    public void setWorkflowFromStateDiff(String workflowFromStateDiff) {
        this.workflowFromStateDiff = workflowFromStateDiff;
    }

    public void setWorkflowFromStateTypeDiff(String workflowFromStateTypeDiff) {
        this.workflowFromStateTypeDiff = workflowFromStateTypeDiff;
    }

    public void setWorkflowOrchestrationConfigDiff(String workflowOrchestrationConfigDiff) {
        this.workflowOrchestrationConfigDiff = workflowOrchestrationConfigDiff;
    }

    public void setWorkflowConditionDiff(String workflowConditionDiff) {
        this.workflowConditionDiff = workflowConditionDiff;
    }

    public void setWorkflowDecisionDiff(String workflowDecisionDiff) {
        this.workflowDecisionDiff = workflowDecisionDiff;
    }

    public void setWorkflowDecisionOutputDiff(String workflowDecisionOutputDiff) {
        this.workflowDecisionOutputDiff = workflowDecisionOutputDiff;
    }

    public void setWorkflowToStateTypeDiff(String workflowToStateTypeDiff) {
        this.workflowToStateTypeDiff = workflowToStateTypeDiff;
    }

    public void setWorkflowToStateDiff(String workflowToStateDiff) {
        this.workflowToStateDiff = workflowToStateDiff;
    }

    public void setWorkflowActionTypeDiff(String workflowActionTypeDiff) {
        this.workflowActionTypeDiff = workflowActionTypeDiff;
    }

    public void setWorkflowTransitionSecuredDiff(String workflowTransitionSecuredDiff) {
        this.workflowTransitionSecuredDiff = workflowTransitionSecuredDiff;
    }

    public void setWorkflowPostRunLogicBlocksTextDiff(String workflowPostRunLogicBlocksTextDiff) {
        this.workflowPostRunLogicBlocksTextDiff = workflowPostRunLogicBlocksTextDiff;
    }

    public void setLogicBlockLookupDiff(String logicBlockLookupDiff) {
        this.logicBlockLookupDiff = logicBlockLookupDiff;
    }

    public void setWorkflowCompiledPostRunLogicBlocksDiff(String workflowCompiledPostRunLogicBlocksDiff) {
        this.workflowCompiledPostRunLogicBlocksDiff = workflowCompiledPostRunLogicBlocksDiff;
    }

    public void setWorkflowActionDetailsDiff(String workflowActionDetailsDiff) {
        this.workflowActionDetailsDiff = workflowActionDetailsDiff;
    }

    /**
     * The workflow name difference is kept in the WorkflowNameDiff column, and this setter is its
     * only writer in this class.
     */
    public void setWorkflowNameDiff(String workflowNameDiff) {
        this.workflowNameDiff = workflowNameDiff;
    }
    
    
}
