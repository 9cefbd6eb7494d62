package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.schemavalidate.FieldQualifier;
import net.sysaza.dataaccess.schemavalidate.FieldQualifierUtils;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.globalization.DataItemTranslation;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Data item pull requests enable application, tool, or utility developers to get descriptive data items
 * (labels, shortened labels, help texts).
 */
public class DataItemRequest {

    private DataItemRequest() {
        throw new IllegalStateException("Should never be able to call DataItemRequest constructor");
    }

    /**
     * Fetch a single data item together with its best synonym
     * 
     * @param nwCtx
     *        context of requesting user
     * @param field
     *        Database field (or composite field) mapped to the data item to retrieve
     * @param familyMatch
     *        Optional request filter
     * @param moduleMatch
     *        Optional request filter
     * @param appMatch
     *        Optional request filter
     * @return Document containing the data item record with its best synonym (label, short label and help text)
     * @throws NwException If errors in reading table or getting synonym translations
     */
    public static @NonNull Document fetchSingleDataItem(@NonNull NwContext nwCtx, @NonNull String field, @Nullable String familyMatch, @Nullable String moduleMatch, @Nullable String appMatch) throws NwException {
        // The field may be composite, such as "Parent.Child". It is resolved to the data item
        // whose best synonym is used, and that item may differ from the field's name.
        FieldQualifier fieldQualifier = FieldQualifierUtils.buildQualifierFromCompositeField(field);
        String dataItemForSynonym = new FieldQualifierUtils().getDataItemToFindBestSynonym(nwCtx, fieldQualifier);
        Map<FieldQualifier, String> fieldMap = Map.of(fieldQualifier, dataItemForSynonym);
        // Reads the record for the resolved data item in the caller's lifecycle. The Synonyms list
        // written below replaces any Synonyms value it already holds.
        Document fieldDoc = DataItemUtilities.readDataItem(nwCtx, dataItemForSynonym, nwCtx.getLifecycle());
        // If no translation is found for the qualifier, this is null and
        // the record is returned without a new Synonyms list.
        DataItemTranslation dataItemTranslation = DataItemUtilities.getBestSynonymTranslations(nwCtx, fieldMap, familyMatch, moduleMatch, appMatch).get(fieldQualifier);
        if (dataItemTranslation != null) {
            List<Document> synonyms = buildBestTranslationRecord(dataItemTranslation);
            fieldDoc.put("Synonyms", synonyms);
        }
        return fieldDoc;
    }

    /**
     * Fetch multiple data items
     * 
     * @param nwCtx
     *        context of requesting user
     * @param fieldNames
     *        list of fields (database fields or composite fields) to read data item synonym information for
     * @param familyMatch
     *        Optional filtering parameter
     * @param moduleMatch
     *        Optional filtering parameter
     * @param appMatch
     *        Optional filtering parameter
     * @return Document containing an entry, keyed by field name, for each requested field that has a synonym translation
     * @throws NwException If errors in reading table or getting synonym translations
     */
    public static @NonNull Document fetchMultipleDataItems(@NonNull NwContext nwCtx, @NonNull List<String> fieldNames, @Nullable String familyMatch, @Nullable String moduleMatch, @Nullable String appMatch) throws NwException {
        Document ret = new Document();
        // Several fields may map to the same data item, and each then gets its own entry in the
        // result.
        Map<FieldQualifier, String> fieldMap = new FieldQualifierUtils().buildFieldMapToFindBestSynonyms(nwCtx, fieldNames, false);
        Map<String, Document> fieldDocs = DataItemUtilities.readMultipleDataItems(nwCtx, new ArrayList<>(fieldMap.values()), nwCtx.getLifecycle());
        Map<FieldQualifier, DataItemTranslation> translations = DataItemUtilities.getBestSynonymTranslations(nwCtx, fieldMap, familyMatch, moduleMatch, appMatch);
        for (Map.Entry<FieldQualifier, String> field : fieldMap.entrySet()) {

            String dataItem = field.getValue();
            String fieldName = field.getKey().buildCompositeFieldName(true);
            // Fixes list payload in case data item was removed
            if (!fieldDocs.containsKey(dataItem)) {
                NwServerLogger.trace(() -> "Data item not found: " + dataItem);
                Document buildItem = buildNonExistentDataItem(dataItem);
                fieldDocs.put(dataItem, buildItem);
            }
            // Fields without a best-synonym translation are left out of the result entirely, even
            // when their data item exists.
            if (translations.get(field.getKey()) != null) {
                List<Document> synonyms = buildBestTranslationRecord(translations.get(field.getKey()));
                fieldDocs.get(dataItem).put("Synonyms", synonyms);
                // Stored as a JSON string rather than as a nested document. Because fieldDocs is
                // shared, two fields with the same data item overwrite its Synonyms, but each
                // serialises right after its own update.
                ret.put(fieldName, fieldDocs.get(dataItem).toJson());
            }
        }
        return ret;
    }

    private static List<Document> buildBestTranslationRecord(DataItemTranslation dataItem) {
        // Always exactly one entry, the best synonym, wrapped in a list to match the Synonyms list
        // shape.
        List<Document> synonyms = new ArrayList<>();
        Document bestSynDoc = new Document("Label", dataItem.getLongLabelTranslation()).append("ShortLabel", dataItem.getShortLabelTranslation())
                .append("HelpText", dataItem.getHelpText());

        synonyms.add(bestSynDoc);
        return synonyms;
    }

    /*
     * Method to fix list payload when data item name was removed from table but remains in field
     */
    private static Document buildNonExistentDataItem(String dataItemName) {
        Document dataItemRecord = new Document("DataItem", dataItemName);
        Document synonym = new Document("ShortLabel", dataItemName);
        synonym.put("Label", dataItemName);
        synonym.put("HelpText", "");
        synonym.put("SystemGroup", "");
        synonym.put("ProductModule", "");
        synonym.put("ApplicationName", "");
        List<Document> synList = new ArrayList<>();
        synList.add(synonym);
        dataItemRecord.put("Synonyms", synList);
        return dataItemRecord;
    }
}
