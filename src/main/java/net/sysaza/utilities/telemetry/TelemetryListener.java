package net.sysaza.utilities.telemetry;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.sysaza.utilities.telemetry.session.LimitReachedTelemetrySession;
import net.sysaza.utilities.telemetry.session.TelemetrySession;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Receives the closed telemetry sessions of the types it names and persists them in batches.
 * Implementations are found with {@link java.util.ServiceLoader}.
 */
public abstract class TelemetryListener {

    private final List<Class<? extends TelemetrySession>> sessionTypes;
    /**
     * A concurrent queue: offer runs on the threads closing sessions while flush drains it on the
     * flush thread.
     */
    private final Queue<TelemetrySession> pending = new ConcurrentLinkedQueue<>();

    protected TelemetryListener(@NonNull List<Class<? extends TelemetrySession>> sessionTypes) {
        // A copy, so the types stay fixed after construction.
        this.sessionTypes = List.copyOf(sessionTypes);
    }

    /**
     * Persists a batch of closed sessions.
     */
    protected abstract void persistData(List<TelemetrySession> sessions);

    /**
     * Queues the session when it is of one of the listener's types (or a sub-type), or is the
     * notice that a tracking session reached its limit.
     */
    public void offer(@NonNull TelemetrySession session) {
        // The limit notice bypasses the type filter so that every listener records it.
        if (session instanceof LimitReachedTelemetrySession
                || sessionTypes.stream().anyMatch(type -> type.isInstance(session))) {
            pending.add(session);
        }
    }

    /**
     * Persists the sessions queued so far.
     */
    public void flush() {
        final List<TelemetrySession> batch = new ArrayList<>();
        // Drains by poll until empty. A session added during the drain lands in this batch or the
        // next, never in both.
        for (TelemetrySession session = pending.poll(); session != null; session = pending.poll()) {
            batch.add(session);
        }
        if (!batch.isEmpty()) {
            // persistData is never called with an empty batch.
            persistData(batch);
        }
    }
}
