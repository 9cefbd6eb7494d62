/*
 * Maps each supported system-library method type to a function that builds cache-clear arguments
 * from the input document, then runs the clear either at once or after the context commits. The
 * static block fills an EnumMap with one lambda per type and freezes it. getTypes exposes the
 * map's keys. execute looks up the lambda, builds an Arguments value and checks its afterCommit
 * flag. When the flag is set, a CacheClearListener is registered on the context and does the clear
 * from afterCommit; otherwise CacheManagement.comprehensiveCacheClear is called directly, and the
 * input document is returned in both cases.
 */
package net.sysaza.dataaccess;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.zoneoverride.ZoneOverrideAssignmentCacheKey;
import net.sysaza.zoneoverride.ZoneOverrideConfigDetailCacheKey;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * SystemLib LB implementation.
 */
public class LogicBlockComprehensiveCacheClear implements SystemLibraryMethod {

    /**
     * Read-only after class initialisation; its key set is also what getTypes reports, so a type
     * must be added here for execute to serve it.
     */
    private static final Map<MethodType, Function<Document, Arguments>> argMap;

    static {
        // EnumMap keeps entries in MethodType declaration order, which is therefore the order in
        // which the key set is iterated.
        Map<MethodType, Function<Document, Arguments>> tmp = new EnumMap<>(SystemLibraryMethod.MethodType.class);

        // The run id is read inside the lambda, so it is fetched on each execute call rather than
        // once at class load; the key is the document's ServerName and the secondary key is the
        // local run id.
        tmp.put(MethodType.ATS_HOT_RESET,
            (doc) -> new Arguments(CacheMessageType.ATS_HOT_RESET.getType(), doc.getString("ServerName"),
                ConfigProperties.getLocalRunId()));
        tmp.put(MethodType.CACHE_ASYNC_JOB_TYPES,
            (doc) -> new Arguments("BatchJobTypes", null, null));
        tmp.put(MethodType.CACHE_CLEAR_LOGIC_ACTIONS,
            (doc) -> new Arguments("LogicActions", null, null));
        tmp.put(MethodType.CACHE_CLOUD,
            (doc) -> new Arguments("Cloud", null, null));
        // Passing false selects the boolean constructor, so cube clears run immediately instead of
        // waiting for commit; only the entries built with false (cubes, external tables, server
        // reset, reset-all and the two shutdown types) bypass the listener.
        tmp.put(MethodType.CACHE_CUBES,
            (doc) -> new Arguments(CacheMessageType.CUBES.getType(), doc.getString("Cube"), null, false));
        tmp.put(MethodType.CACHE_CURRENCY_CONFIG,
            (doc) -> new Arguments(CacheMessageType.CURRENCY_CONFIG.getType(), doc.getString("CurrencyCode"), null));
        tmp.put(MethodType.CACHE_CUSTOM,
            (doc) -> new Arguments("Customization", null, null));
        // The four-string constructor stores Lifecycle as the lifecycle and leaves afterCommit
        // true; a document without DataItem or Lifecycle yields null for that value, since
        // Document.getString returns null for an absent key.
        tmp.put(MethodType.CACHE_DATA_ITEMS,
            (doc) -> new Arguments("DataItems", doc.getString("DataItem"), null, doc.getString("Lifecycle")));
        tmp.put(MethodType.CACHE_ENDPOINTS,
            (doc) -> new Arguments(CacheMessageType.ENDPOINTS.getType(), doc.getString("EndpointName"), null));
        tmp.put(MethodType.CACHE_ENDPOINT_JWT,
            (doc) -> new Arguments(CacheMessageType.ENDPOINT_JWT.getType(), doc.getString("TokenName"), null));
        tmp.put(MethodType.CACHE_ENDPOINTRESPONSES,
            (doc) -> new Arguments(CacheMessageType.ENDPOINT_RESPONSES.getType(), doc.getString("EndpointResponseName"), null));
        tmp.put(MethodType.CACHE_ENDPOINTSECRETS,
            (doc) -> new Arguments(CacheMessageType.ENDPOINT_SECRETS.getType(), doc.getString("EndpointSecretName"), null));
        tmp.put(MethodType.CACHE_EXTTABLES,
            (doc) -> new Arguments(CacheMessageType.EXT_TABLES.getType(), null, null, false));
        tmp.put(MethodType.CACHE_FORMAT_DEFINITIONS,
            (doc) -> new Arguments(CacheMessageType.FORMAT_DEFINITIONS.getType(), doc.getString("FormatKeyValue"), null));
        tmp.put(MethodType.CACHE_LOCALIZATION_DEFINITIONS,
            (doc) -> new Arguments(CacheMessageType.LOCALIZATION_DEF.getType(), doc.getString("LocalizationDefinition"), null));
        tmp.put(MethodType.CACHE_LOOKUPS,
            (doc) -> new Arguments("Lookups", doc.getString("LookupName"), null));
        tmp.put(MethodType.CACHE_OAUTHCONFIG,
            (doc) -> new Arguments("OAuthConfig", doc.getString("OAuthName"), null));
        tmp.put(MethodType.CACHE_OPTIN,
            (doc) -> new Arguments(CacheMessageType.OPTIN.getType(), null, null));
        // The tenant stripe is the key and SolutionName the secondary key; the trailing null is a
        // lifecycle, not a flag.
        tmp.put(MethodType.CACHE_SOLUTION_DEFINITIONS,
            (doc) -> new Arguments(CacheMessageType.SOLUTION_DEF.getType(), doc.getString("nwTenantStripe"), doc.getString("SolutionName"), null));
        tmp.put(MethodType.CACHE_SPECIALIZATION_RELATIONSHIPS,
            (doc) -> new Arguments(CacheMessageType.SPECIALIZATION_RELATIONSHIPS.getType(), doc.getString("LogicBlockLookup"), null, doc.getString("Lifecycle")));
        // A bare null as the fourth argument cannot bind to the boolean overload, so the
        // String-lifecycle constructor is chosen, giving lifecycle null and afterCommit true.
        tmp.put(MethodType.CACHE_SPECIALIZATIONS,
            (doc) -> new Arguments(CacheMessageType.SPECIALIZATION_HEADER.getType(), doc.getString("TenantZoneKey"), null, null));
        tmp.put(MethodType.CACHE_PERMISSIONS,
            (doc) -> new Arguments("Permissions", doc.getString("Permission"), null));
        // Reload variants match their plain counterparts except that the secondary key is the
        // literal "reload"; for example, Permission "P1" gives type Permissions, key P1 and
        // secondary key reload.
        tmp.put(MethodType.CACHE_PERMISSIONS_RELOAD,
            (doc) -> new Arguments("Permissions", doc.getString("Permission"), "reload"));
        tmp.put(MethodType.CACHE_RESET_SERVER,
            (doc) -> new Arguments("Reset", doc.getString("ServerName"), null, false));
        // The key is the fixed string "All", and the input document is not read at all.
        tmp.put(MethodType.CACHE_RESET_SERVER_ALL,
            (doc) -> new Arguments("Reset", "All", null, false));
        // The named server (ServerName) goes into shutdown mode and leaves its auto scaling group, or back.
        tmp.put(MethodType.SHUTDOWN_NOTIFY,
            (doc) -> new Arguments(CacheMessageType.SHUTDOWN_NOTIFY.getType(), doc.getString("ServerName"), null, false));
        tmp.put(MethodType.SHUTDOWN_UNDO,
            (doc) -> new Arguments(CacheMessageType.SHUTDOWN_UNDO.getType(), doc.getString("ServerName"), null, false));
        tmp.put(MethodType.CACHE_RESTRICTED_FIELD,
            (doc) -> new Arguments("RestrictedField", doc.getString("ProfileName"), null));
        tmp.put(MethodType.CACHE_RESTRICTED_FIELD_RELOAD,
            (doc) -> new Arguments("RestrictedField", doc.getString("ProfileName"), "reload"));
        tmp.put(MethodType.CACHE_ROLESHIERARCHY,
            (doc) -> new Arguments("RolesH", doc.getString("Role"), null));
        tmp.put(MethodType.CACHE_ROLES,
            (doc) -> new Arguments("Roles", doc.getString("Role"), null));
        tmp.put(MethodType.CACHE_ROLES_RELOAD,
            (doc) -> new Arguments("Roles", doc.getString("Role"), "reload"));
        tmp.put(MethodType.CACHE_SECRET,
            (doc) -> new Arguments("Secret", null, null));
        tmp.put(MethodType.CACHE_SECURITY,
            (doc) -> new Arguments("Security", doc.getString("Role"), null));
        tmp.put(MethodType.CACHE_SECURITY_FORCE,
            (doc) -> new Arguments("SecurityForce", null, null));
        tmp.put(MethodType.CACHE_TABLES,
            (doc) -> new Arguments("TableSchema", doc.getString("TableSchema"), null, doc.getString("Lifecycle")));
        tmp.put(MethodType.CACHE_TAGS,
            (doc) -> new Arguments(CacheMessageType.TAGS.getType(), doc.getString("TaggingBaseTable"), null, null));
        tmp.put(MethodType.CACHE_TENANT_SOLUTIONS,
            (doc) -> new Arguments(CacheMessageType.TENANT_SOLUTIONS.getType(), doc.getString("nwTenantStripe"), null, null));
        tmp.put(MethodType.CACHE_USERS,
            (doc) -> new Arguments("Users", doc.getString("UserName"), null));
        tmp.put(MethodType.CACHE_USER_CONFIG,
            (doc) -> new Arguments(CacheMessageType.USER_CONFIG.getType(), doc.getString("UserLookup"), null));
        tmp.put(MethodType.CACHE_WORKFLOW,
            (doc) -> new Arguments("Workflow", doc.getString("WorkflowName"), doc.getString("TableSchema")));
        tmp.put(MethodType.CACHE_WORKFLOW_ORCHESTRATION,
            (doc) -> new Arguments(CacheMessageType.WORKFLOW_ORCHESTRATION.getType(), doc.getString("WorkflowOrchestrationTable"), null));
        tmp.put(MethodType.CACHE_WORKFLOW_FIELD,
            (doc) -> new Arguments("WorkflowField", doc.getString("ProfileName"), null));
        tmp.put(MethodType.CACHE_WORKFLOW_FIELD_RELOAD,
            (doc) -> new Arguments("WorkflowField", doc.getString("ProfileName"), "reload"));
        tmp.put(MethodType.CACHE_WORKFLOW_SECURITY,
            (doc) -> new Arguments("WorkflowSecurity", doc.getString("ProfileName"), null));
        tmp.put(MethodType.CACHE_WORKFLOW_SECURITY_RELOAD,
            (doc) -> new Arguments("WorkflowSecurity", doc.getString("ProfileName"), "reload"));
        tmp.put(MethodType.CACHE_WORKFLOW_TYPE,
            (doc) -> new Arguments("WorkflowTypes", null, null));
        tmp.put(MethodType.CACHE_ZONE_STATUS,
            (doc) -> new Arguments(CacheMessageType.ZONE_STATUS.getType(), null, null));
        // The whole document goes to the zone-override key helper, which builds the key string, so
        // the key depends on that helper rather than on a single field.
        tmp.put(MethodType.CACHE_ZONE_OVERRIDE_ASSIGNMENTS,
            (doc) -> new Arguments(CacheMessageType.ZONE_OVERRIDE_ASSIGNMENTS.getType(),
                ZoneOverrideAssignmentCacheKey.toCacheMessageKey(doc), null));
        tmp.put(MethodType.CACHE_ZONE_OVERRIDE_CONFIG_DETAIL,
            (doc) -> new Arguments(CacheMessageType.ZONE_OVERRIDE_CONFIG_DETAIL.getType(),
                ZoneOverrideConfigDetailCacheKey.toCacheMessageKey(doc), null));

        // The unmodifiable view stops callers of getTypes from changing the map through its key
        // set.
        argMap = Collections.unmodifiableMap(tmp);
    }

