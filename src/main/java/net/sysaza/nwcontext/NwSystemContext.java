/*
 * Supplies system-level contexts in three forms: a shared instance built lazily for normal system
 * work, a fresh uncached one for startup, and a bootstrap one with no user. The shared instance
 * lives in a volatile static and is rebuilt after clearContext; only it is reused.
 */
package net.sysaza.nwcontext;

import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

public class NwSystemContext extends NwContext {
    /**
     * Volatile so the unsynchronized null check in getSysCtx sees a fully built instance published
     * by createSystemCtx.
     */
    private static volatile NwSystemContext sysCtx;

    NwSystemContext(NwUserContextBuilder builder) throws NwException {
        super(builder);
    }

    public static NwSystemContext getSysCtx() throws NwException {
        if (sysCtx != null) {
            return sysCtx;
        } else {
            return createSystemCtx();
        }
    }

    /**
     * Re-checks under the class lock so concurrent first callers build a single instance and the
     * rest return it.
     */
    private static synchronized NwSystemContext createSystemCtx() throws NwException {
        if (sysCtx == null) {
            final String systemUser = ConfigProperties.getSystemUser();
            sysCtx = new NwUserContextBuilder(systemUser)
                    .setZone(ConfigProperties.getSystemZone())
                    .setCacheMode(true)
                    .buildSystem();
        }
        return sysCtx;
    }

    /**
     * Builds a new context on each call, never stored in sysCtx, with caching off and, via
     * buildSystemStarup, security skipped.
     */
    public static NwSystemContext getSysCtxStartup() throws NwException {
        final String systemUser = ConfigProperties.getSystemUser();
        return new NwUserContextBuilder(systemUser)
                .setZone(ConfigProperties.getSystemZone())
                .setCacheMode(false)
                .buildSystemStarup();
    }

    public static NwSystemContext getBootStrapCtx() throws NwException {
        return new NwUserContextBuilder().buildBootStrap();
    }

    /**
     * The next getSysCtx call rebuilds from the current configured user and zone.
     */
    public static synchronized void clearContext() {
        sysCtx = null;
    }

    @Override
    void contextAllowsMutation() {
        // Logs and then throws whenever this context carries the system flag.
        if (isSys) {
            RuntimeException e = new UnsupportedOperationException("Operation not supported for system context.");
            NwServerLogger.error(() -> "Unsupported operation on system context.", e);
            throw e;
        }
    }

}
