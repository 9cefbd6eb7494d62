/*
 * Checks a Cube definition for consistency with itself and with the table definitions it
 * references, and stamps a new version on it when all checks pass. The constructor collects the
 * cube's primary and secondary data source keys into sets, and the later checks consult those
 * sets. validate() runs the checks in a fixed order, and the first broken rule throws a
 * CubeValidationException (or an NwException from a table lookup), so the remaining checks do not
 * run. Field existence and type checks go through the nested Utility helpers, which load a table's
 * definition and look up one data item. Primary data sources are also looked up in the
 * TableSchemas store to check their category and auditing.
 */
package net.sysaza.cubes.model.validators;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeDataSource;
import net.sysaza.cubes.model.CubeFilter;
import net.sysaza.cubes.model.CubeMetric;
import net.sysaza.cubes.model.CubeMetricRoutingFilter;
import net.sysaza.cubes.model.CubeMutationTrigger;
import net.sysaza.cubes.model.CubeMutationTriggerType;
import net.sysaza.cubes.model.CubeRegularDimension;
import net.sysaza.cubes.model.CubeSecondaryDataSource;
import net.sysaza.cubes.model.CubeTimeDimension;
import net.sysaza.cubes.model.CubeType;
import net.sysaza.cubes.model.lookups.CubeMetricAggregation;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.exceptions.NwSysBdmException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Single-use validator bound to one cube: construct it with a context and the cube, then call
 * validate(), which returns the same instance.
 */
public class CubeValidator {

    /**
     * Workflow state alias fields must be Text, but dataItemTypesAreCompatible widens Text to also
     * accept Id and TableLookup.
     */
    private static final Set<String> VALID_WORKFLOW_DIMENSION_TYPES = Set
        .of(DataItemType.Text.getValue());
    /**
     * Parts extracted from a date (year, quarter, month and so on) must land in Number columns on
     * the output tables.
     */
    private static final Set<String> VALID_TIME_DIMENSION_TYPES = Set
        .of(DataItemType.Number.getValue());
    /**
     * A time dimension's source field must be Date or DateTime; these types are not widened the
     * way Id, Text and TableLookup are.
     */
    private static final Set<String> VALID_TIME_DIMENSION_SOURCE_TYPES = Set
        .of(DataItemType.Date.getValue(), DataItemType.DateTime.getValue());
    /**
     * Both limits are 8, so any cube over 8 dimensions fails; for a synchronous cube the
     * synchronous check runs first, so it decides which error code is reported.
     */
    public static final int MAX_SYNCHRONOUS_DIMENSIONS = 8;
    public static final int MAX_ASYNCHRONOUS_DIMENSIONS = 8;

    /**
     * Schema category used both to open the connection and to address the TableSchemas collection
     * in validatePrimaryDataSources.
     */
    private static final BdmType TABLE_SCHEMAS_BDM_TYPE = BdmType.TENANTCORE;
    private static final Map.Entry<String, BdmType> TABLE_SCHEMAS_ENTRY = Map
        .entry("TableSchemas", TABLE_SCHEMAS_BDM_TYPE);

    private final NwContext nwCtx;
    private final Cube cube;
    /**
     * Built once in the constructor, so data sources added to the cube afterwards are not seen by
     * any check.
     */
    private final Set<String> primaryDataSourceNames;
    private final Set<String> secondaryDataSourceNames;
    /**
     * Union of primary and secondary keys, used by validateDataSourceExistsOnCube; a key present
     * in both lists appears once.
     */
    private final Set<String> allDataSourceNames;

    public CubeValidator(@NonNull NwContext nwCtx, @NonNull Cube cube) {
        Objects.requireNonNull(nwCtx, "A valid Context must be provided.");
        Objects.requireNonNull(cube, "A Cube to validate must be provided.");

        this.nwCtx = nwCtx;
        this.cube = cube;

        // Collectors.toSet drops duplicate keys, so two primary sources with the same key count as
        // one name.
        primaryDataSourceNames = cube.getPrimaryDataSources().stream()
            .map(CubeDataSource::getKey).collect(Collectors.toSet());
        secondaryDataSourceNames = cube.getSecondaryDataSources().stream()
            .map(CubeSecondaryDataSource::getKey).collect(Collectors.toSet());
        allDataSourceNames = new HashSet<>();
        allDataSourceNames.addAll(primaryDataSourceNames);
        allDataSourceNames.addAll(secondaryDataSourceNames);
    }

    /**
     * Validates a Cube for the following:<br>
     * All Data Sources must have valid join pairs and lookups<br>
     * All Dimensions must have associated Data Source and have an associated Data Item<br>
     * Workflow Dimensions associated Data Items, if filled in, must be of a text type<br>
     * All Time Dimensions must have associated Data Source and have a date or date time associated Data Item<br>
     * All Metrics, if using an operator with one parameter, must have a parameter value<br>
     * All primary Data Sources, must have one count metric<br>
     * All metrics must have valid aggregation functions, an alias field, and a differentiator
     * dimension, if filled in, that exists
     * on the cube Dimensions<br>
     * All metrics must have valid Data Sources <br>
     * All primary Data Sources in the source table Schemas must have a category of Tenant, have auditing
     * turned on<br>
     * Must have a count metric on ALL primary data sources<br>
     *
     * @return This validator
     * @throws NwException A meaningful to the user exception that can be presented to the caller indicating
     *                     the problem why the cube failed
     *                     plus what it requires for the cube to be successful
     */
    public CubeValidator validate() throws NwException {
        // Each check throws on its first failure, so the order here decides which error a cube
        // with several problems reports.
        validateSecondaryDataSources();
        validateDimensions();
        validateWorkflowDimensions();
        validateTimeDimensions();
        validateMetrics();
        validateFilters();
        validatePrimaryDataSources();
        validateControlTriggers();
        validateType();
        performHeuristicChecks();
        // Runs last so that the version changes only for a cube that passed every check above.
        updateVersion();
        return this;
    }

