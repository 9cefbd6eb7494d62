/*
 * Builds, caches and queries a per-tenant authorization snapshot for a list of role names. The
 * constructor seeds each active restricted-field profile as a READ, INSERT and UPDATE restriction
 * per table. It then expands the roles through RoleRelationships, collects the active roles'
 * zones, menus and permissions, and passes each permission rule to createRuleLists, which lifts
 * field restrictions and fills table-keyed and security-group-keyed rule maps. Query methods read
 * those maps to build row-security filters, test a record or a table for access, and list
 * restricted fields. Both static caches are keyed by tenant plus cloud cache key, and the clear
 * methods also clear the NwContext cache.
 */
package net.sysaza.authorization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.sysaza.authorization.NwSysAuthorizationException.ErrorCode;
import net.sysaza.authorization.datasecurity.OrgSecurityAccess;
import net.sysaza.authorization.datasecurity.SecurityAccess;
import net.sysaza.authorization.datasecurity.SecurityProfileImpl;
import net.sysaza.authorization.datasecurity.StandardSecurityAccess;
import net.sysaza.authorization.datasecurity.SystemSecurityAccess;
import net.sysaza.authorization.datasecurity.WorkflowSecurityAccess;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.NwSupplierRunTimeException;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.workflow.WorkflowNwException;
import net.sysaza.dataaccess.workflow.WorkflowProductionUtils;
import net.sysaza.dataaccess.workflow.types.WorkflowTypeUtils;
import net.sysaza.metadata.CachingMetadataDocumentProviderBase;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbSecurityFilterUtils;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.cache2k.CacheEntry;
import org.checkerframework.checker.nullness.qual.NonNull;

public class PermissionsRoles {

    public static final String PERMISSION = "Permission";
    private static final String PROFILE_NAME = "ProfileName";
    private static final String ACTIVE = "Active";
    
    /**
     * Operator document for the nwId condition that buildNwIdEqualNullFilterDoc adds for secondary
     * join tables; this one instance is shared by every filter that method builds.
     */
    private static final Document NWID_FILTER_DOC = new Document("$empty", "");
    /**
     * Operator documents used by buildNateIdFilter. Each instance is placed inside every nate
     * filter this class builds, so none of them may be modified after construction.
     */
    private static final Document NWNATEID_FILTER_DOC = new Document("$ne", NateRecordType.LIVE_NATE_ID);
    private static final Document TEMPLATE_NATE_ID_FILTER_DOC = new Document("$ne", NateRecordType.TEMPLATE_NATE_ID);
    private static final Document DISPOSITION_FILTER_DOC = new Document("$in", List.of(NateDisposition.INSERTED.toString()));
    /**
     * Passed as the record id in insert checks, because the inserted record has no nwId yet.
     */
    public static final String INSERT_NWID = "INSERT";

    /**
     * Declares both RoleRelationships columns as text for the inheritance query in
     * getInheritedRolesHelper.
     */
    private static final Map<String, NwDataFieldType> roleRelationshipsFieldTypes = Map.of("ParentRoleName", NwDataFieldType.TEXT, "ChildRoleName", NwDataFieldType.TEXT);

    
    /**
     * Holds one handler per distinct tenant, cloud cache key and role-list string. On a miss the
     * loader builds the handler from the context and list carried in the key. Entries are eternal,
     * so they leave only through capacity eviction (config property RolesCache, default 1000) or
     * the clear methods below. storeByReference hands the same instance to every caller, which is
     * why the instance fields must stay unmodified after construction.
     */
    private static final Cache<RolesKey, PermissionsRoles> roleCache = new Cache2kBuilder<RolesKey, PermissionsRoles>() {}
            .name("RolesCache")
            .entryCapacity(ConfigProperties.getProperty(Integer.class, "RolesCache", 1000))
            .eternal(true)
            .loader(key -> {
                NwContext nwCtx = key.getNwCtx();
                List<String> roleList = key.getRoleList();

                // Clear the references in the key before returning from the loader,
                // so that they can be garbage collected when the entry is deleted.
                key.clearTempFields();

                // processInactive is false here, so a role whose Active flag is not true adds its
                // name to rolesUsed but no zones, menus or permissions.
                return new PermissionsRoles(nwCtx, roleList, false);
            })
            .storeByReference(true)
            .permitNullValues(false)
            .build();

    
    /**
     * Maps the tenant plus cloud cache key to a table-name map of cleaned RestrictedFields
     * records. It has no loader, so readers check for null and call createRestrictedFieldsCache,
     * which stores the result. An empty map is a valid cached value and is not reloaded until a
     * clear. Capacity comes from the RestrictedFieldCache property, default 200.
     */
    private static final Cache<String, HashMap<String, List<Document>>> restrictedFields = new Cache2kBuilder<String, HashMap<String, List<Document>>>() {}
            .name("ROLES-RestrictedFields")
            .entryCapacity(ConfigProperties.getProperty(Integer.class, "RestrictedFieldCache", 200))
            .eternal(true)
            .storeByReference(true)
            .permitNullValues(false)
            .build();
    
    // These fields are immutable, and can therefore be used interchangeably between threads.
    // To ensure immutability, no methods must be added that modify these fields or their content.
    private final Set<AllowedMenus> allowedMenus;
    private final Set<String> allowedZones;
    /**
     * Keyed by table name: restricted-field profiles, row rules, attachment, export and audit
     * actions, workflow field rules and the transition flag for that table.
     */
    private final Map<String, PermissionsSchema> schemaRules = new HashMap<>();
    /**
     * Same rule kinds keyed by security group name; the has*Access methods read the group name
     * from the table's BdmProcessor to find the entry.
     */
    private final Map<String, PermissionsSchema> schemaRulesBySec = new HashMap<>();
    /**
     * Receives every org row rule, whatever table or group the rule names, so org checks use this
     * one schema for all tables.
     */
    private final PermissionsSchema orgSecSchema = new PermissionsSchema();
    /**
     * Keyed by application name; entries created from rules marked as security group go to
     * applicationRulesBySec instead.
     */
    private final Map<String, PermissionsApplication> applicationRules = new HashMap<>();
    private final Map<String, PermissionsApplication> applicationRulesBySec = new HashMap<>();
    /**
     * Keyed by app setting name, with the same split by the rule's security-group flag as the
     * application maps.
     */
    private final Map<String, PermissionsAppSetting> appSettingRules = new HashMap<>();
    private final Map<String, PermissionsAppSetting> appSettingRulesBySec = new HashMap<>();
    /**
     * Keyed by logic block name; each value is the flag document built in createRuleLists, merged
     * by addLBRuleToMap when several rules name the same block.
     */
    private final Map<String, Document> logicBlockRules = new HashMap<>();
    private final Map<String, Document> logicBlockRulesBySec = new HashMap<>();
    /**
     * Names of the permissions of active roles only; clearBasedOnPermission evicts handlers whose
     * set contains the changed permission.
     */
    private final Set<String> permissionsUsed;
    /**
     * Names of every role found in the Roles provider after inheritance, including inactive ones,
     * so clearCache on a role name also evicts handlers that hold it only as an inherited or
     * inactive role.
     */
    private final Set<String> rolesUsed;
    /**
     * The tenant plus cloud cache key that locates this tenant's entry in restrictedFields.
     */
    private final String cacheSchema;

    /**
     * Set to true by any Generation system-action rule; it is the only non-final instance field
     * and is written only during construction by createRuleLists.
     */
    private boolean allowGeneration = false;

    /**
     * Declares TableSchema as text for the RestrictedFields query in createRestrictedFieldsCache.
     */
    private static final Map<String, NwDataFieldType> restrictedFieldsFieldType = Map.of("TableSchema", NwDataFieldType.TEXT);

    // Security access types
    public static final int DELETE = 0;
    public static final int UPDATE = 1;
    public static final int INSERT = 2;
    public static final int READ = 3;
    public static final int MODIFY = 4;
    public static final String NWSKIP = "NWSKIP";

    public Map<String, PermissionsSchema> getSchemaRules() {
        return schemaRules;
    }

    public Map<String, PermissionsSchema> getSchemaRulesBySec() {
        return schemaRulesBySec;
    }

    public PermissionsSchema getOrgSecSchema() {
        return orgSecSchema;
    }
    
    
    // Returns the cached PermissionsRoles for the context's tenant and the given roles, loading it on a cache miss.
    public static PermissionsRoles createRolesHandler(NwContext nwCtx, List<String> roleIn)
        throws NwException {

        // Uses the same tenant plus cloud cache key as the constructor's cacheSchema. Filling the
        // cache here, outside system contexts, lets the role loader below normally find it; the
        // constructor still rebuilds it itself if it was evicted in between.
        Map<String, List<Document>> fields = restrictedFields.get(nwCtx.getTenant() + nwCtx.getZoneData().getDbDetlsCloudRelease().getCloudCacheKey());
        
        //Re-cache restrictedFields cache if empty
        if (fields == null && !nwCtx.isSysCtx()) {
            createRestrictedFieldsCache(nwCtx);
        }
        
        // The composite key is tenant + cloud cache key + roleIn.toString(), and RolesKey equality
        // compares only that string, so order and spelling matter: [Admin, Sales] and [Sales,
        // Admin] create two separate cached handlers. The context and list ride in the key only so
        // the loader can build the handler on a miss.
        PermissionsRoles perm = roleCache.get(new RolesKey(nwCtx.getTenant() + nwCtx.getZoneData().getDbDetlsCloudRelease().getCloudCacheKey() + roleIn.toString(), nwCtx.getTenant(), nwCtx, roleIn));

        // The cache forbids null values, so a found handler is the normal outcome; a null here is
        // reported as ERROR_SETTING_ROLE with the role list as its argument.
        if (perm != null) {
            NwServerLogger.trace(() -> "SECCACHE: Found role for: " + nwCtx.getTenant() + "/" + nwCtx.getZone() + "/" + roleIn.toString());
            return perm;
        } else {
            NwServerLogger.error(() -> "Error setting up roles: " + roleIn);
            throw new NwSysAuthorizationException(ErrorCode.ERROR_SETTING_ROLE, roleIn.toString());
        }
    }

    /**
     * Logs the distinct tenants among all cached role handlers for memory diagnostics, reading the
     * tenant stored on each key.
     */
    public static void dumpUniqueTenants() {
        Set<String> tenants = new HashSet<>();

        for (CacheEntry<RolesKey, PermissionsRoles> entry : roleCache.entries()) {
            if (!tenants.contains(entry.getKey().getTenant())) {
                tenants.add(entry.getKey().tenant);
            }
        }

        NwServerLogger.info(() -> "MEMORY DUMP - PERMISSIONSROLES Unique Tenants: " + tenants);
    }
    
    public Set<String> getAllowedZones() {
        return allowedZones;
    }
    
    public Set<AllowedMenus> getAllowedMenus() {
        return allowedMenus;
    }

    /**
     * Exact, case-sensitive match against the zone names of the active roles; an empty role list
     * allows no zone.
     */
    public boolean isZoneAllowed(String zone){
        return allowedZones.contains(zone);
    }

    /**
     * Returns null when no restriction or rule created an entry for the table; callers below treat
     * null as no grants from the table side.
     */
    public PermissionsSchema getSchemaRule(String table) {
        return schemaRules.get(table);
    }

    public PermissionsSchema getSchemaRuleBySecurityGroup(String securityGroup) {
        return schemaRulesBySec.get(securityGroup);
    }

