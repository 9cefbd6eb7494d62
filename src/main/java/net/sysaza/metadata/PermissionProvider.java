package net.sysaza.metadata;

import net.sysaza.dataaccess.BdmType;

/**
 * IMPORTANT! THIS IS FOR READ-ONLY METADATA ACCESS USAGE ONLY
 * 
 * Provide info about the Permissions table from the AdminCloud, with caching support.
 * No instances of this should be created by any other code, so this class stays package-private.
 */
final class PermissionProvider extends CachingMetadataDocumentProviderSparse
{
    PermissionProvider()
    {
        // The reads go to the cloud core admin database, with Permission as the key column.
        super("Permissions", BdmType.CLOUDCOREADMIN, "Permission");
    }
}
