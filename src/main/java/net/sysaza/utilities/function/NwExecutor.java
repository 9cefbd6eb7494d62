package net.sysaza.utilities.function;

import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An executor that needs no argument to produce its result set.
 */
public interface NwExecutor<R extends NwCloseableIterator<T>, T> extends NwBaseExecutor<R, T> {

    /**
     * @return the open result set; the caller must close it
     */
    R execute() throws NwException;

    @Override
    default void execute(@NonNull NwConsumer<R> consumer) throws NwException {
        // If the consumer and close both throw, the consumer's exception propagates with close's
        // suppressed on it.
        try (R result = execute()) {
            consumer.accept(result);
        }
    }
}
