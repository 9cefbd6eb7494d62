/*
 * Shared flow for live deletes. execute allows only one use, validates the request, sends a delete
 * on a join to the first join table, and passes control to the subclass executeDelete.
 * doDirectDelete does the actual work: the security check, pending cleanup, the row delete and
 * translation cleanup through subclass hooks, and an optional cascade that deletes detail records
 * recursively. It then sends listener, object-cache and metadata-index notifications.
 */
package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.cache.ObjectCacheService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

abstract class DeleteOperationLiveBase extends DeleteOperationBase {

    //================================================================================================================
    // Constructors
    //================================================================================================================

    DeleteOperationLiveBase(final NwContext ctx, final NateRecord record, final boolean cascade) {
        super(ctx, record, cascade);
    }

    //================================================================================================================
    //  Methods
    //================================================================================================================

    @Override
    public NateRecord execute() throws NwException {
        checkExecuted();
        setExecuted();

        final var ctx = getNwContext();
        var deleteRec = getNateRecord();
        var tableBdm = BdmProcessor.createBdmProcessor(ctx, deleteRec.getTable());

        validateForDelete(tableBdm, deleteRec);

        if (tableBdm.isJoin()) {
            // If the delete was against a join, infer the intent is delete against the primary
            final String joinTableName = tableBdm.getbdmName();
            // The first entry of getJoinTables is treated as the primary table, and the other
            // joined tables are not deleted from.
            final String primaryTableName = tableBdm.getJoinTables().get(0);

            NwServerLogger.trace(() -> String.format("Delete requested on join table %s, defaulting to primary table %s", joinTableName,
                    primaryTableName));

            tableBdm = BdmProcessor.createBdmProcessor(getNwContext(), primaryTableName);
        }

        return executeDelete(ctx, tableBdm, deleteRec);
    }

    protected NateRecord doDirectDelete(final NwContext nwCtx, final BdmProcessor tableBdm, final NateRecord nateRec) throws NwException {
        var result = (NateRecord) null;

        // For a header-detail table the delete targets its header schema. Security, pending
        // removal, the row delete, translation cleanup and caching therefore all use the header
        // table's name and BdmProcessor, not those of the requested table.
        final var realTableName = tableBdm.getHeaderDetail() ? tableBdm.getHeaderSchema() : tableBdm.getbdmName();
        final var realTableBdm = tableBdm.getHeaderDetail() ? BdmProcessor.createBdmProcessor(nwCtx, realTableName) : tableBdm;
        if (!isSkipSecurityCheck()) {
            final var secProfile = getSecurityProfile(nwCtx, realTableName, nateRec.getNwId());
            processSecurityAccess(nwCtx, null, secProfile, realTableBdm, nateRec.getNwId());
        }

        // Pending sub-table entries are cleaned only when a NATE container is attached. The
        // cleanup uses a connection for the requested table's BDM type and the context's zone
        // data.
        if (nwCtx.hasNateContainer()) {
            // With a NATE container in use, remove pending sub-table entries of this record
            try (final var conn = NwDbConnection.getConnection(nwCtx, tableBdm.getBdmType(), nwCtx.getZoneData())) {
                NateUtils.removePendingSubTables(nwCtx, conn, realTableBdm, nateRec.getNwId());
            }
        }

        final var dataDoc = new Document();
        // The delete document carries only the base version and the nwId. It goes to
        // doDeleteOperation and also becomes the data document of the returned DELETED record.
        dataDoc.put(Constants.NATE_BASE_VERSION, nateRec.getBaseVersion());
        dataDoc.put(Constants.NW_ID_KEY, nateRec.getNwId());

        try {
            // The steps run in this order: pending removal, row delete, translation cleanup. An
            // exception at any step skips the later steps, the cascade and all notifications
            // below.
            optionalRemoveFromPending(nwCtx, realTableBdm, realTableName, nateRec);
            doDeleteOperation(nwCtx, realTableName, nateRec, realTableBdm, dataDoc);
            deleteTranslationRecords(realTableBdm, nateRec.getNwId());

            // The result is built before the cascade so that each child table's results can be
            // attached to it with addChildren under that table's name.
            result = new NateRecord.Builder().nwId(nateRec.getNwId()).table(nateRec.getTable()).dataDocument(dataDoc).disposition(NateDisposition.DELETED)
                    .baseVersion(nateRec.getBaseVersion()).build();

            if (isCascade()) {
                // Detail tables come from the requested table's BDM, not from the header one. Each
                // child goes through executeDelete, and cascade is still set, so grandchildren are
                // deleted recursively in the same way.
                final var childTables = tableBdm.getDetailSchemaList();

                for (final String childTable : childTables) {
                    final var childBdm = BdmProcessor.createBdmProcessor(nwCtx, childTable);
                    try (final var childRecords = getChildRecordsResultsSet(nwCtx, childBdm, nateRec.getNwId())) {
                        if (childRecords != null) {
                            final List<NateRecord> childResultRecords = deleteChildren(nwCtx, childRecords, childBdm);
                            result.addChildren(childTable, childResultRecords);
                        }
                    }
                }
            }
        } finally {
            // Runs on both success and failure. Nested child deletes also reach this block, so the
            // cache property is removed after each cascading level.
            if (isCascade()) {
                nwCtx.removeProperty(Constants.REF_INTEGRITY_CACHE);
            }
        }

        // Reached only when every delete step succeeded, because an exception leaves the method
        // through the finally block above.
        notifyOfChange(nwCtx, DataChangeListener.DataChangeType.DELETE, result);

        // The object cache is notified only for tables with cached named objects. It receives the
        // caller's original data document, not dataDoc.
        if (realTableBdm.isNamedObjectCached()) {
            ObjectCacheService.getService().notifyTableOperation(nwCtx, ObjectCacheService.TableOperationType.DELETE, realTableBdm.getBdmType(),
                    realTableBdm.getbdmName(), realTableBdm.getObjectMultiKeys(), nateRec.getDataDocument());

        }

        metadataIndexAnalyze(nwCtx, realTableName, nateRec.getDataDocument(), DataChangeListener.DataChangeType.DELETE);

        return result;
    }

