package net.sysaza.dataaccess.utilities;

import io.jsonwebtoken.lang.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.appdatacache.tablelookupcache.NwContextTableLookupCache;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.schemavalidate.FieldQualifier;
import net.sysaza.dataaccess.schemavalidate.FieldQualifierUtils;
import net.sysaza.dataaccess.schemavalidate.Synonym;
import net.sysaza.dataaccess.utilities.exceptions.NwSysDataItemUtilitiesException;
import net.sysaza.generationhandler.GenerationUtilities;
import net.sysaza.globalization.DataItemTranslation;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Static helpers for reading data item records from the tenant core "DataItems" table, caching
 * them per context, and choosing the best synonym (label, short label, help text) for a data item.
 */
public class DataItemUtilities {
	public static final int	MOST_RELEVANT_SYNONYM_INDEX	= 0;

	private static final String		DEFAULT_VALUE					= "DefaultValue";
	private static final BdmType	TABLE_CATEGORY					= BdmType.TENANTCORE;
	private static final String		DATA_ITEMS_TABLE_NAME			= "DataItems";
	public static final String		DATA_ITEM						= "DataItem";
	public static final String		DATA_ITEM_TYPE					= "DataItemType";
	public static final String		LOOKUP_NAME						= "LookupName";
	public static final String		LOOKUP_TYPE						= "LookupType";
	public static final String		MULTI_SELECT					= "Multiple";

	public static final NwDbTableTypeEntry DATA_ITEMS_TABLE_ENTRY = new NwDbTableTypeEntry(DATA_ITEMS_TABLE_NAME, TABLE_CATEGORY);
	public static final String    DESCRIPTION                     = "DetailedDescription";
	public static final String    SYNONYMS                        = "Synonyms";
	public static final String    SYN_FAMILY                      = "SynFamily";
	public static final String    SYN_MODULE                      = "SynModule";
	public static final String    APPLICATION                     = "ApplicationName";
	public static final String    JOIN_TABLE                      = "JoinTable";
	public static final String    SUBTABLE_FIELD                  = "SubtableField";
	public static final String    TABLE_LOOKUP_FIELD              = "TableLookupDataItem";
	public static final String    FAMILY                          = "SystemGroup";
	public static final String    SHORT_LABEL                     = "ShortLabel";
	public static final String    LABEL                           = "Label";
	public static final String    HELP_TEXT                       = "HelpText";

	private static final String		DATA_ITEMS_LIFECYCLE			= "Lifecycle";
	private static final String		TENANT_STRIPE					= "nwTenantStripe";
	private static final String		NATE_ID							= "nwNateId";
	private static final String		DI_FAMILY						= "SystemGroup";
	public static final String		RELATED_TABLE					= "RelatedTableSchema";
	public static final String		PRIMARY_TYPE_AHEAD				= "LookupField";
	public static final String		SECONDARY_TYPE_AHEAD			= "LookupFieldSecondary";
	public static final String		TERTIARY_TYPE_AHEAD				= "LookupFieldTertiary";
	/**
	 * Field types passed to every data item query; the keys are the fields the query filters on,
	 * including the data item name, lifecycle, family, tenant stripe and nate id.
	 */
	public static final Map<String, NwDataFieldType> DATA_ITEMS_FIELD_TYPE_MAP = Map.of(DATA_ITEM, NwDataFieldType.TEXT,
	    DATA_ITEMS_LIFECYCLE, NwDataFieldType.TEXT, DI_FAMILY, NwDataFieldType.TEXT, TENANT_STRIPE, NwDataFieldType.TEXT, NATE_ID, NwDataFieldType.ID);

	public static String getDataItemType() {
		return DATA_ITEM_TYPE;
	}

	public static BdmType getTableCategory() {
		return TABLE_CATEGORY;
	}

	public static String getTableName() {
		return DATA_ITEMS_TABLE_NAME;
	}

	public static NwDbTableTypeEntry getTableEntry() {
		return DATA_ITEMS_TABLE_ENTRY;
	}

	private DataItemUtilities(){}

