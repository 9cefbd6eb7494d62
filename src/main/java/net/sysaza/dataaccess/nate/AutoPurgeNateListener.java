/*
 * Reacts to container lifecycle events by submitting an asynchronous purge task. Commit,
 * cancellation and deletion all follow the same path: a trace message, then a shared helper that
 * builds the task from the caller's context and the container id. Purge notifications do nothing,
 * so a completed purge does not trigger another one.
 */
package net.sysaza.dataaccess.nate;

import java.util.Objects;

import net.sysaza.asynctasks.AsyncTaskService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;

/**
 * Submits an auto-purge task upon commit, cancel and deletion of a NATE container.
 */
public class AutoPurgeNateListener implements NateContainerListener {

    /**
     * The fully qualified class name, returned by getName as this listener's identifier.
     */
    public static final String NAME = AutoPurgeNateListener.class.getName();

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void notifyCommitted(NwContext nwCtx, String nateId, Document payload) {
        NwServerLogger.trace(() -> "AutoPurgeNateListener notified of a container commit for "
                + nateId + ". Getting ready to auto-purge.");
        callAutoNatePurge(nwCtx, nateId);
    }

    @Override
    public void notifyCanceled(NwContext nwCtx, String nateId, Document payload) {
        NwServerLogger.trace(() -> "AutoPurgeNateListener notified of a container cancellation for "
                + nateId + ". Getting ready to auto-purge.");
        callAutoNatePurge(nwCtx, nateId);
    }

    @Override
    public void notifyDeleted(NwContext nwCtx, String nateId, Document payload) {
        NwServerLogger.trace(() -> "AutoPurgeNateListener notified of a container deletion for "
                + nateId + ". Getting ready to auto-purge.");
        callAutoNatePurge(nwCtx, nateId);
    }

    /**
     * Left empty on purpose, since reacting here would submit a purge for a container that is
     * already purged.
     */
    @Override
    public void notifyPurged(NwContext ctx, String nateId, Document payload) {
        // Nothing to do once the container is purged.
    }

    private static void callAutoNatePurge(NwContext nwCtx, String nateId) {
        // Fails with NullPointerException before anything is submitted when the context has no
        // tenant, because the tenant is the first value the purge task is built from.
        Objects.requireNonNull(nwCtx.getTenant(),
                "A tenant is needed to purge a NATE container.");
        // Tenant, zone, lifecycle and user are read from the context at notification time and
        // passed with the container id to the task.
        AsyncTaskService.getSubmissionInstance().submit(nwCtx,
                new NateAutoPurge(nwCtx.getTenant(), nwCtx.getZone(), nwCtx.getLifecycle(),
                        nateId, nwCtx.getUser()), false);
    }
}
