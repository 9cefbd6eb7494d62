/*
 * Checks the decision-driven transitions of a workflow graph. For each edge that names a
 * conditional decision, the decision is loaded by name. It must be built over the workflow's table
 * or that table's header schema, and it must be of WORKFLOW type. The edge's decision output must
 * equal the transition key of some leaf rule, found by following next-decision chains through
 * validateDecisions, validateDecisionOutput and validateDecisionRule. Each edge is also checked
 * for agreement between its condition, logic block, decision output and, for auto-duration
 * siblings, duration. The first failure throws WorkflowValidationException and ends the walk over
 * edges.
 */
package net.sysaza.dataaccess.workflow.workflowgraph.rules;

import java.util.List;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.dataaccess.workflow.WorkflowValidationException;
import net.sysaza.dataaccess.workflow.conditions.WorkflowCondition;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraph;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraphEdge;
import net.sysaza.decisions.DecisionType;
import net.sysaza.decisions.NwDecision;
import net.sysaza.decisions.NwDecisionLoader;
import net.sysaza.decisions.NwDecisionRule;
import net.sysaza.decisions.outputs.DecisionRuleAction;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ConditionalDecisionRule implements WorkflowRule {
    @Override
    public void validate(final WorkflowGraph graph, final Document workflowDefHeader, final NwContext nwCtx) throws NwException {
        for (final WorkflowGraphEdge edge : graph.getAllEdges()) {
            if (StringUtils.isNotEmpty(edge.getConditionalDecision())) {
                NwDecision decision;
                try {
                    // Any NwRuntimeException from loading is rewrapped as
                    // DECISION_RECORD_NOT_FOUND with the decision name, which turns it into a
                    // checked validation error.
                    decision = NwDecisionLoader.loadViaName(nwCtx, edge.getConditionalDecision());
                } catch (final NwRuntimeException ex) {
                    throw new WorkflowValidationException(
                        ex,
                        WorkflowValidationException.ErrorCode.DECISION_RECORD_NOT_FOUND,
                        edge.getConditionalDecision());
                }

                // The BDM processor supplies the header schema of the workflow's table. A decision
                // passes if its table equals either the header's TableSchema or that header
                // schema, so a decision over the header schema is accepted even though the two
                // names differ.
                final BdmProcessor workflowTableBdm = BdmProcessor.createBdmProcessor(nwCtx, workflowDefHeader.getString("TableSchema"));
                if (!StringUtils.equals(decision.getTable(),  workflowDefHeader.getString("TableSchema"))
                    && !StringUtils.equals(decision.getTable(), workflowTableBdm.getHeaderSchema())) {

                    throw new WorkflowValidationException(
                        WorkflowValidationException.ErrorCode.DECISION_BUILT_OVER_DIFFERENT_TABLE,
                        decision.getName(),
                        decision.getTable(),
                        workflowDefHeader.getString("TableSchema"));
                }

                // The type check runs only after the table check has passed, so a decision that is
                // wrong on both counts reports the table error.
                if (decision.getType() != DecisionType.WORKFLOW) {
                    throw new WorkflowValidationException(
                        WorkflowValidationException.ErrorCode.DECISION_IS_WRONG_TYPE,
                        decision.getName(),
                        decision.getType().toString());
                }

                // This runs before validateDecisions so that an empty output gets its own error
                // code. Otherwise the key search would fail and report DECISION_OUTPUT_NOT_FOUND.
                if (StringUtils.isEmpty(edge.getDecisionOutput())) {
                    throw new WorkflowValidationException(
                        WorkflowValidationException.ErrorCode.DECISION_OUTPUT_EMPTY_FOR_DECISION_CONDITION,
                        decision.getName());
                }

                // Throws DECISION_OUTPUT_NOT_FOUND when no leaf rule reachable from the decision
                // has a transition key equal to the edge's output. A malformed rule anywhere in
                // the chain throws its own error first.
                validateDecisions(nwCtx, edge, decision);

                // An edge may be driven by a decision or by a conditional logic block, but not
                // both.
                if (StringUtils.isNotEmpty(edge.getConditionalLogicBlock())) {
                    throw new WorkflowValidationException(
                        WorkflowValidationException.ErrorCode.DECISION_AND_CONDITIONAL_LB_SPECIFIED);
                }

                // Naming a decision requires the CHOSEN_BY_DECISION condition. The checks at 127
                // and 133 enforce the reverse direction for edges without a decision.
                if (!StringUtils.equals(edge.getCondition(), WorkflowCondition.CHOSEN_BY_DECISION.toString())) {
                    throw new WorkflowValidationException(
                        WorkflowValidationException.ErrorCode.DECISION_SPECIFIED_BUT_CONDITION_IS_WRONG,
                        decision.getName());
                }

                // Auto-duration edges that leave the same state and type, use the same decision
                // and have different outputs must share one duration. For example, two edges from
                // A using decision D with outputs "yes" and "no" and durations "5" and "10" fail.
                // The edge never trips against itself because its own output is equal.
                if (edge.getTriggerType() == WorkflowTriggerType.AUTODURATION) {
                    final String fromStateAndType = edge.getFromStatePlusFromType();
                    final List<WorkflowGraphEdge> otherEdgesFromState = graph.getEdgesFromState(fromStateAndType);

                    for (final WorkflowGraphEdge otherEdge : otherEdgesFromState) { // all transitions from state such that:
                        if (!StringUtils.equals(otherEdge.getDecisionOutput(), edge.getDecisionOutput()) // if aren't same decision outputs
                            && StringUtils.equals(otherEdge.getConditionalDecision(), edge.getConditionalDecision()) // and use same decision
                            && edge.getTriggerType() == WorkflowTriggerType.AUTODURATION // and current trigger type is autoduration
                            && otherEdge.getTriggerType() == WorkflowTriggerType.AUTODURATION // and next trigger type is autoduration
                            && !StringUtils.equals(otherEdge.getDuration(), edge.getDuration())) { // but aren't same durations
                            throw new WorkflowValidationException(
                                WorkflowValidationException.ErrorCode.DECISION_TRANSITIONS_DIFFERENT_DURATIONS,
                                fromStateAndType,
                                edge.getConditionalDecision());
                        }
                    }
                }
            }

            // This check runs for every edge, including those that name no decision: a
            // CHOSEN_BY_DECISION condition without a decision name is rejected.
            if (StringUtils.equals(edge.getCondition(), WorkflowCondition.CHOSEN_BY_DECISION.toString())
                && StringUtils.isEmpty(edge.getConditionalDecision())) {
                throw new WorkflowValidationException(
                    WorkflowValidationException.ErrorCode.CONDITION_CHOSEN_BY_DECISION_MISSING_DECISION);
            }

            // A decision output has no meaning without a decision to produce it, so an output on
            // an edge with no decision is rejected.
            if (StringUtils.isNotEmpty(edge.getDecisionOutput())
                && StringUtils.isEmpty(edge.getConditionalDecision())) {
                throw new WorkflowValidationException(
                    WorkflowValidationException.ErrorCode.DECISION_OUTPUT_DEFINED_BUT_MISSING_DECISION);
            }
        }
    }

    /**
     * Turns the boolean search result into an exception that carries both the missing output and
     * the top-level decision name.
     */
    private static void validateDecisions(final NwContext nwCtx, final WorkflowGraphEdge edge, final NwDecision decision)
        throws WorkflowValidationException {

        final boolean foundAssociatedRule = validateDecisionOutput(nwCtx, decision, edge.getDecisionOutput());

        if (!foundAssociatedRule) {
            throw new WorkflowValidationException(
                WorkflowValidationException.ErrorCode.DECISION_OUTPUT_NOT_FOUND,
                edge.getDecisionOutput(),
                decision.getName());
        }
    }

    /**
     * Walks the rules recursively. A rule with no next decision is a leaf and is checked by
     * validateDecisionRule. A rule that names a next decision loads that decision and recurses
     * into it. The method returns true if any leaf anywhere in the tree has a transition key equal
     * to decisionOutput.
     */
    private static boolean validateDecisionOutput(final NwContext nwCtx, final NwDecision decision, final String decisionOutput)
        throws WorkflowValidationException {
        boolean foundAssociatedRule = false;

        for (final NwDecisionRule rule : decision.getRules()) {
            final String nextDecision = rule.getNextDecision();
            if (StringUtils.isEmpty(nextDecision)) {
                // The call sits to the left of || so that it runs for every leaf rule even after a
                // match. A malformed later rule therefore still throws, instead of being skipped
                // by short-circuiting.
                foundAssociatedRule = validateDecisionRule(rule, decisionOutput, decision.getName())
                    || foundAssociatedRule;
            } else {
                NwDecision next;
                try {
                    // A failed nested load is reported with the nested decision's name, not the
                    // name of the top-level decision on the edge.
                    next = NwDecisionLoader.loadViaName(nwCtx, nextDecision);
                } catch (final NwRuntimeException ex) {
                    throw new WorkflowValidationException(
                        ex,
                        WorkflowValidationException.ErrorCode.DECISION_RECORD_NOT_FOUND,
                        nextDecision);
                }

                // The recursive result is combined the same way, so every nested decision is fully
                // validated even after a match has been found.
                foundAssociatedRule = validateDecisionOutput(nwCtx, next, decisionOutput) || foundAssociatedRule;
            }
        }

        return foundAssociatedRule;
    }

    /**
     * Checks the shape of a leaf rule, then returns whether its key matches. The null action check
     * must come first, because the next check calls toString on the action when building its
     * error.
     */
    private static boolean validateDecisionRule(final NwDecisionRule rule, final String decisionOutput, final String decisionName)
        throws WorkflowValidationException {
        if (rule.getAction() == null) {
            throw new WorkflowValidationException(
                WorkflowValidationException.ErrorCode.WORKFLOW_TRANSITION_DECISION_RULE_HAS_NO_RULE,
                decisionName);
        }

        if (rule.getAction() != DecisionRuleAction.ChooseWorkflowTransition) {
            throw new WorkflowValidationException(
                WorkflowValidationException.ErrorCode.INVALID_DECISION_ACTION_FOUND,
                decisionName,
                rule.getAction().toString());
        }

        if (StringUtils.isEmpty(rule.getWorkflowTransitionKey())) {
            throw new WorkflowValidationException(
                WorkflowValidationException.ErrorCode.EMPTY_DECISION_WORKFLOW_TRANSITION_KEY_FOUND,
                decisionName);
        }

        // The comparison is an exact, case-sensitive string match between the edge's output and
        // the rule's transition key.
        return StringUtils.equals(decisionOutput, rule.getWorkflowTransitionKey());
    }

    @Override
    public Document toJson() {
        return new Document();
    }
}
