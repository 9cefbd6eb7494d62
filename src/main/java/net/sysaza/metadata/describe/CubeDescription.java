/*
 * Builds a describable view of a cube. `getDescriptionForType` loads the cube by name and opens a
 * `BdmProcessor` on its continuous table. It then resolves each configured alias field through
 * that processor into a dimension or field description, with short and long labels taken from a
 * synonym cache. Dimensions are gathered into separate normal, time and workflow lists and then
 * appended to `allCubeDimensions`. Metrics and display fields are appended to
 * `allNonDimensionalDataFields`. The serialization hooks clear the split dimension lists before
 * writing and append any split lists present after reading.
 */
package net.sysaza.metadata.describe;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeDimensionRelatedField;
import net.sysaza.cubes.model.CubeTimeDimension;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.globalization.DataItemTranslation;
import net.sysaza.metadata.MetadataDescribeType;
import net.sysaza.metadata.describe.cube.CubeDimensionDescription;
import net.sysaza.metadata.describe.cube.CubeDimensionRelatedFieldDescription;
import net.sysaza.metadata.describe.cube.CubeFieldDescription;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@Schema(implementation = CubeDescription.class, description = "Description of a Networld table - has name, type, and list of fields. " +
		"NOTE: if this description"
		+ "contains a TrueFalse (boolean) field, that field will ONLY appear if its value is true")
public class CubeDescription extends MetadataDescription {

	@NwDataField(key = "Name", required = true)
	private String cubeName;

	@NwDataField(key = "Description", nullable = true)
	private String description;

	@NwDataField(key = "Family", required = true)
	private String family;

	@NwDataField(key = "Module", required = true)
	private String module;

	/**
	 * Normal, then time, then workflow dimensions, appended by `syncAllCubeDimensions`; the field
	 * is final and initialised, so the getter never returns null.
	 */
	@NwDataField(key = "AllDimensions", required = true)
	private final @NonNull List<CubeDimensionDescription> allCubeDimensions = new ArrayList<>();

	/**
	 * Like the other split lists, this stays null when the cube has none of its kind and is nulled
	 * again by `preSerialization`.
	 */
	@NwDataField(key = "Dimensions", nullable = true)
	private List<CubeDimensionDescription> normalDimensions;

	@NwDataField(key = "TimeDimensions", nullable = true)
	private List<CubeDimensionDescription> timeDimensions;

	@NwDataField(key = "WorkflowDimensions", nullable = true)
	private List<CubeDimensionDescription> workflowDimensions;

	@NwDataField(key = "Metrics", nullable = true)
	private List<CubeFieldDescription> metrics;

	@NwDataField(key = "DimensionRelatedFields", nullable = true)
	private List<CubeDimensionRelatedFieldDescription> dimensionRelatedFields;

	@NwDataField(key = "DisplayFields", nullable = true)
	private List<CubeFieldDescription> displayFields;

	@NwDataField(key = "CalculationFields", nullable = true)
	private List<CubeFieldDescription> calculationFields;

	/**
	 * Holds metrics followed by display fields; calculation fields and dimension-related fields
	 * are not added here.
	 */
	@NwDataField(key = "AllNonDimensionalDataFields", nullable = true)
	private final @NonNull List<CubeFieldDescription> allNonDimensionalDataFields = new ArrayList<>();

	/**
	 * Processor for the cube's continuous table, set only by `getDescriptionForType`; the add
	 * helpers dereference it, so instances made by the public constructor cannot use them.
	 */
	private BdmProcessor bdm;
	private NwContext nwCtx;
	/**
	 * Stays null for the public constructor; `getTranslatedSynonym` needs the context constructor
	 * to have created it.
	 */
	private TableDescribeSynCache synCache = null;

	public CubeDescription() {
		metadataDescribeType = MetadataDescribeType.CUBE;
	}

	/**
	 * Used only by the factory; binds the synonym cache to the same context that later supplies
	 * the application for cache keys.
	 */
	private CubeDescription(NwContext nwCtx) {
		this.nwCtx = nwCtx;
		this.synCache = new TableDescribeSynCache(nwCtx);
		metadataDescribeType = MetadataDescribeType.CUBE;
	}

	/**
	 * Appends whatever split dimension lists were read onto the merged list, without clearing it
	 * first.
	 */
	@NwDataPostDeserialization
	private void postDeserialization() {
		metadataDescribeType = MetadataDescribeType.CUBE;
		syncAllCubeDimensions();
	}

