/*
 * Gives read-only views of lists, sets and maps that may be null, so callers can iterate without
 * null checks; writes through a view throw, while later changes to the wrapped collection still
 * show through it.
 */
package net.sysaza.utilities;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Read-only views of collections that may be null: null gives an empty collection.
 */
public final class NwCollectionUtils {

    private NwCollectionUtils() {
    }

    public static <T> @NonNull List<T> safeUnmodifiableList(@Nullable List<T> list) {
        // A null list yields the shared immutable empty list, so callers cannot tell a null list
        // from an empty one.
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    public static <T> @NonNull Set<T> safeUnmodifiableSet(@Nullable Set<T> set) {
        return set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
    }

    public static <K, V> @NonNull Map<K, V> safeUnmodifiableMap(@Nullable Map<K, V> map) {
        return map == null ? Collections.emptyMap() : Collections.unmodifiableMap(map);
    }
}
