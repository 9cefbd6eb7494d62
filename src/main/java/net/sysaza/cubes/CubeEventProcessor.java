package net.sysaza.cubes;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.Cleanup;
import net.sysaza.cubes.CubeRuntimeException.ErrorCode;
import net.sysaza.cubes.cache.CubeCacheManager;
import net.sysaza.cubes.filters.CubeMetricRoutingFilterProcessor;
import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeCalculationField;
import net.sysaza.cubes.model.CubeDisplayField;
import net.sysaza.cubes.model.CubeEvent;
import net.sysaza.cubes.model.CubeEventInsightMessage;
import net.sysaza.cubes.model.CubeEventTargetedCube;
import net.sysaza.cubes.model.CubeLogicBlockHook;
import net.sysaza.cubes.model.CubeLogicBlockHookBase;
import net.sysaza.cubes.model.CubeMetric;
import net.sysaza.cubes.model.CubeMetricRoutingFilter;
import net.sysaza.cubes.model.CubeRegularDimension;
import net.sysaza.cubes.model.lookups.CubeEventType;
import net.sysaza.cubes.model.lookups.CubeLogicBlockHookType;
import net.sysaza.cubes.utils.CubeLogicBlockUtils;
import net.sysaza.cubes.utils.PermutationGenerator;
import net.sysaza.cubes.utils.StructureUtils;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObject;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataConversionUtils;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.permutations.Permutation;
import net.sysaza.utilities.permutations.PermutationComparator;
import net.sysaza.utilities.telemetry.realtime.RealtimeTelemetrySession;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class is for processing a Cube Event. Processing of Cube Events involves updating one or more Cubes based on a single transaction per record.
 */
public abstract class CubeEventProcessor {
    private static final int MAX_PROCESSING_TIME_MULTIPLIER = 2;

    private static final long MAX_ROW_PROCESSING_NANOS = 20000000000L; // 20 seconds
    private static final long MAX_LOGIC_BLOCKS_PROCESSING_NANOS = 5000000000L; // 5 seconds
    private static final long MAX_ROWS = (long) Math.pow(2, 8); // 256
    /**
     * Allows ten times the worst-case row time for a full set of 256 rows, so a lock wait is never
     * what cuts off a run that stays within the per-row limit.
     */
    private static final long MAX_DB_LOCK_TIMEOUT_NANOS = MAX_ROW_PROCESSING_NANOS * MAX_ROWS * 10L;
    /**
     * The lock timeout works out to 20,000,000,000 ns × 256 × 10 = 51,200,000,000,000 ns, which is
     * larger than Integer.MAX_VALUE, so this constant resolves to Integer.MAX_VALUE milliseconds.
     */
    private static final int MAX_DB_LOCK_TIMEOUT_MILLIS = (MAX_DB_LOCK_TIMEOUT_NANOS > Integer.MAX_VALUE) ? Integer.MAX_VALUE : ( (int) (MAX_DB_LOCK_TIMEOUT_NANOS / 1000000) );

    private static final java.util.Set<DataItemType> NUMBER_METRIC_TYPES = java.util.EnumSet.of(DataItemType.Number, DataItemType.Time);
    private static final java.util.Set<DataItemType> CURRENCY_METRIC_TYPES = java.util.EnumSet.of(DataItemType.Currency);

    protected @NonNull CubeEvent event;
    protected @Nullable Cube cube;
    private @NonNull Set<String> loadedLogicBlocks = new java.util.HashSet<>();

    /**
     * Instantiates an instance of the CubeEventProcessor class.
     *
     * @param event The Cube Event with which this Cube Event Processor will be associated.
     */
    protected CubeEventProcessor(@NonNull final CubeEvent event) {
        NwDebugUtils.requireNonEmpty(event, "A Cube Event must be provided.");

        this.event = event;
    }

    protected abstract boolean shouldProcessForTransitionalTable();
    protected abstract BigDecimal calculateNumberMetric(final Map<String, Object> rowMetrics, final CubeMetric metric);
    protected abstract NwCurrencyObject calculateCurrencyMetric(final Map<String, Object> rowMetrics, final CubeMetric metric);

    /**
     * Only ADD and SUB events have a processor. Any other type throws INVALID_EVENT_TYPE.
     */
    public static CubeEventProcessor create(@NonNull CubeEvent event) {
        if (event.getType() == CubeEventType.ADD) {
            return new AdditiveCubeEventProcessor(event);
        }
        else if (event.getType() == CubeEventType.SUB) {
            return new SubtractiveCubeEventProcessor(event);
        }
        else {
            throw new CubeRuntimeException(ErrorCode.INVALID_EVENT_TYPE, event.getType().toString());
        }
    }

    /**
     * Locks the Cube Event (using DB locks) and processes it for the Cubes that are processed synchronously.
     */
    public void lockAndProcessForSynchronousCubes(@NonNull final NwContext nwCtx) throws NwException {
        this.lockAndProcess(nwCtx, true);
    }

    public void lockAndProcessForAsynchronousCubes(@NonNull final NwContext nwCtx) throws NwException {
        this.lockAndProcess(nwCtx, false);
    }

