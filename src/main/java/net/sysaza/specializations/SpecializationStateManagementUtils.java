package net.sysaza.specializations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.applications.api.metadata.applications.ApplicationDefinition;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.objectlifecycle.ObjectLifecycleProcessor;
import net.sysaza.generationhandler.GenerationUtilities;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementHighLevelBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class is used to bundle functions related to a specialization state transitions,
 * like activation and deactivation.
 */
public class SpecializationStateManagementUtils {

    static final String GEN_APP_LB_NAME = "GenApp";
    private static final String CUSTOMIZED_APP_TABLE = "CustomizedApplications";
    private static final BdmType CUSTOMIZED_APP_TABLE_TYPE = BdmType.CLOUDTENANTADMIN;

    private static final String BASE_APPLICATION = "BaseApplication";
    static final String APP_NAME = "ApplicationName";
    private static final String APP_STYLE = "ApplicationStyle";
    enum SpecializationType {
        IsExtensionV3,
        IsLocalization
    }

    private SpecializationStateManagementUtils() {}

    /**
     * Processes the activation of all of the applications extended by the specialization.
     * The process performs two key operations: Customize the base application and generate the customized applications.
     *
     * @param nwCtx The current context.
     * @param specialization The active solution or localization being activated
     * @param baseApps The set of base apps to process
     *
     * @return A {@link GenerationJobResults} object that identifies the status of all customizations and submitted generations.
     * Note that this is async work.
     *
     * @throws NwException If a system error occurs.
     */
    public static GenerationJobResults activateApplicationSpecializations(final NwContext nwCtx, final SpecializationDetail specialization, final Iterable<Document> baseApps) throws NwException {
        // Keep a records of the success of each operation
        boolean overallSuccess = true;
        final Map<String, String> customizedApps = new HashMap<>();

        // Try to customize it the app
        for (final Document app : baseApps) {
            // A failed customization does not stop the loop; the remaining apps are still
            // customized and the failure is only folded into the overall flag.
            final boolean customizeSuccess = customizeBaseApplications(nwCtx, app);
            overallSuccess &= customizeSuccess;
            final String appName = app.getString(APP_NAME);
            // Customized copies are looked up by the base app name in the current tenant, so a
            // base app may yield several customized records, each keyed by its own nwId.
            final Map<String, Document> customizedMap = pullCustomizedApplications(nwCtx, appName);
            for (final Map.Entry<String, Document> customApp : customizedMap.entrySet()) {
                if(customApp != null && customApp.getValue() != null) {
                    // only add the apps which are owned by the current tenant
                    final String appTenantStripe = customApp.getValue().getString("nwTenantStripe");
                    // Only records stamped with the current tenant are queued for generation; any
                    // other owner is logged and left out of both the generation set and the
                    // specialization's app list.
                    if (StringUtils.equals(appTenantStripe, nwCtx.getTenant())) {
                        // Keyed by the customized nwId, so the same customized record seen twice
                        // is queued once; the value keeps the base name for the specialization's
                        // app list.
                        customizedApps.put(customApp.getKey(), appName);
                    } else {
                        NwServerLogger.warning(() -> String.format("During Solution Activation for tenant %s: the app %s was marked as one to customize and generate, but is still owned by tenant: %s.", nwCtx.getTenant(), appName, appTenantStripe));
                    }
                }
            }
        }
        // A null specialization is allowed; the customized app list is then not recorded anywhere,
        // but generation still runs.
        if( Objects.nonNull(specialization) ) {
            // Built from the map values, so a base name appears once per customized record, and
            // duplicates are possible when one base app has several customized copies.
            specialization.setCustomizedApps( prepCustomizationApps( customizedApps.values() ) );
        }
        // Try to generate the apps.
        final GenerationJobResults generationJobResults = generateApplications(nwCtx, customizedApps.keySet());
        final boolean genSuccess = generationJobResults.isSuccess();
        // Generation failure can only lower the flag; a customization failure already recorded is
        // never reset to success.
        if (!genSuccess && overallSuccess) {
            overallSuccess = false;
        }
        // inform the UI if the operations were successful
        generationJobResults.setSuccess(overallSuccess);
        return generationJobResults;
    }

