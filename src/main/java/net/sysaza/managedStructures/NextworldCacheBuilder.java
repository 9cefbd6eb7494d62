package net.sysaza.managedStructures;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cache2k.Cache2kBuilder;
import org.cache2k.io.CacheLoader;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Builds a NextworldCache, or gets the one already built under the same name and version (whose
 * limit and loader are then those it was built with).
 */
public class NextworldCacheBuilder<K, V> {

    /**
     * Where a cache is kept. This server has no store shared between servers, so every cache is kept
     * locally, whatever type is asked for.
     */
    public enum CacheType {
        /** Shared between servers when possible, else local. */
        AUTO,
        /** In this server's memory. */
        LOCAL,
        /** Shared between servers. */
        DISTR
    }

    /**
     * Keyed by name and version joined as "name_version", shared by every builder in this JVM, so
     * two builders with the same name and version get one cache.
     */
    private static final Map<String, NextworldCache<?, ?>> CACHES = new ConcurrentHashMap<>();

    private final String name;
    private final long version;
    private final boolean permitNullValues;
    /**
     * Long.MAX_VALUE until setCacheLimit is called, so by default nothing is evicted for size.
     */
    private long cacheLimit = Long.MAX_VALUE;
    private CacheLoader<K, V> cacheLoader;

    /**
     * @param type where the cache should be kept.
     * @param name the cache's name.
     * @param version the version of the values' class (see NextworldCacheUtils.generateDeepVersionUId).
     * @param permitNullValues whether null values are kept; if not, a loader returning null fails the get.
     */
    public NextworldCacheBuilder(@NonNull CacheType type, @NonNull String name, long version, boolean permitNullValues) {
        // The type is not kept: every cache is built in local memory, whatever type was asked for.
        this.name = name;
        this.version = version;
        this.permitNullValues = permitNullValues;
    }

    /**
     * @param cacheLimit the most entries to keep; the least used are evicted beyond it.
     */
    public NextworldCacheBuilder<K, V> setCacheLimit(long cacheLimit) {
        this.cacheLimit = cacheLimit;
        return this;
    }

    /**
     * @param cacheLoader loads the value of a key missing from the cache; its failures reach the
     *        callers of get as CacheLoaderException.
     */
    public NextworldCacheBuilder<K, V> setCacheLoader(@NonNull CacheLoader<K, V> cacheLoader) {
        this.cacheLoader = cacheLoader;
        return this;
    }

    /**
     * @param <C> the key type of the cache, which the builder's may leave open (e.g. Object).
     * @param <D> the value type of the cache.
     */
    @SuppressWarnings("unchecked")
    public <C extends K, D extends V> @NonNull NextworldCache<C, D> buildOrGetExisting() {
        // E.g. name "users" and version 42 give "users_42", which is also the cache2k cache's
        // name.
        final String cacheName = name + '_' + version;
        // computeIfAbsent builds at most one cache per name even under concurrent first calls. A
        // later builder gets that cache with its first limit and loader, and C and D are not
        // checked against its types.
        return (NextworldCache<C, D>) CACHES.computeIfAbsent(cacheName, n -> {
            // forUnknownTypes gives a builder of Object keys and values, which only a cast through
            // the wildcard type turns into K and V.
            Cache2kBuilder<K, V> builder = (Cache2kBuilder<K, V>) (Cache2kBuilder<?, ?>) Cache2kBuilder.forUnknownTypes();
            // eternal(true) means entries never expire with time, so only the entry capacity
            // removes them.
            builder.name(cacheName).entryCapacity(cacheLimit).eternal(true).permitNullValues(permitNullValues);
            if (cacheLoader != null) {
                builder.loader(cacheLoader);
            }
            // The wrapper gets the name without the version. Only the cache2k cache carries
            // "name_version".
            return new NextworldCache<>(name, builder.build());
        });
    }
}
