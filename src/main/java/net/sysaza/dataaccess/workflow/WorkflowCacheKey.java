/*
 * Cache key for workflow data made of the tenant, core schema key, lifecycle, table and workflow
 * name. Keys match only when all five strings match, so entries for different lifecycles of the
 * same workflow are kept apart. A changed core schema key stops entries stored under the earlier
 * key from matching.
 */
package net.sysaza.dataaccess.workflow;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.managedStructures.NextworldCacheKey;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Composite key which uniquely identifies workflow data for a tenant, lifecycle, table and workflow name.
 */
public class WorkflowCacheKey implements Serializable, NextworldCacheKey {
    private final String tenant;
    private final String coreSchemaCacheKey;
    private final String lifecycle;
    private final String table;
    private final String workflowName;

    /**
     * @param coreSchemaCacheKey is data about a tenant which would invalidate the cache if it changed.
     */
    public WorkflowCacheKey(@NonNull String tenant, @NonNull String coreSchemaCacheKey, @NonNull String lifecycle,
                            @NonNull String table, @NonNull String workflowName) {
        this.tenant = tenant;
        this.coreSchemaCacheKey = coreSchemaCacheKey;
        this.lifecycle = lifecycle;
        this.table = table;
        this.workflowName = workflowName;
    }

    /**
     * Compares the five parts in turn with StringUtils.equals, which treats two nulls as equal,
     * and returns false at the first difference.
     */
    @Override public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        WorkflowCacheKey key = (WorkflowCacheKey) other;

        if (!StringUtils.equals(tenant, key.tenant)) {
            return false;
        }
        if (!StringUtils.equals(coreSchemaCacheKey, key.coreSchemaCacheKey)) {
            return false;
        }
        if (!StringUtils.equals(lifecycle, key.lifecycle)) {
            return false;
        }
        if (!StringUtils.equals(table, key.table)) {
            return false;
        }
        return StringUtils.equals(workflowName, key.workflowName);
    }

    /**
     * Hashes exactly the parts that equals compares, so equal keys always produce the same hash.
     */
    @Override public int hashCode() {
        return Objects.hash(tenant, coreSchemaCacheKey, lifecycle, table, workflowName);
    }
}
