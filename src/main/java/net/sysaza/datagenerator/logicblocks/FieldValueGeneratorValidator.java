/*
 * Validates a field value generator record by mapping the input document onto FieldValueGenerator
 * and checking it against the current context. The input is passed through as output.
 */
package net.sysaza.datagenerator.logicblocks;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.datagenerator.model.FieldValueGenerator;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class FieldValueGeneratorValidator extends LogicBlockBase {

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    Document driverDoc = logicBlockInput.getInputRecordData();
    FieldValueGenerator fieldValueGenerator = (FieldValueGenerator) NwDataUtils.documentToObject(
        FieldValueGenerator.class, driverDoc);
    // A failing check throws out of execute, so a record only continues with its unchanged
    // document when validation succeeds.
    fieldValueGenerator.validate(getNwContext());
    return new LogicBlockOutputDefault.Builder().setOutputRecordData(driverDoc).build();
  }

}
