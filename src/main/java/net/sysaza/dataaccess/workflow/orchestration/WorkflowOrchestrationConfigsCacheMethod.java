/*
 * Connects workflow orchestration cache messages to WorkflowOrchestrationUtils. It registers only
 * for the WORKFLOW_ORCHESTRATION message type. For each message it clears one cache entry,
 * identified by the message's tenant, core schema cache key and key. clearAll empties the whole
 * configs cache.
 */
package net.sysaza.dataaccess.workflow.orchestration;

import java.util.Set;

import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;

public class WorkflowOrchestrationConfigsCacheMethod implements CacheMethod
{

    @Override
    public Set<CacheMessageType> getTypes()
    {
        return Set.of(CacheMessageType.WORKFLOW_ORCHESTRATION);
    }

    @Override
    public void execute(CacheMessage cacheMessage)
    {
        WorkflowOrchestrationUtils.clearWorkflowOrchestrationConfigsCacheEntry(cacheMessage.getTenant(), cacheMessage.getCoreSchemaCacheKey(),
                cacheMessage.getKey());
    }

    @Override
    public void clearAll(boolean clearSys)
    {
        // The clearSys flag is not consulted, so the entire orchestration configs cache is cleared
        // in either case.
        WorkflowOrchestrationUtils.clearWorkflowOrchestrationConfigsCache();
    }
}
