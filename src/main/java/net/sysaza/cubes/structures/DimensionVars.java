/*
 * Holds a set of permutation variables together with a map of empty specifiers. Both fields are
 * final, but the collections are stored exactly as passed in, not copied.
 */
package net.sysaza.cubes.structures;

import java.util.Map;
import java.util.Set;

import net.sysaza.utilities.permutations.PermutationVariable;

/**
 * Container structure
 */
public class DimensionVars {

    public final Set<PermutationVariable<String, Object>> vars;
    public final Map<String, Object> emptySpecifiers;

    public DimensionVars(Set<PermutationVariable<String, Object>> vars, Map<String, Object> emptySpecifiers) {
        this.vars = vars;
        this.emptySpecifiers = emptySpecifiers;
    }

}
