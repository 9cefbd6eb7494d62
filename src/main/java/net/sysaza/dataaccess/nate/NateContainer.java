package net.sysaza.dataaccess.nate;

import java.util.Collection;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Methods for managing a NATE container.
 */
public interface NateContainer {
    /**
     * Returns the container's own NATE id.
     */
    String getNwId();

    /**
     * Get container type. Default or save for later (S4L)?
     * 
     * @return
     */
    NateContainerType getType();

    /**
     * Determines if this container is a template container for a previous created container.
     * 
     * @return
     */
    boolean isTemplateMode();

    /**
     * Is this container a nested container.
     * 
     * @return
     * 
     */
    boolean isNestedContainer();

    /**
     * Get the nwId of the descendant container's parent container.
     * 
     * @return
     */
    String getNestedContainerParentId();

    /**
     * Should action blocks run as the container is edited?
     * 
     * @param runActionBlocks
     */
    void setRunActionBlocks(boolean runActionBlocks);

    /**
     * Set container type.
     * 
     * @param type
     */
    void setType(NateContainerType type);

    /**
     * Get container state (NateContainerState).
     * 
     * @return
     */
    NateContainerState getState();

    /**
     * Record an asynchronous commit error.
     * 
     * @param error
     */
    void setAysncError(String error);

    /**
     * Return container client information for the given key.
     * 
     * @param key
     * @return
     */
    Document getClientState(String key);

    /**
     * Return a document comprising container client information objects for each key in keys parameter.
     * 
     * @param keys
     * @return
     */
    Document getClientStates(Collection<String> keys);

    /**
     * Attach mutable client information that goes with the container, e.g. selected record, scroll location, filters...
     * 
     * @param key
     * @param value
     * @throws NwException
     */
    void putClientState(String key, Document value) throws NwException;

    /**
     * Attach mutable client information that goes with the container, e.g. selected record, scroll location, filters...
     * 
     * @param key
     * @param value
     * @throws NwException
     */
    void putClientState(String key, String value) throws NwException;

    /**
     * Remove client state for the given key.
     * 
     * @param key
     */
    void removeClientState(String key) throws NwException;

    /**
     * Commit container (save to live.)
     * 
     * @param nwCtx
     * @throws NwException
     */
    void commitContainer(NwContext nwCtx) throws NwException;

    /**
     * Commit container (save to live.)
     * 
     * @param nwCtx
     * @param writeLive
     * @throws NwException
     */
    void commitContainer(NwContext nwCtx, boolean writeLive) throws NwException;

    /**
     * Commit container (save to live) and detaches nwCtx.
     * 
     * @param nwCtx
     * @throws NwException
     */
    void commitContainerAndDetach(NwContext nwCtx) throws NwException;

    /**
     * Detach context from active container.
     * 
     * @param nwCtx
     */
    void detachContainerFromContext(NwContext nwCtx);

    /**
     * Return a document representing the container's state.
     * 
     * @return Document containing container state.
     */
    Document getJsonDescription();

    /**
     * Return a document representing the container's state.
     * 
     * @param tableFilter Only the data tables in this filter will be returned
     * @return Document containing the Document representation of the records in a container with deleted records obscured where applicable
     */
    Document getJsonDescription(Collection<String> tableFilter);

    /**
     * This will remove all locks associated with this NATE container from the server.
     * 
     * @param nwCtx
     * @throws NwException
     */
    void dbUnlock(NwContext nwCtx) throws NwException;

    /**
     * Register a callback for the container to be notified once the transaction containing this container is committed.
     * 
     * @param nwCtx
     * @param callback
     * @param callbackParameters
     * 
     * @throws NwException
     */
    void registerCallback(NwContext nwCtx, String callback, Document callbackParameters) throws NwException;

    /**
     * Allow nwCtx to commit without deleting any records that were flagged for removal.
     * 
     * @param nwCtx NwContext
     */
    static void skipRollbackRemoval(NwContext nwCtx) throws NwException {
        // Delegates to the implementation so callers can use it without referring to
        // NateContainerImpl.
        NateContainerImpl.skipRollbackRemoval(nwCtx);
    }

}
