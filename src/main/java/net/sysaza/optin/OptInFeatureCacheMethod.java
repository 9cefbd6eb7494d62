/*
 * Links the opt-in cache to the cache-message system. It subscribes only to OPTIN messages, and a
 * message or a full clear empties the whole opt-in cache, ignoring the message contents and the
 * clearSys flag.
 */
package net.sysaza.optin;

import java.util.Set;

import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;
import net.sysaza.utilities.NwServerLogger;

public class OptInFeatureCacheMethod implements CacheMethod {

	private final static Set<CacheMessageType> CACHE_MESSAGES_TYPES = Set.of(CacheMessageType.OPTIN);
	
	@Override
	public Set<CacheMessageType> getTypes() {
		return CACHE_MESSAGES_TYPES;
	}

	@Override
	public void execute(CacheMessage cacheMessage) {
		NwServerLogger.trace(() -> "Clearing the Opt In cache");
		OptInFeatureImpl.clearAll();
	}

	@Override
	public void clearAll(boolean clearSys) {
		OptInFeatureImpl.clearAll();
	}

	@Override
	public boolean requiresSyncClearing() {
		return true;
	}
}
