package net.sysaza.utilities;

import java.util.Collection;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Streams over values that may be null.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * @return a stream of the collection, empty for null
     */
    public static <T> @NonNull Stream<T> safeStream(@Nullable Collection<T> collection) {
        // Null gives an empty stream, so callers can chain without a check.
        return collection == null ? Stream.empty() : collection.stream();
    }

    /**
     * @return a stream of first followed by the elements of rest (none when rest is null)
     */
    public static <T> @NonNull Stream<T> of(@Nullable T first, @Nullable Collection<? extends T> rest) {
        // first is always included, even when null. of(null, [a]) gives null followed by a.
        return Stream.concat(Stream.of(first), rest == null ? Stream.empty() : rest.stream());
    }
}
