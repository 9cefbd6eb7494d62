/*
 * Loads a table schema document from the TableSchemas metadata collection, turns its fields into
 * DataDictBuilder objects and derived lists, and caches the resulting processor per tenant, core
 * database key, lifecycle and lower-cased table name. Callers use the static createBdmProcessor
 * overloads. These return a cached processor when one fits, and otherwise run the private
 * constructor, which calls loadfromdatabase and then caches the result. Loading recursively
 * creates processors for join tables, header/detail tables, related lookup tables, subtables and
 * the system-info tables, passing a depth counter that stops at 20. Extension tables resolve to
 * their base table's processor. clearCache and clearDictCache evict the entries that name or
 * depend on a changed table or data item.
 */
package net.sysaza.dataaccess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.sysaza.applications.api.metadata.applications.DataMapperObject;
import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.customization.utils.CustomizationDBUtils;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.dataaccess.autofields.AutomaticNumberPattern;
import net.sysaza.dataaccess.autofields.exceptions.NwSysAutomaticNumberingException;
import net.sysaza.dataaccess.exceptions.NwSysBdmException;
import net.sysaza.dataaccess.extensions.SpecializationTableUtils;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.dataaccess.workflow.WorkflowProductionUtils;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.utilities.TableIndexAutoSuggestionHandler;
import net.sysaza.reporting.query.NwReportQuerySort;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.InternPool;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.optin.OptInUtility;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.cache2k.CacheEntry;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The BDM Processor is capable of preprocessing BDM definitions from multiple
 * database data sources . Upon processing, information such as secured data
 * items, required data items, table lookups, and more are captured for quick
 * reference.
 */
public class BdmProcessor {
	
	/**
	 * Keys of the table schema document and of its field entries; several are also returned by
	 * public static getters so other classes read the same key names.
	 */
	private static final String TABLE = "TableSchema";
	private static final String LIFE_CYCLE = "Lifecycle";
	private static final String TABLE_TYPE = "TableSchemaType";
	private static final String HEADER_SCHEMA = "HeaderSchema";
	private static final String DETAIL_SCHEMA = "DetailSchema";
	private static final String DATA_ITEM = "DataItem";
	private static final String FIELDS = "Fields";
	private static final String FIELD = "Field";
	private static final String DATA_ITEM_TYPE = "DataItemType";
	private static final String LOGIC_BLOCK = "LogicBlock";
	private static final String DATA_ITEM_GROUP = "SchemaInLine";
	private static final String EXT_TABLE_V3 = "IsExtensionV3";
	private static final String EXTENSION_BASE_TABLE = "ExtensionBaseTable";
	private static final String IS_LOCALIZABLE = "IsLocalizable";
	private static final String COUNTRY_CODE_SUBTABLE = "DeriveCountryCodeList";
	private static final String SCHEMA_LIST = "SchemaList";
	private static final String REL_SCHEMA_FIELD = "RelatedSchemaField";
	private static final String FILTERED_LOOKUPS = "FilteredLookups";
	private static final String INDEX_ID = "IndexId";
	private static final String INDEX_FIELD_NAME = "IndexFieldName";
	private static final String SUBLIST_COMMOMN = "SubListCommomn";
	private static final String FILT_TABLE_LUPS = "FilteredSchemaLookups";
	private static final String DETAIL_TABLES = "DetailTables";
	private static final String TRANSLATABLE_TEXT = "TranslatableText";
	private static final String TRANSLATABLE_TEXT_EDITOR = "TranslatableTextEditor";
	private static final String TRANSLATABLE_TEXT_AREA = "TranslatableTextArea";
	private static final String INDEX_AUTO_KEY = "IndexAuto"; 

	private static final String MULTI_SEGMENT = "MultiSegment";

	private static final String TABLE_LOOKUP_FIELD = "SchemaLookupField";
	private static final String VIEW_TABLE_SOURCE = "ViewTableName";
	private static final String VIEW_FILTER = "ViewFilter";
	private static final String VIEW_SORT = "ViewSort";
	private static final String VIEW_FIELDS = "ViewFieldSelections";
	private static final String LOOKUP_FIELD_PRIMARY = "LookupFieldPrimary";

	/**
	 * Field types passed to loadSingleData when TableSchemas is queried by table name; readBdm and
	 * bdmExists share it.
	 */
	private static final Map<String, NwDataFieldType> tableSchemasFieldTypes = Map.of(
		TABLE, NwDataFieldType.TEXT,
		LIFE_CYCLE, NwDataFieldType.TEXT);
	/**
	 * Field types for the header/detail lookups, which filter on schema type, header schema,
	 * detail schema and the binary DetailTableArray.
	 */
	private static final Map<String, NwDataFieldType> tableSchemasDocFieldTypes = Map.of(
		TABLE_TYPE, NwDataFieldType.TEXT,
		HEADER_SCHEMA, NwDataFieldType.TEXT,
		"DetailTableArray", NwDataFieldType.BINARY,
		DETAIL_SCHEMA, NwDataFieldType.TEXT,
		TABLE, NwDataFieldType.TEXT,
		LIFE_CYCLE, NwDataFieldType.TEXT);
	/**
	 * Tables allowed to declare translatable-text fields; loadfromdatabase throws for any other
	 * table unless its family is Playpen or Test.
	 */
	public static final List<String> TABLES_WITH_TRANSLATIONS = Arrays
			.asList("Card", "DashboardPages", 
					"Menus", "DocAuthoredContent", "DocV2ContentUnits", "MergeTextTemplates",
					"SiteBuilder", "DocContentUnit", "CDATableGroups", "CDAProfiles", "Directory",
					"CalendarDefinitions", "AppsByRoleDetail");
	
	/**
	 * Process-wide processor cache. Entries are eternal and stored by reference, so every holder
	 * of a cached processor shares its mutable lists. Entries leave only through clearCache,
	 * clearDictCache, clearExtensionCache and baseTableBdmExists. Capacity comes from the
	 * TableCache property with 25000 as default, and null values are refused.
	 */
	private static final Cache<BdmProcessorCacheKey, BdmProcessor> bdmCache = new Cache2kBuilder<BdmProcessorCacheKey, BdmProcessor>() {
		// Anonymous subclass captures the key and value types
	}.name("TableCache")
			.entryCapacity(ConfigProperties.getProperty(Integer.class, "TableCache", 25000))
			.eternal(true).storeByReference(true).permitNullValues(false).build();
	
	/**
	 * Raw schema document, kept only on a partial processor so that a later full load can reparse
	 * it instead of querying again.
	 */
	private Document tableDocForPartialBdm = null;

	/**
	 * Set to the wall-clock millis when the constructor caches this processor; stays 0 when
	 * cacheBdm was cleared.
	 */
	private long timeAddedToCache = 0;
	/**
	 * True when the table type is persisted; it decides system-info merging and whether
	 * Binary/TextEditor fields count as large fields.
	 */
	private boolean isMain = false;
	private String bdmName;
	private String headerDetailTable;
	private String extensionBaseTable;
	private List<Document> countryCodeList = new ArrayList<>();
	private boolean isExtensionV3 = false;
	private boolean isLocalizableTable = false;
	private String family;
	private String module;
	private BdmType bdmType;
	/**
	 * Tenant of the metadata context at construction; clearDictCache compares against it for
	 * non-base tenants.
	 */
	private final String tenantName;
	private boolean allowRecordNotes = false;
	private final List<String> extensionTables = new ArrayList<>();
	private final List<Document> extensionTableDocs = new ArrayList<>();
	private final List<Document> extensionTriggers = new ArrayList<>();
	private boolean isNextbotType = false;
	
	/**
	 * Field builders in processing order: extension fields first, then schema fields with groups
	 * expanded in place, then system-info fields the table did not define itself.
	 */
	private final List<DataDictBuilder> dataList = new ArrayList<>();
	/**
	 * Builders whose data item document CustomizationUtils.isCustomize accepts, work fields
	 * included.
	 */
	private final Set<DataDictBuilder> customizedDataList = new HashSet<>();
	/**
	 * For each expanded data item group, the set of field names the group contributed.
	 */
	private final Map<DataDictBuilder, Set<String>> dataItemGroupExpansions = new HashMap<>();
	private boolean createAudit;
	private boolean hasSecured = false;
	private boolean headerDetail = false;
	private boolean isLogicBlock = false;
	private boolean viewAllTenantsFromBaseTenant = false;
	private boolean partial = false;

	private Document primaryIndex = null;
	/**
	 * Each trigger list stays null until loadTriggers meets an active trigger of that type.
	 */
	protected List<RuleTriggers> preInsertTrigger = null;
	protected List<RuleTriggers> preUpdateTrigger = null;
	protected List<RuleTriggers> preDeleteTrigger = null;
	protected List<RuleTriggers> postDeleteTrigger = null;
	protected List<RuleTriggers> postUpdateTrigger = null;
	protected List<RuleTriggers> postInsertTrigger = null;
	protected List<RuleTriggers> validationTrigger = null;

	/**
	 * Created as an empty map once fields exist, filled only for secured or encrypted Text fields,
	 * and reset to null at the end of loading when none was found.
	 */
	private Map<String, EncryptMode> securedItemList = null;

	private String joinSchema = "";
	private String primarySchemaField = null;
	private String secondarySchemaField = null;
	private String customSettingFilter = null;
	private String securityGroup = null;
	private String primaryField = null;
	private String parentField = null;
	private boolean oneToOneCardinality;
	private String lookupField = null;
	private String lookupFieldSecondary = null;
	private String lookupFieldTertiary = null;
	private boolean hasInsertBlock = false;
	private String insertBlock = "";
	private String deleteBlock = "";
	private String updateBlock = "";

	private NwTableType tableType = null;
	private boolean hasUpdateBlock = false;
	private boolean hasDeleteBlock = false;
	private boolean isCustomizable = false;

	private boolean isSparseTable = false;
	
	/**
	 * Index definitions and their field rows, read from Indexes and IndexFields;
	 * expandExtensionTables appends extension rows to both.
	 */
	private List<Document> indices = null;
	private Document uniqueIndexes = null;
	/**
	 * Fields flagged Locked, plus fields whose data item is a next-number item.
	 */
	private final List<String> lockedList = new ArrayList<>();
	/**
	 * Subtable fields whose own processor is persisted (isMain).
	 */
	private final List<String> mainList = new ArrayList<>();
	private boolean hasMainList = false;
	private final List<String> primaryIndexList = new ArrayList<>();
	/**
	 * Keyed by field name; holds only fields whose data item type is Schema Lookup.
	 */
	private final Map<String, SchemaLookups> schemaLookupList = new HashMap<>();
	private List<Document> subListMap = null;
	private List<Document> commonFields = null;// Fields already on the corresponding master table to be included on subtable view
	private final List<DataDictBuilder> tableLookupList = new ArrayList<>();
	private String primaryJoinTable;
	private final List<String> joinTables = new ArrayList<>();
	private final List<BdmType> joinTypes = new ArrayList<>();
	private List<Document> joinFields = new ArrayList<>();
	private boolean isJoin = false;
	/**
	 * Names of tables and groups this processor was built from; only the keys matter. clearCache
	 * evicts this processor when the cleared name is among them.
	 */
	private final Map<String, Boolean> usesTables = new HashMap<>();
	private final List<String> largeFields = new ArrayList<>();
	private String orgField;
	
	/**
	 * Not final because a Header table adopts the list instance of its header/detail table's
	 * processor.
	 */
	private List<String> detailSchemaList = new ArrayList<>();
	private final List<String> headerSchemaList = new ArrayList<>();

	/**
	 * Cleared when a DDL load lacks header/detail information, or when an extension table is
	 * aliased to its base processor; the constructor then skips caching.
	 */
	private boolean cacheBdm = true;
	private boolean alwaysSecured = false;
	private boolean neverSecured = false;
	private boolean queryRestrictions = false;
	/**
	 * Next-number fields whose AutomaticNumberPattern loaded, keyed by field name.
	 */
	private final Map<String, DataDictBuilder> autoNumbers = new HashMap<>();
	/**
	 * For each unique index, its first field, when that field row has IgnoreCase set.
	 */
	private final Set<String> ignoreCaseFields = new HashSet<>();
	/**
	 * Field names whose type is Number or Time, including merged system fields.
	 */
	private final Set<String> numberFields = new HashSet<>();
	private final Set<DataDictBuilder> translatableFields = new HashSet<>();
	private final Set<String> translatableFieldNames = new HashSet<>();
	private List<Document> indexAuto = null;

	private boolean isNamedObjectCached = false;
	private String namedObjectKeyField = null;
	private List<Document> objectCacheFields = null;

	private List<ModuleSettingsField> moduleSettingsFields = new ArrayList<>();

	private ViewInformation viewInformation = null;

	private List<String> tableLabels = new ArrayList<>();

	private boolean isTemplateCompatible = false;

	/**
	 * Table name to the builders it contributed; filled only for extension-v3 tables, with base
	 * fields under the base table name.
	 */
	private final Map<String, List<DataDictBuilder>> extFieldsMap = new HashMap<>();

