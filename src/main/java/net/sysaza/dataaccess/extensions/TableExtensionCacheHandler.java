package net.sysaza.dataaccess.extensions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;
import net.sysaza.dataaccess.TableSchemaUtils;
import net.sysaza.managedStructures.NextworldCache;
import net.sysaza.managedStructures.NextworldCacheBuilder;
import net.sysaza.managedStructures.NextworldCacheEntry;
import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.specializations.SolutionDefinition;
import net.sysaza.specializations.SpecializationService;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A single source of truth for the extension mapping descriptor at any given time. Relies on the table entries in the
 * tenantcore database as the source of truth, limited to the solution families of the default and active solutions.
 */

public class TableExtensionCacheHandler implements CacheMethod {

    /**
     * Extensions are cached per tenant core database and kept in an inner map keyed by base table name and lifecycle,
     * <pre>
     * [baseTable]:[lifecycle] = [extensionTable, ...]
     * </pre>
     */
    private static final long CACHE_LIMIT = 10000L;
    /**
     * Together with the class version, this name identifies the shared cache instance returned by
     * buildOrGetExisting.
     */
    private static final String CACHE_NAME = "TableExtensionCache";
    /**
     * The version is derived from this class, so changes to the class produce a different cache
     * version.
     */
    private static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(TableExtensionCacheHandler.class);
    private static final NextworldCache<TableExtensionCacheKey, Map<TableExtensionCacheKey.TableExtensionInnerCacheKey, Set<String>>> extCache =
            new NextworldCacheBuilder<TableExtensionCacheKey, Map<TableExtensionCacheKey.TableExtensionInnerCacheKey, Set<String>>>(
                    NextworldCacheBuilder.CacheType.LOCAL, CACHE_NAME, CLASS_VERSION, false)
                    .setCacheLimit(CACHE_LIMIT).setCacheLoader(cacheKey -> loadCacheData(cacheKey)).buildOrGetExisting();

    /**
     * Loads the extension tables of the enabled solution families, grouped by base table and lifecycle.
     *
     * @param key key object for load
     * @return unmodifiable map of base table and lifecycle to the set of extension table names
     */
    public static Map<TableExtensionCacheKey.TableExtensionInnerCacheKey, Set<String>> loadCacheData(final TableExtensionCacheKey key) {
        final NwContext localCtx = key.getNwCtx();
        // The context is cleared from the key before loading so the cached key does not keep a
        // context alive. Only localCtx is used from here on.
        key.clearCtx(); // do it early so we don't refer to it by mistake
        // Initialize the map since we are going to add records
        final Map<TableExtensionCacheKey.TableExtensionInnerCacheKey, Set<String>> innerCache = new HashMap<>();
        try {
            NwServerLogger
                    .trace(() -> "Loading table extension cache for: " + key.getTenant() + " db: " + key.getDatabase());

            // Only families of the default and active solutions are included. Extensions of other
            // families never appear in the cache.
            final Collection<SolutionDefinition> solutions = SpecializationService.getInstance().getByTenantAndZone(localCtx).getDefaultAndActiveSolutions(localCtx);
            final List<String> enabledFamilies = new ArrayList<>();
            for (final SolutionDefinition solution : solutions) {
                enabledFamilies.addAll(solution.getSolutionFamilies());
            }
            //base filters
            final Document isExtensionFilter = new Document("$or",
                    Arrays.asList(
                            new Document(SpecializationTableUtils.IS_EXTENSION, true),
                            new Document(SpecializationTableUtils.IS_EXTENSION_V3, true)
                    )
            );

            //conditional bsons
            final Document activeFamiliesFilter = new Document("SystemGroup", new Document("$in", enabledFamilies));

            // If no families are enabled, the $in list is empty and the query matches nothing,
            // which leaves the map empty.
            final Document queryFilter = new Document("$and", Arrays.asList(
                    isExtensionFilter,
                    activeFamiliesFilter
            ));

            // read in the table extensions
            try (NwDbConnection connection = NwDbConnection.getConnection(localCtx, BdmType.TENANTCORE);
                 NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(localCtx, TableSchemaUtils.getTableEntry())
                         .setFilterCriteria(queryFilter)
                         .setFieldTypeMap(TableSchemaUtils.getFieldTypeMap())
                         .setStreamMode(true)
                         .build().execute(connection)) {
                while (resultSet.hasNext()) {
                    final Document record = resultSet.next();
                    final String tableName = record.getString(TableSchemaUtils.getKeyField());
                    final String baseTable = record.getString(SpecializationTableUtils.EXTENSION_BASE_TABLE);
                    final String lifecycle = record.getString("Lifecycle");
                    // Rows missing a base table, name or lifecycle are dropped rather than stored
                    // under empty keys.
                    if (!StringUtils.isAnyEmpty(baseTable, tableName, lifecycle)) {
                        // Add the base to extension mapping for the extension table's lifecycle
                        final Set<String> extSet = innerCache.computeIfAbsent(
                                new TableExtensionCacheKey.TableExtensionInnerCacheKey(baseTable, lifecycle), k -> new HashSet<>());
                        extSet.add(tableName);
                    }
                }
            }
        } catch (final NwException e) {
            // A failure is logged and rethrown so that no empty or partial map is returned and
            // cached.
            NwServerLogger.error(e.getErrorMessages().toString(), e);
            throw new IllegalStateException("Failed to load table extension cache for: " + key.getTenant(), e);
        }
        NwServerLogger.trace(() -> "Done loading table extension cache for: " + key.getTenant());
        // Returned unmodifiable because the same map is shared by every reader of this cache
        // entry.
        return Collections.unmodifiableMap(innerCache);
    }

