package net.sysaza.utilities;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Creates threads named by a prefix and a running number (e.g. CompTxn-1, CompTxn-2), so that
 * they can be told apart in logs and thread dumps.
 */
public final class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(@NonNull String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        // The number follows the prefix directly, so the prefix carries any dash. The atomic
        // counter gives distinct numbers from 1, even under concurrent calls.
        return new Thread(runnable, prefix + count.incrementAndGet());
    }
}
