package net.sysaza.specializations;

import java.util.Collection;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This is a common interface for the {@link SpecializationHeaderImpl} class
 * that abstracts the access to the implementation by hiding the set and
 * test methods.
 */
public interface SpecializationHeader
{
    /**
     * Read-only view of a tenant and zone specialization header; setters and test helpers stay on
     * the implementation.
     */
    String getNwId();

    String getTenantId();

    String getZone();

    SpecializationSolutionDetail addSolution(@NonNull NwContext ctx, @NonNull String solutionName);

    boolean containsSolution(@NonNull String solutionName);

    SpecializationSolutionDetail getSolutionDetail(@NonNull NwContext ctx, @NonNull String solutionName);

    /**
     * Fetches a combined collection of all active solutions from the {@link SpecializationSolutionDetail}
     * instances owned by this tenant. Solutions in the RowActions_ActiveSpecializations points to these solutions
     * as well.
     * @param ctx NWContext
     * @return Collection of solution definitions with all details for each
     */
    Collection<SolutionDefinition> getActiveSolutions(@NonNull NwContext ctx);

    /**
     * Fetches a combined collection of all org module marked solutions and those that belong to
     * this tenant. Solutions in the RowActions_ActiveSpecializations points to these solutions
     * as well.
     * @param ctx NWContext
     * @return Collection of solution definitions with all details for each
     * @throws NwException on issue with access to data store
     */
    Collection<SolutionDefinition> getDefaultAndActiveSolutions(@NonNull NwContext ctx) throws NwException;

    SpecializationLocalizationDetail addLocalization(@NonNull NwContext ctx, @NonNull String localizationName);

    boolean containsLocalization(@NonNull String localizationName);

    SpecializationLocalizationDetail getLocalizationDetail(@NonNull NwContext ctx, @NonNull String localizationName);

    /**
     * Fetches a combined collection of all active localizations from the {@link SpecializationLocalizationDetailImpl}
     * instances owned by this tenant. Localizations in the RowActions_ActiveSpecializationsLoc points to these
     * localizations as well.
     * @param ctx NWContext
     * @return Collection of localization definitions with all details for each
     */
    @NonNull Collection<LocalizationDefinition> getActiveLocalizations(@NonNull NwContext ctx);

    /**
     * Fetches a combined collection of all active or those that are used by the current entity
     * from the {@link SpecializationLocalizationDetailImpl} instances owned by this tenant.
     * Localizations in the RowActions_ActiveSpecializationsLoc points to these
     * localizations as well.
     * @param ctx NWContext
     * @param name Optional name of Localization associated with an entity
     * @return Collection of localization definitions with all details for each
     */
    Collection<LocalizationDefinition> getActiveLocalizations(@NonNull NwContext ctx, @Nullable String name);

    /**
     * Returns both solution and localization details and is never null; callers such as the row
     * action search it by NwId.
     */
    @NonNull Collection<SpecializationDetail> getAllDetails(@NonNull NwContext ctx);

    /**
     * Fetches a combined set of all menu page names used by all active localizations
     * in the {@link SpecializationLocalizationDetailImpl}
     * instances owned by this tenant and a global set in ServiceTenantSystem.
     * @param ctx NWContext
     * @return Set of menu page names for this tenant.
     */
    @NonNull Set<String> getTenantMenuPages(NwContext ctx);

    /**
     * Fetches a combined set of all family names used by all active localizations owned
     * by this tenant and in a file in ServiceTenantSystem.
     * @param ctx NWContext
     * @return Set of family names for this tenant.
     */
    @NonNull Set<String> getActiveFamilies(NwContext ctx);

    /**
     * Persists the header and returns a string result, the same return type
     * SpecializationDetail.save uses.
     */
    String save(@NonNull NwContext ctx) throws NwException;
}
