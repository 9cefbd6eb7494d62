/*
 * Lists the system operations that the system library can run and sets the contract for objects
 * that carry them out. Each MethodType constant holds a type string, and a static map built once
 * from all constants, keyed by the lowercased string, lets getType turn a caller's string into a
 * constant regardless of case. An implementation reports through getTypes which constants it
 * handles. It then receives one of them in execute, together with the NwContext and a metadata
 * Document, and returns its result as a new Document.
 */
package net.sysaza.dataaccess.logicblocks;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * The methods called by the system library are exposed as instances of this interface.
 */
public interface SystemLibraryMethod {

    /**
     * A provider interface should define one or more system library methods of the following type(s).
     */
    enum MethodType {
        /**
         * Each constant's argument is the string that callers pass to getType, and it need not
         * look like the constant name. BLOCKGEN is found by "blockgen", but APP_TEST_ACTION is
         * found only by "apptestactionv2", so a lookup with "app_test_action" returns null.
         */
        BLOCKGEN("blockgen"),
        AOTGEN("aotgen"),
        APPGEN("appgen"),
        DEVGEN("devgen"),
        DEVGENALL("devgenall"),
        APPGENALL("appgenall"),
        AOTGENALL("aotgenall"),
        GENLIFE("genlife"),
        LBGENALL("lbgenall"),
        APPLICATION_VALIDATION("applicationvalidation"),
        APP_TEST("apptest"),
        APP_TEST_NIGHTLY("apptestnightly"),
        APP_TEST_BATCH_OPTIONS("apptestbatchoptions"),
        APP_TEST_OPTIONS("apptestoptions"),
        APP_TEST_ACTION("apptestactionv2"),
        APP_TEST_ACTION_OPTIONS("apptestactionoptions"),
        APP_TEST_ACTION_DATA_TRANSFER("apptestdatatransfer"),
        APP_TEST_BATCH_COMPARISON("apptestbatchcomparison"),
        ARCHIVE("archive"),
        APP_TEST_IMPORT_RECORDING("apptestimportrecording"),
        ATS_HOT_RESET("atshotreset"),
        /**
         * The key, not the constant name, decides the match. ATTACHMENT_AWS_CRAWL is found by
         * "crawlawsdelete", and getType("attachment_aws_crawl") finds nothing.
         */
        ATTACHMENT_AWS_CRAWL("crawlawsdelete"),
        ATTACHEMNT_CLEAN("cleanattachments"),
        ATTACHMENT_FIND_ORPHANS("findorphanedattachments"),
        ATTACHMENT_MULTI_ZONE_DELETE("multizonedeleteattachment"),
        AUDIT_NWDIFF_GENERATION("auditfiltergeneration"),
        /**
         * Mixed-case strings like this one are stored lowercased in the lookup map. As a result,
         * getType("autofieldvalidateautoformat") and getType("AutoFieldValidateAutoFormat") both
         * return AUTO_FIELD_VALIDATE_AUTO_FORMAT.
         */
        AUTO_FIELD_VALIDATE_AUTO_FORMAT("autoFieldValidateAutoFormat"),
        BATCH_TOGGLE_VERBOSE_LOGGING("batchToggleVerboseLogging"),
        CACHE_ASYNC_JOB_TYPES("asyncjobtypescache"),
        CACHE_CLEAR_LOGIC_ACTIONS("clear_logic_actions"),
        CACHE_CLOUD("cloudcaches"),
        CACHE_CUBES("purgeCubeFromCaches"),
        CACHE_CURRENCY_CONFIG("purgeCurrencyConfig"),
        CACHE_CUSTOM("customcache"),
        CACHE_DATA_ITEMS("dataitems"),
        CACHE_ENDPOINTS("endpoints"),
        CACHE_ENDPOINT_JWT("endpointjwt"),
        CACHE_ENDPOINTRESPONSES("endpointresponses"),
        CACHE_ENDPOINTSECRETS("endpointsecrets"),
        CACHE_EXTTABLES("exttables"),
        CACHE_FORMAT_DEFINITIONS("purgeFormatDefinitions"),
        CACHE_LOCALIZATION_DEFINITIONS("purgeLocalizationDefs"),
        CACHE_LOOKUPS("lookups"),
        CACHE_OAUTHCONFIG("oauthconfig"),
        CACHE_OPTIN("purgeOptInCache"),
        CACHE_SOLUTION_DEFINITIONS("purgeSolutionDefs"),
        CACHE_PERMISSIONS("permissions"),
        /**
         * Reload variants are separate keys from their base, and the underscore is part of the
         * key. "permissions" returns CACHE_PERMISSIONS, while only "permissions_reload" returns
         * CACHE_PERMISSIONS_RELOAD.
         */
        CACHE_PERMISSIONS_RELOAD("permissions_reload"),
        CACHE_RESET_SERVER("resetserver"),
        CACHE_RESET_SERVER_ALL("resetserverall"),
        CACHE_RESTRICTED_FIELD("restrictedfield"),
        CACHE_RESTRICTED_FIELD_RELOAD("restrictedfield_reload"),
        /**
         * The lookup compares whole strings only, so one key being a prefix of another causes no
         * ambiguity. "rolesh" yields CACHE_ROLESHIERARCHY and "roles" yields CACHE_ROLES.
         */
        CACHE_ROLESHIERARCHY("rolesh"),
        CACHE_ROLES("roles"),
        CACHE_ROLES_RELOAD("roles_reload"),
        CACHE_SECRET("secret"),
        CACHE_SECURITY("security"),
        CACHE_SECURITY_FORCE("securityforce"),
        CACHE_SPECIALIZATION_RELATIONSHIPS("clearSpecializationRelationshipsCache"),
        CACHE_SPECIALIZATIONS("clearSpecializationsHeaderCache"),
        CACHE_TABLES("tables"),
        CACHE_TAGS("tags"),
        CACHE_TENANT_SOLUTIONS("purgeTenantSolutions"),
        CACHE_USERS("users"),
        CACHE_USER_CONFIG("UserConfigPreTrigger"),
        CACHE_WORKFLOW("workflowcache"),
        CACHE_WORKFLOW_FIELD("workflowfield"),
        CACHE_WORKFLOW_FIELD_RELOAD("workflowfield_reload"),
        CACHE_WORKFLOW_ORCHESTRATION("workflowOrchestrationCache"),
        CACHE_WORKFLOW_SECURITY("workflowsecurity"),
        CACHE_WORKFLOW_SECURITY_RELOAD("workflowsecurity_reload"),
        CACHE_WORKFLOW_TYPE("workflowtypecache"),
        CACHE_ZONE_OVERRIDE_ASSIGNMENTS("ZoneOverrideAssignmentsCache"),
        CACHE_ZONE_OVERRIDE_CONFIG_DETAIL("ZoneOverrideConfigDetailCache"),
        CACHE_ZONE_STATUS("ZoneStatusCache"),
        CALLOUT_DISCOVER_REQUEST_FIELDS("discoverrequestcalloutfields"),
        CALLOUT_DISCOVER_RESPONSE_FIELDS("discoverresponsecalloutfields"),
        CALLOUT_VERIFY_REQUEST_FIELDS("verifyrequestcalloutfields"),
        CALLOUT_VERIFY_REQUEST_JSON_PATHS("verifyrequestcalloutjsonpaths"),
        CALLOUT_VERIFY_REQUEST_JSON_PATHS_FOR_SAVE("verifyrequestcalloutjsonpathsforsave"),
        CALLOUT_VERIFY_RESPONSE_FIELDS("verifyresponsecalloutfields"),
        CALLOUT_VERIFY_RESPONSE_JSON_PATHS("verifyresponsecalloutjsonpaths"),
        CALLOUT_VERIFY_RESPONSE_JSON_PATHS_FOR_SAVE("verifyresponsecalloutjsonpathsforsave"),
        CALENDARING_BLOWOUT_ALL_CALENDAR_RECURS_FOR_ALL_ZONES("blowoutAllCalendarDefRecursForAllZones"),
        CALENDARING_BLOWOUT_ALL_CALENDAR_RECURS("blowoutAllCalendarDefRecurs"),
        CALENDARING_BUILD_EVENT_RECURS("buildCalendarEventDefinitionRecurs"),
        CALENDARING_BUILD_EVENT_ZONED_DATE_TIMES("buildCalendarEventDefinitionZonedDateTimes"),
        CALENDARING_CREATE_CALENDAR_ID("createCalendarId"),
        CALENDARING_DESTROY_EVENT_RECURS("destroyCalendarEventDefinitionRecurs"),
        CALENDARING_PROCESS_AVAILABLE_TIME_EVENT("processCalendarEventDefinitionAvailableTime"),
        CALENDARING_RECUR_EVENT("recurCalendarEventDefinition"),
        CALENDARING_RUN_CALENDAR_POST_EVENT_CREATE_TRIGGER("runCalendarDefinitionPostEventCreateTrigger"),
        CALENDARING_RUN_CALENDAR_POST_EVENT_UPDATE_TRIGGER("runCalendarDefinitionPostEventUpdateTrigger"),
        CALENDARING_RUN_CALENDAR_POST_EVENT_DELETE_TRIGGER("runCalendarDefinitionPostEventDeleteTrigger"),
        CALENDARING_VALIDATE_EVENT("validateCalendarEventDefinition"),
        CLOUD_TENANT_GENERATE("CloudTenantGenerate"),
        CLOUD_TENANT_SYNC("CloudTenantSync"),
        CLOUD_TENANT_SAVE_ZONE("CloudTenantSaveZone"),
        CLOUD_TENANT_DELETE("CloudTenantDeleteTenant"),
        CLOUD_TENANTZONE_INSERT("CloudTenantZoneInsert"),
        COMP_TXN_RESUBMIT("compTxnResubmit"),
        COMP_TXN_CANCEL("compTxnCancel"),
        CORE_TO_TENANT_DATA_EXPORT_RUNS("slimeexportrunstable"),
        CORE_TO_TENANT_GLOBAL_SEARCHES("coretotenantglobalsearches"),
        CORE_TO_TENANT_DATA_IMPORT_RUNS("slimeimportrunstable"),
        CORE_TO_TENANT_XREF("slimeattachmentxreftable"),
        LOGIC_BLOCK_CUSTOM_BLOCK_VALIDATION("logicblockcustomblockvalidation"),
        CUSTOMIZATION_MERGE_ACTION("CustomizationMergeAction"),
        CUSTOMIZATION_SLIMER("customslimer"),
        DATA_CONVERSION_CURRENCY("dataconversioncurrency"),
        DATA_EXPORT("dataexport"),
        DATA_EXPORT_LOAD("dataexportload"),
        DATA_EXPORT_SORT("dataexportsort"),
        DATA_IMPORT("dataimport"),
        DATA_IMPORT_PREVIEW_FILE_ARCHIVE("dataimportpreviewfilearchive"),
        DATA_ITEM_VALIDATION("dataitemvalidation"),
        DATA_TABLE_VIEWS("robinsapp"),
        DEACTIVATE_USER("deactivateuser"),
        DEBUG_REQUEST_INSERT("DebugRequestInsert"),
        DEBUG_REQUEST_UPDATE("DebugRequestUpdate"),
        DECISIONS_VALIDATE("validateDecision"),
        DELETE_LB_GENERATION("deletelbgeneration"),
        DELETE_WORKFLOW_INSTANCES("deleteWorkflowInstances"),
        DUMP_MEMORY_DETAILS("dumpmemorydetails"),
        EXTENSION_TABLE_BASE_CHANGE("extensiontablechangehandler"),
        EXTENSION_LOGIC_BLOCK_VALIDATE("extensionlbvalidate"),
        FLATTEN_ROLE_HIERARCHY("flattenrolehierarchy"),
        GET_DATA_EXPORT_RUN("getdataexportrun"),
        GENERATE_EMAIL_DNS_RECORDS("genEmailDnsRecords"),
        GENERATE_LB_WITH_DEPENDENCIES("genLBAndDependencies"),
        JOB_COMPOSER_FORM_INIT_SET_DEFAULTS("jobCompositionSetDefaults"),
        JOB_COMPOSER_VALIDATE_JOB_COMPOSITION("validateJobComposition"),
        JOB_COMPOSER_RUN_NOW("jobCompositionRunNow"),
        LB_SCAN("lbscan"),
        LIST_LOOKUP_TRANSLATION_PURGE("listlookuptranslationpurge"),
        LIST_LOOKUP_VALIDATION("listlookupvalidation"),
        LOGIC_BLOCK_DELETE_VERSIONS("lbdeleteversions"),
        LOGIC_BLOCK_DELETE_ZONE_GENERATIONS("lbdeletezonegenerations"),
        LOGIC_BLOCK_INDEX_AUDIT("logicblockindexaudit"),
        LOGIC_BLOCK_TEST_SUBMIT("lbtestsubmit"),
        LOGIC_BLOCK_TEST_GROUP_SUBMIT("groupharness"),
        LOGIC_BLOCK_TEST_DELETE_ACTION_COVERAGE_BY_TEST_NAME("lbtestdeletecovbytestname"),
        LOGIC_BLOCK_VERSIONS("lbversions"),
        LOOKUP_KEYS_TRANSLATION_PURGE("lookupkeystranslationpurge"),
        LOOKUP_TRANSLATION_RELOAD("lookuptranslationreload"),
        MIGRATION_UTILITY_VALIDATION("migrationutilityvalidation"),
        NAME_SPACE_UPDATE("namespaceupdate"),
        NATE_CONTAINER_ACCESS("natecontaineraccess"),
        NATE_PENDING_RECORD_COUNT("natependingrecordcount"),
        NATE_PURGE_SERVICE("natepurgeservice"),
        OBJECT_LIFECYCLE_BRANCH("om_branch"),
        OBJECT_LIFECYCLE_CHECKOUT("om_checkout"),
        OBJECT_LIFECYCLE_CHECKIN("om_checkin"),
        OBJECT_LIFECYCLE_COPY("om_copynew"),
        OBJECT_LIFECYCLE_CREATE("om_create"),
        OBJECT_LIFECYCLE_CUSTOMIZE("om_copy"),
        OBJECT_LIFECYCLE_DELETE("om_delete"),
        OBJECT_LIFECYCLE_LOCK("om_lock"),
        OBJECT_LIFECYCLE_MERGE("om_merge"),
        OBJECT_LIFECYCLE_UNLOCK("om_unlock"),
        OBJECT_LIFECYCLE_UPDATE("om_update"),
        OBJECT_LIFECYCLE_UPDATESTATUS("om_updatestatus"),
        PERMISSIONS_VALIDATION_BATCH("ValidateTenantPermissions"),
        PERMISSIONS_VALIDATION_SINGLE("permissionsvalidation"),
        POPULATE_ASSET_USAGE("populateassetusage"),
        POPULATE_LANGUAGES("PopulateLanguages"),
        PREVENT_VALUE_CREATION("valuecreationprevention"),
        PROCESS_QUEUED_BUSINESS_EVENTS("processqueuedbusinessevents"),
        PROCESS_USER_INTEGRATIONS("processuserintegrations"),
        REFERENTIAL_INTEGRITY_VALIDATION("referentialintegrityvalidation"),
        /**
         * The three referential integrity constants use short keys unrelated to their names.
         * "integrity" selects the reload constant, and "refon" and "refoff" select the on and off
         * constants.
         */
        REFERENTIAL_INTEGRITY_RELOAD("integrity"),
        REFERENTIAL_INTEGRITY_ON("refon"),
        REFERENTIAL_INTEGRITY_OFF("refoff"),
        RELEASE_SET("markrelease"),
        REPORTING_UPDATE_CHECK("reportupdatecheck"),
        REPORTING_RELOAD_VIEW_CONFIG_FIELDS("reloadviewfields"),
        REPORTING_VIEW_CREATE("custom_view_post_insert"),
        REPORTING_VIEW_DELETE("custom_view_post_delete"),
        REPORTING_VIEW_UPDATE("custom_view_post_update"),
        REPORT_TEST("reporttest"),
        ROLE_ACCESS_TOOL("executeroleaccesstool"),
        SECURE_PERMISSIONS("secureperms"),
        SEND_TEST_EMAIL_FOR_DOMAIN("sendtestemailfordomain"),
        SHUTDOWN_NOTIFY("shutdownnotify"),
        SHUTDOWN_UNDO("shutdownundo"),
        SLIME_USER_ROLES("slimeuserroles"),
        SPECIALIZATION_HEADER_INIT("specheaderinit"),
        SUBMIT_PLANNER_JOB("submitPlannerJob"),
        SUBMIT_PLANNER_DEBUG_JOB("submitPlannerDebugJob"),
        SUBMIT_TEST_BATCH_JOB("submitTestBatchJob"),
        SYSTEM_LEVEL_AUDIT("systemlevelaudit"),
        SYSTEM_LEVEL_AUDIT_WIPE("systemlevelauditwipe"),
        SYSTEM_LEVEL_AUDIT_DELETED_CONFIG("systemlevelauditdeletedconfig"),
        TABLE_COMPARISON("ExecuteTableComparison"),
        TABLE_DAILY_STATS_COLLLECTOR("table_daily_stats_collector"),
        TENANT_MIGRATION_EXECUTE("executetenantmigration"),
        TRANSLATE("translate"),
        TRANSLATIONS_PRE_UPDATE("translationspreupdate"),
        TRANSLATION_RELOAD("translationreload"),
        VALIDATE_AUTO_NUMBERS("validateautonumbers"),
        VALUE_DELETION_VERIFICATION("valuedeleteverification"),
        UNREGISTER_DOMAIN("unregisterdomain"),
        UPDATE_LINK_STATUS("updatevaluelinkstatus"),
        UPDATE_TENANT_WORK_LIMIT("updatetenantworklimit"),
        VALIDATE_CUSTOMER_DOMAIN("validatecustomerdomain"),
        VALIDATE_DOMAIN_VERIFICATION_STATUS("validatedomainverificationstatus"),
        VALIDATE_HMD("validatehmdapp"),
        VALIDATE_ROLES("validateroles"),
        VERIFY_DOMAIN("verifydomain"),
        WORKFLOW_CUSTOMIZATION_UPDATE("workflowcustomizationupdate"),
        WORKFLOW_DETAIL_VALIDATION("workflowdetailvalidation"),
        WORKFLOW_MARK_AS_PRODUCTION_ROW_ACTION("workflowmarkasproduction"),
        WORKFLOW_PRODUCTION_PRE_UPDATE_TRIGGER("wfproduction"),
        WORKFLOW_RULES_GENERATE_DEFAULT_RULES("workflowrulesgeneratedefaultrules"),
        WORKFLOW_SECURITY_VALIDATION("workflowsecurityvalidation"),
        WORKFLOW_VALIDATION("workflowvalidation"),
        WORKFLOW_VISUALIZATION("workflowvisualization"),
        WORKFLOW_APPROVAL_VALIDATION("workflowApprovalValidation"),
        WORKFLOW_APPROVAL_APPROVE("approve"),
        WORKFLOW_APPROVAL_REJECT("reject"),
        /**
         * The withdraw action is looked up by "recall", so getType("withdraw") returns null.
         */
        WORKFLOW_APPROVAL_WITHDRAW("recall"),
        WORKFLOW_INSTANCE_LOCAL_RUN_ID_NULL_CHECK("WorkflowInstanceLocalRunIdNullCheck"),
        ZNWUSERS_DELETE("userdelete"),
        ZNWUSERS_INSERT("znwusersinsert"),
        ZNWUSERS_UPDATE("znwusersupdate"),
        /**
         * The constant list ends here. A new constant needs a non-empty string that stays unique
         * after lowercasing, because the static map keeps only the last constant put under a given
         * key. An earlier constant sharing that key could then no longer be found through getType.
         */
        ZONE_OVERRIDE_ADD_WORK_FIELDS("zoneoverrideaddworkfields");

