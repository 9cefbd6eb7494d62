/*
 * Decides whether a data item may be converted to translatable text by running a set of usage
 * checks and then a trial run of the translatable-text transform on it. validateDataItem is the
 * entry point. Each private check reads one source: find-usages results for subtables, permission
 * access rules, lookup data items with their table schemas, workflow types, table-schema unique
 * indexes and join fields, or the data mapper. From that source it builds a map from field name to
 * the set of records using that field, and it fails when the data item name is one of the keys.
 * The public getNamesOf methods build those maps, take an optional extra filter and can be called
 * on their own. All checks append to the caller's message list through logError, and the class
 * keeps no state beyond its constants.
 */
package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.authorization.PermissionsHandler;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.TableSchemaUtils;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.findusages.DataItemFindUsagesUtils;
import net.sysaza.findusages.UsageProfile;
import net.sysaza.logicblocks.LBMessageSeverity;
import net.sysaza.logicblocks.LBMessageTypes;
import net.sysaza.logicblocks.utilities.LBTranslatableTextTransform;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Class represents all necessary checks, to make sure if the DataItem can be translated automatically
 *
 */
public class GlobalizationDataItemTransformValidatorUtils {

    /**
     * Column on a data item record that names the lookup's primary search field directly. It is
     * also a key in DATA_ITEMS_FIELD_TYPE_MAP, so the lookup query types it as text.
     */
    private static final String primarySearchFieldOnDataItem = "RelatedSchemaField";
    /**
     * Column on a table schema record. It is read as the primary search field when the data item
     * leaves primarySearchFieldOnDataItem empty.
     */
    private static final String primarySearchFieldOnTable = "LookupField";
    /**
     * Field types handed to the data item query in getNamesOfAllTextTypeLookupPrimarySearchFields.
     * Map.of builds an unmodifiable map and throws IllegalArgumentException at class
     * initialisation if two keys are equal, so any new key must differ from the six already here.
     */
    public static final Map<String, NwDataFieldType> DATA_ITEMS_FIELD_TYPE_MAP = Map.of(
            "DataItem", NwDataFieldType.TEXT,
            "Lifecycle", NwDataFieldType.TEXT,
            "SystemGroup", NwDataFieldType.TEXT,
            "RelatedTableSchema", NwDataFieldType.TEXT,
            "DataItemType", NwDataFieldType.TEXT,
            primarySearchFieldOnDataItem, NwDataFieldType.TEXT
    );

    /**
     * WorkflowTypes table in the TENANTCORE business data model. Its table type also selects the
     * connection opened in getNamesOfAllWorkflowTypeFields.
     */
    private static final NwDbTableTypeEntry WORKFLOWTYPES_TABLE_ENTRY = new NwDbTableTypeEntry("WorkflowTypes", BdmType.TENANTCORE);
    /**
     * Field types passed with the workflow type query. The WorkflowTypesSub subtable read from
     * each record is not listed here.
     */
    public static final Map<String, NwDataFieldType> WORKFLOWTYPES_FIELD_TYPE_MAP = Map.of(
            "WorkflowTypeName", NwDataFieldType.TEXT,
            "Lifecycle", NwDataFieldType.TEXT,
            "SystemGroup", NwDataFieldType.TEXT
    );

    /**
     * Keys read from table schema records by addToUniqueMap. Indexes rows carry IndexId and
     * Unique, IndexFields rows carry IndexId and IndexFieldName, and IndexId links the two.
     */
    private static final String INDEX_SUBTABLE = "Indexes";
    private static final String INDEX_FIELDS_SUBTABLE = "IndexFields";
    private static final String IS_UNIQUE_KEY = "Unique";
    private static final String INDEX_ID_KEY = "IndexId";
    private static final String INDEX_FIELD_NAME_KEY = "IndexFieldName";

