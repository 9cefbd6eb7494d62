/*
 * Preloads, in two queries against the tenant core store, the metadata that referential integrity
 * work needs for a list of data item names. load first fills dataItemGroups, which maps each
 * SchemaInLine data item to the field documents of the table schema with the same name. It then
 * fills tableLookups, which maps each Text or Schema Lookup data item that has a related table to
 * that table's name, group, module, lookup field and item type. A related table that cannot be
 * read does not stop loading: its error message goes into errors and that item is skipped. The
 * accessors expose the maps and the list directly, with no copies.
 */
package net.sysaza.dataaccess.referentialintegrity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
* Responsible for loading the fields and data sources from other tables 
*
*/

class RefIntegrityCache {
    /**
     * Keyed by data item name. Filled only by loadLookupItems, where the first row for a name is
     * kept.
     */
    private final Map<String, RefTableDetails> tableLookups = new HashMap<>();
    /**
     * Keyed by data item name. Each value is the Fields list of the table schema that shares that
     * name, and it is an empty list when the schema has no Fields.
     */
    private final Map<String, List<Document>> dataItemGroups = new HashMap<>();

    /**
     * Collects the messages of NwExceptions caught while reading related tables. The list is only
     * ever added to, so it grows across repeated load calls.
     */
    private final List<String> errors = new ArrayList<>();
    private final NwContext nwCtx;

    RefIntegrityCache(NwContext nwCtx) {
        this.nwCtx = nwCtx;
    }

    /**
     * A false result can mean the item is not SchemaInLine, or that no table schema with its name
     * was found.
     */
    boolean hasGroupDataItem(String dataItemName) {
        return this.dataItemGroups.containsKey(dataItemName);
    }

    List<Document> getDataItemGroup(String dataItemName) {
        return this.dataItemGroups.get(dataItemName);
    }

    boolean hasTableLookup(String dataItemName) {
        return this.tableLookups.containsKey(dataItemName);
    }

    RefTableDetails get(String dataItemName) {
        return this.tableLookups.get(dataItemName);
    }

    /**
     * Returns the live internal map, so changes made by the caller alter this cache.
     */
    Map<String, RefTableDetails> getTableLookups() {
        return this.tableLookups;
    }

    /**
     * Returns the live list, not a snapshot.
     */
    public List<String> getErrors() {
        return this.errors;
    }

    /**
    * DataItems are preprocessed to:
    * 1. load tables and potential fields included in them (group data items only)
    * 2. load attributes to lookup any table for setting related table and fields
    *
    * @param dataItems for processing
    * @throws NwException if any while preprocessing
    */
    void load(List<String> dataItems) throws NwException {
        // Order matters only for readers: the two steps fill separate maps, so either can run
        // first. A failing query in the first step throws before any lookup items are loaded.
        loadInDataItemGroups(dataItems);
        loadLookupItems(dataItems);
    }

