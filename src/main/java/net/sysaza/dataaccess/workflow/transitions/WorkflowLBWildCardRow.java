package net.sysaza.dataaccess.workflow.transitions;

import java.io.Serializable;

import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.apache.commons.lang3.StringUtils;

/**
 * Describes one wildcard rule from a workflow definition: a logic block and sequence to apply to
 * every transition whose from/to state and state type match the row's non-empty filters.
 */
@NwDataEnabled
public class WorkflowLBWildCardRow implements Serializable {
  @NwDataField(key = "LogicBlockSequence", type = NwDataFieldType.NUMBER)
  private int sequence;
  @NwDataField(key = "WorkflowFromState", type = NwDataFieldType.TEXT)
  private String fromState;
  @NwDataField(key = "WorkflowFromStateType", type = NwDataFieldType.TEXT)
  private String fromStateType;
  @NwDataField(key = "WorkflowToState", type = NwDataFieldType.TEXT)
  private String toState;
  @NwDataField(key = "WorkflowToStateType", type = NwDataFieldType.TEXT)
  private String toStateType;
  @NwDataField(key = "WorkflowLogicBlock", type = NwDataFieldType.TEXT)
  private String logicBlock;

  public int getSequence() {
    return sequence;
  }

  public String getFromState() {
    return fromState;
  }

  public String getFromStateType() {
    return fromStateType;
  }

  public String getToState() {
    return toState;
  }

  public String getToStateType() {
    return toStateType;
  }

  public String getLogicBlock() {
    return logicBlock;
  }

  // Validated values should return true if the given transition matches this row
  // if it doesn't matching should fail and immediately return false
  public boolean isValidWildcard(WorkflowTransition transition) {
    // A filter that is null or empty is skipped and so matches anything; a non-empty filter must
    // equal the transition's value exactly, case included, and the first mismatch returns false.
    // For example, a row with only fromState "Open" set matches every transition out of "Open",
    // whatever its target state or types.
    if (StringUtils.isNotEmpty(fromState)) {
      if (!fromState.equals(transition.getFromState())) {
        return false;
      }
    }

    if (StringUtils.isNotEmpty(fromStateType)) {
      if (!fromStateType.equals(transition.getFromStateType())) {
        return false;
      }
    }

    if (StringUtils.isNotEmpty(toState)) {
      if (!toState.equals(transition.getToState())) {
        return false;
      }
    }

    // The last check returns its result directly; StringUtils.equals gives false when the
    // transition's to-state type is null, just as the earlier equals calls do.
    if (StringUtils.isNotEmpty(toStateType)) {
      return StringUtils.equals(toStateType, transition.getToStateType());
    }

    return true;
  }
}
