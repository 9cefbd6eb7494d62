package net.sysaza.dataaccess.nate;

import java.util.Objects;

import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.asynctasks.framework.AsyncTaskProcessorProvider;
import net.sysaza.cloudadmin.NwSysCloudAdminException;
import net.sysaza.dataaccess.exceptions.NwSysContextException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Runs one NATE auto-purge task, building a user context from the task's tenant, zone, user and
 * lifecycle, and purging that container in a single attempt.
 */
public class NateAutoPurgeAsyncTaskProvider implements AsyncTaskProcessorProvider {

    @Override
    public Class<? extends AsyncTask> getProcessableTaskType() {
        return NateAutoPurge.class;
    }

    @Override
    public long getVersion() {
        return NateAutoPurge.CLASS_VERSION;
    }

    @Override
    public boolean shouldRecover() {
        // Returning false means a failed purge is not re-run through recover(), so a purge that
        // fails is only retried by whatever later sweeps for purgeable containers.
        return false;
    }

    /**
     * Purge the given NATE container from the given tenant.
     * 
     * This service makes one attempt to purge the container. If the purge fails for a reason other than an invalid context user or tenant, a runtime exception is
     * thrown; the NatePurgeService may attempt the purge later.
     * 
     * @param task An AsyncTask that MUST be cast as a NateAutoPurge object
     * @param acknowledge Unused Runnable process call back object
     */
    @Override
    public void process(@NonNull AsyncTask task, Runnable acknowledge) {
        // The cast throws ClassCastException if the framework passes any task type other than the
        // one getProcessableTaskType reports.
        NateAutoPurge autoPurge = (NateAutoPurge) task;
        try {
            try (NwContext nwCtx = new NwUserContextBuilder(autoPurge.getUser()).setTenant(autoPurge.getTenant()).setZone(autoPurge.getZone()).setLifecycle(autoPurge.getLifecycle()).build()) {
                try (NwDbConnection nateConn = NwDbConnection.getConnection(nwCtx, Constants.NATE_CONTAINER_BDMTYPE)) {
                    // The NATE id is set on the context after the connection is opened, so
                    // getContainer resolves the container being purged rather than live.
                    nwCtx.setNateId(autoPurge.getNateId());
                    NateContainerImpl container;
                    try {
                        // A missing container is expected, for example when it was already purged.
                        // It ends the task quietly instead of raising AUTO_PURGE_FAILED.
                        container = (NateContainerImpl) NateService.getService().getContainer(nwCtx);
                    } catch (NwSysNateException ex) {
                        NwServerLogger.trace(() -> String.format("Container %s could not be found in tenant %s. Auto-purge will not be attempted.", autoPurge.getNateId(), nwCtx.getTenant()));
                        return;
                    }
                    NwServerLogger.trace(() -> "Beginning auto-purge of NATE container " + autoPurge.getNateId());
                    container.purgeContainer(nwCtx, nateConn);
                    // The commit must follow the purge while the context still points at the
                    // container. Without it the purge work done through this context is not
                    // committed.
                    nwCtx.commit();
                    // The context is switched back to live before it is closed, so the close does
                    // not act on the purged container's id.
                    nwCtx.setNateId(NateRecordType.LIVE_NATE_ID);
                }
            }
        } catch (NwException ex) {
            NwServerLogger.trace(() -> String.format("Auto purge of NATE container %s failed. NatePurgeService will attempt purge later.", autoPurge.getNateId()), ex);
            // Rethrow this exception if it is something other than the user no longer being valid or the tenant information being incorrect.
            if (!Objects.isNull(ex.getErrorCode())
                    && !ex.getErrorCode().equals(NwSysContextException.ErrorCode.INVALID_CONTEXT_USER)
                    && !ex.getErrorCode().equals(NwSysCloudAdminException.ErrorCode.TENANT_FETCH_FAILED)) {
                throw new NwSysNateRuntimeException(ex, NwSysNateRuntimeException.ErrorCode.AUTO_PURGE_FAILED, autoPurge.getNateId());
            }
            NwServerLogger.trace(() -> String.format(
                    "Auto purge of NATE container %s failed due to an invalid context user or tenant. Tenant %s, Zone %s, User %s, Lifecycle %s.", autoPurge.getNateId(), autoPurge.getTenant(), autoPurge.getZone(),
                    autoPurge.getUser(), autoPurge.getLifecycle()));
        }
    }

    /**
     * Recovery is not expected, since {@link #shouldRecover()} returns false; this only logs an error.
     */
    @Override
    public void recover() {
        NwServerLogger.error(() -> "NATE auto-purge should never attempt recovery.");
    }

}
