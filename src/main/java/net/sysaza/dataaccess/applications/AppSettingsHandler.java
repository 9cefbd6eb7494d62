/*
 * createAppSettingsHandler checks the name and builds a handler. The constructor fetches the
 * AppSettings object from the metadata fetching service, copies its document and translates data
 * mapper entries within that copy. Translation collects entries whose source type is
 * translatableText and queries the translation table once for their ids in the context's language.
 * It then writes found values onto the objects and puts the converted objects back into the copied
 * document. Static accessors expose the table name, its BdmType and its field types.
 */
package net.sysaza.dataaccess.applications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.applications.api.metadata.applications.DataMapperObject;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.exceptions.NwSysAppSettingsException;
import net.sysaza.dataaccess.exceptions.NwSysContextException;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.globalization.GlobalizationUtils;
import net.sysaza.globalization.TranslationDefinition;
import net.sysaza.metadata.framework.MetadataFetchingService;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Loads an AppSettings record and translates its data mapper objects for the context's language.
 */
public class AppSettingsHandler {

    public static final String APP_SETTINGS = "AppSettings";
    public static final String APP_SETTING_NAME = "AppSettingName";

    /**
     * Pairs the table name with its BdmType, the same TENANTCORE that getTableType returns.
     */
    private static final Map.Entry<String, BdmType> APP_SETTINGS_TABLE_ENTRY = Map.entry(APP_SETTINGS, BdmType.TENANTCORE);
    /**
     * Field types for the AppSettings table's system columns. Map.of makes the map immutable, so
     * callers of getAppSettingsFieldTypeMap cannot change it.
     */
    private static final Map<String, NwDataFieldType> APP_SETTINGS_FIELD_TYPE_MAP = Map.of(
        APP_SETTING_NAME, NwDataFieldType.TEXT,
        "Lifecycle", NwDataFieldType.TEXT,
        "nwTenantStripe", NwDataFieldType.TEXT,
        "SystemGroup", NwDataFieldType.TEXT,
        "nwNateId", NwDataFieldType.ID);
    private static final BdmType APP_SETTING_TABLE_TYPE = BdmType.TENANTCORE;

    private final AppSettings cachedAppSettings;
    /**
     * Set once in the constructor by processDataMapperObjects: either the cached object's own list
     * or a translated list built from the copied document.
     */
    private List<DataMapperObject> processedDataMapperObjects;
    private final Document processedAppSettingsDoc;

    private AppSettingsHandler(@NonNull NwContext nwCtx, @NonNull String appSettingsName) throws NwSysAppSettingsException {
        MetadataFetchingService metadataService = MetadataService.getFetchingService();
        this.cachedAppSettings = metadataService.getObjectByName(nwCtx, AppSettings.class, appSettingsName);

        // Work on a copy so that the translations below don't alter the cached AppSettings document
        this.processedAppSettingsDoc = Document.parse(this.cachedAppSettings.getAppSettingsDoc().toJson());
        processDataMapperObjects(nwCtx);
    }

    /**
     * Returns the object as fetched, without any translated values.
     */
    public @NonNull AppSettings getCachedAppSettings() {
        return cachedAppSettings;
    }

    public List<DataMapperObject> getProcessedDataMapperObjects() {
        return this.processedDataMapperObjects;
    }

    public @NonNull Document getProcessedAppSettingsDoc() {
        return processedAppSettingsDoc;
    }

    /**
     * Serializes the processed copy, so the JSON carries translated values whenever translation
     * succeeded.
     */
    public @NonNull String getAppSettingsAsString() {
        return getProcessedAppSettingsDoc().toJson();
    }

    public static Map.Entry<String, BdmType> getAppSettingsTableEntry() {
        return APP_SETTINGS_TABLE_ENTRY;
    }

    public static Map<String, NwDataFieldType> getAppSettingsFieldTypeMap() {
        return APP_SETTINGS_FIELD_TYPE_MAP;
    }

    public static BdmType getTableType() {
        return APP_SETTING_TABLE_TYPE;
    }

    private void processDataMapperObjects(@NonNull NwContext nwCtx) throws NwSysAppSettingsException {
        String languageTag;
        try {
            languageTag = nwCtx.getLanguageTag();
        } catch (NwSysContextException e) {
            throw new NwSysAppSettingsException(e, NwSysAppSettingsException.ErrorCode.ERROR_FETCHING_LANGUAGE);
        }

        // For en-US or without data mapper objects there is nothing to translate, use the cached objects
        if (StringUtils.equals(languageTag, "en-US") || CollectionUtils.isEmpty(
            this.cachedAppSettings.getDataMapperObject())) {
            // Shares the cached object's own list and leaves processedAppSettingsDoc as an
            // untouched copy.
            this.processedDataMapperObjects = this.cachedAppSettings.getDataMapperObject();
            return;
        }

        try {
            // Converts the entries of the copied document, so setting translated values changes
            // only these new objects. If this conversion throws, the put below is skipped and the
            // copy keeps its untranslated entries.
            this.processedDataMapperObjects = DataMapperObject.documentListToObjectList(
                this.processedAppSettingsDoc.getDocumentList("DataMapperObject"));
            processTranslations(nwCtx, processedDataMapperObjects, languageTag);

            // Now we put back the processed DataMapperObjects back into the de-cached document
            processedAppSettingsDoc.put("DataMapperObject", getDataMapperDocuments(this.processedDataMapperObjects));
        } catch(NwSysDataUtilsException e) {
            // fall back to the untranslated cached objects
            NwServerLogger.warning(() -> "Failed to convert data mapper object to document", e);
            this.processedDataMapperObjects = this.cachedAppSettings.getDataMapperObject();
        }
    }

