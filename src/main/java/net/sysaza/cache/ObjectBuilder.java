package net.sysaza.cache;

import net.sysaza.context.NwBasicContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Builds a cached object from its record.
 */
@FunctionalInterface
public interface ObjectBuilder<T> {

    /**
     * @param tracker takes the tables, besides the cache's own, that the object depends on
     */
    T build(NwBasicContext ctx, Document document, DependencyTracker tracker) throws NwException;
}
