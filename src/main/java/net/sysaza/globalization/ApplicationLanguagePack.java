package net.sysaza.globalization;

import io.jsonwebtoken.lang.Collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.schemavalidate.FieldQualifier;
import net.sysaza.dataaccess.schemavalidate.FieldQualifierUtils;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.managedStructures.NextworldCache;
import net.sysaza.managedStructures.NextworldCacheBuilder;
import net.sysaza.managedStructures.NextworldCacheEntry;
import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwJarUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.io.CacheLoaderException;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class holds a copy of an application's details stored in mongo and has
 * translation provider methods to provide translated data-quickly.
 *
 * The data of the application will be copied to var 'appTranslatedData' after
 * this class's method: 'translateAppBuilderData' is executed.
 */
public class ApplicationLanguagePack implements Serializable {

    // Serial Version ID
    private static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(ApplicationLanguagePack.class);
    // Constants
    private static final String OBJ_KEY = "ObjectKey";
    private static final String SRC_VAL = "SourceValue";
    private static final String DATA_ITEMS = "DataItems";
    private static final String PAGES = "Pages";
    private static final String ROWS = "Rows";
    private static final String ACTIONS = "Actions";
    private static final String TRANSLATION_TYPE = "TranslationItemTypeChameleon";
    private static final String OBJ_SOURCE = "ObjectSource";
    private static final String TRANSLATION_LANG = "TranslationLanguage";

    /**
     * Maps tenant to its default language tag. It is shared across threads, hence the concurrent
     * map.
     */
    private static final Map<String, String> tenantLanguages = new ConcurrentHashMap<>();

    // Class Variables
    private static NextworldCache<AppLanguagePackCacheKey, ApplicationLanguagePack> appLangPackCache;
    private Document appTranslatedData;
    /**
     * Names of data items the pack used. This set is serialised with the pack so data item
     * invalidation still works on cached copies.
     */
    private HashSet<String> dataItemUsage = new HashSet<>();

    private String app;
    private String hdApp;
    private String module;
    private String family;
    private String language;

    /**
     * Keyed by type, object source and key, holding the first translation value found for each
     * key.
     */
    private transient HashMap<AppTranslationKey, String> appDataTranslationsMap = new HashMap<>();
    private transient Map<AppTranslationKey, TranslationDefinition> processedTranslations = new HashMap<>();
    private transient Map<FieldQualifier, DataItemTranslation> fetchedTranslationList = new HashMap<>();
    private transient Map<FieldQualifier, String> fieldsMap = new HashMap<>();

    // Cache Creation
    static {
        // The cache name embeds the build branch and build number of the nw-apiserver jar, so each
        // build gets its own cache and never reads entries serialised by another build. Lookup
        // failures fall back to "local" and "000".
        String branchBuild;
        String VERSION_JAR = "nw-apiserver-";
        try {
            branchBuild = NwJarUtils.getBuildBranch(VERSION_JAR);

        } catch (NwException ex) {
            branchBuild = "local";
        }
        String buildBuild;
        try {
            buildBuild = NwJarUtils.getBuildNumber(VERSION_JAR);
        } catch (NwException ex) {
            buildBuild = "000";
        }
        if (StringUtils.isEmpty(branchBuild)) {
            branchBuild = "local";
        }
        if (StringUtils.isEmpty(buildBuild)) {
            buildBuild = "000";
        }
        String cacheName = "ApplicationLanguagePack" + "_" + branchBuild + "_" + buildBuild;

        // CLASS_VERSION is derived from the class layout and serves as the default cache version.
        // The ApplicationLanguagePackVersion property can override it. The entry limit defaults to
        // 2000.
        appLangPackCache = new NextworldCacheBuilder<AppLanguagePackCacheKey, ApplicationLanguagePack>(NextworldCacheBuilder.CacheType.AUTO, cacheName, ConfigProperties.getProperty(Long.class, "ApplicationLanguagePackVersion", CLASS_VERSION), false)
                .setCacheLimit(ConfigProperties.getProperty(Integer.class, "ApplicationLanguagePack", 2000))
                .setCacheLoader(entryKey -> {
                    try {
                        NwContext nwCtx = entryKey.getNwCtx();
                        Document appData = entryKey.getAppData();
                        String familySave = entryKey.getFamily();
                        String moduleSave = entryKey.getModule();
                        // The loader may run on a thread other than the requester's, so the logger
                        // context is set from the key's context before anything is logged.
                        NwServerLogger.setContext(nwCtx.getTenant(), nwCtx.getUser(), nwCtx.getZone(), nwCtx.isForceLoglevel());
                        NwServerLogger.trace(() -> "AppCache Miss App Lang Pack: " + nwCtx.getTenant() + " / "
                                + nwCtx.getLifecycle() + " / " + nwCtx.getZone() + " / " + entryKey.getApp()
                                + " / " + entryKey.getLanguage() + " / " + familySave + " / " + moduleSave);
                        return new ApplicationLanguagePack(nwCtx, entryKey.getApp(), moduleSave, familySave, appData, entryKey.getLanguage());
                    } catch (Exception ex) {
                        NwServerLogger.error(() -> String.format("Exception caught during appLangPackCache load. Stack trace: %s", NwDebugUtils.parseStackTrace(ex.getStackTrace())));
                        // The exception is rethrown after logging so the cache reports the failure
                        // as a CacheLoaderException; getApplicationLanguagePack then unwraps it.
                        throw ex;
                    }
                }).buildOrGetExisting();

        NwServerLogger.trace(() -> "App Language Pack is: " + appLangPackCache.getClass().getSimpleName());

        if (ConfigProperties.getIsTest()) {
            NwServerLogger.testTrace(() -> "App Language Pack is: " + appLangPackCache.getClass().getSimpleName());
        }
    }

    /**
     * Logs the unique set of tenants that have application language packs in
     * memory
     */
    public static void dumpUniqueTenants() {
        Set<String> tenants = new HashSet<>();
        // Iterates the whole cache just for logging, which can be slow when the cache is large.
        for (NextworldCacheEntry<AppLanguagePackCacheKey, ApplicationLanguagePack> entry : appLangPackCache.entries()) {
            if (!tenants.contains(entry.getKey().getTenant())) {
                tenants.add(entry.getKey().getTenant());
            }
        }
        NwServerLogger.trace(() -> "MEMORY DUMP - Applications Language Pack Unique Tenants: " + tenants);
    }