	/**
	 * Leaves only `AllDimensions` to carry the dimensions in the written output; after this call
	 * the split lists on this instance are gone.
	 */
	@NwDataPreSerialization
	private void preSerialization() {
		normalDimensions = null;
		timeDimensions = null;
		workflowDimensions = null;
	}


	/**
	 * Any `NwException` from loading is wrapped as `DESCRIBE_ERROR_UNKNOWN_ERROR`, while the
	 * runtime exceptions thrown by the add helpers propagate unchanged.
	 */
	static CubeDescription getDescriptionForType(@NonNull NwContext nwCtx, @NonNull String metadataUniqueKey) {
		try {
			Cube cube = Cube.loadViaName(nwCtx, metadataUniqueKey);
			CubeDescription desc = new CubeDescription(nwCtx);
			desc.bdm = BdmProcessor.createBdmProcessor(nwCtx, cube.getContinuousTableName());
			desc.cubeName = cube.getName();
			desc.description = cube.getDescription();
			desc.family = cube.getSystemGroup();
			desc.module = cube.getProductModule();
			// Must run before any add helper, because each helper reads labels from the cache for
			// the cube table's family and module.
			desc.synCache.populateFromTableIfNotCached(desc.bdm);
			if (CollectionUtils.isEmpty(cube.getDimensions()) == false) {
				desc.normalDimensions = new ArrayList<>();
				cube.getDimensions().forEach(
						cubeRegularDimension -> desc.addDimIfNotEmpty(desc.normalDimensions,
								cubeRegularDimension.getAliasField()));
			}
			// Collects up to four workflow alias fields with nulls dropped; empty strings survive
			// here but are skipped by `addDimIfNotEmpty`.
			List<String> workflowDimensions = Stream
					.of(cube.getWorkflowFromStateDimensionAliasField(),
							cube.getWorkflowFromStateTypeDimensionAliasField(),
							cube.getWorkflowToStateDimensionAliasField(),
							cube.getWorkflowToStateTypeDimensionAliasField()
							).filter(Objects::nonNull)
					.collect(Collectors.toList());
			// The list is allocated only when at least one alias exists, so it stays null
			// otherwise, and the loop below never touches a null list.
			if (CollectionUtils.isEmpty(workflowDimensions) == false) {
				desc.workflowDimensions = new ArrayList<>();
			}
			for (String workflowDimension : workflowDimensions) {
				desc.addDimIfNotEmpty(desc.workflowDimensions, workflowDimension);
			}

			if (CollectionUtils.isEmpty(cube.getTimeDimensions()) == false) {
				desc.timeDimensions = new ArrayList<>();
				// Each time dimension contributes up to seven entries in a fixed order: year,
				// year-week, quarter, month, year-day, month-day and week-day. For example, a
				// dimension with only the year and month aliases set yields two entries.
				for (CubeTimeDimension timeDimension : cube.getTimeDimensions()) {
					desc.addDimIfNotEmpty(desc.timeDimensions, timeDimension.getExtractedYearAliasField());
					desc.addDimIfNotEmpty(desc.timeDimensions, timeDimension.getExtractedYearWeekAliasField());
					desc.addDimIfNotEmpty(desc.timeDimensions, timeDimension.getExtractedQuarterAliasField());
					desc.addDimIfNotEmpty(desc.timeDimensions, timeDimension.getExtractedMonthAliasField());
					desc.addDimIfNotEmpty(desc.timeDimensions, timeDimension.getExtractedYearDayAliasField());
					desc.addDimIfNotEmpty(desc.timeDimensions, timeDimension.getExtractedMonthDayAliasField());
					desc.addDimIfNotEmpty(desc.timeDimensions, timeDimension.getExtractedWeekDayAliasField());
				}
			}
			if (CollectionUtils.isEmpty(cube.getMetrics()) == false) {
				desc.metrics = new ArrayList<>();
				cube.getMetrics().forEach(cubeMetric -> desc.addMetricIfNotEmpty(desc.metrics, cubeMetric.getAliasField()));
			}
			if (CollectionUtils.isEmpty(cube.getDimensionRelatedFields()) == false) {
				desc.dimensionRelatedFields = new ArrayList<>();
				for (CubeDimensionRelatedField dimensionRelatedField : cube.getDimensionRelatedFields()) {
					desc.addDimensionRelatedFieldIfEnabled(desc.dimensionRelatedFields, dimensionRelatedField);
				}
			}
			// The guard tests the calculation field list, but the entries added come from the
			// alias field list.
			if (CollectionUtils.isEmpty(cube.getCalculationFields()) == false) {
				desc.calculationFields = new ArrayList<>();
				cube.getCalculationFieldAliasFields().forEach(f -> desc.addBasicField(desc.calculationFields, f));
			}
			if (CollectionUtils.isEmpty(cube.getDisplayFields()) == false) {
				desc.displayFields = new ArrayList<>();
				cube.getDisplayFieldAliasFields().forEach(f -> desc.addBasicField(desc.displayFields, f));
			}
			// Merging happens only after every split list is built, so the merged lists follow the
			// build order.
			desc.syncAllCubeDimensions();
			desc.syncAllNonDimensionalDataFields();
			return desc;
		} catch (NwException ex) {
			throw new NwMetadataRuntimeException(ex,
					NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_UNKNOWN_ERROR);
		}
	}

