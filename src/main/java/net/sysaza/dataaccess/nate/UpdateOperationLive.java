/*
 * Applies an update to a record by either handing it to the table's update logic block or writing
 * it directly, with join tables redirected to their first listed join table beforehand. The direct
 * path (inherited `doDirectUpdate`) calls back into `doUpdateOperation` for the database write,
 * into `processChildOperation` for each child record, into `processDetailCommonFields` after
 * header common fields are pushed down, and into `runHdTriggers` last. The write itself runs the
 * `NwUpdate` phases `preUpdate`, `executeUpdate` and `postUpdate`, with translation-table work
 * interleaved between them when the table has translatable fields.
 */
package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.NwUpdate;
import net.sysaza.dataaccess.ProcessLogicBlockRequest;
import net.sysaza.dataaccess.RuleTriggers;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

class UpdateOperationLive extends UpdateOperationLiveBase
{
    UpdateOperationLive(final NwContext ctx, final NateRecord nateRecord)
    {
        super(ctx, nateRecord);
    }

    @Override
    protected NateRecord updateRecord(final NateRecord updateRec, BdmProcessor tableBdm)
        throws NwException
    {
        final NwContext ctx = getNwContext();

        // A join table is not updated itself; the first entry of its join list becomes the table
        // that is validated and written, so everything below sees an ordinary table.
        if (tableBdm.isJoin())
        {
            final String joinTableName = tableBdm.getbdmName();
            final String primaryTableName = tableBdm.getJoinTables().get(0);

            NwServerLogger.trace(
                () -> String.format("Update requested on join table %s, defaulting to primary table %s", joinTableName,
                    primaryTableName));

            // Switch to the primary table so further processing does not have to deal with join tables specially
            tableBdm = BdmProcessor.createBdmProcessor(ctx, primaryTableName);
        }

        // Validation triggers are skipped when the caller set skip-validations (child updates from
        // processChildOperation do) or when the context property nateCommitInProgress is true; an
        // absent property counts as false.
        if (!isSkipValidations() && !ctx.getProperty(Boolean.class, "nateCommitInProgress", false))
        {
            runValidationTriggers(ctx, tableBdm, updateRec);
        }

        final NateRecord result;

        // invoke the update logic block unless a commit or a logic block is already running, otherwise do direct update
        if (tableBdm.getHasUpdateBlock() && !NateContainerImpl.isCommitInProgress(ctx) && !isLogicBlockRunning(ctx))
        {
            // The logic block's returned record becomes the result as is; no direct update follows
            // on this path.
            result = callActionLogicBlock(ctx, tableBdm, updateRec, ProcessLogicBlockRequest.LogicBlockAction.UPDATE);
        }
        else
        {
            result = doDirectUpdate(ctx, tableBdm, updateRec);
        }

        return result;
    }

    @Override
    protected Document doUpdateOperation(final NwContext nwCtx,
                                         final NateRecord nateRec,
                                         final Document dataDoc,
                                         final BdmProcessor realTableBdm,
                                         final String baseVersion)
        throws NwException
    {
        // The country code is derived into the data document before NwUpdate is built, so the
        // derived value is part of what gets written.
        deriveCountryCode(nwCtx, realTableBdm, dataDoc);

        // baseVersion may be null here when doDirectUpdate relaxed version enforcement for a
        // running logic block.
        NwUpdate update = new NwUpdate(nwCtx, realTableBdm.getbdmName(), nateRec.getNwId(), dataDoc, baseVersion,
            null);

        update.setSkipSecurity(isSkipSecurityCheck());
        GlobalizationMutationOperation globalizationMutationOp = null;
        // Only tables with translatable fields get a globalization operation; while it stays null
        // every translation step below is skipped.
        if (!realTableBdm.getTranslatableFields().isEmpty())
        {
            globalizationMutationOp =
                GlobalizationMutationOperation.buildGlobalizationMutationOperationLive(nwCtx, nateRec.getNwId(),
                    dataDoc, realTableBdm, nateRec, false);
        }

        NateContainerImpl.removeFromPending(nwCtx, realTableBdm, realTableBdm.getbdmName(), nateRec);

        if (globalizationMutationOp != null)
        {
            globalizationMutationOp.buildPreTriggerMutateDataDoc(dataDoc, realTableBdm);
        }

        // A null result from preUpdate means nothing is executed and the update document is
        // returned without running postUpdate.
        NwUpdate.UpdateInformation updateInformation = update.preUpdate();

        if (updateInformation != null)
        {
            if (globalizationMutationOp != null)
            {
                globalizationMutationOp.buildPreMutateDataDoc(dataDoc);
            }

            // The pre-mutate document is built before the main statement runs; the translation
            // table is mutated afterwards using the keys of the locked values, and the post-mutate
            // document is built before postUpdate.
            update.executeUpdate(updateInformation, updateInformation.getUpdateStatement(),
                updateInformation.getConnection());

            if (globalizationMutationOp != null)
            {
                globalizationMutationOp.executeTranslationTableMutation(nwCtx, dataDoc, realTableBdm,
                    updateInformation.getLockedValues().keySet());
                globalizationMutationOp.buildPostMutateDataDoc(dataDoc);
            }

            update.postUpdate(updateInformation.getUpdateResult(), updateInformation.getConnection(),
                updateInformation.getWorkflowInstance(), updateInformation.getLockedValues(),
                updateInformation.getSavenwId());
        }

        return update.getUpdateDoc();
    }

