package net.sysaza.zonestatus.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.CacheManagement;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * To clear all cached Zone Statuses within all server caches simultaneously.
 */
public class ZoneStatusCacheSysCall implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {

        List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.CACHE_ZONE_STATUS);

        return result;
    }

    /**
     * Execute a request to clear the Zone Status cache on all servers.
     * @param type - MethodType.CACHE_ZONE_STATUS
     * @param nwCtx - Nextworld context passed on to the cache clear
     * @param inDoc - in-document with content to be transferred, unused in this case
     * @return the in-document, unchanged
     */
    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        // Broadcasts a ZONE_STATUS clear, which ZoneStatusCacheMethod turns into a purge on each
        // server; the nulls leave the clear unscoped.
        CacheManagement.comprehensiveCacheClear(nwCtx, 
                CacheMessageType.ZONE_STATUS.getType(), null, null);
        // The input document is returned unchanged since the call only has the side effect of
        // clearing.
        return inDoc;
    }
}