    private void lockAndProcess(@NonNull final NwContext nwCtx, final boolean desireSynchronous) throws NwException {
        NwServerLogger.Engine cachedEngine = NwServerLogger.getEngineContext();
        NwServerLogger.setEngineContext(NwServerLogger.Engine.CUBES);
        boolean wasSkipAllSecurity = nwCtx.shouldSkipAllSecurity();

        var telemetrySessionDataPoints = new java.util.HashMap<String, String>();
        telemetrySessionDataPoints.put("TableName", this.event.getTriggeringDataTable());
        telemetrySessionDataPoints.put("TransactionType", (this.event.getTransactionType() != null) ? this.event.getTransactionType().toString() : null);
        telemetrySessionDataPoints.put("TriggerType", (this.event.getTriggerType() != null) ? this.event.getTriggerType().toString() : null);
        telemetrySessionDataPoints.put("NwId", this.event.getNwId());

        try (RealtimeTelemetrySession telemetrySession = RealtimeTelemetrySession.getInstance(nwCtx,
                RealtimeTelemetrySession.class, "CubeEventProcessor", telemetrySessionDataPoints)) {
            // Security checks are off for the whole run. The finally block restores the caller's
            // previous setting and logger engine, even when processing throws.
            nwCtx.setSkipAllSecurity(true);
            executeLockAndProcess(nwCtx, desireSynchronous);
        } finally {
            nwCtx.setSkipAllSecurity(wasSkipAllSecurity);
            NwServerLogger.setEngineContext(cachedEngine);
        }
    }

    private void executeLockAndProcess(@NonNull final NwContext nwCtx, final boolean desireSynchronous) throws NwException {
        try (final NwDbConnection cachedTenantConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
                final NwDbConnection cachedTenantCoreAdminConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            // Try to get a cube event db lock but don't wait if locked.
            //  If db is already locked then immediately return.
            try (NwDbQueryResultSet eventRes = new NwDbQueryStatementLowLevelBuilder(nwCtx, CubeEvent.TABLE_ENTRY)
                    .setNwIdFilterCriteria(this.event.getNwId())
                    .setForUpdate(true) // <-- ensures lock is acquired on cube event row
                    .setSkipTenancy(true)
                    .setSkipLocked(true) // <-- ensures immediate return if lock cannot be acquired
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                    .build()
                    .execute(cachedTenantConn)) {

                // Timeouts are set only after the event row lock has been taken. Every later
                // statement on both connections, including the cube lock query and the row
                // updates, runs under MAX_DB_LOCK_TIMEOUT_MILLIS.
                setConnectionTimeout(cachedTenantConn);
                setConnectionTimeout(cachedTenantCoreAdminConn);

                // If no row is returned, the cube event is locked by another processor (or no longer exists), return
                if (!eventRes.hasNext()) {
                    NwServerLogger.trace(() -> String.format("Processing of the Cube Event (%s) appears to have already been started by another processor.", this.event));

                    return; // <-- no error. We just want our thread to complete efficiently.
                }

                final Document lockedEventDoc = eventRes.next();
                // The event is reloaded from the locked row, replacing the instance passed to the
                // constructor. A concurrent processor may have changed its status or its processed
                // cubes since that instance was read.
                this.event = NwDataUtils.documentToObject(CubeEvent.class, lockedEventDoc);
                if (!this.event.isProcessable()) {
                    NwServerLogger.trace(() -> String.format("Skipping processing of the Cube Event (%s) because it is not in a processable state.", this.event));

                    return;
                }

                // Now try locking the target cubes.
                Document cubeLockQuery = generateCubeLockQuery(nwCtx, event); // <-- only lock unprocessed cubes that should be locked during processing.
                if (cubeLockQuery != null) {
                    // The result set is never read. Executing the FOR UPDATE query is enough to
                    // hold the cube row locks until the tenant-core-admin connection closes.
                    // @Cleanup closes the cursor when this block ends.
                    @Cleanup("close") NwDbQueryResultSet cubeLockRes = new NwDbQueryStatementLowLevelBuilder(nwCtx, Cube.TABLE_ENTRY)
                            .setFilterCriteria(cubeLockQuery)
                            .setFieldTypeMap(Cube.FIELD_TYPE_MAP)
                            .setSortOrder(java.util.List.of("Cube")) // <-- acquire locks in a consistent order
                            .setForUpdate(true)
                            .setStreamMode(true)
                            .build()
                            .execute(cachedTenantCoreAdminConn);
                }

                process(nwCtx, cachedTenantConn, desireSynchronous);
            }
        }
    }

