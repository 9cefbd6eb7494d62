/*
 * Renders a workflow definition as Mermaid flowchart text for the WORKFLOW_VISUALIZATION system
 * method. execute finds the WorkflowHeader by name, loads its details into a WorkflowGraph and
 * writes the generated text back into the input document. The text starts with "graph LR;",
 * followed by an optional "No Workflow Type" subgraph and then one subgraph per workflow type.
 * Node labels are lookup values decorated with colour, icon and the lookup's display format.
 */
package net.sysaza.dataaccess.workflow.workflowgraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class WorkflowGraphVisualization implements SystemLibraryMethod {
	@Override
	public Collection<MethodType> getTypes() {
		List<MethodType> result = new ArrayList<>(1);
		result.add(MethodType.WORKFLOW_VISUALIZATION);
		return result;
	}

	@Override
	public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
		// The input document itself is modified and returned, under the key
		// znwVizWorkflowVisualization.
		WorkflowGraph graph = makeGraph(nwCtx, inDoc);
		String stateLookup = inDoc.getString("WorkflowStateLookup", "");
		String stateTypeLookup = inDoc.getString("WorkflowStateTypeLookup", "");
		String mermaid = generateMermaidText(nwCtx, graph, stateLookup, stateTypeLookup);
		inDoc.put("znwVizWorkflowVisualization", mermaid);
		return inDoc;
	}

	/**
	 * When no header matches the name, the graph is built from an empty detail list rather than
	 * failing; with several matches only the first is used.
	 */
	private static WorkflowGraph makeGraph(NwContext nwCtx, Document doc) throws NwException {
		String workflowDefName = doc.getString("WorkflowName", "");
		List<Document> workflowDetails = new ArrayList<>();
		try (MetadataQuery nwQuery = new MetadataQuery()) {
			Map<String, NwDataFieldType> fieldTypeMap = new HashMap<>();
			fieldTypeMap.put("WorkflowName", NwDataFieldType.TEXT);
			fieldTypeMap.put("nwId", NwDataFieldType.ID);
			nwQuery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "WorkflowHeader", "WorkflowName", workflowDefName,
					BdmType.TENANTCOREADMIN, fieldTypeMap);
			if (nwQuery.hasNext()) {
				Document workflowDef = nwQuery.getNextDocument();
				String id = workflowDef.getString("nwId");
				workflowDetails = WorkflowUtilities.fetchDetailsIncludingNate(nwCtx, id);
			}
		}
		return new WorkflowGraph(workflowDetails);
	}

	/**
	 * Public, so a prebuilt graph can be rendered directly. With no workflow types the edge pass
	 * is skipped and the map stays empty. The untyped subgraph is appended before the typed ones.
	 */
	public static String generateMermaidText(NwContext nwCtx, WorkflowGraph graph, String stateLookup, String stateTypeLookup) throws NwException {
		Set<String> workflowTypes = graph.getWorkflowTypes();
		StringBuilder mermaid = new StringBuilder("graph LR;");

		Map<String, Set<String>> mermaidStringsByWorkflowType = new HashMap<>();
		if (!workflowTypes.isEmpty()) {
			mermaidStringsByWorkflowType = processEdges(nwCtx, graph, stateLookup, stateTypeLookup);
		}

		if (graph.recordsWithoutWorkflowTypeAllowed()) {
			mermaid.append(generateNoWFTypeSubgraph(nwCtx, graph, stateLookup, stateTypeLookup));
		}

		mermaid.append(generateSubgraphs(mermaidStringsByWorkflowType));

		return mermaid.toString();
	}

	/**
	 * Subgraph order follows HashMap iteration and line order follows HashSet iteration, so output
	 * order can vary between runs. Identical transition lines appear only once per type. The
	 * subgraph title is the type name with its spaces kept.
	 */
	private static StringBuilder generateSubgraphs(Map<String, Set<String>> mermaidStringsByWorkflowType) {
		StringBuilder mermaid = new StringBuilder();
		for (Map.Entry<String, Set<String>> entry : mermaidStringsByWorkflowType.entrySet()) {
			Set<String> strings = entry.getValue();
			mermaid.append("subgraph ").append(entry.getKey()).append(";");
			for (String string : strings) {
				mermaid.append(string);
			}
			mermaid.append("end;");
		}
		return mermaid;
	}

	/**
	 * Includes a generic edge only when its from-state is reachable for the wildcard type "*". An
	 * empty type suffix is passed, so these node IDs carry no type and cannot collide with typed
	 * nodes, which always get a type suffix.
	 */
	private static StringBuilder generateNoWFTypeSubgraph(NwContext nwCtx, WorkflowGraph graph, String stateLookup, String stateTypeLookup) throws NwException {
		StringBuilder mermaid = new StringBuilder("subgraph No Workflow Type;");
		List<WorkflowGraphEdge> genericEdges = graph.getAllGenericEdges();
		for (WorkflowGraphEdge edge : genericEdges) {
			String fromState = edge.getFromStatePlusFromType();
			if (graph.reachableState(fromState, "*", new HashSet<>())) {
				String fromStateNoSpace = fromState.replace(" ", "");
				String toStateNoSpace = edge.getToStatePlusToStateType().replace(" ", "");
				String fromStateDesc = getLookupString(nwCtx, stateLookup, edge.getFromState());
				String fromStateTypeDesc = getLookupString(nwCtx, stateTypeLookup, edge.getFromStateType());
				String toStateDesc = getLookupString(nwCtx, stateLookup, edge.getToState());
				String toStateTypeDesc = getLookupString(nwCtx, stateTypeLookup, edge.getToStateType());
				String transition = generateTransitionString(fromStateNoSpace, toStateNoSpace, "",  fromStateDesc + " " + fromStateTypeDesc, toStateDesc + " " + toStateTypeDesc);
				mermaid.append(transition);
			}
		}
		mermaid.append("end;");
		return mermaid;
	}

	/**
	 * Walks every state's outgoing edges. An edge with a specific type goes into that type's
	 * bucket. A "*" edge is copied into the bucket of each workflow type for which its state is
	 * reachable. Node IDs are the state with spaces removed plus the type with spaces removed, so
	 * the same state drawn in two types becomes two nodes; state "In Review" in type "Fast Track"
	 * becomes "InReviewFastTrack".
	 */
	private static Map<String, Set<String>> processEdges(NwContext nwCtx, WorkflowGraph graph, String stateLookup, String stateTypeLookup) throws NwException {
		List<String> states = graph.getStates();
		Set<String> workflowTypes = graph.getWorkflowTypes();
		Map<String, Set<String>> mermaidStringsByWorkflowType = new HashMap<>();
		for (String state : states) {
			List<WorkflowGraphEdge> edges = graph.getEdgesFromState(state);
			for (WorkflowGraphEdge edge : edges) {
				String fromStateDesc = getLookupString(nwCtx, stateLookup, edge.getFromState());
				String fromStateTypeDesc = getLookupString(nwCtx, stateTypeLookup, edge.getFromStateType());
				String toStateDesc = getLookupString(nwCtx, stateLookup, edge.getToState());
				String toStateTypeDesc = getLookupString(nwCtx, stateTypeLookup, edge.getToStateType());

				String edgeWorkflowType = edge.getWorkflowType();
				String edgeWorkflowTypeNoSpace = edgeWorkflowType.replace(" ", "");
				String fromState = state.replace(" ", "");
				String toState = edge.getToStatePlusToStateType().replace(" ", "");

				// The map key keeps the spaced type name for the subgraph title, while the ID
				// suffix uses the unspaced form.
				if (!StringUtils.equals(edgeWorkflowType, "*")) {
					String transition = generateTransitionString(fromState, toState, edgeWorkflowTypeNoSpace, fromStateDesc + " " + fromStateTypeDesc, toStateDesc + " " + toStateTypeDesc);
					addToMap(mermaidStringsByWorkflowType, edgeWorkflowType, transition);
				} else {
					for (String type : workflowTypes) {
						String typeNoSpace = type.replace(" ", "");
						if (graph.reachableState(state, type, new HashSet<>())) {
							String transition = generateTransitionString(fromState, toState, typeNoSpace, fromStateDesc + " " + fromStateTypeDesc, toStateDesc + " " + toStateTypeDesc);
							addToMap(mermaidStringsByWorkflowType, type, transition);
						}
					}
				}
			}
		}
		return mermaidStringsByWorkflowType;
	}

	/**
	 * Example: fromState "Draft", toState "Review", type "A" and labels "Draft x" and "Review y"
	 * give DraftA("Draft x") --> ReviewA("Review y");
	 */
	private static String generateTransitionString(String fromState, String toState, String workflowType, String fromStateLabel, String toStateLabel) {
		return fromState + workflowType + "(\"" + fromStateLabel + "\") --> " + toState + workflowType + "(\"" + toStateLabel + "\");";
	}

	/**
	 * The first string for a type creates its set; later strings are added to that same set.
	 */
	private static void addToMap(Map<String, Set<String>> mermaidStringsByWorkflowType, String workflowType, String mermaidString) {
		Set<String> curSet = mermaidStringsByWorkflowType.get(workflowType);
		if (curSet == null) {
			Set<String> set = new HashSet<>();
			set.add(mermaidString);
			mermaidStringsByWorkflowType.put(workflowType, set);
		} else {
			curSet.add(mermaidString);
			mermaidStringsByWorkflowType.put(workflowType, curSet);
		}
	}

	/**
	 * Returns the raw value when the lookup has no entry for it. Otherwise it opens a coloured
	 * span when LookupTextColor is set and adds an icon as "fa:fa-" plus the first word of
	 * LookupIcon. It then adds text chosen by the main lookup's LookupDisplay: the value,
	 * "description - value", "value - description", or the description for any other setting,
	 * including a missing main lookup.
	 */
	private static String getLookupString(NwContext nwCtx, String lookupName, String lookupValue) throws NwException {
		Document lookupValueDoc = LookupProcessor.getLookup(nwCtx, lookupName, lookupValue);
		if (lookupValueDoc == null) {
			return lookupValue;
		}

		StringBuilder lookupString = new StringBuilder();

		String textColor = lookupValueDoc.getString("LookupTextColor", "");
		if (!StringUtils.isEmpty(textColor)) {
			lookupString.append("<span style=color:");
			lookupString.append(textColor);
			lookupString.append("> ");
		}

		String icon = lookupValueDoc.getString("LookupIcon", "");

		if (!StringUtils.isEmpty(icon)) {
			int spacePostition = icon.indexOf(' ');
			// Only a space after the first character cuts the icon, so "check extra" becomes
			// "check", while a name with a leading space is kept whole.
			if (spacePostition > 0) {
				icon = icon.substring(0, spacePostition);
			}
			lookupString.append("fa:fa-");
			lookupString.append(icon);
			lookupString.append(" ");
		}

		Document lookupDoc = LookupProcessor.getMainLookup(nwCtx, lookupName);

		String display = "";
		if (lookupDoc != null) {
			display = lookupDoc.getString("LookupDisplay", "");
		}

		String lookupDescription = lookupValueDoc.getString("LookupDescription", "");

		if (StringUtils.equals(display, "Value")) {
			lookupString.append(lookupValue);
		} else if (StringUtils.equals(display, "Description - Value")) {
			lookupString.append(lookupDescription);
			lookupString.append(" - ");
			lookupString.append(lookupValue);
		} else if (StringUtils.equals(display, "Value - Description")) {
			lookupString.append(lookupValue);
			lookupString.append(" - ");
			lookupString.append(lookupDescription);
		} else {
			lookupString.append(lookupDescription);
		}

		// The closing tag is added only when the opening span was written, keeping the markup
		// balanced.
		if (!StringUtils.isEmpty(textColor)) {
			lookupString.append(" </span> ");
		}

		return lookupString.toString();
	}

}
