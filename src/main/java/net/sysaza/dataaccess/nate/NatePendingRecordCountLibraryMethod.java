/*
 * Deletes rows older than 90 days from the pending record count table and commits that delete. It
 * then writes one fresh row per monitored table into the same table, holding the zone, the table
 * name, the count of non-live records and the oldest pending time. The purge uses a connection of
 * the NATE container BDM type. Each monitored table gets its own connection and its own commit, so
 * earlier tables keep their rows if a later one fails. An NwException while monitoring a table is
 * logged and rethrown, which ends the loop, and the method returns null.
 */
package net.sysaza.dataaccess.nate;

import java.time.ZonedDateTime;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Purges old pending record counts, then counts pending (non-live) records in a list
 * of tables and stores the counts in the pending record count table.
 */
public class NatePendingRecordCountLibraryMethod implements SystemLibraryMethod {

    /**
     * Tables are processed in this list order, so a failure stops every table after it.
     */
    private static final List<String> MONITORED_TABLES =
        Arrays.asList("Applications", "DataItems", "LogicBlocks", "TableSchemas");
    private static final String PENDING_COUNTS_TABLE = "NatePendingRecordCounts";
    private static final BdmType PENDING_COUNTS_TABLE_TYPE = BdmType.CLOUDADMIN;
    private static final Map<String, NwDataFieldType> PENDING_COUNTS_TYPE_MAP =
        Map.of("nwLastModifiedDate", NwDataFieldType.DATETIME);
    /**
     * The purge age is 90 days: 90 * 24 * 60 * 60 = 7,776,000 seconds.
     */
    private static final long PURGE_AGE_SECONDS = 90L * 24 * 60 * 60;

    @Override
    public Collection<MethodType> getTypes() {
        return Collections.singletonList(MethodType.NATE_PENDING_RECORD_COUNT);
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, Constants.NATE_CONTAINER_BDMTYPE)) {
            // The cutoff is now minus the purge age, so rows whose nwLastModifiedDate is before it
            // are deleted.
            ZonedDateTime purgeTime = ZonedDateTime.now().minusSeconds(PURGE_AGE_SECONDS);
            Document filter = new Document("nwLastModifiedDate",
                new Document("$lt", NwDateUtils.toSQLDateTime(purgeTime)));
            // The type map makes the builder compare nwLastModifiedDate as DATETIME against the
            // converted cutoff value.
            NwDbDeleteResult delete = new NwDbDeleteStatementLowLevelBuilder(nwCtx,
                new AbstractMap.SimpleEntry<>(PENDING_COUNTS_TABLE, PENDING_COUNTS_TABLE_TYPE))
                    .setSkipTenancy(true)
                    .setSkipNateProcessing(true)
                    .setFilterCriteriaAndFieldTypeMap(filter, PENDING_COUNTS_TYPE_MAP)
                    .build().execute(nwDbConn);
            // Committing here keeps the purge even if a later monitorTable call throws, because
            // those calls use their own connections.
            nwDbConn.commit();
            NwServerLogger.debug(() -> String.format("Purged %d pending record counts",
                delete.getNumberOfRecordsDeleted()));
        }
        for (String tableName : MONITORED_TABLES) {
            monitorTable(nwCtx, tableName);
        }
        return null;
    }

    private void monitorTable(NwContext ctx, String tableName) throws NwException {
        // The connection's BDM type comes from the monitored table. The count row is inserted
        // through this same connection and committed with it.
        BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(ctx, tableName);
        try (NwDbConnection conn = NwDbConnection.getConnection(ctx, tableBdm.getBdmType())) {
            // Count the number of pending records in the table
            double pendingCount = 0.0;
            // This filter only excludes live records, so template records are counted here, unlike
            // in the oldest-time query below.
            try (NwDbQueryResultSet resultSet =
                new NwDbQueryStatementHighLevelBuilder(ctx, tableName)
                    .setSkipTenancy(true)
                    .setSkipNateProcessing(true)
                    .setFields(Collections.singletonList("@count:nwId"))
                    .setFilterCriteria(new Document("nwNateId", new Document("$ne", NateRecordType.LIVE_NATE_ID)))
                    .setStreamMode(true)
                    .build().execute(conn)) {
                // With no result row, or no nwId_count key, the count stays 0.0.
                if (resultSet.hasNext()) {
                    Document sumDoc = resultSet.next();
                    if (sumDoc.containsKey("nwId_count")) {
                        pendingCount = sumDoc.getDouble("nwId_count");
                    }
                }
            }

            // Locate the oldest pending record
            String oldest = null;
            // The oldest pending time ignores both live and template records, and ignores records
            // whose nwNatePendingTime is empty.
            Document filter = new Document("$and", Arrays.asList(
                new Document("nwNateId", new Document("$nin", List.of(
                    NateRecordType.LIVE_NATE_ID,
                    NateRecordType.TEMPLATE_NATE_ID))),
                new Document("nwNatePendingTime", new Document("$notempty", null))));
            try (NwDbQueryResultSet resultSet =
                new NwDbQueryStatementHighLevelBuilder(ctx, tableName)
                    .setSkipTenancy(true)
                    .setSkipNateProcessing(true)
                    .setFields(Collections.singletonList("@min:nwNatePendingTime"))
                    .setFilterCriteria(filter)
                    .setStreamMode(true)
                    .build().execute(conn)) {
                // If nothing matches, oldest stays null and is stored as null in
                // NatePendingOldest.
                if (resultSet.hasNext()) {
                    Document sumDoc = resultSet.next();
                    if (sumDoc.containsKey("nwNatePendingTime_min")) {
                        oldest = sumDoc.getString("nwNatePendingTime_min");
                    }
                }
            }

            // Add a record for the table into the pending record count table
            Document countDoc = new Document();
            countDoc.put("NatePendingZone", ctx.getZone());
            countDoc.put("NatePendingTableName", tableName);
            countDoc.put("NatePendingRecordCount", pendingCount);
            countDoc.put("NatePendingOldest", oldest);
            // Unlike the queries and the purge, this insert does not call setSkipTenancy.
            new NwDbInsertStatementLowLevelBuilder(ctx,
                new AbstractMap.SimpleEntry<>(PENDING_COUNTS_TABLE, PENDING_COUNTS_TABLE_TYPE),
                countDoc)
                    .setSkipNateProcessing(true)
                    .build().execute(conn);
            conn.commit();
        } catch (NwException ex) {
            NwServerLogger.error("Failed to count pending records", ex);
            throw ex;
        }
    }
}
