/*
 * Validates a record generator record by mapping the input document onto RecordGenerator and
 * checking it against the current context, returning the input document unchanged.
 */
package net.sysaza.datagenerator.logicblocks;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.datagenerator.model.RecordGenerator;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class RecordGeneratorValidator extends LogicBlockBase {

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    
    Document driverDoc = logicBlockInput.getInputRecordData();
    RecordGenerator recordGenerator = (RecordGenerator) NwDataUtils.documentToObject(
        RecordGenerator.class, driverDoc);
    // Any validation failure throws here, so the output below is only built for a valid record.
    recordGenerator.validate(getNwContext());

    return new LogicBlockOutputDefault.Builder().setOutputRecordData(driverDoc).build();
  }
}
