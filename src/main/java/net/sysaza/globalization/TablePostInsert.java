package net.sysaza.globalization;

import java.util.List;
import java.util.Objects;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.RuleTriggers;
import net.sysaza.dataaccess.logicblocks.LogicBlockSystemLibraryCall;
import net.sysaza.dataaccess.objectlifecycle.MetadataUtils;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Runs the post-insert rule triggers defined for the TableSchemas schema on a document, then
 * queues that document for object-lifecycle indexing.
 */
public class TablePostInsert {
    private static final String TSDDL = "TSDDL";

    private TablePostInsert() {
    }

    public static void executeTableTriggers(NwContext executingContext, Document documentToExecuteOn) throws NwException {
        BdmProcessor tableSchema = BdmProcessor.createBdmProcessor(executingContext, "TableSchemas");
        // As for any table, TableSchemas without post-insert triggers has a null list.
        for (RuleTriggers triggerToExecute : Objects.requireNonNullElse(tableSchema.getPostInsertTriggers(), List.<RuleTriggers>of())) {
            var logicBlockName = triggerToExecute.getRuleName();

            // TSDDL runs twice: once synchronously as a library function and once queued as an
            // async logic block on the same document. Every other trigger runs only the
            // synchronous call.
            if (StringUtils.equals(logicBlockName, TSDDL)) {
                // Run the library function and also queue the logic block asynchronously
                LogicBlockSystemLibraryCall.callDocumentLibraryFunction(logicBlockName,
                        executingContext, documentToExecuteOn);
                var asyncService = LogicBlockService.getService();
                var lbsOptions = new LogicBlockServiceOptions(logicBlockName);
                var inputToExecute = new LogicBlockInputDefault.Builder()
                        .setInputRecordData(documentToExecuteOn)
                        .setInputRecordSchemaName("TableSchemas")
                        .build();

                asyncService.queueAsync(executingContext, inputToExecute, lbsOptions);
            } else {
                LogicBlockSystemLibraryCall.callDocumentLibraryFunction(logicBlockName,
                        executingContext, documentToExecuteOn);
            }

        }
        // Indexing is queued only after all triggers have finished; if any trigger throws, it is
        // not queued.
        MetadataUtils.queueIndexObjectLifecycle(executingContext, "TableSchemas", documentToExecuteOn);
    }
}
