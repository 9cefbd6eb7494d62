/*
 * Server lifecycle listener that warms metadata caches when the server enters INITIALIZING. It
 * first loads the cache of the provider for each of five admin tables, then the table schema
 * cache. Any NwException propagates to the lifecycle caller.
 */
package net.sysaza.metadata;

import net.sysaza.server.lifecycle.ServerLifecycleListener;
import net.sysaza.server.lifecycle.ServerLifecycleState;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

public class MetadataPreLoader implements ServerLifecycleListener
{
    @Override
    public void transition(final ServerLifecycleState oldState, final ServerLifecycleState newState)
        throws NwException
    {
        // Only the new state is checked, so every transition into INITIALIZING triggers a reload,
        // whatever the old state was.
        if(newState == ServerLifecycleState.INITIALIZING)
        {
            NwServerLogger.startup("==========  Pre-loading Metadata  ==========");
            loadMetadata();
            TableSchemasCache.loadCache();
            NwServerLogger.startup("==========  Metadata Pre-load Complete  ==========");
        }
    }

    private void loadMetadata() throws NwException
    {
        // Each name must resolve through getProvider. Caches load in array order.
        final String[] preloadTables =
        {"Permissions", "Roles", "WorkflowRestrictedFields", "RestrictedFields",
            "WorkflowSecurity"};
        for(final String table : preloadTables)
        {
            final CachingMetadataDocumentProviderBase provider =
                CachingMetadataDocumentProviderBase.getProvider(table);
            provider.loadCache();
        }
    }
}
