package net.sysaza.metadata;

import net.sysaza.dataaccess.BdmType;

/**
 * IMPORTANT! THIS IS FOR READ-ONLY METADATA ACCESS USAGE ONLY
 * 
 * Provide info about the Roles table from the AdminCloud, with caching support.
 * No instances of this should be created by any other code, so this class stays package-private.
 */
final class RoleProvider extends CachingMetadataDocumentProviderSparse
{
    RoleProvider()
    {
        // The reads go to the cloud core admin database, with Role as the key column.
        super("Roles", BdmType.CLOUDCOREADMIN, "Role");
    }
}
