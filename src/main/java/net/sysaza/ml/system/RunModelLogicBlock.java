/*
 * Runs a named model against one record. The input record carries the model definition name and a
 * record id, and an MLEngine built for that definition produces a string result. The block stores
 * that result back into the same input record under MLModelOutput.
 */
package net.sysaza.ml.system;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.ml.MLEngine;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Logic Block to run model on a record.
 */
public class RunModelLogicBlock extends LogicBlockBase
{
    /**
     * The caller must put the definition name and record id in the input record under these two
     * keys; the output key is written by this block.
     */
    public static final String MODEL_DEF_KEY = "MLModelDefName";
    public static final String RECORD_ID_KEY = "MLRecordId";
    public static final String OUTPUT_VALUE_KEY = "MLModelOutput";
	
	@SuppressWarnings("nls")
	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput in) throws NwException
	{
		NwContext nwCtx = getNwContext();

		// Run the model. and update the record by storing the output
		Document doc = in.getInputRecordData();
        String modelDefName = doc.getString(MODEL_DEF_KEY);
        String recordId = doc.getString(RECORD_ID_KEY);
        MLEngine engine = new MLEngine(nwCtx, modelDefName);

        // The definition name goes to both the engine constructor and run, and the model works on
        // the record named by recordId rather than on the input record itself.
        String result = engine.run(recordId, modelDefName);
        doc.put(OUTPUT_VALUE_KEY, result);
		
		// Marked altered because the output field was added to the record.
		return new LogicBlockOutputDefault.Builder().setOutputRecordAltered(true).setOutputRecordData(doc).build();
	}
}
