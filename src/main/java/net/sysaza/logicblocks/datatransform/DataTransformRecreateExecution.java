/*
 * Copies a failed data transform execution header into a new header and re-creates only its
 * FAILURE detail rows under that header. execute turns the input document into a header and sets
 * the context's nate id to the live value while recreateExecution runs. The previous id is
 * restored in a finally block, so it comes back even when recreation throws. The input header is
 * returned unchanged as the output record, whether or not a copy was made.
 */
package net.sysaza.logicblocks.datatransform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Recreate a failed data transform execution with only its failed details.
 */
@SuppressWarnings("unused")
public class DataTransformRecreateExecution extends LogicBlockBase {

  private static final String detailTable = "DataTransformExecutionDetail";

  /**
   * Pairs the detail table name with the CLOUDADMIN database type; the query builder below uses it
   * to locate the detail rows.
   */
  public static final Map.Entry<String, BdmType> tableMap = Map.entry(detailTable, BdmType.CLOUDADMIN);

  @Override
  public LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    Document document = logicBlockInput.getInputRecordData();
    DataTransformExecutionHeader transformHeader = NwDataUtils.documentToObject(DataTransformExecutionHeader.class, document);
    String nateId = getNwContext().getNateId();

    try {
      getNwContext().setNateId(NateRecordType.LIVE_NATE_ID);
      recreateExecution(transformHeader);
    } finally {
      getNwContext().setNateId(nateId);
    }

    return new LogicBlockOutputDefault.Builder().setOutputRecordData(NwDataUtils.objectToDocument(transformHeader)).build();
  }

  void recreateExecution(DataTransformExecutionHeader transformHeader) throws NwException {
    // Headers in any other status, including SUCCESS and WARNING, are left alone and nothing is
    // saved.
    if (transformHeader.getStatus().equals(DataTransformStatus.FAILURE)) {
      DataTransformExecutionHeader newTransformHeader = new DataTransformExecutionHeader(transformHeader);
      String newName;
      SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

      // The name is cut after its first colon and the current time is appended, so "Load:old"
      // becomes "Load:" plus the time and "Load" becomes "Load:" plus the time. The timestamp
      // itself holds colons, so a repeat copy still cuts at the original separator.
      if (transformHeader.getName().indexOf(':') >= 0) {
        newName = transformHeader.getName().substring(0, transformHeader.getName().indexOf(':') + 1) + sdfDate.format(new Date());
      } else {
        newName = transformHeader.getName() + ":" + sdfDate.format(new Date());
      }
      newTransformHeader.setName(newName);
      newTransformHeader.setLifecycle(transformHeader.getLifecycle());
      // The new header is saved before any detail is written, and each copied detail reads
      // newTransformHeader.getNwId() as its header link.
      newTransformHeader.save(getNwContext());

      // Selects details by the failed header's nwId and streams them rather than loading all rows
      // at once.
      NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(getNwContext(), tableMap)
          .setFieldTypeMap(DataTransformExecutionDetail.FIELD_TYPE_MAP)
          .setFilterCriteria(new Document("nwHeaderId", transformHeader.getNwId()))
          .setStreamMode(true)
          .build();

      // Both resources close when the loop ends or throws, the result set before the connection.
      try (
           NwDbConnection nwDbConn = NwDbConnection.getConnection(getNwContext(), BdmType.CLOUDADMIN);
           NwDbQueryResultSet resultSet = statement.execute(nwDbConn)
      ) {
        while (resultSet.hasNext()) {

          DataTransformExecutionDetail transformDetail = NwDataUtils.documentToObject(DataTransformExecutionDetail.class, resultSet.next());
          // Only FAILURE details are copied, and only header id, tenant, zone, transform name and
          // bulk audit flag pass to the new detail's constructor.
          if (transformDetail.getStatus().equals(DataTransformStatus.FAILURE)) {
            new DataTransformExecutionDetail(newTransformHeader.getNwId(), transformDetail.getTenantId(), transformDetail.getZone(),
                transformDetail.getDataTransformName(), transformDetail.isBulkAudit())
                .save(getNwContext());
          }
        }
      }
    }
  }
}
