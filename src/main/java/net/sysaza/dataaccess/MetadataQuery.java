package net.sysaza.dataaccess;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.metadata.TableSchemasCache;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Query over one table schema whose results stream through hasNext and getNextDocument. Closing it
 * closes the result set, and closes the connection only when this query opened it.
 */
public class MetadataQuery implements AutoCloseable {

  private NwDbQueryResultSet results = null;
  private NwDbConnection conn = null;
  private boolean skipMeta = false;
  private boolean skipTenancy = false;
  private boolean skipNate = false;
  private boolean closeConnection = true;
  private boolean setForUpdate = false;
  private CloudDatabases cloudDatabases = null;
  private Map<String, NwDataFieldType> fieldTypeMap = new HashMap<>();
  private List<String> fields = new ArrayList<>();

  /**
   * Specifies whether to skip tenancy processing, the default is false which means processing is
   * applied.
   *
   * @param flag true if tenancy processing should be skipped, otherwise false.
   * @return This MetadataQuery object.
   */
  public MetadataQuery setSkipTenancy(boolean flag) {
    skipTenancy = flag;

    return this;
  }

  /**
   * Specifies whether to skip NATE processing, the default is false which means processing is
   * applied.
   *
   * @param flag true if NATE processing should be skipped, otherwise false.
   * @return This MetadataQuery object.
   */
  public MetadataQuery setSkipNate(boolean flag) {
    skipNate = flag;

    return this;
  }

  /**
   * Sets the cloud database connection to the specified connection. In which case the database
   * connection will not be closed when this query is closed.
   *
   * @param connect the connection to the nwdb cloud database.
   * @return This MetadataQuery object.
   */
  public MetadataQuery setConnection(NwDbConnection connect) {
    // A caller-supplied connection stays owned by the caller, so closeAll leaves it open.
    closeConnection = false;
    conn = connect;

    return this;
  }

  /**
   * Sets the cloud database to use for the query.
   *
   * @param setCloudDatabases the cloud database.
   * @return This MetadataQuery object.
   */
  public MetadataQuery setCloudDatabase(CloudDatabases setCloudDatabases) {
    cloudDatabases = setCloudDatabases;

    return this;
  }

  /**
   * Specifies whether the lifecycle processing is to be skipped. Only applies when the BdmType is
   * set to TenantCore.
   *
   * @param flag true if the lifecycle processing should be skipped, else false.
   */
  public void setSkipMeta(boolean flag) {
    skipMeta = flag;
  }

  /**
   * Sets whether the request is to process for update, where the database rows
   * are to be considered as locked.
   *
   * @param flag true if the request is to be processed for update else
   *             false;
   */
  public void setForUpdate(boolean flag) {
    setForUpdate = flag;
  }

  /**
   * Specifies the list of fields that should be populated in the retrieved records.
   *
   * @param fieldsIn the list of fields that should be loaded within the record.
   */
  public void setFields(List<String> fieldsIn) {
    fields = fieldsIn;
  }

  /**
   * Loads the single set of data for the specified table schema and specified nwId. The results
   * can then be read via hasNext and getNextDocument.
   *
   * @param schemaName the name of the table schema.
   * @param id         the nwId of the request record.
   * @param type       the BDM type, e.g. nw-BDM, nw-meta.
   * @throws NwException if the data could not be loaded.
   */
  public void loadSingleDataById(NwContext nwCtx, String schemaName, String id, BdmType type,
      Map<String, NwDataFieldType> fieldTypeMap) throws NwException {
    Document queryMap = new Document();

    // Never retrieve metadata, when loading a single data value.
    skipMeta = true;

    // With no query fields the filter is nwId alone, and skipMeta set just above keeps the
    // lifecycle filter out even for TenantCore.
    loadSingleData(nwCtx, null, schemaName, queryMap, id, type, null, fieldTypeMap);
  }

