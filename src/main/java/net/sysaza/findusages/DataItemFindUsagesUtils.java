/*
 * Finds which table schemas use a given set of data items, either as a direct field, through a
 * data item group field, or through a sub or main subtable field, and returns one UsageProfile per
 * table name. findUsages runs its queries in a fixed order. It first lists group and subtable
 * names from the data items table, then records which requested items each group, sub subtable and
 * main subtable holds. Only then does it scan persisted table schemas, because that scan
 * classifies each field by looking it up in the three maps the earlier steps stored on the
 * instance. The three key-set getters therefore reflect a search only after findUsages has run.
 */
package net.sysaza.findusages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.TableSchemaUtils;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class DataItemFindUsagesUtils {

    /**
     * Requested data item names; every field in both kinds of schema scan is tested against this
     * set by exact name.
     */
    private final Set<String> dataItemNames;

    /**
     * Optional filters for the final table scan. A non-empty requestedTable wins over
     * tablesToExclude, and a non-empty family wins over familiesToExclude; the short constructors
     * leave all four null, so no name or family filter is applied.
     */
    private String requestedTable;
    private final boolean allLifecycles;
    private final boolean includeWorkFieldsAndTables;
    /**
     * Taken from the context at the start of findUsages; it restricts the sub subtable query and
     * decides which lifecycle a merged profile reports.
     */
    private String currentLifecycle;
    private String family;
    private Set<String> tablesToExclude;
    private Set<String> familiesToExclude;

    /**
     * Filled by identifyDataItemGroupsAndSubtables with names of data items typed SchemaInLine and
     * SchemaList; they become the $in name lists of steps 2 and 3.
     */
    private final Set<String> dataItemGroups = new HashSet<>();
    private final Set<String> subtablesMainOrSub = new HashSet<>();

    /**
     * Each map goes from a group or subtable name to the requested items it contains, and a name
     * is present only if it holds at least one; findUsages replaces the maps and the final scan
     * reads them.
     */
    private HashMap<String,Set<String>> subtableTypeSubUsing = new HashMap<>();
    private HashMap<String, Set<String>> subtableTypeMainUsing = new HashMap<>();
    private HashMap<String,Set<String>> dataItemGroupsUsing = new HashMap<>();


    private static final String dataItemKey = "DataItem";
    private static final String dataItemTypeKey = "DataItemType";
    private static final String subtableValue="SchemaList";
    private static final String dataItemGroupValue="SchemaInLine";
    private static final String tableSchemaNameKey = "TableSchema";
    private static final String tableSchemaTypeKey = "TableSchemaType";
    private static final String tableCategoryKey = "SchemaCategory";
    private static final String tableSystemGroup="SystemGroup";

    /**
     * Field types handed to each table-schema query; the data items query in step 1 passes its own
     * one-entry map instead.
     */
    private static final Map<String, NwDataFieldType> tableSchemaFieldMap = Map.of(
            tableSchemaNameKey, NwDataFieldType.TEXT,
            tableSchemaTypeKey, NwDataFieldType.TEXT,
            "Lifecycle", NwDataFieldType.TEXT,
            tableSystemGroup, NwDataFieldType.TEXT
    );


    /**
     * Returns the key-set view of the current map; because findUsages assigns a new map, a view
     * taken before that call does not show the new results.
     */
    public Set<String> getSubtableTypeSubUsing() {
        return this.subtableTypeSubUsing.keySet();
    }

    public Set<String> getSubtableTypeMainUsing() { return this.subtableTypeMainUsing.keySet(); }

    public Set<String> getDataItemGroupsUsing() {
        return this.dataItemGroupsUsing.keySet();
    }

    /**
     * Set.of rejects a null name and gives an immutable set; lifecycle search defaults to the
     * current one and work fields and logic-block tables are included.
     */
    public DataItemFindUsagesUtils(String dataItemName) {
        this.dataItemNames = Set.of(dataItemName);
        this.allLifecycles = false;
        this.includeWorkFieldsAndTables = true;
    }

    public DataItemFindUsagesUtils(Set<String> dataItemNames) {
        this.dataItemNames = dataItemNames;
        this.allLifecycles = false;
        this.includeWorkFieldsAndTables = true;
    }

    /**
     * The name set is stored as passed, and any of the filter arguments may be null or empty to
     * disable that filter.
     */
    public DataItemFindUsagesUtils(Set<String> dataItemNames,
                                   String tableName,
                                   Set<String> tablesToExclude,
                                   String family,
                                   Set<String> familiesToExclude,
                                   boolean allLifecycles,
                                   boolean includeWorkFieldsAndTables) {
        this.dataItemNames = dataItemNames;

        this.requestedTable=tableName;
        this.tablesToExclude=tablesToExclude;
        this.family=family;
        this.familiesToExclude=familiesToExclude;
        this.allLifecycles=allLifecycles;
        this.includeWorkFieldsAndTables=includeWorkFieldsAndTables;
    }


    /**
     * Result is keyed by table name, so a table matched in several lifecycles yields one merged
     * profile.
     */
    public Map<String, UsageProfile> findUsages(NwContext nwCtx) throws NwException {

        // Must be read before step 3 builds filterA and before the add methods compare lifecycles.
        currentLifecycle = nwCtx.getLifecycle();
        // 1. Identify data item groups and subtables in Data items table

        Document dataItemFilterCriteria = new Document(dataItemTypeKey, new Document("$in", List.of(subtableValue, dataItemGroupValue)));
        Map<String, NwDataFieldType> dataItemFieldMapForFilterCriteria = Map.of(dataItemTypeKey, NwDataFieldType.TEXT);
        identifyDataItemGroupsAndSubtables(nwCtx, dataItemFilterCriteria, dataItemFieldMapForFilterCriteria, DataItemUtilities.getTableCategory());


        // 2. For each data item group, find which of the requested data items it contains.

        Document dateItemGroupFilterCriteria = new Document(
                tableSchemaNameKey,
                new Document("$in", new ArrayList<>(dataItemGroups)));

        // Example: requested {A, B}; group G with fields A and X gives {G: {A}}, while group H
        // holding only X is left out.
        this.dataItemGroupsUsing = findUsagesInDataItemsOrSubtables(nwCtx, dateItemGroupFilterCriteria, TableSchemaUtils.getTableEntry());


        // 3. Do the same with sub and main subtables
        // (subtable name:(data items it uses))
        Document filterA = new Document(tableSchemaTypeKey, NwTableType.Sub.toString());
        filterA.append("Lifecycle", currentLifecycle); // Sub tables are searched in the current lifecycle only

        Document filterB = new Document(tableSchemaNameKey,
                new Document("$in", new ArrayList<>(subtablesMainOrSub)));

        // Both conditions must hold: a schema of type Sub, in the current lifecycle, whose name is
        // one of the SchemaList items.
        Document subtableSubFilterCriteria = new Document("$and", List.of(filterA, filterB));

        this.subtableTypeSubUsing = findUsagesInDataItemsOrSubtables(nwCtx, subtableSubFilterCriteria, TableSchemaUtils.getTableEntry());

        // Main tables are searched in all lifecycles
        Document filter1 = new Document(tableSchemaTypeKey, NwTableType.Main.toString());
        Document filter2 = new Document(tableSchemaNameKey,
                new Document("$in", new ArrayList<>(subtablesMainOrSub)));

        Document subtableMainFilterCriteria = new Document("$and", List.of(filter1, filter2));

        // With no lifecycle condition, one main subtable name may match several documents; the map
        // keeps the set from the last one read.
        this.subtableTypeMainUsing = findUsagesInDataItemsOrSubtables(nwCtx, subtableMainFilterCriteria, TableSchemaUtils.getTableEntry());

        // 4. Act on the data item groups and subtables found above.

        // Find all tables that contain one of the data items as top level field
        // AND/OR
        // contain a dataItemGroup that includes one of the data items
        // AND/OR
        // contain a sub or main subtable that uses one of the data items.
        var persistedTableTypes = new ArrayList<String>();
        // LogicBlock tables are dropped with work fields, so one flag controls both kinds of
        // working data.
        for (NwTableType n : NwTableType.getPersistedTypes()) {
            if (n.equals(NwTableType.LogicBlock) && !includeWorkFieldsAndTables) {
                continue;
            }
            persistedTableTypes.add(n.toString());
        }

        Document tableSchemasFilterCriteria = new Document(tableSchemaTypeKey, new Document("$in", persistedTableTypes));
        // Without this condition, schemas of the same name from several lifecycles are all scanned
        // and merged into one profile.
        if (!allLifecycles) {
            tableSchemasFilterCriteria.append("Lifecycle",currentLifecycle);
        }
        // An exact table name makes the exclusion list irrelevant; otherwise excluded names are
        // expressed as a negated $in inside an $and.
        if (StringUtils.isNotEmpty(this.requestedTable)) {
            tableSchemasFilterCriteria.append(tableSchemaNameKey, this.requestedTable);
        } else if (CollectionUtils.isNotEmpty(this.tablesToExclude)) {
            tableSchemasFilterCriteria.append("$and", List.of(new Document("$not",
                    new Document(tableSchemaNameKey, new Document("$in",new ArrayList<>(tablesToExclude))))));
        }
        // The family filter works the same way on the SystemGroup field: an exact family first,
        // otherwise a negated $in of excluded families.
        if (StringUtils.isNotEmpty(this.family)) {
            tableSchemasFilterCriteria.append("SystemGroup", this.family);
        } else if (CollectionUtils.isNotEmpty(this.familiesToExclude)) {
            tableSchemasFilterCriteria.append("$not",
                    new Document("SystemGroup", new Document("$in",new ArrayList<>(familiesToExclude))));
        }
        return findUsagesInTableSchemas(nwCtx, tableSchemasFilterCriteria, TableSchemaUtils.getTableEntry());
    }


    /**
     * Streams each matching schema and walks its Fields list, turning each field into at most one
     * kind of usage and merging it into the profile for that table name.
     */
    protected HashMap<String, UsageProfile> findUsagesInTableSchemas(NwContext nwCtx, Document queryDoc, NwDbTableTypeEntry tableEntry) throws NwException {

        HashMap<String, UsageProfile> usagesFoundInQuery = new HashMap<>();
        // Main subtable names met in this pass, kept for the follow-up search when one table was
        // requested.
        Set<String> subTableMainsUsed = new HashSet<>();

        try (
                NwDbConnection connect = NwDbConnection.getUncachedConnection(nwCtx, tableEntry.getValue());
                NwDbQueryResultSet result = (new NwDbQueryStatementLowLevelBuilder(nwCtx, tableEntry))
                        .setFieldTypeMap(tableSchemaFieldMap)
                        .setFilterCriteria(queryDoc).setStreamMode(true).build().execute(connect)
        ) {
            while (result.hasNext()) {
                Document nextDoc = result.next();
                String tableName = nextDoc.getString(tableSchemaNameKey);

                String tableSchemaType = nextDoc.getString(tableSchemaTypeKey);
                NwTableType tableType = NwTableType.getEnum(tableSchemaType);

                String tableBdmCategory = nextDoc.getString(tableCategoryKey);
                BdmType tableBdmType = BdmType.convertType(tableBdmCategory);
                String lifecycle = nextDoc.getString("Lifecycle");

                // A schema without a Fields list adds nothing to the result.
                List<Document> fields = nextDoc.getDocumentList("Fields");
                if (fields != null) {
                    for (Document f : fields) {
                        String fieldName = f.getString("Field");
                        boolean isWorkField = f.getBoolean("WorkField", false);
                        // Work fields are skipped under the same flag that removes LogicBlock
                        // tables from the query.
                        if (isWorkField && !this.includeWorkFieldsAndTables) {
                           continue;
                        }

                        // The else-if order sets priority: a field name that is both a requested
                        // item and a group counts only as a top-level usage.
                        if (dataItemNames.contains(fieldName)) {
                            addTopLevelUsage(usagesFoundInQuery, tableName, tableType, tableBdmType, fieldName, lifecycle);
                        } else if (dataItemGroupsUsing.containsKey(fieldName)) {
                            addDataItemGroupUsage(usagesFoundInQuery, tableName, tableType, tableBdmType, fieldName, lifecycle);
                        } else if (subtableTypeSubUsing.containsKey(fieldName)) {
                            addSubtableSubUsage(usagesFoundInQuery, tableName, tableType, tableBdmType, fieldName, lifecycle);
                        } else if (subtableTypeMainUsing.containsKey(fieldName)) {
                            addSubtableMainUsage(usagesFoundInQuery, tableName, tableType, tableBdmType, fieldName, lifecycle);
                            subTableMainsUsed.add(fieldName);
                        }
                    }
                }
            }
        }
        // When a single table was requested, the main subtables it uses are searched as well
        if (StringUtils.isNotEmpty(this.requestedTable) && !subTableMainsUsed.isEmpty()) {
            // put replaces the name condition (the requested table) with an $in of the used main
            // subtable names, keeping the other conditions. The recursion repeats while the found
            // main subtables use further main subtables, and putAll lets a profile from the deeper
            // pass replace one with the same name. Example: requested T has field M listed in
            // subtableTypeMainUsing, so the second pass scans schemas named M.
            queryDoc.put(tableSchemaNameKey, new Document("$in", new ArrayList<>(subTableMainsUsed)));
            usagesFoundInQuery.putAll(findUsagesInTableSchemas(nwCtx, queryDoc, TableSchemaUtils.getTableEntry()));
        }

        return usagesFoundInQuery;
    }

    /**
     * The first hit creates a profile with usedInTopLevel true and the item; later hits add the
     * item. Lifecycle is overwritten only by the current one, so once a current-lifecycle document
     * is seen it stays current.
     */
    protected void addTopLevelUsage(HashMap<String, UsageProfile> usagesFoundInQuery,
                                    String tableName, NwTableType tableType, BdmType bdmType,
                                    String fieldName, String lifeCycle) throws NwException
    {

        if (usagesFoundInQuery.containsKey(tableName)) {
            usagesFoundInQuery.get(tableName).markFoundTopLevelUsage();
            usagesFoundInQuery.get(tableName).addUsedDataItem(fieldName);
            if (StringUtils.equals(lifeCycle, currentLifecycle)) {// prioritize current
                usagesFoundInQuery.get(tableName).setLifecycle(lifeCycle);
            }
        } else {
            Set<String> usedDataItems = new HashSet<>();
            usedDataItems.add(fieldName);

            UsageProfile usage = (new UsageProfile.Builder())
                    .setTableName(tableName)
                    .setTableType(tableType)
                    .setBdmType(bdmType)
                    .setUsedInTopLevel(true)
                    .setUsedInSubSubtables(new HashMap<>())
                    .setUsedDataItems(usedDataItems)
                    .setLifecycle(lifeCycle).build();
            usagesFoundInQuery.put(tableName, usage);
        }
    }

    /**
     * A group field counts as top-level use. A new profile starts with an empty item set, and the
     * loop below adds the group's items in both branches.
     */
    protected void addDataItemGroupUsage(HashMap<String, UsageProfile> usagesFoundInQuery,
                                         String tableName, NwTableType tableType, BdmType bdmType,
                                         String fieldName, String lifecycle) throws NwException
    {
        if (usagesFoundInQuery.containsKey(tableName)) {
            usagesFoundInQuery.get(tableName).markFoundTopLevelUsage();
            if (StringUtils.equals(lifecycle, currentLifecycle)) {
                usagesFoundInQuery.get(tableName).setLifecycle(lifecycle);
            }
        } else {
            Set<String> usedDataItems = new HashSet<>();

            UsageProfile usage = (new UsageProfile.Builder())
                    .setTableName(tableName)
                    .setTableType(tableType)
                    .setBdmType(bdmType)
                    .setUsedInTopLevel(true)
                    .setUsedInSubSubtables(new HashMap<>())
                    .setUsedDataItems(usedDataItems)
                    .setLifecycle(lifecycle).build();
            usagesFoundInQuery.put(tableName, usage);
        }
        // The caller checked containsKey on dataItemGroupsUsing, and both branches ensure a
        // profile exists, so neither get returns null. Example: group G {A} in table T adds A to
        // T's items.
        for (String dataItem : dataItemGroupsUsing.get(fieldName)) {
            usagesFoundInQuery.get(tableName).addUsedDataItem(dataItem);
        }
    }

    /**
     * Builds a one-entry map of subtable field to its items. A new profile has usedInTopLevel
     * false, which build accepts only because this map is non-empty.
     */
    protected void addSubtableSubUsage(HashMap<String, UsageProfile> usagesFoundInQuery,
                                       String tableName, NwTableType tableType, BdmType bdmType,
                                       String fieldName, String lifecycle) throws NwException {
        Map<String, Set<String>> usedInSubSubtables = new HashMap<>();
        // The set stored is the same object held in subtableTypeSubUsing, so every profile shares
        // it.
        usedInSubSubtables.put(fieldName, subtableTypeSubUsing.get(fieldName));
        if (usagesFoundInQuery.containsKey(tableName)) {
            usagesFoundInQuery.get(tableName).addUsedInSubSubtables(usedInSubSubtables);
            if (StringUtils.equals(lifecycle, currentLifecycle)) { // prioritize current lifecycle(s)
                usagesFoundInQuery.get(tableName).setLifecycle(lifecycle);
            }
        } else {
            UsageProfile usage = (new UsageProfile.Builder())
                    .setTableName(tableName)
                    .setTableType(tableType)
                    .setBdmType(bdmType)
                    .setUsedInTopLevel(false)
                    .setUsedInSubSubtables(usedInSubSubtables)
                    .setLifecycle(lifecycle).build();
            usagesFoundInQuery.put(tableName, usage);
        }
    }

    /**
     * Mirrors addSubtableSubUsage for main subtables, drawing the item set from
     * subtableTypeMainUsing.
     */
    protected void addSubtableMainUsage(HashMap<String, UsageProfile> usagesFoundInQuery,
                                        String tableName, NwTableType tableType, BdmType bdmType,
                                        String fieldName, String lifecycle) throws NwException {
        Map<String, Set<String>> usedInMainSubtables = new HashMap<>();
        usedInMainSubtables.put(fieldName, subtableTypeMainUsing.get(fieldName));
        if (usagesFoundInQuery.containsKey(tableName)) {
            usagesFoundInQuery.get(tableName).addUsedInMainSubtables(usedInMainSubtables);
            if (StringUtils.equals(lifecycle, currentLifecycle)) { // prioritize current lifecycle(s)
                usagesFoundInQuery.get(tableName).setLifecycle(lifecycle);
            }
        } else {
            UsageProfile usage = (new UsageProfile.Builder())
                    .setTableName(tableName)
                    .setTableType(tableType)
                    .setBdmType(bdmType)
                    .setUsedInTopLevel(false)
                    .setUsedInMainSubtables(usedInMainSubtables)
                    .setLifecycle(lifecycle).build();
            usagesFoundInQuery.put(tableName, usage);
        }
    }

    /**
     * Returns, for each matching schema, its name mapped to the requested items found among its
     * Fields. Schemas with no Fields or no match are omitted, and a repeated name keeps the later
     * document's set.
     */
    protected HashMap<String, Set<String>> findUsagesInDataItemsOrSubtables(NwContext nwCtx, Document queryDoc, NwDbTableTypeEntry tableEntry) throws NwException {
        HashMap<String, Set<String>> usagesFound = new HashMap<>();

        try (
                NwDbConnection connect = NwDbConnection.getUncachedConnection(nwCtx, tableEntry.getValue());
                NwDbQueryResultSet result = (new NwDbQueryStatementLowLevelBuilder(nwCtx, tableEntry))
                        .setFieldTypeMap(tableSchemaFieldMap)
                        .setFilterCriteria(queryDoc).setStreamMode(true).build().execute(connect)
        ) {
            while (result.hasNext()) {
                Document nextDoc = result.next();
                String tableName = nextDoc.getString(tableSchemaNameKey);
                List<Document> fields = nextDoc.getDocumentList("Fields");
                // A fresh set per schema, so items are never pooled across documents of different
                // names.
                Set<String> dataItemsFound = new HashSet<>();
                if (fields != null) {
                    for (Document f : fields) {
                        String fieldName = f.getString("Field");
                        if (dataItemNames.contains(fieldName)) {
                            dataItemsFound.add(fieldName);
                        }
                    }

                    if (!dataItemsFound.isEmpty()) {
                        usagesFound.put(tableName, dataItemsFound);
                    }
                }
            }
        }
        return usagesFound;
    }

    /**
     * Sorts data items by DataItemType into the two instance sets, ignoring any other type. The
     * connection is chosen by bdmType while the query targets the data items table entry, and the
     * sets are only added to.
     */
    protected void identifyDataItemGroupsAndSubtables(NwContext nwCtx, Document queryDoc, Map<String, NwDataFieldType> fieldMap, BdmType bdmType) throws NwException {
        try (
                NwDbConnection connect = NwDbConnection.getUncachedConnection(nwCtx, bdmType);
                NwDbQueryResultSet result = (new NwDbQueryStatementLowLevelBuilder(nwCtx, DataItemUtilities.DATA_ITEMS_TABLE_ENTRY))
                        .setFieldTypeMap(fieldMap)
                        .setFilterCriteria(queryDoc).setStreamMode(true).build().execute(connect)
        ) {
            while (result.hasNext()) {
                Document nextDoc = result.next();

                String name = nextDoc.getString(dataItemKey);
                String type = nextDoc.getString(dataItemTypeKey);
                // The filter of step 1 limits documents to the two type values tested here.
                if ( type.equals(dataItemGroupValue)) {
                    dataItemGroups.add(name);
                } else if (type.equals(subtableValue)) {
                    subtablesMainOrSub.add(name);
                }
            }
        }
    }


}
