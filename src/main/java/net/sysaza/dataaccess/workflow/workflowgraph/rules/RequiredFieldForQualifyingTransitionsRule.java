/*
 * For each edge whose fields match every qualifying entry, every required entry must match too.
 * Otherwise the first mismatch throws, naming the qualifying map and the field. In both maps a
 * value list containing "*" means the field must be non-empty; otherwise the edge's value must
 * appear in the list. Edges that don't qualify are not checked. An empty qualifying map makes
 * every edge qualify.
 */
package net.sysaza.dataaccess.workflow.workflowgraph.rules;

import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.workflow.WorkflowValidationException;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraph;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraphEdge;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class RequiredFieldForQualifyingTransitionsRule implements WorkflowRule{

    private Map<String, List<String>> qualifyingFields;
    private Map<String, List<String>> requiredFields;

    public RequiredFieldForQualifyingTransitionsRule(Map<String, List<String>> qualifyingFields, Map<String, List<String>> requiredFields){
        this.qualifyingFields = qualifyingFields;
        this.requiredFields = requiredFields;
    }

    
    public void validate(WorkflowGraph graph, Document workflowDefHeader, NwContext nwCtx) throws NwException {
        List<WorkflowGraphEdge> allEdges = graph.getAllEdges();

        for(WorkflowGraphEdge edge : allEdges){
            if(this.edgeMatchesQualifications(edge)){
                this.validateRequiredFields(edge);
            }
        }
    }

    private boolean edgeMatchesQualifications(WorkflowGraphEdge edge){
        for(Map.Entry<String, List<String>> entry : this.qualifyingFields.entrySet()){
            String key = entry.getKey();
            List<String> expectedValues = entry.getValue();
            String realValue = WorkflowGraphEdge.getField(edge, key);
            // A "*" anywhere in the list overrides the other listed values.
            if(expectedValues.contains("*")){
                if(StringUtils.isEmpty(realValue)){
                    return false;
                }
            } else {
                // Example: qualifying {Action: [A, B]} admits edges whose Action is A or B and
                // skips all others.
                if(!expectedValues.contains(realValue)){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Entries are checked in map order, so which error is reported for an edge failing several
     * entries depends on that order.
     */
    private void validateRequiredFields(WorkflowGraphEdge edge) throws NwException{
        for(Map.Entry<String, List<String>> entry : this.requiredFields.entrySet()){
            String key = entry.getKey();
            List<String> expectedValues = entry.getValue();
            String realValue = WorkflowGraphEdge.getField(edge, key);
            if(expectedValues.contains("*")){
                if(StringUtils.isEmpty(realValue)){
                    // The field is empty where any value was required.
                    throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.MISSING_REQUIRED_FIELD, this.qualifyingFields.toString(), key);
                }
            } else {
                if(!expectedValues.contains(realValue)){
                    // The error carries the allowed values to show what was expected.
                    throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.REQUIRED_FIELD_DOESNT_MATCH, this.qualifyingFields.toString(), key, expectedValues.toString());
                }
            }
        }
    }


    /**
     * This rule serialises to an empty document, so its maps are not kept in it.
     */
    public Document toJson() {
        return new Document();
    }
    
}
