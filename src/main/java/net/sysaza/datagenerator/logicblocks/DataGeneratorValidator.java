/*
 * Validates a data generator record: the input document is mapped onto DataGenerator and checked
 * against the current context, then returned unchanged as output.
 */
package net.sysaza.datagenerator.logicblocks;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.datagenerator.model.DataGenerator;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DataGeneratorValidator extends LogicBlockBase {

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

    Document driverDoc = logicBlockInput.getInputRecordData();
    DataGenerator dataGenerator = (DataGenerator) NwDataUtils.documentToObject(DataGenerator.class,
        driverDoc);
    // Checks the per-row and total repeat limits, and that each named record generator can be
    // fetched with a Main or Header table type. It does not recurse into those generators.
    dataGenerator.validate(getNwContext());
    return new LogicBlockOutputDefault.Builder().setOutputRecordData(driverDoc).build();
  }
}