    private void loadInDataItemGroups(List<String> dataItems) throws NwException {
        // An empty or null dataItems list adds no DataItem filter, so every SchemaInLine item that
        // passes the lifecycle query is loaded.
        Document dataItemQuery = new Document();
        List<String> dataItemSort = new ArrayList<>();
        MetadataQuery.addLifecycleQuery(nwCtx, null, dataItemQuery, dataItemSort);
        dataItemQuery.put("DataItemType", "SchemaInLine");
        if (CollectionUtils.isNotEmpty(dataItems)) {
            dataItemQuery.put("DataItem", new Document().append("$in", dataItems));
        }

        // The one connection serves both the outer data item stream and each inner table schema
        // query opened inside the loop.
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
             NwDbQueryResultSet dataItemResult = new NwDbQueryStatementLowLevelBuilder(nwCtx, RefIntegrityDbUtils.DATA_ITEMS_ENTRY)
                    .setFieldTypeMap(RefIntegrityDbUtils.DATA_ITEMS_FIELD_TYPES)
                    .setFilterCriteria(dataItemQuery)
                    .setSortOrder(dataItemSort)
                    .setStreamMode(true)
                    .build()
                    .execute(conn)) {
            // Built once with the lifecycle criteria. Only TableSchema is overwritten on each
            // pass, which avoids rebuilding the lifecycle filter for every item.
            Document tableQuery = new Document();
            List<String> tableSort = new ArrayList<>();
            MetadataQuery.addLifecycleQuery(nwCtx, null, tableQuery, tableSort);
            while (dataItemResult.hasNext()) {
                Document dataItem = dataItemResult.next();
                String dataItemName = dataItem.getString("DataItem");
                tableQuery.put("TableSchema", dataItemName);
                try (NwDbQueryResultSet tableResult = new NwDbQueryStatementLowLevelBuilder(nwCtx, RefIntegrityDbUtils.TABLE_SCHEMAS_ENTRY)
                        .setFieldTypeMap(RefIntegrityDbUtils.TABLE_SCHEMAS_FIELD_TYPES)
                        .setFilterCriteria(tableQuery)
                        .setSortOrder(tableSort)
                        .setStreamMode(true)
                        .build()
                        .execute(conn)) {
                    // Only the first schema row, in lifecycle sort order, is used. A data item
                    // with no matching schema is left out of dataItemGroups.
                    if (tableResult.hasNext()) {
                        Document tableDoc = tableResult.next();
                        List<Document> fields = DataUtils.getDocList(tableDoc, "Fields", new ArrayList<>());
                        // Uses put, so if the same name comes back twice, the later row replaces
                        // the earlier one, which is unlike the putIfAbsent used for tableLookups.
                        this.dataItemGroups.put(dataItemName, fields);
                    }
                }
            }
        }
    }

    private void loadLookupItems(List<String> dataItems) throws NwException {
        Document query = new Document();
        // Asks the store to return only rows that have a related table. The isEmpty check below
        // still guards against an empty value reaching readBdm.
        query.put("RelatedTableSchema", new Document().append("$notempty", ""));
        query.put("DataItemType", new Document().append("$in", List.of("Text", "Schema Lookup")));
        if (CollectionUtils.isNotEmpty(dataItems)) {
            query.put("DataItem", new Document().append("$in", dataItems));
        }

        List<String> sort = new ArrayList<>();
        MetadataQuery.addLifecycleQuery(nwCtx, null, query, sort);

        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
             NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx, RefIntegrityDbUtils.DATA_ITEMS_ENTRY)
                     .setFieldTypeMap(RefIntegrityDbUtils.DATA_ITEMS_FIELD_TYPES)
                     .setFilterCriteria(query)
                     .setSortOrder(sort)
                     .setStreamMode(true)
                     .build()
                     .execute(conn)) {

            // Create maps to store the groups, modules, fields of each related table captured from Table Schemas
            Map<String, String> foreignGroup = new HashMap<>();
            Map<String, String> foreignModule = new HashMap<>();
            Map<String, String> foreignField = new HashMap<>();

            while (result.hasNext()) {
                Document doc = result.next();
                String relatedTable = doc.getString("RelatedTableSchema");
                if (StringUtils.isEmpty(relatedTable)) {
                    continue;
                }
                try {
                    // Grab the group, module, field if it has already been seen. Otherwise, get it from the Table Schemas
                    String group = foreignGroup.get(relatedTable);
                    String module = foreignModule.get(relatedTable);
                    String field =  foreignField.get(relatedTable);

                    // The table is read again whenever any of the three cached values is empty.
                    // For example, a related table with no LookupField is read once for every data
                    // item that refers to it, not once in total.
                    if (StringUtils.isAnyEmpty(group, field, module)) {
                        // If readBdm throws, the catch below records the message, this data item
                        // gets no lookup entry, and the loop goes on to the next row.
                        Document relatedTableDoc = BdmProcessor.readBdm(nwCtx, relatedTable, false);
                        group = relatedTableDoc.getString("SystemGroup");
                        module = relatedTableDoc.getString("ProductModule");
                        field = relatedTableDoc.getString("LookupField");

                        // Store the group, module, field for use for later items using the same table
                        foreignGroup.put(relatedTable, group);
                        foreignModule.put(relatedTable, module);
                        foreignField.put(relatedTable, field);
                    }

                    String dataItemName = doc.getString("DataItem");
                    String dataItemType = doc.getString("DataItemType");
                    // Rows come in the lifecycle sort order, so when a name repeats, the first row
                    // in that order wins.
                    this.tableLookups.putIfAbsent(
                            dataItemName,
                            new RefTableDetails.Builder()
                                            .setTable(relatedTable)
                                            .setGroup(group)
                                            .setModule(module)
                                            .setType(dataItemType)
                                            .setField(field)
                                            .build());
                } catch (NwException ex) {
                    // Only the message is kept, so callers see the text of the failure but not its
                    // type or stack trace.
                    this.errors.add(ex.getMessage());
                }
            }
        }
    }
}