    private void process(@NonNull final NwContext nwCtx, @NonNull final NwDbConnection tenantConn, final boolean desireSynchronous) throws NwException {
        NwServerLogger.trace(() -> String.format("...Beginning processing of Cube Event (%s)...", this.event.toString()));
        long startNanos = System.nanoTime();

        // Determine what Cubes need to be processed.
        for (Map.Entry<String, CubeEventTargetedCube> entry : this.event.getTargetedCubesKeyed().entrySet()) {
            String targetedCubeName = entry.getKey();
            CubeEventTargetedCube targetedCubeReference = entry.getValue();

            boolean cubeReferenceProcessed = checkCubeReferenceProcessed(targetedCubeReference, targetedCubeName);

            cube = CubeCacheManager.getCube(nwCtx, targetedCubeName);
            boolean shouldSkip = checkShouldSkip(nwCtx, targetedCubeName, desireSynchronous);

            // The cube is fetched and checkShouldSkip runs even when the reference is already
            // processed. checkShouldSkip may mark the cube as skipped or processed and append an
            // insight message.
            if (!cubeReferenceProcessed && !shouldSkip) { // <-- no early continue so that we can proceed with additional checks to skip
                // Validate the output table indices before processing any rows.
                cube.validateOutputTableIndices(nwCtx);

                NwServerLogger.trace(() -> String.format("Starting processing of the next Cube (%s) targeted by the Cube Event (%s).", targetedCubeName, this.event));
                boolean cubeHasTransitionalTable = StringUtils.isNotEmpty(cube.getTransitionalTableName());

                // Each permutation is one output row, a single combination of dimension values,
                // including rollup and empty specifiers. The set is copied into a list so it can
                // be sorted.
                List<Permutation<String, Object>> permsSorted = new ArrayList<>(new PermutationGenerator(cube, this.event).generateDimensionCombinations()); // <-- create a list so that we can sort it
                long rowProcessingTotalNanos = 0;

                try {
                    // A stable row order across concurrent processors keeps the FOR UPDATE row
                    // locks in a consistent sequence. A ClassCastException here means dimension
                    // values of mixed types could not be compared.
                    permsSorted.sort(new PermutationComparator());
                }
                catch (java.lang.ClassCastException classCastException) {
                    NwServerLogger.debug(() -> "Cube error sorting dimensions for " + cube.getName() + ". ", classCastException);
                    throw new CubeRuntimeException(ErrorCode.WRONG_EMPTY_OR_ROLLUP_DATA_TYPE, cube.getName());
                }

                final int permutationCount = permsSorted.size();
                NwServerLogger.trace(() -> String.format("%d rows of Decisional Data are about to be updated...", permutationCount));

                BdmProcessor continuousTableDef = BdmProcessor.createBdmProcessor(nwCtx, cube.getContinuousTableName());
                BdmProcessor transitionalTableDef = cubeHasTransitionalTable ? BdmProcessor.createBdmProcessor(nwCtx, cube.getTransitionalTableName()) : null;

                final List<String> cubeExpectedDimensions = cube.getSortedDimensionAliasFields();
                boolean firstRowHasBeenProcessed = false;

                // Process the permutations...
                for (Permutation<String, Object> perm : permsSorted) {
                    long rowProcessingStartNanos = System.nanoTime();

                    // Update the Decisional Data...
                    Map<String, Object> rowDimensions = perm.getVariablesAsMap();
                    Document rowFilterCriteria = StructureUtils.buildSortedDocument(rowDimensions);

                    // The row must have exactly the Cube's expected dimensions.
                    if (!((rowFilterCriteria.size() == cubeExpectedDimensions.size()) && ((rowFilterCriteria.keySet().containsAll(cubeExpectedDimensions)) && (cubeExpectedDimensions.containsAll(rowFilterCriteria.keySet()))))) {
                        throw new CubeRuntimeException(ErrorCode.UNEXPECTED_DIMENSION_SET, cube.getName(), Arrays.toString(cubeExpectedDimensions.toArray()), Arrays.toString(rowFilterCriteria.keySet().toArray()));
                    }
                    processDecisionalDataRow(nwCtx, tenantConn, rowFilterCriteria, continuousTableDef);
                    // The transitional table is updated only when the subclass allows it and the
                    // cube names such a table. The continuous table is always updated.
                    if (shouldProcessForTransitionalTable() && cubeHasTransitionalTable) {
                        processDecisionalDataRow(nwCtx, tenantConn, rowFilterCriteria, transitionalTableDef);
                    }

                    long rowProcessingNanos = System.nanoTime() - rowProcessingStartNanos;

                    // Check if the max row processing time has been exceeded...
                    if (rowProcessingNanos > MAX_ROW_PROCESSING_NANOS) {
                        // Only the first row that goes over MAX_ROW_PROCESSING_NANOS is tolerated,
                        // whichever position it holds. Any later row over the limit aborts the
                        // whole event with ROW_PROCESSING_TIME_EXCEEDED.
                        if (!firstRowHasBeenProcessed) {
                            firstRowHasBeenProcessed = true;
                            NwServerLogger.trace(() -> String.format("The %d nanoseconds that the processing the first row of Decisional Data took will not be counted against the max allowed row processing time. This is because, on first execution, a number of setup steps must be performed (Logic Block Hooks must be loaded, database timeouts must be set,and so on).", rowProcessingNanos));
                        }
                        else {
                            throw new CubeRuntimeException(ErrorCode.ROW_PROCESSING_TIME_EXCEEDED, Long.toString(rowProcessingNanos), Long.toString(MAX_ROW_PROCESSING_NANOS));
                        }
                    }

                    rowProcessingTotalNanos += rowProcessingNanos;
                }

                // Mark the Cube as processed.
                this.event.markCubeAsProcessed(nwCtx, targetedCubeName);

                // Log telemetry...
                long rowProcessingAverageNanosFinal = rowProcessingTotalNanos / permutationCount;
                long rowProcessingTotalNanosFinal = rowProcessingTotalNanos;

                NwServerLogger.trace(() -> String.format("...Finished updating all rows of Decisional Data at an average time of %d nanoseconds per row and a total time of %d nanoseconds.", rowProcessingAverageNanosFinal, rowProcessingTotalNanosFinal));
            }
        }

        // Calculate a new Status for the Cube Event.
        this.event.calculateStatus();

        CubeEventInsightMessage insightMsg = new CubeEventInsightMessage(String.format("This Cube Event was processed and saved with a Status of %s at %s.", this.event.getStatus(), ZonedDateTime.now().toString()));
        this.event.appendInsightMessage(insightMsg);

        // Save the Cube Event.
        this.event.save(nwCtx);

        long endNanos = System.nanoTime();
        long totalNanos = endNanos - startNanos;
        NwServerLogger.trace(() -> String.format("...Finished processing of Cube Event (%s) in %d nanoseconds.", this.event.toString(), totalNanos));
    }

    /**
     * This method returns a Document object representing a filter that can be used to reliably update or create a row of Decisional Data.
     *
     * Name values are replaced by a filter on their NameNameInverted field.
     *
     * @param rowFilterDoc A filter necessary to reliably fetch or insert a row of Decisional Data.
     *
     * @return A filter that can be used to reliably update or create a row of Decisional Data.
     */
    private static @NonNull Document getValidRowFilter(@NonNull  Document rowFilterDoc) {
        Document retDoc = new Document();

        for (java.util.Map.Entry<String, Object> entry : rowFilterDoc.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();

            if (StructureUtils.isName(val)) {
                retDoc.put("$ex_" + key + ":NameNameInverted", ((Document) val).getString("NameNameInverted"));
            }
            else {
                retDoc.put(key, val);
            }
        }

        return retDoc;
    }

