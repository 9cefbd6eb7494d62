package net.sysaza.nwdb.utilities;

import io.jsonwebtoken.lang.Collections;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.cloudadmin.NwSysCloudAdminException;
import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDataDefinition;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.jdbc.NwDbJDBCIndexProcessor;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.nwdb.jdbc.SchemaFinder;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.nwdb.nwdbimpl.NwDbField;
import net.sysaza.nwdb.nwdbimpl.NwDbIndex;
import net.sysaza.nwdb.nwdbimpl.NwDbIndexField;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTable;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.RandomStringGenerator;
import org.bson.Document;

public class TableSchemaDDLSync {
    /**
     * The IndexId key passed in.
     */
    public static final String INDEX_ID_KEY = "IndexId";
    /**
     * Subtable key
     */
    public static final String INDEXES_SUBTABLE = "Indexes";
    /**
     * Index fields subtable key
     */
    public static final String INDEX_FIELDS_SUBTABLE = "IndexFields";
    /**
     * Delete table fields
     */
    private static final Map<String, NwDataFieldType> deleteTableFieldTypes = Map.of(
            "TableSchema", NwDataFieldType.TEXT,
            "Lifecycle", NwDataFieldType.TEXT,
            "nwId", NwDataFieldType.ID);
    /**
     * NwTable fields to query
     */
    public static final Map<String, NwDataFieldType> TABLESCHEMA_FIELD_TYPE_MAP = Map.of(
            "TableSchema", NwDataFieldType.TEXT
    );
    /**
     * NwTable table's bdm entry
     */
    public static final Map.Entry<String, BdmType> TABLESCHEMA_ENTRY =
            new AbstractMap.SimpleEntry<>("TableSchemas", BdmType.TENANTCORE);

    private TableSchemaDDLSync() {
        //do nothing
    }

    /**
     * Main method processing Table Changes.
     *
     * @param nwCtx NwContext
     * @param doc   Table as a json document
     * @param type  how to process the loaded data.
     * @throws NwException if there is a problem
     */
    public static void process(NwContext nwCtx, Document doc, String type) throws NwException {
        // The progress message is posted before validation, so the batch summary names the table
        // even when validation or the sync later fails.
        AsyncLogicBlockBatchService.updateBatchSummaryFromContext(nwCtx,
                NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(),
                        "nwsysjdbcexception",
                        "REFRESH_TABLE", new String[]{
                                doc.getString("TableSchema")
                        }));
        // Duplicate field names are rejected here, before any DDL runs, so a bad document never
        // reaches the database in any zone.
        validateFields(doc);

