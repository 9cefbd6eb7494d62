/*
 * Builds and caches, per tenant, database and permission name, the list of rule objects that a
 * permission document defines, and evicts those handlers when the permission or a profile it
 * references changes. createPermissionsHandler looks up a PermCacheKey in tenantCache. On a miss,
 * the loader runs the private constructor, which reads the permission document, expands workflow
 * security profiles into concrete access rules, groups row rules, and turns each section into
 * PermissionsRules objects. While building, the constructor records the profiles it used in four
 * static reverse indexes, so the clear methods can map a changed profile back to permission names
 * and evict them through clearCache.
 */
package net.sysaza.authorization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.CachingMetadataDocumentProviderBase;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.cache2k.CacheEntry;
import org.cache2k.io.CacheLoaderException;

/**
 * Permissions class handling permissions associated with the user, user role,
 * database and/or NW object.
 */
public class PermissionsHandler {
    //Data section
    private static final Cache<PermCacheKey, PermissionsHandler> tenantCache =
            new Cache2kBuilder<PermCacheKey, PermissionsHandler>() {}
                    .name("PermissionsCache")
                    .loader(cacheKey -> {
                        // cache2k calls this loader on a miss in tenantCache, passing the same key
                        // object given to get, so the key's context exists only during this first
                        // load. Entries never expire and leave the cache only through clearCache
                        // or through eviction once the configured PermissionsCache capacity
                        // (default 200000) is reached.
                        try {
                            NwServerLogger.trace(
                                    () -> "Loading permission: " + cacheKey.perm + " For tenant: " + cacheKey.tenant + " For zone: " + cacheKey.database);
                            // The handler is built with the key's context. The stored key then
                            // drops its context reference and keeps only the interned tenant,
                            // database and permission strings.
                            PermissionsHandler perm =
                                    new PermissionsHandler(cacheKey.nwCtx, cacheKey.perm);

                            //Clear out the context as we don't want it,
                            cacheKey.nwCtx = null;
                            return perm;
                        } catch (Exception e) {
                            // An NwException, such as a blank permission or an unresolvable
                            // workflow profile, is logged only at trace level. Any other exception
                            // is logged as an error.
                            if(e instanceof NwException) {
                                NwServerLogger.trace(() -> "Exception during permissions loader: "+e.getMessage(), e);
                            } else {
                                NwServerLogger.error(() -> "Exception during permissions loader: "+e.getMessage(), e);
                            }
                            // The exception is rethrown so that cache2k reports the failure to the
                            // caller as a CacheLoaderException, which createPermissionsHandler
                            // turns into an NwException.
                            throw e;
                        }
                    }).entryCapacity(ConfigProperties.getProperty(Integer.class, "PermissionsCache", 200000))
                    .storeByReference(true).eternal(true).permitNullValues(false).build();
    /**
     * The constructor fills this list in section order: row, workflow row, org, field, logic
     * block, system action, audit, application form, app setting, workflow field, then workflow
     * transition rules.
     */
    private final List<PermissionsRules> permRule = new ArrayList<>();
    /**
     * Reverse index from a workflow security profile name to the permission names whose handlers
     * used it. Entries are added only by the constructor, have no capacity limit or expiry, and
     * are emptied by clearWorkflowSecurity.
     */
    private static final Cache<String, Set<String>> workflowSecUsage =
            new Cache2kBuilder<String, Set<String>>() {}.name("PERM-WorkflowSecUsage")
                    .entryCapacity(Long.MAX_VALUE).eternal(true).storeByReference(true)
                    .permitNullValues(false).build();
    /**
     * Reverse index from a workflow definition name, taken from WorkflowTransitionSecurity
     * entries, to permission names. clearWorkflowDefinition consumes it.
     */
    private static final Cache<String, Set<String>> workflowDefUsage =
            new Cache2kBuilder<String, Set<String>>() {}.name("PERM-WorkflowDefUsage")
                    .entryCapacity(Long.MAX_VALUE).eternal(true).storeByReference(true)
                    .permitNullValues(false).build();
    /**
     * Reverse index from a workflow restricted field profile name to permission names.
     * clearWorkflowFieldSecurity consumes it.
     */
    private static final Cache<String, Set<String>> workflowFieldUsage =
            new Cache2kBuilder<String, Set<String>>() {}.name("PERM-WorkflowFieldUsage")
                    .entryCapacity(Long.MAX_VALUE).eternal(true).storeByReference(true)
                    .permitNullValues(false).build();
    /**
     * Reverse index from a field security profile name, as returned by
     * PermissionsFieldRules.getProfileName, to permission names. clearRestrictedFields consumes
     * it.
     */
    private static final Cache<String, Set<String>> resFieldUsage =
            new Cache2kBuilder<String, Set<String>>() {}.name("PERM-ResFieldUsage")
                    .entryCapacity(Long.MAX_VALUE).eternal(true).storeByReference(true)
                    .permitNullValues(false).build();
    /**
     * The constructor passes this name to CachingMetadataDocumentProviderBase.getProvider to find
     * the provider that loads permission documents by name.
     */
    public static final String PERMISSIONS_TABLE_NAME = "Permissions";
    private static final BdmType PERMISSIONS_TABLE_TYPE = BdmType.CLOUDCOREADMIN;
    /**
     * Pairs the table name with its BdmType for callers that need both in one value.
     */
    private static final Map.Entry<String, BdmType> PERMISSIONS_TABLE_ENTRY =
            Map.entry(PermissionsHandler.PERMISSIONS_TABLE_NAME,
                    PermissionsHandler.PERMISSIONS_TABLE_TYPE);
    private static final Map<String, NwDataFieldType> PERMISSIONS_FIELD_TYPE_MAP =
            Map.of("Permission", NwDataFieldType.TEXT);
    /**
     * processWorkflowDataSecurity stores the profile's state lookup names under this key and the
     * next one on each expanded access rule document.
     */
    private static final String WORKFLOW_STATE_LOOKUP = "WorkflowStateLookup";
    private static final String WORKFLOW_STATE_TYPE_LOOKUP = "WorkflowStateTypeLookup";

