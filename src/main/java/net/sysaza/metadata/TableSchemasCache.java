package net.sysaza.metadata;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.GzipUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.cache2k.CacheEntry;
import org.cache2k.io.CacheLoaderException;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A read-through cache for TableSchemas. If the cache is enabled and has not been preloaded, the first
 * access of any given entry must go directly to the database; once read, the data is cached and all
 * subsequent accesses of the same entry are served from the cache.
 * <p>
 * Preloading fetches a limited number of TableSchemas entries from the database during startup.
 */
public final class TableSchemasCache {
    /**
     * Fixed table name and database type used by both the preload query and the single-entry
     * reload.
     */
    private static final Map.Entry<String, BdmType> TABLE_SCHEMAS_TABLE_ENTRY = new AbstractMap.SimpleEntry<>("TableSchemas", BdmType.TENANTCORE);
    private static final Map<String, NwDataFieldType> TABLE_SCHEMAS_FIELD_TYPE_MAP = Map.of("nwId", NwDataFieldType.ID, "nwTenantStripe", NwDataFieldType.TEXT,
            "Lifecycle", NwDataFieldType.TEXT, "TableSchema", NwDataFieldType.TEXT, "nwNateId", NwDataFieldType.ID);
    /**
     * Readers share the read lock; preload and reload take the write lock so lookups never see a
     * half-cleared or half-reloaded cache.
     */
    private static final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Schema keys already preloaded. Zones that share a schema key are read from the database only
     * once.
     */
    private static final Set<String> loadedSchemas = new HashSet<>();
    private static final AtomicBoolean isLoaded = new AtomicBoolean(false);

    /**
     * Holds the zoneId for use in the CacheLoader
     */
    private static final ThreadLocal<String> zoneThreadLocal = new ThreadLocal<>();
    /**
     * Entries never expire and are only evicted by capacity. Null values are not allowed, so
     * reloadEntry always returns an entry, possibly empty.
     */
    private static final Cache<TableSchemaCacheKey, TableSchemaCacheEntry> tableSchemaCache = new Cache2kBuilder<TableSchemaCacheKey, TableSchemaCacheEntry>() {}
            .name("TableSchemasCache")
            .entryCapacity(getMaxCacheSize())
            .storeByReference(true)
            .eternal(true)
            .permitNullValues(false)
            .loader(key -> {
                String zone = zoneThreadLocal.get();
                return reloadEntry(key.storedTableName, key.tenant, zone);
            }).build();

    private TableSchemasCache() {
    }