    /**
     * Prepares a list of CustomizedApplication objects which hold details about apps that are customized and generated as part of specialization activation
     * @param customizedApps the names of the applications that were found to be customized in this tenant
     * @return list of CustomizedApplication objects holding the names of the customized apps
     */
    private static List<CustomizedApplication> prepCustomizationApps(final Collection<String> customizedApps) {
        return customizedApps.stream().map(app -> {
            final CustomizedApplication ca = new CustomizedApplication();
            ca.setApplicationName(app);
            return ca;
        }).collect(Collectors.toList());
    }

    /**
     * Find the base applications that are extended by this specialization.
     *
     * This will populate a subtable on the CustomizedApplications that is used for tracking deactivations
     *
     * @param nwCtx The Request Context
     * @param headerId The nwId for the record of the activated specialization.
     * @param specializationFamilies The families to find the base application.
     * @param findExtensions A boolean, depending whether user wants to find V3 or localization. Is set to TRUE to find V3.
     * @return A map of the base applications' nwIds to their application documents
     *
     * @throws NwException If the applications cannot be queried or the records for the customized application cannot be inserted
     */
    public static Map<String, Document> queryForBaseApplications(final NwContext nwCtx, final String headerId,
                                                                 final List<String> specializationFamilies, final boolean findExtensions) throws NwException {
        // Matches definitions whose SystemGroup is any of the given families; an empty family list
        // matches nothing and yields an empty result.
        final Document appFilter = new Document("SystemGroup", new Document("$in", specializationFamilies));
        if (findExtensions) {
            appFilter.put(SpecializationType.IsExtensionV3.name(), true);
        } else {
            appFilter.put(SpecializationType.IsLocalization.name(), true);
        }
        final Set<String> baseNames = new HashSet<>();
        final Set<String> headerAppNames = new HashSet<>();
        final Set<String> detailAppNames = new HashSet<>();
        try (final MetadataQuery appQuery = new MetadataQuery()) {
            appQuery.loadSingleData(nwCtx, nwCtx.getZoneData().getBaseLife(), NwDataUtils.getPersistenceTable(ApplicationDefinition.class), appFilter,
                    null, ApplicationDefinition.getTableType(), nwCtx.getZoneData(), ApplicationDefinition.getFieldTypeMap());
            while (appQuery.hasNext()) {
                final Document appRec = appQuery.getNextDocument();
                final String appName = appRec.getString(BASE_APPLICATION);
                final String appStyle = appRec.getString(APP_STYLE);
                // Header and Detail style records are not added directly; they are resolved later
                // into the Header/Detail apps that contain them.
                if (StringUtils.equals(appStyle, "Header")) {
                    headerAppNames.add(appName);
                } else if (StringUtils.equals(appStyle, "Detail")) {
                    detailAppNames.add(appName);
                } else if (StringUtils.isNotEmpty(appName)) {
                    baseNames.add(appName);
                }
            }
        }
        // The extra Header/Detail query runs only when at least one header or detail app was
        // found.
        if (CollectionUtils.isNotEmpty(headerAppNames) || CollectionUtils.isNotEmpty(detailAppNames)) {
            baseNames.addAll(queryForHDApps(nwCtx, headerAppNames, detailAppNames));
        }
        final Map<String, Document> baseApps = pullBaseApps(nwCtx, baseNames);
        // A null header id means only a lookup: nothing is written to the CustomizedApplications
        // subtable.
        if (null != headerId) {
            insertBaseAppRecsIntoSubtable(nwCtx, headerId, baseApps);
        }
        return baseApps;
    }

