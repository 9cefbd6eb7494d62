/*
 * Identifies one cached set of workflow type names by tenant, core schema cache key, lifecycle and
 * workflow name, so WorkflowTypeUtils keeps a separate result for each combination of the four.
 */
package net.sysaza.dataaccess.workflow.types;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.managedStructures.NextworldCacheKey;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class WorkflowTypeCacheKey implements Serializable, NextworldCacheKey {
	private final String tenant;
	private final String coreSchemaCacheKey;
	private final String lifecycle;
	private final String workflowName;

	public WorkflowTypeCacheKey(
			@NonNull String tenant,
			@NonNull String coreSchemaCacheKey,
			@NonNull String lifecycle,
			@NonNull String workflowName) {
		this.tenant = tenant;
		this.coreSchemaCacheKey = coreSchemaCacheKey;
		this.lifecycle = lifecycle;
		this.workflowName = workflowName;
	}

	/**
	 * Compares each field with StringUtils.equals, which tolerates nulls; the exact getClass check
	 * means an instance of a subclass never equals an instance of this class.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (other == null || getClass() != other.getClass()) {
			return false;
		} else {
			WorkflowTypeCacheKey key = (WorkflowTypeCacheKey) other;
			if (!StringUtils.equals(tenant, key.tenant)) {
				return false;
			}
			if (!StringUtils.equals(coreSchemaCacheKey, key.coreSchemaCacheKey)) {
				return false;
			}
			if (!StringUtils.equals(lifecycle, key.lifecycle)) {
				return false;
			}
			return StringUtils.equals(workflowName, key.workflowName);
		}
	}

	/**
	 * Hashes the same four fields that equals compares, so equal keys always produce equal hash
	 * codes and find the same cache entry.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(tenant, coreSchemaCacheKey, lifecycle, workflowName);
	}
}
