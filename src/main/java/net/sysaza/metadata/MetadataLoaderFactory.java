package net.sysaza.metadata;

import java.util.Map;

/**
 * This class is responsible for initialization
 * of MetadataLoader instances based upon creation
 * parameters
 */
public class MetadataLoaderFactory
{
    /**
     * The map is immutable; "lookups" is its only key, and every other type is rejected by
     * getLoader.
     */
    private static final Map<String, MetadataLoader> map = Map.ofEntries(
                // Associate the "lookups" key with the lookups metadata loader instance
                Map.entry("lookups",
                        new MetadataLoaderLookupImpl()));

    private MetadataLoaderFactory()
    {}

    /**
     * Loads the metadataLoader instance based upon the object type
     *
     * @param type
     *        the metadataLoader instance type
     * @return the metadataLoader instance
     * @throws NwSysMetadataLoaderException
     *         if the object type is invalid
     */
    public static MetadataLoader getLoader(final String type)
        throws NwSysMetadataLoaderException
    {
        // A null or unknown type gives null here, which fails the instanceof check and is reported
        // as INVALID_METADATA_TYPE.
        final MetadataLoader metadataLoader = map.get(type);
        // Only the lookup implementation is accepted; a new loader added to the map also needs
        // this check widened before it can be returned.
        if(metadataLoader instanceof MetadataLoaderLookupImpl)
        {
            return (MetadataLoaderLookupImpl) metadataLoader;
        }
        else
        {
            throw new NwSysMetadataLoaderException(
                NwSysMetadataLoaderException.ErrorCode.INVALID_METADATA_TYPE,
                type);
        }
    }
}
