/*
 * Logic block that deletes obsolete translations for the given families and languages, measured
 * against a reload timestamp. It checks the required inputs in a fixed order, passes them with an
 * optional nwIds list to ReloadTranslations.deleteObsoleteTranslations, and returns the input
 * record unchanged.
 */
package net.sysaza.globalization;

import java.util.List;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CleanUpObsoleteTranslations extends LogicBlockBase {
    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput)
            throws NwException {
        Document driverDoc = logicBlockInput.getInputRecordData();
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(deleteObsoleteTranslations(getNwContext(), driverDoc))
                .build();
    }

    private static Document deleteObsoleteTranslations(NwContext nwCtx, Document inDoc) throws NwException {
        // Families are checked first, then languages, then the timestamp, so the first one missing
        // decides which error code is thrown.
        List<String> families = NwDocumentUtils.safeTypeList(inDoc.getList("families"), String.class);
        if (CollectionUtils.isEmpty(families)) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.MISSING_FAMILIES_DELETE_OBSOLETE);
        }

        List<String> languages = NwDocumentUtils.safeTypeList(inDoc.getList("languages"), String.class);
        if (CollectionUtils.isEmpty(languages)) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.MISSING_LANGUAGES_DELETE_OBSOLETE);
        }

        long reloadTimeStamp = inDoc.getLong("ReloadTimestamp");
        // A timestamp of 0 is treated as missing, so a real reload time must be non-zero.
        if (reloadTimeStamp == 0) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.MISSING_TIMESTAMP_DELETE_OBSOLETE);
        }

        // Unlike families and languages, nwIds is not checked for emptiness, so an empty list is
        // passed through to the delete.
        List<String> nwIds = NwDocumentUtils.safeTypeList(inDoc.getList("nwIds"), String.class);

        ReloadTranslations.deleteObsoleteTranslations(nwCtx, families, languages, nwIds, reloadTimeStamp);

        return inDoc;

    }
}