    //Add to set via function call
    private final Set<String> usedWorkflowSec = new HashSet<>();
    /**
     * The workflow helper methods fill usedWorkflowSec and this set during construction. The end
     * of the constructor copies both into the static reverse indexes, and both sets stay on the
     * cached instance afterwards.
     */
    private final Set<String> usedWorkflowField = new HashSet<>();

    /**
     * Get Permissions table name.
     *
     * @return Table name
     */
    public static String getPermissionsTableName() {
        return PermissionsHandler.PERMISSIONS_TABLE_NAME;
    }

    public static Map.Entry<String, BdmType> getPermissionsTableEntry() {
        return PermissionsHandler.PERMISSIONS_TABLE_ENTRY;
    }

    public static Map<String, NwDataFieldType> getPermissionsFieldTypeMap() {
        return PermissionsHandler.PERMISSIONS_FIELD_TYPE_MAP;
    }

    public static BdmType getPermissionsTableType() {
        return PermissionsHandler.PERMISSIONS_TABLE_TYPE;
    }


    /**
     * Clear workflow field security cache.
     * @param key cache key
     */
    public static void clearWorkflowFieldSecurity(String key) {
        NwServerLogger.trace(() -> "Clearing workflow field security: " + key);
        // peekAndRemove returns the whole set and drops the mapping in one step. Each listed
        // permission is then evicted across all tenants and databases via clearCache, and it
        // registers here again when its handler is next loaded.
        Set<String> usage = workflowFieldUsage.peekAndRemove(key);

        if (usage != null) {
            usage.forEach(PermissionsHandler::clearCache);
        }
    }

    /**
     * Clear workflow security cache.
     * @param key cache key
     */
    public static void clearWorkflowSecurity(String key) {
        NwServerLogger.trace(() -> "Clearing workflow security: " + key);
        // This follows the same pattern as clearWorkflowFieldSecurity. A key with no recorded
        // users does nothing.
        Set<String> usage = workflowSecUsage.peekAndRemove(key);

        if (usage != null) {
            usage.forEach(PermissionsHandler::clearCache);
        }
    }

    /**
     * Clear workflow definition cache.
     * @param key cache key
     */
    public static void clearWorkflowDefinition(String key) {
        NwServerLogger.trace(() -> "Clearing workflow definition security: " + key);
        // A definition is recorded only when a WorkflowTransitionSecurity entry names it, so only
        // those permissions are evicted.
        Set<String> usage = workflowDefUsage.peekAndRemove(key);

        if (usage != null) {
            usage.forEach(PermissionsHandler::clearCache);
        }
    }

