package net.sysaza.dataaccess.nate;

import io.jsonwebtoken.lang.Collections;

import java.util.Deque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.ContainerFilterInfo;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Container opened inside a parent container; pending reads merge in the parent's pending rows,
 * and commits apply records into the parent rather than straight to storage.
 */
class NestedNateContainerImpl extends NateContainerImpl {
    // manually set in creator method
    private final String parentNateId;

    public NestedNateContainerImpl (NwContext ctx, String nwId, Document dataDoc, boolean skipAgeCheck, String parentNateId)
            throws NwException {
        super(ctx, nwId, dataDoc, skipAgeCheck);
        this.parentNateId = parentNateId;
    }

    public NestedNateContainerImpl (NwContext ctx, String nwId, Document dataDoc, NwDbQueryResultSet lockQuery, boolean skipAgeCheck, String parentNateId)
            throws NwException {

        super(ctx, nwId, dataDoc, lockQuery, skipAgeCheck);
        this.parentNateId = parentNateId;
    }

    @Override
    public boolean isNestedContainer() {
        return true;
    }

    @Override
    public String getNestedContainerParentId() {
        return parentNateId;
    }

    /**
     * Creates a nested NATE container. Should only be called to create new nested containers, not to
     * reopen existing ones.
     *
     * @param ctx The calling context.
     * @param parentNwId The nwId of the parent container.
     * @return The created container.
     * @throws NwException If there is an error creating the container.
     */
    static NestedNateContainerImpl createNestedContainer(NwContext ctx, String parentNwId) throws NwException {
        // A nested container always inherits the template mode of its parent, so the parent must
        // already be reachable through the context.
        boolean isTemplateMode = NateContainerImpl.getContainer(ctx, parentNwId).isTemplateMode();

        NateRecord containerDoc = NateContainerImpl.createContainer(ctx, parentNwId, isTemplateMode);

        // The age check is skipped because the record was just created above.
        NestedNateContainerImpl container = new NestedNateContainerImpl(ctx, containerDoc.getNwId(), containerDoc.getDataDocument(), true, parentNwId);

        // Attached and cached before the purge callback is registered, so later lookups by id
        // resolve to this instance.
        container.attachToContext(ctx);

        getContainerCache(ctx).put(container.getNwId(), container);

        container.registerCallback(ctx, AutoPurgeNateListener.NAME, null);

        return container;
    }

    /**
     * Gets a set of all pending rows in this container and its parents.
     * @param nwCtx The current context.
     * @param table The table to retrieve the pending rows from.
     * @return The pending row ids.
     * @throws NwException
     */
    @Override
    @NonNull Set<String> getPendingRowIds(NwContext nwCtx, String table) throws NwException {
        // Unlike getPendingUpdatesAndDeletes, there is no null check on the parent here, so a
        // missing parent fails at the addAll call below.
        NateContainerImpl parentNateContainer = NateContainerImpl.getContainerById(nwCtx, parentNateId);
        // The set from super is extended in place, so it must be a mutable set that the caller may
        // own.
        Set<String> result = super.getPendingRowIds(nwCtx, table);

        // The parent recurses through its own parents, so the result is the union of the whole
        // chain from this container up to the root.
        result.addAll(parentNateContainer.getPendingRowIds(nwCtx, table));

        return result;
    }


    /**
     * Gets the pending updates and deletes of this container and its parents.
     * @param nwCtx The current context.
     * @param table The table to retrieve the rows from.
     * @return The pending rows.
     * @throws NwException
     */
    @Override
    @NonNull Set<String> getPendingUpdatesAndDeletes(NwContext nwCtx, String table) throws NwException {
        // Fails with PARENT_CONTAINER_NOT_FOUND, carrying both ids, when the parent can no longer
        // be found by id.
        NateContainerImpl parentNateContainer = NateContainerImpl.getContainerById(nwCtx, parentNateId);
        if (Objects.isNull(parentNateContainer)) {
            throw new NwSysNateException(
                    NwSysNateException.ErrorCode.PARENT_CONTAINER_NOT_FOUND,
                    parentNateId,
                    this.getNwId()
            );
        }

        Set<String> result = super.getPendingUpdatesAndDeletes(nwCtx, table);
        // Duplicate ids across levels collapse because the result is a set.
        result.addAll(parentNateContainer.getPendingUpdatesAndDeletes(nwCtx, table));

        return result;
    }

    /**
     * Recursively walks all the containers and assembles the nate filter info stack for processing.
     * @param nwCtx The current context.
     * @param childContainerPendingIds The pending row ids collected from child containers.
     * @param table The table to retrieve the container filter information from.
     * @return The container filter information stack.
     * @throws NwException
     */
    @Override
    Deque<ContainerFilterInfo> getNateContainerFilterInfo(NwContext nwCtx, Set<String> childContainerPendingIds, String table) throws NwException {
        // Ids pending here that a child container also holds; they are recorded in this level's
        // filter entry below.
        Set<String> overlappingRowIds = new HashSet<>();
        // Only this container's own rows are read here, via super, so the parent rows merged in by
        // the override above are not counted twice.
        Set<String> rowIdsToAdd = super.getPendingRowIds(nwCtx, table);

        // Each id lands in exactly one place: ids already seen from a child go to
        // overlappingRowIds, and new ids go into the shared set. For example, with child ids {a}
        // and own ids {a, b}, the overlap is {a} and the shared set becomes {a, b}.
        if (!Collections.isEmpty(rowIdsToAdd)) {
            for (String nwId : rowIdsToAdd) {
                if (childContainerPendingIds.contains(nwId)) {
                    overlappingRowIds.add(nwId);
                } else {
                    // This mutates the caller's set, which is then handed up to the parent, so
                    // ancestors see the ids of every descendant.
                    childContainerPendingIds.add(nwId);
                }
            }
        }
        NateContainerImpl parentNateContainer = NateContainerImpl.getContainerById(nwCtx, parentNateId);
        // The parent builds its part of the stack first. This container pushes last, so its entry
        // is on top, with the innermost container first and the root last.
        Deque<ContainerFilterInfo> containerFilterInfoStack = parentNateContainer.getNateContainerFilterInfo(nwCtx, childContainerPendingIds, table);

        containerFilterInfoStack.push(new ContainerFilterInfo(getNwId(), getPreviousPendingRowIds(table), overlappingRowIds));

        return containerFilterInfoStack;

    }

