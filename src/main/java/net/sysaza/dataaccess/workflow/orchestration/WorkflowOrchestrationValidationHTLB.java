/*
 * Logic block that checks an orchestration config record. It rejects a record whose orchestrating
 * and target sides name both the same table and the same data item. It also rejects a record whose
 * precedence falls outside 1 to 5. When both checks pass it returns an empty default output.
 */
package net.sysaza.dataaccess.workflow.orchestration;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.workflow.WorkflowValidationException;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class WorkflowOrchestrationValidationHTLB extends LogicBlockBase {
  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput in) throws NwException {
    WorkflowOrchestrationConfig orchestrationConfig = NwDataUtils.documentToObject(WorkflowOrchestrationConfig.class,
        in.getInputRecordData());

    // Same table with different data items is allowed; only a full match of table and item is
    // rejected.
    if (StringUtils.equals(orchestrationConfig.getOrchestratingTable(), orchestrationConfig.getTargetTable()) &&
        StringUtils.equals(orchestrationConfig.getOrchestratingDataItem(), orchestrationConfig.getTargetDataItem())) {
      throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.ORCH_SAME_TABLE_AND_DATA_ITEM);
    }

    // Inclusive range: 1 and 5 pass, while 0 and 6 throw.
    if (orchestrationConfig.getPrecedence() < 1 || orchestrationConfig.getPrecedence() > 5) {
      throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.ORCH_PRECEDENCE_INVALID);
    }

    return new LogicBlockOutputDefault.Builder().build();
  }
}
