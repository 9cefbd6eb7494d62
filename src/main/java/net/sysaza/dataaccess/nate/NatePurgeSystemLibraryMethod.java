/*
 * Builds a NatePurgeService from the auto-process server zones, every tenant id from CloudTenants
 * and the system context's base tenant. It then runs purgeData with the caller's context. The
 * method type and the input document are ignored, and it returns null.
 */
package net.sysaza.dataaccess.nate;

import java.util.Collection;
import java.util.Collections;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * System library method that runs the NATE purge service.
 */
public class NatePurgeSystemLibraryMethod implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {
        return Collections.singletonList(MethodType.NATE_PURGE_SERVICE);
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        // Zones and tenants are looked up anew on each execute call.
        NatePurgeService purger = new NatePurgeService.Builder()
            .setZoneNames(NateUtils.getAutoProcessServerZones())
            .setTenantIds(CloudTenants.getTenantIds())
            .setBaseTenant(NwSystemContext.getSysCtx().getBaseTenant())
            .build(nwCtx);
        purger.purgeData();
        return null;
    }
}
