package net.sysaza.utilities.telemetry.session;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import net.sysaza.context.NwBasicContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.telemetry.TelemetryContextInfo;
import net.sysaza.utilities.telemetry.TelemetryListener;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A timed piece of work (a database statement, a logic block, a commit ...) of a context that
 * belongs to a performance tracking session (see {@link TelemetryContextInfo}). Open one with
 * {@link #getInstance} in a try-with-resources; when it closes it is handed to the registered
 * {@link TelemetryListener}s, which persist their sessions every few seconds. A tracking session
 * records at most TelemetrySessionLimit sessions (setting, default 10000); the first one past the
 * limit is replaced by a {@link LimitReachedTelemetrySession}.
 */
@NwDataEnabled
public abstract class TelemetrySession implements AutoCloseable {

    private static final String CONTEXT_PROPERTY = "NwPerformanceTrackingSessionId";
    /**
     * Loaded once, at class initialisation; providers registered later are not seen.
     */
    private static final List<TelemetryListener> LISTENERS = ServiceLoader.load(TelemetryListener.class).stream()
            .map(ServiceLoader.Provider::get).collect(Collectors.toList());
    /**
     * One counter per tracking session. A counter idle for an hour expires, and that tracking
     * session then counts from zero again.
     */
    private static final Cache<String, AtomicInteger> COUNTS = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.HOURS).build();

    static {
        // Without listeners no flush thread is started.
        if (!LISTENERS.isEmpty()) {
            // A daemon thread, so it does not keep the JVM alive; sessions still queued at exit
            // are not flushed. The first flush comes 10 seconds after class load, then 10 seconds
            // after each flush ends.
            Executors.newSingleThreadScheduledExecutor(task -> {
                final Thread thread = new Thread(task, "TelemetryFlush");
                thread.setDaemon(true);
                return thread;
            }).scheduleWithFixedDelay(TelemetrySession::flushListeners, 10, 10, TimeUnit.SECONDS);
        }
    }

    @NwDataField(key = "PerformanceTrackingSessionId")
    private String sessionId;

    @NwDataField(key = "TelemetrySessionTransactionName")
    private String transactionName;

    @NwDataField(key = "TelemetrySessionObjectName")
    private String objectName;

    @NwDataField(key = "TelemetrySessionDetails")
    private String details;

    @NwDataField(key = "TelemetrySessionDuration")
    private Long duration;

    private transient String tenant;
    private transient String zone;
    private transient Instant startTime;
    private transient Instant endTime;
    private transient @Nullable Supplier<String> detailsSupplier;

    /**
     * Opens a session of the given type when the context is tracked.
     *
     * @param objectName what the work is on (a table, a logic block ...)
     * @param details    read when the session closes; may be null
     * @return the open session, or null when the context is not in a performance tracking session
     */
    public static <S extends TelemetrySession> @Nullable S getInstance(@NonNull NwBasicContext ctx,
            @NonNull Class<S> type, @NonNull Supplier<String> objectName, @Nullable Supplier<String> details) {
        final TelemetryContextInfo info = ctx.getProperty(TelemetryContextInfo.class, CONTEXT_PROPERTY);
        if (info == null || info.getSessionId() == null) {
            return null;
        }
        // The counter is created and incremented atomically, so concurrent sessions each get a
        // distinct number. With the default limit of 10000, sessions 1 to 10000 open, the 10001st
        // becomes the notice, and later ones return null silently.
        final int count = COUNTS.asMap().computeIfAbsent(info.getSessionId(), id -> new AtomicInteger())
                .incrementAndGet();
        // The limit is read on every call, so a changed setting applies from the next session.
        final int limit = ConfigProperties.getProperty(Integer.class, "TelemetrySessionLimit", 10000);
        if (count > limit) {
            if (count == limit + 1) {
                final TelemetrySession notice = create(LimitReachedTelemetrySession.class);
                // The notice takes the name of the work it replaces and has no details. Closing it
                // at once hands it to the listeners, since its session id is set.
                notice.start(ctx, info, objectName.get(), null);
                notice.close();
            }
            return null;
        }
        final S session = create(type);
        // The object name is read now; the details are read only at close.
        session.start(ctx, info, objectName.get(), details);
        return session;
    }

    /**
     * Records work that has already been done, as a session of no duration.
     */
    public static <S extends TelemetrySession> void recordActivity(@NonNull NwBasicContext ctx, @NonNull Class<S> type,
            @NonNull String objectName, @Nullable String details) {
        // details is captured now; start and close run back to back, so the duration is near zero.
        final S session = getInstance(ctx, type, () -> objectName, () -> details);
        if (session != null) {
            session.close();
        }
    }

    protected static <S extends TelemetrySession> S create(Class<S> type) {
        try {
            // Needs a no-argument constructor; the session types declare none and use the default
            // one.
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create telemetry session " + type.getName(), ex);
        }
    }

    /**
     * Starts the timing of a new session of the context.
     */
    protected void start(NwBasicContext ctx, @Nullable TelemetryContextInfo info, String name,
            @Nullable Supplier<String> details) {
        this.tenant = ctx.getTenant();
        this.zone = ctx.getZone();
        this.sessionId = info == null ? null : info.getSessionId();
        this.transactionName = info == null ? null : info.getTransactionName();
        this.objectName = name;
        this.detailsSupplier = details;
        this.startTime = Instant.now();
        // Until close the end time equals the start time and the duration is 0, so an open session
        // never reports nulls.
        this.endTime = this.startTime;
        this.duration = 0L;
    }

    /**
     * Ends the session and, when it belongs to a tracking session, hands it to the listeners.
     */
    @Override
    public void close() {
        endTime = Instant.now();
        // Truncated to whole milliseconds: a session of 0.9 ms records 0.
        duration = Duration.between(startTime, endTime).toMillis();
        // Read at close, so the details can reflect work done during the session.
        details = detailsSupplier == null ? null : detailsSupplier.get();
        // Sessions without a session id, such as untracked realtime ones, are never offered.
        if (sessionId != null) {
            LISTENERS.forEach(listener -> listener.offer(this));
        }
    }

    private static void flushListeners() {
        for (TelemetryListener listener : LISTENERS) {
            // Caught per listener, so one failure neither skips the rest nor escapes the task. An
            // exception escaping a scheduleWithFixedDelay task cancels every later run.
            try {
                listener.flush();
            } catch (RuntimeException ex) {
                NwServerLogger.error(() -> "Telemetry listener " + listener.getClass().getName() + " failed", ex);
            }
        }
    }

    public String getTenant() {
        return tenant;
    }

    public String getZone() {
        return zone;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public Instant getEndTime() {
        return endTime;
    }

    /**
     * @return how long the session lasted, in milliseconds
     */
    protected long getDuration() {
        // Only after start; before it the duration is null and unboxing throws
        // NullPointerException.
        return duration;
    }

    protected String getObjectName() {
        return objectName;
    }
}