    /**
     * Immutable holder for one cache-clear request: cache type, primary and secondary key,
     * optional lifecycle, and whether to defer the clear until commit. The shorter constructors
     * fill defaults of lifecycle null and afterCommit true.
     */
    static final class Arguments {

        private final String type;
        private final String key;
        private final String secondaryKey;
        private final String lifecycle;
        private final boolean afterCommit;

        Arguments(final String inType, final String inKey, final String inSecondaryKey) {
            this(inType, inKey, inSecondaryKey, null, true);
        }

        Arguments(final String inType, final String inKey, final String inSecondaryKey, final String inLifecycle) {
            this(inType, inKey, inSecondaryKey, inLifecycle, true);
        }

        /**
         * Lifecycle is always null on this path; it is the only shorter overload that can turn
         * afterCommit off.
         */
        Arguments(final String inType, final String inKey, final String inSecondaryKey, boolean afterCommit) {
            this(inType, inKey, inSecondaryKey, null, afterCommit);
        }

        Arguments(final String inType, final String inKey, final String inSecondaryKey, String inLifecycle,
            boolean afterCommit) {
            this.type = inType;
            this.key = inKey;
            this.secondaryKey = inSecondaryKey;
            this.lifecycle = inLifecycle;
            this.afterCommit = afterCommit;
        }

