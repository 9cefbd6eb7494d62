/*
 * Runs before a Translations record is updated: it loads the stored record by its nwId, compares
 * its translation value with the incoming one, and clears the cache of the data item or
 * application named by the object source when they differ. It never changes or blocks the update,
 * since every path, including a missing id or failed lookup, logs and returns the incoming
 * document as it came in.
 */
package net.sysaza.globalization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.CacheManagement;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class TranslationsPreUpdate implements SystemLibraryMethod {

    /**
     * Types nwId as an ID field for the lookup by id below.
     */
    private static final Map<String, NwDataFieldType> translationFieldTypes = Map.of("nwId", NwDataFieldType.ID);

    @Override
    public Collection<MethodType> getTypes() {
        List<MethodType> result = new ArrayList<>(1);

        result.add(MethodType.TRANSLATIONS_PRE_UPDATE);

        return result;
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        String nwId = inDoc.getString("nwId");

        // With no id there is no stored record to compare against, so the update passes through
        // after logging.
        if (StringUtils.isEmpty(nwId)) {
            NwServerLogger.error(NwSysGlobalizationException.ErrorCode.MISSING_TRANSLATION_ON_UPDATE.getErrorMessage(nwCtx.getLocale(), nwId));
            return inDoc;
        }

        TranslationDefinition preUpdateRecord = null;

        try (MetadataQuery query = new MetadataQuery()) {
            query.loadSingleDataById(nwCtx, "Translations", nwId, TranslationDefinition.TABLE_CATEGORY, translationFieldTypes);

            // No match leaves preUpdateRecord null, which is then handled the same way as a failed
            // lookup.
            if (query.hasNext()) {
                preUpdateRecord = NwDataUtils.documentToObject(TranslationDefinition.class, query.getNextDocument());
            }
        } catch (NwException ex) {
            // A lookup failure is logged rather than thrown, so the update still goes ahead.
            NwServerLogger.error("Exception thrown when trying to clear cache on translation change: " + ex.getMessage());
        }

        if (preUpdateRecord == null) {
            NwServerLogger.error(NwSysGlobalizationException.ErrorCode.MISSING_TRANSLATION_ON_UPDATE.getErrorMessage(nwCtx.getLocale(), nwId));
            return inDoc;
        }

        TranslationDefinition currentRecord = NwDataUtils.documentToObject(TranslationDefinition.class, inDoc);

        // StringUtils.equals treats two nulls as equal, so no cache is cleared while both values
        // stay null; the translation type is read from the stored record, but the object source
        // comes from the incoming one.
        if (!StringUtils.equals(currentRecord.getTranslationValue(), preUpdateRecord.getTranslationValue())) {
            if (StringUtils.equals(preUpdateRecord.getTranslationType(), GlobalizationUtils.TranslationType.DATA_ITEM.getValue())) {
                CacheManagement.comprehensiveCacheClear(nwCtx, "DataItems", currentRecord.getObjectSource(), null, nwCtx.getLifecycle());
            } else {
                CacheManagement.comprehensiveCacheClear(nwCtx, "Applications", currentRecord.getObjectSource(), null, nwCtx.getLifecycle());
            }
        }
        return inDoc;
    }
}