    /**
     * Removes the internal cache of data. This refreshes the data for use in table comparison methods in this class.
     *
     * @param dbKey core database cache key whose entries are removed; if empty, all entries are removed
     */
    public static void clearCache(final String dbKey) {
        // An empty or null key clears every database's entries. clearAll relies on this by passing
        // null.
        if (StringUtils.isEmpty(dbKey)) {
            extCache.clear();
            NwServerLogger.trace(() -> "Clearing all entries from Table Extension cache");
        } else {
            NwServerLogger.trace(() -> "Clearing database schema: " + dbKey + " from Table Extension cache");
            for (final NextworldCacheEntry<TableExtensionCacheKey, Map<TableExtensionCacheKey.TableExtensionInnerCacheKey, Set<String>>> entry : extCache.entries()) {
                // Only entries of the given core database are removed; other tenants keep their
                // cached maps.
                if (StringUtils.equals(entry.getKey().getDatabase(), dbKey)) {
                    extCache.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Retrieves the extension tables, if any, that have been related to the passed base table in the context's
     * lifecycle and in the zone's base lifecycle. If none, an empty set is returned.
     *
     * @param nwCtx nextworld context
     * @param table the base table for which to find the extensions
     * @return A set of table names that are extension tables of the base table
     */
    public static @NonNull Set<String> getExtensions(final @NonNull NwContext nwCtx, final @NonNull String table) {
        if (StringUtils.isEmpty(table)) {
            return Collections.emptySet();
        }
        // Keyed by tenant and core cache key, so zones sharing a core database share one entry.
        final Map<TableExtensionCacheKey.TableExtensionInnerCacheKey, Set<String>> outCache = extCache.get(new TableExtensionCacheKey(nwCtx, nwCtx.getTenant(),
                nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey()));
        // Copied so that adding the base-lifecycle tables below cannot change the cached set.
        final Set<String> extensions = new HashSet<>(outCache.getOrDefault(new TableExtensionCacheKey.TableExtensionInnerCacheKey(table, nwCtx.getLifecycle()), new HashSet<>()));
        // For example, with context lifecycle "dev" and base "prod", extensions from both are
        // merged. When they are equal, the lookup is done only once.
        if (!StringUtils.equals(nwCtx.getLifecycle(), nwCtx.getZoneData().getBaseLife())) {
            extensions.addAll(outCache.getOrDefault(new TableExtensionCacheKey.TableExtensionInnerCacheKey(table, nwCtx.getZoneData().getBaseLife()), new HashSet<>()));
        }
        NwServerLogger.verbose(() -> "Found extensions for base table: " + table + " extensions: " + extensions);
        return extensions;
    }

    @Override
    public Set<CacheMessageType> getTypes() {
        return Set.of(CacheMessageType.EXT_TABLES);
    }

    @Override
    public void execute(final CacheMessage cacheMessage) {
        clearCache(cacheMessage.getCoreSchemaCacheKey());
    }

    @Override
    public void clearAll(final boolean clearSys) {
        // Null means all databases; clearSys is not used.
        clearCache(null);
    }

    @Override
    public boolean requiresSyncClearing() {
        // Reports that clearing for this cache must be synchronous.
        return true;
    }

}
