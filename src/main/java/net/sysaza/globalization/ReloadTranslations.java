/*
 * Rebuilds a tenant's translation table from its metadata for one or more families and target
 * languages, then schedules removal of entries the rebuild did not produce. reload reads the
 * languages and families from the input document and collects translation builders for each family
 * from data items, applications, app settings and list lookups. Each builder is built and saved
 * once per target language, and the saved ids go into nwIds. startDeleteJob hands those ids, the
 * families, the languages and this instance's construction timestamp to an asynchronous logic
 * block. deleteObsoleteTranslations stamps the saved rows with that timestamp and then deletes
 * older or unstamped rows in the same families and languages.
 */
package net.sysaza.globalization;

import io.jsonwebtoken.lang.Collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sysaza.applications.api.metadata.applications.ApplicationDefinition;
import net.sysaza.applications.api.metadata.applications.ApplicationLink;
import net.sysaza.applications.api.metadata.applications.ApplicationPage;
import net.sysaza.applications.api.metadata.applications.ApplicationRow;
import net.sysaza.applications.api.metadata.applications.ApplicationVisualization;
import net.sysaza.applications.api.metadata.applications.CardLayoutPage;
import net.sysaza.applications.api.metadata.applications.CardLayoutRow;
import net.sysaza.applications.api.metadata.applications.CompositeAppLink;
import net.sysaza.applications.api.metadata.applications.CompositeAppStep;
import net.sysaza.applications.api.metadata.applications.ControlActions;
import net.sysaza.applications.api.metadata.applications.DataMapperObject;
import net.sysaza.applications.api.metadata.applications.DetailApplicationConfig;
import net.sysaza.applications.api.metadata.applications.FieldAction;
import net.sysaza.applications.api.metadata.applications.ListFormActions;
import net.sysaza.applications.api.metadata.applications.RowAction;
import net.sysaza.applications.api.metadata.applications.SearchAction;
import net.sysaza.dataaccess.ApplicationProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.CacheManagement;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.applications.AppSettingsHandler;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelJoinBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.SimpleJoinDef;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One instance serves one reload run: setUp fills families and languages, and loadTranslations
 * appends to nwIds, so the fields accumulate across every family processed by reload.
 */
public class ReloadTranslations {

    /**
     * Name of the input subtable whose rows each carry a TenantLanguageTag; setUp rejects input
     * where this subtable is absent or empty.
     */
    public static final String RELOAD_LANGUAGES_SUBTABLE = "TranslationReloadLanguages";
    private static final String EXCEPTION_PROPERTIES_FILE = "nwsysglobalizationexception";
    private static final String APP_NAME = "ApplicationName";
    private static final String LOOKUP_NAME = "LookupName";
    public static final String TRAN_LANG = "TranslationLanguage";
    public static final String RELOAD_TIMESTAMP = "ReloadTimestamp";
    private static final String SYN_FAM = "SynFamily";
    private static final String DATA_ITEM = "DataItem";
    private static final String ACTION_NAME = "ActionName";
    private static final String TENANT_STRIPE = "nwTenantStripe";
    private static final String TENANT_LANGUAGE_TAG = "TenantLanguageTag";
    protected static final String LOOKUPS_LOOKUP_DISPLAY = "Lookups$LookupDisplay";
    protected static final String LOOKUP_KEYS = "LookupKeys";
    protected static final String LOOKUPS_SYSTEM_GROUP = "Lookups$SystemGroup";
    protected static final String SYSTEM_GROUP = "SystemGroup";
    protected static final String LOOKUP_DESCRIPTION = "LookupDescription";
    protected static final String LOOKUP_VALUE = "LookupValue";
    protected static final String VALUE = "Value";
    /**
     * Both joined tables live in the TENANTCOREADMIN category; the map gives the join builder the
     * category of each table it reads.
     */
    protected static final Map<String, BdmType> LOOKUP_KEYS_JOIN_MAP = Map
        .of(LOOKUP_KEYS, BdmType.TENANTCOREADMIN, "Lookups", BdmType.TENANTCOREADMIN);
    /**
     * Inner join of LookupKeys rows to their Lookups header: LookupKeys.nwHeaderId must equal
     * Lookups.nwId, so only keys with an existing header are returned.
     */
    protected static final List<SimpleJoinDef> LOOKUP_KEYS_JOIN_DEF_LIST =
        Arrays.asList(new SimpleJoinDef(LOOKUP_KEYS, Arrays.asList("nwHeaderId"), "Lookups", Arrays
            .asList("nwId")));
    /**
     * Declares the types of the filter and join fields so that nwHeaderId and nwId are compared as
     * ids and the tenant stripe and system group as text.
     */
    protected static final Map<String, NwDataFieldType> PROCESS_LOOKUPS_FIELD_MAP = Map
        .of(TENANT_STRIPE, NwDataFieldType.TEXT, LOOKUPS_SYSTEM_GROUP,
            NwDataFieldType.TEXT, "nwHeaderId", NwDataFieldType.ID, "nwId", NwDataFieldType.ID);
    /**
     * Source type a data mapping must have for processMappings to turn it into a translation
     * record.
     */
    private static final String TRANSLATABLE_CONSTANT = "translatableText";
    /**
     * Source language written on every builder; setUp overwrites it, so reload always uses en-US,
     * even on an instance made with the package constructor.
     */
    private String srcLang;
    private List<String> families;
    private final List<String> languages = new ArrayList<>();
    /**
     * Ids returned by every successful record save during this run; updateReloadTimestamp later
     * stamps exactly these rows.
     */
    private final List<String> nwIds = new ArrayList<>();
    /**
     * Captured once when the instance is created; rows saved in this run are stamped with it, and
     * rows in the reloaded families and languages stamped earlier, or never, are deleted.
     */
    private final long reloadTimestamp = System.currentTimeMillis();

    public ReloadTranslations() {
    }

    /**
     * Lets package callers set the source language directly when they use the builder methods
     * without going through reload.
     */
    ReloadTranslations(String srcLang) {
        this.srcLang = srcLang;
    }

