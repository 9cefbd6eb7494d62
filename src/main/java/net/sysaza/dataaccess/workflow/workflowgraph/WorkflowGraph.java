package net.sysaza.dataaccess.workflow.workflowgraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.workflow.WorkflowValidationException;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class defines the workflow graph object. Each graph contains the following three components: <br>
 * (1) graph: represents the edges between workflow states <br>
 * (2) states: all states in the graph <br>
 * (3) workflowTypes: all the workflow types defined for this domain and entity (other than "*")
 */
public class WorkflowGraph
{
    /**
     * Adjacency matrix indexed by position in states: graph[from][to] holds every edge between
     * those two states, or null when there is none. Its side length is fixed at construction, so
     * state indices must stay below it.
     */
    private Set<WorkflowGraphEdge>[][] graph;
    /**
     * Each entry is "state.stateType", and its list position is its row and column in graph.
     * Entries are only appended, so indices never shift once assigned.
     */
    private List<String> states;
    /**
     * Holds only non-blank types; edges without a type are stored as "*" and never added here.
     */
    private Set<String> workflowTypes;

    public Set<WorkflowGraphEdge>[][] getGraph()
    {
        return graph;
    }

    public List<String> getStates()
    {
        return states;
    }

    Set<String> getWorkflowTypes()
    {
        return workflowTypes;
    }

    /**
     * A constructor that takes in the workflow details and converts them into the list of transitions.
     *
     * @param workflowDetails a list of workflow details defined for this domain and entity
     * @throws NwException if FromStateType, ToState or ToStateType attribute is missing, or there are too many
     *         states
     */
    public WorkflowGraph(List<Document> workflowDetails) throws NwException
    {
        // Allot a few more slots than the number of details
        int maxNumStates = workflowDetails.size() + 5;
        // Each detail adds at most one new "from" state and one new "to" state, so 2n states can
        // exceed n + 5. For example, 10 details with distinct states could need 20 slots but only
        // 15 exist, and addMainEdges then throws TOO_MANY_WORKFLOW_STATES.
        this.graph = new HashSet[maxNumStates][maxNumStates];
        this.states = new ArrayList<String>();
        this.workflowTypes = new HashSet<String>();
        List<Document> blankFromStateDetails = addMainEdges(workflowDetails, maxNumStates);
        // Wildcard edges must come after all main edges, because they fan out to every state known
        // at that point. A state first seen in a later main detail would otherwise be missed.
        addWildcardEdges(blankFromStateDetails);
    }

