/*
 * Logic block that turns off auto translation in a tenant's localization configuration when the
 * incoming record does not allow it. execute passes the input record to
 * controlAllowAutoTranslation, which returns the record unchanged, so the output data is the input
 * data. The database update runs only as a side effect. A database failure is rethrown as a
 * globalization exception and fails the block.
 */
package net.sysaza.globalization;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class AllowAutoTranslation extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput)
            throws NwException {
        Document driverDoc = logicBlockInput.getInputRecordData();
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(controlAllowAutoTranslation(getNwContext(), driverDoc))
                .build();
    }

    public static Document controlAllowAutoTranslation(NwContext nwCtx, Document inDoc) throws NwSysGlobalizationException {

        // A missing flag counts as false, so a record without it can still trigger the update.
        boolean allowAutoTranslation = inDoc.getBoolean("AllowAutoTranslation" , false);
        String tenantId = inDoc.getString("TenantID");


        // Both conditions must hold: for example, AllowAutoTranslation=false with TenantID "t1"
        // updates the row, but an empty or missing TenantID does nothing.
        if(!allowAutoTranslation && StringUtils.isNotEmpty(tenantId)){
            updateTenantLocalizationConfig(nwCtx, tenantId);
        }
        return inDoc;
    }

    private static void updateTenantLocalizationConfig(NwContext nwCtx, String tenant) throws NwSysGlobalizationException {
        Document updateRecord = new Document("EnableAutoTranslation", false);
        Document filterCriteria = new Document("nwTenantStripe", tenant);

        // Try-with-resources closes the connection on both success and failure.
        try(NwDbConnection connect = NwDbConnection.getConnection(nwCtx, CloudTenants.getTenantLocalizationTableType())) {

            NwDbUpdateStatement update = new NwDbUpdateStatementLowLevelBuilder(nwCtx, CloudTenants.getTenantLocalizationConfigTableEntry(), updateRecord)
                    .setFilterCriteriaAndFieldMap(filterCriteria, CloudTenants.getTenantLocalizationFieldTypeMap())
                    .setSkipTenancy(true)
                    .build();
            NwDbUpdateResult updateResult = update.execute(connect);
            // Matching no row only logs a warning; the method still returns normally.
            if (updateResult.getNumberOfRecordsUpdated() == 0) {
                NwServerLogger.warning(() -> "No record updated for tenant localization record: " + updateRecord.getString("nwId"));
            }

        }catch (NwException ex){
            // Failures are logged at trace and then fail the calling logic block.
            NwServerLogger.trace(() -> "Database connection error. Could not update tenant localizationConfig record: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
            // The NwException is wrapped with displayCausedBy set to true, so the caller sees a
            // globalization error carrying the original cause.
            throw new NwSysGlobalizationException(ex, true, NwSysGlobalizationException.ErrorCode.DB_CONNECT_FAIL);
        }
    }

}