    /**
     * Reverses getValidRowFilter for inserts. Each "$ex_<key>:NameNameInverted" entry becomes
     * <key>: {NameNameInverted: value}.
     */
    private static @NonNull Document createInsertDocFromRowFilter(@NonNull Document rowFilter) {
        // Round-tripping through JSON makes a deep copy, so removing keys here never alters the
        // filter used by the later select and update.
        Document insertFilter = Document.parse(rowFilter.toJson());

        java.util.Iterator<java.util.Map.Entry<String, Object>> iter = insertFilter.entrySet().iterator();
        // Replacement entries are queued and appended after iteration. Appending while iterating
        // would modify the document under its iterator.
        Document appendQueue = new Document();

        while (iter.hasNext()) {
            java.util.Map.Entry<String, Object> mapEntry = iter.next();
            String key = mapEntry.getKey();
            if (key.startsWith("$ex_") && key.contains(":NameNameInverted")) {
                appendQueue.append(key.replace("$ex_", "").replace(":NameNameInverted", ""), new Document("NameNameInverted", mapEntry.getValue()));
                iter.remove();
            }
        }

        for (java.util.Map.Entry<String, Object> newNameEntry : appendQueue.entrySet()) {
            insertFilter.append(newNameEntry.getKey(), newNameEntry.getValue());
        }

        return insertFilter;
    }

