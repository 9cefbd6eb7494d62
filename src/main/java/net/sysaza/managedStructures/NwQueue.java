package net.sysaza.managedStructures;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A handle on a work queue, built by a NwQueueBuilder. Elements are polled by priority, HIGH first,
 * and in order within a priority. A polled element that is closed without having been acknowledged
 * goes back to the head of the queue, to be handed out again. Elements added with the same
 * sequential processing id are handed out one at a time: the next is held back until the polled one
 * is closed.
 *
 * @param <E> the type of the elements.
 */
public class NwQueue<E> implements NwManagedStructure, AutoCloseable {

    /**
     * The priority of an element.
     */
    public enum Priority {
        HIGH,
        DEFAULT
    }

    private final String name;
    private final Store<E> store;
    private final Runnable onDestroy;
    /**
     * volatile so that a close on one thread is seen by checkOpen on others without taking a lock.
     */
    private volatile boolean closed;

    NwQueue(@NonNull String name, @NonNull Store<E> store, @NonNull Runnable onDestroy) {
        this.name = name;
        this.store = store;
        this.onDestroy = onDestroy;
    }

    @Override
    public @NonNull String getName() {
        return name;
    }

    @Override
    public @NonNull Mode getStructureMode() {
        return Mode.LOCAL;
    }

    /**
     * @param sequentialProcessingId null, or the id of the elements to hand out one at a time.
     */
    public void add(@NonNull E value, @Nullable String sequentialProcessingId, @NonNull Priority priority) {
        checkOpen();
        // The store is the lock for its deques and inProgress. Every handle on the same queue
        // holds the same store, so handles exclude each other.
        synchronized (store) {
            // The element is appended at the tail of its priority's deque.
            store.elements.get(priority).add(new Queued<>(value, sequentialProcessingId, priority));
        }
    }

    /**
     * @return the next element that may be handed out, now removed from the queue, or null if none.
     */
    public @Nullable Element poll() {
        checkOpen();
        synchronized (store) {
            // EnumMap iterates in declaration order, so the HIGH deque is searched before the
            // DEFAULT one.
            for (Deque<Queued<E>> elements : store.elements.values()) {
                for (Iterator<Queued<E>> it = elements.iterator(); it.hasNext();) {
                    Queued<E> queued = it.next();
                    // add returns false when an element with this id is already out. That element
                    // is skipped, and later elements with other ids may be handed out before it.
                    // Elements with the same id still come out in their queue order.
                    if (queued.sequentialProcessingId == null || store.inProgress.add(queued.sequentialProcessingId)) {
                        it.remove();
                        // The element leaves the queue here. Only its close puts it back if it was
                        // not acknowledged.
                        return new Element(queued);
                    }
                }
            }
        }
        // Null also when every waiting element's id is in progress.
        return null;
    }

    /**
     * Empties the queue and removes it, for every handle on it.
     */
    @Override
    public void destroy() {
        // The store is emptied under its lock so that other handles holding it see it empty at
        // once.
        synchronized (store) {
            store.elements.values().forEach(Deque::clear);
            store.inProgress.clear();
        }
        // The destroy callback runs outside the store's lock.
        onDestroy.run();
        closed = true;
    }

    /**
     * Releases this handle; the queue and its elements stay for the other handles.
     */
    @Override
    public void close() {
        // Only this handle is closed. Elements polled through it can still be acknowledged and
        // closed.
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("The handle on the queue " + name + " is closed.");
        }
    }

    /**
     * A polled element. Acknowledging it records that it has been handled; closing it ends the
     * holder's use of it, puts it back in the queue if it was not acknowledged, and releases its
     * sequential processing id.
     */
    public class Element implements AutoCloseable {

        private final Queued<E> queued;
        /**
         * acknowledged and closed are guarded by the store's lock, like the deques.
         */
        private boolean acknowledged;
        private boolean closed;

        private Element(@NonNull Queued<E> queued) {
            this.queued = queued;
        }

        public @NonNull E value() {
            return queued.value;
        }

        public void acknowledge() {
            synchronized (store) {
                // Acknowledging after close has no effect, since close has already put the element
                // back.
                acknowledged = true;
            }
        }

        @Override
        public void close() {
            synchronized (store) {
                // A second close does nothing, so the element is never put back twice and its id
                // is never released twice.
                if (closed) {
                    return;
                }
                closed = true;
                if (!acknowledged) {
                    // addFirst puts the element back at the head of its priority, ahead of
                    // elements added since it was polled.
                    store.elements.get(queued.priority).addFirst(queued);
                }
                if (queued.sequentialProcessingId != null) {
                    // Releasing the id lets the next element with the same id be polled.
                    store.inProgress.remove(queued.sequentialProcessingId);
                }
            }
        }
    }

    /**
     * The elements of a queue, shared by its handles.
     */
    static final class Store<E> {
        /**
         * Every priority gets a deque in the constructor, so get never returns null.
         */
        private final Map<Priority, Deque<Queued<E>>> elements = new EnumMap<>(Priority.class);
        /**
         * Ids with an element polled and not yet closed.
         */
        private final Set<String> inProgress = new HashSet<>();

        Store() {
            for (Priority priority : Priority.values()) {
                elements.put(priority, new ArrayDeque<>());
            }
        }
    }

    private static final class Queued<E> {
        private final E value;
        private final String sequentialProcessingId;
        private final Priority priority;

        private Queued(E value, String sequentialProcessingId, Priority priority) {
            this.value = value;
            this.sequentialProcessingId = sequentialProcessingId;
            this.priority = priority;
        }
    }
}
