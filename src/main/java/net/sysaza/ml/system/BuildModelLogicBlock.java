/*
 * Reads the model definition name from the incoming record's MLModelDefName field and queues a
 * train-model batch job for it through the shared batch service. It then returns the record as it
 * came in.
 */
package net.sysaza.ml.system;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.ml.batch.TrainModelBatchService;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Logic block to initialize Model Builder batch job
 */
public class BuildModelLogicBlock extends LogicBlockBase
{
	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput in) throws NwException
	{
		Document doc = in.getInputRecordData();
		String modelDefName = doc.getString("MLModelDefName");
		// The third argument is true here, while TrainModelLogicBlock makes the same call with
		// false; the last two arguments are null in both.
		TrainModelBatchService.getService().queueTrainModelBatchJob(getNwContext(), modelDefName, true, null, null);
		return new LogicBlockOutputDefault.Builder().setOutputRecordData(doc).build();
	}
}