    /**
     * This method updates a row of Decisional Data.
     *
     * It is called once for each combination of dimensions.
     *
     * @param nwCtx The current context object.
     * @param conn A reusable DB connection.
     * @param rowFilterCriteria The Document that represents a filter which can be used to reliably update or create a row of Decisional Data.
     * @param outputTableDef A BDM Processor that represents the output table being processed.
     */
    private void processDecisionalDataRow(@NonNull final NwContext nwCtx, @NonNull final NwDbConnection conn, @NonNull Document rowFilterCriteria, @NonNull BdmProcessor outputTableDef) throws NwException {
        // Ensure that a cube object is loaded before proceeding.
        NwDebugUtils.requireNonEmpty(this.cube, "Cube must have been loaded before calling this method.");

        String cubeOutputTable = outputTableDef.getbdmName();

        // Capture a record of the data of the metric...
        Map<String, DataItemType> metricTypes = new java.util.HashMap<>();
        Map<String, Object> rowMetrics = new java.util.HashMap<>();

        for (CubeMetric metric : this.cube.getMetrics()) {
            DataDictBuilder dataItem = outputTableDef.getDataItem(metric.getAliasField());

            if (Objects.isNull(dataItem)) {
                throw new CubeRuntimeException(ErrorCode.OUTPUT_TABLE_MISSING_ALIAS_FIELD, metric.getAliasField(), this.cube.getName());
            }

            DataItemType dataItemType = DataItemType.getEnum(dataItem.getType());

            metricTypes.put(metric.getAliasField(), dataItemType);

            // This seeds the value the calculator sees when no row exists yet: null for
            // aggregations that start at null, otherwise zero of the metric's type. Any type other
            // than Number, Time or Currency is rejected before any database access.
            if (metric.getAggregationFunction().initializesToNull()) {
                rowMetrics.put(metric.getAliasField(), null);
            }
            else if (NUMBER_METRIC_TYPES.contains(dataItemType)) {
                rowMetrics.put(metric.getAliasField(), BigDecimal.ZERO);
            }
            else if (CURRENCY_METRIC_TYPES.contains(dataItemType)) {
                rowMetrics.put(metric.getAliasField(), NwCurrencyObject.ZERO);
            }
            else {
                throw new CubeRuntimeException(ErrorCode.METRIC_TYPE_NOT_RECOGNIZED, dataItemType.toString(), metric.getAliasField(), this.cube.getName(), cubeOutputTable);
            }
        }

        // Get the row that will be updated by the cube.
        String rowNwId = null;
        boolean foundExistingRow = false;

        Document validRowFilter = CubeEventProcessor.getValidRowFilter(rowFilterCriteria);
        // Try searching first
        Map<String, Object> preExistingDisplayFields = new java.util.HashMap<>();

        // FOR UPDATE on the shared connection locks the existing row until that connection's
        // transaction ends, so concurrent events cannot interleave their read-modify-write of the
        // same metrics.
        try (final NwDbQueryResultSet res = new NwDbQueryStatementHighLevelBuilder(nwCtx, cubeOutputTable)
                .setFilterCriteria(validRowFilter)
                .setForUpdate(true)
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .build()
                .execute(conn)) {
            if (res.hasNext()) {
                Document row = res.next();
                rowNwId = row.getString("nwId");
                updateRowMetricsWithMetricsInDatabase(row, rowMetrics, metricTypes);
                CubeDisplayField.extractPreExistingDisplayFieldsFromDecisionalDataRecord(preExistingDisplayFields, row, this.cube.getDisplayFieldAliasFields());
                foundExistingRow = true;
            }
        }

        //Default to Insert if Query on row search does not exist
        if (!foundExistingRow) {
            // The insert may fail with a Duplicate Key error if the row was inserted concurrently.
            // The failure is ignored and the row is selected again below.
            Exception possibleDupKeyEx = null;
            Document validInsertDoc = CubeEventProcessor.createInsertDocFromRowFilter(validRowFilter);

            // The insert runs and commits on its own uncached connection, so the new row is
            // visible to other processors at once. Its failure does not affect the transaction on
            // conn.
            try (NwDbConnection uncachedTenantConn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
                new NwDbInsertStatementHighLevelBuilder(nwCtx, cubeOutputTable, validInsertDoc)
                        .build()
                        .execute(uncachedTenantConn);
                uncachedTenantConn.commit();
            }
            catch (Exception e) {
                NwServerLogger.debug(()-> String.format("Failed to insert row of decisional data into output table %s for cube %s. This should have been due to a Duplicate Key Error, which is expected (yet rare) behavior."
                        ,cubeOutputTable, this.cube.getName()), e);
                possibleDupKeyEx = e;
            }

            // Re-selecting with FOR UPDATE, rather than using the inserted document, takes the row
            // lock and picks up the nwId and the current metrics, whichever processor created the
            // row.
            try (final NwDbQueryResultSet res = new NwDbQueryStatementHighLevelBuilder(nwCtx, cubeOutputTable)
                    .setFilterCriteria(validRowFilter)
                    .setForUpdate(true)
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                    .build()
                    .execute(conn)) {

                if (!res.hasNext()) {
                    throw new CubeRuntimeException(possibleDupKeyEx, ErrorCode.INSERTING_DD_ROW_FAILED, cubeOutputTable, this.cube.getName(), rowFilterCriteria.toString());
                }

                Document row = res.next();
                rowNwId = row.getString("nwId");

                updateRowMetricsWithMetricsInDatabase(row, rowMetrics, metricTypes);
                CubeDisplayField.extractPreExistingDisplayFieldsFromDecisionalDataRecord(preExistingDisplayFields, row, this.cube.getDisplayFieldAliasFields());
            }
        }

        // Update the metric...
        for (CubeMetric metric : cube.getMetrics()) {
            // Don't update the metric if there is a Metric Routing Filter and it excludes the analyzed data.
            Document data = event.getQualifiedDataForCube(this.cube.getName());
            String metricRoutingFilterName = metric.getRoutingFilter();

            if (StringUtils.isNotEmpty(metricRoutingFilterName)) {
                CubeMetricRoutingFilter filter = cube.getMetricRoutingFilters().stream()
                        .filter(routingFilter -> StringUtils.equals(metricRoutingFilterName, routingFilter.getName()))
                        .findAny()
                        .orElse(null);
                if (filter == null) { // <-- if we are referencing a Filter that does not exist on the Cube, something is seriously wrong!
                    throw new CubeRuntimeException(ErrorCode.METRIC_ROUTING_FILTER_NOT_FOUND, metricRoutingFilterName, cube.getName());
                }

                boolean isExcludedFromMetric = new CubeMetricRoutingFilterProcessor(data, filter).shouldBeExcludedFromMetric();

                if (isExcludedFromMetric) {
                    continue; // <-- if the data is excluded from the Metric (by means of the metric routing Filter), we don't do any calculations!
                }
            }

            // Don't update the metric if there is a differentiatingDimension and the value matches the rollup or empty values
            String differentiatingDimension = metric.getDifferentiatingDimension();

            if (StringUtils.isNotEmpty(differentiatingDimension)) {
                Optional<CubeRegularDimension> dimensionMatch = cube.getDimensions().stream()
                        .filter(dim -> dim.getAliasField().equals(differentiatingDimension)).findFirst();
                if (dimensionMatch.isEmpty()) { // <-- if we are referencing a differentiatingDimension that does not exist on the Cube, something is seriously wrong!
                    throw new CubeRuntimeException(ErrorCode.DIFFERENTIATING_DIMENSION_NOT_DIMENSION, metric.getAliasField(), cube.getName(), differentiatingDimension);
                }

                CubeRegularDimension dimension = dimensionMatch.get();
                Object rollupValue = dimension.getRollUpSpecifier();
                Object emptyValue = dimension.getEmptySpecifier();
                Object dimensionValue = rowFilterCriteria.get(differentiatingDimension);

                // Rows at the rollup or empty value of the differentiating dimension keep their
                // stored metric. Only rows with a concrete value for that dimension are
                // recalculated.
                if (Objects.equals(rollupValue, dimensionValue) || Objects.equals(emptyValue, dimensionValue)) {
                    continue;
                }
            }

            // Calculate the metric.
            DataItemType metricType = metricTypes.get(metric.getAliasField());
            Object newMetricValue = null;

            if (NUMBER_METRIC_TYPES.contains(metricType)) {
                newMetricValue = this.calculateNumberMetric(rowMetrics, metric);
            }
            else if (CURRENCY_METRIC_TYPES.contains(metricType)) {
                newMetricValue = this.calculateCurrencyMetric(rowMetrics, metric);
            }
            else {
                NwServerLogger.error(() -> String.format("A Metric (%s) of an unsupported type (%s) somehow slipped throw previous validations. This Metric cannot be calculated – it will instead be set to null in the Decisional Data of the Cube (%s).", metric.getAliasField(), metricType, this.cube.getName()));
            }

            // Unsupported types store null. An existing value for that metric is therefore
            // overwritten with null.
            rowMetrics.put(metric.getAliasField(), newMetricValue);
        }

        // Build the updated row.
        Document row = new Document();
        // Dimensions go in first and display fields second, so a display field with the same key
        // as a dimension overrides it. Metrics are put last and override both.
        row.putAll(rowFilterCriteria);
        row.putAll(preExistingDisplayFields);

        for (java.util.Map.Entry<String, Object> metricElem : rowMetrics.entrySet()) {
            row.put(metricElem.getKey(), serializeMetric(metricElem, this.cube, metricTypes));
        }

        // Execute each Logic Block Hook.
        Map<String, Long> lbHookExecutionNanos = new java.util.HashMap<>();
        long lbHookExecutionTotalNanos = 0;
        long lbHookExecutionIgnoredNanos = 0;

        for (String logicBlockHook : getRelevantLogicBlockHooks()) {
            // Calculate the row-specific values of the relevant Calculation Fields. This seeds the data necessary to calculate the Calculation Fields of this Cube.
            seedCalculationFieldValues(row, null); // <-- Calculation Fields with no relevant Logic Block Name get updated.
            seedCalculationFieldValues(row, logicBlockHook); // <-- Calculation Fields with the relevant Logic Block Name get updated.

            // Execute the Logic Block.
            long lbHookExecutionStartNanos = System.nanoTime();
            // The hook may return a different document. Later hooks and the final update use its
            // result.
            row = CubeLogicBlockUtils.executeLogicBlock(nwCtx, cube.getContinuousTableName(), logicBlockHook, row);

            long lbHookExecutionDurationNanos = System.nanoTime() - lbHookExecutionStartNanos;

            // Cleanup the row-specific values of the Calculation Fields. Otherwise, all Calculation Fields will get persisted.
            this.removeCalculationFieldValues(row);

            lbHookExecutionNanos.put(logicBlockHook, lbHookExecutionDurationNanos);
            lbHookExecutionTotalNanos += lbHookExecutionDurationNanos;

            // loadedLogicBlocks lives for the life of this processor, so only the first run of
            // each hook across all rows and cubes is left out of the time limit.
            if (!loadedLogicBlocks.contains(logicBlockHook)) {
                lbHookExecutionIgnoredNanos += lbHookExecutionDurationNanos;
                loadedLogicBlocks.add(logicBlockHook);
                NwServerLogger.trace(() -> String.format("The %d nanoseconds that the first execution of the %s Logic Block Hook took will not be counted against the max allowed row processing execution time. This is because, on first execution, Logic Blocks must be loaded from the database and cached locally – which can take a meaningful amount of time.", lbHookExecutionDurationNanos, logicBlockHook));
            }
        }

        // The limit applies per row: the summed time of all hooks on this row, less first-run
        // time, must stay within 5 seconds.
        checkLogicBlockHookExecutionTime(lbHookExecutionTotalNanos, lbHookExecutionIgnoredNanos, lbHookExecutionNanos); // <-- check that the max allowed Logic Block Hook execution time has not been exceeded.

        // Execute the update.
        new NwDbUpdateStatementHighLevelBuilder(nwCtx, cubeOutputTable, row)
                .setFilterCriteria(new Document("nwId", rowNwId))
                .build()
                .execute(conn);
    }


