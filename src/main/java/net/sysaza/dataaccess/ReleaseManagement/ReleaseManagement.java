/*
 * Stamps a release name onto metadata records that belong to chosen families and modules, across
 * one or more source zones. execute wraps markRelease. markRelease checks the driver document,
 * builds the family and module filter once, then, for each zone, builds a zone context and runs
 * updateReleasedItems for each metadata table. updateReleasedItems makes two bulk updates, one
 * setting DeprecatedWith and one setting ReleasedWith. For TableSchemas, Lookups and LogicBlocks
 * it then walks nested records through streamed queries, edits them in memory and writes them
 * back. markRelease sets targetedRelease and the skip flags before any helper reads them, and
 * every step adds its counts to runDetails, which execute attaches to the input document.
 */
package net.sysaza.dataaccess.ReleaseManagement;

import static net.sysaza.dataaccess.BdmType.TENANTCORE;
import static net.sysaza.dataaccess.BdmType.TENANTCOREADMIN;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysReleaseManageException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Fields hold the state of one run: the release name, the two skip flags and the collected
 * counters.
 */
public class ReleaseManagement implements SystemLibraryMethod {

    /**
     * Tells the query and update builders how to type each filter field, for example nwHeaderId as
     * ID and Deprecate as TRUEFALSE; every filter here uses it except the lookup-key query.
     */
    private static final Map<String, NwDataFieldType> fieldTypeSet = makeFieldTypeMap();
    /**
     * Narrower type map used only for the LookupKeys table query, which filters on nwHeaderId and
     * ReleasedWith.
     */
    private static final Map<String, NwDataFieldType> lookupMapEntrySimple =
            Map.of(
                    "nwHeaderId", NwDataFieldType.ID,
                    "LookupValue", NwDataFieldType.TEXT,
                    "ReleasedWith", NwDataFieldType.TEXT);
    /**
     * Each pair names a table and the BdmType its connections use: lookups and lookup keys sit in
     * TENANTCOREADMIN, the rest in TENANTCORE, matching the connection types each helper opens.
     */
    private static final SimpleEntry<String, BdmType> simpleSetLB = new SimpleEntry<>("LogicBlocks", BdmType.TENANTCORE);
    private static final SimpleEntry<String, BdmType> simpleSetLookups = new SimpleEntry<>("Lookups", BdmType.TENANTCOREADMIN);
    private static final SimpleEntry<String, BdmType> simpleSetLookupKeys = new SimpleEntry<>("LookupKeys", BdmType.TENANTCOREADMIN);
    private static final SimpleEntry<String, BdmType> simpleSetTables = new SimpleEntry<>("TableSchemas", BdmType.TENANTCORE);
    private static final SimpleEntry<String, BdmType> simpleSetDataItems = new SimpleEntry<>("DataItems", BdmType.TENANTCORE);
    /**
     * Counters keyed by table name plus a suffix such as "-released"; writing a key again replaces
     * the earlier value.
     */
    private final Document runDetails = new Document();
    private boolean skipLookupKeys = false;
    private boolean skipTableFields = false;
    /**
     * Stays empty until markRelease reads ReleaseName; the helpers write it into ReleasedWith and
     * DeprecatedWith.
     */
    private String targetedRelease = "";

    public enum CallType {
        CHECK_IN, UPDATE;
    }

