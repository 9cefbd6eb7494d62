/*
 * Builds the CustomizationPatternData for one table from stored configuration. build first reads
 * the table's default pattern name and then one stored pattern definition per name. If there are
 * none, it returns a full-lock result without touching field metadata. Otherwise it loads the
 * system-info field names and the table's top-level fields and subtables into instance fields, and
 * only then parses each pattern, because processPattern and its helpers read that state. Each
 * parsed pattern combines UI hints, locked and unlocked fields, subtables and a full-lock flag
 * taken from its CustomDef document.
 */
package net.sysaza.customization.pattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

final class CustomizationPatternDataBuilder {

	/**
	 * Matches the data-list entry name that is treated as a subtable with a fixed field list,
	 * rather than as a plain field or a nested BDM.
	 */
	private static final Predicate<String> IS_DATA_MAPPER = field -> StringUtils.equals("DataMapperObject", field);
	private static final Map<String, NwDataFieldType> customizationPatternsFieldTypes = Map.of("TableSchema", NwDataFieldType.TEXT);
	/**
	 * Table name and BDM type used both to open the connection and to build the pattern query in
	 * getPatternsOnTable.
	 */
	private static final Map.Entry<String, BdmType> CUSTOM_CONFIG_TABLE_ENTRY = Map.entry("CustomizationConfig", BdmType.CLOUDCOREADMIN);
	/**
	 * Rows arrive grouped by table and ordered on CustomVersion with its minus prefix.
	 * getPatternsOnTable keeps only the first usable row for each pattern name, so this order
	 * decides which version wins.
	 */
	private static final List<String> CUSTOM_CONFIG_QUERY_SORT_ORDER = List.of("CustomDefTable", "-CustomVersion");
	private static final Map<String, NwDataFieldType> CUSTOM_CONFIG_FIELD_TYPES = Map.of("CustomDefTable", NwDataFieldType.TEXT, "CustomVersion", NwDataFieldType.NUMBER);

	private final String table;
	private final NwContext nwCtx;
	private final BdmProcessor bdm;
	/**
	 * These three start empty and are filled by build before getPatterns runs. processPattern and
	 * getLockedFields read them, so calling those before build sees no fields.
	 */
	private List<String> znwSysInfoFields = Collections.emptyList();
	private Map<String, List<String>> allSubTables = Collections.emptyMap();
	private List<String> allFields = Collections.emptyList();

	public CustomizationPatternDataBuilder(@NonNull final String table, @NonNull final NwContext nwCtx, @NonNull final BdmProcessor bdm) {
		this.table = table;
		this.nwCtx = nwCtx;
		this.bdm = bdm;
	}

	CustomizationPatternData build() throws NwException {
		final String defaultPattern = getDefaultPattern();
		final List<Document> patternDocs = getPatternsOnTable();

		// Where there are no customization patterns, lock the entire table.
		if (patternDocs.isEmpty()) {
			return new CustomizationPatternData(true, defaultPattern, Collections.emptyMap());
		}

		// get field-names for the znwSystemInfo datalist
		znwSysInfoFields = getZnwSysInfoFields(nwCtx);

		// summarise all of the field names for the tables, only needed when the patterns have to be parsed.
		populateFieldsAndSubtables(bdm);

		// now process the pattern(s) and build the data.
		final Map<String, CustomizationPatternInfo> patterns = getPatterns(patternDocs);

		return new CustomizationPatternData(false, defaultPattern, patterns);
	}

	/**
	 * Splits the table's data list three ways: the DataMapperObject entry becomes a subtable with
	 * its fixed field list, nested BDM entries become subtables keyed by name with their field
	 * names, and every other entry becomes a top-level field. When no processor is passed, it
	 * creates one from the table name.
	 */
	private void populateFieldsAndSubtables(BdmProcessor bdm) throws NwException {
		allSubTables = new LinkedHashMap<>();
		allFields = new ArrayList<>();
		if (bdm == null) {
			bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
		}

		final List<DataDictBuilder> dataList = bdm.getDataList();
		for (final DataDictBuilder entry : dataList) {

			final String name = entry.getName();

			if (IS_DATA_MAPPER.test(name)) {
				allSubTables.put("DataMapperObject", DataMapperObject.FIELD.getFields());
			} else if (entry.isBdm()) {
				allSubTables.put(name, getSubtableFields(BdmProcessor.createBdmProcessorFromDdb(nwCtx, entry)));
			} else {
				allFields.add(entry.getName());
			}
			// For WorkflowHeader, the field names of WorkflowDetail are also recorded as the
			// WorkflowDetails subtable.
			if (StringUtils.equals(table, "WorkflowHeader")) {
				allSubTables.put("WorkflowDetails", getSubtableFields(BdmProcessor.createBdmProcessor(nwCtx, "WorkflowDetail")));
			}
		}
	}

	private static List<String> getZnwSysInfoFields(@NonNull final NwContext nwCtx) throws NwException {
		final BdmProcessor znwSysInfoBdm = BdmProcessor.createBdmProcessor(nwCtx, "znwSystemInfo");
		return getSubtableFields(znwSysInfoBdm);
	}

