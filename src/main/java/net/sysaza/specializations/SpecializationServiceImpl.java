/*
 * Implements the specialization service as one eagerly created instance that reads headers from
 * SpecializationCacheManager through cache keys built from the context, a tenant and a zone.
 * getFamiliesByState builds on getByTenantAndZone, filtering that header's details by state, and
 * adds default solution families when ACTIVE is requested.
 */
package net.sysaza.specializations;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.stream.NwStream;

import org.checkerframework.checker.nullness.qual.NonNull;

class SpecializationServiceImpl implements SpecializationService
{
    private static SpecializationServiceImpl instance;

    static
    {
        // Created in the static initializer, so getInstance returns the same non-null instance on
        // every call.
        instance = new SpecializationServiceImpl();
    }

    static SpecializationServiceImpl getInstance()
    {
        return instance;
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationService#getByTenantAndZone(net.sysaza.nwcontext.NwContext)
     */
    @Override
    public SpecializationHeader getByTenantAndZone(@NonNull final NwContext ctx)
    {
        SpecializationCacheManager.getInstance();
        // The key uses the context's own tenant and zone; a null result is handled by
        // getFamiliesByState.
        return SpecializationCacheManager.get(new SpecializationCacheKey(ctx, ctx.getTenant(), ctx.getZone()));
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationService#getByTenant(net.sysaza.nwcontext.NwContext)
     */
    @Override
    public Set<SpecializationHeader> getByTenant(@NonNull final NwContext ctx)
    {
        final Set<SpecializationHeader> specHeaders = new HashSet<>();
        // Queries one cache key per zone in the tenant's zone map and skips zones with no header;
        // a tenant with no zones yields an empty set.
        for (final String zone : ctx.getTenantData().getZoneMap().keySet()) {
            SpecializationCacheManager.getInstance();
            final SpecializationHeader specHead = SpecializationCacheManager.get(new SpecializationCacheKey(ctx, ctx.getTenant(), zone));
            if (specHead != null) {
                specHeaders.add(specHead);
            }
        }

        return specHeaders;
    }

    /* (non-Javadoc)
     * @see net.sysaza.specializations.SpecializationService#getFamiliesByState(net.sysaza.nwcontext.NwContext, java.util.Set)
     */
    @Override
    public Set<String> getFamiliesByState(@NonNull final NwContext ctx, @NonNull final Set<SpecializationState> states)
            throws NwException
    {
        // A set, so a family shared by several details or solutions appears once.
        final Set<String> result = new HashSet<>();

        // A header may be missing for the current tenant and zone; then it adds no families.
        final SpecializationHeader specHeader = getByTenantAndZone(ctx);

        // Accumulate all specialization families for the states specified
        NwStream.of(specHeader == null ? null : specHeader.getAllDetails(ctx))
            .filter(detail -> states.contains(detail.getState()))
            .forEach(detail -> result.addAll(detail.findSpecializationFamilies(ctx)));

        // Default solutions count as active, so add their families when ACTIVE is requested
        if (states.contains(SpecializationState.ACTIVE)) {
            // These families are added even when no header exists for the tenant zone.
            final Collection<SolutionDefinition> defaultSolutions = SolutionDefinition.getDefaultSolutions(ctx);
            defaultSolutions.forEach(s -> result.addAll(s.getSolutionFamilies()));
        }

        return result;
    }

}
