/*
 * Loads lookup definitions, which are named lists of key documents with a value and a description,
 * from the Lookups table and caches them per lookup name, core database cache key, tenant and
 * language tag. The private getLookup with skipKey set is the single loader: it reads the row,
 * merges in keys from enabled extension lookups, applies translated descriptions, then fills both
 * caches together and records the load time in the descendants map. getMainLookup, getLookupKeys
 * and getLookupDisplay read the caches first and fall back to that loader on a miss. clearLookup
 * evicts entries for every recorded tenant and core database and every supported language,
 * recursing into the base lookup when the cleared lookup is an extension.
 */
package net.sysaza.dataaccess;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.exceptions.NwSysLookupProcessorExceptions;
import net.sysaza.globalization.GlobalizationUtils;
import net.sysaza.globalization.TranslationDefinition;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.specializations.SolutionDefinition;
import net.sysaza.specializations.SpecializationService;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;

public class LookupProcessor {

    /**
     * Types the three filter fields of the translation query in getTranslatedLookupDescriptions,
     * all as text.
     */
    private static final Map<String, NwDataFieldType> TRANSLATIONS_FIELD_MAP =
            Map.of(
                    "TranslationLanguage", NwDataFieldType.TEXT,
                    "ObjectSource", NwDataFieldType.TEXT,
                    "TranslationItemTypeChameleon", NwDataFieldType.TEXT);
    /**
     * Field names read from each key document: the value is the key used in the keys cache, and
     * the description is the text translations replace.
     */
    private static final String LOOKUP_VALUE = "LookupValue";
    private static final String LOOKUP_DESCRIPTION = "LookupDescription";
    public static final String DESCRIPTION = "Description";
    public static final String LOOKUP_NAME = "LookupName";
    public static final String TABLE_NAME = "Lookups";

    private LookupProcessor(){}

    /**
     * Holds the header summary built by getLookup. Entries are eternal, so they leave only through
     * clearLookup or capacity eviction. Both caches read the same LookupCache capacity property,
     * defaulting to 20000.
     */
    private static final Cache<LookupCacheKey, Document> lookupMainCache  = new Cache2kBuilder<LookupCacheKey, Document>() {}
            .name("LookupCachea")
            .storeByReference(true)
            .entryCapacity(ConfigProperties.getProperty(Integer.class, "LookupCache", 20000))
            .eternal(true)
            .permitNullValues(false)
            .build();

    /**
     * Maps each key's LookupValue to its key document. It is always written together with the main
     * cache under the same key, and getLookup treats a hit here as a loaded lookup.
     */
    private static final Cache<LookupCacheKey, Map<String, Document>> lookupKeysCache  = new Cache2kBuilder<LookupCacheKey, Map<String, Document>>() {}
            .name("LookupCacheb")
            .storeByReference(true)
            .entryCapacity(ConfigProperties.getProperty(Integer.class, "LookupCache", 20000))
            .eternal(true)
            .permitNullValues(false)
            .build();

    /**
     * Lookup name to (core database, tenant) to the time in milliseconds the lookup was first
     * loaded there. Language is not part of the inner key, so clearing has to walk each supported
     * language tag of the tenant.
     */
    private static final Map<String, Map<LookupDescendantsCacheKey, Long>> lookupsDescendants = new ConcurrentHashMap<>();

    /**
     * Table entry used by every query in this class. The TENANTCORE entry below is only handed out
     * through its getter.
     */
    private static final AbstractMap.SimpleEntry<String, BdmType> LOOKUPS_TABLE_ENTRY_TENANTCOREADMIN =
            new AbstractMap.SimpleEntry<>(TABLE_NAME, BdmType.TENANTCOREADMIN);

    private static final Map.Entry<String, BdmType> LOOKUPS_TABLE_ENTRY_TENANTCORE =
            Map.entry(TABLE_NAME, BdmType.TENANTCORE);

    /**
     * Types the filter fields used when querying the Lookups table by name.
     */
    private static final Map<String, NwDataFieldType> LOOKUPS_FIELD_TYPE_MAP = Map.of(
            LOOKUP_NAME, NwDataFieldType.TEXT,
            "nwTenantStripe", NwDataFieldType.TEXT,
            "SystemGroup", NwDataFieldType.TEXT);

