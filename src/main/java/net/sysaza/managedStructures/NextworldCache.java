package net.sysaza.managedStructures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cache2k.Cache;
import org.cache2k.CacheEntry;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A named cache, built by a NextworldCacheBuilder. Getting a missing key loads it with the cache's
 * loader; a failing loader gives a CacheLoaderException.
 */
public class NextworldCache<K, V> {

    private final String name;
    private final Cache<K, V> cache;

    NextworldCache(@NonNull String name, @NonNull Cache<K, V> cache) {
        this.name = name;
        this.cache = cache;
    }

    public NextworldCacheBuilder.CacheType getCacheType() {
        // Always LOCAL.
        return NextworldCacheBuilder.CacheType.LOCAL;
    }

    public @Nullable V get(@NonNull K key) {
        // Every operation goes through open(), so a closed cache raises
        // NextworldCacheRuntimeException with the cache's name.
        return open().get(key);
    }

    public void put(@NonNull K key, V value) {
        open().put(key, value);
    }

    public void remove(@NonNull K key) {
        open().remove(key);
    }

    /**
     * @return the value the key had, without loading it, or null.
     */
    public @Nullable V getAndRemove(@NonNull K key) {
        // peekAndRemove never calls the loader, unlike get.
        return open().peekAndRemove(key);
    }

    public void clear() {
        open().clear();
    }

    public @NonNull Iterator<K> getKeys() {
        return open().keys().iterator();
    }

    /**
     * @return the entries held now; the cache may change while the list is used.
     */
    public @NonNull List<NextworldCacheEntry<K, V>> entries() {
        List<NextworldCacheEntry<K, V>> entries = new ArrayList<>();
        for (CacheEntry<K, V> entry : open().entries()) {
            // Key and value are captured at this moment; later cache changes do not reach the
            // list.
            entries.add(new NextworldCacheEntry<>(entry.getKey(), entry.getValue()));
        }
        return entries;
    }

    private Cache<K, V> open() {
        if (cache.isClosed()) {
            throw new NextworldCacheRuntimeException("The cache " + name + " is closed.", null);
        }
        return cache;
    }
}
