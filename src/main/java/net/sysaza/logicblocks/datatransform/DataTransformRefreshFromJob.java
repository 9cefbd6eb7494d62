package net.sysaza.logicblocks.datatransform;

import net.sysaza.batch.BatchJobDetails;
import net.sysaza.batch.BatchJobService;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * We have a task that may take time and run in batch. The UI may want an update on the status of the task.
 * <p>
 * When a job is queued, the information is recorded on the individual record with the JobId.
 * <p>
 * This LB takes a data transform execution header as its input and refreshes its details from their jobs.
 */
@SuppressWarnings("unused")
public class DataTransformRefreshFromJob extends LogicBlockBase {

  /**
   * Returns true only when this call sees the job complete. Details with no job id, no job found,
   * or an already terminal status are left unsaved and return false.
   */
  private static boolean updateTransformFromJob(NwContext context, DataTransformExecutionDetail transformDetail) throws NwException {
    boolean isComplete = false;

    // Each DT Execution record is tied to its own Job.
    if (!StringUtils.isEmpty(transformDetail.getJobId())) {
      // The job is queried in the tenant and zone the transform ran in, as the system user.
      try (NwContext transformRunContext = new NwUserContextBuilder(NwSystemContext.getSysCtx().getUser())
          .setZone(transformDetail.getZone())
          .setTenant(transformDetail.getTenantId()).build()) {

        // Get job details
        BatchJobDetails jobDetails = BatchJobService.getService().queryJob(transformRunContext, transformDetail.getJobId());
        if (jobDetails != null && !DataTransformStatus.isStatusTerminal(transformDetail.getStatus())) {
          transformDetail.setJobSummary(jobDetails.getSummary());
          transformDetail.setJobProgress(jobDetails.getProgress());
          transformDetail.setJobStatus(jobDetails.getStatus());
          transformDetail.setBegan(jobDetails.getJobRunning());
          transformDetail.setEnded(jobDetails.getJobCompleted());
          if (jobDetails.isComplete()) {
            // A job error adds a message and marks the detail FAILURE, and does not count as a
            // successful completion for the header.
            if (jobDetails.isError()) {
              transformDetail.addMessage(transformRunContext, "Error", jobDetails.getErrorMessage());
              transformDetail.setStatus(DataTransformStatus.FAILURE);
            } else {
              isComplete = true;
              transformDetail.setStatus(DataTransformStatus.SUCCESS);
            }
          }
          transformDetail.save(context);
          // Keeps the error message written in the transform's tenant and zone.
          transformRunContext.commit();
        }
      }
    }
    return isComplete;
  }

  /**
   * A null document is returned as is. The header becomes SUCCESS only if every detail is
   * terminal, or is the current detail and has just completed.
   */
  public @Nullable Document updateFromJob(Document doc) throws NwException {
    if (doc != null) {
      NwContext context = getNwContext();
      String nateId = getNwContext().getNateId();
      try {
        context.setNateId(NateRecordType.LIVE_NATE_ID);

        DataTransformExecutionHeader transformHeader = NwDataUtils.documentToObject(DataTransformExecutionHeader.class, doc);
        NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(context, DataTransformExecutionDetail.tableMap)
            .setFieldTypeMap(DataTransformExecutionDetail.FIELD_TYPE_MAP)
            .setFilterCriteria(new Document("nwHeaderId", transformHeader.getNwId()))
            .setStreamMode(true)
            .build();

        // Starts as true so that a header with no details is marked SUCCESS.
        boolean isComplete = true;
        try (
             NwDbConnection nwDbConn = NwDbConnection.getConnection(context, BdmType.CLOUDADMIN);
             NwDbQueryResultSet resultSet = statement.execute(nwDbConn)
        ) {
          while (resultSet.hasNext()) {
            DataTransformExecutionDetail transformDetail = NwDataUtils.documentToObject(DataTransformExecutionDetail.class, resultSet.next());
            if (StringUtils.equals(transformDetail.getNwId(), getCurrentDetailId())) {
              // This is the detail that matches the one the user triggered the refresh on.
              isComplete = updateTransformFromJob(context, transformDetail) && isComplete;
            } else {
              // Other details are not refreshed; only their current status counts.
              isComplete = DataTransformStatus.isStatusTerminal(transformDetail.getStatus()) && isComplete;
            }
          }
        }
        if (isComplete) {
          transformHeader.setStatus(DataTransformStatus.SUCCESS);
          transformHeader.save(context);
        }
        getUiHintsList().add(new InterfaceHints.Builder()
            .setSchema("DataTransformExecutionHeader")
            .addHintType("NateRefresh").build());
        getUiHintsList().add(new InterfaceHints.Builder()
            .setSchema("Global")
            .addHintType("RefreshDisplay").build());
        doc = NwDataUtils.objectToDocument(transformHeader);
      } finally {
        // Restores the caller's NATE id even if the refresh throws.
        context.setNateId(nateId);
      }
    }
    return doc;
  }

  /**
   * @param logicBlockInput DataTransformExecutionHeader
   */
  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    Document doc = logicBlockInput.getInputRecordData();
    // updateFromJob sets and restores the NATE id itself as well, so both levels restore the id
    // they saved.
    String nateId = getNwContext().getNateId();
    try {
      getNwContext().setNateId(NateRecordType.LIVE_NATE_ID);
      doc = updateFromJob(doc);
    } finally {
      getNwContext().setNateId(nateId);
    }
    return new LogicBlockOutputDefault.Builder().setOutputRecordData(doc).setUIHints(getUiHintsList()).build();
  }
}
