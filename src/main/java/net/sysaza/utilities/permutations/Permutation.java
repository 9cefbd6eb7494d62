package net.sysaza.utilities.permutations;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One combination of values: a value for each of a set of variables.
 */
public final class Permutation<K, V> {

    private final Map<K, V> values;

    private Permutation(Map<K, V> values) {
        // Read-only view, so callers of getVariablesAsMap cannot change a combination's equality
        // or hash while it sits in a set.
        this.values = Collections.unmodifiableMap(values);
    }

    /**
     * @return every combination of the variables' possible values (the product of their counts)
     */
    public static <K, V> @NonNull Set<Permutation<K, V>> generatePermutations(
            @NonNull Collection<PermutationVariable<K, V>> variables) {
        // Starts from one empty combination for the first variable to extend. No variables gives
        // one empty permutation, and a variable with no values gives none. For example, a{1,2} and
        // b{x,y,z} give 2 × 3 = 6.
        List<Map<K, V>> combinations = List.of(new LinkedHashMap<>());
        for (PermutationVariable<K, V> variable : variables) {
            final List<Map<K, V>> extended = new ArrayList<>();
            for (Map<K, V> combination : combinations) {
                for (V value : variable.getPossibleValues()) {
                    // A new map per value, so combinations never share state.
                    final Map<K, V> next = new LinkedHashMap<>(combination);
                    next.put(variable.getKey(), value);
                    extended.add(next);
                }
            }
            combinations = extended;
        }
        // The result is a set, so equal combinations collapse into one. Its order is unspecified;
        // PermutationComparator gives a fixed one.
        return combinations.stream().map(Permutation::new).collect(Collectors.toSet());
    }

    /**
     * @return the variable's name and value in this combination, or null when it has no such variable
     */
    public Map.@Nullable Entry<K, V> getVariable(K key) {
        // containsKey tells a variable whose value is null apart from one that is absent.
        return values.containsKey(key) ? new AbstractMap.SimpleImmutableEntry<>(key, values.get(key)) : null;
    }

    public @NonNull Map<K, V> getVariablesAsMap() {
        return values;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Permutation && values.equals(((Permutation<?, ?>) other).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
