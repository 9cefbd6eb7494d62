package net.sysaza.dataaccess.nate;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Simple cache for security profiles that can be maintained during a single Nate session.
 */
final class SecurityProfileCache {

    /**
     * A utility class, not really for instantiation.
     */
    private SecurityProfileCache() {
    }

    /**
     * A context key for storing the Map of security profile for the current Nate container.
     */
    private static final String CTX_CACHE_KEY = "_nateSecProfileCache";

    /**
     * Adds a security profile for the specified nwId to a Map associated with the current context.
     * 
     * @param nwCtx     The NwContext under which the cache is maintained.
     * @param tableName The name of the table that this security profile applies to.
     * @param nwId      The NwID of the Nate record that this security profile applies to.
     * @param secProf   The security profile that will be associated with the given
     *                  NwID.
     */
    static void putProfile(@NonNull NwContext nwCtx, @NonNull String tableName, @NonNull String nwId,
            @NonNull SecurityProfile secProf) {
        // tableName and nwId together form the cache key, so neither may be null. secProf itself
        // is not checked and may be stored as null.
        Objects.requireNonNull(nwCtx, "context can not be null");
        Objects.requireNonNull(tableName, "Table name can not be null");
        Objects.requireNonNull(nwId, "nwId can not be null");
        Map<String, SecurityProfile> cache = getCache(nwCtx);
        // The key is "table$nwId". For example, table "Orders" and id "a1" give "Orders$a1", so
        // the same id in two tables keeps separate entries.
        cache.put(tableName + "$" + nwId, secProf);
    }

    /**
     * Retrieves a security profile for the specified nwId from a Map associated with
     * the current context.
     * 
     * @param nwCtx     The NwContext under which the cache is maintained.
     * @param tableName The name of the table for which the record's security
     *                  profile should be found.
     * @param nwId      The NwID of the Nate record for which the security profile
     *                  should be found.
     * @return The security profile associated with the nwId, or null if none was
     *         found.
     */
    static SecurityProfile getProfile(@NonNull NwContext nwCtx, @NonNull String tableName, @NonNull String nwId) {
        Objects.requireNonNull(nwCtx, "context can not be null");
        Objects.requireNonNull(tableName, "Table name can not be null");
        Objects.requireNonNull(nwId, "nwId can not be null");
        Map<String, SecurityProfile> cache = getCache(nwCtx);
        // Returns null both when nothing was cached and when a null profile was stored.
        return cache.get(tableName + "$" + nwId);
    }

    /**
     * Clears the cache held in the given context.
     * 
     * @param nwCtx The context for which the security profile should be cleared.
     */
    static void clearCache(NwContext nwCtx) {
        // Dropping the context property discards the whole map; the next access creates a fresh,
        // empty one.
        nwCtx.removeProperty(CTX_CACHE_KEY);
    }

    /**
     * Gets the Map from the current context, or creates a new initialized Map if
     * one does not exist.
     * 
     * @param nwCtx NwContext from which to get the Map.
     * @return Map associated with the current context.
     */
    private static Map<String, SecurityProfile> getCache(NwContext nwCtx) {

        // The map lives in the context, so every caller that shares this context also shares the
        // cache.
        Map<String, SecurityProfile> cache = nwCtx.getProperty(Map.class, CTX_CACHE_KEY);

        if (cache == null) {
            cache = new HashMap<>();
            nwCtx.setProperty(CTX_CACHE_KEY, cache);
        }

        return cache;
    }
}
