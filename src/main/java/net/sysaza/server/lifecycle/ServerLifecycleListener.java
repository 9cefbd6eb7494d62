package net.sysaza.server.lifecycle;

import net.sysaza.utilities.exceptions.NwException;

/**
 * Told of each move of the server from one lifecycle state to the next. Implementations are found
 * with {@link java.util.ServiceLoader}.
 */
public interface ServerLifecycleListener {

    /**
     * @param oldState the state being left
     * @param newState the state being entered
     * @throws NwException when the listener fails; the server does not go on to the new state
     */
    void transition(ServerLifecycleState oldState, ServerLifecycleState newState) throws NwException;
}
