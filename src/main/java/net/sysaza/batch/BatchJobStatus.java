package net.sysaza.batch;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The status of a batch job, as stored in the job's "JobStatus"; toString gives the stored label.
 */
public enum BatchJobStatus {
    SUBMITTED("Submitted"),
    PROCESSING("Processing"),
    SUCCESS("Success"),
    FAILED("Failed");

    private final String label;

    BatchJobStatus(String label) {
        this.label = label;
    }

    /**
     * @return the status of the label, or null for a null or unknown label.
     */
    public static @Nullable BatchJobStatus valueOfLabel(@Nullable String label) {
        // Matching is exact and case-sensitive on the stored label, not the constant name:
        // "Success" matches, but "SUCCESS" and null give null.
        return Stream.of(values()).filter(s -> s.label.equals(label)).findFirst().orElse(null);
    }

    public static @NonNull Set<BatchJobStatus> getTerminalSuccessStatuses() {
        // Each call returns a new, mutable EnumSet, so a caller may change it without affecting
        // other callers.
        return EnumSet.of(SUCCESS);
    }

    public static @NonNull Set<BatchJobStatus> getTerminalFailureStatuses() {
        return EnumSet.of(FAILED);
    }

    /**
     * @return the statuses of ended jobs.
     */
    public static @NonNull Set<BatchJobStatus> getTerminalJobStatuses() {
        // This set is kept as the union of the success and failure sets above.
        return EnumSet.of(SUCCESS, FAILED);
    }

    @Override
    public String toString() {
        return label;
    }
}
