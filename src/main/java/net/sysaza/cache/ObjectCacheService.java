package net.sysaza.cache;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The server's object caches, by name, and their invalidation when records change.
 */
public final class ObjectCacheService {

    /**
     * What was done to a record.
     */
    public enum TableOperationType {
        INSERT,
        UPDATE,
        DELETE
    }

    private static final ObjectCacheService SERVICE = new ObjectCacheService();

    private final Map<String, ObjectCache<?>> caches = new ConcurrentHashMap<>();

    private ObjectCacheService() {
    }

    public static @NonNull ObjectCacheService getService() {
        return SERVICE;
    }

    /**
     * @return the cache of the config's name, created on first use
     */
    @SuppressWarnings("unchecked")
    public <T> @NonNull ObjectCache<T> attachOrCreateCache(@NonNull NwBasicContext ctx, @NonNull ObjectCacheConfig<T> config) {
        // Caches are looked up by name only. A later config with the same name gets the existing
        // cache, and its own settings are not used. The cast relies on every caller using one
        // object type per name.
        return (ObjectCache<T>) caches.computeIfAbsent(config.getCacheName(), name -> {
            NwServerLogger.trace(() -> "Creating object cache " + name + " for table " + config.getTableName()
                    + " (zone " + ctx.getZone() + ")");
            return new ObjectCache<>(config);
        });
    }

    /**
     * Drops the cached objects of the context's tenant that depend on the table and whose key
     * fields have the record's values (all of them when no key field is given).
     */
    public void notifyTableOperation(@NonNull NwBasicContext ctx, @NonNull TableOperationType operation,
            @Nullable BdmType bdmType, @NonNull String table, @Nullable List<String> keyFields, @NonNull Document record) {
        NwServerLogger.trace(() -> "Object caches: " + operation + " on " + bdmType + " table " + table);
        // The table dependency is checked by invalidateIf; here only the tenant and the key values
        // are tested.
        caches.values().forEach(cache -> cache.invalidateIf(table, (key, tables) ->
                Objects.equals(key.getTenantId(), ctx.getTenant()) && matches(key, keyFields, record)));
    }

    private static boolean matches(ObjectCacheKey key, @Nullable List<String> keyFields, Document record) {
        // Without key fields, or for a key with no key-field map, every entry of the tenant that
        // depends on the table goes.
        if (keyFields == null || key.getMultiKeys() == null) {
            return true;
        }
        // Only fields the key holds are compared, against the record's value as a string. With key
        // fields [Code, Type], a key {Code=A} and a record with Code A, the entry is dropped
        // whatever Type is. A key sharing no field with the list is always dropped.
        return keyFields.stream().filter(key.getMultiKeys()::containsKey)
                .allMatch(field -> Objects.equals(key.getMultiKeys().get(field), Objects.toString(record.get(field), null)));
    }

    /**
     * Drops the cached objects of the context's zone, of every tenant.
     */
    public void invalidateAll(@NonNull NwBasicContext ctx) {
        // A null table selects entries whatever they depend on.
        caches.values().forEach(cache -> cache.invalidateIf(null, (key, tables) -> Objects.equals(key.getZone(), ctx.getZone())));
    }

    /**
     * Drops every cached object when the server is the one named (or "All").
     */
    public void invalidateAllByServer(@NonNull NwBasicContext ctx, @Nullable String serverId) {
        if (StringUtils.equalsAny(serverId, "All", ConfigProperties.getServerId())) {
            NwServerLogger.trace(() -> "Object caches reset by " + ctx.getUser());
            caches.values().forEach(cache -> cache.invalidateIf(null, (key, tables) -> true));
        }
    }

    /**
     * A null tenant or zone matches only keys whose tenant or zone is null.
     */
    public void invalidateAllInTableByTenantAndZone(@NonNull String table, @Nullable String tenant, @Nullable String zone) {
        caches.values().forEach(cache -> cache.invalidateIf(table, (key, tables) ->
                Objects.equals(key.getTenantId(), tenant) && Objects.equals(key.getZone(), zone)));
    }
}
