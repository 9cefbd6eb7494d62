/*
 * Routes cache-clear requests across this server and its peers. comprehensiveCacheClear builds a
 * CacheMessage from the caller's context, clears the affected caches in this process first, then
 * serializes the message and publishes it on the "nw_cache" channel. handleMessage is the
 * receiving side: it parses a message, drops it unless it targets all servers or this one, and
 * passes it to clearCaches. clearCaches uses a pluggable CacheMethod registered for the message
 * type when there is one, and otherwise falls back to a switch on the raw type string. Security
 * clears are throttled through shared static state (lastSecChange, pendingClear, scheduler,
 * lockObject), and usedCoreSchemas decides whether a "ResetMeta" request acts.
 */
package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.sysaza.asynctasks.AsyncTaskService;
import net.sysaza.authentication.SecretManager;
import net.sysaza.authorization.PermissionsHandler;
import net.sysaza.authorization.PermissionsRoles;
import net.sysaza.cache.ObjectCacheService;
import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.customization.pattern.CustomizationPatternHandler;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.types.WorkflowTypeUtils;
import net.sysaza.generationhandler.GenerationDriver;
import net.sysaza.generationrules.main.LogicBlockBuilderMain;
import net.sysaza.globalization.ApplicationLanguagePack;
import net.sysaza.metadata.CachingMetadataDocumentProviderBase;
import net.sysaza.metadata.TableSchemasCache;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.pubsub.RedisPubHandler;

import org.apache.commons.lang3.StringUtils;
import org.cache2k.Cache;
import org.cache2k.CacheManager;

public class CacheManagement {

    /**
     * Used as a concurrent set: each schema name is stored as both key and value, so only key
     * presence matters and duplicate adds collapse into one entry.
     */
    private static Map<String, String>usedCoreSchemas = new ConcurrentHashMap<String, String>();
    //This tracks the schemas that are part of the current cache.  Any clears that are part of non-tracked schemas will be ignored.

    private static boolean isCoreSchemaUsed(String schema) {
        // Returns true only for a non-empty name that is currently present, so a null or empty
        // schema counts as untracked.
        NwServerLogger.verbose(() -> "Checking schema: " + schema  + " Used are: " + usedCoreSchemas.toString());
        //Simple check to see if this schema is being used.
        if (StringUtils.isEmpty(schema) || usedCoreSchemas.get(schema) == null) {  //Either no schema provided (so cannot check) or is not stored on cache
            return false;
        }
        return true;
    }

    private static void clearUsedCoreSchemas() {
        NwServerLogger.verbose(() -> "Clearing used core schemas.");
        usedCoreSchemas.clear();
    }

    public static void addUsedCoreSchema(String schema) {
        //Add the core schema to the list to track usage.
        NwServerLogger.verbose(() -> "Adding - tracking coreschema: " + schema);
        // Null or empty names are logged and skipped; ConcurrentHashMap rejects null keys, and an
        // empty name could never pass isCoreSchemaUsed.
        if (!StringUtils.isEmpty(schema)) {
            usedCoreSchemas.put(schema, schema);
        } else {
            NwServerLogger.verbose(() -> "Add core schema - is empty.");
        }
    }

    /**
     * Created lazily on the first publish, inside the class-level lock of publishMessageToCache,
     * and closed by terminate; it stays null on servers that never publish.
     */
    private static RedisPubHandler redis = null;
    /**
     * Guards the check-then-schedule sequence in clearSecurityCache and the delayed task, so
     * pendingClear and lastSecChange are read and changed together.
     */
    private static final Object lockObject = new Object(); // object used for synchronization
    /**
     * True while a delayed security clear is scheduled and has not yet run; an immediate clear
     * resets it, and the delayed task then skips.
     */
    private static AtomicBoolean pendingClear = new AtomicBoolean(false);
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Epoch milliseconds of the last security clear. It starts at zero, so the first request
     * always clears at once.
     */
    private static final AtomicLong lastSecChange = new AtomicLong(0);
    private static final Map<CacheMessageType, CacheMethod> CACHE_METHOD_MAP;
    static {
        // Discovers CacheMethod implementations through ServiceLoader. When two implementations
        // claim the same type, computeIfAbsent keeps the one loaded first. Types with no
        // implementation go to the switch in clearCaches.
        final Map<CacheMessageType, CacheMethod> tmpMap = new EnumMap<>(CacheMessageType.class);
        ServiceLoader.load(CacheMethod.class).iterator().forEachRemaining(cm ->
                cm.getTypes().forEach(type -> tmpMap.computeIfAbsent(type, k -> cm)));
        CACHE_METHOD_MAP = Collections.unmodifiableMap(tmpMap); // Unmodifiable for ThreadSafety.
    }

