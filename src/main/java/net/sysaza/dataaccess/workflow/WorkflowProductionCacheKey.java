/*
 * Identifies one cached production workflow name by tenant, core schema cache key, lifecycle and
 * table. Two keys are equal only when all four strings match, and hashCode combines the same four
 * fields, so equal keys always hash alike.
 */
package net.sysaza.dataaccess.workflow;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.managedStructures.NextworldCacheKey;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Cache key for the workflow production cache.
 */
public class WorkflowProductionCacheKey implements Serializable, NextworldCacheKey {
  
  private final String tenant;
  private final String coreSchemaCacheKey;
  private final String lifecycle;
  private final String table;
  
  /**
   * Creates a new cache key for workflowProductionCache
   * @param tenant tenant
   * @param coreSchemaCacheKey coreSchemaCacheKey
   * @param lifecycle lifecycle
   * @param table table
   */
  public WorkflowProductionCacheKey(@NonNull String tenant, @NonNull String coreSchemaCacheKey, 
      @NonNull String lifecycle, @NonNull String table) {
    super();
    this.tenant = tenant;
    this.coreSchemaCacheKey = coreSchemaCacheKey;
    this.lifecycle = lifecycle;
    this.table = table;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    // The getClass comparison means an instance of a subclass never equals a key of this exact
    // class, even with identical fields.
    if (other == null || getClass() != other.getClass()) {
      return false;
    }

    WorkflowProductionCacheKey w = (WorkflowProductionCacheKey) other;

    // StringUtils.equals treats two nulls as equal and never throws, and Objects.hash accepts
    // nulls too. The @NonNull constructor annotations are therefore not needed for these methods
    // to run.
    if (!StringUtils.equals(tenant, w.tenant)) {
      return false;
    }

    if (!StringUtils.equals(coreSchemaCacheKey, w.coreSchemaCacheKey)) {
      return false;
    }

    if (!StringUtils.equals(lifecycle, w.lifecycle)) {
      return false;
    }

    return StringUtils.equals(table, w.table);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tenant, coreSchemaCacheKey, lifecycle, table);
  }
}