    /**
     * Keys read by addToJoinMap. Only a schema whose TableSchemaType is Join has its JoinFields
     * rows read, and each row names one field per side in Table1Fields and Table2Fields.
     */
    private static final String TABLE_SCHEMA_TYPE = "TableSchemaType";
    private static final String JOIN_TABLE = "Join";
    private static final String JOIN_FIELDS_SUBTABLE = "JoinFields";
    private static final String TABLE_1_FIELDS = "Table1Fields";
    private static final String TABLE_2_FIELDS = "Table2Fields";


    /**
     * Private so the class holds only static methods and is never instantiated.
     */
    private GlobalizationDataItemTransformValidatorUtils() {

    }

    /**
     * returns true if data item is safe to convert
     *
     * @param nwCtx
     * @param dataItemName
     * @param userMessageList
     * @return
     * @throws NwException
     */
    public static boolean validateDataItem(NwContext nwCtx, String dataItemName, List<FormattedErrorMessage> userMessageList) throws NwException {
        // Checks are combined with &=, which unlike && always evaluates its right side. Every
        // check therefore runs and adds its own warnings even after an earlier one has failed, so
        // the caller gets all blocking usages in one pass; the order of the calls only sets the
        // order of the messages.
        boolean ableToConvert = true;

        //check usages:
        ableToConvert &= checkIfUsedInSubtables(nwCtx, dataItemName, userMessageList);
        ableToConvert &= checkIfUsedInSecurityFilterFields(nwCtx, dataItemName, userMessageList);
        ableToConvert &= checkIfUsedInLookupsPrimarySearchFields(nwCtx, dataItemName, userMessageList);
        ableToConvert &= checkIfUsedInWorkflowTypeFields(nwCtx, dataItemName, userMessageList);
        ableToConvert &= checkIfUsedInUniqueIndexFieldsOrJoinFields(nwCtx, dataItemName, userMessageList);
        ableToConvert &= checkIfUsedInDataMapper(nwCtx, dataItemName, userMessageList);

        //try to transform:
        List<FormattedErrorMessage> lbMsg = new ArrayList<>();
        // The transform runs in a fresh context built from the caller's user, lifecycle, zone and
        // tenant. Try-with-resources closes that context whether the transform returns or throws,
        // and an NwException from it propagates to the caller.
        try (NwContext nwCtxLBTrans = new NwUserContextBuilder(nwCtx.getUser())
                .setLifecycle(nwCtx.getLifecycle())
                .setZone(nwCtx.getZone())
                .setTenant(nwCtx.getTenant())
                .build()) {
            // Transform messages go to a separate list so their presence alone can be tested
            // before they are merged.
            LBTranslatableTextTransform.transformTranslatableTextDataItems(nwCtxLBTrans, List.of(dataItemName), lbMsg);
        }
        // Any message from the transform, whatever its severity, marks the item as not
        // convertible. For example, one warning in lbMsg turns a true result from the usage checks
        // into false.
        ableToConvert &= lbMsg.isEmpty();
        // Transform messages are appended after all usage-check messages.
        userMessageList.addAll(lbMsg);

        return ableToConvert;
    }

    /**
     * checks usages in subtables
     *
     * @param nwCtx
     * @param dataItemName
     * @param userMessageList
     * @throws NwException
     */
    private static boolean checkIfUsedInSubtables(NwContext nwCtx, String dataItemName, List<FormattedErrorMessage> userMessageList) throws NwException {
        // Find-usages runs once here. The same usages instance is then read for direct subtable
        // usages, and its returned map is walked for nested ones.
        boolean ableToConvert = true;
        DataItemFindUsagesUtils usages = new DataItemFindUsagesUtils(dataItemName);
        Map<String, UsageProfile> uses = usages.findUsages(nwCtx);

        // Direct subtable usages are read from the usages instance after findUsages has already
        // run on it.
        if (!ableToConvertBasedOnSubtables(nwCtx, usages, dataItemName, userMessageList)) {
            ableToConvert = false;
        }
        // Every usage profile is checked and the loop does not stop at the first failure, so each
        // profile with subtable usages adds its own messages. An empty map leaves the result to
        // the direct check alone.
        for (Map.Entry<String, UsageProfile> entry : uses.entrySet()) {
            UsageProfile useInfo = entry.getValue();
            if (!ableToConvertBasedOnSubtablesNested(nwCtx, useInfo, dataItemName, userMessageList)) {
                ableToConvert = false;
            }
        }
        return ableToConvert;
    }