    private CacheManagement() {
        // no instances of this utility class
    }

    public static void terminate() throws NwException {
        // Meant for shutdown: after this the scheduler accepts no new delayed security clears.
        scheduler.shutdown();
        closePubConnection();
    }

    private static void closePubConnection() {
        if (redis != null) {
            redis.close();
        }
    }

    private static void clearCaches(CacheMessage cacheMessage) {

        if (cacheMessage == null) {
            return;
        }

        NwServerLogger.trace(() -> "Cleared cache request processing: " + cacheMessage);

        final CacheMessageType cacheMessageType = cacheMessage.getType();
        // When getType yields null or no CacheMethod is registered for the type, processing
        // continues to the switch on the raw type string below.
        final CacheMethod cacheMethod = cacheMessageType == null ? null : CACHE_METHOD_MAP.get(cacheMessageType);
        if (cacheMethod != null) {
            cacheMethod.execute(cacheMessage);
            return;
        }

        NwServerLogger.trace(() -> "CacheMessage processed via CacheManagement case statement.");

        String type = cacheMessage.getTypeString();
        // A message without a type is treated as a full "Reset", which also clears system-level
        // caches. For example, a message carrying only a key still clears everything.
        if (StringUtils.isEmpty(type)) {
            type = "Reset";
        }
        final String key = cacheMessage.getKey();
        final String secondaryKey = cacheMessage.getSecondaryKey();
        final String tenant = cacheMessage.getTenant();
        final String zone = cacheMessage.getZone();
        final String lifecycle = cacheMessage.getLifecycle();

        // Matching is exact and case-sensitive, so "reset" or any unknown type reaches default and
        // clears nothing.
        switch (type) {
            case "Memory":
                // "Memory" clears nothing; it only dumps contexts and logs cache statistics.
                NwContext.dumpContexts();
                logAllManagedCacheSizes();
                break;

            case "Tenants":
                CloudTenants.clearCache(key);
                NwContext.clearCache();
                break;

            case "Zones":
                CloudTenants.clearCache(null);
                NwContext.clearCache();
                break;

            case "Servers":
                // A server change clears that server's database entries and then every tenant
                // entry (null key), followed by the context cache.
                CloudServers.clearCache(key);
                CloudDatabases.clearCache(key);
                CloudTenants.clearCache(null);
                NwContext.clearCache();
                break;

            case "Databases":
                CloudDatabases.clearCache(key);
                CloudTenants.clearCache(null);
                NwContext.clearCache();
                break;

            case "Users":
                NwContext.clearCache(key);
                break;

            case "TableSchema":
                // The schema reload runs only when key, tenant and zone are all present. A reload
                // failure is logged and not rethrown, so the BDM and application clears below
                // still run.
                if (key != null && tenant != null && zone != null) {
                    try {
                        TableSchemasCache.reload(key, tenant, zone);
                    } catch (NwException e) {
                        NwServerLogger.error("Failed to reload the TableSchemas cache of " + key, e);
                    }
                }
                BdmProcessor.clearCache(tenant, key, cacheMessage.getCoreSchema());
                ApplicationProcessor.clearCache(null, key);
                break;

            case "DataItems":
                ApplicationLanguagePack.clearCacheByDataItem(tenant, zone, lifecycle, key, false);
                BdmProcessor.clearDictCache(tenant, key, cacheMessage.getCoreSchema());
                break;

            case "Customization":
                CustomizationPatternHandler.clearCaches();
                break;

            case "Workflow":
                WorkflowUtilities.clearCaches();
                // Here secondaryKey, not key, goes to BdmProcessor, while key goes to the
                // application and workflow-definition clears.
                BdmProcessor.clearCache(tenant, secondaryKey, cacheMessage.getCoreSchema());
                ApplicationProcessor.clearCache(null, key);
                PermissionsHandler.clearWorkflowDefinition(key);
                break;

            case "WorkflowTypes":
                WorkflowTypeUtils.clearWorkflowTypeCache();
                break;

            case "RolesH": //Redis sends no parameter for ALL tenants, so key is null.
                PermissionsRoles.clearCache(null);
                NwContext.clearCache();
                break;

            case "Security":
                // Passes through the 15-minute throttle, so repeated "Security" messages within
                // that window collapse into one delayed clear.
                CacheManagement.clearSecurityCache(null, false);
                break;

            case "SecurityForce": //For a force without regard to what has just been done - usually from remote request
                NwServerLogger.trace(() -> "Security cache clearing forced triggered.");
                CacheManagement.clearSecurityCache(null, true);
                break;

            case "Lookups":
                LookupProcessor.clearLookup(tenant, zone, key);
                break;

            case "LogicActions":
                LogicBlockBuilderMain.clearLogicActions();
                break;

            case "Applications":
                ApplicationLanguagePack.clearCacheByApp(tenant, zone, key, lifecycle, false);
                ApplicationProcessor.clearCache(key, secondaryKey);
                // BDM entries are cleared only when a secondary key is supplied; an empty one
                // leaves the BDM cache untouched.
                if (!StringUtils.isEmpty(secondaryKey)) {
                    BdmProcessor.clearCache(tenant, secondaryKey, cacheMessage.getCoreSchema());
                }
                break;

            case "Cloud":
                ApplicationLanguagePack.clearAllTenantLanguages();
                CloudDatabases.clearCache(null);
                CloudServers.clearCache(null);
                CloudTenants.clearCache(null);
                NwContext.clearCache();

                try {
                    // The restart runs after all cloud caches are emptied. A failure is logged and
                    // the message still counts as handled.
                    AsyncTaskService.getExecutionInstance().restart();
                } catch (NwException e) {
                    NwServerLogger.error("Failed to restart the Async Task Service with updated cloud details.", e);
                }

                break;

            case "Reset":   //Differentiate between a security reset (which clears entire cache) and another reset.
                NwServerLogger.info( () -> "Cache clear Reset processing.");
                CacheManagement.clearAllCachesImmediate(true);
                break;

            case "Secret":
                SecretManager.clearSecrets();
                CloudServers.clearCache(null);
                CloudTenants.clearCache(null);
                CloudDatabases.clearCache(null);
                NwContext.clearCache();
                break;

            case "ResetMeta":   //Reset cache for meta coreschema only.
                // Acts only when the schema named in secondaryKey is tracked here, and it skips
                // the system-level caches (clearSys false). clearAllCachesImmediate empties the
                // tracking set, so a second identical "ResetMeta" is ignored until the schema is
                // added again.
                if (CacheManagement.isCoreSchemaUsed(secondaryKey)) {
                    CacheManagement.clearAllCachesImmediate(false);
                }
                break;

            default:
                break;
        }
    }

