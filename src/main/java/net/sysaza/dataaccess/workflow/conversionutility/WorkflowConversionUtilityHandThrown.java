/*
 * Runs a workflow conversion as a logic block. The input record must carry the nwId of the
 * migration record, since the utility's constructor loads the migration from it. The summary from
 * getResults() is added to that same input document under "AsyncResults", and the document is
 * returned as the output.
 */
package net.sysaza.dataaccess.workflow.conversionutility;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class WorkflowConversionUtilityHandThrown extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput) throws NwException {
        NwContext nwCtx =  getNwContext();
        Document inDoc = logicBlockInput.getInputRecordData();
        WorkflowConversionUtility workflowConversion = new WorkflowConversionUtility(nwCtx, inDoc);
        workflowConversion.execute();
        inDoc.put("AsyncResults", workflowConversion.getResults());

        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(inDoc)
                .build();
    }
}
