package net.sysaza.specializations.authorizationverification;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.specializations.SpecializationDetail;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Specialization Verification Service Interface
 */
public interface SpecializationAuthorizationService {
    /**
     * @return the service implementation instance
     */
    static SpecializationAuthorizationService getInstance() {
        // Every caller gets the same shared instance, which keeps no per-call state.
        return SpecializationAuthorizationServiceImpl.getInstance();
    }

    /**
     * AuthZ check used to enforce whether a given specialization object can be
     * re-used in an activating tenant's zone.
     *
     * @param nwCtx       Caller's Context
     * @param specialization Specialization being checked for authorization
     * @throws NwException as appropriate
     *
     */
    boolean isActivationAuthorized(@NonNull NwContext nwCtx,
                                   @NonNull String tenant,
                                   @NonNull String zone,
                                   @NonNull SpecializationDetail specialization,
                                   SpecializationAuthorizationHeader authRecord)
            throws NwException;

    /**
     * loads SpecializationAuthorizationHeader for the endpoint calling
     * this service based on tenant and zone.
     *
     * @return Authorization Header record associated with the tenant and zone, or null if none is found
     */
    SpecializationAuthorizationHeader retrieveAuthHeader(@NonNull String activatingTenant,
                                                         @NonNull String activatingZone)
            throws NwException;


}
