/*
 * Logic block that rejects a record unless the caller's tenant is its base tenant; execute hands
 * the input record to validate and wraps whatever comes back as the output record.
 */
package net.sysaza.specializations.authorizationverification;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.specializations.NwSysSpecializationsRunTimeException;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class SpecializationAuthorizationValidation extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        Document driverDoc = logicBlockInput.getInputRecordData();
        // The output record is the same Document as the input, since validate either returns it
        // untouched or throws.
        return new LogicBlockOutputDefault.Builder().setOutputRecordData(validate(getNwContext(), driverDoc)).build();
    }

    /**
     * Authorization records may only be created in the base tenant.
     */
    public static Document validate(NwContext nwCtx, Document driverDoc) {
        // StringUtils.equals treats two nulls as equal, so a context where both tenants are null
        // passes this check.
        if (!StringUtils.equals(nwCtx.getBaseTenant(), nwCtx.getTenant())) {
            throw new NwSysSpecializationsRunTimeException(NwSysSpecializationsRunTimeException.ErrorCode.CREATING_AUTH_RECORD_IN_NONBASE_TENANT);
        }

        // No fields are added or changed here.
        return driverDoc;
    }
}
