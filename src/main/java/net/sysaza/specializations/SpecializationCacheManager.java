/*
 * Holds a local, size-limited cache of specialization headers keyed by tenant and zone, and clears
 * it together with the metadata caches that depend on specializations. Reads go through a loader
 * that fetches the header record by its combined tenant-zone name, using the context stored in the
 * key. When no record is found, the loader falls back to an empty header. Clears remove one entry
 * or all entries, then invalidate lookup, application, language pack, table extension,
 * relationship and BDM caches, either for one tenant or for all tenants. The cache is static state
 * set up at class load, so every instance from getInstance shares it.
 */
package net.sysaza.specializations;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.ApplicationProcessor;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.extensions.TableExtensionCacheHandler;
import net.sysaza.exceptions.NwAppLoadException;
import net.sysaza.globalization.ApplicationLanguagePack;
import net.sysaza.logicblocks.specializations.SpecializationRelationship;
import net.sysaza.managedStructures.NextworldCache;
import net.sysaza.managedStructures.NextworldCacheBuilder;
import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.metadata.objects.NwLoadableCloudTenantAdminObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class handles local cache operations for the
 * {@link SpecializationHeaderImpl} cache.
 */
final class SpecializationCacheManager
{
    /**
     * The local cache holds at most 500 headers.
     */
    private static final long CACHE_LIMIT = 500L;
    private static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(SpecializationHeaderImpl.class);
    private static NextworldCache<SpecializationCacheKey, SpecializationHeaderImpl> cache;
    private static final AtomicBoolean isInitialized = new AtomicBoolean(false);

    /**
     * Runs initialize once when the class loads, so cache is set before any static get call.
     */
    static
    {
        initialize();
    }

    private SpecializationCacheManager()
    {

    }

    private static synchronized void initialize()
    {
        if(!isInitialized.get())
        {
            // Builds a LOCAL cache named after SpecializationHeaderImpl. Its loader runs on a
            // miss, and a record that is not found yields an empty header rather than an
            // exception.
            cache = new NextworldCacheBuilder<SpecializationCacheKey, SpecializationHeaderImpl>(NextworldCacheBuilder.CacheType.LOCAL, SpecializationHeaderImpl.class.getSimpleName(), CLASS_VERSION, false).setCacheLimit(CACHE_LIMIT).setCacheLoader(key -> {
                String loaderKey = SpecializationUtils.concatenateTenantZoneKey(key.getTenantId(), key.getZone());
                try
                {
                    NwServerLogger.trace(() -> "Loading TenantZoneSpecializationHeaderImpl record for loaderKey: " + loaderKey);
                    // Loads with the context stored in the key. Keys built with a null context, as
                    // in the clear methods, serve here only for removal.
                    SpecializationHeaderImpl specializationHeader = NwLoadableCloudTenantAdminObject.loadViaName(SpecializationHeaderImpl.class, key.getCtx(), loaderKey);
                    NwServerLogger.trace(() -> String.format("Loaded TenantZoneSpecializationHeaderImpl for loaderKey: %s.  Cache Key: %s. Object:%n %s", loaderKey, key, specializationHeader.toString()));
                    return specializationHeader;
                }
                catch(NwAppLoadException | NwRuntimeException ex)
                {
                    NwServerLogger.trace(() -> "No TenantZoneSpecializationHeaderImpl record was found for the key: " + loaderKey, ex);
                }
                // Reached when the load threw. This empty header for the tenant and zone is
                // returned to the cache like a found record, so later lookups for that key can get
                // it until the entry is cleared.
                return new SpecializationHeaderImpl(key.getTenantId(), key.getZone());
            }).buildOrGetExisting();
        }
    }

    /**
     * Returns a new instance on every call. Instance methods act only on the shared static cache.
     */
    public static SpecializationCacheManager getInstance()
    {
        return new SpecializationCacheManager();
    }

    static SpecializationHeaderImpl get(final SpecializationCacheKey key)
    {
        return cache.get(key);
    }

    /**
     * Splits the combined key into tenant (index 0) and zone (index 1), then reads through the
     * cache with the given context.
     */
    static SpecializationHeaderImpl getByTenantZoneKey(final @NonNull NwContext ctx, final @NonNull String tenantZoneKey)
    {
        Objects.requireNonNull(tenantZoneKey, "tenantZoneKey can not be null");
        String[] values = SpecializationUtils.splitTenantZoneKey(tenantZoneKey);
        SpecializationCacheKey key = new SpecializationCacheKey(ctx, values[0], values[1]);
        return get(key);
    }

