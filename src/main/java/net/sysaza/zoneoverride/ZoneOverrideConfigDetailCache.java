/*
 * Loads and caches zone override records, keyed by tenant, configuration name, table and object.
 * On a miss, load queries the detail table for the first matching document and turns it into a
 * ZoneOverrideConfigDetail. When nothing matches, load returns the shared NOT_OVERRIDDEN instance,
 * so load never returns null. The single instance is created lazily through the holder class.
 */
package net.sysaza.zoneoverride;

import java.util.Optional;

import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Cache of {@link ZoneOverrides} keyed by the tuple {@code (tenant, configName, tableName, objectName)}. A tuple
 * without a {@link ZoneOverrideConfigDetail} record maps to {@link ZoneOverrideConstants#NOT_OVERRIDDEN}.
 */
final class ZoneOverrideConfigDetailCache
        extends CacheBase<ZoneOverrideConfigDetailCacheKey, ZoneOverrides> {
    /**
     * Holder idiom: INSTANCE is created, under class-initialization locking, on the first
     * getInstance call.
     */
    private static class Singleton {
        private static final ZoneOverrideConfigDetailCache INSTANCE = new ZoneOverrideConfigDetailCache();
    }

    static ZoneOverrideConfigDetailCache getInstance() {
        return Singleton.INSTANCE;
    }

    private static final String CACHE_NAME = ZoneOverrideConfigDetail.class.getSimpleName();

    /**
     * Version derived from the ZoneOverrideConfigDetail class and handed to the base cache
     * together with the name.
     */
    private static final long CACHE_VERSION = NextworldCacheUtils.generateDeepVersionUId(ZoneOverrideConfigDetail.class);

    @Override
    protected Long getLimit() {
        // Read from configuration on each call; 1000 entries when the property is not set.
        return ConfigProperties.getProperty(Integer.class,
                "ZoneOverrideConfigDetailCache", 1000).longValue();
    }

    private ZoneOverrideConfigDetailCache() {
        super(CACHE_NAME, CACHE_VERSION);
    }

    @Override
    protected ZoneOverrides load(ZoneOverrideConfigDetailCacheKey key) throws NwException {
        Optional<ZoneOverrides> result = loadDocument(key)
                .map(ZoneOverrideConfigDetail::fromDocument);
        // Returns the sentinel instead of null, so a tuple with no record is an ordinary value for
        // the cache.
        return result.orElse(ZoneOverrideConstants.NOT_OVERRIDDEN);
    }

    static Optional<Document> loadDocument(ZoneOverrideConfigDetailCacheKey key) throws NwException {
        // Matches all four key fields. Tenancy filtering is skipped below, so the tenant is
        // matched here explicitly through nwTenantStripe.
        Document filterCriteria = new Document(ZoneOverrideConstants.ZONE_OVERRIDE_CONFIG_NAME, key.getConfigName())
                .append(ZoneOverrideConstants.TABLE_NAME_FIELD, key.getTableName())
                .append(ZoneOverrideConstants.OBJECT_NAME_FIELD, key.getObjectName())
                .append("nwTenantStripe", key.getTenant());
        return new NwDbQueryStatementLowLevelBuilder(NwSystemContext.getSysCtx(),
                ZoneOverrideConfigDetail.CONFIG_DETAIL_TABLE_ENTRY)
                .setSkipTenancy(true)
                .setFilterCriteria(filterCriteria)
                .setFieldTypeMap(ZoneOverrideConfigDetail.FIELD_TYPE_MAP)
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .build()
                .findFirst();
    }

}
