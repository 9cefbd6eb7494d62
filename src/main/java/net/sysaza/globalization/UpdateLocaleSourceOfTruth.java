/*
 * Logic block that updates the language tags and then the globalization table for the calling
 * context, and returns an empty default output.
 */
package net.sysaza.globalization;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class UpdateLocaleSourceOfTruth extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        // Only the base tenant of the system context may run this; any other tenant gets
        // INVALID_TENANT before anything is updated.
        if (!(NwSystemContext.getSysCtx().getBaseTenant().equals(getNwContext().getTenant()))) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.INVALID_TENANT);
        }

        GlobalizationManagerUpdater.updateLanguageTags(getNwContext());
        GlobalizationManagerUpdater.updateGlobalizationTable(getNwContext());

        return new LogicBlockOutputDefault.Builder().build();
    }
}
