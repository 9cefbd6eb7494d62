/*
 * Inserts a NATE record and, recursively, its child records into pending tables, and records each
 * insert as an operation in the NATE container. execute checks that the container is open and
 * validates the record, then hands off to executeInsert. insertRecord checks the child tables and
 * calls insertNateRecord, which writes the row and recurses into each child through executeInsert,
 * so a child's operation is recorded before its parent's. The subclass hooks fetch and check the
 * security profile, leave the pending data in place, and use the supplied children as they are.
 */
package net.sysaza.dataaccess.nate;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.authorization.RestrictedField;
import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.EncryptedFieldsUtils;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.utilities.DbUtilities;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Inserts NATE records into the pending tables, recursively descending into each of the child tables.
 * Each inserted record is recorded as an operation in the NATE container.
 */
class InsertOperationNate extends InsertOperationPendingBase {

    InsertOperationNate(final NwContext ctx, final NateRecord record, final NateDisposition disposition) {
        super(ctx, record, disposition);
    }

    @Override
    public NateRecord execute() throws NwException {
        // The operation runs only once: checkExecuted comes first, and the executed flag is set
        // before any validation or database work, so it stays set even if a later step throws.
        checkExecuted();

        setExecuted();

        final NateRecord insertRecord = getNateRecord();
        NwServerLogger.trace(() -> String.format("Processing NATE insert into table %s", insertRecord.getTable()));

        final BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(getNwContext(), getNateRecord().getTable());

        validateForInsert(tableBdm, insertRecord);

        // The container must be open before anything is written, so that each insert can be
        // recorded as an operation.
        final NateContainerImpl container = NateContainerImpl.getContainer(getNwContext());
        container.verifyOpen();

        return executeInsert(insertRecord, tableBdm, isChildRecord());

    }

    NateRecord executeInsert(final NateRecord insertRecord, final BdmProcessor tableBdm, final boolean isChildRec) throws NwException {

        // executeInsert is also the recursive entry point for children (see insertNateRecord), so
        // every inserted record, child or parent, triggers its own INSERT change notification
        // after its subtree is written.
        final NateRecord result = insertRecord(insertRecord, tableBdm, isChildRec).getResultRecord();
        notifyOfChange(getNwContext(), DataChangeListener.DataChangeType.INSERT, result);

        return result;
    }