	/**
	 * Returns null for a null or empty alias, meaning skip it. A non-empty alias that is not a
	 * data item of the cube table throws `DESCRIBE_ERROR_OBJECT_MISSING` with the context
	 * lifecycle.
	 */
	private DataDictBuilder validateAndGetDdb(@Nullable String field) {
		if (StringUtils.isEmpty(field)) {
			return null;
		}
		DataDictBuilder ddb = bdm.getDataItem(field);
		if (ddb == null) {
			throw new NwMetadataRuntimeException(
					NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_OBJECT_MISSING, field, "DataItem",
					nwCtx.getLifecycle());
		}
		return ddb;
	}

	private void addDimIfNotEmpty(@NonNull List<CubeDimensionDescription> dims,
			@Nullable String aliasField) {
		DataDictBuilder ddb = validateAndGetDdb(aliasField);
		if (ddb == null) {
			return;
		}
		// Labels use the cube table's family and module, which `populateFromTableIfNotCached`
		// loaded in the factory.
		DataItemTranslation translatedSynonym = getTranslatedSynonym(ddb.getName(),
				bdm.getFamily(), bdm.getModule());
		dims.add(new CubeDimensionDescription(ddb.getName(),
				DataItemType.getEnum(ddb.getType()),
				translatedSynonym.getShortLabelTranslation(),
				translatedSynonym.getLongLabelTranslation(), ddb.getLookup(),
				Boolean.valueOf(ddb.getMultipleLookup())));
	}

	private void addMetricIfNotEmpty(@NonNull List<CubeFieldDescription> metrics,
			@Nullable String aliasField) {
		DataDictBuilder ddb = validateAndGetDdb(aliasField);
		if (ddb == null) {
			return;
		}
		DataItemTranslation translatedSynonym = getTranslatedSynonym(ddb.getName(),
				bdm.getFamily(), bdm.getModule());
		metrics.add(new CubeFieldDescription(ddb.getName(), DataItemType.getEnum(ddb.getType()),
						translatedSynonym.getShortLabelTranslation(),
						translatedSynonym.getLongLabelTranslation(), ddb.getLookup(),
						Boolean.valueOf(ddb.getMultipleLookup())));
	}

	/**
	 * Skips fields whose enabled flag is false or null. The name is split at its first underscore:
	 * the part before is the parent field and the part after is the data item in the related
	 * table. For example, "Customer_Region" gives parent "Customer" and item "Region". A name
	 * without an underscore gives the whole name as the item, and then `substring(0, -1)` throws
	 * `StringIndexOutOfBoundsException`.
	 */
	private void addDimensionRelatedFieldIfEnabled(
			@NonNull List<CubeDimensionRelatedFieldDescription> dimensionRelatedFields,
			CubeDimensionRelatedField dimensionRelatedField) {
		if (Boolean.TRUE.equals(dimensionRelatedField.isDimensionRelatedFieldEnabled())) {
			String relatedDataItem = dimensionRelatedField.getDimensionRelatedFieldName()
					.substring(dimensionRelatedField.getDimensionRelatedFieldName().indexOf('_') + 1);
			final BdmProcessor relatedBdm;
			try {
				relatedBdm = BdmProcessor.createBdmProcessor(nwCtx,
						dimensionRelatedField.getDimensionRelatedFieldTable());
				// Loads the related table's synonyms into the shared cache, so the lookup below
				// finds labels under that table's family and module.
				synCache.populateFromTableIfNotCached(relatedBdm);
			} catch (NwException ex) {
				throw new NwMetadataRuntimeException(
						NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_OBJECT_MISSING, relatedDataItem,
						"TableSchema (Cube Dimension Related Field)", nwCtx.getLifecycle());
			}
			DataDictBuilder ddb = relatedBdm.getDataItem(relatedDataItem);
			if (ddb == null) {
				throw new NwMetadataRuntimeException(
						NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_OBJECT_MISSING, relatedDataItem,
						"DataItem (Cube Dimension Related Field)", nwCtx.getLifecycle());
			}
			String parentDataItem = dimensionRelatedField.getDimensionRelatedFieldName()
					.substring(0, dimensionRelatedField.getDimensionRelatedFieldName().indexOf('_'));
			DataItemTranslation translatedSynonym = getTranslatedSynonym(ddb.getName(),
					relatedBdm.getFamily(), relatedBdm.getModule());
			dimensionRelatedFields
					.add(new CubeDimensionRelatedFieldDescription(ddb.getName(),
							DataItemType.getEnum(ddb.getType()),
							translatedSynonym.getShortLabelTranslation(),
							translatedSynonym.getLongLabelTranslation(), ddb.getLookup(),
							Boolean.valueOf(ddb.getMultipleLookup())).setRelatedTableName(
									dimensionRelatedField.getDimensionRelatedFieldTable())
							.setParentFieldName(parentDataItem));
		}
	}

