package net.sysaza.utilities.function;

import net.sysaza.utilities.exceptions.NwException;

/**
 * A {@link java.util.function.Function} that may throw {@link NwException}.
 */
@FunctionalInterface
public interface NwFunction<T, R> {
    /**
     * Lets a lambda throw the checked NwException, which Function cannot.
     */
    R apply(T value) throws NwException;
}