    /**
     * Clear restricted fields cache.
     * @param key cache key
     */
    public static void clearRestrictedFields(String key) {
        NwServerLogger.trace(() -> "Clearing restricted fields security: " + key);
        // The keys are the profile names that PermissionsFieldRules.getProfileName returned when
        // the field rules were built.
        Set<String> usage = resFieldUsage.peekAndRemove(key);

        if (usage != null) {
            usage.forEach(PermissionsHandler::clearCache);
        }
    }

    /**
     * Clear permissions handler cache.
     * @param key cache key
     */
    public static void clearCache(final String key) {
        //Synchronize the cache as we want to make sure we are not running into multi thread issues.
        synchronized (PermissionsHandler.tenantCache) {
            NwServerLogger.trace(
                    () -> "Clearing permissions cache for permission: " + key);

            // An empty or null key clears everything: every cached handler and all four reverse
            // indexes, since no handler remains to justify their entries.
            if (StringUtils.isEmpty(key)) {
                NwServerLogger.trace(() -> "PERMISSIONS REMOVE ALL");

                PermissionsHandler.tenantCache.removeAll();
                PermissionsHandler.workflowDefUsage.clear();
                PermissionsHandler.workflowSecUsage.clear();
                PermissionsHandler.workflowFieldUsage.clear();
                PermissionsHandler.resFieldUsage.clear();
            } else {
                NwServerLogger.trace(
                        () -> "PERMISSIONS - removing from cache: " + key);

                // A permission name can be cached once per tenant and database, so the whole cache
                // is scanned. For example, key "Sales" removes both (t1, db1, Sales) and (t2, db2,
                // Sales).
                for (CacheEntry<PermCacheKey, PermissionsHandler> entry : PermissionsHandler.tenantCache.entries()) {
                    if (StringUtils.equals(key, entry.getKey().perm)) {
                        PermissionsHandler.tenantCache.remove(entry.getKey());
                    }

                }
            }
        }

        // This call runs outside the lock and in both branches, so an empty key is passed on here
        // as well.
        PermissionsRoles.clearBasedOnPermission(key);
    }

    /**
     * Get permission rules.
     * @return Permissions rule
     */
    public List<PermissionsRules> getRules() {
        // Returns the handler's own list rather than a copy. The handler is shared through the
        // cache, so every caller for the same key gets this same list.
        return permRule;
    }

    /**
     * Create PermissionsHandler object based on cache key.
     * @param nwCtx NW Context
     * @param permIn permission
     * @return Permissions handler
     * @throws NwException
     */
    public static PermissionsHandler createPermissionsHandler(final NwContext nwCtx,
            final String permIn) throws NwException {
        try {
            // Equal keys (same tenant, database and permission) share one handler, and only the
            // first get for a key runs the loader. A null context or permission fails with a
            // NullPointerException in the PermCacheKey constructor, before any lookup.
            return PermissionsHandler.tenantCache.get(new PermCacheKey(nwCtx, permIn));
        } catch (CacheLoaderException e) {
            // Loader failures, including an NwException from the constructor, arrive wrapped in a
            // CacheLoaderException and are wrapped again here as an NwException.
            throw new NwException(e, true, NwExceptionErrorCode.DEFAULT);
        }
    }

    /**
     * Dump Unique tenants in cache.
     */
    public static void dumpUniqueTenants() {
        // Collects each distinct tenant among the cached keys and logs them all in one info line.
        // The handlers themselves are not inspected.
        Set<String> tenants = new HashSet<>();

        for (CacheEntry<PermCacheKey, PermissionsHandler> entry : PermissionsHandler.tenantCache.entries()) {

            if (!tenants.contains(entry.getKey().tenant)) {
                tenants.add(entry.getKey().tenant);
            }

        }

        NwServerLogger.info(() -> "MEMORY DUMP - PERMISSIONSHANDLER Unique Tenants: " + tenants);
    }

    /* Business logic section ******************************************************************************************/

