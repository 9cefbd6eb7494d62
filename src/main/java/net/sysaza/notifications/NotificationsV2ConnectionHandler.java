/*
 * Sends a connecting WebSocket client its current notification counts, unread and total by
 * severity, when the V2NotificationsEnabled property allows it; the property defaults to true. A
 * user context scoped to the given tenant and zone is built and closed once the counts are
 * gathered. The counts message is then turned into a Document and sent as JSON.
 */
package net.sysaza.notifications;

import java.util.Set;

import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.websockets.WebSocketLifecycleListener;
import net.sysaza.websockets.WebSocketMessagePayloadType;

import org.bson.Document;
import org.glassfish.grizzly.websockets.WebSocket;

public class NotificationsV2ConnectionHandler implements WebSocketLifecycleListener {

    @Override
    public Set<WebSocketMessagePayloadType> getTypes() {
        // This listener is registered only for NotificationsV2Counts payloads.
        return Set.of(WebSocketMessagePayloadType.NotificationsV2Counts);
    }

    @Override
    public void onEveryConnect(final String userName, final String recipientNwId, final String tenant,
            final String zone, final WebSocket webSocket)
            throws NwException {

        if (ConfigProperties.getProperty(Boolean.class, "V2NotificationsEnabled", Boolean.TRUE)) {

            final NotificationCountsMessage payload;
            try (final NwUserContext nwUserCtx = new NwUserContextBuilder(userName).setTenant(tenant).setZone(zone)
                    .build()) {
                payload = NotificationUtilities.getNotificationCountForUserTenant(nwUserCtx, userName, recipientNwId,
                        tenant);
            }

            // Runs after the context is closed; only the finished counts message is needed from
            // here on.
            final Document webSocketMessage = NwDataUtils.objectToDocument(payload);

            webSocket.send(webSocketMessage.toJson());
        }
    }
}
