package net.sysaza.metadata;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Loaders return a raw document for a named metadata object; MetadataLoaderFactory chooses the
 * implementation by type key.
 */
public interface MetadataLoader
{
    /**
     * Load an object with specified type and name
     * 
     * @param nwCtx
     *        The nwCtx.
     * @param name
     *        The object name.
     * @return The entity document
     * @throws NwException
     *         When object is invalid.
     */
    public Document getObject(NwContext nwCtx, String name) throws NwException;
}
