/*
 * Shared state and checks for delete operations: the context, the target record, a cascade flag
 * that can be changed, and a flag that allows only one execution. Subclasses call checkExecuted
 * and then setExecuted at the start of execute, and call validateForDelete before deleting. They
 * also supply the pending-removal and security hooks, which differ between deletes with and
 * without a container.
 */
package net.sysaza.dataaccess.nate;

import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

abstract class DeleteOperationBase extends MutationOperationBase implements DeleteOperation {
    private final NwContext ctx;
    private final NateRecord nateRecord;
    /**
     * Not final, because setIsCascade can change it after construction.
     */
    private boolean cascade;
    /**
     * Once set to true it stays true; no method resets it.
     */
    private boolean hasExecuted = false;

    //================================================================================================================
    // Constructors
    //================================================================================================================

    protected DeleteOperationBase(final NwContext ctx, final NateRecord record, final boolean cascade) {
        this.ctx = ctx;
        this.nateRecord = record;
        this.cascade = cascade;
    }

    protected NwContext getNwContext() {
        return ctx;
    }

    protected NateRecord getNateRecord() {
        return nateRecord;
    }

    protected boolean isCascade() {
        return cascade;
    }

    protected void setIsCascade(final boolean flag) {
        cascade = flag;
    }

    /**
     * Throws IllegalStateException on any call after setExecuted, which makes each operation
     * single-use.
     */
    protected void checkExecuted() {
        if (hasExecuted) {
            throw new IllegalStateException("DeleteOperation has already been executed, can not be re-executed");
        }
    }

    protected void setExecuted() {
        hasExecuted = true;
    }


    //================================================================================================================
    //  Package abstract methods (used for delete with and without a NateContainer)
    //================================================================================================================

    abstract void optionalRemoveFromPending(NwContext nwCtx, BdmProcessor bdm, String tableName, NateRecord nateRecord) throws NwException;

    abstract void processSecurityAccess(final NwContext nwCtx, final NateContainerImpl container, final SecurityProfile secProfile,
            final BdmProcessor tableBdm, final String nwId) throws NwException;

    //================================================================================================================
    //  Other protected methods
    //================================================================================================================

    protected void validateForDelete(final BdmProcessor bdm, final NateRecord record) throws NwSysNateException {
        try {
            checkIfAttemptingMutationOnView(bdm);

            // AllowMods defaults to true when the context does not set it, so only an explicit
            // false blocks the delete.
            if (!ctx.getProperty(Boolean.class, "AllowMods", true)) {
                throwDbMutationNotAllowed(getNwContext());
            }
            // The view check and the AllowMods check come first, so a null record in a context
            // that blocks changes reports the mutation error, not the null-record error.
            if (record == null) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.NATE_RECORD_NULL);
            }
            // isEmpty covers both a null nwId and an empty one.
            if (StringUtils.isEmpty(record.getNwId())) {
                throw new NwSysNateException(NwSysNateException.ErrorCode.NWID_NEEDS_SPECIFICATION);
            }
        } catch (final NwSysNateException ex) {
            NwServerLogger.trace(() -> ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
            throw ex;
        }

    }

}
