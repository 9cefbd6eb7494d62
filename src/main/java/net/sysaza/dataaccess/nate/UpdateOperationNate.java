package net.sysaza.dataaccess.nate;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.authorization.datasecurity.SecurityUtilities;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.EncryptedFieldsUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Handles Nate-specific tasks related to update operations.
 */
class UpdateOperationNate extends UpdateOperationPendingBase {

    private String detailTableName = "";

    UpdateOperationNate(NwContext ctx, NateRecord record) {
        super(ctx, record);
    }

    /**
     * Runs the update once for this operation. The base version is copied into the data document
     * first so that it reaches the pending record. When only a detail record is the source and its
     * header is already pending, the first child record of the detail table is updated in place of
     * the header.
     */
    @Override
    public NateRecord execute() throws NwException {
        checkExecuted();
        // Marked as executed before any work is done, so a second call fails in checkExecuted even
        // when this run throws partway through.
        setExecuted();
        NateRecord nateRec = getNateRecord();
        // Stored as nwBaseVersion so that a later pending update can compare it against the live
        // record.
        nateRec.dataDocumentPut("nwBaseVersion", nateRec.getBaseVersion());
        final String nwId = nateRec.getNwId();
        final String table = nateRec.getTable();
        NwServerLogger.trace(() -> String.format("Processing NATE update of record %s in table %s", nwId, table));
        NwContext ctx = getNwContext();
        BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(ctx, nateRec.getTable());
        NateContainerImpl container = NateContainerImpl.getContainer(getNwContext());
        container.verifyOpen();
        // Rejects the update before anything is written when the record is already pending
        // deletion in this container.
        validateForUpdate(container, tableBdm, nateRec);
        // Edge case: Nate only has the detail record as source.
        if (StringUtils.isNotEmpty(detailTableName) &&
                container.getPendingTable(tableBdm.getHeaderSchema()).isRecordPending(
                        nateRec.getDataDocument().getString("nwHeaderId"))) {
            // Only the first record of the detail table is used; any further detail records in
            // that list are ignored by this path.
            nateRec = nateRec.getChildren().get(detailTableName).get(0);
            tableBdm = BdmProcessor.createBdmProcessor(getNwContext(), nateRec.getTable());
            setIsChildRecord(true);
            setParentNwId(nateRec.getDataDocument().getString("nwHeaderId"));
            // The detail record takes its common header-detail fields from the pending header, so
            // the two stay in step.
            setHDCommonFieldsForDetOnlyUpdate(getNwContext(), nateRec, container, tableBdm);
        }
        return executeUpdate(nateRec, tableBdm);
    }

    /**
     * Executes an Nate update operation.
     *
     * @param updateRec the update record.
     * @param tableBdm  the table BDM.
     *
     * @return the result record.
     *
     * @throws NwException
     */
    NateRecord executeUpdate(NateRecord updateRec, BdmProcessor tableBdm) throws NwException {
        // Runtime failures from the update are wrapped as RECORD_UPDATE_FAILED for the table.
        // Listeners are notified only after a result that is not null.
        NateRecord result;
        try {
            MutationOperationBase.MutationResult updateResult = updateRecord(updateRec, tableBdm);
            result = updateResult.getResultRecord();
        } catch (NwSysNateRuntimeException ex) {
            throw new NwSysNateException(ex, true, NwSysNateException.ErrorCode.RECORD_UPDATE_FAILED,
                    updateRec.getTable());
        }
        Objects.requireNonNull(result, "Update result can not be null.");
        notifyOfChange(getNwContext(), DataChangeListener.DataChangeType.UPDATE, result);
        return result;
    }

