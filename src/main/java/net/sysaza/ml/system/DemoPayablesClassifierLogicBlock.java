/*
 * Classifies the incoming record with the model whose definition has the same name as the record's
 * schema. It writes the model's string result into that definition's class attribute field and
 * returns the record marked as altered.
 */
package net.sysaza.ml.system;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.ml.meta.ModelDefinition;
import net.sysaza.ml.models.Model;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DemoPayablesClassifierLogicBlock extends LogicBlockBase
{
	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput in) throws NwException
	{
		NwContext nwCtx = getNwContext();
		Document doc = in.getInputRecordData();

		// The definition is looked up by the input record's schema name, so each classified schema
		// needs a model definition with exactly that name.
		ModelDefinition modelDefinition = ModelDefinition.load(nwCtx, in.getInputRecordSchemaName());
		String classAttribute = modelDefinition.getClassAttribute().getField();

		try
		{
			Model model = Model.from(nwCtx, modelDefinition);
			String classification = model.runModel(doc);
			// Document.put replaces any value already in the class attribute field.
			doc.put(classAttribute, classification);
		}
		catch(Exception e)
		{
			// Any failure while building or running the model, checked or unchecked, becomes one
			// generic NwException with the original as cause; loading the definition above is not
			// wrapped.
			throw new NwException("Artificial intelligence transaction failed.", e);
		}

		return new LogicBlockOutputDefault.Builder().setOutputRecordAltered(true).setOutputRecordData(doc).build();
	}

}
