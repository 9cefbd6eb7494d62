/*
 * Copies configuration objects and table data from a source zone and tenant to a target zone and
 * tenant. The constructor turns a definition document into a MigrationContext, which holds the
 * settings, and a TransferManifests, which holds the work lists. execute either verifies the
 * tenant's tables in the target zone or runs the normal path: build the source and target
 * contexts, copy the metadata object types in a fixed order, run the table data copies, queue
 * generation jobs, optionally reload referential integrity and clear caches, then optionally wait
 * for the queued batch jobs. Each object is streamed from the source, deduplicated, removed from
 * the target and inserted again, then committed or rolled back on its own. The open connections,
 * the processed-key sets and the MigrationReport are fields shared by all steps.
 */
package net.sysaza.migration;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.sysaza.batch.BatchJobDetails;
import net.sysaza.batch.BatchJobService;
import net.sysaza.batch.BatchJobWaitConfiguration;
import net.sysaza.batch.BatchJobWaitTimeoutException;
import net.sysaza.cache.ObjectCacheService;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.CacheManagement;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.NwDelete;
import net.sysaza.dataaccess.attachment.AttachmentMigrator;
import net.sysaza.dataaccess.exceptions.NwSysMigrationsExceptions;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.objectlifecycle.metadata.MigrationAuditSub;
import net.sysaza.dataaccess.referentialintegrity.RefIntegrityReload;
import net.sysaza.dataaccess.referentialintegrity.RefIntegrityReloadConfig;
import net.sysaza.dataaccess.utilities.OMMap;
import net.sysaza.dataaccess.utilities.OMObject;
import net.sysaza.generationhandler.GenerationBatchService;
import net.sysaza.globalization.GlobalizationUtils;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.migration.translations.CopyBusinessTranslations;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteResult;
import net.sysaza.nwdb.NwDbDeleteStatement;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.nwdb.utilities.TableSchemaDDLSync;
import net.sysaza.nwdb.utilities.ZoneSearchUtils;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * All collection fields build up over one run and are never cleared, so the report and the dedup
 * state cover everything a single execute call did.
 */
public class Migration {
  /** Migration Context */
  private final MigrationContext migCtx;
  /** Context */
  private final NwContext nwCtx;

  /** The context when copying from */
  private NwContext nwFromCtx;

  /** The context when writing to */
  private NwContext nwToCtx;
  
  // Zone context (Zone Information)
  private NwContext nwZoneCtx;

  // Context for getting metadata (Table Schemas)
  // Main tables will use this context all tables will be retrieved from nwFromCtx or nwToCtx
  private NwContext nwTableMetadataCtx;
  
  // Fallback context for getting metadata when a table is not found with nwTableMetadataCtx
  private NwContext otherCtx;
  
  /**
   * Set to the connection of the innermost open copy block (processCopy for the source,
   * executeSingleObjectType or executeAllObjectType for the target). copyOneDoc, attemptInsert,
   * migrateHDs and helpers that use the getters read them, so they are only usable while those
   * blocks are open.
   */
  private NwDbConnection fromConn;
  private NwDbConnection toConn;

  /** Handles metadata transfer data types requiring special processing so the main migration loop can treat as normal */
  private final TypeProcessing typeProcessing;

  /** Holds objects to transfer */
  private final TransferManifests transferManifests;

  /** Stores the batch job ids of dependent jobs */
  private final List<String> pendingBatchJobs = new ArrayList<>();

  /** Stores processed objects to avoid duplicates */
  private final Map<String, Set<String>> processedObjects = new HashMap<>();

  /** Stores created indexes */
  private final Set<String> createdIndexes = new TreeSet<>();

  /** Stores deleted menus during migration report phase. */
  private final HashMap<String, Document> deletedMenus = new HashMap<>();

  /** Stores metadata transferred */
  private final Set<String> metadataTransfered = new HashSet<>();

  /** Stores tables inserted by migration */
  private final Set<String> tablesInserted = new HashSet<>();

  /**
   * Created on the first successful object copy in copyOneDoc and reused for the rest of the run.
   */
  private AttachmentMigrator attachmentMigrator;

  /** Stores migration results */
  private final MigrationReport migReport = new MigrationReport();

  /* END MIGRATION TOOL FIELDS */
  /* START MIGRATION TOOL METHODS */

  /** 
   * Create migration.
   * 
   * @param nwCtx Context
   * @param migDef Migration Input Doc
   * @param fetchMigDef True to fetch the migration definition from db, False to use migDef
   * @throws NwException
   */
  public Migration(NwContext nwCtx, Document migDef, boolean fetchMigDef) throws NwException {
    // Rejects a null definition before any context or manifest is built.
    if (migDef == null) {
      throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.INVALID_MIGRATION);
    }
    this.nwCtx = nwCtx;
    // The id is only used when fetchMigDef is true, to load and validate the stored definition;
    // otherwise the passed document is used as is.
    String migDefId = migDef.getString("nwId");

    Document migDoc = fetchMigDef
        ? MigrationUtilities.getAndValidateMigrationDef(nwCtx, migDefId)
        : migDef;

    // Validate Entry
    migCtx = MigrationContext.fromDoc(migDoc);
    // The settings are read from the same document that the manifests are built from below, so
    // both describe the same definition.
    migCtx.setUpFromDoc(nwCtx, migDoc);
    // Commits nwCtx right after setup, so whatever setup did through that context is ended before
    // any copying starts.
    nwCtx.commit();
    