  /**
   * Loads the single set of data for the specified table Schema, field Name and field value. The
   * results can then be read via hasNext and getNextDocument.
   *
   * @param nwCtx      the nextworld context.
   * @param lifecycle  the lifecycle.
   * @param schemaName the name of the table schema.
   * @param key        the name of the BDM field.
   * @param value      the value of the BDM field, for matching the find condition.
   * @param type       the BDM type, e.g. nw-BDM, nw-meta.
   * @throws NwException if the data could not be loaded.
   */
  public void loadSingleData(NwContext nwCtx, String lifecycle, String schemaName,
      String key, Object value, BdmType type, Map<String, NwDataFieldType> fieldTypeMap)
      throws NwException {
    // Reusing this instance for a new load closes the previous result set first.
    if (results != null) {
      results.close();
      results = null;
    }

    // Check if we can get the record from the cache
    if (schemaName.equals(TableSchemaUtils.getTableName()) && key.equals(TableSchemaUtils.getKeyField()) &&
        (value instanceof String) && TableSchemasCache.isLoaded()) {
      // The cache is tried only when the lookup is the table-schema table by its key field with a
      // String value. Any other shape goes to the database.
      Document doc = TableSchemasCache.getDocument(nwCtx, value.toString(), lifecycle);
      if (doc != null) {
        // A cache hit is wrapped as a one-record result set, so callers read it the same way as a
        // database result.
        results = new CachedNwDbQueryResultSet(doc);
      }
    }

    // The database is queried only on a cache miss.
    if (results == null) {
      Document queryMap = new Document();
      queryMap.put(key, value);

      loadSingleData(nwCtx, lifecycle, schemaName, queryMap, null, type, null, fieldTypeMap);
    }
  }

