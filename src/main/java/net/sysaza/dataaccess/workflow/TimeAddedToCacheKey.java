/*
 * Cache key built from the tenant, core schema key, table and workflow name. Two keys match only
 * when all four strings match, so a changed core schema key stops entries stored under the earlier
 * key from being found.
 */
package net.sysaza.dataaccess.workflow;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.managedStructures.NextworldCacheKey;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Composite key which uniquely identifies data about a table and its time added field.
 */
public class TimeAddedToCacheKey implements Serializable, NextworldCacheKey {
    private final String tenant;
    private final String coreSchemaCacheKey;
    private final String table;
    private final String workflowName;

    /**
     * @param coreSchemaCacheKey is data about a tenant which would invalidate the cache if it changed.
     */
    public TimeAddedToCacheKey(@NonNull String tenant, @NonNull String coreSchemaCacheKey,
                               @NonNull String table, @NonNull String workflowName) {
        this.tenant = tenant;
        this.coreSchemaCacheKey = coreSchemaCacheKey;
        this.table = table;
        this.workflowName = workflowName;
    }

    /**
     * Compares each part with StringUtils.equals, which treats two nulls as equal. The key
     * therefore still compares without error if null reaches it, since NonNull is not enforced at
     * runtime.
     */
    @Override public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        TimeAddedToCacheKey key = (TimeAddedToCacheKey) other;

        if (!StringUtils.equals(tenant, key.tenant)) {
            return false;
        }
        if (!StringUtils.equals(coreSchemaCacheKey, key.coreSchemaCacheKey)) {
            return false;
        }
        if (!StringUtils.equals(table, key.table)) {
            return false;
        }
        return StringUtils.equals(workflowName, key.workflowName);
    }

    /**
     * Hashes the same four parts that equals compares, so equal keys always produce the same hash.
     */
    @Override public int hashCode() {
        return Objects.hash(tenant, coreSchemaCacheKey, table, workflowName);
    }
}
