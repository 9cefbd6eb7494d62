package net.sysaza.utilities.function;

import net.sysaza.utilities.exceptions.NwException;

/**
 * A {@link java.util.function.Supplier} that may throw {@link NwException}.
 */
@FunctionalInterface
public interface NwSupplier<T> {
    /**
     * Lets a lambda throw the checked NwException, which Supplier cannot.
     */
    T get() throws NwException;
}
