/*
 * Holds an orchestration config as applied to one workflow transition. The profile's tables, data
 * items, precedence and status subtable are copied, and the transition's workflow name, type and
 * from-state are added. All eleven fields are final. Instances sort by precedence alone, while
 * equality and hashing use every field.
 */
package net.sysaza.dataaccess.workflow.orchestration;

import java.util.List;
import java.util.Objects;

public class WorkflowTransitionOrchestrationConfig implements Comparable<WorkflowTransitionOrchestrationConfig> {
  private final String profileName;
  private final int precedence;
  private final String orchestratingTable;
  private final String orchestratedTable;
  private final String orchestratingDataItem;
  private final String orchestratedDataItem;
  private final String fromState;
  private final String fromStateType;
  private final String workflowType;
  private final String workflowName;

  /**
   * The list reference is taken from the profile as is, so equality depends on that list's own
   * equals.
   */
  private final List<WorkflowOrchestrationConfigStatusSubtableRecord> orchestratingStatusSubtable;

  /**
   * The profile's target table and target data item become the orchestrated table and orchestrated
   * data item.
   */
  public WorkflowTransitionOrchestrationConfig(WorkflowOrchestrationConfig config, String inWorkflowType,
      String inFromState,
      String inFromStateType, String inWorkflowName) {
    this.profileName = config.getName();
    this.precedence = config.getPrecedence();
    this.orchestratingTable = config.getOrchestratingTable();
    this.orchestratedTable = config.getTargetTable();
    this.orchestratingDataItem = config.getOrchestratingDataItem();
    this.orchestratedDataItem = config.getTargetDataItem();
    this.workflowType = inWorkflowType;
    this.fromState = inFromState;
    this.fromStateType = inFromStateType;
    this.workflowName = inWorkflowName;
    this.orchestratingStatusSubtable = config.getOrchestratingStatusSubtable();
  }

  /**
   * Null marks a config that applies to any workflow type; getOrchestrationTransition then
   * searches only untyped transitions.
   */
  public String getWorkflowType() {
    return workflowType;
  }

  public String getFromState() {
    return fromState;
  }

  public String getFromStateType() {
    return fromStateType;
  }

  public String getWorkflowName() {
    return workflowName;
  }

  public String getProfileName() {
    return this.profileName;
  }

  public int getPrecedence() {
    return this.precedence;
  }

  public String getOrchestratingTable() {
    return this.orchestratingTable;
  }

  public String getOrchestratedTable() {
    return this.orchestratedTable;
  }

  public List<WorkflowOrchestrationConfigStatusSubtableRecord> getOrchestratingStatusSubtable() {
    return this.orchestratingStatusSubtable;
  }

  public String getOrchestratingDataItem() {
    return this.orchestratingDataItem;
  }

  public String getOrchestratedDataItem() {
    return this.orchestratedDataItem;
  }

  /**
   * Lower precedence sorts first, so 2 against 5 gives -3 and 2 comes first. Configs that differ
   * only in other fields compare as 0.
   */
  @Override
  public int compareTo(WorkflowTransitionOrchestrationConfig c) {
    return this.getPrecedence() - c.getPrecedence();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    WorkflowTransitionOrchestrationConfig that = (WorkflowTransitionOrchestrationConfig) o;
    return Objects.equals(profileName, that.profileName) &&
        Objects.equals(precedence, that.precedence) &&
        Objects.equals(orchestratingTable, that.orchestratingTable) &&
        Objects.equals(orchestratedTable, that.orchestratedTable) &&
        Objects.equals(orchestratingStatusSubtable, that.orchestratingStatusSubtable) &&
        Objects.equals(orchestratingDataItem, that.orchestratingDataItem) &&
        Objects.equals(orchestratedDataItem, that.orchestratedDataItem) &&
        Objects.equals(fromState, that.fromState) &&
        Objects.equals(fromStateType, that.fromStateType) &&
        Objects.equals(workflowType, that.workflowType) &&
        Objects.equals(workflowName, that.workflowName);
  }

  @Override
  public int hashCode() {
    // Uses exactly the fields equals compares, so equal objects get equal hashes.
    return Objects.hash(profileName, precedence, orchestratingTable, orchestratedTable, orchestratingStatusSubtable,
        orchestratingDataItem, orchestratedDataItem, fromState, fromStateType, workflowType, workflowName);
  }
}