    /**
     * Loads the named permission document and builds the rules it contains.
     *
     * @param nwCtx        NwContext
     * @param permIn       Permission
     */
    @SuppressWarnings("unchecked")
    private PermissionsHandler(final NwContext nwCtx, final String permIn)
            throws NwException {
        //Security required in every validation. We will tolerate nulls here as we can create an exception to the caller.
        if (StringUtils.isEmpty(permIn)) {
            // A blank permission is rejected before any metadata lookup. This constructor runs
            // only from the cache loader, so the error reaches callers as a wrapped NwException.
            throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_PERM,
                    permIn, "permission is blank");
        }
        //Retrieve the security profile
        final CachingMetadataDocumentProviderBase docProvider =
                CachingMetadataDocumentProviderBase.getProvider(PermissionsHandler.PERMISSIONS_TABLE_NAME);

        // A null document is not an error. Every section is skipped, the handler ends with an
        // empty rule list, and nothing is registered in the reverse indexes.
        final Document doc = docProvider.getByName(nwCtx, permIn);

        // These sets are locals, unlike usedWorkflowSec and usedWorkflowField, because only this
        // constructor fills them.
        Set<String> usedRestrictedFieldGroup = new HashSet<>();
        Set<String> usedWorkflowDef = new HashSet<>();
        int rowRuleNumber = 1; //common in both blocks

        if (doc != null) {
            List<Document> permRules = doc.getDocumentList("AccessRules");
            List<Document> permFieldRules = doc.getDocumentList("FieldSecurity");
            List<Document> permLogicBlockRules = doc.getDocumentList("ActionSecurityLogicBlocks");
            List<Document> permSystemActionRules =
                    doc.getDocumentList("ActionSecuritySystemAction");
            List<Document> permAuditRules = doc.getDocumentList("ActionSecurityAudit");
            List<Document> permApplicationFormTypeRules =
                    doc.getDocumentList("ApplicationSecurityForm");
            List<Document> permAppSettingRules = doc.getDocumentList("AppSettingSecurity");
            List<Document> permWorkflowRules = doc.getDocumentList("WorkflowSecurityProfiles");
            // This list is not read from the document. processWorkflowDataSecurity fills it with
            // one synthetic document for each active restricted field profile reached from an
            // updatable workflow access rule.
            List<Document> permWorkflowFieldRules = new ArrayList<>();
            List<Document> permWorkflowTransitionRules =
                    doc.getDocumentList("WorkflowTransitionSecurity");
            List<Document> permOrgSecurityRules = doc.getDocumentList("OrgSecurity");

            //Get the workflow security profile and add the security and workflow field profiles
            if (permWorkflowRules != null && !permWorkflowRules.isEmpty()) {
                // Mutates permWorkflowRules in place, replacing each profile reference with its
                // expanded access rule documents, so the workflow section below sees access rules.
                // A missing profile, or one without a TableSchema, throws and fails the whole
                // load.
                processWorkflowDataSecurity(nwCtx, permWorkflowRules, permIn,
                        permWorkflowFieldRules);
            }

            if (permRules != null) {
                // Rules that share a RowSecurityGroup become one rule object. The map is a
                // HashMap, so groups are built in hash order rather than document order.
                Map<String, PreProcessedRowRule> groupedRulesMap =
                        PermissionsHandler.preProcessRowSecurityRules(permRules);

                for (Map.Entry<String, PreProcessedRowRule> ruleEntry : groupedRulesMap.entrySet()) {
                    try {
                        PermissionsRules rule;

                        // A group in which any rule has a TableLookupFilterField becomes a table
                        // lookup row rule; any other group becomes a non-table lookup row rule.
                        if (ruleEntry.getValue().isIsTableLookupRule()) {
                            rule = new PermissionsTableLookupRowRules(nwCtx,
                                    ruleEntry.getValue().getAccessRules(), permIn, rowRuleNumber);
                        } else {
                            rule = new PermissionsNonTableLookupRowRules(nwCtx,
                                    ruleEntry.getValue().getAccessRules(), permIn, rowRuleNumber);
                        }

                        permRule.add(rule);
                    } catch (Exception ex) {
                        // A group that fails to build is logged at trace level and left out, while
                        // the other groups and sections still load.
                        NwServerLogger.trace(() -> "Invalid PermissionTableLookupRowRule in permission: "
                                + permIn + " : " + ex.getMessage(), ex);
                    }

                }
            }

            // After expansion, this list holds access rule documents that already carry
            // TableSchema and the two state lookup keys. Numbering starts at 1 and follows list
            // order. Exceptions from these constructors are not caught here and abort the load.
            if (permWorkflowRules != null) {
                //Process the workflow data security rules
                int wfRuleNumber = 1;

                for (Document entry : permWorkflowRules) {
                    PermissionsRules rule =
                            new PermissionsWorkflowRowRules(entry, permIn, wfRuleNumber);
                    permRule.add(rule);
                    wfRuleNumber++;
                }
            }

            if (permOrgSecurityRules != null && !permOrgSecurityRules.isEmpty()) {
                int orgRuleNumber = 1;

                for (Document entry : permOrgSecurityRules) {
                    try {
                        // The number counts every document, including ones that fail, so each rule
                        // keeps its position. For example, if the second of three fails, the third
                        // is still number 3.
                        PermissionsRules rule = new PermissionsOrgRowRules(entry, nwCtx, permIn, orgRuleNumber);
                        permRule.add(rule);
                    } catch (NwException ex) {
                        int orgRuleNumberFinal = orgRuleNumber;
                        NwServerLogger.trace(() -> "Invalid org rule on permission: "
                                + permIn + ", rule number: " + orgRuleNumberFinal, ex);
                    }

                    orgRuleNumber++;
                }
            }

            if (permFieldRules != null) {
                for (Document entry : permFieldRules) {
                    try {
                        // The profile is recorded only for rules that build successfully, so an
                        // invalid field rule does not make this permission clearable through
                        // clearRestrictedFields.
                        PermissionsFieldRules rule = new PermissionsFieldRules(entry, nwCtx);
                        permRule.add(rule);
                        usedRestrictedFieldGroup.add(rule.getProfileName());
                    } catch (NwException ex) {
                        NwServerLogger.trace(() -> "Invalid field rule in permission: " + permIn
                                + " : " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE),
                                ex);
                    }
                }
            }

