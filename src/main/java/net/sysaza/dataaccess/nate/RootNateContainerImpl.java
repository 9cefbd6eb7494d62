package net.sysaza.dataaccess.nate;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Top level container for the nate session. Commits the pending records of the
 * session to the live or template tables.
 */
class RootNateContainerImpl extends NateContainerImpl {

    /**
     * Loads an existing nate session container from its stored document; skipAgeCheck is passed
     * straight to the base constructor.
     */
    public RootNateContainerImpl(NwContext nwCtx, String pndId, Document document, boolean skipAgeCheck)
            throws NwException {
        super(nwCtx, pndId, document, skipAgeCheck);
    }

    public RootNateContainerImpl(NwContext nwCtx, String pndId, Document document, NwDbQueryResultSet resultSet,
            boolean skipAgeCheck) throws NwException {
        super(nwCtx, pndId, document, resultSet, skipAgeCheck);
    }

    /**
     * Create a new nate session container and populate the necessary other data.
     * 
     * @param nwCtx - the current nw context to work in
     * @return - loaded nate session in the form of a root nate container
     * @throws NwException when things go awry
     */
    static RootNateContainerImpl createNateContainer(NwContext nwCtx) throws NwException {
        // Passing false builds the pending record for live mode; the template-mode factory passes
        // true, and nothing else differs between the two factories.
        NateRecord pndRecord = createContainer(nwCtx, null, false);
        RootNateContainerImpl nateData = new RootNateContainerImpl(
                nwCtx, pndRecord.getNwId(), pndRecord.getDataDocument(), true);
        // The container is attached to the context and cached under its NwId before the listener
        // is registered, so the listener is set up on a container that can already be found.
        nateData.attachToContext(nwCtx);
        getContainerCache(nwCtx).put(nateData.getNwId(), nateData);

        // Register auto purge listener on the nate root session
        nateData.registerCallback(nwCtx, AutoPurgeNateListener.NAME, null);
        return nateData;
    }

    /**
     * Create a new nate session container in template management mode and populate
     * the necessary other data.
     * 
     * @param nwCtx - the current nw context to work in
     * @return - loaded nate session in the form of a root nate container
     * @throws NwException when things go awry
     */
    static RootNateContainerImpl createNateContainerInTemplateMode(NwContext nwCtx) throws NwException {
        // Same sequence as createNateContainer, but true puts the new container in template
        // management mode, so commits go to the template tables.
        NateRecord pndRecord = createContainer(nwCtx, null, true);
        RootNateContainerImpl nateData = new RootNateContainerImpl(
                nwCtx, pndRecord.getNwId(), pndRecord.getDataDocument(), true);
        nateData.attachToContext(nwCtx);
        getContainerCache(nwCtx).put(nateData.getNwId(), nateData);

        // Register auto purge listener on the nate root session
        nateData.registerCallback(nwCtx, AutoPurgeNateListener.NAME, null);
        return nateData;
    }

    @Override
    public boolean isNestedContainer() {
        // A root container is never nested, so it has no parent id.
        return false;
    }

    @Override
    public String getNestedContainerParentId() {
        return null;
    }

    @Override
    public void commitContainer(NwContext nwCtx, boolean isAsync) throws NwException {
        // The async key is set from the isAsync argument, and the commit
        // then runs through the single-argument path.
        setAsyncKey(isAsync);
        commitContainer(nwCtx);
    }

    @Override
    void resetContext(NwContext nwCtx) throws NwException {
        // A root container only detaches itself from the context; it has no parent container to
        // restore.
        detachFromContext(nwCtx);
    }

    @Override
    void commitPendingRecord(NwContext nwCtx, BdmProcessor processor, NateRecord pendingRecord) throws NwException {
        commitPendingRecordToLive(nwCtx, processor, pendingRecord);
    }

    private void commitPendingRecordToLive(
            NwContext nwCtx,
            BdmProcessor tableProcessor,
            NateRecord pendingRecord) throws NwException {
        // decide the name of the table to commit into
        String committableTableName = tableProcessor.getHeaderDetail() ? tableProcessor.getHeaderSchema()
                : tableProcessor.getbdmName();

        // set up the mutator to commit the pending record to the main tables
        MutationOperation mutationOperation = isTemplateMode()
                ? buildTemplateCommitOperation(nwCtx, pendingRecord, committableTableName)
                : buildLiveCommitOperation(nwCtx, pendingRecord, committableTableName);
        // Both the container flag and the context property are raised before execute and always
        // cleared in finally, so a failed mutation never leaves a commit marked as running.
        try {
            // Flag the commit as in progress while the operation runs
            setCommitOpInProgress(true);
            // This context property mirrors the container's own flag, so code that only holds the
            // context can see that a commit is running.
            nwCtx.setProperty("nateCommitOperationInProgress", Boolean.TRUE);

            mutationOperation.execute();
        } finally {
            setCommitOpInProgress(false);
            nwCtx.removeProperty("nateCommitOperationInProgress");
        }
    }

