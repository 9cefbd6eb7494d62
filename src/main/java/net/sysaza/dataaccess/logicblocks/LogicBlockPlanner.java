package net.sysaza.dataaccess.logicblocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.logicblocks.exception.NwSysLBPlannerException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/*
 LogicBlockPlanner.java is a Java class which offers all the operations and functions
 that can be performed by Logic Blocks.
 */
public class LogicBlockPlanner {

    private final NwContext nwCtx;
    private final Document lbParamData;
    private final String planningVariableName;
    private final Object planningVariableValue;
    private final String shadowVariableName;
    private final String planningEntityId;
    private final String logicBlockRole;
    private Map<String, Document> plannerEntities;

    protected NwContext getNwCtx() {
        return nwCtx;
    }

    @LogicBlocks
    // Returns the planning variable name
    public String getPlanningVariableName() {
        return planningVariableName;
    }

    @LogicBlocks
    // Returns the planning variable value
    public Object getPlanningVariableValue() {
        return planningVariableValue;
    }

    @LogicBlocks
    // Returns the shadow variable name
    public String getShadowVariableName() {
        return shadowVariableName;
    }

    @LogicBlocks
    // Returns the planning entity id in the current run
    public String getPlanningEntityId() {
        return planningEntityId;
    }

    @LogicBlocks
    // Returns the role of the logic block
    public String getLogicBlockRole() {
        return logicBlockRole;
    }

