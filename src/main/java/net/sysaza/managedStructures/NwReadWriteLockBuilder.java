/*
 * Hands out one ReentrantReadWriteLock per name and version from a static map, so every builder
 * given the same pair returns the same lock object.
 */
package net.sysaza.managedStructures;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Builds a read-write lock shared by name and version, or gets the one already built.
 */
public class NwReadWriteLockBuilder {

    private static final Map<String, ReadWriteLock> LOCKS = new ConcurrentHashMap<>();

    private final String name;
    private final long version;

    public NwReadWriteLockBuilder(@NonNull String name, long version) {
        this.name = name;
        this.version = version;
    }

    public @NonNull ReadWriteLock buildOrGetExisting() {
        // The key joins name and version, e.g. "orders" and 3 give "orders_3"; computeIfAbsent
        // creates the lock at most once per key, even when threads race.
        return LOCKS.computeIfAbsent(name + '_' + version, n -> new ReentrantReadWriteLock());
    }
}
