/*
 * Keeps the "LanguageTags" lookup in line with the locales the JVM reports, and then keeps the
 * Globalization table in line with that lookup. updateLanguageTags builds the wanted tag set from
 * Locale.getAvailableLocales and compares it with the lookup's keys. It then writes the lookup
 * record twice: first to disable keys no longer wanted, then to add new keys and re-enable old
 * ones. updateGlobalizationTable reads the lookup keys and the Globalization rows, both keyed by
 * language tag. It marks rows as no longer supported, builds new rows with converted country and
 * language codes, and adds unseen language codes to the "LanguageCodes" lookup. Last, it clears
 * the cached lookups and inserts the new rows.
 */
package net.sysaza.globalization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.nate.UpdateOperation;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.reporting.LocaleUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Holds only static helpers; the constants name the stored tables, lookups and fields that these
 * methods read and write.
 */
public class GlobalizationManagerUpdater {

    private static final String LOOKUPS_TABLE_NAME = "Lookups";

    private static final String LOOKUP_KEYS_TABLE_NAME = "LookupKeys";

    /**
     * Pairs the lookup keys table with the admin data type that MetadataQuery.loadSingleData needs
     * to locate it.
     */
    private static final Map.Entry<String, BdmType> LOOKUP_KEYS_TABLE_ENTRY = Map.entry(LOOKUP_KEYS_TABLE_NAME, BdmType.TENANTCOREADMIN);

    private static final String LANGUAGE_TAG_LOOKUP_NAME = "LanguageTags";

    private static final String LANGUAGE_CODE_LOOKUP_NAME = "LanguageCodes";

    private static final String COUNTRY_CODE_LOOKUP_NAME = "CountryCodesNumeric";

    private static final String LANGUAGE_TAG_DATA_ITEM_NAME = "LanguageTag";

    private static final String LANGUAGE_CODE_DATA_ITEM_NAME = "LanguageCode";

    private static final String COUNTRY_CODE_DATA_ITEM_NAME = "CountryCode";

    private static final String GLOBALIZATION_TABLE_NAME = "Globalization";

    /**
     * Used with NEW_LANGUAGE_CODES as the two keys of the Document that
     * findNewGlobalizationEntries returns, so one call can hand back both results.
     */
    private static final String NEW_GLOBALIZATION_RECORDS = "newGlobalizationRecords";

    private static final String NEW_LANGUAGE_CODES = "newLanguageCodes";

    /**
     * Locale.toLanguageTag yields this tag for a locale with an empty language, such as the root
     * locale, so such locales are left out of the lookup.
     */
    private static final String UNDEFINED_LANGUAGE_TAG = "und";

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private GlobalizationManagerUpdater() {
    }

    /**
     * Updates all language tags in the lookup "LanguageTags".
     * Adds new language tags associated to installed locales and marks unsupported language tags as deprecated.
     *
     * @param nwCtx the context for this operation
     * @throws NwException in case of an error
     */
    public static void updateLanguageTags(NwContext nwCtx) throws NwException {
        // Resolves the lookup's nwId first; LookupKeys rows point back to their lookup through
        // nwHeaderId, so the keys can only be loaded with it.
        String langTagLookupNwId = getLookupNwId(nwCtx, getLanguageTagLookupName());
        Map<String, String> languageTagData = generateLanguageTagListLookupData();
        Map<String, Document> lookupKeysMap = buildLookupKeysMap(nwCtx, langTagLookupNwId);

        // Gives tags installed but absent from the lookup, plus tags present but disabled, which
        // are to be re-enabled.
        Map<String, String> newLanguageTags = findNewLanguageTags(languageTagData, lookupKeysMap);
        // Gives every lookup key whose tag is not among the installed locales, including keys that
        // are already disabled.
        List<String> deprecatedLookupKeys = findDeprecatedLookupKeys(languageTagData, lookupKeysMap);

        // Runs before the insert step; insertNewLanguageTags fetches the lookup record again, so
        // the flags written here are kept rather than overwritten by a stale copy.
        disableDeprecatedLookupKeys(nwCtx, deprecatedLookupKeys);
        insertNewLanguageTags(nwCtx, langTagLookupNwId, newLanguageTags, lookupKeysMap);
    }

