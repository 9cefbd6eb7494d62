/*
 * Deletes one record inside a nested NATE container. execute allows only one use and requires the
 * nested container to be open. It then runs the inherited executeDelete with the context switched
 * to the parent container id. Removal from the pending list switches to the nested container's own
 * id instead, and no security check is made.
 */
package net.sysaza.dataaccess.nate;

import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

public class DeleteOperationApply extends DeleteOperationNate {

    private final NestedNateContainerImpl nestedNateContainer;

    //================================================================================================================
    // Constructors
    //================================================================================================================

    /* package private */ DeleteOperationApply(final NwContext ctx, final NateRecord record, final boolean cascade, final NestedNateContainerImpl nestedNateContainer) {
        super(ctx, record, cascade);
        this.nestedNateContainer = nestedNateContainer;
    }

    @Override
    public NateRecord execute() throws NwException {
        // checkExecuted runs before setExecuted, so a second call throws IllegalStateException,
        // and even a run that failed cannot be repeated.
        checkExecuted();
        setExecuted();

        var nateRec = getNateRecord();
        nestedNateContainer.verifyOpen();

        NwServerLogger.trace(() -> String.format("Processing NATE delete of record %s from table %s", nateRec.getNwId(), nateRec.getTable()));
        final var nwCtx = getNwContext();
        final var tableBdm = BdmProcessor.createBdmProcessor(nwCtx, nateRec.getTable());

        NateRecord deletedRecord;
        // try-with-resources closes the Switcher, so its scope ends even when executeDelete
        // throws.
        try (final var s = new NateContainerImpl.Switcher(nwCtx, nestedNateContainer.getParentNateId())) {
            deletedRecord = executeDelete(nateRec, tableBdm, isChildRecord());
        }
        return deletedRecord;
    }

    @Override
    void optionalRemoveFromPending(final NwContext nwCtx, final BdmProcessor bdm, final String tableName, final NateRecord nateRecord)
            throws NwException {
        // This switch uses the nested container's own id, not the parent id used around the delete
        // itself.
        try (final var s = new NateContainerImpl.Switcher(nwCtx, nestedNateContainer.getNwId())) {
            NateContainerImpl.removeFromPending(nwCtx, bdm, tableName, nateRecord);
        }
    }

    @Override
    void processSecurityAccess(final NwContext nwCtx, final NateContainerImpl container, final SecurityProfile secProfile,
            final BdmProcessor tableBdm, final String nwId) throws NwException {
        // No security check is applied here
    }
}