    @LogicBlocks
    @NonNull
    // Constructor for LogicBlockPlanner
    // Inputs:
    //   nwCtx - NWS Context object
    //   driverDoc - The driver document; must contain "plannerLBParameterData"
    // Return: none
    public LogicBlockPlanner(@NonNull NwContext nwCtx, @NonNull Document driverDoc)
            throws NwSysLBPlannerException {
        Objects.requireNonNull(nwCtx, "Logic Block Planner context is null and is required.");
        Objects.requireNonNull(driverDoc, "Logic Block Planner driverDoc is null and is required.");
        this.nwCtx = nwCtx;
        // Every planning value comes from this sub-document, so without it the planner cannot be
        // built. The individual fields read next may each be null.
        this.lbParamData = driverDoc.getDocument("plannerLBParameterData");
        if (this.lbParamData == null) {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_LB_PARAMETER_DATA);
        }
        this.planningVariableName = lbParamData.getString("planningVariableName");
        this.planningVariableValue = lbParamData.get("planningVariableValue");
        this.shadowVariableName = lbParamData.getString("shadowVariableName");
        this.planningEntityId = lbParamData.getString("planningEntityId");
        this.logicBlockRole = lbParamData.getString("logicBlockRole");
    }

    @LogicBlocks
    // Retrieves data from a Context Table given a map of filters of field name, type, and comparer data
    // Inputs:
    //   contextTableName - name of the Context Table to fetch data from
    //   filters - a map of key:value pairs where the key is the field name in the context table entry to
    //             compare with, and the value is a Pair of the value's data type and the value
    //             to run the comparison against
    // Return:
    //   List of Maps of key:values pairs where the key is the field name and the value is the value the
    //   field has for the being returned entry
    public @NonNull List<Map<String, Object>> fetchContextTable(@NonNull String contextTableName,
            @NonNull Map<String, Pair<String, Object>> filters) throws NwException {
        Objects.requireNonNull(filters, "Filters shouldn't be null when trying to fetch a context table.");

        List<Map<String, Object>> listOfContextTableRecords = new ArrayList<>();

        if (filters.isEmpty()) {
            // With no filters the whole table is returned, as a new list of the stored record
            // maps.
            Map<Object, Map<String, Object>> contextTableRecords = getContextTable(contextTableName);
            listOfContextTableRecords.addAll(contextTableRecords.values());
        } else {
            String contextTableKeyField = getContextTableKeyField(contextTableName);
            // A single filter on the key field is answered directly from the context table map,
            // without needing a declared index. Any other filter set must exactly match one
            // declared index.
            if (filters.size() == 1 && filters.containsKey(contextTableKeyField)) {
                Pair<String, Object> rhsFilterInfo = filters.get(contextTableKeyField);
                // A filter whose Pair is null is rejected rather than treated as a wildcard.
                if (rhsFilterInfo == null) {
                    throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.NULL_FILTER_INFO);
                }
                Map<String, Object> singleRecord = getSingleRecordContextTable(contextTableName,
                                                        rhsFilterInfo.getRight(), rhsFilterInfo.getLeft());
                // A key with no matching record gives an empty list, not an error.
                if (singleRecord != null) {
                    listOfContextTableRecords.add(singleRecord);
                }
            } else {
                List<Map<String, Object>> indexedRecords = fetchIndexedRecords(contextTableName, filters);
                listOfContextTableRecords.addAll(indexedRecords);
            }
        }
        return listOfContextTableRecords;
    }

    @LogicBlocks
    // Inserts data into a Context Table
    // Inputs:
    //   contextTableName - name of the Context Table to put the record to
    //   contextTableRecordToInsert - a Map of key:value pairs where the key is the field name and
    //                                the value is the value to store for that field name
    // Return: none
    public void insertToContextTable(@NonNull String contextTableName,
            Map<String, Object> contextTableRecordToInsert) throws NwSysLBPlannerException {
        if (StringUtils.isEmpty(contextTableName)) {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_CONTEXT_TABLE_NAME);
        }
        if (contextTableRecordToInsert == null) {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.INSERTING_NULL_RECORD);
        }
        Objects.requireNonNull(this.nwCtx, "Logic Block Planner context is null and should never be null.");
        Map<String, List<String>> contextTableFieldsMap =
                nwCtx.getProperty(Map.class, "plannerContextTableFields");

        Objects.requireNonNull(contextTableFieldsMap, "Logic Block Planner context is missing plannerContextTableFields when trying to insert.");

        List<String> listOfFields = contextTableFieldsMap.get(contextTableName);
        if (listOfFields == null) {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_CONTEXT_TABLE_FIELD,
                    contextTableName);
        }
        // Every field of the record must be declared for the table, so an unknown field rejects
        // the whole insert before anything is written. Fields that are declared but absent from
        // the record are allowed.
        for (Map.Entry<String, Object> entry : contextTableRecordToInsert.entrySet()) {
            if (!listOfFields.contains(entry.getKey())) {
                throw new NwSysLBPlannerException(
                        NwSysLBPlannerException.ErrorCode.INVALID_CONTEXT_TABLE_FIELD_INSERTED, contextTableName,
                        entry.getKey());
            }
        }

        Map<Object, Map<String, Object>> contextTable = getContextTable(contextTableName);
        String contextTableKeyField = getContextTableKeyField(contextTableName);
        // Inserting a record whose key already exists replaces it in the table, and the old
        // record is taken out of the index buckets before the new one is indexed.
        if (contextTableRecordToInsert.containsKey(contextTableKeyField)) {
            Map<String, Object> previousRecord =
                    contextTable.put(contextTableRecordToInsert.get(contextTableKeyField), contextTableRecordToInsert);
            if (previousRecord != null) {
                removeIndexedRecord(contextTableName, previousRecord);
            }
            // The index is updated only after the table put has succeeded, so a failure while
            // indexing leaves the record in the table but unindexed.
            buildContextTableKeys(contextTableName, contextTableRecordToInsert);
        } else {
            throw new NwSysLBPlannerException(
                    NwSysLBPlannerException.ErrorCode.MISSING_CONTEXT_TABLE_KEY_FIELD_ON_INSERT, contextTableName,
                    contextTableKeyField);
        }
    }

    @LogicBlocks
    // Clears all entries from a Context Table
    // Inputs:
    //   contextTableName - name of the Context Table to remove all entries from
    // Return: none
    public void clearContextTable(@NonNull String contextTableName) throws NwSysLBPlannerException {
        Map<Object, Map<String, Object>> contextTable = getContextTable(contextTableName);
        // The index buckets are cleared before the table. If the table has no index map, the
        // exception is thrown before any data is removed.
        removeAllContextTableKeys(contextTableName);
        contextTable.clear();
    }

    @LogicBlocks
    // Deletes data from a Context Table given an entry to delete. If the entry doesn't exist
    // no error is thrown, this only matters if the Context Table name is wrong
    // Inputs:
    //   contextTableName - name of the Context Table to delete the entry from
    //   contextTableRecordToDelete - The Context Table entry to delete
    // Return: none
    public void deleteContextTableRecord(@NonNull String contextTableName,
            @Nullable Map<String, Object> contextTableRecordToDelete) throws NwSysLBPlannerException {
        if (contextTableRecordToDelete == null) {
            return;
        }

        Map<Object, Map<String, Object>> contextTable = getContextTable(contextTableName);
        String contextTableKeyFieldName = getContextTableKeyField(contextTableName);
        Object keyFieldValue = contextTableRecordToDelete.get(contextTableKeyFieldName);

        // Deletion is keyed only on the key field's value. The index entries are then removed
        // using the stored record's index field values.
        if (keyFieldValue != null && contextTable.containsKey(keyFieldValue)) {
            Map<String, Object> storedRecord = contextTable.remove(keyFieldValue);
            removeContextTableKeys(contextTableName, storedRecord);
        }
    }

    @LogicBlocks
    // Returns the entire map of planner entities, after loading in all planning variable data,
    // shadow variable data, and planning score data pulled from PlannerLBParameterData from the
    // Driver Doc
    // Return: a map of string (planner keys) and their planner entity Document
    public @NonNull Map<String, Document> getPlannerEntities() throws NwSysLBPlannerException {
        // The entities are built once and cached for the life of this planner. Later changes to
        // the context's plannerEntities are not seen.
        if (this.plannerEntities == null) {
            Objects.requireNonNull(this.nwCtx, "Logic Block Planner context is null and should never be null");
            this.plannerEntities = this.nwCtx.getProperty(Map.class, "plannerEntities");
            Objects.requireNonNull(this.plannerEntities, "Context is missing plannerEntities map.");
            // The cache holds merged copies, not the context's own documents. The copies are new
            // Documents built from each entry.
            this.plannerEntities = loadPlannerVariables(this.plannerEntities);
        }
        return this.plannerEntities;
    }

    @LogicBlocks
    // Returns the requested single instance of a planner entity. Should this planner entity not exist this returns an empty map
    // Inputs:
    //     rawValue - the raw value representing the planner record to get
    //     dataType - the raw value's data type as a string
    // Return: a map of string (planner keys) and their planner entity Document. The map should be empty if the planner record doesn't exist
    public @NonNull Map<String, Document> getSingleRecordPlannerEntity(@Nullable Object rawValue, @NonNull String dataType)
            throws NwException {
        // The converted value is cast to String, because entity keys are nwId strings. A
        // conversion that yields another type throws a ClassCastException here.
        String nwId = (String) LogicBlockRunTimeHelpers.convertRawValueToActualValue(rawValue, dataType);
        Map<String, Document> singlePlannerEntity = getPlannerEntities();
        Map<String, Document> returnValue = new HashMap<>(1);
        // A null converted id, or an id that is not present, gives an empty map rather than an
        // error.
        if (nwId != null && singlePlannerEntity.containsKey(nwId)) {
            returnValue.put(nwId, singlePlannerEntity.get(nwId));
        }
        return returnValue;
    }

    @LogicBlocks
    // Returns the requested data table as a map. An error is thrown if the data table doesn't exist
    // Inputs:
    //     dataTableName - The name of the data table to return
    // Return: a Map of string (data table keys) and their data entity Documents
    public @NonNull Map<String, Document> getDataTable(String dataTableName) throws NwSysLBPlannerException {
        if (StringUtils.isEmpty(dataTableName)) {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_DATA_TABLE_NAME);
        }
        Objects.requireNonNull(this.nwCtx, "Logic Block Planner context is null and should never be null");
        Map<String, Object> dataTables = this.nwCtx.getProperty(Map.class, "plannerDataSources");
        Objects.requireNonNull(dataTables, "plannerDataSources is required to access data tables, but is null");
        // The stored value is cast without a check. A data source that is not a map of Documents
        // fails only when it is used.
        Map<String, Document> dataTable = (Map<String, Document>) dataTables.get(dataTableName);
        if (dataTable == null) {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_DATA_TABLE_DATA,
                    dataTableName);
        }
        return dataTable;
    }

    @LogicBlocks
    // Returns the requested single instance of a data table's record. Should this record not exist this returns an empty map
    // Inputs:
    //     dataTableName - the name of the data table to get the record from
    //     rawValue      - the raw value representing the data table record to return
    //     dataType      - the raw value's data type as a string
    // Return: a Map of string (data table keys) and their data entity Documents. The map should be empty
    //         should the data table record not exist
    public @NonNull Map<String, Document> getSingleRecordDataTable(@NonNull String dataTableName, @Nullable Object rawValue,
            @NonNull String dataType) throws NwException {
        // As with entities, the converted value must be a String. A missing record gives an empty
        // map, but an unknown table name throws an exception.
        String nwId = (String) LogicBlockRunTimeHelpers.convertRawValueToActualValue(rawValue, dataType);
        Map<String, Document> dataTable = getDataTable(dataTableName);
        Map<String, Document> returnValue = new HashMap<>(1);
        if (nwId != null && dataTable.containsKey(nwId)) {
            returnValue.put(nwId, dataTable.get(nwId));
        }
        return returnValue;
    }

    @LogicBlocks
    // Returns table size
    // Input:
    //   tableName - name of the table to get the size of
    //   tableType - type of the table to get the size of (context / data / entity)
    // Return: size of the table as an integer
    public int getTableSize(String tableName, @NonNull String tableType)
            throws NwSysLBPlannerException {
        if (StringUtils.isEmpty(tableType)) {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_TABLE_TYPE, tableName);
        }
        // The table type is matched without regard to case. "Context", "DATA" and "entity" are all
        // accepted.
        tableType = tableType.toLowerCase();
        switch (tableType) {
            case "context":
                return getContextTable(tableName).size();
            case "data":
                return getDataTable(tableName).size();
            case "entity":
                // The "entity" type ignores tableName and always uses the single planner entity
                // map.
                return getPlannerEntities().size();
            default:
                throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.INVALID_TABLE_TYPE,
                        tableType, tableName);
        }
    }

    @LogicBlocks
    // Checks various table operations (i.e. in, ni, isempty, isnotempty)
    // Inputs:
    //   tableName - name of the table to do the operations against
    //   tableType - type of the table to do the operations against (context / data / entity)
    //   compareToValue - value to compare to (may be null if the conditional operator doesn't need it)
    //   conditionalOperator - an operator to do a comparison with. May be either:
    //     "in", "ni", "isempty", "isnotempty"
    // Return: a boolean representing whether the comparison is valid or not
    public boolean tableOperations(@Nullable String tableName, @NonNull String tableType,
            @Nullable Object compareToValue, @NonNull String conditionalOperator) throws NwSysLBPlannerException {
        if (StringUtils.isEmpty(conditionalOperator)) {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_CONDITIONAL_OPERATOR);
        }
        // The operator is also matched without regard to case. "IsEmpty" is therefore accepted.
        conditionalOperator = conditionalOperator.toLowerCase();
        switch (conditionalOperator) {
            case "in":
                return tableContains(tableName, tableType, compareToValue);
            case "ni":
                return tableDoesNotContain(tableName, tableType, compareToValue);
            case "isempty":
                return tableIsEmpty(tableName, tableType);
            case "isnotempty":
                return tableIsNotEmpty(tableName, tableType);
            default:
                throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.INVALID_CONDITIONAL_OPERATOR,
                        conditionalOperator);
        }
    }

    // Retrieves the entire Context Table map if the Context Table Name is valid. Should the name be invalid
    // an error will be thrown
    // Inputs:
    //   contextTableName - name of the Context Table to return
    // Return: a Map of the Context Table Records. Keys of the map are the context table keys and their corresponding
    //         values are Maps of field name:value pairs
    private @NonNull Map<Object, Map<String, Object>> getContextTable(String contextTableName)
            throws NwSysLBPlannerException {
        if (StringUtils.isEmpty(contextTableName)) {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_CONTEXT_TABLE_NAME);
        }
        Objects.requireNonNull(this.nwCtx, "Logic Block Planner context is null and should never be null");
        Map<String, Object> contextTables =
                this.nwCtx.getProperty(Map.class, "plannerContextTables");

        Objects.requireNonNull(contextTables, "Missing plannerContextTables property from context.");

        // A name that is present but mapped to null is reported separately from a name that is
        // absent.
        if (contextTables.containsKey(contextTableName)) {
            Map<Object, Map<String, Object>> contextTable =
                    (Map<Object, Map<String, Object>>) contextTables.get(contextTableName);
            if (contextTable == null) {
                throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.NULL_CONTEXT_TABLE_DATA,
                        contextTableName);
            }
            return contextTable;
        } else {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.INVALID_CONTEXT_TABLE_NAME,
                    contextTableName);
        }
    }

    // Returns the requested single instance of a context table record. Should this record not exist this returns null
    // Inputs:
    //     contextTableName - the name of the context table to get the record from
    //     rawValue      - the raw value representing the context table record to return
    //     dataType      - the raw value's data type as a string
    // Return: the context table record as a Map. Returns null should the record not exist
    private @Nullable Map<String, Object> getSingleRecordContextTable(String contextTableName, Object rawValue,
            String dataType) throws NwException {
        Object actualValue = LogicBlockRunTimeHelpers.convertRawValueToActualValue(rawValue, dataType);
        Map<Object, Map<String, Object>> ctxTable = getContextTable(contextTableName);
        if (actualValue != null && ctxTable.containsKey(actualValue)) {
            return ctxTable.get(actualValue);
        }
        return null;
    }

    // Retrieves the appropriate Context Table Key field based on the Context Table Name
    // Inputs:
    //   contextTableName - name of the Context Table to use to fetch the Context Table Key field name for
    // Return: a string with the Context Table Key field name
    private @NonNull String getContextTableKeyField(String contextTableName) throws NwSysLBPlannerException {
        Objects.requireNonNull(contextTableName, "Context table name can't be null when getting a context table key field.");
        Objects.requireNonNull(this.nwCtx, "Logic Block Planner context is null and should never be null");
        Map<String, String> contextTablesKeyFields = this.nwCtx.getProperty(Map.class, "plannerContextTableKeyFields");
        Objects.requireNonNull(contextTablesKeyFields, "Missing plannerContextTableKeyFields property from context.");
        if (contextTablesKeyFields.containsKey(contextTableName)) {
            String contextTableKeyField = contextTablesKeyFields.get(contextTableName);
            // A key field that is configured but empty counts as missing, so every operation that
            // needs the key fails on that table.
            if (StringUtils.isEmpty(contextTableKeyField)) {
                throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_CONTEXT_TABLE_KEY_FIELD,
                        contextTableName);
            }
            return contextTableKeyField;
        } else {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.INVALID_CONTEXT_TABLE_KEY_FIELD_NAME,
                    contextTableName);
        }
    }

    // Adds a Context Table record to the appropriate index maps, if any indexes exist for the context table
    // Inputs:
    //   contextTableName - name of the Context Table to use to when accessing indexes
    //   contextTableRecord - the record to add to the fetch map
    // Return: none
    private void buildContextTableKeys(String contextTableName, Map<String, Object> contextTableRecord)
            throws NwSysLBPlannerException {
        Objects.requireNonNull(contextTableName, "Context table name shouldn't be null when building context table keys.");
        Objects.requireNonNull(contextTableRecord, "Context table record shouldn't be null when building context table keys.");
        Objects.requireNonNull(this.nwCtx, "Logic Block Planner context is null and should never be null");
        Map<String, Map<String, List<String>>> allContextTableIndexes =
                this.nwCtx.getProperty(Map.class, "plannerContextTableFieldIndexIds");
        Objects.requireNonNull(allContextTableIndexes, "plannerContextTableFieldIndexIds is missing from the context.");
        Map<String, List<String>> contextTableIndexes = allContextTableIndexes.get(contextTableName);
        if (contextTableIndexes != null) {
            for (Map.Entry<String, List<String>> index : contextTableIndexes.entrySet()) {
                List<String> indexFieldNames = index.getValue();
                if (indexFieldNames == null) {
                    continue;
                }
                List<Pair<String, Object>> contextTableIndexData = new ArrayList<>(indexFieldNames.size());
                for (String indexFieldName: indexFieldNames) {
                    // A field the record lacks is indexed with a null value, so the record still
                    // lands in a bucket. A later fetch must pass null for that field to reach it.
                    contextTableIndexData.add(buildFieldAndValuePair(indexFieldName,
                            contextTableRecord.get(indexFieldName)));
                }

                // The key is built from the index's field names in their configured order. For a
                // record with region "N" and type "A" on index [region, type], the pairs are
                // (region,"N"), (type,"A"). fetchIndexedRecords builds its key in filter-map
                // iteration order, so the two keys match only if ContextTableCompositeKey is equal
                // whatever the pair order.
                ContextTableCompositeKey key = new ContextTableCompositeKey(contextTableIndexData);
                Map<String, Map<ContextTableCompositeKey, List<Object>>> plannerIndexedContextTables =
                        this.nwCtx.getProperty(Map.class, "plannerIndexedContextTables");

                Objects.requireNonNull(plannerIndexedContextTables,
                        "plannerIndexedContextTables is missing from the context.");

                Map<ContextTableCompositeKey, List<Object>> indexFromContext = plannerIndexedContextTables.get(contextTableName);

                // A table that declares index field lists but has no entry in
                // plannerIndexedContextTables is treated as misconfigured. The insert then fails
                // after the record has already been put into the context table.
                if (indexFromContext != null) {
                    List<Object> listOfSameIndexedRecords = indexFromContext.get(key);

                    if (listOfSameIndexedRecords == null) {
                        listOfSameIndexedRecords = new ArrayList<>();
                    }

                    listOfSameIndexedRecords.add(contextTableRecord);
                    indexFromContext.put(key, listOfSameIndexedRecords);
                } else {
                    throw new NwSysLBPlannerException(
                            NwSysLBPlannerException.ErrorCode.MISSING_CONTEXT_TABLE_INDEX, contextTableName);
                }
            }
        }
    }

    // Validates if a particular filter list is an index on a Context Table, throwing an error on failure
    // Inputs:
    //   contextTableName - name of the Context Table to validate the filter list against
    //   filters - a map of key:value pairs where the key is the field name in the context table entry to
    //             compare with, and the value is a Pair of the value's data type and the value
    //             to run the comparison against
    // Return: none, but an error is thrown if the filter list isn't a valid index
    private void validateFiltersAreAnIndex(String contextTableName, Map<String, Pair<String, Object>> filters)
            throws NwSysLBPlannerException {
        Objects.requireNonNull(contextTableName, "Context table name shouldn't be null when validating for an index");
        Objects.requireNonNull(filters, "Filters shouldn't be null when validating for an index.");
        Objects.requireNonNull(this.nwCtx, "Logic Block Planner context is null and should never be null");
        Map<String, Map<String, List<String>>> allContextTableIndexes =
                this.nwCtx.getProperty(Map.class, "plannerContextTableFieldIndexIds");
        Objects.requireNonNull(allContextTableIndexes, "plannerContextTableFieldIndexIds is missing from the context.");
        Map<String, List<String>> contextTableIndexes = allContextTableIndexes.get(contextTableName);
        if (contextTableIndexes != null) {
            boolean correctIndex = false;
            for (Map.Entry<String, List<String>> index : contextTableIndexes.entrySet()) {
                List<String> indexFields = index.getValue();
                if (indexFields == null) {
                    // An index with a null field list is compared as an empty list. It can only
                    // match an empty filter map, and fetchContextTable never sends an empty map
                    // here.
                    indexFields = new ArrayList<>();
                }
                Set<String> filterFields = filters.keySet();
                // The comparison uses isEqualCollection, so order does not matter but duplicate
                // field names in the index list do. An index listing [a, a] never matches the
                // filter key set {a}.
                correctIndex = CollectionUtils.isEqualCollection(indexFields, filterFields);
                if (correctIndex) {
                    break;
                }
            }
            if (!correctIndex) {
                throw new NwSysLBPlannerException(
                        NwSysLBPlannerException.ErrorCode.INVALID_FETCH_CONTEXT_TABLE_FILTERS,
                        contextTableName, filters.keySet().toString());
            }
        } else {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_CONTEXT_TABLE_INDEX_LIST,
                    contextTableName);
        }
    }

    // Retrieves indexed data from a Context Table given a map of filters of field name, type, and comparer data
    // Inputs:
    //   contextTableName - name of the Context Table to fetch data from
    //   filters - a map of key:value pairs where the key is the field name in the context table entry to
    //             compare with, and the value is a Pair of the value's data type and the value
    //             to run the comparison against
    // Return:
    //   List of Maps of key:values pairs where the key is the field name and the value is the value the
    //   field has for the being returned entry
    @SuppressWarnings("unchecked")
    private @NonNull List<Map<String, Object>> fetchIndexedRecords(String contextTableName,
            Map<String, Pair<String, Object>> filters) throws NwException {
        Objects.requireNonNull(contextTableName, "Context table name shouldn't be null when validating for an index");
        Objects.requireNonNull(filters, "Filters shouldn't be null when trying to fetch a context table.");
        // Only the complete set of fields of one declared index is accepted. For index [region,
        // type], the filters {region} or {region, type, code} are both rejected rather than
        // partially matched.
        validateFiltersAreAnIndex(contextTableName, filters);

        List<Pair<String, Object>> filterValues = new ArrayList<>();
        for (Map.Entry<String, Pair<String, Object>> filter: filters.entrySet()) {
            Pair<String, Object> rhsFilter = filter.getValue();
            if (rhsFilter == null) {
                throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.NULL_FILTER_INFO);
            }
            Object safeValue = LogicBlockRunTimeHelpers.convertRawValueToActualValue(rhsFilter.getRight(), rhsFilter.getLeft());
            filterValues.add(buildFieldAndValuePair(filter.getKey(), safeValue));
        }

        ContextTableCompositeKey key = new ContextTableCompositeKey(filterValues);
        // The filter values are converted with convertRawValueToActualValue before hashing. This
        // gives them the same types as the stored record values used in buildContextTableKeys;
        // otherwise equal values of different types would hash to different buckets.

        Objects.requireNonNull(this.nwCtx, "Logic Block Planner context is null and should never be null");
        Map<String, Map<ContextTableCompositeKey, List<Map<String, Object>>>> plannerIndexedContextTables =
                this.nwCtx.getProperty(Map.class, "plannerIndexedContextTables");

        Objects.requireNonNull(plannerIndexedContextTables);

        Map<ContextTableCompositeKey, List<Map<String, Object>>> indexFromContext = plannerIndexedContextTables.get(contextTableName);

        if (indexFromContext != null) {
            List<Map<String, Object>> listOfIndexedRecords = indexFromContext.get(key);
            if (listOfIndexedRecords != null) {
                // The live bucket list from the index is returned, not a copy. Changes the caller
                // makes to it alter the index.
                return listOfIndexedRecords;
            } else {
                return new ArrayList<>();
            }
        } else {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_CONTEXT_TABLE_INDEX_LIST,
                    contextTableName);
        }
    }

    private static @NonNull Pair<String, Object> buildFieldAndValuePair(String fieldName, Object fieldValue) {
        // The Pair is read-only: setValue ignores its argument and returns null.
        return new Pair<String, Object>() {
            @Override
            public String getLeft() {
                return fieldName;
            }

            @Override
            public Object getRight() {
                return fieldValue;
            }

            @Override
            public Object setValue(Object value) {
                return null;
            }
        };
    }

    // Removes this exact record object from every index bucket of the context table, if the
    // table has an index map
    private void removeIndexedRecord(String contextTableName, Object record) {
        Map<String, Map<ContextTableCompositeKey, List<Object>>> plannerIndexedContextTables =
                this.nwCtx.getProperty(Map.class, "plannerIndexedContextTables");
        Map<ContextTableCompositeKey, List<Object>> indexFromContext = plannerIndexedContextTables == null
                ? null : plannerIndexedContextTables.get(contextTableName);
        if (indexFromContext != null) {
            for (List<Object> bucket : indexFromContext.values()) {
                if (bucket != null) {
                    bucket.removeIf(indexed -> indexed == record);
                }
            }
        }
    }

    private void removeAllContextTableKeys(String contextTableName) throws NwSysLBPlannerException {
        Objects.requireNonNull(contextTableName, "Context table name shouldn't be null when validating for an index");
        Objects.requireNonNull(this.nwCtx, "Logic Block Planner context is null and should never be null.");
        Map<String, Map<ContextTableCompositeKey, List<Object>>> plannerIndexedContextTables =
                this.nwCtx.getProperty(Map.class, "plannerIndexedContextTables");

        Objects.requireNonNull(plannerIndexedContextTables, "plannerIndexedContextTables from the context shouldn't be null.");

        Map<ContextTableCompositeKey, List<Object>> indexFromContext = plannerIndexedContextTables.get(contextTableName);
        // A context table must have an entry in plannerIndexedContextTables, even if it declares
        // no indexes, or clearing it fails.
        if (indexFromContext == null) {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_CONTEXT_TABLE_INDEX_LIST,
                    contextTableName);
        } else {
            indexFromContext.clear();
        }
    }

    // Removes a Context Table record from the appropriate index maps, if any indexes exist for the context table
    // Inputs:
    //   contextTableName - name of the Context Table to use to when accessing indexes
    //   recordToBeRemoved - the record to delete from the fetch map
    // Return: none
    @SuppressWarnings("unchecked")
    private void removeContextTableKeys(String contextTableName, Map<String, Object> recordToBeRemoved)
            throws NwSysLBPlannerException {
        Objects.requireNonNull(recordToBeRemoved, "Record being deleted must not be null when cleaning up context table keys");
        Objects.requireNonNull(this.nwCtx, "Logic Block Planner context is null and should never be null");
        Map<String, Map<String, List<String>>> allContextTableIndexes =
                this.nwCtx.getProperty(Map.class, "plannerContextTableFieldIndexIds");
        Objects.requireNonNull(allContextTableIndexes, "Missing plannerContextTableFieldIndexIds from the context and is required.");
        Map<String, List<String>> contextTableIndexes = allContextTableIndexes.get(contextTableName);
        if (contextTableIndexes != null) {
            for (Map.Entry<String, List<String>> index: contextTableIndexes.entrySet()) {
                List<String> indexFields = index.getValue();
                if (indexFields != null) {
                    List<Pair<String, Object>> contextTableValues = new ArrayList<>(indexFields.size());

                    for (String indexField: indexFields) {
                        contextTableValues.add(buildFieldAndValuePair(indexField, recordToBeRemoved.get(indexField)));
                    }

                    ContextTableCompositeKey key = new ContextTableCompositeKey(contextTableValues);

                    Map<String, Map<ContextTableCompositeKey, List<Object>>> plannerIndexedContextTables =
                            this.nwCtx.getProperty(Map.class, "plannerIndexedContextTables");

                    Objects.requireNonNull(plannerIndexedContextTables, "Missing plannerIndexedContextTables from the context and is required.");

                    Map<ContextTableCompositeKey, List<Object>> indexFromContext = plannerIndexedContextTables.get(contextTableName);

                    if (indexFromContext != null) {
                        List<Object> listOfRecords = indexFromContext.get(key);
                        if (listOfRecords != null) {
                            // Bucket lists are matched by the record's map equality. If the record
                            // is not found in its bucket, an exception is thrown after it has
                            // already been removed from the table.
                            if (listOfRecords.contains(recordToBeRemoved)) {
                                listOfRecords.remove(recordToBeRemoved);
                            } else {
                                throw new NwSysLBPlannerException(
                                        NwSysLBPlannerException.ErrorCode.MISSING_CONTEXT_TABLE_RECORD_IN_INDEX,
                                        contextTableName, recordToBeRemoved.toString());
                            }
                        } else {
                            throw new NwSysLBPlannerException(
                                    NwSysLBPlannerException.ErrorCode.MISSING_CONTEXT_TABLE_DATA_FOR_INDEX,
                                    contextTableName);
                        }
                    } else {
                        throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_INDEX_FOR_CONTEXT_TABLE,
                                contextTableName);
                    }
                }
            }
        }
    }

    // Loads planning variable, shadow variable, and planning score data into the planner entities
    // Inputs:
    //   plannerEntities - a map of key:Document pairs, where key is the nwId and the Document is the planner record
    // Return: a map of key:Document pairs, where key is the nwId and the Document is the planner record with
    //         all of each planner record's planning, shadow, and score variables loaded
    @SuppressWarnings("unchecked")
    private @NonNull Map<String, Document> loadPlannerVariables(Map<String, Document> plannerEntities)
            throws NwSysLBPlannerException {
        Objects.requireNonNull(plannerEntities, "plannerEntities Is Required to be non null when loading planner variables");
        Map<String, Document> plannerEntitiesWithVariables = new HashMap<>();
        for (Map.Entry<String, Document> entry: plannerEntities.entrySet()) {
            String plannerEntityNwId = entry.getKey();
            // An entity with an empty or null key stops the whole load.
            if (StringUtils.isEmpty(plannerEntityNwId)) {
                throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_PLANNER_ENTITY_NWID);
            }
            // Each entity is copied before the variables are merged in, so the Documents stored in
            // the context are left unchanged.
            Document plannerEntityDoc = new Document(entry.getValue());
            // The merge order sets precedence, because putIfAbsent keeps the first value written.
            // An entity's own fields win over planning variables, planning variables over shadow
            // variables, and shadow variables over scores.
            loadPlanningVariables(plannerEntityNwId, plannerEntityDoc);
            loadShadowVariables(plannerEntityNwId, plannerEntityDoc);
            loadPlanningScores(plannerEntityNwId, plannerEntityDoc);
            plannerEntitiesWithVariables.put(plannerEntityNwId, plannerEntityDoc);
        }
        return plannerEntitiesWithVariables;
    }

    @SuppressWarnings("unchecked")
    private void loadPlanningScores(String nwId, Document plannerEntityDoc) {
        Objects.requireNonNull(nwId, "Planner entity nwId is required, but is null");
        Objects.requireNonNull(plannerEntityDoc, "Planner entity document is required, but is null.");
        Objects.requireNonNull(this.lbParamData, "Logic Block Parameter Data is trying to being accessed, but is null");
        if (lbParamData.containsKey("scoreValues")) {
            // The value is cast without a check. If "scoreValues" has another type, a
            // ClassCastException is thrown when it is first used.
            Map<String, Document> planningScoringValues = (Map<String, Document>) this.lbParamData.get("scoreValues");
            Document keyedPlannerScores = planningScoringValues.get(nwId);
            if (keyedPlannerScores != null) {
                Map<String, Object> keyedPlannerScoresAsMap = keyedPlannerScores.getDocumentAsMap();
                Objects.requireNonNull(keyedPlannerScoresAsMap, "Null pointer when getting a document as a map.");
                for (Map.Entry<String, Object> entry: keyedPlannerScoresAsMap.entrySet()) {
                    plannerEntityDoc.putIfAbsent(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void loadPlanningVariables(String nwId, Document plannerEntityDoc) {
        Objects.requireNonNull(nwId, "Planner entity nwId is required, but is null");
        Objects.requireNonNull(plannerEntityDoc, "Planner entity document is required to not be null.");
        Objects.requireNonNull(this.lbParamData, "Logic Block Parameter Data is trying to being accessed, but is null");
        if (lbParamData.containsKey("planningVariableValues")) {
            Map<String, Document> planningVariableValues =
                    (Map<String, Document>) this.lbParamData.get("planningVariableValues");
            Document keyedPlannerVariables = planningVariableValues.get(nwId);
            if (keyedPlannerVariables != null) {
                Map<String, Object> keyedPlannerVariablesAsMap = keyedPlannerVariables.getDocumentAsMap();
                Objects.requireNonNull(keyedPlannerVariablesAsMap, "Null pointer when getting a document as a map.");
                for (Map.Entry<String, Object> entry: keyedPlannerVariablesAsMap.entrySet()) {
                    plannerEntityDoc.putIfAbsent(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void loadShadowVariables(String nwId, Document plannerEntityDoc) {
        Objects.requireNonNull(nwId, "Planner entity nwId is required, but is null");
        Objects.requireNonNull(plannerEntityDoc, "Planner entity document is required to not be null.");
        Objects.requireNonNull(this.lbParamData, "Logic Block Parameter Data is trying to being accessed, but is null");
        if (lbParamData.containsKey("shadowVariableValues")) {
            Map<String, Document> shadowVariableValues =
                    (Map<String, Document>) this.lbParamData.get("shadowVariableValues");
            Document keyedShadowVariables = shadowVariableValues.get(nwId);
            if (keyedShadowVariables != null) {
                Map<String, Object> keyedShadowVariablesAsMap = keyedShadowVariables.getDocumentAsMap();
                Objects.requireNonNull(keyedShadowVariablesAsMap, "Null pointer when getting a document as a map.");
                for (Map.Entry<String, Object> entry: keyedShadowVariablesAsMap.entrySet()) {
                    plannerEntityDoc.putIfAbsent(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    // Checks if a context table, data table, or planner entity map is empty
    // Inputs:
    //   tableName - name of the table to check
    //   tableType - type of the table to check (context / data / entity)
    // Return: a boolean representing whether or not the table is empty
    private boolean tableIsEmpty(String tableName, String tableType) throws NwSysLBPlannerException {
        if (StringUtils.isEmpty(tableType)) {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_TABLE_TYPE, tableName);
        }
        tableType = tableType.toLowerCase();
        switch (tableType) {
            case "context":
                return getContextTable(tableName).isEmpty();
            case "data":
                return getDataTable(tableName).isEmpty();
            case "entity":
                return getPlannerEntities().isEmpty();
            default:
                throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.INVALID_TABLE_TYPE,
                        tableType, tableName);
        }
    }

    // Checks if a context table, data table, or planner entity map is not empty
    // Inputs:
    //   tableName - name of the table to check
    //   tableType - type of the table to check (context / data / entity)
    // Return: a boolean representing whether or not the table is not empty
    private boolean tableIsNotEmpty(String tableName, String tableType) throws NwSysLBPlannerException {
        if (StringUtils.isEmpty(tableType)) {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_TABLE_TYPE, tableName);
        }
        tableType = tableType.toLowerCase();
        switch (tableType) {
            case "context":
                return !getContextTable(tableName).isEmpty();
            case "data":
                return !getDataTable(tableName).isEmpty();
            case "entity":
                return !getPlannerEntities().isEmpty();
            default:
                throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.INVALID_TABLE_TYPE,
                        tableType, tableName);
        }
    }

    // Checks if a context table, data table, or planner entity map contains a key named by the variable
    // "compareToValue"
    // Inputs:
    //   tableName - name of the table to check
    //   tableType - type of the table to check (context / data / entity)
    //   compareToValue - The key to check if exists in the table
    // Output: a boolean representing whether or not the table contains a key of "compareToValue"
    private boolean tableContains(String tableName, String tableType, Object compareToValue)
            throws NwSysLBPlannerException {
        if (StringUtils.isEmpty(tableType)) {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_TABLE_TYPE,
                    tableName);
        }
        // Membership checks need a value to look up; a null value is reported as an error rather
        // than returning false.
        if (compareToValue == null) {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_COMPARE_TO_VALUE);
        }

        tableType = tableType.toLowerCase();
        switch (tableType) {
            case "context":
                // Context tables are keyed by the converted key values, so compareToValue must
                // already have the stored type. Data and entity tables are keyed by strings, so
                // toString is used for them: an Integer 5 matches the data key "5" but not a
                // context key stored as Long 5.
                return getContextTable(tableName).containsKey(compareToValue);
            case "data":
                return getDataTable(tableName).containsKey(compareToValue.toString());
            case "entity":
                return getPlannerEntities().containsKey(compareToValue.toString());
            default:
                throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.INVALID_TABLE_TYPE,
                        tableType, tableName);
        }
    }

    // Checks if a context table, data table, or planner entity map does not contain a key named by the variable
    // "compareToValue"
    // Inputs:
    //   tableName - name of the table to check
    //   tableType - type of the table to check (context / data / entity)
    //   compareToValue - The key to check if missing from the table
    // Output: a boolean representing whether or not the table lacks a key of "compareToValue"
    private boolean tableDoesNotContain(String tableName, String tableType, Object compareToValue)
            throws NwSysLBPlannerException {
        if (StringUtils.isEmpty(tableType)) {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_TABLE_TYPE,
                    tableName);
        }
        if (compareToValue == null) {
            throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.MISSING_COMPARE_TO_VALUE);
        }

        tableType = tableType.toLowerCase();
        switch (tableType) {
            case "context":
                return !getContextTable(tableName).containsKey(compareToValue);
            case "data":
                return !getDataTable(tableName).containsKey(compareToValue.toString());
            case "entity":
                return !getPlannerEntities().containsKey(compareToValue.toString());
            default:
                throw new NwSysLBPlannerException(NwSysLBPlannerException.ErrorCode.INVALID_TABLE_TYPE,
                        tableType, tableName);
        }
    }
}
