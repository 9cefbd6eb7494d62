/*
 * Logic block that passes the input record through unchanged and attaches one UI hint for the
 * EnableAutoTranslation field of the tenant localization table. The hint gets the HideField type
 * when the tenant record cannot be read or its AllowAutoTranslation flag is not true. The tenant
 * record is fetched by the context's tenant through GlobalizationUtils.fetchTenantRecord.
 */
package net.sysaza.globalization;

import java.util.List;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InterfaceHints;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/** Hide/show Auto Translate LB. */
public class HideShowAutoTranslate extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput) {
        final Document driverDoc = logicBlockInput.getInputRecordData();
        final List<InterfaceHints> hints = hideShowAutoTranslate(getNwContext());
        // Hints are attached only when the list has entries. The shown hideShowAutoTranslate
        // returns exactly one hint.
        if (hints.isEmpty()) {
            return new LogicBlockOutputDefault.Builder()
                    .setOutputRecordData(driverDoc).build();
        }
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(driverDoc).setUIHints(hints).build();
    }

    List<InterfaceHints> hideShowAutoTranslate(final NwContext nwCtx) {
        // The hint is returned even when the field stays visible; in that case it carries no
        // HideField type.
        final InterfaceHints.Builder hint = new InterfaceHints.Builder().setSchema(CloudTenants.getTenantLocalizationTableName())
                .setField(GlobalizationUtils.ENABLE_AUTO_TRANSLATION);
        final Document tenantRecord = GlobalizationUtils.fetchTenantRecord(nwCtx.getTenant());
        if (hideEnableTranslation(tenantRecord)) {
            hint.addHintType("HideField");
        }
        return List.of(hint.build());
    }

    /**
     * A null record, which also covers a failed lookup, hides the field. An absent
     * AllowAutoTranslation flag reads as false and hides it too.
     */
    boolean hideEnableTranslation(final Document tenantRecord) {
        if (tenantRecord == null) {
            return true;
        }
        final boolean allowAutoTranslation = tenantRecord.getBoolean(GlobalizationUtils.ALLOW_AUTO_TRANSLATION, false);
        return !allowAutoTranslation;
    }
}
