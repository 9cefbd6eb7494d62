/*
 * Resolves fields that point at another table and copies that table's values into fetched
 * documents. The context-taking constructor reads a field definition document and splits its
 * "Field" name into a base field. It picks the key field matched on the related table and follows
 * a join to the real related table when needed. It then collects the "base_related" fields from
 * the form and list-view field lists into relatedFieldsMap, and keeps the ones defined on the
 * related table in fetchValueMap. loadTableLookups then queries the related table once per
 * document, or once per subtable row, and writes the related values back under their mapped names.
 */
package net.sysaza.dataaccess;

import io.jsonwebtoken.lang.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.objectlifecycle.ObjectLifecycleConstants;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwCollectionUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwStringUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class TableLookupProcessor {

	/**
	 * isTableFetch is turned on only when a list-view field maps to the related table, and
	 * isDetailFetch only when a form field does; loadTableLookups checks them for list and single
	 * fetches respectively.
	 */
	private boolean isSubtableList = false;
	private boolean isTableFetch = false;
	private boolean isDetailFetch = false;
	/**
	 * True when the primary typeahead field is among the mapped fields, which makes
	 * processRelatedFieldsMap add the secondary, tertiary and workflow instance fields.
	 */
	private boolean relatedKeyFieldIsShown;

	/**
	 * Name of the document list whose rows are each looked up when isSubtableList is set.
	 */
	private String subtableName = null;
	private String baseField;
	private String relatedTable;
	/**
	 * Field on the related table compared with the stored value, "nwId" for id lookups; assigned
	 * in both constructors.
	 */
	private final String relatedKeyField;
	private String application;
	/**
	 * Key under which the lookup value is read from the data document; it becomes
	 * "joinTable$baseField" when the base field sits on a joined table other than the first one.
	 */
	private String searchBaseField;

	// given field on table (includes joined table prefix)
	// -> field on the related table
	private Map<String, String> relatedFieldsMap = new HashMap<>();
	// entries of relatedFieldsMap whose field exists on the related table
	private Map<String, String> fetchValueMap = new HashMap<>();

	/**
	 * The application value appears in the trace message written before each related-table fetch.
	 */
	public void setApplication(String appIn) {
		this.application = appIn;
	}

	boolean getTableFetch() {
		return isTableFetch;
	}

	boolean getDetailFetch() {
		return isDetailFetch;
	}

	/**
	 * Collects input for both constructors: build() copies the flags, strings and maps, while
	 * build(nwCtx) reads dataDoc, fieldList, listFieldList, the two BdmProcessor values, isId and
	 * lookupField and derives the rest.
	 */
	public static class Builder {
		private boolean isSubtableList = false;
		private boolean tableFetch = false;
		private boolean detailFetch = false;
		private boolean isId = false;
		private boolean relatedKeyFieldIsShown;

		private String subtableListName = null;
		private String baseField;
		private String relatedTable;
		private String relatedKeyField;
		private String application;
		private String searchBaseField;

		private Document dataDoc = null;
		private String lookupField;
		private BdmProcessor checkForJoinBdm;
		private BdmProcessor baseFieldBdm;
		private List<Document> fieldList = new ArrayList<>();
		private List<Document> listFieldList = new ArrayList<>();
		private Map<String, String> relatedFieldsMap = new HashMap<>();
		private Map<String, String> fetchValueMap = new HashMap<>();

		public Builder() {
		}

		public Builder isSubtableList(boolean isSubtableList) {
			this.isSubtableList = isSubtableList;
			return this;
		}

		public Builder isTableFetch(boolean isTableFetchIn) {
			this.tableFetch = isTableFetchIn;
			return this;
		}

		public Builder isDetailFetch(boolean isDetailFetchIn) {
			this.detailFetch = isDetailFetchIn;
			return this;
		}

		public Builder isRelatedKeyFieldShown(boolean relatedKeyFieldIsShownIn) {
			this.relatedKeyFieldIsShown = relatedKeyFieldIsShownIn;
			return this;
		}

		public Builder isId(boolean isIdIn) {
			this.isId = isIdIn;
			return this;
		}

		public Builder dataDoc(Document docIn) {
			this.dataDoc = docIn;
			return this;
		}

		public Builder subtableListName(String subtableListName) {
			this.subtableListName = subtableListName;
			return this;
		}

		public Builder baseField(String baseFieldIn) {
			this.baseField = baseFieldIn;
			return this;
		}

		public Builder relatedTable(String relatedTableIn) {
			this.relatedTable = relatedTableIn;
			return this;
		}

		public Builder relatedKeyField(String relatedKeyFieldIn) {
			this.relatedKeyField = relatedKeyFieldIn;
			return this;
		}

		public Builder application(String applicationIn) {
			this.application = applicationIn;
			return this;
		}

		public Builder searchBaseField(String searchBaseFieldIn) {
			this.searchBaseField = searchBaseFieldIn;
			return this;
		}

		public Builder relatedFieldsMap(Map<String, String> relFieldsMapIn) {
			this.relatedFieldsMap = relFieldsMapIn;
			return this;
		}

		public Builder fetchValueMap(Map<String, String> fetchValueMapIn) {
			this.fetchValueMap = fetchValueMapIn;
			return this;
		}

		public Builder fieldList(List<Document> fieldListIn) {
			this.fieldList = fieldListIn;
			return this;
		}

		public Builder listFieldList(List<Document> listFieldListIn) {
			this.listFieldList = listFieldListIn;
			return this;
		}

		public Builder checkForJoinBdm(BdmProcessor checkForJoinBdmIn) {
			this.checkForJoinBdm = checkForJoinBdmIn;
			return this;
		}

		public Builder baseFieldBdm(BdmProcessor baseFieldBdmIn) {
			this.baseFieldBdm = baseFieldBdmIn;
			return this;
		}

		public Builder lookupField(String lookupFieldIn) {
			this.lookupField = lookupFieldIn;
			return this;
		}

		public TableLookupProcessor build() {
			return new TableLookupProcessor(this);
		}

		public TableLookupProcessor build(NwContext nwCtx) throws NwException {
			return new TableLookupProcessor(nwCtx, this);
		}
	}

	/**
	 * Takes already resolved values as they are, interning the strings and passing the maps
	 * through safeUnmodifiableMap; no metadata is consulted.
	 */
	TableLookupProcessor(TableLookupProcessor.Builder builder) {
		this.isSubtableList = builder.isSubtableList;
		this.isTableFetch = builder.tableFetch;
		this.isDetailFetch = builder.detailFetch;
		this.relatedKeyFieldIsShown = builder.relatedKeyFieldIsShown;
		this.subtableName = NwStringUtils.safeIntern(builder.subtableListName);
		this.baseField = NwStringUtils.safeIntern(builder.baseField);
		this.relatedTable = NwStringUtils.safeIntern(builder.relatedTable);
		this.relatedKeyField = NwStringUtils.safeIntern(builder.relatedKeyField);
		this.application = NwStringUtils.safeIntern(builder.application);
		this.searchBaseField = NwStringUtils.safeIntern(builder.searchBaseField);
		this.relatedFieldsMap = NwCollectionUtils.safeUnmodifiableMap(builder.relatedFieldsMap);
		this.fetchValueMap = NwCollectionUtils.safeUnmodifiableMap(builder.fetchValueMap);
	}

	/**
	 * Order matters: the key field is resolved against the table named in "TableSchema" before
	 * join handling may replace relatedTable, and the processor is rebuilt afterwards so that
	 * field checks use the final related table.
	 */
	public TableLookupProcessor(NwContext nwCtx, TableLookupProcessor.Builder builder) throws NwException {

		this.isSubtableList = builder.isSubtableList;
		Document document = builder.dataDoc;
		List<Document> listFieldList = builder.listFieldList;
		this.relatedKeyFieldIsShown = false;

		// A null list-view list means the field lives in a subtable; its name comes from the
		// document, or "" if absent.
		if (listFieldList == null) {
			// we are in a subtable anyway so treat this as a subtable
			this.isSubtableList = true;
			this.subtableName = DataUtils.getDocString(document, DataItemType.Subtable.getValue(), "");
		}

		// The "Field" value must be present, since StringTokenizer rejects null; for
		// "Customer_Name" the base field becomes "Customer".
		StringTokenizer tokenizer = new StringTokenizer(document.getString("Field"), "_");
		// need a baseField and relatedField so need to separate by "_"
		// get just the baseField name and throw away the relatedField
		if (tokenizer.hasMoreElements()) {
			this.baseField = tokenizer.nextToken();
		}

		this.searchBaseField = baseField;

		// get related table - this might not be a direct lookup
		this.relatedTable = DataUtils.getDocString(document, "TableSchema", "");
		// build the bdm to get reference for joins
		BdmProcessor baseFieldBdm = builder.baseFieldBdm;
		BdmProcessor relatedTableBdm = BdmProcessor.createBdmProcessor(nwCtx, relatedTable);
		// The processor's own name replaces the schema string read above.
		this.relatedTable = relatedTableBdm.getbdmName();
		relatedKeyField = NwStringUtils.safeIntern(determineRelatedKeyField(builder.isId, builder.lookupField, baseFieldBdm, relatedTableBdm));
		// With no key field the constructor stops here; both fetch flags stay false, so
		// loadTableLookups returns at once for this instance.
		if (StringUtils.isEmpty(this.relatedKeyField)) {
			return;
		}

		// if the field is part of a join, we need to get the actual related
		// table
		BdmProcessor checkForJoinBdm = builder.checkForJoinBdm;
		String joinTable = setUpForTableLookupsOnJoin(checkForJoinBdm, relatedTableBdm);
		// Rebuilt because setUpForTableLookupsOnJoin may have changed relatedTable to the base
		// field's reference.
		relatedTableBdm = BdmProcessor.createBdmProcessor(nwCtx, relatedTable);

		// Adds the fields on the main form (fieldList), and the displayed
		// fields on list views (listFieldList) that have a base field equal to
		// the current field. The relatedFieldsMap prepares the names of the
		// fields to be looked up
		addFieldsListToRelFieldsMap(joinTable, builder.fieldList, baseFieldBdm, relatedTableBdm);
		addListViewFieldsToRelFieldsMap(joinTable, listFieldList, baseFieldBdm, relatedTableBdm);
		// Runs before buildFetchValuesMap so the added secondary, tertiary and workflow entries
		// are filtered too.
		processRelatedFieldsMap(joinTable, baseFieldBdm, relatedTableBdm);
		buildFetchValuesMap(relatedTableBdm);
		// interning the needed feilds
		this.baseField = NwStringUtils.safeIntern(baseField);
		this.relatedTable = NwStringUtils.safeIntern(relatedTable);
		this.application = NwStringUtils.safeIntern(application);
		this.searchBaseField = NwStringUtils.safeIntern(searchBaseField);
		// Wrapped only after every helper above has finished writing into the maps.
		this.relatedFieldsMap = NwCollectionUtils.safeUnmodifiableMap(relatedFieldsMap);
		this.fetchValueMap = NwCollectionUtils.safeUnmodifiableMap(fetchValueMap);
	}

	// {getter methods for different primary, secondary,tertiary typeaheads}
	public static String getPrimaryTypeAheadField(BdmProcessor baseFieldBdm, BdmProcessor relatedTableBdm, String tableLookup) throws NwSysDataAccessException {
		DataDictBuilder tableLookupDataItem = baseFieldBdm.getDataItem(tableLookup);
		if (tableLookupDataItem == null) {
			throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.DATA_ITEM_DOES_NOT_EXIST, tableLookup, baseFieldBdm.getbdmName());
		}
		if (!StringUtils.isEmpty(tableLookupDataItem.getPrimaryTypeAheadField())) {
			return tableLookupDataItem.getPrimaryTypeAheadField();
		} else {
			return relatedTableBdm.getLookupField();
		}
	}

	/**
	 * Same pattern as the primary field, falling back to the related table's secondary lookup
	 * field.
	 */
	public static String getSecondaryTypeAheadField(BdmProcessor baseFieldBdm, BdmProcessor relatedTableBdm, String tableLookup) throws NwSysDataAccessException {
		DataDictBuilder tableLookupDataItem = baseFieldBdm.getDataItem(tableLookup);
		if (tableLookupDataItem == null) {
			throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.DATA_ITEM_DOES_NOT_EXIST, tableLookup, baseFieldBdm.getbdmName());
		}
		if (!StringUtils.isEmpty(tableLookupDataItem.getSecondaryTypeAheadField())) {
			return tableLookupDataItem.getSecondaryTypeAheadField();
		} else {
			return relatedTableBdm.getSecondaryLookupField();
		}
	}

	/**
	 * Same pattern, falling back to the related table's tertiary lookup field.
	 */
	public static String getTertiaryTypeAheadField(BdmProcessor baseFieldBdm, BdmProcessor relatedTableBdm, String tableLookup) throws NwSysDataAccessException {
		DataDictBuilder tableLookupDataItem = baseFieldBdm.getDataItem(tableLookup);
		if (tableLookupDataItem == null) {
			throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.DATA_ITEM_DOES_NOT_EXIST, tableLookup, baseFieldBdm.getbdmName());
		}
		if (!StringUtils.isEmpty(tableLookupDataItem.getTertiaryTypeAheadField())) {
			return tableLookupDataItem.getTertiaryTypeAheadField();
		} else {
			return relatedTableBdm.getTertiaryLookupField();
		}
	}

	/**
	 * arrayFetch marks a list fetch, which needs isTableFetch; a single fetch needs isDetailFetch.
	 * For example, a lookup with only form fields mapped does nothing on list fetches.
	 */
	public void loadTableLookups(NwContext nwCtx, Document doc, boolean arrayFetch) throws NwException {
		if ((arrayFetch && !isTableFetch) || (!arrayFetch && !isDetailFetch) || doc == null) {
			return;
		}
		if (!isSubtableList) {
			loadSingleLookups(nwCtx, doc);
		} else { // is a subtable
			// A missing or empty subtable list leaves the document unchanged.
			List<Document> subtableDoc = doc.getDocumentList(subtableName);

			if (!Collections.isEmpty(subtableDoc)) {
				for (Document subtable : subtableDoc) {
					loadSingleLookups(nwCtx, subtable);
				}
			}
		}
	}

	private void loadSingleLookups(final NwContext nwCtx, Document tableDoc) throws NwException {
		if (tableDoc == null) {
			return;
		}

		// With no stored value, every mapped key is set to null so the document carries no related
		// values; an empty map makes this a no-op.
		Object value = tableDoc.get(searchBaseField);
		if (value == null || relatedFieldsMap.isEmpty()) {
			for (Map.Entry<String, String> entry : relatedFieldsMap.entrySet()) {
				tableDoc.put(entry.getKey(), null);
			}
			return;
		}

		Document query = new Document();
		// look up a table based on the the text (or nwId key) in the main table
		if (relatedKeyField.equals("nwId")) {
			if (!(value instanceof String) || StringUtils.isEmpty((String) value)) {
				// null field so set all related fields to null
				for (Map.Entry<String, String> entry : relatedFieldsMap.entrySet()) {
					tableDoc.put(entry.getKey(), null);
				}
				return;
			}
			query.put(relatedKeyField, value);
		} else {
			query.put(relatedKeyField, value);
		}

		// The projection uses fetchValueMap, so only fields defined on the related table are
		// requested, while relatedFieldsMap decides what is written back.
		List<String> fieldsNeeded = new ArrayList<>();
		for (Map.Entry<String, String> entry : fetchValueMap.entrySet()) {
			fieldsNeeded.add(entry.getValue());
		}

		List<String> sort = null;
		// Tables in lifeTables get lifecycle criteria and sort order added by MetadataQuery before
		// the query is built.
		if (ObjectLifecycleConstants.lifeTables.contains(relatedTable)) {
			sort = new ArrayList<>();
			MetadataQuery.addLifecycleQuery(nwCtx, null, query, sort);
		}

		QueryGenerator queryGen = new QueryGenerator(query, sort, fieldsNeeded, null, 0, 1, false, false);
		queryGen.setNwContext(nwCtx);

		NwServerLogger.trace(() -> "Fetching related table " + relatedTable + " for application " + application);

		// Row security is switched off only for this related fetch, and the finally block restores
		// the caller's setting even if the fetch throws.
		boolean priorValue = nwCtx.isSkipRowSecurity();
		try (NwFetch relatedTableFetch = new NwFetch(nwCtx, relatedTable).setQuery(queryGen).setGetResultSize(false)) {
			// Without a lifecycle sort no ORDER BY is added.
			if (sort == null) {
				relatedTableFetch.setAddOrderBy(false);
			}
			nwCtx.setSkipRowSecurity(true);
			// When nothing matches, every mapped key is set to null, replacing any value the
			// document already held.
			if (relatedTableFetch.fetch().getRows() != 0L) {
				Document relDoc = relatedTableFetch.getjsonData();

				// putAll overwrites same-named keys in the data document.
				tableDoc.putAll(processRelatedFields(nwCtx, relatedTableFetch, relDoc));
			} else {
				for (Map.Entry<String, String> entry : relatedFieldsMap.entrySet()) {
					tableDoc.put(entry.getKey(), null);
				}
			}
		} finally {
			nwCtx.setSkipRowSecurity(priorValue);
		}
	}

	// gets related table if the baseField is on the joined Table
	private String setUpForTableLookupsOnJoin(BdmProcessor checkForJoinBdm, BdmProcessor relatedTableBdm) throws NwException {
		String joinTable = null;
		if (checkForJoinBdm.isJoin()) {
			if (!StringUtils.equals(checkForJoinBdm.getJoinTables().get(0), this.relatedTable)) {
				joinTable = relatedTable;
				searchBaseField = joinTable + "$" + baseField;
			}
			DataDictBuilder baseFieldDDB = relatedTableBdm.getDictItems().get(baseField) != null
					? relatedTableBdm.getDictItems().get(baseField)
					: relatedTableBdm.getWorkfieldDictItems().get(baseField);

			if (baseFieldDDB == null) {
				throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.FIELD_DOES_NOT_EXIST_ON_TABLE, baseField, relatedTableBdm.getbdmName());
			}
			relatedTable = baseFieldDDB.getBdmReference();
		}
		return joinTable;
	}

	/*
	 * given a field, determine relatedKeyField: 1. if it is an nwId then that
	 * is it, 2. if the related key was set by the type then use that 3. if
	 * neither of these are true, then use the primary typeahead and if that is
	 * not set use the lookup field from the related form
	 */
	private String determineRelatedKeyField(boolean isId, String lookupField, BdmProcessor baseFieldBdm, BdmProcessor relatedTableBdm)
			throws NwException {
		if (isId) {
			return "nwId";
		}

		// A lookupField set on the builder takes priority over the typeahead metadata.
		if (!StringUtils.isEmpty(lookupField)) {
			return lookupField;
		} else {
			return getPrimaryTypeAheadField(baseFieldBdm, relatedTableBdm, baseField);
		}
	}

	/**
	 * A form field is skipped when it belongs to another subtable in subtable mode, or when its
	 * name lacks the "baseField_" prefix. It is also skipped when it lacks a Row or Column, unless
	 * this is a subtable list and the field is not HideOnTable. For "Customer_Name" the mapping is
	 * "Customer_Name" to "Name".
	 */
	private void addFieldsListToRelFieldsMap(String joinTable, List<Document> fieldList, BdmProcessor baseFieldBdm, BdmProcessor relatedTableBdm)
			throws NwException {
		for (Document fieldDoc : fieldList) {
			String name = DataUtils.getDocString(fieldDoc, "Field", "");

			if ((isSubtableList && !StringUtils.equals(fieldDoc.getString(DataItemType.Subtable.getValue()), this.subtableName))
					|| !name.startsWith(baseField + "_")
					|| (StringUtils.isEmpty(fieldDoc.getString("Row")) || StringUtils.isEmpty(fieldDoc.getString("Column")))
							&& (!isSubtableList || fieldDoc.getBoolean("HideOnTable", false))) {
				continue;
			}

			String relValue = name.replace(baseField + "_", "");
			// The key field itself is never mapped, so it is neither fetched nor overwritten.
			if (!relValue.equals(relatedKeyField)) {
				if (StringUtils.equals(relValue, getPrimaryTypeAheadField(baseFieldBdm, relatedTableBdm, baseField))) {
					// primary type ahead means the key is shown
					this.relatedKeyFieldIsShown = true;
				}
				// Any mapped form field turns on lookups for single-document fetches.
				this.isDetailFetch = true;
				if (!StringUtils.isEmpty(joinTable)) {
					name = joinTable + "$" + name;
				}
				relatedFieldsMap.put(name, relValue);
			}
		}
	}

	/**
	 * A null list means subtable mode; list-view fields have no row, column or subtable checks,
	 * only the "Hidden" display option.
	 */
	private void addListViewFieldsToRelFieldsMap(String joinTable, List<Document> listFieldList, BdmProcessor baseFieldBdm, BdmProcessor relatedTableBdm)
			throws NwException {
		if (listFieldList == null) {
			return;
		}

		for (Document entry : listFieldList) {
			String name = DataUtils.getDocString(entry, "Field", "");
			if (!name.startsWith(baseField + "_") || StringUtils.equals(entry.getString("ListViewDisplayOption"), "Hidden")) {
				continue;
			}

			String relValue = name.replace(baseField + "_", "");
			if (!relValue.equals(relatedKeyField)) {
				if (StringUtils.equals(relValue, getPrimaryTypeAheadField(baseFieldBdm, relatedTableBdm, baseField))) {
					// primary type ahead means the key is shown
					this.relatedKeyFieldIsShown = true;
				}
				// Any mapped list-view field turns on lookups for list fetches.
				isTableFetch = true;
				if (!StringUtils.isEmpty(joinTable)) {
					name = joinTable + "$" + name;
				}
				relatedFieldsMap.put(name, relValue);
			}
		}
	}

	/**
	 * For example, baseField "Customer" with secondary "City" adds "Customer_City" to "City", or
	 * "T$Customer_City" when joinTable is "T". Empty typeahead settings are skipped, but the
	 * workflow instance entry is always added.
	 */
	private void processRelatedFieldsMap(String joinTable, BdmProcessor baseFieldBdm, BdmProcessor relatedTableBdm) throws NwException {
		if (relatedKeyFieldIsShown) {
			// If the primaryTypeAhead is in the fieldList or the listFieldList,
			// this adds the secondary, tertiary and workflow fields in the
			// relatedFieldsMap
			String secondaryField = getSecondaryTypeAheadField(baseFieldBdm, relatedTableBdm, baseField);
			String tertiaryField = getTertiaryTypeAheadField(baseFieldBdm, relatedTableBdm, baseField);

			if (!StringUtils.isEmpty(joinTable)) {
				if (!StringUtils.isEmpty(secondaryField)) {
					relatedFieldsMap.put(joinTable + "$" + baseField + "_" + secondaryField, secondaryField);
				}
				if (!StringUtils.isEmpty(tertiaryField)) {
					relatedFieldsMap.put(joinTable + "$" + baseField + "_" + tertiaryField, tertiaryField);
				}
				// always add workflow instance (even if it does not exist)
				relatedFieldsMap.put(joinTable + "$" + baseField + "_znwWorkflowInstance", "znwWorkflowInstance");
			} else {
				if (!StringUtils.isEmpty(secondaryField)) {
					relatedFieldsMap.put(baseField + "_" + secondaryField, secondaryField);
				}
				if (!StringUtils.isEmpty(tertiaryField)) {
					relatedFieldsMap.put(baseField + "_" + tertiaryField, tertiaryField);
				}
				relatedFieldsMap.put(baseField + "_znwWorkflowInstance", "znwWorkflowInstance");
			}
		}
	}

	// puts the related fields in the fetch value map
	private void buildFetchValuesMap(BdmProcessor relatedTableBdm) {
		// Entries dropped here stay in relatedFieldsMap, so they are still written on load but
		// never requested in the projection.
		for (Map.Entry<String, String> entry : relatedFieldsMap.entrySet()) {
			String field = entry.getValue();
			// The substring drops the prefix and the "$", so "T$x" is checked as "x".
			if (relatedTableBdm.isJoin() && field.contains("$")) {
				field = field.substring(field.indexOf('$') + 1);
			}
			// only fields that exist on the related table are fetched
			if (relatedTableBdm.getDictItems().get(field) != null) {
				// The unstripped value is stored, so the projection uses the name exactly as
				// mapped.
				fetchValueMap.put(entry.getKey(), entry.getValue());
			}
		}

	}

	// based on processed related fields map and related document return the
	// document with all related fields in it
	private Document processRelatedFields(NwContext nwCtx, NwFetch relatedTableFetch, Document relDoc) throws NwException {
		Document doc = new Document();

		for (Map.Entry<String, String> relatedField : relatedFieldsMap.entrySet()) {
			if (StringUtils.isEmpty(relatedField.getValue())) {
				continue;
			}

			// check to see if it specifies a table lookup
			Object newValue = relatedTableFetch.processTableLookups(relatedField.getValue(), relDoc.get(relatedField.getValue()));
			if (newValue != null) {
				doc.put(relatedField.getKey(), newValue);

			} else {
				BdmProcessor bdmForRelatedTable = BdmProcessor.createBdmProcessor(nwCtx, this.relatedTable);
				if (bdmForRelatedTable.getTranslatableFieldNames().contains(relatedField.getValue())) {
					Object translationObject = TranslatableTextProcessor.getTranslationObjectForRelatedField(nwCtx, relDoc.get(relatedField.getValue()), bdmForRelatedTable);
					doc.put(relatedField.getKey(), translationObject);
				} else {
					doc.put(relatedField.getKey(), relDoc.get(relatedField.getValue()));
				}
			}

		}

		return doc;
	}

	/**
	 * After the context constructor runs, both getters return the maps produced by
	 * safeUnmodifiableMap, except after the early return on an empty key field.
	 */
	public Map<String, String> getRelatedFieldsMap() {
		return relatedFieldsMap;
	}

	public Map<String, String> getFetchValueMap() {
		return fetchValueMap;
	}
}