    /**
     * Updates a record in Nate.
     *
     * @param updateRec the update record.
     * @param tableBdm  the table BDM.
     *
     * @return the update result.
     *
     * @throws NwException
     */
    private MutationOperationBase.MutationResult updateRecord(NateRecord updateRec, BdmProcessor tableBdm)
            throws NwException {
        // An update on a join table is redirected to the first joined table. A header-detail table
        // is stored under its header schema, so pending rows, security and disposition all use
        // that real table name.
        NwContext ctx = getNwContext();
        if (tableBdm.isJoin()) {
            final String joinTableName = tableBdm.getbdmName();
            final String primaryTableName = tableBdm.getJoinTables().get(0);
            NwServerLogger.trace(() -> String.format("Update requested on join table %s, defaulting to primary table %s",
                    joinTableName, primaryTableName));
            tableBdm = BdmProcessor.createBdmProcessor(ctx, primaryTableName);
        }
        boolean isHd = tableBdm.getHeaderDetail();
        String realTableName = isHd ? tableBdm.getHeaderSchema() : tableBdm.getbdmName();
        BdmProcessor realTableBdm = isHd ? BdmProcessor.createBdmProcessor(ctx, realTableName) : tableBdm;
        NateContainerImpl container = NateContainerImpl.getContainer(ctx);
        SecurityProfile secProfile = getSecurityProfile(container, realTableName, updateRec.getNwId());
        MutationOperationBase.LiveRecordSupplier recordSupplier = new MutationOperationBase.LiveRecordSupplier(ctx,
                realTableBdm, updateRec.getNwId());
        NateDisposition currentDisposition = getDisposition(ctx, container, realTableName, updateRec.getNwId());
        if (container.isTemplateMode()) {
            recordSupplier.setIsTemplate();
        }
        // Translatable fields are split out before the restricted-field checks. They are written
        // to the translation table after the pending write and merged back into the result
        // afterwards.
        Document recordData = updateRec.getDataDocument();
        // Process globalization.
        GlobalizationMutationOperation globalizationMutationOp = null;
        if (!realTableBdm.getTranslatableFields().isEmpty()) {
            globalizationMutationOp = GlobalizationMutationOperation.buildGlobalizationOperationNate(ctx,
                updateRec.getNwId(), recordData, realTableBdm, container.isTemplateMode());
            globalizationMutationOp.buildPreMutateDataDoc(recordData);
            updateRec.setDataDocument(recordData);
        }
        // Base-version and access checks happen here, before any pending row is written, so a
        // rejected update leaves the pending tables unchanged.
        updateRec.setDataDocument(
            processRestrictedFields(ctx, container, updateRec, secProfile, realTableBdm, recordSupplier,
                currentDisposition));
        recordData = updateRec.getDataDocument();
        deriveCountryCode(ctx, realTableBdm, recordData);
        updateRec.setDataDocument(recordData);
        optionalRemoveFromPending(ctx, realTableBdm, realTableName, updateRec);
        NateRecord resultRecord;
        // A record that is not yet pending is inserted as a full pending copy. A record that is
        // already pending is patched in place.
        if (!container.isRecordPending(ctx, updateRec)) {
            resultRecord = insertPendingRecord(realTableName, realTableBdm, updateRec, recordSupplier,
                    currentDisposition);
        } else {
            // The record is already pending and has been updated previously, set
            // the appropriate nwNateDisposition in the database
            resultRecord = updatePendingRecord(realTableName, realTableBdm, updateRec, secProfile,
                    currentDisposition, container.isTemplateMode());
        }
        Document dataDoc = resultRecord.getDataDocument();
        if (globalizationMutationOp != null) {
            globalizationMutationOp.executeTranslationTableMutation(ctx, dataDoc, realTableBdm,
                    Collections.emptyList());
        }
        // For an existing record (UPDATED or PRISTINE) the cached copy of that record is refreshed.
        if ((currentDisposition == NateDisposition.PRISTINE) || (currentDisposition == NateDisposition.UPDATED)) {
            secProfile.updateCachedRecord(ctx, dataDoc);
        }
        if (globalizationMutationOp != null) {
            globalizationMutationOp.buildPostMutateDataDoc(dataDoc);
        }
        resultRecord.setDataDocument(dataDoc);
        RecordSummary recSummary = new RecordSummary()
                .setDisposition(resultRecord.getDisposition())
                .setIsHeader(isHd)
                .setSecurityProfile(secProfile)
                .setBaseVersion(resultRecord.getBaseVersion())
                .setValidated(false)
                .setHdTableName(resultRecord.getTable());
        // A detail-only update, or one driven from a parent, is recorded as a detail of its
        // header.
        if (isChildRecord()) {
            recSummary.setIsDetail(true);
            recSummary.setHeaderNwId(getParentNwId());
        }
        container.recordOperation(ctx, resultRecord.getNwId(), realTableName, recSummary);
        // Update the children tables if necessary.
        Map<String, List<NateRecord>> children = updateRec.getChildren();
        // Children are written after the parent is recorded, so each child gets the parent's nwId
        // and common fields. A PRISTINE child produces no entry in the result.
        if (!children.isEmpty()) {
            for (Map.Entry<String, List<NateRecord>> entry : children.entrySet()) {
                String childTable = entry.getKey();
                List<NateRecord> childRecords = getChildRecords(ctx, entry);
                List<NateRecord> updatedChildren = updateChildren(ctx, resultRecord, tableBdm, childRecords);
                resultRecord.addChildren(childTable, updatedChildren);
            }
        }
        return new MutationOperationBase.MutationResult(resultRecord, secProfile);
    }