	/**
	 * Controlling data item to its dependent data items, built by loadFilteredLookups from
	 * non-reverse entries.
	 */
	private final Map<String, List<String>> dependentLookupList = new HashMap<>();
	/**
	 * Dependent data item to its controlling item, for entries with ReverseDependentLookupEnable.
	 */
	private final Map<String, String> reverseLookupList = new HashMap<>();
	
	public Set<String> getNumberFields() {
		return numberFields;
	}

	public Set<DataDictBuilder> getTranslatableFields() {
		return translatableFields;
	}

	public Set<String> getTranslatableFieldNames() {
		return translatableFieldNames;
	}
	
	public Set<String> getIgnoreCaseFields() {
		return ignoreCaseFields;
	}

	public boolean getIndexQueryRestrictions() {
		return queryRestrictions;
	} 

	Map<String, DataDictBuilder> getAutoNumbers() {
		return autoNumbers;
	}
	
	public List<String> getLargeFields() {
		return largeFields;
	}
	
	public @NonNull NwTableType getTableType() {
		return tableType;
	}

	public String getHeaderDetailTable() {
		return headerDetailTable;
	}

	public String getExtensionBaseTable() {
		return extensionBaseTable;
	}

	public List<String> getExtensionTables() {
		return extensionTables;
	}
	
	public List<Document> getExtensionTableDocs() {
		return extensionTableDocs;
	}
	
	public boolean isExtensionV3() {
		return isExtensionV3;
	}

	public boolean isLocalizableTable() {
		return isLocalizableTable;
	}

	public boolean isNamedObjectCached() {
		return isNamedObjectCached;
	}

	public List<Document> getObjectCacheFields() {
		return objectCacheFields;
	}

	/**
	 * A single CacheNameField wins over the additional cache fields; the result is null when
	 * neither is set.
	 */
	public List<String> getObjectMultiKeys() {
		if (namedObjectKeyField != null) {
			return Collections.singletonList(namedObjectKeyField);
		}
		return objectCacheFields == null 
				? null
				: objectCacheFields.stream().map(e -> e.getString("CacheFieldName")).collect(Collectors.toList());
	}

	public String getNamedObjectKeyField() {
		return namedObjectKeyField;
	}

	public Map<String, SchemaLookups> getSchemaLookupList() {
		return schemaLookupList;
	}

	/**
	 * Returns an empty string rather than null when the key is unknown or the lookup has no table.
	 */
	public String getLookupRelatedTable(String key) {
		if (getSchemaLookupList().isEmpty()
				|| !getSchemaLookupList().containsKey(key)
				|| getSchemaLookupList().get(key).table == null) {
			return "";
		}
		return getSchemaLookupList().get(key).table;
	}

	Map<String, List<String>> getDependentLookupList() {
		return dependentLookupList;
	} 

	Map<String, String> getReverseLookupList() {
		return reverseLookupList;
	} 

	public String getPrimaryJoinTable() {
		return primaryJoinTable;
	}

	public List<String> getJoinTables() {
		return joinTables;
	}

	public List<BdmType> getJoinTypes() {
		return joinTypes;
	}

	public List<Document> getJoinFields() {
		return joinFields;
	}

	public boolean isSparseTable() {
		return isSparseTable;
	}

	public boolean isCustomizable() {
		return isCustomizable;
	}

	List<Document> getSubListMap() {
		return subListMap;
	}

	String getCustomField() {
		return customSettingFilter;
	}

	public List<Document> getCommonFields() {
		return commonFields;
	}

	public List<Document> getCountryCodeList() {
		return countryCodeList;
	}

	public static class SchemaLookups implements Serializable{
		protected String field;
		protected String table;
		protected String primaryField;

		public String getTable() {
			return table;
		}

		public String getField() {
			return field;
		}

		public String getPrimaryField() {
			return primaryField;
		}
	}

	/**
	 * Disabled automatic-index suggestions, derived from the IndexAuto list.
	 */
	public Set<String> getIndexAutoDisabled() {
		return TableIndexAutoSuggestionHandler.getDisabledIndexes(indexAuto);
	}

	public List<String> getPrimaryIndexList() {
		return primaryIndexList;
	}
	
	public List<String> getLockedList() {
		return lockedList;
	}
	
	public boolean getHasMainList() {
		return hasMainList;
	}
	
	public List<String> getMainList() {
		return mainList;
	}
	
	public List<Document> getIndices() {
		return indices;
	}
	
	public Document getUniqueIndixes() {
		return uniqueIndexes;
	}
	
	public List<Document> getIndexFields(){
		return indexFields;
	}
	
	public List<String> getTableLabels() {
		return tableLabels;
	}
	
	public static String getDataItemType() {
		return DATA_ITEM_TYPE;
	}
	
	public static String getDataItem() {
		return DATA_ITEM;
	}
	
	public static String getSchemaInLine() {
	    return DATA_ITEM_GROUP;
	}
	    
	public static String getMultiSegment() {
		return MULTI_SEGMENT;
	}
	
	public static String getFiltTableLups() {
		return FILT_TABLE_LUPS;
	}
	
	public Map<String, List<DataDictBuilder>> getExtFieldsMap() {
		return extFieldsMap;
	}

	private List<Document> indexFields = null;

	/** 
	 * @param nwCtx
	 * @return Boolean value representing whether or not the table is enabled for Production workflows.
	 * @throws NwException
	 */
	public boolean isWorkflowEnabled(NwContext nwCtx) throws NwException {
		// A non-empty production workflow name from the cache means the table is enabled.
		return StringUtils.isNotEmpty(WorkflowProductionUtils.getProductionWorkflowNameFromCache(nwCtx, bdmName));
	}

	/**
	 * For Header and Detail tables, checks the associated header/detail table.
	 * @param nwCtx
	 * @return whether the associated header/detail table is enabled for workflows.
	 * @throws NwException
	 */
	public boolean isWorkflowEnabledOnAssociatedHeaderDetailTable(NwContext nwCtx) throws NwException {
		// Other table types return false without a lookup; a Header or Detail table without a
		// linked header/detail table is a schema error.
		if (tableType != NwTableType.Header && tableType != NwTableType.Detail) {
			return false;
		}
		if (StringUtils.isEmpty(headerDetailTable)) {
			throw new NwSysBdmException(NwSysBdmException.ErrorCode.MISSING_HD_TABLE, bdmName);
		}

		return StringUtils.isNotEmpty(WorkflowProductionUtils.getProductionWorkflowNameFromCache(nwCtx, headerDetailTable));
	}

	/**
	 * Starts as an empty concurrent map and is replaced only at the end of a full load. Partial
	 * processors and early-returning extension loads therefore report no fields here.
	 */
	private Map<String,DataDictBuilder> dictItemsUnmodifiable = new ConcurrentHashMap<>();
	/**
	 * Work fields, kept out of the main dictionary and dataList; getDataItem falls back to them.
	 */
	private final Map<String, DataDictBuilder> workfieldDictItems = new ConcurrentHashMap<>();


	public Map<String, DataDictBuilder> getWorkfieldDictItems() {
		// Returns a read-only snapshot, so later changes to the work field map are not seen
		// through it.
		return Collections.unmodifiableMap(new HashMap<>(workfieldDictItems));
	}

	public boolean getHeaderDetail() {
		return headerDetail;
	}

	/**
	 * Checks only the main dictionary; work fields return false.
	 */
	public boolean containsField(String fieldName) {
		return dictItemsUnmodifiable.containsKey(fieldName);
	}
	
	public boolean isLogicBlock() {
		return isLogicBlock;
	}

	public boolean getHasUpdateBlock() {
		return hasUpdateBlock;
	}

	boolean isViewAllTenantsFromBaseTenant() {
		return viewAllTenantsFromBaseTenant;
	}

	public boolean getHasInsertBlock() {
		return hasInsertBlock;
	}

	public String getFamily() {
		return family;
	}

	public String getModule() {
		return module;
	}

	public boolean getHasDeleteBlock() {
		return hasDeleteBlock;
	}

	public String getUpdateBlock() {
		return updateBlock;
	}

	public String getInsertBlock() {
		return insertBlock;
	}

	public String getDeleteBlock() {
		return deleteBlock;
	}

	public String getbdmName() {
		return bdmName;
	}

	/**
	 * First detail table, or an empty string when none is known.
	 */
	public String getDetailSchema() {
		if (detailSchemaList.isEmpty()) {
			return "";
		}
		return detailSchemaList.get(0);
	}

	public List<String> getDetailSchemaList() {
		return detailSchemaList;
	}

	public String getHeaderSchema() {
		if (headerSchemaList.isEmpty()) {
			return "";
		}
		return headerSchemaList.get(0);
	}

	public List<String> getHeaderSchemaList() {
		return headerSchemaList;
	}

	public boolean getIsMain() {
		return isMain;
	}

	public Map<String,DataDictBuilder> getDictItems() {
		return dictItemsUnmodifiable;
	}

	public static String getRelSchemaField() {
		return REL_SCHEMA_FIELD;
	}

	/**
	 * @param fieldName String
	 * @return DataDictBuilder, or null if not found
	 */
	public @Nullable DataDictBuilder getDataItem(@NonNull String fieldName) {
		// Empty or null names return null before any map access. Otherwise the main dictionary is
		// searched first and the work fields second.
		if (StringUtils.isEmpty(fieldName)) {
			return null;
		}
		DataDictBuilder ddb = dictItemsUnmodifiable.get(fieldName);
		if (ddb == null) {//if not found in DDB, check in workfields DDB
			ddb = workfieldDictItems.get(fieldName);
		}
		return ddb;
	}
	
	public List<DataDictBuilder> getDataList(){
		return dataList;
	}

	public Set<DataDictBuilder> getCustomizedDataList(){
		return customizedDataList;
	}

	public Map<DataDictBuilder, Set<String>> getDataItemGroupExpansions() {
		// Read-only view; entries added later still show through it.
		return Collections.unmodifiableMap(dataItemGroupExpansions);
	}
	
	public boolean getCreateAudit() {
		return createAudit;
	}
	
	public String getjoinSchema() {
		return joinSchema;
	}
	
	public String getSecurityGroup() {
		return securityGroup;
	}

	public boolean isJoin() {
		return isJoin;
	}

	public String getLookupField() {
		return lookupField;
	}

	public String getSecondaryLookupField() {
		return lookupFieldSecondary;
	}

	public String getTertiaryLookupField() {
		return lookupFieldTertiary;
	}

	public List<DataDictBuilder> getTableLookupList() {
		return tableLookupList;
	}

	/**
	 * 
	 * @param lookupName
	 * @return table name of lookup or null if not present
	 */
	public @Nullable String getTableLookupRelatedTable(final String lookupName) {
		// Scans the lookups by their field name instead of by map key and returns the first match.
		for (SchemaLookups field : schemaLookupList.values()) {
			if (StringUtils.equals(field.field, lookupName)) {
				return field.table;
			}
		}
		return null;
	}

	public String getPrimarySchemaField() {
		return primarySchemaField;
	}

	public String getSecondarySchemaField() {
		return secondarySchemaField;
	}

	public String getPrimaryField() {
		return primaryField;
	}

	public String getParentField() {
		return parentField;
	}

	public boolean isOneToOne() {
		return oneToOneCardinality;
	}

	public BdmType getBdmType() {
		return bdmType;
	}

	public String getOrgField() {
		return orgField;
	}

	public boolean isTemplateCompatible() {
		return isTemplateCompatible;
	}

	public boolean isOrgSecurityEnabled() {
		return !StringUtils.isEmpty(orgField);
	}

	public List<RuleTriggers> getPostInsertTriggers() {
		// Returns a read-only view, or null when the table has no active trigger of this kind.
		return postInsertTrigger != null ? Collections.unmodifiableList(postInsertTrigger) : null;
	}

	public List<RuleTriggers> getPostUpdateTriggers() {
		return postUpdateTrigger != null ? Collections.unmodifiableList(postUpdateTrigger) : null;
	}

	public List<RuleTriggers> getPostDeleteTriggers() {
		return postDeleteTrigger != null ? Collections.unmodifiableList(postDeleteTrigger) : null;
	}

	public List<RuleTriggers> getPreInsertTriggers() {
		return preInsertTrigger != null ? Collections.unmodifiableList(preInsertTrigger) : null;
	}

	public List<RuleTriggers> getPreUpdateTriggers() {
		return preUpdateTrigger != null ? Collections.unmodifiableList(preUpdateTrigger) : null;
	}

	public List<RuleTriggers> getPreDeleteTriggers() {
		return preDeleteTrigger != null ? Collections.unmodifiableList(preDeleteTrigger) : null;
	}

	public List<RuleTriggers> getValidationTriggers() {
		// Unlike the other trigger getters, returns an empty list rather than null.
		return validationTrigger != null ? Collections.unmodifiableList(validationTrigger) : Collections.emptyList();
	}

