package net.sysaza.metadata.describe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.ViewInformation;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.globalization.DataItemTranslation;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

import static net.sysaza.metadata.exceptions.NwMetadataRuntimeException.ErrorCode.ERROR_FETCHING_SYNONYM_FOR_DATA_ITEM;

/**
 * This is a scoped class that caches data item translations with a key of {@link TableDescribeSynCacheKey} for all dataitems that are populated by
 * the {@link #populateFromTableIfNotCached(BdmProcessor)} method.
 * <p>
 * The class keeps the names of the tables it has already populated, so that it does not populate the same table twice.
 * <p>
 * Once populated, the {@link #get(TableDescribeSynCacheKey)} method of the object is used to retrieve relevant
 * translations for building labels of a table's fields.
 */
public class TableDescribeSynCache {

    /**
     * Checked by linear search; fine for the few tables one describe touches.
     */
    private final List<String> cachedTables = new ArrayList<>();
    private final Map<TableDescribeSynCacheKey, DataItemTranslation> synTranslationsCache = new HashMap<>();
    private final NwContext nwCtx;

    TableDescribeSynCache(@NonNull NwContext nwCtx) {
        Objects.requireNonNull(nwCtx,"Can not instantiate TableDescribeSynCache with null NwContext");
        this.nwCtx = nwCtx;
    }

    void populateFromTableIfNotCached(@NonNull BdmProcessor bdm) {

        // A table is fetched at most once per cache; repeat calls for the same table name return
        // without querying translations.
        if (cachedTables.contains(bdm.getbdmName())) {
            return;
        }

        final List<String> dataItems = new ArrayList<>();
        try {
            if (bdm.isView()) {
                final ViewInformation viewInformation = bdm.getViewInformation();
                // A view without view information cannot list its fields, so it is reported as a
                // synonym fetch failure.
                if (viewInformation == null){
                    throw new NwMetadataRuntimeException(ERROR_FETCHING_SYNONYM_FOR_DATA_ITEM,bdm.getbdmName());
                }
                dataItems.addAll(viewInformation.buildFieldDdbs(nwCtx).stream()
                        .map(ddb -> ddb.getDdbField().getName()).toList());
            } else {
                // Plain tables contribute dictionary items, work fields and only multi-segment
                // data item groups.
                dataItems.addAll(bdm.getDictItems().keySet());
                dataItems.addAll(bdm.getWorkfieldDictItems().keySet());
                dataItems.addAll(bdm.getDataItemGroupExpansions().keySet()
                        .stream()
                        .filter(DataDictBuilder::isMultiSegmentDataItemGrp)
                        .map(DataDictBuilder::getName)
                        .toList());
            }

            final Map<String, DataItemTranslation> translations = DataItemUtilities.getBestSynonymTranslations(
                    nwCtx, dataItems, bdm.getFamily(), bdm.getModule(), nwCtx.getApplication());

            // Keys use this context's application, so lookups must build keys with the same
            // family, module and application to hit.
            translations.forEach((dataItemName, translation) -> synTranslationsCache.put(
                    new TableDescribeSynCacheKey(bdm.getFamily(), bdm.getModule(), nwCtx.getApplication(), dataItemName),
                    translation));
        } catch (NwException ex) {
            throw new NwMetadataRuntimeException(ERROR_FETCHING_SYNONYM_FOR_DATA_ITEM, bdm.getbdmName());
        }
        // The table is marked cached only after success; a failure above leaves it unmarked, so a
        // later call retries.
        cachedTables.add(bdm.getbdmName());
    }

    DataItemTranslation get(@NonNull TableDescribeSynCacheKey key) {

        Objects.requireNonNull(key, "Cannot pass null translation key");

        final DataItemTranslation translation = synTranslationsCache.get(key);

        // A missing translation is an error, never a null result, so callers must populate the
        // owning table first.
        if (translation == null) {
            throw new NwMetadataRuntimeException(ERROR_FETCHING_SYNONYM_FOR_DATA_ITEM, key.getDataItemName());
        }

        return translation;
    }
}