    private static String checkForNestedContainer(NwContext nwCtx) throws NwException {
        return NateService.getService().getContainer(nwCtx).getNestedContainerParentId();
    }

    /**
     * Inserts a new pending record into the NATE pending tables
     *
     * @param realTableName    the real table name (always the table that the record appears in)
     * @param tableBdm         the table bdm
     * @param insertRecord     the modify record
     * @param recordSupplier   the record supplier
     * @param currentDisposition the current disposition of the record
     *
     * @return the result record
     *
     * @throws NwException
     */
    private NateRecord insertPendingRecord(String realTableName, BdmProcessor tableBdm, NateRecord insertRecord,
                                           MutationOperationBase.LiveRecordSupplier recordSupplier,
                                           NateDisposition currentDisposition) throws NwException {
        NwContext ctx = getNwContext();
        // The pending row is a full copy: the live or parent-container record overlaid with the
        // update fields.
        Document dataDoc = buildPendingUpdateDoc(getNwContext(), tableBdm, insertRecord, recordSupplier);
        // A PRISTINE record becomes UPDATED once it is stored as pending.
        currentDisposition = currentDisposition == NateDisposition.PRISTINE ? NateDisposition.UPDATED
                : currentDisposition;
        dataDoc.put("nwNateDisposition", currentDisposition.toString());
        dataDoc.put("nwBaseVersion", insertRecord.getBaseVersion());
        // The pending time goes only into the stored row. It is removed from the returned document
        // after the insert.
        dataDoc.put("nwNatePendingTime", NwDateUtils.toISODateTimeNow());
        // Secure fields are encrypted for storage and then masked in the returned copy. The insert
        // gets its own Document copy, so these later changes do not alter what was written.
        EncryptedFieldsUtils.encryptSecureFields(tableBdm, dataDoc, false);
        NwDbInsertResult insertResult;
        try (NwDbConnection conn = NwDbConnection.getConnection(ctx, tableBdm.getBdmType(), ctx.getZoneData())) {
            NateUtils.updatePendingSubTableRecords(ctx, conn, tableBdm, insertRecord.getNwId(), dataDoc,
                    Collections.emptyList());
            NwDbInsertStatement insert =
                    new NwDbInsertStatementLowLevelBuilder(ctx,
                            new AbstractMap.SimpleEntry<>(realTableName, tableBdm.getBdmType()),
                            new Document(dataDoc))
                            .setPreserveModificationInfo(true)
                            .setNwId(insertRecord.getNwId())
                            .build();
            insertResult = insert.execute(conn);
        }
        dataDoc.remove("nwNatePendingTime");
        dataDoc.put("nwId", insertRecord.getNwId());
        dataDoc.put("nwCreatedDate", insertResult.getNwCreatedDate());
        dataDoc.put("nwLastModifiedDate", insertResult.getNwLastModifiedDate());
        EncryptedFieldsUtils.maskSecureFields(ctx, tableBdm, dataDoc);
        return new NateRecord.Builder()
                .nwId(insertResult.getNwId())
                .dataDocument(dataDoc)
                .baseVersion(insertRecord.getBaseVersion())
                .table(insertRecord.getTable())
                .disposition(currentDisposition)
                .build();
    }

