package net.sysaza.utilities.permutations;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Orders permutations by their values, variable by variable in the order of the variable names,
 * so that work on them is always done in the same order.
 *
 * @throws ClassCastException (from compare) when the values of a variable are not comparable
 */
public final class PermutationComparator implements Comparator<Permutation<String, Object>> {

    /**
     * A variable missing from one permutation reads as null and sorts before any value, as does a
     * null value.
     */
    private static final Comparator<Object> VALUES =
            Comparator.nullsFirst((a, b) -> castComparable(a).compareTo(b));

    @SuppressWarnings("unchecked")
    private static Comparable<Object> castComparable(Object value) {
        return (Comparable<Object>) value;
    }

    @Override
    public int compare(Permutation<String, Object> first, Permutation<String, Object> second) {
        final Map<String, Object> a = first.getVariablesAsMap();
        final Map<String, Object> b = second.getVariablesAsMap();
        // The union of both permutations' names, sorted. For example, {a=1,b=2} against {a=1,b=3}:
        // a ties, so b decides and gives a negative result.
        final TreeSet<String> names = new TreeSet<>(a.keySet());
        names.addAll(b.keySet());
        for (String name : names) {
            final int order = VALUES.compare(a.get(name), b.get(name));
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }
}
