/*
 * Holds a set of impacted Cube names and hands it out as a read-only view, which still reflects
 * later changes made to the set passed in.
 */
package net.sysaza.cubes.cache;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public class CubeImpactCacheValue implements Serializable {

    private Set<String> impactedCubeNames;

    public CubeImpactCacheValue(Set<String> impactedCubeNames) {
        this.impactedCubeNames = impactedCubeNames;
    }

    public Set<String> getImpactedCubeNames() { return Collections.unmodifiableSet(this.impactedCubeNames); }
}
