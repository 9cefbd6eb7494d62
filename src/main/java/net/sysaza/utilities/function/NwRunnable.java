package net.sysaza.utilities.function;

import net.sysaza.utilities.exceptions.NwException;

/**
 * A {@link Runnable} that may throw {@link NwException}.
 */
@FunctionalInterface
public interface NwRunnable {
    /**
     * Lets a lambda throw the checked NwException, which Runnable cannot.
     */
    void run() throws NwException;
}