    /**
     * Load the TableSchemas cache into memory.
     * <p>
     * The number of TableSchemas read during preload is limited by a configuration value.
     */
    public static void loadCache() {
        if (isCacheEnabled()) {
            try {
                lock.writeLock().lock();
                long timeStart = System.currentTimeMillis();
                NwServerLogger.startup(" Preloading TableSchemas Cache . . .");
                // Reset first so isLoaded stays false while the preload runs and after a failed
                // preload.
                isLoaded.set(false);
                loadedSchemas.clear();
                tableSchemaCache.clear();

                long loadCount = 0;
                long fetchLimit = getMaxCacheSize();
                List<String> zones = getServerZones();
                for (String zone : zones) {
                    // The count carries across zones so the limit caps the total over all zones,
                    // not each zone.
                    loadCount = loadZone(zone, loadCount);
                    if (loadCount >= fetchLimit) {
                        break;
                    }
                }
                isLoaded.set(true);
                long timeDone = System.currentTimeMillis();
                // Duration is whole seconds, because elapsed milliseconds are divided by 1000.
                NwServerLogger.startup(String.format(" TableSchemas Cache Preload Complete. Zones=%d, Schemas=%d, Records=%d, Duration=%d",
                        zones.size(), loadedSchemas.size(), loadCount, (timeDone - timeStart) / 1000));
            } catch (NwException ex) {
                NwServerLogger.error("TableSchemas cache load error.", ex);
                // A preload failure is turned into a runtime exception so startup stops instead of
                // running with a partial cache.
                throw new NwMetadataRuntimeException(ex, NwMetadataRuntimeException.ErrorCode.TABLE_SCHEMA_CACHE_LOAD_FAILED);
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * @return true only if first preload is complete and not currently running.
     */
    public static boolean isLoaded() {
        return isLoaded.get();
    }

    /**
     * Get the TableSchemas from cache using the passed in parameters.
     * <p>
     * If the cache does not contain the requested TableSchemas, it is loaded into the cache
     * from the database of the context's zone.
     * <p>
     * The parameters are checked in this order:
     * 1. current tenant
     * 2. parent tenant
     * 3. base tenant
     */
    public static Document getDocument(@NonNull NwContext ctx, @NonNull String tableName, @NonNull String currentLifecycle) throws NwException {
        Document result = null;
        if (isCacheEnabled()) {
            try {
                lock.readLock().lock();
                String zone = ctx.getZone();
                Objects.requireNonNull(zone, "zone can not be null");
                // Must be set before any cache get so the loader sees this zone. The finally block
                // clears it so a pooled thread keeps no stale zone.
                zoneThreadLocal.set(zone);

                String currentTenant = ctx.getTenant();
                String baseTenant = ctx.getBaseTenant();
                String baseLifecycle = ctx.getZoneData().getBaseLife();
                String schemaKey = ctx.getZoneData().getDbDetlsCore().getCoreCacheKey();
                String parentTenant = ctx.getTenantData().getParentTenant();

                //check the current tenant
                result = getDocumentForTenant(tableName, schemaKey, currentTenant, currentLifecycle, baseLifecycle);

                //check the parent tenant
                if (result == null && StringUtils.isNotEmpty(parentTenant)) {
                    result = getDocumentForTenant(tableName, schemaKey, parentTenant, currentLifecycle, baseLifecycle);
                }

                //check for the base tenant
                if (result == null) {
                    result = getDocumentForTenant(tableName, schemaKey, baseTenant, currentLifecycle, baseLifecycle);
                }
            } catch (IOException ex) {
                NwServerLogger.error("Error getting a record from the TableSchemas cache", ex);
            } catch (CacheLoaderException ex) {
                // Loader failures come wrapped by the cache. Database errors are rethrown to the
                // caller; other causes are only logged and null is returned.
                if (ex.getCause() instanceof NwException) {
                    throw (NwException) ex.getCause();
                }
                NwServerLogger.error("Error getting a record from the TableSchemas cache", ex.getCause());
            } finally {
                lock.readLock().unlock();
                zoneThreadLocal.remove();
            }
        }
        return result;
    }

    /**
     * Return the Document for the passed TableSchema, within the specified schemaKey and tenant, in the current
     * lifecycle or else the base lifecycle. If neither is found, null is returned.
     */
    private static Document getDocumentForTenant(String tableName, String schemaKey, String tenant, String currentLifecycle, String baseLifecycle) throws IOException {
        Document result = null;
        // A miss runs the loader, which stores an entry even when it is empty, so later misses for
        // that key skip the database.
        TableSchemaCacheEntry tenantEntry = tableSchemaCache.get(new TableSchemaCacheKey(tableName, tenant, schemaKey));
        if (tenantEntry != null) {
            result = tenantEntry.getDocument(currentLifecycle);
            if (result == null) {
                result = tenantEntry.getDocument(baseLifecycle);
            }
        }
        return result;
    }

    /**
     * Reload the cache entry with the database's values for the requested table, tenant, and zoneId
     */
    public static void reload(@NonNull String tableName, @NonNull String tenant, @NonNull String zone) throws NwException {
        if (isCacheEnabled()) {
            try {
                // Holding the write lock blocks lookups while the entry is replaced and the linked
                // cache is cleared, so no reader sees the old data mid-update.
                lock.writeLock().lock();
                NwSystemContext sysCtx = NwSystemContext.getSysCtx();
                CloudZones zoneData = sysCtx.getTenantData().getZoneData(zone, true);
                String schemaKey = zoneData.getDbDetlsCore().getCoreCacheKey();
                TableSchemaCacheKey key = new TableSchemaCacheKey(tableName, tenant, schemaKey);
                try {
                    NwServerLogger.trace(() -> String.format("Reloading TableSchemas cache for key: %s", key));
                    // Put replaces the whole entry, so lifecycles deleted in the database also
                    // disappear from the cache.
                    tableSchemaCache.put(key, reloadEntry(tableName, tenant, zone));
                } catch (IOException e) {
                    throw new NwSysMetadataLoaderException(NwSysMetadataLoaderException.ErrorCode.TABLE_SCHEMA_CACHE_LOAD_FAILED, tableName);
                }

                //clear the cache associated with the TableSchema record
                BdmProcessor.clearCache(tenant, tableName, zoneData.getDbDetlsCore().getDbKeyName());
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    private static long getMaxCacheSize() {
        // One setting serves as both the cache entry capacity and the preload record limit.
        // Default 50,000.
        return ConfigProperties.getProperty(Long.class, "TableSchemasCacheSize", 50_000L);
    }

    /**
     * Preload the zone if it has not been loaded yet.
     * The loadCount is passed-in and returned as that is used as a part of the segmented preloading check.
     */
    private static long loadZone(String zone, long loadCount) throws NwException {
        NwSystemContext sysCtx = NwSystemContext.getBootStrapCtx();
        CloudZones zoneData = sysCtx.getTenantData().getZoneData(zone, true);
        String schemaKey = zoneData.getDbDetlsCore().getCoreCacheKey();

        //zones that share the same schemaKey share the cached TableSchemas, so each schema is loaded only once
        if (!loadedSchemas.contains(schemaKey)) {
            // The key is recorded even if loadSchema logged an error, so a later zone with the
            // same key is not retried.
            loadCount = loadSchema(zoneData, schemaKey, loadCount);
            loadedSchemas.add(schemaKey);
        }
        return loadCount;
    }

    /**
     * Preload the TableSchemas into cache, within the schemaKey.
     * The loadCount is updated and returned, which is used to limit the total preload to getMaxCacheSize().
     */
    private static long loadSchema(CloudZones zoneData, String schemaKey, long loadCount) throws NwException {
        long fetchLimit = getMaxCacheSize();
        NwSystemContext sysCtx = NwSystemContext.getBootStrapCtx();
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(sysCtx, BdmType.TENANTCORE, zoneData, null);
             NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(sysCtx, conn.getDbDataBase(), TABLE_SCHEMAS_TABLE_ENTRY)
                     .setFieldTypeMap(TABLE_SCHEMAS_FIELD_TYPE_MAP)
                     .setFilterCriteria(new Document("nwNateId", NateRecordType.LIVE_NATE_ID)) //only get LIVE TableSchemas
                     .setSkipTenancy(true)
                     .setSkipNateProcessing(true)
                     .setStreamMode(true)
                     .build()
                     .execute(conn);
        ) {
            // Uses <=, so up to fetchLimit + 1 records may be read. The count is of records, not
            // cache entries, since several lifecycles share one entry.
            while (rs.hasNext() && loadCount <= fetchLimit) {
                Document doc = rs.next();
                addDocToCache(doc, schemaKey);
                loadCount++;
            }
        } catch (NwException | IOException ex) {
            NwServerLogger.error("Error pre-loading TableSchemas cache", ex);
        }
        return loadCount;
    }

    /**
     * Get a list of Zones that are defined for this server.
     */
    private static List<String> getServerZones() throws NwException {
        CloudServers thisServer = CloudServers.createSvrDetails(ConfigProperties.getServerId());
        // An unknown server id preloads nothing.
        return thisServer != null ? thisServer.getServerZones() : Collections.emptyList();
    }

    /**
     * Add the TableSchemas Document to the cache, within the specified schemaKey.
     */
    private static void addDocToCache(Document doc, String schemaKey) throws IOException {
        String tableName = doc.getString("TableSchema");
        String tenant = doc.getString("nwTenantStripe");
        String lifecycle = doc.getString("Lifecycle");
        // Rows missing a table name, tenant or lifecycle cannot form a key and are skipped.
        if (!StringUtils.isAnyEmpty(tableName, tenant, lifecycle)) {
            TableSchemaCacheKey key = new TableSchemaCacheKey(tableName, tenant, schemaKey);
            // One entry per table, tenant and schema key holds one document per lifecycle. A later
            // row with the same lifecycle replaces the earlier one.
            tableSchemaCache.computeIfAbsent(key, k -> new TableSchemaCacheEntry()).addDocument(lifecycle, doc);
        }
    }

    /**
     * Retrieve the TableSchemas of the requested tenant and the base tenant from the database.
     * The base tenant's documents are added to the cache; the entry for the requested tenant is returned.
     */
    private static TableSchemaCacheEntry reloadEntry(@NonNull String tableName, @NonNull String tenant, @NonNull String zone) throws NwException, IOException {
        NwSystemContext sysCtx = NwSystemContext.getSysCtx();
        CloudZones zoneData = sysCtx.getTenantData().getZoneData(zone, true);
        String schemaKey = zoneData.getDbDetlsCore().getCoreCacheKey();
        String baseTenant = sysCtx.getBaseTenant();

        Document tenantFilter;
        // The base tenant queried alone avoids a redundant $in with two equal values.
        if (tenant.equals(baseTenant)) {
            tenantFilter = new Document("nwTenantStripe", tenant);
        } else {
            tenantFilter = new Document("nwTenantStripe", new Document("$in", Arrays.asList(baseTenant, tenant)));
        }
        Document filter = new Document("$and", Arrays.asList(tenantFilter,
                new Document("nwNateId", NateRecordType.LIVE_NATE_ID), //only get LIVE TableSchemas
                new Document("TableSchema", tableName)));
        TableSchemaCacheEntry returnEntry = new TableSchemaCacheEntry();
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(sysCtx, BdmType.TENANTCORE, zoneData, null);
             NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(sysCtx, conn.getDbDataBase(), TABLE_SCHEMAS_TABLE_ENTRY)
                     .setFieldTypeMap(TABLE_SCHEMAS_FIELD_TYPE_MAP)
                     .setFilterCriteria(filter)
                     .setSkipTenancy(true)
                     .setSkipNateProcessing(true)
                     .setStreamMode(true)
                     .build()
                     .execute(conn);
        ) {
            while (rs.hasNext()) {
                Document doc = rs.next();
                String foundTenantId = doc.getString("nwTenantStripe");
                String lifecycle = doc.getString("Lifecycle");
                if (!StringUtils.isAnyEmpty(foundTenantId, lifecycle)) {
                    // Only the requested tenant's rows form the returned entry. Base-tenant rows
                    // are merged into the cache directly, so they are warmed in the same query.
                    if (foundTenantId.equals(tenant)) { //the returnEntry only deals with the requested tenant
                        returnEntry.addDocument(lifecycle, doc);
                    } else { //other tenantIds are processed into the cache
                        addDocToCache(doc, schemaKey);
                    }
                }
            }
        }
        return returnEntry;
    }

    public static void logCache() {
        if (TableSchemasCache.isCacheEnabled()) {
            NwServerLogger.info(() -> tableSchemaCache);

            long cachedBytes = 0;
            for (CacheEntry<TableSchemaCacheKey, TableSchemaCacheEntry> e : tableSchemaCache.entries()) {
                // Counts compressed sizes, which is the memory actually held, not the JSON length.
                for (byte[] bytes : e.getValue().compressedJson.values()) {
                    cachedBytes += bytes.length;
                }
            }
            long finalCachedBytes = cachedBytes;
            NwServerLogger.info(() -> String.format("TableSchemasCache total cached byte = %d", finalCachedBytes));
        }
    }

    /**
     * Is the cache enabled?  Defaults to true if the argument is not set.
     *
     * @return true if TableSchemas should be cached
     */
    public static boolean isCacheEnabled() {
        // Any value other than exactly "true", including "TRUE", disables the cache.
        return ConfigProperties.getArgValue(ConfigProperties.NwArgs.USE_TABLE_SCHEMAS_CACHE, "true").equals("true");
    }

    /**
     * Stores each lifecycle's document as gzip-compressed JSON to save memory. Each read parses a
     * new Document, so callers cannot change cached data.
     */
    private static class TableSchemaCacheEntry {
        private final Map<String, byte[]> compressedJson = new ConcurrentHashMap<>();

        TableSchemaCacheEntry() {
        }

        void addDocument(@NonNull String lifecycle, Document doc) throws IOException {
            Objects.requireNonNull(lifecycle, "lifecycle was null");
            compressedJson.put(lifecycle, GzipUtils.compress(doc.toJson()));
        }

        Document getDocument(@NonNull String lifecycle) throws IOException {
            Objects.requireNonNull(lifecycle, "lifecycle was null");
            byte[] json = compressedJson.get(lifecycle);
            return json != null ? Document.parse(GzipUtils.decompress(json)) : null;
        }
    }

    private static class TableSchemaCacheKey {
        private final String tableName;
        private final String storedTableName;
        private final String tenant;
        private final String schemaKey;

        TableSchemaCacheKey(String tableName, String tenant, String schemaKey) {
            // Table names match without regard to case. Tenant and schema key are case-sensitive.
            // A null argument throws NullPointerException.
            this.tableName = tableName.toLowerCase().intern();
            this.storedTableName = tableName;
            this.tenant = tenant.intern();
            this.schemaKey = schemaKey.intern();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            TableSchemaCacheKey key = (TableSchemaCacheKey) other;
            return StringUtils.equals(tableName, key.tableName) && StringUtils.equals(tenant, key.tenant) && StringUtils.equals(schemaKey, key.schemaKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(tableName, schemaKey, tenant);
        }

        @Override
        public String toString() {
            return String.format("tableName=%s, tenant=%s, schemaKey=%s", tableName, tenant, schemaKey);
        }
    }
}