  /**
   * Loads the single set of data for the specified table Schema and query Map. The results can then
   * be read via hasNext and getNextDocument.
   *
   * @param nwCtx      the NW context.
   * @param lifecycle  the lifecycle.
   * @param schemaName the name of the table schema.
   * @param queryMap   contains the key value pair (BDM field, value) being the search condition for
   *                   the request record.
   * @param id         the optional unique nwId for the record, if null then it will not be added to
   *                   the query criteria.
   * @param type       the BDM type, e.g. nw-BDM, nw-meta.
   * @throws NwException if the data could not be loaded.
   */
  public void loadSingleData(@NonNull NwContext nwCtx, String lifecycle, String schemaName,
      Document queryMap, String id, BdmType type, CloudZones zoneData,
      Map<String, NwDataFieldType> fieldTypeMapIn) throws NwException {
    CloudZones zone = null;

    // Reusing this instance for a new load closes the previous result set first, so its stream is
    // not left open.
    if (results != null) {
      results.close();
      results = null;
    }

    // An explicit zone wins over the context's zone. With neither, the zone stays null.
    if (zoneData != null) {
      zone = zoneData;
    } else if (nwCtx != null) {
      zone = nwCtx.getZoneData();
    }

    // The copy is guarded by the argument's nullness, so a null argument keeps the current map.
    if (fieldTypeMapIn != null) {
      fieldTypeMap = fieldTypeMapIn;
    }

    try {
      // The connection is opened lazily and kept across loads on this instance.
      if (conn == null) {
        conn = NwDbConnection.getConnection(nwCtx, type, zone);
      }
    } catch (NwException ex) {
      NwServerLogger.error(() -> "System error - connection to database: "
          + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
      throw ex;
    }

    List<String> sort = new ArrayList<>();

    if (type == BdmType.TENANTCORE && !skipMeta) {
      // TenantCore reads filter on Lifecycle, so the table must define that field.
      if (!fieldTypeMapIn.containsKey("Lifecycle")) {
        throw new NwSysDataAccessException(
            NwSysDataAccessException.ErrorCode.MISSING_LIFECYCLE);
      }

      // Add in the Lifecycle query, and sort.
      addLifecycleQuery(nwCtx, lifecycle, queryMap, sort);
    }

    try {
      Map.Entry<String, BdmType> tableEntry = new AbstractMap.SimpleEntry<>(schemaName, type);

      NwDbQueryStatementLowLevelBuilder query;
      if (cloudDatabases != null) {
        query = new NwDbQueryStatementLowLevelBuilder(nwCtx, cloudDatabases, tableEntry);
      } else {
        query = new NwDbQueryStatementLowLevelBuilder(nwCtx, zone, tableEntry);
      }

      // The query map is copied, so appending nwId does not change the caller's document.
      Document filterCriteria = new Document(queryMap);
      if (id != null) {
        filterCriteria.append("nwId", id);
      }

      query.setFilterCriteria(filterCriteria);
      query.setFieldTypeMap(fieldTypeMap);
      query.setSkipTenancy(skipTenancy);
      query.setSkipNateProcessing(skipNate);
      // Stream mode keeps results on the connection. The connection must stay open until the
      // results are read or closed.
      query.setStreamMode(true);
      query.setSortOrder(sort);
      query.setForUpdate(setForUpdate);
      query.setFields(fields);

      results = query.build().execute(conn);
    } catch (NwException ex) {
      NwServerLogger.error(() -> "Unable load metadata: "
          + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
      throw ex;
    }
  }

  /**
   * Adds the lifecycle filter and sort for TenantCore reads. With a null context, query or sort it
   * does nothing.
   */
  public static void addLifecycleQuery(NwContext nwCtx, @Nullable String lifecycle, Document query, List<String> sort) {
    if (nwCtx == null || query == null || sort == null) {
      return;
    }

    String life;
    // An explicit lifecycle overrides the context's lifecycle. An empty string counts as absent.
    if (StringUtils.isNotEmpty(lifecycle)) {
      life = lifecycle;
    } else {
      life = nwCtx.getLifecycle();
    }

    // When the target lifecycle is the base one, one exact match is enough and no sort is needed.
    if (StringUtils.equals(nwCtx.getZoneData().getBaseLife(), life)) {
      query.put("Lifecycle", life);
    } else {
      // Any other lifecycle matches rows in either the base or the target. The sort puts the
      // target lifecycle's row first: descending when it sorts after the base (base "A", target
      // "B" gives "-Lifecycle"), ascending otherwise.
      query.put("Lifecycle", new Document("$in", Arrays.asList(nwCtx.getZoneData().getBaseLife(), life)));
      if (life.compareTo(nwCtx.getZoneData().getBaseLife()) > 0) {
        sort.add("-Lifecycle");
      } else {
        sort.add("Lifecycle");
      }
    }
  }

  /**
   * Returns true if another record is available else false.
   *
   * @return true if another record is available else false.
   */
  public boolean hasNext() {
    // Throws NullPointerException if no load has run yet.
    return results.hasNext();
  }

  /**
   * Gets the data from the next record in the record set and returns it in JSON format.
   *
   * @return a String containing the data from the next record in JSON format.
   */
  public String getString() {
    return results.next().toJson();
  }

  /**
   * Gets the data from the next record in the record set and returns it.
   *
   * @return a Document containing the data from the next record.
   */
  public Document getNextDocument() {
    return results.next();
  }

  /**
   * Closes the results and, unless the connection was supplied via setConnection, the database
   * connection.
   *
   * @throws NwException if we failed to close the results.
   */
  public void closeAll() throws NwException {
    // If closing the results throws, the connection below is not closed.
    if (results != null) {
      try {
        results.close();
      } catch (NwException ex) {
        NwServerLogger.error(() -> "Failed to close MetadataQuery: "
            + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
        throw ex;
      }
    }

    // The connection is set to null so a later load opens a new one.
    if (conn != null && closeConnection) {
      conn.closeConnection();
      conn = null;
    }
  }

  @Override
  public void close() throws NwException {
    closeAll();
  }

  /**
   * One-record result set over a cached document. It holds no database resources, so close does
   * nothing.
   */
  private static class CachedNwDbQueryResultSet implements NwDbQueryResultSet {

    private Document doc;

    CachedNwDbQueryResultSet(Document doc) {
      this.doc = doc;
    }

    @Override
    public long getTotalRecordCount() throws NwException {
      // The count stays at 1 after the record is read, because next clears only the document.
      return (doc == null) ? 0 : 1;
    }

    @Override
    public boolean getExceededMaxRecordCount() {
      return false;
    }

    @Override
    public boolean hasNext() {
      return (doc != null);
    }

    @SuppressWarnings("NullAway")
    @Override
    public @NonNull Document next() {
      if (doc == null) {
        throw new NoSuchElementException();
      }
      Document result = doc;
      // The document is cleared so each record is returned once and hasNext then reports false.
      doc = null;
      return result;
    }

    @Override
    public void dumpDetails(boolean isLeak) {
      /* Do nothing */
    }

    @Override
    public void close() throws NwException {
      /* Do nothing */
    }
  }
}
