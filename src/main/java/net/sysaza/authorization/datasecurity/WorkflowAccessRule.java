/*
 * Holds one workflow row rule of up to four criteria: workflow name, type, current state and state
 * type. It checks them directly against a record's embedded znwWorkflowInstance document and also
 * translates them into a query filter. An empty criterion acts as a wildcard in both paths, so the
 * live check and the generated filter agree. Instances are immutable, intern their strings,
 * compare by all four values and can be pooled through intern().
 */
package net.sysaza.authorization.datasecurity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.utilities.InternPool;
import net.sysaza.utilities.NwStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public final class WorkflowAccessRule {

    private static final InternPool<WorkflowAccessRule> INTERN_POOL = new InternPool<>();
    private static final String WORKFLOW_NAME = "WorkflowName";
    private static final String WORKFLOW_TYPE = "WorkflowType";
    private static final String WORKFLOW_CURRENT_STATE = "WorkflowCurrentState";
    private static final String WORKFLOW_CURRENT_STATE_TYPE = "WorkflowCurrentStateType";
    private final String workflowName;
    private final String workflowType;
    private final String workflowState;
    private final String workflowStateType;

    public WorkflowAccessRule(final String workflowName, final String workflowType, final String workflowState, final String workflowStateType) {
        // safeIntern lets equal strings from many rules share one instance; the name suggests null
        // input is tolerated.
        this.workflowName = NwStringUtils.safeIntern(workflowName);
        this.workflowType = NwStringUtils.safeIntern(workflowType);
        this.workflowState = NwStringUtils.safeIntern(workflowState);
        this.workflowStateType = NwStringUtils.safeIntern(workflowStateType);
    }

    public WorkflowAccessRule intern() {
        return INTERN_POOL.intern(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WorkflowAccessRule)) {
            return false;
        }
        final WorkflowAccessRule that = (WorkflowAccessRule) o;
        // All four fields take part, so two rules built from the same criteria collapse to one
        // pooled instance.
        return Objects.equals(workflowName, that.workflowName) && Objects.equals(workflowType, that.workflowType) && Objects.equals(workflowState, that.workflowState) &&
                Objects.equals(workflowStateType, that.workflowStateType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(workflowName, workflowType, workflowState, workflowStateType);
    }

    /**
     * Throws when the record carries no workflow instance. Otherwise every non-empty criterion
     * must equal the matching instance field. For example, a rule with type "Approval" and all
     * other fields empty accepts any record whose WorkflowType is "Approval", whatever its name or
     * state.
     */
    public boolean hasAccess(final Document record) throws NwSysAuthorizationException {
        Document wfInstance = record.getDocument("znwWorkflowInstance");
        if (wfInstance==null) {
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.ZNW_WF_NULL, "checkSchemaRuleOnInsert");
        }
        if (!StringUtils.isEmpty(workflowName)) {
            if (!StringUtils.equals(wfInstance.getString(WORKFLOW_NAME), workflowName)) {
                return false;
            }
        }
        if (!StringUtils.isEmpty(workflowType)) {
            if (!StringUtils.equals(wfInstance.getString(WORKFLOW_TYPE), workflowType)) {
                return false;
            }
        }
        if (!StringUtils.isEmpty(workflowState)) {
            if (!StringUtils.equals(wfInstance.getString(WORKFLOW_CURRENT_STATE), workflowState)) {
                return false;
            }
        }
        if (!StringUtils.isEmpty(workflowStateType)) {
            if (!StringUtils.equals(wfInstance.getString(WORKFLOW_CURRENT_STATE_TYPE), workflowStateType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one equality condition per non-empty criterion and joins them with $and. This mirrors
     * the AND logic of hasAccess.
     */
    public Document buildFilter(final BdmProcessor bdm, final String table) {
        final List<Document> workflowRuleList = new ArrayList<>();
        if (!StringUtils.isEmpty(workflowName)) {
            workflowRuleList.add(new Document(createWorkflowFilterField(bdm, table, WORKFLOW_NAME), workflowName));
        }
        if (!StringUtils.isEmpty(workflowType)) {
            workflowRuleList.add(new Document(createWorkflowFilterField(bdm, table, WORKFLOW_TYPE), workflowType));
        }
        if (!StringUtils.isEmpty(workflowState)) {
            workflowRuleList.add(new Document(createWorkflowFilterField(bdm, table, WORKFLOW_CURRENT_STATE), workflowState));
        }
        if (!StringUtils.isEmpty(workflowStateType)) {
            workflowRuleList.add(new Document(createWorkflowFilterField(bdm, table, WORKFLOW_CURRENT_STATE_TYPE), workflowStateType));
        }
        return SecurityUtilities.createFilter(workflowRuleList, "$and");
    }

    /**
     * Picks the field path for a workflow attribute. For a join view whose first join table is not
     * tableSchema, the path is qualified by that table. For example, tableSchema "Orders" and
     * WorkflowName give "$ex_Orders$znwWorkflowInstance:WorkflowName". Otherwise it is
     * "$ex_znwWorkflowInstance:WorkflowName".
     */
    private static String createWorkflowFilterField(final BdmProcessor tableBdm, final String tableSchema, final String filterField) {
        String usedFilterField = null;
        // Check if this is a Join table
        if (tableBdm.isJoin() && tableBdm.getJoinTables() != null && !tableBdm.getJoinTables().isEmpty() && !StringUtils.equals(tableBdm.getJoinTables().get(0), tableSchema)) {
            usedFilterField = "$ex_" + tableSchema + "$znwWorkflowInstance:" + filterField;
        }
        else {
            usedFilterField = "$ex_znwWorkflowInstance:" + filterField;
        }
        return usedFilterField;
    }

}
