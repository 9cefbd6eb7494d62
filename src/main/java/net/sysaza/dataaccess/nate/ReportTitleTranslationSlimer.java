/*
 * Runs as a logic block: execute takes the input record, passes it through
 * transformTranslatableText and returns the result as the output record. transformTranslatableText
 * calls the globalization transform with the context, the field name ReportTitle and an empty set,
 * then returns the document it was given, so the output record is the same object as the input.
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

/**
 * Transforms the translatable text of the "ReportTitle" field and returns the input record unchanged.
 */
public class ReportTitleTranslationSlimer extends LogicBlockBase {

  @Override public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    Document driverDoc = logicBlockInput.getInputRecordData();
    return new LogicBlockOutputDefault.Builder().setOutputRecordData(transformTranslatableText(getNwContext(),driverDoc)).build(); // done synchronously.
  }

  public static Document transformTranslatableText(NwContext nwCtx, Document inDoc)
      throws NwException {

    GlobalizationDataItemTransformUtils.transformTranslatableText(nwCtx, "ReportTitle", Set.of());
    return inDoc;
  }
}
