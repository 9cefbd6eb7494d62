/*
 * Runs the side effects that follow an update or a deletion of a logic block record. The record is
 * passed as input data of schema LogicBlocks to named logic blocks run through LogicBlockService.
 * The update path records asset usage and then runs UpdateLogicBlockExtension. The delete path
 * runs LogicBlockDeleteTrigger, removes the block's versions and status records, and finishes with
 * CleanUpLogicBlockExtension. Steps run in sequence, and any NwException stops the ones after it.
 */
package net.sysaza.dataaccess.logicblocks;

import net.sysaza.dataaccess.logicblocks.assetusage.PopulateAssetUsageHandThrown;
import net.sysaza.dataaccess.logicblocks.datamanagement.LogicBlocksPreDeleteCleanUpLogicBlocksStatus;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.logicblocks.versioning.LogicBlockDeleteVersions;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public final class LogicBlockObjectLifecycle {

  private LogicBlockObjectLifecycle() {

  }

  public static void logicBlockUpdateTriggers(NwDbConnection conn, NwContext nwCtx, Document doc)
      throws NwException {

    // The asset usage block is built through LogicBlockBuilder with the caller's context and is
    // called directly on the given connection before the extension update runs.
    final PopulateAssetUsageHandThrown handThrownLB
        = (PopulateAssetUsageHandThrown) new LogicBlockBase.LogicBlockBuilder(PopulateAssetUsageHandThrown.class)
        .setNwContext(nwCtx)
        .build();

    handThrownLB.populateAssetUsageRecord(conn, doc);

    LogicBlockInput lbInput = new LogicBlockInputDefault.Builder()
        .setInputRecordSchemaName("LogicBlocks")
        .setInputRecordData(doc)
        .build();

    LogicBlockServiceOptions lbOptions = new LogicBlockServiceOptions.Builder()
        .setLogicBlockName("UpdateLogicBlockExtension")
        .build();

    LogicBlockService.getService().execute(nwCtx, lbInput, lbOptions);
  }

  public static void logicBlockDeleteTriggers(Document logicBlockDoc, NwContext nwCtx)
      throws NwException {

    // LogicBlockDeleteTrigger runs before CleanUpLogicBlockExtension
    final LogicBlockInput triggerInput = new LogicBlockInputDefault.Builder()
        .setInputRecordSchemaName("LogicBlocks")
        .setInputRecordData(logicBlockDoc)
        .build();

    LogicBlockServiceOptions deleteTriggerOptions = new LogicBlockServiceOptions.Builder()
        .setLogicBlockName("LogicBlockDeleteTrigger")
        .build();

    LogicBlockService.getService().execute(nwCtx, triggerInput, deleteTriggerOptions);

    // Versions and then status records are removed only after the delete trigger has run and
    // before the extension cleanup.
    LogicBlockDeleteVersions.deleteVersions(nwCtx, logicBlockDoc);

    LogicBlocksPreDeleteCleanUpLogicBlocksStatus.deleteLogicBlocksStatus(nwCtx, logicBlockDoc);

    LogicBlockServiceOptions extensionTriggerOptions = new LogicBlockServiceOptions.Builder()
        .setLogicBlockName("CleanUpLogicBlockExtension")
        .build();

    // The cleanup reuses the same input that was built for the delete trigger.
    LogicBlockService.getService().execute(nwCtx, triggerInput, extensionTriggerOptions);
  }
}
