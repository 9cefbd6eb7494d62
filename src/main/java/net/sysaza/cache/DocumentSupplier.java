package net.sysaza.cache;

import net.sysaza.context.NwBasicContext;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Gives a cache the record of a key before the cache reads its table.
 */
@FunctionalInterface
public interface DocumentSupplier {

    /**
     * @return the record, or null to have the cache read it from its table
     */
    @Nullable Document getDocument(NwBasicContext ctx, ObjectCacheKey key);
}
