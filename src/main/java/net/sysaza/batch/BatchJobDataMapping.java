package net.sysaza.batch;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Maps a value of a job's output to an input of the job that depends on it.
 */
public final class BatchJobDataMapping {

    private final String source;
    private final String destination;

    /**
     * Immutable; nothing here rejects null, the annotations only document it.
     */
    public BatchJobDataMapping(@NonNull String source, @NonNull String destination) {
        this.source = source;
        this.destination = destination;
    }

    public @NonNull String getSource() {
        return source;
    }

    public @NonNull String getDestination() {
        return destination;
    }
}
