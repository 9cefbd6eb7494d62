package net.sysaza.server;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.sysaza.asynctasks.AsyncTaskScalingService;
import net.sysaza.asynctasks.AsyncTaskService;
import net.sysaza.authentication.JwtTokenHandler;
import net.sysaza.autoscaling.AutoScalingManager;
import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.cubes.cache.CubeCacheManager;
import net.sysaza.dataaccess.CacheManagement;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockExecutor;
import net.sysaza.dataaccess.nate.CompensatingTransactionProcessor;
import net.sysaza.dataaccess.nate.executor.NateSaveExecutor;
import net.sysaza.dataaccess.utilities.PurgeHandler;
import net.sysaza.debugging.DebugMessageHandler;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.server.lifecycle.ServerLifecycleListener;
import net.sysaza.server.lifecycle.ServerLifecycleState;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.zonestatus.cache.ZoneStatusCacheManager;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.RedisClient;

/**
 * The server's start: reads the settings file and the NAME=value arguments (ConfigProperties),
 * applies this server's record (ServerId) read from the bootstrap database, moves the lifecycle
 * STARTING, INITIALIZING, RUNNING and, at shutdown, STOPPING, STOPPED, telling every
 * ServerLifecycleListener, builds the system context, starts the background services that the
 * record asks for and serves {@link ApiResource} and the notification web socket
 * ({@link NotifySocket}) on the record's port.
 * <p>
 * Usage: {@code NwServer SETTINGS_FILE [NAME=value ...]}
 */
public final class NwServer {

    /**
     * Found once through ServiceLoader; each is told of every state change in moveTo.
     */
    private static final List<ServerLifecycleListener> LISTENERS = ServiceLoader
            .load(ServerLifecycleListener.class).stream().map(ServiceLoader.Provider::get).toList();

