package net.sysaza.dataaccess.nate;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;

/**
 * Listener notified when a NATE container is committed, canceled, deleted or purged.
 */
public interface NateContainerListener {

    /**
     * Returns the name of the listener.
     * 
     * @return The name of the listener
     */
    String getName();

    /**
     * Notify the listener that a container was committed.
     * 
     * @param ctx
     * @param nateId
     * @param callbackParamsDoc
     */
    void notifyCommitted(NwContext ctx, String nateId, Document callbackParamsDoc);

    /**
     * Notify the container listener that the container it was listening to was canceled.
     * 
     * @param ctx
     * @param nateId
     * @param callbackParamsDoc
     */
    void notifyCanceled(NwContext ctx, String nateId, Document callbackParamsDoc);

    /**
     * Notify the container listener that the container it was listening to was deleted.
     * 
     * @param ctx
     * @param nateId
     * @param callbackParamsDoc
     */
    default void notifyDeleted(NwContext ctx, String nateId, Document callbackParamsDoc) {
        // The default only logs, so listeners that ignore deletion need not override it, unlike
        // the other three notifications.
        NwServerLogger.trace(() -> String.format("Nate Listener was notified of container %s being deleted.", nateId));
    }

    /**
     * Notify the container listener that the container it was listening to was purged.
     * 
     * @param ctx
     * @param nateId
     * @param callbackParamsDoc
     */
    void notifyPurged(NwContext ctx, String nateId, Document callbackParamsDoc);

}
