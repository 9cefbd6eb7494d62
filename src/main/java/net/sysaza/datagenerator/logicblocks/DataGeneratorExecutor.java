/*
 * Reads the input record as a DataGenerator and queues a data generation batch job for it by name
 * through DataGenBatchService. The same input document is then returned unchanged as the output.
 */
package net.sysaza.datagenerator.logicblocks;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.datagenerator.batch.DataGenBatchService;
import net.sysaza.datagenerator.model.DataGenerator;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DataGeneratorExecutor extends LogicBlockBase {

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

    Document driverDoc = logicBlockInput.getInputRecordData();
    DataGenerator dataGenerator = (DataGenerator) NwDataUtils.documentToObject(DataGenerator.class,
        driverDoc);

    // Only the generator's name identifies the job. The two trailing arguments are passed as null.
    DataGenBatchService.getService().queueDataGenBatchJob(getNwContext(), dataGenerator.getName(),
        null, null);
    // The output is the original input document, not a document rebuilt from the mapped object.
    return new LogicBlockOutputDefault.Builder().setOutputRecordData(driverDoc).build();
  }
}