    // This method will ensure that the clearing of Security cache is only performed every 15 minutes.
    // Boolean force is passed in to force this method to do the clearing regardless.
    public static void clearSecurityCache(String key, boolean force) {
        // Example: last clear at T, non-forced call at T+5 min. 300,000 ms is under 900,000, so if
        // nothing is pending a task is scheduled for T+20 min, and any other non-forced call
        // before it runs returns at once. A forced call, or one at T+16 min, clears immediately
        // and resets pendingClear, so the scheduled task skips. now and lastCacheClear are read
        // before the lock is taken.
        long now = System.currentTimeMillis();
        long lastCacheClear = lastSecChange.get();
		final int FIFTEEN_MINUTES = 15 * 60 * 1000; //15 minute in milliseconds

        synchronized (lockObject) {

            if ((now - lastCacheClear) < FIFTEEN_MINUTES && (!force)) { //less than 15 minutes since last update
                if (pendingClear.get()) {    //already a clear request happening
                    return;            //we don't need to do anything since a clear was already scheduled.
                }

                NwServerLogger.trace(() -> "Security cache clear delayed - last update was: " + (now - lastCacheClear) + " ms ago.");
                pendingClear.set(true); //set so no more clears are scheduled to occur.
                scheduler.schedule(new Runnable() {
                    public void run() {
                        synchronized (lockObject) { //must be sure to get the lock on the same object as prior synchronization
                            if (pendingClear.get()) {
                                NwServerLogger.trace(() -> "Security cache clearing on delay.");
                                pendingClear.set(false);
                                lastSecChange.set(now);
                                CacheManagement.clearSecNow(key);
                            } else {    //Already cleared
                                NwServerLogger.trace(() -> "Security cache clearing on delay skipped as already cleared.");
                            }
                        }
                    }
                }, 15, TimeUnit.MINUTES);
            } else {                 //at least 15 minutes since last update, or forced.  Clear right now.
                if ((now - lastCacheClear) < FIFTEEN_MINUTES && force) {
                    NwServerLogger.trace(() -> "Clear security cache is forced - reset used.");
                }
                lastSecChange.set(now);
                pendingClear.set(false);
                clearSecNow(key);
            }
        }
    }

