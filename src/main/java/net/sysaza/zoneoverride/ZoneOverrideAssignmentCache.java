/*
 * Process-wide cache from a zone and tenant stripe to the name of the zone override config
 * assigned to them. On a miss, the first matching assignment row is read with the system context,
 * and its config name is kept.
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
import org.checkerframework.checker.nullness.qual.NonNull;

final class ZoneOverrideAssignmentCache extends CacheBase<ZoneOverrideAssignmentCacheKey, Optional<String>> {

    /**
     * Holder class, so the single instance, and with it the underlying cache, is only created on
     * the first call to getInstance.
     */
    private static class Singleton {
        private static final ZoneOverrideAssignmentCache INSTANCE = new ZoneOverrideAssignmentCache();
    }

    static ZoneOverrideAssignmentCache getInstance() {
        return Singleton.INSTANCE;
    }

    private static final String CACHE_NAME = ZoneOverrideAssignment.class.getSimpleName();
    private static final long CACHE_VERSION = NextworldCacheUtils.generateDeepVersionUId(ZoneOverrideAssignment.class);

    private ZoneOverrideAssignmentCache() {
        super(CACHE_NAME, CACHE_VERSION);
    }

    @Override
    protected Optional<String> load(ZoneOverrideAssignmentCacheKey key) throws NwException {
        // A key with no assignment row loads as an empty Optional rather than null, so "no
        // override" is a cached answer too.
        return loadDocument(key).map(doc -> doc.getString("ZoneOverrideConfigName"));
    }

    @Override
    protected Long getLimit() {
        // The entry limit comes from the ZoneOverrideAssignmentCache property and defaults to 100.
        return ConfigProperties.getProperty(Integer.class, "ZoneOverrideAssignmentCache", 100).longValue();
    }

    /**
     * Tenancy filtering is skipped because the tenant stripe is already part of the filter. Paging
     * limits the query to at most one row, and findFirst returns it, or empty if there is none.
     */
    static Optional<Document> loadDocument(@NonNull ZoneOverrideAssignmentCacheKey key) throws NwException {
        Document filterCriteria = new Document("ZoneOverrideZone", key.getZone())
            .append("nwTenantStripe", key.getNwTenantStripe());

        return new NwDbQueryStatementLowLevelBuilder(NwSystemContext.getSysCtx(), ZoneOverrideAssignment.ASSIGNMENT_TABLE_ENTRY)
                .setSkipTenancy(true)
                .setFilterCriteria(filterCriteria)
                .setFieldTypeMap(ZoneOverrideAssignment.FIELD_TYPE_MAP)
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .build()
                .findFirst();
    }
}