        // The sync type is matched case-insensitively; any value other than the four listed ends
        // in UNKNOWN_TABLE_SYNC_TYPE.
        switch (type.toLowerCase()) {
            case "tssync_delete":
                deleteTable(nwCtx, doc);
                break;
            case "tssync_insert", "tssync_update",
                    "tssync_updateconc":
                BdmProcessor bdm = loadBdm(nwCtx, doc, true);
                if (bdm == null) {
                    NwServerLogger.error(() -> "Bdm is null for table: "
                            + doc.getString("TableSchema")
                            + " when attempting table modification type: " + type
                            + ". Could not successfully update table. Zone: " + nwCtx.getZone()
                            + ". Called loadBdm with swap lifecycle true. "
                            + "Old NwCtx lifecycle: " + nwCtx.getLifecycle()
                            + "New lifecycle from table doc: "
                            + doc.getString("Lifecycle"));
                    throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.BDM_NULL_ERROR,
                            doc.getString("TableSchema"), type);
                }
                // Child zones are looked up by the BDM type, so tables of different categories can
                // fan out to different sets of zones.
                Set<String> childZones = new ZoneSearchUtils().getChildZones(nwCtx, bdm.getBdmType());
                // Only the concurrent update type forces the max setting on index creation; insert
                // and plain update leave it off unless the table forces it later.
                boolean isForceMax = StringUtils.equals(type.toLowerCase(), "tssync_updateconc");
                // Table and index errors are collected rather than thrown, so the index refresh
                // still runs when table creation failed in one or more zones.
                Set<NwException> totalErrors = new HashSet<>();
                try {
                    createTableAll(nwCtx, childZones, doc, null);
                } catch (NwException ex) {
                    NwServerLogger.trace(() -> "Create Table failed:  " + ex.getTranslatedMessage(
                            NwConstants.DEFAULT_LOCALE));
                    totalErrors.add(ex);
                }
                try {
                    // The already loaded BDM is passed in, so refreshIndexesAll does not reload
                    // it; swapLife only matters if a reload happens further down.
                    refreshIndexesAll(nwCtx, childZones, bdm, doc, null, true, isForceMax);
                } catch (NwException ex) {
                    totalErrors.add(ex);
                }
                // Every collected failure is reported together: the first becomes the cause and
                // the rest are attached as suppressed exceptions.
                if (!totalErrors.isEmpty()) {
                    //print out all error messages/stack traces in the caused by field
                    String finalError = compileErrorMessages(totalErrors, nwCtx.getLocale());
                    // The combined text may gain explanatory prefixes before it is placed in the
                    // thrown exception.
                    finalError = interpretConfusingErrorMessages(finalError);
                    throw new NwSysJDBCException(generateCausedBy(totalErrors),
                            NwSysJDBCException.ErrorCode.LIST_OF_TABLE_ERRORS,
                            bdm.getbdmName(),
                            finalError);
                }
                break;
            default:
                throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.UNKNOWN_TABLE_SYNC_TYPE, type);
        }
    }

    /**
     * Validate there are no duplicate fields.
     *
     * @param doc table document
     * @throws NwException if there is a problem
     */
    private static void validateFields(Document doc) throws NwException {
        // Field names are compared case-sensitively, so "Name" and "name" are not treated as
        // duplicates.
        TreeSet<String> fields = new TreeSet<>();
        List<Document> fieldList = doc.getDocumentList("Fields");
        // A document without a Fields list passes validation.
        if (fieldList != null) {
            for (Document entry : fieldList) {
                String field = entry.getString("Field");
                // Entries with a null or empty Field name are skipped and never count as
                // duplicates.
                if (!StringUtils.isEmpty(field)) {
                    if (fields.contains(field)) {
                        throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.DUPLICATE_FIELD_IN_TABLE, field);
                    } else {
                        fields.add(field);
                    }
                }
            }
        }
    }

    /**
     * delete the table.
     *
     * @param nwCtx the context
     * @param doc   the document
     * @throws NwException if there is a problem
     */
    private static void deleteTable(NwContext nwCtx, Document doc) throws NwException {
        // The stored TableSchemas record is read by id instead of trusting the incoming document,
        // so category and type come from the database.
        String nwId = doc.getString("nwId");
        try (MetadataQuery nwquery = new MetadataQuery()) {
            nwquery.loadSingleDataById(nwCtx, "TableSchemas", nwId,
                    BdmType.TENANTCORE, deleteTableFieldTypes);
            if (nwquery.hasNext()) {
                Document docTable = nwquery.getNextDocument();
                BdmType bdmType = BdmType.convertType(docTable.getString("SchemaCategory"));
                NwTableType tableType = NwTableType.getEnum(docTable.getString("TableSchemaType"));
                // Unknown categories, unknown table types and non-persisted types drop nothing and
                // return without error.
                if (bdmType != null && tableType != null && tableType.isPersisted()) {
                    String table = docTable.getString("TableSchema");
                    try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
                         NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLESCHEMA_ENTRY)
                                 .setFilterCriteria(new Document("TableSchema", table))
                                 .setFieldTypeMap(TABLESCHEMA_FIELD_TYPE_MAP)
                                 .setStreamMode(true).build().execute(conn)) {
                        // The drop only happens when exactly one TableSchemas row carries this
                        // table name and that row is the one being deleted. This stops a delete of
                        // one record from dropping a physical table still claimed by another
                        // record. The next() call runs only when the earlier checks pass.
                        if (resultSet.hasNext() && resultSet.getTotalRecordCount() == 1
                                && StringUtils.equals(nwId, resultSet.next().getString("nwId"))) {

                            // A second connection is opened for the table's own category, because
                            // the lookup above always uses the tenant core connection.
                            try (NwDbConnection conn2 = NwDbConnection.getConnection(nwCtx, bdmType);
                                 NwDbDataDefinition ddl = NwDbDataDefinition.getDataDefinition(conn2, table, bdmType)) {
                                try {
                                    ddl.dropTable();
                                } catch (NwException ex) {
                                    // The drop error is replaced by TABLE_DELETE_FAILED without
                                    // keeping it as a cause.
                                    throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.TABLE_DELETE_FAILED, table);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new NwSysJDBCException(ex, NwSysJDBCException.ErrorCode.UNABLE_TO_READ_TABLE_SCHEMA, nwId);
        }
    }

    /**
     * Create the table in this zone and all child zones
     *
     * @param nwCtx     the context
     * @param childZones list of child zones
     * @param doc       the document
     * @param connIn    the DB Connection to use. pass in null to create a new one
     * @throws NwException if there is a problem
     */
    public static void createTableAll(NwContext nwCtx, Set<String> childZones, Document doc,
                                      NwDbConnection connIn) throws NwException {
        // The log line tolerates a null document, but createTable then rejects it with a
        // NullPointerException, which is not caught below.
        NwServerLogger.verbose(() -> "Attempting to refresh table "
                + (doc != null
                ? doc.getString("TableSchema")
                : "NULL TABLE DOC PASSED IN")
                + " in zone " + nwCtx.getZone()
                + " and in corresponding child zones: " + childZones.toString());
        // The local table and the child zones are handled independently, so a failure in this zone
        // does not stop the child-zone pass.
        List<NwException> tableErrors = new ArrayList<>();
        try {
            // The caller's connection is used only for this zone; each child zone gets its own
            // connection.
            createTable(nwCtx, doc, connIn, null, false);
        } catch (NwException ex) {
            tableErrors.add(ex);
        }
        try {
            createTableInChildZones(nwCtx, childZones, doc, null, false);
        } catch (NwException ex) {
            tableErrors.add(ex);
        }
        if (!tableErrors.isEmpty()) {
            // The document is known to be non-null here, since createTable would have thrown
            // otherwise. An empty default keeps the message well formed when TableSchema is
            // missing.
            throw new NwSysJDBCException(generateCausedBy(tableErrors),
                    NwSysJDBCException.ErrorCode.LIST_OF_TABLE_ERRORS,
                    doc.getString("TableSchema", ""),
                    compileErrorMessages(tableErrors, nwCtx.getLocale()));
        }
    }

    /**
     * Create the table.
     *
     * @param nwCtx  the context
     * @param doc    the document
     * @param connIn the database connection. pass in null to create a new one
     * @throws NwException if there is a problem
     */
    public static void createTable(NwContext nwCtx, Document doc, NwDbConnection connIn)
            throws NwException {
        createTable(nwCtx, doc, connIn, null, false);
    }

    /**
     * Create the table with checking for if it needs a trigger.
     *
     * @param nwCtx          the context
     * @param doc            the document
     * @param connIn         the database connection. pass in null to create a new one
     * @param refreshTrigger boolean for if we should verify if new columns have been created
     * @throws NwException if there is a problem
     */
    public static void createTable(NwContext nwCtx, Document doc, NwDbConnection connIn, boolean refreshTrigger)
            throws NwException {
        createTable(nwCtx, doc, connIn, null, refreshTrigger);
    }

    /**
     * Create the table.
     *
     * @param nwCtx     the context
     * @param doc       the document
     * @param connIn    the database connection. pass in null to create a new one
     * @param forceType Force to a bdm type
     * @throws NwException if there is a problem
     */
    public static void createTable(NwContext nwCtx, Document doc, NwDbConnection connIn, BdmType forceType)
            throws NwException {
        createTable(nwCtx, doc, connIn, forceType, false);
    }

    /**
     * Create the table.
     *
     * @param nwCtx          the context
     * @param doc            the document
     * @param connIn         the connection to use. pass in null to create a new one
     * @param forceType      Force to a bdm type
     * @param refreshTrigger a boolean to check trigger
     * @throws NwException if there is a problem
     */
    public static void createTable(NwContext nwCtx, Document doc, NwDbConnection connIn, BdmType forceType,
                                   boolean refreshTrigger) throws NwException {
        // The audit setting defaults to the context's setting; child zones pass their own zone
        // setting instead.
        createTable(nwCtx, doc, connIn, forceType, refreshTrigger, nwCtx.getDisableAudit());
    }

    /**
     * Create the table.
     *
     * @param nwCtx          the context
     * @param doc            the document
     * @param connIn         the database connection. pass in null to create a new one
     * @param forceType      Force forceType is not null
     * @param refreshTrigger boolean for if should verify if new columns have been added
     * @param disableAudit   boolean for if we are supposed to disable the audit
     * @throws NwException if there is a problem
     */
    public static void createTable(NwContext nwCtx, Document doc, NwDbConnection connIn, BdmType forceType,
                                   boolean refreshTrigger, boolean disableAudit) throws NwException {
        // Fails fast with a NullPointerException rather than an NwException, so callers that catch
        // only NwException let it propagate.
        Objects.requireNonNull(doc, "TableSchema document must not be null");

        BdmType bdmType = BdmType.convertType(doc.getString("SchemaCategory"));
        NwTableType tableType = NwTableType.getEnum(doc.getString("TableSchemaType"));
        // A forced type overrides only the category. The table type must still be known and
        // persisted for anything to be created.
        if (forceType != null) {
            bdmType = forceType;
        }
        // Extension V3 tables, unknown categories, unknown types and non-persisted types are
        // skipped silently; the method returns without doing anything.
        if (!doc.getBoolean("IsExtensionV3", false) && bdmType != null && tableType != null
                && tableType.isPersisted()) {
            // Pending work is committed before the DDL runs when the context is not async.
            // Skipping this could leave the DDL competing with an open transaction on the same
            // data.
            if (!nwCtx.isAsync()) {
                nwCtx.commit();
            }
            String table = doc.getString("TableSchema");
            // A connection opened here is closed at the end of the block. A connection passed in
            // by the caller stays open and remains the caller's to close.
            if (connIn == null) {
                try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, bdmType);
                     NwDbDataDefinition ddl = NwDbDataDefinition.getDataDefinition(conn, table, bdmType)) {
                    // Whether an audit trigger is created depends on both the disable flag and the
                    // table document.
                    ddl.setCreateTrigger(NwUtilities.enableAudit(disableAudit, doc));
                    ddl.createTable(refreshTrigger);
                }
            } else {
                try (NwDbDataDefinition ddl = NwDbDataDefinition.getDataDefinition(connIn, table, bdmType)) {
                    ddl.setCreateTrigger(NwUtilities.enableAudit(disableAudit, doc));
                    ddl.createTable(refreshTrigger);
                }
            }
        }
    }

    /**
     * create the table in all child zones.
     *
     * @param nwCtx      the context
     * @param childZones the child zones
     * @param doc        The document
     * @param forceType  Force to a bdm type
     * @param refreshTrigger check if the trigger needs to be refreshed
     * @throws NwException if there is a problem
     */
    private static void createTableInChildZones(NwContext nwCtx, Iterable<String> childZones, Document doc,
                                                BdmType forceType, boolean refreshTrigger) throws NwException {
        Objects.requireNonNull(doc, "TableSchema document must not be null");
        List<NwException> tableErrors = new ArrayList<>();
        // The category is resolved once for all child zones; each zone is then connected with that
        // category.
        BdmType bdmType = BdmType.convertType(doc.getString("SchemaCategory"));
        if (forceType != null) {
            bdmType = forceType;
        }
        // Each child zone is handled on its own, so one failing zone does not stop the others.
        // Each failure is wrapped with the child and parent zone names.
        for (String childZone : childZones) {
            try {
                // Zones this tenant cannot see, zones sharing the parent's tenant schema, and
                // disabled or invalid zones come back as null and are skipped.
                CloudZones childZoneData = getZoneDataIfValidChild(nwCtx, childZone,
                        doc.getString("TableSchema"));
                if (childZoneData != null) {
                    try (NwDbConnection childConnect = NwDbConnection.getConnection(nwCtx, bdmType, childZoneData)) {
                        // The child zone's own audit setting is passed, not the parent context's
                        // setting.
                        createTable(nwCtx, doc, childConnect, forceType, refreshTrigger,
                                childZoneData.getDisableAudit());
                    }
                }
            } catch (NwException ex) {
                tableErrors.add(new NwSysJDBCException(ex, NwSysJDBCException.ErrorCode.CHILD_ZONE_TABLE_ERROR,
                        childZone, nwCtx.getZone(), ex.getTranslatedMessage(nwCtx.getLocale())));
            }
        }
        if (!tableErrors.isEmpty()) {
            throw new NwSysJDBCException(generateCausedBy(tableErrors),
                    NwSysJDBCException.ErrorCode.LIST_OF_TABLE_ERRORS,
                    doc.getString("TableSchema", ""),
                    compileErrorMessages(tableErrors, nwCtx.getLocale()));
        }
    }

    /**
     * Returns the child zone's data only when DDL should run there. Otherwise it returns null, or
     * throws when the tenant core schemas differ.
     */
    private static CloudZones getZoneDataIfValidChild(NwContext parentCtx,
                                                      String childZone, String tableName) throws NwException {
        // Lookups are unrestricted only when the current tenant is the base tenant.
        boolean allowAllZones = Objects.equals(parentCtx.getTenant(), parentCtx.getBaseTenant());
        CloudZones parent = parentCtx.getZoneData();
        CloudZones child;
        try {
            child = parentCtx.getTenantData().getZoneData(childZone, allowAllZones);
        } catch (NwSysCloudAdminException ex) {
            // A zone the tenant has no access to is skipped with a trace message. Any other lookup
            // error is rethrown and recorded as a child-zone failure.
            if (ex.getErrorCode() == NwSysCloudAdminException.ErrorCode.INVALID_ZONE) {
                NwServerLogger.trace(() -> "Tenant " + parentCtx.getTenant()
                        + " in zone " + parent.getZoneName()
                        + " does not have access to child zone " + childZone
                        + ", so this zone will be skipped during the table/index refresh"
                        + " on table " + tableName + ".");
                return null;
            } else {
                //rethrow if not valid child
                throw ex;
            }
        }
        String parentTenantCore = parent.getDbDetlsCore().getCoreSchema();
        String childTenantCore = child.getDbDetlsCore().getCoreSchema();
        // Parent and child must share one tenant core schema. A mismatch is an error, not a skip.
        if (!parentTenantCore.equals(childTenantCore)) {
            throw new NwSysZoneSearchException(NwSysZoneSearchException.ErrorCode.TENANT_CORE_SCHEMAS_DONT_MATCH,
                    tableName, parent.getZoneName(), parentTenantCore, child.getZoneName(), childTenantCore);
        }
        String parentTenant = parent.getDbDetls().getDbSchema();
        String childTenant = child.getDbDetls().getDbSchema();
        // A child that resolves to the same tenant schema as the parent is skipped, because the
        // parent's own pass has already changed that schema. Running it again would repeat the
        // DDL.
        if (!parentTenant.equals(childTenant)) {
            if (!child.isDisabled() && !child.isInvalid()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Load bdm helper method.
     *
     * @param nwCtx   the context
     * @param doc     the document
     * @param swapLife if true, will temporarily change life to the life stated in the table doc
     * @return BdmProcessor
     * @throws NwException if there is a problem
     */
    static BdmProcessor loadBdm(NwContext nwCtx, Document doc, boolean swapLife) throws NwException {
        String table = doc.getString("TableSchema");
        BdmProcessor bdm;
        if (swapLife) {
            String oldLife = nwCtx.getLifecycle();
            // The lifecycle from the table document is used only while the BDM is built.
            nwCtx.setLifecycle(doc.getString("Lifecycle"));
            try {
                bdm = BdmProcessor.createBdmProcessor(nwCtx, table, false,
                        true, 0, true);
            } finally {
                //reset lifecycle to old value
                nwCtx.setLifecycle(oldLife);
            }
        } else {
            bdm = BdmProcessor.createBdmProcessor(nwCtx, table, false,
                    true, 0, true);
        }
        return bdm;
    }


    /**
     * Refresh the indexes of the current table and child zones.
     *
     * @param nwCtx      NwContext
     * @param childZones All the child zones
     * @param bdm        BdmProcessor
     * @param doc        Current table as a document
     * @param connIn     connection
     * @param forceMax   force max vector
     * @param swapLife   If true, will temporarily swap life to the life of the table doc
     * @throws NwException if there is a problem
     */
    public static void refreshIndexesAll(NwContext nwCtx, Set<String> childZones, BdmProcessor bdm, Document doc,
                                         NwDbConnection connIn, boolean swapLife, boolean forceMax) throws NwException {
        List<NwException> indexErrors = new ArrayList<>();
        // The BDM is loaded once here and shared with every child zone, so all zones are indexed
        // from the same definition.
        if (bdm == null) {
            bdm = loadBdm(nwCtx, doc, swapLife);
        }
        try {
            // This zone and the child zones are refreshed independently; errors from both are
            // reported together.
            refreshIndexes(nwCtx, bdm, doc, connIn, swapLife, forceMax);
        } catch (NwException ex) {
            indexErrors.add(ex);
        }
        try {
            refreshIndexesInChildZones(nwCtx, childZones, bdm, doc, swapLife, forceMax);
        } catch (NwException ex) {
            indexErrors.add(ex);
        }
        if (!indexErrors.isEmpty()) {
            throw new NwSysJDBCException(generateCausedBy(indexErrors),
                    NwSysJDBCException.ErrorCode.LIST_OF_INDEX_ERRORS,
                    bdm.getbdmName(),
                    compileErrorMessages(indexErrors, nwCtx.getLocale()));
        }
    }

    /**
     * Generate caused by exception
     *
     * @param indexErrors Throwables where the first throwable will get added to causedBy
     * @return NwException containing all inputted errors.
     */
    public static NwException generateCausedBy(Iterable<NwException> indexErrors) {
        Iterator<NwException> exIterator = indexErrors.iterator();
        NwException causedBy = exIterator.next();
        exIterator.forEachRemaining(causedBy::addSuppressed);
        return causedBy;
    }

    /**
     * Refresh indexes on this table.
     *
     * @param nwCtx  NwContext
     * @param bdm    BdmProcessor
     * @param doc    Current table as a document
     * @param connIn connection
     * @throws NwException if there is a problem
     */
    public static void refreshIndexes(NwContext nwCtx, BdmProcessor bdm, Document doc,
                                      NwDbConnection connIn, boolean swapLife) throws NwException {
        refreshIndexes(nwCtx, bdm, doc, connIn, swapLife, false);
    }


    /**
     * Refresh indexes on this table. Uses existing bdm.
     *
     * @param nwCtx     NwContext
     * @param bdm       BdmProcessor
     * @param doc       Current table as a document
     * @param connIn    connection
     * @param forceMax  force max vector
     * @param swapLife if true, will temporarily swap life to the life of the table doc
     * @throws NwException if there is a problem
     */
    public static void refreshIndexes(NwContext nwCtx, BdmProcessor bdm, Document doc,
                                      NwDbConnection connIn, boolean swapLife, boolean forceMax) throws NwException {
        refreshIndexes(nwCtx, bdm, doc, connIn, swapLife, forceMax, nwCtx.getDisableAudit());
    }

    /**
     * Refresh indexes on this table. Uses existing bdm.
     *
     * @param nwCtx        NwContext
     * @param bdm          BdmProcessor
     * @param doc          Current table as a document
     * @param connIn       connection
     * @param forceMax     force max vector
     * @param swapLife     if true, will temporarily swap life to the life of the table doc
     * @param disableAudit a boolean off whether the audit is disabled
     * @throws NwException if there is a problem
     */
    @SuppressWarnings("ConstantConditions")
    public static void refreshIndexes(NwContext nwCtx, BdmProcessor bdm, Document doc, NwDbConnection connIn,
                                      boolean swapLife, boolean forceMax, boolean disableAudit) throws NwException {
        List<NwException> indexErrors = new ArrayList<>();
        try {
            // Unknown categories, unknown types and non-persisted types build no indexes and raise
            // no error.
            BdmType bdmType = BdmType.convertType(doc.getString("SchemaCategory"));
            NwTableType tableType = NwTableType.getEnum(doc.getString("TableSchemaType"));
            if (bdmType != null && tableType != null && tableType.isPersisted()) {
                if (bdm == null) {
                    bdm = loadBdm(nwCtx, doc, swapLife);
                }
                // Indexes on the NateTransactions table are always built with forceMax, whatever
                // the caller passed.
                if (StringUtils.equalsIgnoreCase(bdm.getbdmName(), "NateTransactions")) {
                    forceMax = true;
                }
                List<Document> indexesOld = createIndexDocsOld(nwCtx, doc, bdm, INDEXES_SUBTABLE);

                // Every index must carry an IndexId before anything is built. Index fields are
                // matched to indexes by that id, and the id is part of both index names.
                for (Document entry : indexesOld) {
                    if (StringUtils.isEmpty(entry.getString(INDEX_ID_KEY))) {
                        throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_INDEX_NO_NAME);
                    }
                }
                // The lists are copied so that the index builders never work on the lists returned
                // from the document.
                List<Document> indexes = new ArrayList<>(indexesOld);
                List<Document> indexFields = new ArrayList<>(createIndexDocsOld(nwCtx, doc, bdm, INDEX_FIELDS_SUBTABLE));
                // A new connection is always opened and closed here, even when the caller supplied
                // one. The caller's connection is preferred for the actual work.
                try (NwDbConnection newConn = NwDbConnection.getConnection(nwCtx, bdmType)) {
                    NwDbConnection connUse = Objects.requireNonNullElse(connIn, newConn);
                    // The schema comes from the connection in use, so a child-zone connection
                    // resolves that child's schema.
                    String schema = SchemaFinder.getSchema(connUse, bdm.getBdmType());
                    NwDbTable dbTable = new NwDbTable(bdm.getbdmName(), schema, "");
                    List<NwDbIndex> refreshIndexList = new ArrayList<>();
                    createApplicationIndexes(nwCtx, bdm, dbTable, indexes, indexFields, refreshIndexList);
                    if (bdm.isWorkflowEnabled(nwCtx)) {
                        createWorkflowIndex(dbTable, refreshIndexList);
                    }
                    createNextworldDefaultIndexes(dbTable, refreshIndexList);
                    createAutoGeneratedIndexes(nwCtx, bdm, dbTable, refreshIndexList);
                    // Audit indexes go in a separate list because they apply to the audit table,
                    // not the base table.
                    List<NwDbIndex> auditRefreshIndexList = new ArrayList<>();
                    createDefaultAuditIndexes(dbTable, auditRefreshIndexList);
                    // Pending work is committed before the index DDL when the context is not
                    // async, the same as in createTable.
                    if (!nwCtx.isAsync()) {
                        nwCtx.commit();
                    }
                    NwDbJDBCIndexProcessor dbIndexProcessor = new NwDbJDBCIndexProcessor(dbTable, refreshIndexList,
                            connUse, forceMax);
                    // Index creation failures are added to indexErrors instead of being thrown, so
                    // the audit indexes are still attempted.
                    dbIndexProcessor.createIndexes(indexErrors);
                    // Audit indexes are built only when auditing is enabled for this table and not
                    // disabled on the connection's context. For a child zone, both the zone flag
                    // and the child connection's context must allow it.
                    if (NwUtilities.enableAudit(disableAudit, doc) && !connUse.getCtx().getDisableAudit()) {
                        String schemaAudit = SchemaFinder.getSchema(connUse, bdm.getBdmType()
                                .getAuditType());
                        // The audit table takes the BDM name with an "_audit" suffix, in the
                        // schema of the category's audit type.
                        NwDbTable dbAuditTable = new NwDbTable(bdm.getbdmName() + "_audit", schemaAudit, "");
                        // Copied into an effectively final variable so the logging lambdas can
                        // capture it.
                        BdmProcessor finalBdm = bdm;
                        NwServerLogger.testTrace(() -> "Bdm table name: " + finalBdm.getbdmName());
                        NwServerLogger.testTrace(() -> "Bdm extension table list: "
                                + finalBdm.getExtensionTables().toString());
                        NwServerLogger.testTrace(() -> "Audit table name: " + dbAuditTable.getTableName()
                                + " Alias: " + dbAuditTable.getAlias()
                                + " Schema: " + dbAuditTable.getSchema());
                        NwDbJDBCIndexProcessor dbAuditIndexProcessor =
                                new NwDbJDBCIndexProcessor(dbAuditTable, auditRefreshIndexList, connUse, forceMax);
                        dbAuditIndexProcessor.createIndexes(indexErrors);
                    }
                }
            }
        } catch (Exception ex) {
            indexErrors.add(new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.GENERAL_INDEX_ERROR));
        }
        if (!indexErrors.isEmpty()) {
            throw new NwSysJDBCException(generateCausedBy(indexErrors),
                    NwSysJDBCException.ErrorCode.LIST_OF_INDEX_ERRORS,
                    doc.getString("TableSchema", ""),
                    compileErrorMessages(indexErrors, nwCtx.getLocale()));
        }
    }

    /**
     * Create a list of index Documents from loaded BDM.
     *
     * @param nwCtx  NwContext
     * @param doc    Current table as a document
     * @param bdm    Bdm type
     * @param subtableKey index document subtable key name
     * @return a list of indexes Document list
     * @throws NwException Unable to load dependent bdm
     */
    protected static List<Document> createIndexDocsOld(NwContext nwCtx, Document doc,
                                                       BdmProcessor bdm, String subtableKey) throws NwException {
        // A missing subtable is treated as an empty list.
        List<Document> indexDocsOld = doc.getDocumentList(subtableKey);
        if (indexDocsOld == null) {
            indexDocsOld = new ArrayList<>();
        } else {
            indexDocsOld = new ArrayList<>(indexDocsOld);
        }
        // A table that names an extension base table takes the base table's indexes or index
        // fields. Its own extension tables are then not consulted.
        if (StringUtils.isNotEmpty(doc.getString("ExtensionBaseTable", ""))) {
            BdmProcessor baseBdm = BdmProcessor.createBdmProcessor(nwCtx, doc.getString("ExtensionBaseTable"));
            // The Indexes key selects the base indexes; any other key selects the base index
            // fields.
            List<Document> baseIndices = StringUtils.equals(INDEXES_SUBTABLE, subtableKey) ? baseBdm.getIndices() :
                    baseBdm.getIndexFields();
            indexDocsOld.addAll(baseIndices);
        } else if (!bdm.getExtensionTables().isEmpty()) {
            // Otherwise, the subtable entries of every extension table are appended. Extensions
            // with a missing or empty subtable add nothing.
            for (Document extDoc : bdm.getExtensionTableDocs()) {
                if (!Collections.isEmpty(extDoc.getDocumentList(subtableKey))) {
                    indexDocsOld.addAll(extDoc.getDocumentList(subtableKey));
                }
            }
        }
        return indexDocsOld;
    }

    /**
     * Compile a list of error messages into one large error message
     *
     * @param errors  errors to format
     * @param locale  locale for translation
     * @return a single string containing all the error messages of supplied errors
     */
    public static String compileErrorMessages(Iterable<NwException> errors, Locale locale) {
        StringBuilder errorStr = new StringBuilder();
        for (NwException ex : errors) {
            errorStr.append(ex.getTranslatedMessage(locale)).append(" ");
        }
        return errorStr.toString();
    }

    /**
     * Interpret confusing error messages to include a more helpful message
     *
     * @param errorStr original string of error messages
     * @return errorStr: string with if condition added
     */
    private static String interpretConfusingErrorMessages(String errorStr) {
        String newStr = errorStr;
        //Error codes where message is not descriptive
        if (errorStr.contains("Unknown Exception")) {
            String helpfulMessage = NwSysJDBCException.ErrorCode.UNKNOWN_EXCEPTION_DETECTED
                    .getErrorMessage(NwConstants.DEFAULT_LOCALE);
            newStr = helpfulMessage + " " + newStr;
        }
        //Cases where error message requires interpretation
        if (errorStr.contains("could not create unique index") && errorStr.contains("is duplicated")) {
            String helpfulMessage = NwSysJDBCException.ErrorCode.UNIQUE_INDEX_DUPLICATED_ERROR
                    .getErrorMessage(NwConstants.DEFAULT_LOCALE);
            newStr = helpfulMessage + " " + newStr;
        }
        return newStr;
    }
    /**
     * refresh indexes in child zones.
     *
     * @param nwCtx      the context
     * @param childZones the child zones
     * @param bdm        The bdm
     * @param doc        the document
     * @param swapLife   If true, will temporarily swap life to the life of the table doc
     * @param forceMax   boolean to force max vector
     * @throws NwException if there is a problem
     */
    private static void refreshIndexesInChildZones(NwContext nwCtx, Iterable<String> childZones, BdmProcessor bdm,
                                                   Document doc, boolean swapLife, boolean forceMax) throws NwException {
        List<NwException> indexErrors = new ArrayList<>();
        for (String childZone : childZones) {
            try {
                CloudZones childZoneData = getZoneDataIfValidChild(nwCtx, childZone,
                        doc.getString("TableSchema"));
                if (childZoneData != null) {
                    try (NwDbConnection childConnect = NwDbConnection.getConnection(nwCtx, bdm.getBdmType(),
                            childZoneData)) {
                        refreshIndexes(nwCtx, bdm, doc, childConnect, swapLife, forceMax,
                                childZoneData.getDisableAudit());
                    }
                }
            } catch (NwException ex) {
                indexErrors.add(new NwSysJDBCException(ex,
                        NwSysJDBCException.ErrorCode.CHILD_ZONE_INDEX_ERROR,
                        childZone, nwCtx.getZone(), ex.getTranslatedMessage(nwCtx.getLocale())));
            }
        }
        if (!indexErrors.isEmpty()) {
            throw new NwSysJDBCException(generateCausedBy(indexErrors),
                    NwSysJDBCException.ErrorCode.LIST_OF_INDEX_ERRORS,
                    bdm.getbdmName(),
                    compileErrorMessages(indexErrors, nwCtx.getLocale()));
        }
    }

    /**
     * Add the workflow index for znwWorkflowInstance.
     *
     * @param dbTable          the database table
     * @param refreshIndexList the list of indexes
     * @throws NwException if there is a problem
     */
    protected static void createWorkflowIndex(NwDbTable dbTable, List<NwDbIndex> refreshIndexList) throws NwException {
        String dbIndexName;
        String fieldName = "nwId";
        String auto = "_ag_";
        String wfi = "ag_WorkflowIndex";
        NwDataFieldType nwFieldType = NwDataFieldType.ID;
        boolean unique = false;
        // The database name gets a random prefix; the nw name stays fixed at ag_WorkflowIndex.
        dbIndexName = getRandomLetters() + auto + "WorkflowIndex";
        // Now the fields
        List<NwDbIndexField> fieldList = new ArrayList<>();
        addNwTenantStripeAndNwNateId(dbTable, fieldList, false);
        fieldList.add(new NwDbIndexField(dbTable, fieldName, nwFieldType, null, NwDbConstants.SortOrder.ASC,
                false, false));

        NwDbField parentField = new NwDbField(dbTable, "znwWorkflowInstance",
                NwDataFieldType.OBJECT, null);
        // Now the field WorkflowCurrentState
        fieldName = "WorkflowCurrentState";
        nwFieldType = NwDataFieldType.TEXT;
        fieldList.add(new NwDbIndexField(dbTable, fieldName, nwFieldType, parentField,
                NwDbConstants.SortOrder.ASC, false, false));
        // Now the field WorkflowCurrentStateType
        fieldName = "WorkflowCurrentStateType";
        nwFieldType = NwDataFieldType.TEXT;
        fieldList.add(new NwDbIndexField(dbTable, fieldName, nwFieldType, parentField,
                NwDbConstants.SortOrder.ASC, false, false));
        refreshIndexList.add(new NwDbIndex(fieldList, unique, NwDbConstants.IndexType.BTREE,
                dbIndexName, wfi));
    }

    /**
     * Look for build time generated indexes such as Autoincrement numbers, Logical controls and also needs to fix Ids.
     *
     * @param nwCtx            the application context
     * @param bdm              the bdm processor
     * @param dbTable          the table being built
     * @param refreshIndexList the list of indexes
     * @throws NwException if there is a problem
     */
    protected static void createAutoGeneratedIndexes(NwContext nwCtx, BdmProcessor bdm, NwDbTable dbTable,
                                                     List<NwDbIndex> refreshIndexList) throws NwException {
        String dbIndexName;
        String auto = "_ag_";
        boolean unique = false;
        String lookupAction = "Action";

        Set<String> disabledIndex = bdm.getIndexAutoDisabled();
        for (DataDictBuilder ddItem : bdm.getDictItems().values()) {
            if (ddItem.getAutoNumber() != null ||
                    (ddItem.getHasLookup() && !ddItem.getName().equalsIgnoreCase(lookupAction))
                    || ddItem.getBdmRelationship()
                    || bdm.getTranslatableFieldNames().contains(ddItem.getName())) {
                // Fields listed in the BDM's auto-disabled set are skipped even when they qualify.
                if (disabledIndex.contains(ddItem.getName())) {
                    continue;
                }
                List<NwDbIndexField> fieldList = new ArrayList<>();
                addNwTenantStripeAndNwNateId(dbTable, fieldList, false);
                // Example: for a field Status, the names are "<9 random letters>_ag_Status" and
                // "ag_Status".
                dbIndexName = getRandomLetters() + auto + ddItem.getName();
                String nwIndexName = "ag_" + ddItem.getName();
                String fieldName = ddItem.getName();
                NwDbConstants.IndexType indexType = addNwDbIndexFieldToFieldList(nwCtx, bdm, fieldName, null,
                        NwDbConstants.SortOrder.ASC, false, dbTable, fieldList);
                // A null type means the field is missing from an extension V3 table. No index is
                // added for it, but the fields already put into fieldList are simply discarded.
                if (!Objects.isNull(indexType)) {
                    refreshIndexList.add(new NwDbIndex(fieldList, unique, indexType, dbIndexName, nwIndexName));
                }
            }
        }
    }

    /**
     * Every index starts with these columns. A base index leaves out NwTenantStripe and starts
     * with NwNateId.
     */
    private static void addNwTenantStripeAndNwNateId(NwDbTable dbTable, List<NwDbIndexField> fieldList,
                                            boolean baseIndex) throws NwException {
        if (!baseIndex) {
            fieldList.add(new NwDbIndexField(dbTable, "NwTenantStripe", NwDataFieldType.TEXT, null,
                    NwDbConstants.SortOrder.ASC, false, false));
        }
        fieldList.add(new NwDbIndexField(dbTable, "NwNateId", NwDataFieldType.ID, null,
                NwDbConstants.SortOrder.ASC, false, false));
    }

    /**
     * All the application indexes.
     *
     * @param nwCtx            the application context
     * @param bdm              the bdm processor
     * @param dbTable          the table being built
     * @param indexes          the list of indexes
     * @param indexFields      the list of index fields
     * @param refreshIndexList the NwDbIndex list to populate
     * @throws NwException if there is a problem
     */
    protected static void createApplicationIndexes(NwContext nwCtx, BdmProcessor bdm, NwDbTable dbTable,
                                                   List<Document> indexes, List<Document> indexFields,
                                                   List<NwDbIndex> refreshIndexList)
            throws NwException {
        String dbIndexName;
        for (Document entry : indexes) {
            List<NwDbIndexField> fieldList = new ArrayList<>();
            // BaseIndex entries leave out the NwTenantStripe column.
            addNwTenantStripeAndNwNateId(dbTable, fieldList, entry.getBoolean("BaseIndex", false));
            boolean unique = entry.getBoolean("Unique", false);
            NwDbConstants.IndexType indexType = NwDbConstants.IndexType.BTREE;
            // Example: IndexId ByCustomer gives the database name "<9 random letters>_ByCustomer"
            // and the nw name "ByCustomer".
            dbIndexName = getRandomLetters() + "_" + entry.getString(INDEX_ID_KEY);
            String nwIndexName = entry.getString(INDEX_ID_KEY);
            // An index with no matching field documents is still added, with only the leading
            // stripe and NwNateId columns.
            for (Document indexFieldDoc : indexFields) {
                if (StringUtils.equals(entry.getString(INDEX_ID_KEY), indexFieldDoc.getString(INDEX_ID_KEY))) {
                    //Now the fields
                    NwDbConstants.SortOrder sortOrder = NwDbConstants.SortOrder.ASC;
                    // The "IndexType" value of a field document selects the sort order: only the
                    // exact text DESC gives descending, and anything else, including null, gives
                    // ascending.
                    if (StringUtils.equals(indexFieldDoc.getString("IndexType"),
                            NwDbConstants.SortOrder.DESC.toString())) {
                        sortOrder = NwDbConstants.SortOrder.DESC;
                    }
                    NwDbConstants.IndexType indexTypeTemp = addNwDbIndexFieldToFieldList(nwCtx, bdm,
                            indexFieldDoc.getString("IndexFieldName"),
                            indexFieldDoc.getString("IndexSubFieldName"),
                            sortOrder, indexFieldDoc.getBoolean("IgnoreCase", false),
                            dbTable, fieldList);
                    // If any field needs GIN, the whole index becomes GIN; otherwise it stays
                    // BTREE.
                    if (!Objects.isNull(indexTypeTemp) && indexTypeTemp == NwDbConstants.IndexType.GIN) {
                        indexType = indexTypeTemp;
                    }
                }
            }
            refreshIndexList.add(new NwDbIndex(fieldList, unique, indexType, dbIndexName, nwIndexName));
        }
    }

    /**
     * Appends one index column and returns the index type it needs: GIN for multiple lookups,
     * otherwise BTREE. It returns null only for a field missing from an extension V3 table.
     */
    private static NwDbConstants.IndexType addNwDbIndexFieldToFieldList(NwContext nwCtx, BdmProcessor bdm,
                                                                        String nwFieldName, String nwSubFieldName,
                                                                        NwDbConstants.SortOrder sortOrder,
                                                                        boolean ignoreCase,
                                                                        NwDbTable dbTable,
                                                                        List<NwDbIndexField> fieldList)
            throws NwException {

        if (bdm.getDictItems() == null) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.DICT_ITEMS_NULL, "addNwDbIndexFieldToFieldList");
        }
        DataDictBuilder ddItem = bdm.getDictItems().get(nwFieldName);
        if (ddItem == null) {
            // Extension V3 tables tolerate missing fields; every other table fails with
            // DD_ITEM_NULL.
            if (bdm.isExtensionV3()) {
                String fieldName = nwFieldName;
                NwServerLogger.trace(() -> String.format(
                        "Couldn't find data item %s for extension table %s",
                        fieldName,
                        dbTable.getTableName()));
                return null;
            } else {
                throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.DD_ITEM_NULL, "addNwDbIndexFieldToFieldList");
            }
        }
        NwDataFieldType nwFieldType = NwDbConstants.getNwFieldTypeFromNwFieldTypeString(ddItem.getType(),
                ddItem.getMultipleLookup());
        NwDbField parentField = null;
        NwDbConstants.IndexType result = NwDbConstants.IndexType.BTREE;
        if (ddItem.getMultipleLookup()) {
            result = NwDbConstants.IndexType.GIN;
        }
        // Types outside DATA_ITEM_TYPES are object fields. The column indexed is a field inside
        // the object, with the object field as its parent.
        if (!NwDbConstants.DATA_ITEM_TYPES.contains(ddItem.getType().toLowerCase())) {
            parentField = new NwDbField(dbTable, nwFieldName,
                    NwDbConstants.getNwFieldTypeFromNwFieldTypeString(ddItem.getType(), ddItem.getMultipleLookup()),
                    null);
            if (ddItem.getObjectSchema() == null) {
                throw new NwSysJDBCException(
                        NwSysJDBCException.ErrorCode.INVALID_DATA_TYPE_UNSPECIFIED, ddItem.getType());
            }
            BdmProcessor objectBdm = BdmProcessor.createBdmProcessor(nwCtx, ddItem.getObjectSchema());
            if (objectBdm == null) {
                throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_DATA_ITEM_TYPE, ddItem.getType());
            }
            // Without a subfield, the object's lookup field is indexed; an empty lookup field is
            // an error.
            if (StringUtils.isEmpty(nwSubFieldName)) {
                nwFieldName = objectBdm.getLookupField();
                if (StringUtils.isEmpty(nwFieldName)) {
                    throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.LOOKUP_FIELD_EMPTY,
                            objectBdm.getbdmName());
                }
            } else {
                nwFieldName = nwSubFieldName;
            }
            if (objectBdm.getDictItems() == null) {
                throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.DICT_ITEMS_NULL,
                        "addNwDbIndexFieldToFieldList");
            }
            DataDictBuilder objectDdItem = objectBdm.getDictItems().get(nwFieldName);
            if (objectDdItem == null) {
                throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.OBJECT_DD_ITEM_NULL,
                        "addNwDbIndexFieldToFieldList");
            }
            // The column's type and the GIN decision come from the inner field, not the outer
            // object field.
            nwFieldType = NwDbConstants.getNwFieldTypeFromNwFieldTypeString(objectDdItem.getType(),
                    objectDdItem.getMultipleLookup());
            if (objectDdItem.getMultipleLookup()) {
                result = NwDbConstants.IndexType.GIN;
            }
        }
        // The ignoreCase flag is passed for both of the last two constructor arguments.
        fieldList.add(new NwDbIndexField(dbTable, nwFieldName, nwFieldType, parentField, sortOrder, ignoreCase,
                ignoreCase));
        return result;
    }

    /**
     * Add one of the default indexes.
     *
     * @param dbTable          DB table
     * @param fieldNames       List of names of fields in new index
     * @param nwFieldType      Simplified field type
     * @param baseIndex        if it is a base index
     * @param refreshIndexList index list
     * @param namePrefix       for the returned names
     * @param indexType        btree/gin
     * @throws NwException if there is a problem
     */
    private static void addDefaultIndexesToIndexList(NwDbTable dbTable, List<String> fieldNames,
                                                     NwDataFieldType nwFieldType, boolean baseIndex,
                                                     List<NwDbIndex> refreshIndexList, String namePrefix,
                                                     NwDbConstants.IndexType indexType) throws NwException {
        String dbIndexName;
        boolean unique = false;
        List<NwDbIndexField> fieldList = new ArrayList<>();
        addNwTenantStripeAndNwNateId(dbTable, fieldList, baseIndex);
        for (String fieldName:fieldNames) {
            fieldList.add(new NwDbIndexField(dbTable, fieldName, nwFieldType, null, NwDbConstants.SortOrder.ASC,
                    false, false));
        }
        // Example: prefix aud_ with nwCreatedDate and nwCreatedByUser gives "<9 random
        // letters>_aud_nwCreatedDatenwCreatedByUser" and "aud_nwCreatedDatenwCreatedByUser".
        StringBuilder dbIndexNameBuilder = new StringBuilder(getRandomLetters() + "_" + namePrefix);
        StringBuilder nwIndexNameBuilder = new StringBuilder(namePrefix);
        for (String fieldName:fieldNames) {
            dbIndexNameBuilder.append(fieldName);
            nwIndexNameBuilder.append(fieldName);
        }
        dbIndexName = dbIndexNameBuilder.toString();
        String nwIndexName  = nwIndexNameBuilder.toString();
        refreshIndexList.add(new NwDbIndex(fieldList, unique, indexType, dbIndexName, nwIndexName));
    }

    private static void addDefaultIndexToIndexList(NwDbTable dbTable, String fieldName,
                                                   NwDataFieldType nwFieldType, boolean baseIndex,
                                                   List<NwDbIndex> refreshIndexList, String namePrefix,
                                                   NwDbConstants.IndexType indexType) throws NwException {
        String dbIndexName;
        boolean unique = false;
        List<NwDbIndexField> fieldList = new ArrayList<>();
        addNwTenantStripeAndNwNateId(dbTable, fieldList, baseIndex);
        fieldList.add(new NwDbIndexField(dbTable, fieldName, nwFieldType, null, NwDbConstants.SortOrder.ASC,
                false, false));
        // Example: prefix ag_ with field nwHeaderId gives "<9 random letters>_ag_nwHeaderId" and
        // "ag_nwHeaderId".
        dbIndexName = getRandomLetters() + "_" + namePrefix + fieldName;
        refreshIndexList.add(new NwDbIndex(fieldList, unique, indexType, dbIndexName, namePrefix + fieldName));
    }

    /**
     * Returns 9 letters from a to z, different on each call. Database index names therefore change
     * on every refresh, while the nw names stay stable.
     */
    private static String getRandomLetters() {
        RandomStringGenerator generator = new RandomStringGenerator.Builder()
                .withinRange('a', 'z').build();
        return generator.generate(9);
    }

    /**
     * @param dbTable               nwTable
     * @param auditRefreshIndexList audit indexes
     * @throws NwException if there is a problem
     */
    private static void createDefaultAuditIndexes(NwDbTable dbTable,
                                                  List<NwDbIndex> auditRefreshIndexList) throws NwException {
        // Every audit index includes NwTenantStripe, because none of them is a base index.
        String namePrefix = "aud_";
        addDefaultIndexToIndexList(dbTable, "nwId", NwDataFieldType.ID,
                false, auditRefreshIndexList, namePrefix, NwDbConstants.IndexType.BTREE);
        addDefaultIndexToIndexList(dbTable, "auditnwid", NwDataFieldType.ID,
                false, auditRefreshIndexList, namePrefix, NwDbConstants.IndexType.BTREE);
        addDefaultIndexToIndexList(dbTable, "nwCreatedDate", NwDataFieldType.TEXT,
                false, auditRefreshIndexList, namePrefix, NwDbConstants.IndexType.BTREE);
        addDefaultIndexesToIndexList(dbTable, List.of("nwCreatedDate",
                "nwCreatedByUser"), NwDataFieldType.TEXT,
                false, auditRefreshIndexList, namePrefix, NwDbConstants.IndexType.BTREE);
        addDefaultIndexToIndexList(dbTable, "nwLastModifiedDate", NwDataFieldType.TEXT,
                false, auditRefreshIndexList, namePrefix, NwDbConstants.IndexType.BTREE);
        addDefaultIndexToIndexList(dbTable, "nwLastModifiedByUser", NwDataFieldType.TEXT,
                false, auditRefreshIndexList, namePrefix, NwDbConstants.IndexType.BTREE);
        addDefaultIndexToIndexList(dbTable, "Action", NwDataFieldType.TEXT,
                false, auditRefreshIndexList, namePrefix, NwDbConstants.IndexType.BTREE);
        addDefaultIndexToIndexList(dbTable, "nwDiff", NwDataFieldType.TEXT,
                false, auditRefreshIndexList, namePrefix, NwDbConstants.IndexType.BTREE);
        // This entry has the same nw name, aud_nwDiff, as the one above and differs only in its
        // GIN type.
        addDefaultIndexToIndexList(dbTable, "nwDiff", NwDataFieldType.TEXT,
                false, auditRefreshIndexList, namePrefix, NwDbConstants.IndexType.GIN);
        addDefaultIndexToIndexList(dbTable, "nwTransactionId", NwDataFieldType.ID,
                false, auditRefreshIndexList, namePrefix, NwDbConstants.IndexType.BTREE);
     }

    /**
     * Nextworld default indexes, NwHeaderId, NwExternalId, NwId.
     *
     * @param dbTable          the DB table
     * @param refreshIndexList the index list
     * @throws NwException if there is a problem
     */
    protected static void createNextworldDefaultIndexes(NwDbTable dbTable, List<NwDbIndex> refreshIndexList)
            throws NwException {
        String namePrefix = "ag_";
        addDefaultIndexToIndexList(dbTable, "nwHeaderId", NwDataFieldType.ID,
                false, refreshIndexList, namePrefix, NwDbConstants.IndexType.BTREE);
        addDefaultIndexToIndexList(dbTable, "nwExternalId", NwDataFieldType.ID,
                false, refreshIndexList, namePrefix, NwDbConstants.IndexType.BTREE);
        // The nwId base index leaves out NwTenantStripe.
        addDefaultIndexToIndexList(dbTable, "nwId", NwDataFieldType.ID,
                true, refreshIndexList, namePrefix, NwDbConstants.IndexType.BTREE);
        // The join_ variant keeps NwTenantStripe and types nwId as TEXT; its nw name is
        // ag_join_nwId, so it never clashes with ag_nwId.
        addDefaultIndexToIndexList(dbTable, "nwId", NwDataFieldType.TEXT,
                false, refreshIndexList, namePrefix + "join_", NwDbConstants.IndexType.BTREE);
    }
}
