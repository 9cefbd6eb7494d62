package net.sysaza.specializations.authorizationverification;

import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.specializations.SpecializationDetail;
import net.sysaza.specializations.SpecializationSolutionDetail;
import net.sysaza.specializations.SpecializationUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Specialization Verification Service Implementation class
 */
public class SpecializationAuthorizationServiceImpl implements SpecializationAuthorizationService {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static SpecializationAuthorizationServiceImpl instance = new SpecializationAuthorizationServiceImpl();

    static SpecializationAuthorizationServiceImpl getInstance() {
        return instance;
    }


    /**
     * Service to check if a specialization activation is authorized.
     * 2 cases:
     * 1. if the specialization is in the tenant, it's authorized
     * 2. if the specialization is owned by another tenant, an
     * authorization will need to exist in the database or it will be rejected.
     *
     * @param nwCtx            Caller's Context
     * @param activatingTenant tenant in which the activation is occurring
     * @param activatingZone   The Authorization zone on which the activation is occurring
     * @param specialization   SpecializationDetail object being checked for authorization
     * @param authRecord       Active AuthorizationHeader Record, if present.
     * @return boolean solution isAuthorized
     */
    @Override
    public boolean isActivationAuthorized(@NonNull NwContext nwCtx, @NonNull String activatingTenant,
                                          @NonNull String activatingZone,
                                          @NonNull SpecializationDetail specialization,
                                          @Nullable SpecializationAuthorizationHeader authRecord)
            throws NwException {
        // if specialization belongs to activating tenant, authorized (return true)
        if (specializationIsOwnedByActivatingTenant(nwCtx, activatingTenant, specialization)) {
            // Ownership is checked first, so a tenant's own specialization is allowed even with no
            // authorization header.
            return true;
        }
        // if there is no authRecord, it's not authorized
        if (authRecord == null) {
            return false;
        }

        // If Specialization is from another tenant, retrieve authorized solutions or localization list
        Set<String> authorizedSpecialization;
        // Any specialization that is not a SpecializationSolutionDetail is checked against the
        // localization list, so a new specialization type would land there too.
        if (specialization instanceof SpecializationSolutionDetail) {
            authorizedSpecialization = authRecord.getAuthorizedSolutions();
        } else {
            authorizedSpecialization = authRecord.getAuthorizedLocalizations();
        }

        // is specialization in the list of authorized specializations? if yes, return true
        return authorizedSpecialization.contains(specialization.getName());
    }


    /**
     * Load SpecializationAuthorizationHeader, which will contain (if any) detail
     * records for all authorized solutions and localizations for the provided
     * customer tenant
     *
     * @param activatingTenant The customer tenant to retrieve authorizations
     * @param activatingZone   The Authorization zone by which you lookup
     *                         the authorization header
     * @return SpecializationAuthorizationHeader
     */
    @Override
    public SpecializationAuthorizationHeader retrieveAuthHeader(@NonNull String activatingTenant,
                                                                @NonNull String activatingZone)
            throws NwException {

        return SpecializationAuthorizationHeader.getByTenantAndZone(activatingTenant, activatingZone);
    }


    /**
     * If the specialization belongs to the given tenant, then the activation is authorized and we return true.
     *
     * @param nwCtx            Caller's Context
     * @param activatingTenant which the activation applies to.
     * @param specialization   the Specialization being activated in the given tenant
     * @return boolean specialization is owned by tenant
     */
    boolean specializationIsOwnedByActivatingTenant(@NonNull NwContext nwCtx, @NonNull String activatingTenant,
                                                    @NonNull SpecializationDetail specialization)
            throws NwException {
        // The parameters are passed through unchanged; this method exists so the check can be
        // replaced per instance.
        return SpecializationUtils.specializationIsOwnedByActivatingTenant(nwCtx, activatingTenant, specialization);
    }
}
