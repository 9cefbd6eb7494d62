package net.sysaza.systemvalues.framework;

import net.sysaza.systemvalues.lookups.SystemEngineKey;

/**
 * This is the super-interface which is implemented by all system-engine-specific system engine contexts which can be
 * used to get system values involving a particular system engine. See the definition and documentation of each
 * implementation of this interface for more details about its use. Only one engine context instance may be provided
 * for each engine per
 * {@link net.sysaza.systemvalues.SystemValueManager#getMany(net.sysaza.nwcontext.NwContext, java.util.Collection)}
 * call.
 */

public interface SystemEngineContext {

	/**
	 * Must return a non-null engine, as the manager keys and compares contexts by it.
	 */
	public SystemEngineKey getAssociatedSystemEngine();
}