    /**
     * validates if data items primary search fields are used in lookups
     *
     * @param nwCtx
     * @param dataItemName
     * @param userMessageList
     * @return
     * @throws NwException
     */
    private static boolean checkIfUsedInLookupsPrimarySearchFields(NwContext nwCtx, String dataItemName, List<FormattedErrorMessage> userMessageList) throws NwException {
        boolean ableToConvert = true;

        // The full map is built from every matching data item with an empty extra filter, then
        // probed by name. Keys are field names, so the data item name is matched as a field name.
        Map<String, Set<String>> allFields = getNamesOfAllTextTypeLookupPrimarySearchFields(nwCtx, new Document());

        // A hit means some lookup data item searches on this field, and the message names them.
        // For example, field Code used by lookups A and B gives the argument "[A, B]", in whatever
        // order the HashSet iterates.
        if (allFields.containsKey(dataItemName)) {
            Set<String> correspondingLookupDataItems = allFields.getOrDefault(dataItemName, Collections.emptySet());
            logError(nwCtx, userMessageList,
                    NwSysBusinessDataGlobalizationException.ErrorCode.CANNOT_CONVERT_PRIMARY_SEARCH_FIELD,
                    dataItemName, correspondingLookupDataItems.toString());
            ableToConvert = false;
        }
        return ableToConvert;
    }

    /**
     * validates if data items are used in security filters
     *
     * @param nwCtx
     * @param dataItemName
     * @param userMessageList
     * @return
     * @throws NwException
     */
    private static boolean checkIfUsedInSecurityFilterFields(NwContext nwCtx, String dataItemName, List<FormattedErrorMessage> userMessageList) throws NwException {
        boolean ableToConvert = true;

        // All permissions are read with an empty filter. Keys are filter field names and values
        // are permission names.
        Map<String, Set<String>> allSecurityFilterFields = getNamesOfAllSecurityFilterFields(nwCtx, new Document());

        // A hit blocks conversion, and the message lists the permissions whose access rules filter
        // on this field.
        if (allSecurityFilterFields.containsKey(dataItemName)) {
            Set<String> correspondingPerms = allSecurityFilterFields.getOrDefault(dataItemName, Collections.emptySet());
            logError(nwCtx, userMessageList, NwSysBusinessDataGlobalizationException.ErrorCode.CANNOT_CONVERT_SECURITY_FILTER_FIELD,
                    dataItemName, correspondingPerms.toString());
            ableToConvert = false;
        }
        return ableToConvert;
    }

    /**
     * validates if data items are used in WorkflowType fields
     *
     * @param nwCtx
     * @param dataItemName
     * @param userMessageList
     * @return
     * @throws NwException
     */
    private static boolean checkIfUsedInWorkflowTypeFields(NwContext nwCtx, String dataItemName, List<FormattedErrorMessage> userMessageList) throws NwException {
        boolean ableToConvert = true;

        // Reads every workflow type record and maps each value found in its WorkflowTypesSub rows
        // to the workflow type names.
        Map<String, Set<String>> allWorkflowTypeFields = getNamesOfAllWorkflowTypeFields(nwCtx, new Document());

        // A hit blocks conversion, and the message passes the data item name and the string form
        // of the set of workflow types.
        if (allWorkflowTypeFields.containsKey(dataItemName)) {
            Set<String> correspondingWorkflowTypes = allWorkflowTypeFields.getOrDefault(dataItemName, Collections.emptySet());
            logError(nwCtx, userMessageList, NwSysBusinessDataGlobalizationException.ErrorCode.CANNOT_CONVERT_WORKFLOW_TYPE,
                    dataItemName, correspondingWorkflowTypes.toString());
            ableToConvert = false;
        }
        return ableToConvert;
    }

