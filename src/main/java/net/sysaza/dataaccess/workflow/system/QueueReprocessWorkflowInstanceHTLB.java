/*
 * Resets one workflow instance, picked by the input's nwId, so it can run again. It locks the row
 * with a skip-locked select-for-update and sets state NORMAL and the current local run id. It also
 * zeroes the failure count, clears the error and writes the row back on the same connection. If no
 * row comes back, it adds an ALREADY_PROCESSING warning instead. In both cases it then queues an
 * InstantAutoTransition task and adds UI refresh hints, and the output marks the record altered
 * only after an update.
 */
package net.sysaza.dataaccess.workflow.system;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.asynctasks.AsyncTaskService;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.workflow.autohandler.InstantAutoTransition;
import net.sysaza.dataaccess.workflow.models.WorkflowInstanceRecord;
import net.sysaza.logicblocks.LBMessageSeverity;
import net.sysaza.logicblocks.LBMessageTypes;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class QueueReprocessWorkflowInstanceHTLB extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput in) throws NwException {
        Document inDoc = in.getInputRecordData();
        String nwId = inDoc.getString("nwId");
        NwContext nwCtx = getNwContext();
        Document outDoc = inDoc;
        List<FormattedErrorMessage> outMessages = new ArrayList<>();
        // The locking query and the update below share this one connection; both resources close
        // before the task is queued.
        try (
                NwDbConnection conn = NwDbConnection.getConnection(nwCtx, WorkflowInstanceRecord.TABLE_TYPE);
                NwDbQueryResultSet results = new NwDbQueryStatementLowLevelBuilder(nwCtx, WorkflowInstanceRecord.TABLE_ENTRY)
                        .setNwIdFilterCriteria(nwId)
                        .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                        .setForUpdate(true)
                        .setSkipLocked(true)
                        .build()
                        .execute(conn)
        ) {
            // Not available to do work
            if (!results.hasNext()) {
                // Reached both when another process holds the row lock, since locked rows are
                // skipped, and when no row has this nwId; the warning does not tell these apart.
                FormattedErrorMessage message =
                    createUserMessage(LBMessageSeverity.WARN, LBMessageTypes.ALERT, QueueReprocessWorkflowInstanceHTLBException.ErrorCode.ALREADY_PROCESSING, null);
                outMessages.add(message);
            } else {
                WorkflowInstanceRecord inst = WorkflowInstanceRecord.from(results.next());
                // Reset so the next run starts clean: normal state, zero failures and an empty
                // error text.
                inst.setLocalRunIdToCurrent();
                inst.setWorkflowInstanceState(WorkflowInstanceRecord.State.NORMAL);
                inst.setFailureCount(0);
                inst.setError("");
                // The reference comparison inDoc != outDoc in the output builder depends on this
                // reassignment.
                outDoc = inst.toDocument();

                // Writes the reset record back, filtered by the same nwId that selected and locked
                // it.
                new NwDbUpdateStatementLowLevelBuilder(nwCtx, WorkflowInstanceRecord.TABLE_ENTRY, outDoc)
                    .setNwIdFilterCriteria(nwId)
                    .build()
                    .execute(conn);
            }
        }

        // Queued on both branches, so an instance that could not be claimed here still gets an
        // auto-transition request.
        AsyncTaskService
            .getSubmissionInstance()
                .submit(nwCtx, new InstantAutoTransition(nwId, nwCtx.getZone()), false);

        // Asks the client to refresh WorkflowInstance data and then the whole display.
        getUiHintsList().add(new InterfaceHints.Builder().setSchema("WorkflowInstance").addHintType("NateRefresh").build());
        getUiHintsList().add(new InterfaceHints.Builder().setSchema("Global").addHintType("RefreshDisplay").build());

        // setOutputRecordAltered compares references: it is true only on the update branch and
        // false when the warning was added.
        return new LogicBlockOutputDefault.Builder().setOutputRecordData(outDoc)
            .setOutputRecordAltered(inDoc != outDoc)
            .setErrorMessages(outMessages)
            .setUIHints(getUiHintsList())
            .build();
    }
}
