/*
 * Validates a merge request as a logic block, in the same way as the bulk merge block. The input
 * record's nwId goes to validateMergeRequest on a new WorkbenchMergeRequestImpl. The returned
 * header, converted to a document, becomes the output record.
 */
package net.sysaza.dataaccess.objectlifecycle;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Logic block used to drive bulk merge validation of the merge request identified by the input record's nwId.
 */
public class BulkMergeValidationHandThrown extends LogicBlockBase {

  @Override
  public @NonNull LogicBlockOutput execute(final LogicBlockInput in) throws NwException {
    final NwContext nwCtx = this.getNwContext();

    // A new implementation instance is made on each call, so this block keeps no merge-request
    // object between executions.
    WorkbenchMergeRequest workbenchMergeRequest = new WorkbenchMergeRequestImpl();
    WorkbenchMergeRequestHeader mergeRequestHeader = workbenchMergeRequest.validateMergeRequest(nwCtx, in
        .getInputRecordData().getString("nwId"));

    return new LogicBlockOutputDefault.Builder()
        .setOutputRecordData(NwDataUtils.objectToDocument(mergeRequestHeader))
        .build();
  }
}
