package net.sysaza.dataaccess.workflow.transitions;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;

/**
 * Reads the wildcard rows list from a workflow definition document and appends a post-run entry
 * for each row that matches a given transition.
 */
@NwDataEnabled
public class WorkflowLBWildcardRows extends NwGenericObject {

  @NwDataField(key = "WorkflowWildcardedPostRunLogicBlocks", type = NwDataFieldType.OBJECT)
  private List<WorkflowLBWildCardRow> workflowRows;

  /**
   * Runs after deserialization and orders rows by ascending sequence, so additions follow sequence
   * order; rows with equal sequence keep document order because List.sort is stable.
   */
  @NwDataPostDeserialization
  private void postDeserialize() {
    if (workflowRows != null) {
      workflowRows.sort(Comparator.comparingInt(WorkflowLBWildCardRow::getSequence));
    }
  }

  public List<WorkflowLBWildCardRow> getWorkflowRows() {
    return workflowRows;
  }

  public void addWildCardPostRunLBs(WorkflowTransition transition, Collection<WorkflowDetailPostRunLB> compiledPostRunLB) {
    // Appends to the caller's collection without removing or deduplicating entries already in it.
    for ( WorkflowLBWildCardRow wildcard : workflowRows ) {
      if (wildcard.isValidWildcard(transition)) {
        compiledPostRunLB.add(new WorkflowDetailPostRunLB(wildcard.getSequence(), wildcard.getLogicBlock()));
      }
    }
  }
}
