/*
 * Immutable holder of tenant, zone, optional username and lifecycle that MessageFramework hands to
 * a MessageQueuerService along with the request.
 */
package net.sysaza.messaging;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Used to pass context information to an implementation of MessageQueuerService.
 *
 */
public class MessageContext {
    private final String tenant;
    private final String zone;
    private final String username;
    private final String lifecycle;

    /**
     * Package-private, so only messaging-package code builds contexts; username may be null.
     */
    MessageContext(String tenant, String zone, @Nullable String username, String lifecycle) {
        this.tenant = tenant;
        this.zone = zone;
        this.username = username;
        this.lifecycle = lifecycle;
    }

    public String getTenant() {
        return tenant;
    }

    public String getZone() {
        return zone;
    }

    /**
     * May return null when no user was given.
     */
    public String getUsername() {
        return username;
    }

    public String getLifecycle() {
        return lifecycle;
    }

}