    /**
     * Reads every RestrictedFields record for the tenant, keeps the first record per ProfileName,
     * drops inactive or tableless ones, strips each to the keys that matter and files it under
     * every table it targets. The map is stored in restrictedFields and returned; for a system
     * context an empty map is returned and nothing is stored.
     */
    private static Map<String, List<Document>> createRestrictedFieldsCache(NwContext nwCtx) throws NwException {
        // Read the bson table called RestrictedFields
        HashMap<String, List<Document>> fieldDoc = new HashMap<>();

        // Skip if sysctx
        if (nwCtx.isSysCtx()) {
            return fieldDoc;
        }

        // Only process the first encountered record for each profile name
        Set<String> restrictedFieldProfilesProcessed = new HashSet<>();
        
        // open the items
        try (MetadataQuery nwquery = new MetadataQuery()) {
            nwquery.loadSingleData(nwCtx, null, "RestrictedFields", new Document(), null, BdmType.CLOUDCOREADMIN, null, restrictedFieldsFieldType);

            // The first record per profile name wins, active or not. With two records named P, the
            // first inactive and the second active, P is marked processed by the first, and the
            // second is skipped, so no restriction for P is cached. A null ProfileName also counts
            // as one name.
            while (nwquery.hasNext()) {
                // Get the document of the restricted fields
                Document doc = nwquery.getNextDocument();

                // Ignore if the profile name of this record was already processed
                if (restrictedFieldProfilesProcessed.contains(doc.getString(PROFILE_NAME))) {
                    continue;
                }
                
                // Add profile name to checked list
                restrictedFieldProfilesProcessed.add(doc.getString(PROFILE_NAME));

                // If not active, skip
                if (!doc.getBoolean(ACTIVE, false)) {
                    // The inactive record has already marked its profile name as processed at this
                    // point, so later records with that name stay ignored.
                    continue;
                }

                // Get the table name of the restricted field wanted to be processed
                String table = (String) doc.remove("TableSchema");

                // A record without a table is skipped, so the records after it are still cached
                if (StringUtils.isEmpty(table)) {
                    // TableSchema has already been removed from the document, so cached records do
                    // not carry it; a blank value only logs at info and the loop moves on to the
                    // next record.
                    NwServerLogger.info(() -> "Table missing in restricted field record : " + doc.getString(PROFILE_NAME));
                    continue;
                }
                
                // The same Document instance is added to the list of every target table, so the
                // cleaning done inside happens once and all those tables share that object.
                expandSparseTables(nwCtx, table, fieldDoc, doc);
            }
        } catch (NwException ex) {
            // A MISSING_RF_TABLE error is tolerated: it is logged, and whatever was collected so
            // far, possibly an empty map, is still cached so role building can continue. Any other
            // NwException propagates and nothing is cached.
            if(ex.getErrorCode() != ErrorCode.MISSING_RF_TABLE) {
                throw ex;
            }
            NwServerLogger.info(() -> "Table missing in restricted field record : " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
        }

        // Caching an empty map matters, because readers test for null: an empty result is not
        // queried again until the cache is cleared.
        restrictedFields.put(nwCtx.getTenant() + nwCtx.getZoneData().getDbDetlsCloudRelease().getCloudCacheKey(), fieldDoc);
        return fieldDoc;
    }

    /**
     * A TableSchema of SparseTables fans the record out to every key of the SparseTables lookup;
     * any other value targets that single table. If the lookup is missing or empty, a warning is
     * logged and the record is dropped, since the table set is then empty.
     */
    private static void expandSparseTables (NwContext nwCtx, String table, Map<String, List<Document>> fieldDoc, Document doc) throws NwException {
        cleanDocIn(doc);
        Set<String> tables;
        if (StringUtils.equals(table, "SparseTables")) {
            // The value is literally "SparseTables", so we need to get the lookups values from the lookups table containing table names
            tables = LookupProcessor.getLookupKeys(nwCtx, "SparseTables");
            if (tables == null || tables.isEmpty()) {
                NwServerLogger.warning(() -> "Missing sparse tables lookup or failed to retrieve.");
                tables = new HashSet<>();
            }
        } else {
            // The value is a table name that needs to be isolated
            tables = new HashSet<>(List.of(table));
        }

        // The record is appended to an existing list or starts a new one, so several profiles on
        // one table accumulate in load order.
        for (String tableEntry : tables) {
            if (fieldDoc.get(tableEntry) == null) {
                List<Document> docList = new ArrayList<>();
                docList.add(doc);
                fieldDoc.put(tableEntry, docList);
            } else {
                fieldDoc.get(tableEntry).add(doc);
            }
        }
    }

    /**
     * Removes audit fields and Description, then rebuilds each FilterDataItems entry with exactly
     * five keys. Keys missing from an entry are stored with a null value; for example
     * {FilterDataItemName: X, HideField: true, Extra: 1} becomes {HideField: true, DisableField:
     * null, FilterDataItemName: X, ReplacementOptions: null, ReplaceText: null}.
     */
    private static void cleanDocIn(Document docIn) {
        docIn.remove("nwNateId");
        docIn.remove("nwLastModifiedDate");
        docIn.remove("nwLastModifiedByUser");
        docIn.remove("nwCreatedDate");
        docIn.remove("nwCreatedByUser");
        docIn.remove("Description");

        List<Document> newArray = new ArrayList<>();

        // A record without FilterDataItems is left without that key; the constructor later skips
        // it and adds no restriction for it.
        if (docIn.getDocumentList("FilterDataItems") != null) {
            for (Document entry : docIn.getDocumentList("FilterDataItems")) {
                Document newSingle = new Document();
                newSingle.put("HideField", entry.get("HideField"));
                newSingle.put("DisableField", entry.get("DisableField"));
                newSingle.put("FilterDataItemName", entry.get("FilterDataItemName"));
                newSingle.put("ReplacementOptions", entry.get("ReplacementOptions"));
                newSingle.put("ReplaceText", entry.get("ReplaceText"));
                newArray.add(newSingle);
            }

            docIn.put("FilterDataItems", newArray);
        }
    }
    
    /**
     * Applies one permission rule to this handler, choosing the target by the rule's runtime type.
     * The targets are the table-keyed or group-keyed schema maps, the org schema, the logic block,
     * application or app-setting maps, or the generation flag. An unknown type throws
     * INVALID_RULE_TYPE, which the constructor logs at trace level and skips.
     */
    private void createRuleLists(NwContext nwCtx, PermissionsRules value) throws NwException {
        if(value instanceof PermissionsFieldRules) {
            
            // Process the PermissionsFieldRules values
            String key = ((PermissionsFieldRules) value).getTableSchema();
            Set<String> tables;
            
            // Same SparseTables expansion as expandSparseTables: the literal name stands for every
            // table in the SparseTables lookup, and a missing lookup leaves an empty set, so the
            // rule lifts nothing.
            if (!StringUtils.equals(key, "SparseTables")) {
                // Just process the table value
                tables = new HashSet<>(List.of(key));
            } else {
                // Process the SparseTables value
                tables = LookupProcessor.getLookupKeys(nwCtx, "SparseTables");
                if (tables == null || tables.isEmpty()) {
                    NwServerLogger.warning(() -> "Missing sparse tables lookup or failed to retrieve.");
                    if (tables == null) {
                        tables = new HashSet<>();
                    }
                }
            }
            
            for (String tableEntry : tables) {
                // Reads this tenant's cached restricted fields; if the entry was evicted since
                // construction, it is rebuilt and stored again.
                Map<String, List<Document>> restrictedFieldMap = restrictedFields.get(this.cacheSchema);

                if (restrictedFieldMap == null) {
                    restrictedFieldMap = createRestrictedFieldsCache(nwCtx);
                }

                List<Document> list = restrictedFieldMap.get(tableEntry);

                // A table with no cached restricted fields, or with no schema entry, has nothing
                // for this rule to lift.
                if (list == null) {
                    continue;
                }

                PermissionsSchema schemRul = this.schemaRules.get(tableEntry);

                if (schemRul == null) {
                    continue;
                }

                // A field rule lifts its profile per access type. Example: profile Salary is
                // restricted on Employee for READ, INSERT and UPDATE. A rule with allowsRead and
                // allowsUpdate true but allowsInsert false removes the READ and UPDATE entries and
                // keeps the INSERT one.
                if (((PermissionsFieldRules) value).getAllowsRead()) {
                    schemRul.removeRestrictedFieldProfileByType(READ, ((PermissionsFieldRules) value).getProfileName());
                }

                if (((PermissionsFieldRules) value).getAllowsInsert()) {
                    schemRul.removeRestrictedFieldProfileByType(INSERT, ((PermissionsFieldRules) value).getProfileName());
                }

                // Update is lifted only when the same rule also lifts read; a rule with
                // allowsUpdate alone leaves the UPDATE restriction in place.
                if (((PermissionsFieldRules) value).getAllowsUpdate() && ((PermissionsFieldRules) value).getAllowsRead()) {
                    // User need read access in order to have update access also
                    schemRul.removeRestrictedFieldProfileByType(UPDATE, ((PermissionsFieldRules) value).getProfileName());
                }
            }
        } else if(value instanceof PermissionsRowRules) {
            buildRowRule((PermissionsRowRules) value);
            
        } else if(value instanceof PermissionsSystemActionRules) {
            
            String key = ((PermissionsSystemActionRules) value).getTableSchema();

            PermissionsSchema schemRul;
            
            // For a security group rule the key is the group name. The same key is then added to
            // that entry's action sets, which is why the authorize methods test contains on the
            // very key they looked up.
            if(((PermissionsSystemActionRules) value).isSecurityGroup()) {
                schemRul = this.schemaRulesBySec.computeIfAbsent(key, k -> new PermissionsSchema());
            } else {
                schemRul = this.schemaRules.computeIfAbsent(key, k -> new PermissionsSchema());
            }

            if (StringUtils.equals("Attachment", ((PermissionsSystemActionRules) value).getType())) {
                if(((PermissionsSystemActionRules) value).getAllowRead()) {
                    schemRul.readAttachmentAction.add(key);
                }
                
                if(((PermissionsSystemActionRules) value).getAllowModify()) {
                    schemRul.modifyAttachmentAction.add(key);
                }
            } else if(StringUtils.equals("Export", ((PermissionsSystemActionRules) value).getType())) {
                schemRul.exportAction.add(key);
            } else if(StringUtils.equals("Generation", ((PermissionsSystemActionRules) value).getType())) {
                // Generation is not tied to a table: one such rule in any permission enables
                // authorizeGeneration for the whole handler.
                allowGeneration = true;
            }

        } else if(value instanceof PermissionsAuditRules) {
            String key = ((PermissionsAuditRules) value).getTableSchema();

            PermissionsSchema schemRul;

            if (((PermissionsAuditRules) value).isSecurityGroup()) {
                schemRul = this.schemaRulesBySec.computeIfAbsent(key, k -> new PermissionsSchema());
            }
            else {
                schemRul = this.schemaRules.computeIfAbsent(key, k -> new PermissionsSchema());
            }

            // Every audit rule grants record-level audit; full-table audit is added only when the
            // rule is marked full access, and authorizeGetAudit checks the two sets separately.
            schemRul.auditRecordAction.add(key);

            if(((PermissionsAuditRules) value).isFullAccess()) {
                schemRul.auditFullTableAction.add(key);
            }
            
        } else if(value instanceof PermissionsLogicBlockRules) {
            // Collect the field and row security flags of the logic block rule
            Document fieldRowSecurityDoc = new Document();
            fieldRowSecurityDoc.put("SkipFieldSecurity", ((PermissionsLogicBlockRules) value).getSkipFieldSecurity());
            // SkipRowSecurity is filled from the rule's full read access flag, so readers of
            // SkipRowSecurity see that value.
            fieldRowSecurityDoc.put("SkipRowSecurity", ((PermissionsLogicBlockRules) value).getFullReadAccess());
            fieldRowSecurityDoc.put("FullUpdateAccess", ((PermissionsLogicBlockRules) value).getFullUpdateAccess());
            fieldRowSecurityDoc.put("PermissionName", ((PermissionsLogicBlockRules) value).getPermissionName());
            
            if(!((PermissionsLogicBlockRules) value).isSecurityGroup()) {
                // Rules not marked as security group go to logicBlockRules and the others to
                // logicBlockRulesBySec; both maps are keyed by logic block name.
                addLBRuleToMap(this.logicBlockRules, ((PermissionsLogicBlockRules) value).getLogicBlockName(), fieldRowSecurityDoc);
            } else {
                addLBRuleToMap(this.logicBlockRulesBySec, ((PermissionsLogicBlockRules) value).getLogicBlockName(), fieldRowSecurityDoc);
            }
            
        } else if(value instanceof PermissionsApplicationFormRules) {
            // An existing entry is looked up only in applicationRules; a new entry goes to
            // applicationRules or applicationRulesBySec by the rule's security-group flag, and the
            // form type is added to it either way.
            PermissionsApplication appRul = this.applicationRules.get(((PermissionsApplicationFormRules) value).getApplicationName());

            if(appRul == null) {
                appRul = new PermissionsApplication();
                
                if(!((PermissionsApplicationFormRules) value).isSecurityGroup()) {
                    this.applicationRules.put(((PermissionsApplicationFormRules) value).getApplicationName(), appRul);
                } else {
                    this.applicationRulesBySec.put(((PermissionsApplicationFormRules) value).getApplicationName(), appRul);
                }
            }
            
            appRul.formType.add(((PermissionsApplicationFormRules) value).getFormType());
            
        } else if(value instanceof PermissionsAppSettingRules) {
            // Same pattern as the application form rules, keyed by app setting name, with the
            // setting name itself added to the entry's set.
            PermissionsAppSetting settingRul = this.appSettingRules.get(((PermissionsAppSettingRules) value).getAppSetting());

            if(settingRul == null) {
                settingRul = new PermissionsAppSetting();
                
                if(!((PermissionsAppSettingRules) value).isSecurityGroup()) {
                    this.appSettingRules.put(((PermissionsAppSettingRules) value).getAppSetting(), settingRul);
                } else {
                    this.appSettingRulesBySec.put(((PermissionsAppSettingRules) value).getAppSetting(), settingRul);
                }
            }
            
            settingRul.appSettings.add(((PermissionsAppSettingRules) value).getAppSetting());
        } else if(value instanceof PermissionsWorkflowFieldRules) {
            String key = ((PermissionsWorkflowFieldRules) value).getTableSchema();
            
            // Workflow field rules are keyed only by table, not by security group.
            PermissionsSchema schemRul = this.schemaRules.computeIfAbsent(key, k -> new PermissionsSchema());
            
            // The key joins workflow name, type, state and state type with dots; a null part
            // becomes the text null, which the lookups in getWFRestrictedFieldsAlwaysAdded and
            // getWFRestrictedFieldsWithWFType treat as a wildcard. Example: name null, type
            // Approval, state Draft and state type null give null.Approval.Draft.null. A later
            // rule with the same key replaces the earlier field list.
            schemRul.workflowRestrictedFields.put(((PermissionsWorkflowFieldRules)value).getWorkflowName() + "."
                + ((PermissionsWorkflowFieldRules)value).getWorkflowType() + "."
                + ((PermissionsWorkflowFieldRules)value).getState() + "."
                + ((PermissionsWorkflowFieldRules)value).getStateType(), ((PermissionsWorkflowFieldRules)value).getFields() );
        } else if(value instanceof PermissionsWorkflowTransitionRules) {
            String key = ((PermissionsWorkflowTransitionRules) value).getTableSchema();

            PermissionsSchema schemRul = this.schemaRules.computeIfAbsent(key, k -> new PermissionsSchema());
            // Any transition rule for the table sets full transition access, and no rule here
            // clears it.
            schemRul.fullTransitionAccess = true;
        } else {
            throw new NwSysAuthorizationException(ErrorCode.INVALID_RULE_TYPE);
        }
    }
    
    /**
     * Merges a logic block rule with an earlier one of the same name: SkipRowSecurity and
     * FullUpdateAccess stay true once any rule set them, while the other keys come from the newest
     * rule. Example: a stored {SkipRowSecurity: true, SkipFieldSecurity: true} followed by
     * {SkipRowSecurity: false, SkipFieldSecurity: false} is stored as {SkipRowSecurity: true,
     * SkipFieldSecurity: false}. A null name or rule is ignored.
     */
    private static void addLBRuleToMap(Map<String, Document> lbMap, String ruleName, Document rule) {
        if(ruleName == null || rule == null) return;
        
        Document prior = lbMap.get(ruleName);
        if(prior != null) {
            if(prior.getBoolean("SkipRowSecurity", false)){
                rule.put("SkipRowSecurity", true);
            }
            if(prior.getBoolean("FullUpdateAccess", false)){
                rule.put("FullUpdateAccess", true);
            }
        }
        
        lbMap.put(ruleName, rule);
    }

    /**
     * Returns roleIn plus every descendant role from RoleRelationships. Errors are logged at info,
     * not thrown. Because the helper adds each level to the shared set before querying it, a
     * failed query still leaves the levels reached so far in the returned set, starting with
     * roleIn itself.
     */
    protected static Set<String> getInheritedRoles(NwContext nwCtx, List<String> roleIn) {

        Set<String> result = new HashSet<>();
        Set<String> roles = new HashSet<>(roleIn);

        try {
            if (roleIn.isEmpty()) {
                return result;
            }

            result = getInheritedRolesHelper(nwCtx, roles, result);
        } catch (Exception ex) {
            NwServerLogger.info(() -> "Error getting inherited roles! " + ex.getMessage(), ex);
        }
        return result;
    }
    
    /**
     * Routes a row rule to its schema: org row rules always go to orgSecSchema, and other rules go
     * to the table or security group map by their flag. Each allowed operation then adds the rule
     * to that operation's SecurityAccess, so one rule can feed read, insert, update and delete at
     * once.
     */
    private void buildRowRule(PermissionsRowRules rowRule){
        String key = rowRule.getTableSchemaOrSecurityGroupName();
        boolean isOrgRowRule = rowRule instanceof PermissionsOrgRowRules;

        PermissionsSchema schemRul;
        if (!isOrgRowRule) {
            if (rowRule.isSecurityGroup()) {
                schemRul = this.schemaRulesBySec.computeIfAbsent(key, k -> new PermissionsSchema());
            } else {
                schemRul = this.schemaRules.computeIfAbsent(key, k -> new PermissionsSchema());
            }
        } else {
            schemRul = this.orgSecSchema;
        }

        if (rowRule.getAllowsRead()) {
            addToSecurityAccess(schemRul.readSecurityAccess, rowRule);
        }
        if (rowRule.getAllowsInsert()) {
            addToSecurityAccess(schemRul.insertSecurityAccess, rowRule);
        }
        if (rowRule.getAllowsUpdate()) {
            addToSecurityAccess(schemRul.updateSecurityAccess, rowRule);
        }
        if (rowRule.getAllowsDelete()) {
            addToSecurityAccess(schemRul.deleteSecurityAccess, rowRule);
        }
    }

    /**
     * Picks the bucket by rule type in this order: workflow, org, then standard; a row rule of any
     * other type is not recorded.
     */
    private static void addToSecurityAccess(SecurityAccess securityAccess, PermissionsRowRules rowRule) {                
        if (rowRule instanceof PermissionsWorkflowRowRules) {
            addToWorkflowSecurityAccess(securityAccess.getWorkflowSecurityAccess(), (PermissionsWorkflowRowRules) rowRule);
        } else if (rowRule instanceof PermissionsOrgRowRules) {
            addToOrgSecurityAccess(securityAccess.getOrgSecurityAccess(), (PermissionsOrgRowRules) rowRule);
        } else if (rowRule instanceof PermissionsStandardRowRules) {
            addToStandardOrSystemAccess(securityAccess.getStandardSecurityAccess(), securityAccess.getSystemSecurityAccess(), (PermissionsStandardRowRules) rowRule);
        }
    }

    private static void addToWorkflowSecurityAccess(WorkflowSecurityAccess workflowSecurityAccess, PermissionsWorkflowRowRules workflowRowRule) {        
        workflowSecurityAccess.addToWorkflowAccessRuleList(workflowRowRule);
    }

    private static void addToOrgSecurityAccess(OrgSecurityAccess orgSecurityAccess, PermissionsOrgRowRules orgRowRule) {
        orgSecurityAccess.addToOrgSecurityAccess(orgRowRule);
    }

    private static void addToStandardOrSystemAccess(StandardSecurityAccess standardSecurityAccess, SystemSecurityAccess systemSecurityAccess, PermissionsStandardRowRules standardRowRule) {
        // AND rules go to the system access and the rest to the standard access. addSecurityFilter
        // joins the table and group system filters with $and and the standard ones with $or, so a
        // system rule narrows access while standard rules widen it.
        if (standardRowRule.getAndRule()) {
            systemSecurityAccess.addToAccessRuleGroupList(standardRowRule);
            
        } else {
            standardSecurityAccess.addToAccessRuleGroupList(standardRowRule);
        }
    }

    
    // Helper method to recursively build the set of extended roles
    private static Set<String> getInheritedRolesHelper(NwContext nwCtx, Set<String> roles, Set<String> result)
        throws NwException {

        // New list that was not yet found the roles inheritance
        List<String> searchSet = new ArrayList<>();
        
        // Walks the role graph one level per call. Roles already in result are left out of the
        // next search, which ends the recursion on cycles: with A parent of B and B parent of A,
        // the calls search {A}, then {B}, then nothing, returning {A, B}.
        for (String entry : roles) {
            if (!result.contains(entry)) {
                searchSet.add(entry);
            }
        }

        if (CollectionUtils.isEmpty(searchSet)) {
            return result;
        }

        // The level is recorded before its query runs, so the caller keeps it even if the query
        // fails.
        result.addAll(searchSet);
        
        // Get all the child roles of roleIn from the table "RoleRelationships".
        Set<String> children = new HashSet<>();

        try (MetadataQuery nwquery = new MetadataQuery()) {
            // One $in query covers the whole level, so there is one query per level reached rather
            // than one per role.
            nwquery.loadSingleData(nwCtx, null, "RoleRelationships", new Document("ParentRoleName", new Document("$in", searchSet)), null, BdmType.CLOUDCOREADMIN, null, roleRelationshipsFieldTypes);

            while (nwquery.hasNext()) {
                // Get the document of the relationships record
                Document doc = nwquery.getNextDocument();
                children.add(doc.getString("ChildRoleName"));
            }

            if (children.isEmpty()) {
                // No more child roles were found
                return result;
            }
            // Since child roles exist, have them be searched also
            return getInheritedRolesHelper(nwCtx, children, result);
        } catch (Exception ex) {
            // Any failure, including one already wrapped by a deeper call, is wrapped again as
            // TABLE_QUERY_ERROR_INFO for RoleRelationships.
            throw new NwSysAuthorizationException(ex, true, ErrorCode.TABLE_QUERY_ERROR_INFO, "RoleRelationships");
        }
    }

    /**
     * Builds the snapshot in a required order: restricted fields are seeded first, so that field
     * rules processed later find profiles to lift. processInactive true lets inactive roles
     * contribute their zones, menus and permissions.
     */
    PermissionsRoles(NwContext nwCtx, List<String> roleIn, boolean processInactive) throws NwException {

        this.cacheSchema = nwCtx.getTenant() + nwCtx.getZoneData().getDbDetlsCloudRelease().getCloudCacheKey();
        Map<String, List<Document>> restrictedFieldsTemp = restrictedFields.get(this.cacheSchema);

        // If restricted fields are not defined in the cache already, then create them
        if (restrictedFieldsTemp == null) {
            restrictedFieldsTemp = createRestrictedFieldsCache(nwCtx);
        }

        // Each active profile of each table starts restricted for READ, INSERT and UPDATE, and
        // only permission field rules processed below remove those entries. A user without
        // matching field rules therefore gets every profile's fields restricted.
        for (Map.Entry<String, List<Document>> entry : restrictedFieldsTemp.entrySet()) {
            
            for (Document doc : entry.getValue()) {

                // If not active, then do not add the restrictions
                if (!doc.getBoolean(ACTIVE, false)) {
                    continue;
                }
                
                // Create the list of restricted fields for this profile
                // If not found in the map, then create a new list, else add to the current list
                List<RestrictedField> resFieldsList = new ArrayList<>();

                if (doc.getDocumentList("FilterDataItems") == null) {
                    continue;
                }

                // From the document, go to the RestrictedField names
                List<Document> docList = doc.getDocumentList("FilterDataItems");

                // To avoid creating too many instances of the RestrictedField object, each must be interned.
                for (Document tempDoc : docList) {
                    RestrictedField field = new RestrictedField(tempDoc.getString("FilterDataItemName"), tempDoc.getBoolean("HideField", false), tempDoc.getBoolean("DisableField", false), tempDoc.getString("ReplacementOptions"), tempDoc.getString("ReplaceText")).intern();
                    resFieldsList.add(field);
                }

                PermissionsSchema checkIfExists = this.schemaRules.get(entry.getKey());
                Object profileName = doc.get(PROFILE_NAME);

                if (checkIfExists == null) {
                    
                    // Creating a table entry requires a ProfileName. NO_RF_PROFILE_NAME thrown
                    // here is outside the try below, so it leaves the constructor without the
                    // ERROR_SETTING_ROLE wrapping.
                    if(profileName == null) {
                        throw new NwSysAuthorizationException(ErrorCode.NO_RF_PROFILE_NAME);
                    }
                    PermissionsSchema fieldInit = new PermissionsSchema();
                    // Add restricted fields by type
                    fieldInit.addRestrictedFieldProfileByType(READ, (String) profileName, resFieldsList);
                    fieldInit.addRestrictedFieldProfileByType(INSERT, (String) profileName, resFieldsList);
                    fieldInit.addRestrictedFieldProfileByType(UPDATE, (String) profileName, resFieldsList);
                    this.schemaRules.put(entry.getKey(), fieldInit);
                } else {
                    // Add restricted fields by type
                    checkIfExists.addRestrictedFieldProfileByType(READ, (String) profileName, resFieldsList);
                    checkIfExists.addRestrictedFieldProfileByType(INSERT, (String) profileName, resFieldsList);
                    checkIfExists.addRestrictedFieldProfileByType(UPDATE, (String) profileName, resFieldsList);
                }
            }
        }
        // From here on any exception, including one from role lookups, is logged and rethrown as
        // ERROR_SETTING_ROLE with the role list as argument.
        try {
            Set<String> rolesByName = new HashSet<>();
            Set<String> roleSet = getInheritedRoles(nwCtx, roleIn);
            Set<String> permSet = new HashSet<>();
            Set<AllowedMenus> uniqueMenus = new HashSet<>();
            Set<String> uniqueZones = new HashSet<>();
            
            CachingMetadataDocumentProviderBase docProvider = CachingMetadataDocumentProviderBase.getProvider("Roles");
            for (String roleName : roleSet) {
                // A role name missing from the Roles provider is skipped without error, so the
                // user keeps the grants of the remaining roles; that name is also left out of
                // rolesUsed.
                Document doc = docProvider.getByName(nwCtx, roleName);
                
                // skip over any null values.. (prevents a critical exception from throwing)
                // User will still be able to log on with remaining roles..
                if (doc != null) {
                    // The name is recorded before the active check, so rolesUsed includes inactive
                    // roles, and a later change to one of them still evicts this handler.
                    rolesByName.add(roleName);
                    if (!doc.getBoolean("Active", false) && !processInactive) {
                        continue;
                    }
                    
                    Role role = NwDataUtils.documentToObject(Role.class, doc, new Object[0]);
                    
                    uniqueZones.addAll(role.getZoneNames());
                    uniqueMenus.addAll(role.getAllowedMenus());
                    permSet.addAll(role.getPermissionNames());
                }
            }
            
            // The collected values are interned and frozen into unmodifiable sets, so no later
            // code can change them.
            this.allowedZones = uniqueZones.stream().map(String::intern).collect(Collectors.toUnmodifiableSet());
            this.allowedMenus = uniqueMenus.stream().map(AllowedMenus::intern).collect(Collectors.toUnmodifiableSet());
            this.permissionsUsed = permSet.stream().map(String::intern).collect(Collectors.toUnmodifiableSet());
            this.rolesUsed = rolesByName.stream().map(String::intern).collect(Collectors.toUnmodifiableSet());

            // Each permission and each rule has its own try, so a failing permission or rule is
            // logged at trace level and skipped while the rest still apply; the handler then lacks
            // only that grant.
            for (String permissionName : permissionsUsed) {
                try {
                    PermissionsHandler perm = PermissionsHandler.createPermissionsHandler(nwCtx, permissionName);

                    for (PermissionsRules value : perm.getRules()) {
                        try {
                            this.createRuleLists(nwCtx, value);
                        } catch (NwException ex) {
                            NwServerLogger.trace(() -> "Invalid permission rule in permission: " + permissionName + " err: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                        }
                    }
                }
                catch (NwException ex) {
                    NwServerLogger.trace(() -> "Invalid permission: " + permissionName + "; err msg = " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE) + "Full stack trace: " + ExceptionUtils.getStackTrace(ex));
                }
            }
        } catch (Exception ex) {
            NwServerLogger.error(() -> "Error setting up roles: " + roleIn + " Error: " + ex.getMessage(), ex);
            throw new NwSysAuthorizationException(ex, true, ErrorCode.ERROR_SETTING_ROLE, roleIn.toString());
        }
    }

    /**
     * True when the application has an entry in applicationRules; otherwise the answer is whether
     * securityGroup is a key of applicationRulesBySec.
     */
    public boolean authorizeApplication(String appName, String securityGroup) {
        boolean valid = applicationRules.containsKey(appName);

        if(valid) {
            return valid;
        }
        
        return applicationRulesBySec.containsKey(securityGroup);
    }
    
    /**
     * Same two-step lookup as authorizeApplication, on the app setting maps.
     */
    public boolean authorizeAppSetting(String appSettingName, String securityGroup) {
        boolean valid = appSettingRules.containsKey(appSettingName);

        if(valid){
            return valid;
        }
        
        return appSettingRulesBySec.containsKey(securityGroup);
    }

    /**
     * Looks up logicBlockRules by block name and logicBlockRulesBySec by securityGroup, then
     * merges the two flag documents with combineRules; null means neither map has an entry.
     */
    public Document authorizeLogicBlockExecution(String logicBlockName, String securityGroup) {
        return combineRules(logicBlockRules.get(logicBlockName), logicBlockRulesBySec.get(securityGroup));
    }

    /**
     * Returns whichever document exists when only one does. When both exist, SkipRowSecurity and
     * FullUpdateAccess become true if either document has them, and all other keys come from the
     * logic-block rule. A copy of the logic-block rule document is updated and returned, so the
     * handler's shared map keeps its own rule.
     */
    private static Document combineRules(Document logicBlockRule, Document securityGroupRule) {
        if (logicBlockRule == null) {
            return securityGroupRule;
        } else if (securityGroupRule == null) {
            return logicBlockRule;
        } else {
            Document combinedRule = new Document(logicBlockRule);
            if (logicBlockRule.getBoolean("SkipRowSecurity", false) || securityGroupRule.getBoolean("SkipRowSecurity", false)) {
                combinedRule.put("SkipRowSecurity", true);
            }
            if (logicBlockRule.getBoolean("FullUpdateAccess", false) || securityGroupRule.getBoolean("FullUpdateAccess", false)) {
                combinedRule.put("FullUpdateAccess", true);
            }
            return combinedRule;
        }
    }

    public boolean authorizeGeneration() {
        return allowGeneration;
    }
    
    /**
     * Grants export without rules for Playpen or Test family tables in any zone, and in a dev zone
     * for tables whose family does not start with Next. Otherwise the table entry's export set
     * decides, then the security group entry, and no entry means false.
     */
    public boolean authorizeExport(NwContext nwCtx, String tablename, String securityGroup) throws NwException {
        // If zone is dev and table came with package or table is playpen
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tablename);
        // Example: a dev zone with family Custom returns true; a dev zone with family NextCore
        // falls through to the rules; family playpen returns true in any zone, since both
        // comparisons ignore case.
        if ((nwCtx.getZoneData().getDevZone(nwCtx) && !StringUtils.startsWithIgnoreCase(bdm.getFamily(), "Next")) || StringUtils.equalsAnyIgnoreCase(bdm.getFamily(), "Playpen", "Test")) {
                return true;
        }

        if(this.schemaRules.get(tablename) != null && this.schemaRules.get(tablename).exportAction != null) {
            boolean hasTableAccess = this.schemaRules.get(tablename).exportAction.contains(tablename);
            if(hasTableAccess){
                return true;
            }
        }
        // When the security group has an entry, its answer is final, even if false.
        if(this.schemaRulesBySec.get(securityGroup) != null && this.schemaRulesBySec.get(securityGroup).exportAction != null){
            return this.schemaRulesBySec.get(securityGroup).exportAction.contains(securityGroup);
        }

        return false;
    }
    
    /**
     * readModify must be READ or MODIFY; other values throw ATTACHMENTS, but only after the
     * dev-zone and family bypass, which returns true first when it applies.
     */
    public boolean authorizeAttachmentAction(NwContext nwCtx, String tablename, String securityGroup, int readModify) throws NwException {
        // If zone is dev and table came with package or table is playpen or test
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tablename);
        if ((nwCtx.getZoneData().getDevZone(nwCtx) && !StringUtils.startsWithIgnoreCase(bdm.getFamily(), "Next")) || StringUtils.equalsAnyIgnoreCase(bdm.getFamily(), "Playpen", "Test")) {
                return true;
        }

        if(readModify == READ) {
            if(this.schemaRules.get(tablename) != null && this.schemaRules.get(tablename).readAttachmentAction != null) {
                boolean hasTableAccess = this.schemaRules.get(tablename).readAttachmentAction.contains(tablename);
                if(hasTableAccess) {
                    return true;
                }
            }

            if(this.schemaRulesBySec.get(securityGroup) != null && this.schemaRulesBySec.get(securityGroup).readAttachmentAction != null){
                return this.schemaRulesBySec.get(securityGroup).readAttachmentAction.contains(securityGroup);
            }
        } else if(readModify == MODIFY) {
            if(this.schemaRules.get(tablename) != null && this.schemaRules.get(tablename).modifyAttachmentAction != null) {
                boolean hasTableAccess = this.schemaRules.get(tablename).modifyAttachmentAction.contains(tablename);
                
                if(hasTableAccess) {
                    return true;
                }
            }

            if(this.schemaRulesBySec.get(securityGroup) != null && this.schemaRulesBySec.get(securityGroup).modifyAttachmentAction != null) {
                return this.schemaRulesBySec.get(securityGroup).modifyAttachmentAction.contains(securityGroup);
            }
        } else {

            throw new NwSysAuthorizationException(ErrorCode.ATTACHMENTS);
        }

        return false;
    }

