/*
 * Holds one cube definition read from and written to the "Cubes" table: its data sources,
 * dimensions, metrics, filters, workflow and mutation triggers, logic block hooks and output
 * tables. After deserialization, init parses the deprecated start timestamp, orders the metrics
 * and builds two derived maps from the loaded lists: secondary data sources by join key, and
 * restricted fields by table. The trigger checks, field-name builders and index validation all
 * read those lists and maps rather than querying again. shouldLockDuringProcessing computes its
 * answer from the primary data sources on first use and keeps it in two instance flags.
 * validateOutputTableIndices compares the output tables' indexes against the sorted dimension
 * alias list.
 */
package net.sysaza.cubes.model;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.cubes.CubeRuntimeException;
import net.sysaza.cubes.cache.CubeCacheManager;
import net.sysaza.cubes.model.lookups.CubeEventType;
import net.sysaza.cubes.model.lookups.CubeLoaderActionType;
import net.sysaza.cubes.model.lookups.CubeStatus;
import net.sysaza.cubes.utils.StructureUtils;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.metadata.framework.MetadataObject;
import net.sysaza.metadata.objects.NwLoadableTenantCoreAdminObject;
import net.sysaza.metadata.tables.NwGenericTenantCoreObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The table name and unique key given here match TABLE_NAME and NAME_KEY, so a change to one must
 * be made to the other.
 */
@NwDataEnabled(table = "Cubes", uniqueKey = "Cube")
public class Cube extends NwGenericTenantCoreObject implements MetadataObject {

	/**
	 * Computed once when the class loads, from Cube.class itself.
	 */
	public static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(Cube.class);

	public static final String TABLE_NAME = "Cubes";
	/**
	 * Borrows the table type of NwLoadableTenantCoreAdminObject instead of naming one directly.
	 */
	public static final BdmType TABLE_TYPE = NwLoadableTenantCoreAdminObject.TABLE_TYPE;
	public static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(TABLE_NAME, TABLE_TYPE);

	/**
	 * These keys repeat the literal keys in the NwDataField annotations below, so renaming a
	 * stored field means editing both places.
	 */
	public static final String NAME_KEY = "Cube";
	public static final String STATUS_KEY = "CubeStatus";
	public static final String CONTINUOUS_OUTPUT_TABLE_KEY = "CubeContinuousTable";
	public static final String TRANSITIONAL_OUTPUT_TABLE_KEY = "CubeTransitionalTable";
	public static final String PRIMARY_DATA_SOURCES_ST_KEY = "CubePrimaryDataSourcesST";
	public static final String SECONDARY_DATA_SOURCES_ST_KEY = "CubeSecondaryDataSourcesST";
	public static final String WORKFLOW_TRIGGERS_ST_KEY = "CubeWorkflowTriggersST";
	public static final String DIMENSIONS_ST_KEY = "CubeDimensionsST";
	public static final String TIME_DIMENSIONS_ST_KEY = "CubeTimeDimensionsST";
	public static final String DIMENSION_RELATED_FIELDS_ST_KEY = "CubeDimensionRelatedFieldsST";
	public static final String METRICS_ST_KEY = "CubeMetricsST";
	public static final String METRIC_ROUTING_FILTERS_ST_KEY = "CubeRoutingFiltersST";
	public static final String FILTERS_KEY = "CubeFiltersST";
	public static final String MUTATION_TRIGGERS_ST_KEY = "CubeMutationTriggersST";
	public static final String WORKFLOW_CURRENT_TRIGGERS_ST_KEY = "CubeWorkflowCurrentTriggersST";
	public static final String WORKFLOW_CURRENT_LB_HOOKS_ST_KEY = "CubeLogicBlockWorkflowCurrentTriggersST";
	public static final String CALCULATION_FIELDS_ST_KEY = "CubeCalculationFieldsST";
	public static final String DISPLAY_FIELDS_ST_KEY = "CubeDisplayFieldsST";
	public static final String VERSION_KEY = "CubeVersion";
	public static final String NW_ID_KEY = "nwId";
	public static final String CREATED_DATE_KEY = "nwCreatedDate";
	public static final String CUBE_TYPE_KEY = "CubeType";
	/**
	 * Built from this class's NwDataField annotations and passed to the query in recordExists so
	 * the loaded row is typed the same way.
	 */
	public static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(Cube.class);

	@NwDataField(key = "Cube", type = NwDataFieldType.TEXT, required = true)
	private String name;

	@NwDataField(key = "Description", type = NwDataFieldType.TEXT)
	private String description;

	@NwDataField(key = "CubeTransitionalTable", type = NwDataFieldType.TEXT)
	private String transitionalTableName;

	@NwDataField(key = "CubeContinuousTable", type = NwDataFieldType.TEXT, required = true)
	private String continuousTableName;