        /**
         * Holds the string exactly as declared, with its original case. Within this enum it is
         * read only by the static block, which lowercases it to form the lookup key.
         */
        private final String type;
        /**
         * Maps each lowercased type string to its constant. It is filled once during class
         * initialization and never written afterwards, so every later getType call reads the same
         * contents.
         */
        private static final Map<String, MethodType> methodTypes;

        static {
            // The map is filled in a static block instead of the constructor because enum
            // constants are constructed before the enum's other static fields are assigned. Inside
            // the constructor methodTypes would still be null, and any put into it would fail.
            Map<String, MethodType> temp = new HashMap<>();
            // Keys are lowercased with toLowerCase() in the default locale, and getType lowercases
            // its argument the same way, so both sides of the match use the same conversion. If
            // two constants lowercased to the same key, put would overwrite and the constant
            // declared later would win.
            Stream.of(MethodType.values()).forEach(m -> temp.put(m.type.toLowerCase(), m));
            // Wrapping the filled map as unmodifiable means any attempt to write through
            // methodTypes throws UnsupportedOperationException. The lookup table therefore stays
            // exactly as it was built.
            methodTypes = Collections.unmodifiableMap(temp);
        }

        /**
         * Runs once per constant while MethodType is being initialized. A null or empty argument
         * would throw here, and the error would surface as an ExceptionInInitializerError the
         * first time the enum is used. StringUtils.isEmpty rejects only null and "", so a
         * whitespace-only string would still be accepted.
         */
        MethodType(final String type) {
            if (StringUtils.isEmpty(type)) {
                throw new IllegalArgumentException("type string can not be null of empty");
            }
            this.type = type;
        }

