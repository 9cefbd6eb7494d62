/*
 * Exercises the managed structures, which are built through builders whose buildOrGetExisting
 * hands back the structure already registered under the same name and version. The cache test
 * records every key its loader is asked for in a shared list, so the final list shows which calls
 * loaded and which were hits. The queue test adds through a producer handle and polls through a
 * consumer handle, tracing priority, sequential lanes and the return of unacknowledged elements.
 * The lock test checks identity by name and version.
 */
package net.sysaza.managedStructures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.managedStructures.NwQueue.Priority;
import net.sysaza.utilities.exceptions.NwException;

import org.cache2k.io.CacheLoaderException;
import org.junit.jupiter.api.Test;

class ManagedStructuresTest {

    @Test
    void aNamedCacheLoadsMissingKeysOnceAndKeepsToItsLimit() {
        final List<String> loaded = new ArrayList<>();
        // Limit 2, version 1; the loader throws for "broken", returns null for "missing", and
        // otherwise upper-cases the key, so "a" gives "A".
        final NextworldCache<String, String> cache = new NextworldCacheBuilder<String, String>(NextworldCacheBuilder.CacheType.AUTO,
                "managed-cache", 1, false).setCacheLimit(2).setCacheLoader(key -> {
                    loaded.add(key);
                    if (key.equals("broken")) {
                        throw new NwException("no record for " + key);
                    }
                    return key.equals("missing") ? null : key.toUpperCase();
                }).buildOrGetExisting();
        assertEquals("A", cache.get("a"));
        assertEquals("A", cache.get("a"));
        // The type and loader differ, but name and version 1 match, so the AUTO cache comes back
        // and "b" is loaded by the first loader as "B".
        final NextworldCache<String, String> again = new NextworldCacheBuilder<String, String>(NextworldCacheBuilder.CacheType.LOCAL,
                "managed-cache", 1, false).setCacheLoader(key -> "other loader").buildOrGetExisting();
        assertSame(cache, again, "the same name and version is the same cache, with its first loader");
        assertEquals("B", again.get("b"));
        assertEquals(List.of("a", "b"), loaded);
        assertNotSame(cache, new NextworldCacheBuilder<String, String>(NextworldCacheBuilder.CacheType.AUTO, "managed-cache", 2, false)
                .buildOrGetExisting(), "another version of the values' class is another cache");

        // The callers unwrap the loader's failure (TableSchemasCache) or take it as no value (CurrencyConfig).
        assertInstanceOf(NwException.class, assertThrows(CacheLoaderException.class, () -> cache.get("broken")).getCause());
        // The null result is not stored as a value, yet "missing" is still appended to loaded.
        assertThrows(CacheLoaderException.class, () -> cache.get("missing"), "null values are not kept");

        cache.get("c");
        // Keys a, b and c were loaded while broken and missing were never kept, so three entries
        // meet a limit of 2 and one is dropped.
        assertEquals(2, cache.entries().size(), "the least used entries go beyond the limit");
        cache.clear();
        // Clearing by key while going through the keys, as FormatDefinitions and the cube caches do.
        cache.put("a", "A");
        cache.put("c", "C");
        // Removing the current key inside the iteration must not break it; only c remains.
        cache.getKeys().forEachRemaining(key -> {
            if (key.equals("a")) {
                cache.remove(key);
            }
        });
        assertEquals("[c=C]", cache.entries().toString());
        assertEquals("C", cache.getAndRemove("c"));
        assertNull(cache.getAndRemove("d"), "without loading it");
        assertEquals(List.of(), cache.entries());
        // Each key appears once: the second get of "a" was a hit, and getAndRemove of "d" never
        // loaded.
        assertEquals(List.of("a", "b", "broken", "missing", "c"), loaded);
    }

    @Test
    void theWorkQueueHandsOutByPriorityAndTakesBackWhatIsNotAcknowledged() throws Exception {
        // The async task service adds through a producer handle and polls through one handle per thread.
        final NwQueue<String> producer = new NwQueueBuilder<>("managed-work", 1, String.class, NwManagedStructure.Mode.DISTRIBUTED)
                .buildOrGetExisting(false);
        // The true argument makes this the consumer handle, whose mode is checked next.
        final NwQueue<String> consumer = new NwQueueBuilder<>("managed-work", 1, String.class, NwManagedStructure.Mode.DISTRIBUTED)
                .buildOrGetExisting(true);
        assertEquals(NwManagedStructure.Mode.LOCAL, consumer.getStructureMode(), "so tasks are refused while this server does not run them");
        // Two elements share sequential id "B0"; the HIGH one is added last but handed out first.
        producer.add("background", null, Priority.DEFAULT);
        producer.add("lane0-first", "B0", Priority.DEFAULT);
        producer.add("lane0-second", "B0", Priority.DEFAULT);
        producer.add("interactive", null, Priority.HIGH);

        NwQueue<String>.Element element = consumer.poll();
        assertEquals("interactive", element.value());
        // Closing without acknowledge puts the element back at the front.
        element.close();
        try (NwQueue<String>.Element retried = consumer.poll()) {
            assertEquals("interactive", retried.value(), "closed without acknowledgement: back at the front");
            retried.acknowledge();
        }
        // Background is held open unacknowledged until later.
        final NwQueue<String>.Element background = consumer.poll();
        assertEquals("background", background.value());
        final NwQueue<String>.Element first = consumer.poll();
        assertEquals("lane0-first", first.value());
        // Background is still out too, but it has no sequential id, so only the B0 lane is held
        // back.
        assertNull(consumer.poll(), "the next of the same sequential id waits until the first is closed");
        // Acknowledge, then close, releases the B0 lane.
        first.acknowledge();
        first.close();
        try (NwQueue<String>.Element second = consumer.poll()) {
            assertEquals("lane0-second", second.value());
            second.acknowledge();
        }
        assertNull(new NwQueueBuilder<>("managed-work", 2, String.class, NwManagedStructure.Mode.LOCAL).buildOrGetExisting(false).poll(),
                "another version is another queue");

        producer.close();
        assertThrows(IllegalStateException.class, () -> producer.add("late", null, Priority.DEFAULT));
        // Background was never acknowledged, so closing it returns it, and the consumer still
        // polls after the producer closed.
        background.close();
        assertEquals("background", consumer.poll().value(), "closing one handle leaves the queue to the others");
        // After destroy a fresh version 1 handle finds an empty queue.
        consumer.destroy();
        assertNull(new NwQueueBuilder<>("managed-work", 1, String.class, NwManagedStructure.Mode.LOCAL).buildOrGetExisting(false).poll());
    }

    @Test
    void locksAreSharedByNameAndVersion() {
        assertSame(new NwReadWriteLockBuilder("managed-lock", 1).buildOrGetExisting(), new NwReadWriteLockBuilder("managed-lock", 1).buildOrGetExisting());
        assertNotSame(new NwReadWriteLockBuilder("managed-lock", 1).buildOrGetExisting(), new NwReadWriteLockBuilder("managed-lock", 2).buildOrGetExisting());
    }
}