    /**
     * checkingFullAccess selects between the full-table audit set, filled only by full-access
     * audit rules, and the record audit set, filled by every audit rule. The table entry is tried
     * first, then the security group entry.
     */
    public boolean authorizeGetAudit(String tablename, String securityGroup, boolean checkingFullAccess) {
        if (!checkingFullAccess) {
            if (this.schemaRules.get(tablename) != null && this.schemaRules.get(tablename).auditRecordAction != null) {
                boolean hasTableAccess = this.schemaRules.get(tablename).auditRecordAction.contains(tablename);
                if (hasTableAccess) {
                    return true;
                }
            }

            if (this.schemaRulesBySec.get(securityGroup) != null && this.schemaRulesBySec.get(securityGroup).auditRecordAction != null) {
                return this.schemaRulesBySec.get(securityGroup).auditRecordAction.contains(securityGroup);
            }
        } else {
            if (this.schemaRules.get(tablename) != null && this.schemaRules.get(tablename).auditFullTableAction != null) {
                boolean hasTableAccess = this.schemaRules.get(tablename).auditFullTableAction.contains(tablename);
                if (hasTableAccess) {
                    return true;
                }
            }

            if (this.schemaRulesBySec.get(securityGroup) != null && this.schemaRulesBySec.get(securityGroup).auditFullTableAction != null) {
                return this.schemaRulesBySec.get(securityGroup).auditFullTableAction.contains(securityGroup);
            }
        }

        return false;
    }

