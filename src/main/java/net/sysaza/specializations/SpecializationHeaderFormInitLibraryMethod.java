package net.sysaza.specializations;

import java.util.Collection;
import java.util.Collections;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * This class assigns the user's tenantId to the SpecializationTenant field on the
 * SpecializationHeader table when you add a new row.
 */
public class SpecializationHeaderFormInitLibraryMethod implements SystemLibraryMethod
{
    /**
     * Field on the header record that is filled from the current user's tenant.
     */
    private static final String SPECIALIZATION_TENANT = "SpecializationTenant";

    @Override
    public Collection<MethodType> getTypes()
    {
        return Collections.singletonList(MethodType.SPECIALIZATION_HEADER_INIT);
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException
    {
        // Overwrites any value already present in that field and changes the incoming document in
        // place rather than working on a copy.
        inDoc.put(SPECIALIZATION_TENANT, nwCtx.getTenant());
        return inDoc;
    }
}