    /**
     * validates if data items are used in Unique Index fields or Join fields
     *
     * @param nwCtx
     * @param dataItemName
     * @param userMessageList
     * @return
     * @throws NwException
     */
    private static boolean checkIfUsedInUniqueIndexFieldsOrJoinFields(NwContext nwCtx, String dataItemName, List<FormattedErrorMessage> userMessageList) throws NwException {
        boolean ableToConvert = true;

        // Both maps are filled by the single table-schema pass in
        // getNamesOfAllUniqueIndexFieldsAndJoinFields, so one field can appear in both.
        Map<String, Set<String>> allUniqueIndexFields = new HashMap<>();
        Map<String, Set<String>> allJoinFields = new HashMap<>();
        getNamesOfAllUniqueIndexFieldsAndJoinFields(nwCtx, new Document(), allUniqueIndexFields, allJoinFields);

        // The unique index and join checks are independent. A field found in both adds two
        // messages and still returns false once.
        if (allUniqueIndexFields.containsKey(dataItemName)) {
            Set<String> correspondingTables = allUniqueIndexFields.getOrDefault(dataItemName, Collections.emptySet());
            logError(nwCtx, userMessageList, NwSysBusinessDataGlobalizationException.ErrorCode.CANNOT_CONVERT_UNIQUE_INDEX,
                    dataItemName, correspondingTables.toString());
            ableToConvert = false;
        }
        if (allJoinFields.containsKey(dataItemName)) {
            Set<String> correspondingTables = allJoinFields.getOrDefault(dataItemName, Collections.emptySet());
            logError(nwCtx, userMessageList, NwSysBusinessDataGlobalizationException.ErrorCode.CANNOT_CONVERT_JOIN_FIELD,
                    dataItemName, correspondingTables.toString());
            ableToConvert = false;
        }
        return ableToConvert;
    }

    /**
     * validates if data items are used in the data mapper
     *
     * @param nwCtx
     * @param dataItemName
     * @param userMessageList
     * @return
     * @throws NwException
     */
    private static boolean checkIfUsedInDataMapper(NwContext nwCtx, String dataItemName, List<FormattedErrorMessage> userMessageList) throws NwException {
        boolean ableToConvert = true;

        // The map comes from FindUsedInDataMapper and is probed by data item name like the other
        // checks, with no extra filter.
        Map<String, Set<String>> allDataMapperFieldsAndValues = FindUsedInDataMapper.getNamesOfAllDataItemsInDataMapper(nwCtx);

        if (allDataMapperFieldsAndValues.containsKey(dataItemName)) {
            Set<String> correspondingApps = allDataMapperFieldsAndValues.getOrDefault(dataItemName, Collections.emptySet());
            logError(nwCtx, userMessageList, NwSysBusinessDataGlobalizationException.ErrorCode.CANNOT_CONVERT_DATA_MAPPER,
                    dataItemName, correspondingApps.toString());
            ableToConvert = false;
        }
        return ableToConvert;
    }

