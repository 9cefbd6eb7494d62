/*
 * Checks a subtable detail configuration record by mapping the input document onto
 * DataGeneratorSubtableDetailConfig and validating it against the current context. The input
 * document is passed through unchanged as the output.
 */
package net.sysaza.datagenerator.logicblocks;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.datagenerator.model.DataGeneratorSubtableDetailConfig;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DataGeneratorSubtableDetailConfigValidator extends LogicBlockBase {

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

    Document driverDoc = logicBlockInput.getInputRecordData();
    DataGeneratorSubtableDetailConfig subtableDetailConfig = (DataGeneratorSubtableDetailConfig) NwDataUtils.documentToObject(
        DataGeneratorSubtableDetailConfig.class, driverDoc);
    // A validation failure propagates as an exception, so no output is built or returned in that
    // case.
    subtableDetailConfig.validate(getNwContext());
    // The input document is reused as output, so validation never alters the record.
    return new LogicBlockOutputDefault.Builder().setOutputRecordData(driverDoc).build();
  }
}
