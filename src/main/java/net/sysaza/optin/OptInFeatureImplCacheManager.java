/*
 * Holds every opt-in row in a local cache of up to 10000 entries. The cache is filled in one pass
 * on the first lookup and emptied by clearAll. The shared loaded flag is set by load after filling
 * and reset by clearAll, so the next get reloads all rows. A lookup tries the exact zone, feature
 * and lifecycle first, then the same zone and feature with an empty lifecycle.
 */
package net.sysaza.optin;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sysaza.managedStructures.NextworldCache;
import net.sysaza.managedStructures.NextworldCacheBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.parboiled.common.StringUtils;

public class OptInFeatureImplCacheManager {
	
	private static final long CACHE_LIMIT = 10000L;

	private static AtomicBoolean IS_CACHE_LOADED = new AtomicBoolean(false);
	
	private static final NextworldCache<OptInFeatureImplCacheKey, OptInFeature> optInCache = 
			new NextworldCacheBuilder(
					NextworldCacheBuilder.CacheType.LOCAL, 
					OptInFeatureImpl.class.getSimpleName(),
					OptInFeatureImpl.CLASS_VERSION, 
					false)
				.setCacheLimit(CACHE_LIMIT)
				.buildOrGetExisting();

    private OptInFeatureImplCacheManager() {
		NwServerLogger.trace(() -> "Opt In Cache Manager is being created as a singleton instance.");	
		NwServerLogger.trace(() -> String.format("Opt In Cache Manager is using Zone Status object version %d.", OptInFeatureImpl.CLASS_VERSION));	
	}
	
    /**
     * Synchronized and rechecking the flag, so threads that race past the check in get load only
     * once. Rows without a feature id or zone are skipped, and a missing lifecycle is stored as
     * empty.
     */
    private synchronized static void load() throws NwException { 
		if (IS_CACHE_LOADED.get()) {
			return;
		}
		OptInFeatureLoader loader = new OptInFeatureLoader();
        List<Document> records = loader.getActiveRecords();
		for (Document record : records) {
			if (!StringUtils.isEmpty(record.getString(OptInFeatureLoader.FEATURE_KEY)) && 
					!StringUtils.isEmpty(record.getString(OptInFeatureLoader.ZONE_KEY))) {
				optInCache.put(new OptInFeatureImplCacheKey(record.getString(OptInFeatureLoader.ZONE_KEY), 
															record.getString(OptInFeatureLoader.FEATURE_KEY), 
															record.getString(OptInFeatureLoader.LIFECYCLE_KEY, "")), 
																		new OptInFeatureImpl(record.getBoolean(OptInFeatureLoader.ENABLED_KEY)));   
			}
		}
        // Set only after all rows are put, so if the query throws the flag stays false.
        IS_CACHE_LOADED.set(true);
	}
    protected static OptInFeature get(OptInFeatureImplCacheKey key) {
    	// Attempts the load once per lookup. If it fails, the error is logged and the lookup reads
    	// the cache as it stands; a later call tries the load again.
    	if (!IS_CACHE_LOADED.get()) {
    		try {
    			load();
    		} catch (NwException ex) {
    			NwServerLogger.error(() -> "Failed to retrieve Opt In Feature: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
    		}
    	}
    	OptInFeature feat = optInCache.get(key);
		// Example: zone Z, feature EFL and lifecycle QA with no such row clears the caller's key
		// lifecycle in place and returns the Z/EFL row with an empty lifecycle, or null if that
		// row is missing too.
		if (feat == null && !StringUtils.isEmpty(key.getLifecycle())) {
			key.setLifecycleEmpty();
	    	if (!IS_CACHE_LOADED.get()) {
	    		try {
	    			load();
	    		} catch (NwException ex) {
	    			NwServerLogger.error(() -> "Failed to retrieve Opt In Feature: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
	    		}
	    	}
			return optInCache.get(key);
		}
    	return feat;
	}
    
	public synchronized static void clearAll() {
		NwServerLogger.trace(() -> "Clearing all entries from the Opt In Cache.");
		optInCache.clear();
		IS_CACHE_LOADED.set(false);
	}

}
