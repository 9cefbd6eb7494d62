/*
 * Copies a stored record into a new record of the same table, together with its detail records,
 * and can also do this for recurring templates. It reads the application metadata document, checks
 * that the app and its table may be copied, and builds a map of the fields to clear for each
 * table. It then fetches the source record, strips or resets fields in it, inserts it inside a
 * container, runs the app's copy logic blocks and updates the record. Detail records are then
 * attached one at a time. The instance fields isRecurringTemplate and templateResults are shared
 * between copyForRecurringTemplates and executeCopy, so one instance carries state from one call
 * to the next.
 */
package net.sysaza.dataaccess.copyservice;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.copyservice.exceptions.NwAppCopyException;
import net.sysaza.dataaccess.nate.AggregateOperation;
import net.sysaza.dataaccess.nate.AggregateResultSet;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateDataUtils;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.nate.TranslatableTextUtils;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.workflow.WorkflowInsertProcessor;
import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.metadata.listlookups.ApplicationType;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.StreamUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.stream.NwStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class CopyServiceImpl implements CopyService {


    /**
     * Key under which the aggregate result reports the header count; it pairs with
     * COUNT_HEADERS_OPERATION below.
     */
    private static final String COUNT_HEADERS_KEY = "nwHeaderId_count";
    /**
     * Aggregate field spec that counts rows by nwHeaderId; isLiveCopy passes it as the only fetch
     * field.
     */
    private static final String COUNT_HEADERS_OPERATION = "@count:nwHeaderId";
    private static final List<String> HEADER_COUNT_FIELDS = List.of(COUNT_HEADERS_OPERATION);
    /**
     * Field types used when loading a row of the Applications table by ApplicationName in
     * getAppDoc.
     */
    private static final Map<String, NwDataFieldType> APP_FIELD_TYPE_MAP = Map.of("ApplicationName", NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT);

    /**
     * Set to true by copyForRecurringTemplates and never reset here, so every later executeCopy
     * call on this instance also validates the record as a recurring template.
     */
    private boolean isRecurringTemplate = false;


    /**
     * Stays null until executeCopy runs with isRecurringTemplate set; copyForRecurringTemplates
     * builds it after the copy.
     */
    private TemplateInstantiationResults.Builder templateResults = null;

    @Override
    public TemplateInstantiationResults copyForRecurringTemplates(
            final @NonNull NwContext nwCtx, final @NonNull String nwId, final @NonNull String appName, Document appDoc)
            throws NwException {
        // The app document is loaded once here and passed on, so validation and the copy both read
        // the same metadata.
        if (appDoc == null) {
            appDoc = getAppDoc(nwCtx, appName);
        }
        final Set<String> detailTables = validateCopyRequest(nwCtx, null, appName, appDoc);
        // Must be set before executeCopy, which reads it to validate the template and to fill
        // templateResults.
        isRecurringTemplate = true;
        executeCopy(nwCtx, null, appName, nwId, detailTables, true, appDoc);
        // executeCopy opens the container but does not commit it, so the commit has to follow the
        // copy here.
        NateService.getService().getContainer(nwCtx).commitContainer(nwCtx);
        return templateResults.build();
    }

    @Override
    public @NonNull Set<String> validateCopyRequest(
            final @NonNull NwContext nwCtx, String tableName, final @NonNull String applicationName,
            Document appDoc) throws NwException {

        // A caller may pass an already loaded app document to skip this metadata lookup.
        if (appDoc == null) {
            appDoc = getAppDoc(nwCtx, applicationName);
        }
        if (!appDoc.containsKey("TableSchema")) {
            throw new NwAppCopyException(
                    NwAppCopyException.ErrorCode.NO_TABLE_SCHEMA_ERROR, applicationName);
        }

        // With no table given, the app's own TableSchema is checked; an empty schema string still
        // goes on to BDM creation below.
        if (StringUtils.isEmpty(tableName)) {
            tableName = appDoc.getString("TableSchema", "");
        }

        // validate application type.
        if (!appDoc.containsKey("ApplicationType")) {
            throw new NwAppCopyException(
                    NwAppCopyException.ErrorCode.APPLICATION_TYPE_MISSING, applicationName);
        }
        // Checks run in a fixed order, so a read-only app of an unsupported type reports the type
        // error, not the read-only one.
        var appType = getApplicationType(appDoc);
        if (!CopyConstants.APP_TYPES_ALLOW_FOR_COPY.contains(appType)) {
            throw new NwAppCopyException(
                    NwAppCopyException.ErrorCode.APPLICATION_TYPE_NOT_SUPPORTED, appType.getValue());
        }

        // validate read only app - not supported
        if (appDoc.getBoolean("ReadOnlyApplication", false)) {
            throw new NwAppCopyException(
                    NwAppCopyException.ErrorCode.READ_ONLY_APP_NOT_SUPPORTED, applicationName);
        }
        BdmProcessor tableBdm;
        try {
            // A failed BDM load is rewrapped so the caller sees BDM_NOT_CREATED with the table
            // name.
            tableBdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
        } catch (NwException ex) {
            throw new NwAppCopyException(
                    ex, NwAppCopyException.ErrorCode.BDM_NOT_CREATED, tableName);
        }
        final var tableType = tableBdm.getTableType();
        if (!CopyConstants.TABLETYPES_ALLOWED_FOR_COPY.contains(tableType)) {
            throw new NwAppCopyException(
                    NwAppCopyException.ErrorCode.TABLESCHEMA_TYPE_NOT_SUPPORTED,
                    tableType.toString());
        }

        // Detail tables come from both the single detail schema and the detail schema list, with
        // empty names dropped and duplicates merged by the set.
        final var detailTables =
                StreamUtils.of(tableBdm.getDetailSchema(), tableBdm.getDetailSchemaList())
                        .filter(StringUtils::isNotEmpty)
                        .collect(Collectors.toSet());

        Set<String> extDets = new HashSet<>();
        // Extension tables of each detail table are gathered so they can be removed; they are not
        // copied as details of their own.
        NwStream.of(detailTables).forEach(dets -> {
            var dtlBdm = BdmProcessor.createBdmProcessor(nwCtx, dets);
            extDets.addAll(dtlBdm.getExtensionTables());
        });
        detailTables.removeAll(extDets);

        // Each remaining detail table needs one detail app. For example, detail tables {A, B} with
        // detail apps {AppA} give 2 against 1 and throw DETAIL_TABLE_APP_MISMATCH.
        if (CollectionUtils.isNotEmpty(detailTables)) {
            final var detailApps = getDetailApps(appDoc);
            if (detailTables.size() != detailApps.size()) {
                throw new NwAppCopyException(
                        NwAppCopyException.ErrorCode.DETAIL_TABLE_APP_MISMATCH, applicationName, tableName);
            }
        }
        // The returned set is what executeCopy and isLiveCopy expect as detailTableInfo.
        return detailTables;
    }


    @Override
    public boolean isLiveCopy(
            final @NonNull NwContext nwCtx, final @NonNull String nwId, @Nullable final Set<String> detailTableInfo,
            final int maxDetailsForLiveCopy)
            throws NwAppCopyException {
        // With a null or empty detail set no count runs and the copy is treated as live.
        boolean isLive = true;
        {
            // Running total of detail rows under this header across all detail tables.
            double totalNoOfRecords = 0;
            // Each detail table is counted only for rows whose nwHeaderId is the source record's
            // id.
            Document filterDoc = new Document("nwHeaderId", nwId);
            if (CollectionUtils.isNotEmpty(detailTableInfo)) {
                for (final String detailTableName : detailTableInfo) {
                    final FetchSpecification fetchSpec =
                            new FetchSpecification.Builder()
                                    .setTable(detailTableName)
                                    .setFields(HEADER_COUNT_FIELDS)
                                    .setFilterCriteria(filterDoc)
                                    .build();
                    AggregateOperation aggOp = NateService.getService().createAggregateOperation(nwCtx, fetchSpec);
                    try (AggregateResultSet resultSet = aggOp.execute()) {
                        // A table with no aggregate result adds nothing to the total.
                        if (resultSet.hasNext()) {
                            Document resultDoc = resultSet.next();
                            Double noOfRecords = resultDoc.getDouble(COUNT_HEADERS_KEY);
                            totalNoOfRecords += noOfRecords;
                            // The limit is strict and checked after each table. With a limit of
                            // 100, counts of 60 and then 50 make 110, so the result is false and
                            // later tables are not counted; a total of exactly 100 stays live.
                            if (totalNoOfRecords > maxDetailsForLiveCopy) {
                                isLive = false;
                                break;
                            }
                        }
                    } catch (NwException ex) {
                        throw new NwAppCopyException(ex, NwAppCopyException.ErrorCode.AGGREGATE_OPERATION_ERROR);
                    }
                }
            }
        }
        return isLive;
    }

    @Override
    public void clearOnCopy(
            final @NonNull NwContext nwContext, final @NonNull String tableName, final @NonNull String applicationName,
            final @NonNull String nwId, final @NonNull Document record) throws NwException {
        // Runs the same validation and copy-info gathering as a full copy, but only clears fields
        // of the given record in place; nothing is fetched or inserted.
        final var appDoc = getAppDoc(nwContext, applicationName);
        final var detailTableInfo = validateCopyRequest(nwContext, tableName, applicationName, appDoc);
        final var copyDataStruct = gatherCopyInfo(nwContext, tableName, applicationName, appDoc, detailTableInfo);
        // The map holds only tables with fields to clear, so appInfo may be null; clearFields then
        // applies only the general field changes.
        AppInfoToClearOnCopy appInfo = MapUtils.getObject(copyDataStruct, tableName);
        clearFields(nwContext, nwId, appInfo, record, false, tableName);
    }

    @Override
    public @NonNull String executeCopy(
            final @NonNull NwContext nwContext, String tableName, final @NonNull String applicationName,
            final @NonNull String nwId, final @Nullable Set<String> detailTableInfo,
            final boolean isCopyFromTemplate, Document appDoc) throws NwException {

        // Loading the app and resolving the table name here lets callers pass nulls for both.
        if (appDoc == null) {
            appDoc = getAppDoc(nwContext, applicationName);
        }
        if (StringUtils.isEmpty(tableName)) {
            tableName = appDoc.getString("TableSchema");
        }
        // Built before the fetch, so a read-only detail app or a detail table mismatch fails
        // before any data is read.
        final var copyInfoMap = gatherCopyInfo(
                nwContext, tableName, applicationName, appDoc, detailTableInfo);

        // get data
        final var recordToCopy =
                fetchRecordToCopy(nwContext, tableName, nwId, isCopyFromTemplate).getDataDocument();
        // Template checks run on the raw fetched record, before any fields are cleared.
        if (isRecurringTemplate) {
            CopyServiceUtils.validateRecurringTemplate(recordToCopy);
            templateResults = CopyServiceUtils.addTemplateInfoToResults(applicationName, tableName, detailTableInfo, recordToCopy);
        }

        AppInfoToClearOnCopy appInfo = MapUtils.getObject(copyInfoMap, tableName);
        // Clearing comes before translation and insertion, so removed fields never reach the new
        // record.
        clearFields(nwContext, nwId, appInfo, recordToCopy, isCopyFromTemplate, tableName);
        // Translatable fields are rewritten before the insert, so the new record stores the
        // translated form.
        processTranslatableTexts(nwContext, tableName, recordToCopy);
        NateRecord newInsertedHeader;
        try {
            final NateService service = NateService.getService();

            //Begin container transaction
            service.createContainer(nwContext);

            //Insert and preserve restricted fields
            NateRecord inputNateRec = new NateRecord.Builder().table(tableName).dataDocument(recordToCopy).build();
            final InsertOperation insertOp =
                    service.createInsertOperation(nwContext, inputNateRec, NateDisposition.INSERTED);
            // Keeps restricted fields from the source in the new record instead of dropping them
            // on insert.
            insertOp.preserveRestrictedFields(true);
            newInsertedHeader = insertOp.execute();

            // Run copy logic blocks for the header record
            try {
                // For a header-detail app the copy logic blocks come from the header application,
                // while the table name used to run them comes from that document's TableSchema.
                Document mainDoc = getMainOrHeaderAppDoc(nwContext, appDoc);
                var copyActionLbs = CopyServiceUtils.getCopyActionLBs(mainDoc, isRecurringTemplate);
                final String appTableName = mainDoc.getString("TableSchema");
                runCopyActions(nwContext, newInsertedHeader,
                        appTableName, copyActionLbs);

                //Update after running copy actions
                newInsertedHeader = service.createUpdateOperation(nwContext, newInsertedHeader).execute();
            } catch (NwException ex) {
                throw new NwAppCopyException(ex, true, NwAppCopyException.ErrorCode.COPY_ACTIONS_FAILED);
            }
            // Process child records if any.
            if (CollectionUtils.isNotEmpty(detailTableInfo)) {
                // Built only when there are details, since it loads every detail app's document.
                final var copyActionsMap = buildCopyActionMap(
                        nwContext, appDoc, isRecurringTemplate);
                copyDetails(nwContext, nwId, detailTableInfo, newInsertedHeader, copyInfoMap,
                        copyActionsMap, isCopyFromTemplate);
            }
        } catch (NwException ex) {
            // Any failure in insertion, copy actions or detail copying is reported as
            // NATE_INSERTION_ERROR.
            throw new NwAppCopyException(ex, true, NwAppCopyException.ErrorCode.NATE_INSERTION_ERROR);
        }
        if (isRecurringTemplate) {
            // Records the new header id in the template results after all details were added.
            templateResults.newId(newInsertedHeader.getNwId());
        }
        return newInsertedHeader.getNwId();
    }


    /**
     * Copies the children of the source header into the new header, one record at a time, by
     * adding each as a child and updating the header. Each detail gets the same clearing and
     * translation as the header, then its table's copy logic blocks.
     */
    private static void copyDetails(
            final @NonNull NwContext nwCtx,
            final String headerId,
            final Set<String> detailTableInfo,
            @NonNull NateRecord newHeaderRecord,
            final @NonNull Map<String, AppInfoToClearOnCopy> copyInfoMap,
            final Map<String, List<String>> copyActionsMap,
            final boolean isCopyFromTemplate)
            throws NwException {

        final NateService service = NateService.getService();
        for (final String detailTableName : detailTableInfo) {
            // Children are fetched by the source header id, not the new one, so the rows being
            // inserted are not read back in this loop.
            try (ResultSet resultSet = service.createChildFetchOperation(
                    nwCtx, headerId, detailTableName, null, isCopyFromTemplate).execute()) {
                while (resultSet.hasNext()) {
                    Document detailData = resultSet.next().getDataDocument();
                    AppInfoToClearOnCopy appInfo = MapUtils.getObject(copyInfoMap, detailTableName);
                    String detailNwId = detailData.getString("nwId", "");
                    // The detail's own nwId is passed so that sub-table rows are looked up for
                    // this detail and a template copy stamps that id.
                    clearFields(nwCtx, detailNwId, appInfo, detailData, isCopyFromTemplate, detailTableName);

                    processTranslatableTexts(nwCtx, detailTableName, detailData);
                    final NateRecord detailNateRec = new NateRecord.Builder()
                            .table(detailTableName)
                            .dataDocument(detailData)
                            .disposition(NateDisposition.INSERTED)
                            .build();

                    // The child goes in with disposition INSERTED, so the update below inserts it
                    // under the new header.
                    newHeaderRecord.addChild(detailTableName, detailNateRec);
                    newHeaderRecord = service.createUpdateOperation(nwCtx, newHeaderRecord).execute();

                    // The header holds only this one child of the table at this point, so element
                    // 0 is the record just inserted.
                    List<NateRecord> updatedChildren = newHeaderRecord.getChildren().get(detailTableName);
                    if (!updatedChildren.isEmpty()) {
                        // run copy logic blocks
                        NateRecord updatedChild = updatedChildren.get(0);
                        // Tables without copy actions have no entry here, and runCopyActions skips
                        // a null list.
                        List<String> copyActions = copyActionsMap.get(detailTableName);
                        runCopyActions(nwCtx, updatedChild, detailTableName, copyActions);
                        // A second update saves what the logic blocks changed in the child.
                        newHeaderRecord = service.createUpdateOperation(nwCtx, newHeaderRecord).execute();
                    }
                    // needed as we insert 1 detail record at a time, but we may have more details to insert.
                    newHeaderRecord.removeChildren(detailTableName);
                }
            }
        }
    }

    /**
     * Runs the given logic blocks on the record and reports any failure as COPY_ACTIONS_FAILED; a
     * null or empty list does nothing.
     */
    private static void runCopyActions(
            final @NonNull NwContext nwContext, final @NonNull NateRecord nateRecord, final @NonNull String tableName,
            final @NonNull List<String> copyActions)
            throws NwAppCopyException {
        if (CollectionUtils.isNotEmpty(copyActions)) {
            try {
                runCopyLogicBlocks(nwContext, nateRecord, copyActions, tableName);
            } catch (NwException ex) {
                throw new NwAppCopyException(ex, true, NwAppCopyException.ErrorCode.COPY_ACTIONS_FAILED);
            }
        }
    }

    /**
     * Maps each detail app's table to its copy logic block names, loading each detail app's
     * document. Apps with no copy actions add no key.
     */
    private static Map<String, List<String>> buildCopyActionMap(
            final @NonNull NwContext nwContext,
            final @NonNull Document headerDetailAppDoc,
            final boolean includeRecurringTemplateLBs)
            throws NwException {
        MultivaluedMap<String, String> copyActionsMap = new MultivaluedHashMap<>();
        for (final String appName : getDetailApps(headerDetailAppDoc)) {
            Document detailAppDoc = getAppDoc(nwContext, appName);
            final String table = detailAppDoc.getString("TableSchema", "");
            List<String> copyActionLbs =
                    CopyServiceUtils.getCopyActionLBs(detailAppDoc, includeRecurringTemplateLBs);
            //Add only if there are actions to run.
            if (!copyActionLbs.isEmpty()) {
                // addAll appends, so two detail apps on the same table have their block lists
                // joined under one key.
                copyActionsMap.addAll(table, copyActionLbs);
            }
        }
        // The caller gets a read-only view of the map.
        return Collections.unmodifiableMap(copyActionsMap);
    }

    /**
     * Runs the logic blocks in list order, each one getting the output data of the one before it,
     * and stores the final data back on the record.
     */
    private static void runCopyLogicBlocks(
            final @NonNull NwContext nwContext, final @NonNull NateRecord nateRecord,
            final @NonNull List<String> copyActions, final @NonNull String table)
            throws NwException {
        LogicBlockOutput lbOutput;
        Document dataDoc = nateRecord.getDataDocument();
        for (final String copyLB : copyActions) {
            LogicBlockInput lbInput = new LogicBlockInputDefault.Builder()
                    .setInputRecordSchemaName(table)
                    .setInputRecordData(dataDoc)
                    .setInputRecordVersion(NateDataUtils.deriveBaseVersion(dataDoc))
                    .build();
            LogicBlockServiceOptions lbOptions = new LogicBlockServiceOptions.Builder()
                    .setLbMode("none")
                    .setLogicBlockName(copyLB)
                    .setThrowErrorsAsException(false)
                    .build();
            lbOutput = LogicBlockService.getService().execute(nwContext, lbInput, lbOptions);
            // Error messages and UI hints from every block are collected in the shared context for
            // the caller.
            nwContext.getErrorDoc().addAll(lbOutput.getErrorMessages());
            nwContext.getUiHintsDoc().addAll(lbOutput.getUiHints());
            dataDoc = lbOutput.getOutputRecordData();
        }
        nateRecord.setDataDocument(dataDoc);
    }

    /**
     * Fetches the source record by id, with template records included when the flag is set.
     * Exactly one match is required.
     */
    private static NateRecord fetchRecordToCopy(
            final @NonNull NwContext nwContext, final @NonNull String tableName, final @NonNull String nwId,
            final boolean isCopyFromTemplate)
            throws NwAppCopyException {
        FetchOperation fetch = NateService.getService()
                .createIdentityFetchOperation(nwContext, tableName, nwId, null, isCopyFromTemplate);

        try (ResultSet resultSet = fetch.execute()) {
            final NateRecord resultDoc;
            // No match throws MISSING_RECORD_ERROR and a second match throws
            // MULTIPLE_RECORD_ERROR, both with the id.
            if (!resultSet.hasNext()) {
                throw new NwAppCopyException(
                        NwAppCopyException.ErrorCode.MISSING_RECORD_ERROR, nwId);
            }
            resultDoc = resultSet.next();
            if (resultSet.hasNext()) {
                throw new NwAppCopyException(
                        NwAppCopyException.ErrorCode.MULTIPLE_RECORD_ERROR, nwId);
            }
            return resultDoc;
        } catch (NwException ex) {
            throw new NwAppCopyException(
                    ex, NwAppCopyException.ErrorCode.NATE_FETCH_ERROR, nwId);
        }
    }

    /**
     * Removes the configured fields for each table in appInfo, in sub-table rows or at the top
     * level of the record, then applies the general field changes to the record itself.
     */
    private static void clearFields(
            final @NonNull NwContext nwContext, final @NonNull String nwId, final @Nullable AppInfoToClearOnCopy appInfo,
            final @NonNull Document copiedRecord, final boolean isCopyFromTemplate, String table)
            throws NwException {
        if (appInfo != null && !appInfo.isEmpty()) {
            for (final String tblName : appInfo.getTablesToProcess()) {
                final Set<String> fieldList = appInfo.getFieldsToClear(tblName);
                //If subtable exists for the header or detail table, copiedRecord field name
                //stores the list of documents for subtable as value
                if (appInfo.hasSubTable(tblName)) {
                    final List<Document> subTableRecords =
                            getSubTableRecords(nwContext, tblName, nwId, copiedRecord);
                    // With no sub-table rows there is nothing to clear, and the record's key for
                    // that table is left unchanged.
                    if (CollectionUtils.isEmpty(subTableRecords)) {
                        continue;
                    }
                    for (final Document subTableSingle : subTableRecords) {
                        subTableSingle.keySet().removeAll(fieldList);
                        // Each sub-table row is treated as a copied record of its own, getting new
                        // copy markers and having audit fields removed.
                        modifyGeneralFieldsInRecord(nwContext, subTableSingle, tblName,
                                (isCopyFromTemplate) ? nwId : null);
                    }
                    // The cleaned rows replace the record's value for that sub-table, including
                    // rows fetched from the database that were not embedded before.
                    copiedRecord.put(tblName, subTableRecords);
                } else {
                    // Without a sub-table the field names are taken as top-level keys of the
                    // copied record.
                    copiedRecord.keySet().removeAll(fieldList);
                }
            }
        }
        // Modify Lifecycle, tenant and other general fields of the copied record.
        modifyGeneralFieldsInRecord(nwContext, copiedRecord, table,
                (isCopyFromTemplate) ? nwId : null);
    }

    private static List<Document> getSubTableRecords(
            NwContext nwContext, String tblName, String nwId, Document dataDoc) throws NwException {

        // Tables of type Sub have their rows embedded in the parent record; other tables are
        // queried by header id.
        NwTableType subTableType = BdmProcessor.createBdmProcessor(nwContext, tblName).getTableType();
        final List<Document> subTableRecords;
        if (NwTableType.Sub == subTableType) {
            subTableRecords = dataDoc.getDocumentList(tblName);
        } else {
            subTableRecords = getSubTableData(nwContext, tblName, nwId);
        }
        return subTableRecords;
    }

    /**
     * Loads every row of the table whose nwHeaderId equals the given value, for the current
     * lifecycle.
     */
    private static List<Document> getSubTableData(
            final @NonNull NwContext nwContext, final @NonNull String subtableName, final @NonNull String value)
            throws NwAppCopyException {
        List<Document> recordList = new LinkedList<>();
        Map<String, NwDataFieldType> schemaFieldTypes = new HashMap<>();
        schemaFieldTypes.put("nwHeaderId", NwDataFieldType.TEXT);

        try (MetadataQuery nwquery = new MetadataQuery()) {

            BdmProcessor subtableBdm = BdmProcessor.createBdmProcessor(nwContext, subtableName);
            // Tenant-core tables also get a Lifecycle field type in the query.
            if (subtableBdm.getBdmType() == BdmType.TENANTCORE) {
                schemaFieldTypes.put("Lifecycle", NwDataFieldType.TEXT);
            }
            nwquery.loadSingleData(
                    nwContext, nwContext.getLifecycle(), subtableName, "nwHeaderId", value, subtableBdm.getBdmType(), schemaFieldTypes);
            while (nwquery.hasNext()) {
                recordList.add(nwquery.getNextDocument());
            }
        } catch (NwException ex) {
            throw new NwAppCopyException(ex, NwAppCopyException.ErrorCode.FETCH_SUBTABLE_DATA_ERROR);
        }
        return recordList;
    }

    /**
     * Loads the first row of the Applications table whose ApplicationName matches; no match throws
     * COPY_FETCH_ERROR.
     */
    private static @NonNull Document getAppDoc(final @NonNull NwContext nwContext, final @NonNull String applicationName)
            throws NwAppCopyException {

        try (MetadataQuery query = new MetadataQuery()) {
            query.loadSingleData(nwContext,
                    nwContext.getLifecycle(),
                    "Applications",
                    "ApplicationName",
                    applicationName,
                    BdmType.TENANTCORE,
                    APP_FIELD_TYPE_MAP);
            if (!query.hasNext()) {
                throw new NwAppCopyException(
                        NwAppCopyException.ErrorCode.COPY_FETCH_ERROR, "ApplicationName", applicationName);
            }

            return query.getNextDocument();
        } catch (NwException ex) {
            throw new NwAppCopyException(ex, NwAppCopyException.ErrorCode.SINGLE_DATA_RECORD_ERROR);
        }
    }

    /**
     * Turns a source record into data for a new record: marks where it was copied from, drops ids,
     * audit and workflow data, and stamps the current lifecycle and tenant.
     */
    private static void modifyGeneralFieldsInRecord(
            final NwContext nwCtx, final Document recordToBeCopied, final String table,
            final String templateId)
            throws NwException {

        // The source id is kept as nwCopiedFromId; the nwId key itself is not removed here.
        recordToBeCopied.put("nwCopiedFromId", recordToBeCopied.get("nwId"));
        recordToBeCopied.remove("nwNateId");
        recordToBeCopied.remove("nwNateDisposition");
        recordToBeCopied.remove("znwWorkflowInstance");
        recordToBeCopied.remove("AttachmentGroupId");
        // A non-empty templateId marks a copy from a template and drops the template's own
        // settings from the copy.
        if (StringUtils.isNotEmpty(templateId)) {
            recordToBeCopied.put("znwCopiedFromTemplateId", templateId);
            recordToBeCopied.remove("TemplateRecordInformation");
        } else {
            recordToBeCopied.remove("znwCopiedFromTemplateId");
        }
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        // A detail table is checked for workflow on its header schema, so details follow the
        // header's workflow setting.
        if (bdm.getHeaderDetail()) {
            bdm = BdmProcessor.createBdmProcessor(nwCtx, bdm.getHeaderSchema());
        }
        if (bdm.isWorkflowEnabled(nwCtx)) {
            // Replaces the removed workflow instance with a new default one when workflow is
            // enabled.
            addDefaultWorkflowInstanceToRecord(nwCtx, recordToBeCopied, bdm);
        }
        recordToBeCopied.remove("nwCreatedDate");
        recordToBeCopied.remove("nwCreatedByUser");
        recordToBeCopied.remove("nwLastModifiedDate");
        recordToBeCopied.remove("nwLastModifiedByUser");
        recordToBeCopied.remove("nwHeaderId");
        recordToBeCopied.remove("ReleasedWith");
        recordToBeCopied.remove("DeprecatedWith");
        // The copy is never marked deprecated, whatever the source was.
        recordToBeCopied.put("Deprecate", false);
        // Lifecycle, tenant stripe and sparse owner come from the caller's context, so a copy
        // belongs to the current tenant and lifecycle.
        recordToBeCopied.put("Lifecycle", nwCtx.getLifecycle());
        recordToBeCopied.put("nwTenantStripe", nwCtx.getTenant());
        recordToBeCopied.put("znwSparseOwner", nwCtx.getTenant());
        modifyTableFieldsInRecords(recordToBeCopied);
        modifyLBLookups(recordToBeCopied);
    }

    /**
     * Creates a default workflow instance for the BDM's table with a database connection that is
     * closed before the instance is stored on the record.
     */
    private static void addDefaultWorkflowInstanceToRecord(
            NwContext nwCtx, Document recordToBeCopied, BdmProcessor bdm)
            throws NwException {
        ZnwWorkflowInstance workflowToInsert = null;
        try (final NwDbConnection connection =
                     NwDbConnection.getConnection(nwCtx, bdm.getBdmType())) {
            final WorkflowInsertProcessor workflow = new WorkflowInsertProcessor.Builder()
                    .setTransactionTable(bdm.getbdmName())
                    .setNwContext(nwCtx)
                    .setNwDbConnection(connection)
                    .build();
            workflowToInsert = workflow.createZnwWorkflowInstance(null, null, false);
        }
        recordToBeCopied.put("znwWorkflowInstance",
                NwDataUtils.objectToDocument(workflowToInsert));
    }


    /**
     * Removes ReleasedWith from each entry of the Fields and SettingsFields lists, so the copy
     * does not keep release markers.
     */
    private static void modifyTableFieldsInRecords(final Document recordToBeCopied) {
        StreamUtils.safeStream(recordToBeCopied.getDocumentList("Fields")).forEach(
                CopyServiceImpl::removeReleasedWith);
        StreamUtils.safeStream(recordToBeCopied.getDocumentList("SettingsFields")).forEach(
                CopyServiceImpl::removeReleasedWith);
    }

    /**
     * Also removes ReleasedWith from logic block action instances and lookup keys; actions without
     * a logicInstance are skipped.
     */
    private static void modifyLBLookups(@NonNull final Document recordToBeCopied) {
        Document lbData = recordToBeCopied.getDocument("LogicBlockData");
        if (lbData != null) {
            StreamUtils.safeStream(
                            lbData.getDocumentList("LogicBlockActions"))
                    .map(action -> action.getDocument("logicInstance"))
                    .filter(Objects::nonNull)
                    .forEach(CopyServiceImpl::removeReleasedWith);
        }
        StreamUtils.safeStream(recordToBeCopied.getDocumentList("LookupKeys")).forEach(
                CopyServiceImpl::removeReleasedWith);
    }

    private static void removeReleasedWith(@NonNull Document document) {
        document.remove("ReleasedWith");
    }

    /**
     * Builds a map from table name to the fields to clear, for each detail app and for the main or
     * header app. Only non-empty entries are stored.
     */
    private static Map<String, AppInfoToClearOnCopy> gatherCopyInfo(
            final NwContext nwCtx, final String tableName, final String appName, final Document appDoc,
            final Set<String> detailTableNames) throws NwAppCopyException {

        Map<String, AppInfoToClearOnCopy> copyInfoMap = new HashMap<>();

        if (CollectionUtils.isNotEmpty(detailTableNames)) {
            // Detail apps are read from the app document, each loaded on its own and checked
            // against the expected detail tables.
            final Set<String> detailApplications = getDetailApps(appDoc);
            final Set<String> processedDetailTables = new HashSet<>(detailApplications.size());

            for (final String detail : detailApplications) {
                final Document detailDoc = getAppDoc(nwCtx, detail);
                // Any read-only detail app stops the whole copy.
                if (detailDoc.getBoolean("ReadOnlyApplication", false)) {
                    throw new NwAppCopyException(
                            NwAppCopyException.ErrorCode.READ_ONLY_DETAILAPP_NOT_SUPPORTED, detail);
                }
                final String detailTableName = detailDoc.getString("TableSchema", "");
                // The detail app's table has to be one of the validated detail tables, or the
                // header and detail apps do not match.
                if (!detailTableNames.contains(detailTableName)) {
                    throw new NwAppCopyException(
                            NwAppCopyException.ErrorCode.DETAIL_TABLE_HDAPP_MISMATCH, tableName, appName);
                }
                // Two detail apps on the same table throw DETAIL_APPS_ALREADY_EXIST, since the map
                // holds one entry per table.
                if (processedDetailTables.contains(detailTableName)) {
                    throw new NwAppCopyException(
                            NwAppCopyException.ErrorCode.DETAIL_APPS_ALREADY_EXIST, detailTableName);
                }
                processedDetailTables.add(detailTableName);

                AppInfoToClearOnCopy appInfo = AppInfoToClearOnCopy.process(detailDoc);
                if (!appInfo.isEmpty()) {
                    copyInfoMap.put(detailTableName, appInfo);
                }
            }
        }

        // Header fields come from the header application of a header-detail app, keyed by the
        // table being copied.
        Document mainDoc = getMainOrHeaderAppDoc(nwCtx, appDoc);
        AppInfoToClearOnCopy appInfo = AppInfoToClearOnCopy.process(mainDoc);
        if (!appInfo.isEmpty()) {
            copyInfoMap.put(tableName, appInfo);
        }
        return copyInfoMap;
    }

    /**
     * Returns the header application's document for a header-detail app that names a non-empty
     * HeaderApplication; in every other case it returns appDoc unchanged.
     */
    private static Document getMainOrHeaderAppDoc(
            final @NonNull NwContext nwCtx,
            final @NonNull Document appDoc)
            throws NwAppCopyException {
        if (ApplicationType.HEADER_DETAIL == getApplicationType(appDoc)) {
            final String headerAppName = appDoc.getString("HeaderApplication");
            if (!StringUtils.isEmpty(headerAppName)) {
                return getAppDoc(nwCtx, headerAppName);
            }
        }
        return appDoc;
    }

    /**
     * Collects the DetailApplication names from the DetailApplications entries, dropping null
     * entries and empty names. Since it is a set, entries "A", "A" and "" give just {A}, which
     * affects the size check in validateCopyRequest.
     */
    private static @NonNull Set<String> getDetailApps(final @NonNull Document appDoc) {
        return StreamUtils.of(appDoc, appDoc.getDocumentList("DetailApplications"))
                .filter(Objects::nonNull)
                .map(doc -> doc.getString("DetailApplication"))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
    }

    /**
     * Maps the ApplicationType text of the document to its enum.
     */
    private static ApplicationType getApplicationType(final @NonNull Document appDoc) {
        return ApplicationType.getEnum(appDoc.getString("ApplicationType"));
    }


    /**
     * Translates the translatable fields of the given record.
     */
    static void processTranslatableTexts(final NwContext nwContext, final String tableName, final Document doc) throws NwException {
        // A header-detail table reads its translatable field list from the header schema.
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwContext, tableName);
        if (bdm.getHeaderDetail())
            bdm = BdmProcessor.createBdmProcessor(nwContext, bdm.getHeaderSchema());
        for (final DataDictBuilder dataItem : bdm.getTranslatableFields()) {
            final String fieldName = dataItem.getName();
            final Document translationDoc = doc.getDocument(fieldName);
            // Only non-empty sub-documents are replaced; absent or empty fields are left as they
            // are.
            if (translationDoc != null && !translationDoc.isEmpty()) {
                Document translation = TranslatableTextUtils.translateBothTranslatableText(translationDoc, new Document());
                doc.put(fieldName, translation);
            }
        }
    }


}
