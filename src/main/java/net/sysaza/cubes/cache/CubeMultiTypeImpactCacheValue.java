/*
 * Holds a set of workflow-state groups, each an inner set of strings; the getter wraps only the
 * outer set as read-only, so the inner sets stay modifiable.
 */
package net.sysaza.cubes.cache;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public class CubeMultiTypeImpactCacheValue implements Serializable {

    private Set<Set<String>> workflowStates;

    public CubeMultiTypeImpactCacheValue(Set<Set<String>> workflowStates) {
        this.workflowStates = workflowStates;
    }

    public Set<Set<String>> getWorkflowStates() { return Collections.unmodifiableSet(this.workflowStates); }
}
