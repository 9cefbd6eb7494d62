/*
 * Converts the records of a configured table into workflow instances according to a migration
 * record that is looked up by the job's nwId. The constructor loads that migration record and
 * builds a lookup from a data item value (and, optionally, the current workflow state and state
 * type) to a target state. execute() then streams the candidate records on one connection and
 * re-reads each one on a second connection. There it creates the workflow instance, including on
 * any detail rows, and commits or rolls back per record while counting successes and failures.
 * getResults() reads those counters, so it should be called after execute().
 */
package net.sysaza.dataaccess.workflow.conversionutility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.dataaccess.workflow.WorkflowDeleteProcessor;
import net.sysaza.dataaccess.workflow.WorkflowInsertProcessor;
import net.sysaza.dataaccess.workflow.WorkflowNwException;
import net.sysaza.dataaccess.workflow.WorkflowNwException.ErrorCodeWorkflowNw;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class WorkflowConversionUtility {
    private NwContext nwCtx;
    private String nwId;
    /**
     * Incremented only after a record's commit in execute(); its partner field failed is
     * incremented only in handleFailure(), and getResults() derives the skipped count from both.
     */
    private int success;
    private int failed;
    private Document migrationDoc;
    /**
     * The outer key is a record's DataItem value, taken as the raw FieldValue or as the chameleon
     * object's data item value. The inner key is the from-state and from-state-type concatenation,
     * or "" when no from-state applies.
     */
    private Map<Object, Map<String, Document>> stateMapping;
    private String name;

    public WorkflowConversionUtility(NwContext nwCtx, Document jobDetails) throws NwException {
        this.nwCtx = nwCtx;
        // nwId must be assigned before getMigrationRecord() runs, because that query filters on
        // it.
        nwId = jobDetails.getString("nwId");
        success = 0;
        failed = 0;
        migrationDoc = getMigrationRecord();
        // The mapping is built here, before verifyInputs() runs, so a missing mapping list fails
        // in the constructor rather than in execute().
        stateMapping = createStateMapping(migrationDoc.getDocumentList("WorkflowStateMapping"), migrationDoc);
        name = migrationDoc.getString("WorkflowName");
    }

    /**
     * Builds a map from a field value to its target workflow states, keyed by "from state + from state type"
     * when filtering is enabled (otherwise by ""). A "znwDEFAULT" entry holds the fallback state.
     */
    private static Map<Object, Map<String, Document>> createStateMapping(List<Document> workflowStateMapping, Document migrationDoc) throws NwException {
        Map<Object, Map<String, Document>> filterMap = new HashMap<>();
        for (Document doc : workflowStateMapping) {
            Document workflowMap = new Document();
            workflowMap.put("WorkflowCurrentState", doc.getString("WorkflowCurrentState"));
            workflowMap.put("WorkflowCurrentStateType", doc.getString("WorkflowCurrentStateType"));

            Document newFieldFilterValue = doc.getDocument("FieldFilterValue");
            // An entry with no FieldFilterValue is keyed by its plain FieldValue and always uses
            // the inner key "", whether or not filtering is enabled.
            if (newFieldFilterValue == null) {
                final String oldFieldFilterValue = doc.getString("FieldValue");
                Map<String, Document> newMap = new HashMap<>();
                newMap.put("", workflowMap);
                filterMap.put(oldFieldFilterValue, newMap);
            } else {
                final NwChameleonObject chameleonObject = NwDataUtils.documentToObject(NwChameleonObject.class, newFieldFilterValue);
                // With filtering, several entries for the same value accumulate, one per
                // from-state. Without it, a later entry for the same value replaces the whole
                // inner map, so the last one wins.
                if (migrationDoc.getBoolean("FilterWorkflowStateAndType", false)) {
                    workflowMap.put("WorkflowFilteredFromState", doc.getString("WorkflowFilteredFromState"));
                    workflowMap.put("WorkflowFilteredFromStateType", doc.getString("WorkflowFilteredFromStateType"));
                    // The key is plain concatenation with no separator; for example, from-state
                    // "Open" and type "Manual" give "OpenManual". createWorkflowInstance() builds
                    // its lookup key the same way.
                    String workflowFromStateAndType = doc.getString("WorkflowFilteredFromState") + doc.getString("WorkflowFilteredFromStateType");
                    if (filterMap.containsKey(chameleonObject.getDataItemValue())) {
                        Map<String, Document> currentMap = filterMap.get(chameleonObject.getDataItemValue());
                        currentMap.put(workflowFromStateAndType, workflowMap);
                        filterMap.put(chameleonObject.getDataItemValue(), currentMap);
                    } else {
                        Map<String, Document> newMap = new HashMap<>();
                        newMap.put(workflowFromStateAndType, workflowMap);
                        filterMap.put(chameleonObject.getDataItemValue(), newMap);
                    }
                } else {
                    Map<String, Document> newMap = new HashMap<>();
                    newMap.put("", workflowMap);
                    filterMap.put(chameleonObject.getDataItemValue(), newMap);
                }
            }
        }
        // The default is added after all entries, so it overwrites any mapping entry whose value
        // is itself "znwDEFAULT".
        Document defaultValue = new Document();
        defaultValue.put("WorkflowCurrentState", migrationDoc.getString("DefaultWorkflowState"));
        defaultValue.put("WorkflowCurrentStateType", migrationDoc.getString("DefaultWorkflowStateType"));
        Map<String, Document> newMap = new HashMap<>();
        newMap.put("", defaultValue);
        filterMap.put("znwDEFAULT", newMap);
        return filterMap;
    }

    public void execute() throws NwException {
        verifyInputs();
        // For header/detail business data, the header schema is processed here and detail rows are
        // handled per header record in processDetailSliming().
        final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, migrationDoc.getString("WorkflowTable"));
        String table = migrationDoc.getString("WorkflowTable");
        if (bdm.getHeaderDetail()) {
            if (StringUtils.isEmpty(bdm.getHeaderSchema())) {
                throw new WorkflowNwException(ErrorCodeWorkflowNw.HEADER_DETAIL_NOT_SPEC);
            }
            table = bdm.getHeaderSchema();
        }
        // Both connections are closed when the method exits. Commit and rollback are only ever
        // issued on updateConnection, which leaves the stream on queryConnection separate from the
        // per-record transactions.
        try (
                NwDbConnection queryConnection = NwDbConnection.getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData());
                NwDbConnection updateConnection = NwDbConnection.getUncachedConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData(), null)
        ) {
            Document queryDoc = new Document();
            // When existing instances are skipped, the query already excludes records that carry
            // one, so the delete step below only runs in the other mode.
            if (migrationDoc.getBoolean("SkipExistingWorkflowInstances", false)) {
                queryDoc.append("znwWorkflowInstance", new Document("$empty", null));
            }
            // Only records modified after the migration's DateTime are converted; the value is
            // compared as a string.
            if (migrationDoc.getString("DateTime") != null) {
                queryDoc.append("nwLastModifiedDate", new Document("$gt", migrationDoc.getString("DateTime")));
            }
            try (
                    NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
                            .setFilterCriteria(queryDoc)
                            .setSortOrder(Arrays.asList("nwId"))
                            .setStreamMode(true)
                            .build()
                            .execute(queryConnection)) {
                while (resultSet.hasNext()) {
                    Document recordForNwId = resultSet.next();
                    verifyRecord(recordForNwId);
                    // Re-read each record on the update connection so it can be locked and committed individually
                    final NwDbQueryStatementHighLevelBuilder builder =
                            new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
                                    .setFilterCriteria(new Document("nwId", recordForNwId.getString("nwId")))
                                    .setStreamMode(true);
                    // Row locking is requested only when the context reports an active data
                    // transform.
                    if (!StringUtils.isEmpty(AsyncLogicBlockBatchService.getDataTransformFromContext(nwCtx))) {
                        builder.setForUpdate(true);
                    }
                    try (NwDbQueryResultSet oneRecordresultSet = builder.build().execute(updateConnection)) {
                        if (!oneRecordresultSet.hasNext()) {
                            // A record that no longer matches on the update connection is thrown
                            // here and lands in the outer catch, where it is counted as failed
                            // with no nwId.
                            throw new WorkflowNwException(ErrorCodeWorkflowNw.NO_RECORD_MATCHING_QUERY);
                        }
                        Document record = oneRecordresultSet.next();
                        try {
                            verifyRecord(record);
                            Document workflowInstance = createWorkflowInstance(migrationDoc, record);

                            // Without skipping, an existing instance is deleted before the new one
                            // is inserted, so a record ends with a single instance in the mapped
                            // state.
                            if (!(migrationDoc.getBoolean("SkipExistingWorkflowInstances", false)) && record.getDocument("znwWorkflowInstance") != null) {
                                new WorkflowDeleteProcessor(nwCtx, table, updateConnection, new Document("nwId", record.getString("nwId"))).processDelete();
                            }

                            final WorkflowInsertProcessor workflow = new WorkflowInsertProcessor.Builder()
                                    .setTransactionNwId(record.getString("nwId"))
                                    .setTransactionTable(table)
                                    .setNwContext(nwCtx)
                                    .setNwDbConnection(updateConnection)
                                    .build();
                            workflow.processInsert(workflowInstance.getString("WorkflowCurrentState"), workflowInstance.getString("WorkflowCurrentStateType"), true);

                            if (bdm.getHeaderDetail()) {
                                // An empty detail list throws inside the per-record try, so the
                                // header insert is rolled back and the record is counted as
                                // failed.
                                if (bdm.getDetailSchemaList() == null || bdm.getDetailSchemaList().isEmpty()) {
                                    throw new WorkflowNwException(ErrorCodeWorkflowNw.INVALID_DETAIL_TABLE);
                                }
                                for (String detailTable : bdm.getDetailSchemaList()) {
                                    processDetailSliming(updateConnection, record.getString("nwId"), detailTable, workflowInstance);
                                }
                            }

                            // The commit comes after the header and all its detail rows, so each
                            // record's changes are kept or rolled back together.
                            updateConnection.commit();
                            success++;
                        } catch (NwException ex) {
                            // A per-record failure is logged and the loop continues with the next
                            // record. An exception thrown by handleFailure itself ends the loop.
                            handleFailure(table, updateConnection, record.getString("nwId"), ex);
                        }
                    } catch (NwException ex) {
                        handleFailure(table, updateConnection, null, ex);
                    }
                }
            } catch (NwException ex) {
                // This wrapper is itself an Exception, so the outer catch below wraps it again as
                // ERROR_CONNECTION. Errors from verifyInputs() and the table lookup occur before
                // the try and are not wrapped.
                throw new WorkflowNwException(ex, true, ErrorCodeWorkflowNw.ERROR_DURING_MIGRATION);
            }
        } catch (Exception ex) {
            throw new WorkflowNwException(ex, true, ErrorCodeWorkflowNw.ERROR_CONNECTION);
        }
    }

    private void handleFailure(String table, NwDbConnection updateConnection, String recordNwId, NwException ex)
            throws NwException {
        // The counter is incremented before the rollback, so the record counts as failed even if
        // the rollback throws.
        failed++;
        updateConnection.rollback();
        if (!StringUtils.isEmpty(AsyncLogicBlockBatchService.getDataTransformFromContext(nwCtx))) {
            // In a data transform run, each failure is recorded on the active transform as an
            // informational message with its localized text.
            new DataTransformExecutionDetailMessage.Builder()
                    .setSeverity(DataTransformConstants.INFO_SEVERITY)
                    .setTableName(table)
                    .setTransformedRecordNwId(recordNwId)
                    .setDescription(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE))
                    .build().insertToActiveTransform(nwCtx);
        }
    }

    private void verifyInputs() throws NwException {
        if (nwCtx == null) {
            throw new WorkflowNwException(ErrorCodeWorkflowNw.MIGRATION_NULL_NWCTX);
        }
        if (StringUtils.isEmpty(nwId)) {
            throw new WorkflowNwException(ErrorCodeWorkflowNw.MIGRATION_NULL_NWID);
        }
        if (stateMapping == null) {
            throw new WorkflowNwException(ErrorCodeWorkflowNw.MIGRATION_WORKFLOW_MAPPING);
        }
        if (!stateMapping.containsKey("znwDEFAULT")) {
            throw new WorkflowNwException(ErrorCodeWorkflowNw.NO_ZNWDEFAULT);
        }
        // DataItem must be present because createWorkflowInstance() reads the record's value under
        // that name, and that value is the key into stateMapping.
        if (StringUtils.isEmpty(migrationDoc.getString("WorkflowTable")) || StringUtils.isEmpty(migrationDoc.getString("WorkflowName")) || StringUtils.isEmpty(migrationDoc.getString("DataItem")) || StringUtils.isEmpty(migrationDoc.getString("WorkflowStateLookup"))) {
            throw new WorkflowNwException(ErrorCodeWorkflowNw.MIGRATION_INVALID_DOC);
        }
    }

    private static void verifyRecord(Document record) throws NwException {
        // Called on both the streamed row and the re-read row, because each of them is used for
        // its nwId.
        if (record == null || StringUtils.isEmpty(record.getString("nwId"))) {
            throw new WorkflowNwException(ErrorCodeWorkflowNw.MIGRATION_INVALID_RECORD);
        }
    }

    private void processDetailSliming(NwDbConnection updateConnection, String nwHeaderId, String detailTable, Document workflowInstance) throws NwException {
        if (StringUtils.isEmpty(nwHeaderId) || StringUtils.isEmpty(detailTable) || workflowInstance == null) {
            throw new WorkflowNwException(ErrorCodeWorkflowNw.PROCESSDETAILSLIMING_ERROR);
        }
        // Detail rows are linked to their header through nwHeaderId. Each row gets the same state
        // and state type as the header, on the same connection and transaction.
        final NwDbQueryStatementHighLevelBuilder builder = new NwDbQueryStatementHighLevelBuilder(nwCtx, detailTable)
                .setFilterCriteria(new Document("nwHeaderId", nwHeaderId))
                .setStreamMode(true);
        if (!StringUtils.isEmpty(AsyncLogicBlockBatchService.getDataTransformFromContext(nwCtx))) {
            builder.setForUpdate(true);
        }
        try (NwDbQueryResultSet resultSet = builder.build().execute(updateConnection)) {
            while (resultSet.hasNext()) {
                Document record = resultSet.next();
                if (StringUtils.isEmpty(record.getString("nwId"))) {
                    // A detail row without an nwId fails the whole header record. Rows already
                    // inserted for it are undone by the caller's rollback.
                    throw new WorkflowNwException(ErrorCodeWorkflowNw.PROCESSDETAILSLIMING_ERROR_2);
                }

                final WorkflowInsertProcessor workflow = new WorkflowInsertProcessor.Builder()
                        .setTransactionNwId(record.getString("nwId"))
                        .setTransactionTable(detailTable)
                        .setNwContext(nwCtx)
                        .setNwDbConnection(updateConnection)
                        .build();
                workflow.processInsert(workflowInstance.getString("WorkflowCurrentState"), workflowInstance.getString("WorkflowCurrentStateType"), true);
            }
        }
    }

    public Document getResults() throws NwException {
        Document result = new Document();
        long tableSize = getTableSize();
        result.put("Name", name);
        // The table size counts every row, not only those the filters selected, so records
        // excluded by SkipExistingWorkflowInstances or DateTime appear as skipped. For example,
        // 100 rows with 70 successes and 5 failures give "Skipped: 25". If execute() has not run,
        // every row is reported as skipped.
        result.put("Summary", "Success: " + success + " Failed: " + failed + " Skipped: " + (tableSize - success - failed));
        return result;
    }

    /**
     * This resolves the table the same way execute() does, so the count is taken from the header
     * schema for header/detail data.
     */
    private long getTableSize() throws NwException {
        final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, migrationDoc.getString("WorkflowTable"));
        String table = migrationDoc.getString("WorkflowTable");
        if (bdm.getHeaderDetail()) {
            if (StringUtils.isEmpty(bdm.getHeaderSchema())) {
                throw new WorkflowNwException(ErrorCodeWorkflowNw.HEADER_DETAIL_NOT_SPEC);
            }
            table = bdm.getHeaderSchema();
        }
        long result = 0;
        NwDbConnection connection = NwDbConnection.getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData());
        try (
                NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
                        .setStreamMode(true)
                        .build()
                        .execute(connection)) {
            // The query has no filter criteria, so this is the total row count of the table.
            result = resultSet.getTotalRecordCount();
        } catch (Exception ex) {
            throw new WorkflowNwException(ex, true, ErrorCodeWorkflowNw.ERROR_QUERYING_TABLE);
        }
        return result;
    }

    private Document getMigrationRecord() throws NwException {
        final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, "WorkflowInstanceCreatorTable");
        Document result = new Document();
        NwDbConnection connection = NwDbConnection.getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData());
        try (
                NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, "WorkflowInstanceCreatorTable")
                        .setFilterCriteria(new Document("nwId", nwId))
                        .setStreamMode(true)
                        .build()
                        .execute(connection)) {
            // If several rows match, the last one read is used.
            while (resultSet.hasNext()) {
                result = resultSet.next();
            }
            if (result.isEmpty()) {
                // This is thrown inside the try, so the catch below rewraps it as
                // MIG_ERROR_QUERYING_TABLE.
                throw new WorkflowNwException(ErrorCodeWorkflowNw.INVALID_WF_MIGRATION);
            }
        } catch (Exception ex) {
            throw new WorkflowNwException(ex, true, ErrorCodeWorkflowNw.MIG_ERROR_QUERYING_TABLE);
        }
        return result;
    }

    private Document createWorkflowInstance(Document currentMigrationDoc, Document record) throws NwException {
        String workflowName = currentMigrationDoc.getString("WorkflowName");
        if (StringUtils.isEmpty(workflowName)) {
            throw new WorkflowNwException(ErrorCodeWorkflowNw.EMPTY_WORKFLOW_NAME);
        }
        String workflowStateLookup = currentMigrationDoc.getString("WorkflowStateLookup");
        if (StringUtils.isEmpty(workflowStateLookup)) {
            throw new WorkflowNwException(ErrorCodeWorkflowNw.EMPTY_WORKFLOW_STATE_LOOKUP);
        }
        // If WorkflowStateTypeLookup is absent, "WorkflowStateTypes" is used; the check below only
        // fails on a value that is present but empty.
        String workflowStateTypeLookup = currentMigrationDoc.getString("WorkflowStateTypeLookup", "WorkflowStateTypes");
        if (StringUtils.isEmpty(workflowStateTypeLookup)) {
            throw new WorkflowNwException(ErrorCodeWorkflowNw.EMPTY_WORKFLOW_STATE_TYPE_LOOKUP);
        }
        String workflowTable = currentMigrationDoc.getString("WorkflowTable");
        if (StringUtils.isEmpty(workflowTable)) {
            throw new WorkflowNwException(ErrorCodeWorkflowNw.EMPTY_WORKFLOW_TABLE);
        }

        // The lookup uses the value's equals(), so its type must match the mapping key. For
        // example, an Integer 3 does not find a key stored as the String "3", and the record then
        // falls back to the default state.
        Object recordValue = record.get(currentMigrationDoc.getString("DataItem"));

        // This reads the field migrationDoc instead of the parameter; execute() passes the same
        // object, so the two agree there.
        final boolean filteredWorkflowStateAndType = migrationDoc.getBoolean("FilterWorkflowStateAndType", false);
        final String workflowCurrentState;
        final String workflowCurrentStateType;
        String mapKey = "";
        if (filteredWorkflowStateAndType && record.getDocument("znwWorkflowInstance") != null) {
            // With filtering on, a record without a znwWorkflowInstance keeps the empty map key. The
            // fields in that instance are also assumed to be non-null, because equals is called on
            // them.
            String recordsWorkflowState = record.getDocument("znwWorkflowInstance").getString("WorkflowCurrentState");
            String recordsWorkflowStateType = record.getDocument("znwWorkflowInstance").getString("WorkflowCurrentStateType");
            String workflowStateAndTypeKey = recordsWorkflowState + recordsWorkflowStateType;
            if (stateMapping.get(recordValue) != null && stateMapping.get(recordValue).get(workflowStateAndTypeKey) != null && recordsWorkflowState.equals(stateMapping.get(recordValue).get(workflowStateAndTypeKey).getString("WorkflowFilteredFromState")) && recordsWorkflowStateType.equals(stateMapping.get(recordValue).get(workflowStateAndTypeKey).getString("WorkflowFilteredFromStateType"))) {
                mapKey = workflowStateAndTypeKey;
            }
        }

        // Fall back to the default state when no mapping matches the record's value
        if (stateMapping.containsKey(recordValue) && stateMapping.get(recordValue).get(mapKey) != null) {
            workflowCurrentState = stateMapping.get(recordValue).get(mapKey).getString("WorkflowCurrentState");
            workflowCurrentStateType = stateMapping.get(recordValue).get(mapKey).getString("WorkflowCurrentStateType");
        } else {
            workflowCurrentState = stateMapping.get("znwDEFAULT").get("").getString("WorkflowCurrentState");
            workflowCurrentStateType = stateMapping.get("znwDEFAULT").get("").getString("WorkflowCurrentStateType");
        }

        Document result = new Document();
        result.put("WorkflowName", workflowName);
        result.put("WorkflowCurrentState", workflowCurrentState);
        result.put("WorkflowCurrentStateType", workflowCurrentStateType);
        result.put("WorkflowStateLookup", workflowStateLookup);
        result.put("WorkflowStateTypeLookup", workflowStateTypeLookup);
        result.put("WorkflowTable", workflowTable);
        // Within this class only WorkflowCurrentState and WorkflowCurrentStateType are read from
        // the returned document, for the header and detail inserts.
        result.put("WorkflowChanged", false);
        return result;
    }

}