    private MutationOperation buildLiveCommitOperation(
            NwContext nwCtx,
            NateRecord pendingRecord,
            String committableTableName) throws NwException {
        MutationOperation mutationOperation;
        // Chooses the live mutation from the pending disposition. Only inserts consult the
        // record's security profile; updates and deletes always skip the security check.
        switch (pendingRecord.getDisposition()) {
            case INSERTED:
                SecurityProfile secProfile = getRecordSecurityProfile(committableTableName,
                        pendingRecord.getNwId());

                // Every pending insert must have a cached security profile. If none is found, the
                // whole commit fails with an authorization error rather than inserting without
                // one.
                if (secProfile == null) {
                    throw new NwSysAuthorizationException(
                            NwSysAuthorizationException.ErrorCode.PENDING_INSERT_SEC_PROFILE_NOT_FOUND,
                            committableTableName);
                }

                InsertOperationLive insertOperation = NateServiceImpl.createInsertOperationLive(nwCtx,
                        pendingRecord);
                // The pending record's NwId is reused, so the live row keeps the id the session
                // already handed out.
                insertOperation.setUseExistingId(true);
                insertOperation.setSkipSecurityCheck(secProfile.skipInsertSecurity());
                mutationOperation = insertOperation;
                break;
            case UPDATED:
                UpdateOperationLive updateOperation = NateServiceImpl.createUpdateOperationLive(nwCtx,
                        pendingRecord);
                updateOperation.setSkipSecurityCheck(true);
                mutationOperation = updateOperation;
                break;
            case DELETED:
                DeleteOperationLive deleteOperation = NateServiceImpl.createDeleteOperationLive(nwCtx,
                        pendingRecord, true);
                deleteOperation.setSkipSecurityCheck(true);
                mutationOperation = deleteOperation;
                break;
            // Any other disposition is logged in the default locale and rethrown, so nothing is
            // committed for that record.
            default:
                NwSysNateException ex = new NwSysNateException(
                        NwSysNateException.ErrorCode.INVALID_ROW_DISPOSITION,
                        pendingRecord.getDisposition().toString(),
                        nwCtx.getNateId(),
                        pendingRecord.getTable(),
                        getNwId());
                NwServerLogger.error(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw ex;
        }
        return mutationOperation;
    }

    private MutationOperation buildTemplateCommitOperation(
            NwContext nwCtx,
            NateRecord pendingRecord,
            String committableTableName) throws NwException {
        MutationOperation mutationOperation;
        NateService nateService = NateService.getService();
        // Mirrors buildLiveCommitOperation, but gets the template operations from the NateService
        // instance; the delete takes no extra flag here.
        switch (pendingRecord.getDisposition()) {
            case INSERTED:
                SecurityProfile secProfile = getRecordSecurityProfile(committableTableName,
                        pendingRecord.getNwId());

                // As in live mode, an insert with no cached security profile aborts the commit.
                if (secProfile == null) {
                    throw new NwSysAuthorizationException(
                            NwSysAuthorizationException.ErrorCode.PENDING_INSERT_SEC_PROFILE_NOT_FOUND,
                            committableTableName);
                }

                InsertOperationTemplate insertOperation = nateService.createInsertOperationTemplate(nwCtx,
                        pendingRecord);
                insertOperation.setUseExistingId(true);
                insertOperation.setSkipSecurityCheck(secProfile.skipInsertSecurity());
                mutationOperation = insertOperation;
                break;
            case UPDATED:
                UpdateOperationTemplate updateOperation = nateService.createUpdateOperationTemplate(nwCtx,
                        pendingRecord);
                updateOperation.setSkipSecurityCheck(true);
                mutationOperation = updateOperation;
                break;
            case DELETED:
                DeleteOperationTemplate deleteOperation = nateService.createDeleteOperationTemplate(nwCtx,
                        pendingRecord);
                deleteOperation.setSkipSecurityCheck(true);
                mutationOperation = deleteOperation;
                break;
            default:
                NwSysNateException ex = new NwSysNateException(
                        NwSysNateException.ErrorCode.INVALID_ROW_DISPOSITION,
                        pendingRecord.getDisposition().toString(),
                        nwCtx.getNateId(),
                        pendingRecord.getTable(),
                        getNwId());
                NwServerLogger.error(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw ex;
        }
        return mutationOperation;
    }
}
