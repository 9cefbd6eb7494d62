package net.sysaza.globalization;

import io.jsonwebtoken.lang.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.applications.api.metadata.applications.ApplicationDefinition;
import net.sysaza.applications.api.metadata.applications.ApplicationPage;
import net.sysaza.applications.api.metadata.applications.ApplicationRow;
import net.sysaza.applications.api.metadata.applications.CardLayoutPage;
import net.sysaza.applications.api.metadata.applications.CardLayoutRow;
import net.sysaza.applications.api.metadata.applications.CompositeAppStep;
import net.sysaza.applications.api.metadata.applications.DataMapperObject;
import net.sysaza.applications.api.metadata.applications.DetailApplicationConfig;
import net.sysaza.applications.api.metadata.applications.SearchAction;
import net.sysaza.dataaccess.CacheManagement;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ReloadOnUpdate {

	public static final String TRAN_LANG = "TranslationLanguage";
	public static final String RELOAD_TIMESTAMP = "ReloadTimestamp";

	private static final String DATA_ITEM = "DataItem";
	private static final String SYNONYMS = "Synonyms";
	private static final String TRANSLATION_ITEM_TYPE = "TranslationItemTypeChameleon";
	private static final String OBJECT_SOURCE = "ObjectSource";

	private static final String SHORT_LABEL = "ShortLabel";
	private static final String LABEL = "Label";

	private static final String HELP_TEXT = "HelpText";
	private static final String SYSTEM_GROUP = "SystemGroup";
	
	private static final String TRANSLATION_VALUE_CHEM_FILTER_FIELD = "$ex_SourceValueChameleonDependent:dataItemValue";
	private static final String LOOKUP_NAME = "LookupName";
	private static final String LOOKUP_DISPLAY = "LookupDisplay";
	
	private static final Map<String, NwDataFieldType> LOOKUP_FIELD_MAP = Map.of(OBJECT_SOURCE, NwDataFieldType.TEXT, "TranslationIdentifier", NwDataFieldType.TEXT, TRANSLATION_VALUE_CHEM_FILTER_FIELD, NwDataFieldType.TEXT, TRAN_LANG, NwDataFieldType.TEXT, TRANSLATION_ITEM_TYPE, NwDataFieldType.TEXT);

	private static final String TRANSLATABLE_CONSTANT = "translatableText";

	private String srcLang;
	private Set<String> languages = new HashSet<String>();
	
	/**
	 * Default constructor, creates the class without servicing any record.
	 */
	public ReloadOnUpdate() {

	}

	/**
	 * Constructor that will be used to create the class, and SERVICE the translations on the Data Item.
	 * 
	 * @param languages - The list of languages that translations must be serviced for.
	 * @param lang - The base language of the record (translations from this language are what will get serviced to the targets)
	 */
	public ReloadOnUpdate(Set<String> languages, String lang) {
		this.srcLang = lang;
		this.languages = languages;
	}

	/**
	 * Reloads translations for a single data item (Data Item Change Only)
	 * 
	 * @param nwCtx
	 * @param dataItemRecord
	 * @return
	 */
	public Document reloadSingleDataItem(NwContext nwCtx, Document dataItemRecord) {
		// The saved ids accumulate across all target languages. The delete for each language
		// excludes every id saved so far, so the list must not be reset inside the loop.
		List<String> nwIds = new ArrayList<>();
		for (String targetLang : this.languages) {
			try {
				// The builders are rebuilt for each language because build() is called on them
				// with a language-specific setting. Reusing one builder list across languages
				// would share that state.
				List<TranslationDefinition.TranslationBuilder> dataItemTranslations = ReloadTranslations.buildDataItemTranslations(dataItemRecord, dataItemRecord.getString(SYSTEM_GROUP), this.srcLang);

				for(TranslationDefinition.TranslationBuilder builder : dataItemTranslations) {
					TranslationDefinition record = builder.translationLanguage(targetLang).build();

					nwIds.add(record.save(nwCtx));
				}
				
				// This runs only after every save for the language has succeeded. If a save
				// throws, the catch skips the delete, so obsolete records for that language are
				// kept rather than deleting records whose replacement failed.
				deleteObsoleteTranslationByDataItem(nwCtx, targetLang, dataItemRecord.getString(SYSTEM_GROUP), dataItemRecord.getString(DATA_ITEM), nwIds);
			} catch (NwException ex) {
				NwServerLogger.warning(() -> "Translation service failed: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
			}
		}
		
		return dataItemRecord;
	}
	
	
	/**
	 * A data item change will be triggered by a the synonyms on any of the data items
	 * This method is used to process that update 
	 * @param nwCtx
	 * @param dataItemRecord
	 */
	public void reloadOnSynonymChange(NwContext nwCtx, Document dataItemRecord) {
		// Synonym, application and app setting reloads always use en-US as the source language,
		// overriding any language passed to the constructor.
		this.srcLang = "en-US";
				
		List<Document> synonymList = dataItemRecord.getDocumentList(SYNONYMS);
		Map<String, Document> synLabelKeyList = new HashMap<>();
		Map<String, Document> synShortLabelKeyList = new HashMap<>();
		Map<String, Document> helpTextKeyList = new HashMap<>();
		boolean isMessageDI = StringUtils.equals(dataItemRecord.getString(DataItemUtilities.getDataItemType()), DataItemType.Message.getValue());
		
		for (Document syn :synonymList)
		{
			GlobalizationUtils.SynonymLabelKeys labelKeys = GlobalizationUtils.buildSynonymLabelKeys(dataItemRecord.getString(DATA_ITEM), syn);
			
			// Message data items only care about help text (they do not translate long and short labels)
			if (!isMessageDI) {
				synShortLabelKeyList.put(labelKeys.getShortLabelKey(), syn);
				synLabelKeyList.put(labelKeys.getLongLabelKey(), syn);
			}
			
			// Help text keys are added only when non-empty, so a synonym without help text cannot
			// make a key look missing.
			if (!StringUtils.isEmpty(labelKeys.getHelpTextKey())) {
				helpTextKeyList.put(labelKeys.getHelpTextKey(), syn);
			}
		}
		
		boolean hasChanged = hasSynonymChanged(dataItemRecord, nwCtx, synLabelKeyList, synShortLabelKeyList, helpTextKeyList);
		
		// The cache is cleared only after the reload, so readers pick up the new translations and
		// not stale ones.
		if (hasChanged) {
			reloadSingleDataItem(nwCtx, dataItemRecord);
			
			//clear cache for new translations to take effect
			CacheManagement.comprehensiveCacheClear(nwCtx, "DataItems", dataItemRecord.getString(DATA_ITEM), null, nwCtx.getLifecycle());
		}		
	}
	
	/**
	 * Checks whether or not the list of synonyms exactly matches the list of synonyms in the translations for this data item
	 * if the list does not match, regenerate the translations.
	 * 
	 * @param dataItemRecord
	 * @param nwCtx
	 * @param synLabelKeyList
	 * @param synShortLabelKeyList
	 * @param helpTextKeyList
	 * @return
	 */
	boolean hasSynonymChanged(Document dataItemRecord, NwContext nwCtx, Map<String, Document> synLabelKeyList, Map<String, Document> synShortLabelKeyList, Map<String, Document> helpTextKeyList) {
				
		Set<String> keySetTranslated = new HashSet<String> (); 
		boolean hasChanged = false;
		// The list mixes the data item and help text type values with the literal DATA_ITEM, so
		// records stored under any of the three are matched. deleteObsoleteTranslationByDataItem
		// uses the same list.
		Document filterCriteria = new Document(TRANSLATION_ITEM_TYPE, new Document("$in", List.of(GlobalizationUtils.TranslationType.DATA_ITEM.getValue(), GlobalizationUtils.TranslationType.HELP_TEXT.getValue(), DATA_ITEM)));
		filterCriteria.put(OBJECT_SOURCE, dataItemRecord.getString(DATA_ITEM));
		
		try (MetadataQuery query = new MetadataQuery()) {
			query.loadSingleData(nwCtx, null, "Translations", filterCriteria, null, TranslationDefinition.TABLE_CATEGORY_NO_SPARSE, null, TranslationDefinition.FIELD_TYPE_MAP);
			while (query.hasNext()) {
				Document translationRecord = query.getNextDocument();
				TranslationDefinition translation = (TranslationDefinition) NwDataUtils.documentToObject(TranslationDefinition.class, translationRecord);
				
				keySetTranslated.add(translation.getKey());
				// This grows the instance language set with every language already stored for this
				// data item. The later reloadSingleDataItem then services all of them. When the
				// set came from the constructor, it is that same caller-supplied set that grows.
				this.languages.add(translation.getTranslationLanguage());
				
				// Once one label has differed, the remaining records are still read so that
				// keySetTranslated and this.languages stay complete. Only the comparison itself is
				// skipped.
				if (!hasChanged) {
					hasChanged = haveLabelsChanged(translation.getKey(), synShortLabelKeyList, synLabelKeyList, helpTextKeyList, translation);
				}
			}
		} catch (NwException ex) {
			NwServerLogger.warning(() -> "Error connected to the DB. Could not determine whether or not synonym has changed for data item: " + dataItemRecord.getString(DATA_ITEM), ex);
		}
		
		// The key comparison runs only when no source text differed, since either result alone
		// triggers a reload.
		if (!hasChanged) {
			hasChanged = haveLabelKeysChanged(synShortLabelKeyList, synLabelKeyList, helpTextKeyList, keySetTranslated);
		}
		
		return hasChanged;
	}
	
	/**
	 * Checks if the same translation text form the database is identical to that of the change should be reloaded on data item
	 * 
	 * @param translationIdentifier - The key for the translation to check from the DB
	 * @param synShortLabelKeyList - List of short label keys from the update, relevant for comparison when the translation key is a short label
	 * @param synLabelKeyList - List of long label keys from the update, relevant for comparison when the translation key is a long label
	 * @param helpTextKeyList - List of help text keys from the update, relevant for comparison when the translation key is a help text translation
	 * @param translationRecord - The record from the DB that we are comparing the update to
	 * @return
	 */
	private static boolean haveLabelsChanged(String translationIdentifier, Map<String, Document> synShortLabelKeyList, Map<String, Document> synLabelKeyList, Map<String, Document> helpTextKeyList, TranslationDefinition translationRecord) {
		boolean hasChanged = false;
		
		// A key found in the short label map is compared only as a short label. The long label and
		// help text branches are not tried for it, even if the same key sits in those maps too.
		if(synShortLabelKeyList.containsKey(translationIdentifier)) {
			
			// The comparison ignores case, so changing only the capitalisation of a label does not
			// count as a change.
			if(!StringUtils.equalsIgnoreCase(synShortLabelKeyList.get(translationIdentifier).getString(SHORT_LABEL), translationRecord.getSourceValue())) {
				hasChanged = true;
			}
		}
		else if (synLabelKeyList.containsKey(translationIdentifier)) {
			
			if (!StringUtils.equalsIgnoreCase(synLabelKeyList.get(translationIdentifier).getString(LABEL), translationRecord.getSourceValue())) {
				hasChanged = true;
			}
		}
		else if (helpTextKeyList.containsKey(translationIdentifier)) {
			
			if (!StringUtils.equalsIgnoreCase(helpTextKeyList.get(translationIdentifier).getString(HELP_TEXT), translationRecord.getSourceValue())) {
				hasChanged = true;
			}
		}
		
		return hasChanged;
	}
	
	/**
	 * Checks if synonym keys from the update match the generated translation keys for the data item
	 * 
	 * @param synShortLabelKeyList - List of short label keys from the update, relevant for comparison when the translation key is a short label
	 * @param synLabelKeyList - List of long label keys from the update, relevant for comparison when the translation key is a long label
	 * @param helpTextKeyList - List of help text keys from the update, relevant for comparison when the translation key is a help text translation
	 * @param keySet - A Set representation of all the translation keys that were generated for this particular data item from the db
	 * @return
	 */
	private static boolean haveLabelKeysChanged (Map<String, Document> synShortLabelKeyList, Map<String, Document> synLabelKeyList, Map<String, Document> helpTextKeyList, Set<String> keySet) {
		boolean hasChanged = false;
		
		for (String key : synShortLabelKeyList.keySet()) {
			// A key counts as new only when at least one translation exists. With no translations
			// in the DB this returns false, even if synonym keys are present.
			if (!keySet.contains(key) && !keySet.isEmpty()) {
				hasChanged = true;
				break;
			}
		}
		
		for (String key : synLabelKeyList.keySet()) {
			if (!keySet.contains(key) && !keySet.isEmpty()) {
				hasChanged = true;
				break;
			}
		}

		for (String key : helpTextKeyList.keySet()) {
			if (!keySet.contains(key) && !keySet.isEmpty()) {
				hasChanged = true;
				break;
			}
		}
		
		return hasChanged;
	}	
		
	/**
	 * Removes outdated translations from the database when synonyms are updated
	 * 
	 * @param language - The language the translation is in
	 * @param dataItemName - Name of the data item
	 * @param nwIds - The list of translation ids that SHOULD BE KEPT.
	 * @return - The number of translations that were deleted.
	 * @throws NwException 
	 */	
	static int deleteObsoleteTranslationByDataItem(NwContext nwCtx, String language, String family, String dataItemName, List<String> nwIds) throws NwException{
		try(NwDbConnection connect = NwDbConnection.getConnection(nwCtx, TranslationDefinition.TABLE_CATEGORY_NO_SPARSE)){
			NwDbDeleteStatementLowLevelBuilder builder = new NwDbDeleteStatementLowLevelBuilder(nwCtx, TranslationDefinition.TRANSLATION_TABLE_ENTRY_NO_SPARSE);
			
			// The key named here is the system group. The family parameter supplies its value.
			Document filterCriteria = new Document(SYSTEM_GROUP, family); //This is system group NOT metadata family!
			filterCriteria.put(TRAN_LANG, language);
			filterCriteria.put(OBJECT_SOURCE, dataItemName);
			filterCriteria.put(TRANSLATION_ITEM_TYPE, new Document("$in", List.of(GlobalizationUtils.TranslationType.DATA_ITEM.getValue(), GlobalizationUtils.TranslationType.HELP_TEXT.getValue(), DATA_ITEM)));
			// Any matching translation whose nwId is not in the kept list is deleted. If nwIds is
			// empty, every matching translation for that language and data item is removed.
			filterCriteria.put("nwId", new Document("$nin", nwIds));
			
			NwDbDeleteResult results = builder.setFilterCriteriaAndFieldTypeMap(filterCriteria, TranslationDefinition.FIELD_TYPE_MAP).build().execute(connect);
			
			return results.getNumberOfRecordsDeleted();
		}
	}
	
	/**
	 * Call this method when an Application is updated
	 * 
	 * @param nwCtx
	 * @param appDoc - The Object source to compare translations against
	 */
	public void reloadOnApplicationChange(NwContext nwCtx, Document appDoc) {
		this.srcLang = "en-US";
		
		try {			
			ApplicationDefinition updatedApp = (ApplicationDefinition) NwDataUtils.documentToObject(ApplicationDefinition.class, appDoc);
			
			boolean hasChanged = updateChangedAppTranslations(nwCtx, updatedApp);
			
			if (hasChanged) {
				CacheManagement.comprehensiveCacheClear(nwCtx, "Applications", updatedApp.getName(), null, nwCtx.getLifecycle());				
			}
			
		}catch(NwException ex) {
			
			NwServerLogger.warning(() -> "Could not process reload on application change: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
		}
	}
	
	/**
	 * Checks whether or not translations associated with the app have changed, and updates the translation records that have changed
	 * 
	 * @param nwCtx
	 * @param updatedApp - The updated application object
	 * @return - Whether or not the translations associated with the app have changed
	 * @throws NwException
	 */
	static boolean updateChangedAppTranslations(@NonNull NwContext nwCtx, ApplicationDefinition updatedApp) throws NwException {
		AppTranslations appTranslations = new AppTranslations(nwCtx, updatedApp.getName());
		boolean hasChanged = false;
		
		// The first result is assigned and the rest are OR'ed in with |=, which does not
		// short-circuit. Every category is processed even after an earlier one reports a change.
		hasChanged = handleTranslatableConstantsUpdate(nwCtx, updatedApp.getDataMapperObjects(), appTranslations.getTranslationByType(GlobalizationUtils.TranslationType.TRANSLATABLE_CONSTANT.getValue()), updatedApp.getName());
		
		hasChanged |= handleCompositeAppStepsUpdate(nwCtx, updatedApp.getCompositeAppSteps(), appTranslations.getTranslationByType(GlobalizationUtils.TranslationType.COMPOSITE_APP_STEPS.getValue()));
		
		hasChanged |= handleDetailAppTitleTranslationsUpdates(nwCtx, updatedApp.getDetailApplicationConfigs(), appTranslations.getTranslationByType(GlobalizationUtils.TranslationType.DETAIL_APP_DISPLAY.getValue()));
		
		hasChanged |= handlePageUpdates(nwCtx, updatedApp.getPages(), appTranslations.getTranslationByType(GlobalizationUtils.TranslationType.PAGE.getValue()));
		
		hasChanged |= handleRowUpdates(nwCtx, updatedApp.getRows(), appTranslations.getTranslationByType(GlobalizationUtils.TranslationType.ROW.getValue()));
		
		hasChanged |= handleCardPageUpdates(nwCtx, updatedApp.getCardLayoutPages(), appTranslations.getTranslationByType(GlobalizationUtils.TranslationType.CARD_PAGE.getValue()));
		
		hasChanged |= handleCardRowUpdates(nwCtx, updatedApp.getCardLayoutRows(), appTranslations.getTranslationByType(GlobalizationUtils.TranslationType.CARD_ROW.getValue()));
		
		hasChanged |= handleSearchActionUpdates(nwCtx, updatedApp.getSearchActions(), appTranslations.getTranslationByType(GlobalizationUtils.TranslationType.SEARCH_ACTION.getValue()));

		return hasChanged;
	}
	
	/**
	 * When a lookup change is detected, updates the translations.
	 * 
	 * @param nwCtx
	 * @param lookupRecord
	 * @throws NwException 
	 */
	public Document reloadOnLookupChange(NwContext nwCtx, Document lookupRecord) throws NwException{
		
		Objects.requireNonNull(nwCtx, "Error : nwCtx is null in reloadOnLookupChange");
		Objects.requireNonNull(lookupRecord, "Error : lookupRecord is null in reloadOnLookupChange");
		
		// A lookup without keys needs no translation work and is returned as is.
		if(lookupRecord.get("LookupKeys") == null) {
			return lookupRecord;
		}

		// This check must come before getDocumentList, so a non-list value raises the
		// globalization error rather than a cast failure.
		if(!(lookupRecord.get("LookupKeys") instanceof List<?>)) {
			throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.LOOKUP_KEYS_NOT_LIST);
		}

		List<Document> lookupKeys = lookupRecord.getDocumentList("LookupKeys");
		
		for(Document lookupKey : lookupKeys) {
			// Lookups displayed by value are skipped
			if(lookupKey == null || StringUtils.equals(lookupRecord.getString(LOOKUP_DISPLAY), "Value")) {
				continue;
			}
			
			if (StringUtils.isEmpty(lookupKey.getString("LookupDescription"))) {
				//When lookup description is empty, use the value, as it is used as a value-only lookup key.
				lookupKey.put("LookupDescription", lookupKey.getString("LookupValue"));
			}

			reloadOnLookupKeyChange(nwCtx, lookupKey, lookupRecord.getString(LOOKUP_NAME), lookupRecord.getString(SYSTEM_GROUP));
		}

		return lookupRecord;
	}
	
	/**
	 * Handles centralized translation logic for lookup key translations
	 * 
	 * @param nwCtx
	 * @param lookupKeyRecord - The lookup KEY document
	 * @param lookupName - The name of the lookup that this lookup key is part of
	 * @param systemGroup - The family (system group) that the lookup is part of
	 * @throws NwSysGlobalizationException - When the system group is empty
	 * @throws NwException - When db or transformation errors from reload service occur
	 */
	private static void reloadOnLookupKeyChange(@NonNull NwContext nwCtx, @NonNull Document lookupKeyRecord, @NonNull String lookupName, @Nullable String systemGroup) throws NwSysGlobalizationException, NwException {
		if(StringUtils.isEmpty(systemGroup)) {
			throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.SYSTEM_GROUP_EMPTY);
		}
		
		//Edge case -- we need to exclude this -- when description is a blank string, there is no translation to service.
		if(StringUtils.isEmpty(lookupKeyRecord.getString("LookupDescription"))) {
			return;
		}
		
		//Add necessary info to conform to Key Type definition for instantiation
		lookupKeyRecord.put(SYSTEM_GROUP, systemGroup);
		lookupKeyRecord.put(LOOKUP_NAME, lookupName);
		
		LookupKey lookupKey = (LookupKey) NwDataUtils.documentToObject(LookupKey.class, lookupKeyRecord);
		
		// The tenant language set is copied so that hasLookupDescriptionChanged can add languages
		// found in the DB without changing tenant data.
		Set<String> languages = new HashSet<>(nwCtx.getTenantData().getSupportedLanguageTags());
		
		boolean hasChanged = hasLookupDescriptionChanged(nwCtx, lookupKey.getLookupName(), lookupKey.getLookupValue(), lookupKey.getLookupDescription(), languages);
				
		if(hasChanged) {
			reloadSingleLookupKey(nwCtx, lookupKey, systemGroup, languages);
		}
	}
		
	/**
	 * Services a SINGLE key on a lookup translation record, from source to all targets.
	 *
	 * @throws NwSysGlobalizationException	When there are no languages to service
	 * @throws NwException
	 */
	private static void reloadSingleLookupKey(@NonNull NwContext nwCtx, @NonNull LookupKey lookupKey, @NonNull String systemGroup, @NonNull Set<String> languages) throws NwSysGlobalizationException, NwException {
		if(Collections.isEmpty(languages)) {
			throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.MISSING_SUPPORTED_LANGUAGES_RELOAD_APP, nwCtx.getTenant());
		}
		
		// The lookup source language is the tenant default, not the instance's srcLang.
		String srcLangForLookups  = nwCtx.getTenantData().getDefaultLanguageTag();
		
		for (String targetLang : languages) {
			// Blank language tags are skipped, so a blank entry in the tenant languages cannot
			// produce a record.
			if (StringUtils.isEmpty(targetLang)) {
				continue;
			}
			
			TranslationDefinition record = new TranslationDefinition.TranslationBuilder()
					.translationType(GlobalizationUtils.TranslationType.LOOKUP_DESCRIPTION.getValue())
					.family(systemGroup)
					.objectSource(lookupKey.getLookupName())
					.sourceLanguage(srcLangForLookups)
					.translationLanguage(targetLang)
					.sourceValue(lookupKey.getLookupDescription())
					.key(lookupKey.getLookupValue())
					.build();
			
			 record.save(nwCtx);
		}
	}
	
	/**
	 * Compares source text of all LOOKUP_DESCRIPTION translations REGARDLESS of language to check if any difference from this change. If any difference, try to re-service.
	 * 
	 * @param nwCtx
	 * @param lookupName
	 * @param lookupValue
	 * @param lookupDescription
	 * @param languages - The set of ALL languages the tenant (or translations associated with the record) may support. Will be added to if other supported languages exist in the DB.
	 * @return
	 * @throws NwException - Failure to querying db
	 */
	private static boolean hasLookupDescriptionChanged(@NonNull NwContext nwCtx, @NonNull String lookupName, @NonNull String lookupValue, @NonNull String lookupDescription, @NonNull Set<String> languages) throws NwException {		
		// This starts as true, so a key with no stored translations counts as changed and gets
		// serviced.
		boolean hasChanged = true;
					
		Document filterCriteria = new Document(OBJECT_SOURCE, lookupName).append("TranslationIdentifier", lookupValue).append(TRANSLATION_ITEM_TYPE, GlobalizationUtils.TranslationType.LOOKUP_DESCRIPTION.getValue());
				
		try(NwDbConnection connect = NwDbConnection.getConnection(nwCtx, TranslationDefinition.TABLE_CATEGORY_NO_SPARSE);
			NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TranslationDefinition.TRANSLATION_TABLE_ENTRY_NO_SPARSE)
					.setFieldTypeMap(LOOKUP_FIELD_MAP)
					.setFilterCriteria(filterCriteria)
					.setStreamMode(true).build().execute(connect)) {
			
			while(resultSet.hasNext()) {
				TranslationDefinition foundTranslation = (TranslationDefinition) NwDataUtils.documentToObject(TranslationDefinition.class, resultSet.next());
				
				// A single record in any language with the same description is enough to mark the
				// key unchanged. The comparison is case-sensitive, unlike the synonym check.
				if(StringUtils.equals(lookupDescription, foundTranslation.getSourceValue())) {
					hasChanged = false;
				}
				
				// The language of every record read is added, whether or not it matched, so a
				// reload covers every language already in the DB.
				languages.add(foundTranslation.getTranslationLanguage());
			}
		}
		
		return hasChanged;
	}
	
	/**
	 * 
	 * Compare this translatable constants with the translations table to see if it has changed, reload on application if so
	 * 
	 * @param updatedDMOList
	 * @return
	 */	
	private static boolean handleTranslatableConstantsUpdate(NwContext nwCtx, List<DataMapperObject> updatedDMOList, AppTranslations.TranslationsByKey translations, String appName) {
		boolean hasChanged = false;
		
		
		// checks if the translation table for the app is empty
		if(!translations.isEmpty()) {
			Map<String, DataMapperObject> dmoMap = new HashMap<String, DataMapperObject>();
			
			// get translatable constant only, store in a map
			if(updatedDMOList != null) {
			
				for(DataMapperObject dmo : updatedDMOList) {
					if(StringUtils.equals(dmo.getSourceType(), TRANSLATABLE_CONSTANT)) {
						// Constants are keyed by source translation id. Two constants sharing an
						// id keep only the last one.
						dmoMap.put(dmo.getSourceTranslationId(), dmo);
					}
				}
			}

			// updates changed translatable constants
			for(Map.Entry<String, DataMapperObject> dmo : dmoMap.entrySet()) {
			
				TranslationDefinition translationRecord = translations.getTranslation(dmo.getKey());
				boolean constantChanged = hasConstantChanged(translationRecord, dmo.getValue());
				
				// if updated constant and translation table has different sourc value
				if(constantChanged) {
					// The new source text is saved for every language already stored for this
					// type, not only for the matching record's language.
					for(String targetLang : translations.getLanguages()) {
					
						buildAndSaveTranslatableTextTranslations(nwCtx, translationRecord, dmo.getValue(), targetLang, appName);
					}
				}
				hasChanged |= constantChanged;
			}
		}
		
		return hasChanged;
	}
	
	private static boolean hasConstantChanged(TranslationDefinition translationRecord, DataMapperObject dataMapperObject) {
		// A constant with no stored translation counts as unchanged, so nothing new is created for
		// it here.
		if(translationRecord != null) {
		
			String existingSourceValue = translationRecord.getSourceValue();
			String newSourceValue = (String) dataMapperObject.getSourceValue();
			return !StringUtils.equals(existingSourceValue, newSourceValue);
		}
		return false;
	}
	
	private static void buildAndSaveTranslatableTextTranslations(@NonNull NwContext nwCtx, @NonNull TranslationDefinition translationRecord, @NonNull DataMapperObject dmo, @NonNull String targetLang, @NonNull String appName) {
		try {
			TranslationDefinition translation = buildTranslationRecordToUpdate(translationRecord, (String) dmo.getSourceValue(), targetLang);
			
			if(translation != null) {
				try {
					translation.save(nwCtx);
				} catch (NwException e) {
					NwServerLogger.warning(() -> "Could not save translation record. " + e.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
				}
			}
		}catch(NwException ex) {
			NwServerLogger.warning(() -> "Could not fetch translation records for app : " + appName);
		}
	}
	
	/**
	 * reloadOnApplication on Detail Applications Data.
	 * 
	 */
	private static boolean handleDetailAppTitleTranslationsUpdates(NwContext nwCtx, List<DetailApplicationConfig> detailApplicationConfigs, AppTranslations.TranslationsByKey appTranslations) {
		boolean hasChanged = false;
		
		if(appTranslations.isEmpty() || detailApplicationConfigs == null) {
			return hasChanged;
		}
		
		for(DetailApplicationConfig detailApp : detailApplicationConfigs) {
			if(detailApp.getDetailAppName() == null) {
				continue;
			}
			
			TranslationDefinition existingTranslation = appTranslations.getTranslation(detailApp.getDetailAppName());
			
			if(existingTranslation != null) {
				String newDisplayName = detailApp.getDisplayName();
				
				hasChanged |= conditionallyUpdateTranslationRecords(nwCtx, existingTranslation, newDisplayName, appTranslations.getLanguages());
			}
		}
		return hasChanged;
	}
	
	
	private static boolean handlePageUpdates(NwContext nwCtx, List<ApplicationPage> pages, AppTranslations.TranslationsByKey appTranslations) {
		boolean hasChanged = false;
		
		if (appTranslations.isEmpty() || pages == null) {
			return hasChanged;
		}
		
		for (ApplicationPage page : pages) {
			if(page.getPageName() != null) {
				// Get the translation map of type = page
				TranslationDefinition existingRecord = appTranslations.getTranslation(page.getPageName());
				String updatedTitle = page.getTitle();
			
	
				if(existingRecord != null) {
					hasChanged |= conditionallyUpdateTranslationRecords(nwCtx, existingRecord, updatedTitle, appTranslations.getLanguages());
				}
			}
		}
		return hasChanged;
	}
	
	private static boolean handleRowUpdates(NwContext nwCtx, List<ApplicationRow> rows, AppTranslations.TranslationsByKey appTranslations) {
		boolean hasChanged = false;

		
		if(appTranslations.isEmpty() || rows == null) {
			return hasChanged;
		}
		
		
		for(ApplicationRow row : rows) {
			if(row.getRowName() != null) {
				// Get the translation of type = Row
				TranslationDefinition existingRecord = appTranslations.getTranslation(row.getRowName());
				String updatedTitle = row.getFormComponentTitle();
				
				if(existingRecord != null) {
					hasChanged |= conditionallyUpdateTranslationRecords(nwCtx, existingRecord, updatedTitle, appTranslations.getLanguages());
				}
			}
		}
		return hasChanged;
	}
	
	private static boolean handleCardPageUpdates(NwContext nwCtx, List<CardLayoutPage> pages, AppTranslations.TranslationsByKey appTranslations) {
		boolean hasChanged = false;
		
		if(appTranslations.isEmpty() || pages == null) {
			return hasChanged;
		}
		
		for(CardLayoutPage page : pages) {
			if(page.getPage() != null) {
				TranslationDefinition existingRecord = appTranslations.getTranslation(page.getPage());
				String updatedTitle = page.getTitle();
								
				if(existingRecord != null) {
					hasChanged |= conditionallyUpdateTranslationRecords(nwCtx, existingRecord, updatedTitle, appTranslations.getLanguages());
				}
			}
		}
		return hasChanged;
	}
	
	private static boolean handleCardRowUpdates(NwContext nwCtx, List<CardLayoutRow> rows, AppTranslations.TranslationsByKey appTranslations) {
		boolean hasChanged = false;
		
		if(appTranslations.isEmpty() || rows == null) {
			return hasChanged;
		}
		
		for(CardLayoutRow row : rows) {
			if(row.getRow() != null) {
				TranslationDefinition existingRecord = appTranslations.getTranslation(row.getRow());
				String updatedTitle = row.getTitle();
				
				if(existingRecord != null) {
					hasChanged |= conditionallyUpdateTranslationRecords(nwCtx, existingRecord, updatedTitle, appTranslations.getLanguages());
				}
			}
		}
		return hasChanged;
	}
	
	private static boolean handleSearchActionUpdates(NwContext nwCtx, List<SearchAction> searchActions, AppTranslations.TranslationsByKey appTranslations) {
		boolean hasChanged = false;
		
		if(!appTranslations.isEmpty() && searchActions != null) {
			// Loop through all the search actions, get the translation by search field
			for(SearchAction searchAction : searchActions) {
				if(searchAction.getSearchField() != null) {
					// Get the translation record to compare
					String key = GlobalizationUtils.removeWhitespace(searchAction.getSearchField());
					TranslationDefinition matchingRecord = appTranslations.getTranslation(key);
					String updatedDisplayName = searchAction.getDisplayName();
					
					if(matchingRecord != null) {
						hasChanged |= conditionallyUpdateTranslationRecords(nwCtx, matchingRecord, updatedDisplayName, appTranslations.getLanguages());
					}
				}
			}
		}
		
		return hasChanged;
	}
	
	private static boolean handleCompositeAppStepsUpdate(NwContext nwCtx, List<CompositeAppStep> appSteps, AppTranslations.TranslationsByKey appTranslations) {
		boolean hasChanged = false;
		
		if(!appTranslations.isEmpty() && appSteps != null) {
			// Loop through all the composite app steps, get the translation by step name
			for(CompositeAppStep appStep : appSteps) {
				// Whether a step is processed depends on getApp(), but its key comes from
				// getStepName() with whitespace removed.
				if(appStep.getApp() != null) {
					// Get the translation record to compare
					String key = GlobalizationUtils.removeWhitespace(appStep.getStepName());
					TranslationDefinition matchingRecord = appTranslations.getTranslation(key);
					String updatedDisplayName = appStep.getDisplayName();
					
					if (matchingRecord != null) {
						hasChanged |= conditionallyUpdateTranslationRecords(nwCtx, matchingRecord, updatedDisplayName, appTranslations.getLanguages());
					}
				}
			}
		}
		
		return hasChanged;
	}
	
	/**
	 * Updates translatable constant translations when an App Setting gets processed.
	 * 
	 * @param nwCtx
	 * @param appSettingDoc
	 */
	public void reloadOnAppSettingsChange(@NonNull NwContext nwCtx, @NonNull Document appSettingDoc) {
		this.srcLang = "en-US";
	
		try {
			processAppSettingsChange(nwCtx, appSettingDoc);
		}catch(NwException ex) {
			NwServerLogger.warning(() -> "Could not process reload on app setting change: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
		}		
	}
	
	private static void processAppSettingsChange(@NonNull NwContext nwCtx, @NonNull Document appSettingDoc) throws NwException {
		List<Document> dataMapperObjects = appSettingDoc.getDocumentList("DataMapperObject");
		
		if (dataMapperObjects != null) {
			for(Document d : dataMapperObjects) {
				DataMapperObject dmo = (DataMapperObject) NwDataUtils.documentToObject(DataMapperObject.class, d);
				
				if(StringUtils.equals(TRANSLATABLE_CONSTANT, dmo.getSourceType())) {
					fetchAndHandleAppSettingTranslation(nwCtx, appSettingDoc.getString("AppSettingName"), dmo);
				}
			}
		}
	}
	
    private static void fetchAndHandleAppSettingTranslation(@NonNull NwContext nwCtx, @NonNull String appSettingName, @NonNull DataMapperObject dmo) throws NwException {
        Document queryMap = new Document(OBJECT_SOURCE, appSettingName).append("TranslationIdentifier", dmo.getSourceTranslationId()).append(TRANSLATION_ITEM_TYPE, GlobalizationUtils.TranslationType.TRANSLATABLE_CONSTANT.getValue());

        try (MetadataQuery query = new MetadataQuery()) {
            query.loadSingleData(nwCtx, null, "Translations", queryMap, null, TranslationDefinition.TABLE_CATEGORY_NO_SPARSE, null, TranslationDefinition.FIELD_TYPE_MAP);

            while (query.hasNext()) {
                TranslationDefinition translation = (TranslationDefinition) NwDataUtils.documentToObject(TranslationDefinition.class, query.getNextDocument());

                // Only records whose source text differs are rewritten, and each is rewritten in
                // its own stored language.
                if(!StringUtils.equals(translation.getSourceValue(), (String) dmo.getSourceValue())) {
                    buildAndSaveTranslatableTextTranslations(nwCtx, translation, dmo, translation.getTranslationLanguage(), appSettingName);
                }
            }
        }
    }
	
	private static boolean conditionallyUpdateTranslationRecords(NwContext nwCtx, TranslationDefinition existingRecord, String updatedSourceValue, Set<String> languages) {

		// The comparison is exact and case-sensitive. A null updated value compared with a
		// non-null stored value counts as a change.
		if (!StringUtils.equals(updatedSourceValue, existingRecord.getSourceValue())) {
			updateTranslationRecords(nwCtx, existingRecord, updatedSourceValue, languages);
			return true;
		}

		return false;
	}
	
	private static void updateTranslationRecords(NwContext nwCtx, TranslationDefinition existingRecord, String updatedSourceValue, Set<String> languages) {
		// Each language is built and saved on its own. A failure is logged, and the remaining
		// languages are still processed.
		for(String targetLang : languages) {
			
			try {
				TranslationDefinition translation = buildTranslationRecordToUpdate(existingRecord, updatedSourceValue, targetLang);
				
				if(translation != null) {
					try {
						 translation.save(nwCtx);
					}catch(NwException e) {
						NwServerLogger.warning(() -> "Could not save translation record. " + e.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
					}
				}
			}catch(NwException ex) {
				NwServerLogger.warning(() -> "Could not build translation record: " + existingRecord.getKey() + ". " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
			}
		}
	}
	
	public String getSourceLang() {
		return this.srcLang;
	}
	
	/**
	 * Builds a translation based on updated source value 
	 * 
	 * @param existingRecord - The existing translation record that we are basing the translation of
	 * @param sourceValue - The updated source value
	 * @param targetLang - The new target (translated language)
	 * @return TranslationDefinition - The translation record to save
	 * @throws NwSysGlobalizationException 
	 */
	private static @Nullable TranslationDefinition buildTranslationRecordToUpdate(TranslationDefinition existingRecord, String sourceValue, String targetLang) throws NwSysGlobalizationException {
				
		TranslationDefinition.TranslationBuilder builder = new TranslationDefinition.TranslationBuilder();
		
		// The new record copies the type, family, object source, source language and key from the
		// existing record, so it addresses the same translation in the target language.
		return builder.translationType(existingRecord.getTranslationType())
				.family(existingRecord.getFamily())
				.objectSource(existingRecord.getObjectSource())
				.sourceLanguage(existingRecord.getSourceLanguage())
				.translationLanguage(targetLang)
				.key(existingRecord.getKey())
				.sourceValue(sourceValue)
				.build();
	}
	
	/**
	 * Inner container class for Translations Records
	 * 
	 * This class encapsulates the record containers and associated mappers, such that the logic that is based on this data can be simplified
	 */
	private static class AppTranslations { 
		private final String app;
		/**
		 * This maps a translation type value to the records of that type, keyed by translation
		 * key.
		 */
		private final Map<String, TranslationsByKey> translations;
				
		public AppTranslations(NwContext nwCtx, String app) throws NwException{
			this.app = app;
			translations = new HashMap<String, TranslationsByKey>();
			
			// Each type gets an empty bucket before loading. getTranslationByType therefore never
			// returns null for a known type, and the handle* methods can call isEmpty() on it
			// directly.
			for (String type : GlobalizationUtils.TranslationType.getValues()) {
				translations.put(type, new TranslationsByKey());
			}
			buildTranslationMap(nwCtx);

		}
		
		private void buildTranslationMap(NwContext nwCtx) throws NwException {
			Document queryMap = new Document(OBJECT_SOURCE, app);
			
			try(MetadataQuery query = new MetadataQuery()) {
				query.loadSingleData(nwCtx, null, "Translations", queryMap, null, TranslationDefinition.TABLE_CATEGORY_NO_SPARSE, null, TranslationDefinition.FIELD_TYPE_MAP);
			
				while(query.hasNext()) {
					TranslationDefinition record = (TranslationDefinition) NwDataUtils.documentToObject(TranslationDefinition.class, query.getNextDocument());
					
					// Every known type was pre-seeded in the constructor, so a null bucket means
					// the stored type is not one of GlobalizationUtils.TranslationType's values.
					// Such records are skipped, not stored.
					if(this.translations.get(record.getTranslationType()) == null) {
						NwServerLogger.trace(() -> "Invalid translation type: " + record.getTranslationType());
						continue;
					}
					
					// A "Row" type is only renamed after the null check on line 852 passes, so it
					// takes effect only when "Row" is itself a registered type. In that case those
					// records are filed under the ROW value, which handleRowUpdates reads.
					if(StringUtils.equals(record.getTranslationType(), "Row")) {
						record.setTranslationType(GlobalizationUtils.TranslationType.ROW.getValue());
					}
					
					// A key seen twice within a type keeps only the last record read. The language
					// is still added to that type's set, so the set can hold more languages than
					// the surviving records.
					this.translations.get(record.getTranslationType()).addTranslation(record.getKey(), record);
					this.translations.get(record.getTranslationType()).addLanguage(record.getTranslationLanguage());
				}
			}
		}
		
		public TranslationsByKey getTranslationByType(String type) {
			return this.translations.get(type);
		}
		
		/**
		 * Inner container class for storing data about a specific translation extracted from the DB
		 */
		private static class TranslationsByKey{
			Map<String, TranslationDefinition> translations = new HashMap<String, TranslationDefinition>();
			Set<String> languages = new HashSet<String>();
			
			public TranslationsByKey() {
				
			}
			
			public void addTranslation(String key, TranslationDefinition record) {
				this.translations.put(key, record);
			}
			
			public void addLanguage(String lang) {
				this.languages.add(lang);
			}
			
			public TranslationDefinition getTranslation(String key) {
				return this.translations.get(key);
			}
			
			public Set<String> getLanguages(){
				return this.languages;
			}
			
			public boolean isEmpty() {
				return this.translations.isEmpty();
			}
		}
	}
}