    /**
     * For each primary data source: the key must differ from the cube name, and its table must
     * have a TableSchemas record whose SchemaCategory converts to TENANT and whose CreateAudit
     * flag is true.
     */
    private void validatePrimaryDataSources() throws NwException {
        String cubeName = cube.getName();
        for (CubeDataSource dataSource : cube.getPrimaryDataSources()) {
            String key = dataSource.getKey();
            // Rejecting a key equal to the cube name comes before the database lookup, so this
            // case fails without a query.
            if (cubeName.equals(key)) {
                throw new CubeValidationException(
                    CubeValidationException.ErrorCode.CUBE_NAME_SAME_AS_PRIMARY_DATA_SOURCE, key);
            }
            String table = dataSource.getTable();
            // Try-with-resources closes the result set and the connection even when one of the
            // checks below throws.
            try (
                NwDbConnection connection = NwDbConnection.getConnection(nwCtx, TABLE_SCHEMAS_BDM_TYPE);
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                    TABLE_SCHEMAS_ENTRY)
                    .setFilterCriteria(new Document("TableSchema", table))
                    .setFieldTypeMap(Map.of("TableSchema", NwDataFieldType.TEXT))
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(connection)) {

                // Paging limits the query to one record, so only the first record matching the
                // table name is examined.
                if (!resultSet.hasNext()) {
                    throw new CubeValidationException(
                        CubeValidationException.ErrorCode.DATA_SOURCE_TABLE_DOES_NOT_EXIST, key);
                }

                Document tableRecord = resultSet.next();
                // SchemaCategory is stored as a string and converted to the BdmType enum before
                // the comparison.
                BdmType bdmType = BdmType.convertType(tableRecord.getString("SchemaCategory"));
                if (bdmType != BdmType.TENANT) {
                    throw new CubeValidationException(
                        CubeValidationException.ErrorCode.PRIMARY_DATA_SOURCE_NOT_TENANT_TYPE, key);
                }
                // A record without a CreateAudit value is treated as false and fails.
                if (!tableRecord.getBoolean("CreateAudit", false)) {
                    throw new CubeValidationException(
                        CubeValidationException.ErrorCode.AUDITING_NOT_ENABLED_FOR_PRIMARY_DATA_SOURCE,
                        key);
                }
            }
        }
    }

    /**
     * Counts the distinct output columns the cube produces and enforces the dimension limits on
     * that count.
     */
    private void performHeuristicChecks() throws CubeValidationException {
        int dimensionCount = 0;

        // Regular dimensions are deduplicated by alias, e.g. three dimensions aliased A, B, A
        // count as 2; this set is not merged with the time aliases, so an alias used in both
        // places counts twice.
        Set<String> uniqueRegularDimensions = cube.getDimensions().stream()
            .map(CubeRegularDimension::getAliasField)
            .collect(Collectors.toSet());
        dimensionCount += uniqueRegularDimensions.size();
        // Workflow aliases add 0 to 4, e.g. two regular aliases, two workflow aliases and time
        // aliases Y and M give 2 + 2 + 2 = 6, which passes the limit of 8.
        dimensionCount += countWorkflowDimensions();
        dimensionCount += countTimeDimensions();

        // Checked before the general limit so a synchronous cube reports the synchronous error
        // code.
        if (cube.isSynchronousProcessingEnabled() && dimensionCount > MAX_SYNCHRONOUS_DIMENSIONS) {
            throw new CubeValidationException(
                CubeValidationException.ErrorCode.MAX_SYNCHRONOUS_DIMENSIONS_EXCEEDED,
                Integer.toString(MAX_SYNCHRONOUS_DIMENSIONS), Integer.toString(dimensionCount),
                cube.getName());
        }
        if (dimensionCount > MAX_ASYNCHRONOUS_DIMENSIONS) {
            throw new CubeValidationException(
                CubeValidationException.ErrorCode.MAX_ASYNCHRONOUS_DIMENSIONS_EXCEEDED,
                Integer.toString(MAX_ASYNCHRONOUS_DIMENSIONS), Integer.toString(dimensionCount),
                cube.getName());
        }
    }

    /**
     * Counts non-empty workflow alias fields; the same alias repeated in two slots is counted
     * twice.
     */
    private int countWorkflowDimensions() {
        int dimensionCount = 0;
        if (StringUtils.isNotEmpty(cube.getWorkflowFromStateDimensionAliasField())) {
            dimensionCount++;
        }
        if (StringUtils.isNotEmpty(cube.getWorkflowFromStateTypeDimensionAliasField())) {
            dimensionCount++;
        }
        if (StringUtils.isNotEmpty(cube.getWorkflowToStateDimensionAliasField())) {
            dimensionCount++;
        }
        if (StringUtils.isNotEmpty(cube.getWorkflowToStateTypeDimensionAliasField())) {
            dimensionCount++;
        }
        return dimensionCount;
    }

    /**
     * Collects the extracted alias fields of every time dimension into one set, so an alias shared
     * by two time dimensions counts once.
     */
    private int countTimeDimensions() {
        Set<String> foundAliasFields = new HashSet<>();
        for (CubeTimeDimension timeDimension : cube.getTimeDimensions()) {
            if (StringUtils.isNotEmpty(timeDimension.getExtractedYearAliasField())) {
                foundAliasFields.add(timeDimension.getExtractedYearAliasField());
            }
            if (StringUtils.isNotEmpty(timeDimension.getExtractedQuarterAliasField())) {
                foundAliasFields.add(timeDimension.getExtractedQuarterAliasField());
            }
            if (StringUtils.isNotEmpty(timeDimension.getExtractedMonthAliasField())) {
                foundAliasFields.add(timeDimension.getExtractedMonthAliasField());
            }
            if (StringUtils.isNotEmpty(timeDimension.getExtractedYearWeekAliasField())) {
                foundAliasFields.add(timeDimension.getExtractedYearWeekAliasField());
            }
            if (StringUtils.isNotEmpty(timeDimension.getExtractedYearDayAliasField())) {
                foundAliasFields.add(timeDimension.getExtractedYearDayAliasField());
            }
            if (StringUtils.isNotEmpty(timeDimension.getExtractedMonthDayAliasField())) {
                foundAliasFields.add(timeDimension.getExtractedMonthDayAliasField());
            }
            if (StringUtils.isNotEmpty(timeDimension.getExtractedWeekDayAliasField())) {
                foundAliasFields.add(timeDimension.getExtractedWeekDayAliasField());
            }
        }
        return foundAliasFields.size();
    }

    /**
     * For each secondary data source, checks the misjoin rule and then up to three join field
     * pairs against the primary side of the join.
     */
    private void validateSecondaryDataSources() throws NwException {
        for (CubeSecondaryDataSource secondaryDataSource : cube.getSecondaryDataSources()) {
            // Allowing misjoins requires the secondary source to join directly to a primary data
            // source, not to another secondary one.
            if (secondaryDataSource.misjoinsAreAllowed() && !primaryDataSourceNames
                .contains(secondaryDataSource.getPrimaryJoinKey())) {
                throw new CubeValidationException(
                    CubeValidationException.ErrorCode.ALLOW_MISJOINS_ON_NON_PRIMARY_DATA_SOURCE,
                    secondaryDataSource.getKey(), secondaryDataSource.getPrimaryJoinKey());
            }

            // All Data Sources must have a valid join pair and lookups
            validateSecondaryDataSourceJoinFieldPair(
                secondaryDataSource.getTable(), secondaryDataSource.getKey(),
                secondaryDataSource.getJoinFieldOne(),
                secondaryDataSource.getPrimaryJoinTable(),
                secondaryDataSource.getPrimaryJoinKey(),
                secondaryDataSource.getPrimaryJoinFieldOne()
            );

            // The second field must be specified completely for all pairs, for both is not required
            boolean joinFieldTwoSpecified = StringUtils
                .isNotEmpty(secondaryDataSource.getJoinFieldTwo());
            // Pair two is optional, but both of its sides must be filled in or both left empty.
            boolean primaryJoinFieldTwoSpecified = StringUtils
                .isNotEmpty(secondaryDataSource.getPrimaryJoinFieldTwo());
            // E.g. joinFieldTwo "X" with an empty primaryJoinFieldTwo fails with
            // JOIN_FIELD_PAIR_INCOMPLETE.
            if (joinFieldTwoSpecified != primaryJoinFieldTwoSpecified) {
                throw new CubeValidationException(
                    CubeValidationException.ErrorCode.JOIN_FIELD_PAIR_INCOMPLETE,
                    secondaryDataSource.getKey());
            }

            // Pair two is type-checked only when it is present; the first pair is always checked.
            if (joinFieldTwoSpecified) {
                validateSecondaryDataSourceJoinFieldPair(
                    secondaryDataSource.getTable(), secondaryDataSource.getKey(),
                    secondaryDataSource.getJoinFieldTwo(),
                    secondaryDataSource.getPrimaryJoinTable(),
                    secondaryDataSource.getPrimaryJoinKey(),
                    secondaryDataSource.getPrimaryJoinFieldTwo()
                );
            }

            // The third field must be specified completely for all pairs, for both is not required
            boolean joinFieldThreeSpecified = StringUtils
                .isNotEmpty(secondaryDataSource.getJoinFieldThree());
            // Pair three is checked independently of pair two, so pair three may be filled in
            // while pair two is empty.
            boolean primaryJoinFieldThreeSpecified = StringUtils
                .isNotEmpty(secondaryDataSource.getPrimaryJoinFieldThree());
            if (joinFieldThreeSpecified != primaryJoinFieldThreeSpecified) {
                throw new CubeValidationException(
                    CubeValidationException.ErrorCode.JOIN_FIELD_PAIR_INCOMPLETE,
                    secondaryDataSource.getKey());
            }

            // Checked the same way as pair two, against the same primary join table and key.
            if (joinFieldThreeSpecified) {
                validateSecondaryDataSourceJoinFieldPair(
                    secondaryDataSource.getTable(), secondaryDataSource.getKey(),
                    secondaryDataSource.getJoinFieldThree(),
                    secondaryDataSource.getPrimaryJoinTable(),
                    secondaryDataSource.getPrimaryJoinKey(),
                    secondaryDataSource.getPrimaryJoinFieldThree()
                );
            }

        }
    }

    /**
     * Checks one join pair: the secondary field must exist on the secondary table, both data
     * source keys must be on the cube, and the primary field must exist with a type compatible
     * with the secondary field's type.
     */
    private void validateSecondaryDataSourceJoinFieldPair(
            @NonNull String table, @NonNull String key,
            @NonNull String joinField,
            @NonNull String primaryTable,
            @NonNull String primaryKey,
            @NonNull String primaryJoinField
    ) throws NwException {
        // Reading the type before the existence check is harmless because getDataItemType returns
        // null for a missing field rather than throwing.
        String joinFieldType = Utility.getDataItemType(nwCtx, joinField, table);
        // A null type can only come from a missing field, and validateDataSourceField below throws
        // before the empty set is used.
        Set<String> joinFieldValidTypes = joinFieldType == null ?
                                          Collections.emptySet() :
                                          Set.of(joinFieldType);
        // The three-argument overload also checks that the secondary key is on the cube.
        validateDataSourceField(joinField, table, key);

        validateDataSourceExistsOnCube(primaryKey);
        // Compatibility is widened, so for example a Text secondary field may join to an Id or
        // TableLookup primary field.
        validateDataSourceField(primaryJoinField, primaryTable, primaryKey,
            joinFieldValidTypes);
    }

    /**
     * For each regular dimension: the source field must exist, its data source must be on the
     * cube, its alias must be on the output tables with a type compatible with the source field,
     * and the rollup and empty specifiers must be set.
     */
    private void validateDimensions() throws NwException {
        // All Dimensions must have an associated Data Item and Data Source
        for (CubeRegularDimension dimension : cube.getDimensions()) {
            // A missing source field yields null, but validateDataSourceField below throws for
            // that field before the empty set is used.
            String dataSourceFieldType = Utility.getDataItemType(nwCtx, dimension.getDataSourceField(),
                dimension.getDataSourceTable());

            validateDataSourceField(
                dimension.getDataSourceField(), dimension.getDataSourceTable(),
                dimension.getDataSourceKey());

            // ALL DIMENSIONS MUST ALSO HAVE A COMPATIBLE ALIAS FIELD
            validateAliasField(dimension.getAliasField(),
                    dataSourceFieldType == null ?
                    Collections.emptySet() :
                    Set.of(dataSourceFieldType));

            // Specifier checks come last, so field and alias errors are reported first for the
            // same dimension.
            validateRollupAndEmptyValues(dimension);
        }
    }

    /**
     * Checks each of the four workflow alias fields that is filled in; an empty one is skipped.
     */
    private void validateWorkflowDimensions() throws NwException {
        // The Workflow dimension must be of the correct type, if it is filled in
        if (StringUtils.isNotEmpty(cube.getWorkflowFromStateDimensionAliasField())) {
            validateAliasField(cube.getWorkflowFromStateDimensionAliasField(),
                VALID_WORKFLOW_DIMENSION_TYPES);
        }
        if (StringUtils.isNotEmpty(cube.getWorkflowFromStateTypeDimensionAliasField())) {
            validateAliasField(cube.getWorkflowFromStateTypeDimensionAliasField(),
                VALID_WORKFLOW_DIMENSION_TYPES);
        }
        if (StringUtils.isNotEmpty(cube.getWorkflowToStateDimensionAliasField())) {
            validateAliasField(cube.getWorkflowToStateDimensionAliasField(),
                VALID_WORKFLOW_DIMENSION_TYPES);
        }
        if (StringUtils.isNotEmpty(cube.getWorkflowToStateTypeDimensionAliasField())) {
            validateAliasField(cube.getWorkflowToStateTypeDimensionAliasField(),
                VALID_WORKFLOW_DIMENSION_TYPES);
        }
    }

    /**
     * For each time dimension: its data source must be on the cube, its source field must be Date
     * or DateTime, and each filled-in extracted alias must be a Number column on the output
     * tables.
     */
    private void validateTimeDimensions() throws NwException {
        for (CubeTimeDimension dimension : cube.getTimeDimensions()) {
            // ALL TIME DIMENSIONS must have a DATA SOURCE & DATA ITEM OF THE CORRECT TYPE
            validateDataSourceExistsOnCube(dimension.getDataSourceKey());
            // The four-argument overload does not check the data source key itself, which is why
            // the preceding line does.
            validateDataSourceField(dimension.getDataSourceField(), dimension.getDataSourceTable(),
                dimension.getDataSourceKey(), VALID_TIME_DIMENSION_SOURCE_TYPES);

            // Each alias field of the time dimension must be a compatible type, if not empty
            if (StringUtils.isNotEmpty(dimension.getExtractedYearAliasField())) {
                validateAliasField(dimension.getExtractedYearAliasField(),
                    VALID_TIME_DIMENSION_TYPES);
            }
            if (StringUtils.isNotEmpty(dimension.getExtractedYearWeekAliasField())) {
                validateAliasField(dimension.getExtractedYearWeekAliasField(),
                    VALID_TIME_DIMENSION_TYPES);
            }
            if (StringUtils.isNotEmpty(dimension.getExtractedQuarterAliasField())) {
                validateAliasField(dimension.getExtractedQuarterAliasField(),
                    VALID_TIME_DIMENSION_TYPES);
            }
            if (StringUtils.isNotEmpty(dimension.getExtractedMonthAliasField())) {
                validateAliasField(dimension.getExtractedMonthAliasField(),
                    VALID_TIME_DIMENSION_TYPES);
            }
            if (StringUtils.isNotEmpty(dimension.getExtractedYearDayAliasField())) {
                validateAliasField(dimension.getExtractedYearDayAliasField(),
                    VALID_TIME_DIMENSION_TYPES);
            }
            if (StringUtils.isNotEmpty(dimension.getExtractedMonthDayAliasField())) {
                validateAliasField(dimension.getExtractedMonthDayAliasField(),
                    VALID_TIME_DIMENSION_TYPES);
            }
            if (StringUtils.isNotEmpty(dimension.getExtractedWeekDayAliasField())) {
                validateAliasField(dimension.getExtractedWeekDayAliasField(),
                    VALID_TIME_DIMENSION_TYPES);
            }
        }
    }

    /**
     * Validates each metric by its aggregation function and then requires at least one CNT metric
     * over every primary data source.
     */
    private void validateMetrics() throws NwException {
        // Starts with every primary key; each CNT metric removes its param-one key. With primaries
        // P1 and P2 and a single CNT metric over P1, {P2} is left and MISSING_COUNT_METRICS is
        // thrown.
        Set<String> requiredCountMetrics = cube.getPrimaryDataSources().stream()
            .map(CubeDataSource::getKey).collect(Collectors.toSet());

        // Differentiating dimensions may name only regular dimension aliases, not workflow or time
        // aliases.
        Set<String> allDimensionsAliasFields = cube.getDimensions().stream()
            .map(CubeRegularDimension::getAliasField).collect(Collectors.toSet());

        // All metrics must have a metric aggregation function, and the data item must specify the Alias
        // field, which needs to exists on destination table.
        for (CubeMetric metric : cube.getMetrics()) {
            // The param-one data source is always required; param two is checked only when filled
            // in.
            validateDataSourceExistsOnCube(metric.getParamOneDataSourceKey());
            if (StringUtils.isNotEmpty(metric.getParamTwoDataSourceKey())) {
                validateDataSourceExistsOnCube(metric.getParamTwoDataSourceKey());
            }

            // The allowed alias types come from the aggregation function itself.
            validateAliasField(metric.getAliasField(),
                    metric.getAggregationFunction().getValidDataItemTypes());

            // A routing filter named on a metric must be defined on the cube; unused definitions
            // are caught in validateMetricRoutingFilters.
            if (StringUtils.isNotEmpty(metric.getRoutingFilter())) {
                validateMetricRoutingFilterExists(metric.getRoutingFilter());
            }

            // Validation changes depending on which function is used
            CubeMetricAggregation aggregationFunction = metric.getAggregationFunction();
            switch (aggregationFunction) {
                // A CNT metric over a secondary data source removes nothing from the required set,
                // since that set holds only primary keys.
                case CNT -> {
                    // Each Data Source needs a count metric ALWAYS
                    requiredCountMetrics.remove(metric.getParamOneDataSourceKey());
                    // The CNT by default doesn't need any more parameters
                    if (StringUtils.isNotEmpty(metric.getParameterTwoValue()) ||
                            StringUtils.isNotEmpty(metric.getParamTwoDataSourceKey())) {
                        throw new CubeValidationException(
                            CubeValidationException.ErrorCode.SECOND_METRIC_FILLED_IN,
                            metric.getAliasField());
                    }
                }
                // SUM and SET need exactly one parameter, a field on the param-one table whose
                // type must be compatible with the metric's alias type on the continuous table.
                case SUM, SET -> {
                    // This function can only have one parameter
                    if (StringUtils.isEmpty(metric.getParameterOneValue())) {
                        throw new CubeValidationException(
                            CubeValidationException.ErrorCode.MISSING_METRIC_PARAM,
                            metric.getAliasField());
                    }
                    if (StringUtils.isNotEmpty(metric.getParameterTwoValue()) ||
                            StringUtils.isNotEmpty(metric.getParamTwoDataSourceKey())) {
                        throw new CubeValidationException(
                            CubeValidationException.ErrorCode.SECOND_METRIC_FILLED_IN,
                            metric.getAliasField());
                    }

                    // The associated aggregate function must match the target data type
                    String metricDataItemType = Utility.getDataItemType(nwCtx, metric.getAliasField(),
                        cube.getContinuousTableName());
                    // The param-one data source was already checked on the cube above, so the
                    // four-argument overload is sufficient here.
                    validateDataSourceField(metric.getParameterOneValue(),
                        metric.getParamOneDataSourceTable(),
                        metric.getParamOneDataSourceKey(),
                        metricDataItemType == null ?
                            Collections.emptySet() :
                            Set.of(metricDataItemType));
                }
                // Average metrics are checked against the other metrics of the cube rather than
                // against table fields.
                case AVG -> {
                    // The average needs to reference an average count metric and an average sum metric
                    validateAverageMetric(metric);
                }
                // Any aggregation value other than CNT, SUM, SET and AVG is rejected.
                default -> {
                    throw new CubeValidationException(
                        CubeValidationException.ErrorCode.INVALID_AGGREGATION_FUNCTION,
                        aggregationFunction.toString());
                }
            }

            // ALL METRICS MUST HAVE THE DIFFERENTIATING DIMENSION SPECIFIED TO BE A CUBE DIMENSION, IF NOT EMPTY
            String differentiatingDimension = metric.getDifferentiatingDimension();
            // A differentiating dimension is optional; when given, it must match a regular
            // dimension alias exactly.
            if (StringUtils.isNotEmpty(differentiatingDimension) &&
                    !allDimensionsAliasFields.contains(differentiatingDimension)) {
                throw new CubeValidationException(
                    CubeValidationException.ErrorCode.INVALID_DIFFERENTIATING_DIMENSION,
                    metric.getAliasField(), differentiatingDimension);
            }
        }
        // Making sure all the table's records are counted - a count metric is required
        // on all source data sources
        if (!requiredCountMetrics.isEmpty()) {
            // The error carries no detail about which primary data sources lack a count metric.
            throw new CubeValidationException(
                CubeValidationException.ErrorCode.MISSING_COUNT_METRICS);
        }

        // Runs after the metric loop, so a metric naming an undefined filter fails above before
        // unused filters are reported.
        validateMetricRoutingFilters();
    }

    /**
     * Linear search by exact name; returns as soon as one routing filter matches.
     */
    private void validateMetricRoutingFilterExists(String routingFilterName)
            throws CubeValidationException {
        for (CubeMetricRoutingFilter filter : cube.getMetricRoutingFilters()) {
            if (StringUtils.equals(routingFilterName, filter.getName())) {
                return;
            }
        }

        throw new CubeValidationException(
            CubeValidationException.ErrorCode.MISSING_METRIC_ROUTING_FILTER,
            routingFilterName);
    }

    /**
     * An average needs all four parameters. Param one names the alias of a CNT metric over the
     * same param-one source, and param two names the alias of a SUM metric whose param-one source
     * equals this metric's param-two source.
     */
    private void validateAverageMetric(CubeMetric metric) throws CubeValidationException {
        // Can't have some Data Source items filled in and some not, just everything or nothing
        if (StringUtils.isEmpty(metric.getParamOneDataSourceKey()) ||
                StringUtils.isEmpty(metric.getParamTwoDataSourceKey()) ||
                StringUtils.isEmpty(metric.getParameterOneValue()) ||
                StringUtils.isEmpty(metric.getParameterTwoValue())) {
            throw new CubeValidationException(
                CubeValidationException.ErrorCode.MISSING_PARAMETERS_FOR_AVERAGE);
        }

        // Looking through the metrics defined for each Data Source value they should have
        // a CNT metric defined for this particular CNT parameter value
        boolean foundCount = false;
        // E.g. AVG with param one "RowCount" on source S needs some metric aliased "RowCount" with
        // param-one source S and function CNT; list order does not matter.
        for (CubeMetric otherMetric : cube.getMetrics()) {
            if (StringUtils.equals(metric.getParameterOneValue(), otherMetric.getAliasField()) &&
                    StringUtils.equals(metric.getParamOneDataSourceKey(),
                        otherMetric.getParamOneDataSourceKey()) &&
                    otherMetric.getAggregationFunction() == CubeMetricAggregation.CNT) {
                foundCount = true;
                break;
            }
        }

        // The parameter one value is passed twice as error arguments.
        if (!foundCount) {
            throw new CubeValidationException(
                CubeValidationException.ErrorCode.MISSING_COUNT_METRIC_FOR_AVERAGE,
                metric.getAliasField(), metric.getParameterOneValue(), metric.getParameterOneValue());
        }

        // Looking through the metrics defined for the second Data Source value they should have
        // a SUM metric defined for this particular SUM parameter value
        boolean foundSum = false;
        // The matching SUM metric's param-one key is compared with this metric's param-two key,
        // since the SUM metric keeps its only source in its own first slot.
        for (CubeMetric otherMetric : cube.getMetrics()) {
            if (StringUtils.equals(metric.getParameterTwoValue(), otherMetric.getAliasField()) &&
                    StringUtils.equals(metric.getParamTwoDataSourceKey(),
                        otherMetric.getParamOneDataSourceKey())) {
                if (otherMetric.getAggregationFunction() == CubeMetricAggregation.SUM) {
                    foundSum = true;
                    break;
                }
            }
        }

        if (!foundSum) {
            throw new CubeValidationException(
                CubeValidationException.ErrorCode.MISSING_SUM_METRIC_FOR_AVERAGE,
                metric.getAliasField(), metric.getParameterTwoValue(), metric.getParameterTwoValue());
        }
    }

    /**
     * Every defined routing filter must be used by at least one metric, have a non-empty unique
     * name, and point at a data source on the cube.
     */
    private void validateMetricRoutingFilters() throws CubeValidationException {
        Set<String> allFilterNames = new HashSet<>();
        for (CubeMetricRoutingFilter filter : cube.getMetricRoutingFilters()) {
            String filterName = filter.getName();
            boolean routingFilterIsUsed = false;
            for (CubeMetric metric : cube.getMetrics()) {
                // StringUtils.equals treats two nulls as equal, so a filter with a null name
                // counts as used by any metric without a routing filter, and then fails the
                // empty-name check below.
                if (StringUtils.equals(filterName, metric.getRoutingFilter())) {
                    routingFilterIsUsed = true;
                    break;
                }
            }
            if (!routingFilterIsUsed) {
                throw new CubeValidationException(
                    CubeValidationException.ErrorCode.ROUTING_FILTER_NOT_USED, filter.getName());
            }

            if (StringUtils.isEmpty(filterName)) {
                throw new CubeValidationException(
                    CubeValidationException.ErrorCode.ROUTING_FILTER_NAME_EMPTY);
            }
            // The second filter with a repeated name fails here; the first one has already passed.
            if (allFilterNames.contains(filterName)) {
                throw new CubeValidationException(
                    CubeValidationException.ErrorCode.ROUTING_FILTER_NAME_DUPLICATE,
                    filterName);
            }
            allFilterNames.add(filterName);

            // Runs after the name is recorded, so a filter with a bad data source still has its
            // name counted before this check throws.
            validateDataSourceExistsOnCube(filter.getDataSourceKey());
        }
    }

    /**
     * Filters applied before joins may only target primary data sources, since secondary rows
     * exist only after joining.
     */
    private void validateFilters() throws CubeValidationException {
        // Secondary data sources filters can only be run after the joins
        // Validating only the primary Data Sources have before-join filters
        for (CubeFilter filter : cube.getFilters()) {
            if (filter.isBeforeJoins() && !primaryDataSourceNames.contains(filter.getDataSourceKey())) {
                throw new CubeValidationException(CubeValidationException
                    .ErrorCode.BEFORE_JOIN_FILTER_ON_WRONG_DATA_SOURCE_TYPE, filter.getDataSourceKey());
            }
        }
    }

    /**
     * Checks that the data source is on the cube and that the field exists, without any type
     * check.
     */
    private void validateDataSourceField(
            @NonNull String dataSourceField, @NonNull String dataSourceTable,
            @NonNull String dataSourceKey) throws NwException {
        validateDataSourceExistsOnCube(dataSourceKey);
        // A null validTypes tells the overload to skip the type check.
        validateDataSourceField(dataSourceField, dataSourceTable, dataSourceKey, null);
    }

    /**
     * Checks that the field exists on the table and, when validTypes is non-null, that its type is
     * compatible; it does not check the data source key against the cube.
     */
    private void validateDataSourceField(
            @NonNull String dataSourceField, @NonNull String dataSourceTable,
            @NonNull String dataSourceKey, @Nullable Set<String> validTypes) throws NwException {
        // Making sure the Data Items of above exist on the Data Source pointed at
        if (!Utility.dataItemExistsOnTable(nwCtx, dataSourceField, dataSourceTable)) {
            throw new CubeValidationException(CubeValidationException
                .ErrorCode.FIELD_ABSENT_FROM_DATA_SOURCE, dataSourceField, dataSourceKey);
        }

        // Making sure the Data Items are of valid types, if provided
        if (validTypes != null &&
                !Utility.dataItemTypesAreCompatible(nwCtx, dataSourceField,
                    dataSourceTable, validTypes)) {
            throw new CubeValidationException(CubeValidationException
                .ErrorCode.FIELD_IS_INCORRECT_TYPE, dataSourceField,
                Arrays.toString(validTypes.toArray()));
        }
    }

    /**
     * Membership test against the union of primary and secondary keys built in the constructor.
     */
    private void validateDataSourceExistsOnCube(@NonNull String dataSourceKey) throws CubeValidationException {
        if (!allDataSourceNames.contains(dataSourceKey)) {
            throw new CubeValidationException(
                CubeValidationException.ErrorCode.DATA_SOURCE_ABSENT_FROM_CUBE, dataSourceKey);
        }
    }

    /**
     * The alias must exist on the continuous table, and on the transitional table when the cube
     * has one; its type is checked against the continuous table only.
     */
    private void validateAliasField(
            @NonNull String aliasField,
            @NonNull Set<String> validTypes) throws NwException {
        boolean isOnContinuousTable = Utility.dataItemExistsOnTable(
            nwCtx, aliasField, cube.getContinuousTableName());
        // A cube without a transitional table counts as passing the transitional-table part of the
        // check.
        boolean isOnTransitionalTable =
            StringUtils.isEmpty(cube.getTransitionalTableName()) ||
                    Utility.dataItemExistsOnTable(nwCtx, aliasField, cube.getTransitionalTableName());

        // Making sure the Data Items of above exist on the Cube's output tables
        if (!(isOnContinuousTable && isOnTransitionalTable)) {
            throw new CubeValidationException(CubeValidationException
                .ErrorCode.ALIAS_FIELD_ABSENT_FROM_OUTPUT_TABLES, aliasField);
        }

        // Making sure the Data Items are of valid types
        if (!Utility.dataItemTypesAreCompatible(nwCtx, aliasField,
            cube.getContinuousTableName(), validTypes)) {
            throw new CubeValidationException(CubeValidationException
                .ErrorCode.ALIAS_FIELD_IS_INCORRECT_TYPE, aliasField,
                Arrays.toString(validTypes.toArray()));
        }
    }

    /**
     * Triggers are checked only when the cube has any; a null or empty list passes.
     */
    private void validateControlTriggers() throws NwException {
        List<CubeMutationTrigger> mutationTriggers = cube.getMutationTriggers();
        if (CollectionUtils.isNotEmpty(mutationTriggers)) {
            validateMutationTriggers(mutationTriggers);
        }
    }

    /**
     * Enforces per-table rules: at most one ALL trigger per primary source, no FIELD trigger on a
     * source that has an ALL trigger, and each FIELD trigger names a distinct existing field.
     */
    private void validateMutationTriggers(List<CubeMutationTrigger> mutationTriggers) throws NwException {
        // Sorting mutation triggers, so ALL trigger types are first - we need to scan them first
        mutationTriggers.sort(Comparator.comparing(CubeMutationTrigger::getTriggerType));

        Set<String> allTriggeredTables = new HashSet<>();
        Map<String, Set<String>> triggerFields = new HashMap<>();

        for (CubeMutationTrigger trigger : mutationTriggers) {
            String dataSource = trigger.getDataSource();

            // The error carries no arguments, so it does not name the offending data source.
            if (!primaryDataSourceNames.contains(dataSource)) {
                throw new CubeValidationException(
                    CubeValidationException.ErrorCode.MUTATION_TRIGGER_NOT_ON_PRIMARY_DATA_SOURCE);
            }

            CubeMutationTriggerType triggerType = trigger.getTriggerType();

            // Must make sure triggers don't trigger multiple times on the same table
            if (triggerType == CubeMutationTriggerType.ALL) {
                if (allTriggeredTables.contains(dataSource)) {
                    throw new CubeValidationException(
                        CubeValidationException.ErrorCode.MUTATION_TYPE_ALL_ONCE_PER_TABLE);
                }
                if (!StringUtils.isEmpty(trigger.getField())) {
                    throw new CubeValidationException(
                        CubeValidationException.ErrorCode.MUTATION_TYPE_ALL_WITH_FIELD_SPECIFIED);
                }
                allTriggeredTables.add(dataSource);
            } else if (triggerType == CubeMutationTriggerType.FIELD) {
                if (allTriggeredTables.contains(dataSource)) {
                    throw new CubeValidationException(
                        CubeValidationException.ErrorCode.MUTATION_FIELD_SPECIFIED_WHEN_ALL_SPECIFIED);
                }
                String dataItemName = trigger.getField();
                if (StringUtils.isEmpty(dataItemName)) {
                    throw new CubeValidationException(
                        CubeValidationException.ErrorCode.MUTATION_FIELD_NOT_SPECIFIED);
                }
                // Fields are tracked per data source, so the same field name may appear on two
                // different sources.
                if (triggerFields.containsKey(dataSource)) {
                    Set<String> tableFields = triggerFields.get(dataSource);
                    if (tableFields.contains(dataItemName)) {
                        throw new CubeValidationException(
                            CubeValidationException.ErrorCode.MUTATION_FIELD_ONCE_PER_TABLE,
                            dataItemName);
                    }
                    tableFields.add(dataItemName);
                } else {
                    Set<String> tableFields = new HashSet<>();
                    tableFields.add(dataItemName);
                    triggerFields.put(dataSource, tableFields);
                }

                // Making sure the data item exists on source table
                if (!Utility.dataItemExistsOnTable(nwCtx, dataItemName, dataSource)) {
                    throw new CubeValidationException(
                        CubeValidationException.ErrorCode.MUTATION_FIELD_DOES_NOT_EXISTS_ON_TABLE,
                        dataItemName, dataSource);
                }
            }
        }
    }

    /**
     * A null cube type skips these checks; types not listed below have no trigger requirements.
     */
    private void validateType() throws NwException {
        CubeType type = cube.getType();

        if (type == null) {
            return;
        }

        switch (type) {
            case WORKFLOW_CUBE_TYPE -> {
                // A workflow cube needs workflow transition triggers and must have no mutation
                // triggers.
                if (CollectionUtils.isEmpty(cube.getWorkflowTransitionTriggers()) ||
                        !CollectionUtils.isEmpty(cube.getMutationTriggers())) {
                    throw new CubeValidationException(
                        CubeValidationException.ErrorCode.CUBE_TYPE_DOES_NOT_MATCH_TRIGGERS);
                }
            }
            case MUTATION_CUBE_TYPE -> {
                // A mutation cube is the reverse: it needs mutation triggers and must have no
                // workflow transition triggers.
                if (!CollectionUtils.isEmpty(cube.getWorkflowTransitionTriggers()) ||
                        CollectionUtils.isEmpty(cube.getMutationTriggers())) {
                    throw new CubeValidationException(
                        CubeValidationException.ErrorCode.CUBE_TYPE_DOES_NOT_MATCH_TRIGGERS);
                }
            }
            case MULTI_CUBE_TYPE -> {
                // A multi cube needs both workflow current-load triggers and mutation triggers;
                // its transition triggers are not checked.
                if (CollectionUtils.isEmpty(cube.getWorkflowCurrentLoadTriggers()) ||
                        CollectionUtils.isEmpty(cube.getMutationTriggers())) {
                    throw new CubeValidationException(
                        CubeValidationException.ErrorCode.CUBE_TYPE_DOES_NOT_MATCH_TRIGGERS);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Assigns a new UUID version when the cube has no nwId or no stored record; otherwise it loads
     * the stored cube by name and assigns a new UUID only when the two are not equal, so an
     * unchanged cube keeps its version.
     */
    private void updateVersion() throws NwException {
        String nwId = cube.getNwId();
        // The nwId test short-circuits, so recordExists is queried only for a cube that has an
        // nwId.
        if (!StringUtils.isNotEmpty(nwId) || !cube.recordExists(nwCtx)) {
            cube.setVersion(DataUtils.getUUID());
        } else {
            Cube liveCube = Cube.loadViaName(nwCtx, cube.getName());
            if (!cube.equals(liveCube)) {
                cube.setVersion(DataUtils.getUUID());
            }
        }
    }

    /**
     * Both the rollup and the empty specifier are required; a value whose string form is empty
     * counts as missing.
     */
    private static void validateRollupAndEmptyValues
            (CubeRegularDimension dimension) throws CubeValidationException{
        Object rollupSpecifier = dimension.getRollUpSpecifier();
        if (rollupSpecifier == null || rollupSpecifier.toString().isEmpty()) {
            throw new CubeValidationException(
                CubeValidationException.ErrorCode.ROLLUP_SPECIFIER_REQUIRED, dimension.getAliasField());
        }
        Object emptySpecifier = dimension.getEmptySpecifier();
        if (emptySpecifier == null || emptySpecifier.toString().isEmpty()) {
            throw new CubeValidationException(
                CubeValidationException.ErrorCode.EMPTY_SPECIFIER_REQUIRED, dimension.getAliasField());
        }
    }

    // =========================================
    // ============= Nested classes ============
    // =========================================

    private static class Utility {

        /**
         * Loads the table definition on every call; an unreadable table throws
         * DATA_SOURCE_TABLE_DOES_NOT_EXIST instead of returning false.
         */
        public static boolean dataItemExistsOnTable(
                @NonNull NwContext nwCtx, @NonNull String dataItemName,
                @NonNull String tableName) throws NwException {
            BdmProcessor tableDefinition = getBdmProcessor(nwCtx, tableName);
            DataDictBuilder dataItemDefinition = tableDefinition.getDataItem(dataItemName);
            return dataItemDefinition != null;
        }

        /**
         * Returns whether the item's type is in validTypes after widening, e.g. {Text} becomes
         * {Text, Id, TableLookup}, so an Id field passes; Number, Date and the other types are not
         * widened.
         */
        public static boolean dataItemTypesAreCompatible(@NonNull NwContext nwCtx,
                @NonNull String dataItemName, @NonNull String tableName,
                @NonNull Collection<String> validTypes) throws NwException {
            // Copied because callers pass immutable Set.of sets, on which the add calls below
            // would throw UnsupportedOperationException.
            Collection<String> validTypesModified = new HashSet<>(validTypes);
            // The Id, Text and TableLookup are interchangeable as a field type
            if (validTypesModified.contains(DataItemType.Id.getValue()) ||
                    validTypesModified.contains(DataItemType.Text.getValue()) ||
                    validTypesModified.contains(DataItemType.TableLookup.getValue())) {
                validTypesModified.add(DataItemType.Id.getValue());
                validTypesModified.add(DataItemType.Text.getValue());
                validTypesModified.add(DataItemType.TableLookup.getValue());
            }

            // A missing item yields a null type, and HashSet.contains(null) is false here, so the
            // result is false.
            return validTypesModified.contains(getDataItemType(nwCtx, dataItemName, tableName));
        }

        /**
         * Returns the item's type string, or null when the table has no such item.
         */
        public static String getDataItemType(@NonNull NwContext nwCtx, @NonNull String dataItemName,
                @NonNull String tableName) throws NwException {
            BdmProcessor tableDefinition = getBdmProcessor(nwCtx, tableName);
            DataDictBuilder dataItemDefinition = tableDefinition.getDataItem(dataItemName);
            if (dataItemDefinition == null) {
                return null;
            }
            return dataItemDefinition.getType();
        }

        /**
         * Only UNABLE_TO_READ_TABLE is translated into a user-facing missing-table error; any
         * other BDM error is rethrown unchanged.
         */
        private static BdmProcessor getBdmProcessor(@NonNull NwContext nwCtx, @NonNull String tableName)
                throws NwException {
            try {
                return BdmProcessor.createBdmProcessor(nwCtx, tableName);
            } catch (NwSysBdmException e) {
                if (e.getErrorCode() != null &&
                        e.getErrorCode().equals(NwSysBdmException.ErrorCode.UNABLE_TO_READ_TABLE)) {
                    throw new CubeValidationException(e,
                        CubeValidationException.ErrorCode.DATA_SOURCE_TABLE_DOES_NOT_EXIST, tableName);
                } else {
                    throw e;
                }
            }
        }

    }

}