    /**
     * Method used to retrieve the translated application data from the
     * ApplicationLanguagePack Class. Takes in the context, application details
     * and appBuilderData.
     *
     * @param appBuilderData appBuilderData
     * @param app Application that is being requested.
     * @param language Language that the user has set their preference to.
     * @param family Family of the applications
     * @param module module of the application
     * @param nwCtxIn nwContext
     *
     * @return Returns a document of the Data from the ApplicationLanguagePack
     * with the translations.
     *
     * @throws NwSysGlobalizationException if Application details are not
     * provided.
     */
    public static @NonNull Document getApplicationLanguagePack(@NonNull NwContext nwCtxIn, @NonNull String app, @Nullable String module, @Nullable String family, @Nullable Document appBuilderData, @NonNull String language) throws NwSysGlobalizationException {
        NwContext nwCtx = nwCtxIn.getNwMetadataContext();

        Objects.requireNonNull(nwCtx, "Context cannot be null.");

        Document appTranslatedData;

        String oldLife = nwCtx.getLifecycle();
        try {
            if (StringUtils.startsWithIgnoreCase(family, "Next")
                    && !StringUtils.equals(nwCtx.getTenant(), nwCtx.getBaseTenant())) {
                // Apps in a family starting with "Next", requested by a tenant other than the base
                // tenant, are translated against the base lifecycle of the zone. The finally block
                // below puts the caller's lifecycle back even when a lookup or validation throws,
                // because nwCtx is a shared metadata context and would otherwise keep the switched
                // lifecycle.
                nwCtx.setLifecycle(nwCtx.getZoneData().getBaseLife());
            }

            if (StringUtils.isEmpty(app)) {
                throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.MISSING_APP);
            }

            // Validation runs before the cache lookup so that stale generated data missing
            // DataItems, Pages, Rows or Actions fails fast with EXPIRED_APPGEN and is never loaded
            // into the cache.
            validateAppDataShape(appBuilderData);

            // An empty language falls back to the tenant default, so two requests for the same
            // app, one with no language and one with the tenant tag, resolve to the same cache
            // entry.
            if (StringUtils.isEmpty(language)) {
                language = getTenantDefaultLanguage(nwCtx);
            }

            String logLang = language;
            NwServerLogger.trace(() -> "AppCache Get App Lang Pack: " + nwCtx.getTenant() + " / " + nwCtx.getLifecycle()
                    + " / " + nwCtx.getZone() + " / " + app + " / " + logLang);
            try {
                // The cache key is built from the context together with app, language, family,
                // module and the builder data. The loader reads the context and data back out of
                // the key, so both must already be final here: the lifecycle switch above and the
                // language default below have to come first.
                ApplicationLanguagePack appLangPack = appLangPackCache.get(new AppLanguagePackCacheKey(nwCtx, app, language, family, module, appBuilderData));
                // A null from the cache means the loader produced nothing, and this is turned into
                // a CACHE_LOAD_FAILURE instead of handing back a null document.
                if (appLangPack == null) {
                    NwServerLogger.error(() -> "Application Language Pack Error did not load anything.");

                    throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.CACHE_LOAD_FAILURE);
                }
                appTranslatedData = appLangPack.appTranslatedData;
            } catch (CacheLoaderException ex) {
                // The cache wraps loader failures in CacheLoaderException. An
                // AppLanguageRuntimeException cause is unwrapped and rethrown so callers see the
                // original error; any other cause is logged and the wrapper itself is rethrown.
                if (ex.getCause() instanceof AppLanguageRuntimeException) {
                    throw (AppLanguageRuntimeException) ex.getCause();
                } else {
                    NwServerLogger.error(() -> "Unknown cache error: " + ex.getMessage(), ex);
                    throw ex;
                }
            }
        } finally {
            // Restored on every path, including the exceptions thrown above, so the context handed
            // back by getNwMetadataContext never keeps the base lifecycle.
            nwCtx.setLifecycle(oldLife);
        }
        return appTranslatedData;
    }

    /**
     * Clear cache entry by app
     *
     * @param tenant
     * @param generationZone
     * @param app
     * @param lifecycle
     * @param isSync
     */
    public static void clearCacheByApp(String tenant, String generationZone, String app, String lifecycle, boolean isSync) {
        // When the cache is distributed, a clear that did not come from a sync request is ignored,
        // because the shared cache already reflects the change. Direct callers must pass isSync as
        // true to clear it.
        if (!isSync && appLangPackCache.getCacheType() == NextworldCacheBuilder.CacheType.DISTR) {
            return;
        }
        try {
            NwContext sysCtx = NwSystemContext.getSysCtx();
            // Entries are keyed by generation zone key, not by zone name, so the zone name is
            // resolved through the system context before any key is built.
            String generationZoneKey = sysCtx.getTenantData().getZoneData(generationZone, true)
                    .getGenerationZoneKey();
            NwServerLogger.trace(() -> "Clearing app cache by app: " + tenant + "/" + generationZone + "/" + generationZoneKey + "/" + lifecycle + "/" + app);
            Document tenantConfig = fetchTenantLocalizationConfigRecord(sysCtx);
            Set<String> clearLangs = new HashSet<>();
            // Exact keys are removed for every language the tenant supports. If the config record
            // cannot be read, only "en-US" is cleared, matching the default used by
            // getTenantDefaultLanguage.
            if (tenantConfig == null) {
                clearLangs.add("en-US");
            } else {
                if (!StringUtils.isEmpty(tenantConfig.getString("TenantLanguageTag"))) {
                    clearLangs.add(tenantConfig.getString("TenantLanguageTag"));
                }
                List<Document> tenantLangs = tenantConfig.getDocumentList("SupportedLanguages");
                if (tenantLangs != null) {
                    for (Document lang : tenantLangs) {
                        if (!StringUtils.isEmpty(lang.getString("TenantLanguageTag"))) {
                            clearLangs.add(lang.getString("TenantLanguageTag"));
                        }
                    }
                }
            }
            for (String targetLang : clearLangs) {
                appLangPackCache.remove(new AppLanguagePackCacheKey(tenant, generationZoneKey, lifecycle, targetLang, app));
                NwServerLogger.verbose(() -> "AppCache clear: " + tenant + "/" + generationZone + "/" + generationZoneKey + "/" + lifecycle + "/" + app + "/" + targetLang);
            }
            // Also clear cache for any lifecycles.
            for (NextworldCacheEntry<AppLanguagePackCacheKey, ApplicationLanguagePack> entry : appLangPackCache.entries()) {
                AppLanguagePackCacheKey key = entry.getKey();
                // Entries are compared with generationZoneKey here, as in the exact removals
                // above.
                if (StringUtils.equals(entry.getKey().getApp(), app) && StringUtils.equals(key.getGenerationZone(), generationZoneKey)) {
                    appLangPackCache.remove(entry.getKey());
                    NwServerLogger.verbose(() -> "AppCache clear: " + key.getTenant() + "/" + key.getGenerationZone() + "/" + key.getLifecycle() + "/" + key.getApp() + "/" + key.getLanguage());
                }
            }
        } catch (NwException ex) {
            // If the system context cannot be built, nothing is cleared and the failure is only
            // logged; no exception reaches the caller.
            NwServerLogger.error(() -> "Failed to build system context to clear Application Language Pack cache: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
        }
    }

    /**
     * clear all application cache
     *
     * @param isSync
     */
    public static void clearAllCache(boolean isSync) {
        if (!isSync && appLangPackCache.getCacheType() == NextworldCacheBuilder.CacheType.DISTR) {
            return;
        }
        appLangPackCache.clear();
        NwServerLogger.trace(() -> "AppCacheClear: CLEAR ALL");
    }

    /**
     * clear cache by data item and its usage
     *
     * @param tenant
     * @param zone
     * @param lifecycle
     * @param dataItem
     * @param isSync
     */
    public static void clearCacheByDataItem(String tenant, String zone, String lifecycle, String dataItem, boolean isSync) {
        if (!isSync && appLangPackCache.getCacheType() == NextworldCacheBuilder.CacheType.DISTR) {
            return;
        }
        NwServerLogger.trace(() -> "Clearing Application Language Pack by data item: " + dataItem + "/" + tenant + "/" + zone + "/" + lifecycle);
        // If the generation zone key cannot be resolved it stays null, and StringUtils.equals then
        // matches only entries whose key also has a null generation zone.
        String generationZoneKey = null;
        try {
            NwContext nwCtx = NwSystemContext.getSysCtx();
            generationZoneKey = nwCtx.getTenantData().getZoneData(zone, true).getGenerationZoneKey();
        } catch (NwException ex) {
            NwServerLogger.error(() -> "Failed to get system context for cache clearing: " + ex.getMessage(), ex);
        }
        for (NextworldCacheEntry<AppLanguagePackCacheKey, ApplicationLanguagePack> entry : appLangPackCache.entries()) {
            // dataItemUsage is filled while the pack is built, so only packs whose app actually
            // used this data item are evicted.
            if (entry.getValue().dataItemUsage.contains(dataItem) && StringUtils.equals(entry.getKey().getGenerationZone(), generationZoneKey)) {
                AppLanguagePackCacheKey key = entry.getKey();
                // A fresh key is built from tenant, generation zone, lifecycle, language and app
                // for removal, which assumes the cache key's equality is based on those five
                // fields alone.
                appLangPackCache.remove(new AppLanguagePackCacheKey(key.getTenant(), key.getGenerationZone(), key.getLifecycle(), key.getLanguage(), key.getApp()));
                NwServerLogger.verbose(() -> "AppCache clear: " + key.getTenant() + "/" + key.getGenerationZone() + "/" + key.getLifecycle() + "/" + key.getApp() + "/" + key.getLanguage());
            }
        }
    }

    /**
     * clear all cache by tenant
     *
     * @param tenant
     * @param isBaseTenant
     * @param isSync
     */
    public static void clearAllByTenant(String tenant, boolean isBaseTenant, boolean isSync) {
        if (!isSync && appLangPackCache.getCacheType() == NextworldCacheBuilder.CacheType.DISTR) {
            return;
        }
        NwServerLogger.trace(() -> "Clearing Application Language Pack by Tenant: " + tenant + "/ / " + isBaseTenant);
        // Clearing the base tenant clears everything, since tenants can be served translations
        // resolved against the base lifecycle, as in getApplicationLanguagePack.
        if (isBaseTenant) {
            clearAllCache(true);
        } else {
            for (NextworldCacheEntry<AppLanguagePackCacheKey, ApplicationLanguagePack> entry : appLangPackCache.entries()) {
                AppLanguagePackCacheKey key = entry.getKey();
                if (StringUtils.equals(tenant, key.getTenant())) {
                    appLangPackCache.remove(new AppLanguagePackCacheKey(key.getTenant(), key.getGenerationZone(), key.getLifecycle(), key.getLanguage(), key.getApp()));
                    NwServerLogger.verbose(() -> "AppCache clear: " + key.getTenant() + "/" + key.getGenerationZone() + "/" + key.getLifecycle() + "/" + key.getApp() + "/" + key.getLanguage());
                }
            }
        }
    }

    /**
     * Drops the memoised default languages, so the next lookup for each tenant rereads its
     * localization config.
     */
    public static void clearAllTenantLanguages() {
        tenantLanguages.clear();
    }

    //-----------------HELPER FUNCTIONS------------------//
    /**
     * Helper function to get the default tenant language
     *
     * @param nwCtx - the context
     * @return the default language or en-US
     */
    private static String getTenantDefaultLanguage(NwContext nwCtx) {
        // The tenant default is memoised for the life of the process, or until
        // clearAllTenantLanguages is called. A config change is not seen until then. A failed
        // config read also stores "en-US" until cleared.
        String language = tenantLanguages.get(nwCtx.getTenant());
        if (language == null) {
            Document tenantConfig = fetchTenantLocalizationConfigRecord(nwCtx);
            if (tenantConfig != null && !StringUtils.isEmpty(tenantConfig.getString("TenantLanguageTag"))) {
                language = tenantConfig.getString("TenantLanguageTag");
            } else {
                language = "en-US";
            }
            tenantLanguages.put(nwCtx.getTenant(), language);
        }

        return language;
    }

    /**
     * Constructor takes in application name and language. Contains logic to
     * translate the application data
     *
     * @param nwCtx nw context.
     * @param application Application name.
     * @param moduleIn Application module.
     * @param familyIn Application family.
     * @param appBuilderData Application data that has not been tampered with
     * from Mongo
     * @param langIn Language provided by the user
     */
    ApplicationLanguagePack(@NonNull NwContext nwCtx, @NonNull String application, @NonNull String moduleIn, @NonNull String familyIn, @NonNull Document appBuilderData, @NonNull String langIn) throws NwException {
        Objects.requireNonNull(nwCtx, "nwContext cannot be null in the AppLangPack constructor.");
        if (StringUtils.isEmpty(moduleIn)) {
            this.module = "";
        } else {
            this.module = moduleIn;
        }
        if (StringUtils.isEmpty(familyIn)) {
            this.family = "";
        } else {
            this.family = familyIn;
        }
        this.language = langIn;
        // Track if application is a header.
        if (appBuilderData.containsKey("HeaderApplication")) {
            // Retain original name for detail data item and ember translations.
            this.hdApp = application;
            // Get header for data item and ember translations
            this.app = appBuilderData.getString("HeaderApplication");
        } else {
            this.app = application;
        }
        Document translationData = translateAppBuilderData(nwCtx, appBuilderData);
        // Handle detail apps
        if (appBuilderData.containsKey("DetailApplicationNames")) {
            // When there is no header, the app itself acts as the header of its detail apps;
            // translateDetailDisplay keys detail display names by hdApp.
            if (StringUtils.isEmpty(this.hdApp)) {
                this.hdApp = this.app;
            }
            processDetailApps(nwCtx, appBuilderData, translationData);
        }
        // TimeStamp records when the pack was built, so a client can tell how fresh the cached
        // data is.
        translationData.put("TimeStamp", System.currentTimeMillis());
        translationData.put("Language", this.language);
        this.appTranslatedData = translationData;
        // The working maps are transient and only needed while building. They are cleared so the
        // cached pack keeps just appTranslatedData and dataItemUsage.
        this.appDataTranslationsMap.clear();
        this.fetchedTranslationList.clear();
        fieldsMap.clear();
    }

    //-----------------HELPER FUNCTIONS------------------//
    /**
     * Helper function to validate if appBuilderData document provided has all
     * the required keys
     *
     * @param appBuilderData appBuilderData document
     *
     * @throws NwSysGlobalizationException
     */
    private static void validateAppDataShape(Document appBuilderData) throws NwSysGlobalizationException {
        if (appBuilderData == null
                || !appBuilderData.containsKey(ApplicationLanguagePack.DATA_ITEMS)
                || !appBuilderData.containsKey(ApplicationLanguagePack.PAGES)
                || !appBuilderData.containsKey(ApplicationLanguagePack.ROWS)
                || !appBuilderData.containsKey(ApplicationLanguagePack.ACTIONS)) {
            // Missing values. Throw AppGen exception.
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.EXPIRED_APPGEN);
        }
    }

    //-----------------HELPER FUNCTIONS------------------//
    /**
     * Helper function to fetch tenant's localization configurations record from
     * the database
     *
     * @param nwCtx nw context.
     *
     * @return the config record, or null if it could not be fetched
     */
    static @Nullable Document fetchTenantLocalizationConfigRecord(NwContext nwCtx) {
        try {
            return GlobalizationUtils.fetchTenantLocalizationConfig(nwCtx);
        } catch (NwException ex) {
            NwServerLogger.trace(() -> "Failed to fetch Tenant Config record in ApplicationLanguagePack. Error: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
            return null;
        }
    }

    //-----------------HELPER FUNCTIONS------------------//
    /**
     * Helper function to translate the application appBuilderData
     *
     * @param nwCtx nw context.
     * @param appBuilderData Application data that has not been tampered with
     * from Mongo
     *
     * @return the translated application data
     */
    private Document translateAppBuilderData(NwContext nwCtx, Document appBuilderData) throws NwException {
        Document translationData = new Document();

        loadTranslationMaps(nwCtx, appBuilderData);

        /* create DataItems record */
        if (Collections.isEmpty(fieldsMap)) {
            translationData.put("DataItemTranslations", new ArrayList());
        } else {
            translationData.put("DataItemTranslations", buildDataItems(appBuilderData.getDocumentList(DATA_ITEMS)));
        }

        /* create Detail App Display Name Translation */
        if (!StringUtils.isEmpty(appBuilderData.getString("DisplayName"))) {
            String detailDisplayNameTranslation = translateDetailDisplay(appBuilderData);
            if (!StringUtils.isEmpty(detailDisplayNameTranslation)) {
                translationData.put("DisplayName", detailDisplayNameTranslation);
            }
        }

        /* create Pages and Rows records */
        List<Document> pages = appBuilderData.getDocumentList(PAGES);
        List<Document> rows = appBuilderData.getDocumentList(ROWS);
        Map<String, Map<String, String>> layoutTranslationsMap = processAppBuilderLayout(pages, rows);
        // processAppBuilderLayout always returns exactly the keys Pages and Rows, each mapping
        // ObjectKey to text.
        for (Map.Entry e : layoutTranslationsMap.entrySet()) {
            translationData.put((String) e.getKey(), (Map) e.getValue());
        }

        /* create action records */
        Document actions = appBuilderData.getDocument(ACTIONS);
        processAppBuilderActions(actions, translationData);

        /* Create Datamapper (TranslatableConstants) record*/
        List<Document> constants = appBuilderData.getDocumentList("TranslatableConstants");
        // Constants are keyed by app, which processDetailApps reassigns per detail app, so detail
        // constants resolve under the detail app name.
        Map<String, String> dataMapperTranslationMap = processAppDataMapper(constants);
        translationData.put("TranslatableConstants", dataMapperTranslationMap);

        /* create Card Pages and Card Rows record */
        List<Document> cardPages = appBuilderData.getDocumentList("CardPages");
        List<Document> cardRows = appBuilderData.getDocumentList("CardRows");
        Map<String, Map<String, String>> cardTranslationsMap = processCardTranslations(cardPages, cardRows);
        for (Map.Entry<String, Map<String, String>> e : cardTranslationsMap.entrySet()) {
            translationData.put(e.getKey(), e.getValue());
        }

        return translationData;
    }

    /**
     * loads all translation records from the database for the application's data
     * items and translations
     *
     * @param nwCtx
     * @param generatedAppData
     *
     * @throws NwException
     */
    private void loadTranslationMaps(NwContext nwCtx, Document generatedAppData) throws NwException {
        List<Document> generatedDataItems = generatedAppData.getDocumentList(DATA_ITEMS);

        // Skip parsing if there is no data item array.
        if (!Collections.isEmpty(generatedDataItems)) {
            for (Document dataItem : generatedDataItems) {
                String dataItemName = dataItem.getString("DataItem");
                try {
                    // A data item with an empty name is logged and skipped along with its sub
                    // fields; the rest of the app still loads.
                    parseDataItemForMap(dataItemName, dataItem.getBoolean("LookupField", false));
                } catch (NwException ex) {
                    NwServerLogger.trace(() -> "Data Item was empty for app " + this.app, ex);
                    continue;
                }

                List<Document> subtableFields = dataItem.getDocumentList("Fields");
                if (!Collections.isEmpty(subtableFields)) {
                    for (Document subField : subtableFields) {
                        try {
                            // Get the complete data item
                            String fullDataItemName = dataItemName + "." + subField.getString("DataItem");
                            parseDataItemForMap(fullDataItemName, subField.getBoolean("LookupField", false));
                        } catch (NwException ex) {
                            NwServerLogger.trace(() -> "Data Item was empty for app " + this.app, ex);
                        }
                    }
                }
            }
        }

        // Translation Query
        List<TranslationDefinition> appTranslations = new ArrayList<>();
        // Data item labels come from a separate synonym lookup using family, module and app. Only
        // app and page text comes from the Translations query below.
        fetchedTranslationList = DataItemUtilities.getBestSynonymTranslations(nwCtx, fieldsMap, this.family, this.module, this.app);
        for (Map.Entry<FieldQualifier, DataItemTranslation> fetchedTranslation : fetchedTranslationList.entrySet()) {
            DataItemTranslation translation = fetchedTranslation.getValue();
            // Each translation resolves its preferred synonym here, before
            // buildDataItemTranslationDoc reads the long and short labels.
            translation.findBestSynonymTranslation();
        }
        buildAndExecuteTranslationTableQuery(nwCtx, appTranslations);
        loadAppDataTranslationsMap(appTranslations);
    }

    //-----------------HELPER FUNCTIONS------------------//
    /**
     * sub-function of loadTranslationMaps. Goes through entry and checks if it
     * is a valid string - it should normally never be empty.
     *
     * @param fullDataItemName data item name as a composite field name
     *
     * @param isTableLookup check if data item is table lookup
     *
     * @throws NwSysAppLangPackDataItemException if the data item name is
     * empty.
     */
    private void parseDataItemForMap(@Nullable String fullDataItemName, boolean isTableLookup) throws NwSysAppLangPackDataItemException {
        if (StringUtils.isEmpty(fullDataItemName)) {
            throw new NwSysAppLangPackDataItemException(NwSysAppLangPackDataItemException.ErrorCode.EMPTY_DATA_ITEM, "parseDataItemForMap");
        }
        FieldQualifier field = FieldQualifierUtils.buildQualifierFromCompositeField(fullDataItemName);
        // Lookup fields take their synonym from the table lookup, other fields from the data item
        // itself.
        String dataItemForSynonym = isTableLookup ? field.tableLookup() : field.dataItem();
        fieldsMap.put(field, dataItemForSynonym);
    }

    /**
     * build query to fetch records of all the app translations using the app
     * name as filter in the where clause
     *
     * @param nwCtx the context
     * @param appTranslations list of translation documents
     */
    private void buildAndExecuteTranslationTableQuery(NwContext nwCtx, List<TranslationDefinition> appTranslations) {
        // For "en-US" no Translations query runs, so every page, row, action and constant falls
        // back to its SourceValue.
        if (!StringUtils.equals(this.language, "en-US")) {
            Document appFilterCriteria;
            // Once a header is set, records under either the header name or the requested app name
            // are loaded, so both detail and header translations are available.
            if (StringUtils.isNotEmpty(this.hdApp)) {
                appFilterCriteria = new Document(TRANSLATION_TYPE, new Document("$in", GlobalizationUtils.TranslationType.getAppTypes()))
                        .append(OBJ_SOURCE, new Document("$in", List.of(this.app, this.hdApp)))
                        .append(TRANSLATION_LANG, this.language);
            } else {
                appFilterCriteria = new Document(TRANSLATION_TYPE, new Document("$in", GlobalizationUtils.TranslationType.getAppTypes()))
                        .append(OBJ_SOURCE, this.app)
                        .append(TRANSLATION_LANG, this.language);

            }
            try (MetadataQuery query = new MetadataQuery()) {
                query.loadSingleData(nwCtx, null, "Translations",
                        appFilterCriteria,
                        null,
                        TranslationDefinition.TABLE_CATEGORY,
                        null,
                        TranslationDefinition.FIELD_TYPE_MAP);
                while (query.hasNext()) {
                    try {
                        TranslationDefinition translation = NwDataUtils.documentToObject(TranslationDefinition.class, query.getNextDocument());
                        appTranslations.add(translation);
                    } catch (NwSysDataUtilsException ex) {
                        NwServerLogger.trace(() -> "Failed to convert Translation record from Document to TranslationDefinition", ex);
                    }
                }
            } catch (NwException ex) {
                NwServerLogger.trace(() -> "Translation query threw an exception: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
            }
        }
    }

    /**
     * This method loads the appDataTranslationsMap data structure matching the
     * returned values from the query for ApplicationDocument
     *
     * @param appTranslations - list of translation documents
     */
    private void loadAppDataTranslationsMap(List<TranslationDefinition> appTranslations) {
        for (TranslationDefinition translation : appTranslations) {
            AppTranslationKey key = new AppTranslationKey(translation.getTranslationType(), translation.getObjectSource(), translation.getKey());
            // Only the first record seen for a key is kept. A later record with the same key is
            // dropped. If it also carries the same tenant stripe, it is logged as a duplicate,
            // because stripes cannot then tell the two apart. Which one wins depends on the order
            // the translations query returns them in.
            if (appDataTranslationsMap.get(key) != null) {
                // processedTranslations is filled in the same branch as appDataTranslationsMap, so
                // a key present in one is always present in the other and this get cannot return
                // null here.
                if (StringUtils.equals(translation.getTenantStripe(), processedTranslations.get(key).getTenantStripe())) {
                    NwServerLogger.error(() -> "Found duplicate record for the translation with the key - "
                            + "TranslationItemType: " + key.type
                            + "ObjectSource: " + key.objectSource
                            + "TranslationIdentifier: " + key.key);
                }
                // The first translation found for a key is kept.
                continue;
            } else {
                appDataTranslationsMap.put(key, translation.getTranslationValue());
                processedTranslations.put(key, translation);
            }
        }
    }

    //-----------------HELPER FUNCTIONS------------------//
    /**
     * Helper function process detail apps. If detail application names or
     * detail apps arent found, it will throw an expired app gen exception.
     *
     * @param nwCtx nw context.
     * @param appBuilderData appBuilderData
     * @param translationData translationData
     *
     * @throws NwException
     */
    private void processDetailApps(NwContext nwCtx, Document appBuilderData, Document translationData) throws NwException {
        // DetailApplicationNames and DetailApps are walked in parallel by position. Each name is
        // also the key of that detail app's own builder data inside appBuilderData.
        List<String> concatDetailAppNames = NwDocumentUtils.safeTypeList(appBuilderData.getList("DetailApplicationNames"), String.class);
        List<Document> detailApps = appBuilderData.getDocumentList("DetailApps");
        if (Collections.isEmpty(concatDetailAppNames) || Collections.isEmpty(detailApps)) {
            throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.EXPIRED_APP_GEN_WITH_REASON, "Missing detail applications");
        } else {
            Document detailTranslations = new Document();
            int index = 0;
            for (String detailApp : concatDetailAppNames) {
                if (detailApps.isEmpty() || detailApps.get(index) == null) {
                    NwServerLogger.error(() -> "Processing detail apps for '" + app + "' failed.");
                    throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.MISSING_APP_WITH_INFO, app);
                } else if (detailApps.get(index) instanceof Document) {
                    Document currentApp = detailApps.get(index);
                    // app is reassigned to the detail app name so all key lookups in
                    // translateAppBuilderData target that detail app. The field keeps the last
                    // detail app name after the loop.
                    app = currentApp.getString("DetailAppName");
                    Document detailAppData = appBuilderData.getDocument(detailApp);
                    // Each detail app must have the same shape as a top-level app, or the whole
                    // pack fails with EXPIRED_APPGEN.
                    validateAppDataShape(detailAppData);
                    if (!StringUtils.isEmpty(currentApp.getString("DisplayName"))) {
                        detailAppData.put("DisplayName", currentApp.getString("DisplayName"));
                    }
                    // This recursion also runs loadTranslationMaps again, adding to fieldsMap and
                    // the translation maps built for the parent.
                    Document detailTranslatedData = translateAppBuilderData(nwCtx, detailAppData);
                    detailTranslations.put(detailApp, detailTranslatedData);
                    index++;
                } else {
                    throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.EXPIRED_APPGEN);
                }
            }

            translationData.put("DetailApplications", detailTranslations);
        }
    }

    /**
     * Get the translated display name for the detail app
     *
     * @param appBuilderData
     *
     * @return the translation display name for the detail app
     */
    private String translateDetailDisplay(Document appBuilderData) {
        // A detail display name is keyed with hdApp as the object source and the detail app name
        // as the key, for example type DETAIL_APP_DISPLAY, source "Header", key "Detail".
        AppTranslationKey detailDisplayKey = new AppTranslationKey(GlobalizationUtils.TranslationType.DETAIL_APP_DISPLAY.getValue(), this.hdApp, this.app);
        String translation = appDataTranslationsMap.get(detailDisplayKey);
        if (StringUtils.isEmpty(translation)) {
            // With no stored translation, the source display name is returned, so a non-empty
            // DisplayName always yields a value.
            translation = appBuilderData.getString("DisplayName");
        }
        return translation;
    }

    /**
     * Build up the translation documents for the data items for the generated
     * app
     *
     * @param generatedDataItemsList
     *
     * @return the data item translation documents
     */
    private List<Document> buildDataItems(List<Document> generatedDataItemsList) {
        List<Document> dataItemTranslations = new ArrayList<>();

        for (Document dataItemDoc : generatedDataItemsList) {
            Document dataItemTranslation = fetchDataItemTranslation(dataItemDoc, null);
            if (dataItemTranslation == null) {
                NwServerLogger.trace(() -> "Skipped data item: + " + dataItemDoc.getString(("DataItem")));
                continue;
            }

            dataItemTranslations.add(dataItemTranslation);
            processFieldsForDataItemUsage(dataItemTranslation);
        }

        return dataItemTranslations;
    }

    /**
     * Recursive function to translate the data item being passed in, and any
     * sub data items.
     *
     * Example data item:
     * d_BB201ReferenceTrans_d_BB200MasterFile_Strength
     *
     * @param dataItemDoc the data item being processed
     * @param subtable the subtable the data item is on
     *
     * @return Translation document, or null if no translation found
     */
    private @Nullable Document fetchDataItemTranslation(@Nullable Document dataItemDoc, @Nullable String subtable) {
        if (dataItemDoc == null) {
            return null;
        }

        // Sub fields are prefixed with their parent to form the composite name, for example
        // "Parent.Child", matching how fieldsMap was filled.
        String fieldName = StringUtils.isEmpty(subtable) ? dataItemDoc.getString("DataItem") : subtable + "." + dataItemDoc.getString("DataItem");
        FieldQualifier field = FieldQualifierUtils.buildQualifierFromCompositeField(fieldName);
        DataItemTranslation translation = fetchedTranslationList.get(field);

        Document translationDoc = buildDataItemTranslationDoc(translation);

        // A data item with no fetched translation is dropped together with all of its sub fields.
        if (translationDoc == null) {
            return null;
        }

        if (!Collections.isEmpty(dataItemDoc.getDocumentList("Fields"))) {
            List<Document> subtableFieldTranslationDocs = new ArrayList<>();

            for (Document subField : dataItemDoc.getDocumentList("Fields")) {
                Document fetchedTranslation = fetchDataItemTranslation(subField, fieldName);
                if (fetchedTranslation == null) {
                    NwServerLogger.trace(() -> "Skipped sub field: + " + subField.getString(("DataItem")));
                    continue;
                }

                subtableFieldTranslationDocs.add(fetchedTranslation);
            }

            // Only sub fields that have a translation are listed; the list may be empty but is
            // still written whenever the source has Fields.
            translationDoc.put("Fields", subtableFieldTranslationDocs);
        }

        return translationDoc;
    }

    /**
     * Build a data item translation doc for a {@link DataItemTranslation}. This
     * takes out some attributes that aren't needed on the client side.
     *
     * @param translation the translation to build from
     *
     * @return the translation document
     */
    private static @Nullable Document buildDataItemTranslationDoc(@Nullable DataItemTranslation translation) {
        if (translation == null) {
            return null;
        }

        // The composite name is rebuilt from the qualifier, so the DataItem in the output uses the
        // qualifier's form rather than the raw source string.
        Document doc = new Document("DataItem", translation.getFieldQualifier().buildCompositeFieldName(false));
        doc.put("Label", translation.getLongLabelTranslation());
        doc.put("ShortLabel", translation.getShortLabelTranslation());

        return doc;
    }

    /**
     * Process through the tree of data item translations and reference
     * dataItemUsage to see what data items were part of the app.
     *
     * @param dataItemTranslation document to scan for sub data items to be
     * handled
     */
    private void processFieldsForDataItemUsage(Document dataItemTranslation) {
        String dataItem = dataItemTranslation.getString("DataItem", "");
        if (dataItemTranslation.containsKey("Fields")) {
            for (Document subField : dataItemTranslation.getDocumentList("Fields")) {
                processFieldsForDataItemUsage(subField);
            }
            // A data item with sub fields records its own name after its children. Children are
            // recorded by their own DataItem value.
            dataItemUsage.add(dataItem);
        } else if (StringUtils.contains(dataItem, "_")) {
            String[] split = dataItem.split("_");
            dataItemUsage.add(split[0]);
            dataItemUsage.add(split[1]);
        } else {
            dataItemUsage.add(dataItem);
        }
    }

    //-----------------HELPER FUNCTIONS------------------//
    /**
     * helper function that handles the translatable constants record and
     * stitching it back into the translated app data
     *
     * @param translatableConstants Arraylist of document of translatable appMap
     * values from the AppDocument from Mongo
     *
     */
    private Map<String, String> processAppDataMapper(List<Document> translatableConstants) {
        Map<String, String> constantTranslationData = new HashMap<>();

        if (translatableConstants != null) {
            for (Document constant : translatableConstants) {
                AppTranslationKey key = new AppTranslationKey(GlobalizationUtils.TranslationType.TRANSLATABLE_CONSTANT.getValue(), app, constant.getString(OBJ_KEY));
                String translation = appDataTranslationsMap.get(key);
                if (StringUtils.isEmpty(translation)) {
                    translation = constant.getString(SRC_VAL);
                }
                // If string is still empty, continue to next constant.
                if (StringUtils.isEmpty(translation)) {
                    NwServerLogger.trace(() -> "No translation was found and no default (source value) to fall back on for translatable constant");
                    continue;
                }
                constantTranslationData.put(constant.getString(OBJ_KEY), translation);
            }
        }
        return constantTranslationData;
    }

    /**
     * helper function to processes pages and rows to look up its translation
     * value from the mongo translations collection and stitching it back into
     * the translated app data
     *
     * @param pages Arraylist of document of pages and its source values from
     * the AppDocument from Mongo
     * @param rows Arraylist of document of rows
     *
     * @return Document containing pages and rows records
     */
    private Map<String, Map<String, String>> processAppBuilderLayout(List<Document> pages, List<Document> rows) {
        Map<String, String> pagesTranslationData = new HashMap<>();
        if (pages != null) {
            for (Document page : pages) {
                // A missing ObjectKey is looked up as "", but the result is stored under the raw
                // key, which may be null.
                String objectKey = page.getString(OBJ_KEY, "");
                AppTranslationKey key = new AppTranslationKey(GlobalizationUtils.TranslationType.PAGE.getValue(), app, objectKey);
                String translation = appDataTranslationsMap.get(key);
                if (StringUtils.isEmpty(translation)) {
                    translation = page.getString(SRC_VAL);
                }
                // If string is still empty, continue to next page.
                if (StringUtils.isEmpty(translation)) {
                    continue;
                }
                pagesTranslationData.put(page.getString(OBJ_KEY), translation);
            }
        }

        Map<String, String> rowTranslationData = new HashMap<>();
        if (rows != null) {
            for (Document row : rows) {
                String objectKey = row.getString(OBJ_KEY, "");
                AppTranslationKey key = new AppTranslationKey(GlobalizationUtils.TranslationType.ROW.getValue(), app, objectKey);
                String translation = appDataTranslationsMap.get(key);
                if (StringUtils.isEmpty(translation)) {
                    translation = row.getString(SRC_VAL);
                }
                // If string is still empty, continue to next row.
                if (StringUtils.isEmpty(translation)) {
                    continue;
                }
                rowTranslationData.put(row.getString(OBJ_KEY), translation);
            }
        }
        Map<String, Map<String, String>> layoutTranslationsMap = new HashMap<>();
        layoutTranslationsMap.put(PAGES, pagesTranslationData);
        layoutTranslationsMap.put(ROWS, rowTranslationData);

        return layoutTranslationsMap;
    }

    /**
     * helper function to processes card pages and card rows to look up its
     * translation value from the mongo translations collection and stitching it
     * back into the translated app data.
     *
     * @param pages
     * @param rows
     *
     * @return Document containing pages and rows records
     */
    private Map<String, Map<String, String>> processCardTranslations(List<Document> pages, List<Document> rows) {
        Map<String, String> pagesTranslationData = new HashMap<>();
        if (pages != null) {
            for (Document page : pages) {
                String objectKey = page.getString(OBJ_KEY, "");
                AppTranslationKey key = new AppTranslationKey(GlobalizationUtils.TranslationType.CARD_PAGE.getValue(), app, objectKey);
                String translation = appDataTranslationsMap.get(key);
                if (StringUtils.isEmpty(translation)) {
                    translation = page.getString(SRC_VAL);
                }
                // If string is still empty, continue to next page.
                if (StringUtils.isEmpty(translation)) {
                    continue;
                }
                pagesTranslationData.put(page.getString(OBJ_KEY), translation);
            }
        }

        Map<String, String> rowTranslationData = new HashMap<>();
        if (rows != null) {
            for (Document row : rows) {
                String objectKey = row.getString(OBJ_KEY, "");
                AppTranslationKey key = new AppTranslationKey(GlobalizationUtils.TranslationType.CARD_ROW.getValue(), app, objectKey);
                String translation = appDataTranslationsMap.get(key);
                if (StringUtils.isEmpty(translation)) {
                    translation = row.getString(SRC_VAL);
                }
                // If string is still empty, continue to next row.
                if (StringUtils.isEmpty(translation)) {
                    continue;
                }
                rowTranslationData.put(row.getString(OBJ_KEY), translation);
            }
        }
        Map<String, Map<String, String>> layoutTranslationsMap = new HashMap<>();
        layoutTranslationsMap.put("CardPages", pagesTranslationData);
        layoutTranslationsMap.put("CardRows", rowTranslationData);

        return layoutTranslationsMap;
    }

    /**
     * This function process the action data in the document Actions from
     * Mongo's appBuilderData
     *
     * @param actions the Actions document of the app data
     * @param translationData document to create action translation records under
     */
    private void processAppBuilderActions(Document actions, Document translationData) {
        // With no Actions document, empty maps are still written for every action type so clients
        // find all six keys.
        if (actions == null) {
            NwServerLogger.trace(() -> "Actions document is null in ApplicationLanguagePack.processAppBuilderActions!");
            // insert empty maps into translationData for each action
            translationData.put("FieldActions", new HashMap<>());
            translationData.put("RowActions", new HashMap<>());
            translationData.put("FormActions", new HashMap<>());
            translationData.put("ControlActions", new HashMap<>());
            translationData.put("SearchActions", new HashMap<>());
            translationData.put("CompositeAppSteps", new HashMap<>());
            return;
        }

        translationData.put("FieldActions", buildActionTranslationRecord(GlobalizationUtils.ActionType.FIELD_ACTION, actions.getDocumentList("FieldActions")));
        translationData.put("RowActions", buildActionTranslationRecord(GlobalizationUtils.ActionType.ROW_ACTION, actions.getDocumentList("RowActions")));
        translationData.put("FormActions", buildActionTranslationRecord(GlobalizationUtils.ActionType.FORM_ACTION, actions.getDocumentList("FormActions")));
        translationData.put("ControlActions", buildActionTranslationRecord(GlobalizationUtils.ActionType.CONTROL_ACTION, actions.getDocumentList("ControlActions")));
        translationData.put("SearchActions", buildActionTranslationRecord(GlobalizationUtils.ActionType.SEARCH_ACTION, actions.getDocumentList("SearchActions")));
        translationData.put("CompositeAppSteps", buildActionTranslationRecord(GlobalizationUtils.ActionType.COMPOSITE_APP_STEPS, actions.getDocumentList("CompositeAppSteps")));
    }

    /**
     * Process the list of actions for the specified action type and build the
     * resulting translation record.
     *
     * @param type the type of action the list represents
     * @param actionsList the list of actions to be processed
     *
     * @return built translation record for the list of actions
     */
    private Map<String, String> buildActionTranslationRecord(GlobalizationUtils.ActionType type, List<Document> actionsList) {
        GlobalizationUtils.TranslationType tranType;
        switch (type) {
            case FIELD_ACTION:
                tranType = GlobalizationUtils.TranslationType.FIELD_ACTION;
                break;
            case ROW_ACTION:
                tranType = GlobalizationUtils.TranslationType.ROW_ACTION;
                break;
            case FORM_ACTION:
                tranType = GlobalizationUtils.TranslationType.FORM_ACTION;
                break;
            case CONTROL_ACTION:
                tranType = GlobalizationUtils.TranslationType.CONTROL_ACTION;
                break;
            case SEARCH_ACTION:
                tranType = GlobalizationUtils.TranslationType.SEARCH_ACTION;
                break;
            case COMPOSITE_APP_STEPS:
                tranType = GlobalizationUtils.TranslationType.COMPOSITE_APP_STEPS;
                break;
            // Every ActionType handled by this class has a case above; an unexpected one yields an
            // empty map rather than an exception.
            default:
                NwServerLogger.error(() -> "Invalid ActionType passed to buildActionTranslationRecord - " + type.toString());
                return new HashMap<>();
        }

        Map<String, String> actionsData = new HashMap<>();
        String translation;
        if (actionsList != null) {
            for (Document action : actionsList) {
                String objectKey = action.getString(OBJ_KEY);
                AppTranslationKey key = new AppTranslationKey(tranType.getValue(), app, objectKey);
                translation = appDataTranslationsMap.get(key);
                if (StringUtils.isEmpty(translation)) {
                    translation = action.getString(SRC_VAL);
                }
                // Actions lacking an ObjectKey or any text are skipped, so every stored entry has
                // a non-empty key and value.
                if (StringUtils.isAnyEmpty(objectKey, translation)) {
                    continue;
                }
                actionsData.put(objectKey, translation);
            }
        }
        return actionsData;
    }

    public static class AppLanguagePackCacheMethod implements CacheMethod {

        public static final String TRANSLATION_APP = "Applications";

        public static final String TRANSLATION_DATA_ITEM = "DataItems";

        public static final String TRANSLATION_RELOAD = "Reload";

        @Override
        public Set<CacheMessageType> getTypes() {
            // Subscribes to the three translation message types that execute dispatches on.
            return Set.of(
                    CacheMessageType.TRANSLATION_RELOAD,
                    CacheMessageType.TRANSLATION_APP,
                    CacheMessageType.TRANSLATION_DATA_ITEM);
        }

        @Override
        public void execute(CacheMessage cacheMessage) {
            // The message key picks the clear: "DataItems" clears by data item, "Applications"
            // clears by app, and "Reload" clears by tenant. All pass isSync false, so a
            // distributed cache ignores them.
            if (StringUtils.equals(cacheMessage.getKey(), TRANSLATION_DATA_ITEM)) {
                ApplicationLanguagePack.clearCacheByDataItem(cacheMessage.getTenant(),
                        cacheMessage.getZone(), cacheMessage.getLifecycle(),
                        cacheMessage.getSecondaryKey(), false);
            } else if (StringUtils.equals(cacheMessage.getKey(), TRANSLATION_APP)) {
                ApplicationLanguagePack.clearCacheByApp(cacheMessage.getTenant(),
                        cacheMessage.getZone(), cacheMessage.getSecondaryKey(),
                        cacheMessage.getLifecycle(), false);
            } else if (StringUtils.equals(cacheMessage.getKey(), TRANSLATION_RELOAD)) {
                // The secondary key carries the base-tenant flag as text; anything other than
                // "true", ignoring case, counts as false.
                ApplicationLanguagePack.clearAllByTenant(cacheMessage.getTenant(),
                        Boolean.valueOf(cacheMessage.getSecondaryKey()), false);
            }
        }

        /**
         * Left empty, so a clearAll broadcast does not touch this cache; clearAllCache must be
         * called directly.
         */
        @Override
        public void clearAll(boolean clearSys) {
        }
    }

    /**
     * Used internally to gather translations. Overrides {@link #hashCode } and
     * {@link #equals(java.lang.Object) } so it can be used as a map key.
     */
    private static class AppTranslationKey {

        /**
         * Type holds a TranslationType value string, objectSource holds the app or header app
         * name, and key holds the ObjectKey or field identifier of the translated element.
         */
        private String type;
        private String objectSource;
        private String key;

        public AppTranslationKey(String type, String objectSource, String key) {
            this.type = type;
            this.objectSource = objectSource;
            this.key = key;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            AppTranslationKey appTranslationKey = (AppTranslationKey) other;
            if (!StringUtils.equals(type, appTranslationKey.type)) {
                return false;
            }
            // Object source is compared without regard to case while type and key must match
            // exactly, so a stored translation whose ObjectSource differs from the app name only
            // in letter case still finds the same entry in appDataTranslationsMap.
            if (!StringUtils.equalsIgnoreCase(objectSource, appTranslationKey.objectSource)) {
                return false;
            }
            return StringUtils.equals(key, appTranslationKey.key);
        }

        @Override
        public int hashCode() {
            // The hash covers type and key only, since object source is compared without regard
            // to case in equals.
            return Objects.hash(type, key);
        }
    }
}