            // This section and the system action, audit, application form and app setting sections
            // have no catch here. Any exception from a rule constructor in them propagates and
            // fails the whole load.
            if (permLogicBlockRules != null) {
                for (Document entry : permLogicBlockRules) {
                    PermissionsRules rule = new PermissionsLogicBlockRules(entry, permIn);
                    permRule.add(rule);
                }
            }

            if (permSystemActionRules != null) {
                for (Document entry : permSystemActionRules) {
                    PermissionsRules rule = new PermissionsSystemActionRules(entry);
                    permRule.add(rule);
                }
            }

            if (permAuditRules != null) {
                for (Document entry : permAuditRules) {
                    PermissionsRules rule = new PermissionsAuditRules(entry);
                    permRule.add(rule);
                }
            }

            if (permApplicationFormTypeRules != null) {
                for (Document entry : permApplicationFormTypeRules) {
                    PermissionsRules rule = new PermissionsApplicationFormRules(entry);
                    permRule.add(rule);
                }
            }

            if (permAppSettingRules != null) {
                for (Document entry : permAppSettingRules) {
                    PermissionsRules rule = new PermissionsAppSettingRules(entry);
                    permRule.add(rule);
                }
            }

            /**
             * Process the workflow field security rules collected from the workflow security profiles.
             */
            if (!permWorkflowFieldRules.isEmpty()) {
                // Each rule is built from a synthetic document collected during workflow
                // expansion. The document carries the table, workflow type and name, state, state
                // type and the profile's field list.
                for (Document entry : permWorkflowFieldRules) {
                    PermissionsRules rule = new PermissionsWorkflowFieldRules(entry);
                    permRule.add(rule);
                }
            }

