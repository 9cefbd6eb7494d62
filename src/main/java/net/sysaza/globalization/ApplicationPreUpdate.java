/*
 * Logic block that runs before an application record is updated. It first reloads translations for
 * base-lifecycle records, then fills in multi-segment properties on the record and returns the
 * result.
 */
package net.sysaza.globalization;

import net.sysaza.applications.api.metadata.applications.MultiSegmentAutofillFormat;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ApplicationPreUpdate extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        Document driverDoc = logicBlockInput.getInputRecordData();
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(updateTranslationOnApplicationChange(getNwContext(), driverDoc))
                .setOutputRecordAltered(true)
                .build();
    }

    public static Document updateTranslationOnApplicationChange(NwContext nwCtx, Document inDoc)
            throws NwSysDataUtilsException {

        // The reload depends on the lifecycle, but the autofill below runs for every lifecycle.
        if(StringUtils.equals(inDoc.getString("Lifecycle"), nwCtx.getZoneData().getBaseLife())) {
            ReloadOnUpdate reload = new ReloadOnUpdate();
            reload.reloadOnApplicationChange(nwCtx, inDoc);
        }

        MultiSegmentAutofillFormat execution = new MultiSegmentAutofillFormat();

        // The returned document is whatever the autofill produces, not necessarily the same inDoc
        // instance.
        return execution.autofillMultiSegmentProperties(nwCtx, inDoc);
    }
}
