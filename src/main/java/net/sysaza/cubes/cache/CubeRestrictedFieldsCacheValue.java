/*
 * Holds restricted field names as a read-only view, created once in the constructor and returned
 * as is. The view still reflects later changes to the passed set. toString prints the names in the
 * set's iteration order, e.g. [a, b].
 */
package net.sysaza.cubes.cache;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CubeRestrictedFieldsCacheValue {

    private Set<String> restrictedFields;

    public CubeRestrictedFieldsCacheValue(@NonNull Set<String> restrictedFields) {
        this.restrictedFields = Collections.unmodifiableSet(restrictedFields);
    }

    public @NonNull Set<String> getRestrictedFields() { return this.restrictedFields; }

    @Override
    public String toString() {
        return Arrays.toString(this.restrictedFields.toArray());
    }
}