	/**
	 * Tables of the five cloud core types return false; all other types return true.
	 */
	public boolean allowsAttachments() {
		// Cloud core tables cannot have attachments
		return bdmType != BdmType.CLOUDAUTH && bdmType != BdmType.CLOUDCOREADMIN && bdmType != BdmType.CLOUDADMIN && bdmType != BdmType.CLOUDTENANTADMIN && bdmType != BdmType.CLOUDAUTHCORE;
	}

	public boolean allowRecordNotes() {
		return allowRecordNotes;
	}

	/**
	 * Tree tables must have a primary field and a parent field
	 * 
	 * @return Whether or not this is a tree table
	 */
	public boolean isTreeTable() {
		// Both fields must be non-empty; one alone does not make a tree.
		return StringUtils.isNotEmpty(primaryField) && StringUtils.isNotEmpty(parentField);
	}
	
	// Uses the cached processor if present, otherwise reads only the table document
	private static BdmType getBdmType(NwContext nwCtx, String bdmNameIn) throws NwSysBdmException {		
		// Gives the type of a related table without building a full processor. A cached processor
		// answers directly; otherwise only the schema document is read and its SchemaCategory
		// converted.
		String tenant = nwCtx.getTenant();
		BdmProcessor bdm = bdmCache.get(new BdmProcessorCacheKey(tenant, nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(), nwCtx.getLifecycle(), bdmNameIn.toLowerCase()));

		if (bdm != null) {
			return bdm.bdmType;
		}
		Document doc = readBdm(nwCtx, bdmNameIn, false);
		String type = doc.getString("SchemaCategory");
		return BdmType.convertType(type);
	}

	Document getPrimaryIndex() {
		return primaryIndex;
	}
	
	public boolean getAlwaysSecured() {
		return alwaysSecured;
	}

	public boolean getNeverSecured() {
		return neverSecured;
	}
	
	public List<ModuleSettingsField> getModuleSettingsFields() {
		return moduleSettingsFields;
	}
	
	/**
	 * Removes all entries from cache that match the bdm
	 * 
	 * @param tenant to be cleared
	 * @param bdm to be cleared
	 * @param coreManagedDbName CloudCore Db name
	 */
	public static void clearCache(final String tenant, final String bdm, final String coreManagedDbName) {
		// An empty or null table name flushes the whole cache. Otherwise every entry under the
		// same core database key is removed, for any tenant, when its name matches
		// case-insensitively, its dictionary has a field of that name, or it lists the name among
		// used tables. The tenant parameter is used only for the extension keys, and failures are
		// logged rather than thrown.
		NwServerLogger.trace(() -> "BdmProcessor clear cache called.");
		if (StringUtils.isAnyEmpty(bdm)) {
			bdmCache.clear();
			NwServerLogger.trace(() -> "Cleared all schemas from cache");
		} else {
			try {
				CloudDatabases coreDb = CloudDatabases.createDbDetails(coreManagedDbName);
				if (coreDb != null) {
					final String coreCacheCacheKey = coreDb.getCoreCacheKey();
					for (CacheEntry<BdmProcessorCacheKey, BdmProcessor> entry : bdmCache.entries()) {
						if ((entry.getKey().getDatabase().equalsIgnoreCase(coreCacheCacheKey))
								&& (entry.getValue().bdmName.equalsIgnoreCase(bdm)
								|| entry.getValue().dictItemsUnmodifiable.containsKey(bdm)
								|| entry.getValue().usesTables.containsKey(bdm))) {
							NwServerLogger.trace(() -> String.format("Cleared %s BdmProcessor from cache for %s tenant.", bdm, entry.getKey().getTenant()));
							bdmCache.remove(entry.getKey());
							clearExtensionCache(entry, bdm, tenant);
						}
					}
				}
			} catch (NwException ex) {
				NwServerLogger.error("BdmProcessor cache clear failed", ex);
			}
		}		
	}

	/**
	 * Removes specialization object entries
	 * 
	 * @param entry CacheEntry
	 * @param bdm String
	 * @param tenant String
	 */
	private static void clearExtensionCache(final CacheEntry<BdmProcessorCacheKey, BdmProcessor> entry,
			final String bdm, final String tenant) {
		
		// For extension-v3 processors, the base table key and every extension key under the given
		// tenant are also evicted. The same processor may be cached under each of these names, so
		// removing only one key would leave the others stale.
		if (entry != null && entry.getValue() != null) {
			if (entry.getValue().isExtensionV3) {
				if (entry.getValue().getExtensionBaseTable() != null) {
					String extBaseTable = entry.getValue().getExtensionBaseTable().toLowerCase();
					bdmCache.remove(new BdmProcessorCacheKey(tenant, entry.getKey().getDatabase(), entry.getKey().getLifecycle(), extBaseTable));
				}
				for (String ext: entry.getValue().getExtensionTables()) {
					bdmCache.remove(new BdmProcessorCacheKey(tenant, entry.getKey().getDatabase(), entry.getKey().getLifecycle(), ext.toLowerCase()));
				}
			}
		} else {
			NwServerLogger.error(() -> String.format("Cannot clear extension from the bdm cache - entry is null. Bdm %s.", bdm));
		}
	}

