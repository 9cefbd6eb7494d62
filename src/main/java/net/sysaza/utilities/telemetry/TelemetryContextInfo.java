package net.sysaza.utilities.telemetry;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Kept in a context (property NwPerformanceTrackingSessionId): the performance tracking session
 * the context's work is recorded for, if any, and the name of the transaction.
 */
public final class TelemetryContextInfo {

    /**
     * Null when the context is not tracked; TelemetrySession.getInstance then opens no session.
     */
    private final @Nullable String sessionId;
    /**
     * May be null even when a session id is set; it is copied onto each session as is.
     */
    private final @Nullable String transactionName;

    public TelemetryContextInfo(@Nullable String sessionId, @Nullable String transactionName) {
        this.sessionId = sessionId;
        this.transactionName = transactionName;
    }

    public @Nullable String getSessionId() {
        return sessionId;
    }

    public @Nullable String getTransactionName() {
        return transactionName;
    }
}
