package net.sysaza.server.lifecycle;

/**
 * The states a server goes through, in order: STARTING, INITIALIZING (caches are loaded), RUNNING
 * (serving requests), STOPPING and STOPPED.
 */
public enum ServerLifecycleState {
    /**
     * NwServer only moves forward through these, and stop() acts only from RUNNING.
     */
    STARTING,
    INITIALIZING,
    RUNNING,
    STOPPING,
    STOPPED
}
