/*
 * Requires the graph to hold a path between each consecutive pair of listed states, optionally
 * limited to one workflow type. A sequence [A, B, C] checks A to B, then B to C, and throws on the
 * first pair with no path. A sequence of zero or one states always passes. The rule serialises to
 * a document and back, and its equality and hash depend on the type and the ordered states.
 */
package net.sysaza.dataaccess.workflow.workflowgraph.rules;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.workflow.WorkflowValidationException;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraph;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class RequiredSequenceRule implements WorkflowRule {

    /**
     * Ordered states; the order matters both to validation and to equality.
     */
    private List<String> stateSequence;
    /**
     * Empty or "*" means edges of every workflow type count.
     */
    private String workflowType;

    public RequiredSequenceRule(List<String> stateSequence, String workflowType){
        this.stateSequence = stateSequence;
        this.workflowType = workflowType;
    }

    public void validate(WorkflowGraph graph, Document workflowDefHeader, NwContext nwCtx) throws NwException {
        // It stops at size - 1 because each step reads the element at i + 1.
        for(int i = 0; i < this.stateSequence.size() - 1; i++){
            String startState = this.stateSequence.get(i);
            String destState = this.stateSequence.get(i+1);
            boolean path;
            if(StringUtils.isEmpty(workflowType) || StringUtils.equals(this.workflowType, "*")){
                // A new empty list is passed on every call, so no list is shared between pair
                // checks.
                path = graph.pathExists(startState, destState, "*", new ArrayList<String>());
            } else {
                path = graph.pathExists(startState, destState, this.workflowType, new ArrayList<String>());
            }
            if(!path){
                if(StringUtils.isEmpty(workflowType) || StringUtils.equals(this.workflowType, "*")){
                    // The error quotes the whole sequence, not just the failing pair.
                    throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.REQUIRED_SEQUENCE_MISSING_ALL_TYPES, this.stateSequence.toString());
                } else {
                    throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.REQUIRED_SEQUENCE_MISSING_WORKFLOW_TYPE, this.workflowType, this.stateSequence.toString());
                }
            }
        }
    }

    /**
     * fromJson reads the same "States" and "WorkflowType" keys.
     */
    public Document toJson(){
        Document doc = new Document();
        doc.put("RuleType", "RequiredSequence");
        doc.put("States", this.stateSequence);
        doc.put("WorkflowType", this.workflowType);
        return doc;
    }

    public static RequiredSequenceRule fromJson(Document doc){
        List<String> states = DataUtils.getStringList(doc, "States", new ArrayList<String>());
        // A missing type becomes "", which validate treats like "*".
        String workflowType = DataUtils.getDocString(doc, "WorkflowType", "");
        return new RequiredSequenceRule(states, workflowType);
    }

    @Override
    public int hashCode(){
        // Example: type "" and states [A, B] give 31*(31*0+65)+66 = 2081. State order changes the
        // result, which matches equals comparing position by position.
        int result = this.workflowType.hashCode();
        for(String state : this.stateSequence){
            result = 31*result + state.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if(o == this){
            return true;
        }
        if( o == null || o.getClass() != this.getClass()){
            return false;
        }

        RequiredSequenceRule rule = (RequiredSequenceRule) o;
        if(!StringUtils.equals(rule.workflowType, this.workflowType)){
            return false;
        }
        
        if(rule.stateSequence.size() != this.stateSequence.size()){
            return false;
        }
        // This comparison is null-safe per element and requires the same order.
        for(int i = 0; i < rule.stateSequence.size(); i++){
            if(!StringUtils.equals(rule.stateSequence.get(i), this.stateSequence.get(i))){
                return false;
            }
        }
        return true;
    }
}
