/*
 * Backfills the MLIDLoginIntrusionDetection table from LoginHistory without running any model. It
 * streams every login record that has a user name, looks up the user id, and inserts a record with
 * LOW risk, NEW user type and every outlier flag false. The query, the look-ups and all inserts
 * share one CLOUDAUTH connection, which is committed once after the loop. The block passes its
 * input record data through unchanged.
 */
package net.sysaza.ml.intrusiondetection;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Reads all login history records with a user name and inserts a low risk, non-outlier intrusion detection record
 * for each of them.
 */
public class FetchLoginRecordsLogicBlock extends LogicBlockBase
{

    public FetchLoginRecordsLogicBlock()
    {
    }

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException
    {
        NwContext nwCtx = this.getNwContext();
        Document filterCriteria = new Document();
        // Restricts the query to login records whose UserName is not empty, because that value is
        // what fetchUserId resolves below.
        filterCriteria.append("UserName", new Document("$notempty", ""));
        NwDbQueryStatement statement = new NwDbQueryStatementHighLevelBuilder(nwCtx, "LoginHistory")
                        .setFilterCriteria(filterCriteria).setStreamMode(true).build();
        // The connection and the result set close when the try block ends, after the commit. The
        // same connection carries the streamed query, each user look-up and each insert.
        try(NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH); 
                        NwDbQueryResultSet results = statement.execute(conn);)
        {
            while(results.hasNext())
            {
                Document loginRecord = results.next();
                Document intrusionDetectionRecord = new Document();
                String userId = IntrusionDetectionUtils.fetchUserId(nwCtx, loginRecord.getString("UserName"), conn);
                intrusionDetectionRecord.append("MLIDUser", userId);
                String loginRecordId = loginRecord.getString("nwId");
                intrusionDetectionRecord.append("MLIDLoginHistoryRecord", loginRecordId);
                // parseDate is handed the new record and fills in the login date fields from the
                // record's creation timestamp.
                IntrusionDetectionUtils.parseDate(nwCtx, loginRecord.getString("nwCreatedDate"), intrusionDetectionRecord);
                intrusionDetectionRecord.append("MLIDMLIDLoginLastActivityTime", loginRecord.getString("nwLastModifiedDate"));
                // No model runs here, so all five outlier flags are false and the risk level is
                // fixed at LOW. This matches the fields IntrusionDetectionLogicBlock writes for a
                // scored login.
                intrusionDetectionRecord.append("MLIDLoginTimeIsOutlier", false);
                intrusionDetectionRecord.append("MLIDAuthIsOutlier", false);
                intrusionDetectionRecord.append("MLIDEnvironmentIsOutlier", false);
                intrusionDetectionRecord.append("MLIDUsageCountIsOutlier", false);
                intrusionDetectionRecord.append("MLIDIPAddressIsOutlier", false);
                intrusionDetectionRecord.append("MLIDRiskLevel", "LOW");
                intrusionDetectionRecord.append("MLIDUserType", "NEW");
                // Nothing catches an insert error here, so one failing record ends the loop and
                // leaves the method before the commit.
                new NwDbInsertStatementHighLevelBuilder(nwCtx, "MLIDLoginIntrusionDetection", intrusionDetectionRecord).build().execute(conn);
            }
            // The commit runs once, only after every streamed record has been inserted.
            conn.commit();
        }
        // The output simply echoes the input record data; nothing from the inserts is reported.
        return new LogicBlockOutputDefault.Builder().setOutputRecordData(logicBlockInput.getInputRecordData()).build();
    }

}