    /**
     * @param insertRecord contains the rows which need to be inserted into both the header and detail tables.
     * @param tableBdm     the tableBdm of insertRecord table.
     * @param isChildRec   determines whether the insertRecord is a child of another record.
     * @return the result of the recursive insert operation.
     */
    private MutationOperationBase.MutationResult insertRecord(final NateRecord insertRecord, BdmProcessor tableBdm, final boolean isChildRec) throws NwException {
        // Inserts on a join table go to its primary table.
        if (tableBdm.isJoin()) {
            // A join table is redirected to the first entry of its join-table list. For example,
            // with join tables [Orders, Customers], the insert goes to Orders.
            final String joinTableName = tableBdm.getbdmName();
            final String primaryTableName = tableBdm.getJoinTables().get(0);
            NwServerLogger.trace(() -> String.format("Insert requested on join table %s, defaulting to primary table %s", joinTableName, primaryTableName));
            tableBdm = BdmProcessor.createBdmProcessor(getNwContext(), primaryTableName);
        }

        final boolean isHd = tableBdm.getHeaderDetail();
        // Every child table must be one of the defined detail tables.
        final Map<String, List<NateRecord>> children = insertRecord.getChildren();
        // Checked only for header-detail tables that have children, and before anything is
        // written. A child key that is not in the detail schema list is logged and thrown as
        // CHILD_DETAIL_TABLE.
        if (!children.isEmpty() && isHd) {
            final List<String> definedDetails = tableBdm.getDetailSchemaList();
            for (final String childTable : children.keySet()) {
                if (!definedDetails.contains(childTable)) {
                    final NwSysNateException ex = new NwSysNateException(NwSysNateException.ErrorCode.CHILD_DETAIL_TABLE, childTable, tableBdm.getbdmName());
                    NwServerLogger.error(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                    throw ex;
                }
            }
        }

        // Writes this record and, inside the call, all its descendants. Those descendants record
        // their own operations first.
        final MutationOperationBase.MutationResult mutationResult = insertNateRecord(insertRecord, isHd, tableBdm);
        final NateRecord result = mutationResult.getResultRecord();

        final NateContainerImpl container = NateContainerImpl.getContainer(getNwContext());
        // Header-detail operations are keyed by the header schema, and other tables by the BDM
        // name.
        final String realTableName = tableBdm.getHeaderDetail() ? tableBdm.getHeaderSchema() : tableBdm.getbdmName();

        /* Summarize the inserted record, including its security profile. */
        final RecordSummary recSummary = new RecordSummary()
                .setDisposition(this.getDisposition())
                .setIsHeader(isHd)
                .setSecurityProfile(mutationResult.getSecurityProfile())
                .setValidated(false)
                .setHdTableName(result.getTable());

        if (isChildRec) {
            // A child's nwHeaderId was put into its data document by the parent before the
            // recursive insert, so it can be read back from the result here.
            recSummary.setHeaderNwId(result.getDataDocument().getString("nwHeaderId"));
            recSummary.setIsDetail(true);
        }

        /* Record the operation in the container. */
        container.recordOperation(getNwContext(), result.getNwId(), realTableName, recSummary);

        // For a header-detail parent, each attached child result is recorded again, with a summary
        // that names this record's nwId as its header.
        if (isHd) {
            final String parentNwId = result.getNwId();
            final String hdTableName = result.getTable();
            for (final Map.Entry<String, List<NateRecord>> entry : result.getChildren().entrySet()) {
                final String childTable = entry.getKey();
                for (final NateRecord childNate : entry.getValue()) {
                    container.recordOperation(getNwContext(), childNate.getNwId(), childTable, new RecordSummary()
                                    .setDisposition(this.getDisposition())
                                    .setIsDetail(true)
                                    .setHdTableName(hdTableName)
                                    .setValidated(false)
                                    .setHeaderNwId(parentNwId)
                    );
                }
            }
        }

        return mutationResult;

    }

    /**
     * @param insertRecord the record to insert
     * @param isHd         whether the table is a header-detail table
     * @param currentBdm   the bdm of the table being inserted into
     * @return the MutationResult of this insertion
     */
    private MutationOperationBase.MutationResult insertNateRecord(final NateRecord insertRecord, final boolean isHd, final BdmProcessor currentBdm) throws NwException {
        final NwContext ctx = getNwContext();
        // The real table is the header schema for a header-detail table, and the BDM itself
        // otherwise. Its processor is used for initializers, security, encryption and the insert.
        final String realTableName = isHd ? currentBdm.getHeaderSchema() : currentBdm.getbdmName();
        final BdmProcessor realTableBdm = currentBdm.getHeaderDetail() ? BdmProcessor.createBdmProcessor(ctx, realTableName) : currentBdm;

        this.notifyRecordInitializers(ctx, realTableBdm, insertRecord);

        // This connection is shared by the row insert and the pending subtable inserts below.
        final NwDbConnection conn = NwDbConnection.getConnection(ctx, currentBdm.getBdmType(), ctx.getZoneData());

        final Document currentDataDoc = insertRecord.getDataDocument();
        /* Use the provided nwId if present, otherwise generate one. */
        final String insertNwId = !StringUtils.isEmpty(insertRecord.getNwId()) ? insertRecord.getNwId() : DbUtilities.generateUUID(conn).toString();

        // The nwId is settled before the security profile is built, because the profile is looked
        // up by table and nwId.
        final NateContainerImpl container = NateContainerImpl.getContainer(ctx);
        // Runs before the NATE markers are added, so the restricted-field check and removal see
        // only the supplied data.
        final SecurityProfile secProfile = processSecurityProfile(ctx, container, realTableName, realTableBdm, insertNwId, currentDataDoc);

        currentDataDoc.put("nwNateDisposition", this.getDisposition().toString());
        currentDataDoc.put("nwNatePendingTime", NwDateUtils.toISODateTimeNow());

        // Secure fields are encrypted before the insert so that the pending row stores them
        // encrypted.
        EncryptedFieldsUtils.encryptSecureFields(realTableBdm, currentDataDoc, true);

        GlobalizationMutationOperation globalizationMutationOp = null;
        // Translatable text is prepared before the insert. The translation table itself is written
        // only after the row has its final nwId.
        if (!realTableBdm.getTranslatableFields().isEmpty()) {
            globalizationMutationOp = GlobalizationMutationOperation.buildGlobalizationOperationNate(ctx, insertNwId, currentDataDoc, realTableBdm, container.isTemplateMode());
            globalizationMutationOp.buildPreMutateDataDoc(currentDataDoc);
        }
        deriveCountryCode(ctx, realTableBdm, currentDataDoc);

        // A no-op in this class (see its override below), kept as a hook in the insert sequence.
        optionalRemoveFromPending(ctx, realTableBdm, realTableName, insertRecord);

        final NwDbInsertStatementLowLevelBuilder insertStatement = new NwDbInsertStatementLowLevelBuilder(
                ctx,
                new AbstractMap.SimpleEntry<>(realTableName, realTableBdm.getBdmType()),
                currentDataDoc);
        insertStatement.setNwId(insertNwId);
        final NwDbInsertResult insertResult = insertStatement.build().execute(conn);
        // From here on, the nwId returned by the insert is used for the document, the subtables
        // and the children.
        final String currentNwId = insertResult.getNwId();
        currentDataDoc.put("nwId", currentNwId);
        currentDataDoc.put("nwBaseVersion", insertResult.getNwLastModifiedDate());

        if (globalizationMutationOp != null) {
            // The empty set is passed as the third argument to the translation mutation.
            globalizationMutationOp.executeTranslationTableMutation(ctx, currentDataDoc, realTableBdm, Collections.emptySet());
            globalizationMutationOp.buildPostMutateDataDoc(currentDataDoc);
        }

        /* Secure fields are masked for all but detail tables.
         * */
        if (currentBdm.getTableType() != NwTableType.Detail) {
            // Masking runs after the insert, so it changes only the document that is returned, not
            // the stored row.
            EncryptedFieldsUtils.maskSecureFields(ctx, currentBdm, currentDataDoc);
        }

        /* Insert the pending subtable records of the current record. */
        BdmProcessor subTableParentBdm = isHd ? BdmProcessor.createBdmProcessor(ctx, realTableName) : currentBdm;
        // Subtable rows are stored under the new record's nwId, with the header schema BDM as
        // parent for header-detail tables.
        NateUtils.insertPendingSubTableRecords(ctx, conn, subTableParentBdm, currentNwId, currentDataDoc);

        /* The pending timestamp is not part of the returned record.
         * */
        currentDataDoc.remove("nwNatePendingTime");
        // The result record carries the original table name, not the resolved header schema, so
        // callers see the table they asked for.
        final NateRecord currentResultNate = new NateRecord.Builder()
                .nwId(insertResult.getNwId())
                .dataDocument(currentDataDoc)
                .baseVersion(insertResult.getNwLastModifiedDate())
                .table(insertRecord.getTable())
                .disposition(this.getDisposition())
                .build();

        /* Insert each of the children under the new record and attach the results.
         **/
        if (isHd || !currentBdm.getDetailSchemaList().isEmpty()) {
            // Children are inserted only when the table is header-detail or has detail schemas.
            // Otherwise any children are left uninserted.
            for (final Map.Entry<String, List<NateRecord>> entry : insertRecord.getChildren().entrySet()) {
                final String childTable = entry.getKey();
                final BdmProcessor childBdm = BdmProcessor.createBdmProcessor(ctx, childTable);

                final List<NateRecord> children = getChildRecords(ctx, entry);
                for (final NateRecord child : children) {
                    /* Populate the common fields from the parent. */
                    NateUtils.setCommonFields(child, currentResultNate, currentBdm.getCommonFields());

                    // Restricted fields are stripped from each child unless preservation is on,
                    // matching the parent's treatment in processSecurityProfile.
                    if (!getPreserveRestrictedFields()) {
                        removeRestrictedFields(ctx, childBdm, childTable, child.getDataDocument());
                    }

                    child.dataDocumentPut("nwNateDisposition", this.getDisposition().toString());
                    // Links the child to the parent row just inserted. insertRecord reads this
                    // value back as the child's header id.
                    child.dataDocumentPut("nwHeaderId", currentNwId);
                    // Recursion: the child goes through the same validation of its own children,
                    // the row insert, operation recording and change notification.
                    final NateRecord childResultNate = executeInsert(child, childBdm, true);
                    currentResultNate.addChild(childTable, childResultNate);
                }
            }
        }

        return new MutationOperationBase.MutationResult(currentResultNate, secProfile);
    }

    private static void removeRestrictedFields(final NwContext ctx, final BdmProcessor tableBdm, final String realTableName, final Document data) throws NwException {
        // Callers with full read access keep every field. For others, each restricted field is
        // removed by its filter data item name.
        if (!ctx.getFullAccessRead()) {
            final Set<RestrictedField> restrictedFieldsSet = ctx.getPermRole()
                    .getRestrictedFields(ctx, realTableName, tableBdm, 2, null);

            for (final RestrictedField field : restrictedFieldsSet) {
                data.remove(field.getFilterDataItemName());
            }
        }
    }

    @Override
    SecurityProfile processSecurityProfile(final NwContext nwCtx, final NateContainerImpl container, final String table, final BdmProcessor bdm, final String insertNwId,
                                           final Document currentDataDoc) throws NwException {
        // The profile is taken from the container for this table and nwId. Insert-security
        // skipping is tracked, and restricted fields are checked against the data as supplied,
        // before any removal.
        final SecurityProfile secProfile = getSecurityProfile(container, table, insertNwId);
        secProfile.trackSkipInsertSecurity(nwCtx, bdm);
        secProfile.checkInsertRestrictedFields(nwCtx, bdm, currentDataDoc);

        if (!getPreserveRestrictedFields()) {
            removeRestrictedFields(nwCtx, bdm, table, currentDataDoc);
        }

        return secProfile;
    }

    /**
     * Pending inserts have nothing to clear from the pending tables.
     */
    @Override
    void optionalRemoveFromPending(NwContext nwCtx, BdmProcessor bdm, String tableName, NateRecord record) throws NwException {
        //Do nothing.
    }

    @Override
    List<NateRecord> getChildRecords(final NwContext nwCtx, final Map.Entry<String, List<NateRecord>> entry) throws NwException {
        // Children are inserted exactly as they were supplied, with no lookup or filtering.
        return entry.getValue();
    }
}