    /**
     * Determines states and edges with a non-blank WorkflowFromState defined in workflowDetails.
     * This method also keeps track of wildcard edges for late processing.
     *
     * @param workflowDetails a list of workflow details defined for this domain and entity
     * @param maxNumStates maximum state count limit determined by workflow definitions
     * @return a list of workflow definitions with blank WorkflowFromState i.e., wildcard edges
     * @throws NwException if FromStateType, ToState or ToStateType attribute is missing or is more than the limit
     */
    private List<Document> addMainEdges(List<Document> workflowDetails, int maxNumStates) throws NwException
    {
        List<Document> blankFromStateDetails = new ArrayList<Document>();
        for (Document detail : workflowDetails)
        {
            // A blank WorkflowFromState is allowed (it marks a wildcard), but the from-state type
            // is always required, since wildcards match states by it.
            if (StringUtils.isEmpty(detail.getString("WorkflowFromStateType", "")))
            {
                throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.MISSING_FROMSTATETYPE);
            }
            if (StringUtils.isEmpty(detail.getString("WorkflowToState")))
            {
                throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.MISSING_TOSTATE);
            }
            if (StringUtils.isEmpty(detail.getString("WorkflowToStateType")))
            {
                throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.MISSING_TOSTATETYPE);
            }
            String fromState = detail.getString("WorkflowFromState", "") + "."
                    + detail.getString("WorkflowFromStateType", "");
            String toState = detail.getString("WorkflowToState", "") + "."
                    + detail.getString("WorkflowToStateType", "");
            // The to-state is registered even for wildcard details, so addWildcardEdges can always
            // find a valid toIndex for its target.
            if (!this.states.contains(toState))
            {
                this.states.add(toState);
            }
            if (StringUtils.isEmpty(detail.getString("WorkflowFromState", "")))
            {
                // Keeping track of wildcard edges for later
                blankFromStateDetails.add(detail);
            }
            else
            {
                if (!this.states.contains(fromState))
                {
                    this.states.add(fromState);
                }
                int fromIndex = this.states.indexOf(fromState);
                int toIndex = this.states.indexOf(toState);
                // Only the indices of non-wildcard edges are checked here. Wildcard to-states are
                // added to states before this check and are never tested against the limit
                // themselves.
                if (fromIndex >= maxNumStates || toIndex >= maxNumStates)
                {
                    throw new WorkflowValidationException(
                            WorkflowValidationException.ErrorCode.TOO_MANY_WORKFLOW_STATES);
                }
                WorkflowGraphEdge edge = NwDataUtils.documentToObject(WorkflowGraphEdge.class, detail);
                String workflowType = edge.getWorkflowType();
                // A blank type is stored as "*" so later matching treats the edge as applying to
                // every workflow type.
                if (StringUtils.isEmpty(workflowType))
                {
                    edge.setWorkflowType("*");
                }
                else
                {
                    this.workflowTypes.add(workflowType);
                }
                addEdgeToGraph(edge, fromIndex, toIndex);
            }
        }
        return blankFromStateDetails;
    }

    /**
     * Process wildcard edges out of list of workflow definitions with blank WorkflowFromState. A wildcard edge
     * transitions to the state indicated in the workflow detail. The FromState is not required and can literally
     * be any state that ends with the FromStateType. The FromState of the edge is set to the beginning section of
     * a state that ends with the FromStateType.
     *
     * @param blankFromStateDetails a list of workflow definitions with blank WorkflowFromState i.e., wildcard edges
     * @throws NwException if converting a workflow detail to an edge fails
     */
    private void addWildcardEdges(List<Document> blankFromStateDetails) throws NwException
    {
        for (Document blankStateDetail : blankFromStateDetails)
        {
            String fromStateType = blankStateDetail.getString("WorkflowFromStateType", "");
            String toState = blankStateDetail.getString("WorkflowToState", "") + "."
                    + blankStateDetail.getString("WorkflowToStateType", "");
            int toIndex = this.states.indexOf(toState);
            // This loops over all states, including ones added only as to-states, so the wildcard
            // also applies to its own target if that target matches.
            for (int i = 0; i < this.states.size(); i++)
            {
                String state = this.states.get(i);
                // This matches the type after the '.' of the "state.type" string. With
                // fromStateType "INIT", "A.INIT" matches, but "A.REINIT" does not.
                if (StringUtils.endsWith(state, "." + fromStateType))
                {
                    WorkflowGraphEdge edge = NwDataUtils.documentToObject(WorkflowGraphEdge.class, blankStateDetail);
                    // The first '.' splits the name from its type, so a state name containing '.'
                    // is cut short at that point.
                    int index = state.indexOf('.');
                    String fromState = "";
                    if (index != -1)
                    {
                        fromState = state.substring(0, index);
                    }
                    edge.setFromState(fromState);
                    edge.setFromStateType(fromStateType);
                    String workflowType = edge.getWorkflowType();
                    if (StringUtils.isEmpty(workflowType))
                    {
                        edge.setWorkflowType("*");
                    }
                    else
                    {
                        this.workflowTypes.add(workflowType);
                    }
                    addEdgeToGraph(edge, i, toIndex);
                }
            }
        }
    }

    /**
     * Adds the given edge to the set of edges between the states with the given indices.
     *
     * @param edge the workflow edge that is to be added to the graph
     * @param fromIndex the index corresponding to edge's source state
     * @param toIndex the index corresponding to edge's destination state
     */
    private void addEdgeToGraph(WorkflowGraphEdge edge, int fromIndex, int toIndex)
    {
        // Cells start out null. A set is created only for the first edge, and later edges merge
        // into it, so duplicate edges collapse by WorkflowGraphEdge.equals.
        Set<WorkflowGraphEdge> curSet = this.graph[fromIndex][toIndex];
        if (null == curSet)
        {
            Set<WorkflowGraphEdge> set = new HashSet<WorkflowGraphEdge>();
            set.add(edge);
            this.graph[fromIndex][toIndex] = set;
        }
        else
        {
            curSet.add(edge);
            this.graph[fromIndex][toIndex] = curSet;
        }
    }

    /**
     * Given a state in the form of fromState and fromStateType, extracts transitions originating from it
     *
     * @param stateName name of the from state
     * @return list of WorkflowEdges originating from the given state
     */
    public  List<WorkflowGraphEdge> getEdgesFromState(String stateName)
    {
        List<WorkflowGraphEdge> edges = new ArrayList<WorkflowGraphEdge>();
        // An unknown state gives -1, and graph[-1] throws ArrayIndexOutOfBoundsException, so
        // callers must pass a known "state.type" name.
        int index = this.states.indexOf(stateName);
        Set<WorkflowGraphEdge>[] edgeSets = this.graph[index];
        for (Set<WorkflowGraphEdge> edgeSet : edgeSets)
        {
            if (edgeSet != null)
            {
                edges.addAll(edgeSet);
            }
        }
        return edges;
    }

    /**
     * Given a state in the form of toState and toStateType, extracts transitions that lead to it
     *
     * @param stateName name of the to state
     * @return list of WorkflowEdges to the given state
     */
    public List<WorkflowGraphEdge> getEdgesToState(String stateName)
    {
        List<WorkflowGraphEdge> edges = new ArrayList<WorkflowGraphEdge>();
        int index = this.states.indexOf(stateName);
        // This scans every allotted row, including unused ones; their cells stay null and are
        // skipped. An unknown stateName makes index -1 and throws.
        for (int i = 0; i < this.graph.length; i++)
        {
            Set<WorkflowGraphEdge> edgeSet = this.graph[i][index];
            if (edgeSet != null)
            {
                edges.addAll(edgeSet);
            }
        }
        return edges;
    }

    /**
     * Provides a list of all the edges in the graph
     *
     * @return List of all the edges in the graph
     */
    public List<WorkflowGraphEdge> getAllEdges()
    {
        List<WorkflowGraphEdge> edges = new ArrayList<WorkflowGraphEdge>();
        for (int i = 0; i < this.graph.length; i++)
        {
            for (int j = 0; j < this.graph.length; j++)
            {
                Set<WorkflowGraphEdge> edgeSet = this.graph[i][j];
                if (edgeSet != null)
                {
                    edges.addAll(edgeSet);
                }
            }
        }
        return edges;
    }

    /**
     * Provides a list of all the start states for a workflow
     *
     * @return List of all the start states
     */
    public List<String> getAllStartStates()
    {
        List<String> startStates = new ArrayList<String>();
        for (String state : this.states)
        {
            // A start state is any state whose combined name ends in "INIT".
            if (state.endsWith("INIT"))
            {
                startStates.add(state);
            }
        }
        return startStates;
    }

    /**
     * Provides a list of all the end states for a workflow
     *
     * @return List of all the end states
     */
    public List<String> getAllEndStates()
    {
        List<String> endStates = new ArrayList<String>();
        for (String state : this.states)
        {
            // An end state is any state with no outgoing edge, including states that only ever
            // appear as targets.
            List<WorkflowGraphEdge> edges = getEdgesFromState(state);
            if (edges == null || edges.isEmpty())
            {
                endStates.add(state);
            }
        }
        return endStates;
    }

    /**
     * Given a workflow graph, a start state and a destination state, determines whether there is a possible path
     * connecting the two and returns the result
     *
     * @param fromState start state
     * @param destState end state
     * @param recStack visited states
     * @return true if a valid path exists, false otherwise
     */
    public boolean pathExists(String fromState, String destState, List<String> recStack)
    {
        int fromIndex = this.states.indexOf(fromState);
        int destIndex = this.states.indexOf(destState);
        if (fromIndex == -1 || destIndex == -1) return false;
        // recStack is shared and changed in place. fromState stays on it after the call returns,
        // and only nextState is removed after a failed branch, so callers should pass a fresh
        // list.
        recStack.add(fromState);
        Set<WorkflowGraphEdge>[] edgesFromStart = this.graph[fromIndex];
        // A direct edge to the destination ends the search at once, before any recursion.
        if (edgesFromStart[destIndex] != null) return true;
        List<WorkflowGraphEdge> edges = getEdgesFromState(fromState);
        for (WorkflowGraphEdge edge : edges)
        {
            String nextState = edge.getToStatePlusToStateType();
            boolean alreadyOnStack = recStack.contains(nextState);
            if (!alreadyOnStack && pathExists(nextState, destState, recStack))
            {
                return true;
            }
            // Only a state this loop descended into is taken back off the visited list.
            if (!alreadyOnStack) recStack.remove(nextState);
        }
        return false;
    }

    /**
     * Determines the existence of a path between source and destination states in a given workflow graph for a
     * given workflow type.
     *
     * @param fromState source state
     * @param destState destination state
     * @param workflowType workflow type to be followed
     * @param recStack visited states
     * @return true if a path exists, false otherwise.
     */
    public boolean pathExists(String fromState, String destState, String workflowType, List<String> recStack)
    {
        int fromIndex = this.states.indexOf(fromState);
        int destIndex = this.states.indexOf(destState);
        if (fromIndex == -1 || destIndex == -1) return false;
        recStack.add(fromState);
        Set<WorkflowGraphEdge>[] edgesFromStart = this.graph[fromIndex];
        if (wayToDestForWorkflowType(edgesFromStart, destIndex, workflowType)) return true;
        List<WorkflowGraphEdge> edges = getEdgesFromState(fromState);
        for (WorkflowGraphEdge edge : edges)
        {
            String nextState = edge.getToStatePlusToStateType();
            // Edges whose type does not fit workflowType are not followed; see
            // edgeExistsForWorkflowType for which types fit.
            boolean descend = edgeExistsForWorkflowType(edge, workflowType) && !recStack.contains(nextState);
            if (descend && pathExists(nextState, destState, workflowType, recStack))
            {
                return true;
            }
            if (descend) recStack.remove(nextState);
        }
        return false;
    }

    /**
     * If there is an edge between source and destination states for the provided workflow type, determines the
     * existence of a way to reach destination state from source state.
     *
     * @param edgesFromStart edge sets from the source state, indexed by destination state
     * @param destIndex destination state index
     * @param workflowType workflow type to be followed
     * @return true if there is a path to destination state, false otherwise.
     */
    private static boolean wayToDestForWorkflowType(Set<WorkflowGraphEdge>[] edgesFromStart, int destIndex,
                                                    String workflowType)
    {
        if (edgesFromStart[destIndex] != null)
        {
            for (WorkflowGraphEdge edge : edgesFromStart[destIndex])
            {
                if (edgeExistsForWorkflowType(edge, workflowType)) return true;
            }
        }
        return false;
    }

    /**
     * Determines if the workflow type qualifies for the edge.
     *
     * @param edge a workflow graph edge
     * @param workflowType workflow type to be followed
     * @return true if the workflow type qualifies for the edge, false otherwise.
     */
    private static boolean edgeExistsForWorkflowType(WorkflowGraphEdge edge, String workflowType)
    {
        String edgeType = edge.getWorkflowType();
        // An edge typed blank/null or "*" fits every requested type.
        return (StringUtils.isEmpty(edgeType) || StringUtils.equalsAny(edgeType, workflowType, "*"));
    }

    /**
     * Determines all valid paths between the source and destination states of a given workflow graph.
     *
     * @param startState source state
     * @param endState destination state
     * @return a map containing list of paths for each workflow type
     */
    public Map<String, List<List<String>>> determineAllPathsBetweenStates(String startState, String endState)
    {
        Map<String, List<List<String>>> allPaths = new HashMap<String, List<List<String>>>();
        List<String> currentPath = new ArrayList<String>();
        // The search starts untyped ("*"). The first typed edge along a path fixes the map key
        // under which that path is stored.
        allPaths = findPaths(startState, endState, currentPath, allPaths, "*");
        return allPaths;
    }

    /**
     * Finds all possible paths between startState and endState recursively using DFS algorithm.
     *
     * @param curState source state
     * @param endState destination state
     * @param currentPath a list of states between startState and endState that are currently traversed on the stack
     * @param allPaths a map contains paths traversed for each workflow type
     * @param workflowType workflow type to be followed
     * @return a map containing paths traversed for each workflow type
     */
    private Map<String, List<List<String>>> findPaths(String curState, String endState, List<String> currentPath,
                                                      Map<String, List<List<String>>> allPaths, String workflowType)
    {
        currentPath.add(curState);
        if (StringUtils.equals(curState, endState))
        {
            // The path is copied because currentPath keeps changing as the search backtracks.
            List<String> aPath = List.copyOf(currentPath);
            List<List<String>> listOfPaths = allPaths.get(workflowType);
            if (null == listOfPaths)
            {
                List<List<String>> paths = new ArrayList<List<String>>();
                paths.add(aPath);
                allPaths.put(workflowType, paths);
            }
            else
            {
                listOfPaths.add(aPath);
                allPaths.put(workflowType, listOfPaths);
            }
        }
        else
        {
            List<WorkflowGraphEdge> edges = getEdgesFromState(curState);
            for (WorkflowGraphEdge edge : edges)
            {
                if (StringUtils.equals(workflowType, "*"))
                {
                    String nextState = edge.getToStatePlusToStateType();
                    // The type is saved and restored so that a typed edge fixes the type only for
                    // its own branch, not for sibling edges.
                    String previousWorkflowType = workflowType;
                    if (!StringUtils.equals(edge.getWorkflowType(), "*"))
                    {
                        workflowType = edge.getWorkflowType();
                    }
                    if (!currentPath.contains(nextState))
                    {
                        allPaths = findPaths(nextState, endState, currentPath, allPaths, workflowType);
                    }
                    workflowType = previousWorkflowType;
                }
                else
                {
                    // Once a type is fixed, only edges of that type or generic ones are followed.
                    // A path that reaches endState using only generic edges is stored under "*".
                    if (StringUtils.equalsAny(edge.getWorkflowType(), workflowType, null, "*"))
                    {
                        String nextState = edge.getToStatePlusToStateType();
                        if (!currentPath.contains(nextState))
                        {
                            allPaths = findPaths(nextState, endState, currentPath, allPaths, workflowType);
                        }
                    }
                }
            }
        }
        // This pops curState, backtracking so other branches can visit it again. The search is
        // exponential in the worst case because visits are tracked per path only.
        currentPath.remove(curState);
        return allPaths;
    }

    /**
     * Determines if the provided entity in the workflow state can reach an init state for the provided workflow
     * type within the given workflow graph.
     *
     * @param state state of the entity
     * @param workflowType workflow type to be followed
     * @param exploredEdges set of edges traversed so far
     * @return true if the provided state reaches an init state, false otherwise.
     */
    public boolean reachableState(String state, @Nullable String workflowType, Set<WorkflowGraphEdge> exploredEdges)
    {
        if (StringUtils.endsWith(state, "INIT"))
        {
            return true;
        }
        List<WorkflowGraphEdge> toEdges = getEdgesToState(state);
        for (WorkflowGraphEdge edge : toEdges)
        {
            if (exploredEdges.contains(edge)) continue;
            exploredEdges.add(edge);
            // A null workflowType accepts every edge. exploredEdges is updated in place, so an
            // edge already tried through another route is never retried.
            if (StringUtils.equals(workflowType, null)
                    || StringUtils.equalsAny(edge.getWorkflowType(), workflowType, "*", null))
            {
                // This walks backwards from the state toward any state whose name ends in "INIT".
                if (reachableState(edge.getFromStatePlusFromType(), workflowType, exploredEdges)) return true;
            }
        }
        return false;
    }

    /**
     * Searches a workflow graph and determines if records belonging to a null/* workflow type are allowed.
     * In case the graph contains such edges, this method returns true, false otherwise
     *
     * @return true if null/* workflow type edges exist, false otherwise.
     */
    public boolean recordsWithoutWorkflowTypeAllowed()
    {
        List<String> initStates = this.getAllStartStates();
        for (String state : initStates)
        {
            List<WorkflowGraphEdge> fromEdges = this.getEdgesFromState(state);
            for (WorkflowGraphEdge fromEdge : fromEdges)
            {
                // The check uses only edges that leave start states; generic edges deeper in the
                // graph do not count here.
                if (StringUtils.equalsAny(fromEdge.getWorkflowType(), "*", null)) return true;
            }
        }
        return false;
    }

    /**
     * Extracts all edges with generic workflow type from the workflow graph and returns them
     *
     * @return a list of all generic edges present in the workflow graph
     */
    public List<WorkflowGraphEdge> getAllGenericEdges()
    {
        List<WorkflowGraphEdge> allGenericEdges = new ArrayList<WorkflowGraphEdge>();
        List<WorkflowGraphEdge> allEdges = this.getAllEdges();
        for (WorkflowGraphEdge edge : allEdges)
        {
            if (StringUtils.equalsAny(edge.getWorkflowType(), "*", null))
            {
                allGenericEdges.add(edge);
            }
        }
        return allGenericEdges;
    }
}
