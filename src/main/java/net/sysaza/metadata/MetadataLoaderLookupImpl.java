package net.sysaza.metadata;

import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Implementation of metadata loader for lookups
 */
public class MetadataLoaderLookupImpl implements MetadataLoader
{

    /**
     * Load a lookup object by name
     * 
     * @param nwCtx
     *        The nwCtx.
     * @param name
     *        The lookup name.
     * @return The lookup document
     * @throws NwException
     *         When lookup is invalid.
     */
    @Override
    public Document getObject(final NwContext nwCtx, final String name) throws NwException
    {
        // Null or empty names return null instead of querying.
        if(StringUtils.isEmpty(name))
        {
            return null;
        }

        try
        {
            return LookupProcessor.getMainLookup(nwCtx, name);
        }
        catch(final NwException e)
        {
            // An unknown lookup is detected by its message text, so a change to that wording would
            // turn this null into a thrown exception.
            if(StringUtils.containsIgnoreCase(e.getMessage(), "Invalid Lookup"))
            {
                return null;
            }
            else
            {
                throw e;
            }
        }
    }

}
