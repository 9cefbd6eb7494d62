/*
 * Represents one row of a per-cube tracking table that pairs a table name with a cross-reference
 * record id. The four-argument constructor resolves the tracking table's name from a namespace and
 * cube through CubeLoadFromCurrentTrackingTable.buildTableName and targets it as TENANT data.
 * exists queries that table for a row matching both values, and insert writes this object's
 * document form there. The no-argument constructor leaves tableEntryType null, so exists and
 * insert need an instance built with the other constructor.
 */
package net.sysaza.cubes.model;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled
public class CubeLoadFromCurrentTrackingRecord {

  private static final String CROSS_REFERENCE_RECORD_ID = "CubeCrossReferenceRecordId";
  private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP =
      Map.of(
          "TableSchema",
          NwDataFieldType.TEXT,
          CROSS_REFERENCE_RECORD_ID,
          NwDataFieldType.TEXT);

  /**
   * Holds the target tracking table name paired with its BDM type; it carries no NwDataField
   * annotation, unlike the two columns below.
   */
  private Map.Entry<String, BdmType> tableEntryType;

  @NwDataField(key = "TableSchema", type = NwDataFieldType.TEXT, required = true)
  private String tableName;

  @NwDataField(key = CROSS_REFERENCE_RECORD_ID, type = NwDataFieldType.TEXT, required = true)
  private String recordId;

  public CubeLoadFromCurrentTrackingRecord() {}

  public CubeLoadFromCurrentTrackingRecord(Cube cube, String namespace, String tableName, String recordId) {
    this.tableName = tableName;
    this.recordId = recordId;
    // buildTableName reads the cube's activation status init start, so the cube must carry an
    // activation status with an init start set.
    String trackingTableName = new CubeLoadFromCurrentTrackingTable().buildTableName(namespace, cube);
    this.tableEntryType = Map.entry(trackingTableName, BdmType.TENANT);
  }

  /**
   * Types both filter columns as text via FIELD_TYPE_MAP and fetches at most one row, so the
   * answer is only whether any matching row exists.
   */
  public boolean exists(NwContext nwCtx) throws NwException {
    Document filter = getFilter();
    try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
         NwDbQueryResultSet resultSet =
                 new NwDbQueryStatementLowLevelBuilder(nwCtx, tableEntryType)
                         .setFieldTypeMap(FIELD_TYPE_MAP)
                         .setFilterCriteria(filter)
                         .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                         .build()
                         .execute(conn)) {
      return resultSet.hasNext();
    }
  }

  /**
   * Performs no existence check of its own; the row is inserted whether or not exists would return
   * true.
   */
  public void insert(NwContext nwCtx) throws NwException {
    Document insertDoc = NwDataUtils.objectToDocument(this);
    try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT)) {
      new NwDbInsertStatementLowLevelBuilder(nwCtx, tableEntryType, insertDoc).build().execute(conn);
    }
  }

  /**
   * Keys match the annotated field keys, so the filter targets the same columns insert writes.
   */
  private Document getFilter() {
    return new Document("TableSchema", tableName).append(CROSS_REFERENCE_RECORD_ID, recordId);
  }
}
