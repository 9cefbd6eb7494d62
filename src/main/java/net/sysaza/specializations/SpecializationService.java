/*
 * Declares lookups of specialization headers for the context's tenant and zone or across a
 * tenant's zones, and of families whose details are in given states; getInstance returns the
 * shared implementation.
 */
package net.sysaza.specializations;

import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SpecializationService
{

    static SpecializationService getInstance()
    {
        return SpecializationServiceImpl.getInstance();
    }

    SpecializationHeader getByTenantAndZone(@NonNull NwContext ctx);

    Set<SpecializationHeader> getByTenant(@NonNull NwContext ctx);

    Set<String> getFamiliesByState(@NonNull NwContext ctx, @NonNull Set<SpecializationState> states)
            throws NwException;
}
