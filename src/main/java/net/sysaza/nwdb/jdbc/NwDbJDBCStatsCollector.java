/*
 * Gathers per-table size statistics from a PostgreSQL tenant database and stores one document per
 * table in the statistics table. execute reads the schemas to watch from a named lookup and its
 * keys, keeps only those that exist in the current database, then for each one queries the catalog
 * for its 25 largest ordinary tables. Each resulting document gets the same UTC timestamp and is
 * inserted, with a commit after each schema. Failed inserts are collected and reported together in
 * one exception after all schemas are done. Two static maps tie each statistic to its result-set
 * position and its stored field name.
 */
package net.sysaza.nwdb.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.NwInsert;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod.MethodType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQuery;
import net.sysaza.nwdb.NwDbStatsCollector;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class NwDbJDBCStatsCollector implements NwDbStatsCollector {

  private static final String TABLESTATS_TABLE_NAME = "TableStatistics";
  private static final String LIST_OF_SCHEMAS_LOOKUP = "StatsCollectorDbSchemaList";

  private static final String SCHEMA_TYPE_AUDIT = "audit";
  private static final String SCHEMA_TYPE_NORMAL = "normal";

  /**
   * Key for both maps below; DATE_TIME and SCHEMA_TYPE have no column index because their values
   * are not read from the result set.
   */
  private enum TableStatsColumnId {
    DB_SCHEMA, TABLE_NAME, TOTAL_SIZE, DATA_SIZE, INDEX_SIZE, NUM_ROWS_ESTIMATE, DATE_TIME, SCHEMA_TYPE
  }

  /**
   * 1-based JDBC positions that must match the order of the SELECT list in getSchemaTableData;
   * reordering that query means updating these numbers.
   */
  private static final EnumMap<TableStatsColumnId, Integer> colIndexes = new EnumMap<>(TableStatsColumnId.class);
  /**
   * Field names under which each value is stored in the inserted statistics document.
   */
  private static final EnumMap<TableStatsColumnId, String> dataItems = new EnumMap<>(TableStatsColumnId.class);

  static {
    colIndexes.put(TableStatsColumnId.DB_SCHEMA, 1);
    dataItems.put(TableStatsColumnId.DB_SCHEMA, "TableStatsSchema");

    colIndexes.put(TableStatsColumnId.TABLE_NAME, 2);
    dataItems.put(TableStatsColumnId.TABLE_NAME, "TableStatsTable");

    colIndexes.put(TableStatsColumnId.TOTAL_SIZE, 3);
    dataItems.put(TableStatsColumnId.TOTAL_SIZE, "TableStatsTotalSize");

    colIndexes.put(TableStatsColumnId.DATA_SIZE, 4);
    dataItems.put(TableStatsColumnId.DATA_SIZE, "TableStatsDataSize");

    colIndexes.put(TableStatsColumnId.INDEX_SIZE, 5);
    dataItems.put(TableStatsColumnId.INDEX_SIZE, "TableStatsIndexSize");

    colIndexes.put(TableStatsColumnId.NUM_ROWS_ESTIMATE, 6);
    dataItems.put(TableStatsColumnId.NUM_ROWS_ESTIMATE, "TableStatsNumRowsEstimate");

    // Filled in by execute with the run's timestamp, not by the query.
    dataItems.put(TableStatsColumnId.DATE_TIME, "TableStatsDateTime");

    // Computed from the schema name's suffix in getSchemaTableData.
    dataItems.put(TableStatsColumnId.SCHEMA_TYPE, "TableStatisticsSchemaType");
  }

  @Override
  public Collection<MethodType> getTypes() {
    // The only type execute accepts; any other type is rejected there.
    return Collections.singletonList(MethodType.TABLE_DAILY_STATS_COLLLECTOR);
  }

  /**
   * Get tables stats from postgres for each of the schema configured in lookup table.
   */
  @Override
  public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
    if (type != MethodType.TABLE_DAILY_STATS_COLLLECTOR) {
      throw new IllegalArgumentException("Type: " + type + " not supported by " + this.getClass().getName());
    }

    //
    // Get Schemas to track from lookup
    //
    List<String> schemasToTrack = getListOfSchemasToTrack(nwCtx);

    //
    // Get Schemas of the current DB
    //
    List<String> schemaList = getSchemasInCurrentDb(nwCtx);
    
    //
    // Retain only those in lookups list
    //
    schemaList.removeIf(s -> !schemasToTrack.contains(s));

    // Counts every row processed, including rows whose insert returned no id, so the error report
    // shows failures out of all attempts.
    int numInserted = 0;
    List<Document> insertErrorList = new ArrayList<>();
    // Taken once so every row from this run carries the same timestamp. The wall-clock time is
    // read in UTC, so the stored value does not depend on the server's time zone.
    LocalDateTime currentDateTime = LocalDateTime.now(ZoneId.of("UTC"));
    // The instant is converted to epoch milliseconds before formatting, so NwDateUtils receives a
    // plain UTC millisecond value.
    String dateTime = NwDateUtils.toISODateTime(currentDateTime
      .atZone(ZoneId.of("UTC"))
      .toInstant()
      .toEpochMilli());
    
    //
    // Get table details for each of the schema
    //
    for (String schema : schemaList) {
      // Each call opens its own tenant connection, so catalog reads are separate from the inserts
      // made through nwCtx.
      List<Document> tableList = getSchemaTableData(nwCtx, schema);

      for (Document tableDoc : tableList) {
        tableDoc.put(dataItems.get(TableStatsColumnId.DATE_TIME), dateTime);
        NwInsert insert = new NwInsert(nwCtx, TABLESTATS_TABLE_NAME, tableDoc);
        insert.insert();
        String id = insert.getInsertedId();

        // A null id marks a failed insert; the row is kept for the report and the loop continues
        // with the next table.
        if (id == null) {
          insertErrorList.add(tableDoc);
        }

        numInserted++;
      }
      // Committing per schema keeps rows of earlier schemas stored even if a later schema's
      // catalog query throws.
      nwCtx.commit();
    }

    // Example: three schemas of 25 tables with two failed inserts gives the arguments "2", "75"
    // and the JSON of the two failed documents.
    if (!insertErrorList.isEmpty()) {

      // In case of any errors, throw error listing the failed stats.
      throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.UNABLE_TO_INSERT_STATS,
          String.valueOf(insertErrorList.size()),
          String.valueOf(numInserted),
          NwDocumentUtils.docListToJson(insertErrorList));
    }
    // An empty document signals success; no counts are returned.
    return new Document();
  }

  /**
   * Returns at most 25 documents for the schema, largest total size first, or an empty list if the
   * schema has no ordinary tables.
   */
  private static List<Document> getSchemaTableData(final NwContext nwCtx, final String schema) throws NwException {

    try (NwDbJDBCConnection connection = (NwDbJDBCConnection) NwDbConnection.getConnection(nwCtx,
        BdmType.TENANT)) {

      // Sizes are divided by 1,000,000 and rounded to two decimals, so 1,234,567 bytes becomes
      // 1.23; data size is total minus index minus TOAST size, with a missing TOAST relation
      // counted as 0. relkind 'r' keeps ordinary tables only, and reltuples is the planner's row
      // estimate cast to an integer.
      StringBuilder sql = new StringBuilder("SELECT db_schema")
          .append(", table_name AS \"table_schema\"")
          .append(", round(total_bytes/1000000.0::NUMERIC,2) AS \"table_total_size_mb\"")
          .append(", round(table_bytes/1000000.0::NUMERIC,2) AS \"table_data_size_mb\"")
          .append(", round(index_bytes/1000000.0::NUMERIC,2) AS \"table_index_size_mb\"")
          .append(", row_estimate::INTEGER")
          .append(" FROM (")
          .append(" SELECT *, total_bytes-index_bytes-COALESCE(toast_bytes,0) AS table_bytes FROM (")
          .append(" SELECT c.oid,nspname AS db_schema, relname AS TABLE_NAME")
          .append(", c.reltuples AS row_estimate")
          .append(", pg_total_relation_size(c.oid) AS total_bytes")
          .append(", pg_indexes_size(c.oid) AS index_bytes")
          .append(", pg_total_relation_size(reltoastrelid) AS toast_bytes, *")
          .append(" FROM pg_namespace n")
          .append(" LEFT JOIN pg_class c ON c.relnamespace = n.oid")
          .append(" WHERE nspname = ?").append(" AND c.relkind = 'r'")
          .append(") a")
          .append(") b")
          .append(" ORDER BY total_bytes DESC")
          .append(" LIMIT 25");

      try (PreparedStatement nwStmt = connection.dbConnect.prepareStatement(sql.toString())) {
        // The schema name is bound as a parameter rather than concatenated into the SQL.
        nwStmt.setString(1, schema);

        try (ResultSet nwRSet = nwStmt.executeQuery()) {

          List<Document> results = new ArrayList<>();

          while (nwRSet.next()) {
            // The schema type depends only on the name: "sales_audit" gives "audit", while "sales"
            // gives "normal".
            results.add(new Document(dataItems.get(TableStatsColumnId.DB_SCHEMA),
                    nwRSet.getString(colIndexes.get(TableStatsColumnId.DB_SCHEMA)))
                .append(dataItems.get(TableStatsColumnId.TABLE_NAME),
                    nwRSet.getString(colIndexes.get(TableStatsColumnId.TABLE_NAME)))
                .append(dataItems.get(TableStatsColumnId.TOTAL_SIZE),
                    nwRSet.getDouble(colIndexes.get(TableStatsColumnId.TOTAL_SIZE)))
                .append(dataItems.get(TableStatsColumnId.DATA_SIZE),
                    nwRSet.getDouble(colIndexes.get(TableStatsColumnId.DATA_SIZE)))

                .append(dataItems.get(TableStatsColumnId.INDEX_SIZE),
                    nwRSet.getDouble(colIndexes.get(TableStatsColumnId.INDEX_SIZE)))
                .append(dataItems.get(TableStatsColumnId.NUM_ROWS_ESTIMATE),
                    nwRSet.getInt(colIndexes.get(TableStatsColumnId.NUM_ROWS_ESTIMATE)))
                .append(dataItems.get(TableStatsColumnId.SCHEMA_TYPE),
                    schema.endsWith("_audit") ? SCHEMA_TYPE_AUDIT : SCHEMA_TYPE_NORMAL)
            );
          }

          return results;
        }

      } catch (SQLException ex) {

        // The SQL text is passed along so the failing statement appears in the error.
        throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, sql.toString());
      }
    }
  }

  /**
   * Finds the lookup by name in the admin store and returns its expanded key values; if no such
   * lookup exists it throws with the tenant and zone.
   */
  private static List<String> getListOfSchemasToTrack(final NwContext nwCtx) throws NwException {

    Document query = new Document().append("LookupName", LIST_OF_SCHEMAS_LOOKUP);

    try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
        NwDbQuery nwDbQuery = NwDbQuery.getQuery(conn, "Lookups", BdmType.TENANTCOREADMIN)) {

      nwDbQuery.setStreamMode(true);
      nwDbQuery.setQuery(query);
      nwDbQuery.executeQuery();

      // Only the first matching lookup row is used.
      boolean documentFound = nwDbQuery.getNextRow();

      if (!documentFound) {

        throw new NwSysJDBCException(
            NwSysJDBCException.ErrorCode.LOOKUP_DOESNT_EXIST, nwCtx.getTenant(), nwCtx.getZone());
      }

      return expandLookup(conn, nwDbQuery.getDocumentRowData());
    }
  }

  /**
   * Reads every key row whose nwHeaderId equals the lookup's nwId and collects each LookupValue.
   * The list is also stored on lookupDoc under "LookupKeys", so the caller's document is modified.
   * An empty list makes execute track no schemas and insert nothing.
   */
  private static List<String> expandLookup(final NwDbConnection conn, final Document lookupDoc)
      throws NwException {

    String id = lookupDoc.getString("nwId");
    List<String> lookupKeys = new ArrayList<>();

    try {
      try (NwDbQuery fetch = NwDbQuery.getQuery(conn, "LookupKeys", BdmType.TENANTCOREADMIN)) {

        fetch.setStreamMode(true);
        fetch.setQuery(new Document("nwHeaderId", id));
        fetch.executeQuery();

        while (fetch.getNextRow()) {

          lookupKeys.add(fetch.getDocumentRowData().getString("LookupValue"));
        }

        lookupDoc.put("LookupKeys", lookupKeys);
      }
    } catch (NwException ex) {

      // Any query failure is rethrown as a lookup expansion error with the original as cause.
      throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.LIST_LOOKUP_EXPANSION_FAILED);
    }

    return lookupKeys;
  }

  /**
   * Returns the name of every schema in the tenant database, sorted ascending.
   */
  private static List<String> getSchemasInCurrentDb(final NwContext nwCtx) throws NwException {
    String sql;

    try (NwDbJDBCConnection connection =
        (NwDbJDBCConnection) NwDbConnection.getConnection(nwCtx, BdmType.TENANT)) {

      try {
        // Only this call can raise NwException here; its failure is logged and reported as a
        // connection error.
        connection.setAutoCommit(true);
        sql = "SELECT nspname "
            + "FROM pg_catalog.pg_namespace "
            + "ORDER BY nspname ASC";
      } catch (NwException ex) {

        NwServerLogger.error("Unable to get connection " + ex.getMessage(), ex);
        throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);
      }

      try (PreparedStatement nwStmt = connection.dbConnect.prepareStatement(sql);
          ResultSet nwRSet = nwStmt.executeQuery()) {


        List<String> results = new ArrayList<>();

        while (nwRSet.next()) {
          // Column 1 is nspname, the only selected column.
          results.add(nwRSet.getString(1));
        }

        return results;

      } catch (SQLException ex) {

        throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, sql);
      }
    }
  }

}