    /**
     * returns a map fieldNames -> Set<DataItemNames> of all text type lookup DataItems whose primary search field is that field
     *
     * @param nwCtx
     * @param optionalDataItemFilter
     * @return
     * @throws NwException
     */
    public static Map<String, Set<String>> getNamesOfAllTextTypeLookupPrimarySearchFields(NwContext nwCtx, Document optionalDataItemFilter) throws NwException {
        // Base filter: RelatedTableSchema under the $notempty operator, and DataItemType equal to
        // Text. Optional filter entries are copied in afterwards with putAll, so an entry with the
        // same key replaces a base entry; for example, {"DataItemType":"Number"} would replace
        // "Text". A null or empty optional filter leaves the base filter unchanged.
        Document allFilter = new Document();
        allFilter.put("RelatedTableSchema", new Document("$notempty", ""));
        allFilter.put("DataItemType", "Text");
        if (optionalDataItemFilter != null && !optionalDataItemFilter.isEmpty()) {
            allFilter.putAll(optionalDataItemFilter);
        }
        // Keys are primary search field names, and values are the names of the data items that
        // search on them.
        Map<String, Set<String>> fieldsToDataItemsTheyAppearInMap = new HashMap<>();

        //obtain all fields linked to TextType DataItems
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, DataItemUtilities.getTableCategory());
             NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx, DataItemUtilities.getTableEntry())
                     .setFieldTypeMap(DATA_ITEMS_FIELD_TYPE_MAP)
                     .setFilterCriteria(allFilter)
                     .setStreamMode(true)
                     .build().execute(connect)) {
            // Results are streamed one data item record at a time. The connection and result set
            // close at the end of the try block.
            while (result.hasNext()) {
                Document dataItemDoc = result.next();
                String relatedTableName = dataItemDoc.getString("RelatedTableSchema");
                // Records whose RelatedTableSchema is empty are skipped here as well as by the
                // query filter.
                if (!relatedTableName.isEmpty()) {
                    //when primary search field is present on a DataItem:
                    if (!StringUtils.isEmpty(dataItemDoc.getString(primarySearchFieldOnDataItem))) {
                        // A field named on the data item itself takes precedence, and the table
                        // schema is not consulted for this item.
                        String primaryFieldNameFoundOnDataItem = dataItemDoc.getString(primarySearchFieldOnDataItem);
                        fieldsToDataItemsTheyAppearInMap.computeIfAbsent(primaryFieldNameFoundOnDataItem, k -> new HashSet<>())
                                .add(dataItemDoc.getString("DataItem"));
                    }
                    //when it is not present - check to see what field is marked as primary search field on the lookup's table:
                    else {
                        // Otherwise one extra table-schema query runs per such item, keyed by the
                        // related table name, while the outer result set is still open. For
                        // example, item Country with RelatedTableSchema Countries and no
                        // RelatedSchemaField, where Countries has LookupField CountryName, adds
                        // Country to the set under CountryName.
                        try (NwDbConnection connect2 = NwDbConnection.getConnection(nwCtx, TableSchemaUtils.getTableType());
                             NwDbQueryResultSet result2 = new NwDbQueryStatementLowLevelBuilder(nwCtx, TableSchemaUtils.getTableEntry())
                                     .setFieldTypeMap(TableSchemaUtils.getFieldTypeMap())
                                     .setFilterCriteria(new Document(TableSchemaUtils.getKeyField(), relatedTableName))
                                     .setStreamMode(true)
                                     .build().execute(connect2)) {
                            // Each returned schema record adds the item under its own LookupField,
                            // so several matching records would each contribute a key.
                            while (result2.hasNext()) {
                                Document tableDoc = result2.next();
                                String primaryFieldNameFoundOnTable = tableDoc.getString(primarySearchFieldOnTable);
                                fieldsToDataItemsTheyAppearInMap.computeIfAbsent(primaryFieldNameFoundOnTable, k -> new HashSet<>())
                                        .add(dataItemDoc.getString("DataItem"));
                            }
                        }
                    }
                }
            }
        }
        return fieldsToDataItemsTheyAppearInMap;
    }

    /**
     * retrieves all fields used in permission of data item type
     *
     * @param nwCtx
     * @param optionalPermFilter
     * @return
     * @throws NwException
     */
    public static Map<String, Set<String>> getNamesOfAllSecurityFilterFields(NwContext nwCtx, Document optionalPermFilter) throws NwException {
        // Keys are access-rule filter field names, and values are the names of the permissions
        // that use them.
        Map<String, Set<String>> fieldsToPermsTheyAppearInMap = new HashMap<>();

        // A null filter is replaced by an empty Document, so the query builder always receives a
        // filter object.
        if (optionalPermFilter == null) {
            optionalPermFilter = new Document();
        }
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, PermissionsHandler.getPermissionsTableType());
             NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx, PermissionsHandler.getPermissionsTableEntry())
                     .setFieldTypeMap(PermissionsHandler.getPermissionsFieldTypeMap())
                     .setFilterCriteria(optionalPermFilter)
                     .setStreamMode(true)
                     .build().execute(connect)) {
            while (result.hasNext()) {
                Document permDoc = result.next();
                // AccessRules is the permission's subtable, and a record without it adds nothing.
                List<Document> accessRules = permDoc.getDocumentList("AccessRules");

                if (accessRules != null) {
                    for (Document doc : accessRules) {
                        // A rule may name a field in FilterField, FilterFieldChameleon and
                        // TableLookupFilterField. Each non-empty one is recorded, so one rule can
                        // add its permission under up to three keys.
                        String filterFieldName = doc.getString("FilterField");
                        String filterFieldNameCham = doc.getString("FilterFieldChameleon");
                        String filterTLField = doc.getString("TableLookupFilterField");
                        if (StringUtils.isNotEmpty(filterFieldName)) {
                            // A permission record with no Permission value is recorded as the
                            // empty string. Sets drop duplicates, so a field used by several rules
                            // of one permission lists that permission once.
                            fieldsToPermsTheyAppearInMap.computeIfAbsent(filterFieldName, k -> new HashSet<>())
                                    .add(permDoc.getString("Permission", ""));
                        }
                        if (StringUtils.isNotEmpty(filterFieldNameCham)) {
                            fieldsToPermsTheyAppearInMap.computeIfAbsent(filterFieldNameCham, k -> new HashSet<>())
                                    .add(permDoc.getString("Permission", ""));
                        }
                        if (StringUtils.isNotEmpty(filterTLField)) {
                            fieldsToPermsTheyAppearInMap.computeIfAbsent(filterTLField, k -> new HashSet<>())
                                    .add(permDoc.getString("Permission", ""));
                        }
                    }
                }
            }
        }
        return fieldsToPermsTheyAppearInMap;
    }

    /**
     * retrieves all fields used in workflow type
     *
     * @param nwCtx
     * @param optionalWorkflowTypeTableFilter
     * @return
     * @throws NwException
     */
    public static Map<String, Set<String>> getNamesOfAllWorkflowTypeFields(NwContext nwCtx, Document optionalWorkflowTypeTableFilter) throws NwException {
        Map<String, Set<String>> fieldsToWorkflowTypesTheyAppearInMap = new HashMap<>();

        // A null filter becomes an empty Document, as in getNamesOfAllSecurityFilterFields.
        if (optionalWorkflowTypeTableFilter == null) {
            optionalWorkflowTypeTableFilter = new Document();
        }
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, WORKFLOWTYPES_TABLE_ENTRY.getTableType());
             NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx, WORKFLOWTYPES_TABLE_ENTRY)
                     .setFieldTypeMap(WORKFLOWTYPES_FIELD_TYPE_MAP)
                     .setFilterCriteria(optionalWorkflowTypeTableFilter)
                     .setStreamMode(true)
                     .build().execute(connect)) {
            while (result.hasNext()) {
                Document workflowTypeDoc = result.next();
                // Each WorkflowTypesSub row may name values in WorkflowTypeValue and
                // WorkflowTypeValueChameleon. Each non-empty one is mapped to the record's
                // WorkflowTypeName, or to the empty string when that is absent.
                List<Document> workflowTypesSub = workflowTypeDoc.getDocumentList("WorkflowTypesSub");
                if (workflowTypesSub != null) {
                    for (Document doc : workflowTypesSub) {
                        String workflowTypeName = doc.getString("WorkflowTypeValue");
                        String workflowTypeNameCham = doc.getString("WorkflowTypeValueChameleon");
                        if (StringUtils.isNotEmpty(workflowTypeName)) {
                            fieldsToWorkflowTypesTheyAppearInMap.computeIfAbsent(workflowTypeName, k -> new HashSet<>())
                                    .add(workflowTypeDoc.getString("WorkflowTypeName", ""));
                        }
                        if (StringUtils.isNotEmpty(workflowTypeNameCham)) {
                            fieldsToWorkflowTypesTheyAppearInMap.computeIfAbsent(workflowTypeNameCham, k -> new HashSet<>())
                                    .add(workflowTypeDoc.getString("WorkflowTypeName", ""));
                        }
                    }
                }
            }
        }
        return fieldsToWorkflowTypesTheyAppearInMap;
    }

    /**
     * retrieves all fields used in unique indexes and join fields
     *
     * @param nwCtx
     * @param optionalTableSchemasFilter:               the filter to apply to the result set
     * @param uniqueIndexFieldsToTablesTheyAppearInMap: field names as keys, list of table names as values
     */
    public static void getNamesOfAllUniqueIndexFieldsAndJoinFields(NwContext nwCtx, Document optionalTableSchemasFilter,
                                                                   Map<String, Set<String>> uniqueIndexFieldsToTablesTheyAppearInMap,
                                                                   Map<String, Set<String>> joinFieldsToTablesTheyAppearInMap) throws NwException {
        // Results go into the two caller-supplied maps, which are never cleared here. Existing
        // entries are kept and merged with what this call finds, so both maps must be mutable.
        if (optionalTableSchemasFilter == null) {
            optionalTableSchemasFilter = new Document();
        }
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, TableSchemaUtils.getTableType());
             NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx, TableSchemaUtils.getTableEntry())
                     .setFieldTypeMap(TableSchemaUtils.getFieldTypeMap())
                     .setFilterCriteria(optionalTableSchemasFilter)
                     .setStreamMode(true)
                     .build().execute(connect)) {
            // One streamed pass over table schemas feeds each record to both helpers, so
            // unique-index and join fields come from the same records.
            while (result.hasNext()) {
                Document tableDoc = result.next();
                addToUniqueMap(tableDoc, uniqueIndexFieldsToTablesTheyAppearInMap);
                addToJoinMap(tableDoc, joinFieldsToTablesTheyAppearInMap);
            }
        }
    }

    /**
     * Adds both field names of each JoinFields row under the schema's TableSchema name, or the
     * empty string when that is absent. StringUtils.equals is null-safe, so a record without
     * TableSchemaType is simply treated as not a join.
     */
    private static void addToJoinMap(Document tableDoc, Map<String, Set<String>> joinFieldsToTablesTheyAppearInMap) {
        if (StringUtils.equals(tableDoc.getString(TABLE_SCHEMA_TYPE), JOIN_TABLE)) {
            List<Document> joinFieldSubtable = tableDoc.getDocumentList(JOIN_FIELDS_SUBTABLE);
            // A join schema without a JoinFields subtable adds nothing.
            if (joinFieldSubtable == null) {
                return;
            }
            for (Document doc : joinFieldSubtable) {
                String fieldName1 = doc.getString(TABLE_1_FIELDS);
                String fieldName2 = doc.getString(TABLE_2_FIELDS);

                if (!StringUtils.isEmpty(fieldName1)) {
                    joinFieldsToTablesTheyAppearInMap.computeIfAbsent(fieldName1, k -> new HashSet<>())
                            .add(tableDoc.getString("TableSchema", ""));
                }
                // Table1Fields and Table2Fields are tested separately, so a row with only one side
                // filled still records that side.
                if (!StringUtils.isEmpty(fieldName2)) {
                    joinFieldsToTablesTheyAppearInMap.computeIfAbsent(fieldName2, k -> new HashSet<>())
                            .add(tableDoc.getString("TableSchema", ""));
                }
            }
        }
    }

    /**
     * Works in two passes: it first collects the IDs of indexes marked unique, then keeps only the
     * IndexFields rows whose IndexId is one of them. Example: Indexes rows {I1, Unique true} and
     * {I2, Unique false}, with IndexFields rows {I1, Code} and {I2, Name}, map Code to this
     * schema's TableSchema name and leave Name out.
     */
    private static void addToUniqueMap(Document tableDoc, Map<String, Set<String>> uniqueIndexFieldsToTablesTheyAppearInMap) {
        List<Document> isIndexUniqueSubtable = tableDoc.getDocumentList(INDEX_SUBTABLE);
        List<Document> fieldNamesSubtable = tableDoc.getDocumentList(INDEX_FIELDS_SUBTABLE);
        Set<String> uniqueIndexIds = new HashSet<>();

        if (isIndexUniqueSubtable != null) {
            for (Document doc : isIndexUniqueSubtable) {
                // An index record without Unique is treated as not unique.
                if (doc.getBoolean(IS_UNIQUE_KEY, false)) {
                    uniqueIndexIds.add(doc.getString(INDEX_ID_KEY));
                }
            }
        }
        // With no unique index, the field rows are not read at all.
        if (fieldNamesSubtable != null && !uniqueIndexIds.isEmpty()) {
            for (Document doc : fieldNamesSubtable) {
                if (uniqueIndexIds.contains(doc.getString(INDEX_ID_KEY))) {
                    // A unique index over several fields records each of its fields under this
                    // table.
                    String fieldName = doc.getString(INDEX_FIELD_NAME_KEY);
                    uniqueIndexFieldsToTablesTheyAppearInMap.computeIfAbsent(fieldName, k -> new HashSet<>())
                            .add(tableDoc.getString("TableSchema", ""));
                }
            }
        }
    }

    /**
     * check if dataItem is used in subtables
     *
     * @param nwCtx
     * @param usages
     * @param dataItem
     * @param userMessageList
     * @return
     */
    private static boolean ableToConvertBasedOnSubtables(NwContext nwCtx, DataItemFindUsagesUtils usages, String dataItem, List<FormattedErrorMessage> userMessageList) {
        // Both direct subtable usage lists are checked separately under the same error code. An
        // item used in both kinds therefore adds two messages, each naming its own list.
        boolean ableToConvert = true;

        if (!usages.getSubtableTypeMainUsing().isEmpty()) {
            logError(nwCtx, userMessageList, NwSysBusinessDataGlobalizationException.ErrorCode.CANNOT_CONVERT_SUBTABLE_FIELD_TO_TRANSLATABLE_TEXT,
                    dataItem, usages.getSubtableTypeMainUsing().toString());
            ableToConvert = false;
        }
        if (!usages.getSubtableTypeSubUsing().isEmpty()) {
            logError(nwCtx, userMessageList, NwSysBusinessDataGlobalizationException.ErrorCode.CANNOT_CONVERT_SUBTABLE_FIELD_TO_TRANSLATABLE_TEXT,
                    dataItem, usages.getSubtableTypeSubUsing().toString());
            ableToConvert = false;
        }
        return ableToConvert;

    }

    /**
     * check if dataItem is used within nested subtables
     *
     * @param nwCtx
     * @param useInfo
     * @param dataItem
     * @param userMessageList
     * @return
     */
    private static boolean ableToConvertBasedOnSubtablesNested(NwContext nwCtx, UsageProfile useInfo, String dataItem, List<FormattedErrorMessage> userMessageList) {
        // Same shape as ableToConvertBasedOnSubtables, but it reads the nested usage lists of one
        // usage profile. Sub-subtable usage is reported before main-subtable usage.
        boolean ableToConvert = true;

        if (!useInfo.getUsedInSubSubtables().isEmpty()) {
            logError(nwCtx, userMessageList, NwSysBusinessDataGlobalizationException.ErrorCode.CANNOT_CONVERT_SUBTABLE_FIELD_TO_TRANSLATABLE_TEXT,
                    dataItem, useInfo.getUsedInSubSubtables().toString());
            ableToConvert = false;

        }
        if (!useInfo.getUsedInMainSubtables().isEmpty()) {
            logError(nwCtx, userMessageList, NwSysBusinessDataGlobalizationException.ErrorCode.CANNOT_CONVERT_SUBTABLE_FIELD_TO_TRANSLATABLE_TEXT,
                    dataItem, useInfo.getUsedInMainSubtables().toString());
            ableToConvert = false;
        }
        return ableToConvert;
    }

    /**
     * Every blocking usage is reported here as a WARN-severity ALERT user message appended to the
     * caller's list. The args fill the message for errorCode in the order the checks pass them:
     * the data item name first, then the string form of the users found.
     */
    private static void logError(NwContext nwCtx,
                                 List<FormattedErrorMessage> userMessageList, ErrorCodeBase errorCode, String... args) {
        userMessageList.add(LogicBlockBase.createUserMessage(nwCtx, LBMessageSeverity.WARN,
                LBMessageTypes.ALERT, errorCode, null, args));
    }
}