    /**
     * Bypasses the throttle. It is reached only through clearSecurityCache, after lastSecChange
     * and pendingClear are updated.
     */
    private static void clearSecNow(String key) {
        PermissionsRoles.clearCache(key);
        NwContext.clearCache();
    }

    private static void publishMessage(CacheMessage cacheMessage) throws NwException {
        // Serialized with CacheMessage's NwDataField keys, the same format that handleMessage
        // parses back.
        String message = NwDataUtils.objectToDocument(cacheMessage).toJson();
        publishMessageToCache("nw_cache", message);
    }

    public static synchronized void publishMessageToCache(String channel, String message) {
        // Publishes only when getIsAWS() is true and a distributed cache path is set; otherwise
        // peers get nothing and only the local clear applies. With getSkipCache() true the handler
        // is still created but nothing is sent, though the trace still reports a publish.
        if (!ConfigProperties.getIsAWS()) {
            return;
        }
        if (StringUtils.isEmpty(ConfigProperties.getDistCachePath())) {
            return;
        }

        if (redis == null) {
            redis = new RedisPubHandler();
        }
        if(!ConfigProperties.getSkipCache()) {
            redis.publish(channel, message);
        }
        NwServerLogger.trace(() -> "Cache published to channel: " + channel);
    }

    private static void clearAllCachesImmediate(boolean clearSys) {
        NwServerLogger.trace(() -> "Cleared all caches IMMEDIATE.");
        // This block of system-level clears runs only for a full reset; "ResetMeta" passes false
        // and skips it.
        if (clearSys) {

            CachingMetadataDocumentProviderBase.clearAll();
            TableSchemasCache.loadCache();
            ApplicationLanguagePack.clearAllTenantLanguages();
            SecretManager.clearSecrets();
            CloudServers.clearCache(null);
            CloudTenants.clearCache(null);
            CloudDatabases.clearCache(null);
            NwServerLogger.trace(() -> "Security cache clearing forced - reset all used.");
            // Forced, so it bypasses the 15-minute throttle and makes any pending delayed security
            // clear skip.
            CacheManagement.clearSecurityCache(null, true);
            PermissionsHandler.clearCache(null);
            PermissionsRoles.clearRestrictedFields(null);
            NwSystemContext.clearContext();
            GenerationDriver.clearCaches();
            CustomizationPatternHandler.clearCaches();
        }

        // A CacheMethod registered for several types appears several times among the map values.
        // The identity map keeps one entry per instance, so each clearAll runs once.
        IdentityHashMap<CacheMethod, Boolean> cacheMethod = new IdentityHashMap<>();
        CACHE_METHOD_MAP.values().forEach(cm -> cacheMethod.put(cm, Boolean.TRUE));
        cacheMethod.keySet().forEach(cm -> cm.clearAll(clearSys));

        ApplicationLanguagePack.clearAllCache(false);
        // These clears, with null meaning every tenant and key, run for both full and meta resets.
        BdmProcessor.clearCache(null, null, null);
        ApplicationProcessor.clearCache(null, null);
        LookupProcessor.clearLookup(null, null, null);
        WorkflowUtilities.clearCaches();

        // Emptied last, so schemas tracked before this reset no longer match later "ResetMeta"
        // requests.
        CacheManagement.clearUsedCoreSchemas();
    }

