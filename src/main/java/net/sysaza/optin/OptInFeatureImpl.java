package net.sysaza.optin;

import net.sysaza.context.NwBasicContext;
import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.metadata.objects.NwLoadableCloudAuthObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Maps one row of the OptInFeatures table. Only the enabled flag is kept; the key parts live in
 * the cache key.
 */
@NwDataEnabled(table = "OptInFeatures", uniqueKey = "OptInFeatureTextLookup")
public class OptInFeatureImpl extends NwLoadableCloudAuthObject<OptInFeatureImpl> implements OptInFeature {

	/**
	 * The version is computed from the class structure and passed to the cache builder, so a
	 * change to this class gives a different cache version.
	 */
	public static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(OptInFeatureImpl.class);
	
	@NwDataField(key = "EnableFeature", type = NwDataFieldType.TRUEFALSE, required = true)
	private final boolean featureEnabled;
	
	
	/**
	 * Constructs a new OptIn Feature.
	 * 
	 * @param featureEnabled boolean whether the feature is enabled
	 */
	public OptInFeatureImpl(final boolean featureEnabled) {
		this.featureEnabled=featureEnabled;
	}
	
    @Override
    public boolean isEnabled() {
        return featureEnabled;
    }
    
    /**
	 * Gets the OptIn feature from the cache.
	 * @param nwCtx the context that contains the zone and lifecycle to be searched for
	 * @param featureId String the id of the feature to load
	 * @return OptInFeature the feature associated with the given zone, lifecycle and id, or null if not found
	 */		
	public static OptInFeature loadViaName(@NonNull final NwBasicContext nwCtx, @NonNull final String featureId) {
		// Builds a new key on every call. The manager may change that key's lifecycle during the
		// fallback lookup, so the key must not be shared.
		return OptInFeatureImplCacheManager.get(new OptInFeatureImplCacheKey(nwCtx.getZone(), featureId, nwCtx.getLifecycle()));
	}
	
	static void clearAll() {
		OptInFeatureImplCacheManager.clearAll();
	}
}
