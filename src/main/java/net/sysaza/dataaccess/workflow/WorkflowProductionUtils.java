package net.sysaza.dataaccess.workflow;

import java.util.Arrays;
import java.util.Objects;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class WorkflowProductionUtils {
  
  private WorkflowProductionUtils() {
  };
  
  /**
   * Entries never expire, so a changed production workflow is seen only after clearCache is called
   * or the entry is evicted by the capacity limit (default 1000, overridable by config).
   */
  private static final Cache<WorkflowProductionCacheKey, String> workflowProductionCache =
      new Cache2kBuilder<WorkflowProductionCacheKey, String>() {}.name("WorkflowProductionCache")
        .entryCapacity(ConfigProperties.getProperty(Integer.class, "WorkflowProductionCache", 1000))
        .eternal(true)
        .storeByReference(true)
        .permitNullValues(false).build();
  
  public static void clearCache() {
    workflowProductionCache.clear();
  }
  
  /**
   * Check the Workflow Production cache first for a matching tenant, current coreDatabase, table, lifecycle
   * If not in the cache, try to load the record and retrieve if from there
   * @param nwCtx NwContext containing information about the operation and connection
   * @param table table name to find
   * @return Null, if we cannot load the table for some reason
   * Empty string, if the table exist, but it does not have a WorkflowProduction record
   * Actual workflow name, otherwise
   * @throws NwException When unexpected problem with query or insufficient access occur
   */
  public static @Nullable String getProductionWorkflowNameFromCache(@NonNull NwContext nwCtx, @NonNull String table) throws NwException {
    
    BdmProcessor bdm;
    try {
      //check for table existence
      bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
    } catch (NwException ex) {
      String logTableName = table;
      NwServerLogger.trace(() -> "Table: " + logTableName + " not found when processing Workflow.", ex);
      return null;
    }
    
    //header and detail tables with workflow on the associated table use the header detail table
    if((bdm.getTableType() == NwTableType.Header || bdm.getTableType() == NwTableType.Detail) && 
      bdm.isWorkflowEnabledOnAssociatedHeaderDetailTable(nwCtx)) {
      // Such a table must name its header-detail table; otherwise the lookup cannot be redirected.
      if (StringUtils.isEmpty(bdm.getHeaderDetailTable())) {
        throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.UTIL_HD_NO_HD);
      }
      table = bdm.getHeaderDetailTable();
    }
    
    //create key object
    WorkflowProductionCacheKey workflowProductionCacheKey = new WorkflowProductionCacheKey(Objects.requireNonNull(nwCtx.getTenant(), "Tenant should not be null"),
        nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(), nwCtx.getLifecycle(), table);
    
    String productionWorkflowName = workflowProductionCache.get(workflowProductionCacheKey);
    //if name is not present in cache try to get it from database
    if (productionWorkflowName == null) {
      productionWorkflowName = getProductionWorkflowName(nwCtx, table);
    }     
    
    return productionWorkflowName;
  }
  
  /**
   * Get the Workflow Production record from database, populate the resulting name to cache even if its empty
   * @param nwCtx NwContext containing information about the operation and connection
   * @param table table name to find
   * @return non-Null workflow name string, if empty, no WorkflowProduction record exists for the table name
   * @throws NwException When unexpected problem with query or insufficient access occur
   */
  private static @NonNull String getProductionWorkflowName(@NonNull NwContext nwCtx, @NonNull String table) throws NwException {
    // Stays empty when no matching header is found, meaning the table has no production workflow.
    String result = "";
    
    Document filterCriteria = new Document()
        .append("TableSchema", table)
        .append("WorkflowProduction", true)
        .append("Lifecycle", new Document("$in", Arrays.asList((nwCtx.getZoneData().getBaseLife()), nwCtx.getLifecycle())));
    
    try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN, nwCtx.getZoneData());
        NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, "WorkflowHeader")
          .setFilterCriteria(filterCriteria)
          .setStreamMode(true)
          .build().execute(connection)) {
      
      if(resultSet.hasNext()) {
        Document doc = resultSet.next();
        result = doc.getString("WorkflowName");
        if (StringUtils.isEmpty(result)) {
          // A production header without a name is an error rather than being cached as "no
          // workflow".
          throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.UTIL_MISSING_WF_NAME ,table);
        }
      }
    }
    
    // Built from the possibly redirected table name, so it matches the key used for the lookup by
    // the caller.
    WorkflowProductionCacheKey workflowProductionCacheKey = new WorkflowProductionCacheKey(Objects.requireNonNull(nwCtx.getTenant(), "Tenant should not be null"),
        nwCtx.getZoneData().getDbDetlsCore().getCoreCacheKey(), nwCtx.getLifecycle(), table);
    
    //put result to cache even when its empty WF name (so we know, we don't need to try to load it everytime we check it)
    workflowProductionCache.put(workflowProductionCacheKey, result);
    
    return result;
  }
  
}
