/*
 * Finds and caches the orchestration settings attached to workflow transitions, and picks the
 * transitions an orchestration run can fire. Configs naming an orchestrating table are read from
 * metadata, and their target tables are mapped to workflow names through WorkflowHeader rows. A
 * target table is replaced by its header-detail table when workflow runs there. The AUTOORCH
 * transitions of those workflows are kept when their config points back at that orchestrating
 * table. Results go into two eternal caches, one keyed by tenant, core cache key and table with a
 * list per lifecycle inside each entry, the other holding data-item names per table and workflow;
 * entries leave only through the clear methods or capacity eviction.
 */
package net.sysaza.dataaccess.workflow.orchestration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.workflow.WorkflowNwException;
import net.sysaza.dataaccess.workflow.WorkflowTriggerType;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.dataaccess.workflow.conditions.WorkflowCondition;
import net.sysaza.dataaccess.workflow.models.AbstractWorkflowInstance;
import net.sysaza.dataaccess.workflow.models.WorkflowTransition;
import net.sysaza.metadata.framework.MetadataFetchSpecification;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class WorkflowOrchestrationUtils {
  /**
   * Field types for the WorkflowHeader query in buildOrchestratingConfigsListForSingleLifecycle;
   * every filter field there is treated as text.
   */
  private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = Map.of("WorkflowOrchestrationTable",
      NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT, "TableSchema",
      NwDataFieldType.TEXT, "WorkflowOrchestrationConfigProfile", NwDataFieldType.TEXT);

  /**
   * Throws even when reached by reflection, so the class can never be instantiated.
   */
  private WorkflowOrchestrationUtils() throws NwException {
    throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.CANNOT_CREATE_UTIL_CLASS);
  }

  /**
   * Key is tenant, core schema cache key and orchestrating table; value maps lifecycle to the
   * ordered config list. The empty braces create an anonymous subclass so the builder can read the
   * generic types. Entries are stored by reference, so the map read back is the same object later
   * filled in by getWorkflowOrchestrationConfigsFromOrchestratingCache. Null values are refused,
   * and capacity comes from the WorkflowOrchConfigCache property with a default of 1000.
   */
  private static final Cache<WorkflowOrchestratingConfigsCacheKey, Map<String, List<WorkflowTransitionOrchestrationConfig>>> workflowOrchestratingConfigsCache = new Cache2kBuilder<WorkflowOrchestratingConfigsCacheKey, Map<String, List<WorkflowTransitionOrchestrationConfig>>>() {
  }.name("WorkflowOrchConfigCache")
      .entryCapacity(
          ConfigProperties.getProperty(Integer.class, "WorkflowOrchConfigCache", 1000))
      .eternal(true).storeByReference(true).permitNullValues(false).build();

  /**
   * Unlike the configs cache, this key also carries lifecycle and workflow name, so each lifecycle
   * gets its own entry. Callers receive copies of the stored set.
   */
  private static final Cache<WorkflowOrchestrationFieldsCacheKey, Set<String>> workflowOrchestrationFieldsCache = new Cache2kBuilder<WorkflowOrchestrationFieldsCacheKey, Set<String>>() {
  }.name("WorkflowOrchCache")
      .entryCapacity(
          ConfigProperties.getProperty(Integer.class, "WorkflowOrchCache", 1000))
      .eternal(true).storeByReference(true).permitNullValues(false).build();

  /**
   * Empties both caches, while clearWorkflowOrchestrationConfigsCache leaves the fields cache
   * intact.
   */
  public static void clearCaches() {
    workflowOrchestratingConfigsCache.clear();
    workflowOrchestrationFieldsCache.clear();
  }

  /**
   * Lifecycle is not part of the key, so this drops the config lists of every lifecycle for that
   * tenant, schema and table at once. Empty arguments are rejected before the key is built.
   */
  public static void clearWorkflowOrchestrationConfigsCacheEntry(@NonNull String tenant,
      @NonNull String coreSchemaCacheKey, @NonNull String orchestratingTable) {
    NwDebugUtils.requireNonEmpty(tenant, "A Tenant must be provided for the entry's key.");
    NwDebugUtils.requireNonEmpty(coreSchemaCacheKey, "A core schema cache key must be provided for the entry's key.");
    NwDebugUtils.requireNonEmpty(orchestratingTable, "A Table name must be provided for the entry's key.");
    WorkflowOrchestratingConfigsCacheKey key = new WorkflowOrchestratingConfigsCacheKey(tenant, coreSchemaCacheKey,
        orchestratingTable);

    workflowOrchestratingConfigsCache.remove(key);
  }

  /**
   * Builds the priority-ordered list of orchestration configs whose orchestrating table is the
   * given one, for the context's current lifecycle. It walks from metadata configs, to
   * orchestrated tables, to workflows, to their AUTOORCH transitions.
   */
  private static @NonNull List<WorkflowTransitionOrchestrationConfig> buildOrchestratingConfigsListForSingleLifecycle(
      @NonNull NwContext nwCtx, @NonNull String orchestratingTable) throws NwException {
    Document filterCriteria = new Document("WorkflowOrchestrationTable", orchestratingTable);
    MetadataFetchSpecification fetchSpecification = new MetadataFetchSpecification.Builder()
        .setFilterCriteria(filterCriteria).build();
    // A set, so several configs aimed at the same table cause only one WorkflowHeader lookup.
    Set<String> orchestratedTables = new HashSet<>();
    MetadataService.getFetchingService()
        .findObjectsByFetchCriteria(nwCtx, WorkflowOrchestrationConfig.class, fetchSpecification)
        .forEachRemaining(config -> {
          try {
            String configTargetTable = config.getTargetTable();
            BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, configTargetTable);
            // When workflow runs on the associated header-detail table, its workflows are
            // registered there, so that table is the one searched.
            if (bdm.isWorkflowEnabledOnAssociatedHeaderDetailTable(nwCtx)) {
              orchestratedTables.add(bdm.getHeaderDetailTable());
            } else {
              orchestratedTables.add(configTargetTable);
            }
          } catch (NwException ex) {
            NwServerLogger.warning(() -> "Error in workflow orchestrating configs cache creation.", ex);
          }
        });

    // Deduplicates table and workflow pairs so each workflow's transitions are read once.
    Set<Pair<String, String>> workflowTableWorkflowNamePairs = new HashSet<>();
    for (String orchestratedTable : orchestratedTables) {
      // Each table gets its own connection, closed together with the query by try-with-resources.
      try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE, nwCtx.getZoneData());
          MetadataQuery wfHeaderQuery = new MetadataQuery()) {
        wfHeaderQuery.setConnection(connection);
        // Reads the WorkflowHeader rows whose TableSchema is this table, in the current lifecycle.
        wfHeaderQuery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "WorkflowHeader", new Document(
            "TableSchema", orchestratedTable), null, BdmType.TENANTCORE, nwCtx.getZoneData(), FIELD_TYPE_MAP);

        while (wfHeaderQuery.hasNext()) {
          String workflowName = wfHeaderQuery.getNextDocument().getString("WorkflowName");
          workflowTableWorkflowNamePairs.add(Pair.of(orchestratedTable, workflowName));
        }
      }
    }
    List<WorkflowTransitionOrchestrationConfig> configList = new ArrayList<>();

    // Example of the resulting order: untyped C, then typed A, then typed B give [C], then [A, C],
    // then [B, A, C]. Typed configs end up in reverse encounter order ahead of every untyped one,
    // and encounter order follows HashSet iteration.
    for (Pair<String, String> workflowTableWorkflowNamePair : workflowTableWorkflowNamePairs) {
      WorkflowUtilities
          .getWorkflowInformation(nwCtx, workflowTableWorkflowNamePair.getLeft(),
              workflowTableWorkflowNamePair.getRight())
          .values()
          .forEach(workflowTransitions -> workflowTransitions.stream()
              .filter(
                  transition -> transition.getTriggerType() == WorkflowTriggerType.AUTOORCH
                      && transition.getOrchestrationConfig() != null
                      && StringUtils.equals(transition.getOrchestrationConfig().getOrchestratingTable(),
                          orchestratingTable))
              .forEach(transition -> {
                WorkflowTransitionOrchestrationConfig config = transition.getOrchestrationConfig();
                // null workflow type config = lower priority than specific workflow orchestration
                // configs
                if (config.getWorkflowType() == null) {
                  configList.add(config);
                } else {
                  // add at beginning
                  configList.add(0, config);
                }
              }));
    }
    // May be empty when no transition qualifies; the caller caches that empty list as well.
    return configList;
  }

  /**
   * Returns the cached config list for the table and current lifecycle, building and storing it on
   * first use.
   */
  static @NonNull List<WorkflowTransitionOrchestrationConfig> getWorkflowOrchestrationConfigsFromOrchestratingCache(
      @NonNull NwContext nwCtx, @NonNull String orchestratingTable) throws NwException {
    // The key leaves out lifecycle, which is the key of the inner map.
    WorkflowOrchestratingConfigsCacheKey cacheKey = new WorkflowOrchestratingConfigsCacheKey(
        Objects.requireNonNull(nwCtx.getTenant(), "Tenant should not be null"),
        nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(), orchestratingTable);
    Map<String, List<WorkflowTransitionOrchestrationConfig>> existingCacheEntry = workflowOrchestratingConfigsCache
        .get(cacheKey);
    List<WorkflowTransitionOrchestrationConfig> configList;
    String lifecycle = nwCtx.getLifecycle();
    // A rebuild happens when either the whole entry or just this lifecycle is missing. An empty
    // list is a non-null value, so a table with no configs is not rebuilt on later calls.
    if (existingCacheEntry == null || existingCacheEntry.get(lifecycle) == null) {
      configList = buildOrchestratingConfigsListForSingleLifecycle(nwCtx, orchestratingTable);
      if (existingCacheEntry != null) {
        // This mutates the stored map in place, which works because entries are stored by
        // reference. The map is a synchronized HashMap, so concurrent puts are safe.
        existingCacheEntry.put(lifecycle, configList);
      } else {
        // New entries get a synchronized map because later lifecycles are added to it in place.
        Map<String, List<WorkflowTransitionOrchestrationConfig>> newCacheEntry = Collections
            .synchronizedMap(new HashMap<>());
        newCacheEntry.put(lifecycle, configList);
        workflowOrchestratingConfigsCache.put(cacheKey, newCacheEntry);
      }
    } else {
      // If the config is already in the cache, skip the single config building above and
      // reuse the config list.
      configList = existingCacheEntry.get(lifecycle);
    }
    // An empty result becomes the shared immutable empty list, while a non-empty one is the list
    // stored in the cache itself.
    return configList.isEmpty() ? Collections.emptyList() : configList;
  }

  /**
   * Finds the AUTOORCH transition from the config's from-state whose profile matches the config.
   * Transitions for the config's workflow type are tried first. If none fits and the config has a
   * type, untyped transitions are tried. Returns null when neither yields a match.
   */
  static @Nullable WorkflowTransition getOrchestrationTransition(@NonNull NwContext nwCtx,
      @NonNull WorkflowTransitionOrchestrationConfig config) throws NwException {
    Map<String, Set<WorkflowTransition>> data = WorkflowUtilities.getWorkflowInformation(nwCtx,
        config.getOrchestratedTable(), config.getWorkflowName());

    List<WorkflowTransition> workflowTypeTransitions = WorkflowUtilities
        .getCompleteWorkflowTransitionsForWorkflowTypeAndTriggerType(data, config.getWorkflowType(),
            config.getFromState(), config.getFromStateType(), WorkflowTriggerType.AUTOORCH);

    WorkflowTransition orchestrationTransition = getBestOrchestrationTransition(workflowTypeTransitions,
        config.getProfileName());

    if (orchestrationTransition == null && config.getWorkflowType() != null) {
      List<WorkflowTransition> nullTypeTransitions = WorkflowUtilities
          .getCompleteWorkflowTransitionsForWorkflowTypeAndTriggerType(data, null, config.getFromState(),
              config.getFromStateType(), WorkflowTriggerType.AUTOORCH);
      orchestrationTransition = getBestOrchestrationTransition(nullTypeTransitions, config.getProfileName());
    }
    return orchestrationTransition;
  }

  /**
   * Removes, in place from the given list, transitions with no orchestration config or a different
   * profile name, then lets WorkflowUtilities.getBestTransition choose among the rest.
   */
  private static @Nullable WorkflowTransition getBestOrchestrationTransition(
      @NonNull List<WorkflowTransition> transitions, @NonNull String configName) {
    transitions.removeIf(
        transition -> transition.getOrchestrationConfig() == null || !StringUtils
            .equals(transition.getOrchestrationConfig().getProfileName(), configName));
    return WorkflowUtilities.getBestTransition(transitions);
  }

  /**
   * Clears only the configs cache; the fields cache keeps its entries.
   */
  public static void clearWorkflowOrchestrationConfigsCache() {
    workflowOrchestratingConfigsCache.clear();
  }

  /**
   * Returns the data-item names that orchestration touches on the table, read from every config
   * where the table is on either side. The result is cached per tenant, schema, lifecycle, table
   * and workflow name.
   */
  public static Set<String> getWorkflowOrchestrationFields(NwContext nwCtx, String table, String workflowName) {
    WorkflowOrchestrationFieldsCacheKey cacheKey = new WorkflowOrchestrationFieldsCacheKey(
        Objects.requireNonNull(nwCtx.getTenant(), "Tenant should not be null"),
        nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(), nwCtx.getLifecycle(), table, workflowName);

    Set<String> fieldsFromCache = workflowOrchestrationFieldsCache.get(cacheKey);

    // Hands out a copy so callers cannot change the cached set.
    if (fieldsFromCache != null) {
      return new HashSet<>(fieldsFromCache);
    }

    Set<String> fieldsToAdd = new HashSet<>();
    // Matches configs where the table is the orchestrating side or the target side; workflowName
    // only separates cache entries and is not part of the filter.
    Document filterCriteria = new Document("$or",
        Arrays.asList(new Document("WorkflowOrchestrationTable", table), new Document("WorkflowTargetTable", table)));

    MetadataFetchSpecification fetchSpecification = new MetadataFetchSpecification.Builder()
        .setFilterCriteria(filterCriteria).build();
    MetadataService.getFetchingService()
        .findObjectsByFetchCriteria(nwCtx, WorkflowOrchestrationConfig.class, fetchSpecification)
        .forEachRemaining(config -> {
          // Example: for a config orchestrating Orders into Lines, a call for Orders adds the
          // orchestrating data item and a call for Lines adds the target data item.
          if (StringUtils.equals(table, config.getOrchestratingTable())) {
            fieldsToAdd.add(config.getOrchestratingDataItem());
          } else {
            fieldsToAdd.add(config.getTargetDataItem());
          }
        });

    // Empty sets are cached too, so tables without configs are not queried again.
    workflowOrchestrationFieldsCache.put(cacheKey, fieldsToAdd);

    return new HashSet<>(fieldsToAdd);
  }

  /**
   * Combines a named config profile with the transition's workflow and from-state. Returns null,
   * logging at info level, when a required argument is empty or no config has that name;
   * workflowType may be empty.
   */
  public static @Nullable WorkflowTransitionOrchestrationConfig createWorkflowOrchestrationConfig(NwContext nwCtx,
      String workflowName, String workflowType, String fromState, String fromStateType,
      String workflowOrchestrationConfigName) {
    if (StringUtils.isAnyEmpty(workflowName, fromState, fromStateType, workflowOrchestrationConfigName)) {
      NwServerLogger.info(() -> "Invalid parameters in createWorkflowOrchestrationConfig(): " + workflowName + " : "
          + workflowType + " : " + fromState + " : " + fromStateType + " : " + workflowOrchestrationConfigName);
      return null;
    }

    Optional<WorkflowOrchestrationConfig> optionalConfig = MetadataService.getFetchingService()
        .findObjectByNameOptional(nwCtx, WorkflowOrchestrationConfig.class, workflowOrchestrationConfigName);

    if (optionalConfig.isPresent()) {
      return new WorkflowTransitionOrchestrationConfig(optionalConfig.get(), workflowType, fromState, fromStateType,
          workflowName);
    }

    NwServerLogger.info(() -> "Error workflow orchestration config does not exist: " + workflowOrchestrationConfigName);
    return null;
  }

  /**
   * Tells whether any status row accepts the state and state type. An empty row field acts as a
   * wildcard, so a row with empty state and type Active matches any state of type Active. Empty
   * inputs or an empty or null list give false.
   */
  public static boolean workflowStatusSubTableContainsStateAndStateType(
      List<WorkflowOrchestrationConfigStatusSubtableRecord> workflowStatusSubTable, String state, String stateType) {
    if (StringUtils.isAnyEmpty(state, stateType)) {
      return false;
    }
    if (workflowStatusSubTable == null || workflowStatusSubTable.isEmpty()) {
      return false;
    }
    for (WorkflowOrchestrationConfigStatusSubtableRecord row : workflowStatusSubTable) {
      if ((StringUtils.isEmpty(row.getOrchestratingState()) || state.equals(row.getOrchestratingState()))
          && (StringUtils.isEmpty(row.getOrchestratingStateType())
              || stateType.equals(row.getOrchestratingStateType()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lists every AUTOORCH transition leaving the instance's current state, with transitions for the
   * instance's own type ahead of untyped ones. LBERROR-condition transitions are dropped from the
   * result.
   */
  public static List<WorkflowTransition> getAllOrchTransitions(NwContext nwCtx,
      AbstractWorkflowInstance znwWorkflowInstance)
      throws NwException {
    Map<String, Set<WorkflowTransition>> data = WorkflowUtilities.getWorkflowInformation(nwCtx,
        znwWorkflowInstance.getWorkflowTable(), znwWorkflowInstance.getWorkflowName());

    List<WorkflowTransition> workflowTypeTransitions = WorkflowUtilities
        .getCompleteWorkflowTransitionsForWorkflowTypeAndTriggerType(data, znwWorkflowInstance.getWorkflowType(),
            znwWorkflowInstance.getCurrentState(), znwWorkflowInstance.getCurrentStateType(),
            WorkflowTriggerType.AUTOORCH);

    List<WorkflowTransition> nullWorkflowTypeTransitions = new ArrayList<>();

    // The untyped lookup runs only when the instance has a type; otherwise the second list stays
    // empty.
    if (StringUtils.isNotEmpty(znwWorkflowInstance.getWorkflowType())) {
      nullWorkflowTypeTransitions = WorkflowUtilities
          .getCompleteWorkflowTransitionsForWorkflowTypeAndTriggerType(
              data, null, znwWorkflowInstance.getCurrentState(),
              znwWorkflowInstance.getCurrentStateType(), WorkflowTriggerType.AUTOORCH);
    }

    // Sorting each list separately before joining keeps all typed transitions ahead of all untyped
    // ones, whatever their natural order.
    Collections.sort(workflowTypeTransitions);
    Collections.sort(nullWorkflowTypeTransitions);

    workflowTypeTransitions.addAll(nullWorkflowTypeTransitions);

    // remove all LBERROR transitions
    workflowTypeTransitions
        .removeIf(workflowDef -> StringUtils.equals(workflowDef.getCondition(), WorkflowCondition.LBERROR.toString()));

    return workflowTypeTransitions;
  }
}
