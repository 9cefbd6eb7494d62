/*
 * Answers whether a feature is on for the context's zone and lifecycle, treating a missing feature
 * or any exception as disabled.
 */
package net.sysaza.optin;

import net.sysaza.context.NwBasicContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.optin.OptInUtility;

public class OptInUtilityImpl implements OptInUtility {
    
    public OptInUtilityImpl() {
    }
    
    @Override
    public boolean isEnabled(NwBasicContext nwCtx, String featureId) {
    	// Any failure, including a null context, is logged at debug level and reported as false
    	// instead of thrown.
    	try {
    		OptInFeature feat = OptInFeature.getOptInFeature(nwCtx, featureId);
			if (feat == null) {
				NwServerLogger.verbose(() -> "OptIn: Feature "+featureId+" enablement status is false because it is null for zone "+nwCtx.getZone()
						+ " and lifecycle "+nwCtx.getLifecycle());
				return false;
			}
			NwServerLogger.verbose(() -> "OptIn: Feature "+featureId+" enablement status is "+feat.isEnabled()+" for zone "+nwCtx.getZone()+
						" and lifecycle "+nwCtx.getLifecycle());
    		return feat.isEnabled();
    	}
    	catch(Exception ex) {
    		NwServerLogger.debug(() -> "Failed to verify opt-in feature enabled: " + ex.getLocalizedMessage(), ex);
    		return false;
    	}
    }
}
