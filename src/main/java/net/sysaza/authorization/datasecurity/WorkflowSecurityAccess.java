/*
 * Collects the workflow row rules that apply to a user and combines them with OR. A record passes
 * if any single rule matches it, and the query filter is the $or of each rule's $and filter. A
 * rule with no criteria switches the object into full access. After that, hasAccess skips loading
 * the record and later rules are ignored. Non-wildcard source rules are also kept separately for
 * callers through getFilteredWorkflowRowRules.
 */
package net.sysaza.authorization.datasecurity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.authorization.PermissionsWorkflowRowRules;
import net.sysaza.dataaccess.BdmProcessor;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class WorkflowSecurityAccess {
    public boolean isFullAccess() {
        return fullAccess;
    }

    private final List<WorkflowAccessRule> workflowAccessRuleList = new ArrayList<>();
    private final List<PermissionsWorkflowRowRules> filteredWorkflowRowRules = new ArrayList<>();
    private boolean fullAccess = false;

    /**
     * Rules must be added before any checks run, because full access and the rule list are fixed
     * by the order of additions.
     */
    public void addToWorkflowAccessRuleList(PermissionsWorkflowRowRules workflowRowRule){
        if (fullAccess) {
            return;
        }
        // A rule without any workflow criteria grants full access
        if (StringUtils.isEmpty(workflowRowRule.getWorkflowName()) && StringUtils.isEmpty(workflowRowRule.getWorkflowType()) && StringUtils.isEmpty(workflowRowRule.getWorkflowState())
            && StringUtils.isEmpty(workflowRowRule.getWorkflowStateType())) {
            // Once full access is set, the list is cleared and then receives only the empty rule
            // added just below. Its filter has no criteria.
            fullAccess = true;
            workflowAccessRuleList.clear();
        }
        workflowAccessRuleList.add(new WorkflowAccessRule(
            workflowRowRule.getWorkflowName(), workflowRowRule.getWorkflowType(), workflowRowRule.getWorkflowState(), workflowRowRule.getWorkflowStateType()).intern());
        // Kept independently of the full-access flag, and not cleared when full access is set.
        if (!workflowRowRule.isWildCardWorkflowRule()) {
            filteredWorkflowRowRules.add(workflowRowRule);
        }
    }

    public boolean hasAnyAccess() {
        if (fullAccess) {
            return true;
        }
        return !workflowAccessRuleList.isEmpty();
    }

    /**
     * The supplier is only invoked when full access is not set. The first matching rule ends the
     * loop.
     */
    public boolean hasAccess(final Supplier<Document> liveRecordSupplier, final String nwId) throws NwSysAuthorizationException {
        if (fullAccess) {
            return true;
        }
        final Document record = SecurityUtilities.validateRecord(liveRecordSupplier, nwId);
        for (final WorkflowAccessRule workflowAccessRule : workflowAccessRuleList) {
            if (workflowAccessRule.hasAccess(record)) {
                return true;
            }
        }
        return false;
    }

    public Document buildFilter(final BdmProcessor bdm, final String table) {
        List<Document> result = new ArrayList<>();
        for(WorkflowAccessRule workflowAccessRule : workflowAccessRuleList) {
            final Document filter = workflowAccessRule.buildFilter(bdm, table);
            if (filter!=null) {
                result.add(filter);
            }
        }
        // Null per-rule filters are dropped before the remaining ones are joined with $or.
        return SecurityUtilities.createFilter(result, "$or");
    }

    public List<PermissionsWorkflowRowRules> getFilteredWorkflowRowRules() {
        return filteredWorkflowRowRules;
    }
}
