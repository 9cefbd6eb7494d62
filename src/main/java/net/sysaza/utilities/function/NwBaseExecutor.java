package net.sysaza.utilities.function;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An executor whose execution yields a closeable result set R of items T. Each method here runs
 * the execution itself and closes the result set when done.
 */
public interface NwBaseExecutor<R extends NwCloseableIterator<T>, T> {

    /**
     * Runs the execution and hands the open result set to the consumer; the result set is closed
     * afterwards, also when the consumer throws.
     */
    void execute(@NonNull NwConsumer<R> consumer) throws NwException;

    /**
     * @return the first item of the result, or empty when there is none
     */
    default @NonNull Optional<T> findFirst() throws NwException {
        // A lambda cannot assign a local variable, so the first item is kept in a reference.
        final AtomicReference<T> first = new AtomicReference<>();
        executeForFirst(first::set);
        // A first item that is null cannot be told apart from an empty result; both give empty.
        return Optional.ofNullable(first.get());
    }

    /**
     * Hands the first item of the result, if any, to the consumer.
     */
    default void executeForFirst(@NonNull NwConsumer<T> consumer) throws NwException {
        // Only the first item is read; the rest stay unread and the result set is still closed by
        // execute.
        execute(result -> {
            if (result.hasNext()) {
                consumer.accept(result.next());
            }
        });
    }

    /**
     * Hands each item of the result to the consumer, in order.
     */
    default void executeForEach(@NonNull NwConsumer<T> consumer) throws NwException {
        // An exception from the consumer stops the loop and propagates after the result set is
        // closed.
        execute(result -> {
            while (result.hasNext()) {
                consumer.accept(result.next());
            }
        });
    }
}
