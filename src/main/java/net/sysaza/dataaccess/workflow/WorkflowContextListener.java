/*
 * Runs workflow operations queued in the NwContext before a commit and trims that queue when a
 * savepoint is rolled back. The queue is a List of WorkflowOperation stored under the
 * WorkflowOperations property. A savepoint records the queue's size, and a rollback drops anything
 * added after it. At commit, the main queue is drained one operation at a time, and any operations
 * queued under ActionBlockWorkflowOperations then run as a second queue. Operations queued while
 * one is processed run before the ones already waiting. A per-record cap stops endless chains of
 * transitions.
 */
package net.sysaza.dataaccess.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class WorkflowContextListener implements NwContext.NwContextListener {

    /**
     * This is the cap on operations taken for one transaction nwId within a single
     * processWorkflowOperationList call. The 101st operation for the same record throws.
     */
    private static final int MAX_QUEUED_TRANSITIONS_PER_RECORD = 100;

    /**
     * Holds the queue size seen at the most recent beforeSetSavePoint call; each new savepoint
     * overwrites it.
     */
    private int numQueuesBeforeSavePoint;

    @Override
    public void beforeSetSavePoint(@NonNull NwContext ctx) {
        List<WorkflowOperation> workflowOpsBeforeSavePoint =
                ctx.getProperty(List.class, WorkflowConstants.WorkflowOperations);
        // A missing queue counts as size zero, so a later rollback trims the queue back to empty.
        numQueuesBeforeSavePoint = (workflowOpsBeforeSavePoint == null) ? 0 : workflowOpsBeforeSavePoint.size();
    }

    @Override
    public void beforeRollbackSavePoint(@NonNull NwContext ctx) {
        List<WorkflowOperation> workflowOpsAfterSavePoint =
                ctx.getProperty(List.class, WorkflowConstants.WorkflowOperations);
        // A null or empty queue has nothing added since the savepoint to remove.
        if (CollectionUtils.isEmpty(workflowOpsAfterSavePoint)) {
            return;
        }
        int numQueuesAfterSavePoint = workflowOpsAfterSavePoint.size();
        // With 3 operations at the savepoint and 5 at rollback, the range from index 3 to 5 is
        // cleared through the subList view, which removes entries 3 and 4 from the list in the
        // context. If the queue has shrunk below the recorded size, nothing is removed.
        if (numQueuesAfterSavePoint > numQueuesBeforeSavePoint) {
            workflowOpsAfterSavePoint.subList(numQueuesBeforeSavePoint, numQueuesAfterSavePoint)
                    .clear();
        }
    }

    @Override
    public void beforeCommit(NwContext ctx) throws NwException {
        nwUpdateProcessWorkflow(ctx);
        // The listener removes itself only after processing succeeds; an exception leaves it
        // registered.
        ctx.removeListener(this);
    }

    public void nwUpdateProcessWorkflow(NwContext ctx) throws NwException {
        processWorkflowOperationList(ctx);
        List<WorkflowOperation> actionBlockOpList =
                ctx.getProperty(List.class, WorkflowConstants.ActionBlockWorkflowOperations);
        // The property is removed so these operations are taken only once.
        ctx.removeProperty(WorkflowConstants.ActionBlockWorkflowOperations);

        if (actionBlockOpList != null) {
            List<WorkflowOperation> list = ctx.getProperty(List.class, WorkflowConstants.WorkflowOperations);
            // After the first drain the main queue must be gone. A leftover list raises
            // WORKFLOW_OPERATIONS rather than being merged with the action-block operations.
            if (list != null) {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.WORKFLOW_OPERATIONS);
            }
            // The operations are copied into a fresh ArrayList, which the drain loop then shrinks
            // with iterator.remove and grows with addAll.
            list = new ArrayList<>();
            list.addAll(actionBlockOpList);
            ctx.setProperty(WorkflowConstants.WorkflowOperations, list);
            processWorkflowOperationList(ctx);
        }
    }

    /**
     * Each pass removes the queue from the context, takes and processes its first operation, then
     * puts back the combined list: any newly queued operations followed by the rest. The loop ends
     * when the queue is missing or empty, which leaves the property unset.
     */
    public void processWorkflowOperationList(NwContext ctx) throws NwException {
        // Counts queued transitions per record nwId to stop endless nested workflow transitions.
        Map<String, Integer> queueCountPerRecord = new HashMap<>();

        boolean done = false;
        while (!done) {
            List<WorkflowOperation> workflowOperations =
                    ctx.getProperty(List.class, WorkflowConstants.WorkflowOperations);
            // Removing the property first means that anything queued under the key during
            // processUpdate ends up in a separate list, which is merged in further down.
            ctx.removeProperty(WorkflowConstants.WorkflowOperations);

            if (workflowOperations == null) {
                break;
            }

            Iterator<WorkflowOperation> iterator = workflowOperations.iterator();
            WorkflowOperation workflowOp = null;
            if (iterator.hasNext()) {
                workflowOp = iterator.next();
                iterator.remove();
            }

            if (workflowOp == null) {
                done = true;
            } else {
                String recordNwId = workflowOp.getWorkflow()
                        .getTransactionNwId();
                String recordTable =
                        workflowOp.getWorkflow()
                                .getTable();

                // The count includes every operation taken, even one that is later skipped. A
                // record whose transitions keep queueing another transition gets 100 operations
                // processed, and the 101st throws.
                int queueCount = queueCountPerRecord.getOrDefault(recordNwId, 0);
                queueCount++;
                queueCountPerRecord.put(recordNwId, queueCount);
                if (queueCountPerRecord.get(recordNwId) > MAX_QUEUED_TRANSITIONS_PER_RECORD) {
                    NwServerLogger.warning("Error processing workflow : too many nested workflow transitions for record with nwId "
                            + recordNwId + " in table " + recordTable + ".");
                    throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCodeRuntime.TOO_MANY_NESTED_TRANSITIONS,
                            recordNwId, recordTable);
                }

                workflowOp.populateToStateAndToStateType(ctx);
                String toState = workflowOp.getToState();
                String toStateType = workflowOp.getToStateType();

                // An operation without both a target state and a target state type has already
                // been removed from the queue, so it is dropped without an update.
                if (StringUtils.isNotEmpty(toState) && StringUtils.isNotEmpty(toStateType)) {
                    workflowOp.getWorkflow()
                            .processUpdate(toState, toStateType, workflowOp.getReportExecutionId());
                }
            }

            List<WorkflowOperation> afterWorkflowOpsList =
                    ctx.getProperty(List.class, WorkflowConstants.WorkflowOperations);
            if (afterWorkflowOpsList != null) {
                // New operations go first. For example, with the queue [A, B], if processing A
                // queues C, the next pass sees [C, B].
                afterWorkflowOpsList.addAll(workflowOperations);
            } else {
                afterWorkflowOpsList = workflowOperations;
            }

            if (afterWorkflowOpsList.isEmpty()) {
                done = true;
            } else {
                ctx.setProperty(WorkflowConstants.WorkflowOperations, afterWorkflowOpsList);
            }

        }
    }
}
