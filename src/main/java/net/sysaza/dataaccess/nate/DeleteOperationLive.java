/*
 * Deletes a record directly from live tables. executeDelete first runs the validation triggers. It
 * then either hands the delete to the table's delete logic block or falls through to
 * doDirectDelete in the base class. doDirectDelete calls back into doDeleteOperation,
 * deleteTranslationRecords and, for cascades, getChildRecordsResultsSet, all defined here.
 */
package net.sysaza.dataaccess.nate;

import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.NwDelete;
import net.sysaza.dataaccess.ProcessLogicBlockRequest;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

class DeleteOperationLive extends DeleteOperationLiveBase {

    /**
     * Field type map for the translation delete filter; it declares TranslationBaseTableNwId as
     * TEXT so that the nwId is matched as text.
     */
    private static final Map<String, NwDataFieldType> TRANSLATION_BASE_TABLE_NWID_TYPE_MAP = Map.of(
                "TranslationBaseTableNwId", NwDataFieldType.TEXT);

    //================================================================================================================
    // Constructors
    //================================================================================================================

    /* package private */ DeleteOperationLive(final NwContext ctx, final NateRecord record, final boolean cascade) {
        super(ctx, record, cascade);
    }

    //================================================================================================================
    //  Methods
    //================================================================================================================
    @Override
    protected NateRecord executeDelete(final NwContext ctx, final BdmProcessor tableBdm, final NateRecord deleteRec)
            throws NwException {
        NateRecord result;
        NwServerLogger.trace(() -> String.format("Processing live delete of record %s from table %s", deleteRec.getNwId(), deleteRec.getTable()));

        // Validation triggers are skipped when the operation skips validations or when the context
        // property COMMIT_IN_PROGRESS_KEY is true. A missing property counts as false.
        if (!isSkipValidations() && !ctx.getProperty(Boolean.class, Constants.COMMIT_IN_PROGRESS_KEY, false)) {
            runValidationTriggers(ctx, tableBdm, deleteRec);
        }

        // The logic block path is taken only when the table has a delete block, no container
        // commit is in progress and no logic block is already running. A delete issued while a
        // logic block runs therefore goes straight to doDirectDelete.
        if (tableBdm.getHasDeleteBlock() && !NateContainerImpl.isCommitInProgress(ctx) && !isLogicBlockRunning(ctx)) {
            result = callActionLogicBlock(ctx, tableBdm, deleteRec, ProcessLogicBlockRequest.LogicBlockAction.DELETE);
        } else {
            result = doDirectDelete(ctx, tableBdm, deleteRec);

        }
        return result;
    }


    @Override
    protected void doDeleteOperation(final NwContext nwCtx, final String realTableName, final NateRecord nateRec, final BdmProcessor bdm, final Document dataDoc)
            throws NwException {
        final var delete = new NwDelete(nwCtx, realTableName, nateRec.getNwId(), dataDoc, bdm);
        // Security is skipped on NwDelete because doDirectDelete has already called
        // processSecurityAccess, unless the operation skips the security check.
        delete.setSkipSecurity(true);
        delete.setUseRefIntegrityCache();
        delete.delete();
    }

    @Override
    protected ResultSet getChildRecordsResultsSet(final NwContext nwCtx, final BdmProcessor childTableBdm, final String headerId)
            throws NwException {
        // Selects the child rows whose nwHeaderId equals the parent's nwId. The caller's
        // try-with-resources closes the returned ResultSet.
        final var fetchSpec = new FetchSpecification.Builder()
                .setTable(childTableBdm.getbdmName())
                .setFilterCriteria(new Document(Constants.NW_HEADER_ID_KEY, headerId))
                .setSkipUiHints(true)
                .build();

        final var fetch = NateService.getService().createFetchOperation(nwCtx, fetchSpec);
        return fetch.execute(true);
    }

    //================================================================================================================
    //  Package abstract methods (used for delete with and without a NateContainer)
    //================================================================================================================

    @Override
    void deleteTranslationRecords(final BdmProcessor bdm, final String nwId) throws NwException {
        // Tables without translatable fields have no translation rows, so nothing is deleted for
        // them. Otherwise every row in the translation table whose TranslationBaseTableNwId equals
        // nwId is removed, over a connection that try-with-resources closes.
        if (!bdm.getTranslatableFields().isEmpty()) {
            try (final var connection = NwDbConnection.getConnection(getNwContext(), GlobalizationUtils.getTranslationTableType(bdm))) {
                new NwDbDeleteStatementLowLevelBuilder(getNwContext(), GlobalizationUtils.getTranslationTableEntry(bdm))
                    .setFilterCriteriaAndFieldTypeMap(new Document("TranslationBaseTableNwId", nwId),
                            TRANSLATION_BASE_TABLE_NWID_TYPE_MAP)
                    .build().execute(connection);
            }
        }
    }
}