	@NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT)
	private String systemGroup;

	@NwDataField(key = "ProductModule", type = NwDataFieldType.TEXT)
	private String productModule;

	@NwDataField(key = "CubePrimaryDataSourcesST", type = NwDataFieldType.SUBTABLE)
	private List<CubeDataSource> primaryDataSources;

	@NwDataField(key = "CubeSecondaryDataSourcesST", type = NwDataFieldType.SUBTABLE)
	private List<CubeSecondaryDataSource> secondaryDataSources;

	/**
	 * Has no NwDataField annotation, so it is never stored; initSecondaryDataSourceJoinLookupTable
	 * fills it from secondaryDataSources, keyed by each source's primary join key.
	 */
	private transient Map<String, Set<CubeSecondaryDataSource>> secondaryDataSourcesByPrimaryDataSource = new HashMap<>();

	@NwDataField(key = "CubeFiltersST", type = NwDataFieldType.SUBTABLE)
	private List<CubeFilter> filters;

	@NwDataField(key = "CubeTimeZone", type = NwDataFieldType.TEXT, required = true)
	private String timeZone;

	@NwDataField(key = "CubeDimensionsST", type = NwDataFieldType.SUBTABLE)
	private List<CubeRegularDimension> dimensions;

	@NwDataField(key = "CubeDimensionRelatedFieldsST", type = NwDataFieldType.SUBTABLE)
	private List<CubeDimensionRelatedField> dimensionRelatedFields;

	@NwDataField(key = "CubeWorkflowFromStateDimensionAlias", type = NwDataFieldType.TEXT)
	private String workflowFromStateDimensionAliasField;

	@NwDataField(key = "CubeWorkflowFromStateTypeDimensionAlias", type = NwDataFieldType.TEXT)
	private String workflowFromStateTypeDimensionAliasField;

	@NwDataField(key = "CubeWorkflowToStateDimensionAlias", type = NwDataFieldType.TEXT)
	private String workflowToStateDimensionAliasField;

	@NwDataField(key = "CubeWorkflowToStateTypeDimensionAlias", type = NwDataFieldType.TEXT)
	private String workflowToStateTypeDimensionAliasField;

	@NwDataField(key = "CubeTimeDimensionsST", type = NwDataFieldType.SUBTABLE)
	private List<CubeTimeDimension> timeDimensions;

	/**
	 * Stored with required = true, and defaults to false when unset.
	 */
	@NwDataField(key = "CubeFiscalDimensionIsEnabled", type = NwDataFieldType.TRUEFALSE, required = true)
	private boolean fiscalDimensionEnabled = false;

	@NwDataField(key = "CubeFiscalDimensionDataSource", type = NwDataFieldType.TEXT)
	private String fiscalDimensionDataSource;

	@NwDataField(key = "CubeFiscalDimensionCompanyField", type = NwDataFieldType.TEXT)
	private String fiscalDimensionCompanyField;

	@NwDataField(key = "CubeFiscalDimensionAccountingBookField", type = NwDataFieldType.TEXT)
	private String fiscalDimensionBookField;

	@NwDataField(key = "CubeFiscalDimensionTimestampField", type = NwDataFieldType.TEXT)
	private String fiscalDimensionTimestampField;

	@NwDataField(key = "CubeMetricsST", type = NwDataFieldType.SUBTABLE)
	private List<CubeMetric> metrics;
	
	@NwDataField(key = "CubeRoutingFiltersST", type = NwDataFieldType.SUBTABLE)
	private List<CubeMetricRoutingFilter> metricRoutingFilters;

	@NwDataField(key = "CubeWorkflowTriggersST", type = NwDataFieldType.SUBTABLE)
	private List<CubeWorkflowTransitionTrigger> workflowTransitionTriggers;

	@NwDataField(key = "CubeWorkflowCurrentTriggersST", type = NwDataFieldType.SUBTABLE)
	private List<CubeWorkflowCurrentLoadTrigger> workflowCurrentLoadTriggers;

	@NwDataField(key = "CubeMutationTriggersST", type = NwDataFieldType.SUBTABLE)
	private List<CubeMutationTrigger> mutationTriggers;

	/**
	 * The public getter for this flag always answers false, but shouldLockDuringProcessing reads
	 * the field itself.
	 */
	@NwDataField(key = "CubeSynchronousProcessingIsEnabled", type = NwDataFieldType.TRUEFALSE, required = true)
	private boolean synchronousProcessingEnabled = false;

	/**
	 * Starts as an empty list, so the getter can return it directly without a null guard.
	 */
	@NwDataField(key = "CubeLogicBlockTriggersST", type = NwDataFieldType.SUBTABLE)
	private List<CubeLogicBlockHook> logicBlockHooks = new ArrayList<>();

	@NwDataField(key = "CubeLogicBlockWorkflowCurrentTriggersST", type = NwDataFieldType.SUBTABLE)
	private List<CubeLogicBlockHookBase> workflowCurrentLoadLogicBlockHooks = new ArrayList<>();

	/**
	 * Derived in init from dimensions, time dimensions, metrics, secondary sources and filters; it
	 * is not a stored field.
	 */
	private Map<String, Set<String>> restrictedFieldsByTable = new HashMap<>();

	@NwDataField(key = "CubeForceMultiDetailSafety", type = NwDataFieldType.TRUEFALSE)
	private boolean forceMultiDetailSafety = false;
	/**
	 * Together with autoMultiDetailSafety, holds the one-time result of the probe in
	 * shouldLockDuringProcessing; both stay false until that probe finishes.
	 */
	private boolean autoMultiDetailSafetyDetermined = false;
	private boolean autoMultiDetailSafety = false;

	@NwDataField(key = "CubeVersion", type = NwDataFieldType.TEXT)
	private String version;

	@NwDataField(key = "CubeType", type = NwDataFieldType.TEXT)
	private String type;

	@NwDataField(key = "CubeCalculationFieldsST", type = NwDataFieldType.SUBTABLE)
	private List<CubeCalculationField> calculationFields = new ArrayList<>();

	@NwDataField(key = "CubeDisplayFieldsST", type = NwDataFieldType.SUBTABLE)
	private List<CubeDisplayField> displayFields = new ArrayList<>();

	// Not persisted
	private CubeActivationStatus activationStatus;

	// Deprecated
	@NwDataField(key = "CubeInitStart", type = NwDataFieldType.DATETIME, nullable = true, persist = NwDataField.PersistMode.ALWAYS_PERSIST_NULL)
	private String deprecatedInitStartRaw;
	/**
	 * Parsed form of deprecatedInitStartRaw; init fills it from the raw text and deinit writes it
	 * back.
	 */
	private transient ZonedDateTime deprecatedInitStart;
	/**
	 * Shares STATUS_KEY with the constant above and starts as CubeStatus.NEW when the field is
	 * absent.
	 */
	@NwDataField(key = STATUS_KEY, type = NwDataFieldType.TEXT)
	private CubeStatus deprecatedStatus = CubeStatus.NEW;
	@NwDataField(key = "CubePerformedLoaderAction", type = NwDataFieldType.TEXT)
	private CubeLoaderActionType deprecatedPerformedLoadAction;
	@NwDataField(key = "CubeFinishedLoading", type = NwDataFieldType.TRUEFALSE)
	private boolean deprecatedFinishedLoadingData = true;

	/**
	 * Metrics, dimensions, time dimensions and filters are dereferenced here without null checks,
	 * so a loaded record must carry them; only secondaryDataSources may be null.
	 */
	@NwDataPostDeserialization
	private void init() {
		// Converting here lets the rest of the class read the value as a ZonedDateTime instead of
		// parsing text on every use.
		deprecatedInitStart = NwDateUtils.toZonedDateTime(deprecatedInitStartRaw);

		// Order the metrics by the precedence priority of their aggregation function
		metrics.sort(Comparator.comparingInt(o -> o.getAggregationFunction().getPrecedencePriority()));
	
		// Both lookup tables are built after the metric sort, but neither depends on metric order,
		// because they only collect sets.
		initSecondaryDataSourceJoinLookupTable();

		initRestrictedFieldsLookupTable();
	}

	/**
	 * Copies the parsed timestamp back into the raw field so that a change made to
	 * deprecatedInitStart is what gets written.
	 */
	@NwDataPreSerialization
	private void deinit() {
		deprecatedInitStartRaw = NwDateUtils.toISODateTime(deprecatedInitStart);
	}

	/**
	 * Gathers, per table, every field the cube reads: the source field of each regular and time
	 * dimension, the fields each metric and secondary source declares, and each filter field. For
	 * example, a dimension on table Orders, field Region, plus a filter on Orders, field Status,
	 * yields Orders -> {Region, Status}. Sets collapse repeats.
	 */
	private void initRestrictedFieldsLookupTable() {
		for (CubeRegularDimension dimension : dimensions) {
			String tableName = dimension.getDataSourceTable();
			String fieldName = dimension.getDataSourceField();
			// Creates the table's set on first sight, so the following get never returns null.
			restrictedFieldsByTable.computeIfAbsent(tableName, k -> new HashSet<>());
			Set<String> restrictedFields = restrictedFieldsByTable.get(tableName);
			restrictedFields.add(fieldName);
		}
		for (CubeTimeDimension dimension : timeDimensions) {
			String tableName = dimension.getDataSourceTable();
			String fieldName = dimension.getDataSourceField();
			restrictedFieldsByTable.computeIfAbsent(tableName, k -> new HashSet<>());
			Set<String> restrictedFields = restrictedFieldsByTable.get(tableName);
			restrictedFields.add(fieldName);
		}
		for (CubeMetric metric : metrics) {
			// Metrics already report their own table-to-fields map, which is merged in whole
			// rather than field by field.
			for (Map.Entry<String, Set<String>> entry : metric.getRestrictedFieldsByTable().entrySet()) {
				String tableName = entry.getKey();
				Set<String> fieldNames = entry.getValue();
				restrictedFieldsByTable.computeIfAbsent(tableName, k -> new HashSet<>());
				Set<String> restrictedFields = restrictedFieldsByTable.get(tableName);
				restrictedFields.addAll(fieldNames);
			}
		}
		// This list alone may be absent in a loaded record, so it is skipped when null.
		if (secondaryDataSources != null) {
			for (CubeSecondaryDataSource dataSource : secondaryDataSources) {
				for (Map.Entry<String, Set<String>> entry : dataSource.getRestrictedFieldsByTable().entrySet()) {
					String tableName = entry.getKey();
					Set<String> fieldNames = entry.getValue();
					restrictedFieldsByTable.computeIfAbsent(tableName, k -> new HashSet<>());
					Set<String> restrictedFields = restrictedFieldsByTable.get(tableName);
					restrictedFields.addAll(fieldNames);
				}
			}
		}
		// Uses getField for filters, where the dimensions above use getDataSourceField.
		for (CubeFilter filter : filters) {
			String tableName = filter.getDataSourceTable();
			String fieldName = filter.getField();
			restrictedFieldsByTable.computeIfAbsent(tableName, k -> new HashSet<>());
			Set<String> restrictedFields = restrictedFieldsByTable.get(tableName);
			restrictedFields.add(fieldName);
		}
	}

	/**
	 * Groups secondary sources by the primary join key they name; several sources naming the same
	 * key share one set.
	 */
	private void initSecondaryDataSourceJoinLookupTable() {
		// With no secondary sources the map stays empty, and lookups in
		// getSecondaryDataSourcesForPrimaryDataSource find nothing.
		if (secondaryDataSources == null) {
			return;
		}

		for (CubeSecondaryDataSource secondaryDataSource : secondaryDataSources) {
			if (!secondaryDataSourcesByPrimaryDataSource.containsKey(secondaryDataSource.getPrimaryJoinKey())) {
				secondaryDataSourcesByPrimaryDataSource.put(secondaryDataSource.getPrimaryJoinKey(), new HashSet<>());
			}

			secondaryDataSourcesByPrimaryDataSource.get(secondaryDataSource.getPrimaryJoinKey()).add(secondaryDataSource);
		}
	}

	/**
	 * Goes through CubeCacheManager rather than querying the Cubes table directly.
	 */
	public static Cube loadViaName(@NonNull NwContext nwContext, @NonNull String name) throws NwException {
		return CubeCacheManager.getCube(nwContext, name);
	}

	public String getName() {
		return name;
	}

	@Override
	public @NonNull String getLiteralNameField() {
		return NAME_KEY;
	}

	@Override
	public @NonNull String getTableName() {
		return TABLE_NAME;
	}

	public void setName(@NonNull String name) {
		this.name = name;
	}

	public List<CubeWorkflowTransitionTrigger> getWorkflowTransitionTriggers() {
		return workflowTransitionTriggers;
	}

	public List<CubeWorkflowCurrentLoadTrigger> getWorkflowCurrentLoadTriggers() {
		return workflowCurrentLoadTriggers;
	}

	public List<CubeMutationTrigger> getMutationTriggers() {
		return mutationTriggers;
	}

	public CubeActivationStatus getActivationStatus() {
		return activationStatus;
	}

	public void setActivationStatus(CubeActivationStatus activationStatus) {
		this.activationStatus = activationStatus;
	}

	/**
	 * Parses the stored text on each call; ZoneId.of throws for an unknown zone ID and for null.
	 */
	public ZoneId getTimeZone() {
		return ZoneId.of(timeZone);
	}

	public String getContinuousTableName() {
		return continuousTableName;
	}

	public String getTransitionalTableName() {
		return transitionalTableName;
	}

	/**
	 * Read-only view over the live list, so callers see later changes but cannot add or remove
	 * entries; unlike the secondary getter, it has no guard for a null list.
	 */
	public List<CubeDataSource> getPrimaryDataSources() {
		return Collections.unmodifiableList(primaryDataSources);
	}

	public List<CubeSecondaryDataSource> getSecondaryDataSources() {
		// Returns an empty list when no secondary sources were stored, so callers need no null
		// check.
		return secondaryDataSources == null ? Collections.emptyList() : Collections.unmodifiableList(secondaryDataSources);
	}

	public List<CubeFilter> getFilters() {
		return filters;
	}

	/**
	 * Get all Secondary Data Sources that are directly or indirectly joined by the
	 * given Primary Data Source
	 * 
	 * @param primaryDataSourceTableName The name of the Primary Data Source
	 * @return All Secondary Data Sources that are directly or indirectly joined by
	 *         the given Primary Data Source
	 */
	public @NonNull Set<CubeSecondaryDataSource> getSecondaryDataSourcesForPrimaryDataSource(@NonNull String primaryDataSourceTableName) {
		// Expands the direct matches step by step. If B's join key is A and C's join key is B, a
		// call for A finds {B} directly, then the recursive call on B's table adds C, giving {B,
		// C}.
		NwDebugUtils.requireNonEmpty(primaryDataSourceTableName, "The name of a Primary Data Source must be provided.");

		Set<CubeSecondaryDataSource> foundSecondaryDataSources = new HashSet<>();

		// Direct matches are sources whose primary join key equals the given name.
		if (secondaryDataSourcesByPrimaryDataSource.containsKey(primaryDataSourceTableName)) {
			foundSecondaryDataSources.addAll(secondaryDataSourcesByPrimaryDataSource.get(primaryDataSourceTableName));
		}

		// Deeper searches for Secondary Data Sources are needed
		Set<CubeSecondaryDataSource> newlyFoundSecondaryDataSources = new HashSet<>();
		// New finds go into a separate set because adding to foundSecondaryDataSources while
		// iterating over it would throw ConcurrentModificationException.
		for (CubeSecondaryDataSource foundSecondaryDataSource : foundSecondaryDataSources) {
			// Each found source's table is treated as a primary name in turn, which is how
			// indirectly joined sources are reached.
			newlyFoundSecondaryDataSources.addAll(getSecondaryDataSourcesForPrimaryDataSource(foundSecondaryDataSource.getTable()));
		}
		foundSecondaryDataSources.addAll(newlyFoundSecondaryDataSources);

		// A fresh set is built on every call, so the result reflects the current map.
		return Collections.unmodifiableSet(foundSecondaryDataSources);
	}

	public List<CubeRegularDimension> getDimensions() {
		return Collections.unmodifiableList(dimensions);
	}

	public List<CubeDimensionRelatedField> getDimensionRelatedFields() {
		// Like the secondary getter, this returns an empty list when nothing was stored.
		return dimensionRelatedFields == null ? Collections.emptyList() : Collections.unmodifiableList(dimensionRelatedFields);
	}

	public String getWorkflowFromStateDimensionAliasField() {
		return workflowFromStateDimensionAliasField;
	}

	public String getWorkflowFromStateTypeDimensionAliasField() {
		return workflowFromStateTypeDimensionAliasField;
	}

	public String getWorkflowToStateDimensionAliasField() {
		return workflowToStateDimensionAliasField;
	}

	public String getWorkflowToStateTypeDimensionAliasField() {
		return workflowToStateTypeDimensionAliasField;
	}

	public List<CubeTimeDimension> getTimeDimensions() {
		return Collections.unmodifiableList(timeDimensions);
	}

	public boolean isFiscalDimensionEnabled() {
		return fiscalDimensionEnabled;
	}

	public String getFiscalDimensionDataSource() {
		return fiscalDimensionDataSource;
	}

	public String getFiscalDimensionCompanyField() {
		return fiscalDimensionCompanyField;
	}

	public String getFiscalDimensionBookField() {
		return fiscalDimensionBookField;
	}

	public String getFiscalDimensionTimestampField() {
		return fiscalDimensionTimestampField;
	}

	public String getDescription() {
		return description;
	}

	public String getSystemGroup() {
		return systemGroup;
	}

	public String getProductModule() {
		return productModule;
	}

	public List<CubeMetric> getMetrics() {
		return Collections.unmodifiableList(metrics);
	}

	public List<CubeMetricRoutingFilter> getMetricRoutingFilters() {
		// Returns an empty list when no routing filters were stored.
		return metricRoutingFilters == null ? Collections.emptyList() : Collections.unmodifiableList(metricRoutingFilters);
	}
	
	/**
	 * Always answers false whatever the stored field holds.
	 */
	@Deprecated(since = "2021.2", forRemoval = true)
	public boolean isSynchronousProcessingEnabled() {
		return false;
	}

	@Deprecated(since = "2021.2", forRemoval = true)
	public void setIsSynchronousProcessingEnabled(boolean isSynchronousProcessingEnabled) {
		// Still writes the field, which shouldLockDuringProcessing reads when deciding whether to
		// probe.
		synchronousProcessingEnabled = isSynchronousProcessingEnabled;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public CubeType getType() {
		// Converts the stored lookup key on each call; an unset type stays null instead of being
		// converted.
		return type == null ? null : CubeType.fromLookupKey(type);
	}

	public void setType(String type) {
		this.type = type;
	}

	public @NonNull List<CubeLogicBlockHook> getLogicBlockHooks() {
		return logicBlockHooks;
	}
	
	public @NonNull List<CubeLogicBlockHookBase> getWorkflowCurrentLoadLogicBlockHooks() {
		return workflowCurrentLoadLogicBlockHooks;
	}

	public @NonNull List<CubeCalculationField> getCalculationFields() {
		return calculationFields;
	}

	public @NonNull List<CubeDisplayField> getDisplayFields() {
		return displayFields;
	}

	/**
	 * Looks up the map built in init; a table the cube never reads gives an empty set, not null.
	 */
	public @NonNull Set<String> getRestrictedFieldsByTable(@NonNull String tableName) {
		NwDebugUtils.requireNonEmpty(tableName, "A Table name must be provided.");

		if (!restrictedFieldsByTable.containsKey(tableName)) {
			return Collections.emptySet();
		}

		return Collections.unmodifiableSet(restrictedFieldsByTable.get(tableName));
	}
	
	/**
	 * Collects the alias of each regular dimension, the four workflow state alias fields and seven
	 * extracted-part aliases per time dimension. The set collapses repeats, and the workflow alias
	 * fields are added even when they are unset.
	 */
	private @NonNull Set<String> generateDimensionAliasFieldKeys() {
		Set<String> keys = new HashSet<>();
		
		dimensions.forEach(d -> keys.add(d.getAliasField()));
		keys.add(workflowFromStateDimensionAliasField);
		keys.add(workflowFromStateTypeDimensionAliasField);
		keys.add(workflowToStateDimensionAliasField);
		keys.add(workflowToStateTypeDimensionAliasField);
		timeDimensions.forEach(d -> {
			keys.add(d.getExtractedYearAliasField());
			keys.add(d.getExtractedYearWeekAliasField());
			keys.add(d.getExtractedQuarterAliasField());
			keys.add(d.getExtractedMonthAliasField());
			keys.add(d.getExtractedYearDayAliasField());
			keys.add(d.getExtractedMonthDayAliasField());
			keys.add(d.getExtractedWeekDayAliasField());
		});
		
		return Collections.unmodifiableSet(keys);
	}
	
	public @NonNull List<String> getSortedDimensionAliasFields() {
		// Ordering comes from StructureUtils.buildSortedStringList; validateOutputTableIndices
		// relies on this exact order when it compares index lists.
		List<String> sortedKeys = StructureUtils.buildSortedStringList(generateDimensionAliasFieldKeys());
		return Collections.unmodifiableList(sortedKeys);
	}
	
	private @NonNull Set<String> generateMetricAliasFieldKeys() {
		Set<String> keys = new HashSet<>();
		
		// One alias per metric; metrics sharing an alias count once.
		metrics.forEach(m -> keys.add(m.getAliasField()));
		
		return Collections.unmodifiableSet(keys);
	}
	
	public @NonNull List<String> getSortedMetricAliasFields()  {
		List<String> sortedKeys = StructureUtils.buildSortedStringList(generateMetricAliasFieldKeys());
		return Collections.unmodifiableList(sortedKeys);
	}
	
	/**
	 * Unlike the two sorted alias getters, this keeps list order and any repeats, and returns a
	 * new list.
	 */
	public @NonNull List<String> getCalculationFieldAliasFields()  {
		if (CollectionUtils.isNotEmpty(calculationFields)) {
			return calculationFields.stream().map(CubeCalculationField::getCalculationFieldName).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}
	
	public @NonNull List<String> getDisplayFieldAliasFields()  {
		if (CollectionUtils.isNotEmpty(displayFields)) {
			return displayFields.stream().map(CubeDisplayField::getDisplayFieldName).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * True when some ADD trigger on the table ends in the given state and state type; the
	 * trigger's from state is not checked.
	 */
	public boolean hasRecordsInState(@NonNull String tableName, @NonNull String state, @NonNull String stateType) {
		NwDebugUtils.requireNonEmpty(tableName, "The Table (Data Source) to search for a controlling Workflow Trigger for must be specified.");
		Objects.requireNonNull(state, "State cannot be null.");
		Objects.requireNonNull(stateType, "State Type cannot be null.");

		for (CubeWorkflowTransitionTrigger trigger : workflowTransitionTriggers) {

			// equals is called on the arguments, which were checked above, so a trigger with a
			// null field simply fails to match.
			boolean tableNameMatch = tableName.equals(trigger.getDataSource());
			boolean typeMatch = trigger.getType() == CubeEventType.ADD;
			boolean toStateMatch = state.equals(trigger.getToState());
			boolean toStateTypeMatch = stateType.equals(trigger.getToStateType());

			if (tableNameMatch && typeMatch && toStateMatch && toStateTypeMatch) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Requires all five values to match one trigger, and unlike hasRecordsInState it does not
	 * check the event type.
	 */
	public boolean specifiesTriggerFor(@NonNull String tableName, @NonNull String fromState, @NonNull String fromStateType, @NonNull String toState,
			@NonNull String toStateType) {

		NwDebugUtils.requireNonEmpty(tableName, "The Table (Data Source) to search for a controlling Workflow Trigger for must be specified.");
		Objects.requireNonNull(fromState, "From State cannot be null.");
		Objects.requireNonNull(fromStateType, "From State Type cannot be null.");
		Objects.requireNonNull(toState, "To State cannot be null.");
		Objects.requireNonNull(toStateType, "To State Type cannot be null.");

		for (CubeWorkflowTransitionTrigger trigger : workflowTransitionTriggers) {

			boolean tableNameMatch = tableName.equals(trigger.getDataSource());
			boolean fromStateMatch = fromState.equals(trigger.getFromState());
			boolean fromStateTypeMatch = fromStateType.equals(trigger.getFromStateType());
			boolean toStateMatch = toState.equals(trigger.getToState());
			boolean toStateTypeMatch = toStateType.equals(trigger.getToStateType());

			if (tableNameMatch && fromStateMatch && fromStateTypeMatch && toStateMatch && toStateTypeMatch) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True as soon as any mutation trigger names the table.
	 */
	public boolean specifiesMutationTriggerFor(@NonNull String tableName) {
		NwDebugUtils.requireNonEmpty(tableName, "The Table (Data Source) to search for a controlling Mutation Trigger for must be specified.");

		for (CubeMutationTrigger trigger : mutationTriggers) {

			boolean tableNameMatch = tableName.equals(trigger.getDataSource());

			if (tableNameMatch) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A forced flag wins. Otherwise, when synchronous processing is off, the stored result is
	 * returned without probing, and that result is false unless a probe ran earlier.
	 */
	public boolean shouldLockDuringProcessing(@NonNull NwContext nwCtx) {
		if (forceMultiDetailSafety) {
			return true;
		}

		// With synchronous processing, multi-detail safety is determined once: it is enabled
		// if any Primary Data Source has a Workflow-enabled associated header/detail table.
		if (!synchronousProcessingEnabled || autoMultiDetailSafetyDetermined) {
			return autoMultiDetailSafety;
		}

		// Stops at the first primary source whose table reports workflow on an associated
		// header/detail table, and records true.
		for (CubeDataSource ds : primaryDataSources) {
			try {
				BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, ds.getTable());

				if (bdm.isWorkflowEnabledOnAssociatedHeaderDetailTable(nwCtx)) {
					autoMultiDetailSafety = true;
					break;
				}
			} catch (NwException e) {
				// The determined flag is not set on this path, so a later call probes again from
				// the first source.
				throw new CubeRuntimeException(e, CubeRuntimeException.ErrorCode.MULTI_DETAIL_SAFETY_FAILED, getName(), ds.getTable());
			}
		}

		// Marked as determined even when nothing matched, so a false result is also kept and the
		// tables are not probed again.
		autoMultiDetailSafetyDetermined = true;
		return autoMultiDetailSafety;
	}

	public void validateOutputTableIndices(NwContext nwCtx) throws NwException {
		// Indices on the Transitional Table are optional
		List<String> expectedIndex = getSortedDimensionAliasFields();
		
		// The continuous table's primary index must equal the expected list exactly, same names in
		// the same order.
		BdmProcessor continuousBdm = BdmProcessor.createBdmProcessor(nwCtx, getContinuousTableName());
		List<String> continuousIndex = continuousBdm.getPrimaryIndexList();
		if (!continuousIndex.equals(expectedIndex)) {
			throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.MISSING_CONTINUOUS_INDEX, getContinuousTableName(), getName(), Arrays.toString(expectedIndex.toArray()));
		}
		// Every alias must appear in the unique index map, and all of them must map to one shared
		// value. For example, Region -> U1 and Year -> U1 gives one distinct value and passes,
		// while Year -> U2 gives two and throws. With no aliases the count is zero, which also
		// throws.
		if (expectedIndex.stream().anyMatch(dimension -> !continuousBdm.getUniqueIndixes().containsKey(dimension))
				|| expectedIndex.stream().map(dimension -> continuousBdm.getUniqueIndixes().getString(dimension, "")).distinct().count() != 1) {
			throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.MISSING_UNIQUE_CONTINUOUS_INDEX, getContinuousTableName(), getName(), Arrays.toString(expectedIndex.toArray()));
		}

		// The transitional table is checked only when one is named, and only its primary index is
		// compared.
		if (StringUtils.isNotEmpty(getTransitionalTableName())) {
			BdmProcessor transitionalBdm = BdmProcessor.createBdmProcessor(nwCtx, getTransitionalTableName());
			List<String> transitionalIndex = transitionalBdm.getPrimaryIndexList();
			if (!transitionalIndex.equals(expectedIndex)) {
				throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.MISSING_TRANSITIONAL_INDEX, getTransitionalTableName(), getName(), Arrays.toString(expectedIndex.toArray()));
			}
		}
	}

	/**
	 * Looks up this cube's nwId in the Cubes table within the context's lifecycle;
	 * try-with-resources closes the query even when loading throws.
	 */
	public boolean recordExists(NwContext nwCtx) throws NwException {
		try (MetadataQuery query = new MetadataQuery()) {
			query.loadSingleData(
					nwCtx, 
					nwCtx.getLifecycle(), 
					TABLE_NAME, 
					NW_ID_KEY, 
					getNwId(), 
					BdmType.TENANTCOREADMIN, 
					FIELD_TYPE_MAP
			);
			// Any returned row counts as existing.
			return query.hasNext();
		}
	}
	
	/**
	 * Union of the dimension aliases, the enabled dimension-related fields, the metric aliases and
	 * the display field names, as a read-only set.
	 */
	public @NonNull Set<String> getRelevantQueryFields() {
		Set<String> fieldNames = new HashSet<>(generateDimensionAliasFieldKeys());
		fieldNames.addAll(getDimensionRelatedFieldNames());
		fieldNames.addAll(generateMetricAliasFieldKeys());
		fieldNames.addAll(getDisplayFieldAliasFields());
		return Collections.unmodifiableSet(fieldNames);
	}
	
	/**
	 * Only related fields whose enabled flag is set are included.
	 */
	public @NonNull Set<String> getDimensionRelatedFieldNames() {
		Set<String> fieldNames = new HashSet<>();
		if (CollectionUtils.isNotEmpty(getDimensionRelatedFields())) {
			for (CubeDimensionRelatedField dimensionRelatedField: getDimensionRelatedFields()) {
				if (dimensionRelatedField.isDimensionRelatedFieldEnabled()) {
					fieldNames.add(dimensionRelatedField.getDimensionRelatedFieldName());
				}
			}
		}
		return Collections.unmodifiableSet(fieldNames);
	}

	/**
	 * Covers the derived lookup maps and the lazily set safety flags as well as stored fields, so
	 * the value can change once shouldLockDuringProcessing has probed.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(name, description, transitionalTableName, continuousTableName, systemGroup, primaryDataSources, secondaryDataSources,
				secondaryDataSourcesByPrimaryDataSource, filters, timeZone, dimensions, workflowFromStateDimensionAliasField, workflowFromStateTypeDimensionAliasField,
				workflowToStateDimensionAliasField, workflowToStateTypeDimensionAliasField, timeDimensions, fiscalDimensionEnabled,
				fiscalDimensionDataSource, fiscalDimensionCompanyField, fiscalDimensionBookField, fiscalDimensionTimestampField, metrics, metricRoutingFilters,
				workflowTransitionTriggers, mutationTriggers, synchronousProcessingEnabled, logicBlockHooks, restrictedFieldsByTable, forceMultiDetailSafety,
				autoMultiDetailSafetyDetermined, autoMultiDetailSafety, activationStatus, workflowCurrentLoadLogicBlockHooks, workflowCurrentLoadTriggers,
				version, dimensionRelatedFields);
	}

	/**
	 * Compares the derived lookup maps and the safety flags along with the stored fields, so two
	 * cubes loaded from the same row can differ after only one of them has probed.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Cube that = (Cube) o;

		return Objects.equals(autoMultiDetailSafety, that.autoMultiDetailSafety)
				&& Objects.equals(autoMultiDetailSafetyDetermined, that.autoMultiDetailSafetyDetermined)
				&& Objects.equals(continuousTableName, that.continuousTableName)
				&& Objects.equals(description, that.description)
				&& Objects.equals(productModule, that.productModule)
				&& Objects.equals(dimensions, that.dimensions)
				&& Objects.equals(dimensionRelatedFields, that.dimensionRelatedFields)
				&& Objects.equals(filters, that.filters)
				&& Objects.equals(fiscalDimensionBookField, that.fiscalDimensionBookField)
				&& Objects.equals(fiscalDimensionCompanyField, that.fiscalDimensionCompanyField)
				&& Objects.equals(fiscalDimensionDataSource, that.fiscalDimensionDataSource)
				&& Objects.equals(fiscalDimensionEnabled, that.fiscalDimensionEnabled)
				&& Objects.equals(fiscalDimensionTimestampField, that.fiscalDimensionTimestampField)
				&& Objects.equals(forceMultiDetailSafety, that.forceMultiDetailSafety)
				&& Objects.equals(logicBlockHooks, that.logicBlockHooks)
				&& Objects.equals(metricRoutingFilters, that.metricRoutingFilters)
				&& Objects.equals(metrics, that.metrics)
				&& Objects.equals(mutationTriggers, that.mutationTriggers)
				&& Objects.equals(name, that.name)
				&& Objects.equals(primaryDataSources, that.primaryDataSources)
				&& Objects.equals(restrictedFieldsByTable, that.restrictedFieldsByTable)
				&& Objects.equals(secondaryDataSources, that.secondaryDataSources)
				&& Objects.equals(secondaryDataSourcesByPrimaryDataSource, that.secondaryDataSourcesByPrimaryDataSource)
				&& Objects.equals(synchronousProcessingEnabled, that.synchronousProcessingEnabled)
				&& Objects.equals(systemGroup, that.systemGroup)
				&& Objects.equals(timeDimensions, that.timeDimensions)
				&& Objects.equals(timeZone, that.timeZone)
				&& Objects.equals(transitionalTableName, that.transitionalTableName)
				&& Objects.equals(version, that.version)
				&& Objects.equals(workflowFromStateDimensionAliasField, that.workflowFromStateDimensionAliasField)
				&& Objects.equals(workflowFromStateTypeDimensionAliasField, that.workflowFromStateTypeDimensionAliasField)
				&& Objects.equals(workflowToStateDimensionAliasField, that.workflowToStateDimensionAliasField)
				&& Objects.equals(workflowToStateTypeDimensionAliasField, that.workflowToStateTypeDimensionAliasField)
				&& Objects.equals(workflowCurrentLoadLogicBlockHooks, that.workflowCurrentLoadLogicBlockHooks)
				&& Objects.equals(workflowCurrentLoadTriggers, that.workflowCurrentLoadTriggers)
				&& Objects.equals(workflowTransitionTriggers, that.workflowTransitionTriggers);
	}
}
