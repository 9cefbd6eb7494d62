/*
 * Picks the workflow transition to follow by running a named decision against the current
 * transaction record and matching the decision's output key to a transition defined for the
 * instance's current state. Callers fill a Builder, whose build() checks every input at once and
 * then hands them to the private constructor. decideWhichTransitionToFollow then runs the decision
 * through the DecisionEngine singleton and loads the transitions for the current state and trigger
 * type. It returns the first transition whose decision name and output key both match. Each way
 * this can fail (no output, wrong action, no matching transition) raises a WorkflowNwException
 * with its own error code.
 */
package net.sysaza.dataaccess.workflow.conditions;

import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.workflow.WorkflowNwException;
import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.decisions.DecisionEngine;
import net.sysaza.decisions.outputs.DecisionRuleAction;
import net.sysaza.decisions.outputs.WorkflowDecisionOutput;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class WorkflowDecisionConditionProcessor
{
    private String decision;
    private Document currentTransactionRecord;
    private String table;
    private NwContext nwCtx;
    private ZnwWorkflowInstance currentZnwWorkflowInstance;
    private WorkflowTriggerType triggerType;

    /**
     * The setters store values without checking them, so a bad or missing value only shows up when
     * build() runs.
     */
    public static class Builder
    {
        private String decision;
        private Document currentTransactionRecord;
        private String table;
        private NwContext nwCtx;
        private ZnwWorkflowInstance currentZnwWorkflowInstance;
        private WorkflowTriggerType triggerType;

        public Builder setDecision(String inDecision)
        {
            decision = inDecision;
            return this;
        }

        public Builder setCurrentTransactionRecord(Document inCurrentTransactionRecord)
        {
            currentTransactionRecord = inCurrentTransactionRecord;
            return this;
        }

        public Builder setTable(String inTable)
        {
            table = inTable;
            return this;
        }

        public Builder setNwContext(NwContext inNwCtx)
        {
            nwCtx = inNwCtx;
            return this;
        }

        public Builder setCurrentZnwWorkflowInstance(ZnwWorkflowInstance inZnwWorkflowInstance)
        {
            currentZnwWorkflowInstance = inZnwWorkflowInstance;
            return this;
        }

        public Builder setTriggerType(WorkflowTriggerType inTriggerType)
        {
            triggerType = inTriggerType;
            return this;
        }

        public WorkflowDecisionConditionProcessor build() throws NwException
        {
            // A record that is present but has no keys counts as missing, the same as null. Any
            // one failed check gives the same single error code, with no hint of which input was
            // wrong.
            if (StringUtils.isEmpty(decision) ||
                    currentTransactionRecord == null ||
                    currentTransactionRecord.isEmpty() ||
                    StringUtils.isEmpty(table) ||
                    triggerType == null ||
                    nwCtx == null ||
                    currentZnwWorkflowInstance == null)
            {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.DECISION_CONDITION_PROCESSOR_MISSING_INFO);
            }

            return new WorkflowDecisionConditionProcessor(nwCtx, table, currentTransactionRecord, decision, triggerType, currentZnwWorkflowInstance);
        }
    }

    /**
     * Reachable only through Builder.build(), so every instance holds inputs that passed that
     * check.
     */
    private WorkflowDecisionConditionProcessor(NwContext inNwCtx, String inTable, Document inCurrentTransactionRecord, String inDecision,
                                               WorkflowTriggerType inTriggerType, ZnwWorkflowInstance inCurrentZnwWorkflowInstance)
    {
        decision = inDecision;
        currentTransactionRecord = inCurrentTransactionRecord;
        table = inTable;
        nwCtx = inNwCtx;
        currentZnwWorkflowInstance = inCurrentZnwWorkflowInstance;
        triggerType = inTriggerType;
    }

    public WorkflowTransition decideWhichTransitionToFollow() throws NwException
    {
        // The record is handed to the engine in a one-entry map keyed by the table name. The
        // decision reads the record under that name.
        List<WorkflowDecisionOutput> decisionOutputs =
                DecisionEngine.getInstance().executeDecision(nwCtx,
                                                             Map.of(table, currentTransactionRecord),
                                                             decision,
                                                             WorkflowDecisionOutput.class);

        // Reports the decision name and the record's nwId so the record that produced no output
        // can be found.
        if (decisionOutputs.isEmpty())
        {
            throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.DECISION_NO_ACTION_FOUND,
                                          decision, currentTransactionRecord.getString("nwId"));
        }

        // Only the first output is used. Any further outputs are ignored without a check.
        WorkflowDecisionOutput singleOutput = decisionOutputs.get(0);
        if (singleOutput.getAction() != DecisionRuleAction.ChooseWorkflowTransition)
        {
            throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.DECISION_WRONG_ACTION_FOUND,
                                          singleOutput.getAction().toString());
        }

        String workflowTransitionKey = singleOutput.getWorkflowTransitionKey();
        // Transitions are narrowed to this instance's workflow name, type, current state, current
        // state type and the given trigger type.
        List<WorkflowTransition> transitions = WorkflowUtilities.buildWorkflowTransitionsByTriggerType(
                nwCtx, table, currentZnwWorkflowInstance.getWorkflowName(),
                currentZnwWorkflowInstance.getWorkflowType(), currentZnwWorkflowInstance.getCurrentState(),
                currentZnwWorkflowInstance.getCurrentStateType(), triggerType);
        for (WorkflowTransition transition : transitions)
        {
            // Both the decision name and the output key must match. StringUtils.equals treats two
            // nulls as equal, so a transition with no decision set cannot match, because decision
            // is never empty here.
            if (StringUtils.equals(transition.getWorkflowDecision(), decision) &&
                StringUtils.equals(transition.getWorkflowDecisionOutput(),  workflowTransitionKey))
            {
                // The first match in list order wins. For example, if outputs "A" and "B" both
                // appear and the key is "B", the first transition tagged with this decision and
                // "B" is returned.
                return transition;
            }
        }

        // The decision gave a key that no transition from the current state carries for this
        // decision.
        throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.DECISION_OUTPUT_NOT_ON_WORKFLOW_DEF,
                                      workflowTransitionKey, decision);
    }
}
