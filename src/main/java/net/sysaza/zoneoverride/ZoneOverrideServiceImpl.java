/*
 * Resolves zone overrides in two cached steps. getOverrides first finds the configuration name
 * assigned to the context's zone and tenant, then fetches the detail record for that tenant,
 * configuration, table and object. It returns NOT_OVERRIDDEN when the feature is off, no name is
 * assigned, or the name is empty. The two nested cache-method classes each handle one cache
 * message type, and clear or remove entries in the single service instance's caches.
 */
package net.sysaza.zoneoverride;

import java.util.Optional;
import java.util.Set;

import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Service that provides {@link ZoneOverrides} for a given zone and tenant, table and object.
 */
final class ZoneOverrideServiceImpl implements ZoneOverrideService {
    private static class Singleton {
        private static final ZoneOverrideServiceImpl INSTANCE = new ZoneOverrideServiceImpl();
    }

    static ZoneOverrideServiceImpl getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * Both caches are singletons held by the singleton service; the nested cache-method classes
     * reach them through getInstance.
     */
    private final ZoneOverrideAssignmentCache assignmentCache = ZoneOverrideAssignmentCache.getInstance();
    private final ZoneOverrideConfigDetailCache overrideCache = ZoneOverrideConfigDetailCache.getInstance();

    private ZoneOverrideServiceImpl() {
    }


    @Override
    public ZoneOverrides getOverrides(@NonNull NwBasicContext ctx, @NonNull String table, @NonNull String objectName) {
        // Checked on every call; defaults to true when the property is not set.
        if (isEnabled()) { // Get current zone and tenant override configuration name
            Optional<String> configName = assignmentCache.get(new ZoneOverrideAssignmentCacheKey(
                    ctx.getZone(), ctx.getTenant()));
            // An empty Optional means no assignment exists for this zone and tenant; an empty name
            // is treated the same way.
            if (configName.isPresent()) {
                String name = configName.get();
                if (StringUtils.isNotEmpty(name)) { // Get the corresponding field overrides
                    // Uses the context tenant again; the zone only decides which configuration
                    // name is chosen, not which detail key is built.
                    return overrideCache.get(new ZoneOverrideConfigDetailCacheKey(
                            ctx.getTenant(), name, table, objectName));
                }
            }
        }
        // Disabled or nothing matched
        return ZoneOverrideConstants.NOT_OVERRIDDEN;
    }

    Optional<String> getConfigDetailNwId(@NonNull NwBasicContext ctx, @NonNull String table,
                                         @NonNull String objectName) {
        ZoneOverrides overrides = getOverrides(ctx, table, objectName);
        // Tells a real record apart from the NOT_OVERRIDDEN sentinel by its type, since only a
        // record carries an nwId; with the feature disabled, the result is always empty.
        if (overrides instanceof ZoneOverrideConfigDetail) {
            return Optional.of(((ZoneOverrideConfigDetail) overrides).getNwId());
        } else {
            return Optional.empty();
        }
    }

    static boolean isEnabled() {
        return ConfigProperties.getProperty(Boolean.class, "ZoneOverridesEnabled", true);
    }

    public static final class ZoneOverrideConfigDetailCacheMethod
            extends CacheMethodBase<ZoneOverrideConfigDetailCacheKey> {

        @Override
        public Set<CacheMessageType> getTypes() {
            return Set.of(CacheMessageType.ZONE_OVERRIDE_CONFIG_DETAIL);
        }

        @Override
        protected ZoneOverrideConfigDetailCacheKey fromCacheMessageKey(@NonNull String json)
                throws NwSysDataUtilsException {
            // Parses the key JSON from a cache message; a conversion failure is passed on to
            // CacheMethodBase as the checked exception.
            return NwDataUtils.documentToObject(ZoneOverrideConfigDetailCacheKey.class, json);
        }

        @Override
        void clear() {
            // Reaches the cache through getInstance, so it acts on the same cache object that
            // getOverrides reads.
            ZoneOverrideServiceImpl.getInstance().overrideCache.clear();
        }

        @Override
        void remove(ZoneOverrideConfigDetailCacheKey key) {
            // Matching relies on the key's equals, so only tenant, configuration, table and object
            // have to agree.
            ZoneOverrideServiceImpl.getInstance().overrideCache.remove(key);
        }
    }

    public static final class ZoneOverrideAssignmentCacheMethod
            extends CacheMethodBase<ZoneOverrideAssignmentCacheKey> {

        @Override
        public Set<CacheMessageType> getTypes() {
            return Set.of(CacheMessageType.ZONE_OVERRIDE_ASSIGNMENTS);
        }

        @Override
        protected ZoneOverrideAssignmentCacheKey fromCacheMessageKey(@NonNull String json)
                throws NwSysDataUtilsException {
            return NwDataUtils.documentToObject(ZoneOverrideAssignmentCacheKey.class, json);
        }

        @Override
        void clear() {
            ZoneOverrideServiceImpl.getInstance().assignmentCache.clear();
        }

        @Override
        void remove(ZoneOverrideAssignmentCacheKey key) {
            // Evicts a single assignment entry; the next getOverrides call for that zone and
            // tenant reloads it.
            ZoneOverrideServiceImpl.getInstance().assignmentCache.remove(key);
        }
    }
}
