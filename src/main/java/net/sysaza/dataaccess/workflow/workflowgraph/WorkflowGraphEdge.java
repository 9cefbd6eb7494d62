/*
 * Holds one workflow transition as a typed object: WorkflowGraph fills it from a workflow detail
 * Document using the NwDataField keys below and stores it in a HashSet in its adjacency matrix.
 * The two "state.type" join methods supply the keys the graph uses to look up source and
 * destination states. equals and hashCode compare only the fields that OMMap lists as keys of
 * WorkflowDetail, each read through getField. As a result, two details that agree on those key
 * values collapse into one edge inside a graph cell.
 */
package net.sysaza.dataaccess.workflow.workflowgraph;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.utilities.OMMap;
import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * This class corresponds to an edge (or a state transition) in the workflow graph. It contains all the details
 * (or attributes) of a state transition as defined in the WorkflowDetail table of the given domain and entity.
 */
@NwDataEnabled
public class WorkflowGraphEdge
{
    /**
     * May be blank in the source detail. For a wildcard edge the graph sets this to the part of a
     * matched state before its first '.', so one detail can yield several edges that differ only
     * here.
     */
    @NwDataField(key = "WorkflowFromState")
    private String fromState;
    @NwDataField(key = "WorkflowFromStateType", required = true)
    private String fromStateType;
    @NwDataField(key = "WorkflowToState", required = true)
    private String toState;
    @NwDataField(key = "WorkflowToStateType", required = true)
    private String toStateType;
    /**
     * When this is blank, the graph replaces it with "*". The graph's matching code treats "*",
     * null or empty as a generic type that fits any workflow type.
     */
    @NwDataField(key = "WorkflowTypeNameLookup")
    private String workflowType;
    @NwDataField(key = "WorkflowTriggerType", required = true)
    private WorkflowTriggerType triggerType;
    @NwDataField(key = "WorkflowDuration")
    private String duration;
    @NwDataField(key = "WorkflowCondition")
    private String condition;
    @NwDataField(key = "WorkflowDecision")
    private String conditionalDecision;
    @NwDataField(key = "WorkflowDecisionOutput")
    private String decisionOutput;
    @NwDataField(key = "LogicBlockLookup")
    private String conditionalLogicBlock;
    @NwDataField(key = "WorkflowActionType")
    private String action;
    @NwDataField(key = "WorkflowActionDetails")
    private String actionDetails;
    @NwDataField(key = "WorkflowLogicBlock")
    private String postRunLogicBlock;
    @NwDataField(key = "WorkflowOrchestrationConfig")
    private String orchConfig;
    @NwDataField(key = "WorkflowSequence", mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Long sequence;
    @NwDataField(key = "WorkflowSuppressLogicBlockErrors")
    private boolean suppressLbErrors;
    @NwDataField(key = "WorkflowTransitionSecured")
    private boolean secured;
    @NwDataField(key = "DateToPost")
    private String effectiveDate;
    /**
     * Starts as an empty list, so the getter does not return null before any mapping assigns it.
     */
    @NwDataField(key = "WorkflowTransitionPostRunLogicBlocks")
    private List<Document> postRunLogicBlocksSubtable = new ArrayList<Document>();

    /**
     * Builds the same "state.type" form that WorkflowGraph keeps in its state list, which lets
     * reachableState walk backwards by name. For example, "Draft" and "INIT" give "Draft.INIT". A
     * null fromState gives "null." plus the type.
     */
    public String getFromStatePlusFromType()
    {
        return this.fromState + "." + this.fromStateType;
    }

    public String getFromState()
    {
        return fromState;
    }

    public String getFromStateType()
    {
        return fromStateType;
    }

    public String getToState()
    {
        return toState;
    }

    public String getToStateType()
    {
        return toStateType;
    }

    public void setFromState(String fromState)
    {
        this.fromState = fromState;
    }

    public void setFromStateType(String fromStateType)
    {
        this.fromStateType = fromStateType;
    }

    /**
     * Builds the forward traversal key that pathExists and findPaths look up in the state list.
     * For example, "Review" and "OPEN" give "Review.OPEN".
     */
    public String getToStatePlusToStateType()
    {
        return this.toState + "." + this.toStateType;
    }

    public void setToState(String toState)
    {
        this.toState = toState;
    }

    public String getWorkflowType()
    {
        return workflowType;
    }

    public void setWorkflowType(String workflowType)
    {
        this.workflowType = workflowType;
    }

    public WorkflowTriggerType getTriggerType()
    {
        return triggerType;
    }

    public String getDuration()
    {
        return duration;
    }

    public void setDuration(String duration)
    {
        this.duration = duration;
    }

    public String getCondition()
    {
        return condition;
    }

    public void setCondition(String condition)
    {
        this.condition = condition;
    }

    public String getConditionalDecision()
    {
        return conditionalDecision;
    }

    public String getDecisionOutput()
    {
        return decisionOutput;
    }

    public String getConditionalLogicBlock()
    {
        return conditionalLogicBlock;
    }

    public void setConditionalLogicBlock(String conditionalLogicBlock)
    {
        this.conditionalLogicBlock = conditionalLogicBlock;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    public String getActionDetails()
    {
        return actionDetails;
    }

    public String getPostRunLogicBlock()
    {
        return postRunLogicBlock;
    }

    public String getOrchConfig()
    {
        return orchConfig;
    }

    public Long getSequence()
    {
        return sequence;
    }

    public boolean shouldSuppressLbErrors()
    {
        return suppressLbErrors;
    }

    public boolean isSecured()
    {
        return secured;
    }

    public String getEffectiveDate()
    {
        return effectiveDate;
    }

    public List<Document> getPostRunLogicBlocksSubtable()
    {
        return postRunLogicBlocksSubtable;
    }

    /**
     * Provides the value of a given field defined in WorkflowDetail of this object
     *
     * @param edge the workflow graph edge that is to be inspected
     * @param key the key that is required for a given edge
     * @return the value of the field, or an empty string for an unknown key
     */
    public static String getField(WorkflowGraphEdge edge, String key)
    {
        String curField;
        // Only the keys listed here are resolved. Any other key, including WorkflowDecision,
        // WorkflowDecisionOutput and WorkflowSequence, falls to the default and yields "", so such
        // a key field can never tell two edges apart in equals or hashCode.
        switch(key)
        {
            case "WorkflowFromState":
                curField = edge.getFromState();
                break;
            case "WorkflowFromStateType":
                curField = edge.getFromStateType();
                break;
            case "WorkflowToState":
                curField = edge.getToState();
                break;
            case "WorkflowToStateType":
                curField = edge.getToStateType();
                break;
            case "WorkflowTypeNameLookup":
                curField = edge.getWorkflowType();
                break;
            case "WorkflowTriggerType":
                curField = edge.getTriggerType().toString();
                break;
            case "WorkflowDuration":
                curField = edge.getDuration();
                break;
            case "WorkflowCondition":
                curField = edge.getCondition();
                break;
            case "LogicBlockLookup":
                curField = edge.getConditionalLogicBlock();
                break;
            case "WorkflowActionType":
                curField = edge.getAction();
                break;
            case "WorkflowActionDetails":
                curField = edge.getActionDetails();
                break;
            case "WorkflowLogicBlock":
                curField = edge.getPostRunLogicBlock();
                break;
            case "WorkflowOrchestrationConfig":
                curField = edge.getOrchConfig();
                break;
            case "DateToPost":
                curField = edge.getEffectiveDate();
                break;
            default:
                curField = "";
                break;
        }

        return curField;
    }

    /**
     * Provides hashcode for this object
     *
     * @return hashcode generated for this object
     */
    @Override
    public int hashCode()
    {
        // The key list comes from OMMap at each call, and its order sets the hash. For example,
        // with keys whose values are "x" then "y": (31*0 + 120)*31 + 121 = 3841.
        List<String> keyFields = OMMap.getOMObject("WorkflowDetail").getKeys();
        int result = 0;
        for (String field : keyFields)
        {
            String value = getField(this, field);
            // A null value hashes like "" so the loop never dereferences null. This only merges
            // hash values; equals still tells null and "" apart.
            value = (null == value) ? "" : value;
            result = 31 * result + value.hashCode();
        }
        return result;
    }

    /**
     * Determines if a WorkflowEdge object is equal to this one, and returns the result.
     *
     * @return true if the object matches else returns false
     */
    @Override
    public boolean equals(final Object o)
    {
        if (o == this) return true;
        // Requires the exact same class, so an instance of a subclass never equals a plain edge.
        if (o == null || o.getClass() != getClass()) return false;

        // Compares the same key fields as hashCode through getField. StringUtils.equals counts two
        // nulls as equal, and the first differing key field returns false.
        List<String> keyFields = OMMap.getOMObject("WorkflowDetail").getKeys();
        WorkflowGraphEdge edge = (WorkflowGraphEdge) o;
        for (String field : keyFields)
        {
            if (!StringUtils.equals(getField(edge, field), getField(this, field)))
            {
                return false;
            }
        }

        return true;
    }
}
