package net.sysaza.utilities.function;

import net.sysaza.utilities.exceptions.NwException;

/**
 * A {@link java.util.function.Consumer} whose action may throw {@link NwException}.
 */
@FunctionalInterface
public interface NwConsumer<T> {
    /**
     * Lets a lambda throw the checked NwException, which Consumer cannot.
     */
    void accept(T value) throws NwException;
}
