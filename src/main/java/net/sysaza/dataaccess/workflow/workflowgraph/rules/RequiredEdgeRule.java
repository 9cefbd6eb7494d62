/*
 * Requires at least one edge in the workflow graph to carry a given set of field values. Each
 * entry maps a field name to a literal value or to "*", where "*" means any non-empty value. The
 * WorkflowLogicBlock key is also satisfied by the edge's post-run logic block rows, or by wildcard
 * post-run rows in the workflow header that match every entry. The rule round-trips through toJson
 * and fromJson, and its equality and hash depend on the field map alone.
 */
package net.sysaza.dataaccess.workflow.workflowgraph.rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.workflow.WorkflowValidationException;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraph;
import net.sysaza.dataaccess.workflow.workflowgraph.WorkflowGraphEdge;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class RequiredEdgeRule implements WorkflowRule {
    
    /**
     * Field name to expected value, where "*" means any non-empty value.
     */
    private Map<String, String> requiredFields;

    public RequiredEdgeRule(Map<String, String> requiredFields){
        this.requiredFields = requiredFields;
    }

    public void validate(WorkflowGraph graph, Document workflowDefHeader, NwContext nwCtx) throws NwException {
        List<WorkflowGraphEdge> allEdges = graph.getAllEdges();
        for (WorkflowGraphEdge edge : allEdges) {
            if(edgeMatchesRequiredFields(edge, workflowDefHeader)){
                // Passes as soon as one edge matches every entry. With no edges it always throws;
                // with an empty map the first edge matches.
                return;
            }
        }
        // The message lists the whole required map, not the single entry that failed.
        throw new WorkflowValidationException(WorkflowValidationException.ErrorCode.REQUIRED_EDGE_MISSING, this.requiredFields.toString());
    }

    private boolean edgeMatchesRequiredFields(WorkflowGraphEdge edge, Document workflowDefHeader){
        for(Map.Entry<String, String> entry : this.requiredFields.entrySet()){
            String key = entry.getKey();
            String expectedValue = entry.getValue();
            // A fresh list per key collects every value this edge offers for that field.
            List<String> realValues = new ArrayList<String>();
            String value = WorkflowGraphEdge.getField(edge, key);
            if(StringUtils.isNotEmpty(value)){
                realValues.add(value);
            }
            // For logic blocks, the edge's own value and its post-run rows all count as
            // candidates.
            if(StringUtils.equals(key, "WorkflowLogicBlock")){
                // If we have a wildcard post run logic block, that may match the expected value...
                if(wildcardPostRunLBsHasAMatch(workflowDefHeader)){
                    // The continue skips the comparison below, treating this key as met for every
                    // edge.
                    continue;
                }

                // If not, add all the post run logic block values from the sub-table to the list of values
                List<Document> postRunLBs = edge.getPostRunLogicBlocksSubtable();
                for(Document postRunLBRow : postRunLBs){
                    realValues.add(postRunLBRow.getString("WorkflowLogicBlock"));
                }
            }
            // For "*", any non-empty value on the edge satisfies the entry.
            if(StringUtils.equals(expectedValue, "*")){
                if(realValues.isEmpty()){
                    return false;
                }
            } else {
                // For a literal, any one candidate must equal it; e.g. expected "LB1" matches when
                // a post-run row holds "LB1" even if the edge's own value differs.
                if(!realValues.contains(expectedValue)){
                    return false;
                }
            }
        }
        return true;
    }

    private boolean wildcardPostRunLBsHasAMatch(Document workflowDefHeader){
        // A header without the wildcard list yields an empty list, so no wildcard match.
        List<Document> wildcardedPostRunLogicBlocks = DataUtils.getDocList(workflowDefHeader, "WorkflowWildcardedPostRunLogicBlocks", new ArrayList<>());
        for(Document postRunLBRow : wildcardedPostRunLogicBlocks){
            if(wildcardPostRunLBRowMatches(postRunLBRow)){
                return true;
            }
        }
        return false;
    }

    private boolean wildcardPostRunLBRowMatches(Document postRunLBRow){
        for(Map.Entry<String, String> entry : this.requiredFields.entrySet()){
            String key = entry.getKey();
            String expectedValue = entry.getValue();
            // This is a literal comparison with a default of "". An expected "*" is met only by a
            // row holding "*", and a row missing the key matches only an empty expected value.
            if(!StringUtils.equals(postRunLBRow.getString(key, ""), expectedValue)){
                return false;
            }
        }
        return true;
    }

    public Document toJson(){
        Document doc = new Document();
        doc.put("RuleType", "RequiredEdge");
        // The map is stored as-is; fromJson reads it back from "Fields".
        doc.put("Fields", this.requiredFields);
        return doc;
    }

    public static RequiredEdgeRule fromJson(Document doc){
        Map<String, String> fields = getMapFromDoc(DataUtils.getDocument(doc, "Fields", new Document()));
        return new RequiredEdgeRule(fields);
    }

    private static Map<String, String> getMapFromDoc(Document fieldsDoc){
        Map<String, String> fieldsMap = new HashMap<>();
        for(Map.Entry<String, Object> entry : fieldsDoc.entrySet()){
            String key = entry.getKey();
            Object value = entry.getValue();
            // Values that are not strings are dropped; e.g. Fields {Action: "X", N: 5} yields the
            // map {Action=X}.
            if(value instanceof String){
                fieldsMap.put(key, (String) value);
            }
        }
        return fieldsMap;
    }

    @Override
    public int hashCode(){
        // Hash and equality both use only the map, so they stay consistent.
        return this.requiredFields.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(o == this){
            return true;
        }
        if( o == null || o.getClass() != this.getClass()){
            return false;
        }

        RequiredEdgeRule rule = (RequiredEdgeRule) o;
        return this.requiredFields.equals(rule.requiredFields);
    }
}
