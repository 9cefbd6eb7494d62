package net.sysaza.metadata.framework;

import java.util.Iterator;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The metadata objects found by a fetch, in the order of the fetch.
 *
 * @param <T> the type of the objects.
 */
public final class ResultSet<T extends MetadataObject> implements Iterator<T> {

    private final Iterator<T> objects;

    /**
     * The iterator is taken once, so a result set can be walked only once.
     */
    ResultSet(@NonNull List<T> objects) {
        this.objects = objects.iterator();
    }

    @Override
    public boolean hasNext() {
        return objects.hasNext();
    }

    @Override
    public T next() {
        // Past the end, this throws NoSuchElementException.
        return objects.next();
    }
}
