/*
 * Compares the indexes each persisted table should have, rebuilt from its TableSchemas record,
 * with the indexes actually present in the database, and writes one status row per out-of-sync
 * table. execute checks the driver record, then analyzeAllTables opens a context and connection
 * for the requested tenant and lifecycle and streams the matching TableSchemas records. Each
 * record goes to analyzeTableStatus, which returns an empty document when there is nothing to
 * report. Reports and failure rows are written through the caller's own context and connection,
 * which is committed once at the end, and per-table failures collected in failureTables are
 * flushed after the loop.
 */
package net.sysaza.nwdb.utilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.LBMessageSeverity;
import net.sysaza.logicblocks.LBMessageTypes;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.jdbc.NwDbJDBCIndexProcessor;
import net.sysaza.nwdb.jdbc.SchemaFinder;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbIndex;
import net.sysaza.nwdb.nwdbimpl.NwDbIndexField;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTable;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class TableStatusReport extends LogicBlockBase {

    private final static BdmType bdmType = BdmType.COREADMIN;
    /**
     * Each table name is paired with its BdmType because the low-level statement builders take
     * that pair, and all three tables share the COREADMIN type.
     */
    private final static Map.Entry<String, BdmType> tableschemaEntry = Map.entry("TableSchemas", bdmType);
    private final static String reportTable = "TableSchemasStatus";
    private final static Map.Entry<String, BdmType> reportTableEntry = Map.entry(reportTable, bdmType);
    /**
     * Gets one row per table whose analysis threw NwException, holding the exception text and a
     * timestamp.
     */
    private static final String bdmFailTable = "TableSchemasStatusInvalidTables";
    private final static Map.Entry<String, BdmType> bdmFailTableEntry = Map.entry(bdmFailTable, bdmType);
    /**
     * Static and shared by every run and thread in the JVM; entries are written during analysis
     * and cleared after they are inserted. Runs are serialized by analyzeAllTables, so each run
     * sees only its own failures.
     */
    private static final Map<String, NwException> failureTables = new HashMap<>();

    /**
     * Throws before any database work unless nwTenantStripe, Lifecycle, and either a TableSchema
     * name or a non-empty SystemGroupMultiSelect list are present. The input record is returned
     * unchanged, with one SUCCESS summary message carrying the analyzed and out-of-sync counts,
     * e.g. 40 and 3.
     */
    @SuppressWarnings("nullness")
    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        Document driverDoc = logicBlockInput.getInputRecordData();

        if (StringUtils.isEmpty(driverDoc.getString("nwTenantStripe"))) {
            throw new DbUtilitiesException(DbUtilitiesException.ErrorCode.IDX_REPORT_MISSING_REQUIRED_FIELD, "nwTenantStripe");
        }
        if (StringUtils.isEmpty(driverDoc.getString("Lifecycle"))) {
            throw new DbUtilitiesException(DbUtilitiesException.ErrorCode.IDX_REPORT_MISSING_REQUIRED_FIELD, "Lifecycle");
        }
        // The check throws only when both are missing; when both are given, analyzeAllTables uses
        // the TableSchema name and ignores the family list.
        if (StringUtils.isEmpty(driverDoc.getString("TableSchema")) && CollectionUtils.isEmpty(driverDoc.getList("SystemGroupMultiSelect", String.class))) {
            throw new DbUtilitiesException(DbUtilitiesException.ErrorCode.IDX_REPORT_MISSING_TABLE_OR_FAMILY);
        }

        TableStatusReportInfo info = analyzeAllTables(getNwContext(), logicBlockInput.getInputRecordData());

        return new LogicBlockOutputDefault.Builder().setOutputRecordData(logicBlockInput.getInputRecordData()).setErrorMessages(List.of(createUserMessage(LBMessageSeverity.SUCCESS, LBMessageTypes.SUMMARY,
                DbUtilitiesException.ErrorCode.IDX_REPORT_SUMMARY_MESSAGE, null, Integer.toString(info.totalTablesAnalyzed), Integer.toString(info.numOutOfSyncTablesAnalyzed)))).build();
    }

    /**
     * Synchronized on the class, so no two runs can interleave their use of failureTables. User
     * and zone come from the caller's context, while tenant and lifecycle come from the driver
     * record. The three resources are closed in reverse order when the block exits, including when
     * a statement throws.
     */
    private static synchronized TableStatusReportInfo analyzeAllTables(NwContext originalCtx, Document driverDoc) throws NwException {
        String lifecycle = driverDoc.getString("Lifecycle");
        String tenant = driverDoc.getString("nwTenantStripe");
        // Defaults to the empty string, so a missing name sends the query down the family branch
        // below.
        String table = driverDoc.getString("TableSchema", "");
        List<String> families = driverDoc.getList("SystemGroupMultiSelect", String.class);
        TableStatusReportInfo info = new TableStatusReportInfo();

        /* Set up a context using the tenancy and lifecycle passed in. */
        try (NwContext nwCtx = new NwUserContextBuilder(originalCtx.getUser()).setTenant(tenant).setLifecycle(lifecycle)
                .setZone(originalCtx.getZone()).build();
             NwDbConnection connection = NwDbConnection.getConnection(nwCtx, bdmType);
             NwDbConnection originalConnection = NwDbConnection.getConnection(originalCtx, bdmType)) {
            /* Get the TableSchemas records for the DB. */
            Document filterCriteria = new Document("nwTenantStripe", tenant).append("Lifecycle", lifecycle);
            // A single named table takes precedence; otherwise a record matches when its
            // SystemGroup is in the family list, e.g. families [GL, AP] gives SystemGroup $in [GL,
            // AP].
            if (StringUtils.isEmpty(table)) {
                filterCriteria.append("SystemGroup", new Document("$in", families));
            } else {
                filterCriteria.append("TableSchema", table);
            }

            // Tenancy filtering is skipped because tenant and lifecycle are already explicit
            // criteria. Results are read in stream mode and sorted by TableSchema, so tables are
            // processed in name order.
            NwDbQueryResultSet results = new NwDbQueryStatementLowLevelBuilder(nwCtx, tableschemaEntry).setFilterCriteria(filterCriteria)
                    .setSkipTenancy(true)
                    .setFieldTypeMap(Map.of("nwTenantStripe", NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT,
                            "TableSchema", NwDataFieldType.TEXT, "SystemGroup", NwDataFieldType.TEXT))
                    .setStreamMode(true)
                    .setSortOrder(List.of("TableSchema"))
                    .build().execute(connection);

            while (results.hasNext()) {
                Document tableDoc = results.next();
                Document tableReport = analyzeTableStatus(connection, nwCtx, tableDoc);
                // Counted for every record, including those that failed or are not persisted. The
                // old report row for the table is deleted every time, so a table that is now in
                // sync loses its stale report.
                info.totalTablesAnalyzed++;
                /* Delete existing report doc for table */
                new NwDbDeleteStatementLowLevelBuilder(originalCtx, reportTableEntry).setSkipTenancy(true)
                        .setFilterCriteriaAndFieldTypeMap(new Document("TableSchema", tableDoc.getString("TableSchema", "")).append("Lifecycle", lifecycle).append("nwTenantStripe", tenant),
                                Map.of("TableSchema", NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT, "nwTenantStripe", NwDataFieldType.TEXT)).build().execute(originalConnection);

                // An empty report means in sync, not persisted, or failed. Only a non-empty one
                // counts as out of sync and is inserted.
                if (!tableReport.isEmpty()) {
                    info.numOutOfSyncTablesAnalyzed++;
                    /* Create new report doc. Occurs after above delete so no conflict. */
                    new NwDbInsertStatementLowLevelBuilder(originalCtx, reportTableEntry, tableReport).build().execute(originalConnection);
                }
            }

            // No delete comes before these inserts, unlike the status table above; each failed
            // table of this run gets one row with the current time.
            for (Map.Entry<String, NwException> entry : failureTables.entrySet()) {
                Document insertDoc = new Document("TableSchema", entry.getKey()).append("ErrorDetails", entry.getValue().toString()).append("DateTime", NwDateUtils.toISODateTimeNow());
                new NwDbInsertStatementLowLevelBuilder(originalCtx, bdmFailTableEntry, insertDoc).build().execute(originalConnection);
            }
            /* Failures are recorded; do not carry them into the next run. */
            failureTables.clear();

            // A single commit on the caller's context covers every delete and insert of the run,
            // and a throw before this point skips it.
            originalCtx.commit();
        }

        return info;
    }


    /**
     * Returns a status document for one TableSchemas record. It returns an empty document when the
     * type is unknown or not persisted, when live and expected indexes match, or when an
     * NwException is caught; in the last case the exception is stored instead of propagating.
     */
    private static Document analyzeTableStatus(NwDbConnection connection, NwContext nwCtx, Document doc) throws NwException {
        NwTableType tableType = NwTableType.getEnum(doc.getString("TableSchemaType"));
        if (tableType != null && tableType.isPersisted()) {
            try {
                String tableName = doc.getString("TableSchema");
                BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);

                /* Get the index details from the Bdm data */
                List<Document> indexes = TableSchemaDDLSync.createIndexDocsOld(nwCtx, doc, bdm, "Indexes");
                List<Document> indexFields = TableSchemaDDLSync.createIndexDocsOld(nwCtx, doc, bdm, "IndexFields");

                // The schema is resolved for the table's BdmType on the target connection; it
                // qualifies the table and is copied into the report.
                String schema = SchemaFinder.getSchema(connection, bdm.getBdmType());
                NwDbTable dbTable = new NwDbTable(tableName, schema, "");

                /* Mimic the index creation from TableSchemaDDLSync */
                List<NwDbIndex> definedTableIndexes = new ArrayList<>();
                TableSchemaDDLSync.createApplicationIndexes(nwCtx, bdm, dbTable, indexes, indexFields, definedTableIndexes);
                if (bdm.isWorkflowEnabled(nwCtx)) {
                    TableSchemaDDLSync.createWorkflowIndex(dbTable, definedTableIndexes);
                }

                TableSchemaDDLSync.createNextworldDefaultIndexes(dbTable, definedTableIndexes);
                TableSchemaDDLSync.createAutoGeneratedIndexes(nwCtx, bdm, dbTable, definedTableIndexes);

                // getIndexes is called on the processor before the live list is read, and its
                // return value is not used.
                NwDbJDBCIndexProcessor dbIndexProcessor = new NwDbJDBCIndexProcessor(dbTable, definedTableIndexes, connection, false);
                dbIndexProcessor.getIndexes();

                // Retrieve the indexes present in the database
                List<NwDbIndex> actualTableIndexes = dbIndexProcessor.getIndexesOnTheTable().stream()
                        .filter(idx -> !StringUtils.equals("pkey", idx.getNwIndexName())).toList();

                // Live indexes whose Nw name is pkey were filtered out above, so they are never
                // reported as excess. The two loops take differences by equals: live but not
                // expected goes to indexesToBeDropped, and expected but not live goes to
                // missingIndexes.
                List<NwDbIndex> missingIndexes = new ArrayList<>();
                List<NwDbIndex> indexesToBeDropped = new ArrayList<>();

                for (NwDbIndex idx : actualTableIndexes) {
                    if (!definedTableIndexes.contains(idx)) {
                        indexesToBeDropped.add(idx);
                    }
                }

                for (NwDbIndex idx : definedTableIndexes) {
                    if (!actualTableIndexes.contains(idx)) {
                        missingIndexes.add(idx);
                    }
                }

                /* If the table is in sync, then return an empty doc. */
                if (missingIndexes.isEmpty() && indexesToBeDropped.isEmpty()) {
                    return new Document();
                }

                /* Pair missing and excess indexes that share a name, and keep only the pairs whose
                 * fields (compared by name, ignoring sort null) match.
                 */
                Map<NwDbIndex, NwDbIndex> matchingIndexesWithoutSNE = new HashMap<>();
                // Pairing is tried only when the counts are equal. For example, 2 missing and 2
                // excess are paired by case-insensitive name, but 1 missing and 2 excess give no
                // pairs and no SNE section.
                if (missingIndexes.size() == indexesToBeDropped.size()) {
                    for (NwDbIndex missingIdx : missingIndexes) {
                        NwDbIndex matchingIdx = findMatchingIndexByName(
                                indexesToBeDropped, missingIdx);
                        if (matchingIdx != null) {
                            // The map key is the live (excess) index and the value is the expected
                            // (missing) one.
                            matchingIndexesWithoutSNE.put(matchingIdx, missingIdx);
                        }
                    }
                }

                List<NwDbIndex> indexesToRemove = new ArrayList<>();
                // A pair is dropped if the field counts differ, or if any field differs after both
                // lists are sorted by lower-cased name. For example, live (B, A) and expected (a,
                // b) both sort to a, b, and if each field pair passes equalsIgnoreSortNull the
                // pair stays as an SNE mismatch. Sorting reorders the lists returned by
                // getFieldList.
                for (Map.Entry<NwDbIndex, NwDbIndex> entry : matchingIndexesWithoutSNE.entrySet()) {
                    NwDbIndex idx1 = entry.getKey();
                    NwDbIndex idx2 = entry.getValue();
                    if (idx1.getFieldList().size() != idx2.getFieldList().size()) {
                        indexesToRemove.add(idx1);
                        continue;
                    }
                    List<NwDbIndexField> fieldList1 = idx1.getFieldList();
                    List<NwDbIndexField> fieldList2 = idx2.getFieldList();

                    fieldList1.sort(new IndexNameComparator());
                    fieldList2.sort(new IndexNameComparator());
                    for (int i = 0; i < idx1.getFieldList().size(); i++) {
                        if (!fieldList1.get(i).equalsIgnoreSortNull(fieldList2.get(i))) {
                            indexesToRemove.add(idx1);
                            break;
                        }
                    }
                }

                // Removal happens after the loop so the map is not modified while its entries are
                // being iterated.
                indexesToRemove.forEach(matchingIndexesWithoutSNE::remove);

                // The counts include SNE-mismatched pairs, since pairing leaves them in
                // missingIndexes and indexesToBeDropped.
                return new Document("MissingIndexes", missingIndexes.size()).append("ExcessIndexes", indexesToBeDropped.size())
                        .append("TableSchema", tableName)
                        .append("SystemGroup", doc.getString("SystemGroup"))
                        .append("nwTenantStripe", nwCtx.getTenant())
                        .append("Lifecycle", nwCtx.getLifecycle())
                        .append("Schema", schema)
                        .append("SyncDetails", buildDetailsString(tableName, schema, missingIndexes, indexesToBeDropped, matchingIndexesWithoutSNE))
                        .append("DateTime", net.sysaza.utilities.NwDateUtils.toISODateTimeNow());
            } catch (NwException ex) {
                // Keyed by table name, so a second failure for the same name in one run replaces
                // the first.
                failureTables.put(doc.getString("TableSchema"), ex);
                return new Document();
            }
        }

        return new Document();
    }

    /**
     * Builds the SyncDetails text: a schema.table header, then sections for SNE mismatches (live
     * index names), indexes to drop, and missing indexes. Each section gives a count and then a
     * bracketed name list, e.g. one missing idx_a on public.orders gives public.orders, a blank
     * line, MISSING INDEXES: 1, then [idx_a].
     */
    private static String buildDetailsString(String tableName, String schema, List<NwDbIndex> missingIndexes, List<NwDbIndex> indexesToBeDropped, Map<NwDbIndex, NwDbIndex> matchingIndexesWithoutSNE) {
        if (missingIndexes.isEmpty() && indexesToBeDropped.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder(schema).append(".").append(tableName).append("\n");

        if (!matchingIndexesWithoutSNE.isEmpty()) {
            sb.append("\nSNE MISMATCH DETECTED: ").append(matchingIndexesWithoutSNE.size()).append(" indexes.\n");
            sb.append(matchingIndexesWithoutSNE.keySet().stream().map(NwDbIndex::getDbIndexName).toList()).append("\n");
        }

        if (!indexesToBeDropped.isEmpty()) {
            sb.append("\nINDEXES FAILED TO DROP: ").append(indexesToBeDropped.size()).append("\n");
            List<String> indexNames = indexesToBeDropped.stream().map(NwDbIndex::getDbIndexName).toList();
            sb.append(indexNames);
            sb.append("\n");
        }

        if (!missingIndexes.isEmpty()) {
            sb.append("\nMISSING INDEXES: ").append(missingIndexes.size()).append("\n");
            List<String> indexNames = missingIndexes.stream().map(NwDbIndex::getDbIndexName).toList();
            sb.append(indexNames);
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Returns the first entry whose Nw index name matches ignoring case, or null when none does.
     * Under StringUtils.equalsIgnoreCase, two null names also count as a match.
     */
    private static NwDbIndex findMatchingIndexByName(List<NwDbIndex> searchList, NwDbIndex index) {
        for (NwDbIndex search : searchList) {
            if (StringUtils.equalsIgnoreCase(search.getNwIndexName(), index.getNwIndexName())) {
                return search;
            }
        }

        return null;
    }

    /**
     * Counters for one run: every TableSchemas record read, and those that produced a non-empty
     * report.
     */
    private static class TableStatusReportInfo {
        int numOutOfSyncTablesAnalyzed;
        int totalTablesAnalyzed;
    }

    /**
     * Comparator for NwDbIndexField to sort by field names (case-insensitive).
     */
    private static class IndexNameComparator implements Comparator<NwDbIndexField> {

        @Override
        public int compare(NwDbIndexField f1, NwDbIndexField f2) {
            // Both names are lower-cased in the default locale before comparing, so Amount and
            // amount sort as equal. A null field name throws NullPointerException.
            return (f1.getNwFieldName().toLowerCase()).compareTo(f2.getNwFieldName().toLowerCase());
        }
    }
}