    /**
     * Runs the whole reload; setUp must come first because it fills the families and languages
     * that the loop and startDeleteJob read. Per-record and per-object errors are collected as
     * localized messages and returned under ErrorList in the same input document rather than
     * thrown, while input validation and database connection failures propagate as exceptions.
     */
    public Document reload(NwContext nwCtx, Document inDoc, boolean validateSupportedLangs) throws NwException {
        setUp(nwCtx, inDoc, validateSupportedLangs);
        List<String> errorList = new ArrayList<>();
        for (String family : families) {
            errorList.addAll(loadTranslations(nwCtx, family));
        }
        // Queued only after every family is saved, so the driver document carries the complete
        // list of ids produced by this run.
        startDeleteJob(nwCtx);
        inDoc.put("ErrorList", errorList);

        // clear cache
        String tenant = nwCtx.getTenant();
        // The cache clear takes the base tenant flag as the string "true" or "false", true when
        // the current tenant equals the context's base tenant.
        String isBaseTenant = String.valueOf(StringUtils.equals(tenant, nwCtx.getBaseTenant()));
        CacheManagement.comprehensiveCacheClear(nwCtx, "Reload", tenant, isBaseTenant);
        return inDoc;
    }

    /**
     * Validates the input and fills the run state. An absent or empty language subtable and an
     * empty SynFamily list each raise a NwSysGlobalizationException, so reload never proceeds with
     * nothing to translate.
     */
    private void setUp(@NonNull NwContext nwCtx, @NonNull Document inDoc, boolean validateSupportedLangs) throws NwException {
        // source language is fixed to en-US
        srcLang = "en-US";
        if (Collections.isEmpty(inDoc.getDocumentList(RELOAD_LANGUAGES_SUBTABLE))) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.MISSING_SUPPORTED_LANGUAGES_RELOAD_APP,
                nwCtx.getTenant());
        }
        inDoc.getDocumentList(RELOAD_LANGUAGES_SUBTABLE)
             .forEach(lang -> languages.add(lang.getString(TENANT_LANGUAGE_TAG, "")));
        if (validateSupportedLangs) {
            // Optional check of the collected tags against the tenant's supported languages, done
            // before any family is read.
            GlobalizationUtils.validateSupportedLanguage(nwCtx, languages);
        }
        families = NwDocumentUtils.safeTypeList(inDoc.getList(SYN_FAM), String.class);
        if (families.isEmpty()) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.RELOAD_FAMILY_EMPTY);
        }
    }

    /**
     * Collects builders from four sources in a fixed order and then saves one record per builder
     * and target language. For example 3 builders and languages en-GB and fr-FR give 6 saves. The
     * same builder is reused for each language, with only the translation language changed before
     * build. A failed save adds a localized message and the loop continues with the next language
     * or builder.
     */
    List<String> loadTranslations(NwContext nwCtx, String family) throws NwException {
        //sets up translation records builders (missing translation language)
        List<String> errorList = new ArrayList<>();
        // processDataItems creates the list, and the later sources are appended to it, so data
        // item records are saved first.
        List<TranslationDefinition.TranslationBuilder> translationTableRecords = processDataItems(nwCtx, family, errorList);
        translationTableRecords.addAll(processApplications(nwCtx, family, errorList));
        translationTableRecords.addAll(processAppSettings(nwCtx, family));
        translationTableRecords.addAll(processLookups(nwCtx, family, errorList));

        for (TranslationDefinition.TranslationBuilder builder : translationTableRecords) {
            for (String targetLang : languages) {
                try {
                    TranslationDefinition record = builder.translationLanguage(targetLang).build();
                    // Only successful saves record an id; failed records get no id, so they are
                    // not stamped and cannot shield an older row from the delete job.
                    nwIds.add(record.save(nwCtx));
                } catch (NwException ex) {
                    errorList.add(NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), EXCEPTION_PROPERTIES_FILE,
                        NwSysGlobalizationException.ErrorCode.ERROR_TRANSLATING_RECORD.getResourceBundleKey(),
                        new String[]{ex.getTranslatedMessage(nwCtx.getLocale())}));
                }
            }
        }
        return errorList;
    }

    /**
     * Streams the tenant's lookup keys of this family joined to their lookup headers and turns
     * each displayable key into a LOOKUP_DESCRIPTION builder. A key that fails to convert adds an
     * error naming the lookup and processing continues; a failure opening or reading the result
     * set is rethrown as DB_CONNECT_FAIL.
     */
    List<TranslationDefinition.TranslationBuilder> processLookups(NwContext nwCtx, String family, List<String> errorList) throws NwSysGlobalizationException {
        List<TranslationDefinition.TranslationBuilder> translationTableRecords = new ArrayList<>();
        Document queryMap = new Document(TENANT_STRIPE, nwCtx.getTenant());
        queryMap.put(LOOKUPS_SYSTEM_GROUP, family);

        try (
            NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
            NwDbQueryResultSet resultSet =
                new NwDbQueryStatementLowLevelJoinBuilder(nwCtx, LOOKUP_KEYS_JOIN_MAP, LOOKUP_KEYS, LOOKUP_KEYS_JOIN_DEF_LIST, NwDbConstants.JoinType.INNER)
                    .setFilterCriteria(queryMap).setSkipTenancy(true).setFieldTypeMap(PROCESS_LOOKUPS_FIELD_MAP)
                    .setStreamMode(true).build().execute(connection)
        ) {
            while (resultSet.hasNext()) {
                Document lookupKeyDoc = resultSet.next();
                try {
                    String systemGroup = lookupKeyDoc.getString(LOOKUPS_SYSTEM_GROUP);
                    // Keys whose lookup header has LookupDisplay set to Value are skipped, so they
                    // produce no description translation.
                    if (StringUtils.equals(lookupKeyDoc.getString(LOOKUPS_LOOKUP_DISPLAY), VALUE)) {
                        continue;
                    }
                    // A key with an empty description falls back to its value as the source text,
                    // so such a key is still translated.
                    if (StringUtils.isEmpty(lookupKeyDoc.getString(LOOKUP_DESCRIPTION))) {
                        lookupKeyDoc.put(LOOKUP_DESCRIPTION, lookupKeyDoc.getString(LOOKUP_VALUE));
                    }
                    // The joined row names the group Lookups$SystemGroup; copying it to
                    // SystemGroup lets documentToObject fill the LookupKey field of that name.
                    lookupKeyDoc.put(SYSTEM_GROUP, systemGroup);
                    LookupKey lookupKey = NwDataUtils.documentToObject(LookupKey.class, lookupKeyDoc);
                    translationTableRecords.add(this.buildListLookupKeyTranslation(lookupKey, family));

                } catch (NwException ex) {
                    errorList.add(NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), EXCEPTION_PROPERTIES_FILE,
                        NwSysGlobalizationException.ErrorCode.ERROR_TRANSLATING_LISTLOOKUP.getResourceBundleKey(),
                        new String[]{lookupKeyDoc.getString(LOOKUP_NAME),
                            ex.getTranslatedMessage(nwCtx.getLocale())}));
                }
            }
        } catch (NwException ex) {
            throw new NwSysGlobalizationException(ex, true, NwSysGlobalizationException.ErrorCode.DB_CONNECT_FAIL);
        }
        return translationTableRecords;
    }

    /**
     * Builds a LOOKUP_DESCRIPTION record for one key: the lookup name is the object source, the
     * description is the source text and the lookup value is the key, so keys of one lookup are
     * told apart by value.
     */
    TranslationDefinition.TranslationBuilder buildListLookupKeyTranslation(LookupKey lookupKey, String family)
        throws NwSysGlobalizationException {
        return new TranslationDefinition.TranslationBuilder()
            .translationType(GlobalizationUtils.TranslationType.LOOKUP_DESCRIPTION.getValue())
            .family(family).objectSource(lookupKey.getLookupName())
            .sourceLanguage(srcLang)
            .sourceValue(lookupKey.getLookupDescription())
            .key(lookupKey.getLookupValue());
    }

    /**
     * Queues the CleanUpObsoleteTranslations logic block with a driver document holding the same
     * four values that deleteObsoleteTranslations takes. A queueing failure is only traced, so
     * reload still returns its errors and clears the cache.
     */
    void startDeleteJob(NwContext nwCtx) {
        //spawns a job to clean obsolete translations
        try {
            Document driverDoc = new Document("nwIds", nwIds).append("families", families)
                .append("languages", languages).append(RELOAD_TIMESTAMP, reloadTimestamp);
            LogicBlockService.getService().queueAsync(nwCtx,
                new LogicBlockInputDefault.Builder()
                    .setInputRecordSchemaName("Translations")
                    .setInputRecordData(driverDoc).build(),
                new LogicBlockServiceOptions("CleanUpObsoleteTranslations"));
        } catch (NwException ex) {
            NwServerLogger.trace(() -> "An error occurred while deleting translations ", ex);
        }
    }

    /**
     * Must stamp before deleting: updateReloadTimestamp marks every row saved in this run with the
     * run timestamp, and the delete then removes rows whose timestamp is empty or earlier.
     * Reversing the order would delete the rows just saved.
     */
    static void deleteObsoleteTranslations(@NonNull NwContext nwCtx, @NonNull List<String> families,
        @NonNull List<String> languages, @NonNull List<String> nwIds, @NonNull Long reloadTimestamp)
        throws NwException {
        // work on live records, restoring the original Nate id afterwards
        String nateId = "";
        // Only a context with a Nate container is switched to the live Nate id; the finally block
        // puts the previous id back even when the update or delete throws.
        if (nwCtx.hasNateContainer()) {
            nateId = nwCtx.getNateId();
            nwCtx.setNateId(NateRecordType.LIVE_NATE_ID);
        }
        try {
            updateReloadTimestamp(nwCtx, nwIds, reloadTimestamp);
            deleteTranslationsByTimestamp(nwCtx, families, languages, reloadTimestamp);
        } finally {
            if (StringUtils.isNotEmpty(nateId)) {
                nwCtx.setNateId(nateId);
            }
        }
    }

    /**
     * Sets ReloadTimestamp on the given ids in batches from splitNwIdList, opening one connection
     * per batch. A batch whose updated count differs from its size, for example 9998 of 10000, is
     * only logged as a warning and the next batch still runs.
     */
    static void updateReloadTimestamp(@NonNull NwContext nwCtx, @NonNull List<String> nwIds,
        @NonNull Long reloadTimestamp) throws NwException {
        List<List<String>> nwIdsDivided = splitNwIdList(nwIds);

        // update reload timestamp
        Document updateDoc = new Document(RELOAD_TIMESTAMP, reloadTimestamp);
        for (List<String> nwIdSubset : nwIdsDivided) {
            Document filterCriteria = new Document("nwId", new Document("$in", nwIdSubset));
            Map<String, NwDataFieldType> fieldMap = Map.of("nwId", NwDataFieldType.ID);
            try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, TranslationDefinition.TABLE_CATEGORY_NO_SPARSE)) {
                NwDbUpdateResult updateResult = new NwDbUpdateStatementLowLevelBuilder(
                    nwCtx, TranslationDefinition.TRANSLATION_TABLE_ENTRY_NO_SPARSE, updateDoc)
                    .setFilterCriteriaAndFieldMap(filterCriteria, fieldMap).build()
                    .execute(connection);
                if (updateResult.getNumberOfRecordsUpdated() != nwIdSubset.size()) {
                    NwServerLogger.warning(() -> "failed to update translation record");
                }
            }
        }
    }

    /**
     * Splits the ids into chunks of at most 10000 entries so that each filter list stays bounded.
     */
    static @NonNull List<List<String>> splitNwIdList(@NonNull List<String> nwIds) {
        // Works on a copy so the caller's list, which may be the live nwIds field, is not emptied
        // by the removals below.
        List<String> nwIdsToModify = new ArrayList<>(nwIds);
        List<List<String>> nwIdsDivided = new ArrayList<>();
        int count = 0;
        List<String> splitNwIdList = new ArrayList<>();
        while (!nwIdsToModify.isEmpty()) {
            String nwId = nwIdsToModify.remove(0);
            splitNwIdList.add(nwId);
            // divide records by ten thousands in case there are many records for an update
            if (++count < 10000 && !nwIdsToModify.isEmpty()) {
                continue;
            }
            nwIdsDivided.add(splitNwIdList);
            count = 0;
            splitNwIdList = new ArrayList<>();
        }
        return nwIdsDivided;
    }

    /**
     * Deletes in one statement every translation row whose SystemGroup is in the given families,
     * whose TranslationLanguage is in the given languages and whose ReloadTimestamp is empty or
     * earlier than the run timestamp. Rows of other families or languages are left alone.
     */
    static void deleteTranslationsByTimestamp(@NonNull NwContext nwCtx, @NonNull List<String> families,
        @NonNull List<String> languages, @NonNull Long reloadTimestamp) throws NwException {
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, TranslationDefinition.TABLE_CATEGORY_NO_SPARSE)) {
            NwDbDeleteStatementLowLevelBuilder builder =
                new NwDbDeleteStatementLowLevelBuilder(nwCtx, TranslationDefinition.TRANSLATION_TABLE_ENTRY_NO_SPARSE);
            Document filterCriteria = new Document(SYSTEM_GROUP, new Document("$in", families))
                .append(TRAN_LANG, new Document("$in", languages))
                .append("$or", Arrays.asList(
                    new Document(RELOAD_TIMESTAMP, new Document("$empty", "")),
                    new Document(RELOAD_TIMESTAMP, new Document("$lt", reloadTimestamp))));

            NwDbDeleteStatement delete = builder.setFilterCriteriaAndFieldTypeMap(filterCriteria, TranslationDefinition.FIELD_TYPE_MAP).build();
            delete.execute(connect);
        }
    }

    /**
     * Reads the live data item metadata of this family for the tenant and expands each item into
     * its label and help text builders. A failing item adds an error naming the data item and the
     * loop moves on; query failures are rethrown as DB_CONNECT_FAIL.
     */
    List<TranslationDefinition.TranslationBuilder> processDataItems(NwContext nwCtx, String family, List<String> errorList) throws NwSysGlobalizationException {
        List<TranslationDefinition.TranslationBuilder> translationTableRecords = new ArrayList<>();
        try (MetadataQuery query = new MetadataQuery()) {
            // Tenancy and Nate filtering are turned off on the query because the filter below
            // names the tenant stripe and the live Nate id itself.
            query.setSkipTenancy(true);
            query.setSkipNate(true);
            Document queryMap = new Document(TENANT_STRIPE, nwCtx.getTenant()).append("nwNateId", NateRecordType.LIVE_NATE_ID)
                .append(SYSTEM_GROUP, family);
            query.loadSingleData(nwCtx, nwCtx.getZoneData().getBaseLife(), DataItemUtilities.getTableName(), queryMap, null,
                DataItemUtilities.getTableCategory(), null, DataItemUtilities.DATA_ITEMS_FIELD_TYPE_MAP);

            while (query.hasNext()) {
                Document dataItemDoc = query.getNextDocument();
                try {
                    translationTableRecords.addAll(buildDataItemTranslations(dataItemDoc, family, srcLang));
                } catch (NwException ex) {
                    errorList.add(NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), EXCEPTION_PROPERTIES_FILE,
                        NwSysGlobalizationException.ErrorCode.ERROR_TRANSLATING_DATAITEM.getResourceBundleKey(),
                        new String[]{dataItemDoc.getString(DATA_ITEM), ex.getTranslatedMessage(nwCtx.getLocale())}));
                }
            }
        } catch (NwException ex) {
            throw new NwSysGlobalizationException(ex, true, NwSysGlobalizationException.ErrorCode.DB_CONNECT_FAIL);
        }
        return translationTableRecords;
    }

    /**
     * Reads the live application definitions of this family for the tenant, converts each to
     * ApplicationDefinition and expands it with buildApplicationTranslations. An application that
     * fails to convert or expand adds an error message and a trace entry, and the remaining
     * applications are still processed.
     */
    List<TranslationDefinition.TranslationBuilder> processApplications(NwContext nwCtx, String family, List<String> errorList) throws NwSysGlobalizationException {
        //brings in and iterates through each app that is included in the group.
        List<TranslationDefinition.TranslationBuilder> translationTableRecords = new ArrayList<>();
        try (MetadataQuery query = new MetadataQuery()) {
            query.setSkipTenancy(true);
            query.setSkipNate(true);

            Document queryMap = new Document(TENANT_STRIPE, nwCtx.getTenant()).append("nwNateId", NateRecordType.LIVE_NATE_ID)
                .append("SystemGroup", family);
            query.loadSingleData(nwCtx, nwCtx.getZoneData().getBaseLife(), ApplicationProcessor.getApplicationsTableName(),
                queryMap, null, ApplicationProcessor.getApplicationsTableType(), null, ApplicationProcessor.getAppFieldTypeMap());

            while (query.hasNext()) {
                Document appDoc = query.getNextDocument();

                try {
                    ApplicationDefinition application = NwDataUtils.documentToObject(ApplicationDefinition.class, appDoc);
                    translationTableRecords.addAll(buildApplicationTranslations(application));
                } catch (NwException ex) {
                    //if application failed to process a specific application, continue processing the others.
                    errorList.add(NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), EXCEPTION_PROPERTIES_FILE,
                        NwSysGlobalizationException.ErrorCode.ERROR_TRANSLATING_DATAITEM.getResourceBundleKey(),
                        new String[]{appDoc.getString(APP_NAME), ex.getTranslatedMessage(nwCtx.getLocale())}));
                    NwServerLogger.trace(() -> "Invalid app state. Could not process app " + appDoc
                        .getString(APP_NAME) + " - "
                        + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                }
            }
        } catch (NwException ex) {
            throw new NwSysGlobalizationException(ex, true, NwSysGlobalizationException.ErrorCode.DB_CONNECT_FAIL);
        }
        return translationTableRecords;
    }

    /**
     * Reads the live AppSettings rows of this family for the tenant and collects builders for
     * their translatable constant mappings. There is no per-row error handling here; a query
     * failure is rethrown as DB_CONNECT_FAIL.
     */
    @NonNull
    List<TranslationDefinition.TranslationBuilder> processAppSettings(NwContext nwCtx, String family) throws NwSysGlobalizationException {
        //brings in and iterates through each app setting that is included in the group.
        List<TranslationDefinition.TranslationBuilder> translationTableRecords = new ArrayList<>();
        try (MetadataQuery query = new MetadataQuery()) {
            query.setSkipTenancy(true);
            query.setSkipNate(true);
            Document queryMap = new Document(TENANT_STRIPE, nwCtx.getTenant())
                .append("nwNateId", NateRecordType.LIVE_NATE_ID).append("SystemGroup", family);

            query.loadSingleData(nwCtx, nwCtx.getZoneData().getBaseLife(), "AppSettings", queryMap, null,
                AppSettingsHandler.getTableType(), null, AppSettingsHandler.getAppSettingsFieldTypeMap());

            while (query.hasNext()) {
                Document appDoc = query.getNextDocument();
                translationTableRecords.addAll(buildAppSettingsTranslations(appDoc, family));
            }
        } catch (NwException ex) {
            throw new NwSysGlobalizationException(ex, true, NwSysGlobalizationException.ErrorCode.DB_CONNECT_FAIL);
        }
        return translationTableRecords;
    }

    /**
     * Builds label and help text builders for one data item. Without a Synonyms list, a
     * non-message item gets a short and a long label record that both use the item name as source
     * text, and a message item gets none. With synonyms, each synonym gives short and long labels
     * for non-message items and a help text record for any item type when HelpText is set.
     */
    static List<TranslationDefinition.TranslationBuilder> buildDataItemTranslations(Document dataItemDoc, String family, String srcLang) throws NwException {
        //check if message item
        List<TranslationDefinition.TranslationBuilder> dataItemTranslations = new ArrayList<>();
        boolean isMessageDataItem = StringUtils.equals(dataItemDoc.getString(DataItemUtilities.getDataItemType()), DataItemType.Message.getValue());

        String dataItemName = dataItemDoc.getString(DATA_ITEM, "");
        List<Document> synonymsList = dataItemDoc.getDocumentList("Synonyms");
        if (synonymsList == null) {
            if (!isMessageDataItem) {
                GlobalizationUtils.SynonymLabelKeys labelKeys = GlobalizationUtils.buildSynonymLabelKeys(dataItemName, null);
                TranslationDefinition.TranslationBuilder shortLabelTranslation = new TranslationDefinition.TranslationBuilder();
                shortLabelTranslation.translationType(GlobalizationUtils.TranslationType.DATA_ITEM.getValue())
                    .family(family).objectSource(dataItemName).sourceLanguage(srcLang)
                    .sourceValue(dataItemName).key(labelKeys.getShortLabelKey());
                dataItemTranslations.add(shortLabelTranslation);

                TranslationDefinition.TranslationBuilder longLabelTranslation = new TranslationDefinition.TranslationBuilder();
                longLabelTranslation.translationType(GlobalizationUtils.TranslationType.DATA_ITEM.getValue())
                    .family(family).objectSource(dataItemName).sourceLanguage(srcLang)
                    .sourceValue(dataItemName).key(labelKeys.getLongLabelKey());
                dataItemTranslations.add(longLabelTranslation);
            }
        } else {
            for (Document synonym : synonymsList) {
                // The label keys depend on both the data item name and the synonym, so each
                // synonym gets its own short, long and help text keys.
                GlobalizationUtils.SynonymLabelKeys labelKeys = GlobalizationUtils.buildSynonymLabelKeys(dataItemName, synonym);
                if (!isMessageDataItem) {
                    String srcValShort = synonym.getString("ShortLabel", "");
                    String srcValLong = synonym.getString("Label", "");
                    //skip when both labels are empty
                    if (StringUtils.isAllEmpty(srcValShort, srcValLong)) {
                        // This continue also skips the help text step below, so a non-message
                        // synonym with both labels empty yields no help text record either.
                        continue;
                    }
                    // A missing label is copied from the other one; for example ShortLabel Qty
                    // with an empty Label gives Qty for both records.
                    if (StringUtils.isEmpty(srcValLong)) {
                        srcValLong = srcValShort;
                    } else if (StringUtils.isEmpty(srcValShort)) {
                        srcValShort = srcValLong;
                    }
                    TranslationDefinition.TranslationBuilder shortLabelTranslation = new TranslationDefinition.TranslationBuilder();
                    shortLabelTranslation.translationType(GlobalizationUtils.TranslationType.DATA_ITEM.getValue())
                        .family(family).objectSource(dataItemName).sourceLanguage(srcLang)
                        .sourceValue(srcValShort).key(labelKeys.getShortLabelKey());
                    dataItemTranslations.add(shortLabelTranslation);

                    TranslationDefinition.TranslationBuilder longLabelTranslation = new TranslationDefinition.TranslationBuilder();
                    longLabelTranslation.translationType(GlobalizationUtils.TranslationType.DATA_ITEM.getValue())
                        .family(family).objectSource(dataItemName).sourceLanguage(srcLang)
                        .sourceValue(srcValShort).sourceValue(srcValLong).key(labelKeys.getLongLabelKey());
                    dataItemTranslations.add(longLabelTranslation);
                }

                // Reached for every synonym of a message item, so message items can only produce
                // help text records.
                String helpText = synonym.getString("HelpText", "");
                if (StringUtils.isNotEmpty(helpText)) {
                    TranslationDefinition.TranslationBuilder helpTextTranslation = new TranslationDefinition.TranslationBuilder();
                    helpTextTranslation.translationType(GlobalizationUtils.TranslationType.HELP_TEXT.getValue())
                        .family(family).objectSource(dataItemName).sourceLanguage(srcLang)
                        .sourceValue(helpText).key(labelKeys.getHelpTextKey());
                    dataItemTranslations.add(helpTextTranslation);
                }
            }
        }
        return dataItemTranslations;
    }

    /**
     * Gathers an application's builders in a fixed order: layout pages, rows and detail display
     * names, then actions, then translatable constants from mappings, then card layout pages and
     * rows. An NwException from the action step aborts the whole application.
     */
    List<TranslationDefinition.TranslationBuilder> buildApplicationTranslations(ApplicationDefinition appDoc) throws NwException {
        List<TranslationDefinition.TranslationBuilder> translationTableRecords = new ArrayList<>();
        translationTableRecords.addAll(buildLayoutTranslations(appDoc));
        translationTableRecords.addAll(buildApplicationActionTranslations(appDoc));
        translationTableRecords.addAll(buildTranslatableConstantValues(appDoc));
        translationTableRecords.addAll(buildCardLayoutTranslations(appDoc));
        return translationTableRecords;
    }

    @NonNull
    List<TranslationDefinition.TranslationBuilder> buildAppSettingsTranslations(Document appSettings, String family) {
        String settingsName = appSettings.getString("AppSettingName");
        TranslationDefinition.TranslationBuilder builder =
            new TranslationDefinition.TranslationBuilder();
        builder.translationType(GlobalizationUtils.TranslationType.TRANSLATABLE_CONSTANT.getValue())
               .family(family).objectSource(settingsName)
               .sourceLanguage(srcLang);
        return new ArrayList<>(buildTranslatableConstantValuesAppSettings(appSettings, settingsName, family));
    }

    /**
     * Builds PAGE, ROW and DETAIL_APP_DISPLAY records. Entries without a title are skipped. An
     * unnamed page or row is keyed by a counter that advances only for unnamed entries and
     * restarts at zero for rows; for example pages A, unnamed and unnamed, all titled, get keys A,
     * 0 and 1.
     */
    private List<TranslationDefinition.TranslationBuilder> buildLayoutTranslations(ApplicationDefinition appDoc) {
        List<TranslationDefinition.TranslationBuilder> translationTableRecords = new ArrayList<>();

        int count = 0;
        // Add any custom pages in the translation table
        List<ApplicationPage> pages = appDoc.getPages();
        if (pages != null) {
            for (ApplicationPage page : pages) {
                String pageKey = page.getPageName();
                String srcVal = page.getTitle();
                // check source values exist before building a translation
                if (StringUtils.isEmpty(srcVal)) {
                    continue;
                }
                if (StringUtils.isEmpty(pageKey)) {
                    //add an integer value to page key if missing pageName
                    pageKey = Integer.toString(count);
                    count++;
                }

                TranslationDefinition.TranslationBuilder pageTranslation =
                    new TranslationDefinition.TranslationBuilder();
                pageTranslation.translationType(GlobalizationUtils.TranslationType.PAGE.getValue())
                               .objectSource(appDoc.getName()).family(appDoc.getFamily()).sourceLanguage(srcLang)
                               .sourceValue(srcVal).key(pageKey);
                translationTableRecords.add(pageTranslation);
            }
        }

        count = 0;
        // Add any custom rows in the translation table
        List<ApplicationRow> rows = appDoc.getRows();
        if (rows != null) {
            for (ApplicationRow row : rows) {
                String rowKey = row.getRowName();
                String srcVal = row.getFormComponentTitle();
                if (StringUtils.isEmpty(srcVal)) {
                    continue;
                }
                if (StringUtils.isEmpty(rowKey)) {
                    //add an integer value to row key if missing rowName
                    rowKey = Integer.toString(count);
                    count++;
                }

                TranslationDefinition.TranslationBuilder rowTranslation =
                    new TranslationDefinition.TranslationBuilder();
                rowTranslation.translationType(GlobalizationUtils.TranslationType.ROW.getValue())
                              .family(appDoc.getFamily()).objectSource(appDoc.getName()).sourceLanguage(srcLang)
                              .sourceValue(srcVal).key(rowKey);
                translationTableRecords.add(rowTranslation);
            }
        }

        // Add any display names for detail applications in the translation table
        List<DetailApplicationConfig> detailApps = appDoc.getDetailApplicationConfigs();
        if (!Collections.isEmpty(detailApps)) {
            for (DetailApplicationConfig detail : detailApps) {
                String displayName = detail.getDisplayName();
                if (StringUtils.isEmpty(displayName)) {
                    continue;
                }
                String key = detail.getDetailAppName();
                // Both the detail application name, used as key, and its display name must be set;
                // otherwise the entry gives no record.
                if (StringUtils.isAnyEmpty(key, displayName)) {
                    continue;
                }

                TranslationDefinition.TranslationBuilder detailDisplayTranslation =
                    new TranslationDefinition.TranslationBuilder();
                detailDisplayTranslation
                    .translationType(GlobalizationUtils.TranslationType.DETAIL_APP_DISPLAY.getValue())
                    .family(appDoc.getFamily()).objectSource(appDoc.getName()).sourceLanguage(srcLang)
                    .sourceValue(displayName).key(key);
                translationTableRecords.add(detailDisplayTranslation);
            }
        }
        return translationTableRecords;
    }

    /**
     * Runs the shared helper over six action kinds: field, row, list form, control, search and
     * composite app steps. Each kind passes its own ActionType, used to derive the key, and its
     * own translation type.
     */
    private List<TranslationDefinition.TranslationBuilder> buildApplicationActionTranslations(ApplicationDefinition appDoc) throws NwException {
        List<FieldAction> fieldActions = appDoc.getFieldActions();
        List<TranslationDefinition.TranslationBuilder> translations =
            new ArrayList<>(buildAppActionTranslationsHelper(fieldActions,
                GlobalizationUtils.ActionType.FIELD_ACTION,
                GlobalizationUtils.TranslationType.FIELD_ACTION.getValue(),
                appDoc.getName(), appDoc.getFamily()));

        List<RowAction> rowActions = appDoc.getRowActions();
        translations.addAll(buildAppActionTranslationsHelper(rowActions,
            GlobalizationUtils.ActionType.ROW_ACTION,
            GlobalizationUtils.TranslationType.ROW_ACTION.getValue(),
            appDoc.getName(), appDoc.getFamily()));

        List<ListFormActions> formActions = appDoc.getListFormActions();
        translations.addAll(buildAppActionTranslationsHelper(formActions,
            GlobalizationUtils.ActionType.FORM_ACTION,
            GlobalizationUtils.TranslationType.FORM_ACTION.getValue(),
            appDoc.getName(), appDoc.getFamily()));

        List<ControlActions> controlActions = appDoc.getControlActions();
        translations.addAll(buildAppActionTranslationsHelper(controlActions,
            GlobalizationUtils.ActionType.CONTROL_ACTION,
            GlobalizationUtils.TranslationType.CONTROL_ACTION.getValue(),
            appDoc.getName(), appDoc.getFamily()));

        List<SearchAction> searchActions = appDoc.getSearchActions();
        translations.addAll(buildAppActionTranslationsHelper(searchActions,
            GlobalizationUtils.ActionType.SEARCH_ACTION,
            GlobalizationUtils.TranslationType.SEARCH_ACTION.getValue(),
            appDoc.getName(), appDoc.getFamily()));

        List<CompositeAppStep> compositeAppSteps = appDoc.getCompositeAppSteps();
        translations.addAll(buildAppActionTranslationsHelper(compositeAppSteps,
            GlobalizationUtils.ActionType.COMPOSITE_APP_STEPS,
            GlobalizationUtils.TranslationType.COMPOSITE_APP_STEPS.getValue(),
            appDoc.getName(), appDoc.getFamily()));

        return translations;
    }

    /**
     * Converts each action to a Document so one loop can read any action class. Composite app
     * steps are translated by DisplayName and all other kinds by ActionName, and the key comes
     * from GlobalizationUtils.getActionRowKey. An entry missing either text or key is skipped, and
     * a null list gives an empty result.
     */
    private List<TranslationDefinition.TranslationBuilder> buildAppActionTranslationsHelper(List<?> actionsList,
        GlobalizationUtils.ActionType type, String translationType,
        String app, String family) throws NwException {
        List<TranslationDefinition.TranslationBuilder> translations = new ArrayList<>();

        // Add any actions in the translation table
        if (actionsList != null) {
            for (Object action : actionsList) {
                Document actionDocument = NwDataUtils.objectToDocument(action);
                String srcVal;
                if (type == GlobalizationUtils.ActionType.COMPOSITE_APP_STEPS) {
                    srcVal = actionDocument.getString("DisplayName", "");
                } else {
                    srcVal = actionDocument.getString(ACTION_NAME, "");
                }
                String key = GlobalizationUtils.getActionRowKey(type, actionDocument);
                if (StringUtils.isEmpty(srcVal) || StringUtils.isEmpty(key)) {
                    continue;
                }

                TranslationDefinition.TranslationBuilder actionTranslation =
                    new TranslationDefinition.TranslationBuilder();
                actionTranslation.objectSource(app).family(family)
                                 .sourceLanguage(srcLang).sourceValue(srcVal)
                                 .translationType(translationType)
                                 .key(key);
                translations.add(actionTranslation);
            }
        }

        return translations;
    }

    /**
     * Converts the setting's DataMapperObject documents to objects; a document that fails to
     * convert is traced and left out, while the others are still processed.
     */
    @NonNull
    private List<TranslationDefinition.TranslationBuilder> buildTranslatableConstantValuesAppSettings(Document appSettings, String appSetting,
        String family) {
        List<TranslationDefinition.TranslationBuilder> translationTableRecords = new ArrayList<>();
        List<Document> dataMapperObjects = appSettings.getDocumentList("DataMapperObject");
        List<DataMapperObject> mappingsList = new ArrayList<>();

        if (dataMapperObjects != null) {
            for (Document d : dataMapperObjects) {
                try {
                    mappingsList.add(NwDataUtils.documentToObject(DataMapperObject.class, d));
                } catch (NwException ex) {
                    NwServerLogger
                        .trace(() -> "Deserialization failed when converting document to Data Mapper Object class.");
                }
            }
        }

        if (!mappingsList.isEmpty()) {
            translationTableRecords.addAll(processMappings(mappingsList, appSetting, family));
        }

        return translationTableRecords;
    }

    /**
     * Collects translatable constant records from the data mappings of app links, visualizations,
     * search actions and composite app links, all with the application name as object source.
     */
    private List<TranslationDefinition.TranslationBuilder> buildTranslatableConstantValues(ApplicationDefinition appDoc) {
        List<TranslationDefinition.TranslationBuilder> translationTableRecords = new ArrayList<>();
        translationTableRecords.addAll(buildTranslationsAppLink(appDoc));
        translationTableRecords.addAll(buildTranslationsVisualizations(appDoc));
        translationTableRecords.addAll(buildTranslationsSearchActions(appDoc));
        translationTableRecords.addAll(buildTranslationsCompositeAppLinks(appDoc));
        return translationTableRecords;
    }

    private List<TranslationDefinition.TranslationBuilder> buildTranslationsVisualizations(ApplicationDefinition appDoc) {
        List<TranslationDefinition.TranslationBuilder> translationTableRecords = new ArrayList<>();
        List<ApplicationVisualization> visualizations = appDoc.getAppVisualizations();

        if (visualizations != null) {
            for (ApplicationVisualization visualization : visualizations) {
                List<DataMapperObject> mappingsList = visualization.getDataMapperList();
                translationTableRecords.addAll(processMappings(mappingsList, appDoc.getName(), appDoc.getFamily()));
            }
        }
        return translationTableRecords;
    }

    private List<TranslationDefinition.TranslationBuilder> buildTranslationsAppLink(ApplicationDefinition appDoc) {
        List<TranslationDefinition.TranslationBuilder> translationTableRecords = new ArrayList<>();
        List<ApplicationLink> appLinks = appDoc.getAppLinks();

        if (appLinks != null) {
            for (ApplicationLink link : appLinks) {
                List<DataMapperObject> mappingsList = link.getDataMapperObjects();
                translationTableRecords.addAll(processMappings(mappingsList, appDoc.getName(), appDoc.getFamily()));
            }
        }
        return translationTableRecords;
    }

    /**
     * Turns each mapping whose source type is translatableText into a TRANSLATABLE_CONSTANT record
     * and ignores the rest. A null list yields an empty result.
     */
    @NonNull
    private List<TranslationDefinition.TranslationBuilder> processMappings(@Nullable List<DataMapperObject> mappingsList, String objectSource,
        String family) {
        List<TranslationDefinition.TranslationBuilder> translationTableRecords = new ArrayList<>();
        if (mappingsList != null) {
            for (DataMapperObject mapping : mappingsList) {
                if (StringUtils.equals(TRANSLATABLE_CONSTANT, mapping.getSourceType())) {
                    // sourceTranslationId can be null or empty
                    String key = StringUtils.defaultString(mapping.getSourceTranslationId());
                    TranslationDefinition.TranslationBuilder constantTranslation =
                        new TranslationDefinition.TranslationBuilder();
                    constantTranslation.translationType(GlobalizationUtils.TranslationType.TRANSLATABLE_CONSTANT.getValue())
                                       .family(family).objectSource(objectSource).sourceLanguage(srcLang)
                                       .sourceValue((String) mapping.getSourceValue()).key(key);
                    translationTableRecords.add(constantTranslation);
                }
            }
        }
        return translationTableRecords;
    }

    private List<TranslationDefinition.TranslationBuilder> buildTranslationsSearchActions(ApplicationDefinition appDoc) {
        List<TranslationDefinition.TranslationBuilder> translationTableRecords = new ArrayList<>();
        List<SearchAction> searchActions = appDoc.getSearchActions();

        if (searchActions != null) {
            for (SearchAction search : searchActions) {
                List<DataMapperObject> mappingsList = search.getDataMappings();
                translationTableRecords.addAll(processMappings(mappingsList, appDoc.getName(), appDoc.getFamily()));
            }
        }
        return translationTableRecords;
    }

    private List<TranslationDefinition.TranslationBuilder> buildTranslationsCompositeAppLinks(ApplicationDefinition appDoc) {
        List<TranslationDefinition.TranslationBuilder> translationTableRecords = new ArrayList<>();
        List<CompositeAppLink> appLinks = appDoc.getCompositeAppLinks();

        if (appLinks != null) {
            for (CompositeAppLink link : appLinks) {
                List<DataMapperObject> mappingsList = link.getDataMappings();
                translationTableRecords.addAll(processMappings(mappingsList, appDoc.getName(), appDoc.getFamily()));
            }
        }
        return translationTableRecords;
    }

    /**
     * Card layout counterpart of buildLayoutTranslations, producing CARD_PAGE and CARD_ROW
     * records. Untitled entries are skipped, and the unnamed-entry counter restarts at zero for
     * rows.
     */
    private List<TranslationDefinition.TranslationBuilder> buildCardLayoutTranslations(ApplicationDefinition appDoc) {
        // Going to add the page and row source values to the Translation Table
        List<TranslationDefinition.TranslationBuilder> translationTableRecords = new ArrayList<>();

        int count = 0;

        // Add any custom pages in the translation table
        List<CardLayoutPage> pages = appDoc.getCardLayoutPages();
        if (pages != null) {
            for (CardLayoutPage page : pages) {
                String pageKey = page.getPage();
                String srcVal = page.getTitle();
                // check source values exist before building a translation
                if (StringUtils.isEmpty(srcVal)) {
                    continue;
                }
                if (StringUtils.isEmpty(pageKey)) {
                    //add an integer value to page key if missing page
                    pageKey = Integer.toString(count);
                    count++;
                }

                TranslationDefinition.TranslationBuilder pageTranslation =
                    new TranslationDefinition.TranslationBuilder();
                pageTranslation.translationType(GlobalizationUtils.TranslationType.CARD_PAGE.getValue())
                               .family(appDoc.getFamily()).objectSource(appDoc.getName()).sourceLanguage(srcLang)
                               .sourceValue(srcVal).key(pageKey);
                translationTableRecords.add(pageTranslation);
            }
        }
        count = 0;

        // Add any custom rows in the translation table
        List<CardLayoutRow> rows = appDoc.getCardLayoutRows();
        if (rows != null) {
            for (CardLayoutRow row : rows) {
                String rowKey = row.getRow();
                String srcVal = row.getTitle();
                // check source values exist before building a translation
                if (StringUtils.isEmpty(srcVal)) {
                    continue;
                }
                if (StringUtils.isEmpty(rowKey)) {
                    //add an integer value to row key if missing row
                    rowKey = Integer.toString(count);
                    count++;
                }

                TranslationDefinition.TranslationBuilder rowTranslation =
                    new TranslationDefinition.TranslationBuilder();
                rowTranslation.translationType(GlobalizationUtils.TranslationType.CARD_ROW.getValue())
                              .family(appDoc.getFamily()).objectSource(appDoc.getName()).sourceLanguage(srcLang)
                              .sourceValue(srcVal).key(rowKey);
                translationTableRecords.add(rowTranslation);
            }
        }
        return translationTableRecords;
    }

    /**
     * Returns the live list rather than a copy, so changes by a caller reach the ids that
     * startDeleteJob sends.
     */
    List<String> getNwIds() {
        return this.nwIds;
    }

    /**
     * Exposes the construction time of this instance, the same value stamped on saved rows and
     * used as the delete cut-off.
     */
    long getReloadTimestamp() {
        return this.reloadTimestamp;
    }
}