    @Override
    MutationOperation processChildOperation(final NwContext nwCtx,
                                            final NateRecord childNate,
                                            final boolean isSkipSecurity)
        throws NwException
    {
        MutationOperation operation = null;

        // PRISTINE yields a null operation, which updateChildren skips; any disposition not listed
        // raises UNKNOWN_NATE_DISPOSITION.
        switch (childNate.getDisposition())
        {
            case INSERTED:
            {
                InsertOperationBase insertOp =
                    NateServiceImpl.createInsertOperationLive(nwCtx, childNate);
                // Inserted children keep the id they already carry and skip validations; the
                // caller's skip-security flag is passed through.
                insertOp.setUseExistingId(true);
                insertOp.setSkipValidations(true);
                insertOp.setSkipSecurityCheck(isSkipSecurity);
                operation = insertOp;
                break;
            }
            case UPDATED:
            {
                UpdateOperation updateOp = NateService.getService().createUpdateOperation(nwCtx, childNate);
                // The skip flags can only be set on UpdateOperationLive, so any other update
                // implementation is used with its own settings.
                if (updateOp instanceof UpdateOperationLive updateOpLive)
                {
                    updateOpLive.setSkipSecurityCheck(isSkipSecurity);
                    updateOpLive.setSkipValidations(true);
                    operation = updateOpLive;
                }
                else
                {
                    operation = updateOp;
                }
                break;
            }
            case DELETED:
            {
                DeleteOperationLive deleteOp = NateServiceImpl.createDeleteOperationLive(nwCtx, childNate,false);
                deleteOp.setSkipSecurityCheck(isSkipSecurity);
                operation = deleteOp;
                break;
            }
            case PRISTINE:
            {
                break;
            }
            default:
            {
                throw new NwSysNateException(NwSysNateException.ErrorCode.UNKNOWN_NATE_DISPOSITION,
                    childNate.getDisposition().toString());
            }
        }

        return operation;
    }

    @Override
    protected NateRecord runHdTriggers(final NwContext nwCtx, final BdmProcessor tableBdm, final NateRecord headerRecord)
        throws NwException
    {
        List<RuleTriggers> triggers = tableBdm.getPostUpdateTriggers();

        // Post-update triggers run on the header record, and the record taken from the trigger
        // result replaces it.
        return runTriggers(nwCtx, tableBdm, headerRecord, triggers, true).getNateRecord();

    }

    @Override
    List<NateRecord> processDetailCommonFields(final NwContext nwCtx, final String detailTable, final List<NateRecord> currentDetails)
        throws NwException
    {
        // Non-deleted details are read back by nwId so they show the common values written
        // straight to the database by the bulk detail update; deleted details are kept as given.
        // The list keeps the input order and size.
        final BdmProcessor detailBdm = BdmProcessor.createBdmProcessor(nwCtx, detailTable);
        final List<NateRecord> updatedDetails = new ArrayList<>(currentDetails.size());
        for (final NateRecord detail : currentDetails)
        {
            if (detail.getDisposition() != NateDisposition.DELETED)
            {
                final NateRecord updatedDetail =
                    NateUtils.getRecord(nwCtx, detailBdm, detail.getNwId(), false);
                updatedDetails.add(updatedDetail);
            }
            else
            {
                updatedDetails.add(detail);
            }
        }

        return updatedDetails;
    }
}