    public static void comprehensiveCacheClear(NwContext nwCtx, String type, String key, String secondaryKey) {
        // Uses the lifecycle from the caller's context.
        CacheManagement.comprehensiveCacheClear(nwCtx, type, key, secondaryKey, nwCtx.getLifecycle());
    }

    public static void comprehensiveCacheClear(NwContext nwCtx, String type, String key, String secondaryKey, String life) {
        NwServerLogger.trace(() -> String.format("Comprehensively clearing caches (Type = %s, Key = %s, Secondary Key = %s, Lifecycle: %s)...", type, key, secondaryKey, life));
        // Reset, shutdown and memory types target one server, whose id is taken from key; every
        // other type goes to "All". For example, "Reset" with key "srv-2" gives serverId "srv-2",
        // while "Users" gives "All". The match is case-sensitive, so "reset" goes to "All".
        String serverId = StringUtils.equalsAny(type, "Reset", "ResetMeta", "ShutdownNotify", "Memory", "ShutdownUndo") ? key : "All";
        // The constructor fills tenant, zone and isBase from the context. Schema names and cache
        // keys are read through the context's zone data, which must be non-null here.
        CacheMessage cacheMessage = new CacheMessage(nwCtx)
                .setType(type)
                .setKey(key)
                .setSecondaryKey(secondaryKey)
                .setLifecycle(life)
                .setServerId(serverId)
                .setCoreSchema(nwCtx.getZoneData().getDbDetlsCore().getDbKeyName())
                .setCoreSchemaCacheKey(nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey())
                .setCloudSchema(nwCtx.getZoneData().getDbDetlsCloudRelease().getDbKeyName())
                .setCloudSchemaCacheKey(nwCtx.getZoneData().getDbDetlsCloudRelease().getCloudCacheKey());
        // The local clear runs before publishing, so this server is cleared even if publishing is
        // disabled or fails.
        processSyncCacheClear(nwCtx, cacheMessage);

        // Unlike the serverId choice, this check ignores case. It invalidates the object cache for
        // the same serverId chosen above.
        if (StringUtils.equalsAnyIgnoreCase(type, "Reset", "ResetMeta")) ObjectCacheService.getService().invalidateAllByServer(nwCtx, serverId);

        try {
            NwServerLogger.trace(() -> String.format("Publishing cache clear message over Redis (Server = %s, Values = %s)... ", serverId, cacheMessage.toString()));
            CacheManagement.publishMessage(cacheMessage);
        } catch (Exception ex) {
            NwServerLogger.error(() -> "Failed to publish clear cache message.", ex);
        }
    }

    private static void processSyncCacheClear(NwContext nwCtx, CacheMessage cacheMessage) {
        // Only CacheMethods that report requiresSyncClearing run here; other registered methods
        // act only when clearCaches handles a message.
        final CacheMethod cacheMethod = cacheMessage.getType() == null ? null : CACHE_METHOD_MAP.get(cacheMessage.getType());
        if (cacheMethod != null && cacheMethod.requiresSyncClearing()) {
            cacheMethod.execute(cacheMessage);
            return;
        }

        // These language-pack calls pass true as their last argument, where clearCaches passes
        // false for the same calls. Matching ignores case, and any type starting with "Reset",
        // including "ResetMeta", clears all language-pack entries.
        if (StringUtils.equalsAnyIgnoreCase(cacheMessage.getTypeString(), "Applications", "Applications")) {
            ApplicationLanguagePack.clearCacheByApp(nwCtx.getTenant(), nwCtx.getZoneData().getGenerationZoneKey(), cacheMessage.getKey(), cacheMessage.getLifecycle(), true);
        } else if (StringUtils.equalsAnyIgnoreCase(cacheMessage.getTypeString(), "DataItem", "DataItems")) {
            ApplicationLanguagePack.clearCacheByDataItem(nwCtx.getTenant(), nwCtx.getZoneData().getGenerationZoneKey(), cacheMessage.getLifecycle(), cacheMessage.getKey(), true);
        } else if (StringUtils.startsWithIgnoreCase(cacheMessage.getTypeString(), "Reset")) {
            ApplicationLanguagePack.clearAllCache(true);
        } else if (StringUtils.equalsAnyIgnoreCase(cacheMessage.getTypeString(), "Reload")) {
            // secondaryKey is read as a boolean: "true" in any case gives true, and anything else,
            // including null, gives false.
            ApplicationLanguagePack.clearAllByTenant(cacheMessage.getKey(), Boolean.valueOf(cacheMessage.getSecondaryKey()), true);
        } else if (StringUtils.equalsIgnoreCase(cacheMessage.getTypeString(), "TableSchema")) {
            BdmProcessor.clearCache(nwCtx.getTenant(), cacheMessage.getKey(), cacheMessage.getCoreSchema());
        }
    }

