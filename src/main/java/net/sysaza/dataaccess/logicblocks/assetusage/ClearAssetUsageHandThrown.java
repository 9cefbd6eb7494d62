/*
 * Logic block step that deletes every stored asset-usage row for the LogicBlock and Lifecycle
 * named in the input record, then returns the input record unchanged as its output. For the
 * delete, the context's nate ID is switched to the live ID, and the finally block restores the
 * previous value. Database errors are rethrown as NwAssetUsageException with
 * ERROR_DELETING_RECORDS, the block name and the lifecycle.
 */
package net.sysaza.dataaccess.logicblocks.assetusage;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ClearAssetUsageHandThrown extends LogicBlockBase {

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    Document inputRecordData = logicBlockInput.getInputRecordData();
    NwContext nwContext = getNwContext();
    String logicBlockName = inputRecordData.getString("LogicBlock");
    String lifecycle = inputRecordData.getString("Lifecycle");
    // Saved so that the finally block can put the caller's nate ID back.
    String nwCtxNateId = nwContext.getNateId();
    try(NwDbConnection conn = NwDbConnection.getConnection(nwContext, BdmType.TENANTCORE)) {
      // The connection is obtained before this switch; only the delete runs under the live nate
      // ID.
      nwContext.setNateId(NateRecordType.LIVE_NATE_ID);
      deleteExistingRecords(nwContext, conn, logicBlockName, lifecycle);
    } catch (NwException e) {
      throw new NwAssetUsageException(e, NwAssetUsageException.ErrorCode.ERROR_DELETING_RECORDS, logicBlockName, lifecycle);
    } finally
      {
        // Runs on success and on failure, so the context never stays on the live ID after this
        // call.
        nwContext.setNateId(nwCtxNateId);
      }
    return new LogicBlockOutputDefault.Builder().setOutputRecordData(inputRecordData).build();
  }

  /**
   * Deletes from the LogicBlockAssetUsage table in TENANTCORE every row whose logic block name and
   * Lifecycle both match as TEXT. The filter document and the type map must use the same two keys.
   */
  static void deleteExistingRecords(NwContext nwContext, NwDbConnection conn, String logicBlockName, String lifecycle) throws NwException {
    new NwDbDeleteStatementLowLevelBuilder(nwContext, LogicBlockAssetUsage.ASSET_USAGE_TABLE_ENTRY)
      .setFilterCriteriaAndFieldTypeMap(new Document(LogicBlockAssetUsage.ASSET_USAGE_LOGIC_BLOCK_NAME, logicBlockName).append("Lifecycle", lifecycle),
                                        Map.of(LogicBlockAssetUsage.ASSET_USAGE_LOGIC_BLOCK_NAME, NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT)).build().execute(conn);
  }

}