    /**
     * Get an indication of the types of operations supported by this class.
     *
     * @return The type of operation this overrides.
     */
    @Override
    public Collection<MethodType> getTypes() {
        // A single-element list, because this class answers only RELEASE_SET.
        List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.RELEASE_SET);
        return result;
    }

    /**
     * This is the main entry point for Logic Block method execution.
     *
     * @param type  The type of operation.
     * @param nwCtx The context in which to perform the operation.
     * @param inDoc The input document to change.
     * @return The updated output document.
     * @throws net.sysaza.utilities.exceptions.NwException Whenever there is a problem.
     */
    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        // The finally block attaches the counters even when markRelease throws, so the caller's
        // document still shows the work committed before the failure.
        try {
            markRelease(nwCtx, inDoc);
        } finally {
            inDoc.put("_Run Details", runDetails);
        }
        return inDoc;
    }

    /**
     * markRelease Function
     * <br>
     * Marks the metadata of the released families and modules with the release name given in "ReleaseName".
     * <br>
     * <br>For each row in "SourceZones" a context for that zone is built and updateReleasedItems is called for each metadata table, either the ones listed in "ReleaseManagementTables" or, when none are listed, the keys of the "SparseTables" lookup.
     * <br>
     * <br>Table Schemas also get their fields, sub tables and data items released unless "SkipTableFields" is set, Lookups get their keys released unless "SkipLookupKeys" is set, and Logic Blocks get their "Customize Logic Block" actions released.
     *
     * @param nwCtx The context in which to perform the operation.
     * @param driverDoc The input document to change.
     * @throws net.sysaza.utilities.exceptions.NwException Whenever there is a problem.
     */
    public void markRelease(NwContext nwCtx, Document driverDoc) throws NwException {

        // A null zone list throws, but an empty one passes and the zone loop then does nothing;
        // the family list must also be non-empty.
        List<Document> familyList = driverDoc.getDocumentList("ReleasedFamilies");
        List<Document> zoneList = driverDoc.getDocumentList("SourceZones");
        if (zoneList == null || familyList == null || familyList.isEmpty()) {
            throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.EMPTY_LIST);
        }
        targetedRelease = driverDoc.getString("ReleaseName");
        if (StringUtils.isEmpty(targetedRelease)) {
            throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.EMPTY_RELEASE);
        }
        // When a table list is given, the HashSet drops duplicate names, so each table runs once
        // per zone, in set order rather than list order.
        List<String> tablesRelease = (List<String>) driverDoc.get("ReleaseManagementTables");
        // Missing flags default to false, so nested fields, sub tables and lookup keys are
        // released unless the flag is set.
        skipLookupKeys = driverDoc.getBoolean("SkipLookupKeys", false);
        skipTableFields = driverDoc.getBoolean("SkipTableFields", false);

        Set<String> metadataTables;
        if (tablesRelease != null && !tablesRelease.isEmpty()) {
            metadataTables = new HashSet<>(tablesRelease);
        } else {
            metadataTables = LookupProcessor.getLookupKeys(nwCtx, "SparseTables");
        }

        // Built once and reused as the $or clause for every zone and every table.
        List<Document> familyAndModuleQueryList = generateFamilyAndModuleQuery(familyList);

        for (Document zone : zoneList) {
            String singleZone = zone.getString("Zone");
            // An empty zone name throws in the middle of the loop; tables of earlier zones are
            // already committed, because each table commits on its own.
            if (StringUtils.isEmpty(singleZone)) {
                throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.EMPTY_ZONE);
            }
            // The zone context keeps the caller's user and tenant, switches the zone and takes the
            // lifecycle from the caller's base lifecycle; try-with-resources closes it after all
            // tables of that zone.
            try (NwContext currentZoneCtx = new NwUserContextBuilder(nwCtx.getUser()).setTenant(nwCtx.getTenant()).setZone(singleZone).setLifecycle(nwCtx.getZoneData().getBaseLife()).build()) {
                for (String metadataTable : metadataTables) {
                    updateReleasedItems(currentZoneCtx, metadataTable, familyAndModuleQueryList);
                }
            }
        }
    }

    private void updateReleasedItems(NwContext currentZoneCtx, String metadataTable, List<Document> familyAndModuleQueryList) throws NwException {

        if (StringUtils.isEmpty(metadataTable)) {
            throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.EMPTY_VALUE);
        }

        // The processor supplies the table's BdmType, which selects the storage tier for the
        // connection and both updates.
        BdmProcessor thisTableProcessor = BdmProcessor.createBdmProcessor(currentZoneCtx, metadataTable);
        BdmType type = thisTableProcessor.getBdmType();

        try (NwDbConnection updateConn = NwDbConnection.getConnection(currentZoneCtx, type)) {

            /* Entries flagged for deprecation that are not yet deprecated with a release */
            Document queryDoc = new Document(
                    new Document("$and", Arrays.asList(new Document("nwTenantStripe", currentZoneCtx.getTenant()),
                            new Document("DeprecatedWith",
                                    new Document("$empty", null)).append("Deprecate", true),
                            new Document("$or", familyAndModuleQueryList))));

            // Selects unreleased entries of the same tenant and families, whether or not they are
            // flagged to deprecate; the tenant is put in the filter because both builders are told
            // to skip tenancy.
            Document queryDoc2 = new Document(
                    new Document("$and", Arrays.asList(new Document("nwTenantStripe", currentZoneCtx.getTenant()),
                            new Document("ReleasedWith", new Document("$empty", null)),
                            new Document("$or", familyAndModuleQueryList))));

            // Only TENANTCORE tables get the lifecycle condition, added next to $and; admin-tier
            // tables match across lifecycles.
            if (type == TENANTCORE) {
                queryDoc2.put("Lifecycle", currentZoneCtx.getZoneData().getBaseLife());
                queryDoc.put("Lifecycle", currentZoneCtx.getZoneData().getBaseLife());
            }

            // The deprecation update runs first, so an entry that is both unreleased and flagged
            // gets DeprecatedWith and ReleasedWith set to the same release in this run.
            Document deprecateDoc = new Document("DeprecatedWith", targetedRelease);
            NwDbUpdateResult deprecateUpdate = new NwDbUpdateStatementLowLevelBuilder(currentZoneCtx, new SimpleEntry<>(metadataTable, type), deprecateDoc)
                    .setSkipTenancy(true).setFilterCriteriaAndFieldMap(queryDoc, fieldTypeSet).build().execute(updateConn);
            // Produces keys such as "Lookups-deprecated", one per table name, so counts from a
            // later zone replace those of an earlier one.
            runDetails.put(metadataTable + "-deprecated", deprecateUpdate.getNumberOfRecordsUpdated());
            
            Document releaseDoc = new Document("ReleasedWith", targetedRelease);
            NwDbUpdateResult releaseUpdate = new NwDbUpdateStatementLowLevelBuilder(currentZoneCtx, new SimpleEntry<>(metadataTable, type), releaseDoc)
                    .setSkipTenancy(true).setFilterCriteriaAndFieldMap(queryDoc2, fieldTypeSet).build().execute(updateConn);
            runDetails.put(metadataTable + "-released", releaseUpdate.getNumberOfRecordsUpdated());
            
            // Both bulk updates for this table are committed together before any nested processing
            // starts.
            updateConn.commit();
        }

        // The nested helpers below open their own connections and commit on their own, after the
        // bulk updates are already stored.
        if (StringUtils.equals("TableSchemas", metadataTable) && !skipTableFields) {
            updateTableSchema(currentZoneCtx, familyAndModuleQueryList);
        }

        if (StringUtils.equals("Lookups", metadataTable) && !skipLookupKeys) {
            updateLookupKeys(currentZoneCtx, familyAndModuleQueryList);
        }

        if (StringUtils.equals("LogicBlocks", metadataTable)) {
            updateLogicBlocks(currentZoneCtx, familyAndModuleQueryList);

        }
    }

    /**
     * Streams the families' logic blocks through a cached connection and writes each one back
     * through a separate uncached connection while the stream is still open, committing once at
     * the end.
     */
    private void updateLogicBlocks(NwContext currentZoneCtx, List<Document> familyAndModuleQueryList) throws NwException {

        try (
                //fetch connection
                NwDbConnection fetchConn = NwDbConnection.getConnection(currentZoneCtx, TENANTCORE);
                //update connection
                NwDbConnection updateConn = NwDbConnection.getUncachedConnection(currentZoneCtx, TENANTCORE)) {

            // No ReleasedWith condition: every logic block of the families in the base lifecycle
            // is read and written back, even when none of its actions change.
            Document queryDoc = new Document(new Document("$and", Arrays.asList(new Document("nwTenantStripe", currentZoneCtx.getTenant()), new Document("Lifecycle", currentZoneCtx.getZoneData().getBaseLife()),
                    new Document("$or", familyAndModuleQueryList))));

            /*Mark the unreleased customize actions of each logic block and save the logic block*/
            long actionsUpdated = 0;
            try (NwDbQueryResultSet query = new NwDbQueryStatementLowLevelBuilder(currentZoneCtx, simpleSetLB)
                    .setFilterCriteria(queryDoc).setFieldTypeMap(fieldTypeSet).setSkipTenancy(true).setStreamMode(true).build().execute(fetchConn)) {
                Document updateData;
                while (query.hasNext()) {
                    updateData = query.next();               
                    // The counter is passed in and returned because a long argument cannot be
                    // changed in place; the block document itself is edited directly.
                    actionsUpdated = parseLogicBlockData(updateData, targetedRelease, actionsUpdated);    
                    // The whole edited document replaces the stored row matched by its nwId.
                    new NwDbUpdateStatementLowLevelBuilder(currentZoneCtx, simpleSetLB, updateData).setNwIdFilterCriteria(updateData.getString("nwId")).setSkipTenancy(true).build().execute(updateConn);
                }
            }           
            updateConn.commit();          
            // Reports the number of actions stamped across all blocks in this zone.
            runDetails.put("customLB-actions-released", actionsUpdated);          
        }
    }

    /**
     * Walks LogicBlockData.LogicBlockActions and stamps each logicInstance whose logicAction is
     * "Customize Logic Block" and whose ReleasedWith is empty. For example, with three actions,
     * two of them customize actions and one of those already released, one action is stamped and
     * the count rises by one. Missing data or action lists leave the count unchanged.
     */
    private static long parseLogicBlockData(Document logicBlockDoc, String targetedRelease, long actionsUpdated) {
   
        Document logicBlockData = logicBlockDoc.getDocument("LogicBlockData");
        if (logicBlockData != null) {
            List<Document> logicInstances = logicBlockData.getDocumentList("LogicBlockActions");
            Document logicInstance;
            if (logicInstances != null) {
                for (Document logicInstanceSingleMain : logicInstances) {
                    logicInstance = (Document)logicInstanceSingleMain.get("logicInstance");
                    if (logicInstance != null && StringUtils.equals(logicInstance.getString("logicAction"), "Customize Logic Block") && StringUtils.isEmpty(logicInstance.getString("ReleasedWith"))) {
                        logicInstance.put("ReleasedWith", targetedRelease);
                        actionsUpdated++;
                    } 
                }
            }
        }
        return actionsUpdated;
    }

    /**
     * Lookup keys live in two places: a LookupKeys list embedded in each Lookup document, and
     * separate LookupKeys table rows whose nwHeaderId is the lookup's nwId. Both are stamped here
     * through admin-tier connections, with no lifecycle filter.
     */
    private void updateLookupKeys(NwContext nwCtxTemp, List<Document> orList) throws NwException {

        Document queryDoc = new Document(
                new Document("$and", Arrays.asList(new Document("nwTenantStripe", nwCtxTemp.getTenant()),
                                new Document("$or", orList))));

        long keysUpdated = 0;

        try (NwDbConnection fetchConn = NwDbConnection.getConnection(nwCtxTemp, TENANTCOREADMIN); NwDbConnection updateConnect = NwDbConnection.getUncachedConnection(nwCtxTemp, TENANTCOREADMIN)) {
            try (NwDbQueryResultSet lookupQuery = new NwDbQueryStatementLowLevelBuilder(nwCtxTemp, simpleSetLookups).setFilterCriteria(queryDoc).setFieldTypeMap(fieldTypeSet).setSkipTenancy(true).setStreamMode(true).build().execute(fetchConn)) {

                String lookupId;
                Document lookup;
                
                while (lookupQuery.hasNext()) {
                        lookup = lookupQuery.next();
                        lookupId = lookup.getString("nwId");
                        
                        // Embedded keys that are already released keep their value; the lookup is
                        // written back whether or not any key changed.
                        for (Document lookupKey : lookup.getDocumentList("LookupKeys")) {
                            if (StringUtils.isEmpty(lookupKey.getString("ReleasedWith"))) {
                                lookupKey.put("ReleasedWith",targetedRelease);       
                            }
                        }

                        new NwDbUpdateStatementLowLevelBuilder(nwCtxTemp, simpleSetLookups, lookup).setNwIdFilterCriteria(lookupId).build().execute(updateConnect);         
                        // Finds this lookup's unreleased key rows; keysUpdated counts only these
                        // rows, not the embedded entries stamped above.
                        try (NwDbQueryResultSet keyQuery = new NwDbQueryStatementLowLevelBuilder(nwCtxTemp, simpleSetLookupKeys).setFilterCriteria(
                                new Document("nwHeaderId",lookupId).append("ReleasedWith",
                                        new Document("$empty", ""))).setFieldTypeMap(lookupMapEntrySimple).setStreamMode(true).build().execute(fetchConn)) {
                            
                            Document keyDoc;
                            while (keyQuery.hasNext()) {
                                keyDoc = keyQuery.next();
                                keyDoc.put("ReleasedWith",targetedRelease);                        
                                new NwDbUpdateStatementLowLevelBuilder(nwCtxTemp, simpleSetLookupKeys, keyDoc).setNwIdFilterCriteria(keyDoc.getString("nwId")).build().execute(updateConnect);
                                keysUpdated++;                        
                            }
                        }              
                    }

                }
            
            // One commit covers every lookup and key row written for this zone.
            updateConnect.commit();
            runDetails.put("Lookups-keys-released",keysUpdated);
            }
        }

    /**
     * For each table schema of the families in the base lifecycle, parseTables stamps its fields,
     * descends into sub tables and collects filters for tables and data items. Those filters are
     * then applied as batched ReleasedWith updates.
     */
    private void updateTableSchema(NwContext nwCtxTemp, List<Document> orList) throws NwException {
        try (
                //fetch connection
                NwDbConnection fetchConn = NwDbConnection.getConnection(nwCtxTemp, TENANTCORE);
                //update connection
                NwDbConnection updateConn = NwDbConnection.getUncachedConnection(nwCtxTemp, TENANTCORE)) {

            Document queryDoc = new Document(new Document("$and", Arrays.asList(new Document("nwTenantStripe", nwCtxTemp.getTenant()), new Document("Lifecycle", nwCtxTemp.getZoneData().getBaseLife()),
                    new Document("$or", orList))));

            try (NwDbQueryResultSet query = new NwDbQueryStatementLowLevelBuilder(nwCtxTemp, simpleSetTables)
                    .setFilterCriteria(queryDoc).setSkipTenancy(true).setFieldTypeMap(fieldTypeSet)
                    .setStreamMode(true).build().execute(fetchConn)) {
                Document updateData;
                while (query.hasNext()) {
                    updateData = query.next();
                    // Fresh lists for each schema row, so batches never mix filters from different
                    // top-level schemas.
                    List<Document> itemsToBeUpdated = new ArrayList<>();
                    List<Document> tablesToBeUpdated = new ArrayList<>();
                    parseTables(nwCtxTemp, updateConn, updateData, tablesToBeUpdated, itemsToBeUpdated, targetedRelease, 0);

                    // Splits the collected filters into batches of at most 19 $or clauses, so that
                    // each update carries a bounded filter.
                    List<List<Document>> itemList = minimizeLists(itemsToBeUpdated);
                    List<List<Document>> tableList = minimizeLists(tablesToBeUpdated);
                    Document updateDoc = new Document("ReleasedWith", targetedRelease);
                    long autoTables = 0;
                    Document partialTablesToUpdate;
                    NwDbUpdateResult updateTables;
                    for (List<Document> table : tableList) {
                        // Each batch also requires the lifecycle, the tenant and an empty
                        // ReleasedWith, so a deprecate-flagged table that parseTables listed but
                        // that is already released is not stamped again.
                        partialTablesToUpdate = new Document("$or", table).append("Lifecycle", nwCtxTemp.getZoneData().getBaseLife())
                                .append("nwTenantStripe", nwCtxTemp.getTenant())
                                .append("ReleasedWith", new Document("$empty", null));
                        if (!partialTablesToUpdate.getDocumentList("$or").isEmpty()) {
                            // Tables are updated in patch mode, while data items below are not.
                            updateTables = new NwDbUpdateStatementLowLevelBuilder(nwCtxTemp, simpleSetTables, updateDoc).setFilterCriteriaAndFieldMap(partialTablesToUpdate, fieldTypeSet).setPatchMode(true).build().execute(updateConn);
                            autoTables += updateTables.getNumberOfRecordsUpdated();
                        }                              
                    }            
                    long autoItems = 0;
                    Document partialItemsToUpdate;
                    NwDbUpdateResult updateItems;
                    for (List<Document> item : itemList) {
                        partialItemsToUpdate = new Document("$or", item).append("Lifecycle", nwCtxTemp.getZoneData().getBaseLife())
                                .append("nwTenantStripe", nwCtxTemp.getTenant())
                                .append("ReleasedWith", new Document("$empty", null));
                        if (!partialItemsToUpdate.getDocumentList("$or").isEmpty()) {
                            updateItems = new NwDbUpdateStatementLowLevelBuilder(nwCtxTemp, simpleSetDataItems, updateDoc).setFilterCriteriaAndFieldMap(partialItemsToUpdate, fieldTypeSet).build().execute(updateConn);
                            autoItems += updateItems.getNumberOfRecordsUpdated();
                        }                      
                    }
                    // These keys carry no table name, so after the loop they hold the counts of
                    // the last schema row processed.
                    runDetails.put("TableSchemas-auto-release", autoTables);
                    runDetails.put("DataItems-auto-release", autoItems);

                }
                // A single commit covers the field rewrites made inside parseTables and all batch
                // updates for this zone.
                updateConn.commit();
            }

        }
    }
    /**
     * Copies consecutive slices of up to 19 entries into new lists, so no chunk is a view of the
     * input. An empty input gives an empty result. For example, size 20 takes entries 0 to 18,
     * then entry 19, and stops once begin reaches 38.
     */
    private static List<List<Document>> minimizeLists(List<Document> listToShrink) {
        // the list of lists that is returned - each inner list has 19 or fewer items
        List<List<Document>> listOfLists = new ArrayList<>();
        int begin = 0;
        int size = listToShrink.size();
        // while the whole list still has items left, continue (we take 19 at a time until none are left)
        while (size - begin > 0) {
            // add a list from the main list (its max is 19)
            listOfLists.add(new ArrayList<>(listToShrink.subList(begin, (begin + ((size - begin) > 19 ? 19 : (size - begin))))));
            begin += 19;
        }

        return listOfLists;
    }

    /**
     * Lists the table itself when it is unreleased, or released but flagged Deprecate, then reads
     * SettingsFields for Settings tables and Fields for all others. Each field with an empty
     * ReleasedWith is stamped. When its data item is a SchemaList, the method recurses into the
     * sub table named by that item, sharing the same lists and update connection. Finally it
     * rewrites the table by nwId if any field changed.
     */
    private void parseTables(NwContext nwCtx, NwDbConnection updateConn, Document tableToProcess, List<Document> queryTableList, List<Document> queryItemList, String releaseName, long fieldsUpdated) throws NwException {

        //List tables that are unreleased, or released but flagged for deprecation
        if (StringUtils.isEmpty(tableToProcess.getString("ReleasedWith")) || (tableToProcess.getBoolean("Deprecate") != null
                && tableToProcess.getBoolean("Deprecate") && !StringUtils.isEmpty(tableToProcess.getString("ReleasedWith")))) {
            queryTableList.add(new Document("TableSchema", tableToProcess.getString("TableSchema")));
        }
        List<Document> fieldsList;
        if (StringUtils.equals(tableToProcess.getString("TableSchemaType"), "Settings")) {
            fieldsList = tableToProcess.getDocumentList("SettingsFields");
        } else {
            fieldsList = tableToProcess.getDocumentList("Fields");
        }

        // A table with no field list returns here without being written, but its own filter has
        // already been added.
        if (fieldsList == null) {
            return;
        }

        String dataItemName;
        boolean changed = false;
        // The table's data dictionary gives each field's type, which shows whether a field is a
        // SchemaList.
        BdmProcessor currentTableBdm = BdmProcessor.createBdmProcessor(nwCtx, tableToProcess.getString("TableSchema"));
        Map<String, DataDictBuilder> currentDataItems = currentTableBdm.getDictItems();

        for (Document field : fieldsList) {
            dataItemName = field.getString("Field");
            // Every field is listed as a data item, released or not; the later batch filter on
            // empty ReleasedWith skips the released ones.
            queryItemList.add(new Document("DataItem", dataItemName));

            if (StringUtils.isEmpty(field.getString("ReleasedWith"))) {
                field.put("ReleasedWith", releaseName);
                changed = true;
                fieldsUpdated++;

                DataDictBuilder currentDataItem = currentDataItems.get(dataItemName);
                // Only newly stamped SchemaList fields lead into a sub table; a SchemaList field
                // that is already released is not followed.
                if (currentDataItem != null && StringUtils.equals(currentDataItem.getType(), "SchemaList")) {

                    //fetch connection
                    try (NwDbConnection subTableConnect = NwDbConnection.getConnection(nwCtx, TENANTCORE)) {
                        // Looks up the sub table schema by name on a separate read connection, so
                        // the caller's streamed query is left as it is.
                        try (NwDbQueryResultSet tableQuery = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                                simpleSetTables).setFilterCriteria(new Document("TableSchema", currentDataItem.getName()))
                                .setFieldTypeMap(fieldTypeSet).setStreamMode(true).build().execute(subTableConnect)) {
                            // Only the first matching schema is processed.
                            if (tableQuery.hasNext()) {
                                // The sub table can be listed twice, here and again at the start
                                // of the recursive call if it is unreleased; a repeated $or clause
                                // matches the same rows.
                                queryTableList.add(new Document("TableSchema", currentDataItem.getName()));
                                // The sub table's field rewrite goes through the shared updateConn
                                // and is committed by updateTableSchema together with its parent.
                                parseTables(nwCtx, updateConn, tableQuery.next(), queryTableList, queryItemList, releaseName, fieldsUpdated);
                            }
                        }
                    }
                }
            }
        }
        // Writes back the whole table document, including the stamped fields, matched by its nwId.
        if (changed) {
            new NwDbUpdateStatementLowLevelBuilder(nwCtx, simpleSetTables, tableToProcess).
                    setNwIdFilterCriteria(tableToProcess.getString("nwId")).build().execute(updateConn);
            runDetails.put("TableSchemas-fields-released", fieldsUpdated);
        }
    }

    /**
     * Turns each family row into one $or clause: SystemGroup alone when ProductModule is empty,
     * otherwise an $and of both. For example, a row with SystemGroup A and ProductModule M plus a
     * row with only SystemGroup B give [{$and:[{SystemGroup:A},{ProductModule:M}]},
     * {SystemGroup:B}]. A row without SystemGroup, or a null list, throws EMPTY_LIST.
     */
    private static List<Document> generateFamilyAndModuleQuery(List<Document> familyList) throws NwException {

        List<String> families = new ArrayList<>();
        List<String> modules = new ArrayList<>();
        if (familyList != null) {
            for (Document doc : familyList) {

                String family = doc.getString("SystemGroup");
                String module = doc.getString("ProductModule");

                if (!StringUtils.isEmpty(family) && !StringUtils.isEmpty(module)) {
                    families.add(family);
                    modules.add(module);
                } else if (!StringUtils.isEmpty(family) && StringUtils.isEmpty(module)) {
                    families.add(family);
                    // "$empty" marks a missing module inside the parallel lists; a module
                    // literally named "$empty" is treated the same way.
                    modules.add("$empty");
                } else {
                    throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.EMPTY_LIST);
                }
            }
            List<Document> familyAndModuleQueryList = new ArrayList<>();
            // families and modules are filled in step, so index i pairs each family with its own
            // module.
            for (int i = 0; i < families.size(); i++) {
                Document orDoc;
                if (StringUtils.equals(modules.get(i), "$empty")) {
                    orDoc = new Document("SystemGroup", families.get(i));
                    familyAndModuleQueryList.add(orDoc);
                } else {
                    orDoc = new Document("$and", Arrays.asList(
                            new Document("SystemGroup", families.get(i)),
                            new Document("ProductModule", modules.get(i))));
                    familyAndModuleQueryList.add(orDoc);
                }
            }
            return familyAndModuleQueryList;
        }
        throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.EMPTY_LIST);

    }

    /**
     * Method to get a Datafield Type Mapping of the specified document fields.
     *
     * @return A HashMap with String as the key and NwDataFieldType as the value.
     */
    private static Map<String, NwDataFieldType> makeFieldTypeMap() {

        // Covers every field name used in the filters built here; it is built once, when the class
        // loads, through the static field above.
        Map<String, NwDataFieldType> fieldTypeMap = new HashMap<>();
        fieldTypeMap.put("SystemGroup", NwDataFieldType.TEXT);
        fieldTypeMap.put("ProductModule", NwDataFieldType.TEXT);
        fieldTypeMap.put("nwTenantStripe", NwDataFieldType.TEXT);
        fieldTypeMap.put("Lifecycle", NwDataFieldType.TEXT);
        fieldTypeMap.put("LookupValue", NwDataFieldType.TEXT);
        fieldTypeMap.put("nwHeaderId", NwDataFieldType.ID);
        fieldTypeMap.put("ReleasedWith", NwDataFieldType.TEXT);
        fieldTypeMap.put("TableSchema", NwDataFieldType.TEXT);
        fieldTypeMap.put("DeprecatedWith", NwDataFieldType.TEXT);
        fieldTypeMap.put("Deprecate", NwDataFieldType.TRUEFALSE);
        fieldTypeMap.put("DataItem", NwDataFieldType.TEXT);
        return fieldTypeMap;
    }

}
