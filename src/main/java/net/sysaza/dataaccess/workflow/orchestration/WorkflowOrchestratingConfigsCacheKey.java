/*
 * Immutable cache key that identifies a set of workflow orchestration configs by tenant, core
 * schema cache key and orchestrating table; equals and hashCode both use all three fields, so keys
 * built from equal strings reach the same cache entry.
 */
package net.sysaza.dataaccess.workflow.orchestration;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.managedStructures.NextworldCacheKey;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class WorkflowOrchestratingConfigsCacheKey implements Serializable, NextworldCacheKey
{
    private final String tenant;
    private final String coreSchemaCacheKey;
    private final String orchestratingTable;

    public WorkflowOrchestratingConfigsCacheKey(@NonNull String tenant, @NonNull String coreSchemaCacheKey, @NonNull String orchestratingTable)
    {
        this.tenant = tenant;
        this.coreSchemaCacheKey = coreSchemaCacheKey;
        this.orchestratingTable = orchestratingTable;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) { return true; }
        // Comparing exact classes rather than using instanceof means an instance of a subclass
        // never equals an instance of this class.
        if (other == null || getClass() != other.getClass()) { return false; }

        WorkflowOrchestratingConfigsCacheKey key = (WorkflowOrchestratingConfigsCacheKey) other;

        // StringUtils.equals treats two nulls as equal and does not throw, and @NonNull is not
        // enforced at runtime, so null fields still compare consistently with Objects.hash below.
        if (!StringUtils.equals(tenant, key.tenant)) { return false; }
        if (!StringUtils.equals(coreSchemaCacheKey, key.coreSchemaCacheKey)) { return false; }
        if (!StringUtils.equals(orchestratingTable, key.orchestratingTable)) { return false; }

        return true;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(tenant, coreSchemaCacheKey, orchestratingTable);
    }
}
