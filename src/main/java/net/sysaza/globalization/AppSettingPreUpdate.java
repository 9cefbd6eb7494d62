/*
 * Logic block that runs before an app setting is updated. It triggers a translation reload only
 * for records in the base lifecycle and returns the record unchanged.
 */
package net.sysaza.globalization;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class AppSettingPreUpdate extends LogicBlockBase {
    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput)
            throws NwException {
        Document driverDoc = logicBlockInput.getInputRecordData();
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(updateTranslationAppSettingChange(getNwContext(), driverDoc))
                .build();
    }

    public static Document updateTranslationAppSettingChange(NwContext nwCtx, Document inDoc){
        // This reloads only when the record's Lifecycle equals the zone's base lifecycle; a record
        // in any other lifecycle passes through untouched. The comparison is null-safe, so a
        // missing Lifecycle skips the reload unless the base lifecycle is also null.
        if (StringUtils.equals(inDoc.getString("Lifecycle"), nwCtx.getZoneData().getBaseLife())) {
            ReloadOnUpdate reload = new ReloadOnUpdate();
            reload.reloadOnAppSettingsChange(nwCtx, inDoc);
        }

        return inDoc;
    }
}