    /**
     * Adds row-security filters for table to a query described by bdm, which can be a join of
     * several tables. skipSecurity is checked on the query's bdm with row checks enabled, while
     * the rules are looked up by table name and by the table's own security group.
     */
    public void addSecurityFilter(NwContext nwCtx, BdmProcessor bdm, String table, NwDbQueryStatement statement) throws NwException {
        if (PermissionsRoles.skipSecurity(nwCtx, bdm, READ, true)) {
            //No filters to build
            return;
        }

        BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        PermissionsSchema tableRules = this.schemaRules.get(table);
        PermissionsSchema securityGroupRules = this.schemaRulesBySec.get(tableBdm.getSecurityGroup());
        SecurityAccess tableSecurityAccess = tableRules == null ? null : tableRules.readSecurityAccess;
        SecurityAccess securityGroupSecurityAccess = securityGroupRules == null ? null : securityGroupRules.readSecurityAccess;
        SecurityAccess orgSecurityAccess = this.orgSecSchema.readSecurityAccess;

        addSecurityFilter(nwCtx, bdm, tableBdm, statement, tableSecurityAccess, securityGroupSecurityAccess, orgSecurityAccess);
    }

    /**
     * Builds the org and workflow filters first, either of which can throw when the user lacks
     * that access, then the system filter. The query is extended only when some standard or system
     * rule exists from either source; otherwise NOT_AUTHORIZED_NEED_STANDARD_ACCESS is thrown.
     */
    private static void addSecurityFilter(NwContext nwCtx, BdmProcessor bdm, BdmProcessor tableBdm, NwDbQueryStatement statement, SecurityAccess tableSecurityAccess, SecurityAccess securityGroupSecurityAccess, SecurityAccess orgSecurityAccess) throws NwException {        
        String table = tableBdm.getbdmName();
        
        // Build org security security filter
        Document orgSecurityFilter = buildOrgSecurityFilter(nwCtx, bdm, tableBdm, orgSecurityAccess, table);

        // Build workflow security filter
        Document workflowSecurityFilter = buildWorkflowSecurityFilter(nwCtx, bdm, tableBdm, tableSecurityAccess, securityGroupSecurityAccess, table);
        
        // Build filter for system security rules
        Document securityGroupSystemSecurityFilter = securityGroupSecurityAccess == null ? null : securityGroupSecurityAccess.getSystemSecurityAccess().buildFilter(nwCtx, bdm, table);
        Document tableSystemSecurityFilter = tableSecurityAccess == null ? null : tableSecurityAccess.getSystemSecurityAccess().buildFilter(nwCtx, bdm, table);
        // System filters from table and security group are joined with $and, so a record must
        // satisfy both sources.
        Document systemSecurityFilter = buildFinalFilterDoc(tableSystemSecurityFilter, securityGroupSystemSecurityFilter, "$and");
        
        // Any standard or system access from either source decides whether the user may read the
        // table at all; when none exists, the filters built above are not added.
        if (securityGroupSecurityAccess != null && securityGroupSecurityAccess.getStandardSecurityAccess().hasAnyAccess(nwCtx, tableBdm)
                || tableSecurityAccess != null && tableSecurityAccess.getStandardSecurityAccess().hasAnyAccess(nwCtx, tableBdm)
                || securityGroupSecurityAccess != null && securityGroupSecurityAccess.getSystemSecurityAccess().hasAnyAccess(nwCtx, tableBdm)
                || tableSecurityAccess != null && tableSecurityAccess.getSystemSecurityAccess().hasAnyAccess(nwCtx, tableBdm)) {
            
            // Build standard security rule filter
            Document standardSecurityFilter = buildStandardSecurityFilter(nwCtx, bdm, tableSecurityAccess, securityGroupSecurityAccess, table);
            
            // The nate filter requires nwNateId to differ from both the live and the template nate
            // ids and nwNateDisposition to be INSERTED.
            Document nateIdNotEqualLiveIdFilter = buildNateIdFilter(bdm, table);
            // Null unless table is a join table other than the first.
            Document nwIdEqualNullFilterDoc = buildNwIdEqualNullFilterDoc(bdm, table);
            
            // Add filters to the query
            NwDbSecurityFilterUtils.addToSecurityFilterList(nwCtx, standardSecurityFilter, systemSecurityFilter, workflowSecurityFilter, orgSecurityFilter, nwIdEqualNullFilterDoc, nateIdNotEqualLiveIdFilter, statement);
        } else {
            NwServerLogger.info(() -> "User does not have access to table: " + tableBdm.getbdmName());
            throw new NwSysAuthorizationException(ErrorCode.NOT_AUTHORIZED_NEED_STANDARD_ACCESS);
        }
    }
    
    /**
     * In a join, fields of any table other than the first join table are addressed as table$field,
     * with the first-table comparison ignoring case. Example: join tables [Order, Customer] give
     * Customer$nwNateId for Customer and plain nwNateId for Order; a non-join query uses the plain
     * field name.
     */
    private static String buildSecurityFilterString(BdmProcessor bdm, String table, String field){
        String result;
        if (bdm.isJoin() && !StringUtils.equalsIgnoreCase(bdm.getJoinTables().get(0), table)) {
            result = table + "$" + field;
        } else {
            result = field;
        }
        return result;
    }
    