            if (permWorkflowTransitionRules != null) {
                for (Document entry : permWorkflowTransitionRules) {
                    //Save all WF defs for usage exc.
                    if (!StringUtils.isEmpty(entry.getString("WorkflowDefinition"))) {
                        usedWorkflowDef.add(entry.getString("WorkflowDefinition"));
                    }

                    try {
                        PermissionsRules rule = new PermissionsWorkflowTransitionRules(nwCtx, entry);
                        permRule.add(rule);
                    } catch (NwException ex) {
                        NwServerLogger.trace(() -> "Invalid Workflow Transition Rule on permission: "
                                + permIn + ". Entry: " + entry.toString(), ex);
                    }
                }
            }
        }

        //Record which profiles this permission uses so its cache entry can be cleared when they change
        for (String entry : usedWorkflowSec) {
            // computeIfAbsent creates a concurrent set, so loaders running at the same time for
            // different keys can add to the same profile's entry. Adding a permission that is
            // already present has no effect.
            Set<String> check =
                    PermissionsHandler.workflowSecUsage.computeIfAbsent(entry, k -> ConcurrentHashMap.newKeySet());

            check.add(permIn);
        }

        for (String entry : usedWorkflowDef) {
            Set<String> check =
                    PermissionsHandler.workflowDefUsage.computeIfAbsent(entry, k -> ConcurrentHashMap.newKeySet());

            check.add(permIn);
        }

        for (String entry : usedWorkflowField) {
            Set<String> check =
                    PermissionsHandler.workflowFieldUsage.computeIfAbsent(entry, k -> ConcurrentHashMap.newKeySet());

            check.add(permIn);
        }

        for (String entry : usedRestrictedFieldGroup) {
            Set<String> check =
                    PermissionsHandler.resFieldUsage.computeIfAbsent(entry, k -> ConcurrentHashMap.newKeySet());

            check.add(permIn);
        }
    }

    /**
     * Process workflow data security.
     * @param nwCtx NW Context
     * @param permWorkflowRules List of Permissions Workflow Rules
     * @param permIn Permission
     * @param permWorkflowFieldRules List of Permissions Workflow Field Rules
     * @throws NwException
     */
    private void processWorkflowDataSecurity(NwContext nwCtx,
            List<Document> permWorkflowRules, String permIn,
            List<Document> permWorkflowFieldRules) throws NwException {
        //Process all rules and expand them with table / state
        ListIterator<Document> wfRuleIter = permWorkflowRules.listIterator();

        // The loop visits only the original profile entries. Each one is removed, and its expanded
        // rules are inserted with ListIterator.add before the cursor, so next() never returns
        // them. Example: in [A, B], A expands to a1 and a2, giving [a1, a2, B] with the cursor
        // before B.
        while (wfRuleIter.hasNext()) {
            final Document workflowDoc = wfRuleIter.next();

            wfRuleIter.remove();

            final CachingMetadataDocumentProviderBase docProvider =
                    CachingMetadataDocumentProviderBase.getProvider("WorkflowSecurity");
            final Document workflowAccessRules = docProvider.getByName(nwCtx,
                    workflowDoc.getString("WorkflowSecurityProfile"));

            // This check runs before the profile is recorded as used, so a missing profile throws
            // INVALID_WF with nothing registered for it. The throw is outside the per-rule try, so
            // it fails the whole handler.
            if (workflowAccessRules == null || StringUtils.isEmpty(workflowAccessRules.getString("TableSchema"))) {
                throw new NwSysAuthorizationException(
                        NwSysAuthorizationException.ErrorCode.INVALID_WF,
                        permIn + " / " + workflowDoc.getString("WorkflowSecurityProfile"));
            }

            // The profile is recorded for clearing even when inactive, so activating it later
            // clears this permission.
            if (!StringUtils.isEmpty(workflowDoc.getString("WorkflowSecurityProfile"))) {
                usedWorkflowSec.add(workflowDoc.getString("WorkflowSecurityProfile"));
            }

            // An inactive profile is removed and nothing replaces it.
            if (workflowAccessRules.getBoolean("Active", false)) {
                // Active defaults to false, so a profile without the flag is treated as inactive.
                // Its reference is still removed above, and it contributes no access rules.
                List<Document> workFlowAccessRuleList =
                        workflowAccessRules.getDocumentList("WorkflowAccessRules");

                for (Document workflowAccessRuleDoc : workFlowAccessRuleList) {
                    // Restricted fields are processed only when the rule allows update and names a
                    // profile. Access rules without AllowUpdate never produce workflow field
                    // rules.
                    try {
                        //Process any restricted / read-only fields
                        if (workflowAccessRuleDoc.getBoolean("AllowUpdate", false)
                                && !StringUtils.isEmpty(
                                workflowAccessRuleDoc.getString("WorkflowRestrictedFieldProfile"))) {
                            processWorkflowRestrictedFieldProfile(nwCtx,
                                    workflowAccessRuleDoc.getString(
                                            "WorkflowRestrictedFieldProfile"),
                                    workflowAccessRules.getString("TableSchema"),
                                    workflowAccessRuleDoc.getString("WorkflowTypeNameLookup"),
                                    workflowAccessRuleDoc.getString("WorkflowDefinition"),
                                    workflowAccessRuleDoc.getString("WorkflowFromState"),
                                    workflowAccessRuleDoc.getString("WorkflowFromStateType"),
                                    permWorkflowFieldRules);
                        }

                        // The access rule document itself is modified and then reinserted into the
                        // list, taking the profile's TableSchema and state lookup names. Missing
                        // lookups become empty strings.
                        workflowAccessRuleDoc.put("TableSchema", workflowAccessRules.getString("TableSchema"));
                        workflowAccessRuleDoc.put(PermissionsHandler.WORKFLOW_STATE_LOOKUP,
                                workflowAccessRules.getString("WorkflowStateLookup", ""));
                        workflowAccessRuleDoc.put(PermissionsHandler.WORKFLOW_STATE_TYPE_LOOKUP,
                                workflowAccessRules.getString("WorkflowStateTypeLookup", ""));
                        wfRuleIter.add(workflowAccessRuleDoc);
                    } catch (Exception ex) {
                        // add is the last step in the try, so a failing access rule is never
                        // reinserted. It is dropped from the list while the profile's other rules
                        // remain.
                        NwServerLogger.warning(() -> "Invalid Workflow Security rule in permission: "
                                + permIn + " : " + ex.getMessage(), ex);
                    }
                }
            }
        }
    }

    /**
     * Process workflow restricted fields profile.
     * @param nwCtx nw context
     * @param workflowRestrictedFieldProfile workflow restricted field profile
     * @param tableSchema table schema
     * @param workflowType workflow type
     * @param workflowName workflow definition
     * @param state state
     * @param stateType state type
     * @param permWorkflowFieldRules permissions workflow field rules
     * @throws NwException exception
     */
    private void processWorkflowRestrictedFieldProfile(NwContext nwCtx,
            String workflowRestrictedFieldProfile,
            String tableSchema,
            String workflowType,
            String workflowName,
            String state,
            String stateType,
            List<Document> permWorkflowFieldRules) throws NwException {
        // Throws INVALID_WF_TABLE for a null or empty schema before any metadata lookup.
        if (StringUtils.isEmpty(tableSchema)) {
            throw new NwSysAuthorizationException(
                    NwSysAuthorizationException.ErrorCode.INVALID_WF_TABLE, tableSchema);
        }

        final CachingMetadataDocumentProviderBase docProvider =
                CachingMetadataDocumentProviderBase.getProvider("WorkflowRestrictedFields");

        final Document workflowRestrictedFieldProfileDoc = docProvider.getByName(nwCtx,
                workflowRestrictedFieldProfile);

        // An unknown profile name throws INVALID_WF_RF. The caller catches this per access rule,
        // so only that access rule is dropped.
        if (workflowRestrictedFieldProfileDoc == null) {
            throw new NwSysAuthorizationException(
                    NwSysAuthorizationException.ErrorCode.INVALID_WF_RF);
        }

        // Recorded even when inactive, so activating the profile later clears this permission
        // through clearWorkflowFieldSecurity.
        usedWorkflowField.add(workflowRestrictedFieldProfile);

        //Inactive restricted field profiles are not processed
        if (!workflowRestrictedFieldProfileDoc.getBoolean("Active", false)) {
            // The profile was recorded as used above, so activating it later still evicts this
            // permission through clearWorkflowFieldSecurity.
            return;
        }

        // One synthetic document is built per access rule. It pairs the profile's field list with
        // the rule's table, workflow and state context, and the constructor later turns it into a
        // PermissionsWorkflowFieldRules.
        final Document workflowRestrictedFieldDocument = new Document();
        workflowRestrictedFieldDocument.put("TableSchema", tableSchema);
        workflowRestrictedFieldDocument.put("WorkflowType", workflowType);
        workflowRestrictedFieldDocument.put("State", state);
        workflowRestrictedFieldDocument.put("StateType", stateType);
        workflowRestrictedFieldDocument.put("WorkflowName", workflowName);
        workflowRestrictedFieldDocument.put("WorkflowRestrictedFieldList",
                workflowRestrictedFieldProfileDoc.getDocumentList("WorkflowRestrictedFieldList"));

        permWorkflowFieldRules.add(workflowRestrictedFieldDocument);
    }

    /**
     * Pre process row security rules so that rules are grouped by RowSecurityGroup.
     * Rules without a group each get their own group. A group is treated as a table lookup
     * rule if any of its rules has a TableLookupFilterField.
     *
     * @param rowPermRules permissions rules
     * @return A Map with all rowSecurity rules separated by groups.
     */
    private static Map<String, PreProcessedRowRule> preProcessRowSecurityRules(
            List<Document> rowPermRules) {
        Map<String, PreProcessedRowRule> rowRulesGroupMap = new HashMap<>();
        // Counter for ungrouped rules. Each ungrouped rule takes the next number, as a string, for
        // its own key.
        int rowCount = 0;

        for (Document rule : rowPermRules) {
            String key;

            // Example: rules [G, none, G with TableLookupFilterField, none] give key G with two
            // rules flagged as table lookup, and keys "1" and "2" with one rule each.
            if (!StringUtils.isEmpty(rule.getString("RowSecurityGroup"))) {
                key = rule.getString("RowSecurityGroup");
            } else {
                rowCount++;
                key = Integer.toString(rowCount);
            }

            boolean hasTableLookupFilter = false;

            if (!StringUtils.isEmpty(rule.getString("TableLookupFilterField"))) {
                hasTableLookupFilter = true;
            }

            PreProcessedRowRule rowRulesEntry = rowRulesGroupMap.get(key);

            // Once any rule in a group sets the table lookup flag, the flag stays set. Later rules
            // without a filter field never reset it.
            if (rowRulesEntry == null) {
                rowRulesEntry = new PreProcessedRowRule(new ArrayList<>(), hasTableLookupFilter);
            } else if (hasTableLookupFilter) {
                rowRulesEntry.setIsTableLookupRule(hasTableLookupFilter);
            }

            rowRulesEntry.addAccessRule(rule);
            // This put is needed for new groups. For an existing group it stores the same object
            // again.
            rowRulesGroupMap.put(key, rowRulesEntry);
        }

        return rowRulesGroupMap;
    }

    /**
     * Cache key that identifies a handler by tenant, database cache key and permission name. The
     * context is left out of equality and hashing, so keys built from different contexts for the
     * same tenant, database and permission match.
     */
    static final class PermCacheKey implements Serializable {
        //The context is only used to derive the tenant and database; it is transient and cleared after loading.
        private final String tenant;
        private final String database;
        private final String perm;
        private transient NwContext nwCtx;

        public PermCacheKey(final NwContext nwCtx, final String perm) {
            this.nwCtx = nwCtx;
            // Interned so that the many keys for one tenant, database or permission share a single
            // String instance.
            this.tenant = nwCtx.getTenant().intern();
            this.database = nwCtx.getZoneData().getDbDetlsCloudRelease().getCloudCacheKey().intern();
            this.perm = perm.intern();
        }

        @Override
        public boolean equals(final Object other) {
            // Equality compares tenant, database and permission, the same three fields that
            // hashCode combines.
            if (this == other) {
                return true;
            } else if (other == null || getClass() != other.getClass()) {
                return false;
            } else {
                final PermCacheKey key = (PermCacheKey) other;

                if (other == null) {
                    NwServerLogger.info(() -> "Error, other is null.");
                }

                if (key == null) {
                    NwServerLogger.info(() -> "Key is null for object: " + other);
                }

                if (key.tenant == null) {
                    NwServerLogger.info(() -> "Tenant is null for the key: " + key);
                }

                if (this.tenant == null) {
                    NwServerLogger.info(() -> "this.tenant is null: " + this.toString());
                }

                if (!StringUtils.equals(this.tenant, key.tenant)) {
                    return false;
                }

                if (!this.database.equals(key.database)) {
                    return false;
                }

                return this.perm.equals(key.perm);
            }
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.tenant, this.database, this.perm);
        }
    }

    //Inner class
    private static class PreProcessedRowRule {
        /**
         * Collects one group's access rule documents in input order, together with a flag saying
         * whether the group must become a table lookup rule.
         */
        private final List<Document> accessRules;
        private boolean isTableLookupRule;

        public PreProcessedRowRule(List<Document> accessRules, boolean isTableLookupRule) {
            this.accessRules = accessRules;
            this.isTableLookupRule = isTableLookupRule;
        }

        public List<Document> getAccessRules() {
            return accessRules;
        }

        public boolean isIsTableLookupRule() {
            return isTableLookupRule;
        }

        public void setIsTableLookupRule(boolean isTableLookupRule) {
            this.isTableLookupRule = isTableLookupRule;
        }

        public void addAccessRule(Document rule) {
            accessRules.add(rule);
        }
    }
}
