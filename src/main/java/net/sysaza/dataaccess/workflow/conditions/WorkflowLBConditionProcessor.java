/*
 * Runs a logic block on the current transaction record and turns the result into a workflow
 * routing choice. Callers fill a Builder whose setters reject empty or null values right away, and
 * build() checks everything again. checkCondition sets a save point, runs the logic block and
 * restores the application name. On success it clears the instance's error object and returns
 * null. On failure it looks up a failure transition for the current state, rolls back to the save
 * point, and then records the errors or discards them as that transition asks. It then returns the
 * transition, or throws if there is none.
 */
package net.sysaza.dataaccess.workflow.conditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.nate.NateContainer;
import net.sysaza.dataaccess.utilities.WorkflowLogicBlockUtilities;
import net.sysaza.dataaccess.workflow.WorkflowNwException;
import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class WorkflowLBConditionProcessor
{
    private String logicBlock;
    private Document currentTransactionRecord;
    private String table;
    private NwContext nwCtx;
    private ZnwWorkflowInstance currentZnwWorkflowInstance;
    private WorkflowTriggerType triggerType;
    private boolean useNateContainer;

    public static class Builder
    {
        private String logicBlock;
        private Document currentTransactionRecord;
        private String table;
        private NwContext nwCtx;
        private ZnwWorkflowInstance currentZnwWorkflowInstance;
        private WorkflowTriggerType triggerType;
        /**
         * Stays false when setUseNate is never called.
         */
        private boolean useNateContainer;

        public Builder setUseNate(boolean inUseNate) throws NwException
        {
            if (Boolean.toString(inUseNate).isEmpty())
            {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.EMPTY_USE_NATE_CONTAINER);
            }

            useNateContainer = inUseNate;
            return this;
        }

        /**
         * Each setter throws its own error code at the moment of the call, so a failure points to
         * the exact field.
         */
        public Builder setLogicBlock(String inLogicBlock) throws NwException
        {
            if (StringUtils.isEmpty(inLogicBlock))
            {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.EMPTY_LOGIC_BLOCK);
            }

            logicBlock = inLogicBlock;
            return this;
        }

        public Builder setCurrentTransactionRecord(Document inCurrentTransactionRecord) throws NwException
        {
            if (inCurrentTransactionRecord == null || inCurrentTransactionRecord.isEmpty())
            {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.EMPTY_CURRENTTRANSACTIONRECORD);
            }

            currentTransactionRecord = inCurrentTransactionRecord;
            return this;
        }

        public Builder setTable(String inTable) throws NwException
        {
            if (StringUtils.isEmpty(inTable))
            {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.EMPTY_TABLE);
            }

            table = inTable;
            return this;
        }

        public Builder setNwContext(NwContext inNwCtx) throws NwException
        {
            if (inNwCtx == null)
            {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.WCOND_NWCTX_NULL);
            }

            nwCtx = inNwCtx;
            return this;
        }

        public Builder setCurrentZnwWorkflowInstance(ZnwWorkflowInstance inCurrentZnwWorkflowInstance) throws NwException
        {
            if (inCurrentZnwWorkflowInstance == null)
            {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.WCOND_ZNWWORK_INSTANCE_NULL);
            }

            currentZnwWorkflowInstance = inCurrentZnwWorkflowInstance;
            return this;
        }

        public Builder setTriggerType(WorkflowTriggerType inTriggerType) throws NwException
        {
            if (inTriggerType == null)
            {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.TRIGGER_TYPE_EMPTY);
            }

            triggerType = inTriggerType;
            return this;
        }

        /**
         * Checks again because a setter that was never called leaves its field null, and the
         * setters only guard values that were actually passed.
         */
        public WorkflowLBConditionProcessor build() throws NwException
        {
            if (StringUtils.isEmpty(logicBlock) ||
                    currentTransactionRecord == null ||
                    currentTransactionRecord.isEmpty() ||
                    StringUtils.isEmpty(table) ||
                    triggerType == null ||
                    currentZnwWorkflowInstance == null ||
                    nwCtx == null ||
                    Boolean.toString(useNateContainer).isEmpty())
            {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.MISSING_INFO_BUILD);
            }

            return new WorkflowLBConditionProcessor(nwCtx, table, currentZnwWorkflowInstance, currentTransactionRecord, logicBlock, triggerType,
                                                    useNateContainer);
        }
    }

    private WorkflowLBConditionProcessor(NwContext inNwCtx, String inTable, ZnwWorkflowInstance inCurrentZnwWorkflowInstance,
                                         Document inCurrentTransactionRecord, String inLogicBlock, WorkflowTriggerType inTriggerType,
                                         boolean inUseNate)
    {
        nwCtx = inNwCtx;
        table = inTable;
        currentZnwWorkflowInstance = inCurrentZnwWorkflowInstance;
        currentTransactionRecord = inCurrentTransactionRecord;
        logicBlock = inLogicBlock;
        triggerType = inTriggerType;
        useNateContainer = inUseNate;
    }

    /**
     * Returns null when the logic block succeeds and the failure transition when it fails. It
     * throws if the block fails and no failure transition exists, or if that transition would loop
     * back to the same state with zero duration.
     */
    public WorkflowTransition checkCondition() throws NwException
    {
        boolean logicBlockThrewError = false;
        // The application name and a copy of the error list are captured before the block runs so
        // they can be restored afterwards. The list is copied because the live list is later
        // cleared in place.
        final String originalAppName = nwCtx.getApplication();
        final List<FormattedErrorMessage> resultErrors = new ArrayList<>();
        final List<FormattedErrorMessage> nwContextErrorsBeforeLB = new ArrayList<>(nwCtx.getErrorDoc());

        try
        {
            // The save point must be set before the block runs so that rollbackSavePoint below
            // undoes only what the block changed.
            nwCtx.setSavePoint(null);

            // A false return from callLogicBlock counts as a failure in the same way as a thrown
            // exception.
            logicBlockThrewError = !WorkflowLogicBlockUtilities.callLogicBlock(nwCtx,
                                                                               logicBlock,
                                                                               currentTransactionRecord,
                                                                               currentZnwWorkflowInstance.getWorkflowTriggeringUsername(nwCtx),
                                                                               table,
                                                                               null,
                                                                               useNateContainer);
        }
        catch(NwException ex)
        {
            // The exception's messages are localized with the context locale and put first in the
            // collected errors.
            logicBlockThrewError = true;
            resultErrors.addAll(ex.getMessageList(nwCtx.getLocale()));
        }
        finally
        {
            // In case the application was changed by the logicBlock
            nwCtx.setApplication(originalAppName);
        }

        if (logicBlockThrewError)
        {
            // If the LB fails to run or fails with errors
            resultErrors.addAll(nwCtx.getDedupErrorDoc());

            // The lookup runs before the rollback, so it reads the workflow definitions while the
            // block's changes are still in place.
            WorkflowTransition failureTransition = getLogicBlockFailureTransition();
            if(Objects.nonNull(failureTransition))
            {
                // Container rollback removal is skipped only when the transition suppresses errors
                // and the context actually holds a container.
                if(failureTransition.shouldSuppressLogicBlockErrors() && nwCtx.hasNateContainer())
                {
                    // Skip NateContainer rollback removal
                    NateContainer.skipRollbackRemoval(nwCtx);
                }
            }

            // The rollback runs whether or not a failure transition was found, so even the throw
            // below leaves the block's changes undone.
            nwCtx.rollbackSavePoint();

            // No failure transition defined with the given LB --> Fail
            if(failureTransition == null)
            {
                // The logic block and the current state and state type are reported, which
                // identifies the definition that lacks a failure path.
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.NO_FAILURE_CONDITION, logicBlock,
                                              currentZnwWorkflowInstance.getCurrentState(), currentZnwWorkflowInstance.getCurrentStateType());
            }

            if(failureTransition.shouldSuppressLogicBlockErrors())
            {
                // The error list is reset to its state before the block ran, so errors the block
                // added do not reach the caller.
                nwCtx.getErrorDoc().clear();
                nwCtx.getErrorDoc().addAll(nwContextErrorsBeforeLB);
            }

            // An instant failure transition back to the same node is rejected
            if(failureTransition.getDurationMinutes() == 0 &&
               StringUtils.equals(failureTransition.getToState(), currentZnwWorkflowInstance.getCurrentState()) &&
               StringUtils.equals(failureTransition.getToStateType(), currentZnwWorkflowInstance.getCurrentStateType()))
            {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.INSTANT_DURATION_TIMES);
            }

            // Errors are suppressed by nulling the error object. Otherwise the collected errors
            // are stored as an immutable list of endpoint documents under "ErrorMessages".
            if(failureTransition.shouldSuppressLogicBlockErrors())
            {
                currentZnwWorkflowInstance.setErrorObject(null);
            }
            else
            {
                currentZnwWorkflowInstance.setErrorObject(new Document("ErrorMessages", resultErrors.stream()
                                                                                                    .map(FormattedErrorMessage::toEndpointContractDocument)
                                                                                                    .collect(Collectors.toUnmodifiableList())));
            }

            return failureTransition;
        }
        else
        {
            // Clear error object if exists
            currentZnwWorkflowInstance.setErrorObject(null);
        }
        // A null result tells the caller the logic block succeeded.
        return null;
    }

    /**
     * Searches the transitions for the instance's workflow type first. Only if none qualifies does
     * it search the transitions that have no type.
     */
    private WorkflowTransition getLogicBlockFailureTransition() throws NwException
    {
        WorkflowTransition result = null;

        // Definitions are loaded by the instance's own workflow table, not the table field passed
        // to the builder.
        Map<String, Set<WorkflowTransition>> data = WorkflowUtilities.getWorkflowInformation(nwCtx, currentZnwWorkflowInstance.getWorkflowTable(),
                                                                                             currentZnwWorkflowInstance.getWorkflowName());

        // Try to get the failure transition for given state, type and trigger type
        List<WorkflowTransition> typeTransitions = WorkflowUtilities.getCompleteWorkflowTransitionsForWorkflowTypeAndTriggerType(data,
                                                                                                                                 currentZnwWorkflowInstance.getWorkflowType(),
                                                                                                                                 currentZnwWorkflowInstance.getCurrentState(),
                                                                                                                                 currentZnwWorkflowInstance.getCurrentStateType(),
                                                                                                                                 triggerType);
        // The list is passed with this logic block before the failure lookup. The typeless list
        // below goes through the same step, so both searches are handled alike.
        WorkflowUtilities.removeUnwantedConditionalLBWorkflowDefs(typeTransitions, logicBlock);

        // Returns null when the list holds no failure transition.
        result = WorkflowUtilities.getLbFailureTransition(typeTransitions);
        if (result != null)
        {
            // Success in getting the failure transition
            return result;
        }
        else
        {
            // Fall back to the typeless transitions when a workflow type is set
            if (currentZnwWorkflowInstance.getWorkflowType() != null)
            {
                // Typeless search
                List<WorkflowTransition> nullTypeTransitions = WorkflowUtilities.getCompleteWorkflowTransitionsForWorkflowTypeAndTriggerType(data,
                                                                                                                                             null,
                                                                                                                                             currentZnwWorkflowInstance.getCurrentState(),
                                                                                                                                             currentZnwWorkflowInstance.getCurrentStateType(),
                                                                                                                                             triggerType);

                WorkflowUtilities.removeUnwantedConditionalLBWorkflowDefs(nullTypeTransitions, logicBlock);
                result = WorkflowUtilities.getLbFailureTransition(nullTypeTransitions);
            }
        }
        // Null here means neither search found a failure transition, and checkCondition then
        // throws NO_FAILURE_CONDITION.
        return result;
    }
}
