package net.sysaza.server;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.authentication.AccessHandler;
import net.sysaza.authentication.JwtTokenHandler;
import net.sysaza.authentication.JwtVersion;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.websockets.WebSocketLifecycleListener;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.SimpleWebSocket;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketListener;

/**
 * The notification web socket. A client sends its access token as its first message; the socket
 * then belongs to the token's user, every WebSocketLifecycleListener is told of the connect, and
 * the messages published for that user and tenant ({@link #send}) go to it.
 */
final class NotifySocket extends WebSocketApplication {

    /**
     * Found once, when the class loads, through ServiceLoader; each listener hears of every socket
     * that passes its token check.
     */
    private static final List<WebSocketLifecycleListener> LISTENERS = ServiceLoader
            .load(WebSocketLifecycleListener.class).stream().map(ServiceLoader.Provider::get).toList();

    private final Map<WebSocket, JwtTokenHandler> users = new ConcurrentHashMap<>();

    @Override
    public WebSocket createSocket(ProtocolHandler handler, HttpRequestPacket request, WebSocketListener... listeners) {
        // The plain socket: the default one wraps the request for a servlet API this server lacks.
        return new SimpleWebSocket(handler, listeners);
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        // Only the first message counts: once a socket has a user, its later messages are ignored.
        if (users.containsKey(socket)) {
            return;
        }
        try {
            // The message is the bare token; the "Bearer " prefix gives it the form of an
            // Authorization header. A checked or runtime failure refuses the socket.
            final JwtTokenHandler token = AccessHandler.instance.hasAccess("Bearer " + text.trim(), false, false,
                    new String[0], false, "", JwtVersion.SEC_TBD);
            // Stored before the listeners are told, so a message arriving meanwhile is ignored
            // rather than read as another token.
            users.put(socket, token);
            for (WebSocketLifecycleListener listener : LISTENERS) {
                listener.onEveryConnect(token.getUser(), token.getIdUser(), token.getTenant(), token.getZone(), socket);
            }
        } catch (NwException | RuntimeException ex) {
            NwServerLogger.info(() -> "Web socket refused: " + ex.getMessage());
            socket.close(WebSocket.NORMAL_CLOSURE, "Invalid token");
        }
    }

    @Override
    public void onClose(WebSocket socket, DataFrame frame) {
        // Dropping the entry keeps send() from picking this socket again.
        users.remove(socket);
        super.onClose(socket, frame);
    }

    /**
     * Sends a message (JSON) to the open sockets of its recipient, its UserName in its TenantID.
     */
    void send(String message) {
        // Parsed once for all sockets; text that is not JSON throws, and the subscriber in
        // NwServer logs it.
        final Document doc = Document.parse(message);
        // Every socket is scanned, and a user with several open sockets gets the message on each.
        // Names compare ignoring case; a message without UserName or TenantID matches only tokens
        // whose value is also null.
        users.forEach((socket, token) -> {
            if (socket.isConnected() && StringUtils.equalsIgnoreCase(token.getUser(), doc.getString("UserName"))
                    && StringUtils.equalsIgnoreCase(token.getTenant(), doc.getString("TenantID"))) {
                socket.send(message);
            }
        });
    }
}
