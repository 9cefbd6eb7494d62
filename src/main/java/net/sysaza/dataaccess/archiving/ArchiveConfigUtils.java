/*
 * Builds the query filter for an archive config record as a BSON document using the `$and`, `$lt`
 * and `$gt` operators. It also holds the update document and field type map for setting the
 * ArchiveInfo marker field. getFilterFromRecord puts the workflow state conditions and every
 * criteria entry into one `$and` list. buildFilterDocument turns one entry into an equality or
 * range condition.
 */
package net.sysaza.dataaccess.archiving;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.archiving.nwdataenabled.ArchiveConfigFilterCriteriaEntry;
import net.sysaza.dataaccess.archiving.nwdataenabled.ArchiveConfigRecord;
import net.sysaza.dataaccess.archiving.nwdataenabled.ComparisonOperator;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Utilities for use with {@link ArchiveConfigBuilder#build(net.sysaza.nwcontext.NwContext, net.sysaza.dataaccess.archiving.nwdataenabled.ArchiveConfigRecord, java.lang.String)}
 * 
 */
class ArchiveConfigUtils {
    
    /**
     * Update document that sets the ArchiveInfo field to "MarkedForArchiving".
     */
    protected static final Document MARK_FOR_UPDATE_UPDATE_DOC = new Document("ArchiveInfo", "MarkedForArchiving");
    /**
     * Declares ArchiveInfo as a TEXT field, for use with the marker update document above.
     */
    protected static final Map<String, NwDataFieldType> ARCHIVE_INFO_TYPE_MAP = Map.of("ArchiveInfo", NwDataFieldType.TEXT);
    /**
     * Filter keys that match the workflow instance's current state and state type on the record.
     */
    private static final String WORKFLOW_STATE_FIELD = "$ex_znwWorkflowInstance:WorkflowCurrentState";
    private static final String WORKFLOW_STATE_TYPE_FIELD = "$ex_znwWorkflowInstance:WorkflowCurrentStateType";
    private static final String AND = "$and";
    private static final String GT = "$gt";
    private static final String LT = "$lt";    

    private ArchiveConfigUtils() {
        // empty 
    }
    
    /**
     * Converts filter criteria from the detail to a Document object that the filter criteria can be based on 
     * creating the filter.
     * 
     * @param detail  details which contain the information for the Document to be created.
     * @return  the Document representation of the fields filter fields.
     * @throws NwException if error
     */
    protected static Document getFilterFromRecord(ArchiveConfigRecord detail) throws NwException {
        // A null record fails at once with NullPointerException, before any filter is built.
        Objects.requireNonNull(detail);
        List<Document> filterList = new ArrayList<>();
        // StringUtils.isEmpty treats null and "" alike, so an unset workflow state adds no
        // condition.
        if (!StringUtils.isEmpty(detail.getWorkflowState())) {
            filterList.add(new Document(WORKFLOW_STATE_FIELD, detail.getWorkflowState()));
        }
        if (!StringUtils.isEmpty(detail.getWorkflowStateType())) {
            filterList.add(new Document(WORKFLOW_STATE_TYPE_FIELD, detail.getWorkflowStateType()));
        }        
        // A null criteria list adds no conditions; it is not an error.
        if (detail.getFilterCriteria() != null) {
            for (ArchiveConfigFilterCriteriaEntry entry : detail.getFilterCriteria()) {
                filterList.add(buildFilterDocument(entry));
            }
        }
        // All conditions are ANDed. With no state, no state type and no criteria, the result is
        // {$and: []} with an empty list. Example: state "Closed" plus a LT entry on Amount with
        // value 100 gives {$and: [{key: "Closed"}, {Amount: {$lt: 100}}]}.
        return new Document(AND, filterList);
    }
    
    /**
     * EQ maps to {dataItem: value}. LT and GT wrap the value as {dataItem: {$lt|$gt: value}}. The
     * value is unwrapped from the entry's value holder by getValue().
     */
    private static Document buildFilterDocument(ArchiveConfigFilterCriteriaEntry entry) throws NwException {
        if (entry.getComparitor() == ComparisonOperator.EQ) {
            return new Document(entry.getDataItem(), entry.getValue().getValue());
        } else if (entry.getComparitor() == ComparisonOperator.LT) {
            return new Document(entry.getDataItem(), new Document(LT, entry.getValue().getValue()));
        } else if (entry.getComparitor() == ComparisonOperator.GT) {
            return new Document(entry.getDataItem(), new Document(GT, entry.getValue().getValue()));
        }
        // Any operator other than EQ, LT or GT throws UNSUPPORTED_COMPARISON_OP, and the message
        // names the operator.
        throw new NwSysArchiveException(NwSysArchiveException.ErrorCode.UNSUPPORTED_COMPARISON_OP,
                entry.getComparitor().toString());
    }

}
