package net.sysaza.utilities;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Keeps one canonical instance of equal immutable values, so that the many equal copies read
 * from records share memory. Instances no longer used elsewhere are released.
 */
public final class InternPool<T> {

    /**
     * Weak references let canonical values nobody else holds be collected, and Guava's interner is
     * safe for concurrent use. Values must not change after interning.
     */
    private final Interner<T> interner = Interners.newWeakInterner();

    /**
     * @return the canonical instance equal to value (value itself the first time)
     */
    public @NonNull T intern(@NonNull T value) {
        return interner.intern(value);
    }
}
