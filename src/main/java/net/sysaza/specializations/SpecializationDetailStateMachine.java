/*
 * Drives a specialization detail through its lifecycle states: activation, deactivation and data
 * purge. transitionState first checks the requested move against a fixed transition table, then
 * runs the matching action and always clears the tenant-and-zone specialization cache afterwards.
 * Activation and deactivation start application generation jobs and poll them until they finish or
 * time out, recording job progress on the detail. Purging first finds the families no other active
 * specialization uses, deletes business data found through table schema records in those families,
 * and only then deletes the metadata records themselves, including those schema records. Each path
 * ends by setting and saving the detail's new state.
 */
package net.sysaza.specializations;

import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.applications.api.metadata.applications.ApplicationDefinition;
import net.sysaza.batch.BatchJobDetails;
import net.sysaza.batch.BatchJobService;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchJobWaitConfiguration;
import net.sysaza.batch.BatchJobWaitTimeoutException;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.TableSchemaUtils;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.logicblocks.LogicBlockObjectLifecycle;
import net.sysaza.dataaccess.menus.Menus;
import net.sysaza.generationhandler.GenerationDriver;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.metadata.objects.NwLoadableCloudTenantAdminObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.specializations.activationnotification.ActivationNotificationService;
import net.sysaza.specializations.authorizationverification.SpecializationAuthorizationHeader;
import net.sysaza.specializations.authorizationverification.SpecializationAuthorizationService;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Holds no instance state; every method works only on the context and detail passed in, plus the
 * static tables below.
 */
class SpecializationDetailStateMachine {

  /**
   * Gives the type of the tenant stripe field so the field-removal update can type its filter.
   */
  private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = Map.of("nwTenantStripe",
      NwDataFieldType.TEXT);
  /**
   * Built once at class load; maps each starting state to the only states it may move to.
   */
  private static final Map<SpecializationState, Set<SpecializationState>> VALID_TRANSITIONS = buildValidTransitions();

  boolean transitionState(@NonNull final NwContext ctx, @NonNull final SpecializationDetail specialization,
      @NonNull final SpecializationState fromState, @NonNull final SpecializationState toState) throws NwException {
    // Runs before the switch and outside the try, so an illegal move throws without touching data
    // or the cache.
    validateTransition(fromState, toState);
    boolean result;
    try {
      // Only ACTIVE, DEACTIVATED and PURGED have actions; a transition the table allows, such as
      // INACTIVE to ACTIVATING, still ends in INVALID_TARGET_STATE here.
      switch (toState) {
      case ACTIVE:
        result = activate(ctx, specialization);
        break;
      case DEACTIVATED:
        result = deactivate(ctx, specialization);
        break;
      case PURGED:
        result = purgeData(ctx, specialization);
        break;
      default:
        throw new NwSpecializationException(NwSpecializationException.ErrorCode.INVALID_TARGET_STATE,
            toState.toString());
      }
    } finally {
      /* after any state transition, clear specialization cache */
      SpecializationCacheManager.getInstance().clearByTenantAndZone(specialization.getTenant(),
          specialization.getZone());
    }
    return result;
  }

  boolean activate(@NonNull final NwContext ctx, @NonNull final SpecializationDetail specialization)
      throws NwException {
    // The caller's lifecycle is saved so the finally block can restore it whichever branch ran or
    // threw.
    final String orgLifecycle = ctx.getLifecycle();
    boolean success = true;
    /* always activate on the base lifecycle */
    try {
      ctx.setLifecycle(ctx.getZoneData().getBaseLife());
      boolean authorized;
      // A specialization owned by the activating tenant needs no header or authorization check,
      // and no emails are sent for it.
      if (SpecializationUtils.specializationIsOwnedByActivatingTenant(ctx, specialization.getTenant(), specialization)) {
        authorized = true;
      } else {
        /* for foreign solutions, get the auth header and ask for authorization */
        final SpecializationAuthorizationHeader authHeader = retrieveAuthHeader(specialization);
        authorized = tenantActivationIsAuthorized(ctx, specialization, authHeader);
        // Emails go out for both outcomes; the authorized flag is passed so the notification can
        // report a refusal as well as a success.
        sendActivationEmails(ctx, specialization, authorized, authHeader);
      }
      if (!authorized) {
        // cancelActivation always throws, so an unauthorized activation never returns a value from
        // here.
        success = cancelActivation(ctx, specialization);
      } else {
        success = performMetadataActivation(ctx, specialization);
      }
    } finally {
      ctx.setLifecycle(orgLifecycle);
    }
    return success;
  }