        /**
         * Gets a corresponding {@link MethodType} that corresponds to the given type string.
         *
         * @param typeString A valid type string.
         * @return The corresponding {@link MethodType}.
         * @throws IllegalArgumentException Thrown if the type string is null or empty.
         */
        public static MethodType getType(final String typeString) {
            // Null and "" are rejected with IllegalArgumentException before lowercasing, which
            // also prevents a NullPointerException from toLowerCase on null. A whitespace-only
            // string passes this check and then simply matches no key.
            if (StringUtils.isEmpty(typeString)) {
                throw new IllegalArgumentException("type string can not be null of empty");
            }
            // Returns null, not an exception, for any non-empty string that matches no constant,
            // so callers must check the result. For example, getType("unknown") gives null, while
            // getType("ROLES") lowercases the argument to "roles" and returns CACHE_ROLES.
            return methodTypes.get(typeString.toLowerCase());
        }
    }

    /**
     * Gets a collection of {@link MethodType} values that denote the type(s) of methods
     * this implementation supports.
     *
     * @return A collection of {@link MethodType} values that are supported by this implementation.
     */
    Collection<MethodType> getTypes();

    /**
     * Executes the system method call.
     *
     * @param methodType     The type of system method call to execute.
     * @param nwContext      The {@link NwContext} to go along with this call.
     * @param systemLibMeta  Any metadata that should go along with this call.
     * @return A new {@link Document} result with the return value.
     * @throws NwException Thrown if any {@link NwException} occurs.
     */
    Document execute(MethodType methodType, NwContext nwContext, Document systemLibMeta) throws NwException;
}
