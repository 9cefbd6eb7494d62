/*
 * Lets NwFunction and NwConsumer callbacks, which may throw the checked NwException, run inside a
 * java.util.stream.Stream. Intermediate operations wrap each callback with tunnel, which rethrows
 * an NwException as the unchecked Tunnel. Terminal operations run under terminal, which catches
 * the Tunnel and throws its cause again. Because intermediate callbacks run lazily, only when a
 * terminal operation pulls elements, every Tunnel surfaces inside terminal.
 */
package net.sysaza.utilities.stream;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Stream;

import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwConsumer;
import net.sysaza.utilities.function.NwFunction;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A sequential stream whose functions may throw {@link NwException}; the first one thrown stops the
 * stream and is thrown again by the terminal operation.
 */
public final class NwStream<T> {

    /**
     * Carries an NwException through the functional interfaces of java.util.stream.
     */
    private static final class Tunnel extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private Tunnel(NwException cause) {
            super(cause);
        }
    }

    @FunctionalInterface
    private interface Call<R> {
        /**
         * Needed because Supplier and the stream's own functional interfaces cannot throw a
         * checked exception.
         */
        R call() throws NwException;
    }

    private final Stream<T> stream;

    private NwStream(Stream<T> stream) {
        this.stream = stream;
    }

    /**
     * @return a stream of the collection's elements, empty for null
     */
    public static <T> @NonNull NwStream<T> of(@Nullable Collection<T> collection) {
        // A null collection gives an empty stream, so terminal operations still run and return
        // empty results.
        return new NwStream<>(collection == null ? Stream.empty() : collection.stream());
    }

    private static <R> R tunnel(Call<R> call) {
        try {
            return call.call();
        } catch (NwException ex) {
            throw new Tunnel(ex);
        }
    }

    private static <R> R terminal(Supplier<R> operation) throws NwException {
        try {
            return operation.get();
        } catch (Tunnel tunnel) {
            // The cast cannot fail: the only Tunnel constructor takes an NwException.
            throw (NwException) tunnel.getCause();
        }
    }

    public @NonNull NwStream<T> filter(@NonNull NwFunction<? super T, Boolean> predicate) {
        return new NwStream<>(stream.filter(value -> tunnel(() -> predicate.apply(value))));
    }

    public <R> @NonNull NwStream<R> map(@NonNull NwFunction<? super T, ? extends R> mapper) {
        return new NwStream<>(stream.map(value -> tunnel(() -> mapper.apply(value))));
    }

    public <R> @NonNull NwStream<R> flatMap(@NonNull NwFunction<? super T, ? extends Stream<? extends R>> mapper) {
        return new NwStream<>(stream.flatMap(value -> tunnel(() -> mapper.apply(value))));
    }

    public void forEach(@NonNull NwConsumer<? super T> action) throws NwException {
        terminal(() -> {
            // forEachOrdered keeps the collection's order. The action's null return only satisfies
            // Call's return type.
            stream.forEachOrdered(value -> tunnel(() -> {
                action.accept(value);
                return null;
            }));
            return null;
        });
    }

    public boolean anyMatch(@NonNull NwFunction<? super T, Boolean> predicate) throws NwException {
        // anyMatch stops at the first true, so later elements are never passed to the predicate or
        // to the earlier map and filter callbacks.
        return terminal(() -> stream.anyMatch(value -> tunnel(() -> predicate.apply(value))));
    }

    public <R, A> R collect(@NonNull Collector<? super T, A, R> collector) throws NwException {
        // The collector itself cannot throw NwException. Here terminal rethrows the exceptions of
        // the filter, map and flatMap callbacks, which run during collect.
        return terminal(() -> stream.collect(collector));
    }

    public @NonNull List<T> toList() throws NwException {
        return terminal(stream::toList);
    }
}