    /**
     * Objects are keyed by translation id, so when two share an id only the later one gets
     * updated; objects with no fetched translation keep their source value. Example: ids t1, t1,
     * t2 give a two-key map and one query for t1 and t2.
     */
    private void processTranslations(NwContext nwCtx, List<DataMapperObject> dataMapperObjects, String languageTag) {
        Map<String, DataMapperObject> translationsToFetch = new HashMap<>();

        for (DataMapperObject dmo : dataMapperObjects) {
            if (StringUtils.equals(dmo.getSourceType(), "translatableText")) {
                translationsToFetch.put(dmo.getSourceTranslationId(), dmo);
            }
        }

        // One query covers all ids; the id list is empty when no object is translatable.
        Map<String, String> translationMap =
            fetchTranslations(nwCtx, this.cachedAppSettings.getName(), new ArrayList<>(translationsToFetch.keySet()),
                languageTag);

        for (DataMapperObject dmo : translationsToFetch.values()) {
            String translationValue = translationMap.get(dmo.getSourceTranslationId());
            if (translationValue != null) {
                dmo.setSourceValue(translationValue);
            }
        }
    }

    /**
     * Builds one filter over ObjectSource, translation type, the given identifiers and the
     * language, then streams matching rows into an identifier-to-value map. A later row with the
     * same identifier overwrites an earlier one.
     */
    private static @NonNull Map<String, String> fetchTranslations(NwContext nwCtx, String appSettingName,
        List<String> keys, String languageTag) {

        Map<String, String> translationValueMap = new HashMap<>();
        Document queryMap = new Document("ObjectSource", appSettingName);
        queryMap.put("TranslationItemTypeChameleon", GlobalizationUtils.TranslationType.TRANSLATABLE_CONSTANT.getValue());
        queryMap.put("TranslationIdentifier", new Document("$in", keys));
        queryMap.put("TranslationLanguage", languageTag);

        // Try-with-resources closes the connection and result set. Any NwException is logged at
        // trace level and swallowed, so the caller gets whatever rows were read before the error,
        // possibly none.
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, TranslationDefinition.TABLE_CATEGORY)) {
            NwDbQueryStatement query =
                new NwDbQueryStatementLowLevelBuilder(nwCtx, TranslationDefinition.TRANSLATION_TABLE_ENTRY)
                    .setFieldTypeMap(TranslationDefinition.getFieldTypeMap())
                    .setFilterCriteria(queryMap)
                    .setStreamMode(true)
                    .build();

            try (NwDbQueryResultSet resultSet = query.execute(connect)) {
                while (resultSet.hasNext()) {
                    Document doc = resultSet.next();
                    translationValueMap.put(doc.getString("TranslationIdentifier"),
                        doc.getDocument("TranslationValueChameleonDependent").getString("dataItemValue"));
                }
            } catch (NwException ex) {
                NwServerLogger.trace(() -> "Error getting result set from Translations table: " + ex.getTranslatedMessage(
                    NwConstants.DEFAULT_LOCALE));
            }
        } catch (NwException ex) {
            NwServerLogger.trace(
                () -> "Error connecting to DB " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
        }

        return translationValueMap;
    }

    /**
     * Objects that fail conversion are logged and dropped, so the returned list can be shorter
     * than the input.
     */
    private static List<Document> getDataMapperDocuments(List<DataMapperObject> dataMapperObjects) {
        List<Document> dataMapperDocument = new ArrayList<>();
        for (DataMapperObject dmo : dataMapperObjects) {
            try {
                Document doc = NwDataUtils.objectToDocument(dmo);
                dataMapperDocument.add(doc);
            } catch (NwException ex) {
                NwServerLogger.warning(() -> "Failed to convert data mapper object to document", ex);
            }
        }
        return dataMapperDocument;
    }

    /**
     * StringUtils.isEmpty rejects null and "" but accepts a blank name such as " ", which goes on
     * to the metadata lookup.
     */
    public static AppSettingsHandler createAppSettingsHandler(@NonNull NwContext nwCtx, @NonNull String name)
        throws NwSysDataAccessException, NwSysAppSettingsException {
        if(StringUtils.isEmpty(name)) {
            throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.INVALID_NAME_ERROR);
        }

        return new AppSettingsHandler(nwCtx, name);
    }
}