    /**
     * Deletes each child row in result-set order through executeDelete and collects the results.
     * During a container commit, the container includes deleted records in fetches while the
     * children are deleted. The finally block restores the original setting even if a child delete
     * throws.
     */
    private List<NateRecord> deleteChildren(NwContext nwCtx, ResultSet childRecords, BdmProcessor childBdm) throws NwException {
        NateContainerImpl container = null;
        boolean originalIncludeDeleted = false;
        List<NateRecord> childResults = new ArrayList<>();

        try {
            if (nwCtx.hasNateContainer() && NateContainerImpl.isCommitInProgress(nwCtx)) {
                container = NateContainerImpl.getContainer(nwCtx);
                originalIncludeDeleted = container.isIncludeDeletedRecordsInFetch();
                container.setIncludeDeletedRecordsInFetch(true);
            }

            while (childRecords.hasNext()) {
                final var childResult = executeDelete(nwCtx, childBdm, childRecords.next());
                childResults.add(childResult);
            }
        } finally {
            if (container != null) {
                container.setIncludeDeletedRecordsInFetch(originalIncludeDeleted);
            }
        }

        return childResults;
    }

    //================================================================================================================
    //  Package abstract methods (used for delete with and without a NateContainer)
    //================================================================================================================

    @Override
    void processSecurityAccess(final NwContext nwCtx, final NateContainerImpl container, final SecurityProfile secProfile,
            final BdmProcessor realTableBdm, final String nwId) throws NwException {
        // The container argument is not used here, and doDirectDelete passes null. A supplier
        // built from the table and nwId is handed to the profile's delete-access check.
        final var recordSupplier = new LiveRecordSupplier(nwCtx, realTableBdm, nwId);
        secProfile.hasDeleteAccess(nwCtx, realTableBdm, recordSupplier);
    }

    @Override
    void optionalRemoveFromPending(final NwContext nwCtx, final BdmProcessor bdm, final String tableName, final NateRecord record) throws NwException {
        // Removes the record from the pending list using the current context, without any
        // container switch.
        NateContainerImpl.removeFromPending(nwCtx, bdm, tableName, record);
    }

    //================================================================================================================
    //  Package abstract methods (used for delete with and without a NateContainer)
    //================================================================================================================
    abstract NateRecord executeDelete(final NwContext nwCtx, final BdmProcessor tableBdm, final NateRecord deleteRec) throws NwException;

    abstract void doDeleteOperation(final NwContext nwCtx, final String realTableName, final NateRecord nateRec, final BdmProcessor bdm, final Document dataDoc)
            throws NwException;

    abstract ResultSet getChildRecordsResultsSet(final NwContext nwCtx, final BdmProcessor childTableBdm, final String headerId) throws NwException;

    abstract void deleteTranslationRecords(BdmProcessor bdm, final String nwId) throws NwException;
}
