package net.sysaza.metadata;

import net.sysaza.dataaccess.BdmType;

/**
 * IMPORTANT! THIS IS FOR READ-ONLY METADATA ACCESS USAGE ONLY
 * 
 * Provide info about the RestrictedFields table from the AdminCloud, with caching support.
 * No instances of this should be created by any other code, so this class stays package-private.
 */
final class RestrictedFieldsProvider extends CachingMetadataDocumentProviderSparse
{
    RestrictedFieldsProvider()
    {
        // Restricted fields are keyed by ProfileName rather than by a column named after the
        // table.
        super("RestrictedFields", BdmType.CLOUDCOREADMIN, "ProfileName");
    }
}