    String getParentNateId() {
        return parentNateId;
    }

    @Override
    void resetContext(NwContext ctx) {
        // When this container finishes committing, the context is handed back to the parent
        // container.
        NwServerLogger.trace(() -> String.format("Child container %s has finished committing. Switching back to parent container %s.", getNwId(), parentNateId));

        // The Switcher is left unclosed on purpose, so the context stays switched to the parent;
        // commitPendingRecord closes its Switcher for the opposite effect.
        new Switcher(ctx, parentNateId);
    }

    @Override
    void commitPendingRecord(NwContext nwCtx, BdmProcessor tableBdm, NateRecord pendingRec) throws NwException {
        // The apply runs with the parent as the current container, and closing the Switcher
        // restores the previous container even if the apply throws.
        try (Switcher s = new Switcher (nwCtx, parentNateId)) {
            applyPendingRecord(nwCtx, tableBdm, pendingRec);
        }
    }

    @Override
    public void commitContainer(NwContext ctx, boolean isAsync) throws NwException {
        // Every call through this override is rejected, whatever the value of isAsync.
        NwServerLogger.error(() -> String.format("Async save is not supported in a nested NATE container. Container: %s", getNwId()));
        throw new NwSysNateException(NwSysNateException.ErrorCode.ASYNC_SAVE_NOT_SUPPORTED, getNwId());
    }

    private void applyPendingRecord(NwContext ctx, BdmProcessor tableBdm, NateRecord pendingRecord) throws NwException {
        // Header/detail tables are looked up by their header schema when fetching the security
        // profile.
        String realTableName = tableBdm.getHeaderDetail() ? tableBdm.getHeaderSchema() : tableBdm.getbdmName();
        MutationOperation operation = null;

        switch (pendingRecord.getDisposition()) {
            case INSERTED:
                // The context is switched to the parent at this point, so this checks whether the
                // parent already holds the record as pending.
                if (NateContainerImpl.getContainer(ctx).isRecordPending(ctx, pendingRecord)) {
                    // This record has already been inserted into the parent container,
                    // so we need to make a call to update instead of a call to insert
                    UpdateOperationApply updateOp = new UpdateOperationApply(ctx, pendingRecord, this);
                    // A pending insert already in the parent was checked when it was added there,
                    // so the security check is skipped.
                    updateOp.setSkipSecurityCheck(true);
                    operation = updateOp;
                } else {
                    // A fresh insert into the parent must have a security profile recorded in this
                    // container, or the commit stops.
                    SecurityProfile secProfile = this.getRecordSecurityProfile(realTableName, pendingRecord.getNwId());
                    if (secProfile == null) {
                        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.PENDING_INSERT_SEC_PROFILE_NOT_FOUND, realTableName);
                    }
                    InsertOperationApply insertOp = new InsertOperationApply(ctx, pendingRecord, pendingRecord.getDisposition(), this);
                    // Keeps the nwId given in the child so that references to the record stay
                    // valid in the parent.
                    insertOp.setUseExistingId(true);
                    insertOp.setSkipSecurityCheck(secProfile.skipInsertSecurity());
                    operation = insertOp;
                }
                break;
            case UPDATED:
                UpdateOperationApply updateOp = new UpdateOperationApply(ctx, pendingRecord, this);
                updateOp.setSkipSecurityCheck(true);
                operation = updateOp;
                break;
            case DELETED:
                // The meaning of the boolean argument cannot be read from this code.
                DeleteOperationApply deleteOp = new DeleteOperationApply(ctx, pendingRecord, true, this);
                deleteOp.setSkipSecurityCheck(true);
                operation = deleteOp;
                break;
            default:
                NwSysNateException ex = new NwSysNateException(
                        NwSysNateException.ErrorCode.INVALID_ROW_DISPOSITION,
                        pendingRecord.getDisposition().toString(),
                        ctx.getNateId(),
                        pendingRecord.getTable(),
                        this.getNwId()
                );
                // The message is logged in the default locale before throwing, whatever the
                // caller's locale is.
                NwServerLogger.error(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw ex;
        }
        try {
            // The flag is set on both the container and the context, and the finally block always
            // clears both, even when execute throws.
            setCommitOpInProgress(true);
            ctx.setProperty("nateCommitOperationInProgress", true);
            operation.execute();
        } finally {
            setCommitOpInProgress(false);
            ctx.removeProperty("nateCommitOperationInProgress");
        }
    }
}
