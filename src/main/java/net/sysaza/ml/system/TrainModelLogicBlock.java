/*
 * Reads the model definition name from the record's MLModelDefName field and queues a train-model
 * batch job with the third argument set to false, returning the input record unchanged.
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
 * Logic block to run Model Trainer batch job
 */
public class TrainModelLogicBlock extends LogicBlockBase
{
	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput in) throws NwException
	{
		Document doc = in.getInputRecordData();
        String modelDefName = doc.getString("MLModelDefName");
        // This is the same call as in BuildModelLogicBlock apart from the third argument, which is
        // false here and true there.
        TrainModelBatchService.getService().queueTrainModelBatchJob(getNwContext(), modelDefName, false, null, null);
        // The output is not marked altered, since the record passes through as read.
        return new LogicBlockOutputDefault.Builder().setOutputRecordData(doc).build();
	}
}