    /**
     * Updates an existing pending record in the NATE pending tables
     *
     * @param tableName          the table name (always the detail child table if appropriate)
     * @param tableBdm           the table bdm
     * @param updateRecord       the modify record
     * @param securityProfile    the security profile
     * @param currentDisposition the current disposition of the record
     * @param isTemplateMode     true if we are in template mode, false otherwise
     *
     * @return the result record
     *
     * @throws NwException
     */
    private NateRecord updatePendingRecord(String tableName, BdmProcessor tableBdm, NateRecord updateRecord,
                                           SecurityProfile securityProfile, NateDisposition currentDisposition,
                                           boolean isTemplateMode) throws NwException {
        NwContext ctx = getNwContext();
        Document dataDoc = updateRecord.getDataDocument();
        // Patch mode writes only the fields in this document. Restricted fields are passed on for
        // sub-table handling, except in template mode or for INSERTED records, where the list
        // stays empty.
        dataDoc.put("nwNateDisposition", currentDisposition.toString());
        dataDoc.remove("nwNatePendingTime");
        EncryptedFieldsUtils.encryptSecureFields(tableBdm, dataDoc, false);
        // Templates should be able to override the fields specified by user as
        // update restricted, so we update with empty list if in template mode.
        List<String> updateRestrictedFields = Collections.emptyList();
        if ((!isTemplateMode) && ((currentDisposition == NateDisposition.UPDATED) ||
                (currentDisposition == NateDisposition.PRISTINE))) {
            updateRestrictedFields = getUpdateRestrictedFields(ctx, tableBdm, securityProfile);
        }
        NwDbUpdateResult updateResult;
        try (NwDbConnection conn = NwDbConnection.getConnection(ctx, tableBdm.getBdmType(), ctx.getZoneData())) {
            NateUtils.updatePendingSubTableRecords(ctx, conn, tableBdm, updateRecord.getNwId(), dataDoc,
                    updateRestrictedFields);
            NwDbUpdateStatement update =
                    new NwDbUpdateStatementLowLevelBuilder(getNwContext(),
                            new AbstractMap.SimpleEntry<>(tableName, tableBdm.getBdmType()),
                            new Document(dataDoc))
                            .setPatchMode(true)
                            .setPreserveLastModifiedInfo(true)
                            .setNwIdFilterCriteria(updateRecord.getNwId())
                            .setNateId(ctx.getNateId())
                            .build();
            updateResult = update.execute(conn);
        }
        // A count other than 1 is only logged. The record is still read back and returned.
        if (updateResult.getNumberOfRecordsUpdated() != 1) {
            NwServerLogger.error(String.format("Incorrect number of pending records updated," +
                            " expected 1, found %d; nateId=%s, tableName=%s, nwId=%s, Application=%s",
                    updateResult.getNumberOfRecordsUpdated(), ctx.getNateId(), tableName, updateRecord.getNwId(),
                    ctx.getApplication()));
        }
        NateRecord resultRec = NateUtils.getRecord(ctx, tableBdm, updateRecord.getNwId(), isTemplateMode);
        Document resultDoc = expandUpdateRestrictedSubtables(ctx, tableBdm, updateRestrictedFields,
                resultRec.getDataDocument());
        EncryptedFieldsUtils.maskSecureFields(ctx, tableBdm, resultDoc);
        // The returned nwLastModifiedDate is set to the base version, not the stored modification
        // time.
        resultDoc.put("nwLastModifiedDate", updateRecord.getBaseVersion());
        return new NateRecord.Builder()
                .nwId(updateRecord.getNwId())
                .table(updateRecord.getTable())
                .dataDocument(resultDoc)
                .disposition(currentDisposition)
                .baseVersion(updateRecord.getBaseVersion())
                .build();
    }

    private List<NateRecord> updateChildren(NwContext nwCtx, NateRecord parent, BdmProcessor parentBdm,
                                            List<NateRecord> children) throws NwException {
        List<NateRecord> results = new ArrayList<>(children.size());
        for (NateRecord childNate : children) {
            // Each child is bound to the parent nwId before its own operation runs.
            childNate.dataDocumentPut("nwHeaderId", parent.getNwId());
            NateUtils.setCommonFields(childNate, parent, parentBdm.getCommonFields());
            MutationOperation operation = processChildOperation(nwCtx, childNate, false);
            if (operation != null) {
                MutationOperationBase opBase = (MutationOperationBase) operation;
                opBase.setIsChildRecord(true);
                opBase.setParentTableName(parentBdm.getbdmName());
                opBase.setParentNwId(parent.getNwId());
                NateRecord childResult = operation.execute();
                results.add(childResult);
            }
        }
        return results;
    }

    @Override
    MutationOperation processChildOperation(NwContext nwCtx, NateRecord childNate, boolean skipSecurity)
            throws NwException {
        NateService service = NateService.getService();
        MutationOperation operation = null;
        switch (childNate.getDisposition()) {
            case INSERTED:
                // An INSERTED child that already has an nwId was inserted earlier, so it is
                // handled as an update.
                if (childNate.getNwId() == null) {
                    operation = service.createInsertOperation(nwCtx, childNate);
                    break;
                }
                operation = service.createUpdateOperation(nwCtx, childNate);
                break;
            case UPDATED:
                operation = service.createUpdateOperation(nwCtx, childNate);
                break;
            case DELETED:
                operation = service.createDeleteOperation(nwCtx, childNate);
                break;
            case PRISTINE:
                break;
            default:
                throw new NwSysNateException(NwSysNateException.ErrorCode.UNKNOWN_NATE_DISPOSITION,
                        childNate.getDisposition().toString());
        }
        return operation;
    }

