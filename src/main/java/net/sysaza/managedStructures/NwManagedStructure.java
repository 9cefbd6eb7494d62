package net.sysaza.managedStructures;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A named structure (queue, lock, ...) that the server's components share.
 */
public interface NwManagedStructure {

    /**
     * Where a structure is kept.
     */
    enum Mode {
        /** In this server's memory: only this server's threads see it. */
        LOCAL,
        /** Shared by the servers of the cluster. */
        DISTRIBUTED
    }

    /**
     * The name the structure is shared under. A NwQueue's includes its version, e.g. "jobs_3".
     */
    @NonNull String getName();

    /**
     * @return where the structure is actually kept, which may differ from the mode asked for.
     */
    @NonNull Mode getStructureMode();

    /**
     * Removes the structure and everything in it, for every holder of it.
     */
    void destroy();
}
