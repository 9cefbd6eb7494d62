/*
 * Runs as a logic block that calls CurrencyBigDecSlimerUtils.executeTransformForSingleTable for
 * the GeneralLedgerDetail table. It passes the input record data back out as the output record
 * data. execute supplies the block's own context to executeTransform, which can also be called
 * directly with another context.
 */
package net.sysaza.dataaccess.dataconversions;

import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class GLDetailCurrencyBigDec20212DataTransform extends LogicBlockBase {

  private static final String ERROR_STRING = "Error executing Data Transform: GLDetailCurrencyBigDec20212DataTransform.";

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) {
    final Document driverDoc = logicBlockInput.getInputRecordData();
    return new LogicBlockOutputDefault.Builder().setOutputRecordData(executeTransform(getNwContext(), driverDoc)).build();
  }

  /**
   * An NwException is not rethrown. It is logged as a warning and recorded on the active data
   * transform as an error-severity message translated with the default locale, so the block still
   * returns normally.
   */
  public Document executeTransform(@NonNull NwContext nwCtx, Document driverDoc) {
    try {
      CurrencyBigDecSlimerUtils.executeTransformForSingleTable(nwCtx, "GeneralLedgerDetail");
    } catch (NwException ex) {
      NwServerLogger.warning(() -> ERROR_STRING, ex);
      DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
      message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
      message.setDescription(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
      message.insertToActiveTransform(nwCtx);
    }
    // The driver document is returned as received, whether or not the transform succeeded.
    return driverDoc;
  }
}
