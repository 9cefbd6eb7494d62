package net.sysaza.dataaccess.workflow.approvals;

import java.util.HashSet;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.workflow.NextworldUser;
import net.sysaza.dataaccess.workflow.WorkflowNwException;
import net.sysaza.dataaccess.workflow.WorkflowUserUtils;
import net.sysaza.dataaccess.workflow.WorkflowValidationException;
import net.sysaza.dataaccess.workflow.models.WorkflowInstanceRecord;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Utility methods for workflow approvals
 */
public class WorkflowApprovalHelper
{

    private WorkflowApprovalHelper() throws NwException
    {
        throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.CANNOT_INSTANTIATE_CLASS);
    }


    /**
     * Remove some invalid users, prevent self approval, creator approval, all modifier approval of the record if the corresponding flags are set
     *
     * @param nwContext          Nwcontext
     * @param approvalDef        approvalDef
     * @param users              users
     * @param userNwId           userNwId
     * @param currentRecord      currentRecord
     * @return the users that remain allowed
     * @throws NwException Errors looking up users or querying records
     */
    public static Set<NextworldUser> cleanUsers(
            final NwContext nwContext,
            final ApprovalDefinition approvalDef,
            final Set<NextworldUser> users,
            final String userNwId,
            final Document currentRecord) throws NwException
    {
        // Removal works on a copy, so the loop over the input set is never changed while
        // iterating, and the caller's set stays as it is.
        final Set<NextworldUser> filteredUsers = new HashSet<>(users);

        for (final NextworldUser user : users)
        {
            // prevent self approval
            if (approvalDef.getPreventSelfApproval())
            {
                if (user.getUserId().equals(userNwId))
                {
                    filteredUsers.remove(user);
                }
            }

            // prevent creator approval
            if (approvalDef.getPreventCreatedByUser())
            {
                // Compares by user name, because nwCreatedByUser stores a name, not an id. A null
                // name from the lookup would throw here.
                final String userName = WorkflowUserUtils.getUsernameFromId(nwContext, user.getUserId());

                if (userName.equals(currentRecord.getString("nwCreatedByUser")))
                {
                    filteredUsers.remove(user);
                }
            }

            // prevent all modifiers approval
            if (approvalDef.getPreventAllModifiersApproval())
            {
                final String userName = WorkflowUserUtils.getUsernameFromId(nwContext, user.getUserId());

                // The audit history is queried again for every user while this flag is set, so
                // cost grows with the size of the user set.
                final Set<String> modifierSet = approvalRecordModifiersSet(nwContext, currentRecord);

                if (modifierSet.contains(userName))
                {
                    filteredUsers.remove(user);
                }
            }
        }
        // May be empty when every candidate is excluded; this method never throws for that.
        return filteredUsers;
    }

    /**
     * Perform some validation over some approval index fields
     *
     * @param users                    users
     * @param approvalType             approvalType
     * @param workflowInstanceRecord   workflowInstanceRecord
     * @param requestingApprovalUserId requestingApprovalUserId
     * @throws NwException if any of the inputs is invalid
     */
    public static void validateUsers(
            final Set<NextworldUser> users,
            final WorkflowApprovalType approvalType,
            final WorkflowInstanceRecord workflowInstanceRecord,
            final String requestingApprovalUserId)
            throws NwException
    {
        // Only approvals need recipients, so a notification with an empty or null set passes this
        // check.
        if (approvalType.equals(WorkflowApprovalType.APPR) && (users == null || users.isEmpty()))
        {
            throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.EMPTY_USER_LIST);
        }

        // Runs after the empty-user check, so an APPR with no users reports EMPTY_USER_LIST first.
        if (!approvalType.equals(WorkflowApprovalType.APPR) && !approvalType.equals(WorkflowApprovalType.NOTIF))
        {
            throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.INVALID_APPROVAL_TYPE, approvalType.toString());
        }

        if (StringUtils.isEmpty(requestingApprovalUserId))
        {
            throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.EMPTY_REQUESTINGAPPROVALUSERID);
        }

        // A null user set can reach here only for NOTIF, since APPR was rejected above.
        if (users == null || (workflowInstanceRecord == null))
        {
            throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.INVALID_INPUTS_WORKLIST_TABLE);
        }

        if (approvalType.equals(WorkflowApprovalType.APPR) && StringUtils.isEmpty(workflowInstanceRecord.getApprovalId()))
        {
            throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.MISSING_APPROVAL_ID);
        }

        // Any null or empty instance field fails, whatever the approval type.
        if (StringUtils.isAnyEmpty(
                workflowInstanceRecord.getCurrentState(),
                workflowInstanceRecord.getCurrentStateType(),
                workflowInstanceRecord.getWorkflowTable(),
                workflowInstanceRecord.getWorkflowStateLookup()))
        {
            throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.INFO_MISSING_ZNWWORKFLOWINSTANCE);
        }
    }

    /**
     * Generates a set of users that have modified the specific record
     *
     * @param nwContext     NwContext
     * @param currentRecord The record that must be checked
     * @return Set containing usernames of users who have modified the record
     * @throws NwException Errors querying records
     */
    public static Set<String> approvalRecordModifiersSet(
            final NwContext nwContext,
            final Document currentRecord) throws NwException
    {
        final Set<String> usersModifiedSet = new HashSet<>();
        // Needs a znwWorkflowInstance sub-document with WorkflowTable; without one this throws
        // NullPointerException.
        final String workflowTable = currentRecord.getDocument("znwWorkflowInstance").getString("WorkflowTable");

        // Audit mode returns the record's change history, and each audit row's creator is one
        // modifier.
        final NwDbQueryStatement query = new NwDbQueryStatementHighLevelBuilder(nwContext, workflowTable)
                .setFilterCriteria(new Document("nwId", currentRecord.getString("nwId")))
                .setIsAudit(true)
                .setStreamMode(true)
                .build();

        final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwContext, workflowTable);
        // The connection matches the BDM type of the workflow table, so the audit query runs
        // against the right store.
        try (
                final NwDbConnection connect = NwDbConnection.getConnection(nwContext, bdm.getBdmType());
                final NwDbQueryResultSet resultSet = query.execute(connect))
        {
            while (resultSet.hasNext())
            {
                final Document auditRecord = resultSet.next();
                // A set, so a user who edited many times counts once.
                usersModifiedSet.add(auditRecord.getString("nwCreatedByUser"));
            }
        }

        return usersModifiedSet;
    }

}
