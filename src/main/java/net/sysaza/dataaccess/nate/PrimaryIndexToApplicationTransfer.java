/*
 * Runs as a logic block that calls PrimaryIndexTransferUtils.transferSort for the current context
 * and returns the input record data unchanged as its output record data.
 */
package net.sysaza.dataaccess.nate;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class PrimaryIndexToApplicationTransfer extends LogicBlockBase {
  @Override
  public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput) throws NwException {
    final Document driverDoc = logicBlockInput.getInputRecordData();

    return new LogicBlockOutputDefault.Builder().setOutputRecordData(transferSort(getNwContext(), driverDoc)).build();
  }

  /**
   * Being static, it can be called without a block instance. The document is passed through
   * untouched, so the block's output equals its input.
   */
  public static Document transferSort(final NwContext nwCtx, final Document inDoc) throws NwException {
    PrimaryIndexTransferUtils.transferSort(nwCtx);
    return inDoc;
  }

}
