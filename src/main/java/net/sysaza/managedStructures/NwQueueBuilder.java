package net.sysaza.managedStructures;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Builds a handle on the queue of a name and version, creating the queue if there is none. This
 * server has no store shared between servers, so queues are kept locally (Mode.LOCAL) whatever mode
 * is asked for, and every handle on a name and version reaches the same queue.
 */
public class NwQueueBuilder<E> {

    /**
     * Stores keyed by "name_version". A store stays here until a handle on it is destroyed.
     */
    private static final Map<String, NwQueue.Store<?>> QUEUES = new ConcurrentHashMap<>();

    private final String name;

    /**
     * @param elementType the type of the elements.
     * @param mode where the queue should be kept.
     */
    public NwQueueBuilder(@NonNull String name, long version, @NonNull Class<E> elementType, NwManagedStructure.Mode mode) {
        // elementType and mode are not kept, so every queue is local.
        this.name = name + '_' + version;
    }

    /**
     * @param forceUniqueIfDistributed for a distributed queue, whether the handle is this caller's
     *        own rather than a shared one; a local queue's handles all share it.
     */
    @SuppressWarnings("unchecked")
    public @NonNull NwQueue<E> buildOrGetExisting(boolean forceUniqueIfDistributed) {
        // computeIfAbsent gives concurrent first builders one shared store.
        NwQueue.Store<E> store = (NwQueue.Store<E>) QUEUES.computeIfAbsent(name, n -> new NwQueue.Store<>());
        // remove(name, store) removes the entry only while it still maps to this store. A handle
        // on an earlier store of the same name therefore cannot remove a newer queue.
        return new NwQueue<>(name, store, () -> QUEUES.remove(name, store));
    }
}