	private static List<String> getSubtableFields(@NonNull final BdmProcessor bdm) {
		return bdm.getDataList().stream().map(DataDictBuilder::getName).collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Reads the CustomizationPatterns rows whose TableSchema is this table, through the system
	 * context with tenancy skipped. Returns the name on the first row flagged as default, or null
	 * when no row is flagged.
	 */
	private String getDefaultPattern() throws NwException {

		try (NwContext nwSysCtx = NwSystemContext.getSysCtx()) {

			try (MetadataQuery nwquery = new MetadataQuery()) {
				nwquery.setSkipTenancy(true).loadSingleData(nwSysCtx, null,
						"CustomizationPatterns", "TableSchema", table, BdmType.CLOUDADMIN, customizationPatternsFieldTypes);

				while (nwquery.hasNext()) {
					final Document doc = nwquery.getNextDocument();

					final String patternName = doc.getString("CustomPatternName");
					// A row without IsDefaultPattern is treated as not the default.
					if (doc.getBoolean("IsDefaultPattern", false)) {
						return patternName;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Maps each pattern's CustomDefName to the info parsed from the document-valued entries of its
	 * CustomDef. Entries that are not documents are ignored, and a later document entry in the
	 * same CustomDef replaces the earlier one under that name. The returned map is read-only.
	 */
	private Map<String, CustomizationPatternInfo> getPatterns(final List<Document> patternDocs) {
		final Map<String, CustomizationPatternInfo> tmpMap = new HashMap<>();

		for (final Document curDoc : patternDocs) {

			final Document patternDef = curDoc.getDocument("CustomDef");

			for (final Map.Entry<String, Object> entry : patternDef.entrySet()) {
				final Object value = entry.getValue();
				if (value.getClass() == Document.class) {
					final CustomizationPatternInfo pattern = processPattern((Document) value);

					tmpMap.put(curDoc.getString("CustomDefName"), pattern);
				}
			}
		}
		return Collections.unmodifiableMap(tmpMap);
	}

	/**
	 * Loads this table's CustomizationConfig rows, capped at the zone's maximum custom version
	 * when one is set. Returns at most one row per CustomDefName: the first row returned that has
	 * a CustomDef document. Query failures are logged and rethrown as CUSTOM_PATTERN_NOT_FOUND.
	 */
	@SuppressWarnings("resource")
	private List<Document> getPatternsOnTable() throws NwException {

		final List<Document> patternDocs = new ArrayList<>();

		final NwSystemContext nwSystemContext = NwSystemContext.getSysCtx();
		final int maxCustomVersion = nwSystemContext.getZoneData().getMaxCustomVersion();

		final Document queryDoc = new Document("CustomDefTable", table);
		// Zero means no cap. A maximum of 5, for example, adds CustomVersion $lte 5, so versions 6
		// and above are excluded.
		if (maxCustomVersion != 0) {
			queryDoc.put("CustomVersion", new Document("$lte", maxCustomVersion));
		}

		try (NwDbConnection connection = NwDbConnection.getConnection(nwSystemContext, CUSTOM_CONFIG_TABLE_ENTRY.getValue())) {
			try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwSystemContext, CUSTOM_CONFIG_TABLE_ENTRY).setStreamMode(true)
					.setSortOrder(CUSTOM_CONFIG_QUERY_SORT_ORDER).setFilterCriteria(queryDoc).setFieldTypeMap(CUSTOM_CONFIG_FIELD_TYPES).build().execute(connection)) {

				final List<String> patternNames = new ArrayList<>();

				while (resultSet.hasNext()) {
					final Document doc = resultSet.next();

					final String patternName = doc.getString("CustomDefName");
					// A name is recorded only once its row is kept, so a row that lacks CustomDef
					// does not block a later row with the same name.
					if (patternNames.contains(patternName)) {
						continue;
					}

					final Document customDefDoc = doc.getDocument("CustomDef");
					if (customDefDoc != null) {
						patternDocs.add(doc);
						patternNames.add(patternName);
					}
				}
			}
		} catch (final NwException ex) {
			NwServerLogger.debug(() -> String.format("Error getting customization patterns for table: %s", table), ex);
			throw new NwSysCustomizationException(ex, true, NwSysCustomizationException.ErrorCode.CUSTOM_PATTERN_NOT_FOUND);
		}

		return patternDocs;
	}

	/**
	 * Builds one pattern's info in a fixed order. Listed subtables come first, and their names are
	 * removed from the map used for the remaining subtable hints. Then come the top-level field
	 * hints from the locked fields, and finally the row lock, the full-lock flag and the field
	 * lists.
	 */
	private CustomizationPatternInfo processPattern(final Document doc) {
		final boolean subTableRowLock = doc.getBoolean("SubTableRowLock", false);

		final CustomizationPatternInfo.Builder builder = new CustomizationPatternInfo.Builder();

		final Map<String, List<String>> defaultSubtables = processListedSubtables(doc, allSubTables, znwSysInfoFields, subTableRowLock, builder);

		final CustomizationUIHints customizationUIHints = new CustomizationUIHints(table);

		// subtable row-hints are generated once allSubTables has been filtered, so those records listed in the pattern are omitted from generation.
		// however, this does omit the listed subtables themselves, in addition to their underlying fields for hint-generation. See addSubtable in processListedSubtables.
		final List<InterfaceHints> subtableHints = customizationUIHints.generateSubTableHints(doc, defaultSubtables, znwSysInfoFields);
		builder.addHints(subtableHints).addSubtables(customizationUIHints.getPatternSubtables()).addLockedFields(customizationUIHints.getPatternLockedFields());

		final List<InterfaceHints> fieldHints = CustomizationUIHints.generateFieldHints(CustomizationPatternData.determineLockedFields(doc, allFields), znwSysInfoFields, "", table);

		builder.addHints(fieldHints).setSubTableRowLock(subTableRowLock).setFullLock(isFullLock(doc)).addLockedFields(getLockedFields(doc))
				.addUnlockedFields(getUnlockedFields(doc));

		return builder.build();
	}

	/**
	 * Without a SubTables list, the full subtable map is returned unchanged. Otherwise each listed
	 * entry gets hints built from its own record plus the pattern's DefaultFieldState, and its
	 * name is added both as a subtable and as an unlocked field. The returned map is a new one
	 * that holds only the unlisted subtables.
	 */
	private Map<String, List<String>> processListedSubtables(@NonNull final Document doc, final Map<String, List<String>> allSubTables, final List<String> sysInfoFields,
			final boolean rowLock, final CustomizationPatternInfo.Builder builder) {

		final List<Document> listedSubTables = doc.getDocumentList("SubTables");

		if (listedSubTables == null) {
			return allSubTables;
		}

		final Set<String> listedSubTableNames = new HashSet<>();

		// parse the listed subtables, the records should take full priority on all things related to the subtables; locked | unlocked fields, allow changes + access info etc.
		final CustomizationUIHints customizationUIHints = new CustomizationUIHints(table);

		for (final Document subTableDoc : listedSubTables) {
			final String subTableName = subTableDoc.getString("SubTable");

			final List<InterfaceHints> subtableHints = customizationUIHints.generateListedSubTableHints(subTableDoc, doc.getString("DefaultFieldState"), allSubTables, sysInfoFields,
					rowLock);

			listedSubTableNames.add(subTableName);
			builder.addSubtable(subTableName).addUnlockedField(subTableName).addHints(subtableHints);
		}

		builder.addModifiableSubtables(customizationUIHints.getPatternModifiableSubtables());

		return allSubTables.entrySet().stream().filter(tableEntry -> !listedSubTableNames.contains(tableEntry.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Locked fields are the top-level ones from determineLockedFields plus every system-info
	 * field, so system-info fields stay locked even when the pattern unlocks all the others.
	 */
	private Collection<String> getLockedFields(final Document doc) {
		// copy so the shared field list is not modified
		final List<String> lockedFieldsList = new ArrayList<>(CustomizationPatternData.determineLockedFields(doc, allFields));
		lockedFieldsList.addAll(znwSysInfoFields);

		return lockedFieldsList;
	}

	/**
	 * Reads UnlockedFields from Fields, substituting an empty document when Fields is missing.
	 */
	private static Collection<String> getUnlockedFields(final Document doc) {
		final Document fields = DataUtils.getDocument(doc, "Fields", new Document());
		return NwDocumentUtils.safeTypeList(fields.getList("UnlockedFields"), String.class);
	}

	/**
	 * True only when nothing in the pattern allows an edit. The top-level DefaultFieldState must
	 * not be Unlocked and Fields must list no UnlockedFields. No listed subtable may be Unlocked,
	 * allow changes, allow line add, move or delete, or list UnlockedFields. For example, a single
	 * subtable with AllowLineAdd true gives false.
	 */
	private static boolean isFullLock(final Document doc) {

		if (StringUtils.equals(doc.getString("DefaultFieldState"), "Unlocked")) {
			return false;
		}

		final Document fields = doc.getDocument("Fields");
		// If unlockedFields is not empty we don't want a full lock.
		if (fields != null) {
			final List<String> unlockedFields = NwDocumentUtils.safeTypeList(fields.getList("UnlockedFields"), String.class);
			if (!unlockedFields.isEmpty()) {
				return false;
			}
		}

		final List<Document> subTables = doc.getDocumentList("SubTables");
		if (subTables != null) {
			for (final Document subTable : subTables) {
				if (StringUtils.equals(subTable.getString("DefaultFieldState"), "Unlocked")) {
					return false;
				}
				if (subTable.getBoolean("AllowChanges", false) || subTable.getBoolean("AllowLineAdd", false) || subTable.getBoolean("AllowLineMove", false)
						|| subTable.getBoolean("AllowLineDelete", false)) {
					return false;
				}
				final Document subTableFields = subTable.getDocument("Fields");
				if (subTableFields != null) {
					final List<String> unlockedFields = NwDocumentUtils.safeTypeList(subTableFields.getList("UnlockedFields"), String.class);
					if (!unlockedFields.isEmpty()) {
						return false;
					}
				}
			}
		}

		return true;
	}

}
