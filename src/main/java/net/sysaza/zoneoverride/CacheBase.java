/*
 * Base for a named, versioned cache that loads missing values through the subclass's load method
 * and is capped by the subclass's getLimit. buildOrGetExisting means that building a second
 * instance with the same name and version reuses the cache already registered.
 */
package net.sysaza.zoneoverride;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.StreamSupport;

import net.sysaza.managedStructures.NextworldCache;
import net.sysaza.managedStructures.NextworldCacheBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

abstract class CacheBase<K, V> {

    private final NextworldCache<K, V> cache;

    /**
     * getLimit is called here, from the superclass constructor, so it must not depend on any
     * instance fields of the subclass.
     */
    protected CacheBase(String name, Long version) {
        cache = new NextworldCacheBuilder<K, V>(NextworldCacheBuilder.CacheType.AUTO, name, version, false)
                .setCacheLimit(getLimit())
                .setCacheLoader(this::load)
                .buildOrGetExisting();
    }

    public V get(K key) {
        return cache.get(key);
    }

    /**
     * Walks every key currently held instead of calling get, so checking for a key never triggers
     * load. The cost grows with the number of cached entries.
     */
    boolean containsKey(@NonNull K key) {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(cache.getKeys(), Spliterator.ORDERED), false)
                .anyMatch(key::equals);
    }

    protected abstract V load(K key) throws NwException;

    protected final void remove(K key) {
        cache.remove(key);
    }

    protected final void clear() {
        cache.clear();
    }

    protected abstract Long getLimit();
}