    /**
     * Builds the pending update doc. The current record (the secured live record, or for a nested container the
     * record of the parent container) is overlaid with the fields of the update record.
     *
     * @param ctx                the context
     * @param tableBdm           the table bdm
     * @param record             the update record
     * @param recordSupplier     the live record supplier
     *
     * @return the build update doc
     *
     * @throws NwException
     */
    private static Document buildPendingUpdateDoc(NwContext ctx, BdmProcessor tableBdm, NateRecord record,
                                                  MutationOperationBase.LiveRecordSupplier recordSupplier)
            throws NwException {
        NateContainerImpl container = NateContainerImpl.getContainer(ctx);
        Document result;
        // A root container reads the secured live record. A nested container reads the record as
        // its parent container sees it by switching context for the fetch.
        if (container instanceof RootNateContainerImpl) {
            result = recordSupplier.getSecuredRecord();
        } else {
            NestedNateContainerImpl nestedContainer = (NestedNateContainerImpl) container;
            try (NateContainerImpl.Switcher s = new NateContainerImpl.Switcher(ctx,
                    nestedContainer.getParentNateId())) {
                result = NateUtils
                        .fetchDocument(ctx, tableBdm.getbdmName(), record.getNwId(), tableBdm, nestedContainer.isTemplateMode());
            }
        }
        EncryptedFieldsUtils.decryptSecureFields(ctx, tableBdm, result);
        Document dataDocument = record.getDataDocument();
        // Fields of the update record take precedence over the fetched record.
        result.putAll(dataDocument);
        return result;
    }

    /**
     * A wrapper for the update access check. An authorization failure is recorded on the container, unless a
     * commit is in progress, in which case the exception is rethrown.
     *
     * @param ctx              the context
     * @param container        the container of current operation
     * @param secProfile       the security profile of the record being updated
     * @param bdm              the bdm of the record being updated
     * @param liveRecordSupplier the live record supplier for the record being updated
     *
     * @throws NwException
     */
    private static void hasUpdateAccess(@NonNull NwContext ctx, @NonNull NateContainerImpl container,
                                        @NonNull SecurityProfile secProfile, @NonNull BdmProcessor bdm,
                                        @NonNull Supplier<Document> liveRecordSupplier) throws NwException {
        try {
            // Will throw a NwSysAuthorizationException or return
            secProfile.hasUpdateAccess(ctx, bdm, liveRecordSupplier);
        } catch (NwSysAuthorizationException ex) {
            // During a commit the authorization failure stops the operation. Otherwise it is
            // recorded on the container and the update goes on.
            if (ctx.getProperty(Boolean.class, "nateCommitInProgress", false)) {
                throw ex;
            }
            container.setAuthorizationFailed(NateDisposition.UPDATED, ex.getOriginalArgs());
        }
    }

