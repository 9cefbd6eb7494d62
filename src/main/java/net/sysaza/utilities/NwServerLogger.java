/*
 * Every level method funnels into log, which decides whether to keep the message, shortens long
 * TRACE and VERBOSE text and adds the level name, then calls write. write puts the thread's
 * non-null context fields in brackets before the text and hands the line to the single console
 * handler set up in the static block. The context is one mutable LogContext per thread. The
 * setters change it and write reads it on every line, and its fields keep their values on that
 * thread until a setter replaces them. The startup methods call write directly, so they skip log's
 * checks.
 */
package net.sysaza.utilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Supplier;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The server log, written through java.util.logging (logger "net.sysaza"). Messages below the
 * server's level (ConfigProperties.getLogLevel) are dropped unless the thread's context forces
 * logging. Each line carries the thread's log context: tenant, user, zone, application, request id
 * and engine. Message suppliers are only evaluated when the message is logged.
 */
public final class NwServerLogger {

    /**
     * The server engines that run work outside a user request, named in the log lines.
     */
    public enum Engine {
        CALENDARING,
        CUBES,
        NATE_PURGE,
        PURGE_SYSTEM
    }

    private static final Logger LOGGER = Logger.getLogger("net.sysaza");

    static {
        final ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(Level.ALL);
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                // The same millis argument is used three times (date as yyyy-MM-dd, time as
                // HH:mm:ss, then milliseconds), followed by the message and the platform line
                // separator.
                final StringWriter text = new StringWriter().append(String.format("%1$tF %1$tT.%1$tL %2$s%n",
                        record.getMillis(), formatMessage(record)));
                // A throwable's stack trace is written into the same buffer, after the message
                // line.
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(new PrintWriter(text));
                }
                return text.toString();
            }
        });
        // Without this, records would also go to the parent loggers' handlers and could be printed
        // twice.
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(handler);
        // Both logger and handler pass every record, because log already decides what is kept;
        // raising either would silently drop messages that log allows.
        LOGGER.setLevel(Level.ALL);
    }

    /**
     * Fields start null and forceLogLevel starts false; there is one instance per thread.
     */
    private static final class LogContext {
        private String tenant;
        private String user;
        private String zone;
        private boolean forceLogLevel;
        private String app;
        private String requestId;
        private Engine engine;
    }

    /**
     * withInitial creates an empty context on a thread's first get, so CONTEXT.get() never returns
     * null.
     */
    private static final ThreadLocal<LogContext> CONTEXT = ThreadLocal.withInitial(LogContext::new);

    private NwServerLogger() {
    }

    /**
     * These shorter forms pass forceLogLevel false, so they also turn off a force set earlier on
     * this thread.
     */
    public static void setContext(@Nullable String tenant, @Nullable String user) {
        setContext(tenant, user, null, false);
    }

    public static void setContext(@Nullable String tenant, @Nullable String user, @Nullable String zone) {
        setContext(tenant, user, zone, false);
    }

    /**
     * Sets who the current thread works for.
     *
     * @param forceLogLevel when true, every message of the thread is logged whatever the server level
     */
    public static void setContext(@Nullable String tenant, @Nullable String user, @Nullable String zone,
            boolean forceLogLevel) {
        // Tenant, user, zone and the force flag are replaced together; app, request id and engine
        // are left as they were.
        final LogContext ctx = CONTEXT.get();
        ctx.tenant = tenant;
        ctx.user = user;
        ctx.zone = zone;
        ctx.forceLogLevel = forceLogLevel;
    }

    public static void setAppContext(@Nullable String app) {
        CONTEXT.get().app = app;
    }

    public static void setRequestId(@Nullable String requestId) {
        CONTEXT.get().requestId = requestId;
    }

    public static @Nullable String getRequestId() {
        return CONTEXT.get().requestId;
    }

    public static void setEngineContext(@Nullable Engine engine) {
        CONTEXT.get().engine = engine;
    }

    public static @Nullable Engine getEngineContext() {
        return CONTEXT.get().engine;
    }

    /**
     * The String overloads wrap an already built message; only the Supplier forms delay building
     * the text. From INFO down only Supplier forms exist.
     */
    public static void fatal(String message) {
        log(NwLevel.FATAL, () -> message, null);
    }

    public static void fatal(String message, Throwable ex) {
        log(NwLevel.FATAL, () -> message, ex);
    }

    public static void fatal(Supplier<?> message) {
        log(NwLevel.FATAL, message, null);
    }

    public static void fatal(Supplier<?> message, Throwable ex) {
        log(NwLevel.FATAL, message, ex);
    }

    public static void error(String message) {
        log(NwLevel.ERROR, () -> message, null);
    }

    public static void error(String message, Throwable ex) {
        log(NwLevel.ERROR, () -> message, ex);
    }

    public static void error(Supplier<?> message) {
        log(NwLevel.ERROR, message, null);
    }

    public static void error(Supplier<?> message, Throwable ex) {
        log(NwLevel.ERROR, message, ex);
    }

    public static void warning(String message) {
        log(NwLevel.WARNING, () -> message, null);
    }

    public static void warning(Supplier<?> message) {
        log(NwLevel.WARNING, message, null);
    }

    public static void warning(Supplier<?> message, Throwable ex) {
        log(NwLevel.WARNING, message, ex);
    }

    public static void info(Supplier<?> message) {
        log(NwLevel.INFO, message, null);
    }

    public static void info(Supplier<?> message, Throwable ex) {
        log(NwLevel.INFO, message, ex);
    }

    public static void debug(Supplier<?> message) {
        log(NwLevel.DEBUG, message, null);
    }

    public static void debug(Supplier<?> message, Throwable ex) {
        log(NwLevel.DEBUG, message, ex);
    }

    public static void trace(Supplier<?> message) {
        log(NwLevel.TRACE, message, null);
    }

    public static void trace(Supplier<?> message, Throwable ex) {
        log(NwLevel.TRACE, message, ex);
    }

    public static void verbose(Supplier<?> message) {
        log(NwLevel.VERBOSE, message, null);
    }

    public static void verbose(Supplier<?> message, Throwable ex) {
        log(NwLevel.VERBOSE, message, ex);
    }

    /**
     * Start-up progress: always logged, whatever the server level.
     */
    public static void startup(String message) {
        // The line carries no level name and is never cut to the trace limit.
        write(Level.INFO, "STARTUP " + message, null);
    }

    public static void startup(Supplier<?> message) {
        // The supplier is evaluated at once, since startup lines are always written.
        startup(String.valueOf(message.get()));
    }

    /**
     * A start-up failure: always logged, whatever the server level.
     */
    public static void startupError(String message) {
        write(Level.SEVERE, "STARTUP " + message, null);
    }

    /**
     * Diagnostics for test runs: logged at INFO on test servers (ConfigProperties.getIsTest), as
     * trace otherwise.
     */
    public static void testTrace(Supplier<?> message) {
        testTrace(message, null);
    }

    public static void testTrace(Supplier<?> message, @Nullable Throwable ex) {
        // The test flag is read on every call, not cached.
        log(ConfigProperties.getIsTest() ? NwLevel.INFO : NwLevel.TRACE, message, ex);
    }

    private static void log(NwLevel level, Supplier<?> message, @Nullable Throwable ex) {
        // Example: with the server at WARNING (300), DEBUG (500) gives 500 <= 300, false, so it is
        // dropped, while ERROR (200) is kept. A forced thread skips this comparison.
        if (!CONTEXT.get().forceLogLevel && !level.isMoreSpecificThan(ConfigProperties.getLogLevel())) {
            return;
        }
        // The supplier runs only after the check passes. A supplier that returns null logs the
        // text "null".
        String text = String.valueOf(message.get());
        // Trace and verbose messages are cut to the server's trace limit, when one is set.
        final int limit = ConfigProperties.getTraceLimit();
        // Only levels above DEBUG (500), that is TRACE and VERBOSE, are cut. Example: limit 10 and
        // a 25-character text give the first 10 characters plus "...", 13 in all. A limit of 0 or
        // less never cuts.
        if (limit > 0 && text.length() > limit && !level.isMoreSpecificThan(NwLevel.DEBUG)) {
            text = text.substring(0, limit) + "...";
        }
        // FATAL and ERROR both map to SEVERE, so only the name prefix tells them apart.
        write(level.getJulLevel(), level.name() + " " + text, ex);
    }

    private static void write(Level level, String text, @Nullable Throwable ex) {
        final LogContext ctx = CONTEXT.get();
        final StringBuilder line = new StringBuilder();
        // names and values are matched by index; a new context field needs an entry in both
        // arrays.
        final String[] names = {"tenant", "user", "zone", "app", "request", "engine"};
        final Object[] values = {ctx.tenant, ctx.user, ctx.zone, ctx.app, ctx.requestId, ctx.engine};
        for (int i = 0; i < names.length; i++) {
            if (values[i] != null) {
                // Example: tenant "t1" and request id "r9", others null, give "[tenant=t1
                // request=r9] ". The first non-null field opens the bracket.
                line.append(line.length() == 0 ? "[" : " ").append(names[i]).append('=').append(values[i]);
            }
        }
        // With no context set the line has no brackets at all.
        if (line.length() > 0) {
            line.append("] ");
        }
        LOGGER.log(level, line.append(text).toString(), ex);
    }
}
