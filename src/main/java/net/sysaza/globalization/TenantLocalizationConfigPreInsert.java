package net.sysaza.globalization;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class TenantLocalizationConfigPreInsert extends LogicBlockBase {

    /**
     * We check the value of the tenant's AllowAutoTranslation field. If false
     * then we disable auto translation
     *
     * @param logicBlockInput Input row object
     * @return {@link LogicBlockOutput}   Returns the data associated to the args that were passed in
     * @throws NwSysGlobalizationException Thrown if the tenant record cannot be found
     */
    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwSysGlobalizationException {
        Document driverDoc = logicBlockInput.getInputRecordData();

        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(controlAllowAutoTranslation(getNwContext(), driverDoc))
                .build();
    }

    /**
     * Only forces EnableAutoTranslation to false; an existing value is never set to true.
     */
    Document controlAllowAutoTranslation(NwContext nwCtx, Document driverDoc) throws NwSysGlobalizationException {
        if (shouldDisableAutoTranslation(nwCtx, GlobalizationUtils.fetchTenantRecord(nwCtx.getTenant()))) {
            driverDoc.put("EnableAutoTranslation", false);
        }

        return driverDoc;
    }

    boolean shouldDisableAutoTranslation(NwContext nwCtx, Document tenantRecord) throws NwSysGlobalizationException {
        // The tenant record could not be fetched
        if (tenantRecord == null) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.MISSING_TEN_CONFIG_RECORD, nwCtx.getTenant());
        }

        // A tenant record without AllowAutoTranslation counts as not allowed, so auto translation
        // is disabled.
        return !tenantRecord.getBoolean("AllowAutoTranslation", false);
    }
}
