/*
 * Runs a merge request as a logic block. It reads the nwId string from the input record and passes
 * it, with the block's context, to executeMergeRequest on a new WorkbenchMergeRequestImpl. The
 * returned header, converted to a document, becomes the output record.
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
 * Logic block used to drive bulk merging by executing the merge request identified by the input record's nwId.
 */
public class BulkMergeHandThrown extends LogicBlockBase {

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput in) throws NwException {
    NwContext nwCtx = this.getNwContext();

    WorkbenchMergeRequest workbenchMergeRequest = new WorkbenchMergeRequestImpl();
    WorkbenchMergeRequestHeader mergeRequestHeader = workbenchMergeRequest.executeMergeRequest(nwCtx, in
        .getInputRecordData().getString("nwId"));

    // The header is the only output data; no other fields of the input record are copied into the
    // result.
    return new LogicBlockOutputDefault.Builder()
        .setOutputRecordData(NwDataUtils.objectToDocument(mergeRequestHeader))
        .build();
  }
}
