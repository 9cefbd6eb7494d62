/*
 * Generates the default rules for a stored workflow as a system library method. execute reads the
 * WorkflowDefinition name from the input document, and makeGraph loads the matching header by
 * WorkflowName and its details by nwId into a WorkflowGraph. generateRules then produces sequence
 * rules and edge rules. Their JSON is split into two lists, written back into the same input
 * document, and that document is returned after the context commits.
 */
package net.sysaza.dataaccess.workflow.workflowgraph.rules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraph;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraphEdge;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * The default implementation for workflow rules generation. Takes the graph of
 * a workflow and derives constraints from its transitions.
 *
 * Constraints are required sequences of states (every path between start and
 * end states, plus transitions of workflow type "*") and required transitions
 * for edges that carry a logic block or orchestration config.
 */
public class DefaultRuleGenerator implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {
        // The method registers under exactly one method type, so execute receives only
        // WORKFLOW_RULES_GENERATE_DEFAULT_RULES.
        final List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.WORKFLOW_RULES_GENERATE_DEFAULT_RULES);
        return result;
    }

    @Override
    public Document execute(final MethodType type, final NwContext nwCtx, final Document inDoc) throws NwException {
        // A missing WorkflowDefinition key falls back to an empty name instead of null.
        final String workflowName = inDoc.getString("WorkflowDefinition", "");
        final WorkflowGraph graph = makeGraph(nwCtx, workflowName);
        final List<WorkflowRule> rules = generateRules(graph);

        final List<Document> requiredSequenceRules = new ArrayList<>();
        final List<Document> requiredEdgeRules = new ArrayList<>();

        // The two instanceof checks are independent, so a rule of neither type is left out of both
        // output lists.
        for (final WorkflowRule rule : rules) {
            final Document jsonRule = rule.toJson();
            if (rule instanceof RequiredSequenceRule) {
                requiredSequenceRules.add(jsonRule);
            }

            if (rule instanceof RequiredEdgeRule) {
                requiredEdgeRules.add(jsonRule);
            }
        }

        // The input document is modified in place, and any existing values under these two keys
        // are overwritten.
        inDoc.put("WorkflowRulesRequiredSequences", requiredSequenceRules);
        inDoc.put("WorkflowRulesRequiredEdges", requiredEdgeRules);

        // The context is committed before the document is returned.
        nwCtx.commit();

        return inDoc;
    }

    private static WorkflowGraph makeGraph(final NwContext nwCtx, final String workflowDefName) throws NwException {
        List<Document> workflowDetails = new ArrayList<>();
        // Tells the query that the WorkflowName lookup value is a text field.
        final Map<String, NwDataFieldType> fieldTypes = Map.of("WorkflowName", NwDataFieldType.TEXT);

        // try-with-resources closes the query even if loading or fetching details throws.
        try (MetadataQuery nwQuery = new MetadataQuery()) {
            // grab header doc from workflow def name, then its details by id
            nwQuery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "WorkflowHeader", "WorkflowName", workflowDefName, BdmType.TENANTCOREADMIN, fieldTypes);
            // If no header matches, workflowDetails stays an empty list, and the graph is built
            // from no details.
            if (nwQuery.hasNext()) {
                final Document workflowDef = nwQuery.getNextDocument();
                final String id = workflowDef.getString("nwId");
                workflowDetails = WorkflowUtilities.fetchWorkflowDetails(nwCtx, id);
            }
        }

        return new WorkflowGraph(workflowDetails);
    }

    /**
     * Sequence rules come first and edge rules second. execute keeps this order within each of its
     * two output lists.
     */
    public static List<WorkflowRule> generateRules(final WorkflowGraph graph) {
        final List<WorkflowRule> rules = new ArrayList<>();

        rules.addAll(generateRequiredSequenceRules(graph));
        rules.addAll(generateRequiredEdgeRules(graph));

        return rules;
    }

    private static List<WorkflowRule> generateRequiredSequenceRules(final WorkflowGraph graph) {
        final List<WorkflowRule> rules = new ArrayList<>();
        final List<String> startStates = graph.getAllStartStates();
        final List<String> endStates = graph.getAllEndStates();
        // Collects paths under the keys that determineAllPathsBetweenStates returns, and each key
        // becomes the second argument of RequiredSequenceRule.
        final Map<String, List<List<String>>> allPaths = new HashMap<>();

        for (final String startState : startStates) {
            for (final String endState : endStates) {
                final Map<String, List<List<String>>> newPaths =
                    graph.determineAllPathsBetweenStates(startState, endState);

                // Paths under the same key from different start/end pairs are appended to the list
                // stored first. For example, if (S1,E1) gives key "x" with 2 paths and (S2,E1)
                // gives "x" with 1 path, "x" ends up with 3 paths and produces 3 rules.
                for (final Map.Entry<String, List<List<String>>> entry : newPaths.entrySet()) {
                    if (allPaths.get(entry.getKey()) == null) {
                        allPaths.put(entry.getKey(), entry.getValue());
                    } else {
                        final List<List<String>> existingPaths = allPaths.get(entry.getKey());
                        existingPaths.addAll(entry.getValue());
                        allPaths.put(entry.getKey(), existingPaths);
                    }
                }
            }
        }

        // allPaths is a HashMap, so the order of rules across different keys is unspecified.
        // Within one key, paths keep the order in which they were appended.
        for (final Map.Entry<String, List<List<String>>> entry : allPaths.entrySet()) {
            for (final List<String> path : entry.getValue()) {
                rules.add(new RequiredSequenceRule(path, entry.getKey()));
            }
        }

        final List<WorkflowGraphEdge> allEdges = graph.getAllEdges();
        for (final WorkflowGraphEdge edge : allEdges) {
            // Each edge whose workflow type is "*" becomes its own two-step sequence, from-state
            // plus type to to-state plus type, keyed "*". This is independent of the start-to-end
            // paths above.
            if (StringUtils.equals(edge.getWorkflowType(), "*")) {
                final List<String> sequence = new ArrayList<>();
                sequence.add(edge.getFromStatePlusFromType());
                sequence.add(edge.getToStatePlusToStateType());
                rules.add(new RequiredSequenceRule(sequence, "*"));
            }
        }

        return rules;
    }

    private static List<WorkflowRule> generateRequiredEdgeRules(final WorkflowGraph graph) {
        final List<WorkflowRule> rules = new ArrayList<>();
        final List<WorkflowGraphEdge> allEdges = graph.getAllEdges();

        // An edge yields one rule for each non-empty item: the conditional logic block, the
        // post-run logic block, the orchestration config and each subtable row. For example, an
        // edge with a conditional block and two subtable rows gives three rules. Each rule holds
        // the target state and type plus one extra field.
        for (final WorkflowGraphEdge edge : allEdges) {
            if (somethingOnEdge(edge)) {
                final Map<String, String> toStateFields = new HashMap<>();
                toStateFields.put("WorkflowToState", edge.getToState());
                toStateFields.put("WorkflowToStateType", edge.getToStateType());

                if (!StringUtils.isEmpty(edge.getConditionalLogicBlock())) {
                    // Each rule gets its own copy of toStateFields, so adding the extra field
                    // never changes a map that another rule holds.
                    final Map<String, String> requiredFields = new HashMap<>(toStateFields);
                    requiredFields.put("LogicBlockLookup", edge.getConditionalLogicBlock());
                    rules.add(new RequiredEdgeRule(requiredFields));
                }

                if (!StringUtils.isEmpty(edge.getPostRunLogicBlock())) {
                    final Map<String, String> requiredFields = new HashMap<>(toStateFields);
                    requiredFields.put("WorkflowLogicBlock", edge.getPostRunLogicBlock());
                    rules.add(new RequiredEdgeRule(requiredFields));
                }

                if (!StringUtils.isEmpty(edge.getOrchConfig())) {
                    final Map<String, String> requiredFields = new HashMap<>(toStateFields);
                    requiredFields.put("WorkflowOrchestrationConfig", edge.getOrchConfig());
                    rules.add(new RequiredEdgeRule(requiredFields));
                }

                final List<Document> postRunLBsSubtable = edge.getPostRunLogicBlocksSubtable();
                if (!postRunLBsSubtable.isEmpty()) {
                    for (final Document postRunLBRow : postRunLBsSubtable) {
                        final Map<String, String> requiredFields = new HashMap<>(toStateFields);
                        // Subtable rows use the same WorkflowLogicBlock key as the single post-run
                        // logic block, so in the output the two kinds look the same.
                        requiredFields.put("WorkflowLogicBlock", postRunLBRow.getString("WorkflowLogicBlock"));
                        rules.add(new RequiredEdgeRule(requiredFields));
                    }
                }
            }
        }

        return rules;
    }

    /**
     * Applies the same four tests as the branches above, so an edge passes this gate exactly when
     * at least one rule will be produced for it. The subtable getter must not return null, because
     * isEmpty is called on it here.
     */
    private static boolean somethingOnEdge(final WorkflowGraphEdge edge) {
        return StringUtils.isNotEmpty(edge.getConditionalLogicBlock())
            || StringUtils.isNotEmpty(edge.getPostRunLogicBlock())
            || StringUtils.isNotEmpty(edge.getOrchConfig())
            || !edge.getPostRunLogicBlocksSubtable().isEmpty();
    }
}