    private static Set<String> queryForHDApps(final NwContext nwCtx, final Set<String> extendedHeaderApps, final Set<String> extendedDetailApps) {
        final Set<String> hdAppNames = new HashSet<>();
        try (final MetadataQuery metadataQuery = new MetadataQuery()) {
            metadataQuery.loadSingleData(nwCtx, nwCtx.getZoneData().getBaseLife(), NwDataUtils.getPersistenceTable(ApplicationDefinition.class),
                    "ApplicationType", "Header/Detail", ApplicationDefinition.getTableType(), ApplicationDefinition.getFieldTypeMap());
            while (metadataQuery.hasNext()) {
                final Document hdAppRecord = metadataQuery.getNextDocument();
                final String headerApp = hdAppRecord.getString("HeaderApplication");
                final String hdAppName = hdAppRecord.getString("ApplicationName");

                try {
                    final Set<String> detailApps = GenerationUtilities.getDetailAppNames(hdAppRecord);
                    // True when any detail app of this Header/Detail record is among the extended
                    // detail apps.
                    final boolean isHDForDetailApp = !Collections.disjoint(extendedDetailApps, detailApps);
                    if (extendedHeaderApps.contains(headerApp) || isHDForDetailApp) {
                        hdAppNames.add(hdAppRecord.getString("ApplicationName"));
                    }
                } catch (final NwException ex) {
                    // did not find the detail app specified within the Header Detail; the app is skipped
                    NwServerLogger.info(() -> String.format("The Application %s does not have a detail app specified.", hdAppName));
                }
            }
        } catch (final NwException ex) {
            // failing to fetch the HD apps is logged and does not stop the activation
            NwServerLogger.warning(() -> String.format("Unable to fetch Header Detail apps during solution activation.  Tenant: %s, Zone: %s.  Exception message %s.",
                    nwCtx.getTenant(), nwCtx.getZone(), ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE)), ex);
        }
        return hdAppNames;
    }

    /**
     * A helper method that encapsulates pulling that list of base app documents given a list of their names.
     *
     * @param nwCtx The current context
     * @param baseNames The set of base names
     * @return A map of the apps' nwIds to their application documents
     * @throws NwException On a database error.
     */
    static Map<String, Document> pullBaseApps(final NwContext nwCtx, final Set<String> baseNames) throws NwException {
        final Map<String, Document> baseApps = new HashMap<>();
        try (final MetadataQuery baseQuery = new MetadataQuery()){
            for (final String baseName : baseNames) {
                // The same query object is reloaded for each name; only the first match per name
                // is taken and names with no match are skipped silently.
                baseQuery.loadSingleData(nwCtx, nwCtx.getZoneData().getBaseLife(), "Applications",
                        new Document(APP_NAME, baseName), null, ApplicationDefinition.getTableType(), nwCtx.getZoneData(), ApplicationDefinition.getFieldTypeMap());
                if (baseQuery.hasNext()) {
                    final Document appDoc = baseQuery.getNextDocument();
                    final String nwId = appDoc.getString("nwId");
                    // Keyed by nwId, so two names resolving to the same record collapse into one
                    // entry.
                    baseApps.put(nwId, appDoc);
                }
            }
        }
        return baseApps;
    }

    /**
     * A helper method that encapsulates pulling the customized application documents of the current tenant for the given application name.
     *
     * @param nwCtx The current context
     * @param baseName The base name of the application
     * @return A map of the apps' nwIds to their application documents
     * @throws NwException On a database error.
     */
    @NonNull
    static Map<String, Document> pullCustomizedApplications(@NonNull final NwContext nwCtx, @NonNull final String baseName) throws NwException {
        final Map<String, Document> baseApps = new HashMap<>();
        try (final MetadataQuery query = new MetadataQuery()){
            // Tenancy and metadata handling are skipped, and the filter names the tenant stripe
            // directly so only this tenant's copies of the app are returned.
            query.setSkipTenancy(true);
            query.setSkipMeta(true);
            final Document queryMap = new Document("nwTenantStripe", nwCtx.getTenant()).append(APP_NAME, baseName);
            query.loadSingleData(nwCtx, null, "Applications", queryMap, null,
                    ApplicationDefinition.getTableType(), nwCtx.getZoneData(), ApplicationDefinition.getFieldTypeMap());
            while (query.hasNext()) {
                final Document appDoc = query.getNextDocument();
                final String nwId = appDoc.getString("nwId");
                baseApps.put(nwId, appDoc);
            }
        }
        return baseApps;
    }

    /**
     * Use the object lifecycle processor to customize the provided application.
     *
     * @param nwCtx The request context.
     * @param appDoc The application to customize.
     * @return {@code true} is the customization succeeds of is already customized, {@code false} otherwise
     */
    static boolean customizeBaseApplications(final NwContext nwCtx, final Document appDoc) {
        try {
            ObjectLifecycleProcessor.processRequests(nwCtx, SystemLibraryMethod.MethodType.OBJECT_LIFECYCLE_CUSTOMIZE, appDoc);
            return true;
        } catch (final NwException ex) {
            final String appName = appDoc.getString(APP_NAME, "");
            // Either already-customized error code counts as success, so repeated activation of
            // the same app does not fail; any other error, including one with no code, returns
            // false.
            if (Objects.nonNull(ex.getErrorCode())
                    && (ex.getErrorCode().equals(NwSysObjectLifecycleException.ErrorCode.OBJECT_ALREADY_CUSTOMIZED)
                        || ex.getErrorCode().equals(NwSysObjectLifecycleException.ErrorCode.CANNOT_CUSTOMIZE_CUSTOMIZED_OBJECT))) {
                // The app is already customized, so this counts as a success
                NwServerLogger.trace(() -> String.format("%s already customized in this tenant %s. No need " +
                        "to re-attempt customization.", appName, nwCtx.getTenant()));
                return true;
            }
            NwServerLogger.trace(() -> String.format("Customization of app %s failed during solution enablement. Details - %s", appName, ex));
            return false;
        }
    }

    /**
     * Use the GenApp LB to generate all of the applications in the provided set.
     *
     * @param nwCtx The request context
     * @param applications A set of the nwIds for the applications to generate
     *
     * @return  The {@link GenerationJobResults} identifying the scheduling status of all the applications.
     */
    public static GenerationJobResults generateApplications(final @NonNull NwContext nwCtx, final @NonNull Iterable<String> applications) {

        // Submit each of these things as background jobs.
        boolean success = true;
        final Set<String> genJobIds = new HashSet<>();

        for(final String appNwId : applications) {
            try {
                final Document driverDoc = new Document("nwId", appNwId);
                // The generation job is driven by the app's nwId in the zone's base lifecycle.
                driverDoc.put("Lifecycle", nwCtx.getZoneData().getBaseLife());
                final String jobId = LogicBlockService.getService().queueAsync(nwCtx,
                        new LogicBlockInputDefault.Builder().setInputRecordSchemaName("Applications")
                        .setInputRecordData(driverDoc).build(), new LogicBlockServiceOptions(GEN_APP_LB_NAME));

                genJobIds.add(jobId);
            } catch (final NwException ex) {
                NwServerLogger.trace(() -> String.format("Application generation submission failed. Details: %s", ex));
                // One failed submission marks the whole result failed, but the loop still queues
                // the remaining apps; only successful job ids are returned.
                success = false;
            }
        }

        // Return the job results.
        return new GenerationJobResults(success, genJobIds);
    }

    /**
     * A helper method to insert the base applications that were extended by the specialization into the CustomizedApplications subtable for tracking and deactivation
     *
     * @param nwCtx The request context
     * @param headerId The nwId of the header of the specialization
     * @param baseApps The map of nwIds to application documents to identify the apps
     *
     * @throws NwException If an exception occurs.
     */
    static void insertBaseAppRecsIntoSubtable(final NwContext nwCtx, final String headerId, final Map<String, Document> baseApps) throws NwException {
        // Existing rows for this header are deleted first so a repeated activation replaces the
        // list instead of adding duplicates; delete and insert use separate connections.
        try (final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, CUSTOMIZED_APP_TABLE_TYPE)) {
            new NwDbDeleteStatementHighLevelBuilder(nwCtx, CUSTOMIZED_APP_TABLE)
                    .setFilterCriteria(new Document("nwHeaderId", headerId)).build().execute(conn);
        }
        try (final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, CUSTOMIZED_APP_TABLE_TYPE)) {
            for (final Map.Entry<String, Document> appEntry : baseApps.entrySet()) {
                final Document insertDoc = new Document("nwHeaderId", headerId);
                insertDoc.append(APP_NAME, appEntry.getValue().getString(APP_NAME));
                final NwDbInsertResult insert = new NwDbInsertStatementHighLevelBuilder(nwCtx, CUSTOMIZED_APP_TABLE,
                        insertDoc).build().execute(conn);

                // An insert count other than one is only traced; the remaining apps are still
                // inserted and no exception is raised.
                if (insert.getNumberOfRecordsInserted() != 1) {
                    NwServerLogger.trace(() -> String.format("Failed to insert record into the CustomizedApplications app for app %s", appEntry.getKey()));
                }
            }
        }
    }

    /**
     * Helper method to concatenate tenant and zone string, to be used as a key
     *
     * @param tenant The Tenant
     * @param zone The zone
     *
     * @return the formatted key
     *
     * @throws NwSysSpecializationException If the tenant or zone is missing/null/empty.
     */
    public static String concatenateTenantZoneKey(@NonNull final String tenant, @NonNull final String zone) throws NwSysSpecializationException {
        // Rejects null as well as empty values, so a key is never built with a missing part; for
        // tenant "T1" and zone "Z1" the key is "T1-Z1".
        if (StringUtils.isAnyEmpty(tenant, zone)) {
            NwServerLogger.info(() -> String.format("Tenant or zone field is empty, both are required fields. Tenant: %s, Zone: %s.", tenant, zone));
            throw new NwSysSpecializationException(NwSysSpecializationException.ErrorCode.ZONE_OR_TENANT_EMPTY);
        }
        return tenant + "-" + zone;
    }

    /**
     * The {@link GenerationJobResults} contains the overall job submission results as well
     * as a list of all of submitted application generation jobs/
     *
     */
    public static class GenerationJobResults {

        private boolean success;
        /**
         * Holds the set passed in, without copying it, and returns it as is from the getter.
         */
        private final Set<String> genJobIds;

        /**
         * Constructor
         *
         * @param successIn Identified the overall success of the job submission.
         * @param genJobIdsIn The set of generation job id values.
         */
        public GenerationJobResults(final boolean successIn, final @NonNull Set<String> genJobIdsIn) {
            this.success = successIn;
            this.genJobIds = genJobIdsIn;
        }

        /**
         * Returns the job submission's overall success or failure.
         *
         * @return The overall flag.
         */
        public boolean isSuccess() {
            return success;
        }

        /**
         * Returns the list of all of the generation job ids.
         *
         * @return All of the background job-ids.
         */
        public Set<String> getGenJobIds() {
            return genJobIds;
        }

        /**
         * Uses to dynamically update success.
         *
         * @param successIn The new job-submission level success.
         *
         * @return The builder itself - for daisy chaining.
         */
        public GenerationJobResults setSuccess(final boolean successIn) {
            this.success = successIn;
            return this;
        }
    }

    private static List<String> getSolutionFamilies(@NonNull final NwContext nwCtx, @NonNull final String solutionName) throws NwException {
        final List<String> enabledFamilies = new ArrayList<>();
        final Document solFilter = new Document("SolutionName", solutionName);

        try (final MetadataQuery famQuery = new MetadataQuery()) {
            famQuery.loadSingleData(nwCtx, nwCtx.getZoneData().getBaseLife(), SolutionDefinition.getTableName(), solFilter, null, SolutionDefinition.getTableType(), nwCtx.getZoneData(), SolutionDefinition.getFieldTypeMap());
            while (famQuery.hasNext()) {
                final Document solutionDef = famQuery.getNextDocument();
                // Every family of every matching solution definition is collected in order;
                // duplicates across definitions are kept.
                final List<Document> famDocs = solutionDef.getDocumentList("SolutionFamilySubTable");
                for (final Document fam : famDocs) {
                    enabledFamilies.add(fam.getString("SolutionFamily"));
                }
            }
        }
        return enabledFamilies;
    }
}