	/**
	 * Shared by the calculation and display lists; it takes the same path as
	 * `addMetricIfNotEmpty`, so empty names are skipped and unknown ones throw.
	 */
	private void addBasicField(List<CubeFieldDescription> fieldsList, String fieldNameToAdd) {
		DataDictBuilder ddb = validateAndGetDdb(fieldNameToAdd);
		if (ddb == null) {
			return;
		}
		DataItemTranslation translatedSynonym = getTranslatedSynonym(ddb.getName(),
				bdm.getFamily(), bdm.getModule());
		fieldsList.add(new CubeFieldDescription(ddb.getName(), DataItemType.getEnum(ddb.getType()),
				translatedSynonym.getShortLabelTranslation(),
				translatedSynonym.getLongLabelTranslation(), ddb.getLookup(),
				Boolean.valueOf(ddb.getMultipleLookup())));
	}

	/**
	 * Appends without clearing, so each call adds the split lists again; it is called once in the
	 * factory and once after deserialization.
	 */
	private void syncAllCubeDimensions() {
		if (normalDimensions != null) {
			allCubeDimensions.addAll(normalDimensions);
		}
		if (timeDimensions != null) {
			allCubeDimensions.addAll(timeDimensions);
		}
		if (workflowDimensions != null) {
			allCubeDimensions.addAll(workflowDimensions);
		}
	}

	private void syncAllNonDimensionalDataFields() {
		if (metrics != null) {
			allNonDimensionalDataFields.addAll(metrics);
		}
		if (displayFields != null) {
			allNonDimensionalDataFields.addAll(displayFields);
		}
	}

	/**
	 * Read-only view of the live list, so callers cannot change it but do see later appends.
	 */
	public @NonNull List<CubeDimensionDescription> getAllCubeDimensions() {
		return Collections.unmodifiableList(allCubeDimensions);
	}

	public String getCubeName() {
		return cubeName;
	}

	public String getDescription() {
		return description;
	}


	public String getFamily() {
		return family;
	}

	public String getModule() {
		return module;
	}

	/**
	 * The split lists can be null when the cube has none, so the getters below return an empty
	 * list in that case.
	 */
	public List<CubeFieldDescription> getMetrics() {
		return metrics == null ? Collections.emptyList() : Collections.unmodifiableList(metrics);
	}

	public List<CubeDimensionRelatedFieldDescription> getDimensionRelatedFields() {
		return dimensionRelatedFields == null ? Collections.emptyList()
				: Collections.unmodifiableList(dimensionRelatedFields);
	}

	public List<CubeFieldDescription> getDisplayFields() {
		return displayFields == null ? Collections.emptyList() : Collections.unmodifiableList(displayFields);
	}

	public List<CubeFieldDescription> getCalculationFields() {
		return calculationFields == null ? Collections.emptyList()
				: Collections.unmodifiableList(calculationFields);
	}

	public List<CubeFieldDescription> getAllNonDimensionalDataFields() {
		return Collections.unmodifiableList(allNonDimensionalDataFields);
	}

	/**
	 * The cache key also includes the context's application, so the same item can carry different
	 * labels per application.
	 */
	private DataItemTranslation getTranslatedSynonym(@NonNull String dataItemName, String family,
			String module) {
		Objects.requireNonNull(dataItemName, "Must have a data item name to fetch synonyms");
		return synCache.get(new TableDescribeSynCacheKey(family, module, nwCtx.getApplication(),
				dataItemName));
	}
}
