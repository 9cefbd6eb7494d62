/*
 * Registers a websocket lifecycle listener that claims only the UserLockout payload type, returned
 * as a one-element immutable set.
 */
package net.sysaza.authorization;

import java.util.Set;

import net.sysaza.websockets.WebSocketLifecycleListener;
import net.sysaza.websockets.WebSocketMessagePayloadType;

public class UserLockoutConnectionHandler implements WebSocketLifecycleListener {

	@Override
	public Set<WebSocketMessagePayloadType> getTypes() {
		return Set.of(WebSocketMessagePayloadType.UserLockout);
	}
}
