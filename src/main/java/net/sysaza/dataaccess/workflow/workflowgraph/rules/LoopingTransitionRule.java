package net.sysaza.dataaccess.workflow.workflowgraph.rules;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.dataaccess.workflow.WorkflowValidationException;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraph;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraphEdge;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Checks for infinite looping in a workflow, i.e., 0-minute automatic transitions or
 * orchestration transitions between states that bring the workflow back to a state
 * it has already left.
 */

public class LoopingTransitionRule implements WorkflowRule {
    @Override
    public void validate(final WorkflowGraph graph, final Document workflowDefHeader, final NwContext nwCtx) throws NwException {
        final List<WorkflowGraphEdge> allEdges = graph.getAllEdges();

        validateEdges(allEdges);
    }

    /**
     * For every single edge (transition) in the workflow, if the transition
     * is an instant-transition or orchestration transition, check to see if
     * the transition will send the program back to a step where it can do the
     * same thing over again forever.
     *
     * @param allEdges a list of every edge in the workflow we're validating
     */
    public void validateEdges(final List<WorkflowGraphEdge> allEdges) throws NwException {
        // Only edges that fire on their own start a search: zero-duration automatic edges and
        // orchestration edges. The search begins at the edge's target, with its source marked as a
        // state that must not be reached again.
        for (final WorkflowGraphEdge primaryEdge : allEdges) {
            final String orchestration = primaryEdge.getOrchConfig();
            if (isInstantAutoTransition(primaryEdge) || isApplicableOrchestrationTransition(primaryEdge, orchestration)) {
                // State and type are joined with plain concatenation, so keys here must be built
                // the same way in checkForInfiniteLoop.
                final String fromStateAndType = primaryEdge.getToState() + primaryEdge.getToStateType();
                final String badStateAndType = primaryEdge.getFromState() + primaryEdge.getFromStateType();
                checkForInfiniteLoop(allEdges, fromStateAndType, List.of(badStateAndType), orchestration);
            }
        }
    }

    /**
     * If the transition the program is currently exploring goes back to where
     * it has already been, it's infinitely looping and we throw an error.
     *
     *
     * @param edges the set of all the workflow's edges
     * @param fromStateAndType the state and type whose outgoing transitions are explored
     * @param badStatesAndTypes all the states and types that have been left from along the way that can't be returned to
     * @param orchToMatch the first orchestration config found along the path exploring edges
     */
    private static void checkForInfiniteLoop(final List<WorkflowGraphEdge> edges, final String fromStateAndType, final List<String> badStatesAndTypes, String orchToMatch) throws NwException {
        // Collects the outgoing edges that would fire on their own from this state. The first
        // orchestration found fixes which config later orchestration edges must match.
        final List<WorkflowGraphEdge> edgesToCheck = new ArrayList<>();
        for (final WorkflowGraphEdge edge : edges) {
            final String edgeFromStateAndType = edge.getFromState() + edge.getFromStateType();
            if (edgeFromStateAndType.equals(fromStateAndType)) {
                if (isInstantAutoTransition(edge) || isApplicableOrchestrationTransition(edge, orchToMatch)) {
                    if (StringUtils.isEmpty(orchToMatch)) {
                        orchToMatch = edge.getOrchConfig();
                    }
                    edgesToCheck.add(edge);
                }
            }
        }

        for (final WorkflowGraphEdge edge : edgesToCheck) {
            final String checkingToStateAndType = edge.getToState() + edge.getToStateType();
            // Reaching any state already left along this path means the automatic edges could
            // cycle forever.
            if (badStatesAndTypes.contains(checkingToStateAndType)) {
                throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.INFINITE_LOOP);
            }
            // Each branch gets its own copy of the path, so sibling branches do not see each
            // other's states. Every path is explored, which can grow exponentially in a dense
            // graph, but each path ends because states repeat.
            final List<String> addedBadStates = new ArrayList<>();
            addedBadStates.addAll(badStatesAndTypes);
            final String checkingFromStateAndType = edge.getFromState() + edge.getFromStateType();
            addedBadStates.add(checkingFromStateAndType);
            checkForInfiniteLoop(edges, checkingToStateAndType, addedBadStates, orchToMatch);
        }
    }

    private static Boolean isInstantAutoTransition(final WorkflowGraphEdge edge) {
        final Boolean triggerIsAuto = (edge.getTriggerType() == WorkflowTriggerType.AUTODURATION);
        // Only a duration of exactly "0" counts as instant; strings such as "00" or a blank
        // duration do not.
        final Boolean durationIsInstant = StringUtils.equals(edge.getDuration(), "0");
        return triggerIsAuto && durationIsInstant;
    }

    /**
     * Checks to see if an edge is an orchestration transition that applies to the
     * orchestration being followed.
     *
     * @param edge A single transition of the workflow
     * @param orchToMatch The orchestration if it has already been picked up, or an empty string
     * @return If the transition is an orchestration transition to a different state whose
     *         orchestration config matches orchToMatch (any config if orchToMatch is empty)
     */
    private static boolean isApplicableOrchestrationTransition(final WorkflowGraphEdge edge, String orchToMatch) {
        if (edge.getTriggerType() != WorkflowTriggerType.AUTOORCH) {
            return false;
        } else if (StringUtils.equals(edge.getFromStatePlusFromType(), edge.getToStatePlusToStateType())) {
            // A self-transition can never be caught by the path check, so it is left out here.
            return false; // transitions back to the same state and type are excluded
        }

        final String orch = edge.getOrchConfig();

        if (StringUtils.isEmpty(orchToMatch)) {
            // An empty orchToMatch accepts any config, since the local reassignment makes the
            // comparison below always true.
            orchToMatch = orch;
        }

        return StringUtils.equals(orchToMatch, orch);
    }

    @Override
    public Document toJson() {
        return new Document();
    }
}