  private static SpecializationAuthorizationHeader retrieveAuthHeader(
      @NonNull final SpecializationDetail specialization) throws NwException {
    final String activatingTenant = specialization.getTenant();
    final String activatingZone = specialization.getZone();
    return SpecializationAuthorizationService.getInstance().retrieveAuthHeader(activatingTenant, activatingZone);
  }

  private static boolean tenantActivationIsAuthorized(@NonNull final NwContext nwCtx,
      @NonNull final SpecializationDetail specialization, final SpecializationAuthorizationHeader authHeader)
      throws NwException {
    final String activatingTenant = specialization.getTenant();
    final String activatingZone = specialization.getZone();
    return SpecializationAuthorizationService.getInstance().isActivationAuthorized(nwCtx, activatingTenant,
        activatingZone, specialization, authHeader);
  }

  private static void sendActivationEmails(@NonNull final NwContext nwCtx,
      @NonNull final SpecializationDetail specialization, @NonNull final boolean authorized,
      @Nullable final SpecializationAuthorizationHeader authHeader) throws NwException {
    ActivationNotificationService.getInstance().sendActivationNotificationMessage(nwCtx, specialization, authorized,
        authHeader);
  }

  private static void sendDeactivationEmails(@NonNull final NwContext nwCtx,
      @NonNull final SpecializationDetail specialization, @Nullable final SpecializationAuthorizationHeader authHeader)
      throws NwException {
    ActivationNotificationService.getInstance().sendDeactivationNotificationMessage(nwCtx, specialization, authHeader);
  }

  private static boolean cancelActivation(@NonNull final NwContext ctx,
      @NonNull final SpecializationDetail specialization) throws NwException {
    // The error state is saved and committed in a separate transaction so it is stored apart from
    // whatever the caller's context does once the exception below propagates.
    try (NwContext clonedCtx = ctx.cloneForNewTxn()) {
      specialization.setState(clonedCtx, SpecializationState.ACTIVATION_ERROR);
      specialization.save(clonedCtx);
      clonedCtx.commit();
    }
    // Thrown after the commit, so the detail is already marked ACTIVATION_ERROR when the caller
    // sees the failure.
    throw new NwSysSpecializationsRunTimeException(
        NwSysSpecializationsRunTimeException.ErrorCode.UNAUTHORIZED_ACTIVATION, specialization.getName(),
        specialization.getZone());
  }

  /**
   * Activates the specialized applications and updates the detail state.
   * 
   * @return true if all generation jobs succeed; otherwise, false.
   * @throws NwException
   */
  private boolean performMetadataActivation(@NonNull final NwContext ctx,
      @NonNull final SpecializationDetail specialization) throws NwException {
    boolean success = true;
    /* activate the application specializations */
    final Collection<Document> apps = specialization.getAppsToSpecialize(ctx);
    // With no apps, or no job ids returned, success stays true and the detail goes straight to
    // ACTIVE.
    if (!apps.isEmpty()) {
      final SpecializationStateManagementUtils.GenerationJobResults generationJobResults = SpecializationStateManagementUtils
          .activateApplicationSpecializations(ctx, specialization, apps);
      final Set<String> genJobIds = generationJobResults.getGenJobIds();
      if (CollectionUtils.isNotEmpty(genJobIds)) {
        // Blocks until all jobs end or the configured timeout passes; a timeout counts as failure.
        success = monitorSpecializationJobs(ctx, specialization, genJobIds);
      }
    }
    /* Update detail state */
    if (success) {
      specialization.setState(ctx, SpecializationState.ACTIVE);
    } else {
      specialization.setState(ctx, SpecializationState.ACTIVATION_ERROR);
    }
    // Saved on the caller's context, unlike cancelActivation, so this state change is part of the
    // caller's transaction.
    specialization.save(ctx);
    return success;
  }