    public static void handleMessage(String message) {

        NwServerLogger.trace( () -> "Processing cache message: " + message);

        try {
            CacheMessage cacheMessage = NwDataUtils.documentToObject(CacheMessage.class, message);
            String server = cacheMessage.getServerId();

            // A message is processed when its serverId is empty, "all", or this server's
            // configured id, compared ignoring case. For example, on server srv-2 both "ALL" and
            // "SRV-2" pass, while "srv-3" is dropped silently.
            if (!StringUtils.isEmpty(server) && !StringUtils.equalsAnyIgnoreCase(server, "all", ConfigProperties.getServerId())) {
                return;
            }
            clearCaches(cacheMessage);
            NwServerLogger.trace(() -> "Completed cache message processing: " + message);
        } catch (Exception ex) {
            NwServerLogger.error("Cache failed to handle message: ", ex);
        }
    }

    private static void logAllManagedCacheSizes() {
        // Output order: per-tenant dumps of the listed processors, then cache2k statistics sorted
        // by cache name, then the table-schema cache, and last any non-zero eviction counts.
        NwServerLogger.info( () -> "----------------------------------------------------------------");
        BdmProcessor.dumpUniqueTenants();
        PermissionsRoles.dumpUniqueTenants();
        PermissionsHandler.dumpUniqueTenants();
        ApplicationProcessor.dumpUniqueTenants();
        ApplicationLanguagePack.dumpUniqueTenants();
        NwServerLogger.info( () -> "----------------------------------------------------------------");

        // Logging general stats across all caches which are active.
        Iterable<Cache<?, ?>> activeCaches = CacheManager.getInstance().getActiveCaches();
        Map<String, String> maps = new HashMap<>();

        // NOTE: Any caches *not* managed by the CacheManager will not be logged
        Iterator<Cache<?, ?>> iter = activeCaches.iterator();
        List<String> evictionArray = new ArrayList<String>();
        while (iter.hasNext()) {
            Cache entry = iter.next();

            if (entry != null) {
                // Keyed by cache name, so when two caches share a name only the later statistics
                // line is kept.
                maps.put(entry.getName(), entry.toString());

                // This chunk finds the eviction count, displays it.
                try {
                    // Takes the text after the last "evict=" in the cache's toString, up to the
                    // next comma; for example "...evict=42, ..." yields "42". If parsing throws,
                    // the exception is ignored and that cache simply gets no eviction line.
                    String evict = entry.toString().substring(entry.toString().lastIndexOf("evict=") + 6);
                    evict = evict.substring(0, evict.indexOf(','));
                    if (!StringUtils.equals(evict, "0")) {
                        evictionArray.add("EVICTIONS: CacheName: " + entry.getName() + " Evictions: " + evict);
                    }
                } catch (Exception e) {
                }
            } // end if: Cache != null
        } // end while: Iterate over Caches

        // The next chunk of code is simply here to sort the order based on Cache name, rather than hash ordering.
       final SortedSet<String> keys = new TreeSet<String>(maps.keySet());
        NwServerLogger.info( () -> "----------------------------------------------------------------");
        for (String key : keys) {
            String entry = maps.get(key);
            if (entry != null) {
                NwServerLogger.info( () -> entry);
            }
        }

        TableSchemasCache.logCache();

        NwServerLogger.info( () -> "----------------------------------------------------------------");
        for (String entry : evictionArray) {
            NwServerLogger.info( () -> entry);
        }
    }
}