        String getType() {
            return type;
        }

        String getKey() {
            return key;
        }

        String getSecondaryKey() {
            return secondaryKey;
        }

        String getLifecycle() {
            return lifecycle;
        }

        boolean isAfterCommit() {
            return afterCommit;
        }
    }

    @Override
    public Collection<MethodType> getTypes() {
        // Returns the map's unmodifiable key set, so callers see every registered type and cannot
        // add or remove any.
        return argMap.keySet();
    }

    @Override
    public Document execute(final MethodType methodType, NwContext nwCtx, Document inDoc) throws NwException {

        // methodType must be one returned by getTypes, because the looked-up function is applied
        // without a check; the lambda reads whatever fields it needs from inDoc.
        Arguments args = argMap.get(methodType).apply(inDoc);
        // When deferred, nothing is cleared if the context never reaches afterCommit, because the
        // listener's beforeClose only unregisters it.
        if (args.isAfterCommit()) {
            // We add a listener to make sure we clear the cache after context commit.
            CacheClearListener listener = new CacheClearListener(args);
            nwCtx.addListener(listener);
            NwServerLogger.trace(() -> "Added context listener: " + listener);
        } else {
            // Immediate path: the clear runs before execute returns, whatever the context does
            // later.
            CacheManagement.comprehensiveCacheClear(nwCtx, args.getType(), args.getKey(), args.getSecondaryKey(), args.getLifecycle());
        }

        // The same input document instance is returned, with no result fields added.
        return inDoc;
    }

    /**
     * Holds a deferred Arguments value until the context calls back, and unregisters itself from
     * either callback.
     */
    static class CacheClearListener implements NwContext.NwContextListener {
        private final Arguments args;

        CacheClearListener(Arguments args) {
            this.args = args;
        }

        @Override
        public void afterCommit(@NonNull NwContext ctx) {
            CacheManagement.comprehensiveCacheClear(ctx, args.getType(), args.getKey(), args.getSecondaryKey(),
                args.getLifecycle());
            // Removing itself after the clear means it is no longer registered for later commits
            // of the same context.
            ctx.removeListener(this);
        }

        @Override
        public void beforeClose(NwContext ctx) {
            // If the context closes before any afterCommit, the request is dropped: the listener
            // is removed and no cache clear is made.
            ctx.removeListener(this);
        }
    }
}
