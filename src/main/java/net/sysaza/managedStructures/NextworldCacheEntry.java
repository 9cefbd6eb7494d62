package net.sysaza.managedStructures;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A key and its value, as held by a NextworldCache when its entries were listed.
 */
public final class NextworldCacheEntry<K, V> {

    private final K key;
    private final V value;

    /**
     * Only this package creates entries. The value may be null when the cache permits null values.
     */
    NextworldCacheEntry(@NonNull K key, V value) {
        this.key = key;
        this.value = value;
    }

    public @NonNull K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        // E.g. key 42 with no value prints "42=null".
        return key + "=" + value;
    }
}
