/*
 * Logic block that returns its input record data through transformTranslatableText. That method
 * calls the globalization transform helper for three text fields of one table.
 */
package net.sysaza.dataaccess.nate;

import java.util.Set;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class TestTableDataItemSlimer extends LogicBlockBase {

	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
		Document driverDoc = logicBlockInput.getInputRecordData();
		
		return new LogicBlockOutputDefault.Builder()
				.setOutputRecordData(transformTranslatableText(this.getNwContext(), driverDoc))
				.build();
	}

	/**
	 * Each helper call gets only the context, a field name and the table set, never inDoc. Any
	 * effect goes through the context, and the same inDoc object is returned unchanged.
	 */
	public static Document transformTranslatableText(NwContext nwCtx, Document inDoc) throws NwException {
		GlobalizationDataItemTransformUtils.transformTranslatableText(nwCtx, "nsTSNTestGlobalizationSlimerText", Set.of("nsTSNTestGlobalizationSlimerTable"));
		GlobalizationDataItemTransformUtils.transformTranslatableText(nwCtx, "nsTSNTestGlobalizationSlimerTextArea", Set.of("nsTSNTestGlobalizationSlimerTable"));
		GlobalizationDataItemTransformUtils.transformTranslatableText(nwCtx, "nsTSNTestGlobalizationSlimerTextEditor", Set.of("nsTSNTestGlobalizationSlimerTable"));
		return inDoc;
	}
}
