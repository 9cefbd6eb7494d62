package net.sysaza.utilities.function;

import java.util.Iterator;

import net.sysaza.utilities.exceptions.NwException;

/**
 * An iterator over an open resource (such as a query result); it must be closed after use.
 */
public interface NwCloseableIterator<T> extends Iterator<T>, AutoCloseable {
    /**
     * Narrows close to NwException, so try-with-resources on these iterators needs to handle only
     * NwException.
     */
    @Override
    void close() throws NwException;
}
