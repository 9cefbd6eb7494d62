/*
 * Resolves a table's workflow transitions and answers workflow questions about records, users and
 * roles, backed by two process-wide caches. Transition definitions are loaded from the
 * WorkflowHeader and WorkflowDetail metadata and grouped under a type.fromState.fromStateType key.
 * They are split into a plain cache and a secured cache. getWorkflowInformation copies the plain
 * map and merges in the secured one only for callers with full transition access or when security
 * is bypassed. The lookup helpers narrow these maps by workflow type, state and trigger type,
 * trying type-specific and state-specific entries before generic ones, while the remaining methods
 * read and write transaction, header, instance, shareable link, approver and out-of-office data
 * through the data layer; clearCaches empties the caches here and in the related workflow utility
 * classes.
 */
package net.sysaza.dataaccess.workflow;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.sysaza.asynctasks.AsyncTaskService;
import net.sysaza.calendaring.utilities.CalendaringTimeUtilities;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.EncryptedFieldsUtils;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.workflow.approvals.ApprovalDefinition;
import net.sysaza.dataaccess.workflow.autohandler.InstantAutoTransition;
import net.sysaza.dataaccess.workflow.conditions.WorkflowCondition;
import net.sysaza.dataaccess.workflow.models.AbstractWorkflowInstance;
import net.sysaza.dataaccess.workflow.models.WorkflowInstanceRecord;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.dataaccess.workflow.orchestration.WorkflowOrchestrationUtils;
import net.sysaza.dataaccess.workflow.orchestration.WorkflowTransitionOrchestrationConfig;
import net.sysaza.dataaccess.workflow.system.WorkflowValidationHandThrown;
import net.sysaza.dataaccess.workflow.types.WorkflowTypeUtils;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelJoinBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTenantUtils;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.nwdb.nwdbimpl.SimpleJoinDef;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.stream.NwStream;
import net.sysaza.utilities.telemetry.TelemetryContextInfo;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class WorkflowUtilities {

    /**
     * Multiplier from minutes to epoch milliseconds for auto-duration trigger times; a 15-minute
     * duration gives 15 × 60000 = 900000 ms.
     */
    private static final long MILLIS_IN_MINUTE = 60000;
    /**
     * Field types for the WorkflowHeader and Applications metadata queries; it is a mutable map
     * filled once in the static block and only read afterwards.
     */
    private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = new HashMap<>();
    /**
     * Types for the filter fields of the AssignedRoles-to-users join in buildRoleApproverNwIdList;
     * fields of the joined tables are written as table$field, matching the AR_ constants below.
     */
    private static final Map<String, NwDataFieldType> APPROVAL_QUERY_FIELD_TYPE_MAP = Map.of(
        "nwTenantStripe", NwDataFieldType.TEXT,
        "AssignedRoles$nwTenantStripe", NwDataFieldType.TEXT,
        "AssignedRoles$Zone", NwDataFieldType.TEXT,
        "AssignedRoles$ZoneExclusive", NwDataFieldType.TRUEFALSE,
        "AssignedRoles$ExpirationDate", NwDataFieldType.TEXT,
        "nwHeaderId", NwDataFieldType.ID,
        "nwId", NwDataFieldType.ID);
    /**
     * Types for the FlattenedRoleHierarchy query; only nwTenantStripe and ChildRoleName are
     * filtered on in this class.
     */
    private static final Map<String, NwDataFieldType> FLAT_TYPE_MAP = Map.of(
        "nwTenantStripe", NwDataFieldType.TEXT,
        "ChildRoleName", NwDataFieldType.TEXT,
        "WorkflowDefinition", NwDataFieldType.TEXT,
        "WorkflowTable", NwDataFieldType.TEXT,
        "Lifecycle", NwDataFieldType.TEXT);

    /**
     * Table names used by the approver query; the AR_ constants prefix a field with its table and
     * a dollar sign, the table$field form used in the join filter.
     */
    private static final String USERS_TABLE = "znwUsers";
    private static final String ASSIGNED_ROLES_TABLE = "AssignedRoles";
    private static final String AR_TENANT_STRIPE = ASSIGNED_ROLES_TABLE + "$nwTenantStripe";
    private static final String AR_ZONE = ASSIGNED_ROLES_TABLE + "$Zone";
    private static final String AR_ZONE_EXCLUSIVE = ASSIGNED_ROLES_TABLE + "$ZoneExclusive";
    private static final String AR_EXPIRATION_DATE = ASSIGNED_ROLES_TABLE + "$ExpirationDate";

    private static final String FLATTENED_ROLE_HIERARCHY_TABLE = "FlattenedRoleHierarchy";

    /**
     * Maps each table of the approver queries to the data store it lives in; the join builder
     * receives the whole map, and the AssignedRoles entry also chooses the main connection.
     */
    private static final Map<String, BdmType> APPROVAL_QUERY_TABLE_MAP = Map.of(
        FLATTENED_ROLE_HIERARCHY_TABLE, BdmType.CLOUDTENANTADMIN,
        ASSIGNED_ROLES_TABLE, BdmType.CLOUDAUTH,
        USERS_TABLE, BdmType.CLOUDAUTH);

    /**
     * Single table entry for the flattened role hierarchy query, also used to pick that query's
     * connection.
     */
    private static final Map.Entry<String, BdmType> FLAT_TABLE_MAP = Map.entry(
        FLATTENED_ROLE_HIERARCHY_TABLE,
        BdmType.CLOUDTENANTADMIN);

    /**
     * Table entry used by fetchWorkflowTableName to look up a workflow header by name.
     */
    private static final Map.Entry<String, BdmType> WORKFLOW_HEADER_TABLE_ENTRY
        = Map.entry("WorkflowHeader", BdmType.TENANTCORE);

    /**
     * Field types for the UserOutOfOfficeState lookup by WorkflowUser.
     */
    private static final Map<String, NwDataFieldType> WORKFLOW_SETTINGS_FIELD_MAP = Map.of(
        "WorkflowUser", NwDataFieldType.TEXT);

    /**
     * Plain (non-secured) transitions per tenant, core cache key, lifecycle, table and workflow
     * name, each value keyed by the second-level type.state.stateType key. Values are stored by
     * reference, so getWorkflowInformation copies a cached map before handing it out.
     */
    private static final Cache<WorkflowCacheKey, Map<String, Set<WorkflowTransition>>> workflowTransitionsCache;
    /**
     * Secured transitions under the same key parts; consulted only when the caller has full
     * transition access or the security check is bypassed.
     */
    private static final Cache<WorkflowSecuredCacheKey, Map<String, Set<WorkflowTransition>>> workflowSecuredTransitionsCache;
    /**
     * Epoch milliseconds at which a workflow's transitions were first cached, keyed without
     * lifecycle; computeIfAbsent keeps the first time until clearCaches empties the map.
     */
    private static final Map<TimeAddedToCacheKey, Long> timeAddedToCache;

    static {
        // TableSchema, WorkflowName and WorkflowProduction are the fields fetchWorkflowHeaderId
        // filters on, and ApplicationName is the Applications lookup key in createShareableLink.
        FIELD_TYPE_MAP.put("Lifecycle", NwDataFieldType.TEXT);
        FIELD_TYPE_MAP.put("ApplicationName", NwDataFieldType.TEXT);
        FIELD_TYPE_MAP.put("TableSchema", NwDataFieldType.TEXT);
        FIELD_TYPE_MAP.put("WorkflowName", NwDataFieldType.TEXT);
        FIELD_TYPE_MAP.put("nwHeaderId", NwDataFieldType.ID);
        FIELD_TYPE_MAP.put("WorkflowProduction", NwDataFieldType.TRUEFALSE);

        // Capacity comes from the WorkflowCache property, default 1000 entries. Eternal entries
        // never expire by time, so a cached workflow stays until capacity eviction or clearCaches;
        // null values are refused, so a workflow with no header is cached as an empty map instead.
        workflowTransitionsCache = new Cache2kBuilder<WorkflowCacheKey, Map<String, Set<WorkflowTransition>>>() {}
            .name("WorkflowCache")
            .entryCapacity(ConfigProperties.getProperty(Integer.class, "WorkflowCache", 1000))
            .eternal(true)
            .storeByReference(true)
            .permitNullValues(false)
            .build();
        // Built the same way, with its own WorkflowSecuredCache capacity property and the same
        // default of 1000.
        workflowSecuredTransitionsCache = new Cache2kBuilder<WorkflowSecuredCacheKey, Map<String, Set<WorkflowTransition>>>() {}
            .name("WorkflowSecuredCache")
            .entryCapacity(ConfigProperties.getProperty(Integer.class,
                "WorkflowSecuredCache", 1000))
            .eternal(true)
            .storeByReference(true)
            .permitNullValues(false)
            .build();
        timeAddedToCache = new ConcurrentHashMap<>();
    }

    /**
     * Static utility holder; any attempt to instantiate it, reflection included, fails with
     * UTIL_CANNOT_CREATE_OBJ.
     */
    private WorkflowUtilities() throws NwException {
        throw new WorkflowNwException(
            WorkflowNwException.ErrorCodeWorkflowNw.UTIL_CANNOT_CREATE_OBJ);
    }

    /**
     * Collects the transitions of one trigger type that leave a state of the named workflow. Both
     * fromState and fromStateType are required and empty values throw, unlike the lower-level
     * lookups that accept a null state. The result keeps the order of getAllWorkflowTransitions,
     * and getBestTransition returns the first match, so that order decides which transition wins.
     */
    public static List<WorkflowTransition> buildWorkflowTransitionsByTriggerType(
            NwContext nwCtx,
            String table,
            String workflowName,
            String workflowType,
            String fromState,
            String fromStateType,
            WorkflowTriggerType triggerType) throws NwException {

        if (StringUtils.isAnyEmpty(fromState, fromStateType)) {
            throw new WorkflowNwException(
                WorkflowNwException.ErrorCodeWorkflowNw.UTIL_STATE_OR_TYPE_EMPTY);
        }

        // Uses the named workflow, which need not be the production one, and includes secured
        // transitions only if the context's role allows them.
        Map<String, Set<WorkflowTransition>> data = getWorkflowInformation(nwCtx, table, workflowName);
        List<WorkflowTransition> completeWorkflowTransitionList = getAllWorkflowTransitions(data, workflowType,
            fromState, fromStateType);
        List<WorkflowTransition> transitions = new ArrayList<>();

        for (WorkflowTransition transition : completeWorkflowTransitionList) {
            if (transition.getTriggerType() == triggerType) {
                transitions.add(transition);
            }
        }

        return transitions;
    }

    /**
     * Gathers, in order, the transitions for the given type from this exact state, for that type
     * from any state, then the same two lookups for the null type. With type Invoice, state Draft
     * and state type Open the keys read are Invoice.Draft.Open, Invoice.null.Open, null.Draft.Open
     * and null.null.Open. A null workflowType skips the first pair, so no list is read twice.
     */
    public static @NonNull List<WorkflowTransition> getAllWorkflowTransitions(
            @NonNull Map<String, Set<WorkflowTransition>> data,
            String workflowType,
            String fromState,
            String fromStateType) {
        List<WorkflowTransition> transitions = new ArrayList<>();

        if (workflowType != null) {
            transitions.addAll(getCompleteWorkflowTransitionsForWorkflowType(data, workflowType,
                fromState, fromStateType));
        }

        transitions.addAll(getCompleteWorkflowTransitionsForWorkflowType(data, null,
            fromState, fromStateType));

        return transitions;
    }

    /**
     * Like getCompleteWorkflowTransitionsForWorkflowType, but for one workflow type only with no
     * null-type fallback, keeping just the transitions of the given trigger type; exact-state
     * entries precede any-state ones. getTransition and getReportTransition call it a second time
     * with a null type when the first pass yields nothing.
     */
    public static @NonNull List<WorkflowTransition> getCompleteWorkflowTransitionsForWorkflowTypeAndTriggerType(
            @NonNull Map<String, Set<WorkflowTransition>> data,
            String workflowType,
            String fromState,
            String fromStateType,
            WorkflowTriggerType triggerType) {
        List<WorkflowTransition> transitions = new ArrayList<>();
        List<WorkflowTransition> allTransitions = new ArrayList<>();

        // A null fromState would make this lookup hit the same key as the any-state lookup below,
        // so it is skipped to avoid listing those transitions twice.
        if (fromState != null) {
            allTransitions.addAll(getWorkflowTransitions(data, workflowType, fromState, fromStateType));
        }

        allTransitions.addAll(getWorkflowTransitions(data, workflowType, null, fromStateType));

        for (WorkflowTransition transition : allTransitions) {
            if (transition.getTriggerType() == triggerType) {
                transitions.add(transition);
            }
        }

        return transitions;
    }

    /**
     * Exact-state then any-state transitions for one workflow type, with no trigger filtering and
     * no null-type fallback.
     */
    private static @NonNull List<WorkflowTransition> getCompleteWorkflowTransitionsForWorkflowType(
            @NonNull Map<String, Set<WorkflowTransition>> data,
            String workflowType,
            String fromState,
            String fromStateType) {
        List<WorkflowTransition> transitions = new ArrayList<>();

        if (fromState != null) {
            transitions.addAll(getWorkflowTransitions(data, workflowType, fromState, fromStateType));
        }

        transitions.addAll(getWorkflowTransitions(data, workflowType, null, fromStateType));

        return transitions;
    }

    /**
     * Copies the set under one second-level key into a new list, so callers can change the list
     * without touching the map's sets. A null map or a missing key yields an empty list rather
     * than null.
     */
    public static @NonNull List<WorkflowTransition> getWorkflowTransitions(
            Map<String, Set<WorkflowTransition>> data,
            String workflowType,
            String fromState,
            String fromStateType) {
        // Null arguments become the text null in the key, which is how any-type and any-state
        // transitions are stored.
        String key = buildSecondLevelWorkflowCacheKey(workflowType, fromState, fromStateType);
        List<WorkflowTransition> result = new ArrayList<>();

        if (data != null && data.get(key) != null) {
            result.addAll(data.get(key));
        }

        return result;
    }

    /**
     * Lists the manual transitions available to one record as documents. An empty list comes back
     * when the table has no workflow or the record has no znwWorkflowInstance sub-document. That
     * includes a record that does not exist, because getCurrentTransactionRecord then returns an
     * empty document. Transitions whose condition is LBERROR are left out; getLbFailureTransition
     * looks those up separately.
     */
    public static List<Document> getWorkflowInformationDocList(NwContext nwCtx, String table, String nwId)
        throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        if (!bdm.isWorkflowEnabled(nwCtx)) {
            return new ArrayList<>();
        }
        List<Document> result = new ArrayList<>();
        // For a header-detail table getCurrentTransactionRecord reads the header schema's row, so
        // the instance is taken from the header record.
        Document currentWorkflowInstanceDoc = getCurrentTransactionRecord(nwCtx, table, nwId)
            .getDocument("znwWorkflowInstance");

        if (currentWorkflowInstanceDoc == null || currentWorkflowInstanceDoc.isEmpty()) {
            return result;
        }
        ZnwWorkflowInstance currentZnwWorkflowInstance = NwDataUtils.documentToObject(
            ZnwWorkflowInstance.class,
            currentWorkflowInstanceDoc);
        List<WorkflowTransition> availableTransitions = buildWorkflowTransitionsByTriggerType(nwCtx, table,
            currentZnwWorkflowInstance.getWorkflowName(),
            currentZnwWorkflowInstance.getWorkflowType(),
            currentZnwWorkflowInstance.getCurrentState(),
            currentZnwWorkflowInstance.getCurrentStateType(),
            WorkflowTriggerType.MANUAL);

        return NwStream.of(availableTransitions)
            .filter(transition -> !StringUtils.equals(transition.getCondition(), WorkflowCondition.LBERROR.toString()))
            .map(transition -> {
                // Any-state transitions are stored with a null from state, so the current state is
                // filled in here on a copy, leaving the cached object as it is.
                WorkflowTransition transitionCopy = NwDataUtils.documentToObject(
                    WorkflowTransition.class, NwDataUtils.objectToDocument(transition));
                transitionCopy.setFromState(currentZnwWorkflowInstance.getCurrentState());
                return NwDataUtils.objectToDocument(transitionCopy);
            })
            .collect(Collectors.toList());
    }

    /**
     * Flattens the table's production workflow into one document per transition. Each map key is
     * split on dots back into type, from state and from state type, and the text null is turned
     * back into a real null for the first two. Keys equal to DEFAULT, or that do not split into
     * exactly three parts, are skipped.
     */
    public static @NonNull List<Document> getWorkflowInformationDocList(NwContext nwCtx, String table)
            throws NwException {

        List<Document> result = new ArrayList<>();

        // Uses the production workflow and the caller's own access to secured transitions, since
        // getWorkflowInformation merges those in only when allowed.
        Map<String, Set<WorkflowTransition>> data = getWorkflowInformation(nwCtx, table);

        for (Map.Entry<String, Set<WorkflowTransition>> entry : data.entrySet()) {
            String key = entry.getKey();
            String[] parts = key.split("\\.");

            if (!StringUtils.equals("DEFAULT", key) && parts != null && parts.length == 3) {
                // Each transition under the key becomes its own document, with the key's type and
                // from values repeated in every one.
                for (WorkflowTransition def : entry.getValue()) {
                    Document doc = new Document();

                    if (StringUtils.equals(parts[0], "null")) {
                        doc.put("WorkflowType", null);
                    } else {
                        doc.put("WorkflowType", parts[0]);
                    }

                    if (StringUtils.equals(parts[1], "null")) {
                        doc.put("WorkflowFromState", null);
                    } else {
                        doc.put("WorkflowFromState", parts[1]);
                    }

                    // The from state type is always a real value in the key, so it is copied
                    // without the null check.
                    doc.put("WorkflowFromStateType", parts[2]);
                    doc.put("WorkflowToState", def.getToState());
                    doc.put("WorkflowToStateType", def.getToStateType());

                    // Every transition must carry a trigger type, as toString is called on it.
                    doc.put("WorkflowTriggerType", def.getTriggerType().toString());
                    doc.put("WorkflowActionType", def.getAction());
                    doc.put("WorkflowActionDetails", def.getActionDetails());
                    doc.put("WorkflowStateLookup", def.getWorkflowStateLookup());
                    doc.put("WorkflowStateTypeLookup", def.getWorkflowStateTypeLookup());
                    doc.put("WorkflowName", def.getWorkflowName());

                    result.add(doc);
                }
            }
        }

        return result;
    }

    /**
     * Describes workflow state for a table and the tables linked to it, as a document keyed by
     * table name. A join table reports each of its joined tables. Any other table is reported
     * itself; if it has no workflow of its own but is header-detail, its header schema and every
     * detail schema are reported as well. A missing context or table throws, as do an empty join
     * list and a header-detail table lacking a header schema or details.
     */
    public static @NonNull Document getWorkflowInformationForClient(NwContext nwCtx, String table)
        throws NwException {
        if (nwCtx == null || StringUtils.isEmpty(table)) {
            throw new WorkflowNwException(
                WorkflowNwException.ErrorCodeWorkflowNw.UTIL_INVALID_PARAMS_GET_INFO);
        }
        Document result = new Document();
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

        if (bdm.isJoin()) {
            if (bdm.getJoinTables() == null || bdm.getJoinTables().isEmpty()) {
                throw new WorkflowNwException(
                    WorkflowNwException.ErrorCodeWorkflowNw.UTIL_INVALID_JOIN_TABLE);
            }
            for (String joinTable : bdm.getJoinTables()) {
                result.put(joinTable, getWorkflowInformationForClientOneTable(nwCtx, joinTable));
            }

            return result;
        }

        Document workflowInfoForTable = getWorkflowInformationForClientOneTable(nwCtx, table);

        result.put(table, workflowInfoForTable);

        // A table with its own workflow needs no header or detail entries.
        if (workflowInfoForTable.getBoolean("WorkflowEnabled", false)) {
            return result;
        }

        if (bdm.getHeaderDetail()) {
            if (StringUtils.isEmpty(bdm.getHeaderSchema())) {
                throw new WorkflowNwException(
                    WorkflowNwException.ErrorCodeWorkflowNw.UTIL_ERROR_HD_TABLE,
                    table);
            }
            result.put(
                bdm.getHeaderSchema(),
                getWorkflowInformationForClientOneTable(nwCtx, bdm.getHeaderSchema()));

            // The header entry is already in the result when this throws, but the exception
            // discards it.
            if (bdm.getDetailSchemaList() == null || bdm.getDetailSchemaList().isEmpty()) {
                throw new WorkflowNwException(
                    WorkflowNwException.ErrorCodeWorkflowNw.UTIL_ERROR_DETAIL_HD,
                    table);
            }

            for (String detailTable : bdm.getDetailSchemaList()) {
                result.put(detailTable, getWorkflowInformationForClientOneTable(nwCtx, detailTable));
            }
        }

        return result;
    }

    /**
     * Builds the client entry for one table. When there are transitions, the state and state-type
     * lookup names and the workflow name come from the first transition of whichever non-empty set
     * the map yields first, and both lookups must be non-empty or the call throws. Editable is
     * false only for a detail table whose associated header-detail table has workflow enabled,
     * since its transitions are resolved on that table.
     */
    private static @NonNull Document getWorkflowInformationForClientOneTable(NwContext nwCtx, String table)
        throws NwException {
        Document result = new Document();
        Map<String, Set<WorkflowTransition>> data = getWorkflowInformation(nwCtx, table);

        // An empty map covers an unknown table, no production workflow, and a workflow with no
        // transitions visible to this user.
        if (!data.isEmpty()) {
            result.put("WorkflowEnabled", true);

            for (Map.Entry<String, Set<WorkflowTransition>> entry : data.entrySet()) {
                if (entry != null
                    && entry.getValue() != null
                    && !entry.getValue().isEmpty()
                    && entry.getValue().iterator().hasNext()) {
                    result.put(
                        "WorkflowStateLookup",
                        entry.getValue().iterator().next().getWorkflowStateLookup());
                    result.put(
                        "WorkflowStateTypeLookup",
                        entry.getValue().iterator().next().getWorkflowStateTypeLookup());
                    result.put(
                        "WorkflowName",
                        entry.getValue().iterator().next().getWorkflowName());

                    break;
                }
            }

            if (StringUtils.isEmpty(result.getString("WorkflowStateLookup"))
                || StringUtils.isEmpty(result.getString("WorkflowStateTypeLookup"))) {
                throw new WorkflowNwException(
                    WorkflowNwException.ErrorCodeWorkflowNw.UTIL_MISSING_STATE_OR_LOOK,
                    table);
            }

            BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

            if (bdm == null) {
                throw new WorkflowNwException(
                    WorkflowNwException.ErrorCodeWorkflowNw.UTIL_ERROR_BDM_TABLE,
                    table);
            }

            result.put("Editable", true);

            if (bdm.getTableType() == NwTableType.Detail) {
                if (bdm.isWorkflowEnabledOnAssociatedHeaderDetailTable(nwCtx)) {
                    result.put("Editable", false);
                }
            }

            result.put("TableName", table);
            result.put("TableType", bdm.getTableType().toString());
        } else {
            result.put("WorkflowEnabled", false);
        }
        return result;
    }

    /**
     * Production-workflow transitions for a table, with secured transitions only when the user's
     * role grants full transition access.
     */
    public static @NonNull Map<String, Set<WorkflowTransition>> getWorkflowInformation(NwContext nwCtx, String table)
        throws NwException {
        return getWorkflowInformation(nwCtx, table, false);
    }

    /**
     * Resolves the production workflow of a table and returns its transitions, where
     * ignoreSecurityOnSecuredTransitions merges in secured transitions for any caller. A header or
     * detail table whose associated header-detail table has workflow enabled is redirected to that
     * table, so both share one workflow. An unknown table and a table without a production
     * workflow both give an empty map instead of an error. The map returned is a fresh copy the
     * caller may change.
     */
    static @NonNull Map<String, Set<WorkflowTransition>> getWorkflowInformation(NwContext nwCtx,
                                                                                String table,
                                                                                boolean ignoreSecurityOnSecuredTransitions)
        throws NwException {
        BdmProcessor bdm;
        try {
            bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        } catch (NwException ex) {
            return new ConcurrentHashMap<>();
        }
        if ((bdm.getTableType() == NwTableType.Header || bdm.getTableType() == NwTableType.Detail)
            && bdm.isWorkflowEnabledOnAssociatedHeaderDetailTable(nwCtx)) {
            if (StringUtils.isEmpty(bdm.getHeaderDetailTable())) {
                throw new WorkflowNwException(
                    WorkflowNwException.ErrorCodeWorkflowNw.UTIL_HD_NO_HD);
            }
            table = bdm.getHeaderDetailTable();
        }

        // The production workflow name is looked up after the redirect, so the header-detail
        // table's production workflow is the one used.
        String productionWorkflowName = WorkflowProductionUtils.getProductionWorkflowNameFromCache(
            nwCtx, table);

        if (StringUtils.isEmpty(productionWorkflowName)) {
            return new ConcurrentHashMap<>();
        }

        return getWorkflowInformation(nwCtx, table, productionWorkflowName,
            ignoreSecurityOnSecuredTransitions);
    }

    /**
     * Transitions of a named workflow, which need not be the production one, with the same
     * security rule as the production lookup.
     */
    public static @NonNull Map<String, Set<WorkflowTransition>> getWorkflowInformation(NwContext nwCtx,
                                                                                      String table,
                                                                                      String workflowName)
        throws NwException {
        return getWorkflowInformation(nwCtx, table, workflowName, false);
    }

    /**
     * Returns a copy of the cached transitions for the workflow, building the cache entry on a
     * miss, and adds secured transitions when allowed. Context, table and workflow name are
     * required. The header-detail redirect is repeated here because the public three-argument
     * overload comes straight to this method. A cached empty map counts as a miss, so a workflow
     * with no plain transitions, or no header, is reloaded from the database on each call.
     */
    private static @NonNull Map<String, Set<WorkflowTransition>> getWorkflowInformation(
        NwContext nwCtx, String table, String workflowName,
        boolean ignoreSecurityOnSecuredTransitions) throws NwException {

        if (nwCtx == null) {
            throw new WorkflowNwException(
                WorkflowNwException.ErrorCodeWorkflowNw.UTIL_NWCTX_NULL);
        }
        if (StringUtils.isEmpty(table) || StringUtils.isEmpty(workflowName)) {
            throw new WorkflowNwException(
                WorkflowNwException.ErrorCodeWorkflowNw.UTIL_INVALID_PARAMS_GETWF);
        }

        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

        if ((NwTableType.Header == bdm.getTableType() || NwTableType.Detail == bdm.getTableType())
            && bdm.isWorkflowEnabledOnAssociatedHeaderDetailTable(nwCtx)) {
            if (StringUtils.isEmpty(bdm.getHeaderDetailTable())) {
                throw new WorkflowNwException(
                    WorkflowNwException.ErrorCodeWorkflowNw.UTIL_HD_NO_HD);
            }
            table = bdm.getHeaderDetailTable();
        }

        // The key ties the entry to tenant, core database and lifecycle as well as table and
        // workflow, so one workflow name is cached separately per tenant and lifecycle.
        WorkflowCacheKey workflowCacheKey = new WorkflowCacheKey(
            Objects.requireNonNull(nwCtx.getTenant(), "Tenant should not be null"),
            nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(),
            nwCtx.getLifecycle(),
            table,
            workflowName);

        Map<String, Set<WorkflowTransition>> workflowTransitionMap = workflowTransitionsCache
            .get(workflowCacheKey);
        if (workflowTransitionMap == null || workflowTransitionMap.size() == 0) {
            workflowTransitionMap = buildWorkflowTransitionsCacheForSingleKey(nwCtx, workflowCacheKey,
                table, workflowName);
        }

        // Copy the map and its sets so callers cannot modify the cached workflowTransitionMap
        Map<String, Set<WorkflowTransition>> result = new ConcurrentHashMap<>();
        for (Map.Entry<String, Set<WorkflowTransition>> entry : workflowTransitionMap.entrySet()) {
            result.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }

        // Full transition access comes from the permission role's schema rule for the resolved
        // table; a missing role or rule means no access.
        boolean userHasAccessToSecuredTransitions =
            nwCtx.getPermRole() != null
                && nwCtx.getPermRole().getSchemaRule(table) != null
                && nwCtx.getPermRole().getSchemaRule(table).getFullTransitionAccess();

        // Secured transitions are added into the copied sets and never into the cached ones, so
        // they cannot reach users without access through the shared plain cache.
        if (userHasAccessToSecuredTransitions || ignoreSecurityOnSecuredTransitions) {

            WorkflowSecuredCacheKey workflowSecuredCacheKey = new WorkflowSecuredCacheKey(
                Objects.requireNonNull(nwCtx.getTenant(), "Tenant should not be null"),
                nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(),
                nwCtx.getLifecycle(),
                table,
                workflowName);

            Map<String, Set<WorkflowTransition>> securedWorkflowDefMap = workflowSecuredTransitionsCache
                .get(workflowSecuredCacheKey);

            // The secured entry is written together with the plain one in
            // buildWorkflowTransitionsCacheForSingleKey; if it is absent, only the plain
            // transitions are returned.
            if (securedWorkflowDefMap == null) {
                return result;
            }

            for (Map.Entry<String, Set<WorkflowTransition>> entry : securedWorkflowDefMap.entrySet()) {
                if (result.containsKey(entry.getKey())) {
                    result.get(entry.getKey()).addAll(entry.getValue());
                } else {
                    result.put(entry.getKey(), new HashSet<>(entry.getValue()));
                }
            }
        }

        return result;
    }

    /**
     * Returns the nwIds of users who hold a role that the flattened hierarchy lists as a parent of
     * any given role, limited to assignments valid in this tenant and zone and not expired. Two
     * streaming queries run on separate connections. The first reads parent rows for the given
     * child roles from FlattenedRoleHierarchy, and the second reads AssignedRoles rows joined to
     * znwUsers. The joined rows are grouped into user ids per role, then each parent row collects
     * its role's users. skipTenancy is passed to both queries.
     */
    public static Set<String> buildRoleApproverNwIdList(List<String> roles, NwContext nwCtxTemp,
                                                        boolean skipTenancy)
        throws NwException {
        try (NwDbConnection flatConnect = NwDbConnection.getConnection(nwCtxTemp, FLAT_TABLE_MAP.getValue());
             NwDbConnection mainConnect = NwDbConnection.getConnection(nwCtxTemp, APPROVAL_QUERY_TABLE_MAP
                 .get(ASSIGNED_ROLES_TABLE))) {

            Document flatFilterCriteria = new Document();

            // The tenant list is built from the current, base and parent tenants, so hierarchy
            // rows stored at any of those levels are included.
            flatFilterCriteria.append(
                "nwTenantStripe",
                new Document("$in", NwDbTenantUtils.buildTenantList(
                    nwCtxTemp.getTenant(),
                    nwCtxTemp.getTenantData().getBaseTenant(),
                    nwCtxTemp.getParentTenant())));
            flatFilterCriteria.append(
                "ChildRoleName",
                new Document("$in", roles));

            // This stream stays open while the join query below is read in full, and it is
            // consumed only afterwards.
            try (NwDbQueryResultSet flattenedResult = new NwDbQueryStatementLowLevelBuilder(nwCtxTemp,
                FLAT_TABLE_MAP)
                .setFieldTypeMap(FLAT_TYPE_MAP)
                .setFilterCriteria(flatFilterCriteria)
                .setStreamMode(true)
                .setSkipTenancy(skipTenancy).build()
                .execute(flatConnect)) {

                Document filterCriteria = new Document();
                // An assignment matches when its tenant stripe is in the same tenant list, its
                // zone rule fits, and it is unexpired. The zone rule accepts an empty zone, the
                // current zone when not exclusive, or an exclusive assignment in any zone but the
                // current one. Expiration is compared as ISO text with today's date, so an empty
                // date or a later one keeps the assignment.
                filterCriteria.append("$and", Arrays.asList(
                    // AR Tenant Stripe
                    new Document(
                        AR_TENANT_STRIPE,
                        new Document("$in", NwDbTenantUtils.buildTenantList(
                            nwCtxTemp.getTenant(),
                            nwCtxTemp.getTenantData().getBaseTenant(),
                            nwCtxTemp.getParentTenant()))),
                    // AR Zone and ZoneExclusive
                    new Document(
                        "$or",
                        Arrays.asList(
                            new Document(AR_ZONE, new Document("$empty", "")),
                            new Document(
                                "$and",
                                Arrays.asList(
                                    new Document(AR_ZONE, nwCtxTemp.getZone()),
                                    new Document(AR_ZONE_EXCLUSIVE, false))),
                            new Document(
                                "$and",
                                Arrays.asList(
                                    new Document(AR_ZONE_EXCLUSIVE, true),
                                    new Document(AR_ZONE, new Document("$ne", nwCtxTemp.getZone()))))
                        )),
                    // AR Expiration Date
                    new Document(
                        "$or",
                        Arrays.asList(
                            new Document(AR_EXPIRATION_DATE, new Document("$empty", "")),
                            new Document(
                                AR_EXPIRATION_DATE,
                                new Document("$gt", NwDateUtils.toISOSimpleDateNow()))))));

                // Inner join of AssignedRoles.nwHeaderId to znwUsers.nwId, so only assignments
                // with an existing user row come back, and nwHeaderId is that user's nwId.
                try (NwDbQueryResultSet joinedResults
                    = new NwDbQueryStatementLowLevelJoinBuilder(
                    nwCtxTemp,
                    APPROVAL_QUERY_TABLE_MAP,
                    ASSIGNED_ROLES_TABLE,
                    Collections.singletonList(
                        new SimpleJoinDef(
                            ASSIGNED_ROLES_TABLE,
                            Collections.singletonList("nwHeaderId"),
                            USERS_TABLE,
                            Collections.singletonList("nwId"))),
                    NwDbConstants.JoinType.INNER)
                    .setFilterCriteria(filterCriteria)
                    .setFieldTypeMap(APPROVAL_QUERY_FIELD_TYPE_MAP)
                    .setSkipTenancy(skipTenancy)
                    .setStreamMode(true)
                    .build()
                    .execute(mainConnect)) {

                    Map<String, Set<String>> userIdsByRole = new HashMap<>();
                    while (joinedResults.hasNext()) {
                        Document joinedResult = joinedResults.next();
                        String role = joinedResult.getString("Role");
                        String userId = joinedResult.getString("nwHeaderId");
                        // Rows without a user id are skipped, so no empty id reaches the result.
                        if (StringUtils.isEmpty(userId)) {
                            continue;
                        }
                        userIdsByRole
                            .computeIfAbsent(role, k -> new HashSet<>())
                            .add(userId);
                    }

                    Set<String> finalUserIds = new HashSet<>();
                    // Each parent row adds every user assigned that parent role, and the set
                    // collapses duplicates. With parent rows P1 and P2, user u1 on P1, and users
                    // u2 and u3 on P2, the result is {u1, u2, u3}.
                    while (flattenedResult.hasNext()) {
                        Document flatResult = flattenedResult.next();
                        String flatParentName = flatResult.getString("ParentRoleName");
                        for (Map.Entry<String, Set<String>> roleEntry : userIdsByRole.entrySet()) {
                            if (StringUtils.equals(flatParentName, roleEntry.getKey())) {
                                finalUserIds.addAll(roleEntry.getValue());
                            }
                        }
                    }
                    return finalUserIds;
                }
            }
        }
    }

    /**
     * Loads one workflow's transitions from the metadata tables and writes both caches. A
     * production header is preferred, and a non-production header with the same table and name is
     * used otherwise. With no header, empty maps are cached. Otherwise each WorkflowDetail row
     * becomes a transition, gets its orchestration config when one is named, and goes into the
     * secured or plain map by key. The plain map returned is the same object now in the cache.
     */
    private static @NonNull Map<String, Set<WorkflowTransition>>
    buildWorkflowTransitionsCacheForSingleKey(NwContext nwCtx,
                                              WorkflowCacheKey workflowCacheKey,
                                              String table,
                                              String workflowName) throws NwException {
        try (NwDbConnection connection = NwDbConnection.getConnection(
            nwCtx,
            BdmType.TENANTCORE,
            nwCtx.getZoneData())) {

            String nwHeaderId = fetchWorkflowHeaderId(nwCtx, connection, table, workflowName, true);

            if (nwHeaderId == null) {
                nwHeaderId = fetchWorkflowHeaderId(nwCtx, connection, table, workflowName, false);
            }

            if (nwHeaderId == null) {
                Map<String, Set<WorkflowTransition>> newCacheValue = new ConcurrentHashMap<>();
                workflowTransitionsCache.put(workflowCacheKey, newCacheValue);

                WorkflowSecuredCacheKey workflowSecuredCacheKey = new WorkflowSecuredCacheKey(
                    Objects.requireNonNull(nwCtx.getTenant(), "Tenant should not be null"),
                    nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(),
                    nwCtx.getLifecycle(), table, workflowName);
                workflowSecuredTransitionsCache.put(workflowSecuredCacheKey, new ConcurrentHashMap<>());

                TimeAddedToCacheKey timeAddedToCacheKey = new TimeAddedToCacheKey(
                    Objects.requireNonNull(nwCtx.getTenant(), "Tenant should not be null"),
                    nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(), table, workflowName);
                // computeIfAbsent keeps the earliest recorded time, so rebuilding the same key
                // does not move it.
                timeAddedToCache.computeIfAbsent(timeAddedToCacheKey, k -> System.currentTimeMillis());

                return newCacheValue;
            }

            Map<String, Set<WorkflowTransition>> newCacheValue = new ConcurrentHashMap<>();
            Map<String, Set<WorkflowTransition>> newSecuredCacheValue = new ConcurrentHashMap<>();

            // Detail rows are read over the same connection that found the header.
            try (MetadataQuery nwQuery = new MetadataQuery()) {
                nwQuery.setConnection(connection);

                nwQuery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "WorkflowDetail",
                    new Document("nwHeaderId", nwHeaderId),
                    null, BdmType.TENANTCOREADMIN, nwCtx.getZoneData(),
                    Map.of("nwHeaderId", NwDataFieldType.ID));

                while (nwQuery.hasNext()) {
                    Document workflowDefDetailRecord = nwQuery.getNextDocument();
                    WorkflowTransition workflowTransition = NwDataUtils.documentToObject(
                        WorkflowTransition.class, workflowDefDetailRecord);

                    // The orchestration config is built here and cached with the transition, so
                    // later changes to it show only after this entry is rebuilt.
                    if (StringUtils.isNotEmpty(workflowTransition.getOrchestrationConfigName())) {
                        WorkflowTransitionOrchestrationConfig orchConfig = 
                            WorkflowOrchestrationUtils
                                .createWorkflowOrchestrationConfig(nwCtx, workflowName,
                                workflowTransition.getWorkflowType(),
                                workflowTransition.getFromState(),
                                workflowTransition.getFromStateType(),
                                workflowTransition.getOrchestrationConfigName());
                        workflowTransition.setOrchestrationConfig(orchConfig);
                    }

                    // Grouping by start point lets the lookups fetch every exit of a state with
                    // one key; a null type or state on the row becomes the text null.
                    String key = buildSecondLevelWorkflowCacheKey(workflowTransition.getWorkflowType(),
                        workflowTransition.getFromState(), workflowTransition.getFromStateType());

                    // Secured transitions go only into the secured map, so callers without full
                    // access never receive them.
                    if (workflowTransition.isWorkflowTransitionSecured()) {
                        if (newSecuredCacheValue.containsKey(key)) {
                            newSecuredCacheValue.get(key).add(workflowTransition);
                        } else {
                            Set<WorkflowTransition> workflowDefSet = new HashSet<>();
                            workflowDefSet.add(workflowTransition);
                            newSecuredCacheValue.put(key, workflowDefSet);
                        }
                    } else {
                        if (newCacheValue.containsKey(key)) {
                            newCacheValue.get(key).add(workflowTransition);
                        } else {
                            Set<WorkflowTransition> workflowDefSet = new HashSet<>();
                            workflowDefSet.add(workflowTransition);
                            newCacheValue.put(key, workflowDefSet);
                        }
                    }
                }
            }
            // Both caches are written only after every row has been read, so an exception while
            // reading leaves the earlier entries in place.
            workflowTransitionsCache.put(workflowCacheKey, newCacheValue);
            WorkflowSecuredCacheKey workflowSecuredCacheKey = new WorkflowSecuredCacheKey(
                Objects.requireNonNull(nwCtx.getTenant(),
                    "Tenant should not be null"),
                nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(),
                nwCtx.getLifecycle(),
                table,
                workflowName);
            workflowSecuredTransitionsCache.put(workflowSecuredCacheKey, newSecuredCacheValue);
            TimeAddedToCacheKey timeAddedToCacheKey = new TimeAddedToCacheKey(
                Objects.requireNonNull(nwCtx.getTenant(),
                    "Tenant should not be null"),
                nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(),
                table,
                workflowName);
            timeAddedToCache.computeIfAbsent(timeAddedToCacheKey, k -> System.currentTimeMillis());

            return newCacheValue;
        }
    }

    /**
     * Builds the second-level key type.fromState.fromStateType; nulls become the text null, so a
     * null type with Draft and Open gives null.Draft.Open.
     */
    private static String buildSecondLevelWorkflowCacheKey(String workflowType,
                                                           String fromState,
                                                           String fromStateType) {
        return workflowType + "." + fromState + "." + fromStateType;
    }

    /**
     * Returns the nwId of the first WorkflowHeader row matching table, workflow name and
     * production flag, or null when none matches.
     */
    private static String fetchWorkflowHeaderId(NwContext nwCtx,
                                                NwDbConnection connection,
                                                String table,
                                                String workflowName,
                                                boolean productionFlag) throws NwException {
        Document filterCriteria = new Document()
            .append("TableSchema", table)
            .append("WorkflowName", workflowName)
            .append("WorkflowProduction", productionFlag);

        try (MetadataQuery nwQuery = new MetadataQuery()) {
            nwQuery.setConnection(connection);
            nwQuery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "WorkflowHeader", filterCriteria,
                null, BdmType.TENANTCORE, nwCtx.getZoneData(), FIELD_TYPE_MAP);

            if (nwQuery.hasNext()) {
                Document workflowHeader = nwQuery.getNextDocument();
                return workflowHeader.getString("nwId");
            }
        }
        return null;
    }

    /**
     * Finds the first transition of the given trigger type from a state to a specific target state
     * and state type. LBERROR transitions never match. When additionalCriteria is non-empty, each
     * of its entries must also equal the matching field of the serialized transition. Candidates
     * come from buildWorkflowTransitionsByTriggerType, so type-specific and exact-state
     * transitions are tried first; null means none fits.
     */
    static @Nullable WorkflowTransition getBestTransition(NwContext nwCtx,
                                                          String table,
                                                          String workflowName,
                                                          String workflowType,
                                                          @Nullable Map<String, Object> additionalCriteria,
                                                          String fromState,
                                                          String fromStateType,
                                                          String toState,
                                                          String toStateType,
                                                          WorkflowTriggerType triggerType)
        throws NwException {

        List<WorkflowTransition> validTransitions
            = buildWorkflowTransitionsByTriggerType(nwCtx, table, workflowName, workflowType, fromState,
            fromStateType, triggerType);

        for (WorkflowTransition transition : validTransitions) {
            if (StringUtils.equals(toState, transition.getToState())
                && StringUtils.equals(toStateType, transition.getToStateType())
                && !StringUtils.equals(transition.getCondition(), WorkflowCondition.LBERROR.toString())
                && (additionalCriteria == null || additionalCriteria.isEmpty()
                || transitionHasCriteria(transition, additionalCriteria))) {
                return transition;
            }
        }
        return null;
    }

    /**
     * Compares each criterion with the transition converted to a document using Objects.equals, so
     * types must match as well as values: Integer 5 does not equal a stored Long 5. A missing
     * field equals only a null criterion, and an empty map always matches.
     */
    private static boolean transitionHasCriteria(@NonNull WorkflowTransition transition,
                                                 @NonNull Map<String, Object> criteria)
        throws NwSysDataUtilsException {
        Document transitionDoc = NwDataUtils.objectToDocument(transition);
        for (Map.Entry<String, Object> entry : criteria.entrySet()) {
            if (!Objects.equals(transitionDoc.get(entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads one record by nwId on the given connection and decrypts its secure fields. For a
     * header-detail table the header schema is queried instead, and an empty header schema throws.
     * Decryption uses the metadata of the table passed in, not of the header schema. When no row
     * matches, an empty document is returned rather than null.
     */
    static Document getCurrentTransactionRecord(NwContext nwCtx, NwDbConnection connection, String table,
                                                String nwId) throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

        if (bdm.getHeaderDetail()) {
            table = bdm.getHeaderSchema();
            if (StringUtils.isEmpty(table)) {
                throw new WorkflowNwException(
                    WorkflowNwException.ErrorCodeWorkflowNw.UTIL_INVALID_HD);
            }
        }

        try (NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
            .setFilterCriteria(new Document("nwId", nwId))
            .setStreamMode(true)
            .build()
            .execute(connection)) {
            if (resultSet.hasNext()) {
                Document transactionRecord = resultSet.next();
                EncryptedFieldsUtils.decryptSecureFields(nwCtx, bdm, transactionRecord);
                return transactionRecord;
            }
            return new Document();
        }
    }

    /**
     * Opens a tenant data connection for the context's zone just for this lookup and closes it
     * afterwards.
     */
    public static Document getCurrentTransactionRecord(NwContext nwCtx, String table, String nwId)
        throws NwException {
        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANT,
            nwCtx.getZoneData())) {
            return getCurrentTransactionRecord(nwCtx, connection, table, nwId);
        }
    }

    /**
     * Returns the TableSchema of a WorkflowHeader whose name matches, reading at most one row, and
     * throws WORKFLOW_DEFINITION_EMPTY when there is none.
     */
    public static String fetchWorkflowTableName(NwContext userContext, String workflowName)
        throws NwException {
        try (NwDbConnection connection = NwDbConnection.getConnection(userContext,
            BdmType.TENANTCORE);
             NwDbQueryResultSet resultSet
                 = new NwDbQueryStatementLowLevelBuilder(userContext, WORKFLOW_HEADER_TABLE_ENTRY)
             .setFilterCriteria(new Document("WorkflowName", workflowName))
             .setFieldTypeMap(Map.of(
                 "WorkflowName", NwDataFieldType.TEXT
             ))
             .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
             .build()
             .execute(connection)) {
            if (resultSet.hasNext()) {
                Document workflowHeader = resultSet.next();
                return workflowHeader.getString("TableSchema");
            }
            throw new WorkflowNwException(
                WorkflowNwException.ErrorCodeWorkflowNw.WORKFLOW_DEFINITION_EMPTY,
                workflowName);
        }
    }

    /**
     * Empties every cache in this class along with the production, orchestration and workflow type
     * caches, so the next lookups reload from the database.
     */
    public static void clearCaches() {
        workflowTransitionsCache.clear();
        workflowSecuredTransitionsCache.clear();
        timeAddedToCache.clear();
        WorkflowProductionUtils.clearCache();
        WorkflowOrchestrationUtils.clearCaches();
        WorkflowTypeUtils.clearWorkflowTypeCache();
    }

    /**
     * Epoch milliseconds at which the workflow was first cached, or 0 for a null key or one not
     * cached since the last clearCaches.
     */
    public static long getTimeAddedToCache(TimeAddedToCacheKey workflowKey) {
        if (workflowKey == null) {
            return 0;
        }
        return timeAddedToCache.get(workflowKey) == null ? 0 : timeAddedToCache.get(workflowKey);
    }

    /**
     * Collects the field names that workflow settings restrict for a table's app. Workflow type
     * fields are added unless the table is a detail table whose header-detail table has workflow
     * enabled, while orchestration fields for the table and definition are always added. Each
     * argument must be non-empty.
     */
    public static @NonNull Set<String> getWorkflowAppLevelUIHints(@NonNull NwContext nwCtx,
                                                                  @NonNull String tableName,
                                                                  @NonNull String workflowDefinitionName)
        throws NwException {
        NwDebugUtils.requireNonEmpty(nwCtx, "A Context must be provided.");
        NwDebugUtils.requireNonEmpty(tableName, "A Table name must be provided");
        NwDebugUtils.requireNonEmpty(workflowDefinitionName, "A Workflow Definition name must be provided.");
        Set<String> restrictedFields = new HashSet<>();
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
        if (bdm.getTableType() != NwTableType.Detail
            || !bdm.isWorkflowEnabledOnAssociatedHeaderDetailTable(nwCtx)) {
            restrictedFields.addAll(WorkflowTypeUtils.getWorkflowTypeFields(nwCtx,
                workflowDefinitionName));
        }
        restrictedFields.addAll(WorkflowOrchestrationUtils.getWorkflowOrchestrationFields(nwCtx,
            tableName, workflowDefinitionName));
        return restrictedFields;
    }

    /**
     * Fetches the live version of the header row a detail record belongs to, using the detail's
     * nwHeaderId and the header schema from bdm. A missing detail record, header id, bdm or header
     * schema throws its own error before any query runs, and a missing header row throws
     * UTIL_NO_RECORD_NWID. Nate processing is skipped and the live nate id is filtered on
     * explicitly.
     */
    public static Document getLiveHeaderRecord(NwContext nwCtx, NwDbConnection connect,
                                               BdmProcessor bdm, Document detailRecord)
        throws NwException {

        if (detailRecord == null) {
            throw new WorkflowNwException(
                WorkflowNwException.ErrorCodeWorkflowNw.UTIL_NO_RECORD_MATCHING_NWID);
        }
        String headerId = detailRecord.getString("nwHeaderId");
        if (StringUtils.isEmpty(headerId)) {
            throw new WorkflowNwException(
                WorkflowNwException.ErrorCodeWorkflowNw.UTIL_NO_NW_HEADER_ID);
        }
        if (bdm == null) {
            throw new WorkflowNwException(
                WorkflowNwException.ErrorCodeWorkflowNw.UTIL_BDM_NULL_HEADER_RECORD);
        }
        if (StringUtils.isEmpty(bdm.getHeaderSchema())) {
            throw new WorkflowNwException(
                WorkflowNwException.ErrorCodeWorkflowNw.UTIL_INVALID_HEADER_TABLE);
        }
        Document filterCriteria = new Document()
            .append("nwNateId", NateRecordType.LIVE_NATE_ID)
            .append("nwId", headerId);
        try (NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx,
            bdm.getHeaderSchema())
            .setFilterCriteria(filterCriteria)
            .setStreamMode(true)
            .setSkipNateProcessing(true)
            .build()
            .execute(connect)) {
            if (resultSet.hasNext()) {
                return resultSet.next();
            }
            throw new WorkflowNwException(
                WorkflowNwException.ErrorCodeWorkflowNw.UTIL_NO_RECORD_NWID,
                bdm.getHeaderSchema(),
                headerId);
        }
    }

    /**
     * Removes in place every transition whose conditional logic block is not the given name, so
     * only transitions tied to that logic block remain. The list must support removal through its
     * iterator, and a null list or empty name throws. For logic blocks A, B and an empty one, with
     * name A, one transition remains.
     */
    public static void removeUnwantedConditionalLBWorkflowDefs(List<WorkflowTransition> workflowDefList,
                                                               String logicBlockName)
        throws NwException {
        if (workflowDefList == null || StringUtils.isEmpty(logicBlockName)) {
            throw new WorkflowNwException(
                WorkflowNwException.ErrorCodeWorkflowNw.UTIL_INVALID_INPUTS_REMOVE_LB);
        }
        Iterator<WorkflowTransition> iter = workflowDefList.iterator();
        while (iter.hasNext()) {
            WorkflowTransition workflowDef = iter.next();
            if (StringUtils.isEmpty(workflowDef.getConditionalLogicBlock())
                || !StringUtils.equals(workflowDef.getConditionalLogicBlock(), logicBlockName)) {
                iter.remove();
            }
        }
    }

    /**
     * Finds the REPORT transition from the instance's current state whose condition is
     * REPORT_SUCCESS or REPORT_ERROR, depending on success. The instance's own workflow type is
     * searched first and the null type only if that finds nothing. Within each pass, exact-state
     * transitions win over any-state ones; null means neither pass found one.
     */
    public static @Nullable WorkflowTransition getReportTransition(
            NwContext nwCtx,
            AbstractWorkflowInstance znwWorkflowInstance,
            boolean success)
            throws NwException {
        Map<String, Set<WorkflowTransition>> data = getWorkflowInformation(nwCtx,
                znwWorkflowInstance.getWorkflowTable(),
                znwWorkflowInstance.getWorkflowName());
        List<WorkflowTransition> typeTransitions
                = getCompleteWorkflowTransitionsForWorkflowTypeAndTriggerType(
                        data,
                        znwWorkflowInstance.getWorkflowType(),
                        znwWorkflowInstance.getCurrentState(),
                        znwWorkflowInstance.getCurrentStateType(),
                        WorkflowTriggerType.REPORT);
        WorkflowTransition result = getBestReportTransition(typeTransitions, success);
        if (result != null) {
            return result;
        }

        // A null-type instance already searched the null type in the first pass, so the fallback
        // runs only for a typed instance.
        if (znwWorkflowInstance.getWorkflowType() != null) {
            List<WorkflowTransition> nullTypeTransitions
                    = getCompleteWorkflowTransitionsForWorkflowTypeAndTriggerType(
                            data,
                            null,
                            znwWorkflowInstance.getCurrentState(),
                            znwWorkflowInstance.getCurrentStateType(),
                            WorkflowTriggerType.REPORT);
            result = getBestReportTransition(nullTypeTransitions, success);
        }
        return result;
    }

    /**
     * First transition whose condition equals the expected report condition, in list order.
     */
    private static @Nullable WorkflowTransition getBestReportTransition(
            List<WorkflowTransition> transitions,
            boolean reportSuccess) {
        WorkflowCondition EXPECTED_COND = reportSuccess
            ? WorkflowCondition.REPORT_SUCCESS
            : WorkflowCondition.REPORT_ERROR;
        for (WorkflowTransition transition : transitions) {
            if (StringUtils.equals(transition.getCondition(), EXPECTED_COND.toString())) {
                return transition;
            }
        }
        return null;
    }

    /**
     * Picks the transition to run for an instance and a non-report trigger type. Type-specific
     * candidates are tried before null-type ones. Within each set, getBestTransition prefers a
     * transition with no condition over one for logic block success or a decision. REPORT is
     * rejected with IllegalArgumentException, since getReportTransition matches report conditions
     * instead.
     */
    public static @Nullable WorkflowTransition getTransition(NwContext nwCtx,
                                                         AbstractWorkflowInstance workflowInstance,
                                                         WorkflowTriggerType triggerType)
            throws NwException {
        if (triggerType == WorkflowTriggerType.REPORT) {
            throw new IllegalArgumentException(
                "getTransition should never be used to find a report transition.");
        }
        Map<String, Set<WorkflowTransition>> data = getWorkflowInformation(nwCtx,
                workflowInstance.getWorkflowTable(),
                workflowInstance.getWorkflowName());
        List<WorkflowTransition> typeTransitions
                = getCompleteWorkflowTransitionsForWorkflowTypeAndTriggerType(
                        data,
                        workflowInstance.getWorkflowType(),
                        workflowInstance.getCurrentState(),
                        workflowInstance.getCurrentStateType(),
                        triggerType);
        WorkflowTransition result = getBestTransition(typeTransitions);
        if (result != null) {
            return result;
        }

        if (workflowInstance.getWorkflowType() != null) {
            List<WorkflowTransition> nullTypeTransitions
                    = getCompleteWorkflowTransitionsForWorkflowTypeAndTriggerType(
                            data,
                            null,
                            workflowInstance.getCurrentState(),
                            workflowInstance.getCurrentStateType(),
                            triggerType);
            result = getBestTransition(nullTypeTransitions);
        }
        return result;
    }

    /**
     * Returns the first transition with no condition, conditional logic block or workflow
     * decision; failing that, the first whose condition is LBSUCCESS or CHOSEN_BY_DECISION.
     * LBERROR and report conditions are never chosen here, and null means nothing qualifies.
     */
    public static @Nullable WorkflowTransition getBestTransition(List<WorkflowTransition> transitions) {
        WorkflowTransition transition = getNoConditionTransition(transitions);
        return transition != null
            ? transition
            : getConditionalTransition(transitions);
    }

    /**
     * Condition, conditional logic block and decision must all be empty for a transition to count
     * as unconditioned.
     */
    private static @Nullable WorkflowTransition
    getNoConditionTransition(List<WorkflowTransition> transitions) {
        for (WorkflowTransition transition : transitions) {
            if (StringUtils.isEmpty(transition.getCondition())
                && StringUtils.isEmpty(transition.getConditionalLogicBlock())
                && StringUtils.isEmpty(transition.getWorkflowDecision())) {
                return transition;
            }
        }
        return null;
    }

    /**
     * Both conditions rank equally, so the earlier one in list order wins.
     */
    private static @Nullable WorkflowTransition
    getConditionalTransition(Iterable<WorkflowTransition> transitions) {
        for (WorkflowTransition transition : transitions) {
            if (StringUtils.equalsAny(transition.getCondition(),
                WorkflowCondition.LBSUCCESS.toString(),
                WorkflowCondition.CHOSEN_BY_DECISION.toString())) {
                return transition;
            }
        }
        return null;
    }

    /**
     * Returns the first transition with the LBERROR condition, or null; these are the transitions
     * that getBestTransition and the manual listing leave out.
     */
    public static @Nullable WorkflowTransition
    getLbFailureTransition(Iterable<WorkflowTransition> transitions) {
        for (WorkflowTransition transition : transitions) {
            if (StringUtils.equals(transition.getCondition(),
                WorkflowCondition.LBERROR.toString())) {
                return transition;
            }
        }
        return null;
    }

    /**
     * First znwUsers row with this exact UserName from the auth store, or null.
     */
    public static Document fetchUserRecordByUsername(String username, NwContext nwCtx) throws NwException {
        try (NwDbConnection authConnect = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
             NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                 Map.entry("znwUsers", BdmType.CLOUDAUTH))
             .setFilterCriteria(new Document("UserName", username))
             .setFieldTypeMap(Map.of("UserName", NwDataFieldType.TEXT))
             .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
             .build().execute(authConnect)) {
            return resultSet.hasNext() ? resultSet.next() : null;
        }
    }

    /**
     * Turns an effective date into an ISO trigger time. A value containing T is read as a full
     * date-time with its own zone, and a date-only value becomes midnight of that day in the
     * tenant's time zone. An empty date gives null, and a null from toLocalDate throws
     * NullPointerException.
     */
    public static String generateEffectiveTriggerTime(NwContext nwCtx, String effectiveDate,
                                                      String effectiveDateOffset)
        throws NwException {
        if (StringUtils.isEmpty(effectiveDate)) {
            return null;
        }
        ZonedDateTime zonedDateTime;
        if (effectiveDate.contains("T")) {
            zonedDateTime = NwDateUtils.toZonedDateTime(effectiveDate);
        } else {
            ZoneId timeZone = CalendaringTimeUtilities.getTenantTimeZoneFromContext(nwCtx);
            LocalDate localDate = Objects.requireNonNull(NwDateUtils.toLocalDate(effectiveDate));
            zonedDateTime = ZonedDateTime.of(localDate, LocalTime.MIDNIGHT, timeZone);
        }
        // The NEXT_DAY offset adds one calendar day; any other offset, null included, leaves the
        // time unchanged.
        if (StringUtils.equals(effectiveDateOffset, EffectiveDateOffset.NEXT_DAY.toString())) {
            zonedDateTime = zonedDateTime.plusDays(1);
        }
        return NwDateUtils.toISODateTime(zonedDateTime);
    }

    /**
     * Trigger time for AUTODURATION: now plus the duration, or one minute in the past when the
     * duration is 0, so that time is already due. A 15-minute duration gives now plus 900000 ms.
     */
    private static String generateTriggerTime(WorkflowTransition transition) {
        long triggerTimeInMilliseconds;

        if (transition.getDurationMinutes() == 0) {
            triggerTimeInMilliseconds = System.currentTimeMillis() - MILLIS_IN_MINUTE;
        } else {
            triggerTimeInMilliseconds = System.currentTimeMillis()
                + (transition.getDurationMinutes() * MILLIS_IN_MINUTE);
        }

        return NwDateUtils.toISODateTime(triggerTimeInMilliseconds);
    }

    /**
     * Returns the first automatic transition from the instance's current state that has no
     * conditional logic block or runs on logic block success, or null. Candidates come from
     * getAllWorkflowTransitions on the given table, so the instance's own type and exact state
     * come first. A transition with a logic block and any condition other than LBSUCCESS is passed
     * over.
     */
    public static WorkflowTransition getAutoWorkflowTransitionIfExists(NwContext nwCtx,
                                                                       String table,
                                                                       AbstractWorkflowInstance workflowInstanceRecord)
        throws NwException {
        Map<String, Set<WorkflowTransition>> data = getWorkflowInformation(nwCtx, table,
            workflowInstanceRecord.getWorkflowName());

        if (data.isEmpty()) {
            return null;
        }

        List<WorkflowTransition> transitions = getAllWorkflowTransitions(data,
            workflowInstanceRecord.getWorkflowType(),
            workflowInstanceRecord.getCurrentState(),
            workflowInstanceRecord.getCurrentStateType());

        if (transitions.isEmpty()) {
            return null;
        }

        for (WorkflowTransition transition : transitions) {
            boolean isAutoTransition = WorkflowTriggerType.isAutoTrigger(transition.getTriggerType());
            boolean isLogicBlockSuccessTransition =
                StringUtils.isNotEmpty(transition.getConditionalLogicBlock())
                && StringUtils.equals(
                    transition.getCondition(),
                    WorkflowCondition.LBSUCCESS.toString());

            if (isAutoTransition
                && (isLogicBlockSuccessTransition
                    || StringUtils.isEmpty(transition.getConditionalLogicBlock()))) {
                return transition;
            }
        }

        return null;
    }

    /**
     * Writes a new znwWorkflowInstance onto the transaction record as a patch. When both fromState
     * and fromStateType are given, the stored current state and type must also match, so a record
     * already moved to another state is not overwritten. Exactly one updated row is required,
     * otherwise UTIL_TRANSACTION_NOT_UPDATED is thrown.
     */
    public static void updateTransactionRecordZnwWorkflowInstance(@NonNull NwContext nwCtx,
                                                                  @NonNull NwDbConnection conn,
                                                                  @NonNull String table,
                                                                  @NonNull String transactionNwId,
                                                                  @Nullable String fromState,
                                                                  @Nullable String fromStateType,
                                                                  @NonNull ZnwWorkflowInstance newZnwWorkflowInstance)
        throws NwException {

        // The last modified date is kept when the WorkflowAllowSkipLMDAudit property allows it
        // (default true), except when this context is the auto handler for this record, where it
        // is not kept.
        boolean allowPreserveLastModifiedDate = ConfigProperties.getProperty(
            Boolean.class, "WorkflowAllowSkipLMDAudit", true);
        boolean preserveLastModifiedDate = allowPreserveLastModifiedDate
            && !nwCtx.isWorkflowAutoHandlerForNwId(transactionNwId);

        Document filterCriteria = new Document("nwId", transactionNwId);

        // With either state value missing, the update matches on nwId alone.
        if (!StringUtils.isAnyEmpty(fromState, fromStateType)) {
            filterCriteria.append("$ex_znwWorkflowInstance:WorkflowCurrentState", fromState);
            filterCriteria.append("$ex_znwWorkflowInstance:WorkflowCurrentStateType", fromStateType);
        }

        Document updateDoc = new Document(
            "znwWorkflowInstance",
            NwDataUtils.objectToDocument(newZnwWorkflowInstance));
        NwDbUpdateResult updateResult
            = new NwDbUpdateStatementHighLevelBuilder(nwCtx, table, updateDoc)
            .setPatchMode(true)
            .setFilterCriteria(filterCriteria)
            .setPreserveLastModifiedDate(preserveLastModifiedDate)
            .build()
            .execute(conn);
        if (updateResult.getNumberOfRecordsUpdated() != 1) {
            throw new WorkflowNwException(
                WorkflowNwException.ErrorCodeWorkflowNw.UTIL_TRANSACTION_NOT_UPDATED);
        }
    }

    /**
     * Creates a shareable link row for a transaction record in the auth store and returns its
     * client URL. The form type is detail unless the Applications row for appName has the
     * Header/Detail application type. The insert runs on its own uncached connection and is
     * committed here, apart from any caller connection. Context, record id and app name are
     * required, and an insert that returns no id throws.
     */
    public static String createShareableLink(String appName, String appSetting, NwContext nwCtx,
                                             String transactionNwId, ApprovalDefinition approvalDef)
        throws NwException {
        if (nwCtx == null) {
            throw new WorkflowNwException(
                WorkflowNwException.ErrorCodeWorkflowNw.UTIL_NWCTX_NULL_CREATE_SHARE);
        }
        if (StringUtils.isEmpty(transactionNwId)) {
            throw new WorkflowNwException(
                WorkflowNwException.ErrorCodeWorkflowNw.UTIL_TRANS_ID_EMPTY_SHARE);
        }
        if (StringUtils.isEmpty(appName)) {
            throw new WorkflowNwException(
                WorkflowNwException.ErrorCodeWorkflowNw.UTIL_APP_NAME_EMPTY_CREATE_SHARE);
        }
        Document ShareableLinkObject = new Document();
        ShareableLinkObject.put("RecordNWID", transactionNwId);
        ShareableLinkObject.put("MenuTitle", appName);
        ShareableLinkObject.put("SettingName", appSetting);
        ShareableLinkObject.put("VersionNumber", "2");
        Document insertDoc = new Document()
            .append("ShareableLinkObject", ShareableLinkObject)
            .append("ShareableNWID", transactionNwId)
            .append("ShareableLinkFormType", "detail");
        try (MetadataQuery query = new MetadataQuery()) {
            query.loadSingleData(nwCtx,
                nwCtx.getLifecycle(),
                "Applications",
                "ApplicationName",
                appName,
                BdmType.TENANTCORE,
                FIELD_TYPE_MAP);
            if (query.hasNext()) {
                Document value = query.getNextDocument();
                if (StringUtils.equals(
                    value.getString("ApplicationType"),
                    "Header/Detail")) {
                    insertDoc.put("ShareableLinkFormType", "headerdetail");
                }
            }
        }
        // The top-level MenuTitle comes from the approval definition's displayed title and is null
        // without one, while the link object's MenuTitle holds the app name.
        insertDoc.put("MenuTitle",
            approvalDef == null ? null : approvalDef.getDisplayedTitle());
        insertDoc.put("ShareableLinkApplicationName", appName);
        insertDoc.put("Lifecycle", nwCtx.getLifecycle());
        insertDoc.put("Zone", nwCtx.getZone());
        try (NwDbConnection connect = NwDbConnection.getUncachedConnection(nwCtx, BdmType.CLOUDAUTH)) {
            final String SHAREABLE_LINK_TABLE = "ShareableLinksTable";
            NwDbInsertResult insertResult
                = new NwDbInsertStatementHighLevelBuilder(nwCtx, SHAREABLE_LINK_TABLE, insertDoc)
                .build()
                .execute(connect);
            String linkId = insertResult.getNwId();
            if (StringUtils.isEmpty(linkId)) {
                throw new WorkflowNwException(
                    WorkflowNwException.ErrorCodeWorkflowNw.UTIL_ERROR_INSERTING_TO_SHAREABLE);
            }
            connect.commit();
            // The result is the zone's client URL with the new link id appended after the link
            // path.
            return String.format("%s/#link/%s", nwCtx.getZoneData().getClientURL(), linkId);
        }
    }

    /**
     * Reads the live WorkflowDetail rows of a workflow header through the Nate fetch service and
     * returns each row's data document.
     */
    public static List<Document> fetchWorkflowDetails(NwContext nwCtx, String headerId)
        throws NwException {
        List<Document> details = new ArrayList<>();
        Document filterCriteria
            = new Document().append("nwHeaderId", headerId)
            .append("nwNateId", NateRecordType.LIVE_NATE_ID);
        FetchSpecification fetchSpec = new FetchSpecification.Builder()
            .setTable("WorkflowDetail")
            .setFilterCriteria(filterCriteria)
            .build();
        NateService nateService = NateService.getService();
        FetchOperation fetch = nateService.createFetchOperation(nwCtx, fetchSpec);
        try (ResultSet resultSet = fetch.execute()) {
            while (resultSet.hasNext()) {
                Document doc = resultSet.next().getDataDocument();
                details.add(doc);
            }
        }
        return details;
    }

    /**
     * Reads all WorkflowDetail rows of a header through a detail-query NwFetch in direct stream
     * mode, collecting each row document.
     */
    public static List<Document> fetchDetailsIncludingNate(NwContext nwCtx, String headerId) throws NwException {
        List<Document> details = new ArrayList<>();
        try (NwFetch nwFetch = new NwFetch(nwCtx, "WorkflowDetail")) {
            nwFetch.setDetailQuery(headerId);
            nwFetch.setIsDirectStream(true);
            nwFetch.fetch();
            while (nwFetch.getNextRow()) {
                details.add(nwFetch.getDocumentRowData());
            }
        }
        return details;
    }

    /**
     * Inserts a WorkflowInstance row when the record's current state has an automatic transition,
     * and returns the new nwId; otherwise it returns empty without inserting. The record is first
     * filled with the transaction id, local run id and any performance tracking session, so it is
     * changed even when nothing is inserted. Next come the trigger type and, for AUTODURATION or
     * EFFECTIVE, the trigger time, and then the required-field check. A zero-minute AUTODURATION
     * transition is also submitted as an asynchronous task.
     */
    public static Optional<String> insertInstanceRecordIfNeeded(
            NwContext nwCtx,
            NwDbConnection connect,
            NwTableType tableType,
            WorkflowInstanceRecord workflowInstanceRecord,
            Document currentTransactionRecord) throws NwException {

        String transactionNwId = currentTransactionRecord.getString("nwId");
        if (StringUtils.isEmpty(transactionNwId)) {
            throw new WorkflowRuntimeException(
                WorkflowRuntimeException.ErrorCodeRuntime
                    .MISSING_INFO_WHILE_INSERTING_INSTANCE_RECORD);
        }
        workflowInstanceRecord.setWorkflowTransactionId(transactionNwId);
        workflowInstanceRecord.setLocalRunId(ConfigProperties.getLocalRunId());
        Optional<TelemetryContextInfo> contextInfo = Optional.ofNullable(
            nwCtx.getProperty(TelemetryContextInfo.class,
                "NwPerformanceTrackingSessionId"));
        contextInfo.ifPresent(info ->
            workflowInstanceRecord.setPerformanceTrackingSessionId(info.getSessionId()));

        WorkflowTransition autoTransition = getAutoWorkflowTransitionIfExists(
            nwCtx,
            workflowInstanceRecord.getWorkflowTable(),
            workflowInstanceRecord);

        if (autoTransition == null) {
            return Optional.empty();
        }

        WorkflowTriggerType triggerType = autoTransition.getTriggerType();
        if (!WorkflowTriggerType.isAutoTrigger(triggerType)) {
            return Optional.empty();
        }
        workflowInstanceRecord.setWorkflowTriggerType(triggerType);

        // EFFECTIVE reads its date from the transaction field the transition names, so an empty
        // field gives a null trigger time.
        if (triggerType == WorkflowTriggerType.AUTODURATION) {
            workflowInstanceRecord.setWorkflowTriggerTime(generateTriggerTime(autoTransition));
        } else if (triggerType == WorkflowTriggerType.EFFECTIVE) {
            String effectiveDateDataItem = autoTransition.getEffectiveDateDataItem();
            String effectiveDateOffset = autoTransition.getEffectiveDateOffset();
            workflowInstanceRecord.setWorkflowTriggerTime(
                generateEffectiveTriggerTime(nwCtx,
                    currentTransactionRecord.getString(effectiveDateDataItem),
                    effectiveDateOffset));
            workflowInstanceRecord.setEffectiveDateDataItem(effectiveDateDataItem);
            workflowInstanceRecord.setEffectiveDateOffset(effectiveDateOffset);
        }

        // Runs after the trigger type is set, because the check requires it to be automatic.
        if (missingInformationForInstanceTable(workflowInstanceRecord)) {
            throw new WorkflowRuntimeException(
                WorkflowRuntimeException.ErrorCodeRuntime
                    .MISSING_INFO_WHILE_INSERTING_INSTANCE_RECORD);
        }

        if (nwCtx.isForceLoglevel()) {
            workflowInstanceRecord.setForceLogLevel(true);
        }

        Document insertDoc = NwDataUtils.objectToDocument(workflowInstanceRecord);
        String insertedNwId;
        try {
            NwDbInsertResult insertResult
                    = new NwDbInsertStatementHighLevelBuilder(
                            nwCtx,
                            "WorkflowInstance",
                            insertDoc)
                    .build()
                    .execute(connect);
            if (insertResult.getNumberOfRecordsInserted() != 1) {
                throw new WorkflowRuntimeException(
                    WorkflowRuntimeException.ErrorCodeRuntime
                        .ERROR_INSERTING_WF_INSTANCE_RECORD);
            }
            insertedNwId = insertResult.getNwId();
        } catch (NwException ex) {
            throw new WorkflowRuntimeException(ex,
                WorkflowRuntimeException.ErrorCodeRuntime.ERROR_INSERTING_WF_INSTANCE_RECORD);
        }
        // The task receives the new instance id and the zone; for a detail record it also gets the
        // record's nwHeaderId.
        if (triggerType == WorkflowTriggerType.AUTODURATION
                && autoTransition.getDurationMinutes() == 0) {
            if (tableType != NwTableType.Detail) {
                AsyncTaskService.getSubmissionInstance().submit(nwCtx,
                    new InstantAutoTransition(insertedNwId, nwCtx.getZone()), false);
            } else {
                AsyncTaskService.getSubmissionInstance().submit(nwCtx,
                    new InstantAutoTransition(insertedNwId,
                        nwCtx.getZone(),
                        currentTransactionRecord.getString("nwHeaderId")), false);
            }
        }
        return Optional.of(insertedNwId);
    }

    /**
     * True when any field the instance table needs is empty or the trigger type is not automatic;
     * a null record also counts as missing.
     */
    private static boolean missingInformationForInstanceTable(
            WorkflowInstanceRecord workflowInstanceRecord) {
        return workflowInstanceRecord == null
            || StringUtils.isEmpty(workflowInstanceRecord.getCurrentState())
            || StringUtils.isEmpty(workflowInstanceRecord.getCurrentStateType())
            || StringUtils.isEmpty(workflowInstanceRecord.getWorkflowTransactionId())
            || StringUtils.isEmpty(workflowInstanceRecord.getWorkflowName())
            || StringUtils.isEmpty(workflowInstanceRecord.getWorkflowStateLookup())
            || StringUtils.isEmpty(workflowInstanceRecord.getWorkflowTable())
            || !WorkflowTriggerType.isAutoTrigger(
            workflowInstanceRecord.getWorkflowTriggerType());
    }

    /**
     * Runs the workflow validation logic block on a definition document; its output is discarded,
     * so only an exception from execute reaches the caller.
     */
    public static void validateWorkflowDef(NwContext nwCtx,
                                           Document workflowDefinition)
        throws NwException {
        LogicBlockInput lbInput = new LogicBlockInputDefault.Builder()
            .setInputRecordData(workflowDefinition)
            .build();
        new LogicBlockBase.LogicBlockBuilder(WorkflowValidationHandThrown.class)
            .setNwContext(nwCtx).build().execute(lbInput);
    }

    /**
     * Runs any logic block class with the document as its input record and returns the output.
     */
    public static @NonNull LogicBlockOutput executeHandThrownLB(
            NwContext nwCtx,
            Document input,
            @NonNull Class clazz)
            throws NwException {
        LogicBlockInput lbInput = new LogicBlockInputDefault.Builder()
            .setInputRecordData(input)
            .build();
        return new LogicBlockBase.LogicBlockBuilder(clazz).setNwContext(nwCtx).build().execute(lbInput);
    }

    /**
     * First UserOutOfOfficeState row for the username with tenancy applied, converted to an
     * object, or null.
     */
    public static UserOutOfOfficeState fetchUserOutOfOfficeStateByUsername(NwContext nwCtx, String username)
        throws NwException {
        try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
             NwDbQueryResultSet workflowDefQuery
                 = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                 Map.entry("UserOutOfOfficeState", BdmType.TENANTCORE))
                 .setFilterCriteria(new Document("WorkflowUser", username))
                 .setFieldTypeMap(WORKFLOW_SETTINGS_FIELD_MAP)
                 .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                 .setSkipTenancy(false)
                 .build()
                 .execute(nwDbConn)) {
            return workflowDefQuery.hasNext()
                ? NwDataUtils.documentToObject(UserOutOfOfficeState.class,
                workflowDefQuery.next())
                : null;
        }
    }

    /**
     * Patches a WorkflowInstance row by id on a fresh tenant connection. A count other than one is
     * only traced, so a row that was deleted in the meantime does not raise an error.
     */
    public static void updateWorkflowInstanceRecord(NwContext nwCtx, Document workflowInstance,
                                                    @NonNull String workflowInstanceId)
        throws NwException {
        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx,
            BdmType.TENANT)) {
            NwDbUpdateResult updateResult
                = new NwDbUpdateStatementHighLevelBuilder(nwCtx, "WorkflowInstance",
                workflowInstance)
                .setPatchMode(true)
                .setFilterCriteria(new Document("nwId", workflowInstanceId))
                .build()
                .execute(connection);
            if (updateResult.getNumberOfRecordsUpdated() != 1) {
                NwServerLogger.trace(() -> "The transaction record was not updated because it no longer exists.");
            }
        }
    }
}