    /**
     * Updates the globalization table by adding all language tags from the lookup "LanguageTags" that are not yet existing.
     * Entries whose language tag is missing or disabled in the lookup are marked as no longer supported.
     *
     * @param nwCtx the context for this operation
     * @throws NwException in case of an error
     */
    public static void updateGlobalizationTable(NwContext nwCtx) throws NwException {
        // The lookup keys are read back from storage, so this sees whatever the "LanguageTags"
        // lookup holds now, disabled keys included.
        Map<String, Document> lookupKeysMap = buildLookupKeysMap(nwCtx, getLookupNwId(nwCtx, getLanguageTagLookupName()));
        Map<String, Document> globalizationEntryMap = buildGlobalizationEntryMap(nwCtx, getGlobalizationTableEntry());

        // Unsupported rows are marked before new rows are built; if findNewGlobalizationEntries
        // then throws on a bad language code, these updates stay stored and nothing is inserted.
        List<String> unsupportedGlobalizationRecords = findUnsupportedGlobalizationEntries(globalizationEntryMap, lookupKeysMap);
        updateDeprecatedGlobalizationEntries(nwCtx, unsupportedGlobalizationRecords);
        Document newGlobalizationRecordsAndLanguageCodes = findNewGlobalizationEntries(globalizationEntryMap, lookupKeysMap);

        // Document.get returns Object; findNewGlobalizationEntries stored a Map<String, String>
        // under this key, so the cast holds.
        @SuppressWarnings("unchecked")
        Map<String, String> newLanguageCodes = (Map<String, String>) newGlobalizationRecordsAndLanguageCodes.get(NEW_LANGUAGE_CODES);
        // Adds any non-alpha-2 language codes of the new rows to the "LanguageCodes" lookup before
        // the rows that use them are inserted.
        validateLanguageCodes(nwCtx, newLanguageCodes);

        // Clear the cached language code and language tag lookups
        LookupProcessor.clearLookup(nwCtx.getTenant(), nwCtx.getZone(), getLanguageCodeLookupName());
        // Both lookups are cleared after the language code lookup was written, so the next read of
        // either loads the stored data instead of a cached copy.
        LookupProcessor.clearLookup(nwCtx.getTenant(), nwCtx.getZone(), getLanguageTagLookupName());

        List<Document> newGlobalizationRecords = newGlobalizationRecordsAndLanguageCodes.getDocumentList(NEW_GLOBALIZATION_RECORDS);

        insertNewGlobalizationEntries(nwCtx, newGlobalizationRecords);
    }

    /**
     * Throws MISSING_LOOKUP through getLookup when no lookup has this name.
     */
    private static String getLookupNwId(NwContext nwCtx, String lookupName) throws NwException {
        Document lookup = getLookup(nwCtx, lookupName).getDataDocument();
        return lookup.getString("nwId");
    }

