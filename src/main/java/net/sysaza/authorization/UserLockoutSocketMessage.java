/*
 * Websocket message marked UserLockout at construction; UserHandler sets its user name and tenant
 * ID, then publishes it per tenant.
 */
package net.sysaza.authorization;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.websockets.WebSocketMessage;
import net.sysaza.websockets.WebSocketMessagePayloadType;

@NwDataEnabled
public class UserLockoutSocketMessage extends WebSocketMessage {

	public UserLockoutSocketMessage() {
		super.payloadType = WebSocketMessagePayloadType.UserLockout;
	}
}
