/*
 * Builds per-field label translations for data items. getDataItemTranslations gets the context
 * language, loads translation rows from the Translations table (except for en-US) and the schema
 * data item records for every requested name. It then uses the builder to create one
 * DataItemTranslation per field qualifier, substituting a placeholder record when the schema has
 * none. Label and help text stay null until findBestSynonymTranslation runs. That method either
 * regroups the translation rows through mergeSynonyms or falls back to the record's own synonyms,
 * and hands the result to DataItemUtilities.getBestSynonym with the stored family, module and app.
 */
package net.sysaza.globalization;

import io.jsonwebtoken.lang.Collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.schemavalidate.FieldQualifier;
import net.sysaza.dataaccess.schemavalidate.Synonym;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utility used to get data item records and their synonyms from schema and translations from
 * translations table
 */
public class DataItemTranslation {

    /**
     * Name taken from the fields map value; it becomes the DataItem of the synthetic document
     * built from translations.
     */
    private final String shortDataItemName;
    /**
     * This, the short label and the help text are set only by findBestSynonymTranslation, so their
     * getters return null until that method has run.
     */
    private String longLabelTranslation;
    private String shortLabelTranslation;
    // List of TranslationDefinition objects which contain the Mongo doc in them
    // DataItem translation type with source as this data item
    private final List<TranslationDefinition> translationOptions;
    /**
     * Never null when built through createDataItemTranslation, which substitutes a placeholder.
     * findBestSynonymTranslation reads its DataItem without a null check.
     */
    private final Document dataItemRecord;
    // Family, Module and Application are family/module/app from the filter/record on which synonyms
    // are queried
    private final String app;
    private final String module;
    private final String family;
    private String helpText;
    /**
     * Guaranteed non-null by the constructor check.
     */
    private final FieldQualifier fieldQualifier;

    public String getApp() {

        return this.app;
    }

    public String getModule() {

        return this.module;
    }

    public String getFamily() {

        return this.family;
    }

    public String getHelpText() {

        return this.helpText;
    }

    public FieldQualifier getFieldQualifier() {

        return this.fieldQualifier;
    }

    /**
     * The field qualifier is the only value validated. Everything else is copied from the builder
     * as given, including a null options list.
     */
    private DataItemTranslation(final DataItemTranslationBuilder builder)
        throws NwSysGlobalizationException {

        if (builder.field == null) {

            throw new NwSysGlobalizationException(
                NwSysGlobalizationException.ErrorCode.DATA_ITEM_TRANSLATION_MISSING_VALUE,
                "data item name");
        }

        this.fieldQualifier = builder.field;
        this.shortDataItemName = builder.shortDataItemName;
        this.translationOptions = builder.translationOptions;
        this.family = builder.family;
        this.app = builder.app;
        this.module = builder.module;
        this.dataItemRecord = builder.dataItemRecord;
    }

    public String getLongLabelTranslation() {

        return this.longLabelTranslation;
    }

    public String getShortLabelTranslation() {

        return this.shortLabelTranslation;
    }

    public List<TranslationDefinition> getTranslationOptions() {

        return this.translationOptions;
    }

    /**
     * @param fieldsMap data item and their fieldQualifiers
     * @param nwCtx NwContext object
     * @return A map of field qualifiers & data items with their best synonyms.
     */
    public static @NonNull Map<FieldQualifier, DataItemTranslation> getDataItemTranslations(
        @NonNull final Map<FieldQualifier, String> fieldsMap,
        @NonNull final NwContext nwCtx, @Nullable final String family, @Nullable final String module,
        @Nullable final String app) throws NwException {

        // The language decides both whether translations are queried and which language's rows
        // match.
        String language;

        try {

            language = nwCtx.getLanguageTag();

        } catch (NwException ex) {

            NwServerLogger.error(
                () -> "No language found. Defaulting to english " + ex.getTranslatedMessage(
                    NwConstants.DEFAULT_LOCALE), ex);

            // Falling back to en-US also makes fetchTranslationsForDataItems skip the query, so
            // labels come from schema synonyms only.
            language = "en-US";
        }

        // Several qualifiers may map to the same name. Both lookups below are keyed by name, so
        // such qualifiers share one record and the same translations list instance.
        final List<String> dataItemNamesList = new ArrayList<>(fieldsMap.values());

        // Fetch synonyms from translations table
        final Map<String, List<TranslationDefinition>> dataItemTranslationOptions =
            fetchTranslationsForDataItems(nwCtx, dataItemNamesList, language);

        // fetch info from each data item record Synonym array
        final Map<String, Document> dataItemRecords = DataItemUtilities.readMultipleDataItems(nwCtx,
            dataItemNamesList, nwCtx.getLifecycle());

        final Map<FieldQualifier, DataItemTranslation> dataItemTranslationsMap = new HashMap<>();
        // Each qualifier is built independently. A failure for one is logged and leaves it out of
        // the result instead of aborting the rest.
        for (final Map.Entry<FieldQualifier, String> dataItem : fieldsMap.entrySet()) {

            final List<TranslationDefinition> translationOptions = dataItemTranslationOptions.get(
                dataItem.getValue());

            final Document dataItemRecord = dataItemRecords.get(dataItem.getValue());

            final DataItemTranslation dataItemTranslation = createDataItemTranslation(
                dataItem.getKey(), dataItem.getValue(), family, module, app, translationOptions,
                dataItemRecord);

            // createDataItemTranslation returns null only when build throws, which happens when
            // the qualifier key is null.
            if (dataItemTranslation != null) {

                dataItemTranslationsMap.put(dataItem.getKey(), dataItemTranslation);

            } else {

                NwServerLogger.warning(() -> "data item translation could not be processed for : "
                    + dataItem.getKey() + ". Missing translations and data item record.");
            }
        }

        return dataItemTranslationsMap;
    }

