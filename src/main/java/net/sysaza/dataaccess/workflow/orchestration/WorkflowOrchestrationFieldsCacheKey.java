/*
 * Immutable cache key combining tenant, core schema cache key, lifecycle, table and workflow name.
 * All five fields take part in both equals and hashCode.
 */
package net.sysaza.dataaccess.workflow.orchestration;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.managedStructures.NextworldCacheKey;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class WorkflowOrchestrationFieldsCacheKey implements Serializable, NextworldCacheKey
{
    private final String tenant;
    private final String coreSchemaCacheKey;
    private final String lifecycle;
    private final String table;
    private final String workflowName;

    public WorkflowOrchestrationFieldsCacheKey(@NonNull String tenant, @NonNull String coreSchemaCacheKey, @NonNull String lifecycle,
            @NonNull String table, String workflowName)
    {
        this.tenant = tenant;
        this.coreSchemaCacheKey = coreSchemaCacheKey;
        this.lifecycle = lifecycle;
        this.table = table;
        this.workflowName = workflowName;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) { return true; }
        // Exact class comparison keeps the check symmetric, so a subclass instance never equals a
        // key of this class.
        if (other == null || getClass() != other.getClass()) { return false; }

        WorkflowOrchestrationFieldsCacheKey key = (WorkflowOrchestrationFieldsCacheKey) other;

        // StringUtils.equals returns true for two nulls and does not throw on a null field.
        // Objects.hash likewise accepts nulls, so equal keys still hash alike.
        if (!StringUtils.equals(tenant, key.tenant)) { return false; }
        if (!StringUtils.equals(coreSchemaCacheKey, key.coreSchemaCacheKey)) { return false; }
        if (!StringUtils.equals(lifecycle, key.lifecycle)) { return false; }
        if (!StringUtils.equals(table, key.table)) { return false; }
        if (!StringUtils.equals(workflowName, key.workflowName)) { return false; }

        return true;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(tenant, coreSchemaCacheKey, lifecycle, table, workflowName);
    }
}
