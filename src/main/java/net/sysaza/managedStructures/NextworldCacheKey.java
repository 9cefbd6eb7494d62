package net.sysaza.managedStructures;

import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A key of a NextworldCache. Keys compare by value (equals and hashCode); a key may carry, outside
 * its identity, the context that the cache's loader loads the entry with.
 */
public interface NextworldCacheKey {

    /**
     * @return the context to load the key's entry with, or null if the key carries none.
     */
    default @Nullable NwContext getContext() {
        // Keys that carry a context override this. The context must stay out of equals and
        // hashCode, or equal keys would miss each other's entries.
        return null;
    }
}
