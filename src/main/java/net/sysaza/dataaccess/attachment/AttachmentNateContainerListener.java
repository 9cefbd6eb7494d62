/*
 * Ties attachment storage to nate container lifecycle events. A commit moves the container's files
 * under the tenant prefix, while a cancel or purge deletes the container. Each callback builds a
 * new AttachmentFileStorageNate from the given context, selects the container by the callback's
 * nateId, and ignores the payload. An NwRuntimeException is logged with zone, tenant and nate id,
 * then swallowed, so a storage failure never reaches the notifier.
 */
package net.sysaza.dataaccess.attachment;

import net.sysaza.dataaccess.nate.NateContainerListener;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.bson.Document;

public class AttachmentNateContainerListener implements NateContainerListener {
    /**
     * The fully qualified class name, returned by getName as this listener's identifier.
     */
    static final String NAME = AttachmentNateContainerListener.class.getName();

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void notifyCommitted(NwContext ctx, String nateId, Document payload) {
        try {
            new AttachmentFileStorageNate(ctx).commitContainer(nateId);
        } catch (NwRuntimeException ex) {
            NwServerLogger.error(
                () -> String.format(
                    "Failed to commit pending attachments for zone: %s, tenant: %s, nateId: %s ",
                    ctx.getZone(),
                    ctx.getTenant(),
                    nateId
                ),
                ex
            );
        }
    }

    @Override
    public void notifyCanceled(NwContext ctx, String nateId, Document payload) {
        try {
            // Cancel and purge act the same way: the pending files are discarded and nothing
            // reaches tenant storage.
            new AttachmentFileStorageNate(ctx).deleteContainer(nateId);
        } catch (NwRuntimeException ex) {
            NwServerLogger.error(
                () -> String.format(
                    "Failed to delete pending attachments for zone: %s, tenant: %s, nateId: %s ",
                    ctx.getZone(),
                    ctx.getTenant(),
                    nateId
                ),
                ex
            );
        }
    }

    @Override
    public void notifyPurged(NwContext ctx, String nateId, Document payload) {
        try {
            new AttachmentFileStorageNate(ctx).deleteContainer(nateId);
        } catch (NwRuntimeException ex) {
            NwServerLogger.error(
                () -> String.format(
                    "Failed to delete pending attachments for zone: %s, tenant: %s, nateId: %s ",
                    ctx.getZone(),
                    ctx.getTenant(),
                    nateId
                ),
                ex
            );
        }
    }
}