	/**
	 * Reads a data item based on the data item Name and a Life Cycle, throws if it is not found
	 *
	 * @param nwCtx
	 * 		nw context
	 * @param dataItemName
	 * 		the data item name
	 * @param life
	 * 		the name of life
	 *
	 * @return the requested data item
	 */
	public static @NonNull Document readDataItem(NwContext nwCtx, String dataItemName, String life) throws NwSysDataAccessException {
		//Use read data item if exists and throw an exception if it isn't found
		Document dataItem = DataItemUtilities.readDataItemIfExists(nwCtx, dataItemName, life);
		// Callers of this method rely on a non-null result, so a missing record becomes an
		// exception rather than null.
		if (dataItem == null) {
			throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.UNABLE_TO_READ_DATA_ITEM,
					dataItemName, life);
		}
		return dataItem;
	}

	/**
	 * Utility method used to mass load data items. Items not found in the cache are read with a single query.
	 *
	 * @param nwCtx
	 * 		context
	 * @param dataItemNames
	 * 		the list of data item names to find
	 * @param lifecycle
	 * 		lifecycle override
	 *
	 * @return a map of the data items found, keyed by data item name
	 */
	public static @NonNull Map<String, Document> readMultipleDataItems(NwContext nwCtx, List<String> dataItemNames, String lifecycle) throws NwException {
		return readMultipleDataItems(nwCtx, dataItemNames, lifecycle, true);
	}

	/**
	 * Utility method used to mass load data items. Items not found in the cache are read with a single query.
	 *
	 * @param nwCtx
	 * 		context
	 * @param dataItemNames
	 * 		the list of data item names to find
	 * @param lifecycle
	 * 		lifecycle override
	 * @param considerCache
	 * 		if true, the table lookup cache will be considered in lookup
	 *
	 * @return a map of the data items found, keyed by data item name
	 */
	public static @NonNull Map<String, Document> readMultipleDataItems(NwContext nwCtx, List<String> dataItemNames, String lifecycle, boolean considerCache)
			throws NwException {
		if (nwCtx == null) {
			throw new NwSysDataItemUtilitiesException(NwSysDataItemUtilitiesException.ErrorCode.NULL_CTX);
		}
		// An empty lifecycle falls back to the context lifecycle before it is used in the cache
		// key, so "" and the context lifecycle share cache entries.
		if (StringUtils.isEmpty(lifecycle)) {
			lifecycle = nwCtx.getLifecycle();
		}
		//Data item names null would be a horrible practice
		if (dataItemNames == null) {
			throw new NwSysDataItemUtilitiesException(NwSysDataItemUtilitiesException.ErrorCode.NULL_DATA_ITEMS_LIST);
		}
		//Only query for data items we do not already have, else return the data items we do already have
		Map<String, Document> dataItemsMap = new HashMap<>();
		List<String> remainingNames = new ArrayList<>();
		// The cache key is name + '$' + lifecycle, so the same name in two lifecycles is cached
		// separately. A system context never reads or writes this cache.
		if (considerCache) {
			for (String name : dataItemNames) {
				//Check the TLCache
				Document dataDoc = nwCtx.isSysCtx() ? null : NwContextTableLookupCache.getTLCacheInstance(nwCtx).
						getTLCacheDocument(DATA_ITEMS_TABLE_NAME, name + '$' + lifecycle, nwCtx.getNateId());
				if (dataDoc != null) {
					dataItemsMap.put(name, dataDoc);
				}
				else {
					remainingNames.add(name);
				}
			}
		}
		else {
			// Without the cache, every requested name goes to the database.
			remainingNames.addAll(dataItemNames);
		}
		//If any data item was not found in the cache, read them from the database
		if (!remainingNames.isEmpty()) {
			try(final MetadataQuery metadataQuery = new MetadataQuery()) {
				//Query for all data items from the list; those already in the map are skipped below
				metadataQuery.loadSingleData(nwCtx, lifecycle, DATA_ITEMS_TABLE_NAME, DATA_ITEM,
						new Document("$in", dataItemNames), TABLE_CATEGORY, DATA_ITEMS_FIELD_TYPE_MAP);
				while (metadataQuery.hasNext()) {
					final Document dataItemRecord = metadataQuery.getNextDocument();
					final String dataItemName = dataItemRecord.getString(DATA_ITEM);
					//Only add data items that aren't already in the map
					if (!dataItemsMap.containsKey(dataItemName)) {
						//Add the tlcache document to the context for the data item
						if (!nwCtx.isSysCtx()) {
							NwContextTableLookupCache.getTLCacheInstance(nwCtx).
									putTLCacheDocument(DATA_ITEMS_TABLE_NAME, dataItemName + '$' + lifecycle, nwCtx.getNateId(), dataItemRecord);
						}
						// Names with no matching record are simply absent from the returned map;
						// no exception is raised for them.
						dataItemsMap.put(dataItemName, dataItemRecord);
					}
				}
			}
		}
		// Unlike the single read, documents returned here keep their audit fields.
		return dataItemsMap;
	}

	/**
	 * Reads a data item based on the data item NameField and a Life Cycle, return null if no value
	 *
	 * @param nwCtx
	 * 		nw context
	 * @param dataItemName
	 * 		the data item name
	 * @param life
	 * 		the name of life
	 *
	 * @return the requested data item
	 */
	public static @Nullable Document readDataItemIfExists(NwContext nwCtx, String dataItemName, String life) throws NwSysDataAccessException {
		return readDataItemIfExists(nwCtx, dataItemName, life, true);
	}

	/**
	 * Reads a data item based on the data item NameField and a life cycle, return null if no value
	 *
	 * @param nwCtx
	 * 		nw context
	 * @param dataItemName
	 * 		the data item name
	 * @param life
	 * 		the name of life
	 * @param considerCache
	 * 		if true, the table lookup cache will be considered in lookup
	 *
	 * @return the requested data item
	 */
	public static @Nullable Document readDataItemIfExists(NwContext nwCtx, String dataItemName, String life, boolean considerCache) throws NwSysDataAccessException {
		//If life is null use context life cycle
		if (StringUtils.isEmpty(life)) {
			life = nwCtx.getLifecycle();
		}
		if (considerCache) {
			//Check the cache
			Document dataDoc = nwCtx.isSysCtx() ? null : NwContextTableLookupCache.getTLCacheInstance(nwCtx).
					getTLCacheDocument(DATA_ITEMS_TABLE_NAME, dataItemName + '$' + life, nwCtx.getNateId());
			// The cached document is the shared instance, so removing audit fields here also
			// strips them from the cache entry.
			if (dataDoc != null) {
				removeAuditInfo(dataDoc);
				return dataDoc;
			}
		}
		//Read the Data Item
		try(MetadataQuery nwquery = new MetadataQuery()) {
			nwquery.loadSingleData(nwCtx, life, "DataItems", "DataItem", dataItemName, TABLE_CATEGORY,
					DataItemUtilities.DATA_ITEMS_FIELD_TYPE_MAP);
			if (!nwquery.hasNext()) {
				return null;
			}
			Document doc = nwquery.getNextDocument();
			//Add the tlcache document to the context for the data item
			if (!nwCtx.isSysCtx()) {
				// The document is cached before its audit fields are removed, but it is the same
				// instance, so the cached copy ends up stripped too.
				NwContextTableLookupCache.getTLCacheInstance(nwCtx).
						putTLCacheDocument(DATA_ITEMS_TABLE_NAME, dataItemName + '$' + life, nwCtx.getNateId(), doc);
			}
			//Removing the audit information from the Data Item document before going to modules that do not require them
			removeAuditInfo(doc);
			return doc;
		}
		catch (NwException ex) {
			throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.UNABLE_TO_READ_DATA_ITEM,
					dataItemName, life);
		}
	}

	/**
	 * Expand data item group into individual data items
	 *
	 * @param nwCtx
	 * 		context
	 * @param dataItemGroup
	 * 		the data item group string
	 *
	 * @return a set of unique data item names
	 */
	public static @NonNull Set<String> expandDataItemGroup(NwContext nwCtx, String dataItemGroup) throws NwSysDataAccessException {
		Set<String> dataItemNames = new HashSet<>();
		try {
			// Reads the schema named by the group in the context lifecycle; each entry of its
			// "Fields" list contributes its "Field" value.
			Document dataItemGroupTable = GenerationUtilities.readSchema(nwCtx, dataItemGroup, nwCtx.getLifecycle(), true);
			// In case the schema is missing, we don't want to fail
			if (dataItemGroupTable != null) {
				List<Document> fields = dataItemGroupTable.getDocumentList("Fields");
				if (!Collections.isEmpty(fields)) {
					fields.forEach(field -> dataItemNames.add(field.getString("Field")));
				}
			}
		}
		catch (NwException ex) {
			throw new NwSysDataAccessException(ex, true, NwSysDataAccessException.ErrorCode.ERROR_EXPANDING_DATA_ITEM_GROUP, dataItemGroup);
		}
		return dataItemNames;
	}

	/**
	 * Remove the audit information from the Data Item document before going to modules that do not require them
	 *
	 * @param doc
	 * 		the dataItem document to strip
	 */
	private static void removeAuditInfo(Document doc) {
		doc.remove(TENANT_STRIPE);
		doc.remove("nwCreatedDate");
		doc.remove("nwCreatedByUser");
		doc.remove("nwLastModifiedDate");
		doc.remove("nwLastModifiedByUser");
		doc.remove("ObjectOwner");
		doc.remove("ObjectStatus");
		doc.remove("UserLock");
		doc.remove("BaseObjectStamp");
	}

	/**
	 * Retrieve the best available synonym for a single data item from the list of translations available for that data
	 * item.
	 *
	 * @param nwCtx
	 * 		the tenancy information.
	 * @param field
	 * 		the data item field qualifier.
	 * @param familyMatch
	 * 		the family information
	 * @param moduleMatch
	 * 		the module information.
	 * @param appMatch
	 * 		the application information.
	 *
	 * @return the best available match
	 */
	public static @NonNull DataItemTranslation getBestSynonymTranslation(@NonNull NwContext nwCtx, @NonNull FieldQualifier field,@Nullable String familyMatch,
																		 @Nullable String moduleMatch, @Nullable String appMatch) throws NwException {
		// The single field is wrapped in a one-entry map so the bulk translation lookup can be
		// reused; the value is the bare data item name.
		final Map<FieldQualifier, String> fieldMap = Map.of(field, field.dataItem());
		final Map<FieldQualifier, DataItemTranslation> dataItemTranslationsMap = DataItemTranslation.getDataItemTranslations(fieldMap, nwCtx, familyMatch, moduleMatch, appMatch);
		final DataItemTranslation dataItemTranslation = dataItemTranslationsMap.get(field);
		// A missing translation means the data item could not be found, so the composite name is
		// reported in the error.
		if (dataItemTranslation == null) {
			throw new NwSysDataItemUtilitiesException(NwSysDataItemUtilitiesException.ErrorCode.DATA_ITEM_MISSING, field.buildCompositeFieldName(true));
		}
		dataItemTranslation.findBestSynonymTranslation();
		return dataItemTranslation;
	}

	/**
	 * Retrieve the best available synonym for a single data item from the list of translations available for that data
	 * item.
	 *
	 * @param nwCtx
	 * 		the nw context.
	 * @param dataItemName
	 * 		the composite data item name.
	 * @param familyMatch
	 * 		the family info.
	 * @param moduleMatch
	 * 		the module info.
	 * @param appMatch
	 * 		the application info.
	 *
	 * @return the best available match
	 */
	@Deprecated(since = "22.2")
	public static DataItemTranslation getBestSynonymTranslation(@NonNull NwContext nwCtx, @NonNull String dataItemName,@Nullable String familyMatch,
																@Nullable String moduleMatch, @Nullable String appMatch) throws NwException {
		final FieldQualifier field = FieldQualifierUtils.buildQualifierFromCompositeField(dataItemName);
		return getBestSynonymTranslation(nwCtx, field, familyMatch, moduleMatch, appMatch);
	}

	/**
	 * Retrieve the best available synonym for each data item from the list of translations available for that data
	 * item.
	 *
	 * @param nwCtx
	 * 		the nw context.
	 * @param dataItemNames
	 * 		the data item names.
	 * @param familyMatch
	 * 		the family info.
	 * @param moduleMatch
	 * 		the module info.
	 * @param appMatch
	 * 		the application info.
	 *
	 * @return the best available matches mapped by data item name
	 */
	@Deprecated(since = "22.2")
	public static Map<String, DataItemTranslation> getBestSynonymTranslations(@NonNull NwContext nwCtx, @NonNull Iterable<String> dataItemNames, @Nullable String familyMatch,
																			 @Nullable String moduleMatch, @Nullable String appMatch) throws NwException {
		final Map<FieldQualifier, String> fieldMap = new HashMap<>();
		// Bare names become qualifiers with no subtable, join table or lookup, so field-specific
		// synonyms never score as a field match for these names.
		dataItemNames.forEach(dataItem -> fieldMap.put(new FieldQualifier(dataItem, null, null, null), dataItem));
		final Map<FieldQualifier, DataItemTranslation> dataItemTranslationsMap = getBestSynonymTranslations(nwCtx, fieldMap, familyMatch, moduleMatch, appMatch);
		final Map<String, DataItemTranslation> bestSynonymMap = new HashMap<>();
		// Results are re-keyed by data item name; qualifiers that share a name would overwrite one
		// another, but all of them are built without field parts here.
		dataItemTranslationsMap.forEach((key, value) -> bestSynonymMap.put(key.dataItem(), value));
		return bestSynonymMap;
	}

	/**
	 * Retrieve the best available synonym for each data item from the list of translations available for that data
	 * item.
	 *
	 * @param nwCtx
	 *      the nw context.
	 * @param fieldsMap
	 *      the data item field qualifiers
	 * @param familyMatch
	 *      the family info.
	 * @param moduleMatch
	 *      the module info.
	 * @param appMatch
	 *      the application info.
	 * @return the best available matches mapped by data item field
	 */
	public static @NonNull Map<FieldQualifier, DataItemTranslation> getBestSynonymTranslations(@NonNull NwContext nwCtx, Map<FieldQualifier, String> fieldsMap,
		String familyMatch, String moduleMatch, String appMatch) throws NwException {
		final Map<FieldQualifier, DataItemTranslation> dataItemTranslationsMap = DataItemTranslation.getDataItemTranslations(fieldsMap, nwCtx, familyMatch, moduleMatch, appMatch);
		// Each translation picks its best synonym in place, so the returned map holds resolved
		// translations.
		dataItemTranslationsMap.values().forEach(DataItemTranslation::findBestSynonymTranslation);
		return dataItemTranslationsMap;
	}

	/**
	 * Retrieve the best available synonym for the given data item,
	 * given a family, module and application group.
	 * The additional qualifier parameter field is used to match
	 * synonyms defined for a specific subtable, join table or table lookup.
	 *
	 * @param dataItem
	 * 		the data item document.
	 * @param familyMatch
	 * 		the family information
	 * @param moduleMatch
	 * 		the module information.
	 * @param appMatch
	 * 		the application information.
	 * @param field
	 * 		the additional data item options.
	 *
	 * @return the best available match
	 */
	public static Synonym getBestSynonym(Document dataItem, String familyMatch, String moduleMatch, String appMatch, FieldQualifier field) {
		// If data item is null return empty values
		if (dataItem == null) {
			NwServerLogger.info(() -> String.format("A null Data Item record was passed to getBestSynonym!  App: %s", appMatch));
			return new Synonym("", "", null, null, null, "", null);
		}

		// If the DI Name is empty return empty values
		String dataItemName = dataItem.getString(DATA_ITEM);
		if (StringUtils.isEmpty(dataItemName)) {
			NwServerLogger.info(() -> String.format("A data item with no name was passed to getBestSynonym!  App: %s", appMatch));
			return new Synonym("", "", null, null, null, "", null);
		}

		// If there are no synonym, just use the DI name
		List<Document> syn = dataItem.getDocumentList(SYNONYMS);
		// With no synonyms, the data item name itself serves as both label and short label.
		if (Collections.isEmpty(syn)) {
			return new Synonym(dataItemName, dataItemName, null, null, null, "", null);
		}

		// Otherwise score the synonyms and return the best option
		return scoreSynonyms(dataItemName, Synonym.ofList(syn, dataItemName), familyMatch, moduleMatch, appMatch, field);
	}

	/**
	 * Convenience method to get best synonym without specifying field.
	 *
	 * @param dataItem
	 * 		the data item document.
	 * @param familyMatch
	 * 		the family information
	 * @param moduleMatch
	 * 		the module information.
	 * @param appMatch
	 * 		the application information.
	 *
	 * @return the best available match
	 */
	public static Synonym getBestSynonym(Document dataItem, String familyMatch, String moduleMatch, String appMatch) {
		return getBestSynonym(dataItem, familyMatch, moduleMatch, appMatch, null);
	}

	/**
	 * Score a list of synonyms and return the best option, this uses the hierarchy of application, module and family
	 *
	 * @param dataItemName
	 * 		the name of the data item that we found synonyms for
	 * @param synonyms
	 * 		the list of synonyms found for the field
	 * @param family
	 * 		the family field we wish to match against
	 * @param module
	 * 		the module field we wish to match against
	 * @param app
	 * 		the application field we wish to match against
	 * @param field
	 * 		the data item options
	 *
	 * @return the best synonym available
	 */
	private static Synonym scoreSynonyms(String dataItemName, List<Synonym> synonyms, String family, String module, String app, FieldQualifier field) {
		// The starting value of -450 is below the lowest possible score of -300 (three penalties
		// of -100). So the first synonym is always taken, even when it scores badly, and a
		// non-empty list always yields a top choice.
		int topScore = -15 * 30;
		Synonym topChoice = null;
		Synonym defaultSyn = null;
		for (final Synonym entry : synonyms) {
			final List<String> entryFamilies = entry.families();
			final List<String> entryModules = entry.modules();
			FieldQualifier entryField = entry.field();
			// A null application is treated as "". A null app argument therefore never equals it,
			// and such a synonym scores 12 as application-neutral.
			String entryApp = Objects.requireNonNullElse(entry.applicationName(), "");
			//Score the synonyms based on application and field information first:
			// a synonym specific to the given application and field, taking priority
			// a synonym specific to the given application with no field information, taking priority second
			// a synonym with no application, taking priority third
			// a synonym for another application or another field is penalized
			int score = 0;

			if (StringUtils.equals(entryApp, app)) {
				// A synonym for this application with no field part fits any field.
				if (isSynonymFieldEmpty(entryField)) {
					score += 30;
				}
				else if (isSynonymFieldMatch(field, entryField)) {
					score += 60;
				}
				else {
					score -= 100;
				}
			}
			else if (StringUtils.isEmpty(entryApp)) {
				score += 12;
			}
			else {
				score -= 100;
			}
			//Then score base upon the module match
			if (entryModules.contains(module)) {
				score += 9;
			}
			else if (entryModules.isEmpty()) {
				score += 6;
			}
			else {
				score -= 100;
			}
			//Last score base on the family match
			if (entryFamilies.contains(family)) {
				score += 2;
			}
			else if (entryFamilies.isEmpty()) {
				score += 1;
			}
			else {
				score -= 100;
			}
			//If the new score is higher than our previous choice, then select the new option
			if (score > topScore) {
				topChoice = entry;
				topScore = score;
			}
			//If we find some unspecified fallback synonym save that as the default synonym, this is the case where we
			//define a synonym without specifying the application, family or module
			if (score == 19) {
				defaultSyn = entry;
			}
		}
		return mergeValues(dataItemName, topChoice, defaultSyn);
	}

	/**
	 * Check if the two fields are equivalent
	 * by comparing their subtable, join table and tableLookup.
	 * If either field has none of them set they are not equivalent, otherwise
	 * the comparing is done field by field and only if each one is
	 * equal or empty on both sides the given fields can be considered equivalent
	 *
	 * @param field
	 * 		the field used to compare against entry field
	 * @param entryField
	 * 		the field that is compared with the reference field
	 *
	 * @return if the given field is equivalent to entry field
	 */
	private static boolean isSynonymFieldMatch(FieldQualifier field, FieldQualifier entryField) {
		// Any is an incomplete/invalid synonym definition
		if (field == null || entryField == null || StringUtils.isAllEmpty(field.joinTable(), field.subtable(), field.tableLookup()) ||
			StringUtils.isAllEmpty(entryField.joinTable(), entryField.subtable(), entryField.tableLookup())) {
			return false;
		}
		// Each part matches when it is equal on both sides or empty on both sides. An empty value
		// on only one side is a mismatch.
		if (!StringUtils.equals(field.subtable(), entryField.subtable()) && !StringUtils.isAllEmpty(field.subtable(), entryField.subtable())) {
			return false;
		}
		if (!StringUtils.equals(field.joinTable(), entryField.joinTable()) && !StringUtils.isAllEmpty(field.joinTable(), entryField.joinTable())) {
			return false;
		}
		return StringUtils.equals(field.tableLookup(), entryField.tableLookup()) || StringUtils.isAllEmpty(field.tableLookup(), entryField.tableLookup());
	}

	/**
	 * Check if the given field has null or empty subtable, joinTable and tableLookup fields
	 * used to specify where the data item is actually located
	 *
	 * @param entryField
	 * 		the field to check for emptiness
	 *
	 * @return if the given entryField is empty or not
	 */
	private static boolean isSynonymFieldEmpty(FieldQualifier entryField) {
		return entryField == null || StringUtils.isAllEmpty(entryField.subtable(), entryField.joinTable(), entryField.tableLookup());
	}

	@Deprecated(since = "2019.3")
	public static void setSynonyms(Document field, Document appDoc) {
		String family = appDoc.getString(FAMILY);
		String module = appDoc.getString("ProductModule");
		String app = appDoc.getString(APPLICATION);
		setSynonyms(field, family, module, app);
	}

	/**
	 * Set a single synonym on a field record from the best-available of its synonyms. The best available synonym will
	 * be found using the synonym finder and will be listed first.
	 *
	 * @param field
	 * 		the field to update.
	 * @param family
	 * 		the family name of field to match against.
	 * @param module
	 * 		the module name of field to match against.
	 * @param app
	 * 		the app name of field to match against.
	 */
	@Deprecated(since = "2019.3")
	public static void setSynonyms(@NonNull Document field, String family, String module, String app) {
		// Mutates the field document: it either creates a one-entry list or prepends the best
		// synonym to the existing list.
		List<Document> synonyms = field.getDocumentList(SYNONYMS);

		//If no synonyms are defined set the default synonym and return
		if (Collections.isEmpty(synonyms)) {
			synonyms = new ArrayList<>();
			// When there are no synonyms, both the label and the short label are the raw data item
			// name, which may be null.
			Document synDefinition = new Document(LABEL, field.getString(DATA_ITEM));
			synDefinition.put(SHORT_LABEL, field.getString(DATA_ITEM));
			synonyms.add(synDefinition);
			field.put(SYNONYMS, synonyms);
			return;
		}

		//Otherwise score the synonyms and put the best option first
		Synonym bestSynonym = getBestSynonym(field, family, module, app);
		Document bestSynDoc = new Document(LABEL, bestSynonym.label()).append(SHORT_LABEL, bestSynonym.shortLabel())
																	   .append(HELP_TEXT, bestSynonym.helpText());
		// The best synonym is inserted at index 0 and the original entries stay after it, so
		// readers that take the first entry get the best choice.
		synonyms.add(0, bestSynDoc);
	}


	/**
	 * This processes the DefaultText, DefaultDateTime, DefaultDate, DefaultTime, DefaultNumber, DefaultTextArea,
	 * DefaultTextEditor, DefaultLink, DefaultEmail and DefaultTrueFalse defaults to be only one DefaultValue variable.
	 *
	 * @param dataItem
	 * 		the data item
	 *
	 * @return the default value for the data item type, or null if there is none
	 */
	public static Object processDefaults(Document dataItem) {
		// Only the default field that belongs to the item's type is read; unknown types and a
		// missing type yield null.
		final String type = dataItem.getString(DataItemUtilities.getDataItemType());
		if (StringUtils.isEmpty(type)) {
			return null;
		}
		String defaultValue = null;
		Object value;
		switch (type) {
			case "Number":
				// Number defaults are read untyped, so the value may be any numeric type; it is
				// stored as its string form.
				value = dataItem.get("DefaultNumber");
				break;
			case "DateTime":
				value = dataItem.getString("DefaultDateTime");
				break;
			case "Time":
				value = dataItem.getString("DefaultTime");
				break;
			case "Date":
				value = dataItem.getString("DefaultDate");
				break;
			case "Text", "Color":
				value = dataItem.getString("DefaultText");
				break;
			case "TextArea":
				value = dataItem.getString("DefaultTextArea");
				break;
			case "TextEditor":
				value = dataItem.getString("DefaultTextEditor");
				break;
			case "Link":
				value = dataItem.getString("DefaultLink");
				break;
			case "Email":
				value = dataItem.getString("DefaultEmail");
				break;
			case "TrueFalse":
				value = dataItem.getBoolean("DefaultTrueFalse");
				break;
			default:
				value = null;
				break;
		}
		// A null value leaves any existing DefaultValue untouched. A value that stringifies to
		// empty removes it. The raw value is returned in both cases, including an empty string.
		if (value != null) {
			defaultValue = value.toString();
			if (!StringUtils.isEmpty(defaultValue)) {
				dataItem.put(DEFAULT_VALUE, defaultValue);
			}
			else {
				dataItem.remove(DEFAULT_VALUE);
			}
		}
		return value;
	}

	/**
	 * Process the synonyms on the list view fields specified in the list view configuration. <br> For Fields from the
	 * master table process the synonyms with standard fce processing <br> For fields from joined objects, read in the
	 * data item and synonym data from the join table lookup item and re-process it as a fce processed data item <br>
	 * Return the new label for the field
	 *
	 * @param nwCtx
	 * 		the context
	 * @param appDoc
	 * 		the application document
	 * @param listField
	 * 		the field name
	 * @param dataItemTemp
	 * 		the temp data item
	 *
	 * @return the new label for the field
	 */

	public static String getListSynonym(NwContext nwCtx, Document appDoc, String listField, Document dataItemTemp) {
		//Validate incoming parameters
		if (listField == null || dataItemTemp == null || appDoc == null) {
			return null;
		}

		//Clone the data item (so we don't mess with the cache)
		final Document dataItem = new Document(dataItemTemp);

		/*
		 * In case the field is a composite field from a join table, it needs to be processed based off the join table Synonym
		 * so replace listfield with the table lookup item name.
		 * Otherwise replace the listField with the field name we would read to find.
		 */
		String fieldName = listField;
		// Takes the part after "$", then splits once on the first "_". For example "T$Lookup_Name"
		// gives the lookup name "Lookup" and the field name "Name". If there is no "$", the name
		// is left as it is.
		if (StringUtils.contains(fieldName, "$")) {
			listField = StringUtils.split(fieldName, "\\$")[1];
		}

		if (listField.contains("_")) {
			final String[] splitName = listField.split("_", 2);
			final String lookupName = splitName[0];
			fieldName = splitName[1];
			try {
				//Retrieve the table lookup item document using the context lifecycle
				final Document lookupDoc = DataItemUtilities.readDataItem(nwCtx, lookupName, "");
				String itemLookup = lookupDoc.getString("RelatedSchemaField");
				//In case there is no related schema field gather the lookup field of the table identified by the RelatedTableSchema
				if (StringUtils.isEmpty(itemLookup)) {
					BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, lookupDoc.getString(RELATED_TABLE));
					itemLookup = bdm.getLookupField();
				}
				//If the field we found to be checked is valid then use the synonym
				if (fieldName.equals(itemLookup)) {
					final Object lookupSynonyms = lookupDoc.get(DataItemUtilities.SYNONYMS);
					dataItem.put(DataItemUtilities.SYNONYMS, lookupSynonyms);
				}
			}
			catch (final NwException e) {
				final String finalListField = listField;
				NwServerLogger
						.info(() -> "Failed to retrieve synonym for " + appDoc.getString(DataItemUtilities.APPLICATION) + " list view field " + finalListField, e);
				NwServerLogger.info(() -> e.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
			}

		}
		//Retrieve the synonyms list using the master dataItem family and module
		final String family = appDoc.getString(FAMILY);
		final String module = appDoc.getString("ProductModule");
		final String app = appDoc.getString(APPLICATION);
		//Copy the synonyms list so the cached documents keep their own lists
		final List<Document> cachedSynonyms = dataItem.getDocumentList(DataItemUtilities.SYNONYMS);
		if (cachedSynonyms != null) {
			dataItem.put(DataItemUtilities.SYNONYMS, new ArrayList<>(cachedSynonyms));
		}
		// This places the best synonym first, so index 0 below is the chosen label.
		setSynonyms(dataItem, family, module, app);
		//Retrieve the data item synonyms list if one exists
		final List<Document> synonyms = dataItem.getDocumentList(DataItemUtilities.SYNONYMS);
		if (synonyms != null && !synonyms.isEmpty()) {
			// Falls back to the bare field name when the first synonym has no short label.
			return synonyms.get(0).getString(DataItemUtilities.SHORT_LABEL, fieldName);
		}
		return fieldName;
	}

	/**
	 * This is used to merge synonym pieces from two synonym objects.
	 */
	private static Synonym mergeValues(String dataItemName, Synonym topChoice, Synonym defaultSyn) {
		String bestLongLabel = topChoice == null ? "" : topChoice.label();
		String bestShortLabel = topChoice == null ? "" : topChoice.shortLabel();
		String bestHelp = topChoice == null ? "" : topChoice.helpText();

		// If the top choice has no labels, take the missing pieces from the default synonym
		if (StringUtils.isAllEmpty(bestLongLabel, bestShortLabel) && defaultSyn != null && !StringUtils.isAllEmpty(defaultSyn.shortLabel(), defaultSyn.label())) {
			if (StringUtils.isEmpty(bestLongLabel)) {
				bestLongLabel = defaultSyn.label();
			}
			if (StringUtils.isEmpty(bestShortLabel)) {
				bestShortLabel = defaultSyn.shortLabel();
			}
			if (StringUtils.isEmpty(bestHelp)) {
				bestHelp = defaultSyn.helpText();
			}
		}

		// In some cases if the data item has poor data it's possible for that data item not to have either a short or long label
		// for that one data item we will choose a fallback label
		//
		// Then remove the table name from the data item name if it's present
		// so that we do not use the name of the joined table if it's present instead of the table being used
		// this is not a good label but it's the only label we have to use
		if (bestHelp == null) {
			bestHelp = "";
		}

		// With no labels at all, the parsed name is used. For example "T$Lookup_Name" becomes
		// "Name". Only the piece after the first "_" is kept, so "T$A_B_C" becomes "B".
		if (StringUtils.isAllEmpty(bestShortLabel, bestLongLabel)) {
			final String parsedDIName = DataItemUtilities.parseDataItemFullName(dataItemName);
			bestLongLabel = bestShortLabel = parsedDIName;
		} else {
			// Always have both labels if one exists
			if (StringUtils.isEmpty(bestShortLabel)) {
				bestShortLabel = bestLongLabel;
			} else if (StringUtils.isEmpty(bestLongLabel)) {
				bestLongLabel = bestShortLabel;
			}
		}

		return new Synonym(bestLongLabel, bestShortLabel, null, null, null, bestHelp, null);
	}

	private static String parseDataItemFullName(String dataItemFull) {
		// A limit of -1 keeps trailing empty pieces, so "T$" gives "" rather than failing on index
		// 1.
		if (StringUtils.contains(dataItemFull, "$")) {
			dataItemFull = dataItemFull.split("\\$", -1)[1];
		}
		if (StringUtils.contains(dataItemFull, "_")) {
			dataItemFull = dataItemFull.split("_")[1];
		}
		return dataItemFull;
	}

}