    /**
     * Calculates values for all relevant Calculation Fields and adds them to the provided row.
     *
     * This is necessary so that the row-specific state of Calculation Fields can be passed to the Logic Block Hook for execution.
     *
     * @param rowData A row of Decisional Data that the Logic Block Hook will process.
     * @param relevantLogicBlock The Name of the Logic Block that will be executed, or null to process the Calculation Fields that do not name a Logic Block.
     */
    private void seedCalculationFieldValues(@NonNull final Document rowData, @Nullable final String relevantLogicBlock) {
        Objects.requireNonNull(this.cube, "Cube is null. Calculation fields cannot be processed for a null cube");
        Objects.requireNonNull(rowData, "Cube decisional data row is null before logic block execution. Calculation fields cannot be processed.");

        CubeCalculationField.getRelevantCalculationFields(this.cube.getCalculationFields(), this.event.getTriggeringDataTable(), relevantLogicBlock)
            .forEach(cf -> cf.addCalculationFieldValueToRow(this.event.getFullyQualifiedData(), rowData, this.cube.getName()));
    }


    /**
     * Removes the values of all Calculation Fields from the provided row.
     *
     * This is necessary so that the row-specific state of Calculation Fields can be excluded from updates to Decisional Data.
     *
     * @param rowData A row of Decisional Data that possibly once contained Calculation Field values, but no longer needs them.
     */
    private void removeCalculationFieldValues(@NonNull Document rowData) {
        Objects.requireNonNull(this.cube, "Cube is null. Calculation fields cannot be processed for a null cube");
        Objects.requireNonNull(rowData, "Cube decisional data row is null after logic block execution. Calculation fields cannot be processed.");

        // Removes every Calculation Field alias, even ones not seeded for this hook, so none of
        // them is persisted.
        this.cube.getCalculationFieldAliasFields().forEach(rowData::remove);
    }


    private void updateRowMetricsWithMetricsInDatabase(Document existingRow, Map<String, Object> rowMetrics, Map<String, DataItemType> metricTypes)  throws NwSysDataUtilsException {
        // Only keys already in rowMetrics are read, so stored fields that are not metrics are
        // ignored. A stored null keeps a null in place of the seeded zero, and the calculator sees
        // it.
        for (String rowMetricKey : rowMetrics.keySet()) {
            Object rowMetricValue = existingRow.get(rowMetricKey);

            // If the current value is null, we want our calculator to see that original null value.
            if (rowMetricValue == null) {
                // Do nothing. This avoids a ClassCastException.
            }
            else {
                DataItemType rowMetricType = metricTypes.get(rowMetricKey);

                if (NUMBER_METRIC_TYPES.contains(rowMetricType)) {
                    rowMetrics.put(rowMetricKey, NwDataConversionUtils.attemptConversion(BigDecimal.class, rowMetricValue));
                }
                else if (CURRENCY_METRIC_TYPES.contains(rowMetricType)) {
                    // Stored currency values are documents, converted back to NwCurrencyObject so
                    // currency calculators receive the same type they return.
                    Document rowMetricValueAsDoc = (Document) rowMetricValue;
                    NwCurrencyObject rowMetricValueAsCurrency = NwDataUtils.documentToObject(NwCurrencyObject.class, rowMetricValueAsDoc);
                    rowMetrics.put(rowMetricKey, rowMetricValueAsCurrency);
                }
                else {
                    NwServerLogger.error(() -> String.format("A Metric (%s) of an unsupported type (%s) somehow slipped throw previous validations. This Metric's current value in the Decisional Data of the Cube (%s) cannot be retrieved.", rowMetricKey, rowMetricType, this.cube.getName()));
                }
            }
        }
    }

