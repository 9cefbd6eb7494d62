package net.sysaza.cache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The tables a cached object was built from. The cache's own table is always one of them; a
 * builder that reads other tables adds them, so that a change to any of them drops the object.
 */
public final class DependencyTracker {

    /**
     * A concurrent set lets builders on several threads add tables.
     */
    private final Set<String> tables = ConcurrentHashMap.newKeySet();

    DependencyTracker(@NonNull String table) {
        tables.add(table);
    }

    public void addTable(@NonNull String table) {
        tables.add(table);
    }

    Set<String> getTables() {
        // This returns an immutable snapshot, so tables added afterwards are not in it.
        return Set.copyOf(tables);
    }
}
