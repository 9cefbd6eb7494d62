package net.sysaza.dataaccess.workflow;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.managedStructures.NextworldCacheKey;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The key used to store and retrieve the {@link WorkflowSecured} objects in the cache.
 * 
 *
 */
public class WorkflowSecuredCacheKey implements Serializable, NextworldCacheKey {

    /**
     * The tenant.
     */
    private final String tenant;
    /**
     * The core schema cache key.
     */
    private final String coreSchemaCacheKey;
    /**
     * The business lifecycle.
     */
    private final String lifecycle;
    /**
     * The table.
     */
    private final String table;
    /**
     * The name of the workflow.
     */
    private final String workflowName;

    /**
     * The only constructor of {@link WorkflowSecuredCacheKey} that takes the all the fields and initializes them.
     * 
     * @param tenant The tenant.
     * @param coreSchemaCacheKey The core schema cache key.
     * @param lifecycle The business lifecycle.
     * @param table The table.
     * @param workflowName The name of the workflow.
     */
    public WorkflowSecuredCacheKey(@NonNull String tenant, @NonNull String coreSchemaCacheKey, @NonNull String lifecycle, @NonNull String table, @NonNull String workflowName) {
        // All five parts identify an entry, so the same workflow on a different tenant, schema
        // key, lifecycle or table is cached separately.
        this.tenant = tenant;
        this.coreSchemaCacheKey = coreSchemaCacheKey;
        this.lifecycle = lifecycle;
        this.table = table;
        this.workflowName = workflowName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Requires the exact same class rather than instanceof, so a subclass key never equals a
        // base key, which keeps equals symmetric.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        WorkflowSecuredCacheKey key = (WorkflowSecuredCacheKey)other;

        // Fields are compared with StringUtils.equals, which treats two nulls as equal, so the
        // comparison stays null-tolerant even though the constructor declares every field
        // non-null.
        if (!StringUtils.equals(this.tenant, key.tenant)) {
            return false;
        }
        if (!StringUtils.equals(this.coreSchemaCacheKey, key.coreSchemaCacheKey)) {
            return false;
        }
        if (!StringUtils.equals(this.lifecycle, key.lifecycle)) {
            return false;
        }
        if (!StringUtils.equals(this.table, key.table)) {
            return false;
        }
        if (!StringUtils.equals(this.workflowName, key.workflowName)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, keeping equal keys in the same cache
        // bucket; any field added to equals must also be added here.
        return Objects.hash(this.tenant, this.coreSchemaCacheKey, this.lifecycle, this.table, this.workflowName);
    }

}
