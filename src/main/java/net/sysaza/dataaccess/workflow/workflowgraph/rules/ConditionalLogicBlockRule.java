/*
 * Checks the logic-block transitions of a workflow graph. An edge that names a conditional logic
 * block must carry the LBSUCCESS or LBERROR condition. It also needs a sibling edge from the same
 * state and type with the opposite condition, the same logic block and the same trigger type, and
 * for auto-duration triggers the same duration. Separately, every edge that sets the
 * suppress-LB-errors flag must carry LBERROR. Edges are checked one at a time, and the first
 * failure throws.
 */
package net.sysaza.dataaccess.workflow.workflowgraph.rules;

import java.util.List;

import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.dataaccess.workflow.WorkflowValidationException;
import net.sysaza.dataaccess.workflow.conditions.WorkflowCondition;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraph;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraphEdge;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ConditionalLogicBlockRule implements WorkflowRule {
    @Override
    public void validate(final WorkflowGraph graph, final Document workflowDefHeader, final NwContext nwCtx) throws NwException {
        for (final WorkflowGraphEdge edge : graph.getAllEdges()) {
            if (StringUtils.isNotEmpty(edge.getConditionalLogicBlock())) {
                conditionalLogicBlockValidations(graph, edge);
            }

            suppressLBErrorsValidation(edge);
        }
    }

    private static void conditionalLogicBlockValidations(final WorkflowGraph graph, final WorkflowGraphEdge edge) throws NwException {
        // A null or empty condition matches neither value, so it fails here with LB_WF_CONDITION.
        if (!StringUtils.equalsAny(edge.getCondition(), WorkflowCondition.LBSUCCESS.toString(), WorkflowCondition.LBERROR.toString())) {
            throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.LB_WF_CONDITION);
        }
        final String fromStateAndType = edge.getFromStatePlusFromType();
        final String conditionalLogicBlock = edge.getConditionalLogicBlock();
        final List<WorkflowGraphEdge> otherEdgesFromState = graph.getEdgesFromState(fromStateAndType);

        boolean matchingConditionExists = false;
        final String conditionToSearchFor;
        // Picks the opposite outcome to look for: an LBSUCCESS edge needs an LBERROR sibling, and
        // an LBERROR edge needs an LBSUCCESS sibling.
        if (StringUtils.equals(edge.getCondition(), WorkflowCondition.LBSUCCESS.toString())) {
            conditionToSearchFor = WorkflowCondition.LBERROR.toString();
        } else {
            conditionToSearchFor = WorkflowCondition.LBSUCCESS.toString();
        }

        // The edge itself can never match, because its condition differs from the one being
        // searched for. The break means only the first matching sibling is examined.
        for (final WorkflowGraphEdge otherEdge : otherEdgesFromState) {
            if (StringUtils.equals(otherEdge.getCondition(), conditionToSearchFor)
                && StringUtils.equals(otherEdge.getConditionalLogicBlock(), conditionalLogicBlock)
                && otherEdge.getTriggerType() == edge.getTriggerType()) {
                matchingConditionExists = true;
                // Durations are compared as strings, so "5" and "05" count as different.
                if (edge.getTriggerType() == WorkflowTriggerType.AUTODURATION // if current trigger type is autoduration
                    && !StringUtils.equals(otherEdge.getDuration(), edge.getDuration())) { // but aren't same durations
                    throw new WorkflowValidationException(
                        WorkflowValidationException.ErrorCode.LB_TRANSITIONS_DIFFERENT_DURATIONS,
                        fromStateAndType);
                }
                break;
            }
        }

        // No sibling with the opposite condition, the same block and the same trigger type was
        // found, so the logic block's other outcome has no transition.
        if (!matchingConditionExists) {
            throw new WorkflowValidationException(
                WorkflowValidationException.ErrorCode.MISSING_LB_CONDITION,
                fromStateAndType,
                conditionalLogicBlock);
        }
    }

    /**
     * Checks if the suppress LB errors flag is set on a workflow transition and, if so, validates
     * that the flag is actually used, i.e., there is a "LB Error" Condition on the transition
     * the flag is checked. Throws an error if the condition isn't on the flag-checked transition.
     *
     * @param edge a single workflow transition
     */
    public static void suppressLBErrorsValidation(final WorkflowGraphEdge edge)
        throws NwException {

        if (edge.shouldSuppressLbErrors()) {
            final String condition = edge.getCondition();
            // The isEmpty check runs first so that a null condition is rejected here, before
            // equals is called on it.
            if (StringUtils.isEmpty(condition) || !condition.equals(WorkflowCondition.LBERROR.toString())) {
                throw new WorkflowValidationException(
                    WorkflowValidationException.ErrorCode.LB_SUPPRESS_ERRORS_UNNECESSARY);
            }
        }
    }

    @Override
    public Document toJson() {
        return new Document();
    }
}