	/**
	 * Removes all data item entries
	 * @param tenant to be cleared
	 * @param ddItem to be cleared
	 * @param coreManagedDbName CloudCore Db name
	 */		
	static void clearDictCache(final String tenant, final String ddItem, final String coreManagedDbName) {
		// The base tenant evicts matching entries of every tenant, while other tenants evict only
		// their own. If the system context cannot be read, the call proceeds as a non-base tenant.
		boolean isBase = false;

		try {
			isBase = StringUtils.equals(tenant, NwSystemContext.getSysCtx().getBaseTenant());
		} catch (NwException ex) {
			NwServerLogger.error("Failed to get System context: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
		}

		// A null or empty item name, or a null tenant, leaves the cache untouched.
		if (ddItem != null && !(ddItem.isEmpty()) && tenant != null){
			NwServerLogger.trace(() -> "Cleared data item from cache - " + ddItem);
			try {
				CloudDatabases coreDb = CloudDatabases.createDbDetails(coreManagedDbName);
				if (coreDb != null) {
					final String coreCacheCacheKey = coreDb.getCoreCacheKey();				
					for (CacheEntry<BdmProcessorCacheKey, BdmProcessor> entry : bdmCache.entries()) {
						if ((entry.getKey().getDatabase().equalsIgnoreCase(coreCacheCacheKey))
								&& (isBase || tenant.equals(entry.getValue().tenantName))
								&& (entry.getValue().dictItemsUnmodifiable.containsKey(ddItem))) {
							bdmCache.remove(entry.getKey());
						}
					}
				}
			} catch (NwException ex) {
				NwServerLogger.error("BdmProcessor cache clear failed", ex);
			}
		}
	}

	private BdmProcessor(NwContext nwCtx, String bdmNameIn, boolean partialIn, boolean ignoreCase, int recursive, boolean ddlBdm, Document docFromPartial) throws NwException {
		// The depth is incremented before loading and passed to every nested createBdmProcessor
		// call. A chain of 20 nested tables still loads, and the 21st level throws
		// EXCESSIVE_RECURSION.
		if (++recursive > 20) {
			throw new NwSysBdmException(NwSysBdmException.ErrorCode.EXCESSIVE_RECURSION, bdmNameIn);
		}
		
		tenantName = nwCtx.getTenant();
		bdmName = bdmNameIn;
		
		// loadfromdatabase may clear cacheBdm; in that case the processor is returned but not
		// cached.
		loadfromdatabase(nwCtx, partialIn, ignoreCase, recursive, ddlBdm, docFromPartial);
		if (cacheBdm) {
			// The key uses bdmNameIn, so an extension table is cached under its own name even
			// though loading switched bdmName to the base table.
			bdmCache.put(
					new BdmProcessorCacheKey(tenantName, nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(),
							nwCtx.getLifecycle(),
							bdmNameIn.toLowerCase()),
					this);
			timeAddedToCache = System.currentTimeMillis();
		}
	}
	
	/**
	 * Use this to load by bdm name ignoring case.
	 * @param nwCtx the {@link NwContext}
	 * @param bdmNameIn The bdm name
	 * @return The bdm processor
	 * @throws NwException
	 */
	public static BdmProcessor createBdmProcessorIgnoreCase(NwContext nwCtx, String bdmNameIn) throws NwException {
		// Top-level call: full load, case-insensitive read, depth 0.
		return createBdmProcessor(nwCtx, bdmNameIn, false, true, 0);
	}	

	/**
	 * Use this to load a bdm based on the table name from a {@link DataDictBuilder} object.
	 * @param nwCtx The {@link NwContext}
	 * @param ddb The {@link DataDictBuilder}
	 * @return The bdm processor
	 * @throws NwException
	 */
	public static BdmProcessor createBdmProcessorFromDdb(NwContext nwCtx, DataDictBuilder ddb) throws NwException {
		return createBdmProcessor(nwCtx, ddb.getBdmTableName());
	}

	public static BdmProcessor createBdmProcessor(NwContext nwCtx, String bdmNameIn) throws NwException {
		return createBdmProcessor(nwCtx, bdmNameIn, false, false, 0);
	}

	public static BdmProcessor createBdmProcessor(NwContext nwCtx, String bdmNameIn, boolean partialIn, int recursive) throws NwException {
		return createBdmProcessor(nwCtx, bdmNameIn, partialIn, false, recursive);
	}

	public static BdmProcessor createBdmProcessor(NwContext nwCtx, String bdmNameIn, boolean partialIn) throws NwException {
		return createBdmProcessor(nwCtx, bdmNameIn, partialIn, false, 0);
	}

	public static BdmProcessor createBdmProcessor(NwContext nwCtx, String bdmNameIn, boolean partialIn, boolean ignoreCase) throws NwException {
		return createBdmProcessor(nwCtx, bdmNameIn, partialIn, ignoreCase, 0);
	}

	public static BdmProcessor createBdmProcessor(NwContext nwCtx, String bdmNameIn, boolean partialIn, boolean ignoreCase, int recursive) throws NwException {
		return createBdmProcessor(nwCtx, bdmNameIn, partialIn, ignoreCase, recursive, false);
	}

	/**
	 * Returns the cached processor for the table, or loads it from the database.
	 * @param nwCtxIn
	 * @param bdmNameIn
	 * @param partialIn
	 * @param ignoreCase
	 * @param recursive
	 * @param ddlBdm
	 * @return The bdm processor
	 * @throws NwException
	 */
	public static BdmProcessor createBdmProcessor(NwContext nwCtxIn, String bdmNameIn, boolean partialIn, boolean ignoreCase, int recursive, boolean ddlBdm) throws NwException {
		if (bdmNameIn == null) {
			throw new NwSysBdmException(NwSysBdmException.ErrorCode.INVALID_TABLE_NAME);
		}

		// The cache key is built from the metadata context, so runtime contexts that map to the
		// same metadata context share entries.
		NwContext nwCtx = nwCtxIn.getNwMetadataContext();
		String tenant = nwCtx.getTenant();
		BdmProcessor bdm = bdmCache.get(new BdmProcessorCacheKey(tenant, nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(), nwCtx.getLifecycle(), bdmNameIn.toLowerCase()));

		// A cached full processor serves every request, and a cached partial one serves only
		// partial requests. A full request over a partial entry rebuilds under the stored name and
		// reuses the stored document instead of reading again.
		if (bdm != null && (!bdm.partial || partialIn)) {
			return bdm;
		} else {
			BdmProcessor newBdm = new BdmProcessor(nwCtx, bdm == null ? bdmNameIn : bdm.getbdmName(), partialIn, ignoreCase, recursive, ddlBdm, (bdm == null ? null : bdm.tableDocForPartialBdm));
			
			// When an extension table was aliased to its already cached base processor, the
			// constructor built nothing useful; the alias stored under this name is returned
			// instead.
			if (newBdm.isExtensionV3 && !newBdm.cacheBdm) {
				return bdmCache.get(new BdmProcessorCacheKey(tenant, nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(), nwCtx.getLifecycle(), bdmNameIn.toLowerCase()));
			} else {
				return newBdm;
			}
		}
	}

	Map<String, EncryptMode> getSecuredItemList() {
		return securedItemList;
	}
	
	
	/** 
	 * Queries for the requested table
	 * @param bdmRead The table that will be queried for
	 * @param ignoreCase when set to true, ignores case
	 * @return Document Table document if found
	 * @throws NwSysBdmException
	 */
	public static Document readBdm(NwContext nwCtx, String bdmRead, boolean ignoreCase) throws NwSysBdmException {
		try (MetadataQuery nwquery = new MetadataQuery()) {
			Object bdmString = null;
			// With ignoreCase the name is lower-cased and wrapped in a $nocase filter, so
			// "Customers" and "customers" match the same schema.
			if (!ignoreCase) {
				 bdmString = bdmRead;
			} else if (bdmRead != null) {
				 bdmString = new Document("$nocase", bdmRead.toLowerCase());
			} else {
				bdmString = new Document("$nocase", bdmRead);
			}
			// Only the first matching document is returned; the query is keyed on TableSchema.
			nwquery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "TableSchemas", TABLE, bdmString, BdmType.TENANTCORE, tableSchemasFieldTypes);
			if (nwquery.hasNext()) {
				return nwquery.getNextDocument();
			}
		} catch (NwException ex) {
			// A failed query and an empty result both end in UNABLE_TO_READ_TABLE, so callers
			// never receive null.
			NwServerLogger.trace(() ->  "System error - Hide table " + bdmRead + " " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
			throw new NwSysBdmException(ex, true, NwSysBdmException.ErrorCode.UNABLE_TO_READ_TABLE, bdmRead);
		}
		NwServerLogger.trace(() ->  "System error - unable to read table collection " + bdmRead, new RuntimeException());
		throw new NwSysBdmException(NwSysBdmException.ErrorCode.UNABLE_TO_READ_TABLE, bdmRead);
	}

	/**
	 * 
	 * @param nwCtxIn
	 * @param bdmCheck
	 * @return Boolean where true if it exists and false if it doesn't
	 * @throws NwSysBdmException
	 */
	public static boolean bdmExists(NwContext nwCtxIn, String bdmCheck) throws NwSysBdmException {
		// A cache hit answers true without a query; false comes only from an empty query result,
		// and query failures throw.
		NwContext nwCtx = nwCtxIn.getNwMetadataContext();
		String tenant = nwCtx.getTenant();
		String lifecycle = nwCtx.getLifecycle();
		String dataBase = nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey();
		//If it exists in the cache, we do not need to check the database
		BdmProcessor bdm = bdmCache.get(new BdmProcessorCacheKey(tenant, dataBase, lifecycle, bdmCheck.toLowerCase()));
		if (bdm != null) {
			return true;
		}
		//Check database
		try (MetadataQuery nwQuery = new MetadataQuery()) {
			nwQuery.loadSingleData(nwCtx, lifecycle, "TableSchemas", TABLE, bdmCheck, BdmType.TENANTCORE, tableSchemasFieldTypes);
			return nwQuery.hasNext();
		} catch (NwException ex) {
			throw new NwSysBdmException(ex, true, NwSysBdmException.ErrorCode.UNABLE_TO_READ_SCHEMA, bdmCheck);
		}
	}

	/**
	 * Print information to the logs about which tenants have cached BDM
	 */
	public static void dumpUniqueTenants() {
		// Collects each cached processor's tenant once and logs the set.
		Set<String> tenants = new HashSet<>();
		for (CacheEntry<BdmProcessorCacheKey, BdmProcessor> entry : bdmCache.entries()) {
			tenants.add(entry.getValue().tenantName);
		}
		NwServerLogger.info(() -> "MEMORY DUMP - BDMProcessor Unique Tenants: " + tenants);
	}

	/**
	 * Is this processor for a view table?
	 *
	 * @return Is view?
	 */
	public boolean isView() {
		return this.getTableType() == NwTableType.View;
	}

	/**
	 * Get s view information for the view, may return null if the view has not
	 * been created
	 *
	 * @return Either the view information for the view or null
	 */
	public @Nullable ViewInformation getViewInformation() {
		return this.viewInformation;
	}

	/**
	 * Generate a list of all ViewField objects from the bdmDoc array. Any fields
	 * with a "table$field" format will override the viewSource.
	 *
	 * @param bdmDoc view schema being processed
	 * @param viewSource table name of its source
	 * @return A list of ViewField formatted fields, in the order of definition
	 */
	private static List<ViewFieldStr> generateSimplifiedViewFieldsList(final Document bdmDoc, final String viewSource) throws NwException {
		// Splits each ViewField on "$". "Orders$Total" yields table Orders, field Total; "Total"
		// yields the view source table and Total. "a$b$c" splits into 3 parts and throws with
		// count 3, and so does "Orders$", because split drops the trailing empty part and leaves
		// 1. Non-document entries are logged and skipped, and the result is read-only and in
		// definition order.
		List<ViewFieldStr> viewFieldsSource = new ArrayList<>();
		List<Document> viewFieldsRaw = bdmDoc.getDocumentList(VIEW_FIELDS);
		for (Object v : viewFieldsRaw) {
			if (v instanceof Document) {
				String f = ((Document) v).getString("ViewField");
				String thisTable;
				String thisField;
				if (f.contains("$")) {
					final String[] parsedStr = f.split("\\$");
					if (parsedStr.length != 2) {
						throw new NwSysBdmException(NwSysBdmException.ErrorCode.BDM_VIEW_FIELD_FORMATTING_ERROR, Integer.toString(parsedStr.length), f);
					}
					thisTable = parsedStr[0];
					thisField = parsedStr[1];
				} else {
					thisTable = viewSource;
					thisField = f;
				}
				viewFieldsSource.add(new ViewFieldStr(thisTable, thisField));
			} else {
				NwServerLogger.error("View Fields function generateSimplifiedViewFieldsList expected a document, but instead received some other object: "+ v.toString());
			}
		}
		return Collections.unmodifiableList(viewFieldsSource);
	}

	/**
	 * Converts the view sort documents (order and field) into NwReportQuerySort strings.
	 * @param viewSortSource raw list of view sort defined in ViewSort. null value is valid and means no sort.
	 * @return sort as a list(String)
	 */
	private static List<String> processSortToCorrectFormat(final List<Document> viewSortSource) throws NwException {
		// The order text must match a QuerySortOrder constant name exactly; anything else,
		// including a missing order, becomes BDM_VIEW_SORT_FORMATTING_ERROR. A null source yields
		// an empty list, meaning no sort.
		List<String> viewSort = new ArrayList<>();
		if (viewSortSource != null) {
			for (Document doc: viewSortSource) {

				final String order = doc.getString("order");

				final NwReportQuerySort.QuerySortOrder sortOrder;

				try {
					sortOrder = NwReportQuerySort.QuerySortOrder.valueOf(order);
				} catch (Exception e) {
					throw new NwSysBdmException(e, NwSysBdmException.ErrorCode.BDM_VIEW_SORT_FORMATTING_ERROR, order);
				}

				final String field = doc.getString("field");
				final NwReportQuerySort querySort = new NwReportQuerySort(sortOrder, field);
				viewSort.add(querySort.toString());
			}
		}
		return viewSort;
	}

	/**
	 * Creates and adds a ViewInformation abstraction class that contains all the information needed to query.
	 * An Exception is thrown if a view field or sort is malformed.
	 */
	private void processView(final Document doc) throws NwException {

		// Builds ViewInformation from the source table, the sort strings, the filter document and
		// the parsed field list.
		final String viewSource = doc.getString(VIEW_TABLE_SOURCE);

		final List<Document> viewSortSource = doc.getDocumentList(VIEW_SORT);

		final Document viewFilter = doc.getDocument(VIEW_FILTER);

		final List<String> viewSort = processSortToCorrectFormat(viewSortSource);

		final List<ViewFieldStr> viewFieldsSource = generateSimplifiedViewFieldsList(doc, viewSource);

		this.viewInformation = new ViewInformation(viewSource, viewSort, viewFilter, viewFieldsSource);
	}

	/**
	 * Reads the table schema and builds the DataDictBuilder objects of its fields
	 *
	 * @param nwCtx   the nwContext used for this session
	 * @param partialIn true when only a partial schema is needed
	 * @param ignoreCase true when ignoreCase needs to be set while reading bdm
	 * @param recursive current recursion depth
	 * @param ddlBdm boolean is true when creating DDL table
	 * @throws NwSysBdmException throws if name of table is invalid or if the Table is unable to read from database
	 */
	public void loadfromdatabase(NwContext nwCtx, boolean partialIn, boolean ignoreCase, int recursive, boolean ddlBdm) throws NwException {
		// Same as the full overload without a previously read document.
		loadfromdatabase(nwCtx, partialIn, ignoreCase, recursive, ddlBdm, null);
	}

	/**
	 * Reads the table schema and builds the DataDictBuilder objects of its fields
	 *
	 * @param nwCtx   the nwContext used for this session
	 * @param partialIn true when only a partial schema is needed
	 * @param ignoreCase true when ignoreCase needs to be set while reading bdm
	 * @param recursive current recursion depth
	 * @param ddlBdm boolean is true when creating DDL table
	 * @param documentFrompartial bdm document from db
	 * @throws NwSysBdmException throws if name of table is invalid or if the Table is unable to read from database
	 */
	public void loadfromdatabase(NwContext nwCtx, boolean partialIn, boolean ignoreCase, int recursive,
			boolean ddlBdm, Document documentFrompartial) throws NwException {
		Document doc;
		// A supplied partial document is deep-copied through JSON because loading mutates the
		// document it works on (field lists and merged group lists). Without the copy, the cached
		// partial's document would be changed.
		if (documentFrompartial == null) {
			doc = readBdm(nwCtx, bdmName, ignoreCase);
			if (partialIn) {
				tableDocForPartialBdm = doc;
			}
		} else {
			doc = Document.parse(documentFrompartial.toJson());
		}

		family = doc.getString("SystemGroup");
		if (StringUtils.equalsAny(family, "Nextbot", "NextbotBase", "Nextworld Cloud")) {
			isNextbotType = true;
		}
		
		// For an extension-v3 table, an already cached base that lists this table is reused and
		// loading stops here. Otherwise the base table's schema is read and the load continues as
		// that base table.
		if (doc.getBoolean(EXT_TABLE_V3, false)) {
			if (baseTableBdmExists(nwCtx, doc.getString(EXTENSION_BASE_TABLE, ""))) {
				return;
			}
			doc = readBdm(nwCtx, doc.getString(EXTENSION_BASE_TABLE), ignoreCase);
			bdmName = doc.getString(TABLE, "");
			extensionBaseTable = doc.getString(TABLE, "");
		}
		// Names listed directly on the schema, before extension or group expansion. They later
		// tell manually added system fields apart and map base fields in extFieldsMap.
		final Set<String> originalFieldNames = new HashSet<>();
		if (CollectionUtils.isNotEmpty(doc.getDocumentList(FIELDS))) {
			doc.getDocumentList(FIELDS).forEach(field -> {
				originalFieldNames.add(field.getString(FIELD, ""));
			});
		}
	
		// Adopts the stored spelling of the table name after a case-insensitive read.
		if (ignoreCase) {
			bdmName = doc.getString(TABLE);
		}
		tableType = NwTableType.getEnum(doc.getString(TABLE_TYPE));

		if (tableType == null) {
			throw new NwSysBdmException(NwSysBdmException.ErrorCode.INVALID_SCHEMA_TYPE, bdmName);
		}
		
		// Views get their ViewInformation before the Inactive check, so an inactive view still
		// throws afterwards.
		if (this.isView()) {
			this.processView(doc);
		}

		if (StringUtils.equals(doc.getString("ObjectState"), "Inactive")) {
			throw new NwSysBdmException(NwSysBdmException.ErrorCode.INVALID_TABLE_SCHEMA);
		}

		// Only persisted tables consult the SparseTables lookup and the customization merge-table
		// check.
		if (tableType.isPersisted()) {
			isMain = true;

			isSparseTable = LookupProcessor.getLookup(nwCtx, "SparseTables", bdmName) != null;

			isCustomizable = CustomizationDBUtils.isMergeTable(bdmName);
		}

		securityGroup = doc.getString("TableSecurityGroup");
		
		isNamedObjectCached = doc.getBoolean("CacheBackingTable", false);
		namedObjectKeyField = doc.getString("CacheNameField");
		objectCacheFields = doc.getDocumentList("CacheAdditionalFields");
		// Tables of the three system groups matched above skip extension and localization
		// processing.
		if (!isNextbotType) {
			processSpecializationInformation(nwCtx, doc);
		}
		headerDetail = (tableType == NwTableType.HeaderDetail);
		
		isLogicBlock = (tableType == NwTableType.LogicBlock);
		
		viewAllTenantsFromBaseTenant = (bdmName.equals("znwAsyncJobs") || bdmName.equals("EmailDomainManagement"));
		
		if (!StringUtils.isEmpty(doc.getString(DATA_ITEM))) {
			orgField = doc.getString(DATA_ITEM);
		}
		
		indices = doc.getDocumentList("Indexes");
		indexFields = doc.getDocumentList("IndexFields");
		indexAuto = doc.getDocumentList(INDEX_AUTO_KEY);

		// Both lists are required: loadPrimaryIndex runs first, then loadUniqueIndexes. Extension
		// indexes are appended only later, so they do not feed primaryIndex or uniqueIndexes.
		if (indices != null && indexFields != null) {
			loadPrimaryIndex(indices, indexFields);
			loadUniqueIndexes(indices, indexFields);
		}

		final String type = doc.getString("SchemaCategory");

		tableLabels = doc.getList("TableLabels", String.class);

		// The users table is typed as cloud auth core when the tenant is a child of the base
		// tenant, whatever its stored category.
		if ((StringUtils.equals(bdmName, "znwUsers"))
				&& (nwCtx.isChildOfBaseTenant() || nwCtx.getTenantData().isChildOfBaseTenant())) {
			bdmType = BdmType.CLOUDAUTHCORE;
		} else {
			bdmType = BdmType.convertType(type);
		}

		// Any non-TENANT type, or a family starting with "Next" in any case, forces securing; a
		// Playpen family sets neverSecured.
		if (bdmType != BdmType.TENANT || StringUtils.startsWithIgnoreCase(family, "Next")) {
			alwaysSecured = true;
		}

		if (StringUtils.equalsAnyIgnoreCase(family, "Playpen")) {
			neverSecured = true;
		}
		
		queryRestrictions = doc.getBoolean("IndexQueryRestriction", false);

		module = doc.getString("ProductModule");
		allowRecordNotes = doc.getBoolean("AllowRecordNotes", false);
		joinSchema = doc.getString("JoinSchema", "");

		// support primary joins for all tables
		if (doc.getString("PrimaryJoinSchema") != null) {
			primaryJoinTable = doc.getString("PrimaryJoinSchema");
			joinTables.add(doc.getString("PrimaryJoinSchema"));
			joinTypes.add(bdmType);
		}

		if (!StringUtils.isEmpty(joinSchema) && tableType == NwTableType.Join) {
			isJoin = true;
		}

		// Each join table is loaded fully to learn its type, so joinTables and joinTypes stay
		// index-aligned.
		List<Document> joinTablesTemp = doc.getDocumentList("JoinTables");
		if (joinTablesTemp != null) {
			for (Document joinTableDoc : joinTablesTemp) {
				joinTables.add(joinTableDoc.getString("TableSchema"));
				BdmProcessor tempBdm = createBdmProcessor(nwCtx, joinTableDoc.getString("TableSchema"), false, recursive);
				if (tempBdm == null) {
					throw new NwSysBdmException(NwSysBdmException.ErrorCode.TEMP_BDM_IS_NULL, joinTableDoc.getString("TableSchema"));
				}
				joinTypes.add(tempBdm.getBdmType());
			}
		}

		joinFields = doc.getDocumentList("JoinFields");
		primarySchemaField = doc.getString("PrimaryJoinSchemaField");
		secondarySchemaField = doc.getString("SecondaryJoinSchemaField");
		lookupField = DataUtils.getDocString(doc, "LookupField", "");
		lookupFieldSecondary = DataUtils.getDocString(doc, "LookupFieldSecondary", "");
		lookupFieldTertiary = DataUtils.getDocString(doc, "LookupFieldTertiary", "");
		customSettingFilter = doc.getString("CustomSettingFilter");

		// ONE2ONE marks a one-to-one relationship
		String cardinality = doc.getString("RelationshipCardinality");
		oneToOneCardinality = StringUtils.equals(cardinality, "ONE2ONE");
		primaryField = doc.getString("PrimaryField");
		parentField = doc.getString("ParentField");
		isTemplateCompatible = doc.getBoolean("IsTemplateCompatible", false);

		// Header and Detail tables find the HeaderDetail table that names them and copy its
		// template flag. A Header then takes its detail list, and a Detail takes its header table.
		// During a DDL load, missing links only stop caching instead of throwing.
		if (tableType == NwTableType.Header || tableType == NwTableType.Detail) {
			if (tableType == NwTableType.Header) {
				headerDetailTable = getHeaderDetailTableForHeaderTable(nwCtx, ddlBdm);
			} else {
				headerDetailTable = getHeaderDetailTableForDetailTable(nwCtx, ddlBdm);
			}

			if (StringUtils.isEmpty(headerDetailTable)) {
				if (!ddlBdm) {
					throw new NwSysBdmException(NwSysBdmException.ErrorCode.MISSING_HD_TABLE, bdmName);
				}
				cacheBdm = false;
			} else {
				BdmProcessor headerDetailBdm = createBdmProcessor(nwCtx, headerDetailTable, false, recursive);

				if (headerDetailBdm == null) {
					throw new NwSysBdmException(NwSysBdmException.ErrorCode.CANNOT_FIND_TABLE_NAME, headerDetailTable);
				}
				
				isTemplateCompatible = headerDetailBdm.isTemplateCompatible();

				if (tableType == NwTableType.Header) {
					// The list instance is shared with the header/detail processor, not copied.
					detailSchemaList = headerDetailBdm.getDetailSchemaList();
					if (detailSchemaList == null || detailSchemaList.isEmpty()) {
						if (!ddlBdm) {
							throw new NwSysBdmException(NwSysBdmException.ErrorCode.UNSPECIFIED_DETAILS, headerDetailBdm.getbdmName());
						}
						cacheBdm = false;	
					}
				}

				if (tableType == NwTableType.Detail) {
					headerSchemaList.add(headerDetailBdm.getHeaderSchema());
					if (headerSchemaList.isEmpty()) {
						if (!ddlBdm) {
							throw new NwSysBdmException(NwSysBdmException.ErrorCode.UNSPECIFIED_HEADER_TABLE, headerDetailBdm.getbdmName());
						}
						cacheBdm = false;	
					}
				}
			}
		} else if (headerDetail) {
			// A HeaderDetail table prefers its DetailTables array and skips rows with an empty
			// DetailTable. The single DetailSchema value is used only when the array is absent or
			// empty.
			if (doc.get(DETAIL_TABLES) != null && doc.get(DETAIL_TABLES) instanceof List
					&& !(doc.getDocumentList(DETAIL_TABLES).isEmpty())) {
				for (Document detailTableDoc : doc.getDocumentList(DETAIL_TABLES)) {
					if (!(StringUtils.isEmpty(detailTableDoc.getString("DetailTable")))) {
						String detail = detailTableDoc.getString("DetailTable");
						detailSchemaList.add(detail);
					}
				}
			} else if (!StringUtils.isEmpty(DataUtils.getDocString(doc, DETAIL_SCHEMA, ""))) {
				detailSchemaList.add(DataUtils.getDocString(doc, DETAIL_SCHEMA, ""));
			}

			// The header name is added even when empty, so headerSchemaList always holds one entry
			// on this path.
			headerSchemaList.add(DataUtils.getDocString(doc, HEADER_SCHEMA, ""));

			if (headerSchemaList.isEmpty()) {
				if (!ddlBdm) {
					throw new NwSysBdmException(NwSysBdmException.ErrorCode.UNSPECIFIED_HEADER_TABLE, bdmName);
				}
				cacheBdm = false;
			}

			if (detailSchemaList == null || detailSchemaList.isEmpty()) {
				if (!ddlBdm) {
					throw new NwSysBdmException(NwSysBdmException.ErrorCode.UNSPECIFIED_DETAILS, bdmName);
				}
				cacheBdm = false;
			}

		}

		List<Document> actions = DataUtils.getDocList(doc, "ActionBlocks", null);
		commonFields = doc.getDocumentList("CommonFields"); // Common fields are fields on the master table that show up on the corresponding subtable view.  ie SalesOrder.AcctNo => AcctNo on the subtable view only
		createAudit = doc.getBoolean("CreateAudit", false);

		// Action blocks are processed before the partial exit, so partial processors still report
		// insert, update and delete blocks.
		processActions(actions);
		
		//If only Partial Schema need to pull in return.
		if (partialIn) {
			partial = true;
			return;
		}
		List<Document> fields;
		
		// Settings tables read SettingsFields and also convert each row to a ModuleSettingsField.
		if (tableType == NwTableType.Settings) {
			fields = doc.getDocumentList("SettingsFields");
			moduleSettingsFields = new ArrayList<>();
			for (Document settingsField : fields) {
				moduleSettingsFields.add(NwDataUtils.documentToObject(ModuleSettingsField.class, settingsField));
			}
		} else {
			fields = doc.getDocumentList(FIELDS);
		}

		Map<String, Document> allDataItems = new HashMap<>();
		Map<String, DataDictBuilder> dictItems = new HashMap<>();

		Map<String, List<DataMapperObject>> filteredTableLookups = new HashMap<>();

		// Filtered table lookups are applied when the config property is on or the tenant opted in
		// to the feature.
		boolean enforceTLU = ConfigProperties.getProperty(Boolean.class, "EnforceFilteredTableLookups", false) || OptInUtility.isFeatureEnabled(nwCtx, "EFL");

		if (enforceTLU) {
			// Built once here, and rebuilt after extension expansion, which merges extension
			// FilteredSchemaLookups into this document.
			filteredTableLookups = buildFilteredTableLookupMap(doc.getDocumentList(FILT_TABLE_LUPS));
		}

		if (fields != null) {
			// Adding to fields mutates the document's own list, so the added entries are processed
			// like declared fields.
			if (isLocalizableTable && needsCountryCodeAdded(fields)) {
				fields.add(new Document(FIELD, "AlphabeticCountryCode"));
			}

			if (isTemplateCompatible) {
				fields.add(new Document(FIELD, "TemplateRecordInformation"));
			}

			securedItemList = new ConcurrentHashMap<>();

			// The iterator is created before extension fields and groups are inserted through it.
			// Each iterator.add followed by previous() puts the new entry next in line, so
			// inserted entries are processed in reverse order: adding X then Y in front of [A,B]
			// gives Y, X, A, B.
			ListIterator<Document> iterator = fields.listIterator();

			Set<String> groups = new HashSet<>();

			// One batched read of every field's data item document, plus this table's own data
			// item for the later subtable check.
			loadAllDict(nwCtx, allDataItems, fields, bdmName);

			Map<String, List<Document>> extFields = expandExtensionTables(nwCtx, allDataItems, doc);
			if (enforceTLU) {
				filteredTableLookups = buildFilteredTableLookupMap(doc.getDocumentList(FILT_TABLE_LUPS));
			}
			Map<String, String> tempExtFieldsToTableMap = new HashMap<>();
			if (!extFields.isEmpty()) {
				for (Map.Entry<String, List<Document>> extFieldList : extFields.entrySet()) {
					String table = extFieldList.getKey();
					for (Document extField : extFieldList.getValue()) {
						iterator.add(extField);
						iterator.previous();
						tempExtFieldsToTableMap.put(extField.getString(FIELD), table);
					}
				}
			}

			while (iterator.hasNext()) {
				// Now deal with all of these Ddb field objects
				final Document bdmDict = iterator.next();

				// Work fields get a builder in the work field map only; they are not added to
				// dataList or the main dictionary.
				if(bdmDict.getBoolean("WorkField", false)) {
					addWorkFieldDictItem(nwCtx, allDataItems, bdmDict, originalFieldNames, tempExtFieldsToTableMap);
				} else {
					final String ddname = bdmDict.getString(FIELD);
					Document ddDoc = loadByMapDict(allDataItems, ddname);

					// The first occurrence of a group removes its entry, reads the group's schema
					// and merges its common fields and lookups into this document. Its fields are
					// then inserted at the cursor so they are processed next. A repeated group
					// name is neither expanded nor built.
					if (StringUtils.startsWith(ddDoc.getString(DATA_ITEM_TYPE), DATA_ITEM_GROUP)) {

						if (!groups.contains(ddname)) {
							groups.add(ddname);
							iterator.remove();
							usesTables.put(bdmDict.getString(FIELD), true);
							final Document dataItemGroup = BdmProcessor.readBdm(nwCtx, bdmDict.getString(FIELD), false);

							List<Document> expansion = new ArrayList<>();

							if (dataItemGroup.get(FIELDS) != null) {
								expansion = dataItemGroup.getDocumentList(FIELDS);
								Set<String> expandedDataItems = expansion.stream().map(ele -> ele.getString(FIELD)).collect(Collectors.toSet());
								dataItemGroupExpansions.put(new DataDictBuilder.Builder(nwCtx, bdmName, ddDoc).build(), expandedDataItems);
							}
							loadAllDict(nwCtx, allDataItems, expansion, null);
							expandTableGroup(doc, dataItemGroup);
							filteredTableLookups.putAll(buildFilteredTableLookupMap(dataItemGroup.getDocumentList(FILT_TABLE_LUPS)));

							for (final Document singleEntry : expansion) {
								// Fields naming an already expanded group are not reinserted,
								// which stops groups that contain each other from looping.
								if (!groups.contains(singleEntry.getString(FIELD))) {
									manageFieldNameSets(bdmDict, singleEntry.getString(FIELD), originalFieldNames, tempExtFieldsToTableMap);
									iterator.add(singleEntry);
									iterator.previous();
								}
							}
						}
					} else {
						DataDictBuilder dictItem = null;
						final boolean required = bdmDict.getBoolean("Required", false);
						// Next-number data items are always treated as locked, whatever the schema
						// flag says.
						final boolean locked = bdmDict.getBoolean("Locked", false) || ddDoc.getBoolean("IsNextNumber", false);
						final boolean isMasterLookup = bdmDict.getBoolean("MasterLookup", false);
						final boolean isTypeAheadOnly = bdmDict.getBoolean("TypeAheadOnly", false);
						final String subtableId = bdmDict.getString("nwSubTableRecordId","");
						final String tenantStripe = bdmDict.getString("nwTenantStripe","");

						final String sparseOwner = bdmDict.getString("znwSparseOwner", "");
						
						final String itemType = ddDoc.getString(DATA_ITEM_TYPE);
						
						// Exact SchemaList and SchemaInLine types are excluded here; types that
						// only start with SchemaList fall to the subtable branch.
						if (!StringUtils.equalsAny(itemType, SCHEMA_LIST, DATA_ITEM_GROUP)) {
							try {
								if (StringUtils.equalsAny(itemType, new CharSequence[] { "Number", "Time" })) {
									numberFields.add(ddname);
								}
								String relTableName = ddDoc.getString("RelatedTableSchema");
								if (!StringUtils.isEmpty(relTableName)) {
									BdmProcessor relTableBdm = null;
									try {
										// The related table is loaded as a partial processor,
										// since only its lookup field is needed here.
										relTableBdm = BdmProcessor.createBdmProcessor(nwCtx, relTableName, true, recursive);
									} catch (NwException ex) {
										NwServerLogger.trace(() -> "Unable to load table lookup for dataitem: " + ddname + " " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
										throw new NwSysBdmException(ex, true, NwSysBdmException.ErrorCode.UNABLE_TO_LOAD_TABLE_LOOKUP, ddname);
									}
									if (relTableBdm != null) {
									    String lookup = relTableBdm.lookupField;
									    String itemLookup = ddDoc.getString(REL_SCHEMA_FIELD);
									    // For Schema Lookup items the lookup is recorded and the
									    // related field is rewritten to nwId, with the configured
									    // field kept in LookupFieldPrimary. The rewrite happens
									    // before the builder is created, so the builder sees the
									    // rewritten values.
									    if (StringUtils.equals(ddDoc.getString(DATA_ITEM_TYPE), "Schema Lookup")) {
									        SchemaLookups info = new SchemaLookups();
										  	info.field = ddname;
										    info.table = relTableName;
										    info.primaryField = relTableBdm.lookupField;
										    schemaLookupList.put(ddname, info);
										    ddDoc.put(REL_SCHEMA_FIELD, "nwId");
										    ddDoc.put(LOOKUP_FIELD_PRIMARY, itemLookup);
									    } else {
									        // For other related types, an empty related field is
									        // filled with the related table's lookup field.
									        if (StringUtils.isEmpty(itemLookup)) {
									            ddDoc.put(REL_SCHEMA_FIELD, lookup);
												ddDoc.put(LOOKUP_FIELD_PRIMARY, itemLookup);
									        } else {
									            ddDoc.put(LOOKUP_FIELD_PRIMARY, itemLookup);
									        }
									    }
									}
								}
								
								if (StringUtils.equalsAny(itemType, "Binary", "TextEditor") && isMain) {
									largeFields.add(ddname);
								}
								
								AutomaticNumberPattern autoNumber = null;
								boolean isNextNumber = ddDoc.getBoolean("IsNextNumber", false);
								// A pattern that fails with LOAD_ERROR_LOAD_FAILED is tolerated
								// and, for extension tables, looked up among the extension tables;
								// any other numbering error is rethrown.
								if (isNextNumber) {
									try {
										autoNumber = AutomaticNumberPattern.load(nwCtx, bdmName, ddname);
									} catch (NwSysAutomaticNumberingException e) {
										if (e.getErrorCode() != NwSysAutomaticNumberingException.ErrorCode.LOAD_ERROR_LOAD_FAILED) {
											throw e;
										}
										if (isExtensionV3) {
											autoNumber = SpecializationTableUtils.checkForExtensionTableAutoNumbers(nwCtx, ddname, extensionTables);
										}
										NwServerLogger.trace(() -> e.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
									}
								}
								String ddictName = ddDoc.getString("DataItem");
								// The unique-key flag and the filtered lookup are keyed by the
								// data item name, not by the field name.
								dictItem = new DataDictBuilder.Builder(nwCtx, bdmName, ddDoc).setAutoNumber(autoNumber).setIsNextNumber(isNextNumber)
										.setRequiredFlag(required).setLockedFlag(locked).setTableLookupFilter(filteredTableLookups.get(ddictName))
										.setUniqueKeyFlag(uniqueIndexes != null && uniqueIndexes.containsKey(ddictName)).setMasterLookup(isMasterLookup).setTypeAheadOnly(isTypeAheadOnly).setSubtableId(subtableId)
										.setSparseOwner(sparseOwner).setTenantStripe(tenantStripe).build();
	
								// Only next-number fields with a loaded pattern are registered for
								// automatic numbering.
								if (isNextNumber && autoNumber != null) {
									this.getAutoNumbers().put(ddname, dictItem);
								}
								// A field counts as a table lookup when flagged MasterLookup or
								// when it is one of the three lookup fields.
								if (bdmDict.getBoolean("MasterLookup", false)
										|| StringUtils.equalsAny(ddname, lookupField, lookupFieldSecondary, lookupFieldTertiary)) {
									tableLookupList.add(dictItem);
								}
								if (locked) {
									lockedList.add(ddname);
								}
	
								if (relTableName != null && !relTableName.isEmpty()) {
									dictItem.setBdmRelType(getBdmType(nwCtx, relTableName));
								}
								// A builder without a validator is treated as a table reference;
								// its type is recorded as a used table and as its table name.
								if (dictItem.getValidator() == null) {
									dictItem.setIsBdm(true);
									final String component = dictItem.getType();
									this.usesTables.put(component, true);
									dictItem.setBdmTableName(component);
								}
	
								dictItem.setRequired(required);
								// Only Text fields are tracked as secured. Their EncryptMode is
								// interned, so equal flag pairs share one instance across all
								// processors.
								if ((dictItem.getEncrypt() || dictItem.getSecured()) && dictItem.getType().equals("Text")) {
									hasSecured = true;
									securedItemList.put(ddname, new EncryptMode(dictItem.getSecured(), dictItem.getEncryptedMask()).intern());
								}
							} catch (NwException ex) {
								NwServerLogger.trace(() -> "Invalid Data Item " + ddname + " for Schema " + bdmName + " " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
								throw new NwSysBdmException(ex, true, NwSysBdmException.ErrorCode.INVALID_DATA_ITEM, ddname, bdmName);
							}
						} else if (ddDoc.getString(DATA_ITEM_TYPE).startsWith(SCHEMA_LIST)){
							usesTables.put(ddname, true);
	
							// Subtables are loaded as their own table schema
							final BdmProcessor bdm2 = BdmProcessor.createBdmProcessor(nwCtx, ddname, false, recursive);
							if (bdm2.isMain) {
								hasMainList = true;
								mainList.add(ddname);
							}
	
							dictItem = new DataDictBuilder.Builder(bdm2, required, ddDoc).setSubtableId(subtableId)
									.setMasterLookup(isMasterLookup).setSparseOwner(sparseOwner)
									.setTenantStripe(tenantStripe).build();
	
						} else if (ddDoc.getString(DATA_ITEM_TYPE).startsWith(DATA_ITEM_GROUP)) {
							throw new NwSysBdmException(NwSysBdmException.ErrorCode.UNSUPPORTED_INLINE, ddname);
						} else {
	
							throw new NwSysBdmException(NwSysBdmException.ErrorCode.UNKNOWN_DATA_ITEM_TYPE, ddDoc.getString(DATA_ITEM_TYPE), ddname);
						}
	
						// A repeated field name appends to dataList again, while dictItems keeps
						// only the last builder.
						dataList.add(dictItem);
						dictItems.put(ddname, dictItem);
						if (CustomizationUtils.isCustomize(ddDoc)) {
							customizedDataList.add(dictItem);
						}
	
						if (isExtensionV3) {
							addFieldToExtensionMap(dictItem, originalFieldNames, tempExtFieldsToTableMap);
						}

						// Translatable fields are allowed only in Playpen or Test families or in
						// the listed tables; anywhere else the load fails.
						if (StringUtils.equalsAny(itemType, TRANSLATABLE_TEXT, TRANSLATABLE_TEXT_EDITOR, TRANSLATABLE_TEXT_AREA)) {
							if (!StringUtils.equalsAny(family, "Playpen", "Test") && !TABLES_WITH_TRANSLATIONS.contains(bdmName)) {
								throw new NwSysBdmException(NwSysBdmException.ErrorCode.TRANSLATIONS_NOT_SUPPORTED_FOR_TABLE, bdmName);
							}
							translatableFields.add(dictItem);
							translatableFieldNames.add(dictItem.getName());
						}
					}
				}
			}
		}

		// Filtered lookups are read after group and extension merging, so merged entries take part
		// in the same duplicate checks.
		loadFilteredLookups(doc.getDocumentList(FILTERED_LOOKUPS), reverseLookupList, dependentLookupList, bdmName);

		//Subtables require System fields

		subListMap = doc.getDocumentList("SubListCommon");

		// Persisted tables receive the znwSystemInfo fields. Tables whose own data item is a
		// SchemaList receive the znwSubTableInfo fields, except znwSubTableInfo itself, so it does
		// not load itself.
		BdmProcessor sysInfo = null;
		if (isMain) {
			sysInfo = createBdmProcessor(nwCtx, "znwSystemInfo", false, recursive);
		} else if (!StringUtils.equals(bdmName, "znwSubTableInfo") && isDictSubTable(allDataItems,bdmName)) {
			sysInfo = createBdmProcessor(nwCtx, "znwSubTableInfo", false, recursive);
		}

		if (sysInfo != null) {
			for (Map.Entry<String,DataDictBuilder> entry : sysInfo.dictItemsUnmodifiable.entrySet()) {
				final String key = entry.getKey();
				final DataDictBuilder value = entry.getValue();

				// A field the table already defines keeps its own builder and is marked as a
				// manually added system field when it was listed directly on the schema.
				if(dictItems.containsKey(key)) {
					if (isManuallyAddedSystemField(key, originalFieldNames)) {
						dictItems.get(key).setIsManuallyAddedSystemField();
					}
				} else {
					if (value != null && StringUtils.equalsAny(value.getType(), "Number", "Time")) {
						numberFields.add(key);
					}
					dataList.add(value);
					dictItems.put(key, value);
				}
			}
		}

		// Extension triggers are appended after the table's own triggers, so they load after them.
		final List<Document> triggers = doc.getDocumentList("Triggers") != null ? doc.getDocumentList("Triggers") : new ArrayList<>();
		if (!CollectionUtils.isEmpty(extensionTriggers)) {
			triggers.addAll(extensionTriggers);
		}
		loadTriggers(triggers);
		// A null securedItemList means no field is secured.
		if (!hasSecured) {
			securedItemList = null;
		}
		// The local map is snapshotted into an unmodifiable map and published last, so
		// containsField and getDataItem see the complete field set or none.
		dictItemsUnmodifiable = Collections.unmodifiableMap(new HashMap<>(dictItems));
	}
	

	/**
	 * Finds the HeaderDetail table whose HeaderSchema names this table and returns the first
	 * match. With no match, a non-DDL load throws; a DDL load returns an empty string and stops
	 * caching.
	 */
	private String getHeaderDetailTableForHeaderTable(NwContext nwCtx, boolean ddlBdm) throws NwException {
		String result = "";
		try (MetadataQuery nwquery = new MetadataQuery()) {
				
			nwquery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "TableSchemas", new Document("$and", Arrays.asList(new Document("TableSchemaType", NwTableType.HeaderDetail.toString()), new Document(HEADER_SCHEMA, bdmName))), null, BdmType.TENANTCORE, null, tableSchemasDocFieldTypes);

			Document headerDetailTableDocument = null;
			
			if (nwquery.hasNext()) {
				headerDetailTableDocument = nwquery.getNextDocument();
				result = headerDetailTableDocument.getString(TABLE);
			} else {
				if (!ddlBdm) {
					throw new NwSysBdmException(NwSysBdmException.ErrorCode.MISSING_HD_TABLE, bdmName);
				}
				cacheBdm = false;
			}
			
		}
		return result;
	}
	
	/**
	 * Finds the HeaderDetail table whose DetailTableArray contains this table, and falls back to
	 * the single DetailSchema field when nothing matches.
	 */
	private String getHeaderDetailTableForDetailTable(NwContext nwCtx, boolean ddlBdm) throws NwException {
		try (MetadataQuery nwquery = new MetadataQuery()) {
				
			nwquery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "TableSchemas",
									new Document("$and", Arrays.asList(new Document(TABLE_TYPE,NwTableType.HeaderDetail.toString()), 
																	   new Document("DetailTableArray", new Document("$multi", List.of(bdmName)))
																		)
												), 
									null, BdmType.TENANTCORE, null, tableSchemasDocFieldTypes);

			Document headerDetailTableDocument = null;
			String result;
			
			if (nwquery.hasNext()) {
				headerDetailTableDocument = nwquery.getNextDocument();
				result = headerDetailTableDocument.getString(TABLE);
			} else {
				result = getHeaderDetailTableForDetailTableBackwardsCompatiblity(nwCtx, ddlBdm);
			}
			return result;
		}
	}

	/**
	 * Matches on the single DetailSchema field, with the same DDL handling as the header lookup.
	 */
	private String getHeaderDetailTableForDetailTableBackwardsCompatiblity(NwContext nwCtx, boolean ddlBdm) throws NwException {
		String result = "";
		try (MetadataQuery nwquery = new MetadataQuery()) {
			
			nwquery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "TableSchemas", new Document("$and", Arrays.asList(new Document(TABLE_TYPE, NwTableType.HeaderDetail.toString()), new Document(DETAIL_SCHEMA, bdmName))), null, BdmType.TENANTCORE, null, tableSchemasDocFieldTypes);

			Document headerDetailTableDocument = null;

			if (nwquery.hasNext()) {
				headerDetailTableDocument = nwquery.getNextDocument();
				result = headerDetailTableDocument.getString(TABLE);
			} else {
				if (!ddlBdm) {
					throw new NwSysBdmException(NwSysBdmException.ErrorCode.MISSING_HD_TABLE, bdmName);
				}
				cacheBdm = false;
			}

		}
		return result;
	}

	/**
	 * Loads all the Unique Key field names to a Document
	 *
	 * @param indexes List of Document(s) having Unique Index field
	 * @param indexFieldList List of Document(s) having Unique Index values and names
	 */
	private void loadUniqueIndexes(List<Document> indexes, List<Document> indexFieldList) {
		// Example: a unique index I1 with field rows Code (IgnoreCase) then Region yields
		// uniqueIndexes {Code: I1, Region: I1} and ignoreCaseFields {Code}. Only the first row of
		// each index can add an ignore-case field, and a name shared by two unique indexes keeps
		// the later index id.
		uniqueIndexes = new Document();
		for (Document indexDoc : indexes) {
			// Index Id corresponding to indexes collection
			if (indexDoc.getBoolean("Unique", false)) {
				String indexId = indexDoc.getString(INDEX_ID);
				boolean isFirstField = true; // for compound indexes, we only need to check the first field baed on indexFields collection
				for(Document fieldListDoc : indexFieldList) {
					// Index ID corresponding to indexFields collection
					String fieldId = fieldListDoc.getString(INDEX_ID);
					if (StringUtils.equals(fieldId, indexId)) {
						// Unique index field name
						String uniqueField = fieldListDoc.getString(INDEX_FIELD_NAME);
						if (uniqueField != null) {
							if (isFirstField && fieldListDoc.getBoolean("IgnoreCase", false)) { 
								ignoreCaseFields.add(uniqueField);
							}
							uniqueIndexes.put(uniqueField, fieldId);
						}
						isFirstField = false;
					}
				}
			}
		}
	}
	
	/**
	 * Fills out the reverseLookupListArg and dependentLookupListArg HashMaps, which are used to set up the Dependent Combobox relationships
	 *
	 * @param tempLookupList- The list of FilteredLookups objects
	 * @param reverseLookupListArg- The map of "DependentDataItem" --> "ControllingDataItem" for reverse dependent lookups
	 * @param dependentLookupListArg- The map containing K,V pairs of the "ControllingDataItem" --> "DependentDataItems"
	 * @param bdmNameArg- Name of the BDM being processed, for error handling
	 */
	public static void loadFilteredLookups(final Iterable<Document> tempLookupList,
										   Map<String, String> reverseLookupListArg,
										   Map<String, List<String>> dependentLookupListArg,
										   final String bdmNameArg) throws NwSysBdmException {
		
		// Fills the caller's maps. A null list does nothing, and rows with both names empty are
		// skipped. A row with one name missing throws, as does a dependent that already has a
		// controller.
		if (tempLookupList == null) {
			return;
		}

		Map<String, String> tempDependentLookupList = new HashMap<>();
		for (Document tempDoc : tempLookupList) {
			final String controllingDataItem = tempDoc.getString("ControllingDataItem");
			final String dependentDataItem = tempDoc.getString("DependentDataItem");
			
			if (StringUtils.isAllEmpty(controllingDataItem, dependentDataItem)) {
				continue;
			}
			
			if (StringUtils.isEmpty(controllingDataItem) || StringUtils.isEmpty(dependentDataItem)) {
				throw new NwSysBdmException(NwSysBdmException.ErrorCode.MISSING_LOOKUP_FIELD, bdmNameArg, controllingDataItem, dependentDataItem);
			} else if (!tempDependentLookupList.isEmpty()) {
				if (tempDependentLookupList.containsKey(dependentDataItem)) {
					throw new NwSysBdmException(NwSysBdmException.ErrorCode.EXTRA_CONTROLLING_FIELDS, bdmNameArg, controllingDataItem, dependentDataItem);
				}
				// Example: B depends on A, then a row with A depending on B. A's row finds B
				// already a dependent and A already a controller, so DEPENDENT_AND_CONTROLLING is
				// thrown.
				if (tempDependentLookupList.containsKey(controllingDataItem) && tempDependentLookupList.containsValue(dependentDataItem)) {
					throw new NwSysBdmException(NwSysBdmException.ErrorCode.DEPENDENT_AND_CONTROLLING, bdmNameArg, controllingDataItem, dependentDataItem);
				}
			}
			
			tempDependentLookupList.put(dependentDataItem, controllingDataItem);
			
			boolean isReverse = tempDoc.getBoolean("ReverseDependentLookupEnable", false);
			
			// Reverse rows map dependent to controller; other rows append the dependent to its
			// controller's list in row order.
			if (isReverse) {
				reverseLookupListArg.put(dependentDataItem, controllingDataItem);
			} else {
				List<String> mapValues = new ArrayList<>();
				if (dependentLookupListArg.containsKey(controllingDataItem)) {
					mapValues = dependentLookupListArg.get(controllingDataItem);
				}
				mapValues.add(dependentDataItem);
				dependentLookupListArg.put(controllingDataItem, mapValues);
			}
		}
	}
	
	/**
	 * Only active rows with both a type and a logic block are used. The type must match a
	 * TriggerType constant name exactly, or valueOf throws; triggers keep document order within
	 * each kind.
	 */
	private void loadTriggers(final List<Document> triggers) {
		if (triggers != null) {
			for (Document trig : triggers) {
				final String ruleName = trig.getString(LOGIC_BLOCK);
				final String type = trig.getString("TriggerType");
				final boolean force = trig.getBoolean("ForceRollback", false);
				final boolean preventRecursion = trig.getBoolean("PreventRecursion", false);
				
				if (trig.getBoolean("Active", false) && type != null && ruleName != null) {
					
					switch (RuleTriggers.TriggerType.valueOf(type)) {
						case PRE_DELETE:
							if (preDeleteTrigger == null) {
								preDeleteTrigger = new ArrayList<>();
							}
							preDeleteTrigger.add(new RuleTriggers(ruleName, RuleTriggers.TriggerType.PRE_DELETE, force, preventRecursion)); 
							break;
						case POST_DELETE:
							if (postDeleteTrigger == null) {
								postDeleteTrigger = new ArrayList<>();
							}
							postDeleteTrigger.add(new RuleTriggers(ruleName, RuleTriggers.TriggerType.POST_DELETE, force, preventRecursion));
							break;
						case PRE_INSERT:
							if (preInsertTrigger == null) {
								preInsertTrigger = new ArrayList<>();
							}
							preInsertTrigger.add(new RuleTriggers(ruleName, RuleTriggers.TriggerType.PRE_INSERT, force, preventRecursion));
							break;
						case PRE_UPDATE:
							if (preUpdateTrigger == null) {
								preUpdateTrigger = new ArrayList<>();
							}
							preUpdateTrigger.add(new RuleTriggers(ruleName, RuleTriggers.TriggerType.PRE_UPDATE, force, preventRecursion));
							break;
						case POST_INSERT:
							if (postInsertTrigger == null) {
								postInsertTrigger = new ArrayList<>();
							}
							postInsertTrigger.add(new RuleTriggers(ruleName, RuleTriggers.TriggerType.POST_INSERT, force, preventRecursion));
							break;
						case POST_UPDATE:
							if (postUpdateTrigger == null) {
								postUpdateTrigger = new ArrayList<>();
							}
							postUpdateTrigger.add(new RuleTriggers(ruleName, RuleTriggers.TriggerType.POST_UPDATE, force, preventRecursion));
							break;
						case VALIDATION:
							if (validationTrigger == null) {
								validationTrigger = new ArrayList<>();
							}
							validationTrigger.add(new RuleTriggers(ruleName, RuleTriggers.TriggerType.VALIDATION, force, preventRecursion));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * A list of how the fields belong to base and extension tables
	 * @param field DataDictBuilder
	 */
	private void addFieldToExtensionMap(final DataDictBuilder field, final Set<String> baseTableFields, final Map<String, String> extensionTableFields) {
		// Schema-listed fields go under this table's name and extension fields under their
		// extension table. Fields in neither set, such as merged system fields, are not mapped.
		String table = null;
		if (baseTableFields.contains(field.getName())) {
			table = bdmName;
		} else if (extensionTableFields.containsKey(field.getName())) {
			table = extensionTableFields.get(field.getName());
		}
		if (StringUtils.isNotEmpty(table)) {
			if (CollectionUtils.isEmpty(this.extFieldsMap.get(table))) {
				List<DataDictBuilder> temp = new ArrayList<>();
				temp.add(field);
				this.extFieldsMap.put(table, temp);
			} else {
				this.extFieldsMap.get(table).add(field);
			}
		}
	}

	/**
	 * Fields expanded from a group inherit the group's origin: a directly listed group marks its
	 * fields as original, and a group from an extension maps its fields to that extension table.
	 */
	private void manageFieldNameSets(final Document dataItemGroup, final String expandedDataItemGroupField, final Set<String> originalFieldNames, final Map<String, String> extensionTableFields ) {
		final String dataItemGroupField = dataItemGroup.getString(FIELD);
		if (originalFieldNames.contains(dataItemGroupField)) {
			originalFieldNames.add(expandedDataItemGroupField); // Expanded data item is a manually added system field, keep track
		} else if (this.isExtensionV3) {
			String extensionTable = extensionTableFields.get(dataItemGroupField);
			if (StringUtils.isNotEmpty(extensionTable)) {
				extensionTableFields.put(expandedDataItemGroupField, extensionTable); // This is an extension field in the manually added data item group, keep track
			}
		}
	}

	private static boolean isManuallyAddedSystemField(final String systemField, final Set<String> originalFieldNames) {
		return originalFieldNames.contains(systemField);
	}
	
	boolean getHasPreUpdateTrigger() {
		return preUpdateTrigger != null;
	}
	
	/**
	 * Reads every named data item in one batched call. The table name is added so the table's own
	 * data item is present for isDictSubTable; the same map is returned, and an empty list reads
	 * nothing.
	 */
	private static Map<String,Document> loadAllDict(final NwContext nwCtx, final Map<String,Document> ddItemMap, final List<Document> dataItemsList, final String bdmName) throws NwException {
		if (CollectionUtils.isEmpty(dataItemsList)) {
			return ddItemMap;
		}
		
		List<String> itemList = new ArrayList<>();
		dataItemsList.forEach(dataItem -> itemList.add(dataItem.getString(FIELD)));
		if (bdmName != null) {
			itemList.add(bdmName);
		}
		Map<String, Document> returnedDocs = DataItemUtilities.readMultipleDataItems(nwCtx, itemList, nwCtx.getLifecycle(), false);
		ddItemMap.putAll(returnedDocs);
		
		return ddItemMap;
	}
	
	/**
	 * Reads only from the preloaded map; a missing name throws DATA_ITEM_NOT_FOUND.
	 */
	private static Document loadByMapDict(final Map<String, Document> ddItemMap, final String ddName) throws NwSysBdmException {
		final Document doc = ddItemMap.get(ddName);
		if (doc != null) {
			return doc;
		} else {
			NwServerLogger.trace(() ->  "DD details record not found: " + ddName);
			throw new NwSysBdmException(NwSysBdmException.ErrorCode.DATA_ITEM_NOT_FOUND, ddName);
		}	
	}
	
	/**
	 * Reads a single data item straight from storage instead of from the preloaded map.
	 */
	public Document loadDict(NwContext nwCtx, final String ddName) throws NwException {
		final Document data = DataItemUtilities.readDataItemIfExists(nwCtx, ddName, nwCtx.getLifecycle(), false);
		if (data != null) {
			return data;
		} else {
			NwServerLogger.trace(() ->  "DD details record not found: " + ddName);
			throw new NwSysBdmException(NwSysBdmException.ErrorCode.DATA_ITEM_NOT_FOUND, ddName);
		}	
	}
		
	/**
	 * True only when the preloaded data item has exactly the SchemaList type; a missing item
	 * answers false.
	 */
	private static boolean isDictSubTable(final Map<String, Document> ddItemMap, final String ddName) {
		try {
			final Document doc = loadByMapDict(ddItemMap, ddName);
			return StringUtils.equals(doc.getString(DATA_ITEM_TYPE), SCHEMA_LIST);
		} catch (NwException ex) {
			return false;
		}
	}		
	
	/**
	 * Uses only the first index flagged PrimaryIndex, mapping each of its field names to its index
	 * type in indexFields order. Rows with an empty field name are skipped.
	 */
	private void loadPrimaryIndex(final List<Document> indicesIn, final List<Document> fields) {
		primaryIndex = new Document();

		if ( null == fields || null == indicesIn) {
			return;
		}
		
		for(Document index : indicesIn) {
			boolean isPrimary = index.getBoolean("PrimaryIndex",false);
			if (!isPrimary) {
				continue;
			}
			for(Document entry : fields) {
				if(StringUtils.equals(entry.getString(INDEX_ID), index.getString(INDEX_ID))) {
					if (!StringUtils.isEmpty(entry.getString(INDEX_FIELD_NAME))) {
						primaryIndex.put(entry.getString(INDEX_FIELD_NAME), DataUtils.getIndexType(entry.get("IndexType")));
						primaryIndexList.add(entry.getString(INDEX_FIELD_NAME));
					}
				}	
			}
			break;
		}
	}
	
	/**
	 * Later rows override earlier ones. Example: ALL with block X, then UPDATE with block Y gives
	 * insert X, delete X, update Y. Rows with an empty block or an unknown action are ignored.
	 */
	private void processActions(final List<Document> actions) {
		if (null == actions || actions.isEmpty()) {
			return;
		}
		
		for (Document entry : actions) {
			final String type = DataUtils.getDocString(entry, "SchemaAction", "");
			final String block = DataUtils.getDocString(entry, LOGIC_BLOCK, "");

			if (StringUtils.isEmpty(block)) {
				continue;
			}
			
			switch (type) {
                case "ALL":
                    hasInsertBlock = true;
                    hasUpdateBlock = true;
                    hasDeleteBlock = true;
                    insertBlock = block;
                    updateBlock = block;
                    deleteBlock = block;
                    break;
                case "INSERT":
                    hasInsertBlock = true;
                    insertBlock = block;
                    break;
                case "UPDATE":
                    hasUpdateBlock = true;
                    updateBlock = block;
                    break;
                case "DELETE":
                    hasDeleteBlock = true;
                    deleteBlock = block;
                    break;
                default:
                    break;
			}
		}
	}

	/**
	 * Appends the group's common fields, filtered lookups and filtered table lookups to the main
	 * document, creating each list there when absent. The main document is mutated in place.
	 */
	static void expandTableGroup(final Document mainTable, final Document groupTable) {
		if (null == groupTable || null == mainTable) {
			return;
		}
		List<Document> commonFieldsGroup = groupTable.getDocumentList(SUBLIST_COMMOMN);
		List<Document> commonFieldsMain = mainTable.getDocumentList(SUBLIST_COMMOMN);
		
		if (commonFieldsGroup != null && !commonFieldsGroup.isEmpty()) {
			if (commonFieldsMain == null) {
				commonFieldsMain = new ArrayList<>();
				mainTable.put(SUBLIST_COMMOMN, commonFieldsMain);
			}
			commonFieldsMain.addAll(commonFieldsGroup);
		}
	    
		List<Document> filteredLookupsGroup = groupTable.getDocumentList(FILTERED_LOOKUPS);
		List<Document> filteredLookupsMain = mainTable.getDocumentList(FILTERED_LOOKUPS);
		
		if (filteredLookupsGroup != null && !filteredLookupsGroup.isEmpty()) {
			if (filteredLookupsMain == null) {
				filteredLookupsMain = new ArrayList<>();
				mainTable.put(FILTERED_LOOKUPS, filteredLookupsMain);
			}
			filteredLookupsMain.addAll(filteredLookupsGroup);
		}
		
		List<Document> filteredTableLGroup = groupTable.getDocumentList(FILT_TABLE_LUPS);
		List<Document> filteredTableLMain = mainTable.getDocumentList(FILT_TABLE_LUPS);
		
		if (filteredTableLGroup != null && !filteredTableLGroup.isEmpty()) {
			if (filteredTableLMain == null) {
				filteredTableLMain = new ArrayList<>();
				mainTable.put(FILT_TABLE_LUPS, filteredTableLMain);
			}
			filteredTableLMain.addAll(filteredTableLGroup);
		}
	}
	
	public long getTimeAddedToCache() {
		return timeAddedToCache;
	}
	
	/**
	 * Work fields get no auto-number, are never locked and have no lookup filter or unique flag;
	 * they are stored only in the work field map.
	 */
	private void addWorkFieldDictItem(final NwContext nwCtx, final Map<String, Document> ddItemMap, 
			final Document bdmDict, final Set<String> originalFieldNames, 
			                Map<String, String> tempExtFieldsToTableMap) throws NwException {
		final String ddname = bdmDict.getString(FIELD);
		Document ddDoc = loadByMapDict(ddItemMap, ddname);

		final boolean required = bdmDict.getBoolean("Required", false);
		final boolean isMasterLookup = bdmDict.getBoolean("MasterLookup", false);
		final boolean isTypeAheadOnly = bdmDict.getBoolean("TypeAheadOnly", false);
		final String subtableId = bdmDict.getString("nwSubTableRecordId", "");
		final String tenantStripe = bdmDict.getString("nwTenantStripe", "");
		final String sparseOwner = bdmDict.getString("znwSparseOwner", "");

		DataDictBuilder dictItem = new DataDictBuilder.Builder(nwCtx, bdmName, ddDoc).setAutoNumber(null)
				.setRequiredFlag(required).setLockedFlag(false).setMasterLookup(isMasterLookup)
				.setTypeAheadOnly(isTypeAheadOnly).setSubtableId(subtableId).setTenantStripe(tenantStripe)
				.setSparseOwner(sparseOwner).build();
		
		workfieldDictItems.put(ddname, dictItem);
		if (CustomizationUtils.isCustomize(ddDoc)) {
			customizedDataList.add(dictItem);
		}
		if (this.isExtensionV3) {
			addFieldToExtensionMap(dictItem, originalFieldNames, tempExtFieldsToTableMap);
		}
	}
	
	/**
	 * Keyed by SchemaLookupField. Rows without it or without mapper documents are skipped, mapper
	 * documents that fail to convert are logged and dropped, and a repeated key keeps the later
	 * row.
	 */
	private static @NonNull Map<String, List<DataMapperObject>> buildFilteredTableLookupMap(
			final @Nullable List<Document> filteredTableLookups) {
		
		if (CollectionUtils.isEmpty(filteredTableLookups)) {
			return new HashMap<>();
		}

		final Map<String, List<DataMapperObject>> result = new HashMap<>();

		for (Document filteredTableLookup : filteredTableLookups) {
			if (StringUtils.isEmpty(filteredTableLookup.getString(TABLE_LOOKUP_FIELD))
					|| CollectionUtils
							.isEmpty(filteredTableLookup.getDocumentList("DataMapperObject"))) {
				continue; // Step over incomplete records
			}

			final List<DataMapperObject> dmos = new ArrayList<>();

			for (Document doc : filteredTableLookup.getDocumentList("DataMapperObject")) {
				try {
					dmos.add(NwDataUtils.documentToObject(DataMapperObject.class, doc));
				} catch (NwException ex) {
					NwServerLogger.warning(() -> "Unable to convert document to object: " + doc);
					continue;
				}
			}
			
			result.put(filteredTableLookup.getString(TABLE_LOOKUP_FIELD), dmos);
		}

		return result;
	}
	

	/** 
	 * Loads data related to Tables Specialization and 
	 * data related to Localization (from IsLocalizable field).
	 * @param nwCtx
	 * @param doc
	 */
	private void processSpecializationInformation(final NwContext nwCtx, final Document doc) {
		// Failure to find extension tables is logged, not thrown. The base table name is set to
		// this table, and any found extension schema is read, which marks the table as
		// extension-v3.
		try {
			extensionTables.addAll(SpecializationTableUtils.getBaseTablesExtensions(bdmName, nwCtx));
			extensionBaseTable = bdmName;
			if (!extensionTables.isEmpty()) {
				pullExtensionTables(nwCtx);
			}
		} catch (NwException ex) {
			NwServerLogger.error(() -> String.format("Failed to find possible extension tables for table: %s, Error: %s", bdmName, ex));
		}	
		
		isLocalizableTable = doc.getBoolean(IS_LOCALIZABLE, false);
		
		// The country code list is replaced only when the schema supplies a non-empty one.
		if (!io.jsonwebtoken.lang.Collections.isEmpty(doc.getDocumentList(COUNTRY_CODE_SUBTABLE))) {
			this.countryCodeList = doc.getDocumentList(COUNTRY_CODE_SUBTABLE);
		}	
	}
	
	/**
	 * Marks this load as extension-v3 and requires a base name. A cached base that lists this
	 * table is stored under this table's name too, and caching of the current processor stops. A
	 * cached base that does not list it is evicted so it reloads with its extensions.
	 */
	private boolean baseTableBdmExists(NwContext nwCtx, String baseName) throws NwException {
		if (StringUtils.isEmpty(baseName)) {
			throw new NwSysBdmException(NwSysBdmException.ErrorCode.NO_BASE_TABLE_SPECIFIED, bdmName);
		}
		isExtensionV3 = true;
		BdmProcessor baseBdm = bdmCache.get(new BdmProcessorCacheKey(nwCtx.getTenant(),
				nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(), nwCtx.getLifecycle(), baseName.toLowerCase()));
		if (baseBdm != null) {
			if (baseBdm.isExtensionV3 && baseBdm.getExtensionTables().contains(bdmName)) {
				bdmCache.put(
						new BdmProcessorCacheKey(tenantName, nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(),
								nwCtx.getLifecycle(), bdmName.toLowerCase()),
						baseBdm);
				
				cacheBdm = false;
				return true;
			} else {
				bdmCache.remove(new BdmProcessorCacheKey(tenantName,
						nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(), nwCtx.getLifecycle(), baseName.toLowerCase()));
			}
		}
		return false;
	}
	
	/**
	 * For each extension: records it as a used table, loads its field data items, merges its
	 * group-style lists into the base document, and collects its fields, triggers, index fields
	 * and indexes. Fields come back grouped by extension table name.
	 */
	private Map<String, List<Document>> expandExtensionTables(NwContext nwCtx, Map<String, Document> allDataItems, final Document baseTableDoc) throws NwException {
		Map<String, List<Document>> allExtFields = new HashMap<>();
		for (Document extTableDoc : extensionTableDocs) {
			final String extTable = extTableDoc.getString(TABLE);
			this.usesTables.put(extTable, true);
			List<Document> extFields = extTableDoc.getDocumentList(FIELDS);
			loadAllDict(nwCtx, allDataItems, extFields, null);
			expandTableGroup(baseTableDoc, extTableDoc);
			allExtFields.put(extTable, extFields);
			final List<Document> extTriggers = extTableDoc.getDocumentList("Triggers");
			if (extTriggers != null) {
				extensionTriggers.addAll(extTriggers);
			}
			final List<Document> extIndexFields = extTableDoc.getDocumentList("IndexFields");
			if (extIndexFields != null) {
				if (indexFields == null) {
					indexFields = new ArrayList<>();
				}
				indexFields.addAll(extIndexFields);
			}
			final List<Document> extIndexes = extTableDoc.getDocumentList("Indexes");
			if (extIndexes != null) {
				if (indices == null) {
					indices = new ArrayList<>();
				}
				indices.addAll(extIndexes);
			}
		}
		return allExtFields;
	}
	
	/**
	 * Reads each extension schema in list order; any read failure propagates to the caller's catch
	 * block.
	 */
	private void pullExtensionTables(final NwContext nwCtx) throws NwException {
		for (final String extTable : extensionTables) {
			final Document extTableDoc = BdmProcessor.readBdm(nwCtx, extTable, false);
			this.isExtensionV3 = true;
			this.extensionTableDocs.add(extTableDoc);
		}
	}

	/**
	 * Checks whether the country code field is missing from the data item list.
	 * @param dataItemList
	 * @return true if the country code field needs to be added
	 */
	private static boolean needsCountryCodeAdded(List<Document> dataItemList) {
		// True when no field entry is named AlphabeticCountryCode, including when the list is
		// empty.
		return dataItemList
				.stream()
				.noneMatch(item -> StringUtils.equals("AlphabeticCountryCode", item.getString(FIELD)));
	}

	/**
	 * Shared pool that maps equal EncryptMode values to one instance.
	 */
	private static final InternPool<EncryptMode> INTERN_POOL = new InternPool<>();
	
	/**
	 * Immutable flag pair; loadfromdatabase fills hash from the field's secured flag and mask from
	 * its encrypted mask. Value equality lets equal pairs be interned.
	 */
	public static class EncryptMode implements Serializable {
		private final boolean hash;
		private final boolean mask;

		private EncryptMode(boolean hashIn, boolean maskIn) {
			hash = hashIn;
			mask = maskIn;
		}

		public boolean isHash() {
			return hash;
		}

		public boolean isMask() {
			return mask;
		}
		
		/**
		 * Returns the pooled instance equal to this one.
		 */
		private EncryptMode intern() {
			return INTERN_POOL.intern(this);
		}

		/**
		 * Hashes the same two flags equals compares, which interning needs.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(hash, mask);
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}

			if (other == null || getClass() != other.getClass()) {
				return false;
			}

			EncryptMode em = (EncryptMode) other;
			return hash == em.hash && mask == em.mask;
		}
	}
	
}
