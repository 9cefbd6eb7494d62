/*
 * Runs an explain-analyze of an SQL statement taken from the input record and writes the plan text
 * back into that record. The record also supplies a user, zone, lifecycle and table name, which
 * are used to build a separate user context. That context and the table's BdmType choose which
 * database connection the statement runs on. The updated record is returned along with a UI hint
 * that asks the telemetry summary record to be refreshed.
 */
package net.sysaza.utilities.telemetry;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.nwdb.nwdbimpl.NwDbExplainAnalyzeStatement;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/*
 Nate CCE External Logic Block with Parameters:

    {
    "SessionZone": "TestApiRest",
    "UserName": "...",
    "Lifecycle": "Test",
    "TelemetrySessionTable": "TelemetrySessionSQLSummary",
    "TelemetrySessionSQLStatement": "xxxxxxxxxxxxxxxxxxxxx"
    }
 */
public class ExplainAnalyzeDBOperation extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

        // Gather data provided by Nate in Logic Block Parameter Definition.
        Document driverDoc = logicBlockInput.getInputRecordData();
        String userName = driverDoc.getString("UserName");
        String zone = driverDoc.getString("SessionZone");
        String lifecycle = driverDoc.getString("Lifecycle");
        // The tenant comes from the running context, not from the record, so the statement can
        // only be explained within the caller's own tenant.
        String tenant = getNwContext().getTenant();
        String tableName = driverDoc.getString("TelemetrySessionTable");
        String sqlString = driverDoc.getString("TelemetrySessionSQLStatement");

        // isAnyEmpty treats both null and "" as missing, so one absent parameter is enough to stop
        // the call. All five values are passed to the exception, showing which ones were blank.
        if (StringUtils.isAnyEmpty(userName, zone, lifecycle, tableName, sqlString)) {
            throw new TelemetryException(TelemetryException.ErrorCode.EXPLAIN_MISSING_INPUT, userName,
                    zone, lifecycle, tableName, sqlString);
        }

        String result;
        // Create zone user context and processor to determine BdmType for NwDbConnection.
        try (NwUserContext capturingContextClone = new NwUserContextBuilder(userName).setLifecycle(lifecycle)
                .setZone(zone).setTenant(tenant).build()) {
            // The table name is trimmed because it is only used to find the BdmType, and stray
            // spaces from the parameter text would otherwise stop the lookup from matching.
            BdmProcessor bdmProcessor = BdmProcessor.createBdmProcessor(capturingContextClone, tableName.trim());

            try (NwDbConnection connection = NwDbConnection.getConnection(capturingContextClone,
                    bdmProcessor.getBdmType())) {
                // Newlines in the statement are turned into spaces before it runs. The connection
                // is closed before the user context, because the try blocks are nested.
                result = new NwDbExplainAnalyzeStatement(sqlString.replace('\n', ' ')).execute(connection);
            } catch (NwSysJDBCException ex) {
                result = ex.getTranslatedMessage(getNwContext().getLocale());
            }
        }

        // abbreviate caps the stored text at 3000 characters. For example, a 5000-character plan
        // is saved as its first 2997 characters followed by "...".
        driverDoc.put("ExplainAnalyzeResult", StringUtils.abbreviate(result, 3000));

        // Update/Refresh session record.
        getUiHintsList().add(new InterfaceHints.Builder().setSchema("TelemetrySessionSQLSummary")
                .addHintType("RecordUpdated").build());

        return new LogicBlockOutputDefault.Builder().setOutputRecordData(driverDoc).setUIHints(getUiHintsList())
                .build();
    }
}