    private ServerLifecycleState state = ServerLifecycleState.STARTING;
    private HttpServer http;
    private AutoScalingManager autoScaling;
    private RedisClient redis;
    private JedisPubSub subscriber;
    /**
     * A single thread, so purge runs never overlap. It exists even when no purge is scheduled, and
     * stop() shuts it down.
     */
    private final ScheduledExecutorService purges = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("Usage: NwServer SETTINGS_FILE [NAME=value ...]");
            // Exit status 2 for wrong usage, 1 for a failed start.
            System.exit(2);
        }
        final NwServer server = new NwServer();
        // Added before the start. stop() is synchronized with start(), so a signal during the
        // start waits for it and acts only if RUNNING was reached.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "shutdown"));
        try {
            server.start(Path.of(args[0]), Arrays.copyOfRange(args, 1, args.length));
        } catch (Exception ex) {
            NwServerLogger.fatal("Server start failed.", ex);
            System.exit(1);
        }
    }

    /**
     * Starts the server; it runs until {@link #stop()}.
     */
    public synchronized void start(Path settingsFile, String... args) throws IOException, NwException {
        // Settings come first: every later step reads ConfigProperties, including the ServerId
        // used next.
        ConfigProperties.load(settingsFile, args);
        NwServerLogger.startup("Starting server " + ConfigProperties.getServerId());
        // Clearing this server's entry reads its record again and applies its settings.
        CloudServers.clearCache(ConfigProperties.getServerId());
        final CloudServers server = CloudServers.createSvrDetails(ConfigProperties.getServerId());
        // A listener that throws here ends the start, and the state stays STARTING.
        moveTo(ServerLifecycleState.INITIALIZING);
        // Only now: the system user's roles are cached from the metadata just loaded.
        NwSystemContext.getSysCtx();

        ZoneStatusCacheManager.initialize();
        CubeCacheManager.initialize();
        // Thread counts come from the settings, e.g. LogicBlockThreads=16; a missing or
        // non-numeric value gives the default shown.
        LogicBlockExecutor.initialize(setting("LogicBlockThreads", 8));
        NateSaveExecutor.initialize(setting("NateSaveThreads", 2));
        if (server.getAuthenticationServer()) {
            JwtTokenHandler.setSecServer();
            JwtTokenHandler.queuedUpKey();
        }
        if (server.getAsyncJobProcessor()) {
            // In milliseconds: the first run after 10 s, then every 1 s; recovery after 1 min,
            // then every 5 min.
            AsyncTaskService.getExecutionInstance().start(setting("AsyncTaskThreads", 2),
                    setting("AsyncTaskInitialMillis", 10_000), setting("AsyncTaskIntervalMillis", 1_000),
                    setting("AsyncTaskRecoveryInitialMillis", 60_000),
                    setting("AsyncTaskRecoveryIntervalMillis", 300_000), ConfigProperties.getLocalRunId());
            CompensatingTransactionProcessor.getInstance().start();
            // The scheduled data purges of the server's zones (PurgeConfiguration); purgeData logs its failures.
            purges.scheduleWithFixedDelay(() -> {
                try {
                    PurgeHandler.purgeData();
                } catch (NwException | RuntimeException ex) {
                    // logged by purgeData; a throw would end the later runs
                }
            }, setting("PurgeInitialMillis", 10_000), setting("PurgeIntervalMillis", 3_600_000), TimeUnit.MILLISECONDS);
        }
        if (ConfigProperties.getIsAWS()) {
            autoScaling = AutoScalingManager.initInstance(List.of(AsyncTaskScalingService.getInstance()),
                    server.getAutoScalingCooldownPeriod());
            // initInstance may return null; then no scaling runs and stop() skips it.
            if (autoScaling != null) {
                autoScaling.start();
            }
        }

        final NotifySocket sockets = new NotifySocket();
        // Without DistCachePath nothing is subscribed, and the sockets never get a message.
        subscribe(sockets);
        // The internal port wins when set, e.g. 8081 over 443; an empty one falls back to the
        // public port.
        final String port = StringUtils.defaultIfEmpty(server.getInternalPort(), server.getPort());
        // Created unstarted (false), so the web socket add-on can be registered on its listeners
        // before it starts.
        http = GrizzlyHttpServerFactory.createHttpServer(URI.create("http://0.0.0.0:" + port + "/"),
                new ResourceConfig(ApiResource.class, ApiResource.OAuth.class), false);
        http.getListeners().forEach(listener -> listener.registerAddOn(new WebSocketAddOn()));
        // The empty context path puts the socket at /v1/notify from the root.
        WebSocketEngine.getEngine().register("", "/v1/notify", sockets);
        http.start();
        NwServerLogger.startup("Serving HTTP on port " + port);
        // RUNNING comes only after the port is open; until then stop() does nothing.
        moveTo(ServerLifecycleState.RUNNING);
    }

    /**
     * Stops what {@link #start} started, in the reverse order; a server not running is left as it is.
     */
    public synchronized void stop() {
        // A failed or unfinished start leaves nothing to stop.
        if (state != ServerLifecycleState.RUNNING) {
            return;
        }
        try {
            // A failing listener does not end the shutdown, but the state then stays RUNNING.
            moveTo(ServerLifecycleState.STOPPING);
        } catch (NwException ex) {
            NwServerLogger.error("A lifecycle listener failed at STOPPING.", ex);
        }
        // Set first, with its time, so the rest of the server sees the shutdown before its
        // services go down.
        ConfigProperties.setShutdownMode(true);
        // This is the reverse of start: the inbound side first (HTTP, sockets, Redis), then
        // background services, then caches.
        http.shutdownNow();
        WebSocketEngine.getEngine().unregisterAll();
        if (subscriber != null) {
            // A subscription that never connected (no Redis at the start) cannot be ended.
            if (subscriber.isSubscribed()) {
                subscriber.unsubscribe();
            }
            redis.close();
        }
        if (autoScaling != null) {
            // Waits up to 30 s for scaling to end.
            autoScaling.shutdown(30, TimeUnit.SECONDS);
        }
        purges.shutdownNow();
        AsyncTaskService.getExecutionInstance().stop(false, 15);
        CompensatingTransactionProcessor.getInstance().stop();
        NateSaveExecutor.shutdown();
        LogicBlockExecutor.shutdown();
        DebugMessageHandler.closeAllDebugSessions();
        try {
            CacheManagement.terminate();
            // STOPPED is reached only if the caches terminate without an error.
            moveTo(ServerLifecycleState.STOPPED);
        } catch (NwException ex) {
            NwServerLogger.error("Server stop failed.", ex);
        }
    }

    /**
     * Logged before the listeners run. The state changes only after all of them return, so a
     * throwing listener leaves the old state and the listeners after it untold.
     */
    private void moveTo(ServerLifecycleState newState) throws NwException {
        final ServerLifecycleState oldState = state;
        NwServerLogger.startup("Lifecycle " + oldState + " -> " + newState);
        for (ServerLifecycleListener listener : LISTENERS) {
            listener.transition(oldState, newState);
        }
        state = newState;
    }

    private static int setting(String key, int defaultValue) {
        // A missing or non-numeric setting gives defaultValue.
        return ConfigProperties.getProperty(Integer.class, key, defaultValue);
    }

    /**
     * With a distributed cache (DistCachePath), listens to the channels that the servers publish
     * on: cache clearing, socket notifications and debugger messages.
     */
    private void subscribe(NotifySocket sockets) {
        if (StringUtils.isEmpty(ConfigProperties.getDistCachePath())) {
            return;
        }
        redis = RedisClient.create(URI.create(ConfigProperties.getDistCachePath()));
        // Messages are handled on the subscriber thread. A failure is logged, and the subscription
        // goes on.
        subscriber = new JedisPubSub() {
            @Override
            public void onMessage(String channel, String message) {
                try {
                    switch (channel) {
                        case "nw_cache" -> CacheManagement.handleMessage(message);
                        case "nw_notify" -> sockets.send(message);
                        // Anything else, i.e. nw_debug, the only other channel subscribed.
                        default -> DebugMessageHandler.handleMessage(message);
                    }
                } catch (Exception ex) {
                    NwServerLogger.error(() -> "Failed to handle a message of channel " + channel, ex);
                }
            }
        };
        // subscribe blocks for as long as the subscription lasts, hence its own thread; as a
        // daemon it never keeps the JVM alive.
        final Thread thread = new Thread(() -> redis.subscribe(subscriber, "nw_cache", "nw_notify", "nw_debug"),
                "RedisSubscriber");
        thread.setDaemon(true);
        thread.start();
    }
}
