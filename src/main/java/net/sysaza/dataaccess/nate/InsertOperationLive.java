/*
 * Performs the live insert of a single record. insertRecord optionally runs validation triggers
 * and then either hands the record to the table's insert logic block or writes it through
 * doDirectInsert, which ends in doInsertOperation. doInsertOperation drives NwInsert through
 * pre-insert, execute and post-insert. For tables with translatable fields, it interleaves a
 * GlobalizationMutationOperation so the master row is written before its translation tables. The
 * result is rebuilt from the inserted document, with its last modified date used as the base
 * version.
 */
package net.sysaza.dataaccess.nate;

import java.util.List;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.NwInsert;
import net.sysaza.dataaccess.ProcessLogicBlockRequest;
import net.sysaza.dataaccess.RuleTriggers;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Actual implementation of the server-side records insertion logic.
 */
class InsertOperationLive extends InsertOperationLiveBase {

    InsertOperationLive(NwContext ctx, NateRecord record) {
        super(ctx, record);
    }

    @Override
    protected @NonNull NateRecord insertRecord(NwContext nwCtx, @NonNull NateRecord insertRecord, BdmProcessor tableBdm)
            throws NwException {
        // Validation triggers are skipped when validations are disabled, which processChildren
        // does for child inserts, or when nateCommitInProgress is true; that property defaults to
        // false.
        if (!isSkipValidations()
                && !nwCtx.getProperty(Boolean.class, "nateCommitInProgress", false)) {
            runValidationTriggers(nwCtx, tableBdm, insertRecord);
        }

        final NateRecord nateRecord;

        // The logic block path is taken only when the table defines an insert block and neither a
        // commit nor a logic block is already running; in every other case the record is written
        // directly.
        if (tableBdm
                .getHasInsertBlock() && !NateContainerImpl.isCommitInProgress(nwCtx) && !isLogicBlockRunning(nwCtx)) {
            nateRecord = callActionLogicBlock(nwCtx, tableBdm, insertRecord,
                    ProcessLogicBlockRequest.LogicBlockAction.INSERT);
        } else {
            nateRecord = doDirectInsert(nwCtx, tableBdm, insertRecord);
        }
        return nateRecord;
    }

    @Override
    protected NateRecord doInsertOperation(
            NwContext nwCtx,
            BdmProcessor realTableBdm,
            NateRecord currentNateRec,
            Document currentDataDoc,
            String currentTableName,
            String insertNwId) throws NwException {

        // Stays null for tables without translatable fields, so steps 3, 5 and 7 below are skipped
        // for them.
        GlobalizationMutationOperation globalizationMutationOp = null;
        // if translatable fields found then prepare insert for
        // translation tables
        if (!realTableBdm.getTranslatableFields().isEmpty()) {
            // step 1 -- before trigger (uses master table db id)
            globalizationMutationOp = GlobalizationMutationOperation.buildGlobalizationMutationOperationLive(nwCtx,
                    insertNwId,
                    currentDataDoc,
                    realTableBdm,
                    currentNateRec,
                    false);
            // step 2 -- populate master table data doc
            globalizationMutationOp.buildPreTriggerMutateDataDoc(currentDataDoc, realTableBdm);
        }

        // Runs after step 2, so it sees the master data document with the globalization
        // pre-trigger changes applied.
        deriveCountryCode(nwCtx, realTableBdm, currentDataDoc);

        NwInsert insert = null;
        // Reusing an id selects the five-argument constructor and skips field security; otherwise
        // field security stays as NwInsert sets it.
        if (getUseExistingId()) {
            insert = new NwInsert(nwCtx, currentTableName, insertNwId, currentDataDoc, null);
            insert.setSkipFieldSecurity(true);
        } else {
            insert = new NwInsert(nwCtx, currentTableName, insertNwId, currentDataDoc);
        }
        insert.setSkipRowSecurity(isSkipSecurityCheck());
        insert.setRemoveAttachmentGroupId(false);

        // Runs before preInsert, so the record leaves the pending set even if the insert later
        // fails.
        optionalRemoveFromPending(nwCtx, realTableBdm, currentTableName, currentNateRec);
        try {
            // A null InsertInformation skips execute, translations and post-insert, yet the code
            // below still reads the insert document and builds a result from it.
            NwInsert.InsertInformation insertInformation = insert.preInsert();
            if (insertInformation != null) {
                // step 3 -- apply after trigger changes to master table data doc
                if (globalizationMutationOp != null) {
                    globalizationMutationOp.buildPreMutateDataDoc(currentDataDoc);
                }

                // step 4 -- execute the master table insert
                insert.executeInsert(insertInformation);

                // step 5 -- write to translation tables, if applicable
                if (globalizationMutationOp != null) {
                    insertTranslations(nwCtx, globalizationMutationOp, currentDataDoc, realTableBdm);
                }

                // step 6 -- now that we've inserted, we can run the postInsert trigger
                insert.postInsert(insertInformation.getInsertResult(),
                        insertInformation.getConnection(), insertInformation.getWorkflowInstance());
            }
            Document insertedDocument = insert.getInsertDoc();
            // The last modified date becomes the result's base version, so a document without one
            // is rejected with MODDATE_NULL.
            if (insertedDocument.get("nwLastModifiedDate") == null) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.MODDATE_NULL);
            }
            // Detail tables drop the disposition marker here; for other tables, executeInsert in
            // the base class removes it from the result afterwards.
            if (realTableBdm.getTableType() == NwTableType.Detail) {
                insertedDocument.remove("nwNateDisposition");
            }
            String version = insertedDocument.get("nwLastModifiedDate").toString();
            return new NateRecord.Builder()
                    .nwId(insert.getInsertedId())
                    .table(currentNateRec.getTable())
                    .dataDocument(insertedDocument)
                    .disposition(getDisposition())
                    .baseVersion(version)
                    .build();
        } catch (NwException ex) {
            // Failures are traced with the table name and rethrown unchanged to the caller.
            NwServerLogger.trace(() -> String.format("Insert to table %s failed.", realTableBdm.getbdmName()), ex);
            throw ex;
        }
    }

    @Override
    protected NateRecord runHdTriggers(NwContext nwCtx, BdmProcessor tableBdm, NateRecord headerRecord) throws NwException {
        // Header/detail triggers reuse the table's post-insert trigger list, and only the record
        // from the runTriggers result is kept.
        List<RuleTriggers> triggers = tableBdm.getPostInsertTriggers();
        return runTriggers(nwCtx, tableBdm, headerRecord, triggers, true).getNateRecord();
    }
}
