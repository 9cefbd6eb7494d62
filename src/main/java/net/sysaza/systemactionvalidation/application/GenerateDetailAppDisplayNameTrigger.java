/*
 * A logic block that adds missing display names to the incoming record's detail applications,
 * passing the current context's namespace so it is stripped first. The same document is returned,
 * modified in place.
 */
package net.sysaza.systemactionvalidation.application;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class GenerateDetailAppDisplayNameTrigger extends LogicBlockBase {

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    Document applicationDoc = logicBlockInput.getInputRecordData();
    new GenerateDetailAppDisplayName().setNameSpace(this.getNwContext().getNameSpace())
            .processAppDetails(applicationDoc);
    // The processed flag is ignored, so the record is returned whether or not any name was added.
    return new LogicBlockOutputDefault.Builder().setOutputRecordData(applicationDoc)
            .build();
  }

}
