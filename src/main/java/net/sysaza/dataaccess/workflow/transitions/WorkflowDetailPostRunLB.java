/*
 * Holds one post-run logic block entry, a block name paired with its sequence number, mapped from
 * the LogicBlockSequence and WorkflowLogicBlock fields. Entries order by sequence alone, while
 * equality and hashing use both sequence and name, so two different blocks at the same sequence
 * sort as ties yet stay unequal.
 */
package net.sysaza.dataaccess.workflow.transitions;

import java.util.Objects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * This class is only used during the compilation of the LogicBlocks for post Run transitions
 * from a deserialized WorkflowDefinition record.
 */
@NwDataEnabled
public class WorkflowDetailPostRunLB implements Comparable<WorkflowDetailPostRunLB> {

  @NwDataField(key = "LogicBlockSequence", type = NwDataFieldType.NUMBER)
  private int sequence;

  @NwDataField(key = "WorkflowLogicBlock", type = NwDataFieldType.TEXT)
  private String logicBlock;

  /**
   * Not a mapped field; compareTo sets it on the receiving entry whenever the other entry has the
   * same sequence, and nothing here clears it.
   */
  private boolean isDuplicateSeq;

  public WorkflowDetailPostRunLB() {
    // Required for deserialization
  }

  public WorkflowDetailPostRunLB(int sequence, String logicBlock) {
    this.sequence = sequence;
    this.logicBlock = logicBlock;
  }

  public int getSequence() {
    return sequence;
  }

  public String getLogicBlock() {
    return logicBlock;
  }

  public boolean getIsDuplicateSeq() {
    return isDuplicateSeq;
  }

  /**
   * Ties return zero, so a stable sort such as List.sort keeps them in insertion order, e.g.
   * entries 5:A then 5:B stay A before B.
   */
  @Override
  public int compareTo(WorkflowDetailPostRunLB o) {
    int comparison = Integer.compare(getSequence(), o.getSequence());
    if (comparison == 0) {
      isDuplicateSeq = true;
    }
    return comparison;
  }

  @Override
  public boolean equals(Object obj) {

    if (obj == this) {
      return true;
    }

    if (obj == null|| obj.getClass() != getClass()) {
      return false;
    }

    WorkflowDetailPostRunLB lb = (WorkflowDetailPostRunLB) obj;

    return lb.getSequence() == getSequence() && lb.getLogicBlock().equals(getLogicBlock());
  }

  @Override
  public int hashCode() {
    return Objects.hash(sequence, logicBlock);
  }

  @Override
  public String toString() {
    return sequence + ": " + logicBlock;
  }
}
