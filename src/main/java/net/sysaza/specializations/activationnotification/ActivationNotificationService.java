/*
 * Contract for reporting that a tenant asked to activate or deactivate a specialization. Callers
 * get the shared implementation from the static factory and pass the request context, the
 * specialization and an authorization header, which may be null.
 */
package net.sysaza.specializations.activationnotification;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.specializations.SpecializationDetail;
import net.sysaza.specializations.authorizationverification.SpecializationAuthorizationHeader;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface ActivationNotificationService {
        
    /**
     * Each call returns the same shared implementation instance.
     */
    static ActivationNotificationService getInstance() {
        return ActivationNotificationServiceImpl.getInstance();
    }
    
    /**
     * authorized says whether the tenant may activate the solution.
     */
    public void sendActivationNotificationMessage(@NonNull NwContext nwCtx, 
            @NonNull SpecializationDetail specialization, 
            boolean authorized, SpecializationAuthorizationHeader authHeader) throws NwException;
    
    /**
     * Takes no authorization flag, unlike the activation call.
     */
    public void sendDeactivationNotificationMessage(@NonNull NwContext nwCtx, 
            @NonNull SpecializationDetail specialization, 
            SpecializationAuthorizationHeader authHeader) throws NwException;
    
}