    /**
     * Returns a List of all of the Logic Block Hooks which the Cube that owns this Cube Event Processor must execute for the triggering data table (and transaction type).
     * Logic Block Hooks which are configured to run only on other tables (or on other transaction types, in the case of add and subtract
     * Logic Block Hooks) are skipped.
     *
     * @return A List of all of the Logic Block Hooks which the Cube must run for the triggering data table (and transaction type).
     */
    public @NonNull List<String> getRelevantLogicBlockHooks() {
        Objects.requireNonNull(this.cube, "Cube is null. Logic block hooks cannot be retrieved for a null cube");

        List<String> logicBlocks = new java.util.ArrayList<>();

        // When the event carries both a workflow state and a state type, only the
        // workflow-current-load hooks apply and the add/subtract hook types are not checked.
        if ((StringUtils.isNotEmpty(this.event.getWorkflowCurrentState())) && (StringUtils.isNotEmpty(this.event.getWorkflowCurrentStateType()))) {
            for(CubeLogicBlockHookBase hook : this.cube.getWorkflowCurrentLoadLogicBlockHooks()) {
                if (isHookRelevantToEventDataSource(hook)) {
                    logicBlocks.add(hook.getLogicBlockName());
                }
            }
        }
        else {
            for (CubeLogicBlockHook hook : this.cube.getLogicBlockHooks()) {
                if (!this.isHookInvalidForEventType(hook)) {
                    if (isHookRelevantToEventDataSource(hook)) {
                        logicBlocks.add(hook.getLogicBlockName());
                    }
                }
            }
        }

        return logicBlocks;
    }

    private boolean isHookInvalidForEventType(@NonNull CubeLogicBlockHook hook) {
        // PRE_ADD hooks run only for ADD events and PRE_SUB hooks only for SUB events. Any other
        // hook type is never excluded here.
        return ((hook.getType() == CubeLogicBlockHookType.PRE_ADD) && (this.event.getType() != CubeEventType.ADD))
                || ((hook.getType() == CubeLogicBlockHookType.PRE_SUB) && (this.event.getType() != CubeEventType.SUB));
    }

    private boolean isHookRelevantToEventDataSource(@NonNull final CubeLogicBlockHookBase hook) {
        String hookDataSource = hook.getTableName();
        boolean hookIsRelevant;

        // A hook with no table name applies to events from every table.
        if(StringUtils.isEmpty(hookDataSource)) {
            hookIsRelevant = true;
        }
        else {
            hookIsRelevant = StringUtils.equals(this.event.getTriggeringDataTable(), hook.getTableName());
        }

        return hookIsRelevant;
    }


    private static void setConnectionTimeout(@NonNull final NwDbConnection conn) throws NwException {
        conn.setStatementTimeout(MAX_DB_LOCK_TIMEOUT_MILLIS);
    }

    /**
     * Throws if the Logic Block Hooks took longer than the max allowed execution time.
     *
     * @param totalExecutionTime The total execution time of all Logic Block Hooks.
     * @param ignoredExecutionTime The execution time of all Logic Block Hooks that should *not* be counted toward a timeout.
     * @param individualExecutionTimes The execution times of the individual Logic Block Hooks.
     */
    private static void checkLogicBlockHookExecutionTime(long totalExecutionTime, long ignoredExecutionTime, @NonNull Map<String, Long> individualExecutionTimes) {
        // The first-run time of newly loaded hooks is subtracted. For example, a total of 7 s with
        // 3 s ignored gives 4 s, which is within the 5 s limit.
        long normalizedExecutionTime = totalExecutionTime - ignoredExecutionTime;

        if (normalizedExecutionTime > MAX_LOGIC_BLOCKS_PROCESSING_NANOS) {
            throw new CubeRuntimeException(ErrorCode.LOGIC_BLOCK_HOOK_EXECUTION_TIME_EXCEEDED, Long.toString(normalizedExecutionTime), Long.toString(MAX_LOGIC_BLOCKS_PROCESSING_NANOS), individualExecutionTimes.toString());
        }
    }

    private static Object serializeMetric(final Map.Entry<String, Object> metricElem, final Cube cube, final Map<String, DataItemType> metricTypes) {
        try {
            if (metricElem.getValue() == null) {
                return null;
            }
            else {
                DataItemType metricType = metricTypes.get(metricElem.getKey());

                if (NUMBER_METRIC_TYPES.contains(metricType)) {
                    // Number and Time metrics are stored as Double, so BigDecimal precision beyond
                    // double is lost on save.
                    return NwDataConversionUtils.attemptConversion(Double.class, metricElem.getValue());
                }
                else if (CURRENCY_METRIC_TYPES.contains(metricType)) {
                    NwCurrencyObject value = (NwCurrencyObject) metricElem.getValue();
                    // Zero currency is stored as null, so a zero result clears the field instead
                    // of saving a zero amount.
                    if (value.equals(NwCurrencyObject.ZERO)) {
                        return null;
                    }

                    return NwDataUtils.objectToDocument(value);
                }
                else {
                    NwServerLogger.error(() -> String.format("A Metric (%s) of an unsupported type (%s) somehow slipped throw previous validations. This Metric cannot be serialized into the update document – it will instead be set to null in the Decisional Data of the Cube (%s).", metricElem.getKey(), metricType, cube.getName()));

                    return null;
                }
            }
        }
        catch (NwSysDataUtilsException e) {
            throw new CubeRuntimeException(e, ErrorCode.METRIC_SERIALIZATION_FAILED, metricElem.getKey());
        }
    }