    /**
     * ANDs three conditions on the record's nate fields, each built with the shared static
     * operator documents and the join-aware field name.
     */
    private static Document buildNateIdFilter(BdmProcessor bdm, String table){

        return new Document("$and", Arrays.asList(
            new Document(buildSecurityFilterString(bdm, table, "nwNateId"), NWNATEID_FILTER_DOC),
            new Document(buildSecurityFilterString(bdm, table, "nwNateId"), TEMPLATE_NATE_ID_FILTER_DOC),
            new Document(buildSecurityFilterString(bdm, table, "nwNateDisposition"), DISPOSITION_FILTER_DOC)
        ));
    }
    
    private static Document buildNwIdEqualNullFilterDoc(BdmProcessor bdm, String table) {
        if (!(bdm.isJoin() && !StringUtils.equalsIgnoreCase(bdm.getJoinTables().get(0), table))) {
            return null;
        }
        return new Document(buildSecurityFilterString(bdm, table, "nwId"), NWID_FILTER_DOC);
    }
    
    /**
     * Returns null, meaning no workflow restriction, when the table is not workflow-enabled or
     * either source has full workflow access. Without any workflow access from either source it
     * throws NOT_AUTHORIZED_NEED_WORKFLOW_ACCESS; otherwise the two sources' filters are joined
     * with $or.
     */
    private static Document buildWorkflowSecurityFilter(NwContext nwCtx, BdmProcessor bdm, BdmProcessor tableBdm, SecurityAccess tableSecurityAccess, SecurityAccess securityGroupSecurityAccess, String table) throws NwException {
        Document result = null;
        
        if (!tableBdm.isWorkflowEnabled(nwCtx)) {
            return result;
        }
        
        if ((securityGroupSecurityAccess == null || !securityGroupSecurityAccess.getWorkflowSecurityAccess().hasAnyAccess())
                && (tableSecurityAccess == null || !tableSecurityAccess.getWorkflowSecurityAccess().hasAnyAccess())) {
            NwServerLogger.info(() -> "User does not have workflow access for table: " + tableBdm.getbdmName());
            throw new NwSysAuthorizationException(ErrorCode.NOT_AUTHORIZED_NEED_WORKFLOW_ACCESS);
        }
        
        if (securityGroupSecurityAccess != null && securityGroupSecurityAccess.getWorkflowSecurityAccess().isFullAccess()
            || tableSecurityAccess != null && tableSecurityAccess.getWorkflowSecurityAccess().isFullAccess()) {
            return result;
        }
        
        Document securityGroupWorkflowSecurityFilter = securityGroupSecurityAccess == null ? null : securityGroupSecurityAccess.getWorkflowSecurityAccess().buildFilter(bdm, table);
        Document tableWorkflowSecurityFilter = tableSecurityAccess == null ? null : tableSecurityAccess.getWorkflowSecurityAccess().buildFilter(bdm, table);
        result = buildFinalFilterDoc(tableWorkflowSecurityFilter, securityGroupWorkflowSecurityFilter, "$or");

        return result;
    }

    /**
     * Full standard access from either source means no standard filter; otherwise the table and
     * group filters are joined with $or, so a record passing either source's rules is readable.
     */
    private static Document buildStandardSecurityFilter(NwContext nwCtx, BdmProcessor bdm, SecurityAccess tableSecurityAccess, SecurityAccess securityGroupSecurityAccess, String table) throws NwException {
        Document result = null;
        
        if (securityGroupSecurityAccess != null && securityGroupSecurityAccess.getStandardSecurityAccess().isFullAccess()
                || tableSecurityAccess != null && tableSecurityAccess.getStandardSecurityAccess().isFullAccess()) {
            return result;
        }
        
        Document securityGroupStandardSecurityFilter = securityGroupSecurityAccess == null ? null : securityGroupSecurityAccess.getStandardSecurityAccess().buildFilter(nwCtx, bdm, table);
        Document tableStandardSecurityFilter = tableSecurityAccess == null ? null : tableSecurityAccess.getStandardSecurityAccess().buildFilter(nwCtx, bdm, table);
        result = buildFinalFilterDoc(tableStandardSecurityFilter, securityGroupStandardSecurityFilter, "$or");

        return result;
    }

    /**
     * Applies only when both the context and the table enable org security. Without any org
     * access, or when the built filter is null or empty, it throws NOT_AUTHORIZED_NEED_ORG_ACCESS;
     * full org access returns null, meaning no org restriction.
     */
    private static Document buildOrgSecurityFilter(NwContext nwCtx, BdmProcessor bdm, BdmProcessor tableBdm, SecurityAccess orgSecurityAccess, String table) throws NwException {
        Document result = null;
        
        if (nwCtx.isOrgSecurityEnabled() && tableBdm.isOrgSecurityEnabled()) {
            if (orgSecurityAccess == null || !orgSecurityAccess.getOrgSecurityAccess().hasAnyAccess(nwCtx)) {
                NwServerLogger.info(() -> "User does not have org security access for table: " + tableBdm.getbdmName());
                throw new NwSysAuthorizationException(ErrorCode.NOT_AUTHORIZED_NEED_ORG_ACCESS);
            }
            
            if (orgSecurityAccess.getOrgSecurityAccess().isFullAccess()) {
                return result;
            }
            
            Document tableOrgSecurityFilter = orgSecurityAccess.getOrgSecurityAccess().buildFilter(nwCtx, bdm, table, tableBdm.getOrgField());
            // With a single input, buildFinalFilterDoc returns that filter as it is, or null when
            // it is null or empty.
            result = buildFinalFilterDoc(tableOrgSecurityFilter, null, "$or");
            
            if (result == null) {
                NwServerLogger.info(() -> "User does not have org security access for table: " + tableBdm.getbdmName());
                throw new NwSysAuthorizationException(ErrorCode.NOT_AUTHORIZED_NEED_ORG_ACCESS);
            }
        }

        return result;
    }

    /**
     * Combines up to two filters, table first, skipping null or empty ones. Example: both present
     * gives {logicalOperator: [table, group]}, one present gives that filter alone, and none
     * present gives null, which callers read as no filter.
     */
    private static Document buildFinalFilterDoc(Document tableSecurityFilter, Document securityGroupSecurityFilter, String logicalOperator) {
        List<Document> securityFilterList = new ArrayList<>();
        
        if (tableSecurityFilter != null && !tableSecurityFilter.isEmpty()) {
            securityFilterList.add(tableSecurityFilter);
        }
        
        if (securityGroupSecurityFilter != null && !securityGroupSecurityFilter.isEmpty()) {
            securityFilterList.add(securityGroupSecurityFilter);
        }
        
        if (securityFilterList.isEmpty()) {
            return null;
        }
        
        if (securityFilterList.size() == 1) {
            return securityFilterList.get(0);
        }
        
        return new Document(logicalOperator, securityFilterList);
    }

    /**
     * Checks is the user has update privileges to the document record. If {skip security=true} is set for the table, 
     * then returns true. Otherwise if the user is not system admin or a zone admin, then checks the user's
     * roles permissions to make sure that there is access from standard rules and system rules.
     *
     * @param nwCtx The context
     * @param liveRecordSupplier Supplies the live record in question
     * @param nwId The nwId of the record in question
     * @param bdm The table's name bdm processor
     *
     * @return True if user has update privileges, false otherwise
     *
     * @throws NwException
     */
    public boolean hasUpdateAccessBackwardsCompatiblity(@NonNull NwContext nwCtx, @NonNull Supplier<Document> liveRecordSupplier, @NonNull String nwId, @NonNull BdmProcessor bdm) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in hasUpdateAccess!");
        Objects.requireNonNull(liveRecordSupplier, "Error : liveRecordSupplier is null in hasUpdateAccess!");
        Objects.requireNonNull(nwId, "Error : nwId is null in hasUpdateAccess!");
        Objects.requireNonNull(bdm, "Error : bdm is null in hasUpdateAccess!");

        // If user is a zone Admin they have all access, except for some restrictions
        if (skipSecurity(nwCtx, bdm, UPDATE, true)) { 
            return true;
        }