  boolean deactivate(@NonNull final NwContext ctx, @NonNull final SpecializationDetail specialization)
      throws NwException {
    SpecializationAuthorizationHeader authHeader = null;
    boolean success = true;
    // As in activate, the header is fetched and emails are sent only for a specialization the
    // activating tenant does not own; otherwise authHeader stays null.
    if (!SpecializationUtils.specializationIsOwnedByActivatingTenant(ctx, specialization.getTenant(), specialization)) {
      authHeader = retrieveAuthHeader(specialization);
      sendDeactivationEmails(ctx, specialization, authHeader);
    }
    // Collected into a set so an application listed twice is looked up and regenerated once.
    final Set<String> appNames = specialization.getSpecializedApps().stream()
        .map(CustomizedApplication::getApplicationName).collect(Collectors.toSet());
    // Names with no application record in the base lifecycle are dropped, so fewer ids than names
    // may be regenerated.
    final Collection<String> appNwIds = getCustomizedAppNwIds(ctx, appNames);
    final SpecializationStateManagementUtils.GenerationJobResults generationJobResults = SpecializationStateManagementUtils
        .generateApplications(ctx, appNwIds);
    final Set<String> genJobIds = generationJobResults.getGenJobIds();
    if (CollectionUtils.isNotEmpty(genJobIds)) {
      success = monitorSpecializationJobs(ctx, specialization, genJobIds);
    }
    /* reload the specialization before saving its new state */
    final SpecializationDetail refreshedSpecialization = refetchSpecializationDetail(ctx, specialization);
    if (success) {
      refreshedSpecialization.setState(ctx, SpecializationState.DEACTIVATED);
    } else {
      refreshedSpecialization.setState(ctx, SpecializationState.DEACTIVATION_ERROR);
    }
    refreshedSpecialization.save(ctx);
    // Returns true for both outcomes; a failed or timed-out regeneration is visible only as
    // DEACTIVATION_ERROR in the saved state.
    return true;
  }

  private static SpecializationDetail refetchSpecializationDetail(@NonNull final NwContext ctx,
      @NonNull final SpecializationDetail specialization) throws NwException {
    // The header is loaded by the combined tenant-and-zone key, the same pair the cache is cleared
    // by.
    final String loaderKey = SpecializationUtils.concatenateTenantZoneKey(specialization.getTenant(),
        specialization.getZone());
    final SpecializationHeaderImpl header = NwLoadableCloudTenantAdminObject.loadViaName(SpecializationHeaderImpl.class,
        ctx, loaderKey);
    SpecializationDetail result;
    // The detail's runtime type picks which list of the header is searched by name: solution
    // details, or otherwise localization details.
    if (specialization instanceof SpecializationSolutionDetail) {
      result = header.getSolutionDetail(ctx, specialization.getName());
    } else {
      result = header.getLocalizationDetail(ctx, specialization.getName());
    }
    return result;
  }

  boolean purgeData(@NonNull final NwContext ctx, @NonNull final SpecializationDetail specialization)
      throws NwException {
    // Set the families to purge
    final List<String> purgeFamilies = determinePurgeFamilies(ctx, specialization);
    // Purge business data
    purgeBusinessData(ctx, purgeFamilies);
    // Purge metadata
    purgeMetadata(ctx, specialization, purgeFamilies);
    // Update detail state
    specialization.setState(ctx, SpecializationState.PURGED);
    specialization.save(ctx);
    // Always true when no exception escapes; per-table failures in the business data purge are
    // only logged.
    return true;
  }

