/*
 * Finds worklist entries in the tenant WorkList table whose status is UNOPEN or DELEGATED and
 * whose non-empty DeletionDate is already past. It streams them through a single result set.
 * Entries whose WorkflowActivityStatus is not APPR are deleted by nwId. APPR entries are rejected
 * by running the ApprovalHandlerHelper logic block in a separate context for the approver, which
 * is committed or rolled back per record. Failures are logged rather than thrown to the caller.
 */
package net.sysaza.dataaccess.workflow.approvals;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.utilities.WorkflowLogicBlockUtilities;
import net.sysaza.dataaccess.workflow.WorkflowNwException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class WorkflowApprovalExpiration
{
    /**
     * Types for the two fields the filter tests, passed to the low-level query builder alongside
     * the filter.
     */
    private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = Map.of(
            "WorklistStatus", NwDataFieldType.TEXT,
            "DeletionDate", NwDataFieldType.DATE);

    /**
     * Table name paired with its tenant BDM type, as the low-level query builder expects.
     */
    private static final AbstractMap.SimpleEntry<String, BdmType> WORKLIST_TABLE_ENTRY = new AbstractMap.SimpleEntry<>("WorkList", BdmType.TENANT);

    /**
     * Throws even through reflection so that the class is only used through its static method.
     */
    private WorkflowApprovalExpiration() throws NwException
    {
        throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.UTILITY_CLASS_INSTANTIATED);
    }

    /**
     * Deletes expired notifications and rejects expired approvals of all open or delegated worklist records
     *
     * @param nwCtx           Nwctx
     * @param tenantConnection tenantConnection
     */
    public static void deleteRejectApprsNotifs(final NwContext nwCtx, final NwDbConnection tenantConnection)
    {
        // Taken once, so every record in the run is measured against the same cutoff.
        final Calendar currentTime = Calendar.getInstance();

        Document filterCriteria = new Document("$or", Arrays.asList(new Document("WorklistStatus", "UNOPEN"), new Document("WorklistStatus", "DELEGATED")));

        // The cutoff is sent as an ISO date-time string; with DeletionDate typed as DATE, for
        // example, an entry dated the previous day matches and one dated the next day does not.
        final Document ltExp = new Document("$lt", NwDateUtils.toISODateTime(currentTime.getTime()));
        final Document lessThanExp = new Document("DeletionDate", ltExp);
        final Document notEmptyExp = new Document("DeletionDate", new Document("$notempty", ""));

        // Added as a second top-level key beside "$or", so a record must match both the status
        // choice and both date conditions.
        filterCriteria.put("$and", List.of(lessThanExp, notEmptyExp));

        // Stream mode yields records one at a time, and try-with-resources closes the result set
        // even when an exception ends the loop.
        try (
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, tenantConnection.getDbDataBase(), WORKLIST_TABLE_ENTRY)
                        .setFilterCriteria(filterCriteria)
                        .setFieldTypeMap(FIELD_TYPE_MAP)
                        .setStreamMode(true)
                        .build()
                        .execute(tenantConnection))
        {
            while (resultSet.hasNext())
            {
                final Document workListRecord = resultSet.next();

                // Any status other than APPR, such as NOTIF, marks a notification that is simply
                // removed; approvals instead go through rejection.
                if (WorkflowApprovalType.valueOf(workListRecord.getString("WorkflowActivityStatus")) != WorkflowApprovalType.APPR)
                {
                    // A failure here is not caught per record, so it ends the loop and reaches the
                    // outer catch.
                    new NwDbDeleteStatementHighLevelBuilder(nwCtx, "WorkList")
                            .setFilterCriteria(new Document("nwId", workListRecord.getString("nwId")))
                            .build()
                            .execute(tenantConnection);
                }
                else
                {
                    // ApproverName holds a user record id, so it is resolved to the UserName
                    // needed to build that user's context.
                    final String userName = AuthenticationHandler.getUserRecordById(workListRecord.getString("ApproverName")).getString("UserName");
                    // The rejection runs as the approver, in the record's own tenant and the
                    // caller's zone, and the context is closed after each record.
                    try (
                            NwContext nwUserCtx = new NwUserContextBuilder(userName)
                                    .setTenant(workListRecord.getString("nwTenantStripe"))
                                    .setZone(nwCtx.getZone())
                                    .setAsyncType(true)
                                    .setCacheMode(false).setIsWorkflowAutoHandler(true).build())
                    {
                        try
                        {
                            // These fields are set on the record before it is handed to the logic
                            // block, which receives the whole document as its input.
                            workListRecord.put("Reason", "Approval has expired.");
                            workListRecord.put("ApproveRejectBulkList", "Rejected");
                            workListRecord.put("WorkflowActivityStatus", WorkflowApprovalType.APPR.toString());
                            workListRecord.put("ApproverName", workListRecord.getString("ApproverName"));
                            WorkflowLogicBlockUtilities.callLogicBlock(
                                    nwUserCtx,
                                    "ApprovalHandlerHelper",
                                    workListRecord,
                                    "WorkList",
                                    null,
                                    false);
                            // Committing per record keeps successful rejections even if a later
                            // record fails.
                            nwUserCtx.commit();
                        }
                        catch (final NwException ex)
                        {
                            NwServerLogger.error("Failure during expiration processing: " + ex.getMessage() + " data: " + workListRecord.toJson(), ex);
                            // Only this record's user context is undone; the loop continues with
                            // the next record.
                            nwUserCtx.rollback("Attempt to reject or delete expired notifications failed");
                        }
                    }
                }
            }
        }
        catch (final NwException ex)
        {
            // Query or connection errors are logged and swallowed, so the caller returns normally
            // with no result.
            NwServerLogger.error("Failure during expiration processing: " + ex.getMessage(), ex);
        }
    }

}
