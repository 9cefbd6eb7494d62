/*
 * Builds a statement that selects rows from one table and inserts them into another. The
 * constructor requires both tables to resolve to the same database connection. It sets up a query
 * builder for the select side and resolves the insert side's schema and database. Filter, sort,
 * paging, stream, tenancy and nate setters pass straight to that query builder. The tenant stripe,
 * id, value and audit setters only record insert-side options. build() builds the query, checks
 * it, and combines everything into an NwDbDataCopyStatementImpl.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.nwdb.jdbc.NwSysJDBCException.ErrorCode;
import net.sysaza.nwdb.jdbc.SchemaFinder;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbDataCopyStatementHighLevelBuilder {

  /**
   * This is the select-side builder, bound to the select context and table in the constructor. All
   * query-shaping setters write into it.
   */
  NwDbQueryStatementHighLevelBuilder highLevelBuilder;

  String schema;

  String table;

  String newTenantStripe;

  boolean newNwId;

  Document newValues;

  CloudDatabases cloudDb;

  boolean isAuditCopy = false;

  /**
   * The select context drives the query, while the insert context alone decides the target schema
   * and database.
   */
  public NwDbDataCopyStatementHighLevelBuilder(@NonNull NwContext insertNwCtx,
      @NonNull NwContext selectNwCtx, @NonNull String insertTable, @NonNull String selectTable)
      throws NwException {

    Map.Entry<String, BdmType> insertTableEntry = new AbstractMap.SimpleEntry<>(insertTable,
        NwDbBuilderUtils.getBdmTypeForTable(insertNwCtx, insertTable));
    Map.Entry<String, BdmType> selectTableEntry = new AbstractMap.SimpleEntry<>(selectTable,
        NwDbBuilderUtils.getBdmTypeForTable(selectNwCtx, selectTable));

    // Both sides must use the same dbConnect string, otherwise CANNOT_COPY_CROSS_DB is thrown.
    // StringUtils.equals counts two nulls as equal.
    if (!StringUtils.equals(
        BuilderUtils.getDatabase(insertNwCtx, insertTableEntry).getDbConnect(),
        BuilderUtils.getDatabase(selectNwCtx, selectTableEntry).getDbConnect())) {
      throw new NwSysJDBCException(ErrorCode.CANNOT_COPY_CROSS_DB);
    }

    this.highLevelBuilder = new NwDbQueryStatementHighLevelBuilder(selectNwCtx,
        selectTableEntry.getKey());

    Objects.requireNonNull(insertTableEntry,
        "Error : insertTableEntry is null in NwDbDataCopyStatementHighLevelBuilder!");
    this.table = insertTableEntry.getKey();

    // The target schema is picked from the insert zone's schema settings according to the insert
    // table's BdmType.
    this.schema = SchemaFinder.getSchema(
        insertNwCtx.getZoneData().getDbDetlsCloudAuth().getCloudAuthSchema(),
        insertNwCtx.getZoneData().getDbDetlsCloudRelease().getCloudSchema(),
        insertNwCtx.getZoneData().getDbDetls().getDbSchema(),
        insertNwCtx.getZoneData().getDbDetlsCore().getCoreSchema(),
        insertNwCtx.getZoneData().getDbDetlsCore().getCloudCentral(),
        insertTableEntry.getValue());

    this.cloudDb = BuilderUtils.getDatabase(insertNwCtx, insertTableEntry);
  }

  public NwDbDataCopyStatementHighLevelBuilder setFilterCriteria(
      @NonNull Document filterCriteria) throws NwException {
    highLevelBuilder.setFilterCriteria(filterCriteria);
    return this;
  }

  public NwDbDataCopyStatementHighLevelBuilder setCopyCurrentRecordStatesToAuditTable(
      @NonNull boolean isAuditCopy) throws NwException {
    this.isAuditCopy = isAuditCopy;
    return this;
  }

  public NwDbDataCopyStatementHighLevelBuilder setSortOrder(@NonNull List<String> sortOrder) {
    highLevelBuilder.setSortOrder(sortOrder);
    return this;
  }

  public NwDbDataCopyStatementHighLevelBuilder setPaging(@NonNull Paging paging) {
    highLevelBuilder.setPaging(paging);
    return this;
  }

  public NwDbDataCopyStatementHighLevelBuilder setStreamMode(boolean streamMode) {
    highLevelBuilder.setStreamMode(streamMode);
    return this;
  }

  public NwDbDataCopyStatementHighLevelBuilder setSkipTenancy(boolean skipTenancy) {
    highLevelBuilder.setSkipTenancy(skipTenancy);
    return this;
  }

  public NwDbDataCopyStatementHighLevelBuilder setSkipNateProcessing(boolean skipNateProcessing) {
    highLevelBuilder.setSkipNateProcessing(skipNateProcessing);
    return this;
  }

  /**
   * These three setters only store values, with no validation. They reach the copy statement
   * unchanged in build().
   */
  public NwDbDataCopyStatementHighLevelBuilder setNewTenantStripe(String newTenantStripe) {
    this.newTenantStripe = newTenantStripe;
    return this;
  }

  public NwDbDataCopyStatementHighLevelBuilder setNewNwId(boolean newNwId) {
    this.newNwId = newNwId;
    return this;
  }

  public NwDbDataCopyStatementHighLevelBuilder setNewValues(Document newValues) {
    this.newValues = newValues;
    return this;
  }

  /**
   * The query is built first, so its errors surface before the schema and table checks. The
   * instanceof check guarantees the cast passed to setQueryStatement.
   */
  public NwDbDataCopyStatementImpl build() throws NwException {
    NwDbQueryStatement queryStatement = highLevelBuilder.build();
    if (!(queryStatement instanceof NwDbQueryStatementImpl)) {
      throw new NwSysJDBCException(ErrorCode.WRONG_TYPE_OF_QUERY);
    }

    if (StringUtils.isEmpty(schema)) {
      throw new NwSysJDBCException(ErrorCode.EMPTY_SCHEMA);
    }

    if (StringUtils.isEmpty(table)) {
      throw new NwSysJDBCException(ErrorCode.EMPTY_TABLE);
    }

    // Options that were never set pass through as their defaults: null for the tenant stripe and
    // new values, and false for newNwId and the audit copy flag.
    return new NwDbDataCopyStatementImpl.Builder()
        .setNewNwId(newNwId)
        .setNewTenantStripe(newTenantStripe)
        .setNewValues(newValues)
        .setQueryStatement((NwDbQueryStatementImpl) queryStatement)
        .setSchema(schema)
        .setTable(table)
        .setCloudDb(cloudDb)
        .setIsCopyCurrentRecordStatesToAuditTable(isAuditCopy)
        .build();
  }

}
