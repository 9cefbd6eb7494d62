package net.sysaza.utilities.pubsub;

import java.net.URI;

import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;

import org.checkerframework.checker.nullness.qual.NonNull;

import redis.clients.jedis.RedisClient;

/**
 * Publishes messages on the channels of the distributed cache, the Redis server at
 * ConfigProperties.getDistCachePath() (a redis:// URI), that all servers listen to (cache
 * clearing, socket notifications, debugger messages). Close it when done.
 */
public final class RedisPubHandler implements AutoCloseable {

    private final RedisClient redis;

    public RedisPubHandler() {
        // URI.create throws IllegalArgumentException on a malformed path, so construction fails
        // then.
        this.redis = RedisClient.create(URI.create(ConfigProperties.getDistCachePath()));
    }

    /**
     * Publishes the message; a failure is logged, as publishing is best effort.
     */
    public void publish(@NonNull String channel, @NonNull String message) {
        // Only runtime failures are caught. The caller is never told that a publish failed.
        try {
            redis.publish(channel, message);
        } catch (RuntimeException ex) {
            NwServerLogger.error(() -> "Unable to publish to Redis channel " + channel, ex);
        }
    }

    @Override
    public void close() {
        redis.close();
    }
}
