/*
 * Sets workflow metadata on the live allocation-transaction header and detail records. execute
 * opens one tenant connection and runs the header pass, then the detail pass. If either pass
 * throws an NwException, it logs it and records an error message against the combined table name.
 * Each pass streams the live records of its table and skips any record with no workflow instance
 * sub-document, or whose WorkflowTable already names that table. It rewrites the sub-document,
 * marks instances in the Error state as INACTIVE, and patches it back by nwId. A patch that does
 * not update exactly one record is logged and recorded, and the loop goes on.
 */
package net.sysaza.transforms.applications;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class AllocationTransactionsWorkflowHDTransform extends LogicBlockBase {
    /**
     * Package-visible table name put on the error message when an NwException escapes either pass,
     * since such a failure is not tied to one of the two physical tables.
     */
    static final String HD_TABLE = "AllocationTransactions";
    private static final String HEADER_TABLE = "AllocationTransactionsHeader";
    private static final String DETAIL_TABLE = "AllocationTransactionsDetail";
    private static final String DETAIL_WF_NAME = "ProcessAllocationsTransactionsDetail";
    private static final String ERROR_WF_STATE = "Error";
    private static final String INACTIVE_WF_STATE_TYPE = "INACTIVE";

    @Override @NonNull
    public LogicBlockOutput execute(final LogicBlockInput logicBlockInput) {
        // Both passes share this connection, and try-with-resources closes it. Because the catch
        // sits outside both calls, an exception in the header pass means the detail pass never
        // runs.
        try (final NwDbConnection conn = NwDbConnection.getConnection(getNwContext(), BdmType.TENANT)) {
            updateHeaderRecords(conn);
            updateDetailRecords(conn);
        } catch (NwException ex) {
            NwServerLogger.warning(
                    () -> "Error executing Data Transform: AllocationTransactionsWorkflowHDTransform. ",
                    ex);
            final DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
            message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
            message.setTableName(HD_TABLE);
            message.setDescription(String.format(
                    "NwException was thrown during processing of this transform. Error message: %s. Stack trace: %s.",
                    ex.getTranslatedMessage(getNwContext().getLocale()), NwExceptionUtils.prettyStackTrace(ex)));
            message.insertToActiveTransform(getNwContext());
        }

        // The input record data is returned unchanged both on success and after a caught
        // exception, so a failure is reported only through the logged warning and the inserted
        // message.
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(logicBlockInput.getInputRecordData())
                .build();
    }

    private void updateHeaderRecords(NwDbConnection conn) throws NwException {
        // Stream mode reads the header records one at a time instead of loading them all, and the
        // filter keeps only records whose nwNateId equals LIVE_NATE_ID.
        try (final NwDbQueryResultSet headerResults = new NwDbQueryStatementHighLevelBuilder(
                getNwContext(), HEADER_TABLE)
                .setStreamMode(true)
                .setFilterCriteria(new Document(
                        "nwNateId", NateRecordType.LIVE_NATE_ID))
                .build()
                .execute(conn)) {
            while (headerResults.hasNext()) {
                final Document headerRecord = headerResults.next();
                final String headerNwId = headerRecord.getString("nwId");
                final Document znwWorkflowInstanceDoc = headerRecord.getDocument("znwWorkflowInstance");
                // The table check keeps the pass repeatable. For example, a WorkflowTable of null
                // or of another table name fails StringUtils.equals, so the record is updated.
                // Once it holds "AllocationTransactionsHeader", later runs skip the record.
                if (znwWorkflowInstanceDoc != null
                        && needToUpdateHeader(znwWorkflowInstanceDoc)) {
                    znwWorkflowInstanceDoc.put("WorkflowTable", HEADER_TABLE);
                    // The Error-to-INACTIVE change is applied only to records that also need their
                    // WorkflowTable set. An Error instance whose table is already correct is left
                    // as it is.
                    if (StringUtils.equals(znwWorkflowInstanceDoc.getString("WorkflowCurrentState"), ERROR_WF_STATE)) {
                        znwWorkflowInstanceDoc.put("WorkflowCurrentStateType", INACTIVE_WF_STATE_TYPE);
                    }
                    // The whole modified sub-document is sent under its one key. Patch mode with a
                    // filter on both nwNateId and nwId aims the write at the same live record that
                    // was read.
                    final Document updateDoc = new Document("znwWorkflowInstance", znwWorkflowInstanceDoc);
                    final Document updateFilterCriteria = new Document()
                            .append("nwNateId", NateRecordType.LIVE_NATE_ID)
                            .append("nwId", headerNwId);
                    final NwDbUpdateResult updateResult = new NwDbUpdateStatementHighLevelBuilder(getNwContext(), HEADER_TABLE, updateDoc)
                            .setPatchMode(true)
                            .setFilterCriteria(updateFilterCriteria)
                            .build()
                            .execute(conn);
                    final int updateCount = updateResult.getNumberOfRecordsUpdated();
                    // A count of 0, for example when the record no longer matches the filter,
                    // produces a warning and an error message but no exception, so the remaining
                    // headers are still processed.
                    if (updateCount != 1) {
                        final String errorMessage = String.format(
                                "AllocationTransactionsWorkflowHDTransform transform error. Failed to update header record with nwId %s. Update count was %d.",
                                headerNwId, updateCount);
                        NwServerLogger.warning(() -> errorMessage);
                        final DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
                        message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
                        message.setTableName(HEADER_TABLE);
                        message.setDescription(errorMessage);
                        message.insertToActiveTransform(getNwContext());
                    }
                }
            }
        }
    }

    private static boolean needToUpdateHeader(Document znwWorkflowInstance) {
        // StringUtils.equals is null-safe, so a missing WorkflowTable compares as unequal and
        // causes an update.
        return !StringUtils.equals(znwWorkflowInstance.getString("WorkflowTable"), HEADER_TABLE);
    }

    private void updateDetailRecords(NwDbConnection conn) throws NwException {
        // Same streamed, live-only query as the header pass, run on the detail table.
        try (final NwDbQueryResultSet detailResults = new NwDbQueryStatementHighLevelBuilder(
                getNwContext(), DETAIL_TABLE)
                .setStreamMode(true)
                .setFilterCriteria(new Document(
                        "nwNateId", NateRecordType.LIVE_NATE_ID))
                .build()
                .execute(conn)) {
            while (detailResults.hasNext()) {
                final Document detailRecord = detailResults.next();
                final String detailNwId = detailRecord.getString("nwId");
                final Document znwWorkflowInstanceDoc = detailRecord.getDocument("znwWorkflowInstance");
                if (znwWorkflowInstanceDoc != null
                        && needToUpdateDetail(znwWorkflowInstanceDoc)) {
                    // Unlike the header pass, detail instances also have their WorkflowName
                    // overwritten with the fixed detail workflow name.
                    znwWorkflowInstanceDoc.put("WorkflowName", DETAIL_WF_NAME);
                    znwWorkflowInstanceDoc.put("WorkflowTable", DETAIL_TABLE);
                    if (StringUtils.equals(znwWorkflowInstanceDoc.getString("WorkflowCurrentState"), ERROR_WF_STATE)) {
                        znwWorkflowInstanceDoc.put("WorkflowCurrentStateType", INACTIVE_WF_STATE_TYPE);
                    }
                    final Document updateDoc = new Document("znwWorkflowInstance", znwWorkflowInstanceDoc);
                    final Document updateFilterCriteria = new Document()
                            .append("nwNateId", NateRecordType.LIVE_NATE_ID)
                            .append("nwId", detailNwId);
                    final NwDbUpdateResult updateResult = new NwDbUpdateStatementHighLevelBuilder(getNwContext(), DETAIL_TABLE, updateDoc)
                            .setPatchMode(true)
                            .setFilterCriteria(updateFilterCriteria)
                            .build()
                            .execute(conn);
                    final int updateCount = updateResult.getNumberOfRecordsUpdated();
                    // Same reporting as for headers: the mismatch is logged and recorded against
                    // the detail table, and the loop continues.
                    if (updateCount != 1) {
                        final String errorMessage = String.format(
                                "AllocationTransactionsWorkflowHDTransform transform error. Failed to update detail record with nwId %s. Update count was %d.",
                                detailNwId, updateCount);
                        NwServerLogger.warning(() -> errorMessage);
                        final DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
                        message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
                        message.setTableName(DETAIL_TABLE);
                        message.setDescription(errorMessage);
                        message.insertToActiveTransform(getNwContext());
                    }
                }
            }
        }
    }

    private static boolean needToUpdateDetail(Document znwWorkflowInstance) {
        // A missing or different WorkflowTable makes this true, which sends the record through the
        // update branch.
        return !StringUtils.equals(znwWorkflowInstance.getString("WorkflowTable"), DETAIL_TABLE);
    }
}