        // If user is not a zone admin, check to make sure user has access from standard and/or system rules
        return hasUpdateAccess(nwCtx, liveRecordSupplier, nwId, bdm);
    }
    
    /**
     * hasUpdateAccess evaluates update access for one record without the skipSecurity shortcut,
     * which hasUpdateAccessBackwardsCompatiblity adds in front of it. Rules come from the table
     * named by bdm and from that table's security group.
     */
    @SuppressWarnings("unused")
    public boolean hasUpdateAccess(@NonNull NwContext nwCtx, @NonNull Supplier<Document> liveRecordSupplier, @NonNull String nwId, @NonNull BdmProcessor bdm) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in hasUpdateAccess!");
        Objects.requireNonNull(liveRecordSupplier, "Error : liveRecordSupplier is null in hasUpdateAccess!");
        Objects.requireNonNull(nwId, "Error : nwId is null in hasUpdateAccess!");
        Objects.requireNonNull(bdm, "Error : bdm is null in hasUpdateAccess!");
        
        PermissionsSchema tableRules = this.schemaRules.get(bdm.getbdmName());
        PermissionsSchema securityGroupRules = this.schemaRulesBySec.get(bdm.getSecurityGroup());
        SecurityAccess tableSecurityAccess = tableRules== null ? null : tableRules.updateSecurityAccess;
        SecurityAccess securityGroupSecurityAccess = securityGroupRules == null ? null : securityGroupRules.updateSecurityAccess;
        // Org rules come from the single org schema, whatever the table.
        OrgSecurityAccess orgSecurityAccess = this.orgSecSchema.updateSecurityAccess.getOrgSecurityAccess();
        
        return hasAccess(nwCtx, bdm, liveRecordSupplier, tableSecurityAccess, securityGroupSecurityAccess, orgSecurityAccess, nwId, UPDATE);
    }
    
    /**
     * Checks the user has create privileges to the table. If {skip security=true} is set for the table, 
     * then returns true. Otherwise if the user is not system admin or a zone admin, then checks the user's
     * roles permissions to make sure that there is access from system rules.
     *
     * @param nwCtx The context
     * @param insertDoc The document to insert/create
     * @param bdm The table's name bdm processor
     *
     * @return True if user has create privileges, false otherwise
     *
     * @throws NwException
     */
    public boolean hasInsertAccessBackwardsCompatiblity(@NonNull NwContext nwCtx, @NonNull Document insertDoc, @NonNull BdmProcessor bdm) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in hasInsertAccess!");
        Objects.requireNonNull(bdm, "Error : bdm is null in hasInsertAccess!");

        // If user is a zone Admin they have all access, except for some restrictions
        if (skipSecurity(nwCtx, bdm, INSERT, true)) {
            return true;
        }

        // If user is not a zone admin, check to make sure user has access from system rules
        return hasInsertAccess(nwCtx, insertDoc, bdm);
    }
    
    /**
     * hasInsertAccess passes the insert document as the record through a supplier, with
     * INSERT_NWID as its id, and uses the insert buckets of the table, group and org schemas.
     */
    @SuppressWarnings("unused")
    public boolean hasInsertAccess(@NonNull NwContext nwCtx, @NonNull Document insertDoc, @NonNull BdmProcessor bdm) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in hasInsertAccess!");
        Objects.requireNonNull(bdm, "Error : bdm is null in hasInsertAccess!");
        
        PermissionsSchema tableRules = this.schemaRules.get(bdm.getbdmName());
        PermissionsSchema securityGroupRules = this.schemaRulesBySec.get(bdm.getSecurityGroup());
        SecurityAccess tableSecurityAccess = tableRules == null ? null : tableRules.insertSecurityAccess;
        SecurityAccess securityGroupSecurityAccess = securityGroupRules == null ? null : securityGroupRules.insertSecurityAccess;
        OrgSecurityAccess orgSecurityAccess = this.orgSecSchema.insertSecurityAccess.getOrgSecurityAccess();

        return hasAccess(nwCtx, bdm, () -> insertDoc, tableSecurityAccess, securityGroupSecurityAccess, orgSecurityAccess, INSERT_NWID, INSERT);
    }
    
    /**
     * Delete counterpart of hasUpdateAccessBackwardsCompatiblity: the skipSecurity shortcut with
     * DELETE and row checks enabled, then the full record check.
     */
    @SuppressWarnings("unused")
    public boolean hasDeleteAccessBackwardsCompatiblity(@NonNull NwContext nwCtx, @NonNull Supplier<Document> liveRecordSupplier, @NonNull String nwId, @NonNull BdmProcessor bdm) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in hasDeleteAccess!");
        Objects.requireNonNull(liveRecordSupplier, "Error : liveRecordSupplier is null in hasDeleteAccess!");
        Objects.requireNonNull(nwId, "Error : nwId is null in hasDeleteAccess!");
        Objects.requireNonNull(bdm, "Error : bdm is null in hasDeleteAccess!");
        
        // If user is a zone Admin they have all access, except for some restrictions
        if (skipSecurity(nwCtx, bdm, DELETE, true)) { 
            return true;
        }
        
        // If user is not a zone admin, check rules to make sure user has access
        return hasDeleteAccess(nwCtx, liveRecordSupplier, nwId, bdm);
    }
    
    /**
     * Same record check as hasUpdateAccess, using the delete buckets of the table, group and org
     * schemas.
     */
    public boolean hasDeleteAccess(@NonNull NwContext nwCtx, @NonNull Supplier<Document> liveRecordSupplier, @NonNull String nwId, @NonNull BdmProcessor bdm) throws NwException {        
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in hasDeleteAccess!");
        Objects.requireNonNull(liveRecordSupplier, "Error : liveRecordSupplier is null in hasDeleteAccess!");
        Objects.requireNonNull(nwId, "Error : nwId is null in hasDeleteAccess!");
        Objects.requireNonNull(bdm, "Error : bdm is null in hasDeleteAccess!");

        PermissionsSchema tableRules = this.schemaRules.get(bdm.getbdmName());
        PermissionsSchema securityGroupRules = this.schemaRulesBySec.get(bdm.getSecurityGroup());
        SecurityAccess tableSecurityAccess = tableRules== null ? null : tableRules.deleteSecurityAccess;
        SecurityAccess securityGroupSecurityAccess = securityGroupRules == null ? null : securityGroupRules.deleteSecurityAccess;
        OrgSecurityAccess orgSecurityAccess = this.orgSecSchema.deleteSecurityAccess.getOrgSecurityAccess();

        return hasAccess(nwCtx, bdm, liveRecordSupplier, tableSecurityAccess, securityGroupSecurityAccess, orgSecurityAccess, nwId, DELETE);
    }
    
    /**
     * Get whether the user has any update access to the table. If {skip security=true} is set for the table, 
     * then returns true. Otherwise returns true if user has any update standard, dynamic, or system rules.
     *
     * @param nwCtx The context
     * @param bdm The table's name bdm processor
     *
     * @return True if user has any update access false otherwise
     *
     * @throws NwException
     */
    public boolean hasAnyUpdateAccess(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in hasAnyUpdateAccess!");
        Objects.requireNonNull(bdm, "Error : bdm is null in hasAnyUpdateAccess!");

        // If user is a zone Admin they have all access, except for some restrictions
        if (skipSecurity(nwCtx, bdm, UPDATE, true)) {
            return true;
        }

        // If user is not a zone admin, check to make sure user has access
        PermissionsSchema tableRules = this.schemaRules.get(bdm.getbdmName());
        PermissionsSchema securityGroupRules = this.schemaRulesBySec.get(bdm.getSecurityGroup());
        SecurityAccess tableSecurityAccess = tableRules== null ? null : tableRules.updateSecurityAccess;
        SecurityAccess securityGroupSecurityAccess = securityGroupRules == null ? null : securityGroupRules.updateSecurityAccess;
        SecurityAccess orgSecurityAccess = this.orgSecSchema.updateSecurityAccess;

        return hasAnyAccess(nwCtx, tableSecurityAccess, securityGroupSecurityAccess, orgSecurityAccess, bdm, UPDATE);
    }
    
    /**
     * Get whether the user has any read access to the table. If {skip security=true} is set for the table, 
     * then returns true. Otherwise returns true if user has any read standard, dynamic, or system rules.
     *
     * @param nwCtx The context
     * @param bdm The table's name bdm processor
     *
     * @return True if user has any read access false otherwise
     *
     * @throws NwException
     */
    public boolean hasAnyReadAccess(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in hasAnyReadAccess!");
        Objects.requireNonNull(bdm, "Error : bdm is null in hasAnyReadAccess!");

        // If user is a zone Admin they have all access, except for some restrictions
        if (skipSecurity(nwCtx, bdm, READ, true)) {
            return true;
        }

        // If user is not a zone admin, check to make sure user has access
        PermissionsSchema tableRules = this.schemaRules.get(bdm.getbdmName());
        PermissionsSchema securityGroupRules = this.schemaRulesBySec.get(bdm.getSecurityGroup());
        SecurityAccess tableSecurityAccess = tableRules== null ? null : tableRules.readSecurityAccess;
        SecurityAccess securityGroupSecurityAccess = securityGroupRules == null ? null : securityGroupRules.readSecurityAccess;
        SecurityAccess orgSecurityAccess = this.orgSecSchema.readSecurityAccess;

        return hasAnyAccess(nwCtx, tableSecurityAccess, securityGroupSecurityAccess, orgSecurityAccess, bdm, READ);
    }
    
    /**
     * Get whether the user has any insert access to the table. If {skip security=true} is set for the table, 
     * then returns true. Otherwise returns true if user has any insert standard, dynamic, or system rules.
     *
     * @param nwCtx The context
     * @param bdm The table's name bdm processor
     *
     * @return True if user has any insert access false otherwise
     *
     * @throws NwException
     */
    public boolean hasAnyInsertAccess(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in hasAnyInsertAccess!");
        Objects.requireNonNull(bdm, "Error : bdm is null in hasAnyInsertAccess!");

        // If user is a zone Admin they have all access, except for some restrictions
        if (skipSecurity(nwCtx, bdm, INSERT, true)) {
            return true;
        }

        // If user is not a zone admin, check to make sure user has access
        PermissionsSchema tableRules = this.schemaRules.get(bdm.getbdmName());
        PermissionsSchema securityGroupRules = this.schemaRulesBySec.get(bdm.getSecurityGroup());
        SecurityAccess tableSecurityAccess = tableRules== null ? null : tableRules.insertSecurityAccess;
        SecurityAccess securityGroupSecurityAccess = securityGroupRules == null ? null : securityGroupRules.insertSecurityAccess;
        SecurityAccess orgSecurityAccess = this.orgSecSchema.insertSecurityAccess;

        return hasAnyAccess(nwCtx, tableSecurityAccess, securityGroupSecurityAccess, orgSecurityAccess, bdm, INSERT);
    }

    /**
     * Get whether the user has any delete access to the table. If {skip security=true} is set for the table, 
     * then returns true. Otherwise returns true if user has any delete standard, dynamic, or system rules.
     *
     * @param nwCtx The context
     * @param bdm The table's name bdm processor
     *
     * @return True if user has any delete access false otherwise
     *
     * @throws NwException
     */
    public boolean hasAnyDeleteAccess(@NonNull NwContext nwCtx, @NonNull BdmProcessor bdm) throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in hasAnyDeleteAccess!");
        Objects.requireNonNull(bdm, "Error : bdm is null in hasAnyDeleteAccess!");

        // If user is a zone Admin they have all access, except for some restrictions
        if (skipSecurity(nwCtx, bdm, DELETE, true)) {
            return true;
        }

        // If user is not a zone admin, check to make sure user has access
        PermissionsSchema tableRules = this.schemaRules.get(bdm.getbdmName());
        PermissionsSchema securityGroupRules = this.schemaRulesBySec.get(bdm.getSecurityGroup());
        SecurityAccess tableSecurityAccess = tableRules== null ? null : tableRules.deleteSecurityAccess;
        SecurityAccess securityGroupSecurityAccess = securityGroupRules == null ? null : securityGroupRules.deleteSecurityAccess;
        SecurityAccess orgSecurityAccess = this.orgSecSchema.deleteSecurityAccess;

        return hasAnyAccess(nwCtx, tableSecurityAccess, securityGroupSecurityAccess, orgSecurityAccess, bdm, DELETE);
    }
    
    /**
     * Table-level check with no record. Org security, when enabled for context and table, needs
     * some org access. Workflow access is required unless the table is not workflow-enabled or the
     * type is INSERT on a non-detail table; then any standard or system rule from either source
     * suffices. Example: INSERT on a workflow-enabled header table skips the workflow requirement,
     * while INSERT on a workflow-enabled detail table needs it.
     */
    private static boolean hasAnyAccess(NwContext nwCtx, SecurityAccess tableSecurityAccess, SecurityAccess securityGroupSecurityAccess, SecurityAccess orgSecurityAccess, BdmProcessor bdm, int type) throws NwException {
        if (nwCtx.isOrgSecurityEnabled() && bdm.isOrgSecurityEnabled() && orgSecurityAccess != null && !orgSecurityAccess.getOrgSecurityAccess().hasAnyAccess(nwCtx)){
            return false;
        }
        
        if ((type == INSERT && bdm.getTableType() != NwTableType.Detail)
                || !bdm.isWorkflowEnabled(nwCtx)
                || (securityGroupSecurityAccess != null && securityGroupSecurityAccess.getWorkflowSecurityAccess().hasAnyAccess())
                || (tableSecurityAccess != null && tableSecurityAccess.getWorkflowSecurityAccess().hasAnyAccess())) {

            return (securityGroupSecurityAccess != null && securityGroupSecurityAccess.getStandardSecurityAccess().hasAnyAccess(nwCtx, bdm))
                    || (tableSecurityAccess != null && tableSecurityAccess.getStandardSecurityAccess().hasAnyAccess(nwCtx, bdm))
                    || (securityGroupSecurityAccess != null && securityGroupSecurityAccess.getSystemSecurityAccess().hasAnyAccess(nwCtx, bdm))
                    || (tableSecurityAccess != null && tableSecurityAccess.getSystemSecurityAccess().hasAnyAccess(nwCtx, bdm));
        }
        return false;
    }

    /**
     * Gets all the required fetch fields for filters for create and update.
     *
     * @param nwCtx The context
     * @param bdm The bdm to generate all the fields for
     *
     * @return An unmodifiable set made up of the required filter fields
     *
     * @throws NwException
     */

    public Set<String> getInsertAndUpdateFilterFields(NwContext nwCtx, BdmProcessor bdm) throws NwException {
        // getInsertFilterFields returns a new set, so adding the update fields to it changes no
        // shared state; the union is then wrapped as unmodifiable.
        Set<String> filterFields = getInsertFilterFields(nwCtx, bdm);
        filterFields.addAll(getUpdateFilterFields(nwCtx, bdm));
        return Collections.unmodifiableSet(filterFields);
    }

    /**
     * Gets all the required fetch fields for filters for create.
     *
     * @param nwCtx The context
     * @param bdm The bdm to generate all the fields for
     *
     * @return A set made up of the required filter fields
     *
     * @throws NwException
     */
    Set<String> getInsertFilterFields(NwContext nwCtx, BdmProcessor bdm) throws NwException {
        PermissionsSchema tableRules = this.schemaRules.get(bdm.getbdmName());
        PermissionsSchema securityGroupRules = this.schemaRulesBySec.get(bdm.getSecurityGroup());
        SecurityAccess tableSecurityAccess = tableRules == null ? null : tableRules.insertSecurityAccess;
        SecurityAccess securityGroupSecurityAccess = securityGroupRules == null ? null : securityGroupRules.insertSecurityAccess;

        return getFilterFields(nwCtx, bdm, tableSecurityAccess, securityGroupSecurityAccess);
    }
    
    /**
     * Gets all the required fetch fields for filters for update.
     *
     * @param nwCtx The context
     * @param bdm The bdm to generate all the fields for
     *
     * @return A set made up of the required filter fields
     *
     * @throws NwException
     */
    Set<String> getUpdateFilterFields(NwContext nwCtx, BdmProcessor bdm) throws NwException {
        PermissionsSchema tableRules = this.schemaRules.get(bdm.getbdmName());
        PermissionsSchema securityGroupRules = this.schemaRulesBySec.get(bdm.getSecurityGroup());
        SecurityAccess tableSecurityAccess = tableRules == null ? null : tableRules.updateSecurityAccess;
        SecurityAccess securityGroupSecurityAccess = securityGroupRules == null ? null : securityGroupRules.updateSecurityAccess;

        return getFilterFields(nwCtx, bdm, tableSecurityAccess, securityGroupSecurityAccess);
    }

    /**
     * Collects only the fields that standard rules need, from the table and security group
     * accesses; system, workflow and org rules add none here.
     */
    private static Set<String> getFilterFields(NwContext nwCtx, BdmProcessor bdm, SecurityAccess tableSecurityAccess, SecurityAccess securityGroupSecurityAccess) throws NwException {
        Set<String> result = new HashSet<>();
        
        if (tableSecurityAccess != null) {
            result.addAll(tableSecurityAccess.getStandardSecurityAccess().getFilterFields(nwCtx, bdm));
        }

        if (securityGroupSecurityAccess != null) {
            result.addAll(securityGroupSecurityAccess.getStandardSecurityAccess().getFilterFields(nwCtx, bdm));
        }
        
        return result;
    }
    
    /**
     * Checks one record in the order org, workflow, then standard and system; the first failing
     * check returns false.
     */
    private static boolean hasAccess(NwContext nwCtx, BdmProcessor bdm, Supplier<Document> liveRecordSupplier, SecurityAccess tableSecurityAccess, SecurityAccess securityGroupSecurityAccess, OrgSecurityAccess orgSecurityAccess, String nwId, int type) throws NwException {
        if (nwCtx.isOrgSecurityEnabled() && bdm.isOrgSecurityEnabled()) {
            // A null org access fails the check whenever org security applies to the context and
            // table.
            if (orgSecurityAccess == null || !orgSecurityAccess.hasAccess(nwCtx, bdm.getOrgField(), liveRecordSupplier, nwId)) {
                return false;
            }
        }
        
        if (!workflowSecurityPassed(nwCtx, bdm, liveRecordSupplier, tableSecurityAccess, securityGroupSecurityAccess, nwId, type)) {
            return false;
        }
        
        return standardSecurityPassed(nwCtx, bdm, liveRecordSupplier, tableSecurityAccess, securityGroupSecurityAccess, nwId);
    }
    
    /**
     * Uses the same exemption as hasAnyAccess: non-detail inserts and tables without workflow
     * pass. The supplier is wrapped so that detail inserts carry a workflow instance derived from
     * their header, and a grant from either source is enough.
     */
    private static boolean workflowSecurityPassed(NwContext nwCtx, BdmProcessor bdm, Supplier<Document> liveRecordSupplier, SecurityAccess tableSecurityAccess, SecurityAccess securityGroupSecurityAccess, String nwId, int type) throws NwException {
        if ((type == INSERT && bdm.getTableType() != NwTableType.Detail) || !bdm.isWorkflowEnabled(nwCtx)) {
            return true;
        }
        WorkflowRecordSupplier recordSupplier = new WorkflowRecordSupplier(nwCtx, liveRecordSupplier, bdm, type);

        return (securityGroupSecurityAccess != null && securityGroupSecurityAccess.getWorkflowSecurityAccess().hasAccess(recordSupplier, nwId)
                || (tableSecurityAccess != null && tableSecurityAccess.getWorkflowSecurityAccess().hasAccess(recordSupplier, nwId)));
    }

    /**
     * If any standard rule exists from either source, the record must pass at least one of them.
     * If there are no standard rules, at least one system rule must exist. In both cases the
     * record must then also pass the system rules of both the security group and the table, as
     * the read filter joins them with $and.
     */
    private static boolean standardSecurityPassed(NwContext nwCtx, BdmProcessor bdm, Supplier<Document> liveRecordSupplier, SecurityAccess tableSecurityAccess, SecurityAccess securityGroupSecurityAccess, String nwId) throws NwException {
        // Example: the security group has standard rules that reject the record and the table has
        // standard rules that accept it, so the standard step passes; the record is still refused
        // if the table's system rules reject it.
        if ((securityGroupSecurityAccess != null && securityGroupSecurityAccess.getStandardSecurityAccess().hasAnyAccess(nwCtx, bdm))
                || (tableSecurityAccess != null && tableSecurityAccess.getStandardSecurityAccess().hasAnyAccess(nwCtx, bdm))) {
            // Standard rules exist, so the record must pass the standard rules of the security group or of the table

            if ((securityGroupSecurityAccess == null || !securityGroupSecurityAccess.getStandardSecurityAccess().hasAccess(nwCtx, liveRecordSupplier, nwId, bdm))
                    && (tableSecurityAccess == null || !tableSecurityAccess.getStandardSecurityAccess().hasAccess(nwCtx, liveRecordSupplier, nwId, bdm))) {
                // User doesn't have access
                return false;
            }
        } else if ((securityGroupSecurityAccess == null || !securityGroupSecurityAccess.getSystemSecurityAccess().hasAnyAccess(nwCtx, bdm))
                    && (tableSecurityAccess == null || !tableSecurityAccess.getSystemSecurityAccess().hasAnyAccess(nwCtx, bdm))) {
            // Missing all access, neither system or standard rules found for either security group or table
            return false;
        }
        
        // The record must also pass the system rules of the security group and of the table
        return (securityGroupSecurityAccess == null || securityGroupSecurityAccess.getSystemSecurityAccess().hasAccess(nwCtx, liveRecordSupplier, nwId, bdm))
            && (tableSecurityAccess == null || tableSecurityAccess.getSystemSecurityAccess().hasAccess(nwCtx, liveRecordSupplier, nwId, bdm));
    }

    /**
     * Empties both static caches for all tenants; key appears only in the trace message.
     */
    public static void clearRestrictedFields(String key) {
        restrictedFields.clear();
        roleCache.clear();
        // Always clear NwContext.cache along with the roleCache (don't forget to do the same in clearAllKeys())
        // or the above 2 caches will simply be repopulated with entries in NwContext.cache next time they are referenced
        NwContext.clearCache();
        NwServerLogger.trace(() -> "Cleared restricted fields cache: " + key);
    }

    // If nullable key param is given, then clears only roles that involve the given value
    public static void clearCache(String key) {
        NwServerLogger.trace(() -> "Cleared roles cache: " + key);

        // A null or empty key clears every role handler, while restrictedFields is kept.
        if (StringUtils.isEmpty(key)) {
            roleCache.clear();
            NwContext.clearCache();
        } else {
            Set<PermissionsRoles.RolesKey> rolesToClear = new HashSet<>();
            // Otherwise evicts handlers whose rolesUsed contains the key exactly. Since rolesUsed
            // holds inherited roles too, changing a child role evicts handlers built from any
            // parent that inherits it.
            for (CacheEntry<RolesKey, PermissionsRoles> entry : roleCache.entries()) {
                if (entry.getValue().rolesUsed.contains(key)) {
                    rolesToClear.add(entry.getKey());
                }
            }

            clearAllKeys(rolesToClear);
        }
    }

    /**
     * Evicts handlers that use the permission by exact name; a null key returns early without
     * clearing the NwContext cache. Permissions of inactive roles are not in permissionsUsed, so
     * they do not match.
     */
    public static void clearBasedOnPermission(String key) {
        if(key == null){
            return;
        }
        Set<RolesKey> rolesToClear = new HashSet<>();
        for (CacheEntry<RolesKey, PermissionsRoles> entry : roleCache.entries()) {
            if (entry.getValue().permissionsUsed.contains(key)) {
                rolesToClear.add(entry.getKey());
            }
        }

        clearAllKeys(rolesToClear);
    }

    /**
     * Removes each collected key, then clears the NwContext cache even when nothing matched.
     */
    private static void clearAllKeys(Set<PermissionsRoles.RolesKey> rolesToClear) {
        if (rolesToClear != null) {
            for (PermissionsRoles.RolesKey entry : rolesToClear) {
                if (entry != null) {
                    roleCache.remove(entry);
                }
            }
        }

        // Always clear NwContext.cache along with the roleCache (don't forget to do the same in clearRestrictedFields())
        // or the roleCache will simply be repopulated with entries in NwContext.cache next time it is referenced
        NwContext.clearCache();
    }

    /**
     * Retrieves all the restricted fields for the requested table based on the requested type of security access.
     * Will return an empty set if user can skip all security.
     *
     * @param nwCtx The context
     * @param table The table to get restricted fields for
     * @param bdm The table bdm processor
     * @param type The type of security access snapshot requested
     * @param workflowInstance The workflow instance associated to the record, if any. Nullable.
     *
     * @return An set of restricted fields
     *
     * @throws NwException
     */
    public Set<RestrictedField> getRestrictedFields(NwContext nwCtx, String table, BdmProcessor bdm, int type, Document workflowInstance) throws NwException {
        // rowSecurityCheck is false here, so the context's skip-row-security flag alone does not
        // drop field restrictions.
        if (PermissionsRoles.skipSecurity(nwCtx, bdm, type, false)) {
            return Collections.emptySet();
        }
        // only at this point can we fetch the restricted fields
        return getRestrictedFieldsWithoutSkipSecurity(nwCtx, table, bdm, type, workflowInstance);
    }
    
    /**
     * Retrieves all the restricted fields for the requested table based on the requested type of security access.
     *
     * @param nwCtx The context
     * @param table The table to get restricted fields for
     * @param bdm The table bdm processor
     * @param type The type of security access snapshot requested
     * @param workflowInstance The workflow instance associated to the record, if any. Nullable.
     *
     * @return An set of restricted fields
     *
     * @throws NwException
     */
    public Set<RestrictedField> getRestrictedFieldsWithoutSkipSecurity(NwContext nwCtx, String table, BdmProcessor bdm, int type, Document workflowInstance) throws NwException {
        // Returns READ restrictions for READ; INSERT restrictions plus znwHistorical for INSERT;
        // UPDATE restrictions, workflow-state restrictions and znwHistorical for UPDATE. Any other
        // type returns an empty set. Workflow-state restrictions are added only when the table has
        // a schema entry and is workflow-enabled.
        Set<RestrictedField> result = new HashSet<>();
        Map<String, List<RestrictedField>> fields = null;
        // znwHistorical is restricted when the table defines that data item and the context
        // property SkipznwHistoricalRestrictedField is not true; it is then added as hidden and
        // not disabled.
        boolean includeHistorical = bdm.getDataItem("znwHistorical") != null && !nwCtx.getProperty(Boolean.class, "SkipznwHistoricalRestrictedField", false);
        
        if (type == READ) {
            
            if (this.schemaRules.get(table) != null) {
                fields = this.schemaRules.get(table).getRestrictedFieldsByType(READ);
            }
        } else if (type == INSERT) {
            
            if (this.schemaRules.get(table) != null) {
                fields = this.schemaRules.get(table).getRestrictedFieldsByType(INSERT);
            }

            if (includeHistorical) {
                result.add(new RestrictedField("znwHistorical", true, false, null, null));
            }
        } else if (type == UPDATE) {
            if (this.schemaRules.get(table) != null) {
                fields = this.schemaRules.get(table).getRestrictedFieldsByType(UPDATE);

                if (bdm.isWorkflowEnabled(nwCtx)) {
                    getWorkflowRestrictedFields(table, result, workflowInstance);
                }
            }

            if (includeHistorical) {
                result.add(new RestrictedField("znwHistorical", true, false, null, null));
            }
        }

        if (fields == null) {
            return result;
        }

        // Only profiles not lifted by any field rule remain in this map, and their field lists are
        // merged into the result set.
        for (Map.Entry<String, List<RestrictedField>> entry : fields.entrySet()) {
            result.addAll(entry.getValue());
        }

        return result;
    }
    
    /**
     * Gives the workflow-state update restrictions alone, or an empty set for tables without
     * workflow; the table-profile and znwHistorical restrictions are not included.
     */
    public Set<RestrictedField> getWorkflowUpdateRestrictedFieldsForARecord(NwContext nwCtx, String table, BdmProcessor bdm, Document workflowInstance) throws NwException {
        if (!bdm.isWorkflowEnabled(nwCtx)) {
            return Collections.emptySet();
        }

        Set<RestrictedField> result = new HashSet<>();
        getWorkflowRestrictedFields(table, result, workflowInstance);

        return result;
    }

    /**
     * Requires a workflow instance and throws ZNW_WF_NULL without one. Rules without a workflow
     * type are always checked, and type-specific rules only when the instance has a non-empty
     * WorkflowType.
     */
    private void getWorkflowRestrictedFields(String table, Set<RestrictedField> result, Document workflowInstance) throws NwSysAuthorizationException {
        if (workflowInstance == null) {
            throw new NwSysAuthorizationException(ErrorCode.ZNW_WF_NULL, "getWorkflowRestrictedFields");
        }
        
        result.addAll(getWFRestrictedFieldsAlwaysAdded(workflowInstance, table));
        
        if (!StringUtils.isEmpty(workflowInstance.getString("WorkflowType"))) {
            result.addAll(getWFRestrictedFieldsWithWFType(workflowInstance, table));
        }
    }
    
    /**
     * Checks the eight rule keys that carry the record's WorkflowType, with workflow name, state
     * and state type each either the record's value or the text null. Example: name Leave, type
     * T1, state Draft and state type Open check null.T1.null.null through Leave.T1.Draft.Open. A
     * missing record field also becomes null, so it matches only keys with null in that position.
     */
    private Set<RestrictedField> getWFRestrictedFieldsWithWFType(Document currentRecord, String table) {
        
        Set<RestrictedField> alwaysAddedSet = new HashSet<>();
        
        if (notNullorEmpty(this.schemaRules.get(table).workflowRestrictedFields.get("null." + currentRecord.getString("WorkflowType") + ".null.null"))) {
            alwaysAddedSet.addAll(this.schemaRules.get(table).workflowRestrictedFields.get("null." + currentRecord.getString("WorkflowType") + ".null.null"));
        }

        if (notNullorEmpty(this.schemaRules.get(table).workflowRestrictedFields.get("null." + currentRecord.getString("WorkflowType") + "." + currentRecord.getString("WorkflowCurrentState") + ".null"))) {
            alwaysAddedSet.addAll(this.schemaRules.get(table).workflowRestrictedFields.get("null." + currentRecord.getString("WorkflowType") + "." + currentRecord.getString("WorkflowCurrentState") + ".null"));
        }

        if (notNullorEmpty(this.schemaRules.get(table).workflowRestrictedFields.get("null." + currentRecord.getString("WorkflowType") + ".null." + currentRecord.getString("WorkflowCurrentStateType")))) {
            alwaysAddedSet.addAll(this.schemaRules.get(table).workflowRestrictedFields.get("null." + currentRecord.getString("WorkflowType") + ".null." + currentRecord.getString("WorkflowCurrentStateType")));
        }

        if (notNullorEmpty(this.schemaRules.get(table).workflowRestrictedFields.get("null." + currentRecord.getString("WorkflowType") + "." + currentRecord.getString("WorkflowCurrentState") + "." + currentRecord.getString("WorkflowCurrentStateType")))) {
            alwaysAddedSet.addAll(this.schemaRules.get(table).workflowRestrictedFields.get("null." + currentRecord.getString("WorkflowType") + "." + currentRecord.getString("WorkflowCurrentState") + "." + currentRecord.getString("WorkflowCurrentStateType")));
        }

        if (notNullorEmpty(this.schemaRules.get(table).workflowRestrictedFields.get(currentRecord.getString("WorkflowName")
                + "." + currentRecord.getString("WorkflowType") + ".null.null"))) {
            alwaysAddedSet.addAll(this.schemaRules.get(table).workflowRestrictedFields.get(currentRecord.getString("WorkflowName")
                    + "." + currentRecord.getString("WorkflowType") + ".null.null"));
        }

        if (notNullorEmpty(this.schemaRules.get(table).workflowRestrictedFields.get(currentRecord.getString("WorkflowName")
                + "." + currentRecord.getString("WorkflowType") + "." + currentRecord.getString("WorkflowCurrentState") + ".null"))) {
            alwaysAddedSet.addAll(this.schemaRules.get(table).workflowRestrictedFields.get(currentRecord.getString("WorkflowName")
                    + "." + currentRecord.getString("WorkflowType") + "." + currentRecord.getString("WorkflowCurrentState") + ".null"));
        }

        if (notNullorEmpty(this.schemaRules.get(table).workflowRestrictedFields.get(currentRecord.getString("WorkflowName")
                + "." + currentRecord.getString("WorkflowType") + ".null." + currentRecord.getString("WorkflowCurrentStateType")))) {
            alwaysAddedSet.addAll(this.schemaRules.get(table).workflowRestrictedFields.get(currentRecord.getString("WorkflowName")
                    + "." + currentRecord.getString("WorkflowType") + ".null." + currentRecord.getString("WorkflowCurrentStateType")));
        }

        if (notNullorEmpty(this.schemaRules.get(table).workflowRestrictedFields.get(currentRecord.getString("WorkflowName")
                + "." + currentRecord.getString("WorkflowType") + "." + currentRecord.getString("WorkflowCurrentState")
                + "." + currentRecord.getString("WorkflowCurrentStateType")))) {
            alwaysAddedSet.addAll(this.schemaRules.get(table).workflowRestrictedFields.get(currentRecord.getString("WorkflowName")
                    + "." + currentRecord.getString("WorkflowType") + "." + currentRecord.getString("WorkflowCurrentState")
                    + "." + currentRecord.getString("WorkflowCurrentStateType")));
        }
        
        return alwaysAddedSet;
    }
    
    /**
     * Checks the eight keys whose type part is the text null, varying name, state and state type
     * between the record's value and null. Together with getWFRestrictedFieldsWithWFType, a stored
     * rule applies when every non-null part equals the record's value; for example, key
     * null.null.Draft.null applies to any record in state Draft.
     */
    private Set<RestrictedField> getWFRestrictedFieldsAlwaysAdded(Document currentRecord, String table) {
        
        Set<RestrictedField> alwaysAddedSet = new HashSet<>();
        
        if (notNullorEmpty(this.schemaRules.get(table).workflowRestrictedFields.get("null.null.null.null"))) {
            alwaysAddedSet.addAll(this.schemaRules.get(table).workflowRestrictedFields.get("null.null.null.null"));
        }

        if (notNullorEmpty(this.schemaRules.get(table).workflowRestrictedFields.get("null.null." + currentRecord.getString("WorkflowCurrentState") + ".null"))) {
            alwaysAddedSet.addAll(this.schemaRules.get(table).workflowRestrictedFields.get("null.null." + currentRecord.getString("WorkflowCurrentState") + ".null"));
        }

        if (notNullorEmpty(this.schemaRules.get(table).workflowRestrictedFields.get("null.null.null." + currentRecord.getString("WorkflowCurrentStateType")))) {
            alwaysAddedSet.addAll(this.schemaRules.get(table).workflowRestrictedFields.get("null.null.null." + currentRecord.getString("WorkflowCurrentStateType")));
        }

        if (notNullorEmpty(this.schemaRules.get(table).workflowRestrictedFields.get("null.null." + currentRecord.getString("WorkflowCurrentState") + "." + currentRecord.getString("WorkflowCurrentStateType")))) {
            alwaysAddedSet.addAll(this.schemaRules.get(table).workflowRestrictedFields.get("null.null." + currentRecord.getString("WorkflowCurrentState") + "." + currentRecord.getString("WorkflowCurrentStateType")));
        }

        if (notNullorEmpty(this.schemaRules.get(table).workflowRestrictedFields.get(currentRecord.getString("WorkflowName")
                + ".null.null.null"))) {
            alwaysAddedSet.addAll(this.schemaRules.get(table).workflowRestrictedFields.get(currentRecord.getString("WorkflowName")
                    + ".null.null.null"));
        }

        if (notNullorEmpty(this.schemaRules.get(table).workflowRestrictedFields.get(currentRecord.getString("WorkflowName")
                + ".null." + currentRecord.getString("WorkflowCurrentState") + ".null"))) {
            alwaysAddedSet.addAll(this.schemaRules.get(table).workflowRestrictedFields.get(currentRecord.getString("WorkflowName")
                    + ".null." + currentRecord.getString("WorkflowCurrentState") + ".null"));
        }

        if (notNullorEmpty(this.schemaRules.get(table).workflowRestrictedFields.get(currentRecord.getString("WorkflowName")
                + ".null.null." + currentRecord.getString("WorkflowCurrentStateType")))) {
            alwaysAddedSet.addAll(this.schemaRules.get(table).workflowRestrictedFields.get(currentRecord.getString("WorkflowName")
                    + ".null.null." + currentRecord.getString("WorkflowCurrentStateType")));
        }

        if (notNullorEmpty(this.schemaRules.get(table).workflowRestrictedFields.get(currentRecord.getString("WorkflowName")
                + ".null." + currentRecord.getString("WorkflowCurrentState")
                + "." + currentRecord.getString("WorkflowCurrentStateType")))) {
            alwaysAddedSet.addAll(this.schemaRules.get(table).workflowRestrictedFields.get(currentRecord.getString("WorkflowName")
                    + ".null." + currentRecord.getString("WorkflowCurrentState") + "." + currentRecord.getString("WorkflowCurrentStateType")));
        }
        
        return alwaysAddedSet;
    }

    private static boolean notNullorEmpty(List<RestrictedField> list) {
        return !(list == null || list.isEmpty());
    }
    
    /**
     * For a detail record, returns the workflow instance of its live header record. A header
     * without znwWorkflowInstance gets a new instance with state NEW, state type INIT, the
     * production workflow name and the workflow type evaluated on the header; a non-document
     * instance throws INVALID_HDR_RECORD.
     */
    public static Document generateDetailWorkflowInstance(NwContext nwCtx, BdmProcessor tableBdm, Document doc) throws NwException {
        if (StringUtils.isEmpty(tableBdm.getHeaderSchema())) {
            throw new NwSysAuthorizationException(ErrorCode.NO_HEADER_FOR_TABLE, tableBdm.getbdmName());
        }

        NwDbConnection connect = NwDbConnection.getConnection(nwCtx, tableBdm.getBdmType(), nwCtx.getZoneData());
        Document headerRecord = getLiveHeaderRecordForWorkflow(nwCtx, connect, tableBdm, doc);
        Document result = new Document();
        if (headerRecord.get("znwWorkflowInstance") == null) {
            // handle new fake workflowinstance
            String workflowName = WorkflowProductionUtils.getProductionWorkflowNameFromCache(nwCtx, tableBdm.getHeaderSchema());

            if (StringUtils.isEmpty(workflowName)) {
                throw new NwSysAuthorizationException(ErrorCode.NO_PROD_WF_FOR_TABLE, tableBdm.getHeaderSchema());
            }

            result.put("WorkflowCurrentState", "NEW");
            result.put("WorkflowCurrentStateType", "INIT");
            result.put("WorkflowType", WorkflowTypeUtils.evaluateWorkflowTypeOfRecord(nwCtx, workflowName, headerRecord).orElse(null));
            result.put("WorkflowName", workflowName);
        } else {
            if (headerRecord.get("znwWorkflowInstance") instanceof Document) {
                // The header's embedded document itself is returned, not a copy.
                result = headerRecord.getDocument("znwWorkflowInstance");
            } else {
                NwSysAuthorizationException ex = new NwSysAuthorizationException(ErrorCode.INVALID_HDR_RECORD, "generateDetailWorkflowInstance");
                NwServerLogger.debug(() -> "Invalid workflow header record" + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
                throw ex;
            }
        }

        return result;
    }
    
    /**
     * Fetches the header record named by the detail's nwHeaderId from the bdm's header table,
     * matching the template nate id in template mode and the live one otherwise. Nate processing
     * is skipped, the first match is returned, and no match throws UTIL_NO_RECORD_NWID.
     */
    private static Document getLiveHeaderRecordForWorkflow(NwContext nwCtx, NwDbConnection connection, BdmProcessor bdm, Document detailRecord) throws NwException {

        if (detailRecord == null) {
            throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.UTIL_NO_RECORD_MATCHING_NWID);
        }

        String headerId = detailRecord.getString("nwHeaderId");

        if (StringUtils.isEmpty(headerId)) {
            throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.UTIL_NO_NW_HEADER_ID);
        }

        if (bdm == null) {
            throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.UTIL_BDM_NULL_HEADER_RECORD);
        }

        String tableName = bdm.getHeaderSchema();

        if (StringUtils.isEmpty(tableName)) {
            throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.UTIL_INVALID_HEADER_TABLE);
        }

        String nateId = nwCtx.hasNateContainer() && NateService.getService().getContainer(nwCtx).isTemplateMode() ? NateRecordType.TEMPLATE_NATE_ID : NateRecordType.LIVE_NATE_ID;
        Document headerRecordFilter = new Document().append("nwNateId", nateId).append("nwId", headerId);

        // If table has header use NWID to query it
        try (NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, tableName)
                                                .setFilterCriteria(headerRecordFilter)
                                                .setStreamMode(true)
                                                .setSkipNateProcessing(true)
                                                .build().execute(connection)) {
            if (!resultSet.hasNext()) {
                throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.UTIL_NO_RECORD_NWID, tableName, headerId);
            }
            return resultSet.next();
        }
    }
    
    // Checks per BDMs if the security has to be skipped for table or user type.
    public static boolean skipSecurity(NwContext nwCtx, BdmProcessor bdm, int type, boolean rowSecurityCheck) {
        // && binds tighter than ||, so the flags count only when bdm is not always-secured, while
        // shouldSkipAllSecurity skips regardless. Full read access counts only for READ, but full
        // update access counts for every type. Example: an always-secured table read by a
        // full-read user is not skipped unless shouldSkipAllSecurity holds or the dev-zone rule
        // below applies.
        if (((nwCtx.isSkipRowSecurity() && rowSecurityCheck)
                    || (nwCtx.getFullAccessRead() && type == READ)
                    || nwCtx.getFullAccessUpdate()
                    || nwCtx.isWorkflowAutoHandler()
                    || SecurityProfileImpl.skipAllRestrictions(nwCtx)
                    || bdm.getNeverSecured())
                && !bdm.getAlwaysSecured() || nwCtx.shouldSkipAllSecurity()) {
            return true;
        }

        // A dev zone skips security for TENANT tables even when bdm is always-secured.
        return nwCtx.getZoneData().getDevZone(nwCtx) && bdm.getBdmType() == BdmType.TENANT;
    }

    /**
     * Cache key whose identity is only roleCompositeKey; the context and role list are carried
     * just for the loader, and the tenant for dumpUniqueTenants.
     */
    static public class RolesKey {
        private final String roleCompositeKey;

        private NwContext nwCtx;
        private List<String> roleList;
        String tenant;

        // Temporary constructor for comparing in cache
        public RolesKey(String roleCompositeKey) {
            // Builds a key without loader inputs; it can match an existing entry, but it gives the
            // loader no context or role list to build from.
            this.roleCompositeKey = roleCompositeKey;
        }

        public RolesKey(String roleCompositeKey, String tenant, NwContext nwCtx, List<String> roleList) {
            // Interning lets the keys of one tenant share a single tenant string.
            this.roleCompositeKey = roleCompositeKey.intern();
            this.nwCtx = nwCtx;
            this.roleList = roleList;
            this.tenant = tenant.intern();
        }

        private List<String> getRoleList() {
            return this.roleList;
        }

        private NwContext getNwCtx() {
            return this.nwCtx;
        }

        private void clearTempFields() {
            this.nwCtx = null;
            this.roleList = null;
        }

        private String getTenant() {
            return this.tenant;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            RolesKey key = (RolesKey) other;
            return roleCompositeKey.equals(key.roleCompositeKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(roleCompositeKey);
        }

    }

    /**
     * Wraps the record supplier for workflow checks. For detail inserts it returns a copy of the
     * record with znwWorkflowInstance taken from the header, so the caller's insert document is
     * not modified; other cases pass the record through. A checked NwException is rethrown as
     * NwSupplierRunTimeException, because Supplier.get cannot throw checked exceptions.
     */
    private static class WorkflowRecordSupplier implements Supplier<Document> {
        private final Supplier<Document> recordSupplier;
        private final int type;
        private final BdmProcessor bdm;
        private final NwContext nwCtx;

        public WorkflowRecordSupplier(NwContext nwCtx, Supplier<Document> recordSupplier, BdmProcessor bdm, int type) {
            this.recordSupplier = recordSupplier;
            this.type = type;
            this.bdm = bdm;
            this.nwCtx = nwCtx;
        }

        @Override
        public Document get() {
            Document record = recordSupplier.get();
            if (type == INSERT && bdm.getTableType() == NwTableType.Detail) {
                record = new Document(record);
                try {
                    record.put("znwWorkflowInstance", PermissionsRoles.generateDetailWorkflowInstance(nwCtx, bdm, record));
                } catch (NwException ex) {
                    throw new NwSupplierRunTimeException(ex, NwSupplierRunTimeException.ErrorCode.GENERATING_WORKFLOW_THREW_EXCEPTION);
                }
            }
            return record;
        }
    }

}
