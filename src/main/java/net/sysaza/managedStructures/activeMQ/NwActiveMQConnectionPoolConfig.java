package net.sysaza.managedStructures.activeMQ;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * What a pool of connections to an ActiveMQ cluster connects with: the broker URI and the
 * credentials.
 */
public final class NwActiveMQConnectionPoolConfig {

    private final String uri;
    private final String user;
    private final String password;

    /**
     * The values are held as given. The password stays a plain String for the life of the object.
     */
    public NwActiveMQConnectionPoolConfig(@NonNull String uri, @NonNull String user, @NonNull String password) {
        this.uri = uri;
        this.user = user;
        this.password = password;
    }

    public @NonNull String getUri() {
        return uri;
    }

    public @NonNull String getUser() {
        return user;
    }

    public @NonNull String getPassword() {
        return password;
    }
}