    private static Map<String, List<TranslationDefinition>> fetchTranslationsForDataItems(
        final NwContext nwCtx, final List<String> dataItemNamesList,
        final String language) {

        // Every name is pre-seeded with an empty list. The result then has an entry for each
        // requested name even on English or query failure, and the loop below can append without
        // creating lists.
        final Map<String, List<TranslationDefinition>> dataItemTranslationOptions = new HashMap<>();
        for (final String dataItem : dataItemNamesList) {

            dataItemTranslationOptions.put(dataItem, new ArrayList<>());
        }

        // For English the empty lists are returned, so every translation takes the schema-record
        // path in findBestSynonymTranslation.
        if (StringUtils.equals(language, "en-US")) {

            return dataItemTranslationOptions;
        }

        // Filter: the source is one of the requested names, the row type is data item or help
        // text, and the language matches exactly.
        final Document filterCriteria = new Document("ObjectSource",
            new Document("$in", dataItemNamesList));
        filterCriteria.append("TranslationItemTypeChameleon",
            new Document("$in", List.of(GlobalizationUtils.TranslationType.DATA_ITEM.getValue(),
                GlobalizationUtils.TranslationType.HELP_TEXT.getValue())));
        filterCriteria.append("TranslationLanguage", language);

        try (final MetadataQuery query = new MetadataQuery()) {

            query.loadSingleData(nwCtx, null, "Translations", filterCriteria,
                null, TranslationDefinition.TABLE_CATEGORY, null,
                TranslationDefinition.FIELD_TYPE_MAP);

            Document doc;
            TranslationDefinition translation;
            while (query.hasNext()) {

                doc = query.getNextDocument();

                translation = NwDataUtils.documentToObject(TranslationDefinition.class, doc);

                // Rows are grouped by their ObjectSource into the pre-seeded lists, so several
                // label and help rows for one name accumulate together.
                dataItemTranslationOptions.get(doc.get("ObjectSource"))
                    .add(translation);
            }

        } catch (NwException ex) {

            // A query failure is only logged. The map is returned with whatever rows were read
            // before the error and empty lists for the rest.
            NwServerLogger.warning(
                () -> "Error occurred while querying the translations table. " + ex
                    .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
        }

        return dataItemTranslationOptions;
    }

    private static @Nullable DataItemTranslation createDataItemTranslation(final FieldQualifier field,
        final String dataItemShort,
        final String family, final String mod, final String app,
        final List<TranslationDefinition> translationOptions, final Document dataItemRecord) {

        try {

            // Family, module and app are the caller's context values shared by every field. They
            // are stored for the later best-synonym search.
            final DataItemTranslationBuilder builder = new DataItemTranslationBuilder().family(family)
                .module(mod).app(app).shortDataItemName(dataItemShort).fieldQualifier(field);

            if (dataItemRecord != null) {

                builder.dataItemRecord(dataItemRecord);

            } else {

                // if a data record or advance udf does not exist in the schema tables, the long and short label equal the data item name
                final Document tempRecord = new Document("DataItem", dataItemShort);
                tempRecord.put("ShortLabel", dataItemShort);
                tempRecord.put("Label", dataItemShort);

                builder.dataItemRecord(tempRecord);
            }

            // An empty list is not passed on, leaving translationOptions null.
            // findBestSynonymTranslation then uses the record rather than an empty synonym set.
            if (!Collections.isEmpty(translationOptions)) {

                // Translations for this data item in the given language found
                builder.translationOptions(translationOptions);
            }

            return builder.build();

        } catch (NwSysGlobalizationException ex) {

            NwServerLogger.warning(() -> "Data Item Translation build failed. Skipping data item: "
                + field.buildCompositeFieldName(true) + ". " + ex.getTranslatedMessage(
                NwConstants.DEFAULT_LOCALE), ex);

            // Null signals the caller to skip this qualifier.
            return null;
        }
    }


    /**
     * Finds the best synonym for this data item and stores its long label, short label and help
     * text. When translations exist they are merged into synonym documents and searched; otherwise
     * the synonyms of the data item record are used. If the field's data item differs from the
     * record's data item, the data item is left out of the qualifier used for the search.
     */
    public void findBestSynonymTranslation() {

        // The data item is dropped from the search qualifier when it differs from the record's.
        // Example: qualifier data item "Amt" with record DataItem "Amount" yields a qualifier with
        // the same table lookup, join table and subtable but a null data item. A placeholder
        // record carries shortDataItemName, so it differs only when the qualifier's data item
        // differs from the fields map value.
        final FieldQualifier fieldToUse =
            StringUtils.equals(fieldQualifier.dataItem(),
                dataItemRecord.getString("DataItem")) ? fieldQualifier :
                new FieldQualifier(fieldQualifier.tableLookup(), fieldQualifier.joinTable(),
                    fieldQualifier.subtable(), null);

        // get synonyms and properties from documents
        // use data item method to get the correct label
        final Synonym bestSynonym;

        // The translations path rebuilds a data item document whose synonyms come from the
        // translation rows instead of the schema record.
        if (!Collections.isEmpty(this.translationOptions)) {

            final Map<String, Document> synonymsMap = this.mergeSynonyms();

            final List<Document> formattedSynDocs = new ArrayList<>();

            for (final Map.Entry<String, Document> entry : synonymsMap.entrySet()) {

                // The merged key (the prefix before ShortLabel, LongLabel or HelpText) carries the
                // synonym's families, modules, app, join table, subtable and table lookup.
                final GlobalizationUtils.SynonymLabelKey synonymDetails =
                    new GlobalizationUtils.SynonymLabelKey(entry.getKey());

                final String synFam = synonymDetails.getFamilies();
                final String synMod = synonymDetails.getModules();
                final String synApp = synonymDetails.getAppName();
                final String synJoinTable = synonymDetails.getJoinTable();
                final String synSubtable = synonymDetails.getSubtable();
                final String synTableLookup = synonymDetails.getTableLookup();

                // Shapes each merged entry like a schema synonym. Family and module are wrapped as
                // single-element lists, and LongLabel is stored under Label, matching the
                // ShortLabel and Label names used in the placeholder record.
                final Document tempSynDoc = new Document("SynFamily",
                    Arrays.asList(synFam)).append("SynModule", Arrays.asList(synMod))
                    .append("ApplicationName", synApp)
                    .append("JoinTable", synJoinTable)
                    .append("SubtableField", synSubtable)
                    .append("TableLookupDataItem", synTableLookup)
                    .append("ShortLabel",
                        entry.getValue().getString("ShortLabel"))
                    .append("Label",
                        entry.getValue().getString("LongLabel"))
                    .append("HelpText",
                        entry.getValue().getString("HelpText"));

                formattedSynDocs.add(tempSynDoc);
            }

            // The synthetic document uses the short name as its DataItem, so getBestSynonym sees
            // the same structure as for a real record.
            final Document dataItemDoc = new Document("DataItem",
                this.shortDataItemName).append("Synonyms",
                formattedSynDocs);

            bestSynonym = DataItemUtilities.getBestSynonym(dataItemDoc, this.family, this.module,
                this.app, fieldToUse);

        } else {

            bestSynonym = DataItemUtilities.getBestSynonym(this.dataItemRecord, this.family,
                this.module, this.app, fieldToUse);
        }

        // The chosen synonym's labels and help text become the values returned by the getters.
        this.longLabelTranslation = bestSynonym.label();
        this.shortLabelTranslation = bestSynonym.shortLabel();
        this.helpText = bestSynonym.helpText();
    }

    /**
     * Maps fields of synonym documents. Merges Short and Long Labels with synonyms to have a single doc with both labels in it
     *
     * @return map with synonym names collapsed with their respective labels
     */
    Map<String, Document> mergeSynonyms() {

        // Keyed by the synonym prefix of the translation key. Rows sharing a prefix are folded
        // into one document.
        final Map<String, Document> synonymsMap = new HashMap<>();

        Document tempDoc;
        for (final TranslationDefinition translation : this.translationOptions) {

            // Example: rows keyed "FinShortLabel", "FinLongLabel" and "FinHelpText" all reduce to
            // "Fin" and end up in one document holding ShortLabel, LongLabel and HelpText.
            String key = translation.getKey();
            // Records which label suffix grouped the key. It later decides which field the value
            // is written to.
            String slot = null;

            if (StringUtils.containsIgnoreCase(key, "ShortLabel")) {

                slot = "ShortLabel";

                // String.split drops trailing empty strings, so a key of exactly "ShortLabel"
                // gives a zero-length array and is grouped under the empty key.
                if (key.split("ShortLabel").length == 0) {

                    key = "";

                } else {

                    key = key.split("ShortLabel")[0];
                }

            } else if (StringUtils.containsIgnoreCase(key, "LongLabel")) {

                slot = "LongLabel";

                // Same handling as above: a bare "LongLabel" key is grouped under the empty key.
                if (key.split("LongLabel").length == 0) {

                    key = "";

                } else {

                    key = key.split("LongLabel")[0];
                }

            } else if (key.split("HelpText").length == 0) {

                // Keys with neither label suffix are cut at "HelpText". A key without that text
                // either is kept whole as its own group.
                key = "";
            } else {

                key = key.split("HelpText")[0];
            }

            // The first row for a prefix creates its document, stamped with the row's ObjectSource
            // as DataItem.
            if ((tempDoc = synonymsMap.get(key)) == null) {

                tempDoc = new Document("DataItem", translation.getObjectSource());
            }

            // The value slot follows the suffix that grouped the key; only keys grouped by neither
            // label suffix are checked for "Help".
            if ("ShortLabel".equals(slot)) {

                tempDoc.put("ShortLabel",
                    translation.getTranslationValue());

            } else if (slot == null && StringUtils.containsIgnoreCase(translation.getKey(), "Help")) {

                tempDoc.put("HelpText", translation.getTranslationValue());

            } else {

                // Rows grouped by LongLabel land here, as do rows with neither label suffix whose
                // key lacks "Help".
                tempDoc.put("LongLabel",
                    translation.getTranslationValue());
            }

            // Re-putting an existing document is harmless, since the same instance was modified in
            // place.
            synonymsMap.put(key, tempDoc);
        }

        return synonymsMap;

    }

    /**
     * Fluent setters store values and return the builder. No setter validates; build enforces only
     * the non-null field qualifier, through the constructor.
     */
    public static class DataItemTranslationBuilder {

        private Document dataItemRecord;
        private String shortDataItemName;
        /**
         * Left null unless set; the built object keeps whatever is stored here.
         */
        private List<TranslationDefinition> translationOptions;
        String family;
        String module;
        String app;

        private FieldQualifier field;

        public DataItemTranslationBuilder shortDataItemName(
            @NonNull final String shortDataItemName) {

            this.shortDataItemName = shortDataItemName;
            return this;
        }

        public DataItemTranslationBuilder translationOptions(
            @Nullable final List<TranslationDefinition> translationOptions) {

            this.translationOptions = translationOptions;
            return this;
        }

        public DataItemTranslationBuilder app(@Nullable final String app) {

            this.app = app;
            return this;
        }

        public DataItemTranslationBuilder module(@Nullable final String module) {

            this.module = module;
            return this;
        }

        public DataItemTranslationBuilder family(@Nullable final String family) {

            this.family = family;
            return this;
        }

        public DataItemTranslationBuilder dataItemRecord(
            @Nullable final Document dataItemRecord) {

            this.dataItemRecord = dataItemRecord;
            return this;
        }

        public DataItemTranslationBuilder fieldQualifier(
            @Nullable final FieldQualifier field) {

            this.field = field;
            return this;
        }

        /**
         * Throws NwSysGlobalizationException with DATA_ITEM_TRANSLATION_MISSING_VALUE when
         * fieldQualifier was never set or was set to null.
         */
        public DataItemTranslation build() throws NwSysGlobalizationException {

            return new DataItemTranslation(this);
        }

    }

}