    public static AbstractMap.SimpleEntry<String, BdmType> getLookupsTableEntryTenantCoreAdmin(){
        return LOOKUPS_TABLE_ENTRY_TENANTCOREADMIN;
    }

    public static Map.Entry<String, BdmType> getLookupsTableEntryTenantCore(){
        return LOOKUPS_TABLE_ENTRY_TENANTCORE;
    }

    public static Map<String, NwDataFieldType> getLookupsFieldTypeMap(){
        return LOOKUPS_FIELD_TYPE_MAP;
    }

    /**
     * A null value wipes both caches for all tenants and zones but leaves the descendants map as
     * is. Otherwise, for each supported language it finds the lookup document, from cache or
     * database, only to check IsExtension. For example, clearing extension B of base A clears A
     * first and then B's own entries. The base is cleared again for each language tag, which
     * repeats the same work.
     */
    public static void clearLookup(String tenant, String zone, String value){
        if (value == null) {
            lookupKeysCache.clear();
            lookupMainCache.clear();
        } else {
            try {
                // The tenant supplies the language tags to walk, and the zone supplies the core
                // cache key that forms part of each cache key.
                CloudTenants tenantData = CloudTenants.createTenants(tenant);
                CloudZones zoneData = tenantData.getZoneData(zone);
                String coreDb = zoneData.getDbDetlsCore().getCoreCacheKey();
                for (String languageTag : tenantData.getSupportedLanguageTags()) {
                    LookupCacheKey lookupMainCacheKey =
                            new LookupCacheKey(value, coreDb, tenant, languageTag);
                    Document lookupDoc = lookupMainCache.get(lookupMainCacheKey);
                    if (lookupDoc == null) {
                        // The main cache may not hold the document for this language, so the
                        // definition is read from the database just to learn whether it extends
                        // another lookup; a lookup that cannot be read is logged and skipped.
                        try {
                            lookupDoc = fetchLookup(value, tenant, zone);
                        } catch (NwException ex) {
                            NwServerLogger.verbose(() -> "Lookup not read while clearing cache." + ex.getLocalizedMessage());
                            continue;
                        }
                    }
                    // If lookup is extension we search base lookup and clear its cache and all other extensions cache
                    if (lookupDoc.getBoolean("IsExtension", false)) {
                        String baseLookup = lookupDoc.getString("ExtensionBaseLookup");
                        clearLookup(tenant, zone, baseLookup);
                    }
                }
                // Runs once after the language loop and removes this lookup's entries under every
                // recorded core database and tenant, not only the zone passed in.
                clearLookupsDescendants(value);
            } catch (NwException ex) {
                // Failures resolving the tenant or zone, or thrown while clearing descendants, are
                // logged and swallowed, so callers never see an exception from a clear.
                NwServerLogger.info(() -> "Failed to clear lookup cache." + ex.getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * Builds its own context for the system user with the given tenant and zone, because
     * clearLookup has no caller context. It returns the raw first matching row with no caching,
     * and throws CANNOT_FIND_LOOKUP when there is none. Both the context and the connection are
     * closed on exit.
     */
    private static Document fetchLookup(String lookupName, String tenant, String zone) throws NwException {
        try (NwContext nwCtx = new NwUserContextBuilder(
                NwSystemContext.getSysCtx().getUser())
                .setTenant(tenant)
                .setZone(zone)
                .build();
             NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)
        ) {
            Document queryMap = new Document();
            queryMap.put(LOOKUP_NAME, lookupName);
            try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, LOOKUPS_TABLE_ENTRY_TENANTCOREADMIN)
                    .setFilterCriteria(queryMap)
                    .setFieldTypeMap(LOOKUPS_FIELD_TYPE_MAP)
                    .setStreamMode(true)
                    .build()
                    .execute(conn)) {
                if (resultSet.hasNext()) {
                    return  resultSet.next();
                } else {
                    throw new NwSysLookupProcessorExceptions
                            (NwSysLookupProcessorExceptions.ErrorCode.CANNOT_FIND_LOOKUP, lookupName);
                }
            }
        }
    }

    // Removes the cached entries of this lookup for every tenant and core database it was cached under
    private static void clearLookupsDescendants(String lookupVal) throws NwException {
        // A name that was never loaded, or was already cleared, has no entry, so there is nothing
        // to evict.
        Map<LookupDescendantsCacheKey, Long> descendants = lookupsDescendants.get(lookupVal);
        if (descendants == null) {
            return;
        }
        // Each recorded pair is cleared under every language its tenant supports, because the pair
        // does not record which languages were actually loaded.
        for (Map.Entry<LookupDescendantsCacheKey, Long> tenant : descendants.entrySet()) {
            CloudTenants tenantData = CloudTenants.createTenants(tenant.getKey().getTenant());
            for (String languageTag : tenantData.getSupportedLanguageTags()) {
                LookupCacheKey lookupCacheKey = new LookupCacheKey(lookupVal,
                        tenant.getKey().getCoreDb(), tenant.getKey().getTenant(), languageTag);
                lookupKeysCache.remove(lookupCacheKey);
                lookupMainCache.remove(lookupCacheKey);
            }
        }
        // Dropping the name lets the next load record a fresh time, which getTimeAddedToCache then
        // reports.
        lookupsDescendants.remove(lookupVal);
    }

    /**
     * Returns the cached summary for the caller's tenant, zone core database and language. On a
     * miss it runs the loader only for its side effect of filling the caches, then reads the cache
     * again.
     */
    public static Document getMainLookup(final NwContext nwCtx, String name) throws NwException {

        CloudZones zoneData = nwCtx.getZoneData();
        String coreDb = zoneData.getDbDetlsCore().getCoreCacheKey();
        LookupCacheKey lookupMainCacheKey = new LookupCacheKey(name, coreDb, nwCtx.getTenant(), nwCtx.getLanguageTag());
        Document doc = lookupMainCache.get(lookupMainCacheKey);
        if (doc == null) {
            String langTag = nwCtx.getLanguageTag();
            NwServerLogger.verbose(() -> "Cache miss in getMainLookup, Getting Lookup Value = " + name + "\n"
                                    + "CoreDb = " + coreDb + "\n"
                                    + "Tenant = " + nwCtx.getTenant() + "\n"
                                    + "Language Tag = " + langTag);
            // skipKey=true forces the database read even when the keys cache already has this
            // entry. The null key becomes "" and the key result is discarded.
            getLookup(nwCtx, name, null, true);
            doc = lookupMainCache.get(lookupMainCacheKey);
        }
        return doc;
    }

    public static Set<String> getLookupKeys(final NwContext nwCtx, String name) throws NwException {
        return getLookupKeys(nwCtx, name, false);
    }

    /**
     * With skipExtensions set, the cache is bypassed and only the lookup's own keys are returned,
     * without keys from extensions. A null name yields an empty set without touching the database.
     */
    public static Set<String> getLookupKeys(final NwContext nwCtx, String name, boolean skipExtensions) throws NwException {

        if (name == null) {
            return new HashSet<>();
        }
        if (skipExtensions) {
            return getBaseLookupKeys(nwCtx, name);
        }
        CloudZones zoneData = nwCtx.getZoneData();
        String coreDb = zoneData.getDbDetlsCore().getCoreCacheKey();
        LookupCacheKey lookupCacheKey = new LookupCacheKey(name, coreDb, nwCtx.getTenant(), nwCtx.getLanguageTag());
        Map<String, Document> lookupMap1 = lookupKeysCache.get(lookupCacheKey);
        if (lookupMap1 == null) {
            String langTag = nwCtx.getLanguageTag();
            NwServerLogger.verbose(() -> "Cache miss in getLookupKeys, Getting from MainLookup Value = " + name +
                    "\nCoreDb = " + coreDb + "\n"
                    + "Tenant = " + nwCtx.getTenant() + "\n"
                    + "Language Tag = " + langTag);
            // Loading the main lookup fills the keys cache as a side effect, so the second read
            // normally hits.
            getMainLookup(nwCtx, name);
            lookupMap1 = lookupKeysCache.get(lookupCacheKey);
        }

        // The keys may still be missing from the cache after loading the main lookup
        if (lookupMap1 == null) {
            return new HashSet<>();
        }

        // The returned set is the key view of the cached ConcurrentHashMap, not a separate copy.
        return lookupMap1.keySet();

    }

    public static Document getLookup(NwContext nwCtx, String name, String lookupkey) throws NwException {
        return getLookup(nwCtx, name, lookupkey, false);
    }


    /**
     * Shared loader. On a cache hit without skipKey it answers from the keys map with no database
     * access. Otherwise it rebuilds the lookup from the database and caches it. A missing key
     * returns null rather than throwing. For example, if "A" and "B" are cached and "C" is asked
     * for, the result is null.
     */
    private static Document getLookup(NwContext nwCtx, String name, String lookupkey, boolean skipKey) throws NwException {

        if (name == null) {
            NwServerLogger.verbose(() -> "Lookup name is null - returning null");
            return null;
        }

        // build cache key
        CloudZones zoneData = nwCtx.getZoneData();
        String coreDb = zoneData.getDbDetlsCore().getCoreCacheKey();
        LookupCacheKey lookupCacheKey = new LookupCacheKey(name, coreDb, nwCtx.getTenant(), nwCtx.getLanguageTag());
        Map<String, Document> lookupMap1 = lookupKeysCache.get(lookupCacheKey);

        if (lookupkey == null) {
            // A null key is looked up as "", which matches a key document whose LookupValue was
            // null when buildLookupKeyMap stored it.
            lookupkey = "";
        }
        if (lookupMap1 != null && !skipKey) {
            NwServerLogger.verbose(() -> "Lookup returned from lookups map: " + name);
            return lookupMap1.get(lookupkey);
        } else {
            String tenant = nwCtx.getTenant();
            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
                Document queryMap = new Document();
                queryMap.put(LOOKUP_NAME, name);
                try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, LOOKUPS_TABLE_ENTRY_TENANTCOREADMIN)
                        .setFilterCriteria(queryMap)
                        .setFieldTypeMap(LOOKUPS_FIELD_TYPE_MAP)
                        .setStreamMode(true)
                        .build()
                        .execute(conn)) {
                    if (resultSet.hasNext()) {
                        // Only the first row matching the name is used.
                        Document lookDoc = resultSet.next();
                        Document newDoc = new Document();
                        NwServerLogger.verbose(() -> "Lookup doc retrieved from DB for " + name + "\n" +
                                lookDoc.toJson());

                        // Extension keys are gathered before translating, so keys added by
                        // extensions also receive translated descriptions. Both steps edit the key
                        // documents in place.
                        List<Document> lookupKeys = getKeysFromExtensions(nwCtx, lookDoc);
                        getTranslatedLookupDescriptions(nwCtx, lookupKeys, lookDoc.getString("LookupName"));
                        // "Description" and "Description - Value" set DisplayDesc to true. "Value"
                        // and "Value - Description" set it to false, as does a missing
                        // LookupDisplay.
                        if (StringUtils.startsWith(lookDoc.getString("LookupDisplay"), "Desc")) {
                            newDoc.put("DisplayDesc", true);
                        } else {
                            newDoc.put("DisplayDesc", false);
                        }
                        // The summary copies selected header fields. getLookupDisplay reads
                        // LookupDisplay from here, and clearLookup reads IsExtension and
                        // ExtensionBaseLookup.
                        newDoc.put("LookupName", lookDoc.get("LookupName"));
                        newDoc.put("LookupApplyIconAndColors", lookDoc.get("LookupApplyIconAndColors"));
                        newDoc.put("LookupKeys",lookupKeys);
                        newDoc.put("DependentLookup",lookDoc.get("DependentLookup"));
                        newDoc.put("LookupDisplay",lookDoc.get("LookupDisplay"));
                        newDoc.put("LookupSort",lookDoc.get("LookupSort"));
                        newDoc.put("LookupShowAll",lookDoc.get("LookupShowAll"));
                        newDoc.put("nwTenantStripe", lookDoc.get("nwTenantStripe"));
                        newDoc.put("CustomPattern", lookDoc.get("CustomPattern"));
                        newDoc.put("IsExtension", lookDoc.get("IsExtension"));
                        newDoc.put("ExtensionBaseLookup", lookDoc.get("ExtensionBaseLookup"));
                        NwServerLogger.verbose(() -> "Lookup doc inserted into cache" + name + "\n" + newDoc.toJson());
                        LookupCacheKey lookupMainCacheKey =
                                new LookupCacheKey(name, coreDb, nwCtx.getTenant(), nwCtx.getLanguageTag());
                        lookupMainCache.put(lookupMainCacheKey, newDoc);
                        // buildLookupKeyMap strips system fields from the same document instances
                        // stored in newDoc's LookupKeys, so the cached summary's keys lose those
                        // fields too.
                        Map<String, Document> lookValue = buildLookupKeyMap(lookupKeys);
                        lookupKeysCache.put(lookupMainCacheKey, lookValue);

                        // computeIfAbsent keeps the first load time. Later loads of the same name
                        // for the same core database and tenant, including other languages, leave
                        // it unchanged until the name is cleared.
                        lookupsDescendants
                                .computeIfAbsent(name, k -> new ConcurrentHashMap<>())
                                .computeIfAbsent(
                                        new LookupDescendantsCacheKey(coreDb, tenant),
                                        k -> System.currentTimeMillis() // TODO - fix - does not take language in account
                                );
                        // A key absent from the freshly built map yields null, the same as on the
                        // cached path.
                        return lookValue.get(lookupkey);
                    } else {
                        throw new NwSysLookupProcessorExceptions(NwSysLookupProcessorExceptions.ErrorCode.CANNOT_FIND_LOOKUP, name);
                    }
                }
            }
        }
    }

    /**
     * Only multi-language tenants are translated. Each translation record for the caller's
     * language and this lookup replaces the LookupDescription of the first key whose LookupValue
     * equals its TranslationIdentifier. For example, identifier "OPEN" with value "Abierto"
     * changes only the first "OPEN" key, so a duplicate value coming from an extension keeps its
     * original text.
     */
    private static void getTranslatedLookupDescriptions(NwContext nwCtx, List<Document> lookupKeys, String lookupName) throws NwException {
        if (StringUtils.isEmpty(lookupName) || lookupKeys == null || lookupKeys.isEmpty()) {
            return;
        }
        if (!nwCtx.getTenantData().isMultiLanguageTenant()) {
            return;
        }
        Document filterCriteria = new Document("TranslationLanguage", nwCtx.getLanguageTag())
                .append("ObjectSource", lookupName)
                .append("TranslationItemTypeChameleon", GlobalizationUtils.TranslationType.LOOKUP_DESCRIPTION.getValue());

        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, TranslationDefinition.TABLE_CATEGORY);
             NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TranslationDefinition.TRANSLATION_TABLE_ENTRY)
                     .setFilterCriteria(filterCriteria)
                     .setFieldTypeMap(TRANSLATIONS_FIELD_MAP)
                     .setStreamMode(true)
                     .build()
                     .execute(connection)) {

            while (resultSet.hasNext()) {
                Document translationRecord = resultSet.next();
                String translatedDescription = translationRecord
                        .getDocument("TranslationValueChameleonDependent")
                        .getString("dataItemValue");
                // The identifier of a translation record corresponds to a key's LookupValue, not
                // to a row id.
                String lookupValue = translationRecord.getString("TranslationIdentifier");
                for (Document lookupKey : lookupKeys) {
                    if (StringUtils.equals(lookupKey.getString(LookupProcessor.LOOKUP_VALUE), lookupValue)) {
                        lookupKey.put(LookupProcessor.LOOKUP_DESCRIPTION, translatedDescription);
                        break;
                    }
                }
            }
        }
    }
    
    // Take the list lookup document and get the keys extending from it plus the main list lookup itself
    private static List<Document> getKeysFromExtensions(NwContext nwCtx, Document mainListLookupDoc) throws NwException {

        if (StringUtils.equalsAny(mainListLookupDoc.getString("SystemGroup", ""),
                                    "Nextbot", "NextbotBase", "Nextworld Cloud")) {
            return mainListLookupDoc.getDocumentList("LookupKeys");
        }
        List<Document> allLookupKeys = new ArrayList<>();
        // check if it is extension lookup, and if so get base lookup name
        String baseLookupName = mainListLookupDoc.getString("ExtensionBaseLookup", "");
        if (mainListLookupDoc.getBoolean("IsExtension", false) && !StringUtils.isEmpty(baseLookupName)) {
            // Goes through the cache, so a base that is not yet loaded is loaded, fully merged,
            // first.
            Document baseLookupDoc = getMainLookup(nwCtx, baseLookupName);
            List<Document> baseLookupKeys = DataUtils.getDocList(baseLookupDoc, "LookupKeys", new ArrayList<>());
            for (Document baseKey : baseLookupKeys) {
                // Top-level copies, so in-place translation and field stripping for this lookup do
                // not alter the base lookup's cached key documents.
                allLookupKeys.add(new Document(baseKey));
            }
        } else {
            allLookupKeys = mainListLookupDoc.getDocumentList("LookupKeys");
        }

        // Get all enabled solution families
        Collection<SolutionDefinition> solutions = SpecializationService.getInstance()
                .getByTenantAndZone(nwCtx)
                .getDefaultAndActiveSolutions(nwCtx);

        List<String> enabledFamilies = new ArrayList<>();
        for (SolutionDefinition def: solutions) {
            enabledFamilies.addAll(def.getSolutionFamilies());
        }

        // With no enabled solution family the extension query is skipped, leaving only the base or
        // own keys.
        if (!enabledFamilies.isEmpty()) {
            // Get all lookups that are extend this lookup and are part of the enabled solutions families
            Map<String, NwDataFieldType> fieldTypeMap = Map.of(
                    "IsExtension", NwDataFieldType.TRUEFALSE,
                    "ExtensionBaseLookup", NwDataFieldType.TEXT,
                    "SystemGroup", NwDataFieldType.TEXT);
            Document queryDoc = new Document("IsExtension", true);
            queryDoc.put("ExtensionBaseLookup", mainListLookupDoc.getString(LOOKUP_NAME, ""));
            queryDoc.put("SystemGroup", new Document("$in", enabledFamilies));
            // Log caller and its stack frame.
            StackTraceElement[] callStack = Thread.currentThread().getStackTrace();
            // Index 2 skips the getStackTrace frame and this method's frame, then the loop walks
            // past every frame whose class name contains LookupProcessor to reach the first
            // outside caller. This depends on such a caller existing on the stack.
            int index = 2;
            while (callStack[index].getClassName().contains("LookupProcessor")) {
                ++index;
            }
            StackTraceElement stackEntry = callStack[index];
            NwServerLogger.verbose(() -> String.format("LOOKUP_EXT_CALL: %s  Query: %s", stackEntry, queryDoc), new RuntimeException("Full call stack"));

            // An extension returned more than once by the query contributes its keys only once.
            Set<String> processedExtensions = new HashSet<>();
            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
                 NwDbQueryResultSet queryResultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, LOOKUPS_TABLE_ENTRY_TENANTCOREADMIN)
                         .setStreamMode(true)
                         .setFieldTypeMap(fieldTypeMap)
                         .setFilterCriteria(queryDoc)
                         .build().execute(conn)) {
                while (queryResultSet.hasNext()) {
                    Document lookup = queryResultSet.next();
                    String lookupName = lookup.getString(LOOKUP_NAME);
                    if (!processedExtensions.contains(lookupName)) {
                        processedExtensions.add(lookupName);
                        allLookupKeys.addAll(lookup.getDocumentList("LookupKeys"));
                    }
                }
            }
        }

        return allLookupKeys;
    }

    /**
     * Removes record bookkeeping fields from each key in place and indexes the keys by
     * LookupValue, with null mapped to "". For duplicate values the first document is kept, and a
     * later duplicate adds only its DependentValue. For example, two "A" keys with DependentValue
     * "x" and "y" become one "A" entry holding both. The other fields of the later duplicate are
     * dropped.
     */
    private static Map<String, Document> buildLookupKeyMap(@NonNull List<Document> lookupKeys) {
        Map<String, Document> lookValue = new ConcurrentHashMap<>();
        for (Document entry : lookupKeys) {
            entry.remove("nwId");
            entry.remove("nwSubId");
            entry.remove("nwNateId");
            entry.remove("znwLocked");
            entry.remove("InternalSeq");
            entry.remove("nwCreatedDate");
            entry.remove("nwTenantStripe");
            entry.remove("nateDisposition");
            entry.remove("nwUILineMessage");
            entry.remove("nwLineDisposition");
            entry.remove("ReleasedWith");
            entry.remove("nwUIError");
            entry.remove("nwUIErrorType");
            entry.remove("nwCreatedByUser");
            entry.remove("nwLastModifiedDate");
            entry.remove("nwLastModifiedByUser");
            entry.remove("nwHeaderId");
            entry.remove("SparseMode");
            entry.remove("nwSubtableSub");
            entry.remove("nwSubTableRecordId");
            String value = entry.getString(LOOKUP_VALUE);
            if (value == null){
                value = "";
            }
            Document exist = lookValue.get(value);
            if (exist != null) {
                Object entryDep = entry.get("DependentValue");
                if (entryDep != null) {
                    mergeDependent(exist, entryDep);
                }
            } else {
                lookValue.put(value, entry);
            }
        }
        return lookValue;
    }

    /**
     * Reads the lookup's own LookupKeys directly from the database with no cache, extensions or
     * translations, and throws CANNOT_FIND_LOOKUP when the name matches nothing.
     */
    private static Set<String> getBaseLookupKeys(NwContext nwCtx, String name) throws NwException {
        // do it without cache
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            Document queryMap = new Document();
            queryMap.put(LOOKUP_NAME, name);
            try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, LOOKUPS_TABLE_ENTRY_TENANTCOREADMIN)
                .setFilterCriteria(queryMap)
                .setFieldTypeMap(LOOKUPS_FIELD_TYPE_MAP)
                .setStreamMode(true)
                .build()
                .execute(conn)) {
                if (resultSet.hasNext()) {
                    Document lookDoc = resultSet.next();
                    List<Document> lookupKeys =
                        DataUtils.getDocList(lookDoc, "LookupKeys", new ArrayList<>());
                    Map<String, Document> lookValue = buildLookupKeyMap(lookupKeys);
                    return lookValue.keySet();
                } else {
                    throw new NwSysLookupProcessorExceptions
                            (NwSysLookupProcessorExceptions.ErrorCode.CANNOT_FIND_LOOKUP, name);
                }
            }
        }
    }

    /**
     * Takes the display format from the cached summary and falls back to "Value" when the summary
     * or its LookupDisplay field is absent.
     */
    public static String getLookupDisplay(final NwContext nwCtx, String name, String lookupkey) throws NwException {

        String lookupDisplay = null;
        Document mainLookupData = getMainLookup(nwCtx, name);
        if (mainLookupData != null){
            lookupDisplay = mainLookupData.getString("LookupDisplay");
        }
        if (lookupDisplay == null) {
            lookupDisplay = "Value";
        }

        return getLookupDisplay(nwCtx, name, lookupkey, lookupDisplay);
    }

    /**
     * lookupDisplay must be non-null, because a switch on a null String throws. A format outside
     * the four cases throws INVALID_DISPLAY_VALUE. For example, value "OPEN" with description
     * "Open order" and "Value - Description" gives "OPEN - Open order". A key that is not found
     * returns null.
     */
    public static String getLookupDisplay(final NwContext nwCtx, String name, String lookupkey,
                                          String lookupDisplay) throws NwException {
        Document lookupKey = getLookup(nwCtx, name, lookupkey);

        if (lookupKey != null) {
            return switch (lookupDisplay) {
                case "Value" ->
                        lookupKey.getString("LookupValue");
                case "Description" ->
                        lookupKey.getString("LookupDescription");
                case "Value - Description" ->
                        lookupKey.getString("LookupValue") + " - " +
                                lookupKey.getString("LookupDescription");
                case "Description - Value" ->
                        lookupKey.getString("LookupDescription") + " - " +
                                lookupKey.getString("LookupValue");
                default -> throw new NwSysLookupProcessorExceptions(
                        NwSysLookupProcessorExceptions.ErrorCode.INVALID_DISPLAY_VALUE, lookupDisplay);
            };
        }

        return null;
    }

    /**
     * Converts both DependentValue forms to lists, appends the later entry's values after the
     * existing ones, and stores the combined list back on the kept key document.
     */
    private static void mergeDependent(Document exist, Object entryDep) {

        Object existDependent = exist.get("DependentValue");
        List<Object> listExist = BdmValidate.convertToList(existDependent);
        List<Object> listEntry = BdmValidate.convertToList(entryDep);
        listExist.addAll(listEntry);
        exist.put("DependentValue", listExist);
    }

    /**
     * Returns 0 when any argument is null or the lookup was never loaded for that core database
     * and tenant. Otherwise it returns the milliseconds recorded at the first load since the last
     * clear.
     */
    public static long getTimeAddedToCache(final String tenant, final String coreDb, final String lookupVal) {
        if (tenant == null || coreDb == null || lookupVal == null) {
            return 0;
        }
        Map<LookupDescendantsCacheKey, Long> lookupTenants = lookupsDescendants.get(lookupVal);

        return (lookupTenants == null || lookupTenants.get(new LookupDescendantsCacheKey(coreDb, tenant)) == null) ?
                0 : lookupTenants.get(new LookupDescendantsCacheKey(coreDb, tenant));
    }
}
