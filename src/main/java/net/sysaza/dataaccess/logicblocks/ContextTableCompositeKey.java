package net.sysaza.dataaccess.logicblocks;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Key of a context table index: the (field, value) pairs of one record for the fields of an
 * index. Equality and hash ignore the order of the pairs, so a key built from a record and one
 * built from fetch filters match whatever order their fields come in.
 */
public final class ContextTableCompositeKey {

    private final Set<Pair<String, Object>> fieldValues;

    public ContextTableCompositeKey(@NonNull List<Pair<String, Object>> fieldValues) {
        // Copied into a set: duplicate pairs collapse, and all keys from empty lists are equal.
        // Values match only by their own equals, so Integer 1 and Long 1 give different keys.
        this.fieldValues = new HashSet<>(fieldValues);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ContextTableCompositeKey key && fieldValues.equals(key.fieldValues);
    }

    @Override
    public int hashCode() {
        return fieldValues.hashCode();
    }

    @Override
    public String toString() {
        return fieldValues.toString();
    }
}
