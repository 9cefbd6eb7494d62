/*
 * Runs one customization merge: it takes a merge definition (passed in, or loaded by id),
 * validates it, then for each tenant and zone opens a scoped context and streams the customized
 * records of every listed table, rebuilding or reapplying each record's delta against its base
 * record and writing it back. The loops keep their position in the current* fields, which are
 * overwritten as they advance and are read by the progress text and the package getters. Progress,
 * cancellation and the final summary all go through CustomizationMergeBatchService using the
 * caller's context. Each record's outcome goes into the report; a failure either aborts the merge
 * or, when failures are allowed, is recorded and leaves the status WITH_ERRORS.
 */
package net.sysaza.customization.mergeutility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.cache.ObjectCacheService;
import net.sysaza.customization.CustomizationDriver;
import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.deltaengine.DeltaEngine;
import net.sysaza.customization.deltaengine.objectdefinitions.ObjectDefinition;
import net.sysaza.customization.deltaengine.objectschemas.GenericObjectSchema;
import net.sysaza.customization.deltaengine.objectschemas.ObjectSchema;
import net.sysaza.customization.deltaengine.patterndefinitions.GenericPatternDefinition;
import net.sysaza.customization.deltaengine.patterndefinitions.PatternDefinition;
import net.sysaza.customization.exceptions.CustomizationMergeException;
import net.sysaza.customization.mergeutility.object.MergeObjectsObject;
import net.sysaza.customization.mergeutility.object.MergeTablesObject;
import net.sysaza.customization.mergeutility.object.MergeTenantsObject;
import net.sysaza.customization.mergeutility.object.MergerObject;
import net.sysaza.customization.pattern.CustomizationPatternHandler;
import net.sysaza.customization.pattern.CustomizationPatternInfo;
import net.sysaza.customization.utils.CustomizationDBUtils;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.customization.utils.CustomizationWorkflowUtils;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.dataaccess.SubTableMainExpansion;
import net.sysaza.dataaccess.utilities.OMMap;
import net.sysaza.dataaccess.utilities.OMObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class CustomizationMergeDriver {

  // Tables excluded from the merge.
  private static final Set<String> SKIP_TABLES = new HashSet<>(Arrays.asList("WorkflowDetail", "Menus", "TestSparseTable"));

  /**
   * Caller's context, used for batch-service calls and for building object schemas; record reads
   * and writes use the per-tenant context built in mergeTenants instead.
   */
  private NwContext nwCtx;
  /**
   * Set only by the id constructor; used to load the definition when no MergerObject was given,
   * and as the summary name if loading fails.
   */
  private String mergeDefId;
  private MergerObject merger;
  /**
   * The report is handed this driver at construction, so it exists before the merge runs and
   * collects every merged, skipped, corrupt and failed object.
   */
  private CustomizationMergeReport results = new CustomizationMergeReport(this);
  private CustomizationMergeStatus status = CustomizationMergeStatus.UNINITIALIZED;
  /**
   * Object names keyed by zone + tenant + table joined with no separator; built only in object
   * mode, by configure.
   */
  private Map<String, List<String>> objectFilter;

  private String currentZone;
  private String currentTenant;
  private String currentTable;
  private BdmProcessor currentBdm;
  private ObjectDefinition currentObjectDefinition;
  private ObjectSchema currentObjectSchema;
  /**
   * Counts records across all tenants and tables; it is never reset, and it drives the
   * once-every-10 throttling in updateProgress.
   */
  private int totalProcessed = 0;

  public CustomizationMergeDriver(final NwContext nwCtx, final String id) {
    this.nwCtx = nwCtx;
    this.mergeDefId = id;
  }

  public CustomizationMergeDriver(final NwContext nwCtx, final MergerObject mergeObject) {
    this.nwCtx = nwCtx;
    this.merger = mergeObject;
  }

  /**
   * The steps must run in this order: configure relies on validate's checks, and mergeTenants
   * relies on objectFilter from configure. Only NwException is caught; it is wrapped, recorded as
   * the fatal message and rethrown after the final progress and summary updates.
   */
  public void executeMerge() throws CustomizationMergeException {
    try {
      if (merger == null) {
        merger = NwDataUtils.documentToObject(MergerObject.class, getMergeScript(nwCtx, mergeDefId));
      }
      validate();
      configure();
      mergeTenants();
      // Status may already be WITH_ERRORS from record failures that were allowed; SUCCESS must not
      // overwrite it.
      if (status != CustomizationMergeStatus.WITH_ERRORS) {
        status = CustomizationMergeStatus.SUCCESS;
      }
      updateProgress("Done. Total Records Processed: " + totalProcessed, true);
      updateSummary("Done: " + merger.getName());
    } catch (final NwException e) {
      final var ex = new CustomizationMergeException(e, true, CustomizationMergeException.ErrorCode.CUSTOM_MERGE_FAIL);
      results.setFatalMessage(ex.getMessage());
      status = CustomizationMergeStatus.FAILED;
      // The code is read from the caught exception rather than the wrapper, so a cancellation
      // raised by checkTerminated ends as TERMINATED rather than FAILED.
      if (e.getErrorCode() == CustomizationMergeException.ErrorCode.CUSTOM_MERGE_TERMINATED) {
        status = CustomizationMergeStatus.TERMINATED;
      }
      updateProgress("Failed. Total Records Processed: " + totalProcessed, true);
      // The merge definition may have failed to load
      updateSummary("Done: " + (merger != null ? merger.getName() : mergeDefId));
      throw ex;
    }
  }

  /**
   * Rejects an empty tenant list, any target that is the context's base tenant, an empty table
   * list unless all-tables mode will fill it, and object mode combined with all-tables mode or
   * with no tables.
   */
  private void validate() throws CustomizationMergeException {
    List<MergeTenantsObject> tenants = merger.getMergeTenants();
    if (tenants.isEmpty()) {
      throw new CustomizationMergeException(CustomizationMergeException.ErrorCode.NO_TENANTS_TO_MERGE);
    }
    if (tenants.stream().anyMatch(tenant -> StringUtils.equals(nwCtx.getTenantData().getBaseTenant(), tenant.getMergeTenant()))) {
      throw new CustomizationMergeException(CustomizationMergeException.ErrorCode.CAN_NOT_MERGE_IN_BASE_TENANT);
    }
    List<MergeTablesObject> tables = merger.getMergeTables();
    if (tables.isEmpty() && !merger.isAllTablesMode()) {
      throw new CustomizationMergeException(CustomizationMergeException.ErrorCode.NO_TABLES_TO_MERGE);
    }
    if (merger.isObjectMode()) {
      if (merger.isAllTablesMode()) {
        throw new CustomizationMergeException(CustomizationMergeException.ErrorCode.CONFLICTING_MODES_ALL_OBJECTS);
      }
      if (merger.getMergeTables().isEmpty()) {
        throw new CustomizationMergeException(CustomizationMergeException.ErrorCode.OBJECT_MODE_WITH_NO_OBJECTS);
      }
    }
  }

  private void configure() {
    if (merger.isObjectMode()) {
      objectFilter = buildObjectFilter(merger.getMergeObjects());
    }
  }

  /**
   * Reads only the first CustomizationMerge row matching the id; when no row matches, it throws
   * SCRIPT_NOT_FOUND with the id.
   */
  public static Document getMergeScript(final NwContext nwCtx, final String id) throws NwException {
    try (NwFetch fetch = new NwFetch(nwCtx, "CustomizationMerge").setQuery(new QueryGenerator(nwCtx, id))) {
      fetch.setIsDirectStream(true);
      fetch.fetch();
      if (!fetch.getNextRow()) {
        throw new CustomizationMergeException(CustomizationMergeException.ErrorCode.CUSTOM_MERGE_SCRIPT_NOT_FOUND, id);
      }
      return fetch.getDocumentRowData();
    }
  }

  /**
   * Tenants run one after another, each in its own context built for the caller's user with that
   * tenant and zone; try-with-resources closes that context before the next tenant starts.
   */
  private void mergeTenants() throws NwException {
    for (final MergeTenantsObject tenantObject : merger.getMergeTenants()) {
      currentTenant = tenantObject.getMergeTenant();
      currentZone = tenantObject.getMergeZone();
      // Forced progress update showing the new tenant; it is sent before the empty tenant/zone
      // check, so an invalid entry is still shown.
      updateProgress(null, true);
      if (StringUtils.isAnyEmpty(currentTenant, currentZone)) {
        throw new CustomizationMergeException(CustomizationMergeException.ErrorCode.CUSTOM_MERGE_INVALID_TENANT_OR_ZONE, currentTenant, currentZone);
      }
      try (final NwContext mergeCtx = new NwUserContextBuilder(nwCtx.getUser()).setTenant(currentTenant).setZone(currentZone).build()) {
        if (merger.isAllTablesMode()) {
          // Runs inside the tenant loop, so the definition's table list is cleared and refilled
          // for each tenant.
          setAllTables();
        }
        mergeTables(mergeCtx);
      }
    }
  }

  /**
   * Per table: skips SKIP_TABLES, loads the definition, schema and BDM, streams matching records
   * and hands each to processRecord, then commits unless in draft mode.
   */
  private void mergeTables(final NwContext mergeCtx) throws NwException {
    for (final MergeTablesObject tableObject : merger.getMergeTables()) {
      currentTable = tableObject.getMergeTable();
      if (StringUtils.isEmpty(currentTable)) {
        throw new CustomizationMergeException(CustomizationMergeException.ErrorCode.CUSTOM_MERGE_INVALID_TABLE, currentTable);
      }
      if (SKIP_TABLES.contains(currentTable)) {
        continue;
      }
      currentObjectDefinition = ObjectDefinition.getObjectDefinition(currentTable);
      currentObjectSchema = new GenericObjectSchema(nwCtx, currentTable);
      currentBdm = BdmProcessor.createBdmProcessor(mergeCtx, currentTable);
      // This throw is outside processRecord's catch, so a non-customizable table aborts the merge
      // even when failures are allowed.
      if (!currentBdm.isCustomizable()) {
        throw new CustomizationMergeException(CustomizationMergeException.ErrorCode.CUSTOM_MERGE_TABLE_NOT_SUPPORTED, currentTable);
      }
      // Selects records in the target tenant's stripe whose sparse owner is the base tenant.
      Document queryDoc = new Document()
          .append("nwTenantStripe", mergeCtx.getTenant())
          .append("znwSparseOwner", mergeCtx.getTenantData().getBaseTenant());
      OMObject object = OMMap.getOMObject(currentTable);
      var lookupKey = object.getKey();
      if (merger.isObjectMode()) {
        String key = currentZone + currentTenant + currentTable;
        // A table with no objects listed gets an empty $in list, which matches no records.
        // Example: zone "Z1", tenant "T1", table "Lookups" reads key "Z1T1Lookups".
        queryDoc.put(lookupKey, new Document("$in", objectFilter.getOrDefault(key, new ArrayList<>())));
      }
      var tableEntry = Map.entry(currentTable, currentBdm.getBdmType());
      // Types for the three filter fields, passed to the statement builder with the criteria.
      var fieldTypes = Map.of("nwTenantStripe", NwDataFieldType.TEXT,
          "znwSparseOwner", NwDataFieldType.TEXT,
          lookupKey, NwDataFieldType.TEXT);
      // Reads stream through getConnection, while writes go through a separate connection from
      // getUncachedConnection, and that write connection is the one committed after the loop.
      try (
          var queryConn = NwDbConnection.getConnection(mergeCtx, currentBdm.getBdmType());
          var updateConn = NwDbConnection.getUncachedConnection(mergeCtx, currentBdm.getBdmType());
          var queryResultSet = new NwDbQueryStatementLowLevelBuilder(mergeCtx, tableEntry).setStreamMode(true).setSkipTenancy(true).setFilterCriteria(queryDoc).setFieldTypeMap(fieldTypes).build().execute(queryConn)) {
        while (queryResultSet.hasNext()) {
          // Cancellation is checked before each record, so a cancel stops between records and
          // never partway through one.
          checkTerminated();
          var record = queryResultSet.next();
          processRecord(updateConn, mergeCtx, lookupKey, record);
          totalProcessed++;
          updateProgress(null, false);
        }
        // In draft mode neither the update connection nor the tenant context is committed here, so
        // the writes stay uncommitted when the resources close.
        if (!merger.isDraftMode()) {
          updateConn.commit();
          mergeCtx.commit();
        }
      }
    }
  }

  /**
   * WorkflowHeader records only get their customization status refreshed; every other table goes
   * through the full delta merge.
   */
  private void processRecord(final NwDbConnection updateConn, final NwContext mergeCtx, final String lookupKey, final Document record) throws NwException {
    if (StringUtils.equals(currentTable, "WorkflowHeader")) {
      refreshCustomizationStatus(updateConn, mergeCtx, lookupKey, record);
    } else {
      mergeRecord(updateConn, mergeCtx, lookupKey, record);
    }
  }

  /**
   * inSyncWithBase may change WorkflowCustomStatus on the record; the status is read before and
   * after, and the record is written and reported as merged only when it changed, with a
   * difference holding just that field.
   */
  private void refreshCustomizationStatus(final NwDbConnection updateConn, final NwContext mergeCtx, final String lookupKey, final Document record) throws NwException {
    final String objectName = DataUtils.getDocString(record, lookupKey, "");
    try {
      final var oldStatus = record.getString("WorkflowCustomStatus", "");
      CustomizationWorkflowUtils.inSyncWithBase(mergeCtx, record);
      final var newStatus = record.getString("WorkflowCustomStatus", "");
      if (!StringUtils.equals(oldStatus, newStatus)) {
        var tableEntry = Map.entry(currentTable, currentBdm.getBdmType());
        var customId = DataUtils.getDocString(record, "nwId", "");
        new NwDbUpdateStatementLowLevelBuilder(mergeCtx, tableEntry, record).setNwIdFilterCriteria(customId).build().execute(updateConn);
        final Document differenceDelta = new Document("WorkflowCustomStatus", newStatus);
        results.addMergedObject(objectName, record, differenceDelta);
      } else {
        results.addSkippedObject(objectName, record, "Customization status hasn't changed");
      }
    } catch (final NwException e) {
      // With failures allowed, the error is recorded in the user's locale and the loop continues;
      // otherwise it propagates and aborts the merge.
      if (merger.isAllowFailures()) {
        status = CustomizationMergeStatus.WITH_ERRORS;
        results.addFailedObject(objectName, record, e.getTranslatedMessage(mergeCtx.getLocale()));
      } else {
        throw e;
      }
    }
  }

  /**
   * Skips records with no base. Repairs a missing delta or a legacy base id and records each
   * repair as corrupt. Skips records whose base is unchanged. Then rebuilds the delta or reapplies
   * the customization, writes by nwId and reports the outcome.
   */
  private void mergeRecord(final NwDbConnection updateConn, final NwContext mergeCtx, final String lookupKey, final Document record) throws NwException {
    final String objectName = DataUtils.getDocString(record, lookupKey, "");
    var base = CustomizationDBUtils.fetchBase(mergeCtx, currentTable, record);
    if (base == null) {
      results.addSkippedObject(objectName, record, "Object has no corresponding base record.");
      return;
    }
    var customId = DataUtils.getDocString(record, "nwId", "");
    Document originalObject = null;
    if (isVerbose()) {
      // A JSON round trip gives a separate copy of the record before any change, so the difference
      // delta can be computed after the update.
      originalObject = Document.parse(record.toJson());
    }
    // Process differences
    try {
      CustomizationPatternInfo pattern =
          CustomizationPatternHandler.getPattern(mergeCtx, currentTable, customId, record, currentBdm);
      PatternDefinition patternDefinition = new GenericPatternDefinition(pattern);
      DeltaEngine deltaEngine = new DeltaEngine(currentObjectDefinition, currentObjectSchema, patternDefinition);

      // Fix corrupt objects
      if (CustomizationUtils.hasNoDelta(record)) {
        // A missing delta is rebuilt from base and record with sub-deletions turned off, tied to
        // the base identity, with its version cleared.
        deltaEngine.setAllowSubDels(false);
        var newDelta = deltaEngine.build(base, record).withBaseIdentity(base);
        newDelta.setVersion("");
        record.put("nwObjectDelta", newDelta.asDocument());
        results.addCorruptObject(objectName, record, "Object had no delta. Best bet delta was created in it's place.");
      }
      // Runs after the rebuild above, so it reads the delta that is now on the record.
      if (CustomizationUtils.hasLegacyId(record)) {
        var newDelta = new CustomizationDelta(record.getDocument("nwObjectDelta")).withBaseIdentity(base);
        newDelta.setVersion("");
        record.put("nwObjectDelta", newDelta.asDocument());
        results.addCorruptObject(objectName, record, "Object had legacy base id. Object was updated with new base id.");
      }

      // Check if base is modified
      if (!CustomizationUtils.shouldBeMerged(base, record)) {
        results.addSkippedObject(objectName, record, "Base has not been modified.");
        return;
      }

      // Start merging
      if (merger.isUpdateDeltaMode()) {
        var newDelta = deltaEngine.build(base, record);
        record.put("nwObjectDelta", newDelta.asDocument());
      } else {
        CustomizationDriver.loadCustomization(mergeCtx, currentTable, record, base, pattern);
      }
      var tableEntry = Map.entry(currentTable, currentBdm.getBdmType());
      var updateResult = new NwDbUpdateStatementLowLevelBuilder(mergeCtx, tableEntry, record).setNwIdFilterCriteria(customId).build().execute(updateConn);
      // The update filters on nwId, and the merge counts as done only when exactly one record was
      // updated.
      if (updateResult.getNumberOfRecordsUpdated() == 1) {
        // Put the id back in for the report
        record.put("nwId", customId);
        Document differenceDelta = null;
        if (originalObject != null) {
          // Sub-deletions are allowed here, unlike in the repair above, so the reported difference
          // also shows removed sub-entries.
          deltaEngine.setAllowSubDels(true);
          differenceDelta = deltaEngine.build(originalObject, record).asDocument();
        }
        // Save the lookup keys subtable
        if (StringUtils.equals("Lookups", currentTable)) {
          SubTableMainExpansion.saveSubTable(currentBdm, mergeCtx, "LookupKeys", record, true);
        }
        // Clear table schema cache so table schema get refreshed
        if (StringUtils.equals("TableSchemas", currentTable)) {
          // Clears the BDM cache entry and notifies the object cache so the changed table schema
          // is reloaded.
          final String dbKey = mergeCtx.getZoneData().getDbDetlsCore().getDbKeyName();
          BdmProcessor.clearCache(mergeCtx.getTenant(), objectName, dbKey);
          ObjectCacheService.getService().notifyTableOperation(mergeCtx,
              ObjectCacheService.TableOperationType.UPDATE,
              BdmType.TENANTCORE,
              "TableSchemas", Collections.singletonList("TableSchema"), record);
        }
        if (StringUtils.equals("Lookups", currentTable)) {
          LookupProcessor.clearLookup(mergeCtx.getTenant(), mergeCtx.getZone(), objectName);
        }
        results.addMergedObject(objectName, record, differenceDelta);
      } else {
        // An update that touched zero or several records is reported as skipped, not failed, and
        // does not set WITH_ERRORS.
        if (merger.isAllowFailures()) {
          results.addSkippedObject(objectName, record, "Object did not update. Records updated: " + updateResult.getNumberOfRecordsUpdated());
        } else {
          throw new CustomizationMergeException(
              CustomizationMergeException.ErrorCode.OBJECT_DID_NOT_UPDATE,
              Long.toString(updateResult.getNumberOfRecordsUpdated()), objectName, currentTable);
        }
      }
    } catch (final NwException e) {
      if (merger.isAllowFailures()) {
        status = CustomizationMergeStatus.WITH_ERRORS;
        results.addFailedObject(objectName, record, e.getTranslatedMessage(mergeCtx.getLocale()));
      } else {
        throw e;
      }
    }
  }

  /**
   * Groups object names by zone + tenant + table; names that repeat are kept, and order follows
   * the input list.
   */
  private static Map<String, List<String>> buildObjectFilter(final List<MergeObjectsObject> objects) {
    final Map<String, List<String>> objectFilters = new HashMap<>();
    for (final MergeObjectsObject object : objects) {
      String key, name;
      String zone = object.getMergeZone(), tenant = object.getMergeTenant(), table = object.getMergeTable();
      key = zone + tenant + table;
      objectFilters.computeIfAbsent(key, list -> new ArrayList<String>());
      name = object.getMergeObject();
      objectFilters.get(key).add(name);
    }
    return objectFilters;
  }

  /**
   * Replaces the definition's table list in place with every table CustomizationDBUtils returns
   * for merging.
   */
  private void setAllTables() throws NwException {
    Set<String> customizableTables = CustomizationDBUtils.getMergeTables();
    // Prepare the list of tables to merge.
    merger.getMergeTables().clear();
    for (final String table : customizableTables) {
      merger.addMergeTable(new MergeTablesObject().setMergeTable(table));
    }
  }

  //--------------------------------------------------------------------------------------------
  // Utility Methods
  //--------------------------------------------------------------------------------------------

  public void checkTerminated() throws CustomizationMergeException {
    // Reports "Canceled: " plus the count, then throws TERMINATED, which executeMerge turns into
    // TERMINATED status.
    if (CustomizationMergeBatchService.checkTermination(nwCtx)) {
      CustomizationMergeBatchService.updateProgress(nwCtx, "Canceled: " + totalProcessed);
      throw new CustomizationMergeException(CustomizationMergeException.ErrorCode.CUSTOM_MERGE_TERMINATED);
    }
  }

  /**
   * A null text becomes "Merging <tenant> in zone <zone> | <count>". Unforced calls are sent only
   * when the count is a multiple of 10; each record calls it after the increment, so records 10,
   * 20 and so on are sent and record 1 is not.
   */
  public void updateProgress(@Nullable final String text, final boolean force) {
    String message = text;
    if (message == null) {
      message = "Merging " + currentTenant + " in zone " + currentZone + " | " + totalProcessed;
    }
    if (force || totalProcessed % 10 == 0) {
      CustomizationMergeBatchService.updateProgress(nwCtx, message);
    }
  }

  public void updateSummary(final @NonNull String text) {
    CustomizationMergeBatchService.updateSummary(nwCtx, text);
  }

  /**
   * Builds a new report document from the collected results on each call; getReport returns the
   * live report object.
   */
  public Document getResults() {
    return results.buildReport();
  }

  public CustomizationMergeReport getReport() {
    return results;
  }

  public String getNotifyMsg() {
    return results.buildNotification();
  }

  public CustomizationMergeStatus getStatus() {
    return status;
  }

  //--------------------------------------------------------------------------------------------
  // Getters
  //--------------------------------------------------------------------------------------------

  public String getName() {
    return merger.getName();
  }

  boolean isDraftMode() {
    return merger.isDraftMode();
  }

  boolean isVerbose() {
    return merger.isVerbose();
  }

  String getCurrentTable() {
    return currentTable;
  }

  String getCurrentZone() {
    return currentZone;
  }

  String getCurrentTenant() {
    return currentTenant;
  }
}
