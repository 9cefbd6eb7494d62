/*
 * Logic block that machine-translates one family into one language. It reads the family, the
 * target language and an exclude-imported flag from the input record. It validates the language,
 * asks a TranslationService for that language to produce translation definitions, and saves each
 * one. The caches are cleared only when at least one translation was produced. The input record is
 * returned unchanged.
 */
package net.sysaza.globalization;

import java.util.List;

import net.sysaza.dataaccess.CacheManagement;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class AutoTranslateLogicBlock extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput)
            throws NwException {
        Document driverDoc = logicBlockInput.getInputRecordData();
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(autoTranslate(getNwContext(), driverDoc))
                .build();
    }

    public @NonNull Document autoTranslate(@NonNull NwContext nwCtx, @NonNull Document inDoc) throws NwException {

        String family = inDoc.getString("SystemGroup");
        String language = inDoc.getString("TranslationLanguage");
        // A missing ExcludeImported counts as false, so imported entries are included by default.
        boolean excludeImported = inDoc.getBoolean("ExcludeImported", false);

        startAutoTranslation(nwCtx, family, language, excludeImported);

        return inDoc;
    }
    private static void startAutoTranslation(@NonNull NwContext nwCtx, @NonNull String family, @NonNull String language, boolean excludeImported) throws NwException {

        // Validation runs before the service is obtained, so an unsupported language fails here
        // before any translation work begins.
        GlobalizationUtils.validateSupportedLanguage(nwCtx, List.of(language));

        TranslationService translationService = TranslationService.getInstance(nwCtx, language);
        List<TranslationDefinition> translations = translationService.autoTranslate(nwCtx, excludeImported, family);

        for (TranslationDefinition translation : translations) {
            // Each definition is saved on its own, so a failure partway through leaves the earlier
            // records already updated.
            translation.updateTranslationRecord(nwCtx);
        }

        // An empty result skips the cache clear, so a run that changes nothing causes no reload.
        if(CollectionUtils.isNotEmpty(translations)) {
            String tenant = nwCtx.getTenant();
            // The flag is passed as the string "true" or "false", depending on whether the current
            // tenant is the base tenant.
            String isBaseTenant = String.valueOf(StringUtils.equals(tenant, nwCtx.getBaseTenant()));
            CacheManagement.comprehensiveCacheClear(nwCtx, "Reload", tenant, isBaseTenant);
        }
    }
}
