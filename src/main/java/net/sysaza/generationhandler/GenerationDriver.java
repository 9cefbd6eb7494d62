package net.sysaza.generationhandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.CacheManagement;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.S3Handler;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.generationrules.ToolsMemoryCompile;
import net.sysaza.generationrules.main.LogicBlockBuilderMain;
import net.sysaza.generator.Generator;
import net.sysaza.logicblocks.lbcaller.LogicBlockGenerationSupplier;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.metadata.framework.MetadataFetchSpecification;
import net.sysaza.metadata.framework.MetadataFetchingService;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.metadata.framework.ResultSet;
import net.sysaza.metadata.listlookups.GenerationStatus;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwJarUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.optin.OptInUtility;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Driver class that handles the steps needed to generate either an application
 * or a Logic Block.
 */

public class GenerationDriver {

    /**
     * Table for main data store.
     */
    public static final String NW_GEN_DRIVER_APPLICATIONS = "Applications";
    /**
     * Application name.
     */
    private static final String NW_GEN_DRIVER_APPLICATION_NAME = "ApplicationName";
    /**
     * Alternate field name for app type.
     */
    private static final String NW_GEN_DRIVER_APPLICATION_TYPE = "ApplicationType";
    /**
     * Application style.
     */
    private static final String NW_GEN_DRIVER_APPLICATION_STYLE = "ApplicationStyle";
    /**
     * Block type.
     */
    private static final String NW_GEN_DRIVER_BLOCKTYPE = "BlockType";
    /**
     * Build mesage.
     */
    private static final String NW_GEN_DRIVER_BUILDMESSAGE = "BuildMessage";
    /**
     * Disabled status value.
     */
    private static final String NW_GEN_DRIVER_DISABLED = GenerationStatus.DISABLED.getValue();
    /**
     * Active status value.
     */
    private static final String NW_GEN_DRIVER_ACTIVE = GenerationStatus.ACTIVE.getValue();
    /**
     * Full name of qualified logic block.
     */
    private static final String NW_GEN_DRIVER_FULLYQUALIFIEDNAME = "FullyQualifiedName";
    /**
     * Generation date.
     */
    private static final String NW_GEN_DRIVER_GENERATION_DATE = "GenerationDate";
    /**
     * Generation status.
     */
    private static final String NW_GEN_DRIVER_GENERATION_STATUS = "GenerationStatus";
    /**
     * Branch from git.
     */
    private static final String NW_GEN_DRIVER_GITSOURCE = "GitSource";
    /**
     * Host server id.
     */
    private static final String NW_GEN_DRIVER_HOST_SERVER_ID = "HostServerID";
    /**
     * Lifecycle.
     */
    private static final String NW_GEN_DRIVER_LIFECYCLE = "Lifecycle";
    /**
     * Lifecycle for storage in the cloud.
     */
    private static final String NW_GEN_DRIVER_S3_STORAGE_LIFECYCLE = "S3StorageLifecycle";

    private static final String NW_GEN_DRIVER_LOCAL_GEN_MSG = "Local generation, skipping status update. ";
    /**
     * Logic block name.
     */
    private static final String NW_GEN_DRIVER_LOGICBLOCK = "LogicBlock";
    /**
     * Public or private.
     */
    private static final String NW_GEN_DRIVER_PUBLIC_PRIVATE = "PublicPrivate";
    /**
     * Security group for block.
     */
    private static final String NW_GEN_DRIVER_LBSECGROUP = "LogicBlockSecurityGroup";
    /**
     * Name of server that made generator for block.
     */
    private static final String NW_GEN_DRIVER_SERVERSOURCE = "ServerSource";
    /**
     * Time stamp.
     */
    private static final String NW_GEN_DRIVER_STAMP = "Stamp";
    /**
     * Group for block assigned by requestor.
     */
    private static final String NW_GEN_DRIVER_SYSTEM_GROUP = "SystemGroup";

    /**
     * Product module for application.
     */
    private static final String NW_GEN_DRIVER_PRODUCT_MODULE = "ProductModule";

    /**
     * Table schema.
     */
    private static final String NW_GEN_DRIVER_TABLE_SCHEMA = "TableSchema";
    /**
     * Required new transaction.
     */
    private static final String NW_GEN_DRIVER_REQ_NEW_TXN = "LbRequireNewTxn";
    /**
     * Flag for extension manager.
     */
    private static final String NW_GEN_DRIVER_IS_EXTENSION = "IsExtension";
    /**
     * Localization flag.
     */
    private static final String NW_GEN_DRIVER_IS_LOCALIZATION = "IsLocalization";
    /**
     * Test mode flag.
     */
    private static final String NW_GEN_DRIVER_TESTMODE = "testMode";
    /**
     * ID divider.
     */
    private static final String NW_GEN_DRIVER_ID_COLON = " ID: ";
    /**
     * Server zone field name.
     */
    private static final String NW_GEN_DRIVER_ZONE = "Zone";
    /**
     * Instructions to use the NATE container jar 
     */
    private static final String NW_GEN_DRIVER_USE_NATE_CONT = "UseNATEContainer";
    /**
     * Checksum of the snippets used for the build.
     */
    private static final String LB_SNIPPET_CHECKSUM = "LbSnippetChecksum";
    /**
     * AOT generation flag.
     */
    private static final String NW_GEN_DRIVER_GENERATION_AOT = "GenerationAOT";
    /**
     * Translation data.
     */
    private static final String NW_GEN_DRIVER_DATA_ITEMS = "DataItems";
    /**
     * Version of the logic block.
     */
    private static final String BLOCK_VERSION = "BlockVersion";
    /**
     * Class bytes for logic blocks.
     */
    private static final String CLASS_BYTES = "ClassBytes";
    /**
     * Source file for logic blocks.
     */
    private static final String SOURCE_FILE = "SourceFile";
    /**
     *  Translation data for applications.
     */
    private static final String TRANSLATION_DATA = "TranslationData";
    /**
     * Display name of the application.
     */
    private static final String DISPLAY_NAME = "DisplayName";
    /**
     * Suffix for detail application names.
     */
    private static final String DETAIL = "Detail";
    /**
     * Hand thrown logic block.
     */
    private static final String HAND_THROWN = "HandThrown";
    /**
     * Detail application names.
     */
    private static final String DETAIL_APPLICATION_NAMES = "DetailApplicationNames";
    /**
     * logic block generations table name.
     */
    private static final String LOGIC_BLOCKS_GENERATIONS = "LogicBlocksGenerations";
    /**
     * logic block status table name.
     */
    private static final String LOGIC_BLOCKS_STATUS = "LogicBlocksStatus";

    /**
     * Snippets for building code.
     */
    private static Map<String, String> blockSnippets = null;
    /**
     * Locking mechanism.
     */
    private static final Object genBlockLock = new Object();

    /**
     * Data types for the generation driver.
     */
    private static final Map<String, NwDataFieldType> genDriverFieldTypes = Map.of(
            NW_GEN_DRIVER_LIFECYCLE, NwDataFieldType.TEXT,
            "nwId", NwDataFieldType.ID
    );

    private static final String APP_GEN_TABLE_NAME = NW_GEN_DRIVER_APPLICATIONS + "Generation";
    /**
     * Data type to use for the app generation table.
     */
    private static final BdmType APP_GEN_TABLE_TYPE = BdmType.TENANTCORE;
    /**
     * App gen table and type.
     */
    private static final Map.Entry<String, BdmType> APP_GEN_TABLE_ENTRY = Map.entry(getAppGenTableName(), getAppGenTableType());
    /**
     * Map of app gen fields and types
     */
    private static final Map<String, NwDataFieldType> APP_GEN_FIELD_TYPE_MAP = new HashMap<>();