    void clearByTenantAndZone(final String tenantId, final String zone)
    {
        NwServerLogger.trace(() -> String.format("TenantZoneSpecializationHeaderImpl cache clear requested for tenantId: %s and Zone: %s.", tenantId, zone));
        // A null context is enough, since removal matches on tenant and zone only.
        SpecializationCacheKey clearKey = new SpecializationCacheKey(null, tenantId, zone);
        cache.remove(clearKey);

        // Related caches are cleared after the entry is removed, scoped to the same tenant and
        // zone.
        invalidateRelatedCaches(new SpecializationCacheKey(null, tenantId, zone));
    }

    void clearByTenantZoneKey(final @NonNull String tenantZoneKey)
    {
        Objects.requireNonNull(tenantZoneKey, "tenantZoneKey can not be null");
        String[] values = SpecializationUtils.splitTenantZoneKey(tenantZoneKey);
        clearByTenantAndZone(values[0], values[1]);
    }

    void clearAll()
    {
        NwServerLogger.trace(() -> "ClearAll called for TenantZoneSpecializationHeaderImpl cache. Cache entries prior to clear:" + cache.entries().toString());
        cache.clear();
        invalidateRelatedCaches(null);
    }

    /**
     * With a key, clears are scoped to its tenant, and also to its zone for lookups and BDM. With
     * a null key, each cache is cleared for all tenants.
     */
    private static void invalidateRelatedCaches(final SpecializationCacheKey key)
    {
        if(key != null)
        {
            final String tenantId = key.getTenantId();
            boolean skipClear = false;
            // In test runs, related caches are left alone when a _testTenant property is set and
            // differs from the key's tenant. For example, key tenant A with _testTenant B skips
            // the clear, while an empty property clears.
            if(ConfigProperties.getIsTest())
            {
                String testTenant = ConfigProperties.getProperty(String.class, "_testTenant");
                skipClear = !StringUtils.isEmpty(testTenant) && !testTenant.equals(tenantId);
            }
            if(!skipClear)
            {
                // Clear metadata caches related to this specialization
                NwServerLogger.trace(() -> "TenantZoneSpecializationHeaderImpl cache clear triggered cache clear for relevant metadata caches for the tenantId: " + tenantId);
                String coreSchemasKey;
                String zone = key.getZone();
                LookupProcessor.clearLookup(tenantId, key.getZone(), null);
                ApplicationProcessor.clearCache(null, null);
                ApplicationLanguagePack.clearAllByTenant(tenantId, false, true);
                TableExtensionCacheHandler.clearCache(null);
                SpecializationRelationship.SpecializationRelationshipCacheMethod.clearAll();
                // BdmProcessor.clearCache(...) requires the coreSchemasKey so pre-fetch this
                if(StringUtils.isEmpty(zone))
                {
                    // With an empty zone, BDM is cleared for the tenant without a core schemas
                    // key.
                    coreSchemasKey = null;
                }
                else
                {
                    try
                    {
                        // Resolves the zone through the system context to get the core database
                        // key name that BdmProcessor.clearCache takes.
                        NwSystemContext sysCtx = NwSystemContext.getSysCtx();
                        CloudZones zoneData = sysCtx.getTenantData().getZoneData(key.getZone(), true);
                        coreSchemasKey = zoneData.getDbDetlsCore().getDbKeyName();
                    }
                    catch(NwException ex)
                    {
                        // Call metadata cache clear without zone info
                        BdmProcessor.clearCache(tenantId, null, null);
                        // By this point every other related cache is already cleared, and BDM was
                        // cleared without zone info just above, so only logging remains before
                        // returning.
                        NwServerLogger.error(() -> "Error clearing Specializations related cache.", ex);
                        return;
                    }
                }
                BdmProcessor.clearCache(tenantId, null, coreSchemasKey);
            }
        }
        else
        {
            // Clear all metadata caches related to Specializations.
            NwServerLogger.trace(() -> "TenantZoneSpecializationHeaderImpl cache clear triggered cache clear for relevant metadata caches. No tenant specified.");
            // Null arguments clear each cache for all tenants and zones.
            BdmProcessor.clearCache(null, null, null);
            LookupProcessor.clearLookup(null, null, null);
            ApplicationProcessor.clearCache(null, null);
            ApplicationLanguagePack.clearAllCache(true);
            TableExtensionCacheHandler.clearCache(null);
            SpecializationRelationship.SpecializationRelationshipCacheMethod.clearAll();
        }
    }
}