    this.transferManifests = new TransferManifests(migDoc);
    // TypeProcessing gets this instance and the same manifests, so during a copy it can call back
    // into this class and add to the work lists that the loops here drain.
    this.typeProcessing = new TypeProcessing(this.migCtx, this, this.transferManifests);
  }

  /**
   * Sets the MaxWait time
   * 
   * @param maxWait
   */
  public void setMaxWait(int maxWait) {
    // The value is in milliseconds, because execute wraps it in Duration.ofMillis; zero or less
    // turns off the wait for queued batch jobs.
    migCtx.setMaxWait(maxWait);
  }

  /**
   * Sets the Batch Poll time
   * 
   * @param poll
   */
  public void setPoll(int poll) {
    // The value is in seconds, because execute uses it through Duration.ofSeconds as the poll
    // interval while waiting for jobs.
    migCtx.setPoll(poll);
  }

  /**
   * Configures the migration to allow tenant changes in data copy operations.
   *
   * <p>
   * When enabled, the migration process is permitted to modify the {@code nwTenantStripe} field
   * within the tenant data document during DataCopy operations. Without this setting, attempts
   * to change the tenant in copy scenarios will be disallowed, as the tenant value must remain
   * consistent during standard copy operations.
   * </p>
   *
   * @param value true to allow tenant changes during data copy, false to prevent changes
   */
  public void setAllowTenantChangeOnDataCopy(boolean value){
    migCtx.setAllowTenantChangeOnDataCopy(value);
  }

  public NwContext getNwCtx() {
    return nwCtx;
  }

  public NwContext getNwFromCtx() {
    return nwFromCtx;
  }

  public NwContext getNwToCtx() {
    return nwToCtx;
  }
  
  /**
   * The zone name is resolved against the calling context nwCtx, not against the source or target
   * context.
   */
  public void setFromZone(String zone) throws NwException {
    migCtx.setFromZone(nwCtx, zone);
  }

  public void setToZone(String zone) throws NwException {
    migCtx.setToZone(nwCtx, zone);
  }

  public void setTargetTenant(String tenant) {
    migCtx.setTargetTenant(tenant);
  }

  public void setSourceTenant(String tenant) {
    migCtx.setSourceTenant(tenant);
  }

  /**
   * Gets the migration name
   * 
   * @return
   */
  public String getName() {
    return migCtx.getMigrationName();
  }

  public MigrationReport getMigReport() {
    return migReport;
  }

  /**
   * Package-private access for helpers; it returns the connection of the copy block that is
   * currently open, which outside such a block may be null or already closed.
   */
  NwDbConnection getToConn() {
    return toConn;
  }

  NwDbConnection getFromConn() {
    return fromConn;
  }

  /**
   * Gets the OM object for a table
   * 
   * @param table
   * @throws NwSysObjectLifecycleException
   */
  public OMObject getOmObject(String table) throws NwSysObjectLifecycleException {
    return OMMap.getOMObject(table);
  }
  
  /**
   * This map is passed to every query, insert and delete builder in this class, so field values
   * are typed the same way on both sides.
   */
  public Map<String, NwDataFieldType> getAllFieldTypeMap() {
    return MigrationUtilities.getAllFieldTypeMaps();
  }

  /**
   * Main execute method that calls everything
   * 
   * @throws NwException
   */
  public void execute() throws NwException {
    // Tenant verification and a normal migration exclude each other; only the normal path can
    // queue batch jobs through generateAssets.
    if (migCtx.isVerifyTenant()) {
      createTenantTables();
    } else {
      runNormalMigration();
    }

    // Waits only when a positive wait time is set and at least one generation job was queued.
    if (migCtx.getMaxWait() > 0 && !pendingBatchJobs.isEmpty()) { // this will wait for dep jobs.
      BatchJobService jobService = BatchJobService.getService();
      try {
        BatchJobWaitConfiguration waitConfiguration = new BatchJobWaitConfiguration(Duration.ofMillis(migCtx.getMaxWait()))
            .waitForJobsToEnd(pendingBatchJobs)
            .setPollInterval(Duration.ofSeconds(migCtx.getPoll()));
        Set<BatchJobDetails> jobDetailsSet = jobService.waitForJobs(nwCtx, waitConfiguration);
        // One failed child job fails the whole migration after the progress text is updated.
        if (!jobService.allJobsSucceeded(jobDetailsSet)) {
          MigrationBatchService.updateBatchProgressFromContext(nwCtx, migReport.getProgressCnt() + " out of "
              + transferManifests.getTotalTransfers() + " - Failed - child jobs failed");
          throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.DEP_JOB_FAILED);
        }
        MigrationBatchService.updateBatchProgressFromContext(nwCtx, migReport.getProgressCnt() + " out of "
            + transferManifests.getTotalTransfers());
      } catch (BatchJobWaitTimeoutException timeoutException) {
        // On timeout the migration fails only if a job has already failed; otherwise it records a
        // timeout completion and returns normally while the jobs keep running.
        if (jobService.anyJobsFailed(timeoutException.getJobDetails())) {
          MigrationBatchService.updateBatchProgressFromContext(nwCtx, migReport.getProgressCnt() + " out of "
              + transferManifests.getTotalTransfers() + " - Failed - Timeout");
          throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.DEP_JOB_FAILED);
        } else {
          MigrationBatchService.updateBatchProgressFromContext(nwCtx, migReport.getProgressCnt() + " out of "
              + transferManifests.getTotalTransfers() + " - Completed - Timeout");
        }
      }
    }
  }

  /**
   * Runs a normal migration involving data copying
   * 
   * @throws NwException
   */
  private void runNormalMigration() throws NwException {
    // Both tenants default to the caller's tenant, and only a tenant move with a non-empty source
    // or target value overrides them.
    String fromTenant = nwCtx.getTenant();
    String toTenant = nwCtx.getTenant();
    if (migCtx.isMoveTenantObjects()) {
      if (StringUtils.isNotEmpty(migCtx.getSourceTenant())) {
        fromTenant = migCtx.getSourceTenant();
      }
      if (StringUtils.isNotEmpty(migCtx.getTargetTenant())) {
        toTenant = migCtx.getTargetTenant();
      }
    }

    // The source context is a try resource and closes automatically; the target context is kept in
    // a field for later steps, so the finally block closes it by hand.
    try (NwContext nwZoneCtxMain = new NwUserContextBuilder(nwCtx.getUser()).setZone(migCtx.getFromZone())
        .setTenant(fromTenant).setLifecycle(migCtx.getFromLifecycle()).setCacheMode(false).setAsyncType(true).build()
    ) {
      nwToCtx = new NwUserContextBuilder(nwCtx.getUser()).setZone(migCtx.getToZone())
          .setTenant(toTenant).setLifecycle(migCtx.getToLifecycle()).setCacheMode(false)
          .setAsyncType(true).build();

      // Whether the family filter is enforced comes from the target zone's data, not from the
      // definition.
      migCtx.setEnforceFamilyFilter(nwToCtx.getZoneData().isEnforceFamilyFilter());

      // Checks that the target zone is not frozen before anything is written to it.
      MigrationsValidations.validateToZoneIsNotFrozen(nwToCtx);

      // The order matters: metadata first, then table data, then generation of the copied assets
      // by their new target ids, then the reference reload and cache clears on the finished
      // target.
      nwFromCtx = nwZoneCtxMain;
      runMigrations();
      runDataCopy();
      generateAssets(nwToCtx);
      runRefReload(nwToCtx);
      clearCaches();
    } finally {
      // The zone context points at the source context that the try block is closing, so it is
      // cleared; deleteWhenDone runs in the finally block, so the definition is removed on failure
      // too.
      nwZoneCtx = null;
      deleteWhenDone();
      if (nwToCtx != null) {
        nwToCtx.close();
      }
    }
  }

  /**
   * Handles the main metadata migrations that requires a bit more overview
   * 
   * @throws NwException
   */
  private void runMigrations() throws NwException {
    // In case we need to choose a context
    if (migCtx.isPatchMode()) {
      // In patch mode table schemas are read from the target first, with the source as fallback;
      // otherwise it is the other way round. processCopyTables switches to the fallback when a
      // table is not found.
      nwTableMetadataCtx = nwToCtx;
      otherCtx = nwFromCtx;
    } else {
      nwTableMetadataCtx = nwFromCtx;
      otherCtx = nwToCtx;
    }

    // DataCopy receives this context as its zone context.
    nwZoneCtx = nwFromCtx;

    // The bulk pass runs before the explicit lists; keys recorded in processedObjects then stop
    // the same rows from being copied again.
    if (migCtx.isAllObjects()) {
      runBulkMigration();
    }
    runTransferLists();
  }

  /**
   * Each call returns at once for an empty list, so the order only matters between lists that have
   * entries. Data items and table schemas are drained here and again at the end, so any that are
   * added while later types are copied still get copied.
   */
  public void runTransferLists() throws NwException {
    executeSingleObjectType("Applications", transferManifests.apps);// assumes dependension data items or
    // table schemas
    migrateTablesWithDataItems();
    executeSingleObjectType("Reports", transferManifests.reports);
    executeSingleObjectType("SecurityGroups", transferManifests.secGroups);// assumes dependent data items
    executeSingleObjectType("AppSettings", transferManifests.settings);
    executeSingleObjectType("LogicBlocks", transferManifests.blocks);
    // executing data items after assets copies the data items
    if (transferManifests.items != null && !transferManifests.items.isEmpty()) {
      executeSingleObjectType("DataItems", transferManifests.items);
      transferManifests.items.clear();
    }

    executeSingleObjectType("Menus", transferManifests.menus);
    executeSingleObjectType("ContentItemCollection", transferManifests.contentItemCollections);
    executeSingleObjectType("Lookups", transferManifests.lookups);
    executeSingleObjectType("Translations", transferManifests.translations);
    executeSingleObjectType("AutomaticNumberDefinition", transferManifests.autoNumbers);
    executeSingleObjectType("Validations", transferManifests.validations);
    executeSingleObjectType("FieldFormat", transferManifests.formats);// assumes TS has been created
    executeSingleObjectType("Themes", transferManifests.themeList);
    executeSingleObjectType("Card", transferManifests.cardList);
    executeSingleObjectType("DashboardPages", transferManifests.dashboardList);
    executeSingleObjectType("DataExportDefinition", transferManifests.exportList);
    executeSingleObjectType("DataImportTemplates", transferManifests.importList);
    executeSingleObjectType("FormatDefinitions", transferManifests.formatList);
    executeSingleObjectType("Approvals", transferManifests.approvalList);
    executeSingleObjectType("WorkflowTypes", transferManifests.workflowTypeList);
    executeSingleObjectType("ReferentialIntegrity", transferManifests.referentialList);
    executeSingleObjectType("WorkflowHeader", transferManifests.workflowList);
    executeSingleObjectType("WorkflowOrchestrationConfig", transferManifests.workflowOrchList);
    executeSingleObjectType("Decisions", transferManifests.decisionsList);
    executeSingleObjectType("PlannerDefinitions", transferManifests.plannerList);
    executeSingleObjectType("CalendarDefinitions", transferManifests.calendars);
    executeSingleObjectType("EndpointConfig", transferManifests.externalEndpoints);
    executeSingleObjectType("Cubes", transferManifests.cubes);
    executeSingleObjectType("DataMarts", transferManifests.dataMarts);
    executeSingleObjectType("DocV2ContentUnits", transferManifests.docUnits);
    executeSingleObjectType("DocAuthoredContent", transferManifests.docAuthContent);
    executeSingleObjectType("SolutionDefinitions", transferManifests.solutionDefinitions);
    executeSingleObjectType("BusinessEventDefinitions", transferManifests.businessEvents);
    executeSingleObjectType("NotificationChannelDefinition", transferManifests.notificationChannels);
    executeSingleObjectType("DataGenerators", transferManifests.dataGenerators);
    executeSingleObjectType("RecordGenerators", transferManifests.recordGenerators);
    executeSingleObjectType("FieldValueGenerators", transferManifests.fieldValueGenerators);
    executeSingleObjectType("DataGeneratorSubtableDetailConfigs", transferManifests.dataGenSubDetailConfigs);
    executeSingleObjectType("MergeTextTemplates", transferManifests.mergeTextTemplates);
    executeSingleObjectType("SiteBuilder", transferManifests.siteBuilders);
    executeSingleObjectType("DocV2ContentRelationship", transferManifests.docRelationships);
    executeSingleObjectType("JobCompositions", transferManifests.jobComposition);
    executeSingleObjectType("MigrationUtility", transferManifests.migrations);
    executeSingleObjectType("Roles", transferManifests.roles);
    executeSingleObjectType("RestrictedFields", transferManifests.restrictedFields);
    executeSingleObjectType("WorkflowSecurity", transferManifests.workflowSecurity);
    executeSingleObjectType("WorkflowRestrictedFields", transferManifests.workflowRestrictedFields);
    executeSingleObjectType("Permissions", transferManifests.permissions);
    executeSingleObjectType("RoleRelationships", transferManifests.roleRelationships);
    migrateTablesWithDataItems();
  }

  /**
   * Transfers stored bulk filter data
   * 
   * @throws NwException
   */
  private void runBulkMigration() throws NwException {
    // The table names are the keys of the MetadataType lookup. executeAllObjectType copies a name
    // only if it is also in the definition's metadata types set.
    String[] tables = LookupProcessor.getLookupKeys(nwCtx, "MetadataType").toArray(String[]::new);

    // The comparator puts the tables that others depend on first, so referenced objects exist in
    // the target before the objects that point to them.
    Arrays.sort(tables, new BulkMigrationSort()); // sorts the tables using the BulkMigrationSort class in
    // which the dependent tables are first in the
    // array

    for (String table : tables) {
      executeAllObjectType(table);
    }
  }

  /**
   * Runs the DataCopy operations for all tables when FromZone and ToZone are on the same cloud
   * database
   * 
   * @throws NwException
   */
  private void runDataCopy() throws NwException {
    // No data copy lists means nothing to do; in draft mode the copy is skipped with a report
    // message instead of being run and rolled back.
    if (transferManifests.dataCopyTables.isEmpty()) {
      return;
    }
    if (migCtx.getCopyDraftMode()) {
      migReport.addMessage(() -> "Skipping copy table in draft mode.");
      return;
    }
    // The main tables are copied first. checkForSubMains queues their sub main tables during that
    // pass, crossReferenceSubTable then removes the ones owned elsewhere, and the rest are copied
    // in a second pass.
    processCopyTables(transferManifests.dataCopyTables);
    if (!transferManifests.subTableMains.isEmpty()) {
      crossReferenceSubTable();
      processCopyTables(transferManifests.subTableMains);
    }
  }

  /**
   * Complicated method that will migrate data items and their corresponding tables that depend on
   * each other.
   * 
   * @throws NwException
   */
  private void migrateTablesWithDataItems() throws NwException {
    // Copying table schemas can add data items and the reverse, so the loop repeats until both
    // lists are empty, handling tables before items in each round.
    while (!transferManifests.items.isEmpty() || !transferManifests.tables.isEmpty()) {
      // table schema list could change so this if statement will run before every data item
      // migration
      if (!transferManifests.tables.isEmpty()) {
        executeSingleObjectType("TableSchemas", transferManifests.tables);
        transferManifests.tables.clear();
      }
      if (!transferManifests.items.isEmpty()) {
        executeSingleObjectType("DataItems", transferManifests.items);
        transferManifests.items.clear();
      }
    }
  }

  /**
   * Loops through the tables to transfer and calls the DataCopy method and updates the migration
   * report.
   * 
   * @param copyTables A list of the tables to be copied
   * @throws NwException
   */
  private void processCopyTables(List<Document> copyTables) throws NwException {
    // The tenants come straight from migCtx and can be unset; equals treats two nulls as the same
    // tenant in the self-copy check below.
    String fromTenant = migCtx.getSourceTenant();
    String toTenant = migCtx.getTargetTenant();
    // One table's failure does not stop the loop; the count is reported as a single rejection
    // after all tables are done.
    int dataCopyFailureCount = 0;

    for (Document doc : copyTables) {
      String fromTable = doc.getString("FromTable");
      // A copy entry without FromTable aborts the whole call instead of being counted as a failed
      // table.
      if (StringUtils.isEmpty(fromTable)) {
        throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.INVALID_DATACOPY_TABLE);
      }
      // Throws when the batch job has been terminated, so a cancel takes effect before the next
      // table.
      isBatchJobTerminated();
      migReport.incrementProgressCnt(1);
      // The total grows so progress never exceeds it; for example, a total of 10 with progress at
      // 11 becomes 11 out of 11.
      if (migReport.getProgressCnt() > transferManifests.getTotalTransfers()) {
        transferManifests.addToTotalTransfers(1);
      }
      BdmProcessor bdm;
      // Check for table existence
      try {
        // If the table is not found through the metadata context, the field itself is switched to
        // the fallback context for the rest of the run; a second failure propagates.
        bdm = BdmProcessor.createBdmProcessor(nwTableMetadataCtx, fromTable);
      } catch (NwException ex) {
        nwTableMetadataCtx = otherCtx;
        bdm = BdmProcessor.createBdmProcessor(nwTableMetadataCtx, fromTable);
      }

      // Both sides start with the table's own type; only CLOUD types are adjusted for patch runs.
      BdmType typeIn = bdm.getBdmType();
      BdmType typeOut = bdm.getBdmType();
      // A table whose source and target resolve to the same store is reported as skipped and not
      // copied.
      if (MigrationsValidations.copyingToSelf(typeIn, nwFromCtx, nwToCtx,
          StringUtils.equals(fromTenant, toTenant))) {
        migReport.addSkipped(() -> MigrationReport.toSelfMessageSkipTable(nwFromCtx, fromTable));
        continue;
      }

      // looking to see if the object type is a cloud
      if (StringUtils.startsWith(bdm.getBdmType().toString(), "CLOUD")) {
        if (migCtx.isPatchCreate()) {
          typeOut = BdmType.COREADMIN;
        } else if (migCtx.isPatchMode()) {
          typeIn = BdmType.COREADMIN;
        }
      }
      
      // Audit is turned off for the copy unless the entry sets EnforceAuditHistory, and the
      // finally block below restores both contexts' earlier values even when the copy fails.
      boolean previousDisableAuditValueNwFromCtx = nwFromCtx.getDisableAudit();
      boolean previousDisableAuditValueNwToCtx = nwToCtx.getDisableAudit();
      boolean enforceAuditHistory = doc.getBoolean("EnforceAuditHistory", false);
      nwFromCtx.setDisableAudit(!enforceAuditHistory);
      nwToCtx.setDisableAudit(!enforceAuditHistory);
      // Uncached connections give each table its own transaction, so the commit or rollback below
      // affects only this table.
      try (NwDbConnection fromConnection =
          NwDbConnection.getUncachedConnection(nwFromCtx, typeIn, migCtx.getFromCloudZone(), null);
          NwDbConnection toConnection =
        	    NwDbConnection.getUncachedConnection(nwToCtx, typeOut, migCtx.getToCloudZone(), null); ) {
          try {
            DataCopy dcpy = new DataCopy(nwZoneCtx, nwTableMetadataCtx, fromConnection, toConnection,
              migCtx.getFromCloudZone(), migCtx.getToCloudZone(), migCtx.isPatchCreate(),
              migCtx.isPatchMode());
           
            dcpy.setObscureCtxUser(migCtx.getObscureCtxUser());
           
            dcpy.allowTenantChange(migCtx.isAllowTenantChangeOnDataCopy());
  
            dcpy.setCallingMigration(getName());
           
  
            // Reset ApplyFamilyFilter to false if SystemGroup does not exist on the table
            if (!bdm.getDictItems().containsKey("SystemGroup")) {
              doc.put("ApplyFamilyFilter", false);
            }
           
            List<String> createdTablesMsgs = new ArrayList<>();
            // copyData fills createdTablesMsgs with table creation messages, which are moved into
            // the report next.
            String result = dcpy.copyData(doc, bdm.getBdmType(), fromTenant, toTenant, createdTablesMsgs,
            migCtx.getFamilyFilterList()); 
            migReport.addTableCopied(() -> fromTable + ": " + result);
            migReport.addCreatedTableMessages(createdTablesMsgs); 
            migReport.incrementTablesSuccessfullyCopied(1); 
            // Both sides are committed only after copyData and the report updates succeed; any
            // exception rolls back both, is counted, logged, and the loop moves on.
            fromConnection.commit();
            toConnection.commit();
          } catch (NwException ex) {
            migReport
                .addTableCopied(() -> fromTable + ": FAILED: " + ex.getTranslatedMessage(nwCtx.getLocale()));
            dataCopyFailureCount++;
            // If not successful then roll back
            fromConnection.rollback();
            toConnection.rollback();
            NwServerLogger.info(() -> String.format("DataCopy triggered by migration failed. Table: %s",
                doc.toJson()), ex);
          } catch (Exception ex) {
            migReport.addTableCopied(() -> fromTable + ": FAILED: " + ex.getMessage());
            dataCopyFailureCount++;
            // if an unknown error then roll back
            fromConnection.rollback();
            toConnection.rollback();
            NwServerLogger.info(() -> String.format("DataCopy triggered by migration failed. Table: %s",
                doc.toJson()), ex);
          }
      } finally {
        nwFromCtx.setDisableAudit(previousDisableAuditValueNwFromCtx);
        nwToCtx.setDisableAudit(previousDisableAuditValueNwToCtx);
      }

      // Runs for every table that was not skipped as a self copy, whether its copy succeeded or
      // failed.
      checkForSubMains(bdm, doc);

      MigrationBatchService.updateBatchProgressFromContext(nwCtx,
          migReport.getProgressCnt() + " out of " + transferManifests.getTotalTransfers());
    }

    if (dataCopyFailureCount > 0) {
      // A single rejection summarises all failures, for example "Migration finished with 2 data
      // copy failures".
      failObject(String.format("Migration finished with %d data copy failures", dataCopyFailureCount));
    }
  }

  private void checkForSubMains(BdmProcessor bdm, Document doc) {
    // Each sub main becomes its own copy entry that keeps the parent's settings, with FromTable
    // replaced and ParentTable recording the owner for crossReferenceSubTable.
    if (bdm.getHasMainList()) { // Check if this table is a sub main
      List<String> subMains = bdm.getMainList();
      if (subMains != null) {
        for (String subMain : subMains) { // Add sub mains to table list
          Document dataCopyDoc = new Document(doc.getDocumentAsMap());
          dataCopyDoc.put("FromTable", subMain);
          dataCopyDoc.put("ParentTable", bdm.getbdmName());
          transferManifests.subTableMains.add(dataCopyDoc);
        }
      }
    }
  }

  private void createTenantTables() throws NwException {
    // Draft mode verifies nothing and leaves all counters at zero.
    if (migCtx.getCopyDraftMode()) {
      return;
    }
    String toZone = migCtx.getToZone();

    // Grab Zone to refresh
    CloudZones zoneTarget = nwCtx.getTenantData().getZoneData(toZone);
    // The target zone must belong to the caller's tenant data; otherwise INVALID_ZONE_FOR_TENANT
    // is thrown.
    if (zoneTarget == null) {
      throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.INVALID_ZONE_FOR_TENANT, toZone);
    }

    ZoneMaintenance zM = new ZoneMaintenance(nwCtx);

    // The returned count is the number of tables verified; updateTableRefreshProgress is called
    // for each table as it is processed.
    int cnt = zM.createTablesFirst(nwCtx, toZone, null, true, false, false, migCtx.getVerifyTenantTime(), zoneTarget,
        migCtx.isRefreshTriggers(), this::updateTableRefreshProgress);

    migReport.addRejected(zM.getIndexErrors());

    migReport.addTableRefresh("Verified " + cnt + " tables for Tenant: " + nwCtx.getTenant() + " Zone: " + toZone);

    // Copied, progress and total are all set to the same count, so progress ends as, for example,
    // 50 out of 50.
    migReport.setTablesSuccessfullyCopied(cnt);
    migReport.setProgressCnt(cnt);
    transferManifests.setTotalNumOfTransfers(cnt);
  }

  private void updateTableRefreshProgress(Document table, int count, long total,
      @Nullable NwException error) {
    // A table error is added to the rejected list and also added to that table's refresh line.
    if (error != null) {
      migReport.addRejected(() -> error.getTranslatedMessage(nwCtx.getLocale()));
    }
    String tableName = table.getString("TableSchema");
    String tableLife = table.getString("Lifecycle");

    // For example, the third of fifty tables gives "Table: X. Lifecycle: Y. 3/50. Refreshed."
    String message = "Table: " + tableName + ". Lifecycle: " + tableLife + ". " + count + "/" + total;

    if (error != null) {
      message = message + ". " + "Error: " + error.getTranslatedMessage(nwCtx.getLocale());
    } else {
      message = message + ". " + "Refreshed.";
    }
    // The batch progress is only written on multiples of 20 (20, 40, ...) to limit updates; a
    // count of 0 would also match.
    if ((count) % 20 == 0) {
			MigrationBatchService.updateBatchProgressFromContext(nwCtx,
					"Refreshing Tables... " + count + " / " + total);
		}
    migReport.addTableRefresh(message);
  }

  private void deleteWhenDone() throws NwException {
    // Deletes this migration's own MigrationUtility record by its nwId and commits at once;
    // runNormalMigration calls this from its finally block.
    if (migCtx.isDeleteWhenDone()) {
      new NwDelete(nwCtx, "MigrationUtility", migCtx.getNwId(), null).delete();
      nwCtx.commit();
    }
  }

  /**
   * Generates all assets that need a generation called on them
   * 
   * @param nwTargetCtx
   * @throws NwException
   */
  private void generateAssets(NwContext nwTargetCtx) throws NwException {
    // Generation is skipped in draft mode and when generated copies are not requested; otherwise
    // each non-empty list queues one batch job.
    if(!migCtx.getCopyDraftMode() && migCtx.isGeneratedCopied()) {
    if (!transferManifests.appsToGen.isEmpty()){
      GenerationBatchService serviceaot = GenerationBatchService.getService();

      // The job id is kept in pendingBatchJobs so execute can wait for it; appsToGen holds the new
      // target ids recorded by queueGenerations.
      pendingBatchJobs.add(serviceaot.queueApplicationGenerationAllBatchJob(nwTargetCtx, null, null, true, null,
          transferManifests.appsToGen));
    }
    if (!transferManifests.blocksToGen.isEmpty()) {
      GenerationBatchService serviceaot = GenerationBatchService.getService();

      pendingBatchJobs.add(serviceaot.queueLogicBlockGenerationAllBatchJob(nwTargetCtx, null, null, null,
          transferManifests.blocksToGen));
    }
    }
  }

  /**
   * Runs a ref reload as a result of a migration
   * 
   * @param nwCtx
   * @throws NwException
   */
  private void runRefReload(NwContext nwCtx) throws NwException {
    // The parameter hides the field; runNormalMigration passes the target context, so the reload
    // runs against the target zone.
    if (migCtx.isReloadRef()) {
      RefIntegrityReloadConfig config = new RefIntegrityReloadConfig().setDraftMode(migCtx.getCopyDraftMode())
          .setCaller(getName());
      // The reload's report is added to the migration report as its own section.
      RefIntegrityReload reload = new RefIntegrityReload(nwCtx, config).execute();
      migReport.addSection("Ref Reload Report", reload.getReport());
    }
  }

  /**
   * Checks for tables that will be subtables of another once the entire data copy is finished
   * 
   * @throws NwException
   */
  private void crossReferenceSubTable() throws NwException {
    // Streams every target TableSchemas row with an empty filter; each field of each table is
    // checked against every queued sub main.
    try (NwDbConnection toConnection =
        NwDbConnection.getUncachedConnection(nwToCtx, BdmType.TENANTCORE, migCtx.getToCloudZone(), null);
        NwDbQueryResultSet nwquery = new NwDbQueryStatementLowLevelBuilder(nwToCtx, MigrationUtilities.TABLE_SCHEMAS_ENTRY)
            .setStreamMode(true).setFilterCriteria(new Document()).setFieldTypeMap(Map.of()).build()
            .execute(toConnection)) {
      while (nwquery.hasNext()) {
        Document tableDoc = nwquery.next();
        String tableName = tableDoc.getString("TableSchema");
        String tableType = tableDoc.getString("TableSchemaType");

        List<Document> fieldList;

        // Loop through Fields
        if (StringUtils.equals("Settings", tableType)) {
          fieldList = tableDoc.getDocumentList("SettingsFields");
        } else {
          fieldList = tableDoc.getDocumentList("Fields");
        }
        if (fieldList != null) { // Match sub mains with tables
          for (Document field : fieldList) {
            String fieldName = field.getString("Field");

            Iterator<Document> itr = transferManifests.subTableMains.iterator();

            while (itr.hasNext()) { // Check for a group level sub main
              Document subMainDoc = itr.next();
              String parentTable = subMainDoc.getString("ParentTable");
              String subMain = subMainDoc.getString("FromTable");

              // A sub main is dropped when a table other than its parent has a field of the same
              // name. For example, sub main "Addr" with parent "Cust" is removed if "Vendor" has a
              // field "Addr", but not because of "Cust"'s own fields.
              if (StringUtils.equals(fieldName, subMain) && !StringUtils.equals(parentTable, tableName)) {
                migReport.addSkipped(
                    () -> String.format(
                        "Skipped - Sub Table Main (%s) was skipped during data copy. This table exists on another table (%s) because a data copy could corrupt data on the other table.",
                        subMain, parentTable));
                // Removing through the iterator keeps the traversal valid while the list shrinks.
                itr.remove();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Clears the cache for a workflow header. This is used instead of CacheManagement.clearCache to
   * ensure the entire workflow is cleared, instead of a specific workflow version.
   * 
   * @param workflowInfo Document containing the WorkflowName of the workflow to clear
   */
  void clearWorkflowCache(Document workflowInfo) {
    // A missing WorkflowName gives an empty name.
    String workflowName = workflowInfo.getString("WorkflowName", "");
    CacheManagement.comprehensiveCacheClear(nwToCtx, "WorkflowHeader", workflowName, "reload");
  }

  /**
   * Objectypes that depends on or impacts runtimes will need their caches cleared at the end of the
   * migration
   * 
   * @throws NwException
   */
  private void clearCaches() throws NwException {
    // Draft mode rolls back every object, so there is nothing in the caches to clear.
    if (migCtx.getCopyDraftMode()) {
      return;
    }
    // A full metadata reset runs only when clearing is requested and the caller is in its base
    // tenant; invalidating every object cache is limited further to all-objects runs.
    if (migCtx.isClearCache()
        && StringUtils.equals(nwCtx.getTenant(), nwCtx.getBaseTenant())) {
      // This reset will clear all ommap caches as well as dreval,expThirdParty and script helper
      // caches
      CacheManagement.comprehensiveCacheClear(nwToCtx, "ResetMeta", "All",
          nwToCtx.getZoneData().getDbDetlsCore().getCoreSchema());

      if (migCtx.isAllObjects()) {
    	  ObjectCacheService.getService().invalidateAll(nwToCtx);
      }
    }

    // Clear object caches for the objects that were copied
    clearObjectCaches();

    // Roles
    if (!transferManifests.roles.isEmpty()
        && !MigrationsValidations.copyingToSelf(getOmObject("Roles").getBdmType(), nwFromCtx,
            nwToCtx, true)) {
      for (Document role : transferManifests.roles) {
        String roleName = role.getString("Role", "");
        CacheManagement.comprehensiveCacheClear(nwToCtx, "Roles", roleName, "reload");
      }
    }

    // Adding caches for RestrictedFields
    if (!transferManifests.restrictedFields.isEmpty()
        && !MigrationsValidations.copyingToSelf(
            getOmObject("RestrictedFields").getBdmType(), nwFromCtx, nwToCtx, true)) {
      for (Document restrictedField : transferManifests.restrictedFields) {
        String restrictedFieldName = restrictedField.getString("RestrictedFields", "");
        CacheManagement.comprehensiveCacheClear(nwToCtx, "RestrictedField", restrictedFieldName, "reload");
      }
    }
    // Adding caches for WorkflowSecurity
    if (!transferManifests.workflowSecurity.isEmpty()
        && !MigrationsValidations.copyingToSelf(
            getOmObject("WorkflowSecurity").getBdmType(), nwFromCtx, nwToCtx, true)) {
      for (Document workflowSecurity : transferManifests.workflowSecurity) {
        String workflowSecurityName =
            workflowSecurity.getString("WorkflowSecurityProfile", "");
        CacheManagement.comprehensiveCacheClear(nwToCtx, "WorkflowSecurity", workflowSecurityName, "reload");
      }
    }
    // Adding caches for WorkflowRestrictedFields
    if (!transferManifests.workflowRestrictedFields.isEmpty()
        && !MigrationsValidations.copyingToSelf(
            getOmObject("WorkflowRestrictedFields").getBdmType(), nwFromCtx, nwToCtx,
            true)) {
      for (Document workflowRestrictedFields : transferManifests.workflowRestrictedFields) {
        String workflowRestrictedFieldsName = workflowRestrictedFields
            .getString("WorkflowRestrictedFieldProfile", "");
        CacheManagement.comprehensiveCacheClear(nwToCtx, "WorkflowField", workflowRestrictedFieldsName,
            "reload");

      }
    }

    // Workflow Header
    if (!transferManifests.workflowList.isEmpty() && !MigrationsValidations.copyingToSelf(
        getOmObject("WorkflowHeader").getBdmType(), nwFromCtx, nwToCtx, true)) {
      for (Document workflow : transferManifests.workflowList) {
        clearWorkflowCache(workflow);
      }
    }

    // Adding caches for Permissions
    if (!transferManifests.permissions.isEmpty() && !MigrationsValidations.copyingToSelf(
        getOmObject("Permissions").getBdmType(), nwFromCtx, nwToCtx, true)) {
      for (Document permission : transferManifests.permissions) {
        String permissionRole = permission.getString("Permission", "");
        CacheManagement.comprehensiveCacheClear(nwToCtx, "Permissions", permissionRole, "reload");
      }
    }

    // Table Schemas - Slim Cache
    tablesInserted.forEach(table -> CacheManagement.comprehensiveCacheClear(nwToCtx, "TableSchema", table, "reload"));

    // Translations
    if (CollectionUtils.isNotEmpty(transferManifests.translations)) {
      clearRelevantTranslationCaches();
    }

    // Commits the target context after all cache clear calls.
    nwToCtx.commit();
  }

  void clearObjectCaches() {  
    // Runs only when the migration is not in all-objects mode. Each metadata type that
    // executeSingleObjectType touched is invalidated for the target tenant and zone, including
    // types that were then skipped as self copies.
    if (!migCtx.isAllObjects()) {
        for (String mtadataType : metadataTransfered) {
            ObjectCacheService.getService().invalidateAllInTableByTenantAndZone(mtadataType, nwToCtx.getTenant(), nwToCtx.getZone());
        }
    }
  }

  /**
   * Clear translations cache only for affected app and data items
   */
  void clearRelevantTranslationCaches() {
        
      // Sets remove duplicate names, so each application or data item is cleared once however many
      // of its translations were moved.
      Set<String> apps = new HashSet<>();
      Set<String> dataItems = new HashSet<>();
      for (Document translation : transferManifests.translations) {
        // The translation's item type decides whether its ObjectSource is an application or a data
        // item; any other type is ignored.
        if (GlobalizationUtils.TranslationType.getAppTypes().contains(translation.getString("TranslationItemTypeChameleon", ""))) {
          apps.add(translation.getString("ObjectSource", ""));
        } else if (GlobalizationUtils.TranslationType.getDataItemTypes().contains(translation.getString("TranslationItemTypeChameleon", ""))) {
          dataItems.add(translation.getString("ObjectSource", ""));
        }
      }
      apps.forEach(appName -> CacheManagement.comprehensiveCacheClear(nwToCtx, "Applications", appName, null, nwToCtx.getLifecycle())); // TODO: get the correct lifecycle for each item
      dataItems.forEach(dataItem -> CacheManagement.comprehensiveCacheClear(nwToCtx, "DataItems", dataItem, null, nwToCtx.getLifecycle())); // TODO: get the correct lifecycle for each item
  }

  /**
   * Processes the migration of simple objects where we already know specifics of each item to
   * migrate
   * 
   * @param table
   * @param objectList
   * @throws NwException
   */
  void executeSingleObjectType(String table, Collection<Document> objectList) throws NwException {
    // Null or empty lists return before the type is recorded for cache invalidation.
    if (CollectionUtils.isEmpty(objectList)) {
      return;
    }
    // The type is recorded before the self-copy check, so a skipped type still has its object
    // cache invalidated later.
    metadataTransfered.add(table);
    OMObject om = getOmObject(table);
    if (MigrationsValidations.copyingToSelf(om.getBdmType(), nwFromCtx, nwToCtx,
        StringUtils.equals(nwFromCtx.getTenant(), nwToCtx.getTenant()))) {
      migReport.addSkipped(() -> MigrationReport.toSelfMessageSkipTable(nwFromCtx, table));
      return;
    }
    String keyIn = om.getKey();
    BdmType typeIn = om.getBdmType();

    // The connection is stored in the field so copyOneDoc, which is reached through processCopy,
    // writes on it.
    try (NwDbConnection toConn = NwDbConnection.getConnection(nwToCtx, typeIn, migCtx.getToCloudZone())) {
      this.toConn = toConn;
      for (Document entry : objectList) {
        // Puts the type-specific name into the key field first, so buildQuery can find the
        // object's key.
        reconcileTransferEntry(table, keyIn, entry);
        Document query = om.buildQuery(entry, true);
        query = reconcileQuery(om, table, entry, query);

        // An empty query would match every row in the table, so the entry is skipped with a
        // warning instead.
        if (query.isEmpty()) {
          migReport.addWarning(() ->
              String.format("An empty query was encountered which is dangerous! Table: %s, Entry: %s", table,
                  entry.toJson()));
          continue;
        }

        // The query pins the source tenant, the live record id and, for tenant core types, the
        // source lifecycle, because processCopy turns off tenancy and record filtering.
        if (migCtx.isMoveTenantObjects()) {
          query.put("nwTenantStripe", nwFromCtx.getTenant());
        } else {
          query.put("nwTenantStripe", nwCtx.getTenant());
        }
        query.putIfAbsent("nwNateId", NateRecordType.LIVE_NATE_ID);
        if (typeIn == BdmType.TENANTCORE) {
          query.put("Lifecycle", migCtx.getFromLifecycle());
        }
        addLastModifiedToQuery(query, table,
            migCtx.getDateLast());

        // Menus and referential integrity rows matching the query are removed from the target in
        // bulk here; copyOneDoc then skips its per-object delete for these two types.
        if (StringUtils.equals(table, "Menus")) {
          deleteMenus(toConn, query);
        } else if (StringUtils.equalsAny(table, "ReferentialIntegrity")) {
          deleteReferentialIntegrity(toConn, query);
        }

        // Only checks the key without recording it, so rows are recorded one by one in
        // processCopy; an entry already covered by earlier work is not queried again.
        if (!checkIfProcessed(table, query, false)) {//should this be changed hold off for now and check if it is processed in the copy method
          processCopy(table, typeIn, query, entry, false);
        }
      }
    }
    // findTargetObject removes each menu it matches from deletedMenus, so any that remain were
    // deleted in the target and had no source counterpart.
    if (StringUtils.equals(table, "Menus") && !deletedMenus.isEmpty()) {
      for (String menu : deletedMenus.keySet()) {
        migReport.addMessage(() -> String.format("Menu %s was deleted but not replaced.", menu));
      }
    }
  }

  private void executeAllObjectType(String table) throws NwException {
    // Data items are left out of the bulk pass when dependent data item handling is set.
    if (StringUtils.equals("DataItems", table) && migCtx.isDepDataItems()) {
      return;
    }
    OMObject om = getOmObject(table);

    if (MigrationsValidations.copyingToSelf(om.getBdmType(), nwFromCtx, nwToCtx,
        StringUtils.equals(nwFromCtx.getTenant(), nwToCtx.getTenant()))) {
      migReport.addSkipped(() -> MigrationReport.toSelfMessageSkipTable(nwFromCtx, table));
      return;
    }
    BdmType typeIn = om.getBdmType();

    try (NwDbConnection toConn = NwDbConnection.getConnection(nwToCtx, typeIn, migCtx.getToCloudZone())) {
      this.toConn = toConn;
      // bulk
      if (migCtx.isAllObjects() && migCtx.getMetadataTypesSet().contains(table)) {
        Document query = new Document();

        if (migCtx.isMoveTenantObjects()) {
          query.put("nwTenantStripe", nwFromCtx.getTenant());
        } else {
          query.put("nwTenantStripe", nwCtx.getTenant());
        }
        query.putIfAbsent("nwNateId", NateRecordType.LIVE_NATE_ID);

        if (typeIn == BdmType.TENANTCORE) {
          query.put("Lifecycle", migCtx.getFromLifecycle());
        }
        // The family filter is applied as a SystemGroup $in condition, and only to family tables
        // and DataItems.
        if (!migCtx.getFamilyFilterList().isEmpty()
            && (migCtx.getFamilyTables().contains(table) || StringUtils.equals(table, "DataItems"))) {
          query.put("SystemGroup", new Document("$in", new ArrayList<>(migCtx.getFamilyFilterList())));
        }
        addLastModifiedToQuery(query, table, migCtx.getDateLast());
        // The generated entry plays the part of a transfer entry; with dependencies turned on it
        // enables every dependency flag that TypeProcessing and the report may read.
        Document depend = new Document("BulkMigration", true);
        if (migCtx.isProcessDependencies()) {
          depend.put("IncludeDataItems", true);
          depend.put("IncludeEndpointResponse", true);
          depend.put("MigrateRef", true);
          depend.put("IncludeTables", true);
          depend.put("IncludeLogicBlocks", true);
          depend.put("LoadDependent", true);
          depend.put("ChangeZone", true);
          depend.put("IncludeFlatDataTable", true);
          depend.put("IncludeAuto", true);
          depend.put("ChangeLifecycle", true);
          depend.put("IncludeSubscriptions", true);
          depend.put("IncludeAppLinks", true);
          depend.put("IncludeContentItemCollection", true);
          depend.put("IncludeAuthoredContent", true);
          depend.put("IncludePermissions", true);
        }

        processCopy(table, typeIn, query, depend, true);
      }
    }
  }

  private void processCopy(String table, BdmType type, Document query, Document entry, boolean bulk)
      throws NwException {
    // The result set is created inside the try block but closed in the outer finally, so it is
    // released on every path after it opens.
    NwDbQueryResultSet resultSet = null;
    NwDbTableTypeEntry tableEntry = new NwDbTableTypeEntry(table, type);

    try (NwDbConnection fromConn = NwDbConnection.getConnection(nwFromCtx, type, migCtx.getFromCloudZone())) {
      this.fromConn = fromConn;

      // Tenancy and record filtering are off because the callers put nwTenantStripe and nwNateId
      // into the query themselves; sorting by nwId fixes the copy order.
      NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(nwFromCtx, tableEntry)
          .setSkipTenancy(true)
          .setSkipNateProcessing(true)
          .setStreamMode(true)
          .setFilterCriteria(query)
          .setFieldTypeMap(getAllFieldTypeMap())
          .setSortOrder(List.of("nwId"))
          .build();

      try {
        // If the source query fails, the method returns without reporting or counting anything.
        resultSet = statement.execute(fromConn);
      } catch (NwException ex) {
        return;
      }

      // For dependent entries the full row count is added to the total up front, so the progress
      // text reflects them.
      if (entry.getBoolean("IsDependent", false)) {
        transferManifests.addToTotalTransfers(resultSet.getTotalRecordCount());
      }

      int cnt = 0;
      while (resultSet.hasNext()) {
        isBatchJobTerminated();
        cnt++;
        Document row = resultSet.next();
        if (StringUtils.equals(table, "DashboardPages") && migCtx.getDisablePages()) {
          row.put("DashboardHidePage", true);
        }

        // The first time a key is seen it is recorded and copied; later rows with the same key are
        // skipped, except referential integrity rows, which are always copied.
        if (checkIfProcessed(table, row, true) && !StringUtils.equals(table, "ReferentialIntegrity")) {
          continue;
        }

        migReport.incrementProgressCnt(1);
        if (migReport.getProgressCnt() > transferManifests.getTotalTransfers()) {
          transferManifests.addToTotalTransfers(1);
        }
        // For hierarchy tables in a bulk pass this marks the shared entry, which skipBasedOnFamily
        // later receives as the copy entry.
        if (bulk && MigrationUtilities.HIERARCHY_TABLES.contains(table)) {
          entry.put("ForceFamilyFilterCheck", true);
        }
        copyOneDoc(row, table, type, entry);
        MigrationBatchService.updateBatchProgressFromContext(nwCtx,
            migReport.getProgressCnt() + " out of " + transferManifests.getTotalTransfers());
      }

      // Missing-object reporting only applies to explicit entries; cnt counts every row read,
      // including those skipped as duplicates.
      if (!bulk) {
        trackFailures(tableEntry, entry, cnt, query);
      }

      // After their rows, bulk hierarchy tables have their relationships moved using the same
      // query.
      if (bulk && MigrationUtilities.HIERARCHY_TABLES.contains(table)) {
        BulkRelationshipHandler relationshipHandler = new BulkRelationshipHandler(this, query, table);
        relationshipHandler.bulkMigrateRelationships();
      }
    } finally {
      if (resultSet != null) {
        resultSet.close();
      }
    }
  }

  private boolean isInBaseTenant(@NonNull NwContext nwContext, @NonNull NwDbTableTypeEntry tableEntry,
      @NonNull Document query) throws NwException {
    // Dropping the tenant stripe lets the lookup match the same key in any tenant.
    Document sparseQuery = new Document(query);
    sparseQuery.remove("nwTenantStripe");

    try (
        NwDbConnection connection = NwDbConnection.getConnection(nwContext, tableEntry.getTableType(),
            migCtx.getFromCloudZone());
        NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwContext, tableEntry)
            .setSkipNateProcessing(true)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
            .setFilterCriteria(sparseQuery)
            .setFieldTypeMap(getAllFieldTypeMap())
            .build()
            .execute(connection)) {
      // Only the first matching row is read; the object counts as base tenant only if that row's
      // tenant is the base tenant.
      if (resultSet.hasNext()) {
        Document result = resultSet.next();
        String owningTenant = result.getString("nwTenantStripe");
        // If authorized to get this record then it exists in the base tenant
        if (StringUtils.equals(nwContext.getBaseTenant(), owningTenant)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Copies a single document from a table
   * 
   * @param doc
   * @param table
   * @param type
   * @param copyEntry
   * @throws NwException
   */
  private void copyOneDoc(Document doc, String table, BdmType type, Document copyEntry)
      throws NwException {
    long deleted;
    String detailData;

    OMObject omObject = getOmObject(table); //TODO: switch to NwDbDocKey
    // The query is built from the source row's key fields and is used to find and delete the
    // matching target object.
    Document query = omObject.buildQuery(doc);

    // An empty key query would match the whole target table, so the object is skipped with a
    // warning.
    if (query.isEmpty()) {
      migReport.addWarning(() ->
          String.format("An empty query was encountered which is dangerous! Table: %s, Entry: %s", table,
              copyEntry.toJson()));
      return;
    }

    boolean withLife = omObject.hasLifecycles();
    if (withLife) {
      // The target object lives under the target lifecycle, so the query is changed to match it
      // there.
      query.put("Lifecycle", migCtx.getToLifecycle());
    }
    detailData = table + ": " + MigrationUtilities.queryToString(query);
    String targetId = null;

    // Referential integrity rows whose foreign family is not in the family filter set are skipped,
    // and the connection is rolled back.
    if (StringUtils.equals(table, "ReferentialIntegrity")
        && !migCtx.getFamilyFilterSet().contains(doc.getString("RefForeignFamily"))) {
      detailData =
          "Skipped - not in Product Family Filter: " + detailData + " Found in Family: " + doc.getString("RefForeignFamily");
      if (copyEntry != null && !StringUtils.isEmpty(copyEntry.getString("Trigger"))) {
        detailData += ", " + copyEntry.getString("Trigger");
      }
      skipObject(detailData);
      toConn.rollback();
      return;
    }

    // The existing target is read before deletion so its nwId and lock status are known; for menus
    // it comes from the rows already deleted by deleteMenus.
    Document existingDoc = findTargetObject(table, doc, query);
    if (existingDoc != null) {
      targetId = (existingDoc.getString("nwId"));
      String objectStatus = existingDoc.getString("ObjectStatus");
      // A lifecycle object with status LOCK or CHECK in the target is counted as failed and not
      // overwritten, unless locks are ignored.
      if (!migCtx.getIgnoreLocks() && withLife && StringUtils.equalsAny(objectStatus, "LOCK", "CHECK")) {
        detailData = "Locked: " + detailData;
        failObject(detailData);
        return;
      }
    }

    // Objects outside the family filter either fail or are skipped, depending on the entry's
    // FailOnFamilyMismatch. Tables in REPORT_BLACKLIST are skipped without a report line, and both
    // cases roll back.
    if (MigrationsValidations.skipBasedOnFamily(table, targetId, doc, copyEntry,migCtx.getFamilyFilterSet(), migCtx.isEnforceFamilyFilter())) {
      if (!MigrationReport.REPORT_BLACKLIST.contains(table)) {
        detailData = " - not in Product Family Filter: " + detailData + " Found in Family: " + doc.getString("SystemGroup");
        String trigger = copyEntry.getString("Trigger");
        if (!StringUtils.isEmpty(trigger)) {
          detailData += ", " + copyEntry.getString("Trigger");
        }
        boolean failOnFamilyMismatch = copyEntry.getBoolean("FailOnFamilyMismatch", false);
        if (failOnFamilyMismatch) {
          detailData = "Failed" + detailData;
          failObject(detailData);
        } else {
          detailData = "Skipped" + detailData;
          skipObject(detailData);
        }
      }
      toConn.rollback();
      return;
    }

    // @Todo may pull this out into the upper block - investigate how many tables we are skipping in
    // the baseTenant if the filter is used that way will have two calls to the same function...
    // if we want to omit from processing then still truncate but don't process must be differentiated from failure mode
    typeProcessing.process(table, doc, copyEntry);

    // The delete must remove exactly zero or one object. For example, a count of 2 means the key
    // query is not unique, so the object is skipped with a warning and rolled back before any
    // insert.
    if (!StringUtils.equalsAny(table, "ReferentialIntegrity", "Menus")) {
      deleted =
          MigrationUtilities.delete(table, type, toConn, query, getAllFieldTypeMap());

      if (deleted < 0 || deleted > 1) {
        migReport.addWarning(() ->
            String.format(
                "Skipping object in table %s because the delete in the target zone is deleting more objects than will be inserted. Deleted: %s, Query: %s, Copy Entry: %s",
                table, deleted, query.toJson(), copyEntry.toJson()));
        toConn.rollback();
        return;
      }
    } else {
      deleted = 0L;
    }

    // The row is changed to the target lifecycle and, for tenant moves, the target tenant, and is
    // always inserted unlocked with status OPEN.
    if (withLife) {
      doc.put("Lifecycle", migCtx.getToLifecycle());
    }

    boolean changeTenant = migCtx.isMoveTenantObjects();
    if (changeTenant) {
      doc.put("nwTenantStripe", migCtx.getTargetTenant());
    }

    doc.put("ObjectStatus", "OPEN");
    doc.put("UserLock", "");

    // The source nwId is kept before the insert because translations, header/detail copies and
    // attachments need it.
    String existingSourceId = doc.getString("nwId");
    AttMigUtils.slimeBadAttachmentGroupId(doc, table, existingSourceId);
    // Adds a new audit entry to any existing MigrationAudit list, so an object migrated twice
    // carries two entries.
    addMigrationAuditData(doc, copyEntry);

    // The savepoint lets attemptInsert undo a failed insert attempt without undoing the delete
    // above.
    toConn.setSavePoint();
    String newTargetId;
    try {
      newTargetId = attemptInsert(table, type, doc, query, detailData);
      // A null id means the insert count was not 1, which attemptInsert has already reported and
      // rolled back.
      if (newTargetId == null) {
        return;
      }
      processTranslations(table, type, newTargetId, existingSourceId, existingDoc, copyEntry);
      queueGenerations(table, doc, newTargetId);
      migrateHDs(table, doc, existingSourceId, targetId, newTargetId);
    } catch (NwException ex) {
      NwServerLogger.info(() -> "Failed insert: ", ex);
      detailData = " Failed to insert:  " + detailData + " - " + ex.getLocalizedMessage();
      failObject(detailData);
      toConn.rollback();
      return;
    }
    // targetId is the id of the target object that was replaced, or null when the object is new.
    migReport.reportOnMigration(table, detailData, doc, copyEntry, deleted, targetId,
        migCtx.getFamilyFilterSet());

    commitChanges(toConn, doc, table);
    // Inserted table schemas are tracked for the final cache clear, and the object cache is told
    // about the insert.
    if (StringUtils.equals(table, "TableSchemas")) {
      tablesInserted.add(doc.getString("TableSchema"));
      ObjectCacheService.getService().notifyTableOperation(nwToCtx, ObjectCacheService.TableOperationType.INSERT, BdmType.TENANTCORE, "TableSchemas", List.of("TableSchema"), doc);
    }

    // The migrator is created once and reused; it reports problems as warnings through the
    // migration report.
    attachmentMigrator = Objects.requireNonNullElseGet(attachmentMigrator,
        () -> AttachmentMigrator.getInstance(nwFromCtx, nwToCtx, nwTableMetadataCtx, migReport::addWarning));

    // This should be the last thing we do since the [attachmentMigrator] expects the target objectId
    attachmentMigrator.migrateAttachments(table, doc, Objects.requireNonNull(newTargetId,
        "newTargetId should not be null at this point!")
    );
  }

  private Document findTargetObject(String table, Document doc, Document query) throws NwException {
    OMObject omObject = getOmObject(table);
    BdmType type = omObject.getBdmType();

    // deleteMenus has already removed target menus, so the earlier record is taken out of
    // deletedMenus by its key; taking it out also keeps it out of the "deleted but not replaced"
    // messages.
    if (StringUtils.equals(table, "Menus")) {
      String name = doc.getString(omObject.getKey());
      return deletedMenus.remove(name);
    }

    // A separate uncached connection with the target connection's context reads the first matching
    // target row, or null if there is none.
    try (NwDbConnection fetchConn = NwDbConnection.getUncachedConnection(toConn.getCtx(), type);
         NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(toConn.getCtx(), new NwDbTableTypeEntry(table, type))
             .setFilterCriteria(query)
             .setFieldTypeMap(getAllFieldTypeMap())
             .setStreamMode(true)
             .build()
             .execute(fetchConn)) {
      if (resultSet.hasNext()) {
        return resultSet.next();
      }
    }
    return null;
  }

  /**
   * Public so that helpers can add to the same skip count and report.
   */
  public void skipObject(String detailData) {
    migReport.addSkipped(() -> detailData);
    migReport.incrementSkippedCopies(1);
  }

  public void failObject(String detailData) {
    migReport.addRejected(() -> detailData);
    migReport.incrementFailedCopies(1);
  }

  private String attemptInsert(String table, BdmType type, Document doc, Document query, String detailData)
      throws NwException {
    // With the obscured context user, both ObjectOwner and the insert user are replaced by the
    // fixed service account value.
    if (migCtx.getObscureCtxUser()) {
      doc.put("ObjectOwner", "service-account@vendor.example"); //overwrite Object Owner since the obscured user should be used as ctx user.
    }

    String obscureCtxUsername = (migCtx.getObscureCtxUser()) ? "service-account@vendor.example" : null;
	// When this call to copyingToSelf is true, an empty nwId is passed instead of the source id;
	// otherwise the source nwId is kept.
	String nwId = (MigrationsValidations.copyingToSelf(type, nwFromCtx, nwToCtx, StringUtils.equals(nwFromCtx.getTenant(), nwToCtx.getTenant()), true)) ? "" : doc.getString("nwId");
    NwDbInsertStatement insertStatement = new NwDbInsertStatementLowLevelBuilder(toConn.getCtx(), new NwDbTableTypeEntry(table, type), doc)
            .setUser(obscureCtxUsername)
	        .setNwId(nwId)
            .build();

    // Tenant core rows have their metadata locks cleared before the insert.
    if (type == BdmType.TENANTCORE) {
      MigrationUtilities.clearMetadataLocks(table, doc);
    }

    // Up to five attempts: each failure rolls back to the savepoint and deletes by the key query
    // again, and the fifth failure rethrows to copyOneDoc.
    int attempts = 1;
    do {
      try {
        NwDbInsertResult insertResult = insertStatement.execute(toConn);
        int cnt = insertResult.getNumberOfRecordsInserted();
        // Any count other than exactly one is treated as a failure: it is reported, rolled back,
        // and null is returned.
        if (cnt != 1) {
          detailData = "Failed - nothing inserted: " + detailData;
          failObject(detailData);
          toConn.rollback();
          return null;
        }
        return insertResult.getNwId();
      } catch (NwException ex) {
        //TODO figure out this exception catcher and 
        //its only use case
        toConn.rollbackSavepoint();
        MigrationUtilities.delete(table, type, toConn, query, getAllFieldTypeMap());
        if (attempts == 5) {
          throw ex;
        }
        attempts++;
      }
    } while (true);
  }

  private void addMigrationAuditData(Document record, Document entry) throws NwException {
    List<Document> auditRecords = DataUtils.getDocList(record, "MigrationAudit", new ArrayList<>());
    MigrationAuditSub auditRecord = new MigrationAuditSub()
        .setSourceMigrationName(getName())
        .setStartingZone(migCtx.getFromZone())
        .setDestinationZone(migCtx.getToZone())
        .setNwCreatedByUser(nwCtx.getUser())
        .setNwCreatedDate(MigrationBatchService.getCreatedDate(nwCtx));

    // Only dependent copies record their Trigger text in the audit details.
    if (entry.getBoolean("IsDependent", false)) {
      auditRecord.setMigrationAuditDetails(entry.getString("Trigger", ""));
    }
    auditRecords.add(auditRecord.toDoc());
    record.put("MigrationAudit", auditRecords);
  }

  private void processTranslations(String table, BdmType type, String newId, String sourceId, Document targetDoc, Document entry) throws NwException {
    String targetId = null;
    // targetId belongs to the object that was replaced; it stays null for a new object.
    if (targetDoc != null) {
      targetId = targetDoc.getString("nwId");
    }

    // Translations are copied only for translatable tables and only after an insert returned an
    // id.
    if (StringUtils.isNotEmpty(newId) && MigrationUtilities.isTranslatableTable(nwTableMetadataCtx, table)) {
      CopyBusinessTranslations copyBusinessTranslations = new CopyBusinessTranslations.Builder()
              .setFromCtx(nwFromCtx)
              .setFromTenant(nwFromCtx.getTenant())
              .setToCtx(nwToCtx)
              .setToTenant(nwToCtx.getTenant())
              .setTableMetadataCtx(nwTableMetadataCtx)
              .setTableType(type)
              .setTable(table)
              .build();

      CopyBusinessTranslations.Report report = copyBusinessTranslations.process(toConn, sourceId, targetId, newId);

      if (report.hasSomethingToReport()) {
        // For menus the earlier translations were cleared by deleteMenus, so the count saved on
        // the deleted record is put into the report.
        if (StringUtils.equals(table, "Menus") && targetDoc != null) {
          Long deleted = targetDoc.getLong("DELETED_TRANSLATIONS");
          report.setDeleted(deleted);
        }
        // The report text is stored on the copy entry, where the migration report can pick it up
        // later.
        entry.put("TenantCoreTransferReport", report.toString());
      }
    }
  }

  /**
   * In order to process all gens at the end. These are the ASSETS that we want to gen.
   */
  private void queueGenerations(String table, Document doc, String newTargetId) {
    // Applications other than SecurityGroup types and all logic blocks are queued by their new
    // target id; generateAssets turns these lists into batch jobs.
    if (StringUtils.equals(table, "Applications") && !StringUtils.equals(doc.getString("ApplicationType"),
        "SecurityGroup")) {
      transferManifests.appsToGen.add(newTargetId);
    } else if (StringUtils.equals(table, "LogicBlocks")) {
      transferManifests.blocksToGen.add(newTargetId);
    }
  }

  /**
   * Copies the detail records of header/detail tables (workflows and lookups)
   */
  private void migrateHDs(String table, Document doc, String existingSourceId, String existingTargetId, String newTargetId) throws NwException {
    // HD Migration - if about to insert into HD mains as needed
    if (StringUtils.equals(table, "WorkflowHeader")) {
      // The header row is already inserted, so HDMigration skips it and uses the new id to attach
      // the copied detail rows. It deletes the details under the replaced header's id and matches
      // details by the shared name field.
      doc.put("nwId", newTargetId);
      // Detail rows are read through the source connection set in processCopy and written through
      // the target connection set for the current type.
      HDMigration hdMig = new HDMigration.Builder(fromConn, toConn, BdmType.TENANTCOREADMIN, "WorkflowHeader", "WorkflowDetail",
          new Document("WorkflowName", doc.get("WorkflowName")), getAllFieldTypeMap()).setSkipHeader(true)
          .setFromHeaderId(existingSourceId).setNewHeader(doc).setDeleteHeaderId(existingTargetId)
          .setCommonFields(Collections.singletonList("WorkflowName")).build();
      hdMig.copy();
    }
    if (StringUtils.equals(table, "Lookups")) {
      doc.put("nwId", newTargetId);
      HDMigration hdMig = new HDMigration.Builder(fromConn, toConn, BdmType.TENANTCOREADMIN, "Lookups", "LookupKeys",
          new Document("LookupName", doc.get("LookupName")), getAllFieldTypeMap()).setSkipHeader(true)
          .setNewHeader(doc).setFromHeaderId(existingSourceId).setDeleteHeaderId(existingTargetId).setCommonFields(Collections
          .singletonList("LookupName")).setAltDelKey("LookupName").build();
      hdMig.copy();
    }
  }

  /**
   * This is a hard-coded special case to keep certain types of data transfers from being blocked for
   * potential duplicates
   */
  private static void reconcileTransferEntry(String table, String keyIn, Document entry) {
    // The first matching case copies the transfer-specific field into the key field; for example,
    // a Reports entry with ReportNameTextTL "Sales" gets ReportName "Sales".
    if (StringUtils.equals(keyIn, "LogicBlock")) {
      entry.put(keyIn, entry.getString("LogicBlockLookup"));
    } else if (StringUtils.equals(table, "Reports") && StringUtils.equals(keyIn, "ReportName")) {
      entry.put(keyIn, entry.getString("ReportNameTextTL"));
    } else if (StringUtils.equals(keyIn, "ContentItemKeyName")) {
      entry.put(keyIn, entry.getString("ContentItemCollectionToTransfer"));
    } else if (StringUtils.equals(table, "DocV2ContentUnits")) {
      entry.put(keyIn, entry.getString("DocContentUnitNameLookup"));
    } else if (StringUtils.equals(table, "RestrictedFields")) {
      entry.put(keyIn, entry.getString("RestrictedFields"));
    } else if (StringUtils.equals(table, "WorkflowSecurity")) {
      entry.put(keyIn, entry.getString("WorkflowSecurityProfile"));
    } else if (StringUtils.equals(table, "WorkflowRestrictedFields")) {
      entry.put(keyIn, entry.getString("WorkflowRestrictedFieldProfile"));
    }
  }

  /**
   * Replaces the query for table types whose transfer entry identifies the objects by other fields
   * than the table key.
   */
  private static Document reconcileQuery(OMObject currentObject, String table, Document entry, Document query) {
    // AppSettings are selected by application and AutomaticNumberDefinition entries with Indexes
    // by table schema. Menus with an empty key query are rebuilt from the alternate menu keys;
    // every other type keeps the query.
    if (StringUtils.equals("AppSettings", table) && entry.containsKey("ApplicationName")) {
      return new Document("ApplicationName", entry.getString("ApplicationName"));
    } else if (StringUtils.equals("AutomaticNumberDefinition", table) && entry.containsKey("Indexes")) {
      return new Document("TableSchema", entry.getString("TableSchema"));
    } else if (StringUtils.equals("Menus", table) && query.isEmpty()) {
      return currentObject.buildQuery(MigrationUtilities.MIGRATION_ALT_MENU_KEYS, entry, true);
    } else {
      return query;
    }
  }

  private void deleteMenus(NwDbConnection toConn, Document query) throws NwException {
    String detailData = "Menus: " + MigrationUtilities.queryToString(query);

    try (NwDbConnection menuConn = NwDbConnection.getUncachedConnection(nwToCtx, MigrationUtilities.MENU_TABLE_ENTRY.getTableType())) {
      // Matching target menus are read before the bulk delete so their translations can be cleared
      // and each one saved by MenuUniqueKey with its deleted translation count.
      NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwToCtx, MigrationUtilities.MENU_TABLE_ENTRY)
          .setSkipTenancy(true)
          .setSkipNateProcessing(true)
          .setStreamMode(true)
          .setFilterCriteria(query)
          .setFieldTypeMap(getAllFieldTypeMap())
          .build()
          .execute(menuConn);
      CopyBusinessTranslations copyTranslations = new CopyBusinessTranslations.Builder()
          .setToCtx(nwToCtx)
          .setToTenant(nwToCtx.getTenant())
          .setTableMetadataCtx(nwTableMetadataCtx)
          .setTableType(BdmType.TENANTCOREADMIN)
          .setTable("Menus")
          .buildForDelete();

      while (result.hasNext()) {
        Document next = result.next();
        String id = next.getString("nwId");
        String name = next.getString("MenuUniqueKey");

        CopyBusinessTranslations.Report report = copyTranslations.clearTargetTranslationsByRecordId(toConn, id);
        deletedMenus.put(name, next.append("DELETED_TRANSLATIONS", report.getDeleted()));
      }
      
      // One delete then removes every matching menu; its count appears in the report message.
      NwDbDeleteResult menuDelete = new NwDbDeleteStatementLowLevelBuilder(nwToCtx, MigrationUtilities.MENU_TABLE_ENTRY)
              .setSkipTenancy(true)
              .setSkipNateProcessing(true)
              .setFilterCriteriaAndFieldTypeMap(query, getAllFieldTypeMap())
              .build()
              .execute(toConn);
      
      migReport.addMessage(() -> "Ran bulk delete: " + detailData + ". Number Deleted: " + menuDelete.getNumberOfRecordsDeleted());
    } catch (Exception ex) {
      String warningMessage = "Error deleting menus: Query: " + MigrationUtilities.queryToString(query) + "Error: ";
      NwServerLogger.warning(() -> warningMessage, ex);
    }
    // Commits the delete, or rolls it back in draft mode, before the menu objects are copied.
    commitChanges(toConn, null, "Menus");
  }

  private void deleteReferentialIntegrity(NwDbConnection toConn, Document query) throws NwException {
    String detailData = "ReferentialIntegrity" + ": " + MigrationUtilities.queryToString(query);
    try {
      // The delete is not committed here; it stays in the target connection's open transaction
      // with the copies that follow.
      NwDbDeleteStatement deleteStatement = new NwDbDeleteStatementLowLevelBuilder(toConn.getCtx(), MigrationUtilities.REF_TABLE_ENTRY)
          .setSkipTenancy(true)
          .setSkipNateProcessing(true)
          .setFilterCriteriaAndFieldTypeMap(query, getAllFieldTypeMap())
          .build();

      NwDbDeleteResult deleteResult = deleteStatement.execute(toConn);

      // A report line is written only when rows were actually deleted.
      if (deleteResult.getNumberOfRecordsDeleted() != 0) {
        detailData += " deleted: " + deleteResult.getNumberOfRecordsDeleted();
        migReport.addTransfer(detailData);
      }
    } catch (NwException ex) {
      // A failed delete is counted as a rejection and rolled back; the copy of the entry still
      // goes ahead.
      detailData =
          "Failed trying to delete matching records from table: ReferentialIntegrity. Error: " + ex.getLocalizedMessage() + ": Query" + detailData;
      failObject(detailData);
      toConn.rollback();
    }
  }


  /**
   * Tracked unfound missing records and records where the newer version is caught by the lifecycle
   * filter
   * 
   * @param tableEntry
   * @param copyEntry
   * @param cnt
   * @param query
   * @throws NwException
   */
  private void trackFailures(NwDbTableTypeEntry tableEntry, Document copyEntry, int cnt, Document query)
      throws NwException {
    // Reports only when no source row matched, no date filter is set, and the entry is not
    // automatic (unless not-found errors are forced) and not ForceIgnore.
    Predicate<Document> shouldReport = doc -> {
      if (cnt == 0 && migCtx.getDateLast() == null && copyEntry != null) {
        if (!copyEntry.getBoolean("Auto", false) || migCtx.isForceNotFoundErrors()) {
          return !copyEntry.getBoolean("ForceIgnore", false);
        }
      }
      return false;
    };
    if (shouldReport.test(copyEntry)) {
      boolean migratingBaseTenant = StringUtils.equals(nwFromCtx.getTenant(), nwFromCtx.getBaseTenant());
      boolean isDependent = copyEntry.getBoolean("IsDependent", false);
      String table = tableEntry.getTableName();
      // A dependency missing from a non-base tenant but found in the base tenant is counted as
      // skipped rather than failed.
      if (isDependent && !migratingBaseTenant && isInBaseTenant(nwFromCtx, tableEntry, query)) {
        skipObject(
            String.format("Skipping dependency: %s: %s because it exists in the base tenant", table,
                MigrationUtilities.queryToString(query)));
      } else {
        String detail = "Missing: " + table + ": " + MigrationUtilities.queryToString(query);

        String trigger = copyEntry.getString("Trigger");
        if (!StringUtils.isEmpty(trigger)) {
          detail += ", " + trigger;
        }

        failObject(detail);
      }
    }
  }

  /**
   * Holds data on objects we've inserted already to prevent duplicates and unnecessary inserts for
   * oft dependent tables
   */
  private boolean checkIfProcessed(String table, Document row, boolean addToProcessed)
      throws NwSysObjectLifecycleException {
    // The key comes from the table's key fields; each table gets its own set the first time it is
    // checked.
    String key = getOmObject(table).buildKey(row); //TODO: switch to NwDbDocKey
    Set<String> processedKeys = processedObjects.computeIfAbsent(table, k -> new HashSet<>());

    if (processedKeys.contains(key)) {
      return true;
    }

    // With addToProcessed false this is only a lookup, so the caller can ask without marking the
    // key as seen.
    if (addToProcessed) {
      processedKeys.add(key);
    }
    return false;
  }

  private void commitChanges(NwDbConnection toConn, Document doc, String table) throws NwException {
    // In draft mode every object is rolled back after being processed, so nothing is kept and no
    // tables are created.
    if(migCtx.getCopyDraftMode()) {
        toConn.rollback();
      } else {
      toConn.commit();
      processIndexCreation(table, doc, toConn);
    }
  }

  private void processIndexCreation(String table, Document tableDoc, NwDbConnection toConn) {
    // Only runs for table schemas when table creation is requested; errors are reported as
    // rejections and never thrown.
    if (migCtx.getCreateTables() && StringUtils.equals(table, "TableSchemas")) {
      String tableName = tableDoc.getString("TableSchema");
      try {
        // Create the table and refresh its indexes unless already done in this migration
        String tableType = tableDoc.getString("TableSchemaType", "");
        NwTableType nwTableType = NwTableType.getEnum(tableType);
        // An unknown TableSchemaType raises an exception, which the catch below turns into a
        // reported failure.
        if (nwTableType == null) {
          throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.INVALID_TABLE, table, tableType); //THIS SHOULDN'T HAPPEN
        }

        // Only persisted tables are created, each name at most once per run, and only when the
        // target cloud uses the same database.
        if (nwTableType.isPersisted() && !createdIndexes.contains(tableName)) {
          BdmType typeOfTable = BdmType.convertType(tableDoc.getString("SchemaCategory"));
          if (MigrationUtilities.cloudIsInSameDB(nwToCtx, typeOfTable)) {
            migReport.addCreatedTableMessage(() -> "Creating table: " + tableName);
            // The table and its indexes are created in the metadata context's child zones, using
            // the target connection.
            Set<String> childZones = new ZoneSearchUtils().getChildZones(nwTableMetadataCtx, typeOfTable);
            TableSchemaDDLSync.createTableAll(nwTableMetadataCtx, childZones, tableDoc, toConn);
            TableSchemaDDLSync.refreshIndexesAll(nwTableMetadataCtx, childZones, null, tableDoc, toConn, false, false);
            createdIndexes.add(tableName);
          }
        }
      } catch (NwException ex) {
        failObject(String.format("Failed to create table or refresh indexes for table %s. Try creating in TableSchemas "
            + "Application. Error: %s.", tableName, ex.getTranslatedMessage(nwCtx.getLocale())));

        NwServerLogger.info(() -> "Failed to create index or table: ", ex);
      }
    }
  }

  private static void addLastModifiedToQuery(Document query, String table, ZonedDateTime dateLast) {
    // Menus and referential integrity are never filtered by date.
    if (dateLast != null && !StringUtils.equalsAny(table, "Menus", "ReferentialIntegrity")) {
      // Filters on objects modified at or after dateLast
      query.put("nwLastModifiedDate", new Document("$ge", NwDateUtils.toISODateTime(dateLast)));
    }
  }

  public Document getResults() {
    // Builds the report from the final counters and writes the progress one last time.
    Document results = migReport.buildReport(migCtx);
    MigrationBatchService.updateBatchProgressFromContext(nwCtx,
      migReport.getProgressCnt() + " out of " + transferManifests.getTotalTransfers());
    return results;
  }

  public String getNotifyMsg() {
    return migReport.getSummaryMessage();
  }

  private void isBatchJobTerminated() throws NwException {
    // Called before each copy table and each source row, so a terminated job stops within one
    // object by throwing TERMINATED_JOB.
    if (MigrationBatchService.isBatchJobTerminated(nwCtx)) {
      throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.TERMINATED_JOB);
    }
  }
}