    static {
        APP_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_STAMP, NwDataFieldType.TEXT);
        APP_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_ZONE, NwDataFieldType.TEXT);
        APP_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_LIFECYCLE, NwDataFieldType.TEXT);
        APP_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_APPLICATION_NAME, NwDataFieldType.TEXT);
        APP_GEN_FIELD_TYPE_MAP.put("nwTenantStripe", NwDataFieldType.TEXT);
        APP_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_GENERATION_STATUS, NwDataFieldType.TEXT);
        APP_GEN_FIELD_TYPE_MAP.put("nwId", NwDataFieldType.ID);
        APP_GEN_FIELD_TYPE_MAP.put("nwNateId", NwDataFieldType.ID);
        APP_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_GENERATION_DATE, NwDataFieldType.DATETIME);
        APP_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_APPLICATION_STYLE, NwDataFieldType.TEXT);
        APP_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_TABLE_SCHEMA, NwDataFieldType.TEXT);
        APP_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_SYSTEM_GROUP, NwDataFieldType.TEXT);
        APP_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_GENERATION_AOT, NwDataFieldType.TRUEFALSE);
        APP_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_DATA_ITEMS, NwDataFieldType.OBJECT);
    }

    /**
     * Data types for the logic block driver.
     */
    private static final Map<String, NwDataFieldType> LB_GEN_FIELD_TYPE_MAP = new HashMap<>();

    static {
        LB_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_LOGICBLOCK, NwDataFieldType.TEXT);
        LB_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_TABLE_SCHEMA, NwDataFieldType.TEXT);
        LB_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_LIFECYCLE, NwDataFieldType.TEXT);
        LB_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_SYSTEM_GROUP, NwDataFieldType.TEXT);
        LB_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_BLOCKTYPE, NwDataFieldType.TEXT);
        LB_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_LBSECGROUP, NwDataFieldType.TEXT);
        LB_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_PUBLIC_PRIVATE, NwDataFieldType.TEXT);
        LB_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_ZONE, NwDataFieldType.TEXT);
        LB_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_GENERATION_STATUS, NwDataFieldType.TEXT);
        LB_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_GENERATION_DATE, NwDataFieldType.DATETIME);
        LB_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_BUILDMESSAGE, NwDataFieldType.TEXT);
        LB_GEN_FIELD_TYPE_MAP.put(LB_SNIPPET_CHECKSUM, NwDataFieldType.TEXT);
        LB_GEN_FIELD_TYPE_MAP.put(BLOCK_VERSION, NwDataFieldType.TEXT);
        LB_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_USE_NATE_CONT, NwDataFieldType.TRUEFALSE);
        LB_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_REQ_NEW_TXN, NwDataFieldType.TRUEFALSE);
        LB_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_IS_EXTENSION, NwDataFieldType.TRUEFALSE);
        LB_GEN_FIELD_TYPE_MAP.put(NW_GEN_DRIVER_IS_LOCALIZATION, NwDataFieldType.TRUEFALSE);
        LB_GEN_FIELD_TYPE_MAP.put(CLASS_BYTES, NwDataFieldType.BINARY);
        LB_GEN_FIELD_TYPE_MAP.put(SOURCE_FILE, NwDataFieldType.TEXTAREA);
    }

    private static final Map.Entry<String, BdmType> APP_GEN_CORE_ADMIN_TABLE_ENTRY =
            Map.entry(getAppGenTableName(), BdmType.COREADMIN);
    /**
     * Serializes moves into the local deployment folder.
     */
    private static final ReentrantReadWriteLock moveLocal = new ReentrantReadWriteLock();

    public static String getAppGenTableName() {
        return APP_GEN_TABLE_NAME;
    }

    public static BdmType getAppGenTableType() {
        return APP_GEN_TABLE_TYPE;
    }

    public static Map.Entry<String, BdmType> getAppGenTableEntry() {
        return APP_GEN_TABLE_ENTRY;
    }

    public static Map<String, NwDataFieldType> getAppGenFieldTypeMap() {
        return APP_GEN_FIELD_TYPE_MAP;
    }

    public static String getNwGenDriverGenerationStatus() {
        return NW_GEN_DRIVER_GENERATION_STATUS;
    }

    public static String getNwGenDriverDisabled() {
        return NW_GEN_DRIVER_DISABLED;
    }
    /**
     * Name of generating app / block.
     */
    private String name = "";
    /**
     * Lifecycle of generating block.
     */
    private String lifecycle = "";
    /**
     * The stamp of the current prior version in S3 if previously generated on S3.
     */
    private String priorStamp = null;
    /**
     * Performance of app generation
     */
    private final GenerationPerformance appGenPerformance = new GenerationPerformance();
    /**
     * Object to hold and return the results.
     */
    private final Document resDoc = new Document();

    /**
     * Constructor.
     */
    public GenerationDriver() {
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the lifecycle
     */
    public String getLifecycle() {
        return lifecycle;
    }

    public static void clearCaches() {
        NwServerLogger.trace(() -> " --- Clearing all generation caches ---");
        // Nothing for now
    }    
    
    private static Generator createGenerator(final GenerationDirectory generationDirectory,
            final String zone, final String tenantStripe, final String lifecycle) {
        NwServerLogger.trace(() -> "New Generator instance: ");
        return new Generator(generationDirectory.getDirectory().toPath(),
                zone, tenantStripe, lifecycle);
    }   
    
    /**
     * Main driver for application generation tasks.
     * 
     * @param nwUserCtx context for thread
     * @param jobDetails details from the queue
     * @throws NwException Unknown failure in  generation
     */
    public void processAppGen(NwContext nwUserCtx, Document jobDetails) throws NwException {
        appGenPerformance.totalElapsedTime.start();
        String idApp = jobDetails.getString("nwId");

        NwServerLogger.debug(() -> "Starting generation application ID: " + idApp + " User: "
                + nwUserCtx.getUser());

        try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwUserCtx, BdmType.TENANTCORE)) {
            Document appDocument;

            appGenPerformance.timeToLoadSnippets.start();
            appGenPerformance.timeToLoadSnippets.stop();
            appGenPerformance.loadAndLockGenerationRecord.start();
            // Query for app record.

            try (MetadataQuery nwMetadataQuery = new MetadataQuery()) {
                nwMetadataQuery.loadSingleDataById(nwUserCtx, NW_GEN_DRIVER_APPLICATIONS, idApp,
                        BdmType.TENANTCORE,
                        genDriverFieldTypes);
                if (!nwMetadataQuery.hasNext()) {
                    throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_APP_ID, idApp);
                }
                // First should be only app record returned.
                appDocument = nwMetadataQuery.getNextDocument();
                appGenPerformance.setApplication(appDocument);
                if (!StringUtils.equals(nwUserCtx.getTenant(), appDocument.getString("nwTenantStripe"))
                        && !ConfigProperties.getIsTest()) {
                    throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.CANNOT_GEN_BASE_APPS);
                }
            }
            name = DataUtils.getDocString(appDocument, NW_GEN_DRIVER_APPLICATION_NAME, "");
            lifecycle = DataUtils.getDocString(appDocument, NW_GEN_DRIVER_LIFECYCLE, "");
            NwServerLogger.trace(() -> "Application Name: " + name);
            Document queryCriteria = new Document();
            queryCriteria.put(NW_GEN_DRIVER_APPLICATION_NAME,
                    DataUtils.getDocString(appDocument, NW_GEN_DRIVER_APPLICATION_NAME, ""));
            queryCriteria.put(NW_GEN_DRIVER_LIFECYCLE,
                    DataUtils.getDocString(appDocument, NW_GEN_DRIVER_LIFECYCLE, ""));
            queryCriteria.put(NW_GEN_DRIVER_ZONE, nwUserCtx.getZoneData().getGenerationZoneKey());           
            boolean skipUpdate = false;
            Document genDoc;
            // The generation row is locked FOR UPDATE NOWAIT, so a second concurrent generation of
            // the same application name, lifecycle and zone fails at once instead of waiting; the
            // lock is held until the commit after the final status update.
            try {
                // Lock gen record.
                try (NwDbQueryResultSet priorResultSet = new NwDbQueryStatementLowLevelBuilder(nwUserCtx, APP_GEN_TABLE_ENTRY)
                        .setFilterCriteria(queryCriteria)
                        .setForUpdate(true)
                        .setNoWait(true)
                        .setFieldTypeMap(APP_GEN_FIELD_TYPE_MAP)
                        .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                        .build()
                        .execute(nwDbConn)) {
                    if (priorResultSet.hasNext()) {
                        priorStamp = priorResultSet.next().getString(NW_GEN_DRIVER_STAMP);
                    }
                } catch (NwException ex) {
                    // skipUpdate is set before throwing so the failure handler leaves the row
                    // alone; the row belongs to the generation that already holds the lock.
                    skipUpdate = true;
                    NwServerLogger.trace(() -> "Already generating error message: "
                            + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                    throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.ALREADY_GENERATING, name);
                }
                
                // Update table to show app is being generated.
                if (!ConfigProperties.getGenLocal()) {
                    Document newDoc = new Document();
                    newDoc.put(NW_GEN_DRIVER_GENERATION_STATUS, "Building");
                    newDoc.put(NW_GEN_DRIVER_GENERATION_DATE, NwDateUtils.toISODateTime(new Date()));
                    newDoc.put(NW_GEN_DRIVER_APPLICATION_NAME, DataUtils.getDocString(appDocument, NW_GEN_DRIVER_APPLICATION_NAME, ""));
                    newDoc.put(NW_GEN_DRIVER_APPLICATION_STYLE, DataUtils.getDocString(appDocument, NW_GEN_DRIVER_APPLICATION_STYLE, ""));
                    newDoc.put(NW_GEN_DRIVER_TABLE_SCHEMA, DataUtils.getDocString(appDocument, NW_GEN_DRIVER_TABLE_SCHEMA, ""));
                    newDoc.put(NW_GEN_DRIVER_LIFECYCLE, DataUtils.getDocString(appDocument, NW_GEN_DRIVER_LIFECYCLE, ""));
                    newDoc.put(NW_GEN_DRIVER_ZONE, nwUserCtx.getZoneData().getGenerationZoneKey());

                    NwDbUpdateStatement update = new NwDbUpdateStatementLowLevelBuilder(nwUserCtx, APP_GEN_TABLE_ENTRY, newDoc)
                            .setFilterCriteriaAndFieldMap(queryCriteria, APP_GEN_FIELD_TYPE_MAP)
                            .build();
                    NwDbUpdateResult updateResult = update.execute(nwDbConn);
                    // Upsert: when no row matches the name, lifecycle and zone criteria, the first
                    // generation of this application inserts the row instead.
                    if (updateResult.getNumberOfRecordsUpdated() == 0) {
                        new NwDbInsertStatementLowLevelBuilder(nwUserCtx, APP_GEN_TABLE_ENTRY, newDoc)
                                .build()
                                .execute(nwDbConn);
                    }
                }

                appGenPerformance.loadAndLockGenerationRecord.stop();
                // Prep and create data structure ready for generation.
                GenerationPrep genDriver;

                // An empty deploy folder with local generation selects the local variant of
                // GenerationPrep.
                if (StringUtils.isEmpty(ConfigProperties.getGenDeployFolder())
                        && ConfigProperties.getGenLocal()) {
                    genDriver = new GenerationPrep(true);
                } else {
                    genDriver = new GenerationPrep();
                }
                GenerationBatchService.updateBatchProgressFromContext(nwUserCtx, "Preparing");
                appGenPerformance.fetchMetadataRecord.start();
                genDoc = genDriver.generateAppDoc(nwUserCtx, idApp);

                resDoc.put("ApplicationMetadata", genDoc);
                // The generation is ready, kick off the generation driver.
                GenerationBatchService.updateBatchProgressFromContext(nwUserCtx, "Generating Code");

                genDoc.put(NW_GEN_DRIVER_TESTMODE, false);

                // In test mode remove the time stamp and set the test mode flag.

                NwServerLogger.trace(() -> "Config Properties test mode is set to " + ConfigProperties.getTestMode());

                // In test mode the stamp is removed so the generated folder and output carry no
                // time-dependent suffix, which keeps runs comparable.
                if (ConfigProperties.getTestMode()) {
                    genDoc.remove(NW_GEN_DRIVER_STAMP);
                    genDoc.put(NW_GEN_DRIVER_TESTMODE, true);
                }

                // name and lifecycle are re-read from the prepared document, which replaces the
                // values taken from the application record.
                name = genDoc.getString(NW_GEN_DRIVER_APPLICATION_NAME);
                lifecycle = genDoc.getString(NW_GEN_DRIVER_LIFECYCLE);
                appGenPerformance.fetchMetadataRecord.stop();
                // Generate the application and deploy it.
                processAppGenDeploy(idApp, genDoc, nwUserCtx, appDocument);
                NwServerLogger.trace(() -> "Completed generator ID: " + idApp);
            } catch (NwException ex) {
                // Failures still mark the record disabled and save performance data before the
                // exception is passed on; NwException is rethrown as is, while other exceptions
                // are wrapped.
                handleGenerationException(idApp, nwDbConn, queryCriteria, skipUpdate, ex, nwUserCtx);
                appGenPerformance.savePerformanceData(NW_GEN_DRIVER_DISABLED, nwUserCtx);
                // Re-throw the exception if it's an Nw Exception.
                throw ex;
            } catch (Exception ex) {
                handleGenerationException(idApp, nwDbConn, queryCriteria, skipUpdate, ex, nwUserCtx);
                appGenPerformance.savePerformanceData(NW_GEN_DRIVER_DISABLED, nwUserCtx);
                throw new NwSysGenerationException(ex, true, NwSysGenerationException.ErrorCode.ERROR_MESSAGE);
            }

            // Update table to show app is generated, commit to release lock.
            if (!ConfigProperties.getGenLocal()) {
                Document newDoc = new Document();
                newDoc.put(NW_GEN_DRIVER_GENERATION_STATUS, NW_GEN_DRIVER_ACTIVE);
                newDoc.put(NW_GEN_DRIVER_GENERATION_DATE, NwDateUtils.toISODateTime(new Date()));
                newDoc.put(NW_GEN_DRIVER_STAMP, genDoc.getString(NW_GEN_DRIVER_STAMP));
                newDoc.put(NW_GEN_DRIVER_SYSTEM_GROUP,
                        genDoc.getString(NW_GEN_DRIVER_SYSTEM_GROUP));
                newDoc.put(NW_GEN_DRIVER_DATA_ITEMS, getTranslationData(genDoc));
                NwDbUpdateStatement update = new NwDbUpdateStatementLowLevelBuilder(nwUserCtx, APP_GEN_TABLE_ENTRY, newDoc)
                        .setFilterCriteriaAndFieldMap(queryCriteria, APP_GEN_FIELD_TYPE_MAP)
                        .build();
                update.execute(nwDbConn);

                // Close the locks and unlock
                nwDbConn.commit();
            } else {
                NwServerLogger.info(() -> GenerationDriver.NW_GEN_DRIVER_LOCAL_GEN_MSG);
            }
            NwServerLogger.trace(() -> "Generation status updated ID: " + idApp);
            NwServerLogger.trace(() -> "Done ID: " + idApp);
            appGenPerformance.savePerformanceData(NW_GEN_DRIVER_ACTIVE, nwUserCtx);
        }
    }

    /**
     * Mark the application generation as disabled after a failure.
     *
     * @param idApp Application id
     * @param nwDbConn database connection
     * @param queryCriteria critera for the query
     * @param skipUpdate do not tamper with the record
     * @param ex the exception
     * @param nwCtx the context
     * @throws NwException failure to update the record
     */
    private static void handleGenerationException(String idApp, NwDbConnection nwDbConn,
            Document queryCriteria, boolean skipUpdate, Exception ex, NwContext nwCtx)
            throws NwException {
        // The exception message appears twice in the log line.
        NwException.logError(ex, "Generation failed: " + ex.getMessage() + NW_GEN_DRIVER_ID_COLON + idApp + " " + ex.getMessage() + " ");
        // In local generation, or when the lock was never obtained, the record is not touched;
        // otherwise it is set to Disabled and committed, which also releases the lock.
        if (!ConfigProperties.getGenLocal() && ! skipUpdate) {
            Document newDoc =  new Document();
            newDoc.put(NW_GEN_DRIVER_GENERATION_STATUS, NW_GEN_DRIVER_DISABLED);
            newDoc.put(NW_GEN_DRIVER_GENERATION_DATE, NwDateUtils.toISODateTime(new Date()));

            NwDbUpdateStatement nwDbUpdate = new NwDbUpdateStatementLowLevelBuilder(nwCtx, APP_GEN_TABLE_ENTRY, newDoc)
                    .setFilterCriteriaAndFieldMap(queryCriteria, APP_GEN_FIELD_TYPE_MAP)
                    .build();

            nwDbUpdate.execute(nwDbConn);
            nwDbConn.commit();
        } else {
            NwServerLogger.info(() -> GenerationDriver.NW_GEN_DRIVER_LOCAL_GEN_MSG);
        }
    }

    /**
     * Get the results.
     *
     * @return Object of results.
     */
    public Document getResults() {
        return resDoc;
    }
    
    public static String getNwGenDriverS3StorageLifecycle() {
        return NW_GEN_DRIVER_S3_STORAGE_LIFECYCLE;
    }

    /**
     * Generate the correct directory path for the generated app.
     *
     * @param link base directory where all generation occurs.
     * @param appFolder path to generation folder.
     * @param zone
     * @param tenant
     * @param lifecycle
     * @return full correct directory path.
     * @throws IOException directory not found / writeable.
     */
    static Path createAppGenerationPath(Path link, String appFolder, String zone, String tenant,
            String lifecycle) throws IOException {
        // Example: link /gen, zone "EU", tenant "t1", lifecycle "Prod" and folder "+appx" give
        // /gen/genapp/eu/+t1/prod/+appx.
        Path genLinkPath = link.resolve(
                Path.of("genapp", zone.toLowerCase(), "+" + tenant, lifecycle.toLowerCase(), appFolder));
        if (!genLinkPath.toFile().exists()) {
            Files.createDirectories(genLinkPath);
        }
        return genLinkPath;
    }

    /**
     * Take the generated application and copy it to the local deployment directory,
     * then delete the built application directory.
     * 
     * @param builtApplication the location of the built application
     * @throws NwException failure to complete the deployment
     */
    private static void moveDeploymentArtifactsToDeploymentFolder(Path builtApplication) throws NwException {
        final String genDeployFolder = ConfigProperties.getGenDeployFolder();
        final String deployFolder = StringUtils.isEmpty(genDeployFolder) ? "." : genDeployFolder;
        final Path deployPath = Path.of(deployFolder);
        final File deployDirectory = deployPath.toFile();

        NwServerLogger.trace(() -> "Prepping folder: " + deployFolder + "");

        try {
            // Create the directories for the generation artifacts.
            Files.createDirectories(deployPath);

            // Get the root folder above all the apps. That is the genapp folder. 
            // This is needed as multiple apps can be generated in an app generation batch.
            Path genAppFolder = builtApplication;
            // Walk up from the built application to the "genapp" folder so the whole tree is
            // copied, since one batch may hold several apps. Reaching the filesystem root without
            // finding it fails the deployment.
            while (!"genapp".equals(genAppFolder.getFileName().toString())) {
                genAppFolder = genAppFolder.getParent();
                if (genAppFolder.getRoot().equals(genAppFolder)) {
                    throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.FAILED_TO_FIND_GENAPP_DIRECTORY);
                }
            }

            // Copy the genapp folder and all contents to the deployment directory.
            FileUtils.copyDirectory(genAppFolder.toFile(), deployDirectory);
            // Clean up the built application directory and recover the disk space.
            FileUtils.deleteDirectory(builtApplication.toFile());

            NwServerLogger.trace(() -> "Done deploying application to folder: " + deployDirectory + "");
        } catch (IOException ex) {
            NwServerLogger.error("Failed to copy the application to the deployment directory: "
                    + deployPath + " Error: " + ex.getMessage());
            throw new NwSysGenerationException(ex, NwSysGenerationException.ErrorCode.FAILED_TO_COPY_FILES);
        }
    }

    /**
     * Generate the app logic and move to directory for running it.
     *
     * @param idApp database id for the application;
     * @param genDoc metadata for now;
     * @param nwUserCtx context for the thread.
     * @param appDocument Document
     * @throws IOException file not found / write problems.
     * @throws NwException Failure to complete generation.
     */
    void processAppGenDeploy(String idApp, Document genDoc, NwContext nwUserCtx,
            Document appDocument) throws IOException, NwException {
        CloudServers localServer;
        // Figure out the correct cloud server for deployment and set up the AWS resources.
        localServer = CloudServers.createSvrDetailsNoCache(ConfigProperties.getServerId());
        String depSvr = localServer == null ? null : localServer.getAWSGenServer();

        // Generation needs the local server to name an AWS generation server; without one nothing
        // can be uploaded, so the method stops before doing any work.
        if (StringUtils.isEmpty(depSvr)) {
            throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_S3_CONFIGURATION);
        }
        NwServerLogger.trace(() -> "Application - ID: " + idApp + "");

        CloudServers deployServer = CloudServers.createSvrDetailsNoCache(depSvr);

        if (deployServer == null) {
            throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.NO_S3_SERVER);
        }

        NwServerLogger.trace(() -> "AWS deploy - server: " + depSvr);

        final String timeStamp = genDoc.getString(NW_GEN_DRIVER_STAMP);

        // The app folder is the name of the application appended to the table schema.
        String appFolder = ("+" + genDoc.getString(NW_GEN_DRIVER_APPLICATION_NAME)
                + genDoc.getString(NW_GEN_DRIVER_TABLE_SCHEMA)).toLowerCase();

        if (timeStamp != null) {
            appFolder = appFolder + timeStamp.toLowerCase();
        }

        NwServerLogger.trace(() -> "Generation - preparing." + "");

        final String tenant = appDocument.getString("nwTenantStripe");

        String newAppFolder;

        // Get a free generation directory to use for this app generation.
        appGenPerformance.setupGenerationDirectory.start();
        // The directory checked out here must be checked back in; the finally block below does
        // this on every path.
        final GenerationDirectory generationDirectory = GenerationDirectory.checkOutDirectory(nwUserCtx);
        appGenPerformance.setupGenerationDirectory.stop();

        try {
            // Set up the directory for this app.
            newAppFolder = generationDirectory.prepForGeneration(
                    appFolder,
                    nwUserCtx.getGenerationZoneKey(),
                    tenant,
                    genDoc.getString(NW_GEN_DRIVER_LIFECYCLE).toLowerCase());
            final Path appPath = Paths.get(Objects.requireNonNull(newAppFolder));

            // Generate the application resource.
            GenerationBatchService.updateBatchProgressFromContext(nwUserCtx, "Generating");
            appGenPerformance.generateSourceFiles.start();
            Generator generator = GenerationDriver.createGenerator(generationDirectory, nwUserCtx.getGenerationZoneKey(), tenant, genDoc.getString(NW_GEN_DRIVER_LIFECYCLE).toLowerCase());
            generator.generate(genDoc.toJson());
            appGenPerformance.generateSourceFiles.stop();
            GenerationBatchService.updateBatchProgressFromContext(nwUserCtx, "Compiling");
            appGenPerformance.compileSourceFiles.start();
            Path location = generator.compile(generationDirectory.getDirectory().toPath(), appPath);
            appGenPerformance.compileSourceFiles.stop();
            // Copy the generated application to the cloud.
            if (location == null) {
                throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.GENERATION_FAILED_NULL_PATH, " ID: ",
                        idApp);
            }
            appGenPerformance.uploadToS3.start();
            // The temporary directory is the generation directory, whose "src" folder holds the
            // compile location (cutting the location at its first "src" would take an ancestor
            // when the server's folder has "src" in its path).
            String temporaryGenerationDirectory = generationDirectory.getDirectory().toString();
            if (!ConfigProperties.getGenLocal()) {
                // The key should always be in lower case.
                final String s3KeyLocationPartial = Path.of(
                        nwUserCtx.getZoneData().getGenDeployFolder(),
                        nwUserCtx.getZoneData().getGenerationZoneKey(),
                        "+" + nwUserCtx.getTenant(),
                        genDoc.getString(getNwGenDriverS3StorageLifecycle()),
                        "+" + genDoc.getString(NW_GEN_DRIVER_APPLICATION_NAME)
                        + genDoc.getString(NW_GEN_DRIVER_TABLE_SCHEMA)).toString();
                // The S3 key is the partial key with the stamp appended directly, with no
                // separator. The prior key is only set when an earlier stamp was read while
                // locking, and it is passed to the push as well.
                final String s3KeyLocation = s3KeyLocationPartial + genDoc.getString(NW_GEN_DRIVER_STAMP);
                String s3KeyLocationPrior = "";
                if (!StringUtils.isEmpty(priorStamp)) {
                    s3KeyLocationPrior = s3KeyLocationPartial + priorStamp;
                }
                NwServerLogger.trace(() -> "S3 Push From: " + location + " Bucket: "
                        + deployServer.getS3Bucket() + " key: " + s3KeyLocation);
                appGenPerformance.sizeOfArtifactUploaded = S3Handler.pushGeneratrionToS3(
                        deployServer.getAuthKey(),
                        deployServer.getAuthSecret(),
                        deployServer.getS3Bucket(),
                        deployServer.getS3Region(),
                        location.toString().toLowerCase(),
                        s3KeyLocation.toLowerCase(),
                        s3KeyLocationPrior.toLowerCase());

                // Remove the files just loaded to S3.
                NwServerLogger.trace(() -> "Deleting: " + location);
                FileUtils.deleteDirectory(new File(temporaryGenerationDirectory));

                // Send cache flush messages.
                NwServerLogger.trace(() -> "Publishing Message location: " + ConfigProperties.getDistCachePath());
                CacheManagement.publishMessageToCache("nw_deploy", s3KeyLocation.toLowerCase());
                if (!ConfigProperties.getIsTest()) {
                    CacheManagement.comprehensiveCacheClear(nwUserCtx, NW_GEN_DRIVER_APPLICATIONS,
                            appDocument.getString(NW_GEN_DRIVER_APPLICATION_NAME), null,
                            appDocument.getString(NW_GEN_DRIVER_LIFECYCLE));
                }
            } else {
                try {
                    // The write lock serialises copies into the shared local deployment folder
                    // across concurrent generations.
                    moveLocal.writeLock().lock();
                    GenerationDriver.moveDeploymentArtifactsToDeploymentFolder(location);
                    FileUtils.deleteDirectory(new File(temporaryGenerationDirectory));
                } finally {
                    moveLocal.writeLock().unlock();
                }
            }
        } finally {
            // Have to close the performance measurement
            if (appGenPerformance.uploadToS3.isStarted()) {
                appGenPerformance.uploadToS3.stop();
            }
            // checkin the directory regardless of success.
            generationDirectory.checkInDirectory();
        }
    }

    /**
     * Collect the translation data of the application, including that of its detail applications.
     *
     * @param appGenPayload the application generation payload
     * @return the translation data
     */
    public static Document getTranslationData(Document appGenPayload) {
        // The translation sub-document is modified in place and returned, so the caller's payload
        // changes too.
        final Document translationData = appGenPayload.getDocument(TRANSLATION_DATA);
        List<String> detailAppNames = new ArrayList<>();
        List<Document> detailApps = new ArrayList<>();
        // For Relationship apps the single detail application is recorded under its name plus
        // "Detail", and its display name is null.
        if (StringUtils.equals(appGenPayload.getString(NW_GEN_DRIVER_APPLICATION_TYPE), "Relationship")) {
            // A missing DetailAppGenerationPayload leaves the detail name null here; its
            // translation data is added further down only when the payload is present.
            String relDetailAppName = appGenPayload.getDocument("DetailAppGenerationPayload") == null ? null
                    : appGenPayload.getDocument("DetailAppGenerationPayload").getString(NW_GEN_DRIVER_APPLICATION_NAME);
            final Document detailAppDetails = new Document("DetailAppName", relDetailAppName);
            detailAppDetails.put(DISPLAY_NAME, null);
            detailApps.add(detailAppDetails);
            if (relDetailAppName != null) {
                relDetailAppName += DETAIL;
                detailAppNames.add(relDetailAppName);
            }
            translationData.put(DETAIL_APPLICATION_NAMES, detailAppNames);
            translationData.put("DetailApps", detailApps);
            Document detailAppGenPayload = appGenPayload.getDocument("DetailAppGenerationPayload");
            if (detailAppGenPayload != null) {
                translationData.put(relDetailAppName, detailAppGenPayload.getDocument(TRANSLATION_DATA));
            }
        } else if (StringUtils.equals(appGenPayload.getString(NW_GEN_DRIVER_APPLICATION_TYPE), "Header/Detail")) {
            final List<Document> payloadDetailApps = appGenPayload.getDocumentList("DetailApplications");
            if (payloadDetailApps != null) {
                // pull strings from payload for easy check
                for (Document detailApp : payloadDetailApps) {
                    String tempName = detailApp.getString("DetailApplication");
                    String displayName = detailApp.getString(DISPLAY_NAME);
                    if (!StringUtils.isEmpty(tempName)) {
                        detailAppNames.add(tempName);
                        // save the detail application name and the display name in the document that will be returned.
                        final Document detailAppInfo = new Document("DetailAppName", tempName);
                        detailAppInfo.put(DISPLAY_NAME, displayName);
                        detailApps.add(detailAppInfo);
                    }
                }
                // save the detail application list to the document that will be returned.
                translationData.put(DETAIL_APPLICATION_NAMES, detailAppNames);
                translationData.put("DetailApps", detailApps);
                // initialize values required
                List<Document> concatDetailAppNames = appGenPayload.getDocumentList(DETAIL_APPLICATION_NAMES);
                int count = 0;

                // Detail names are paired with DetailApplicationNames entries by position, so both
                // lists must be in the same order. Entries with empty names were skipped above,
                // which would shift this pairing.
                for (String detailApp : detailAppNames) {
                    String detailStructureKey = concatDetailAppNames.get(count).getString("DetailName");
                    Document detailAppData = appGenPayload.getDocument(detailStructureKey).getDocument(TRANSLATION_DATA);
                    Objects.requireNonNull(detailAppData, "detailAppData is null in getTranslationData");
                    translationData.put(detailApp, detailAppData);
                    count++;
                }
            }
        }
        return translationData;
    }

    /**
     * Main driver for LB tasks. This is the main loop for the task of generating
     * due logic blocks in the node.
     *
     * @param nwUserCtx user context of the request
     * @param jobDetails the payload
     * @throws NwException Unknown failure in entire LB generation.
     */
    public void processBlockGen(NwContext nwUserCtx, Document jobDetails) throws NwException {
        processBlockGen(nwUserCtx, jobDetails, false);
    }
    
    /**
     * Main driver for LB tasks. This is the main loop for the task of generating
     * due logic blocks in the node.
     *
     * @param nwUserCtx user context of the request
     * @param jobDetails the payload
     * @param isExecutionRequest whether we're generating this logic block from an execution call
     * @return should return null if isExecutionRequest is false
     * @throws NwException Unknown failure in entire LB generation.
     */
    public @Nullable Document processBlockGen(NwContext nwUserCtx, Document jobDetails, boolean isExecutionRequest) throws NwException {
        NwContext metadataCtx = nwUserCtx.getNwMetadataContext();
        final String logicBlockId = jobDetails.getString("nwId");
        NwServerLogger.trace(() -> "Starting logicblock generation: " + logicBlockId);

        // Query for logic block record.
        Document filterCriteria = new Document("nwId", logicBlockId);
        MetadataFetchSpecification fetchSpecification = new MetadataFetchSpecification.Builder()
                .setSkipCache(true)
                .setSparseHandling(false)
                .setFilterCriteria(filterCriteria)
                .build();
        MetadataFetchingService metadataService = MetadataService.getFetchingService();
        ResultSet<LogicBlock> logicBlocks = metadataService.findObjectsByFetchCriteria(metadataCtx, LogicBlock.class, fetchSpecification);
        if (logicBlocks.hasNext()) {
            final Document block = NwDataUtils.objectToDocument(logicBlocks.next());
            name = block.getString(NW_GEN_DRIVER_LOGICBLOCK);
            if (StringUtils.isEmpty(name)) {
                NwServerLogger.testTrace(() -> "Generating a logic block that doesn't have a name. "
                        + block.toJson());
            }
            lifecycle = block.getString(NW_GEN_DRIVER_LIFECYCLE);

            // A block from another tenant may only be generated for an execution request, outside
            // tests. It is then built in a context for the base tenant with the live NATE id.
            if (!StringUtils.equals(metadataCtx.getTenant(), block.getString("nwTenantStripe")) && !ConfigProperties.getIsTest()) {
                if (isExecutionRequest) {
                    // If we're trying to run a live logic block as a test user, we need to run it in the test instance
                    try (NwContext generateCtx = new NwUserContextBuilder(metadataCtx.getUser())
                            .setTenant(metadataCtx.getBaseTenant())
                            .setZone(metadataCtx.getZone())
                            .setLifecycle(lifecycle)
                            .setNateId(NateRecordType.LIVE_NATE_ID).build()) {
                        return generateLogicBlock(generateCtx, block, logicBlockId);
                    }
                }
                throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.CANNOT_GEN_BASE_LOGIC_BLOCKS);
            }
            return generateLogicBlock(metadataCtx, block, logicBlockId);
        } else {
            NwServerLogger.trace(() -> "Invalid LogicBlock - did not find: " + logicBlockId);
            throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_LOGIC_BLOCK);
        }
    }    
    
    /**
     * Generate a logic block.
     * 
     * @param nwUserCtx context for the thread.
     * @param block Document with meta data
     * @param logicBlockId the instance of the block now.
     * @throws NwException Subsystem failed.
     * @return The updated logic block generation metadata record.
     */
    public @Nullable Document generateLogicBlock(NwContext nwUserCtx, Document block, String logicBlockId) throws NwException {
        NwContext metadataCtx = nwUserCtx.getNwMetadataContext();
        if (!NwContext.isZoneValidForServer(metadataCtx)) {
            final NwSysGenerationException ex = new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_ZONE,
                    ConfigProperties.getServerId(),
                    metadataCtx.getZone(),
                    block.getString(NW_GEN_DRIVER_LOGICBLOCK),
                    metadataCtx.getUser(),
                    metadataCtx.getTenant());
            NwServerLogger.error(
                    () -> "Tried to generate a logic block on an invalid server/zone combination. Check your "
                            + "server configs." + System.lineSeparator()
                            + "Related context creation stack: "
                            + metadataCtx.getCallStack().stream().map(ste -> System.lineSeparator() + ste)
                                    .collect(Collectors.joining("")),
                    ex);
            throw ex;
        }

        final Map<String, String> localsnippets;
        
        // Snippets are loaded lazily, once per JVM, under genBlockLock. After that the map is only
        // read, so it is used outside the lock.
        synchronized (genBlockLock) {
            if (blockSnippets == null) {
                NwServerLogger.trace(() -> "Generating Snippets");
                blockSnippets = RulesSnippetLoader.generateRulesSnippets();
            }
            // No more synchronization is necessary after this point as the snippets won't change.
            localsnippets = blockSnippets;
        }
        Document queryCriteria = new Document();
            queryCriteria.put(NW_GEN_DRIVER_LOGICBLOCK, DataUtils.getDocString(block, NW_GEN_DRIVER_LOGICBLOCK, ""));
            queryCriteria.put(NW_GEN_DRIVER_LIFECYCLE, DataUtils.getDocString(block, NW_GEN_DRIVER_LIFECYCLE, ""));
            queryCriteria.put(NW_GEN_DRIVER_ZONE, metadataCtx.getZoneData().getGenerationZoneKey());          
        String sourceFile = "";
        boolean success = true;
        boolean handThrownLB = false;

        // If the logic block is hand thrown followed method should be skipped as
        // there are no local rule actions to work with.
        if (!block.getBoolean(HAND_THROWN, false)) {
            try {
                NwServerLogger.trace(() -> "Generating block source: " + logicBlockId);
                final String type = block.getString(NW_GEN_DRIVER_BLOCKTYPE);

                // The table schema is only used for validation so read from the context
                // for consistency.
                Document table = GenerationUtilities.readSchema(metadataCtx,
                        block.getString(NW_GEN_DRIVER_TABLE_SCHEMA),
                        block.getString(NW_GEN_DRIVER_LIFECYCLE));
                // Background blocks are accepted only for the listed schema types, and runtime
                // debug is always switched off for them.
                if (StringUtils.equals(type, "BACK")) {
                    // Background blocks support these table schema types.
                    if (!StringUtils.equalsAny(table.getString("TableSchemaType"), "Main", "Header", "Detail",
                            "Background", "Join", "LogicBlock")) {
                        throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_BACKGROUND_TASK);
                    }
                    block.put("RuntimeDebug", false);
                }
                // Get the meta data.
                Document genDoc = (Document) block.get("LogicBlockData");
                if (genDoc == null) {
                    throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.NO_ACTIONS);
                }
                // Add the logic block and lifecycle to the meta data.
                genDoc.put(NW_GEN_DRIVER_LOGICBLOCK, block.getString(NW_GEN_DRIVER_LOGICBLOCK));
                genDoc.put(NW_GEN_DRIVER_LIFECYCLE, block.getString(NW_GEN_DRIVER_LIFECYCLE));
                // put the metadata for return.
                resDoc.put("LogicBlockMetadata", genDoc);

                Document logicBlockData = block.getDocument("LogicBlockData");
                LogicBlockVersioning.validateLogicBlockVersion(metadataCtx, logicBlockData);

                // Prepare the data item formats of the logic block.
                Document dataItems = logicBlockData.getDocument("preprocessor");
                if (dataItems != null) {
                    Document preProcessedData = new Document();
                    List<Document> modifiedDataItemList = LogicBlockPreProcessor.getDataItemFormats(dataItems,
                            metadataCtx, lifecycle);
                    preProcessedData.put("DataItems", modifiedDataItemList);
                    logicBlockData.put("PreProcessedData", preProcessedData);
                }

                // Generate the source code for the logic block.
                GenerationBatchService.updateBatchProgressFromContext(metadataCtx, "Generating Code");
                final LogicBlockBuilderMain localgenerator = new LogicBlockBuilderMain(localsnippets, metadataCtx.getLocale());
                NwServerLogger.trace(() -> "Generating source / buildRuleFromLogicBlock: " + name);
                localgenerator.setGenerateJavaSourceCode(true);
                // The SVO feature is enabled only for the source build; the try-with-resources
                // removes it again when the build ends.
                try (OptInUtility.RemoveLocalContext closable = OptInUtility.setFeature(
                        metadataCtx, "SVO")
                ) {
                    sourceFile = localgenerator
                            .buildRuleFromLogicBlock(block)
                            .getMainJavaClassSourceText();
                }
                // Compile the logic block
                NwServerLogger.trace(() -> "ToolsMemoryCompile: " + name);
                GenerationBatchService.updateBatchProgressFromContext(metadataCtx, "Compiling");
                // A failed compile does not throw here: success becomes false, and the generation
                // record is then stored as Disabled before an exception is raised.
                success = ToolsMemoryCompile.compileFile(block.getString(NW_GEN_DRIVER_LOGICBLOCK), sourceFile, resDoc);
                NwServerLogger.trace(() -> "Done: " + name);
                NwServerLogger.trace(() -> "Memory after generation: " + NwUtilities.memoryDetails());
            } catch (Exception ex) { // NOPMD
                // Exceptions during source generation record a Disabled status before being
                // rethrown.
                processFailedGeneration(block, metadataCtx, queryCriteria, ex);
                throw ex;
            }
        } else {
            handThrownLB = true;
            if (StringUtils.isEmpty(block.getString(NW_GEN_DRIVER_FULLYQUALIFIEDNAME))) {
                throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.HAND_THROWN_LB_REQUIRES_PATH, name);
            }
        }
        return processCompletedGeneration(block, metadataCtx, queryCriteria, sourceFile,
                success, handThrownLB);
    }
    
    /**
     * Drive completed generation tasks.
     * @param block the object of the generation payload
     * @param metadataCtx the request context
     * @param queryCriteria the filter criteria
     * @param sourceFile the source file that was built
     * @param success true is successful
     * @param handThrownLB hand thrown
     * @return completion context
     * @throws NwException error 
     */
    private Document processCompletedGeneration(
            Document block, NwContext metadataCtx, Document queryCriteria, 
            String sourceFile, boolean success, boolean handThrownLB) throws NwException {
    try (NwDbConnection nwDbConn = NwDbConnection.getUncachedConnection(metadataCtx,
            BdmType.TENANTCORE, metadataCtx.getZoneData(), null)) {            // Write the final results. Error if generation failed.
            Document updateDoc = new Document();
            updateDoc.put(NW_GEN_DRIVER_LOGICBLOCK, DataUtils.getDocString(block, NW_GEN_DRIVER_LOGICBLOCK, ""));
            updateDoc.put(NW_GEN_DRIVER_LIFECYCLE, DataUtils.getDocString(block, NW_GEN_DRIVER_LIFECYCLE, ""));
            updateDoc.put(NW_GEN_DRIVER_ZONE, metadataCtx.getZoneData().getGenerationZoneKey());            
            if (!success) {
                updateDoc.put(NW_GEN_DRIVER_GENERATION_STATUS, NW_GEN_DRIVER_DISABLED);
            } else {
                updateDoc.put(NW_GEN_DRIVER_GENERATION_STATUS, NW_GEN_DRIVER_ACTIVE);
            }
            // Identify server that generated the record.
            updateDoc.put(NW_GEN_DRIVER_SERVERSOURCE, ConfigProperties.getServerId());
            updateDoc.put(NW_GEN_DRIVER_HOST_SERVER_ID, ConfigProperties.getHost());
            try {
                updateDoc.put(NW_GEN_DRIVER_GITSOURCE,
                        NwJarUtils.getBuildBranch("nw-apiserver-") + ": " + NwJarUtils.getBuildNumber("nw-apiserver-"));
            } catch (NwException ex) {
                updateDoc.put(NW_GEN_DRIVER_GITSOURCE, "Unknown");
            }
            updateDoc.put(LB_SNIPPET_CHECKSUM, ConfigProperties.getLbSnippetChecksum());
            // The logic for handthrown is to null out the source file and class bytes.
            // In normal processing these values are added to the document. Handthrown the
            // build is bypassed.
            if (!handThrownLB) {
                updateDoc.put(CLASS_BYTES, resDoc.get(CLASS_BYTES));
                // Save the source only when the block asks for it.
                if (block.getBoolean("SaveSource", false)) {
                    updateDoc.put(SOURCE_FILE, sourceFile);
                } else {
                    updateDoc.put(SOURCE_FILE, "Source not saved.");
                }
            } else {
                // In handthrown case replace the binary and source file with nulls.
                updateDoc.put(SOURCE_FILE, null);
                updateDoc.put(CLASS_BYTES, null);
            }

            String genDate =  NwDateUtils.toISODateTime(new Date());
            updateDoc.put(NW_GEN_DRIVER_GENERATION_DATE, genDate);

            // Copy the block attributes to the generation record.
            updateDoc.put(NW_GEN_DRIVER_SYSTEM_GROUP, block.get(NW_GEN_DRIVER_SYSTEM_GROUP));
            updateDoc.put(NW_GEN_DRIVER_PUBLIC_PRIVATE, block.get(NW_GEN_DRIVER_PUBLIC_PRIVATE));
            updateDoc.put(NW_GEN_DRIVER_BLOCKTYPE, block.get(NW_GEN_DRIVER_BLOCKTYPE));
            updateDoc.put(NW_GEN_DRIVER_IS_EXTENSION, block.get(NW_GEN_DRIVER_IS_EXTENSION));
            updateDoc.put(NW_GEN_DRIVER_IS_LOCALIZATION, block.get(NW_GEN_DRIVER_IS_LOCALIZATION));
            updateDoc.put(NW_GEN_DRIVER_LBSECGROUP, block.get(NW_GEN_DRIVER_LBSECGROUP));
            updateDoc.put(NW_GEN_DRIVER_TABLE_SCHEMA, block.get(NW_GEN_DRIVER_TABLE_SCHEMA));
            updateDoc.put(NW_GEN_DRIVER_FULLYQUALIFIEDNAME,
                    block.get(NW_GEN_DRIVER_FULLYQUALIFIEDNAME));
            updateDoc.put(HAND_THROWN, block.get(HAND_THROWN));
            updateDoc.put(NW_GEN_DRIVER_REQ_NEW_TXN, block.get(NW_GEN_DRIVER_REQ_NEW_TXN));
            updateDoc.put(NW_GEN_DRIVER_USE_NATE_CONT,
                    block.get(NW_GEN_DRIVER_USE_NATE_CONT));

            // Check the context a single time for detecting the special use case of pushing
            // the base logic block generations back to the prototype/test instance.
            if (!isTestGenOfBaseLogicBlock(metadataCtx)) {
                // update and write class bytes, source file to gen table.
                NwDbUpdateResult lbGenUpdateResult = new NwDbUpdateStatementLowLevelBuilder(metadataCtx, 
                        Map.entry(LOGIC_BLOCKS_GENERATIONS, BdmType.TENANTCORE), updateDoc)
                        .setFilterCriteriaAndFieldMap(queryCriteria, LB_GEN_FIELD_TYPE_MAP).build().execute(nwDbConn);
                // Both the generation table and the status table use update-then-insert on the
                // same criteria, so each block, lifecycle and zone has one row per table.
                if (lbGenUpdateResult.getNumberOfRecordsUpdated() == 0) {
                        new NwDbInsertStatementLowLevelBuilder(metadataCtx,
                                Map.entry(LOGIC_BLOCKS_GENERATIONS, BdmType.TENANTCORE), updateDoc).build().execute(nwDbConn);
                }
                
                // In a different table, update just the status of the logic block after generation and compile.
                Document lbStatusDoc = new Document(queryCriteria)
                        .append(NW_GEN_DRIVER_GENERATION_STATUS, updateDoc.get(NW_GEN_DRIVER_GENERATION_STATUS))
                        .append(NW_GEN_DRIVER_GENERATION_DATE, genDate);
                NwDbUpdateResult lbStatusUpdateResult = new NwDbUpdateStatementLowLevelBuilder(metadataCtx, 
                        Map.entry(LOGIC_BLOCKS_STATUS, BdmType.TENANTCORE), lbStatusDoc)
                        .setFilterCriteriaAndFieldMap(queryCriteria, LB_GEN_FIELD_TYPE_MAP).build().execute(nwDbConn);
                
                if (lbStatusUpdateResult.getNumberOfRecordsUpdated() == 0) {
                    new NwDbInsertStatementLowLevelBuilder(metadataCtx, Map.entry(LOGIC_BLOCKS_STATUS, BdmType.TENANTCORE), lbStatusDoc)
                            .build().execute(nwDbConn);
                }
                
                // Close the locks and commit changes.
                nwDbConn.commit();
                // The cache entry is cleared only after the commit, so a reload sees the new
                // generation.
                LogicBlockGenerationSupplier.clearCacheEntry(metadataCtx, updateDoc.getString(NW_GEN_DRIVER_LOGICBLOCK),
                        updateDoc.getString(NW_GEN_DRIVER_ZONE));
            } else {
                NwServerLogger.testTrace(() -> "Applied gen of " + updateDoc.getString(NW_GEN_DRIVER_LOGICBLOCK)
                        + " to cache only, not to DB.");
            }

            // Update the modified date in a consistent format
            updateDoc.put("nwTenantStripe", metadataCtx.getTenant());
            updateDoc.put(
                    "nwLastModifiedDate",
                    NwDateUtils.toISODateTimeMicro(Objects.requireNonNull(NwDateUtils.toSQLDateTime(new Date()))));

            // The compile failure is thrown only after the Disabled status is committed, so the
            // record survives the exception.
            if (!success) {
                NwServerLogger.trace(() -> "Logic Block: " + name
                        + " Generation failed /compile failed with build - Message: "
                        + resDoc.getString(NW_GEN_DRIVER_BUILDMESSAGE));
                throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.LB_COMPILE_FAIL, name,
                        resDoc.getString(NW_GEN_DRIVER_BUILDMESSAGE));
            }
            return updateDoc;
        }
    }
    
    /**
     * Handle a failed block generation processing outcome.
     * @param block the source of the request
     * @param metadataCtx the context ofthe request
     * @param queryCriteria the criteria for selecting generation data
     * @param ex the exception
     * @throws NwException error on failure
     */
    private static void processFailedGeneration(Document block, NwContext metadataCtx, Document queryCriteria, Exception ex) throws NwException {
        NwException.logError(ex, "Generation failed " + ex.getMessage());
        if (ConfigProperties.isLbgenDebug() || ConfigProperties.getIsTest()){
            NwServerLogger.testTrace(() -> "Logic Block " + DataUtils.getDocString(block, NW_GEN_DRIVER_LOGICBLOCK, "") + " Generation Failed: " + ex.getMessage());
        }

        // Update the LogicBlocksGenerations and LogicBlocksStatus table.
        try (NwDbConnection nwDbConn = NwDbConnection.getUncachedConnection(metadataCtx, 
                BdmType.TENANTCORE, metadataCtx.getZoneData(), null)) {
            if (!isTestGenOfBaseLogicBlock(metadataCtx)) {
                // Mark the generation record as disabled.
                Document newDoc = new Document();
                newDoc.put(NW_GEN_DRIVER_LOGICBLOCK, DataUtils.getDocString(block, NW_GEN_DRIVER_LOGICBLOCK, ""));
                newDoc.put(NW_GEN_DRIVER_LIFECYCLE, DataUtils.getDocString(block, NW_GEN_DRIVER_LIFECYCLE, ""));
                newDoc.put(NW_GEN_DRIVER_ZONE, metadataCtx.getZoneData().getGenerationZoneKey());
                newDoc.put(NW_GEN_DRIVER_GENERATION_STATUS, NW_GEN_DRIVER_DISABLED);
                String genDate = NwDateUtils.toISODateTime(new Date());
                newDoc.put(NW_GEN_DRIVER_GENERATION_DATE, genDate);
                newDoc.put(LB_SNIPPET_CHECKSUM, ConfigProperties.getLbSnippetChecksum());
                NwDbUpdateResult updateResult = new NwDbUpdateStatementLowLevelBuilder(metadataCtx, 
                        Map.entry(LOGIC_BLOCKS_GENERATIONS, BdmType.TENANTCORE), newDoc)
                        .setFilterCriteriaAndFieldMap(queryCriteria, LB_GEN_FIELD_TYPE_MAP).build().execute(nwDbConn);
                if (updateResult.getNumberOfRecordsUpdated() == 0) {
                    new NwDbInsertStatementLowLevelBuilder(metadataCtx,
                            Map.entry(LOGIC_BLOCKS_GENERATIONS, BdmType.TENANTCORE), newDoc).build().execute(nwDbConn);
                }
                
                // In a different table, update just the status of the logic block after a failed generation.
                Document failedStatusDoc = new Document(queryCriteria)
                        .append(NW_GEN_DRIVER_GENERATION_STATUS, NW_GEN_DRIVER_DISABLED)
                        .append(NW_GEN_DRIVER_GENERATION_DATE, genDate);
                NwDbUpdateResult failedStatusUpdateResult = new NwDbUpdateStatementLowLevelBuilder(metadataCtx, 
                        Map.entry(LOGIC_BLOCKS_STATUS, BdmType.TENANTCORE), failedStatusDoc)
                        .setFilterCriteriaAndFieldMap(queryCriteria, LB_GEN_FIELD_TYPE_MAP).build().execute(nwDbConn);
                if (failedStatusUpdateResult.getNumberOfRecordsUpdated() == 0) {
                    new NwDbInsertStatementLowLevelBuilder(metadataCtx, Map.entry(LOGIC_BLOCKS_STATUS, BdmType.TENANTCORE),
                            failedStatusDoc).build().execute(nwDbConn);
                }
                
                nwDbConn.commit();
                LogicBlockGenerationSupplier.clearCacheEntry(metadataCtx, newDoc.getString(NW_GEN_DRIVER_LOGICBLOCK),
                        newDoc.getString(NW_GEN_DRIVER_ZONE));
            }
        }
    }

    /**
     * Determine if a base tenant logic block is being generated on a test instance.
     */
    private static boolean isTestGenOfBaseLogicBlock(NwContext context) {
        return ConfigProperties.getIsTest()
                && StringUtils.equals(context.getTenant(), context.getTenantData().getBaseTenant());
    }
    
    /**
     * Capture and persist statistics about application generation in the
     * environment.
     */
    private static class GenerationPerformance {
        private Document application = new Document();
        private final StopWatch totalElapsedTime = new StopWatch();
        private final StopWatch timeToLoadSnippets = new StopWatch();
        private final StopWatch loadAndLockGenerationRecord = new StopWatch();
        private final StopWatch fetchMetadataRecord = new StopWatch();
        private final StopWatch setupGenerationDirectory = new StopWatch();
        private final StopWatch generateSourceFiles = new StopWatch();
        private final StopWatch compileSourceFiles = new StopWatch();
        private final StopWatch uploadToS3 = new StopWatch();
        private long sizeOfArtifactUploaded = 0;
        private final String startDate = NwDateUtils.toISODateTimeNow();
        private static final String GEN_PERF_APPLICATION_NAME = "GenPerfApplicationName";
        private static final String GEN_PERF_START_TIME = "GenPerfStartTime";
        private static final String GEN_PERF_HOST = "GenPerfHost";
        private static final String GEN_PERF_TET = "GenPerfTET"; // Time elapsed total
        private static final String GEN_PERF_TSA = "GenPerfTSA"; // Size of the uploaded artifact
        private static final String GEN_PERF_TLS = "GenPerfTLS"; // Snippets time
        private static final String GEN_PERF_LLGR = "GenPerfLLGR"; // Load generation record
        private static final String GEN_PERF_FMR = "GenPerfFMR"; // TIme for fetching the metadata
        private static final String GEN_PERF_GSF = "GenPerfGSF"; // TIme for generating source
        private static final String GEN_PERF_CSF = "GenPerfCSF"; // TIme for compiling source
        private static final String GEN_PERF_UTS3 = "GenPerfUTS3"; // Time to servers
        private static final String GEN_PERF_CES = "GenPerfCES"; // Setting up the generation directory
        private static final String GEN_APP_PERFORMANCE = "GenAppPerformance";
        private static final String GEN_PERF_VERSION = "GenPerfVersion";
        /**
         * Data type for the performance table.
         */
        private static final BdmType APP_GEN_PERF_TABLE_TYPE = BdmType.TENANT;
        /**
         * App gen performance table and type.
         */
        private static final Map.Entry<String, BdmType> APP_GEN_PERF_TABLE_ENTRY = Map.entry(GEN_APP_PERFORMANCE, APP_GEN_PERF_TABLE_TYPE);

        private void setApplication(Document app) {
            this.application = app;
        }

        /**
         * Insert the record containing the performance data after the generation is finished.
         * @param status A String indicating if the generation was successful or not
         * @param nwContext the context
         */
        private void savePerformanceData(String status, NwContext nwContext) {
            totalElapsedTime.stop();
            Document resultDoc = new Document();
            resultDoc.put(GEN_PERF_APPLICATION_NAME, DataUtils.getDocString(application, NW_GEN_DRIVER_APPLICATION_NAME, "No Application Found"));
            resultDoc.put(NW_GEN_DRIVER_APPLICATION_TYPE, DataUtils.getDocString(application, NW_GEN_DRIVER_APPLICATION_TYPE, "None"));
            resultDoc.put(NW_GEN_DRIVER_APPLICATION_STYLE, DataUtils.getDocString(application, NW_GEN_DRIVER_APPLICATION_STYLE, "None"));
            resultDoc.put(NW_GEN_DRIVER_SYSTEM_GROUP, DataUtils.getDocString(application, NW_GEN_DRIVER_SYSTEM_GROUP, "None"));
            resultDoc.put(NW_GEN_DRIVER_PRODUCT_MODULE, DataUtils.getDocString(application, NW_GEN_DRIVER_PRODUCT_MODULE, "None"));

            resultDoc.put(GEN_PERF_START_TIME, startDate);
            resultDoc.put(GEN_PERF_HOST, ConfigProperties.getHost());
            resultDoc.put(GEN_PERF_TET, getFinalDuration(totalElapsedTime));
            resultDoc.put(GEN_PERF_TSA, sizeOfArtifactUploaded);
            resultDoc.put(GEN_PERF_TLS, getFinalDuration(timeToLoadSnippets));

            resultDoc.put(GEN_PERF_LLGR, getFinalDuration(loadAndLockGenerationRecord));
            resultDoc.put(GEN_PERF_FMR, getFinalDuration(fetchMetadataRecord));
            resultDoc.put(GEN_PERF_CES, getFinalDuration(setupGenerationDirectory));
            resultDoc.put(GEN_PERF_GSF, getFinalDuration(generateSourceFiles));
            resultDoc.put(GEN_PERF_CSF, getFinalDuration(compileSourceFiles));
            resultDoc.put(GEN_PERF_UTS3, getFinalDuration(uploadToS3));

            resultDoc.put(NW_GEN_DRIVER_GENERATION_STATUS, status);

            // Version of the performance record layout; raise it when the stored fields change.
            final String version = "2";
            resultDoc.put(GEN_PERF_VERSION, version);

            try (NwDbConnection nwDbConn = NwDbConnection.getUncachedConnection(nwContext, BdmType.TENANT)) {
                // Performance rows are autocommitted on a separate connection, so a failed
                // generation's rollback does not lose them. A failure to write one is only logged.
                nwDbConn.setAutoCommit(true);

                new NwDbInsertStatementLowLevelBuilder(nwContext, APP_GEN_PERF_TABLE_ENTRY, resultDoc)
                        .build()
                        .execute(nwDbConn);

            } catch (NwException ex) {
                NwServerLogger.error(() -> "Failed to write generation performance record" + ex.getErrorMessages());
            }
        }

        /**
         * Obtain the final result to include in the metric being generated.
         * @param sw StopWatch to analyze
         * @return a long with the final duration, -1 if still running or -2 if never started
         */
        private static long getFinalDuration(StopWatch sw) {
            long duration;
            if (sw.isStopped()) {
                duration = sw.getTime();
            } else if (sw.isStarted() || sw.isSuspended()) {
                duration = -1;
            } else {
                duration = -2;
            }
            return duration;
        }
    }
}