    /**
     * Fetches the Lookups record whose LookupName matches and returns the first one found; its
     * data document embeds the keys under "LookupKeys".
     */
    private static NateRecord getLookup(NwContext nwCtx, String lookupName) throws NwException {
        FetchSpecification fetchSpec = new FetchSpecification.Builder()
                .setTable(LOOKUPS_TABLE_NAME)
                .setFilterCriteria(new Document("LookupName", lookupName))
                .build();
        FetchOperation fetchOp = NateService.getService().createFetchOperation(nwCtx, fetchSpec);
        try (ResultSet resultSet = fetchOp.execute()) {
            if (resultSet.hasNext()) {
                return resultSet.next();
            }
        }
        // Reached only when the fetch returned no record, so callers never get null.
        throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.MISSING_LOOKUP, lookupName);
    }

    /**
     * Wraps the JVM's locale array in a fixed-size list; both loops in
     * generateLanguageTagListLookupData walk this one collection.
     */
    static Collection<Locale> getAvailableLocales() {
        return Arrays.asList(Locale.getAvailableLocales());
    }

    /**
     * Maps each wanted language tag to the locale's display name in the default display locale; a
     * tag met twice keeps the last name.
     */
    private static Map<String, String> generateLanguageTagListLookupData() {
        Map<String, String> languageTagLLVals = new HashMap<>();
        Collection<Locale> locales = getAvailableLocales();
        for (Locale locale : locales) {
            String langTag = locale.toLanguageTag();
            boolean addLangTag = true;

            // LocaleUtils decides which country parts are invalid; such tags are never offered in
            // the lookup.
            if (langTag.equals(UNDEFINED_LANGUAGE_TAG)
                    || LocaleUtils.containsInvalidCountryCode(langTag)) {
                addLangTag = false;
            }

            // A locale with a script or variant is dropped if another locale has the same language
            // and country but a different tag. For example, with both sr-RS and sr-Latn-RS listed,
            // sr-Latn-RS shares language sr and country RS with sr-RS and is dropped. Two scripted
            // tags sharing language and country drop each other.
            if (!locale.getVariant().equals("") || !locale.getScript().equals("")) {
                for (Locale l : locales) {
                    boolean sameCountry = l.getCountry().equals(locale.getCountry());
                    boolean sameLanguage = l.getLanguage().equals(locale.getLanguage());
                    // The tag check stops the locale from matching itself; language and country
                    // alone decide the rest, so a script-only tag such as zh-Hant is dropped when
                    // plain zh is also listed.
                    if (!l.toLanguageTag().equals(langTag)
                            && sameCountry
                            && sameLanguage) {
                        addLangTag = false;
                    }
                }
            }
            if (addLangTag) {
                languageTagLLVals.put(langTag, locale.getDisplayName());
            }
        }

        return languageTagLLVals;
    }

    /**
     * Loads every LookupKeys row whose nwHeaderId equals lookupNwId and maps it by LookupValue.
     * Two rows with the same value keep the one read last. An empty map means the lookup has no
     * keys, and every wanted tag then counts as new.
     */
    @SuppressWarnings("java:S3776") // "Cognitive Complexity of methods should not be too high"
    public static Map<String, Document> buildLookupKeysMap(NwContext nwCtx, String lookupNwId) throws NwException {
        Map<String, Document> lookupKeysMap = new HashMap<>();

        Map<String, NwDataFieldType> fieldTypeMap = new HashMap<>();
        fieldTypeMap.put("nwHeaderId", NwDataFieldType.TEXT);

        try (MetadataQuery query = new MetadataQuery()) {
            // The field type map declares nwHeaderId as text so the filter value is matched as a
            // string.
            query.loadSingleData(nwCtx, nwCtx.getLifecycle(), LOOKUP_KEYS_TABLE_NAME, "nwHeaderId", lookupNwId,
                    LOOKUP_KEYS_TABLE_ENTRY.getValue(),
                    fieldTypeMap);

            while (query.hasNext()) {
                Document lookupKeyRecord = query.getNextDocument();
                lookupKeysMap.put(lookupKeyRecord.getString("LookupValue"), lookupKeyRecord);
            }
        }

        return lookupKeysMap;
    }

    /**
     * Streams the whole table given by the entry and maps each row by its LanguageTag. A tag
     * present in two rows keeps the later row, so only one row per tag is checked or updated.
     */
    @SuppressWarnings("java:S3776") // "Cognitive Complexity of methods should not be too high"
    public static Map<String, Document> buildGlobalizationEntryMap(NwContext nwCtx, Map.Entry<String, BdmType> globalizationTableEntry)
            throws NwException {
        Map<String, Document> globalizationEntryMap = new HashMap<>();
        Map<String, NwDataFieldType> fieldTypeMap = new HashMap<>();
        fieldTypeMap.put(getLanguageCodeDataItemName(), NwDataFieldType.TEXT);
        fieldTypeMap.put(getCountryCodeDataItemName(), NwDataFieldType.TEXT);
        fieldTypeMap.put(getLanguageTagDataItemName(), NwDataFieldType.TEXT);
        fieldTypeMap.put("SystemSupportsLocale", NwDataFieldType.TRUEFALSE);

        // The connection is opened for the entry's data type and closed, with the result set, by
        // the nested try blocks.
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, globalizationTableEntry.getValue())) {
            // The field type map tells the query how to type the four fields read back; stream
            // mode reads the rows one by one instead of all at once.
            NwDbQueryStatement query = new NwDbQueryStatementLowLevelBuilder(nwCtx, globalizationTableEntry)
                    .setFieldTypeMap(fieldTypeMap)
                    .setStreamMode(true)
                    .build();

            try (NwDbQueryResultSet result = query.execute(connect)) {
                while (result.hasNext()) {
                    Document globalizationRecord = result.next();
                    globalizationEntryMap.put(globalizationRecord.getString(getLanguageTagDataItemName()), globalizationRecord);
                }
            }
        }

        return globalizationEntryMap;
    }

    /**
     * A tag missing from the lookup is added with the installed display name. A disabled key is
     * added again with its stored value and stored description, so re-enabling keeps the existing
     * text.
     */
    private static Map<String, String> findNewLanguageTags(Map<String, String> languageTagData, Map<String, Document> lookupKeysMap) {
        Map<String, String> newLanguageTags = new HashMap<>();
        for (Map.Entry<String, String> languageTagEntry : languageTagData.entrySet()) {
            String langTag = languageTagEntry.getKey();
            String langTagDesc = languageTagEntry.getValue();
            if (!lookupKeysMap.containsKey(langTag)) {
                newLanguageTags.put(langTag, langTagDesc);
            } else {
                Document lookupKey = lookupKeysMap.get(langTag);
                // The containsKey test keeps getBoolean from being called on a key that has no
                // disabled flag; such keys count as enabled and are left alone.
                if (lookupKey.containsKey("LookupValueDisabled") && lookupKey.getBoolean("LookupValueDisabled")) {
                    newLanguageTags.put(lookupKey.getString("LookupValue"), lookupKey.getString("LookupDescription"));
                }
            }
        }
        return newLanguageTags;
    }

    /**
     * Walks the lookup's keys, not the installed tags, so the result holds only tags that exist in
     * the lookup.
     */
    private static List<String> findDeprecatedLookupKeys(Map<String, String> languageTagData, Map<String, Document> lookupKeysMap) {
        List<String> deprecatedLookupKeys = new ArrayList<>();
        for (String langTag : lookupKeysMap.keySet()) {
            if (!languageTagData.containsKey(langTag)) {
                deprecatedLookupKeys.add(langTag);
            }
        }
        return deprecatedLookupKeys;
    }

    /**
     * Sorts the given tags into new keys to insert and existing keys to re-enable, then writes
     * both through one update of the lookup record. The update runs even when both lists are
     * empty.
     */
    private static void insertNewLanguageTags(NwContext nwCtx, String lookupNwId, Map<String, String> newLanguageTags, Map<String, Document> lookupKeysMap)
            throws NwException {
        List<Document> newLangTagInsertDocs = new ArrayList<>();
        List<String> updateLangTags = new ArrayList<>();
        for (Map.Entry<String, String> langTagEntry : newLanguageTags.entrySet()) {
            String langTag = langTagEntry.getKey();
            // lookupKeysMap still reflects the keys read at the start, so a tag found here is an
            // existing, disabled key.
            if (!lookupKeysMap.containsKey(langTag)) {
                Document insertDoc = new Document("LookupValue", langTag);
                insertDoc.put("LookupDescription", langTagEntry.getValue());
                insertDoc.put("LookupValueDisabled", false);
                insertDoc.put("nwHeaderId", lookupNwId);
                insertDoc.put("LookupName", getLanguageTagLookupName());
                newLangTagInsertDocs.add(insertDoc);
            } else {
                updateLangTags.add(langTag);
            }
        }

        // Fetches the record fresh, after disableDeprecatedLookupKeys has stored its changes, and
        // edits its embedded "LookupKeys" list.
        NateRecord langTagLookupRecord = getLookup(nwCtx, getLanguageTagLookupName());
        Document langTagLookupDoc = langTagLookupRecord.getDataDocument();
        List<Document> langTagLookupKeys = langTagLookupDoc.getDocumentList("LookupKeys");

        for (Document lookupKey : langTagLookupKeys) {
            if (updateLangTags.contains(lookupKey.getString("LookupValue"))) {
                // Re-enable previously disabled language tags
                lookupKey.put("LookupValueDisabled", false);
            }
        }
        for (Document newLangTag : newLangTagInsertDocs) {
            langTagLookupKeys.add(newLangTag);
        }
        // Puts the edited list back and sets the data document again so the update operation sends
        // the changed keys.
        langTagLookupDoc.put("LookupKeys", langTagLookupKeys);
        langTagLookupRecord.setDataDocument(langTagLookupDoc);
        UpdateOperation update = NateService.getService().createUpdateOperation(nwCtx, langTagLookupRecord);
        update.execute();
    }

    /**
     * Sets LookupValueDisabled to true on each embedded key whose value is in the list and stores
     * the whole lookup record. Keys are only flagged, never removed, so they can be re-enabled
     * later.
     */
    private static void disableDeprecatedLookupKeys(NwContext nwCtx, List<String> deprecatedLookupKeys) throws NwException {
        NateRecord langTagLookupRecord = getLookup(nwCtx, getLanguageTagLookupName());
        Document langTagLookupDoc = langTagLookupRecord.getDataDocument();
        List<Document> langTagLookupKeys = langTagLookupDoc.getDocumentList("LookupKeys");

        for (Document lookupKey : langTagLookupKeys) {
            if (deprecatedLookupKeys.contains(lookupKey.getString("LookupValue"))) {
                lookupKey.put("LookupValueDisabled", true);
            }
        }

        langTagLookupDoc.put("LookupKeys", langTagLookupKeys);
        langTagLookupRecord.setDataDocument(langTagLookupDoc);
        UpdateOperation update = NateService.getService().createUpdateOperation(nwCtx, langTagLookupRecord);
        update.execute();
    }

    /**
     * Returns the nwIds of rows whose tag is no longer a lookup key, and of rows still marked as
     * supported whose key is disabled. A row already marked unsupported with a disabled key is not
     * listed again.
     */
    private static List<String> findUnsupportedGlobalizationEntries(Map<String, Document> globalizationEntryMap,
                                                                    Map<String, Document> lookupKeysMap) {
        List<String> unsupportedGlobalizationRecords = new ArrayList<>();
        for (Map.Entry<String, Document> langTagEntry : globalizationEntryMap.entrySet()) {
            String langTag = langTagEntry.getKey();
            Document globalizationEntryDoc = langTagEntry.getValue();
            if (!lookupKeysMap.containsKey(langTag)) {
                unsupportedGlobalizationRecords.add(globalizationEntryDoc.getString("nwId"));
            } else {
                // A key without a LookupValueDisabled field counts as enabled because of the false
                // default.
                boolean lookupValueDisabled = lookupKeysMap.get(langTag).getBoolean("LookupValueDisabled", false);
                boolean globalizationRecordSupported = globalizationEntryDoc.getBoolean("SystemSupportsLocale");
                if (lookupValueDisabled && globalizationRecordSupported) {
                    unsupportedGlobalizationRecords.add(globalizationEntryDoc.getString("nwId"));
                }
            }
        }
        return unsupportedGlobalizationRecords;
    }

    /**
     * Builds one new row for each lookup key without a Globalization row, disabled keys included.
     * Each new row starts with SystemSupportsLocale false. Throws INVALID_LANGUAGE_CODE when a
     * two-letter language code fails LocaleUtils' check.
     */
    private static Document findNewGlobalizationEntries(Map<String, Document> globalizationEntryMap,
                                                        Map<String, Document> lookupKeysMap) throws NwSysGlobalizationException {
        List<Document> newGlobalizationRecords = new ArrayList<>();
        Map<String, String> newLanguageCodes = new HashMap<>();
        for (String langTag : lookupKeysMap.keySet()) {
            if (!globalizationEntryMap.containsKey(langTag)) {
                Locale locale = Locale.forLanguageTag(langTag);
                Document globalizationRecord = new Document(getLanguageTagDataItemName(), langTag);
                // New rows never claim support; marking a locale as supported is left to code
                // outside this class.
                globalizationRecord.put("SystemSupportsLocale", false);

                String countryCode = locale.getCountry();
                // The alpha-2 country is first converted to its numeric M49 code; if there is no
                // conversion, the raw code is kept only when LocaleUtils accepts it as a valid
                // three-letter code, otherwise CountryCode is left unset.
                String convertedCountryCode = LocaleUtils.convertISOAlph2ToM49(countryCode);
                if (convertedCountryCode != null) {
                    globalizationRecord.put(getCountryCodeDataItemName(), convertedCountryCode);
                } else if (LocaleUtils.isValidISO3CountryCode(countryCode)){
                    globalizationRecord.put(getCountryCodeDataItemName(), countryCode);
                }

                String langCode = locale.getLanguage();
                // A two-letter language code is stored in its three-letter form. Any other length
                // is stored as it is, for example "fil" from fil-PH.
                if (langCode.length() == 2) {
                    if (!LocaleUtils.isValidAlpha2LangCode(langCode)) {
                        throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.INVALID_LANGUAGE_CODE, langTag, langCode);
                    }
                    globalizationRecord.put(getLanguageCodeDataItemName(), LocaleUtils.convertAlpha2LangCodeToAlpha3(langCode));
                } else {
                    // Only codes of other lengths reach newLanguageCodes; putIfAbsent keeps the
                    // display name from the first tag that used the code.
                    globalizationRecord.put(getLanguageCodeDataItemName(), langCode);
                    // Collect non-alpha-2 language codes so they can be added to the language code lookup
                    newLanguageCodes.putIfAbsent(langCode, locale.getDisplayLanguage());
                }

                newGlobalizationRecords.add(globalizationRecord);
            }
        }

        // Both results travel in one Document; updateGlobalizationTable reads them back under the
        // same two keys.
        Document newGlobalizationRecordsAndLangCodes = new Document(NEW_GLOBALIZATION_RECORDS, newGlobalizationRecords);
        newGlobalizationRecordsAndLangCodes.put(NEW_LANGUAGE_CODES, newLanguageCodes);

        return newGlobalizationRecordsAndLangCodes;
    }

    /**
     * Appends each given language code that the "LanguageCodes" lookup lacks, as an enabled key
     * with the given description; codes already present, even disabled ones, are left unchanged.
     */
    private static void validateLanguageCodes(NwContext nwCtx, Map<String, String> languageCodes) throws NwException {
        List<Document> newLangCodeInsertDocs = new ArrayList<>();
        String langCodesNwId = getLookupNwId(nwCtx, getLanguageCodeLookupName());
        Map<String, Document> languageCodeLookupKeysMap = buildLookupKeysMap(nwCtx, langCodesNwId);
        for (var entry : languageCodes.entrySet()) {
            String langCode = entry.getKey();
            // The presence check comes from a separate LookupKeys query, while the append goes
            // into the record fetched below.
            if (!languageCodeLookupKeysMap.containsKey(langCode)) {
                Document newInsertDoc = new Document("LookupValue", langCode);
                newInsertDoc.put("LookupDescription", entry.getValue());
                newInsertDoc.put("LookupValueDisabled", false);
                newInsertDoc.put("nwHeaderId", langCodesNwId);
                newInsertDoc.put("LookupName", getLanguageCodeLookupName());
                newLangCodeInsertDocs.add(newInsertDoc);
            }
        }

        // The lookup record is fetched again after the check, and the new keys are added to its
        // embedded list.
        NateRecord langCodeLookupRecord = getLookup(nwCtx, getLanguageCodeLookupName());
        Document langCodeLookupDoc = langCodeLookupRecord.getDataDocument();
        List<Document> langCodeLookupKeys = langCodeLookupDoc.getDocumentList("LookupKeys");
        for (Document newLookupKey : newLangCodeInsertDocs) {
            langCodeLookupKeys.add(newLookupKey);
        }
        langCodeLookupDoc.put("LookupKeys", langCodeLookupKeys);
        langCodeLookupRecord.setDataDocument(langCodeLookupDoc);
        UpdateOperation update = NateService.getService().createUpdateOperation(nwCtx, langCodeLookupRecord);
        // Runs even when no code was added, storing the record unchanged.
        update.execute();
    }

    /**
     * Inserts each row as its own record in the Globalization table; a failure stops the loop,
     * leaving earlier rows stored.
     */
    private static void insertNewGlobalizationEntries(NwContext nwCtx, List<Document> newGlobalizationEntries) throws NwException {
        for (Document insertDoc : newGlobalizationEntries) {
            NateRecord nateRecord = new NateRecord.Builder()
                    .table(getGlobalizationTableName())
                    .dataDocument(insertDoc)
                    .build();
            InsertOperation insert = NateService.getService().createInsertOperation(nwCtx, nateRecord);
            insert.execute();
        }
    }

    /**
     * Loads each listed row by nwId, sets SystemSupportsLocale to false and stores it; an nwId
     * that no longer matches a row is skipped.
     */
    private static void updateDeprecatedGlobalizationEntries(NwContext nwCtx, List<String> deprecatedGlobalizationEntryNwIds)
            throws NwException {
        for (String nwId : deprecatedGlobalizationEntryNwIds) {
            // Passes null as the last argument to the identity fetch.
            FetchOperation fetchOp = NateService.getService().createIdentityFetchOperation(nwCtx, getGlobalizationTableName(), nwId, null);
            try (ResultSet resultSet = fetchOp.execute()) {
                if (resultSet.hasNext()) {
                    NateRecord nateRecord = resultSet.next();
                    nateRecord.dataDocumentPut("SystemSupportsLocale", false);
                    UpdateOperation update = NateService.getService().createUpdateOperation(nwCtx, nateRecord);
                    update.execute();
                }
            }
        }
    }

    public static String getLanguageTagLookupName() {
        return LANGUAGE_TAG_LOOKUP_NAME;
    }

    public static String getLanguageCodeLookupName() {
        return LANGUAGE_CODE_LOOKUP_NAME;
    }

    public static String getCountryCodeLookupName() {
        return COUNTRY_CODE_LOOKUP_NAME;
    }

    public static String getLanguageTagDataItemName() {
        return LANGUAGE_TAG_DATA_ITEM_NAME;
    }

    public static String getLanguageCodeDataItemName() {
        return LANGUAGE_CODE_DATA_ITEM_NAME;
    }

    public static String getCountryCodeDataItemName() {
        return COUNTRY_CODE_DATA_ITEM_NAME;
    }

    public static String getGlobalizationTableName() {
        return GLOBALIZATION_TABLE_NAME;
    }

    /**
     * Builds a new entry on each call, pairing the Globalization table with its admin data type;
     * buildGlobalizationEntryMap uses that type to open its connection.
     */
    public static Map.Entry<String, BdmType> getGlobalizationTableEntry() {
        return Map.entry(getGlobalizationTableName(), BdmType.CLOUDCOREADMIN);
    }
}
