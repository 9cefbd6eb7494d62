/*
 * Holds one variable for Permutation.generatePermutations, which reads its key and possible values
 * to build every combination, together with a roll-up value kept alongside them. An instance does
 * not change after construction, and two instances are equal when their key, value set and roll-up
 * value all match.
 */
package net.sysaza.utilities.permutations;

import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A named variable with the values it may take in a permutation, one of which is its roll-up
 * (wildcard) value.
 */
public final class PermutationVariable<K, V> {

    private final K key;
    private final Set<V> possibleValues;
    private final V rollUpValue;

    public PermutationVariable(@NonNull K key, @NonNull Set<V> possibleValues, V rollUpValue) {
        this.key = key;
        // Set.copyOf keeps later changes to the caller's set out of this variable and throws
        // NullPointerException when the set holds a null element.
        this.possibleValues = Set.copyOf(possibleValues);
        this.rollUpValue = rollUpValue;
    }

    public @NonNull K getKey() {
        return key;
    }

    public @NonNull Set<V> getPossibleValues() {
        return possibleValues;
    }

    @Override
    public boolean equals(Object other) {
        // The roll-up value is compared with Objects.equals because it is not marked non-null.
        return other instanceof PermutationVariable && key.equals(((PermutationVariable<?, ?>) other).key)
                && possibleValues.equals(((PermutationVariable<?, ?>) other).possibleValues)
                && Objects.equals(rollUpValue, ((PermutationVariable<?, ?>) other).rollUpValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, possibleValues, rollUpValue);
    }
}