  void validateTransition(@NonNull final SpecializationState fromState, @NonNull final SpecializationState toState) {
    // Checks at runtime as well, since the annotations alone do not stop a null from reaching the
    // map lookup.
    Objects.requireNonNull(fromState, "fromState can not be null");
    Objects.requireNonNull(toState, "toState can not be null");

    // Example: fromState ACTIVE allows only DEACTIVATING, so a request from ACTIVE to DEACTIVATED
    // throws INCORRECT_STARTING_STATE.
    if (!VALID_TRANSITIONS.get(fromState).contains(toState)) {
      throw new NwSpecializationException(NwSpecializationException.ErrorCode.INCORRECT_STARTING_STATE,
          fromState.toString(), toState.toString());
    }
  }

  private static Map<SpecializationState, Set<SpecializationState>> buildValidTransitions() {
    final EnumMap<SpecializationState, Set<SpecializationState>> result = new EnumMap<>(SpecializationState.class);

    // Each forward step passes through an in-progress state, and each error state leads only back
    // to its in-progress state, allowing a retry.
    result.put(SpecializationState.INACTIVE, EnumSet.of(SpecializationState.ACTIVATING));
    result.put(SpecializationState.ACTIVATING,
        EnumSet.of(SpecializationState.ACTIVATION_ERROR, SpecializationState.ACTIVE));
    result.put(SpecializationState.ACTIVE, EnumSet.of(SpecializationState.DEACTIVATING));
    result.put(SpecializationState.ACTIVATION_ERROR, EnumSet.of(SpecializationState.ACTIVATING));
    result.put(SpecializationState.DEACTIVATING,
        EnumSet.of(SpecializationState.DEACTIVATION_ERROR, SpecializationState.DEACTIVATED));
    result.put(SpecializationState.DEACTIVATED, EnumSet.of(SpecializationState.PURGING_DATA));
    result.put(SpecializationState.DEACTIVATION_ERROR, EnumSet.of(SpecializationState.DEACTIVATING));
    result.put(SpecializationState.PURGING_DATA,
        EnumSet.of(SpecializationState.PURGE_ERROR, SpecializationState.PURGED));
    result.put(SpecializationState.PURGE_ERROR, EnumSet.of(SpecializationState.PURGING_DATA));

    // PURGED maps to an empty set, making it terminal: any transition out of it fails validation.
    result.put(SpecializationState.PURGED, EnumSet.noneOf(SpecializationState.class));

    // Wrapped unmodifiable so the shared static table cannot be changed after class load.
    return Collections.unmodifiableMap(result);
  }