    private static Document generateCubeLockQuery(final @NonNull NwContext nwCtx, final @NonNull CubeEvent event) {
        Set<String> cubeNamesToLock = new java.util.HashSet<>();

        for (CubeEventTargetedCube targetedCubeRef : event.getTargetedCubesKeyed().values()) {
            // If the Cube has already been processed, skip locking it.
            if (targetedCubeRef.isProcessed()) {
                continue;
            }

            Cube targetedCube = CubeCacheManager.getCube(nwCtx, targetedCubeRef.getCubeName());
            // Cubes missing from the cache are not locked. process later skips them as not found.
            if (targetedCube != null) {
                if (targetedCube.shouldLockDuringProcessing(nwCtx)) {
                    cubeNamesToLock.add(targetedCube.getName());
                }
            }
        }
        // Null means nothing to lock, and the caller then skips the lock query.
        if (cubeNamesToLock.isEmpty()) {
            return null;
        }
        // Sorted names keep the $in filter deterministic, and the query itself sorts by Cube so
        // locks are taken in the same order by every processor.
        List<String> sortedCubeNamesToLock = StructureUtils.buildSortedStringList(cubeNamesToLock);
        return new Document("Cube", new Document("$in", sortedCubeNamesToLock));
    }

    /**
     * Checks whether the Cube has already been processed for this Cube Event. If so, the Cube should be skipped.
     *
     * @param targetedCubeReference The Cube Event Targeted Cube that points to the particular targeted Cube to check.
     * @param targetedCubeName The Name of the Cube to check.
     *
     * @return true if the Cube Event has already been processed by this Cube; false otherwise.
     */
    private boolean checkCubeReferenceProcessed(final CubeEventTargetedCube targetedCubeReference, final String targetedCubeName) {
        if (targetedCubeReference.isProcessed()) {
            NwServerLogger.trace(() -> String.format("Skipping processing the Cube (%s) for the Cube Event (%s) because said Cube has already been processed for said Cube Event.", targetedCubeName, this.event));
            return true;
        }

        return false;
    }

    private boolean checkShouldSkip(final NwContext nwCtx, final String targetedCubeName, final boolean desireSynchronous) throws NwException {
        boolean shouldSkip = false;
        String skipReason = "";

        if (this.cube != null) {
            ZonedDateTime cubeInitStart = this.cube.getActivationStatus().getInitStart();

            // A sync/async mismatch marks the cube skipped but not processed, so the other mode
            // can still process it later.
            if (this.cube.isSynchronousProcessingEnabled() != desireSynchronous) {
                NwServerLogger.trace(() -> String.format("Skipping sync processing the Cube (%s) for the Cube Event (%s) because said Cube is not of the desired type (desireSynchronous = %s, cube.isSynchronous = %s).", targetedCubeName, this.event, desireSynchronous, this.cube.isSynchronousProcessingEnabled()));
                shouldSkip = true;
                skipReason = CubeRuntimeException.ErrorCode.SKIPPED_CUBE_SYNC_ASYNC_MISMATCH.getErrorMessage(nwCtx.getLocale(), new String[]{targetedCubeName, String.valueOf(this.cube.isSynchronousProcessingEnabled())});
            }
            else if ((cubeInitStart == null) || this.event.getCreatedDate().isBefore(cubeInitStart)) {
                NwServerLogger.trace(() -> String.format("Skipping processing the Cube (%s) for the Cube Event (%s) because said Cube Event was created before the Cube's Init Start date (Cube Event Creation = %s, Cube Init Start = %s).", targetedCubeName, this.event, this.event.getCreatedDateRaw(), NwDateUtils.toISODateTime(this.cube.getActivationStatus().getInitStart())));
                this.event.markCubeAsProcessed(nwCtx, targetedCubeName);
                shouldSkip = true;
                skipReason = CubeRuntimeException.ErrorCode.SKIPPED_CUBE_EVENT_OLD.getErrorMessage(nwCtx.getLocale(), new String[]{targetedCubeName});
            }
        }
        else {
            NwServerLogger.trace(() -> String.format("Skipping processing the Cube (%s) for the Cube Event (%s) because said Cube does not seem to exist anymore.", targetedCubeName, this.event));
            shouldSkip = true;
            skipReason = CubeRuntimeException.ErrorCode.SKIPPED_CUBE_NOT_FOUND.getErrorMessage(nwCtx.getLocale(), new String[]{targetedCubeName});
        }

        if (shouldSkip) {
            // Assumes the name is a key of getTargetedCubesKeyed, as it is when called from
            // process.
            this.event.getTargetedCubesKeyed().get(targetedCubeName).markAsSkipped();
            this.event.appendInsightMessage(new CubeEventInsightMessage(skipReason));
        }

        return shouldSkip;
    }


    @FunctionalInterface
    protected interface NumberMetricCalculatorFunction {
        BigDecimal apply(@NonNull final Map<String, Object> rowMetrics, @NonNull final CubeMetric metric, @NonNull final Cube cube, @NonNull final CubeEvent event);
    }

    @FunctionalInterface
    protected interface CurrencyMetricCalculatorFunction {
        NwCurrencyObject apply(@NonNull final Map<String, Object> rowMetrics, @NonNull final CubeMetric metric, @NonNull final Cube cube, @NonNull final CubeEvent event);
    }
}
