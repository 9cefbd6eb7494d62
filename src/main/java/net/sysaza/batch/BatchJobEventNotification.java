package net.sysaza.batch;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A business event to raise when a job ends with the given status.
 */
public final class BatchJobEventNotification {

    private final String businessEventName;
    private final BatchJobStatus status;

    /**
     * Immutable; nothing here rejects null, the annotations only document it.
     */
    public BatchJobEventNotification(@NonNull String businessEventName, @NonNull BatchJobStatus status) {
        this.businessEventName = businessEventName;
        this.status = status;
    }

    public @NonNull String getBusinessEventName() {
        return businessEventName;
    }

    public @NonNull BatchJobStatus getStatus() {
        return status;
    }
}
