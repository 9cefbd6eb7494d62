/*
 * Creates, deletes and names the per-cube tracking tables. createTable loads the
 * "CubeRecordCrossReference" schema record, rewrites it into a copy request under the generated
 * name, runs an object lifecycle copy within the template's lifecycle, then syncs the table's DDL.
 * deleteTable finds the tracking table's schema record and deletes it from TableSchemas by nwId,
 * then commits. Names join the namespace, "CubeLT", the cube name stripped to letters and digits
 * and truncated, and the cube's init-start epoch millis, fitting within 41 characters.
 */
package net.sysaza.cubes.model;

import java.util.Map;

import net.sysaza.cubes.CubeRuntimeException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.objectlifecycle.ObjectLifecycleProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementHighLevelBuilder;
import net.sysaza.nwdb.utilities.TableSchemaDDLSync;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.bson.Document;

public class CubeLoadFromCurrentTrackingTable {
  public static final String TEMPLATE_TABLE_NAME = "CubeRecordCrossReference";
  private static final String TRACKING_TABLE_PREFIX = "CubeLT";
  public static final int TABLE_NAME_CHAR_LIMIT = 41;

  public void createTable(NwContext nwCtx, Cube cube)
      throws NwException {
    // Throws LOAD_RECORD_TRACKING_TABLE_NOT_FOUND if the template schema is missing in the current
    // lifecycle.
    Document templateDoc = getTable(nwCtx, TEMPLATE_TABLE_NAME);
    final String trackingTableName = buildTableName(nwCtx.getNameSpace(), cube);
    NwServerLogger.info(() -> "Cube Tracking table name generated: " + trackingTableName);
    templateDoc.put("TableSchema", trackingTableName);
    templateDoc.put("CopyName", trackingTableName);
    // The template's own nwId becomes CopyId, so the copy is made from that schema record under
    // the new name.
    templateDoc.put("CopyId", templateDoc.getString("nwId"));
    // Saved because the context lifecycle is switched for the copy; the finally block restores it
    // even when the copy throws.
    final String contextLifecycle = nwCtx.getLifecycle();
    try {
      // Copy within the template table's lifecycle
      nwCtx.setLifecycle(templateDoc.getString("Lifecycle"));
      ObjectLifecycleProcessor.processRequests(nwCtx, SystemLibraryMethod.MethodType.OBJECT_LIFECYCLE_COPY, templateDoc);
    } catch (NwSysObjectLifecycleException objectLifecycleException){
      // Only an already-exists failure is translated into LOAD_RECORD_TRACKING_TABLE_EXISTS; any
      // other lifecycle error is rethrown unchanged.
      if (objectLifecycleException.getErrorCode() == NwSysObjectLifecycleException.ErrorCode.OBJECT_ALREADY_EXISTS){
        throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.LOAD_RECORD_TRACKING_TABLE_EXISTS);
      }
      throw objectLifecycleException;
    } finally{
      nwCtx.setLifecycle(contextLifecycle);
    }

    try{
      // templateDoc now carries the tracking name in TableSchema, so the DDL sync applies to the
      // new table.
      TableSchemaDDLSync.process(nwCtx, templateDoc, "tssync_insert");
    } catch(NwSysJDBCException ex){
      // Only LIST_OF_TABLE_ERRORS is swallowed and logged at trace level; every other JDBC error
      // propagates.
      if (ex.getErrorCode() != NwSysJDBCException.ErrorCode.LIST_OF_TABLE_ERRORS){
        throw ex;
      }
      NwServerLogger.trace(() -> String.format("Cube tracking table creation failure for cube %s, due to a potential race condition with the ObjectLifecycleProcessor. This message can be ignored unless there is a reported issue during cube load.", cube.getName()), ex);
    }
  }

  /**
   * The name is rebuilt from the current namespace and cube, so it only finds the table if both,
   * including the init start time, match what createTable used; returns the name of the deleted
   * table.
   */
  public String deleteTable(NwContext nwCtx, Cube cube) throws NwException{
    final String trackingTableName = buildTableName(nwCtx.getNameSpace(), cube);
    Document trackingTable = getTable(nwCtx, trackingTableName);
    try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANT)){
      new NwDbDeleteStatementHighLevelBuilder(nwCtx, "TableSchemas")
          .setFilterCriteria(new Document("nwId", trackingTable.getString("nwId")))
          .build()
          .execute(connect);

      // The delete is committed explicitly before the connection closes.
      connect.commit();
    }
    return trackingTableName;
  }

  public String buildTableName(String namespace, Cube cube){
    // The cube's init start time in epoch millis is appended to the name
    String cubeTime = String.valueOf(cube.getActivationStatus().getInitStart().toInstant().toEpochMilli());
    String cubeName = cube.getName();
    // Example: cubeTime "1234567890123" has 13 characters, so the start gets 41 - 13 = 28;
    // namespace "ns" plus "CubeLT" uses 8, leaving 20 for "SalesCube2", giving
    // "nsCubeLTSalesCube21234567890123" at 31 characters.
    return buildTableNameStart(namespace, cubeName, (TABLE_NAME_CHAR_LIMIT - cubeTime.length())) + cubeTime;
  }

  public String buildTableNameStart(final String namespace, String cubeName, final int charLimit){
    // Strips every character except ASCII letters and digits, so "Sales Cube-2" becomes
    // "SalesCube2".
    cubeName = cubeName.replaceAll("[^a-zA-Z0-9]","");
    String prefix = namespace + TRACKING_TABLE_PREFIX;
    int availableChars = charLimit - prefix.length();
    // The prefix is never shortened; if it alone exceeds charLimit, availableChars is negative and
    // substring throws StringIndexOutOfBoundsException.
    if(cubeName.length() > availableChars){
      cubeName = cubeName.substring(0, availableChars);
    }
    return prefix + cubeName;
  }

  /**
   * Looks the schema up by TableSchema in TableSchemas under the context's current lifecycle with
   * TENANTCOREADMIN access, returning the first match or throwing
   * LOAD_RECORD_TRACKING_TABLE_NOT_FOUND.
   */
  private static Document getTable(NwContext nwCtx, String tableName) throws NwException{
    final Map<String, NwDataFieldType> tableFieldTypes = Map.of("TableSchema", NwDataFieldType.TEXT);
    try (MetadataQuery metadataQuery = new MetadataQuery()){
      metadataQuery.loadSingleData(
          nwCtx,
          nwCtx.getLifecycle(),
          "TableSchemas",
          "TableSchema",
          tableName,
          BdmType.TENANTCOREADMIN,
          tableFieldTypes);
      if (!metadataQuery.hasNext()){
        throw new CubeRuntimeException(CubeRuntimeException.ErrorCode.LOAD_RECORD_TRACKING_TABLE_NOT_FOUND);
      }
      return metadataQuery.getNextDocument();
    }
  }
}