  void purgeBusinessData(@NonNull final NwContext nwCtx, @NonNull final List<String> families) throws NwException {
    final List<String> persistedTableTypes = new ArrayList<>();
    // Table schema types are compared by enum name, matching how TableSchemaType is stored in the
    // schema records.
    NwTableType.getPersistedTypes().forEach(t -> persistedTableTypes.add(t.name()));
    final Document familyFilter = new Document("SystemGroup", new Document("$in", families));
    // We need this to exclude Historical Data
    final Document excludeHDFilter = new Document("TableSchemaType",
        new Document("$in", persistedTableTypes));
    // Every matching schema record is loaded into memory before any table is touched.
    final List<Document> tables = findSpecializationMetadata(nwCtx,
        new Document("$and", List.of(familyFilter, excludeHDFilter)), TableSchemaUtils.getTableType(),
        TableSchemaUtils.getTableEntry(), TableSchemaUtils.getFieldTypeMap());
    for (final Document table : tables) {
      final String originalLife = nwCtx.getLifecycle();
      // Each table is processed in its own lifecycle, falling back to the current one when the
      // record has none; the finally block and the skip branch both restore it.
      nwCtx.setLifecycle(table.getString("Lifecycle", originalLife));
      // Example: IsExtension true with IsExtensionV3 false is skipped; IsExtension true with
      // IsExtensionV3 true goes to field removal below.
      if (table.getBoolean("IsExtension", false) && !table.getBoolean("IsExtensionV3", false)) {
        NwServerLogger.trace(() -> "Specialization business data purge found an extension v2 table. Skipping an moving on. Table: "
            + table.getString("TableSchema"));
        nwCtx.setLifecycle(originalLife);
        continue;
      }

      try {
        final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table.getString("TableSchema", ""));
        // Version 3 extension and localization tables keep their records; only this
        // specialization's fields are stripped from the tenant's rows.
        if (table.getBoolean("IsExtensionV3", false) || table.getBoolean("IsLocalization", false)) {
          // Get the list of fields from the table
          final List<Document> fields = table.getDocumentList("Fields");
          final List<String> fieldNames = fields.stream().map(fieldDoc -> fieldDoc.getString("Field"))
              .collect(Collectors.toList());
          removeSpecializationFieldsFromTable(nwCtx, bdm, fieldNames);
        } else {
          // Other tables lose every row for the current tenant, and then their attachments are
          // deleted.
          deleteRecordsFromTable(nwCtx, bdm);
          deleteSpecializationsAttachments(nwCtx, table.getString("TableSchema"));
        }
      } catch (final NwException ex) {
        NwServerLogger.trace(() -> "Error occurred while purging business data from table "
            + table.getString("TableSchema") + ". Continuing to the next table. Details: " + ex, ex);
      } finally {
        nwCtx.setLifecycle(originalLife);
      }

    }
  }

  void purgeMetadata(final NwContext nwCtx, final SpecializationDetail specialization, final List<String> families)
      throws NwException {
    // Customized application names let purgeSpecializationsApplications also consider applications
    // outside the families, subject to buildAppMap's delta check.
    final List<String> customApps = specialization.getSpecializedApps().stream()
        .map(CustomizedApplication::getApplicationName).collect(Collectors.toList());
    // Applications go first, followed by logic blocks, lookups, menus and table schemas; each
    // group is deleted by tenant and family.
    purgeSpecializationsApplications(nwCtx, families, customApps, specialization.getZone());
    purgeSpecializationLogicBlocks(nwCtx, families);
    purgeSpecializationsGeneric(nwCtx, families,
        (BdmType) LookupProcessor.getLookupsTableEntryTenantCoreAdmin().getValue(),
        LookupProcessor.getLookupsTableEntryTenantCoreAdmin(), LookupProcessor.getLookupsFieldTypeMap());
    purgeSpecializationsGeneric(nwCtx, families, Menus.getTableType(), Menus.getMenusTableEntry(),
        Menus.getFieldTypeMap());
    purgeSpecializationsGeneric(nwCtx, families, TableSchemaUtils.getTableType(), TableSchemaUtils.getTableEntry(),
        TableSchemaUtils.getFieldTypeMap());
  }

  List<Document> findSpecializationMetadata(@NonNull final NwContext nwCtx, @NonNull final Document filter,
      @NonNull final BdmType tableType, final Map.Entry<String, BdmType> tableEntry,
      @NonNull final Map<String, NwDataFieldType> fTMap) throws NwException {
    final List<Document> objects = new ArrayList<>();
    // Tenancy is skipped, so the caller's filter alone decides which tenants' records match.
    try (final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, tableType)) {
      // Stream mode reads results one at a time, but all of them are still collected into the
      // returned list.
      try (final NwDbQueryResultSet query = new NwDbQueryStatementLowLevelBuilder(nwCtx, tableEntry)
          .setFilterCriteria(filter).setSkipTenancy(true).setFieldTypeMap(fTMap).setStreamMode(true).build()
          .execute(conn)) {
        while (query.hasNext()) {
          objects.add(query.next());
        }
      }
    }
    return objects;
  }

  void deleteRecordsFromTable(@NonNull final NwContext nwCtx, final BdmProcessor bdm) throws NwException {
    try (final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, bdm.getBdmType())) {
      // Tenancy is skipped and the tenant stripe is set in the filter instead, so only the current
      // tenant's rows are deleted.
      final NwDbDeleteResult delete = new NwDbDeleteStatementHighLevelBuilder(nwCtx, bdm.getbdmName())
          .setFilterCriteria(new Document("nwTenantStripe", nwCtx.getTenant()))
          .setSkipNateProcessing(true).setSkipTenancy(true).build().execute(conn);
      NwServerLogger.trace(() -> String.format(
          "Purging all records from table %s for tenant %s. Number of records deleted: %s", bdm.getbdmName(),
          nwCtx.getTenant(), delete.getNumberOfRecordsDeleted()));
    }
  }

  void removeSpecializationFieldsFromTable(@NonNull final NwContext nwCtx, final BdmProcessor bdm,
      final List<String> specFields) throws NwException {
    try (final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, bdm.getBdmType())) {
      // The update document is empty; the only change is removing the listed fields from every
      // matching row.
      final NwDbUpdateResult update = new NwDbUpdateStatementLowLevelBuilder(nwCtx,
          new AbstractMap.SimpleEntry<>(bdm.getbdmName(), bdm.getBdmType()), new Document())
              .setRemoveFields(specFields)
              .setFilterCriteriaAndFieldMap(new Document("nwTenantStripe", nwCtx.getTenant()),
                  FIELD_TYPE_MAP)
              .setSkipTenancy(true).setSkipNateProcessing(true).build().execute(conn);
      NwServerLogger.trace(() -> String.format(
          "Removing specialization fields %s from table %s for tenant %s. Records updated: %s", specFields,
          bdm.getbdmName(), nwCtx.getTenant(), update.getNumberOfRecordsUpdated()));
    }
  }

  void purgeSpecializationsApplications(@NonNull final NwContext nwCtx, @NonNull final List<String> families,
      @NonNull final List<String> customAppNames, final String genZone) throws NwException {
    // Candidates are apps named in the customized list or in a purge family, limited to the
    // current tenant.
    final Document customFilter = new Document("ApplicationName", new Document("$in", customAppNames));
    final Document familyFilter = new Document("SystemGroup", new Document("$in", families));
    final Document appFilter = new Document("$or", List.of(customFilter, familyFilter));
    final Document tenantFilter = new Document("nwTenantStripe", nwCtx.getTenant());
    final List<Document> appRecs = findSpecializationMetadata(nwCtx,
        new Document("$and", List.of(tenantFilter, appFilter)), ApplicationDefinition.getTableType(),
        ApplicationDefinition.getTableEntry(), ApplicationDefinition.getFieldTypeMap());
    // Keys are nwIds and values are application names; buildAppMap drops customized apps that
    // still carry changes.
    final Map<String, String> appsToPurge = buildAppMap(appRecs, customAppNames);
    final List<String> appNwIdsToPurge = new ArrayList<>(appsToPurge.keySet());
    // If nothing qualifies, the $in list is empty and the delete matches no records.
    purgeSpecializationMetadata(nwCtx, new Document("nwId", new Document("$in", appNwIdsToPurge)),
        ApplicationDefinition.getTableType(), ApplicationDefinition.getTableEntry(),
        ApplicationDefinition.getFieldTypeMap());
    // Remove the generation records of the purged applications in the zone
    final List<String> appNamesToPurge = new ArrayList<>(appsToPurge.values());
    final Document appNameFilter = new Document("ApplicationName", new Document("$in", appNamesToPurge));
    // Generation records are matched by application name and zone, not by nwId, and only for apps
    // that were purged.
    final Document appGenFilter = new Document("$and", List.of(appNameFilter, new Document("Zone", genZone)));
    purgeSpecializationMetadata(nwCtx, appGenFilter, GenerationDriver.getAppGenTableType(),
        GenerationDriver.getAppGenTableEntry(), GenerationDriver.getAppGenFieldTypeMap());
  }

  /**
   * Example: a customized app with an empty delta is purged, one whose delta has Modified is kept,
   * one with no delta is kept and logged, and a non-customized app is always purged.
   */
  Map<String, String> buildAppMap(final List<Document> appRecs, final List<String> customAppNames) {
    final Map<String, String> appsToPurge = new HashMap<>();
    // Customized apps are only purged when their nwObjectDelta has no modified, added or deleted entries
    for (final Document appDoc : appRecs) {
      // A repeated nwId overwrites the earlier entry, so each id appears once.
      final String nwId = appDoc.getString("nwId");
      final String appName = appDoc.getString("ApplicationName", "");
      if (customAppNames.contains(appName)) {
        if (appDoc.containsKey("nwObjectDelta")
            && appDoc.getDocument("nwObjectDelta") != null) {
          final Document delta = appDoc.getDocument("nwObjectDelta");
          if (!delta.containsKey("Modified") && !delta.containsKey("Added") && !delta.containsKey("Deleted")) {
            appsToPurge.put(nwId, appName);
          }
        } else {
          NwServerLogger.trace(() -> String.format(
              "Customized application %s with nwId %s doesn't have a delta. Cannot determine if it should be purged or not.",
              appName, nwId));
        }
      } else {
        appsToPurge.put(nwId, appName);
      }
    }
    return appsToPurge;
  }

  void purgeSpecializationLogicBlocks(final NwContext nwCtx, final List<String> families) throws NwException {
    final Document lbFilter = new Document("SystemGroup", new Document("$in", families));
    final Document tenantFilter = new Document("nwTenantStripe", nwCtx.getTenant());
    // Logic blocks are read before the delete because their documents are needed afterwards to
    // remove triggers.
    final List<Document> logicBlocks = findSpecializationMetadata(nwCtx,
        new Document("$and", List.of(tenantFilter, lbFilter)),
        LogicBlock.getTableType(), LogicBlock.getTableEntry(), LogicBlock.getFieldTypeMap());
    purgeSpecializationsGeneric(nwCtx, families, LogicBlock.getTableType(), LogicBlock.getTableEntry(),
        LogicBlock.getFieldTypeMap());
    // Triggers are removed one block at a time; a failure is logged and the remaining blocks are
    // still processed.
    logicBlocks.forEach(lb -> {
      try {
        LogicBlockObjectLifecycle.logicBlockDeleteTriggers(lb, nwCtx);
      } catch (final NwException ex) {
        NwServerLogger.trace(
            () -> String.format("Logic Block %s failed to purge in the %s tenant.", lb.getString("LogicBlock"),
                nwCtx.getTenant()),
            ex);
      }
    });
  }

  void purgeSpecializationsGeneric(final NwContext nwCtx, final List<String> families, final BdmType tableType,
      final Map.Entry<String, BdmType> tableEntry, final Map<String, NwDataFieldType> ftMap) throws NwException {
    // Used for lookups, menus, table schemas and logic blocks, which are all matched only by
    // family and tenant.
    final Document familyFilter = new Document("SystemGroup", new Document("$in", families));
    final Document tenantFilter = new Document("nwTenantStripe", nwCtx.getTenant());
    purgeSpecializationMetadata(nwCtx, new Document("$and", List.of(tenantFilter, familyFilter)), tableType, tableEntry,
        ftMap);
  }

  void deleteSpecializationsAttachments(@NonNull final NwContext nwCtx, final String tableName) {
    AttachmentService.getService().deleteAttachments(nwCtx, tableName, true);
  }

  void purgeSpecializationMetadata(@NonNull final NwContext nwCtx, @NonNull final Document filterCriteria,
      @NonNull final BdmType tableType, final Map.Entry<String, BdmType> tableEntry,
      @NonNull final Map<String, NwDataFieldType> fTMap) throws NwException {
    // The tenant condition is added again here, so every metadata delete is limited to the current
    // tenant whatever filter the caller passes.
    final Document finalFilterCriteria = new Document("$and",
        List.of(new Document("nwTenantStripe", nwCtx.getTenant()), filterCriteria));
    try (final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, tableType)) {
      final NwDbDeleteResult delete = new NwDbDeleteStatementLowLevelBuilder(nwCtx, tableEntry).setSkipNateProcessing(true)
          .setSkipTenancy(true).setFilterCriteriaAndFieldTypeMap(finalFilterCriteria, fTMap).build().execute(conn);
      // The log shows the caller's filter without the added tenant condition.
      NwServerLogger.trace(() -> String.format(
          "Purging Specialization metadata with filter %s from %s table. Number of records deleted %s.", filterCriteria,
          tableEntry.getKey(), delete.getNumberOfRecordsDeleted()));
    }
  }

  // Get all current families in specialization
  List<String> determinePurgeFamilies(final NwContext ctx, final SpecializationDetail specialization)
      throws NwException {
    // Families of the specialization being purged; the loop below keeps only those not found among
    // the families of active localizations and solutions in the same tenant and zone.
    final List<String> currentFams = specialization.findSpecializationFamilies(ctx);

    final SpecializationHeaderImpl header = new SpecializationHeaderImpl(specialization.getTenant(),
        specialization.getZone());
    // Get all current families in *other* active specializations
    final List<String> allActiveFams = new ArrayList<>();
    header.getActiveLocalizations(ctx).forEach(loc -> allActiveFams.addAll(loc.getLocalizationFamilies()));
    header.getActiveSolutions(ctx).forEach(sol -> allActiveFams.addAll(sol.getSolutionFamilies()));
    // Purge only those families that are not being used by other specializations
    final List<String> purgeFamilies = new ArrayList<>();
    // Example: current families [A, B] and active families [B, C] give [A]; duplicates in the
    // current list are kept.
    for (final String family : currentFams) {
      if (!allActiveFams.contains(family)) {
        purgeFamilies.add(family);
      }
    }
    return purgeFamilies;
  }

  boolean monitorSpecializationJobs(final NwContext nwCtx, final SpecializationDetail specialization,
      final Iterable<String> jobIds) {
    try {
      // Timeout is read in minutes with a default of 15; polling runs every 15 seconds.
      final long timeout = ConfigProperties.getProperty(Long.class, "SpecializationJobTimeout", 15L);
      final BatchJobWaitConfiguration waitConfiguration = new BatchJobWaitConfiguration(Duration.ofMinutes(timeout))
          .waitForJobsToEnd(jobIds).setJobContextSetConsumer(
              jobs -> updateSpecializationJobStatus(nwCtx, specialization, jobs))
          .setPollInterval(Duration.ofSeconds(15L));
      final Set<BatchJobDetails> jobDetailsSet = BatchJobService.getService().waitForJobs(nwCtx, waitConfiguration);
      // True only if every returned job has status SUCCESS; an empty result set also yields true.
      return jobDetailsSet.stream()
          .allMatch(jobDetails -> jobDetails.getStatus().equals(BatchJobStatus.SUCCESS.toString()));
    } catch (final BatchJobWaitTimeoutException ex) {
      NwServerLogger.trace(() -> String.format(
          "Jobs for specialization %s in %s did not finish within the time the state transition will wait. Exception: %s",
          specialization.getName(), nwCtx.getTenant(), ex), ex);
      // A timeout returns false instead of throwing, which the callers record as an error state.
      return false;
    }
  }

  private static void updateSpecializationJobStatus(final NwContext nwCtx, final SpecializationDetail specialization,
      final Set<BatchJobDetails> jobDetailsSet) throws NwException {
    for (final BatchJobDetails jobDetails : jobDetailsSet) {
      specialization.updateJobStatusSubtable(nwCtx, jobDetails);
    }
  }

  private static Collection<String> getCustomizedAppNwIds(final NwContext ctx, final Collection<String> appNames)
      throws NwException {
    final List<String> result = new ArrayList<>(appNames.size());
    for (final String name : appNames) {
      // One query per name in the base lifecycle; only the first matching record's nwId is taken,
      // and the query is closed each time.
      try (MetadataQuery query = new MetadataQuery()) {
        query.loadSingleData(ctx, ctx.getZoneData().getBaseLife(), "Applications",
            new Document("ApplicationName", name), null, ApplicationDefinition.getTableType(), ctx.getZoneData(),
            ApplicationDefinition.getFieldTypeMap());
        if (query.hasNext()) {
          final Document appDoc = query.getNextDocument();
          final String nwId = appDoc.getString("nwId");
          result.add(nwId);
        }
      }
    }
    return result;
  }
}
