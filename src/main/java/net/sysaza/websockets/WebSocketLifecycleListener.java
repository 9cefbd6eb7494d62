package net.sysaza.websockets;

import java.util.Set;

import net.sysaza.utilities.exceptions.NwException;

import org.glassfish.grizzly.websockets.WebSocket;

/**
 * Listens to the life of the server's web socket connections for the payload types it handles.
 */
public interface WebSocketLifecycleListener {

    /**
     * @return the payload types this listener handles.
     */
    Set<WebSocketMessagePayloadType> getTypes();

    /**
     * Called each time a client's socket connects (first connect and reconnects). Listeners that
     * only register their types send nothing on connect, which is the default.
     */
    default void onEveryConnect(String userName, String recipientNwId, String tenant, String zone,
            WebSocket webSocket) throws NwException {
        // Nothing to send for listeners that only route their payload types.
    }
}