    protected void validateForUpdate(NateContainerImpl container, @NonNull BdmProcessor tableBdm,
                                     @NonNull NateRecord record) throws NwException {
        super.validateForUpdate(tableBdm, record);
        if (container.isPendingDelete(record)) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.RECORD_DOESNT_EXIST, record.getNwId(),
                    record.getTable());
        }
    }

    @Override
    void optionalRemoveFromPending(NwContext nwCtx, BdmProcessor bdm, String tableName, NateRecord record)
            throws NwException {
        // no optional removal required for an update.
    }

    /**
     * For an update operation, get all the child records for the specified entry.
     * For an update operation, they all are local to us.
     *
     * @param nwCtx  the context
     * @param entry  the map entry
     *
     * @return the child records
     *
     * @throws NwException
     */
    @Override
    List<NateRecord> getChildRecords(NwContext nwCtx, Map.Entry<String, List<NateRecord>> entry) throws NwException {
        return entry.getValue();
    }

    @Override
    Document processRestrictedFields(NwContext nwCtx, NateContainerImpl container, NateRecord updateRec,
                                     SecurityProfile secProfile, BdmProcessor realTableBdm,
                                     MutationOperationBase.LiveRecordSupplier recordSupplier,
                                     NateDisposition disposition)
            throws NwException {
        Document recordData = updateRec.getDataDocument();
        // Template mode skips every base-version, access and restricted-field check.
        if (!container.isTemplateMode()) {
            if ((disposition == NateDisposition.PRISTINE) || (disposition == NateDisposition.UPDATED)) {
                doPendingRecordBaseVersionCheck(nwCtx, updateRec, recordSupplier);
                String parentId = checkForNestedContainer(nwCtx);
                if (StringUtils.isNotEmpty(parentId)) {
                    // For a nested container, access rights are checked in the parent container.
                    try (NateContainerImpl.Switcher s = new NateContainerImpl.Switcher(nwCtx, parentId)) {
                        // In a nested container, access and restricted fields are checked against
                        // the parent's view of the record while that context is active.
                        recordSupplier.setUseParentId();
                        hasUpdateAccess(nwCtx, container, secProfile, realTableBdm, recordSupplier);
                        secProfile.checkUpdateRestrictedFields(nwCtx, realTableBdm, recordSupplier, recordData);
                    }
                } else {
                    hasUpdateAccess(nwCtx, container, secProfile, realTableBdm, recordSupplier);
                    secProfile.checkUpdateRestrictedFields(nwCtx, realTableBdm, recordSupplier, recordData);
                }
            } else if (disposition == NateDisposition.INSERTED) {
                // INSERTED records have no live version to check, so only the insert restrictions
                // apply.
                secProfile.trackSkipInsertSecurity(nwCtx, realTableBdm);
                secProfile.checkInsertRestrictedFields(nwCtx, realTableBdm, recordData);
            }
        }
        return recordData;
    }

    /**
     * Gets the list of the update restricted fields for the table BDM
     *
     * @param tableBdm        the table  BDM
     * @param securityProfile the security profile
     *
     * @return the list of update restricted fields
     */
    @Override
    List<String> getUpdateRestrictedFields(NwContext nwCtx, BdmProcessor tableBdm, SecurityProfile securityProfile) {
        return securityProfile.getUpdateRestrictedFields(tableBdm, nwCtx);
    }

    void setTableForDetailOnly(String detailTable) {
        detailTableName = detailTable;
    }

    /**
     * Sets the Common Fields that are used to synchronize the values of Header records with the values used in Detail records,
     * taking the values from the pending Header record of the detail record.
     *
     * @param nwCtx  the context
     * @param detRec the detail record
     * @throws NwException
     */
    private static void setHDCommonFieldsForDetOnlyUpdate(NwContext nwCtx, NateRecord detRec,
                                                          NateContainerImpl container, BdmProcessor detBdm) throws NwException {
        String headerId = detRec.getDataDocument().getString("nwHeaderId");
        BdmProcessor headerBdm = BdmProcessor.createBdmProcessor(nwCtx, detBdm.getHeaderSchema());
        BdmProcessor hdBdm = BdmProcessor.createBdmProcessor(nwCtx, detBdm.getHeaderDetailTable());
        // The header must already be pending; execute only reaches this path after isRecordPending
        // is true for the header.
        NateRecord headerRec;
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, headerBdm.getBdmType())) {
            headerRec = container.getPendingRecord(nwCtx
                , conn
                , headerBdm
                , headerBdm.getbdmName()
                , headerBdm.getHeaderDetailTable()
                , headerId
                , false);
        }
        NateUtils.setCommonFields(detRec, headerRec, hdBdm.getCommonFields());
    }

    /**
     * Expand the updateRestrictedFields subtables so they can be properly masked for validation step
     *
     * @param nwCtx                 the context
     * @param bdm                   the bdm to process
     * @param updatedRestrictedFields the updated restricted fields
     * @param record                the source record
     *
     * @return the record
     *
     * @throws NwException
     */
    private static Document expandUpdateRestrictedSubtables(NwContext nwCtx, BdmProcessor bdm,
                                                            List<String> updatedRestrictedFields, Document record)
            throws NwException {
        for (String subtable : bdm.getMainList()) {
            // Restricted sub-tables present in the pending record are replaced with their live
            // rows, so read-restricted stripping and masking see the live values.
            if (record.containsKey(subtable) && updatedRestrictedFields.contains(subtable)) {
                try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, bdm.getBdmType())) {
                    Map<String, Document> recordMap =
                            NateUtils.getLiveSubTableRecords(nwCtx, connection, subtable,
                                    BdmProcessor.createBdmProcessor(nwCtx, subtable), record.getString("nwId"));
                    record.put(subtable, new ArrayList<>(recordMap.values()));
                }
            }
        }
        return SecurityUtilities.stripReadRestrictedFields(nwCtx, bdm.getbdmName(), record);
    }
}
