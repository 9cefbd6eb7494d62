/*
 * Applies a NATE update of a record inside a nested container and builds the operations for its
 * child records. execute may run only once. It copies the record's base version into its data
 * document under nwBaseVersion and runs the update inside a Switcher opened with the parent
 * container's id. Pending removal and child gathering use a Switcher opened with the nested
 * container's own id instead. Children are dispatched by disposition, and restricted fields are
 * not filtered; only the base version check for pristine and updated records applies.
 */
package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class UpdateOperationApply extends UpdateOperationNate {

    private final NestedNateContainerImpl nestedNateContainer;

    UpdateOperationApply(
            final NwContext ctx,
            final NateRecord record,
            final NestedNateContainerImpl container) {

        super(ctx, record);
        this.nestedNateContainer = container;
    }

    @Override
    public NateRecord execute() throws NwException {

        // checkExecuted throws IllegalStateException on a second call, and setExecuted follows at
        // once, so a second call fails even if the first one threw later on.
        checkExecuted();
        setExecuted();

        final NateRecord nateRec = getNateRecord();
        nateRec.dataDocumentPut("nwBaseVersion", nateRec.getBaseVersion());

        NwServerLogger.trace(() -> String.format("Processing NATE update of record %s in table %s",
            nateRec.getNwId(), nateRec.getTable()));

        final NwContext nwCtx = getNwContext();
        final BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(nwCtx, nateRec.getTable());

        final NateRecord updatedRecord;
        // If verifyOpen throws, no Switcher is opened and no update runs.
        nestedNateContainer.verifyOpen();

        // The Switcher is closed when the block exits, including when executeUpdate throws.
        try (NateContainerImpl.Switcher s = new NateContainerImpl.Switcher(nwCtx, nestedNateContainer.getParentNateId())) {
            updatedRecord = executeUpdate(nateRec, tableBdm);
        }
        return updatedRecord;
    }

    @Override
    void optionalRemoveFromPending(
            final NwContext nwCtx,
            final BdmProcessor bdm,
            final String tableName,
            final NateRecord record) throws NwException {

        try (NateContainerImpl.Switcher s = new NateContainerImpl.Switcher(nwCtx, nestedNateContainer.getNwId())) {
            NateContainerImpl.removeFromPending(nwCtx, bdm, tableName, record);
        }
    }

    @Override
    List<NateRecord> getChildRecords(
            final NwContext nwCtx,
            final Map.Entry<String, List<NateRecord>> entry) throws NwException {

        final List<NateRecord> children = new ArrayList<>();
        // Returns the entries of the given list in order, as a new list, built while a Switcher on
        // this nested container's id is open.
        try (NateContainerImpl.Switcher s = new NateContainerImpl.Switcher(nwCtx, nestedNateContainer.getNwId())) {
            for (final NateRecord child : entry.getValue()) {
                NwServerLogger.trace(() -> String.format("Processing detail record for table %s",
                    child.getUIHints()));
                children.add(child);
            }
        }
        return children;
    }

    @Override
    MutationOperation processChildOperation(
            final NwContext nwCtx,
            final NateRecord childNate,
            final boolean skipSecurity) throws NwException {

        MutationOperation operation = null;

        // PRISTINE returns null, so callers get no operation for an unchanged child. Each child
        // operation shares this nested container and skips validations, except the delete, which
        // only carries the security flag.
        switch (childNate.getDisposition()) {
            case INSERTED:
                // Is the new record already pending?
                final boolean isAddNewPending =
                    NateContainerImpl.getContainer(nwCtx).isRecordPending(nwCtx, childNate);
                if (isAddNewPending) {
                    // Inserts of pending records continue down the nested update path
                    final UpdateOperationApply updateOp =
                        new UpdateOperationApply(nwCtx, childNate, nestedNateContainer);
                    updateOp.setSkipSecurityCheck(skipSecurity);
                    updateOp.setSkipValidations(true);
                    operation = updateOp;
                }
                else {
                    // Otherwise insert the record, keeping its existing id
                    final InsertOperationBase insertOp =
                        new InsertOperationApply(nwCtx, childNate, childNate.getDisposition(), nestedNateContainer);
                    insertOp.setUseExistingId(true);
                    insertOp.setSkipValidations(true);
                    insertOp.setSkipSecurityCheck(skipSecurity);
                    operation = insertOp;
                }
                break;
            case UPDATED:
                final UpdateOperationApply updateOp = new UpdateOperationApply(nwCtx, childNate, nestedNateContainer);
                updateOp.setSkipSecurityCheck(skipSecurity);
                updateOp.setSkipValidations(true);
                operation = updateOp;
                break;
            case DELETED:
                final DeleteOperationApply deleteOp = new DeleteOperationApply(nwCtx, childNate, false,
                    nestedNateContainer);
                deleteOp.setSkipSecurityCheck(skipSecurity);
                operation = deleteOp;
                break;
            case PRISTINE:
                // Do nothing
                break;
            default:
                // A disposition outside the four handled values fails, with its name in the error.
                throw new NwSysNateException(NwSysNateException.ErrorCode.UNKNOWN_NATE_DISPOSITION,
                    childNate.getDisposition().toString());
        }
        return operation;
    }

    @Override
    Document processRestrictedFields(
            final NwContext nwCtx,
            final NateContainerImpl container,
            final NateRecord updateRec,
            final SecurityProfile secProfile,
            final BdmProcessor realTableBdm,
            final LiveRecordSupplier recordSupplier,
            final NateDisposition disposition) throws NwException {

        // The base version check applies only to PRISTINE and UPDATED records, and only when
        // BaseVersionEnforcement is true and the PBV opt-in is on. It compares the live record's
        // nwLastModifiedDate to the base version ignoring case and throws MODIFIED_BY_ANOTHER_USER
        // on a mismatch.
        if (disposition == NateDisposition.PRISTINE || disposition == NateDisposition.UPDATED) {
            doPendingRecordBaseVersionCheck(nwCtx, updateRec, recordSupplier);
        }
        // The data document is returned unfiltered; this class removes no restricted fields.
        return updateRec.getDataDocument();
    }

    @Override
    List<String> getUpdateRestrictedFields(
            final NwContext nwCtx,
            final BdmProcessor tableBdm,
            final SecurityProfile securityProfile) {

        // Restricted fields are not enforced for apply

        return Collections.emptyList();
    }

}
