package net.sysaza.optin;

import java.util.Objects;

import net.sysaza.context.NwBasicContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A feature that is enabled or disabled depending on the values it fetches from its records in zone Cloud Authentication tables
 * 
 * Currently fetch with context, then call isEnabled to know if feature is enabled
 *
 */
public interface OptInFeature {
	
	/**
	 * Whether the associated opt in feature is enabled.
	 * @return whether the opt in feature is enabled in Cloud Auth
	 */
	boolean isEnabled();
	
	/**
	 * Returns an OptInFeature object based on the zone and lifecycle in the context. If the value for
	 * a given feature is not in Cloud Auth for the specific zone and lifecycle combo, the method will
	 * check if there's a zone and no lifecycle entry. It after that fails, will return null.
	 * @param nwCtx the context to check
	 * @param name the id of the feature
	 * @return an OptIn with the corresponding status for the given context and feature or null if not found
	 */
	static OptInFeature getOptInFeature(@NonNull NwBasicContext nwCtx, @NonNull final String name) {
		// The second check tests nwCtx again, so a null name is not rejected here.
		Objects.requireNonNull(nwCtx, "NwBasicContext cannot be null.");
		Objects.requireNonNull(nwCtx, "Feature cannot be null.");
		// Tries the zone and lifecycle pair first, then the zone with an empty lifecycle. Returns
		// null if neither is found.
		return OptInFeatureImpl.loadViaName(nwCtx, name);
	}
	
	/**
	 * Empties the shared cache and marks it unloaded, so the next lookup reloads every record.
	 */
	static void clearCache() {
		OptInFeatureImpl.clearAll();
	}
}
